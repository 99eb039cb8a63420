/*
 * Shows the splash screen and gates app start-up on a display-size check and two runtime
 * permissions, then hands the start-up sequence to an InitTaskHandler running on its own
 * HandlerThread. onCreate sets the Build flags from the package release number before the splash
 * is laid out, because the layout reads Build.TEST_MODE. Start-up begins either directly from
 * onCreate or later from onRequestPermissionsResult. Screens launched during start-up report back
 * through onActivityResult, which resumes or aborts the handler. mCancelLaunch is shared with the
 * background handler through isCancelStartup so it can stop once the activity is finishing.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.task.InitTaskHandler;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.Support;

/**
 * ImageView用スプラッシュ画像を表示。プロセス起動時の待ち時間をユーザーに通知する。
 *
 */
public class ebiReaderActivity extends ActivityBase {

	public static final String DIALOG_FRAGMENT = "dialog";

	private static final String LOG_TAG = "ebiReaderActivity";

	/**
	 * Written on the main thread by finish and onDestroy and read through isCancelStartup by other
	 * threads; volatile makes the write visible to them.
	 */
	private volatile boolean mCancelLaunch = false;

	/**
	 * Created only once startInitTask runs, so it stays null if permissions are still pending or
	 * the display check failed; every use null-checks it.
	 */
	public InitTaskHandler hInitStep;

	private TextView mDebugText;
	private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it
	 * and re-checks the permissions directly.
	 */
	private static final int REQUEST_REQUIRED_PERMISSIONS = 1001;

	/**
	 * アプリ起動時の諸処理。スプラッシュ表示、画面・パーミッションのチェックを行い、初期処理タスクを開始する。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Crashlytics
		Fabric.with(this, new Crashlytics());

		//パッケージ情報の取得（TEST/DEBUG）
		int ver = (getApplication() instanceof ebiReaderApp)
				? ((ebiReaderApp)getApplication()).getRelease() : 0;

		//OEM用リリースナンバーの場合はアフィリエイトIDとして設定する
		if (ver > 0 && ver < ebiReaderApp.OEM_RELEASE) {
			// Release numbers 1 to OEM_RELEASE-1 double as the affiliate ID; 0, meaning no
			// ebiReaderApp or no parsed release, leaves it unchanged.
			Build.affilId = ver;
		}

		//デバッグ用リリースの場合は詳細ログとテストモードを有効にする
		if (ver == ebiReaderApp.DEBUG_RELEASE) {
			Build.VERBOSE = true;
			Build.TEST_MODE = Support.checkTestMode();
			if (Build.VERBOSE) {
				Log.v(LOG_TAG, "pkgVersion: " + ((ebiReaderApp)getApplication()).getVersion());
			}
		} else {
			Build.VERBOSE = false;
		}

		// テストモード時の向きの強制
		if (Build.TEST_MODE) {
			Toast.makeText(this, "*** ebiReader: TEST MODE ***", Toast.LENGTH_SHORT).show();
			// Only in test mode can a test property pin the orientation; any value other than
			// "landscape" or "portrait" leaves the system default.
			String ropt = Build.getTestProperty("test.force.orientation");
			if (Build.VERBOSE) Log.v(LOG_TAG, "test.force.orientation=" + ropt);
			if ("landscape".equals(ropt)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if ("portrait".equals(ropt)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		//起動時のスプラッシュ画像を表示
		setupSplashScreen();

		//エラーがあれば以降の処理は無視してFINISHする
		if (checkDisplay() != 0) {
			// Shows the dialog and returns before the permission check, so no permission request
			// and no init task are started on an unsupported screen.
			showErrorAndFinish(R.string.not_supported_display);
			return;
		}

		// パーミッションのチェック
		if (checkPermission()) {
			// チェック済みの場合
			startInitTask();
		}

		if (Build.VERBOSE) Log.d(LOG_TAG, "onCreate END");
	}

	/**
	 * アプリ起動時の一連の初期処理を担うタスクを開始する。
	 */
	private void startInitTask() {
		// アプリ起動時の諸処理を行う
		HandlerThread ht_init_step = new HandlerThread("initTask");
		ht_init_step.start();
		// The handler runs on the new thread's looper, so start-up steps run off the main thread;
		// message 0 starts the first step.
		hInitStep = new InitTaskHandler(this, ht_init_step.getLooper());
		hInitStep.sendEmptyMessage(0);
	}

	/**
	 * 各種ハンドラをクリアする。
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the looper is torn down so a step already running can see the cancellation.
		mCancelLaunch = true;
		if (hInitStep != null) {
			hInitStep.removeCallbacksAndMessages(null);
			// Quits the HandlerThread started in startInitTask; without this the thread would
			// outlive the activity.
			hInitStep.getLooper().quit();
		}
	}

	/**
	 * フレームワークがActivityを終了させる場合もユーザーが終了させる場合もここで初期処理を中止する。
	 */
	@Override
	public void finish() {
		super.finish();
		if (Build.VERBOSE) Log.d(LOG_TAG, "*** FINISH ***");
		mCancelLaunch = true;
	}

