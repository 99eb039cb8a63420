package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;
import com.telledex.androidlib.net.SimpleHttpClient;
import com.telledex.androidlib.net.http.multipart.FilePart;
import com.telledex.androidlib.net.http.multipart.Part;
import com.telledex.androidlib.net.http.multipart.StringPart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.SettingsMain.AccInfo;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HttpClient class for TDLS.
 */
public class EBIHttpClient {
    /**
     * client id string.
     */
    public static final String CID = "android";
    /**
     * client id string for the non-app release.
     */
    public static final String CID_NONAPP = "androidnonapp";

    /**
     * length of check string. 
     */
    private static final int CHECK_LEN = 32;
    /**
     * key string for check string. 
     */
    private static final String CID_KEY = "YOUR_CID_KEY";
    /**
     * check string for invalid proxy check.
     */
    private static final String[] check_string = { "abcdefg", "がぎぐげご", "赤青黄" };
    /**
     * suffix of request URI. 
     */
    private static final String SUFFIX = ".asp";
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mTrunkConnectStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mGetFolderlistStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mGetBooklistStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mGetBookinfoStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mRegistDeviceStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mGetDevicelistStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mDownloadBookStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mDownloadBookNotifyStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mUploadBookStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mUploadBookNotifyStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mSynchronizeBeginStatus = null;
    /**
     * status code mapping.
     */
    public static Map<Integer, Integer> mSynchronizeCommitStatus = null;
    /**
     * status code mappings of the other trunk APIs (default codes only).
     */
    public static Map<Integer, Integer> mRenameFolderStatus = getDefaultStatus();
    public static Map<Integer, Integer> mCreateFolderStatus = getDefaultStatus();
    public static Map<Integer, Integer> mDeleteFolderStatus = getDefaultStatus();
    public static Map<Integer, Integer> mMoveBooksStatus = getDefaultStatus();
    public static Map<Integer, Integer> mRemoveDeviceStatus = getDefaultStatus();
    public static Map<Integer, Integer> mGetConnectedDevicelistStatus = getDefaultStatus();
    public static Map<Integer, Integer> mRegistDeviceWithNewIDStatus = getDefaultStatus();
    public static Map<Integer, Integer> mDownloadEBIXStatus = getDefaultStatus();
    public static Map<Integer, Integer> mDownloadEbipreStatus = getDefaultStatus();
    public static Map<Integer, Integer> mDeleteBooksStatus = getDefaultStatus();
    public static Map<Integer, Integer> mGetConditionStatus = getDefaultStatus();
    public static Map<Integer, Integer> mUpdateConditionStatus = getDefaultStatus();
    public static Map<Integer, Integer> mDefaultTrunkStatus = getDefaultStatus();
    public static Map<Integer, Integer> mShopListStatus = getDefaultStatus();
    public static Map<Integer, Integer> mGetRegistBookConfirmStatus = getDefaultStatus();

    /**
     * application context.
     */
    private Context mCnxt;
    /**
     * flag for verbose logging.
     */
    protected boolean mVerbose;
    /**
     * string for logging.
     */
    private String LOG_TAG = this.getClass().getSimpleName();

    /**
     * URI for connectionCheck.
     */
    private String CONNECTION_CHECK_URI =
        Build.getTrunkServer() + "connection_check" + SUFFIX;
    /**
     * URI for trunk_connect.
     */
    private String TRUNK_CONNECT_URI =
        Build.getTrunkServer() + "trunk_connect" + SUFFIX;
    /**
     * URI for get_readerversion.
     */
    private String GET_READER_VERSION_URI =
        Build.getTrunkServer() + "get_readerversion" + SUFFIX;
    /**
     * URI for get_folderlist.
     */
    private String GET_FOLDERLIST_URI =
        Build.getTrunkServer() + "get_folderlist" + SUFFIX;
    /**
     * URI for rename_folderlist.
     */
    private String RENAME_FOLDER_URI =
        Build.getTrunkServer() + "rename_folderlist" + SUFFIX;
    /**
     * URI for get_booklist.
     */
    private String GET_BOOKLIST_URI =
        Build.getTrunkServer() + "get_booklist" + SUFFIX;
    /**
     * URI for get_bookinfo.
     */
    private String GET_BOOKINFO_URI =
        Build.getTrunkServer() + "get_bookinfo" + SUFFIX;
    /**
     * URI for regist_device.
     */
    private String REGIST_DEVICE_URI =
        Build.getTrunkServer() + "regist_device" + SUFFIX;
    /**
     * URI for get_devicelist.
     */
    private String GET_DEVICELIST_URI =
        Build.getTrunkServer() + "get_devicelist" + SUFFIX;
    /**
     * URI for remove_device.
     */
    private String REMOVE_DEVICE_URI =
        Build.getTrunkServer() + "remove_device" + SUFFIX;
    /**
     * URI for rename_device.
     */
    private String RENAME_DEVICE_URI =
        Build.getTrunkServer() + "rename_device" + SUFFIX;
    /**
     * URI for download_book.
     */
    private String DONWLOAD_BOOK_URI =
        Build.getTrunkServer() + "download_book" + SUFFIX;
    /**
     * URI for download_book_nofity.
     */
    private String DOWNLOAD_BOOK_NOTIFY_URI =
        Build.getTrunkServer() + "download_book_notify" + SUFFIX;
    /**
     * URI for upload_book.
     */
    private String UPLOAD_BOOK_URI =
        Build.getTrunkServer() + "upload_book" + SUFFIX;
    /**
     * URI for upload_book_nofity.
     */
    private String UPLOAD_BOOK_NOTIFY_URI =
        Build.getTrunkServer() + "upload_book_notify" + SUFFIX;
    /**
     * URI for synchronize_begin.
     */
    private String SYNCHRONIZE_BEGIN_URI =
        Build.getTrunkServer() + "synchronize_begin" + SUFFIX;
    /**
     * URI for synchronize_commit.
     */
    private String SYNCHRONIZE_COMMIT_URI =
        Build.getTrunkServer() + "synchronize_commit" + SUFFIX;
    /**
     * URI for get_nearby_devicelist.
     */
    private String GET_NEARBY_DEVICELIST_URI =
        Build.getTrunkServer() + "get_nearby_devicelist" + SUFFIX;
    /**
     * URI for restore_book.
     */
    private String RESTORE_BOOK_URI =
        Build.getTrunkServer() + "restore_book" + SUFFIX;
    /**
     * URI for create_folder.
     */
    private String CREATE_FOLDER_URI =
        Build.getTrunkServer() + "create_folder" + SUFFIX;
    /**
     * URI for delete_folder.
     */
    private String DELETE_FOLDER_URI =
        Build.getTrunkServer() + "delete_folder" + SUFFIX;
    /**
     * URI for move_folder.
     */
    private String MOVE_FOLDER_URI =
        Build.getTrunkServer() + "move_folder" + SUFFIX;
    /**
     * URI for get_booklist_paging.
     */
    private String GET_BOOKLIST_PAGING_URI =
        Build.getTrunkServer() + "get_booklist_paging" + SUFFIX;
    /**
     * URI for get_photobook_booklist.
     */
    private String GET_PHOTOBOOK_BOOKLIST_URI =
        Build.getTrunkServer() + "get_photobook_booklist" + SUFFIX;
    /**
     * URI for get_photobook_info.
     */
    private String GET_PHOTOBOOK_INFO_URI =
        Build.getTrunkServer() + "get_photobook_info" + SUFFIX;
    /**
     * URI for move_books.
     */
    private String MOVE_BOOKS_URI =
        Build.getTrunkServer() + "move_books" + SUFFIX;
    /**
     * URI for delete_books.
     */
    private String DELETE_BOOKS_URI =
        Build.getTrunkServer() + "delete_books" + SUFFIX;
    /**
     * URI for delete_photobooks.
     */
    private String DELETE_PHOTOBOOKS_URI =
        Build.getTrunkServer() + "delete_photobooks" + SUFFIX;
    /**
     * URI for get_connected_devicelist.
     */
    private String GET_CONNECTED_DEVICELIST_URI =
        Build.getTrunkServer() + "get_connected_devicelist" + SUFFIX;
    /**
     * URI for regist_device_with_newid.
     */
    private String REGIST_DEVICE_WITH_NEWID_URI =
        Build.getTrunkServer() + "regist_device_with_newid" + SUFFIX;
    /**
     * URI for synchronize_local.
     */
    private String SYNCHRONIZE_LOCAL_URI =
        Build.getTrunkServer() + "synchronize_local" + SUFFIX;
    /**
     * URI for synchronize_integration.
     */
    private String SYNCHRONIZE_INTEGRATION_URI =
        Build.getTrunkServer() + "synchronize_integration" + SUFFIX;
    /**
     * URI for synchronize_photobook.
     */
    private String SYNCHRONIZE_PHOTOBOOK_URI =
        Build.getTrunkServer() + "synchronize_photobook" + SUFFIX;
    /**
     * URI for synchronize_folder.
     */
    private String SYNCHRONIZE_FOLDER_URI =
        Build.getTrunkServer() + "synchronize_folder" + SUFFIX;
    /**
     * URI for get_synchronize_status.
     */
    private String GET_SYNCHRONIZE_STATUS_URI =
        Build.getTrunkServer() + "get_synchronize_status" + SUFFIX;
    /**
     * URI for download_ebix.
     */
    private String DOWNLOAD_EBIX_URI =
        Build.getTrunkServer() + "download_ebix" + SUFFIX;
    /**
     * URI for download_ebipre.
     */
    private String DOWNLOAD_EBIPRE_URI =
        Build.getTrunkServer() + "download_ebipre" + SUFFIX;
    /**
     * URI for download_photobook.
     */
    private String DOWNLOAD_PHOTOBOOK_URI =
        Build.getTrunkServer() + "download_photobook" + SUFFIX;
    /**
     * URI for get_download_key.
     */
    private String GET_DOWNLOAD_KEY_URI =
        Build.getTrunkServer() + "get_download_key" + SUFFIX;
    /**
     * URI for get_regist_book_confirm.
     */
    private String GET_REGIST_BOOK_CONFIRM_URI =
        Build.getTrunkServer() + "get_regist_book_confirm" + SUFFIX;
    /**
     * URI for get_ecbookinfo.
     */
    private String GET_ECBOOKINFO_URI =
        Build.getTrunkServer() + "get_ecbookinfo" + SUFFIX;
    /**
     * URI for get_condition.
     */
    private String GET_CONDITION_URI =
        Build.getTrunkServer() + "get_condition" + SUFFIX;
    /**
     * URI for update_condition.
     */
    private String UPDATE_CONDITION_URI =
        Build.getTrunkServer() + "update_condition" + SUFFIX;
    /**
     * URI for get_storage_folder.
     */
    private String GET_STORAGE_FOLDER_URI =
        Build.getTrunkServer() + "get_storage_folder" + SUFFIX;
    /**
     * URI for download_ebdl.
     */
    private String DOWNLOAD_EBDL_URI =
        Build.getTrunkServer() + "download_ebdl" + SUFFIX;
    /**
     * URI for get_shoplist.
     */
    private String GET_SHOPLIST_URI =
        Build.getTrunkServer() + "get_shoplist" + SUFFIX;
    /**
     * URI for get_autographed.
     */
    private String GET_AUTOGRAPHED_URI =
        Build.getTrunkServer() + "get_autographed" + SUFFIX;
    /**
     * URIs for the push service (NotificationHttpClient).
     */
    protected String GET_USER_ID_URI =
        Build.getTrunkServer() + "get_userid" + SUFFIX;
    protected String GET_YAHOO_USER_ID_URI =
        Build.getTrunkServer() + "get_yahoo_userid" + SUFFIX;
    protected String REGISTERHUB_URI =
        Build.getTrunkServer() + "registerhub" + SUFFIX;
    protected String RECEIVENOTIFICATION_URI =
        Build.getTrunkServer() + "receivenotification" + SUFFIX;
    /**
     * URI for log for logging.
     */
    private String LOG_URI =
        Build.getLogServer() + "support/receive_log" + SUFFIX;
    
