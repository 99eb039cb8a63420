/*
 * Fetches the reader version information in the background, compares it with the installed package
 * version, and shows a dialog offering the update page when the app is below the minimum or a
 * newer release exists. doInBackground returns the server's map or null, and onPostExecute picks a
 * message and builds the dialog. Outcomes are reported to the optional Handler as RESULT_OK,
 * RESULT_CANCEL or RESULT_UPDATE. onPreExecute hands the progress message and settings to the
 * AsyncTaskBase helper before the work starts.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.Map;

import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;

/**
 * Checks the reader version against the server<br>
 * and offers an update when a newer version exists.
 * 
 */
public class VersionChecker extends AsyncTaskBase<Void, Void, Map<String, String>> {

    /** action result OK */
    public static final int RESULT_OK = 0x00;
    /** action result CANCEL */
    public static final int RESULT_CANCEL = 0x01;
    /** action result UPDATE */
    public static final int RESULT_UPDATE = 1000;

    private boolean mVerbose = false;
    private Activity mActivity = null;
    /** receives the result message */
    private Handler mResultHandler = null;
    private boolean mShowProgress = false;

    /**
     * Constructor<br>
     * @param act calling Activity
     * @param result Handler that receives the result <br/>may be null
     * @param verbose Verbose
     * @param showProgress whether to show a progress message
     */
    public VersionChecker(Activity act, Handler result,
    		boolean verbose, boolean showProgress) {
        super();
        mActivity = act;
        mVerbose = verbose;
        mResultHandler = result;
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // syncMsg stays null when showProgress is false; otherwise it is the launching text, with
        // a tag added in test mode.
        String syncMsg = null;
        if (mShowProgress) {
	        syncMsg = mActivity.getString(R.string.launching);
	        if (Build.TEST_MODE) {
	            syncMsg += "\n  [Version Check]";
	        }
        }
        super.onPreExecute(this, mActivity, syncMsg, true, mVerbose);
    }

    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	if (mResultHandler != null) {
	    	// A cancelled task reports RESULT_CANCEL; onPostExecute does not run in that case.
	    	mResultHandler.sendEmptyMessage(RESULT_CANCEL);
    	}
    }

    @Override
    protected void onPostExecute(final Map<String, String> readerVersion) {
        super.onPostExecute(readerVersion);
        
        // A null map, from a failed request or the skip property, counts as up to date and ends
        // with RESULT_OK.
        if (readerVersion == null) {
        	if (mResultHandler != null) {
            	mResultHandler.sendEmptyMessage(RESULT_OK);
            }
        	return;
        }
        
        // message to show; 0 means no dialog
        int mode = 0;

		// Example: current "1.0" below minimum "1.1" selects require_new_version. If latest is
		// also newer, the second check leaves that message in place.
		String minimum = readerVersion.get("minimum");
        try {
			String curVersion = Build.getPackageVersion(mActivity);
			if (Utils.compareVersion(curVersion, minimum) < 0) {
				mode = R.string.require_new_version;
			}
			String latest = readerVersion.get("latest");
			String version = Build.getPackageVersion(mActivity);
			if (mode == 0 && Utils.compareVersion(latest, version) > 0) {
				mode = R.string.new_version_exists;
			}
		}
		catch (Exception e) {
			if (mVerbose) {
				e.printStackTrace();
			}
			// Any exception while reading or comparing versions drops back to mode 0, so the check
			// ends with RESULT_OK and no dialog.
			mode = 0;
		}
        
		if (mode == 0) {
			if (mResultHandler != null) {
				mResultHandler.sendEmptyMessage(RESULT_OK);
			}
			return;
		}
		
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Because the dialog is cancelable, dismissing it with back runs neither listener
            // below, so no result message is sent in that case.
            builder.setMessage(mActivity.getString(mode)).setCancelable(true)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The affiliate ID is appended as the first query parameter, so an
                            // update_url of .../dl with affil "ab" becomes .../dl?affil=ab; an
                            // empty or null ID leaves the URL as the server sent it.
                            String update_url = readerVersion.get("update_url");

                            // アフィリエイトIDの取得
                            String affil = Utils.getAffil(mActivity, mVerbose);
                            // URLにアフィリエイトIDを付加
                            if ((affil != null) && (affil.length() > 0)) {
                                    update_url += "?affil=" + affil;
                            }

                            // URLチェックは未実施
                            // ヘッダーはつけない
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
                            mActivity.startActivity(intent);
                            if (mResultHandler != null) {
                                // RESULT_UPDATE is sent after the view intent has been started.
                                mResultHandler.sendEmptyMessage(RESULT_UPDATE);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (mResultHandler != null) {
                                mResultHandler.sendEmptyMessage(RESULT_OK);
                            }
                        }
                    });
            builder.show();
        } catch (Exception e) {
        	if (mVerbose) {
        		e.printStackTrace();
        	}
            // If building or showing the dialog throws, the caller gets RESULT_CANCEL.
            if (mResultHandler != null) {
                mResultHandler.sendEmptyMessage(RESULT_CANCEL);
            }
        }
    }

    @Override
    protected Map<String, String> doInBackground(Void... parms) {
        Map<String, String> readerVersion = null;
        // Setting this test property to "1" skips the request; the null return then makes
        // onPostExecute report RESULT_OK.
        if("1".equals(Build.getTestProperties("test.skip.version.check"))) {
        	return null;
        }
        
        EBIHttpClient http = new EBIHttpClient(mActivity.getApplication(), mVerbose);
        try {
            // A package release of 30 requests the "androidnonapp" entry and any other release
            // requests "android"; both pass the affiliate ID.
            if(Build.getPackageRelease(mActivity) == 30){
                readerVersion = http.getReaderVersion("androidnonapp", Utils.getAffil(mActivity,mVerbose));
            }else{
                readerVersion = http.getReaderVersion("android", Utils.getAffil(mActivity,mVerbose));
            }
        } catch (EBIHttpException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.toString());
            }
        }
        return readerVersion;
    }
}
