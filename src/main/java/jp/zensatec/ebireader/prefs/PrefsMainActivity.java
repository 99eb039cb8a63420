/*
 * Settings screen activity for the reader. It loads a preference layout, shows summaries for the
 * account, device, storage and service status, and turns each entry's click into a confirmation
 * dialog that starts background work: trunk sync, book upload, book update, log sending or a
 * status check. Which entries appear is rebuilt on every onResume from the login state, build
 * flags and the stored user status, by removing the conditional entries and adding back those that
 * apply. onCreate starts and binds the download service, whose interface arrives later in
 * sEBIDownload. Changing the storage device runs the chain selectSaveDeviceClick,
 * changeSaveDeviceDialog, changeSaveDevice and postCopy, whose worker threads share copyInfo,
 * nextSaveDevice, currentSaveDevice and hasError; rollback undoes the finished steps when a step
 * is cancelled or fails.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.telledex.androidlib.util.TaskResult;

import java.io.File;
import java.util.ArrayList;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.campaign.CampaignUtil;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookShopList;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.net.IEBIDownloadHB;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.task.LogSender;
import jp.zensatec.ebireader.task.UploadBook;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.FirebaseSupport;

import static jp.zensatec.ebireader.Build.SERVICE_WAIT;
import static jp.zensatec.ebireader.Build.VERBOSE;
import static jp.zensatec.ebireader.Build.VERBOSE_NET;

public class PrefsMainActivity extends PreferenceActivityBase
        implements Preference.OnPreferenceClickListener {
    /**
     * Preference keys for entries that are looked up again after onCreate; KEY_NETWORK_STATUS is
     * also looked up by the status tasks, which skip the update when the entry is not on screen.
     */
    private static final String KEY_REGISTER_ACCOUNT = "register_account";
    private static final String KEY_REGISTER_DEVICE = "register_device";
    private static final String KEY_DOWNLOAD_LOG = "download_log";
    private static final String KEY_NETWORK_STATUS = "network_status";

    /**
     * Client proxy for the download service. It is null until onServiceConnected runs and again
     * after a disconnect, and waitForBound polls it.
     */
    private IEBIDownloadHB sEBIDownload = null;
    /**
     * Non-null once connectService has asked for a binding; onDestroy uses this to decide whether
     * to unbind.
     */
    private OurServiceConnection mServiceConnection = null;

    /**
     * True when no default shop exists. onStart computes it and onResume, which runs after
     * onStart, reads it to decide whether the passcode entry stays on screen.
     */
    private boolean needShopPasscode = true;

    /**
     * Most recently opened dialog of this screen. Each dialog's dismiss listener sets it back to
     * null, sendDownloadLog will not open while it is set, and onPause dismisses it.
     */
    private AlertDialog alert = null;
    /**
     * Shared task from UploadBook.getInstance. onResume passes its resume to it and onDestroy
     * resets it.
     */
    private UploadBook uploadBooksTask = null;
    /**
     * Transparent spinner built once in onCreate and shown or hidden by UploadCallback.
     */
    private Dialog uploadProgress;

    /**
     * Passcode field of the dialog last opened by displayEBJ, which DisplayEBJListener reads when
     * OK is pressed.
     */
    TextView mPasscode = null;
    /**
     * Entries are kept from onCreate because findPreference no longer finds an entry once onResume
     * has removed it from the screen, and the stored reference is what lets it be added back.
     */
    private Preference mSyncTrunkTitle;
    private Preference mShopSelect;
    private Preference mDisplayEBJ;
    private Preference mSyncTrunk;
    private Preference mConfirmAccountTitle;

    private Preference mUploadAll;
    private Preference updateBooks;
    private Preference campaignInfo;
    private Preference selectSaveDevice;
    private Preference mNotificationSetting,mNotificationPopup,mNotificationHelp;
    private Preference mDownloadLog;
    private Preference mNetStatus;
    private Preference mHelp;

    /**
     * Progress dialog for the file copy. Its dismiss listener sets it to null, and the copy thread
     * checks for null before touching it.
     */
    private ProgressDialog copyDialog;
    private AlertDialog postCopyDialog;
    /**
     * Device picked in the storage dialog. Null means no pick yet, and OK then falls back to
     * currentSaveDevice.
     */
    private SaveDevice nextSaveDevice;
    /**
     * Device that was current when the storage dialog opened; rollback saves it again to restore
     * the setting.
     */
    private SaveDevice currentSaveDevice;
    private ArrayList<SaveDevice> saveDeviceList;
    private File copySourceDir;
    private File copyTempDir;
    /**
     * Copy state shared by the main thread and the copy threads. It holds the file list and total
     * size, the running and cancel flags, and one flag per finished step that rollback reads.
     */
    private CopyInfo copyInfo;
    /**
     * String resource id of the last copy error, or 0 when there is none. Worker threads write it
     * and dismiss listeners read it.
     */
    private int hasError;

    /**
     * Running log sender. OurLogSender keeps it set from start to end, so a second confirmation
     * does not start another sender.
     */
    private LogSender mLogSender;

    /**
     * Running tasks. Each one is set to null when it ends or is cancelled, and a null value is
     * what allows a new one to start.
     */
    AsyncTaskBase<Void, Void, String> mStatusChecker;
    AsyncTaskBase<Void, Void, String> mTrunkChecker;
    SyncTrunkTask mSyncTask;
    private ProgressDialog updateProgress;
    UpdateBooks updateTask;

    /**
     * Keeps sEBIDownload in step with the binding: the proxy is set on connect and dropped on
     * disconnect.
     */
    private class OurServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            sEBIDownload = IEBIDownloadHB.Stub.asInterface(service);
            if (VERBOSE) Log.d(LOG_TAG, "sEBIDownload onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            sEBIDownload = null;
        }
    };


    /**
     * The service is started before it is bound, so by the platform's rules it keeps running after
     * onDestroy unbinds. BIND_AUTO_CREATE also creates it if needed. The bind result is only
     * logged, and the interface arrives later through OurServiceConnection.
     */
    private void connectService() {
        mServiceConnection = new OurServiceConnection();
        Intent intent = new Intent();
        intent.setComponent(
                new ComponentName("jp.zensatec.ebireader",
                        "jp.zensatec.ebireader.net.EBIDownloadServiceHB"));
        this.startService(intent);
        boolean bindSucces = this.bindService(intent,
                mServiceConnection,
                Context.BIND_AUTO_CREATE);

        if (VERBOSE) Log.d(LOG_TAG, "Binding background downloader: " + bindSucces);
    }

    /**
     * Returns at once when the interface is set. Otherwise it sleeps in steps of SERVICE_WAIT
     * until onServiceConnected sets sEBIDownload. An interrupt is only logged and does not end the
     * loop, so the method returns only once the service is connected.
     */
    private void waitForBound() {
        if (sEBIDownload != null) return;
        if (VERBOSE) Log.d(LOG_TAG, "waiting mEBIDownload... ");
        while (sEBIDownload == null) {
            try {
                Thread.sleep(SERVICE_WAIT);
            } catch (InterruptedException e) {
                if (VERBOSE) e.printStackTrace();
            }
        }
        if (VERBOSE) Log.d(LOG_TAG, "sEBIDownload connected");
    }

    /**
     * Waits in waitForBound until the service is connected, then asks it to cancel downloads. A
     * RemoteException from the remote call is only logged.
     */
    public void stopDownload() {
        if (VERBOSE) Log.d(LOG_TAG, "stopDownload");
        try {
            waitForBound();
            if (sEBIDownload != null) sEBIDownload.cancelDownload();
        } catch (RemoteException re) {
            if (VERBOSE) re.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be loaded before the findPreference calls below, which fetch each entry
        // once and keep it for onResume to remove and add back.
        addPreferencesFromResource(R.xml.prefs_main);
        setupLayout();
        mSyncTrunkTitle = findPreference("sync_trunk_title");
        mShopSelect = findPreference("shop_select");
        mDisplayEBJ = findPreference("display_zensatec");
        mSyncTrunk = findPreference("sync_trunk");
        mConfirmAccountTitle = findPreference("confirm_account_title");
        mUploadAll = findPreference("upload_all");
        updateBooks = findPreference("update_books");
        campaignInfo = findPreference("campaign_info");
        selectSaveDevice = findPreference("select_savedevice");
        mNotificationSetting = findPreference("notification_setting");
        mNotificationPopup = findPreference("notification_popup");
        mNotificationHelp = findPreference("notification_help");
        mDownloadLog = findPreference(KEY_DOWNLOAD_LOG);
        mNetStatus = findPreference(KEY_NETWORK_STATUS);
        mHelp = findPreference("help");

        // The wakelock entry gets a click listener only so that its taps are logged in the
        // fallback branch of onPreferenceClick. notification_setting is handled by a change
        // listener set in onStart.
        mShopSelect.setOnPreferenceClickListener(this);
        mDisplayEBJ.setOnPreferenceClickListener(this);
        mSyncTrunk.setOnPreferenceClickListener(this);
        mUploadAll.setOnPreferenceClickListener(this);
        updateBooks.setOnPreferenceClickListener(this);
        campaignInfo.setOnPreferenceClickListener(this);
        selectSaveDevice.setOnPreferenceClickListener(this);
        mDownloadLog.setOnPreferenceClickListener(this);
        mNetStatus.setOnPreferenceClickListener(this);
        mNotificationHelp.setOnPreferenceClickListener(this);
        findPreference("wakelock").setOnPreferenceClickListener(this);

        connectService();

        // The upload spinner is built once and reused for every upload, and its message is fixed
        // to the uploading text.
        uploadProgress = new Dialog(this, R.style.dialog_transparent);
        uploadProgress.setContentView(R.layout.progress_dialog);
        TextView tmpView = (TextView) uploadProgress.findViewById(R.id.message);
        tmpView.setText(R.string.uploading);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // アカウント情報更新
        String title = getString(R.string.summary_trunk_login_parameter);
        // The account summary prefers nickName over account. With an account and an empty
        // nickName, the account name shows; with both set, the nickName wins; with neither, or
        // with no account info, the default hint text stays.
        final SettingsMain.AccInfo accInfo = SettingsMain.getAccountInfo(this);
        if (accInfo != null) {
            if (!TextUtils.isEmpty(accInfo.account)) {
                title = accInfo.account;
            }
            if (!TextUtils.isEmpty(accInfo.nickName)) {
                title = accInfo.nickName;
            }
        }
        findPreference(KEY_REGISTER_ACCOUNT).setSummary(title);

        // デバイス更新
        String deviceName = SettingsMain.get(this).getString("my_device", null);
        // A missing or empty device name shows the registration hint instead.
        if (deviceName == null || deviceName.length() == 0) {
            deviceName = getString(R.string.summary_device_entry);
        }
        findPreference(KEY_REGISTER_DEVICE).setSummary(deviceName);
        // Starts one trunk check per start unless a check is still running; its result fills the
        // network-status summary.
        if (mTrunkChecker == null) {
            mTrunkChecker = new TrunkChecker();
            mTrunkChecker.execute();
        }

        // 保存デバイス
        String saveDeviceName = SettingsMain.get(this).getString("current_savedevice_name", null);
        // With no stored save device, the first storage location that already has the app folder
        // is saved as current and named in the summary. If no location has the folder, the summary
        // is set to null.
        if (saveDeviceName == null) {
            saveDeviceList = SaveDevice.getAllStorageLocations(this);
            for (SaveDevice sdev : saveDeviceList) {
                if (sdev.hasEBIDir()) {
                    saveDeviceName = sdev.getName();
                    sdev.save();
                    break;
                }
            }
        }
        selectSaveDevice.setSummary(saveDeviceName);
        // Read by onResume to hide the passcode entry once a default shop exists.
        needShopPasscode = !EBookShopList.isDefaultExists(this);

        // 通知設定
        CheckBoxPreference notificationPref = (CheckBoxPreference) mNotificationSetting;
        // The checkbox mirrors notification_setting from the notification settings, and is checked
        // when the value is unset.
        SharedPreferences pref = SettingsNotification.get(getApplicationContext());
        boolean notificationChecked = pref.getBoolean("notification_setting", true);
        if(notificationChecked){
            notificationPref.setChecked(true);
        }else{
            notificationPref.setChecked(false);
        }

        // Setting the listener on each start replaces the one set on the previous start.
        notificationPref.setOnPreferenceChangeListener(preferenceChangeListener);

    }


    /**
     * Logs the tap, then compares the text of the new value with true, ignoring case: Boolean.TRUE
     * subscribes to the all topic and any other value unsubscribes. The choice is also written to
     * notification_setting_init. Returning true lets the checkbox keep the new value.
     */
    Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            FirebaseSupport.logEvent(PrefsMainActivity.this,"Setting_a","push");
            String result = newValue.toString();
            if (result.equalsIgnoreCase("true")) {
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                SettingsNotification.edit(getApplicationContext()).putBoolean("notification_setting_init", true);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
                SettingsNotification.edit(getApplicationContext()).putBoolean("notification_setting_init", false);
            }
            return true;
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the saveBoolean calls in onPause for the same two keys.
        restoreBoolean("wakelock");
        restoreBoolean("notification_setting");


        // ログイン済みかどうか
        final SettingsMain.AccInfo accInfo = SettingsMain.getAccountInfo(this);
        // Logged in means a non-empty account name; the nickname plays no part.
        boolean isLogin = (accInfo != null &&
                accInfo.account != null &&
                accInfo.account.length() != 0);
        // ログインしていない場合は トランクから引き出し、全同期を削除
        final PreferenceScreen screen = getPreferenceScreen();
        // Every conditional entry is removed first and the entries for the current state are added
        // back below, so repeated resumes rebuild the screen from scratch whatever the last resume
        // left.
        screen.removePreference(mSyncTrunkTitle);

        // BtoB以外は店舗選択削除
        if (!BuildConfig.BtoB) screen.removePreference(mShopSelect);

        if (!needShopPasscode) screen.removePreference(mDisplayEBJ);

        // user_status is 1 when unset, so the shop entry is hidden only when the stored value is
        // exactly 2.
        String userIsTakeout = SettingsMain.get(this).getString("user_status", "1");
        boolean isLogin2 = userIsTakeout.equals("2");
        if (isLogin2) {
            screen.removePreference(mShopSelect);
        }

        screen.removePreference(mSyncTrunk);
        screen.removePreference(mConfirmAccountTitle);
        screen.removePreference(mUploadAll);
        screen.removePreference(updateBooks);
        screen.removePreference(mDownloadLog);
        screen.removePreference(mNetStatus);
        screen.removePreference(mHelp);
        screen.removePreference(mNotificationSetting);
        screen.removePreference(mNotificationPopup);
        screen.removePreference(mNotificationHelp);
        // The notification toggle and its help appear only when the user is logged in and
        // PUSH_ENABLE is set. mNotificationPopup is removed above and is not added back here.
        if (isLogin) {
            screen.addPreference(mSyncTrunkTitle);
            screen.addPreference(mSyncTrunk);
            screen.addPreference(mConfirmAccountTitle);
            screen.addPreference(mUploadAll);
            screen.addPreference(updateBooks);
            screen.addPreference(mDownloadLog);
            screen.addPreference(mNetStatus);
            screen.addPreference(mHelp);
            if(BuildConfig.PUSH_ENABLE) {
                screen.addPreference(mNotificationSetting);
                screen.addPreference(mNotificationHelp);
            }
        }
        // Closes a spinner left by an update task that has ended or was never started. A task that
        // is still running keeps its spinner.
        if (updateTask == null || !updateTask.isRunning()) {
            if (updateProgress != null) {
                updateProgress.dismiss();
                updateProgress = null;
            }
            updateTask = null;
        }
        if (uploadBooksTask != null) uploadBooksTask.onResume();
        Intent i = getIntent();
        // An AUTO_SYNC extra in the launching intent starts a sync once, and only when the user is
        // logged in. The extra is then removed so later resumes with the same intent do not sync
        // again; when logged out the extra stays.
        if (isLogin && i != null && i.hasExtra("intent.arg.AUTO_SYNC")) {
            if (mSyncTask == null) {
                // Cleared when it ends, as for the sync_trunk entry, so that entry can sync again.
                mSyncTask = new SyncTrunkTask(this, new SyncTrunkTask.Callback() {
                    @Override
                    public void onTaskResult(int result) {
                        mSyncTask = null;
                    }
                }, 0);
                mSyncTask.execute();
            }
            getIntent().removeExtra("intent.arg.AUTO_SYNC");
        }

        // The campaign entry is only ever removed, never added back here, so once it is off it
        // stays off until the activity is recreated.
        boolean isAvailable = false;
        if (getApplication() instanceof ebiReaderApp) {
            isAvailable = ((ebiReaderApp)getApplication()).isCampaignAvailable;
        }
        if (!isAvailable) {
            screen.removePreference(campaignInfo);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores both checkbox values when the screen pauses.
        saveBoolean("wakelock");
        saveBoolean("notification_setting");
        // The sync is asked to stop without interrupting its thread. mSyncTask is cleared by the
        // task's callback, not here.
        if (mSyncTask != null) mSyncTask.cancel(false);
        // Dismissing the open dialog runs its dismiss listener, which clears alert. A failure to
        // dismiss is only logged.
        if (alert != null) {
            try {
                alert.dismiss();
            } catch (Exception e) {
                if (VERBOSE) e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared upload task when the screen is destroyed.
        if (uploadBooksTask != null) uploadBooksTask.reset();
        // Unbinds whenever a binding was requested, even before the connection or after a
        // disconnect.
        if (mServiceConnection != null) this.unbindService(mServiceConnection);
    }

    /**
     * Replaces updateProgress with a new spinner showing the given message. Cancelling the spinner
     * goes through DialogCancelListener and cancels updateTask.
     */
    public void showProgress(int msgId) {
        updateProgress = new ProgressDialog(this);
        updateProgress.setMessage(getString(msgId));
        updateProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        updateProgress.setOnCancelListener(new DialogCancelListener());
        updateProgress.show();
    }

    /**
     * Clears the task and its spinner, then reports the result. With no result nothing is shown.
     * An EBITrunkException with a negative code shows the HTTP status as a positive number, so
     * code -404 shows 404. Codes 1001 and 1002, and errors of other types, fall back to the
     * generic update_error text. Other codes are looked up in e.status, where a missing code falls
     * back to entry 9999. A non-negative Integer result shows the completion notice. Failures
     * while showing dialogs are only logged.
     */
    public void endUpdateTask(TaskResult result) {
        if (VERBOSE) Log.d(LOG_TAG, "endTask");
        // Cleared first, so UpdateBooksClick can start a new task even if the dialog handling
        // below throws.
        updateTask = null;
        try {
            if (updateProgress != null && updateProgress.isShowing()) {
                updateProgress.dismiss();
            }
            updateProgress = null;
            if (result == null) return;
            if (result.error != null) {
                String msg = null;
                if (result.error instanceof EBITrunkException) {
                    EBITrunkException e = (EBITrunkException) result.error;
                    if (e.code < 0) {
                        msg = String.format(getString(R.string.HTTP_status_error), -e.code);
                    } else if (e.code == 1001 || e.code == 1002) {
                        msg = null;
                    } else if (e.status != null) {
                        Integer id = e.status.get(e.code);
                        if (id == null) id = e.status.get(9999);
                        msg = getString(id);
                    } else {
                        msg = getString(R.string.trunk_error_status_9999);
                    }

                }
                CustomAlert.showError(this,
                        msg == null ? getString(R.string.update_error) : msg, null);
            }
            // The error alert and the completion notice are checked separately, so a result with
            // both an error and a count of 0 or more shows both.
            if (result.result != null && result.result instanceof Integer) {
                Integer n = (Integer) result.result;
                if (n >= 0) {
                    CustomAlert.showInfo(this, R.string.after_update_books, null);
                }
            }
        } catch (Exception e) {
            if (VERBOSE) Log.e(LOG_TAG, "error dismiss dialog", e);
        }
    }

    /**
     * The shop, passcode, sync, upload, update and storage branches return true to mark the click
     * as handled. The campaign, log, status, notification-help and wakelock branches fall through
     * and return false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mShopSelect) {
            FirebaseSupport.logEvent(this,"Setting_a","shop_select");
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: ShopSelect");
            ShopSelectDialog dialog = new ShopSelectDialog(this);
            dialog.show();
            return true;
        } else if (preference == mDisplayEBJ) {
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: DisplayEBook");
            displayEBJ();
            return true;
        } else if (preference == mSyncTrunk) {
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: SyncTrunk");
            SyncTrunkClick();
            return true;
        } else if (preference == mUploadAll) {
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: uploadBooks");
            uploadBooksTaskClick();
            return true;
        } else if (preference == updateBooks) {
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: updateBooks");
            UpdateBooksClick();
            return true;
        } else if (preference == campaignInfo) {
            // Resets the stored coupon skip time through CampaignUtil, then shows the campaign
            // notice.
            CampaignUtil.resetSkipCouponTime(this);
            CustomAlert.showInfo(this, R.string.campaign_info_summary, null);
        } else if (preference == selectSaveDevice) {
            FirebaseSupport.logEvent(this,"Setting_a","save_setting");
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: selactSaveDevice");
            selectSaveDeviceClick();
            return true;
        } else if (preference == mDownloadLog) {
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: download_log");
            sendDownloadLog();
        } else if (preference == mNetStatus) {
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: NetStatus");
            NetStatusClick();
        } else if(preference == mNotificationHelp){
            if (VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: mNotificationHelp");
        } else {
            String key = preference.getKey();
            // Of the remaining entries only wakelock is logged; taps on any other key are ignored.
            if (key != null && !key.isEmpty() && "wakelock".equalsIgnoreCase(key)) {
                FirebaseSupport.logEvent(this,"Setting_a","download_sleep");
            }
        }
        return false;
    }

    /**
     * Asks for confirmation before starting UpdateBooks. The null check keeps a second
     * confirmation from starting a parallel update while one is running; endUpdateTask clears the
     * field when the task ends.
     */
    private void UpdateBooksClick() {
        alert = CustomAlert.confirmMessage(this,
                R.drawable.ic_action_info, R.string.update_books,
                R.string.update_books_msg, new CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if (updateTask == null) {
                                updateTask = new UpdateBooks(PrefsMainActivity.this);
                                updateTask.execute();
                            } else {
                                if (VERBOSE) Log.d(LOG_TAG, "task already running");
                            }
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }


    /**
     * Each confirmation calls start on the instance from UploadBook.getInstance with a new
     * UploadCallback, and that callback drives uploadProgress.
     */
    private void uploadBooksTaskClick() {
        alert = CustomAlert.confirmMessage(this,
                R.drawable.ic_action_info, R.string.upload_all,
                R.string.upload_all_msg, new CustomAlert.DialogListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            uploadBooksTask = UploadBook.getInstance();
                            uploadBooksTask.start(PrefsMainActivity.this, null, new UploadCallback());
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }

    /**
     * Passes the upload task's progress events to the shared uploadProgress dialog. Failures to
     * show or hide it are only logged.
     */
    private class UploadCallback implements UploadBook.UploadTaskCallback {

        @Override
        public void showProgress() {
            try {
                uploadProgress.show();
            } catch (Exception e) {
                if (VERBOSE) e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            try {
                uploadProgress.hide();
            } catch (Exception e) {
                if (VERBOSE) e.printStackTrace();
            }
        }

        @Override
        public void onEndUpload(boolean uploaded) {
            try {
                uploadProgress.hide();
            } catch (Exception e) {
                if (VERBOSE) e.printStackTrace();
            }
        }

    }

    /**
     * Asks for confirmation of a sync with the trunk. The callback clears mSyncTask when the task
     * reports, so the entry can sync again. A confirmation while a sync is running starts nothing.
     */
    private void SyncTrunkClick() {
        if (VERBOSE) Log.d(LOG_TAG, "SyncTrunk clicked");
        alert = CustomAlert.confirmMessage(this,
                R.drawable.ic_action_info, R.string.sync_with_trunk,
                R.string.sync_with_trunk_msg, new CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if (mSyncTask == null) {
                                mSyncTask = new SyncTrunkTask(PrefsMainActivity.this, new SyncTrunkTask.Callback() {
                                    @Override
                                    public void onTaskResult(int result) {
                                        mSyncTask = null;
                                    }
                                }, 0);
                                mSyncTask.execute();
                            }
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }


    /**
     * Returns at once while another dialog is open, where the other confirmations simply replace
     * alert. A confirmed send starts OurLogSender unless one is already running.
     */
    private void sendDownloadLog() {
        if (alert != null) return;
        // ログ送信
        alert = CustomAlert.confirmMessage(this,
                R.drawable.ic_action_info, R.string.send_download_log,
                R.string.confirm_send_log, new CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if (VERBOSE) Log.d(LOG_TAG, "confirm_send_log");
                            if (mLogSender == null) {
                                mLogSender = new OurLogSender(PrefsMainActivity.this, null);
                                mLogSender.execute();
                            }
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }

    /**
     * A confirmed request starts a StatusChecker unless one is running; its result replaces the
     * network-status summary.
     */
    private void NetStatusClick() {
        // ネットワークステータス
        alert = CustomAlert.confirmMessage(this,
                R.drawable.ic_action_info, R.string.maintainance_info,
                R.string.get_network_status, new CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if (VERBOSE)
                                Log.d(LOG_TAG, "netstat dialog: commit clicked");
                            if (mStatusChecker == null) {
                                mStatusChecker = new StatusChecker();
                                mStatusChecker.execute();
                            }
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }

    /**
     * Cancelling the spinner from showProgress cancels the running book update.
     */
    private class DialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (updateTask != null) updateTask.cancel();
        }
    }

    /**
     * Asks the trunk service for its info on a worker thread and turns the answer into a summary
     * line. A non-null reply gives the next-maintenance text followed by the reply, a null reply
     * gives the unknown text, error codes 2000 and 2001 give the maintenance text, and any other
     * failure gives null.
     */
    private class StatusChecker extends AsyncTaskBase<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute(PrefsMainActivity.this, R.string.in_connection, true);
        }

        @Override
        protected String doInBackground(Void... args) {
            EBIHttpClient client = new EBIHttpClient(PrefsMainActivity.this.getApplication(),
                    VERBOSE_NET);
            try {
                String msg = client.getTrunkServiceInfo();
                if (msg != null) {
                    return getString(R.string.next_maintainace) + msg;
                }
                return getString(R.string.info_unknown);
            } catch (EBIHttpException e) {
                if (e.code == 2000 || e.code == 2001) {
                    return getString(R.string.maintainace);
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // mStatusChecker is cleared before the screen check, so a new check can start even
            // when the status entry is off screen.
            super.onPostExecute(result);
            mStatusChecker = null;
            if (VERBOSE) Log.d(LOG_TAG, "StatusChecker=" + result);
            // The entry is off screen while the user is logged out, because onResume removes it;
            // the result is then dropped.
            if (findPreference(KEY_NETWORK_STATUS) == null) {
                return;
            }
            if (result != null) {
                findPreference(KEY_NETWORK_STATUS).setSummary(result);
            } else {
                findPreference(KEY_NETWORK_STATUS).setSummary(R.string.info_unknown);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mStatusChecker = null;
        }
    }

    /**
     * Runs the same service query as StatusChecker on each onStart, but reports only whether the
     * service answers: any non-null reply gives the in_service text instead of the reply itself.
     * The error codes map the same way as in StatusChecker.
     */
    private class TrunkChecker extends AsyncTaskBase<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute(PrefsMainActivity.this, 0, true);
        }

        @Override
        protected String doInBackground(Void... args) {
            EBIHttpClient client = new EBIHttpClient(PrefsMainActivity.this.getApplication(),
                    VERBOSE_NET);
            try {
                String ver = client.getTrunkServiceInfo();
                if (ver != null) {
                    return getString(R.string.in_service);
                }
                return getString(R.string.info_unknown);
            } catch (EBIHttpException e) {
                if (e.code == 2000 || e.code == 2001) {
                    return getString(R.string.maintainace);
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (VERBOSE) Log.d(LOG_TAG, "TrunkChecker=" + result);
            // Cleared before the screen check, so the next onStart can run a new check even when
            // this result was dropped.
            mTrunkChecker = null;
            if (findPreference(KEY_NETWORK_STATUS) == null) {
                return;
            }
            if (result != null) {
                findPreference(KEY_NETWORK_STATUS).setSummary(result);
            } else {
                findPreference(KEY_NETWORK_STATUS).setSummary(R.string.info_unknown);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTrunkChecker = null;
        }

    }

    /**
     * Runs only for OK, and only when a passcode field was found and its text is non-null. The
     * text is compared with a fixed passcode, ignoring case. A match is stored as shop_passcode;
     * any other text, empty included, removes a stored passcode and shows an error.
     */
    private class DisplayEBJListener implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_POSITIVE && mPasscode != null) {
                CharSequence cs = mPasscode.getText();
                if (cs != null) {
                    String s = cs.toString();
                    if (VERBOSE) Log.d(LOG_TAG, "passcode entered");
                    if ("1129".equalsIgnoreCase(s)) {
                        SettingsShop.edit(PrefsMainActivity.this)
                                .putString("shop_passcode", s).apply();
                    } else {
                        SettingsShop.edit(PrefsMainActivity.this)
                                .remove("shop_passcode").apply();
                        CustomAlert.showError(PrefsMainActivity.this, R.string.passcode_error, null);
                    }
                }
            }
        }
    }


    /**
     * Builds the passcode dialog. mPasscode is taken from the inflated view before the dialog
     * shows, so DisplayEBJListener can read it later; Cancel only closes the dialog.
     */
    private void displayEBJ() {
        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.prefs_display_zensatec, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.display_zensatec);
        mPasscode = (TextView) view.findViewById(R.id.passcode);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new DisplayEBJListener());
        dialog.setNegativeButton(R.string.cancel, null);
        alert = dialog.show();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }

    /**
     * Log sender for the download log. It keeps the activity's mLogSender set while it runs and
     * clears it when it ends or is cancelled. Being static, it reaches the activity only through
     * prefsActivity.
     */
    private static class OurLogSender extends LogSender {


        public OurLogSender(PrefsMainActivity view, String id) {
            super(view, "download.txt", "Download log", id, "04");
            prefsActivity = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets mLogSender again when the task starts, matching the assignment made by the
            // caller.
            prefsActivity.mLogSender = this;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            prefsActivity.mLogSender = null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            prefsActivity.mLogSender = null;
        }


        private PrefsMainActivity prefsActivity;

    }

    /**
     * 保存デバイス選択。
     */
    private void selectSaveDeviceClick() {
        // A change of storage is refused while any book is downloading: checkDownloading finds
        // such a book and a warning replaces the dialog.
        if (checkDownloading()) {
            CustomAlert.showDialog(this, R.drawable.ic_alert_warning,
                    R.string.select_savedevice, R.string.savedevice_hasdownload, null);
            return;
        }

        // A pick left from an earlier dialog (cancelled, backed out of or refused) is not the
        // target: with no pick in this dialog, OK targets the current device.
        nextSaveDevice = null;
        String currentPath = SettingsMain.get(this).getString("current_savedevice_path", null);
        // The device list is read again each time the dialog opens instead of reusing the one from
        // onStart.
        saveDeviceList = SaveDevice.getAllStorageLocations(this);
        currentSaveDevice = null;
        // First pass: preselects the built-in storage as the fallback current device.
        for (SaveDevice sdev : saveDeviceList) {
            if (sdev.isBuiltin()) {
                sdev.setSelected(true);
                currentSaveDevice = sdev;
                break;
            }
        }
        // Second pass: marks at most one device that has the app folder and clears the mark on
        // every other device, the built-in one included. With no stored path, the first device
        // with the folder wins, and currentPath becomes its path so later devices cannot match.
        // For example, with built-in A and B both holding the folder and B stored, A is cleared
        // and B becomes current. If no device qualifies, the built-in one stays current but
        // nothing shows as selected.
        for (SaveDevice sdev : saveDeviceList) {
            String path = sdev.getPath();
            boolean hasEBIDir = sdev.hasEBIDir();
            boolean selected = false;
            if (hasEBIDir && (currentPath == null || currentPath.equals(path))) {
                selected = true;
                currentSaveDevice = sdev;
                currentPath = path;
            }
            sdev.setSelected(selected);
        }
        // The listener gets three kinds of clicks: a row index picks a device, OK applies the
        // pick, and Cancel drops it.
        alert = CustomAlert.confirmSelectSaveDevice(this, R.drawable.ic_action_info,
                R.string.select_savedevice, 0, saveDeviceList,
                new CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // OK without a row pick targets the current device, which still goes
                            // through the copy scan.
                            if (nextSaveDevice == null) nextSaveDevice = currentSaveDevice;
                            // The scan collects the files that would move to the target's app
                            // path. The check below decides between switching at once and asking
                            // about a copy.
                            copyInfo = new CopyInfo();
                            copyInfo.scanCopyFiles(PrefsMainActivity.this,
                                    nextSaveDevice.getEBIPath());
                            // コピーするようなファイルは無いので、切り替え成功
                            if (copyInfo.copyList.isEmpty()) {
                                // createEBIDir and save can throw; any failure shows the directory
                                // error instead of updating the summary.
                                try {
                                    nextSaveDevice.createEBIDir();
                                    nextSaveDevice.save();
                                    String saveDeviceName = SettingsMain.get(
                                            PrefsMainActivity.this).getString(
                                            "current_savedevice_name", null);
                                    // The summary changes only when a name was stored. Notifying
                                    // the root adapter redraws the list so the new summary appears
                                    // at once.
                                    if (saveDeviceName != null) {
                                        selectSaveDevice.setSummary(saveDeviceName);
                                    }
                                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).
                                            notifyDataSetChanged();
                                } catch (Exception e) {
                                    if (VERBOSE) e.printStackTrace();
                                    CustomAlert.showError(PrefsMainActivity.this,
                                            R.string.savedevice_mkdirerror, null);
                                }
                            } else {
                                changeSaveDeviceDialog();
                            }
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (nextSaveDevice != null) {
                                nextSaveDevice = null;
                            }
                        } else {
                            // Any other value is taken as a row index into saveDeviceList, the
                            // same list the dialog was built from.
                            nextSaveDevice = saveDeviceList.get(which);
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }

    /**
     * ダウンロード中の本があればtrue。
     */
    private boolean checkDownloading() {
        // Queries books whose flags have bit 1 set, leaving out folder_id 5; any row counts as a
        // download in progress and a null cursor counts as none. The cursor is closed in finally,
        // even when the query throws.
        String[] cols = new String[]{"_id"};
        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(
                    EBookBook.CONTENT_URI, cols,
                    "(flags & 1) = 1 AND folder_id != 5",
                    null, "_id");
            if (cursor != null && cursor.getCount() > 0) return true;
            else return false;
        } finally {
            Utils.close(cursor);
        }
    }

    /**
     * Asks whether to copy the existing files to nextSaveDevice. OK with files to copy checks
     * space and either shows a capacity error, which switches nothing, or starts changeSaveDevice.
     * Cancel, or OK with no copy list, switches to the new device without copying anything.
     */
    private void changeSaveDeviceDialog() {
        alert = CustomAlert.confirmMessage(this,
                R.drawable.ic_action_info, R.string.change_savedevice,
                R.string.change_savedevice_summary, new CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean fail = false;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (copyInfo == null || copyInfo.copyList.isEmpty()) {
                                fail = true;
                            } else {
                                long size = copyInfo.totalSize;
                                // The size is padded by a tenth, and multiplying before dividing
                                // keeps small sizes right: 15 becomes 165 / 10 = 16, where 15 / 10
                                // * 11 would give 11. With 1000 bytes to copy, 1100 bytes must be
                                // free.
                                size = size * 11 / 10;
                                if (size > nextSaveDevice.getFreeSize()) {
                                    fail = false;
                                    CustomAlert.showError(PrefsMainActivity.this,
                                            R.string.savedevice_capanotenough, null);
                                } else {
                                    fail = false;
                                    changeSaveDevice();
                                }
                            }
                        }
                        // Switches the stored device and refreshes the summary; the files found by
                        // the scan stay where they are.
                        if (fail || which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                nextSaveDevice.createEBIDir();
                                nextSaveDevice.save();
                                String saveDeviceName = SettingsMain.get(PrefsMainActivity.this)
                                        .getString("current_savedevice_name", null);
                                if (saveDeviceName != null) {
                                    selectSaveDevice.setSummary(saveDeviceName);
                                }
                                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).
                                        notifyDataSetChanged();
                            } catch (Exception e) {
                                if (VERBOSE) e.printStackTrace();
                                CustomAlert.showError(PrefsMainActivity.this,
                                        R.string.savedevice_mkdirerror, null);
                            }
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        if (alert != null) alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
            }
        });
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving the screen for another app during a copy sets the cancel flag, which the worker
        // threads check between steps before rolling back. The field is read once into a local
        // because a worker thread may set it to null at the same time.
        CopyInfo info = copyInfo;
        if (info != null && info.running) info.cancel = true;
    }

    /**
     * Back during a copy asks for cancellation, and the key still goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CopyInfo info = copyInfo;
        if (keyCode == KeyEvent.KEYCODE_BACK && info != null && info.running) {
            info.cancel = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a progress dialog from 0 to 100, with no number text and not closed by outside
     * touches, and copies the files on a new thread. That thread creates the app folder on the
     * target when it is missing, copies with SaveDevice.copyFiles reporting into copyDialog, and
     * sets postreq on success. On cancel or an exception it rolls back and drops copyInfo. In
     * every case it ends by dismissing the dialog.
     */
    private void changeSaveDevice() {
        copyDialog = new ProgressDialog(this);
        copyDialog.setTitle(R.string.change_savedevice_copytitle);
        copyDialog.setMessage(getString(R.string.change_savedevice_copymsg));
        copyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        copyDialog.setCanceledOnTouchOutside(false);
        copyDialog.setMax(100);
        copyDialog.setProgressNumberFormat(null);
        // The Cancel button only raises the flag; the copy thread notices it and stops.
        copyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CopyInfo info = copyInfo;
                        if (info != null && info.running) {
                            info.cancel = true;
                        }
                    }
                });
        copyDialog.show();
        // Runs on the main thread after the worker's dismiss. A finished copy, marked by postreq,
        // moves on to postCopy; a dismiss while the copy is still running without postreq becomes
        // a cancel. A rolled-back copy has a null copyInfo and so skips both.
        copyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CopyInfo info = copyInfo;
                if (info != null && info.running) {
                    if (info.postreq) postCopy();
                    else info.cancel = true;
                }
                copyDialog = null;
                // Errors are reported only here. A cancelled copy leaves hasError at 0, so it ends
                // without a message.
                if (hasError != 0) {
                    CustomAlert.showError(PrefsMainActivity.this, hasError, null);
                }
            }
        });
        // Reset before the thread starts, so an error from an earlier run is not reported again.
        hasError = 0;
        copyInfo.start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // createdir records that this run made the folder on the target.
                    if (nextSaveDevice.hasDir("jp.zensatec") == null) {
                        nextSaveDevice.createEBIDir();
                        copyInfo.createdir = true;
                    }
                    if (!copyInfo.cancel) {
                        SaveDevice.copyFiles(PrefsMainActivity.this, copyDialog, copyInfo);
                        // Set as soon as copyFiles returns, even when cancel was raised during the
                        // copy, so rollback also undoes a partial copy through rollBackCleanFiles.
                        copyInfo.filecopy = true;
                        if (!copyInfo.cancel) {
                            if (copyDialog != null) {
                                copyDialog.setMax(100);
                            }
                            copyInfo.postreq = true;
                        }
                    }
                } catch (Exception e) {
                    if (VERBOSE) e.printStackTrace();
                    hasError = R.string.savedevice_filemoveerror;
                }
                // On cancel or error the finished steps are undone and copyInfo is cleared, which
                // makes the dismiss listener skip postCopy.
                if (copyInfo.cancel || hasError != 0) {
                    rollback();
                    copyInfo = null;
                }
                if (copyDialog != null) {
                    copyDialog.dismiss();
                }
            }
        }).start();

    }

    /**
     * Second phase. While the post dialog shows, a new thread points the book records to the new
     * device, saves it as current, then cleans up the source files. Each flag is set right after
     * its step, so rollback undoes only what was done. The Negative button, or a dismiss while
     * running, raises cancel. When the dialog closes after the thread, the listener shows hasError
     * or refreshes the summary with the current device name.
     */
    private void postCopy() {
        postCopyDialog = CustomAlert.postMessageDialog(this,
                R.drawable.ic_action_info, R.string.change_savedevice,
                R.string.change_savedevice_post, new 
                CustomAlert.DialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CopyInfo info = copyInfo;
                        if (which == DialogInterface.BUTTON_NEGATIVE &&
                                info != null && info.running) {
                            info.cancel = true;
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        // Outside touches must not close it, because a dismiss while the thread is running becomes
        // a cancel.
        postCopyDialog.setCanceledOnTouchOutside(false);
        postCopyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                postCopyDialog = null;
                CopyInfo info = copyInfo;
                if (info != null && info.running) {
                    info.cancel = true;
                } else if (hasError != 0) {
                    CustomAlert.showError(PrefsMainActivity.this, hasError, null);
                } else {
                    String saveDeviceName = SettingsMain.get(
                            PrefsMainActivity.this).getString(
                            "current_savedevice_name", null);
                    if (saveDeviceName != null) {
                        selectSaveDevice.setSummary(saveDeviceName);
                    }
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).
                            notifyDataSetChanged();
                }
            }
        });
        // postCopy only follows a copy without errors, so this reset starts the phase with no
        // error.
        hasError = 0;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A cancel raised between the two phases skips every step here and goes
                    // straight to rollback.
                    if (!copyInfo.cancel) {
                        SaveDevice.updateBookFileDevice(PrefsMainActivity.this, copyInfo);
                        copyInfo.dbupdate = true;
                        if (!copyInfo.cancel) {
                            nextSaveDevice.save();
                            // sourceclean is set before cleanFiles runs, so a failure partway
                            // through the cleanup still lets rollback restore the source files.
                            copyInfo.saved = true;
                            copyInfo.sourceclean = true;
                            SaveDevice.cleanFiles(PrefsMainActivity.this, copyInfo);
                        }
                    }
                } catch (Exception e) {
                    if (VERBOSE) e.printStackTrace();
                    hasError = R.string.change_savedevice_error;
                }
                // Unlike the copy phase, copyInfo is cleared here even on success, since the move
                // is finished; the dismiss listener then sees no running copy.
                if (copyInfo.cancel || hasError != 0) {
                    rollback();
                }
                copyInfo = null;
                if (postCopyDialog != null) {
                    postCopyDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Undoes the finished steps newest first: restores cleaned source files, saves the old device
     * as current again, restores the book records, then undoes the copy step with
     * rollBackCleanFiles. Each flag is cleared before its undo runs, so a second call skips steps
     * already tried. The first exception stops the remaining undo steps and is only logged. It
     * runs on the worker threads.
     */
    private void rollback() {
        try {
            if (copyInfo.sourceclean) {
                copyInfo.sourceclean = false;
                SaveDevice.rollBackCopyFiles(this, copyInfo);
            }
            if (copyInfo.saved) {
                copyInfo.saved = false;
                currentSaveDevice.save();
            }
            if (copyInfo.dbupdate) {
                copyInfo.dbupdate = false;
                SaveDevice.rollBackBookFileDevice(this, copyInfo);
            }
            if (copyInfo.filecopy) {
                copyInfo.filecopy = false;
                SaveDevice.rollBackCleanFiles(this, copyInfo);
            }
        } catch (Exception e) {
            if (VERBOSE) e.printStackTrace();
        }
    }
}