	/**
	 * 初期処理を中止するかどうかのキャンセルフラグを返す。
	 * @return 初期処理を中止する場合はtrue
	 */
	public boolean isCancelStartup() {
		return mCancelLaunch;
	}

	/**
	 * エラーダイアログを表示させるために、メインスレッドに実行リクエストする。
	 * @param messageRes エラーダイアログ表示用の文字列リソースID
	 */
	public void showErrorAndFinish(final int messageRes) {
		// Posted to the UI thread so the init handler's thread can call it; showing a fragment
		// must happen on the main thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ErrorDialog errorDialog = new ErrorDialog();
				errorDialog.setMessage(messageRes);
				try {
					errorDialog.show(getFragmentManager(), DIALOG_FRAGMENT);
				} catch (Exception e) {
					// If the dialog cannot be shown, the activity finishes without it, so start-up
					// never stalls on a missing dialog.
					finish();
				}
			}
		});
	}

	/**
	 * エラーダイアログを表示させるために、メインスレッドに実行リクエストする。
	 * @param errorString エラーダイアログ表示用の文字列
	 */
	public void showErrorAndFinish(final String errorString) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ErrorDialog errorDialog = new ErrorDialog();
				errorDialog.setMessage(errorString);
				try {
					errorDialog.show(getFragmentManager(), DIALOG_FRAGMENT);
				} catch (Exception e) {
					finish();
				}
			}
		});
	}

	/**
	 * スプラッシュ画面を表示し、画像の余白を画面幅に合わせて調整する。
	 */
	private void setupSplashScreen() {
		setContentView(R.layout.splash);

		if (Build.TEST_MODE) {
			// The debug text view is looked up only in test mode; otherwise mDebugText stays null
			// and checkDisplay skips its status text.
			mDebugText = (TextView)findViewById(R.id.debug_text);
		}

		// 画像イメージの余白をディスプレイサイズに合わせて調整
		Configuration config = getResources().getConfiguration();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Each side gets a quarter of the display width as padding, so the logo occupies the
			// middle half; for example a 1080-pixel width gives 270 pixels on each side.
			int marginLR = (int)(width * 0.25);

			ImageView iv = (ImageView)findViewById(R.id.logoimage);
			iv.setPadding(marginLR, 0, marginLR, 0);

			// Powered by Zensatec
			if ("original".equalsIgnoreCase("indonesia")) {
				int poweredByMargin = (int)(width * 0.30);
				ImageView piv = (ImageView)findViewById(R.id.powerdbyimage);
				piv.setPadding(poweredByMargin, 0, poweredByMargin, poweredByMargin/2);
			}
		} else {
			int marginLR = (int)(width * 0.25);
			ImageView iv = (ImageView)findViewById(R.id.logoimage);
			iv.setPadding(marginLR, 0, marginLR, 0);

			// Powered by Zensatec
			if ("original".equalsIgnoreCase("indonesia")) {
				int poweredByMargin = (int)(width * 0.40);
				ImageView piv = (ImageView)findViewById(R.id.powerdbyimage);
				piv.setPadding(poweredByMargin, 0, poweredByMargin, poweredByMargin/40);
			}
		}
	}

	/**
	 * 端末要件(ディスプレイサイズ)を満たしているかチェックする。
	 * 縦横画面切り替えを考慮し、画面短辺/長辺がともに320/480ピクセル未満の場合は要件を満たさないものとする。
	 * @return ディスプレイ設置要件を満たしている場合は0、そうでない場合は負の値
	 */
	private int checkDisplay() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "checking screen size");
		if (mDebugText != null) {
			mDebugText.setText("checking screen size");
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = this.getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (Build.VERBOSE) Log.v(LOG_TAG, "checkDisplay: width=" + width + " height=" + height);

		// The size limit is applied against the orientation: portrait needs width ≥ 320 or height
		// ≥ 480, landscape needs width ≥ 480 or height ≥ 320; for example 300×470 returns -1 while
		// 300×800 passes.
		if ((width < height && (width < 320 && height < 480))
				|| (width >= height && (width < 480 && height < 320))) {
			return -1;
		}

		// Test hook that forces a display failure even on a supported screen.
		if ("1".equals(Build.getTestProperty("test.fail.display"))) {
			return -999;
		}
		return 0;
	}


	/**
	 * パーミッションのチェック
	 *
	 * @return チェック結果
	 */
	private boolean checkPermission() {
		boolean result = true;
		// 許可されていないパーミッションを格納する配列
		ArrayList<String> requiredPerm = new ArrayList<>();
		// 説明表示が必要なパーミッションを格納する配列
		ArrayList<String> rationalePerm = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requiredPerm.add(READ_PHONE_STATE);
				//説明表示が必要か確認
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_PHONE_STATE)) {
					rationalePerm.add(READ_PHONE_STATE);
				}
		}

		if (ContextCompat.checkSelfPermission(this, WRITE_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requiredPerm.add(WRITE_STORAGE);
				//説明表示が必要か確認
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_STORAGE)) {
					rationalePerm.add(WRITE_STORAGE);
				}
		}

		if (requiredPerm.size() > 0) {
			result = false;
			if (rationalePerm.size() > 0) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "shouldShowRequestPermissionRationale");
				// The request is deferred until the user dismisses the explanation, whichever
				// button is pressed.
				CustomAlert.showError(ebiReaderActivity.this, R.string.explain_permission,
						new CustomAlert.Callback() {
							@Override
							public void onClick(boolean ok) {
								ActivityCompat.requestPermissions(ebiReaderActivity.this,
										requiredPerm.toArray(new String[requiredPerm.size()]),
										REQUEST_REQUIRED_PERMISSIONS);
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						requiredPerm.toArray(new String[requiredPerm.size()]),
						REQUEST_REQUIRED_PERMISSIONS);
				if (Build.VERBOSE) Log.d(LOG_TAG, "requestPermissions");
			}
		}

		return result;
	}

	/**
	 * permission表示のクローズ後処理
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[], int[] grantResults) {
		// Both permissions are checked again instead of reading grantResults, so the outcome does
		// not depend on which permissions were in this request.
		boolean result = ( ContextCompat.checkSelfPermission(
								this,
								READ_PHONE_STATE)
								== PackageManager.PERMISSION_GRANTED
						&&
						ContextCompat.checkSelfPermission(this, WRITE_STORAGE)
								== PackageManager.PERMISSION_GRANTED );
		if (result) {
			// permission取得成功
			startInitTask();
		} else {
			//ないと先には進めない
			CustomAlert.showError(this, R.string.explain_permission,
					new CustomAlert.Callback() {
						@Override
						public void onClick(boolean ok) {
							// Declining leaves no way forward, so dismissing the alert ends the
							// activity.
							finish();
						}
					}
			);
		}
	}

	/**
	 * スプラッシュ表示のステータス表示用。現在は何も表示しない。
	 * @param txt 表示文字列
	 */
	public void setDebugText(String txt) {
	}

	/**
	 * 各画面からの結果を受けて、初期処理を再開または中止する。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 resumes the handler with message 0 on RESULT_OK and sends message 9999 otherwise.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (hInitStep != null) {
					hInitStep.sendEmptyMessage(0);
				}
			} else {
				if (hInitStep != null) {
					hInitStep.sendEmptyMessage(9999);
				}
			}
		} else if (requestCode == 2) { // from EULA
			if (resultCode == RESULT_OK) {
                // Accepting the EULA is stored so the setting persists, and start-up resumes.
                SettingsMain.edit(this).putBoolean("accept_eula", true).apply();
				if (hInitStep != null) {
					hInitStep.sendEmptyMessage(0);
				}
			} else {
                // Rejection removes the stored acceptance and finishes the activity, so the next
                // launch will require acceptance again.
                SettingsMain.edit(this).remove("accept_eula").apply();
				finish();
			}
		} else if (requestCode == 3) {
			// Code 3 resumes start-up whatever the result code.
			if (hInitStep != null) {
				hInitStep.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * スプラッシュ画面でエラー表示させるためのDialogFragment。 DialogFragmentに対しAlertDialogによる
	 * 表示を要求し、そのコールバックとしてFINISHの処理にあわせてリスナーを設定する。
	 *
	 */
	public static class ErrorDialog extends DialogFragment {

		/**
		 * Held only between onAttach and onDetach; the dialog callbacks use it to finish the
		 * hosting activity.
		 */
		private Activity mActivity;
		private int mMessageRes;
		private String mMessageString;

		public void setMessage(int res) {
			mMessageRes = res;
		}

		public void setMessage(String string) {
			mMessageString = string;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mActivity = activity;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			mActivity = null;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
			alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
					R.string.error);
			if (mMessageString != null) {
				alertDialogBuilder.setMessage(mMessageString);
			}
			if (mMessageRes != 0) {
				// A nonzero resource ID overrides any string message set earlier, because it is
				// applied second.
				alertDialogBuilder.setMessage(mMessageRes);
			}
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both the OK button and cancelling the dialog finish the activity, so every
					// error path ends the app's launch.
					mActivity.finish();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();

			return alertDialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "dialog canceled");
			mActivity.finish();
		}
	}
}
