/*
 * Runs app startup as a chain of numbered steps, one step per message posted to this Handler. Each
 * step does one of three things: it posts STEP_NEXT to advance; it posts nothing while a dialog, a
 * background task or a launched screen is left to post the next message; or it ends the activity.
 * The step counter, the EULA flag and the crash log file are state shared between handleMessage
 * and the check methods. The nested DialogFragments hold this handler and post STEP_NEXT,
 * STEP_REPEAT, STEP_ABORT or STEP_EXTRA_FIX_STORAGE from their buttons. A normal run ends at the
 * last step, which opens the bookshelf and finishes the starting activity.
 */
package jp.zensatec.ebireader.task;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.telledex.androidlib.util.AndroidInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Date;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.Bookshelf;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.campaign.CampaginRemoteDevice;
import jp.zensatec.ebireader.campaign.CampaignActivity;
import jp.zensatec.ebireader.campaign.CampaignData;
import jp.zensatec.ebireader.campaign.CampaignUtil;
import jp.zensatec.ebireader.campaign.UrlInfo;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.db.EBookSetting;
import jp.zensatec.ebireader.ebiReaderActivity;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.prefs.EnvIDViewer;
import jp.zensatec.ebireader.prefs.SaveDevice;
import jp.zensatec.ebireader.prefs.SettingsBase;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.SyncTrunkTask;
import jp.zensatec.ebireader.prefs.ViewEULA;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.util.UniqueID;

public class InitTaskHandler extends Handler {
    final static private String LOG_TAG = "InitTaskHandler";

    /**
     * Message codes read by handleMessage. STEP_NEXT adds one to currentStep before running it,
     * STEP_REPEAT runs the current step again, and STEP_ABORT finishes the activity.
     */
    public final static int STEP_NEXT = 0;
    public final static int STEP_REPEAT = 1;
    public final static int STEP_ABORT = 9999;
    public final static int STEP_EXTRA_FIX_STORAGE = 1000;

    /**
     * Error codes that can be posted to the handler; each shows its message through
     * showErrorAndFinish and ends startup.
     */
    public final static int ERROR_DB = 2001;
    public final static int ERROR_NO_DIR = 2002;

    /**
     * Request codes for startActivityForResult at the steps that open another screen; those steps
     * post no message themselves.
     */
    public final static int LAUNCH_ENVID = 1;
    public final static int LAUNCH_EULA = 2;
    public final static int LAUNCH_COUPON = 3;

    /**
     * Steps run in this numeric order because STEP_NEXT adds one to currentStep. A new step means
     * renumbering those after it, and the step that launches the bookshelf must stay last.
     */
    private final static int INIT_STEP_INITIALIZE = 1;
    private final static int INIT_STEP_CHECK_WIFI = 2;
    private final static int INIT_STEP_CHECK_BOOKDIR = 3;
    private final static int INIT_STEP_CHECK_PREINSTALL = 4;
    private final static int INIT_STEP_CHECK_VERSION = 5;
    private final static int INIT_STEP_CHECK_LOG = 6;
    private final static int INIT_STEP_CHECK_ENVID = 7;
    private final static int INIT_STEP_UPDATE_DB = 8;
    private final static int INIT_STEP_SHOW_ENVID = 9;
    private final static int INIT_STEP_SYNC = 10;
    private final static int INIT_STEP_CHECK_MAINTENANCE = 11;
    private final static int INIT_STEP_FIX_BOOK = 12;
    private final static int INIT_STEP_CHECK_CLOUD = 13;
    private final static int INIT_STEP_VIEW_EULA = 14;
    private final static int INIT_STEP_GCM_REGISTRATION = 15;
    private final static int INIT_STEP_CHECK_CAMPAIGN = 16;
    private final static int INIT_STEP_BEFORE_LAUNCH = 17;
    private final static int INIT_STEP_LAUNCH_VIEWER = 18;

    private final static int CHECK_WIFI_OK = 0;
    private final static int CHECK_WIFI_ERROR = -1;

    /**
     * Results of checkStorage. A nonzero value is appended to the error text, so an unmounted root
     * shows as [ -2 ].
     */
    private final static int CHECK_OK = 0;
    private final static int STORAGE_NOT_WRITABLE = -1;
    private final static int STORAGE_NOT_MOUNTED = -2;
    private final static int BOOKDIR_CANNOT_MKDIR = -3;
    private final static int BOOKDIR_NOT_WRITABLE = -4;

    private final static int MAINTENANCE_OK = 0;
    private final static int UNDER_MAINTENANCE = -1;

    /**
     * checkCampaign returns one of the first three of these.
     */
    private final static int RESULT_CAMPAIGN = 0;
    private final static int RESULT_NO_CAMPAIGN = 1;
    private final static int RESULT_COUPON_USED = 2;
    private final static int RESULT_NO_NETWORK = 3;

