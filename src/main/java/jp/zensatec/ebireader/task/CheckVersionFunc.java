/*
 * Decides whether the installed reader must or may be updated, and asks the user. check() gets
 * version info from the server through EBIHttpClient and compares the package version with the
 * "minimum" and "latest" entries. It returns a Result holding a status and, for either update
 * case, the update URL with the affil appended. handleUpdate() passes that Result to an
 * UpdateConfirmDialog, which it shows on the UI thread. The dialog either opens the URL or sends
 * message 0 to the init handler. No network, an EBIHttpException or no reply all end in RESULT_OK,
 * so a failed check never forces an update.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.ebiReaderActivity;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.shop.UrlManager;
import jp.zensatec.ebireader.util.Support;

public class CheckVersionFunc {
	private static final String LOG_TAG = "CheckVersionFunc";

	/**
	 * The dialog only tests for RESULT_VERSION_ERROR, so any other status it is given shows the
	 * "new version exists" text.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_VERSION_ERROR = -1;
	public static final int RESULT_NEW_VERSION = -2;

    /**
     * updateURL stays null for RESULT_OK, and is also null for the update statuses when the server
     * reply has no "update_url".
     */
    public static class Result
    {
        public String updateURL;
        public int status;

        public Result(int _status)
        {
            status = _status;
        }
    };

    /**
     * The minimum test runs before the latest test, so a version below the minimum reports
     * RESULT_VERSION_ERROR even when a newer version also exists. Example with minimum 1.5 and
     * latest 2.0: current 1.2 gives RESULT_VERSION_ERROR, 1.6 gives RESULT_NEW_VERSION, and 2.0
     * gives RESULT_OK.
     */
    public static Result check(Context context)
    {
        // CHECK API VERSION
        if(!EBIHttpClient.isConnected(context)) {
            if(Build.VERBOSE) Log.d(LOG_TAG, "NO NETWORK skip check");
            return new Result(RESULT_OK);
        }

        Map<String, String> versionInfo = null;
        EBIHttpClient client = new EBIHttpClient(context, Build.VERBOSE_NET);
        try {
            // check apk release
            if(Support.getPackageRelease(Support.getPackageVersion(context)) == 30)  {
                // non-app-market version
                versionInfo = client.getReaderVersion("androidnonapp", Utils.getAffil(context));
            } else {
                // Every release number other than 30 queries the "android" channel.
                versionInfo = client.getReaderVersion("android", Utils.getAffil(context));
            }
        } catch (EBIHttpException e) {
            if(Build.VERBOSE) Log.e(LOG_TAG, "error checking update", e);
        }
        // Reached with null after an EBIHttpException or an empty reply.
        if(versionInfo == null) return new Result(RESULT_OK);

        String minimum = versionInfo.get("minimum"); //$NON-NLS-1$
        String currentVer = Support.getPackageVersion(context);
        // if the current version is lower than minimum, requires new version.
        if( Utils.compareVersion(currentVer, minimum) < 0 ) {
            Result result = new Result(RESULT_VERSION_ERROR);
            result.updateURL = versionInfo.get("update_url"); //$NON-NLS-1$

            String affil = Utils.getAffil(context);
            // The affil is appended only when both the URL and the affil are non-empty.
            if(result.updateURL != null && affil != null && affil.length() > 0) {
                result.updateURL = result.updateURL + "?affil=" + affil;
            }
            return result;
        }

        // is a newer version available?
        String latest = versionInfo.get("latest"); //$NON-NLS-1$
        // The arguments are the reverse of the minimum test, so a positive value means the
        // server's latest is above the current version.
        if(Utils.compareVersion(latest, currentVer) > 0) {
            Result result = new Result(RESULT_NEW_VERSION);
            result.updateURL = versionInfo.get("update_url"); //$NON-NLS-1$

            String affil = Utils.getAffil(context);
            if(result.updateURL != null && affil != null && affil.length() > 0) {
                result.updateURL = result.updateURL + "?affil=" + affil;
            }
            return result;
        }

        return new Result(RESULT_OK);
    }

    /**
     * handleUpdate may be called from any thread, because the dialog work is posted to the UI
     * thread. If show() throws, initHandler gets message 9999 instead, so the caller's flow goes
     * on without a dialog.
     */
    public static void handleUpdate(final ebiReaderActivity activity, final InitTaskHandler initHandler, final Result checkResult)
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogFragment f = new UpdateConfirmDialog();
                ((UpdateConfirmDialog)f).setHandler(initHandler, checkResult);
                try {
                    f.show(activity.getFragmentManager(), "dialog"); //$NON-NLS-1$
                } catch (Exception e) {
                    // suppress error from android sdk Dialog
                	initHandler.sendEmptyMessage(9999);
                }
            }
        });
    }

	/**
	 * setHandler must be called before show(). mActivity is set only between onAttach and
	 * onDetach, and both onCreateDialog and the OK button use it.
	 */
	public static class UpdateConfirmDialog extends DialogFragment {
		private Handler mHandler;
		private Activity mActivity;
		Result checkResult;

		public void setHandler(Handler h, Result r) {
			mHandler = h;
			checkResult = r;
		}

		@Override
		public void onAttach(Activity a) {
			super.onAttach(a);
			mActivity = a;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			mActivity = null;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// One made anew after the activity is recreated has no handler or result; the start
			// runs again and asks again, so this one shows nothing.
			if (mHandler == null) setShowsDialog(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
			b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
					R.string.version_info);
			if (checkResult.status == RESULT_VERSION_ERROR) {
				b.setMessage(R.string.require_new_version);
			} else {
				b.setMessage(R.string.new_version_exists);
			}
			// The OK button opens updateURL through UrlManager and sends nothing to mHandler. Any
			// launch failure, such as a null URL, is only logged.
			b.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int idx) {
							try {
								UrlManager.jumpToUrl(mActivity,
										checkResult.updateURL, false,
										"1000");
							} catch (Exception e) {
								if(Build.VERBOSE)
									Log.e(LOG_TAG, "error launch market", e);
							}
						}
					});
			b.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (Build.VERBOSE)
								Log.d(LOG_TAG, "wifi canceled");
							// Cancel and onCancel both send message 0, so either way of dismissing
							// the dialog resumes the init flow.
							mHandler.sendEmptyMessage(0);
						}
					});
			return b.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if(Build.VERBOSE) Log.d(LOG_TAG, "dialog canceled");
			// Covers dismissal without a button, such as the back key.
			mHandler.sendEmptyMessage(0);
		}
	}
}
