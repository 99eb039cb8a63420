/*
 * Holds the Activity that task code works through and turns an EBITrunkException into a dialog on
 * it. setActivity must come before displayTrunkError, which reads strings and shows dialogs
 * through that activity, and reset drops the reference again.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.prefs.RegisterAccount;
import jp.zensatec.ebireader.ui.CustomAlert;

public class BackgroundTask{

	public static final int TASK_DOWNLOAD_BOOK = 10001;
	public static final int TASK_UPLOAD_BOOK = 10002;

	public static final int TASK_SYNC_COULD_FOLDER = 12000;
	public static final int TASK_SYNC_COULD_BOOK = 12001;

	protected Activity activity = null;

	protected void setActivity(Activity target){
		this.activity = target;
	}

	protected void reset(){
		this.activity = null;
	}

	protected Activity getActivity(){
		return this.activity;
	}

	protected void displayTrunkError(EBITrunkException e){
		int resourceID = -1;

		String message = null;
		// A negative code carries a negated HTTP status, so code -404 puts 404 into the message;
		// codes 1001 and 1002 leave message null, so no dialog is shown.
		if(e.code < 0){
			// HTTP_status_error
			message = String.format(activity.getString(R.string.HTTP_status_error), -e.code);
		} else if(e.code == 1001
			|| e.code == 1002){
			// no message is shown for these codes
		} else if(e.status != null){
			// cmd処理のステータスコードが取得できた場合はシステムエラーを集めたResourceのコードを取得して表示
			resourceID = e.status.get(e.code);
			// A lookup result of 0 is taken as no resource for this code, so the entry stored
			// under 9999 is used instead.
			if(resourceID==0){
				resourceID = e.status.get(9999);
			}
			message = activity.getString(resourceID);
		} else {
			// それ以外の場合は代替メッセージ
			message = activity.getString(R.string.trunk_error_status_9999);
		}
		if(message != null){
			try{
				// Only code 9000 gets a confirm dialog whose positive button opens the
				// RegisterAccount screen; every other code gets a plain error dialog.
				if(e.code == 9000){
					CustomAlert.confirmMessage(activity, R.drawable.ic_alert_warning, R.string.error, message
						, new CustomAlert.DialogListener(){public void onCancel(DialogInterface p1){}
						public void onClick(DialogInterface p1, int p2){
							if(p2 == DialogInterface.BUTTON_POSITIVE){
								// デバイス登録画面へ
								Intent dev = new Intent(activity, RegisterAccount.class);
								activity.startActivity(dev);
							}
						}}
					);
				} else {
					CustomAlert.showError(activity, message, null);
				}
			}catch(Exception et){
				// A failure while showing the dialog is swallowed and printed only in verbose
				// builds.
				if(Build.VERBOSE){
					et.printStackTrace();
				}
			}
		}
	
	}
}