    /**
     * direct URI of download_ebija.
     */
    public String DOWNLOAD_EBIJA_URI =
        Build.getTrunkServer() + "download_ebija" + SUFFIX;

    /**
     * Status code of the last TDLS API call.
     */
    public int mStatus;
    /**
     * The string of status of the last TDLS API call.
     */
    public String mStatusString;
    /**
     * e-mail address of the account, from the last trunk_connect.
     */
    public String mEmail;
    /**
     * nickname of the account, from the last trunk_connect.
     */
    public String mNickname;


    static {
        if (null == mTrunkConnectStatus) {
            // trunk_connect
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1, R.string.trunk_connect_status_0001);
            status.put(2, R.string.trunk_connect_status_0002);
            status.put(1000, R.string.trunk_connect_status_1000);
            status.put(1001, R.string.trunk_connect_status_1001);
            status.put(1002, R.string.trunk_connect_status_1002);
            status.put(1003, R.string.trunk_connect_status_1003);
            status.put(1004, R.string.trunk_connect_status_1004);
            status.put(1005, R.string.trunk_connect_status_1005);
            status.put(2000, R.string.trunk_connect_status_2000);
            status.put(2001, R.string.trunk_connect_status_2001);
            status.put(9000, R.string.trunk_connect_status_9000);
            status.put(9999, R.string.trunk_connect_status_9999);
            mTrunkConnectStatus = status;
        }
        if (null == mGetFolderlistStatus) {
            // get_folderlist
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.get_folderlist_status_1000);
            status.put(1001, R.string.get_folderlist_status_1001);
            status.put(1002, R.string.get_folderlist_status_1002);
            status.put(2000, R.string.get_folderlist_status_2000);
            status.put(9999, R.string.get_folderlist_status_9999);
            mGetFolderlistStatus = status;
        }
        if (null == mGetBooklistStatus) {
            // get_booklist
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.get_booklist_status_1000);
            status.put(1001, R.string.get_booklist_status_1001);
            status.put(1002, R.string.get_booklist_status_1002);
            status.put(1003, R.string.get_booklist_status_1003);
            status.put(2000, R.string.get_booklist_status_2000);
            status.put(9999, R.string.get_booklist_status_9999);
            mGetBooklistStatus = status;
        }
        if (null == mGetBookinfoStatus) {
            // get_bookinfo
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.get_bookinfo_status_1000);
            status.put(1001, R.string.get_bookinfo_status_1001);
            status.put(1002, R.string.get_bookinfo_status_1002);
            status.put(1003, R.string.get_bookinfo_status_1003);
            status.put(2000, R.string.get_bookinfo_status_2000);
            status.put(9999, R.string.get_bookinfo_status_9999);
            mGetBookinfoStatus = status;
        }
        if (null == mRegistDeviceStatus) {
            // regist_device
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1, R.string.regist_device_status_0001);
            status.put(1000, R.string.regist_device_status_1000);
            status.put(1001, R.string.regist_device_status_1001);
            status.put(1002, R.string.regist_device_status_1002);
            status.put(1003, R.string.regist_device_status_1003);
            status.put(1004, R.string.regist_device_status_1004);
            status.put(1005, R.string.regist_device_status_1005);
            status.put(1006, R.string.regist_device_status_1006);
            status.put(1007, R.string.regist_device_status_1007);
            status.put(2000, R.string.regist_device_status_2000);
            status.put(9999, R.string.regist_device_status_9999);
            mRegistDeviceStatus = status;
        }
        if (null == mGetDevicelistStatus) {
            // get_devicelist
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.get_devicelist_status_1000);
            status.put(1001, R.string.get_devicelist_status_1001);
            status.put(1002, R.string.get_devicelist_status_1002);
            status.put(2000, R.string.get_devicelist_status_2000);
            status.put(9999, R.string.get_devicelist_status_9999);
            mGetDevicelistStatus = status;
        }
        if (null == mDownloadBookStatus) {
            // download_book
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.download_book_status_1000);
            status.put(1001, R.string.download_book_status_1001);
            status.put(1002, R.string.download_book_status_1002);
            status.put(1003, R.string.download_book_status_1003);
            status.put(1004, R.string.download_book_status_1004);
            status.put(1005, R.string.download_book_status_1005);
            status.put(1006, R.string.download_book_status_1006);
            status.put(2000, R.string.download_book_status_2000);
            status.put(9999, R.string.download_book_status_9999);
            mDownloadBookStatus = status;
        }
        if (null == mDownloadBookNotifyStatus) {
            // download_book_notify
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.download_book_notify_status_1000);
            status.put(1001, R.string.download_book_notify_status_1001);
            status.put(1002, R.string.download_book_notify_status_1002);
            status.put(1003, R.string.download_book_notify_status_1003);
            status.put(1004, R.string.download_book_notify_status_1004);
            status.put(1005, R.string.download_book_notify_status_1005);
            status.put(2000, R.string.download_book_notify_status_2000);
            status.put(9999, R.string.download_book_notify_status_9999);
            mDownloadBookNotifyStatus = status;
        }
        if (null == mUploadBookStatus) {
            // upload_book
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.upload_book_status_1000);
            status.put(1001, R.string.upload_book_status_1001);
            status.put(1002, R.string.upload_book_status_1002);
            status.put(1003, R.string.upload_book_status_1003);
            status.put(1004, R.string.upload_book_status_1004);
            status.put(1005, R.string.upload_book_status_1005);
            status.put(1006, R.string.upload_book_status_1006);
            status.put(1007, R.string.upload_book_status_1007);
            status.put(1008, R.string.upload_book_status_1008);
            status.put(1009, R.string.upload_book_status_1009);
            status.put(1010, R.string.upload_book_status_1010);
            status.put(1011, R.string.upload_book_status_1011);
            status.put(1012, R.string.upload_book_status_1012);
            status.put(1013, R.string.upload_book_status_1013);
            status.put(1014, R.string.upload_book_status_1014);
            status.put(2000, R.string.upload_book_status_2000);
            status.put(9999, R.string.upload_book_status_9999);
            mUploadBookStatus = status;
        }
        if (null == mUploadBookNotifyStatus) {
            // upload_book_notify
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.upload_book_notify_status_1000);
            status.put(1001, R.string.upload_book_notify_status_1001);
            status.put(1002, R.string.upload_book_notify_status_1002);
            status.put(1003, R.string.upload_book_notify_status_1003);
            status.put(1004, R.string.upload_book_notify_status_1004);
            status.put(2000, R.string.upload_book_notify_status_2000);
            status.put(9999, R.string.upload_book_notify_status_9999);
            mUploadBookNotifyStatus = status;
        }
        if (null == mSynchronizeBeginStatus) {
            // synchronize_begin
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.synchronize_begin_status_1000);
            status.put(1001, R.string.synchronize_begin_status_1001);
            status.put(1002, R.string.synchronize_begin_status_1002);
            status.put(1003, R.string.synchronize_begin_status_1003);
            status.put(1004, R.string.synchronize_begin_status_1004);
            status.put(2000, R.string.synchronize_begin_status_2000);
            status.put(9999, R.string.synchronize_begin_status_9999);
            mSynchronizeBeginStatus = status;
        }
        if (null == mSynchronizeCommitStatus) {
            // synchronize_commit
            Map<Integer, Integer> status = new HashMap<Integer, Integer>();
            status.put(1000, R.string.synchronize_commit_status_1000);
            status.put(1001, R.string.synchronize_commit_status_1001);
            status.put(1002, R.string.synchronize_commit_status_1002);
            status.put(1003, R.string.synchronize_commit_status_1003);
            status.put(1004, R.string.synchronize_commit_status_1004);
            status.put(2000, R.string.synchronize_commit_status_2000);
            status.put(9999, R.string.synchronize_commit_status_9999);
            mSynchronizeCommitStatus = status;
        }
    }

    /**
     * Basic constructor of TDLS API caller. 
     * @param cnxt the application context.
     * @param verbose flag for verbose logging.
     */
    public EBIHttpClient(Context cnxt, boolean verbose) {
        mCnxt = cnxt;
        mVerbose = verbose;
    }


    /**
     * check connection to TDLS (through proxy), by strings check. 
     * That interface doesn't need sessionID
     * 
     * @return the number of different strings.
     */
    public int checkConnection() {
        int ret = 0;
        // check proxy status
        SimpleHttpClient client = new SimpleHttpClient(CONNECTION_CHECK_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       null,
                                                       mVerbose);
        try {
            // read response data
            BufferedReader reader = client.getResponseReader();
            for (int i=0; i<check_string.length; i++) {
                String line = reader.readLine();
                if (!check_string[i].equals(line)) {
                    ret++;
                }
            }
            // finish
            reader.close();
        } catch (IOException e) {
            if (mVerbose)
                Log.e(LOG_TAG, e.toString());
            ret++;
        } finally {
            client.close();
        }

        if (mVerbose)
            Log.d(LOG_TAG, "checkConnection: ret="+ret);
        return ret;
    }

    /**
     * trunk_connect API, for login.
     * 
     * @param mode request mode.
     * @param email trunk account.
     * @param password trunk account.
     * @param envID terminal identify string.
     * @param version package version.
     * @param pkgRelease package release number.
     * 
     * @return session string.
     * 
     * @throws EBIHttpException error from status code. 
     */
    public String trunkConnect(String mode, String email, String password, String envID, String version, int pkgRelease) throws EBIHttpException {
        return trunkConnect(mode, email, password, envID, version, pkgRelease, 1);
    }

    /**
     * trunk_connect API, for login.
     * loginType 3 logs in with the stored SNS token (sns_token, sns_deviceid) instead of
     * email and password. The reply lines after sessionID set mEmail and mNickname.
     * 
     * @param loginType login type (1: basic, 3: SNS token).
     * 
     * @return session string.
     * 
     * @throws EBIHttpException error from status code. 
     */
    public String trunkConnect(String mode, String email, String password, String envID, String version, int pkgRelease, int loginType) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "trunkConnect: email="+email+",envID="+envID+",mode="+mode+",version="+version+",loginType="+loginType);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        if (loginType == 3) {
            String ebitoken = SettingsMain.get(mCnxt).getString("sns_token", null);
            String deviceid = SettingsMain.get(mCnxt).getString("sns_deviceid", null);
            if (ebitoken == null || deviceid == null) {
                throw new EBIHttpException(9000, "Account information invalid");
            }
            String check2;
            try {
                // 4 digits + MD5(ebitoken + deviceid)
                check2 = String.format("%04d", new Random().nextInt(9999))
                        + Digest.hash(ebitoken + deviceid, "MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new EBIHttpException(-4000, e.getMessage());
            }
            entity.add(new BasicNameValuePair("ebitoken", ebitoken));
            entity.add(new BasicNameValuePair("deviceid", deviceid));
            entity.add(new BasicNameValuePair("check2", check2));
        } else {
            if (email == null || email.length() == 0 || password==null || password.length()==0) {
                throw new EBIHttpException(9000, "Account information invalid");
            }
            entity.add(new BasicNameValuePair("email", email));
            entity.add(new BasicNameValuePair("passwd", password));
        }
        String check = genCheck();
        if (mVerbose) {
            Log.d(LOG_TAG, "check="+check+"("+check.length()+")");
        }
        // release 30 connects as the non-app client
        if (pkgRelease == 30) {
            entity.add(new BasicNameValuePair("cid", CID_NONAPP));
        } else {
            entity.add(new BasicNameValuePair("cid", CID));
        }
        entity.add(new BasicNameValuePair("check", check));
        entity.add(new BasicNameValuePair("envID", envID));
        entity.add(new BasicNameValuePair("mode", mode));
        entity.add(new BasicNameValuePair("version", version));
        SimpleHttpClient client = new SimpleHttpClient(TRUNK_CONNECT_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            // read 2nd line, "session id"
            String sessionID = reader.readLine();
            // read 3rd and 4th lines, "email" and "nickname"
            mEmail = reader.readLine();
            mNickname = reader.readLine();
            if (mVerbose) {
                Log.d(LOG_TAG, "sessionid="+sessionID+",email="+mEmail+",nickname="+mNickname);
            }
            // end
            reader.close();

            return sessionID;
            
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }
    
    public Map<String,String> getReaderVersion(String cid, String affil) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getReaderVersion");
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("cid", cid));
        if (affil != null) {
            entity.add(new BasicNameValuePair("affil", affil));
        }
        SimpleHttpClient client = new SimpleHttpClient(GET_READER_VERSION_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, "latest version of Reader app"
            Map<String, String> map = new HashMap<String, String>();
            line = reader.readLine();
            map.put("latest", line);
            // read 3rd line, "minimum version of Reader"
            line = reader.readLine();
            map.put("minimum", line);
            // read 4th line, "url to get latest version"
            line = reader.readLine();
            map.put("update_url", line);

            if (mVerbose) {
                Log.d(LOG_TAG, "getReaderVersion: map="+map);
            }

            // end
            reader.close();

            return map;
            
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    public List<Map<String,String>> getFolderList(String session) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getFolderList");
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        SimpleHttpClient client = new SimpleHttpClient(GET_FOLDERLIST_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int folder = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "getFolder="+folder);
            }
            if (folder > 0) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // read 3rd lines... each folder
                for (int i=0; i<folder; i++) {
                    line = reader.readLine();
                    String[] items = line.split("\t", 0);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("folderid", items[0]);
                    map.put("folder_name", items[1]);
                    map.put("book_cnt", items[2]);
                    map.put("disp_order", items[3]);
                    if (mVerbose) {
                        Log.d(LOG_TAG, "getFolderList:line="+i+","+map);
                    }
                    list.add(map);
                }
                // end
                reader.close();
    
                return list;
            } else {
                return null;
            }
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }
    
    public void renameFolder(String session, int folderid, String name) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "renameFolder");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        entity.add(new BasicNameValuePair("name", name));
        SimpleHttpClient client = new SimpleHttpClient(RENAME_FOLDER_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }

        return;
    }
    
    public List<Map<String,String>> getBookList(String session, int folderid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getBookList");
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        
        SimpleHttpClient client = new SimpleHttpClient(GET_BOOKLIST_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int book = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "getBookList="+book);
            }
            if (book > 0) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // read 3rd lines... each book
                for (int i=0; i<book; i++) {
                    line = reader.readLine();
                    String[] items = line.split("\t", 0);
                    Map<String, String> map = new HashMap<String, String>();
                    // 0:bookid,1:title,2:titlekana,3:author,4:authorkana,
                    // 5:img_url,6:spine_url,7:ebifilename,8:bbdate,9:langid,
                    map.put("bookid", items[0]);
                    map.put("title", items[1]);
                    map.put("titlekana", items[2]);
                    map.put("author", items[3]);
                    map.put("authorkana", items[4]);
                    map.put("img_url", items[5]);
                    map.put("spine_url", items[6]);
                    map.put("ebifilename", items[7]);
                    map.put("bbdate", items[8]);
                    map.put("langid", items[9]);
                    // 10:downloadable_flg
                    map.put("downloadable_flg", items[10]);
                    
                    if (mVerbose) {
                        Log.d(LOG_TAG, "getBookList:line="+i+","+map.toString());
                    }
                    list.add(map);
                }
                // end
                reader.close();
    
                return list;
            } else {
                return null;
            }
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    public Map<String,String> getBookInfo(String session, String bookid, String langid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getBookInfo");
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("langid", langid));
        SimpleHttpClient client = new SimpleHttpClient(GET_BOOKINFO_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, "pages"
            Map<String, String> map = new HashMap<String, String>();
            line = reader.readLine();
            map.put("pages", line);
            // read 3rd line, "contents"
            line = reader.readLine();
            map.put("contents", line);
            // read 4th line, "info"
            line = reader.readLine();
            map.put("info", line);

            if (mVerbose) {
                Log.d(LOG_TAG, "getBookInfo="+map.toString());
            }

            // end
            reader.close();

            return map;
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }
    
    public void registDevice(String session, String name) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "registDevice:name="+name);
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("name", name));
        SimpleHttpClient client = new SimpleHttpClient(REGIST_DEVICE_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }

        return;
    }
    
    public List<Map<String,String>> getDeviceList(String session) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getDeviceList");
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        SimpleHttpClient client = new SimpleHttpClient(GET_DEVICELIST_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int dev = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "getDeviceList="+dev);
            }
            if (dev > 0) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // read 3rd lines... each device
                for (int i=0; i<dev; i++) {
                    line = reader.readLine();
                    String[] items = line.split("\t", 0);
                    Map<String, String> map = new HashMap<String, String>();
                    // 0:pcid,1:name,2:category
                    map.put("id", Integer.toString(i+1));
                    map.put("pcid", items[0]);
                    map.put("name", items[1]);
                    map.put("category", items[2]);
                    if (mVerbose) {
                        Log.d(LOG_TAG, "getDeviceList:line="+i+","+map.toString());
                    }
                    list.add(map);
                }
                // end
                reader.close();
    
                return list;
            } else {
                return null;
            }
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }
    
    public void removeDevice(String session, String pcid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "removeDevice:pcid="+pcid);
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("pcid", pcid));
        SimpleHttpClient client = new SimpleHttpClient(REMOVE_DEVICE_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }

        return;
    }

    public void renameDevice(String session, String pcid, String name) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "renameDevice:pcid="+pcid+",name="+name);
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("pcid", pcid));
        entity.add(new BasicNameValuePair("name", name));
        SimpleHttpClient client = new SimpleHttpClient(RENAME_DEVICE_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }

        return;
    }

    /**
     * download from TDLS, Higher API for TDLS interface.
     *
     * handle downloading and commit in once. 
     * 
     * @param session session string.
     * @param bookid book id. (book management number)
     * @param langid language ID, empty string for single version.
     * @param dir path string of file folder.
     * @param filename filename string.
     * 
     * @return size of file.
     * 
     * @throws EBIHttpException all errors from downloading.
     */
    public int download(String session, String bookid, String langid, String dir, String filename) throws EBIHttpException {
        int result = 0;
        Map<String,String> downinfo = downloadBook(session, bookid, langid);
        // download _ebija_
        String fname = dir +File.separator+ filename.replace(".ebi", ".ebija");
        String procid = downinfo.get("procid");
        try {
            result = downloadEbija(session, procid, fname);
        } catch (EBIHttpException e) {
            // "rollback"
            try {
                downloadBookNotify(session, procid, "rollback");
            } catch (EBIHttpException ex) {
                if (mVerbose) {
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
            throw e;
        }
        // "commit"
        downloadBookNotify(session, procid, "commit");

        return result;
    }

    /**
     * upload to TDLS, Higher API for TDLS interface.
     *
     * handle upload and commit in once. 
     * 
     * @param session session string.
     * @param bookid book id. (book management number)
     * @param title book title.
     * @param ebi ebi filename.
     * @param bbdate expire time of ebija.
     * @param langid language ID, empty string for single version.
     * @param condition additional string of trunk storage.
     * @param folderid folder id.
     * 
     * @return true if upload successful.
     * 
     * @throws EBIHttpException all errors from uploading.
     */
    public boolean upload(String session,
                       String bookid, String title, String ebi,
                       String bbdate, String langid, String condition,
                       String folderid) throws EBIHttpException {
        boolean result = false;
        String procid = uploadBook(session, bookid, title, ebi, bbdate, langid, condition, folderid);
        // "commit"
        if (procid != null) {
            uploadBookNotify(session, procid);
            result = true;
        }
        return result;
    }

    /** 
     * download_book API, Get procid and other information for downloading.
     * 
     * This is not commit the transaction.
     * When finish to download ebija, call downloadBookNotify() with "commit" or "rollback"
     * 
     * @param session session string.
     * @param bookid book id. (book management number)
     * @param langid language ID, empty string for single version.
     * 
     * @return procid, condition(additional string of trunk storage).
     * 
     * @throws EBIHttpException
     */
    public Map<String,String> downloadBook(String session, String bookid, String langid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "downloadBook");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("langid", langid));
        SimpleHttpClient client = new SimpleHttpClient(DONWLOAD_BOOK_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, procid
            Map<String, String> map = new HashMap<String, String>();
            line = reader.readLine();
            map.put("procid", line);
            // read 3rd line, condition
            line = reader.readLine();
            map.put("condition", line);

            if (mVerbose) {
                Log.d(LOG_TAG, "downloadBook="+map.toString());
            }

            // end
            reader.close();

            return map;
            
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    /**
     * download_book_notify API, notify downloading status to TDLS.
     * 
     * @param session session string.
     * @param procid procid.
     * @param mode 'commit' or 'rollback'.
     * 
     * @throws EBIHttpException
     */
    public void downloadBookNotify(String session, String procid, String mode) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "downloadBookNotify");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("procid", procid));
        entity.add(new BasicNameValuePair("mode", mode));
        SimpleHttpClient client = new SimpleHttpClient(DOWNLOAD_BOOK_NOTIFY_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }

        return;
    }

    /**
     * upload_book API, Get procid for uploading.
     * 
     * This is not commit the transaction.
     * When finish to upload ebija, call uploadBookNotify()
     * 
     * @param session session string.
     * @param bookid book id. (book management number)
     * @param title book title.
     * @param ebi ebi filename.
     * @param bbdate expire time of ebija.
     * @param langid language ID, empty string for single version.
     * @param condition additional string of trunk storage.
     * @param folderid folder id.
     * 
     * @return procid.
     * 
     * @throws EBIHttpException
     */
    public String uploadBook(String session,
                             String bookid, String title, String ebi,
                             String bbdate, String langid, String condition,
                             String folderid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "uploadBook");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("title", title));
        entity.add(new BasicNameValuePair("ebi", ebi));
        if (bbdate != null) {
            entity.add(new BasicNameValuePair("bbdate", bbdate));
        }
        entity.add(new BasicNameValuePair("langid", (langid != null) ? langid : "XX"));
        if (condition != null) {
            entity.add(new BasicNameValuePair("condition", condition));
        }
        if (folderid != null) {
            entity.add(new BasicNameValuePair("folderid", folderid));
        }
        SimpleHttpClient client = new SimpleHttpClient(UPLOAD_BOOK_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, procid
            line = reader.readLine();
            if (mVerbose) {
                Log.d(LOG_TAG, "uploadBook="+line);
            }

            // end
            reader.close();

            return line;
            
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    /**
     * upload_book_notify API, notify uploading status to TDLS.
     * 
     * @param session session string.
     * @param procid procid.
     * 
     * @throws EBIHttpException
     */
    public void uploadBookNotify(String session, String procid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "uploadBookNotify");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("procid", procid));
        SimpleHttpClient client = new SimpleHttpClient(UPLOAD_BOOK_NOTIFY_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }

        return;
    }
    
    /**
     * synchronize_begin API, Get bookid and other information for synchronizing.
     * 
     * @param session session string.
     * 
     * @return the list of maps of bookid, langid, status; null if there is none.
     * 
     * @throws EBIHttpException
     */
    public List<Map<String,String>> synchronizeBegin(String session) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "synchronizeBegin:session="+session);
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        SimpleHttpClient client = new SimpleHttpClient(SYNCHRONIZE_BEGIN_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int book = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "synchronizeBegin="+book);
            }
            if (book > 0) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // read 3rd lines... each book
                for (int i=0; i<book; i++) {
                    line = reader.readLine();
                    String[] items = line.split("\t", 0);
                    Map<String, String> map = new HashMap<String, String>();
                    // 0:bookid,1:langid,2:status
                    map.put("bookid", items[0]);
                    map.put("langid", items[1]);
                    map.put("status", items[2]);
                    
                    if (mVerbose) {
                        Log.d(LOG_TAG, "synchronizeBegin:line="+i+","+map.toString());
                    }
                    list.add(map);
                }
                // end
                reader.close();
    
                return list;
            } else {
                return null;
            }

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    /**
     * synchronize_commit API, commit downloading books to TDLS.
     * 
     * @param session session string.
     * @param bookNum the number of book.
     * @param bookidlist array string of bookid.
     * @param langlist array string of langid.
     * @param statuslist array string of status.
     * 
     * @return the number of books not committed (the server answers the number of success): 0 when all are.
     * 
     * @throws EBIHttpException
     */
    public int synchronizeCommit(String session, 
                                  int bookNum, String bookidlist, String langlist, String statuslist) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "synchronizeCommit");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        entity.add(new BasicNameValuePair("langidlist", langlist));
        entity.add(new BasicNameValuePair("statuslist", statuslist));
        SimpleHttpClient client = new SimpleHttpClient(SYNCHRONIZE_COMMIT_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int num = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "synchronizeCommit="+num);
            }

            // end
            reader.close();

            return bookNum - num;

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    /**
     * download_ebija API, this will download file by HTTP directly.
     * 
     * @param session session string.
     * @param procid procid.
     * @param filename file name of downloaded ebija.
     * 
     * @return size of the downloaded file.
     * 
     * @throws EBIHttpException
     */
    public int downloadEbija(String session, String procid, String filename) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "downloadEbija");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("procid", procid));

        SimpleHttpClient client = new SimpleHttpClient(DOWNLOAD_EBIJA_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // download whole file
            InputStream fin = client.getResponseInputStream();
            String tmpfile = filename.replace(".ebija", ".tmp");
            File file = new File(tmpfile);
            file.createNewFile();
            FileOutputStream fout = new FileOutputStream(file);
            // IO loop
            int total = 0;
            byte[] iobuff = new byte[16384];
            try {
                while (true) {
                    int cnt = fin.read(iobuff);
                    if (cnt <= 0) {
                        break;
                    }
                    total += cnt;
                    fout.write(iobuff, 0, cnt);
                }
            } finally {
                fout.close();
                fin.close();
            }

            if (mVerbose) {
                Log.d(LOG_TAG, "downloadEbija: total="+total);
            }
            
            // rename, commit result
            file.renameTo(new File(filename));
            
            return total;
            
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        }
    }
    
    public List<Map<String,String>> getNearByDeviceList(String session) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getNearbyDeviceList");
        }

        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        SimpleHttpClient client = new SimpleHttpClient(GET_NEARBY_DEVICELIST_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int dev = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "getNearbyDeviceList="+dev);
            }
            if (dev > 0) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // read 3rd lines... each device
                for (int i=0; i<dev; i++) {
                    line = reader.readLine();
                    String[] items = line.split("\t", 0);
                    Map<String, String> map = new HashMap<String, String>();
                    // 0:pcid,1:name,2:envid 3:status
                    map.put("id", Integer.toString(i+1));
                    map.put("pcid", items[0]);
                    map.put("name", items[1]);
                    map.put("envid", items[2]);
                    map.put("status", items[3]);
                    
                    if (mVerbose) {
                        Log.d(LOG_TAG, "getNearbyDeviceList:line="+i+","+map.toString());
                    }
                    list.add(map);
                }
                // end
                reader.close();
    
                return list;
            } else {
                return null;
            }
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }
    
    public int restoreBook(String session, int bookNum, String bookidlist, String langlist) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "restoreBook");
        }
        
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        entity.add(new BasicNameValuePair("langidlist", langlist));
        SimpleHttpClient client = new SimpleHttpClient(RESTORE_BOOK_URI,
                                                       SimpleHttpClient.RequestType.POST,
                                                       entity,
                                                       mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read 2nd line, count
            line = reader.readLine();
            int num = Integer.parseInt(line);
            if (mVerbose) {
                Log.d(LOG_TAG, "restoreBook="+num);
            }

            // end
            reader.close();

            return num;

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }


    /**
     * get trunk_service_info.asp
     *     
     * @return the service info line.
     * @throws EBIHttpException
     */
    public String getTrunkServiceInfo() throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getTrunkServiceInfo");
        }
        String url = Build.server("http://www.trunk-service.example/trunk_mobile/trunk_service_info.asp");
        SimpleHttpClient client = new SimpleHttpClient(url,
                                                       SimpleHttpClient.RequestType.POST,
                                                       null,
                                                       mVerbose);
		try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);

            // read 2nd line, info number
            line = reader.readLine();
            if (mVerbose) {
                Log.d(LOG_TAG, "getTrunkServiceInfo: line="+line);
            }

            return line;

		} catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
		} finally {
            client.close();
		}
    }


    /**
     * get_folderlist API with the list mode.
     * 
     * @param session session string.
     * @param mode list mode ("2" in this app).
     * 
     * @return folders as EBookFolder values: trunkID, folderName, trunkCount, dispOrder
     *         (empty list if there is none).
     * @throws EBIHttpException
     */
    public List<ContentValues> getFolderList(String session, String mode) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getFolderList: mode="+mode);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("mode", mode));
        List<String> lines = post(GET_FOLDERLIST_URI, entity);

        // 1st line: count, then folderid\tfolder_name\tbook_cnt\tdisp_order
        List<ContentValues> list = new ArrayList<ContentValues>();
        int folder = Integer.parseInt(line(lines, 0));
        for (int i=0; i<folder; i++) {
            String[] items = line(lines, i+1).split("\t", -1);
            ContentValues values = new ContentValues();
            values.put("trunkID", Integer.parseInt(items[0]));
            values.put("folderName", items[1]);
            values.put("trunkCount", Integer.parseInt(items[2]));
            values.put("dispOrder", Integer.parseInt(items[3]));
            list.add(values);
        }
        return list;
    }

    /**
     * create_folder API.
     */
    public void createFolder(String session, String name) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "createFolder: name="+name);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("name", name));
        post(CREATE_FOLDER_URI, entity);
    }

    /**
     * delete_folder API.
     */
    public void deleteFolder(String session, int folderid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "deleteFolder: folderid="+folderid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        post(DELETE_FOLDER_URI, entity);
    }

    /**
     * move_folder API, moves a folder past its neighbour (FolderListAdapter: one call per step).
     * 
     * @param folderid trunk id of the moved folder.
     * @param targetid trunk id of the folder it passes.
     */
    public void moveFolder(String session, int folderid, int targetid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "moveFolder: folderid="+folderid+",targetid="+targetid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        entity.add(new BasicNameValuePair("targetid", Integer.toString(targetid)));
        post(MOVE_FOLDER_URI, entity);
    }

    /**
     * get_booklist_paging API, one range of the books of a folder.
     * 
     * @param folderid trunk folder id (-2: recently bought).
     * @param mode list mode (0 in this app).
     * @param firstrownum 1-based first row.
     * @param lastrownum 1-based last row (inclusive).
     * @param source optional, not sent if null.
     * @param modifiedfrom "yyyy/MM/dd HH:mm": only books changed since then; null for all.
     * 
     * @return books as EBookBook values; null if there is none.
     * @throws EBIHttpException
     */
    public List<ContentValues> getBookListPaging(String session, int folderid, int mode,
            int firstrownum, int lastrownum, String source, String modifiedfrom) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getBookListPaging: folderid="+folderid+","+firstrownum+"-"+lastrownum+",modifiedfrom="+modifiedfrom);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        entity.add(new BasicNameValuePair("mode", Integer.toString(mode)));
        entity.add(new BasicNameValuePair("firstrownum", Integer.toString(firstrownum)));
        entity.add(new BasicNameValuePair("lastrownum", Integer.toString(lastrownum)));
        if (source != null) {
            entity.add(new BasicNameValuePair("source", source));
        }
        if (modifiedfrom != null) {
            entity.add(new BasicNameValuePair("modifiedfrom", modifiedfrom));
        }
        return parseBooks(post(GET_BOOKLIST_PAGING_URI, entity), firstrownum);
    }

    /**
     * get_photobook_booklist API, one range of the photobooks (folder -3).
     * 
     * @return books as EBookBook values; null if there is none.
     */
    public List<ContentValues> getPhotobookBookList(String session, int mode,
            int firstrownum, int lastrownum, String source, String modifiedfrom) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getPhotobookBookList: "+firstrownum+"-"+lastrownum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("mode", Integer.toString(mode)));
        entity.add(new BasicNameValuePair("firstrownum", Integer.toString(firstrownum)));
        entity.add(new BasicNameValuePair("lastrownum", Integer.toString(lastrownum)));
        if (source != null) {
            entity.add(new BasicNameValuePair("source", source));
        }
        if (modifiedfrom != null) {
            entity.add(new BasicNameValuePair("modifiedfrom", modifiedfrom));
        }
        return parseBooks(post(GET_PHOTOBOOK_BOOKLIST_URI, entity), firstrownum);
    }

    /**
     * get_photobook_info API.
     * 
     * @return pages, contents, info (as getBookInfo).
     */
    public Map<String,String> getPhotoBookInfo(String session, String bookid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getPhotoBookInfo: bookid="+bookid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        List<String> lines = post(GET_PHOTOBOOK_INFO_URI, entity);
        Map<String, String> map = new HashMap<String, String>();
        map.put("pages", line(lines, 0));
        map.put("contents", line(lines, 1));
        map.put("info", line(lines, 2));
        return map;
    }

    /**
     * move_books API.
     * 
     * @param folderid destination trunk folder id.
     * @param booknum the number of books.
     * @param bookidlist TAB-joined book ids.
     */
    public void moveBooks(String session, String folderid, int booknum, String bookidlist) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "moveBooks: folderid="+folderid+",booknum="+booknum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", folderid));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        post(MOVE_BOOKS_URI, entity);
    }

    /**
     * delete_books API.
     * 
     * @param bookidlist TAB-joined book ids.
     * @param langidlist TAB-joined language ids, one per book.
     * @param booknum the number of books.
     * @param force 1 to delete.
     */
    public void deleteBooks(String session, String bookidlist, String langidlist, int booknum, int force) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "deleteBooks: booknum="+booknum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        entity.add(new BasicNameValuePair("langidlist", langidlist));
        entity.add(new BasicNameValuePair("force", Integer.toString(force)));
        post(DELETE_BOOKS_URI, entity);
    }

    /**
     * delete_photobooks API.
     * 
     * @param bookidlist TAB-joined book ids.
     * @param booknum the number of books.
     */
    public void deletePhotoBooks(String session, String bookidlist, int booknum) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "deletePhotoBooks: booknum="+booknum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        post(DELETE_PHOTOBOOKS_URI, entity);
    }

    /**
     * get_connected_devicelist API, the history of devices of the account.
     * 
     * @return all lines after the status: [0] the encrypted count, then the encrypted entries.
     */
    public String[] getConnectedDeviceList(String session) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getConnectedDeviceList");
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        List<String> lines = post(GET_CONNECTED_DEVICELIST_URI, entity);
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * regist_device_with_newid API, registers this device in place of a registered one.
     * 
     * @param pcid pcid of the registered device to take over.
     */
    public void registDeviceWithNewID(String session, String pcid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "registDeviceWithNewID: pcid="+pcid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("pcid", pcid));
        post(REGIST_DEVICE_WITH_NEWID_URI, entity);
    }

    /**
     * upload_book API with the source type, Get procid for uploading.
     * Call uploadBookNotify() after this.
     * 
     * @param langid language ID; null is sent as "XX".
     * @param condition reading state (book data XML).
     * @param sourcetype "ebdl" or "trunk".
     * 
     * @return procid.
     * @throws EBIHttpException
     */
    public Map<String,String> uploadBook(String session,
                             String bookid, String title, String ebi,
                             String bbdate, String langid, String condition,
                             String folderid, String sourcetype) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "uploadBook: bookid="+bookid+",ebi="+ebi+",sourcetype="+sourcetype);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("title", title));
        entity.add(new BasicNameValuePair("ebi", ebi));
        if (bbdate != null) {
            entity.add(new BasicNameValuePair("bbdate", bbdate));
        }
        entity.add(new BasicNameValuePair("langid", (langid != null) ? langid : "XX"));
        if (condition != null) {
            entity.add(new BasicNameValuePair("condition", condition));
        }
        if (folderid != null) {
            entity.add(new BasicNameValuePair("folderid", folderid));
        }
        entity.add(new BasicNameValuePair("sourcetype", sourcetype));
        List<String> lines = post(UPLOAD_BOOK_URI, entity);
        Map<String, String> map = new HashMap<String, String>();
        map.put("procid", line(lines, 0));
        return map;
    }

    /**
     * synchronize_local API.
     * 
     * @return rows of bookid, mode.
     */
    public List<Map<String,String>> synchronizeLocal(String session, int booknum, String bookidlist, String keyword) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "synchronizeLocal: booknum="+booknum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        if (keyword != null) {
            entity.add(new BasicNameValuePair("keyword", keyword));
        }
        return parseSync(post(SYNCHRONIZE_LOCAL_URI, entity));
    }

    /**
     * synchronize_integration API, sends the local books and gets what to do with them.
     * All lists are TAB-joined and index-aligned (TrunkSyncFunc.getLocalBooks).
     * 
     * @param booknum the number of books.
     * @param bookidlist book ids.
     * @param trunkidlist trunk folder ids.
     * @param statuslist statuses ("XX").
     * @param flaglist flags ("0").
     * @param option optional, not sent if null.
     * 
     * @return rows of bookid, mode ("del": delete the local book).
     */
    public List<Map<String,String>> synchronizeIntegration(String session, int booknum,
            String bookidlist, String trunkidlist, String statuslist, String flaglist,
            String option) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "synchronizeIntegration: booknum="+booknum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        entity.add(new BasicNameValuePair("trunkidlist", trunkidlist));
        entity.add(new BasicNameValuePair("statuslist", statuslist));
        entity.add(new BasicNameValuePair("flaglist", flaglist));
        if (option != null) {
            entity.add(new BasicNameValuePair("option", option));
        }
        return parseSync(post(SYNCHRONIZE_INTEGRATION_URI, entity));
    }

    /**
     * synchronize_photobook API.
     * 
     * @return rows of bookid, mode.
     */
    public List<Map<String,String>> synchronizePhotobookLocal(String session, int booknum, String bookidlist) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "synchronizePhotobookLocal: booknum="+booknum);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("bookidlist", bookidlist));
        return parseSync(post(SYNCHRONIZE_PHOTOBOOK_URI, entity));
    }

    /**
     * synchronize_folder API.
     * 
     * @param folderid trunk folder id.
     * @param booknum the number of books of the folder known locally.
     * @param modifiedfrom "yyyy/MM/dd HH:mm".
     * 
     * @return the number of books changed since modifiedfrom (0 = none).
     */
    public int synchronizeFolder(String session, int folderid, int booknum, String modifiedfrom) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "synchronizeFolder: folderid="+folderid+",modifiedfrom="+modifiedfrom);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        entity.add(new BasicNameValuePair("booknum", Integer.toString(booknum)));
        entity.add(new BasicNameValuePair("modifiedfrom", modifiedfrom));
        return Integer.parseInt(line(post(SYNCHRONIZE_FOLDER_URI, entity), 0));
    }

    /**
     * get_synchronize_status API, without session.
     * 
     * @param token what is asked for ("run", "account", "device").
     * 
     * @return the status line; "OK" if synchronizing is enabled.
     */
    public String getSynchronizeStatus(String cid, String version, String token) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getSynchronizeStatus: token="+token);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("cid", cid));
        entity.add(new BasicNameValuePair("version", version));
        entity.add(new BasicNameValuePair("token", token));
        return line(post(GET_SYNCHRONIZE_STATUS_URI, entity), 0);
    }

    /**
     * download_ebix API.
     * 
     * @return title, key, url.
     */
    public Map<String,String> downloadEbix(String session, String bookid) throws EBIHttpException {
        return downloadInfo(DOWNLOAD_EBIX_URI, session, bookid);
    }

    /**
     * download_ebipre API.
     * 
     * @return title, key, url.
     */
    public Map<String,String> downloadEbipre(String session, String bookid) throws EBIHttpException {
        return downloadInfo(DOWNLOAD_EBIPRE_URI, session, bookid);
    }

    /**
     * download_photobook API.
     * 
     * @return title, key, url.
     */
    public Map<String,String> downloadPhotobook(String session, String bookid) throws EBIHttpException {
        return downloadInfo(DOWNLOAD_PHOTOBOOK_URI, session, bookid);
    }

    /**
     * get_download_key API.
     * 
     * @return the book key (hex string).
     */
    public String getDownloadKey(String session, String bookid, String langid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getDownloadKey: bookid="+bookid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("langid", langid));
        return line(post(GET_DOWNLOAD_KEY_URI, entity), 0);
    }

    /**
     * get_regist_book_confirm API.
     * 
     * @return "1" if the book is registered to the account.
     */
    public String getRegistBookConfirm(String session, String bookid, String langid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getRegistBookConfirm: bookid="+bookid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("langid", langid));
        return line(post(GET_REGIST_BOOK_CONFIRM_URI, entity), 0);
    }

    /**
     * get_ecbookinfo API.
     * 
     * @param dealerid dealer id ("1000").
     * 
     * @return the JSON text of the reply.
     */
    public String getECBookInfo(String session, String bookid, String dealerid, String langid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getECBookInfo: bookid="+bookid+",dealerid="+dealerid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        entity.add(new BasicNameValuePair("dealerid", dealerid));
        entity.add(new BasicNameValuePair("langid", langid));
        List<String> lines = post(GET_ECBOOKINFO_URI, entity);
        return lines.isEmpty() ? null : TextUtils.join("\n", lines);
    }

    /**
     * get_condition API, the reading state stored on the trunk.
     * 
     * @param order optional, not sent if null.
     * @param touchdate local last access "yyyy/MM/dd HH:mm:ss", not sent if null.
     * 
     * @return count, node1..node{count} (1 readinfo, 2 bookmark, 3 markers, 4 textmarkers, 5 readend).
     */
    public Map<String,String> getCondition(String session, String bookid, String order, String touchdate) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getCondition: bookid="+bookid+",touchdate="+touchdate);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        if (order != null) {
            entity.add(new BasicNameValuePair("order", order));
        }
        if (touchdate != null) {
            entity.add(new BasicNameValuePair("touchdate", touchdate));
        }
        List<String> lines = post(GET_CONDITION_URI, entity);
        // 1st line: count, then one node per line
        Map<String, String> map = new HashMap<String, String>();
        String count = line(lines, 0);
        map.put("count", count);
        int num = (count != null) ? Integer.parseInt(count) : 0;
        for (int i=1; i<=num; i++) {
            map.put("node"+i, line(lines, i));
        }
        return map;
    }

    /**
     * update_condition API, stores the reading state on the trunk.
     * 
     * @param order optional, not sent if null.
     * @param types TAB-joined node types (1-5).
     * @param infos TAB-joined node data, one per type.
     * @param moddate "yyyy/MM/dd HH:mm:ss".
     * 
     * @return moddate: the date the trunk stored.
     */
    public Map<String,String> updateCondition(String session, String bookid, String order,
            String types, String infos, String moddate) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "updateCondition: bookid="+bookid+",types="+types+",moddate="+moddate);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        if (order != null) {
            entity.add(new BasicNameValuePair("order", order));
        }
        entity.add(new BasicNameValuePair("types", types));
        entity.add(new BasicNameValuePair("infos", infos));
        entity.add(new BasicNameValuePair("moddate", moddate));
        List<String> lines = post(UPDATE_CONDITION_URI, entity);
        Map<String, String> map = new HashMap<String, String>();
        if (line(lines, 0) != null) {
            map.put("moddate", line(lines, 0));
        }
        return map;
    }

    /**
     * get_storage_folder API.
     * 
     * @return the reply line.
     */
    public String getStorageFolder(String session, int folderid, String state) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getStorageFolder: folderid="+folderid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("folderid", Integer.toString(folderid)));
        entity.add(new BasicNameValuePair("state", state));
        return line(post(GET_STORAGE_FOLDER_URI, entity), 0);
    }

    /**
     * download_ebdl API.
     * 
     * @param sku SKU of the book.
     * 
     * @return the ebdl URI of the book.
     */
    public String downloadEbdl(String session, String sku) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "downloadEbdl: sku="+sku);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("sku", sku));
        return line(post(DOWNLOAD_EBDL_URI, entity), 0);
    }

    /**
     * get_shoplist API.
     * 
     * @return shops as EBookShopList values: shops, dealerID (empty list if there is none).
     */
    public List<ContentValues> getShopList(String session) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getShopList");
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        List<String> lines = post(GET_SHOPLIST_URI, entity);
        // 1st line: count, then shops\tdealerID
        List<ContentValues> list = new ArrayList<ContentValues>();
        int shops = Integer.parseInt(line(lines, 0));
        for (int i=0; i<shops; i++) {
            String[] items = line(lines, i+1).split("\t", -1);
            ContentValues values = new ContentValues();
            values.put("shops", items[0]);
            values.put("dealerID", items[1]);
            list.add(values);
        }
        return list;
    }

    /**
     * get_autographed API, the autograph page of a book.
     * 
     * @return pageIndex, contentType, base64Image.
     * @throws EBIHttpException also for status 1 (the book has no compatible autograph).
     */
    public Map<String,String> getAutographed(String session, String bookid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "getAutographed: bookid="+bookid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        List<String> lines = post(GET_AUTOGRAPHED_URI, entity);
        // status 1 is not an error for checkStatus, but EBIAutographed handles it as one
        if (mStatus == 1) {
            throw new EBIHttpException(mStatus, mStatusString);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("pageIndex", line(lines, 0));
        map.put("contentType", line(lines, 1));
        map.put("base64Image", line(lines, 2));
        return map;
    }

    /**
     * download info API (download_ebix, download_ebipre, download_photobook).
     * 
     * @return title, key, url.
     */
    private Map<String,String> downloadInfo(String uri, String session, String bookid) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "downloadInfo: "+uri+",bookid="+bookid);
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("sessionid", session));
        entity.add(new BasicNameValuePair("bookid", bookid));
        List<String> lines = post(uri, entity);
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", line(lines, 0));
        map.put("key", line(lines, 1));
        map.put("url", line(lines, 2));
        return map;
    }

    /**
     * parse a book list reply: count, then rows of
     * bookId, bookName, writer, image, spineURL, ebiFilename, bookInfo, bodyFormat, totalPage,
     * publisher, loginFlag, expireTime[, folder_id, bbDate, langId, downloadable, titlekana, authorkana,
     * titleID, volumeIndex, volumeTitle, authorID].
     * Rows of less than 12 fields are skipped.
     * 
     * @param first 1-based number of the first row (apiOrder).
     * @return books as EBookBook values; null if there is none.
     */
    private List<ContentValues> parseBooks(List<String> lines, int first) {
        int book = Integer.parseInt(line(lines, 0));
        if (mVerbose) {
            Log.d(LOG_TAG, "parseBooks="+book);
        }
        if (book <= 0) {
            return null;
        }
        final String[] keys = { "bookId", "bookName", "writer", "image", "spineURL",
                "ebiFilename", "bookInfo", "bodyFormat", "totalPage", "publisher",
                "loginFlag", "expireTime", "folder_id", "bbDate", "langId", "downloadable",
                "bookNameK", "writerK", "titleID", "volumeIndex", "volumeTitle", "authorID" };
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (int i=0; i<book; i++) {
            String[] items = line(lines, i+1).split("\t", -1);
            if (items.length < 12) {
                continue;
            }
            ContentValues values = new ContentValues();
            for (int k=0; k<keys.length && k<items.length; k++) {
                values.put(keys[k], items[k]);
            }
            if (items.length > 12) {
                values.put("folder_id", Integer.parseInt(items[12]));
            }
            values.put("apiOrder", first + i);
            list.add(values);
        }
        return list;
    }

    /**
     * parse a synchronize reply: count, then rows of bookid\tmode.
     */
    private List<Map<String,String>> parseSync(List<String> lines) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        int book = Integer.parseInt(line(lines, 0));
        for (int i=0; i<book; i++) {
            String[] items = line(lines, i+1).split("\t", -1);
            Map<String, String> map = new HashMap<String, String>();
            map.put("bookid", items[0]);
            map.put("mode", (items.length > 1) ? items[1] : null);
            if (mVerbose) {
                Log.d(LOG_TAG, "synchronize:line="+i+","+map);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * @return line i of the reply, null past its end (as readLine).
     */
    private static String line(List<String> lines, int i) {
        return (i < lines.size()) ? lines.get(i) : null;
    }

    /**
     * POST a form to a trunk API, check the status line (code TAB message) and read the rest.
     * 
     * @return the lines after the status line.
     * @throws EBIHttpException status error, -HTTP status, or -4000 for I/O errors.
     */
    private List<String> post(String uri, List<NameValuePair> entity) throws EBIHttpException {
        SimpleHttpClient client = getClient(uri, SimpleHttpClient.RequestType.POST, entity);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            // read the rest
            List<String> lines = new ArrayList<String>();
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            // end
            reader.close();
            return lines;
        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }

    /**
     * create a client for the request, with the test proxy applied.
     */
    protected SimpleHttpClient getClient(String url, SimpleHttpClient.RequestType type, List<NameValuePair> params) {
        SimpleHttpClient client = new SimpleHttpClient(url, type, params, mVerbose);
        setProxy(client);
        return client;
    }

    /**
     * apply the test proxy (test.http.proxy.host/port) to the client, only when Build.VERBOSE.
     */
    public static void setProxy(SimpleHttpClient client) {
        setProxy(client.getHttpClient());
    }

    /**
     * apply the test proxy (test.http.proxy.host/port) to the client, only when Build.VERBOSE.
     */
    @SuppressWarnings("deprecation")
    public static void setProxy(DefaultHttpClient client) {
        if (!Build.VERBOSE) {
            return;
        }
        String host = Build.getTestProperty("test.http.proxy.host");
        String port = Build.getTestProperty("test.http.proxy.port");
        if (host != null && port != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(host, Integer.parseInt(port)));
        }
    }

    /**
     * @return a new status map with the codes common to the trunk APIs.
     */
    public static Map<Integer, Integer> getDefaultStatus() {
        Map<Integer, Integer> status = new HashMap<Integer, Integer>();
        status.put(1000, R.string.trunk_error_status_1000);
        status.put(1001, R.string.trunk_error_status_1001);
        status.put(1002, R.string.trunk_error_status_1002);
        status.put(2000, R.string.trunk_error_status_2000);
        status.put(9999, R.string.trunk_error_status_9999);
        return status;
    }

    /**
     * @return true if a network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * forget the stored session, so the next connect() logs in again.
     */
    public static void removeSession(Context context) {
        SettingsMain.edit(context).remove("sessionID").apply();
    }


    /**
     * convert all status code to string, and throw EBIHttpException.
     * 
     * @param line raw string from response.
     * 
     * @throws EBIHttpException if status is error.
     */
    protected void checkStatus(String line) throws EBIHttpException {
        try {
            String[] status = line.split("\t", 0);
            mStatus = Integer.parseInt(status[0]);
            mStatusString = status[1];
        } catch (Exception ex) {
            if (mVerbose) {
                Log.d(LOG_TAG, "Exception="+ex.toString());
            }
            mStatus = -9999;
            mStatusString = ex.toString();
        }
        if (mStatus < 0 || mStatus >= 1000) {
            throw new EBIHttpException(mStatus, mStatusString);
        }
    }

    /**
     * generate check string.
     * 
     * @return the check string.
     */
    protected String genCheck() {
        // check1 (Random[CHECK_LEN] string)
        Random random = new SecureRandom();
        StringBuffer rans = new StringBuffer();
        for (int i=0; i<CHECK_LEN; i++) { 
            rans.append(Integer.toString(random.nextInt(10)));
        }
        String check1 = rans.toString();
        // check2 (MD5-hashed Text)
        rans.append(CID_KEY);
        String check2 = null;
        try {
            check2 = Digest.hash(rans.toString(), "MD5");
        } catch (NoSuchAlgorithmException e) {
            if (mVerbose)
                e.printStackTrace();
        }
        String check = null;
        if (null == check2) {
            if (mVerbose)
                Log.e(LOG_TAG, "genCheck check2 = null");
        } else {
            check = check1+check2;
        }

        return check;
    }

    /**
     * connect to TDLS, and get valid sessionID.
     * 
     * @param retry flag of retry connecting.
     * @return valid sessionID.
     * 
     * @throws EBIHttpException got some error during connecting to TDLS.
     */
    public String connect(boolean retry) throws EBIHttpException {
        //login
        String session = null;
        if (!retry) {
            session = SettingsMain.get(mCnxt).getString("sessionID", null);
        }
        if (session == null) {
            // account and password as login (RegisterAccount) stored them
            AccInfo acc = SettingsMain.getAccountInfo(mCnxt);
            String account = (acc != null) ? acc.account : null;
            String passwd = (acc != null) ? acc.secret : null;
            session =
                    trunkConnect("login", account, passwd,
                    		         Utils.getEnvID(mCnxt), Build.getPackageVersion(mCnxt), Build.getPackageRelease(mCnxt),
                    		         SettingsMain.get(mCnxt).getInt("login_type", 0));
            //save SessionId
            SettingsMain.edit(mCnxt).putString("sessionID", session).apply();
        }

        return session;
    }
    
    /**
     * send logs to server, and log the response.
     * 
     * @param log log file to send.
     * 
     * @throws EBIHttpException
     */
    public void sendLog(File log) throws EBIHttpException {
        sendLog(log, "02");
    }

    /**
     * send logs to server, and log the response.
     * 
     * @param log log file to send.
     * @param logver log format version ("01" plain, "02"/"04" encrypted).
     * 
     * @throws EBIHttpException
     */
    public void sendLog(File log, String logver) throws EBIHttpException {
        if (mVerbose) {
            Log.d(LOG_TAG, "sendlog: logver="+logver);
        }

        Part[] parts;
        try {
            MessageFormat mf = new MessageFormat("{0,date,ssddmmMMhhyy}");
            Object[] objs = {Calendar.getInstance().getTime()};
            String mdate = mf.format(objs);
            String digest = Digest.hash(
                    Digest.HexBin(CID_KEY + CID + logver + mdate), "MD5");
            if (mVerbose)
                Log.d(LOG_TAG, "digest=" + digest);
            parts = new Part[] { new StringPart("cid", CID),
                    new StringPart("mdate", mdate),
                    new StringPart("digest", digest),
                    new StringPart("logver", logver),
                    new FilePart("enclogs", log) };
        } catch (NoSuchAlgorithmException ex) {
            if (mVerbose)
                ex.printStackTrace();
            throw new EBIHttpException(-4000, ex.getMessage());
        } catch (FileNotFoundException ex) {
            if (mVerbose)
                ex.printStackTrace();
            throw new EBIHttpException(-4000, ex.getMessage());
        }

        SimpleHttpClient client = new SimpleHttpClient(LOG_URI, parts,
                mVerbose);
        try {
            // read 1st line, check status
            BufferedReader reader = client.getResponseReader();
            String line = reader.readLine();
            checkStatus(line);
            
            // read thru response, write to log. 
            while (null != line) {
                if (mVerbose) {
                    Log.d(LOG_TAG, line);
                }
                line = reader.readLine();
            }

            // end
            reader.close();

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode()+e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            client.close();
        }
    }
}