    /**
     * Version of the bookshelf filter reset; fixFilterDisplay acts only while the stored
     * bookshelf_filter_check is below this value.
     */
    public final static int FIX_FILTER = 1;

    /**
     * Held weakly so that a queued message does not keep a finished activity alive; handleMessage
     * drops every message once the reference is cleared.
     */
    private final WeakReference<ebiReaderActivity> mActivity;
    /**
     * Read from the accept_eula setting at the EULA step and read again only at launch. It is not
     * updated after the EULA screen, so on a run where it was false the bookshelf opens with
     * intent.arg.VIEW_FOLDER set to 1.
     */
    private boolean eulaAccepted = false;
    /**
     * Index of the step in progress. It starts at 0, so the first STEP_NEXT runs
     * INIT_STEP_INITIALIZE.
     */
    private int currentStep = 0;
    /**
     * Raw CAMPAIGN_MODEL JSON from Remote Config, written by checkCampaign and written again by
     * the fetch callback when a fetch succeeds.
     */
    private String camp_device = null;

    /**
     * Wall-clock start of the run, set at the first step and used only for the verbose timing log
     * at launch.
     */
    private long processTime;

    /**
     * Crash log file found by checkLog, handed to the log dialog so that its delete button removes
     * the same file.
     */
    private  File logFile = null;

    /**
     * The looper decides which thread runs the steps. Dialogs are posted with runOnUiThread, so
     * the steps themselves need not run on the UI thread.
     */
    public InitTaskHandler(ebiReaderActivity activity, Looper looper) {
        super(looper);
        mActivity = new WeakReference<ebiReaderActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // The abort check comes before the cancel check, so STEP_ABORT still finishes the
        // activity, while every other message is ignored once startup is cancelled. A what value
        // that is not listed in the first switch leaves currentStep unchanged and runs that step
        // again.
        ebiReaderActivity activity = mActivity.get();
        if (activity == null) {
            if (Build.VERBOSE)
                Log.w(LOG_TAG, "unable to get activity reference. aborting");
            return;
        }

        if (msg.what == STEP_ABORT) {
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "*  step aborted");
            activity.finish();
            return;
        }

        if (activity.isCancelStartup())
            return;

        switch (msg.what) {
            case STEP_NEXT:
                // The advance happens here, before the step switch, so the step that runs is the
                // one after the step that posted STEP_NEXT.
                currentStep++;
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "*  step next: " + currentStep + " @ " + Thread.currentThread().getName());
                break;
            case STEP_REPEAT:
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "*  step repeat");
                break;
            case STEP_EXTRA_FIX_STORAGE:
                // Sent by StorageConfirmDialog. When the built-in path works, fixStorage posts
                // STEP_NEXT itself, which moves on from the book folder step.
                fixStorage(activity);
                return;
            case ERROR_DB:
                activity.showErrorAndFinish(R.string.cannot_access_db);
                return;
            case ERROR_NO_DIR:
                activity.showErrorAndFinish(R.string.data_folder_not_exists);
                return;
        }

        switch (currentStep) {
            case INIT_STEP_INITIALIZE: {
                // The start time is taken before preStartup, so the logged process time covers the
                // whole run.
                processTime = System.currentTimeMillis();
                preStartup(activity);
                sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_CHECK_WIFI: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check Wifi");
                activity.setDebugText("check Wifi");
                // A failed check opens the retry dialog, whose retry button posts STEP_REPEAT and
                // so comes back to this step.
                int wifiStatus = checkWifi(activity);
                if (wifiStatus == CHECK_WIFI_OK)
                    sendEmptyMessage(STEP_NEXT);
                else
                    handleWifiError(activity);
                break;
            }
            case INIT_STEP_CHECK_BOOKDIR: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check bookDir");
                activity.setDebugText("check bookDir");
                // checkBookDir posts the next message itself, or leaves it to the storage dialog
                // or to the error screen.
                checkBookDir(activity);
                break;
            }
            case INIT_STEP_CHECK_PREINSTALL: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check preinstall");
                activity.setDebugText("check preinstall");
                // Whatever the preinstall check returns is posted as the next message, so the
                // check itself chooses how the handler continues.
                sendEmptyMessage(CheckPreinFunc.check(activity));
                break;
            }
            case INIT_STEP_CHECK_VERSION: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check version");
                activity.setDebugText("check version");
                CheckVersionFunc.Result cvResult = CheckVersionFunc.check(activity);
                // A null result is treated like STEP_NEXT. Any other status passes this handler to
                // CheckVersionFunc.handleUpdate, and in that case this step posts nothing itself.
                if (cvResult == null || cvResult.status == STEP_NEXT)
                    sendEmptyMessage(STEP_NEXT);
                else
                    CheckVersionFunc.handleUpdate(activity, this, cvResult);
                break;
            }
            case INIT_STEP_CHECK_LOG: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check log");
                activity.setDebugText("check crash log file");
                checkLog(activity);
                break;
            }
            case INIT_STEP_CHECK_ENVID: {
                // The envID check runs only when BuildConfig.USE_NEW_ENV is set, but the step
                // advances either way.
                if (BuildConfig.USE_NEW_ENV) {
                    if (Build.VERBOSE)
                        Log.d(LOG_TAG, "======== check envID");
                    activity.setDebugText("check envID");
                    CheckEnvFunc.checkEnvID(activity);
                }
                sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_UPDATE_DB: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== update database");
                activity.setDebugText("update database");
                UpdateDBFunc.updateDB(activity);
                sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_SHOW_ENVID: {
                // The viewer opens only in test mode with test.show.envid set to 1, and then the
                // step posts nothing itself.
                if (Build.TEST_MODE) {
                    String show = Build.getTestProperty("test.show.envid");
                    if ("1".equals(show)) {
                        activity.startActivityForResult(new Intent(activity, EnvIDViewer.class), LAUNCH_ENVID);
                        break;
                    }
                }
                sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_SYNC: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== sync trunk");
                activity.setDebugText("sync trunk");
                // The HTTP session is removed before the sync starts. The step then waits for the
                // SyncTrunkTask callback, which posts STEP_NEXT whatever result code it receives,
                // so a failed sync does not stop startup.
                EBIHttpClient.removeSession(activity);
                // 起動後、トランクの同期をおこなう
                SyncTrunkTask task = new SyncTrunkTask(activity, new SyncTrunkTask.Callback() {
                    @Override
                    public void onTaskResult(int result) {
                        InitTaskHandler.this.sendEmptyMessage(STEP_NEXT);
                    }
                }, 1);
                task.execute();
                break;
            }
            case INIT_STEP_CHECK_MAINTENANCE: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check maintenance");
                activity.setDebugText("check maintenance");
                // Under maintenance, the dialog's retry button and its cancel both post STEP_NEXT,
                // so the flow continues with the next step rather than checking again.
                int status = checkMaintenance(activity);
                if (status == MAINTENANCE_OK) {
                    sendEmptyMessage(STEP_NEXT);
                }
                else {
                    handleMaintenance(activity);
                }
                break;
            }
            case INIT_STEP_FIX_BOOK: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== fix book");
                activity.setDebugText("fix book");
                // Book fix-up here and the cloud check at the next step both run synchronously;
                // each step posts STEP_NEXT once its call returns.
                FixBookFunc.updateBook(activity);
                sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_CHECK_CLOUD: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check cloud");
                activity.setDebugText("check cloud");
                CheckCloudFunc.check(activity);
                sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_VIEW_EULA: {
                activity.setDebugText("view eula");
                // Without a stored acceptance, the EULA screen opens as a first-time view and the
                // flow waits. With an acceptance, the step advances at once.
                eulaAccepted = SettingsMain.get(activity).getBoolean("accept_eula", false);
                if (!eulaAccepted) {
                    Intent intent = new Intent(activity, ViewEULA.class)
                        .putExtra("intent.arg.FIRST_TIME", true);
                    activity.startActivityForResult(intent, LAUNCH_EULA);
                } else
                    sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_GCM_REGISTRATION: {
                // Both branches only post STEP_NEXT; with PUSH_ENABLE the step first logs and sets
                // the debug text.
                if (BuildConfig.PUSH_ENABLE) {
                    if (Build.VERBOSE)
                        Log.d(LOG_TAG, "======== gcm registration");
                    activity.setDebugText("gcm registration");
                    sendEmptyMessage(STEP_NEXT);
                } else
                    sendEmptyMessage(STEP_NEXT);
                break;
            }
            case INIT_STEP_CHECK_CAMPAIGN: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== check campaign");
                // The flag is cleared at every start, and checkCampaign sets it again only when
                // this device matches the campaign list.
                if(activity.getApplication() instanceof ebiReaderApp){
                    ((ebiReaderApp)activity.getApplication()).isCampaignAvailable = false;
                }

                if (!"original".equalsIgnoreCase("original")) {
                    sendEmptyMessage(STEP_NEXT);
                    break;
                }
                activity.setDebugText("check campaign");

                // A live campaign opens CampaignActivity and the flow waits on its result; a used
                // coupon or no campaign advances at once.
                int status = checkCampaign(activity);
                if (status == RESULT_CAMPAIGN)
                {
                    Intent intent = new Intent(activity , CampaignActivity.class);
                    activity.startActivityForResult(intent, LAUNCH_COUPON);

                }else if(status == RESULT_COUPON_USED ||
                        status == RESULT_NO_CAMPAIGN)
                {
                    sendEmptyMessage(STEP_NEXT);
                }
                break;
            }
            case INIT_STEP_BEFORE_LAUNCH: {
                // Runs the one-time filter reset just before the bookshelf opens.
                fixFilterDisplay(activity);
                sendEmptyMessage(STEP_NEXT);
                break;
            }
                case INIT_STEP_LAUNCH_VIEWER: {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "======== starting main app");
                activity.setDebugText("starting main");
                // The bookshelf is told which screen started it. Finishing this activity right
                // after ends the startup screen, so this step closes the chain.
                Intent intent = new Intent(activity, BookshelfActivity.class);
                if (!eulaAccepted)
                    intent.putExtra("intent.arg.VIEW_FOLDER", 1);
                intent.putExtra("intent.arg.CALLER", activity.getClass().getSimpleName());
                activity.startActivity(intent);
                activity.finish();
                if (Build.VERBOSE) {
                    long end = System.currentTimeMillis();
                    Log.d(LOG_TAG, "process time: " + (end - processTime) + "ms");
                }
                break;
            }
        }
    }

    /**
     * Prepares stored settings before any check runs. It converts old preference and account
     * formats and seeds sync_time with the current time in seconds when it has never been set. It
     * also renames folder row _id 2 to the library_folder string and records 521 as saved_version.
     * Offline mode is switched off only when the stored version is below 521. An install moving up
     * from, say, 500 gets that reset once, and later runs leave it alone.
     */
    private void preStartup(Activity activity) {
        SettingsBase.convertPreferences(activity);
        EBookSetting.convertAccInfo(activity);

        long synctime = SettingsMain.get(activity).getLong("sync_time", 0);
        if (synctime == 0) {
            long now = new Date().getTime() / 1000;
            SettingsBase.Editor edit = SettingsMain.edit(activity);
            edit.putLong("sync_time", now).apply();
        }

        ContentValues values = new ContentValues();
        values.put("folderName", activity.getString(R.string.library_folder));
        // This update runs on every start, so the folder name follows the current library_folder
        // string resource.
        activity.getContentResolver().update(EBookFolder.CONTENT_URI, values,
                "_id = 2", null);

        int oldVersion = SettingsMain.get(activity).getInt("saved_version", 0);
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "old version=" + oldVersion + " now=" + 521);
        if (oldVersion < 521) {
            Bookshelf.saveOfflineMode(activity, false);
        }
        SettingsBase.Editor edit = SettingsMain.edit(activity);
        edit.putInt("saved_version", 521).apply();
    }

    /**
     * Turns off five bookshelf filter options once per install. With bookshelf_filter_check at its
     * default of 0, the filters are cleared and the check is set to 1, and any later run returns
     * at the first test. All the values go into one editor and are applied together.
     */
    private void fixFilterDisplay(Activity activity) {
        if (SettingsBookshelf.get(activity).getInt("bookshelf_filter_check", 0) >= FIX_FILTER)
            return;

        SettingsBase.Editor edit = SettingsBookshelf.edit(activity);
        edit.putBoolean("bookshelf_filter_download", false);
        edit.putBoolean("bookshelf_filter_recent_download", false);
        edit.putBoolean("bookshelf_filter_recent_read", false);
        edit.putBoolean("bookshelf_filter_unread", false);
        edit.putBoolean("bookshelf_filter_sample", false);

        //フィルタ表示項目変更の処理完了フラグを設定
        edit.putInt("bookshelf_filter_check", FIX_FILTER);

        edit.apply();
    }

    /**
     * Gets a Wi-Fi MAC once. When none is stored, it asks UniqueID.pingWifi and saves the answer
     * as wifi_mac, and a null answer fails the step. Once an address is available, the device info
     * is saved on every run.
     */
    private int checkWifi(Activity activity) {
        if (UniqueID.getWifiMac(activity) == null) {
            String wifiMac = UniqueID.pingWifi(activity);
            if (wifiMac == null) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "Unable to get Wifi address");
                }
                return CHECK_WIFI_ERROR;
            }

            SettingsBase.Editor edit = SettingsMain.edit(activity);
            edit.putString("wifi_mac", wifiMac).apply();
        }

        Utils.saveDeviceInfo(activity);

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "GOT WiFi address");
        }
        return CHECK_WIFI_OK;
    }

    /**
     * Shows WifiConfirmDialog on the UI thread. If showing it throws, the run aborts instead of
     * waiting on a dialog that never appears.
     */
    private void handleWifiError(ebiReaderActivity activity) {
        final ebiReaderActivity a = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WifiConfirmDialog dialog = new WifiConfirmDialog();
                dialog.setHandler(InitTaskHandler.this);
                try {
                    dialog.show(a.getFragmentManager(), "dialog");
                } catch (Exception ex) {
                    sendEmptyMessage(STEP_ABORT);
                }
            }
        });
    }

    /**
     * Retry posts STEP_REPEAT, so the Wi-Fi check runs again; abort and a back-button cancel both
     * post STEP_ABORT. setHandler must be called before show because every button posts to
     * mHandler.
     */
    public static class WifiConfirmDialog extends DialogFragment {
        private Handler mHandler;
        private Activity mActivity;

        public void setHandler(Handler handler) {
            mHandler = handler;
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
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // One made anew after the activity is recreated has no handler; the start runs again
            // and asks again, so this one shows nothing.
            if (mHandler == null) setShowsDialog(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.error).setMessage(R.string.unable_to_get_environment);
            alert.setPositiveButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mHandler.sendEmptyMessage(STEP_REPEAT);
                        }
                    });
            alert.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (Build.VERBOSE)
                        Log.d(LOG_TAG, "wifi canceled");
                    mHandler.sendEmptyMessage(STEP_ABORT);
                }
            });
            return alert.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "dialog canceled");
            }
            mHandler.sendEmptyMessage(STEP_ABORT);
        }
    }

    /**
     * Picks the storage root and sets Build.BOOK_DIR from it. The do-while(false) is only a block
     * to break out of. An empty saved path falls back to the built-in path without saving it. A
     * saved path equal to the primary external storage directory is replaced by the built-in path
     * and saved. Any other path, or an exception while comparing, keeps the saved path.
     */
    private void checkBookDir(ebiReaderActivity activity) {
        String scPath = SettingsMain.get(activity).getString("current_savedevice_path", null);
        do {
            if (scPath == null || scPath.isEmpty()) {
                scPath = SaveDevice.getBuiltinPath(activity);
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "getBuiltinPath=" + scPath);
                break;
            }
            try {
                File ext = Environment.getExternalStorageDirectory();
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "check savedev=" + scPath + " extDir=" + ext);
                if (ext == null || !ext.getAbsolutePath().equals(scPath)) {
                    break;
                }
                scPath = SaveDevice.getBuiltinPath(activity);
            } catch (Exception e) {
                break;
            }
            try {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "fix savedev to: " + scPath);
                SettingsBase.Editor edit = SettingsMain.edit(activity);
                edit.putString("current_savedevice_path", scPath).apply();
            } catch (Exception e) {
            }
        } while (false);

        // Must be set before checkStorage, which reads Build.BOOK_DIR. For example, scPath
        // "<root>" gives "<root>/jp.zensatec".
        Build.BOOK_DIR = scPath + File.separator + "jp.zensatec";
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "BOOK_DIR=" + Build.BOOK_DIR);
        File dir = new File(scPath);
        int storageStatus = checkStorage(activity, dir);

        // A failing check is logged to Crashlytics with its status. On the built-in path there is
        // nothing to fall back to, so startup ends with the status in the message; any other path
        // leads to the offer to switch to built-in storage.
        if (storageStatus != CHECK_OK) {
            try {
                Crashlytics.logException(new InvalidParameterException("storageStatus=" + storageStatus + " " + scPath));
            } catch (Exception ex) {
            }

            if (SaveDevice.isBuiltinPath(activity, scPath)) {
                String message = activity.getString(R.string.no_external_data) + " [ " + storageStatus + " ]";
                activity.showErrorAndFinish(message);
                try {
                    Crashlytics.logException(new InvalidParameterException("isBuiltinPath error: " + scPath));
                } catch (Exception ex) {
                }
            } else {
                handleStorageError(activity);
            }
            return;
        }

        sendEmptyMessage(STEP_NEXT);
    }

    /**
     * Same pattern as the Wi-Fi dialog: shown on the UI thread, and the run aborts if showing it
     * throws.
     */
    private void handleStorageError(ebiReaderActivity activity) {
        final ebiReaderActivity a = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StorageConfirmDialog dialog = new StorageConfirmDialog();
                dialog.setHandler(InitTaskHandler.this);
                try {
                    dialog.show(a.getFragmentManager(), "dialog");
                } catch (Exception ex) {
                    sendEmptyMessage(STEP_ABORT);
                }
            }
        });
    }

    /**
     * OK posts STEP_EXTRA_FIX_STORAGE, which fixStorage handles. The cancel button ends startup
     * with an error screen, while a back-button cancel posts STEP_ABORT.
     */
    public static class StorageConfirmDialog extends DialogFragment {
        private Handler mHandler;
        private ebiReaderActivity mActivity;

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (ebiReaderActivity) activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mActivity = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // One made anew after the activity is recreated has no handler; the start runs again
            // and asks again, so this one shows nothing.
            if (mHandler == null) setShowsDialog(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.savedevice_ex_title).setMessage(R.string.savedevice_ex_notfoundmsg);
            alert.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mHandler.sendEmptyMessage(STEP_EXTRA_FIX_STORAGE);
                        }
                    });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (Build.VERBOSE)
                        Log.d(LOG_TAG, "wifi canceled");
                    mActivity.showErrorAndFinish(R.string.savedevice_ex_abortmsg);
                    try {
                        Crashlytics.logException(new InvalidParameterException("sdcard switch cancel"));
                    } catch (Exception ex) {
                    }
                }
            });
            return alert.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "dialog canceled");
            }
            mHandler.sendEmptyMessage(STEP_ABORT);
        }
    }

    /**
     * Retries storage with the built-in path. Build.BOOK_DIR is reset first because checkStorage
     * creates and tests that folder. On success the built-in name and path are stored so the next
     * start uses them, and STEP_NEXT moves on from the book folder step, which is still
     * currentStep.
     */
    private void fixStorage(ebiReaderActivity activity) {
        String scPath = SaveDevice.getBuiltinPath(activity);
        Build.BOOK_DIR = scPath + File.separator + "jp.zensatec";
        File dir = new File(scPath);
        int storageStatus = checkStorage(activity, dir);

        if (storageStatus != CHECK_OK) {
            String message = activity.getString(R.string.no_external_data) + " [ " + storageStatus + " ]";
            activity.showErrorAndFinish(message);
            try {
                Crashlytics.logException(new InvalidParameterException("checkStorage=" + storageStatus + " " + scPath));
            } catch (Exception ex) {
            }
        } else {
            SettingsBase.Editor edit = SettingsMain.edit(activity);
            edit.putString("current_savedevice_name", activity.getString(R.string.label_builtin_sdcard));
            edit.putString("current_savedevice_path", scPath);
            edit.apply();
            try {
                Crashlytics.logException(new InvalidParameterException("switch to internal: " + scPath));
            } catch (Exception ex) {
            }
            sendEmptyMessage(STEP_NEXT);
        }
    }

    /**
     * 引数で指定されたパスのストレージを検査する
     * @param context コンテキスト
     * @param dir 保存先の場所
     * @return チェック結果
     */
    @TargetApi(21)
    private static int checkStorage(Context context, File dir) {
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "checking storage");

        // From API 21 the mount state is read for the given directory itself. Before that, only
        // the primary external directory has a state to query, so any other directory counts as
        // mounted only if it is one of the listed storage locations.
        if (Support.getAPIVersion() >= 21) {
            String state = Environment.getExternalStorageState(dir);
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                // 不明なStorage
                return STORAGE_NOT_MOUNTED;
            }
        } else {
            File extDir = Environment.getExternalStorageDirectory();
            // For example, on an older device a secondary card path that differs from the primary
            // directory returns -2 unless it appears in SaveDevice.getAllStorageLocations.
            if (!dir.getAbsolutePath().equals(extDir.getAbsolutePath())) {
                boolean validLocation = false;
                for (SaveDevice location : SaveDevice.getAllStorageLocations(context)) {
                    if (dir.getAbsolutePath().equals(location.getPath())) {
                        validLocation = true;
                        break;
                    }
                }
                if (!validLocation) {
                    return STORAGE_NOT_MOUNTED;
                }
            } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return STORAGE_NOT_MOUNTED;
            }
        }
        // After the mount check, both the root and the book folder must be writable, and the
        // folder is created if missing. A mounted but read-only root returns -1 before any folder
        // is made.
        if (!dir.canWrite()) {
            return STORAGE_NOT_WRITABLE;
        }

        File bookDir = new File(Build.BOOK_DIR);
        // mkdirs also creates missing parents. An existing folder skips creation and goes straight
        // to the write test.
        if (!bookDir.exists() && !bookDir.mkdirs()) {
            return BOOKDIR_CANNOT_MKDIR;
        }
        if (!bookDir.canWrite()) {
            return BOOKDIR_NOT_WRITABLE;
        }

        // When the test.fail.ext.storage property is set, its number replaces a passing result, so
        // the error paths can be forced.
        String test = Build.getTestProperty("test.fail.ext.storage");
        if (test != null)
            return Integer.parseInt(test);
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "checked external storage: " + dir + " " + dir.getUsableSpace());
        return CHECK_OK;
    }

    /**
     * Reports maintenance only when the trunk service request throws an EBIHttpException with code
     * 2000 or 2001. No network, a normal response, another exception type or any other code all
     * return MAINTENANCE_OK. The returned status string is only logged.
     */
    private int checkMaintenance(ebiReaderActivity activity) {
        try {
            if (!EBIHttpClient.isConnected(activity)) {
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "NO NETWORK skip check");
                return MAINTENANCE_OK;
            }
            EBIHttpClient client = new EBIHttpClient(activity, Build.VERBOSE_NET);
            String statusString = client.getTrunkServiceInfo();
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "checkMaintainance: status=" + statusString);
        } catch (Exception e) {
            if (Build.VERBOSE)
                Log.e(LOG_TAG, "error check maintainance", e);
            if (e instanceof EBIHttpException) {
                int code = ((EBIHttpException)e).code;
                if (code == 2000 ||
                    code == 2001) {
                    // 端末のトランクルームにアクセスできません
                    return UNDER_MAINTENANCE;
                }
                return MAINTENANCE_OK;
            }
        }

        return MAINTENANCE_OK;
    }

    /**
     * Same pattern as the other dialogs: shown on the UI thread, and the run aborts if showing it
     * throws.
     */
    private void handleMaintenance(ebiReaderActivity activity) {
        final ebiReaderActivity a = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaintenanceConfirmDialog dialog = new MaintenanceConfirmDialog();
                dialog.setHandler(InitTaskHandler.this);
                try {
                    dialog.show(a.getFragmentManager(), "dialog");
                } catch (Exception ex) {
                    sendEmptyMessage(STEP_ABORT);
                }
            }
        });
    }

    /**
     * An informational dialog with a single button; neither of its exits ends startup.
     */
    public static class MaintenanceConfirmDialog extends DialogFragment {
        private Handler mHandler;
        private Activity mActivity;

        public void setHandler(Handler handler) {
            mHandler = handler;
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
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // One made anew after the activity is recreated has no handler; the start runs again
            // and asks again, so this one shows nothing.
            if (mHandler == null) setShowsDialog(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.info).setMessage(R.string.trunkroom_in_maintainance);
            alert.setPositiveButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mHandler.sendEmptyMessage(STEP_NEXT);
                        }
                    });
            return alert.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "dialog canceled");
            }
            mHandler.sendEmptyMessage(STEP_NEXT);
        }
    }

    /**
     * Decides whether to show the campaign, and a used coupon ends the check first. Otherwise
     * Remote Config is set up, a fetch is started, and CAMPAIGN_MODEL is read at once. This run
     * therefore sees the values already active, either the camp_device XML defaults or an earlier
     * activated fetch; a fetch that succeeds later only affects later reads. The device's
     * manufacturer and model are compared with each listed entry through CampaignData.equals.
     */
    private int checkCampaign(ebiReaderActivity activity)
    {

        try {

            new UrlInfo();

            Utils.getEnvID(activity);
            Utils.getAffil(activity);

            boolean isCouponUsed = CampaignUtil.isCouponUsed(activity);
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "couponUsed=" + isCouponUsed);
            if (isCouponUsed) {
                return RESULT_COUPON_USED;
            }

            remoteDeviceStart(activity);


            camp_device = activity.mFirebaseRemoteConfig.getString("CAMPAIGN_MODEL");
            // Gson maps the JSON onto CampaginRemoteDevice, whose getCampaign list holds the
            // entries compared below.
            CampaginRemoteDevice camp_data = new Gson().fromJson(camp_device, CampaginRemoteDevice.class);

            CampaignData data = new CampaignData();

            data.setManifacture(AndroidInfo.getManufacturer());
            data.setModelNo(AndroidInfo.getModel());

            // No match, like any exception in this block such as a parse failure or a missing
            // list, gives RESULT_NO_CAMPAIGN, which the campaign step treats as a reason to
            // advance.
            for(CampaignData cam_data: camp_data.getCampaign() ){
                if(cam_data.equals(data)){
                    // The settings screen offers to show the campaign again (PrefsMainActivity
                    // campaign_info) only when this is set; "do not show again" (CampaignActivity)
                    // holds a skip time until that setting resets it.
                    if (activity.getApplication() instanceof ebiReaderApp)
                        ((ebiReaderApp) activity.getApplication()).isCampaignAvailable = true;
                    // For example, a matching device with a skip time of 0 gets RESULT_CAMPAIGN,
                    // while any positive skip time gives RESULT_NO_CAMPAIGN and the flag stays
                    // set.
                    return CampaignUtil.getSkipCouponTime(activity) > 0 ? RESULT_NO_CAMPAIGN : RESULT_CAMPAIGN;
                }
            }

            return RESULT_NO_CAMPAIGN;

        } catch(Exception e){
        }

        return RESULT_NO_CAMPAIGN;
    }

    /**
     * Configures Remote Config with developer mode off and the camp_device XML as defaults, then
     * fetches. The defaults are what getString returns for keys that no fetch has activated.
     */
    private void remoteDeviceStart(ebiReaderActivity activity){
        // RemoteConfig


        FirebaseRemoteConfigSettings mFirebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        // RemoteConfigの設定を反映（デバッグモードは無効）
        activity.mFirebaseRemoteConfig.setConfigSettings(mFirebaseRemoteConfigSettings);
        // RemoteConfig各キーに対してのデフォルト値をXMLファイルを指定する
        activity.mFirebaseRemoteConfig.setDefaults(R.xml.camp_device);

        // Fetch
        fetch(activity);

    }

    /**
     * Starts an asynchronous fetch and returns at once. A cache expiry of 1800 seconds lets a
     * fetch within 30 minutes of the last one be served from cache, and developer mode drops the
     * expiry to 0. On success the fetched values are activated and camp_device is refreshed; a
     * failure is only logged.
     */
    private void fetch(ebiReaderActivity activity) {
        long cacheExpiration = 1800; // 1800秒 = 30分 有効期限
        // デバッグモードが有効の場合は、キャッシュを利用しない。
        // すぐに変更を反映させたい場合に有効
        if (activity.mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // 指定した時間（second）以内なら、再Fetchしない
        activity.mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            activity.mFirebaseRemoteConfig.activateFetched();
                            camp_device = activity.mFirebaseRemoteConfig.getString("CAMPAIGN_MODEL");
                            Log.d(LOG_TAG,"fetch成功");
                        } else {
                            Log.d(LOG_TAG,"fetch失敗");
                        }
                    }
                });
    }

    /**
     * A log.txt in the app's private files directory means a crash log is waiting, and the step
     * then waits on LogSendConfirmDialog. Without the file, it advances at once.
     */
    private void checkLog(ebiReaderActivity activity) {
        logFile = activity.getFileStreamPath("log.txt");
        if (logFile != null && logFile.exists()) {
            final ebiReaderActivity a = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogSendConfirmDialog dialog = new LogSendConfirmDialog();
                    dialog.setHandler(InitTaskHandler.this, logFile);
                    try {
                        dialog.show(a.getFragmentManager(), "dialog");
                    } catch (Exception ex) {
                        sendEmptyMessage(STEP_ABORT);
                    }
                }
            });
        } else
            sendEmptyMessage(STEP_NEXT);
    }

    /**
     * Send starts OurLogSender, which posts the next message when it finishes. Cancel and a
     * back-button cancel advance without sending, and delete removes the file before advancing.
     * The handler and file must be set through setHandler before show.
     */
    public static class LogSendConfirmDialog extends DialogFragment {
        private Handler mHandler;
        private File   logFile;
        private ebiReaderActivity mActivity;

        public void setHandler(Handler handler, File file) {
            mHandler = handler;
            logFile = file;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (ebiReaderActivity)activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mActivity = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // One made anew after the activity is recreated has no handler; the start runs again
            // and asks again, so this one shows nothing.
            if (mHandler == null) setShowsDialog(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.send_log);
            // With an account the dialog shows a plain message. Without one it inflates a layout
            // with an email field, whose text is sent with the log.
            boolean hasAccount = SettingsMain.checkAccount(mActivity);
            if (hasAccount) {
                alert.setMessage(R.string.send_log_file);
            } else {
                LayoutInflater layout = mActivity.getLayoutInflater();
                alert.setView(layout.inflate(R.layout.logsend_alert, null));
            }
            alert.setPositiveButton(R.string.send,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Dialog diag = (Dialog)dialog;
                            String email = null;
                            // emailText exists only in the inflated layout, so with an account
                            // email stays null, and a blank entry is sent as No User input.
                            View emailView = diag.findViewById(R.id.emailText);
                            if (emailView != null) {
                                email = ((EditText)emailView).getText().toString().trim();
                                if (email.length() == 0) email = "No User input";
                            }
                            OurLogSender sender = new OurLogSender(mActivity, email);
                            sender.execute();
                        }
                    });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mHandler.sendEmptyMessage(STEP_NEXT);
                }
            });
            alert.setNeutralButton(R.string.delete_log, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // A failed delete is ignored and the flow advances anyway. A file left
                        // behind brings the dialog back at the next start.
                        logFile.delete();
                    } catch (Exception e) {
                    }
                    mHandler.sendEmptyMessage(STEP_NEXT);
                }
            });
            return alert.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "dialog canceled");
            }
            mHandler.sendEmptyMessage(STEP_NEXT);
        }
    }

    /**
     * Sends log.txt with a fixed subject and the given email, then resumes startup through the
     * activity's hInitStep handler. It posts STEP_NEXT after completion whatever the result, and
     * STEP_ABORT if the task is cancelled.
     */
    private static class OurLogSender extends LogSender {
        private ebiReaderActivity ebiReader;

        public OurLogSender(ebiReaderActivity activity, String email) {
            super(activity, "log.txt", "ebiReader Exception", email, "02");
            ebiReader = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ebiReader.hInitStep.sendEmptyMessage(STEP_ABORT);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            ebiReader.hInitStep.sendEmptyMessage(STEP_NEXT);
        }
    }
}
