package jp.zensatec.ebireader.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
import jp.zensatec.ebireader.EnvID;
import jp.zensatec.ebireader.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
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
     * application context.
     */
    private Context mCnxt;
    /**
     * flag for verbose logging.
     */
    private boolean mVerbose;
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
        if (mVerbose) {
            Log.d(LOG_TAG, "trunkConnect: email="+email+",envID="+envID+",mode="+mode+",version="+version);
        }
        if (email == null || email.length() == 0 || password==null || password.length()==0) {
            throw new EBIHttpException(9000, "Account information invalid");
        }
        String check = genCheck();
        if (mVerbose) {
            Log.d(LOG_TAG, "check="+check+"("+check.length()+")");
        }
        List<NameValuePair> entity = new ArrayList<NameValuePair>();
        entity.add(new BasicNameValuePair("email", email));
        entity.add(new BasicNameValuePair("passwd", password));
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
            if (mVerbose) {
                Log.d(LOG_TAG, "sessionid="+sessionID);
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
        result = downloadEbija(session, procid, fname);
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
        entity.add(new BasicNameValuePair("langid", "XX"));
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
     * @return result_num: the number of success.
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
            while (true) {
                int cnt = fin.read(iobuff);
                if (cnt <= 0) {
                    break;
                }
                total += cnt;
                fout.write(iobuff, 0, cnt);
            }
            fout.close();
            fin.close();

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
        String url = "http://www.trunk-service.example/trunk_mobile/trunk_service_info.asp";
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
		}
    }


    /**
     * convert all status code to string, and throw EBIHttpException.
     * 
     * @param line raw string from response.
     * 
     * @throws EBIHttpException if status is error.
     */
    private void checkStatus(String line) throws EBIHttpException {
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
    private String genCheck() {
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
            session =
                    PreferenceManager.getDefaultSharedPreferences(mCnxt)
                            .getString("sessionID", null);
        }
        if (session == null) {
            String account =
                    PreferenceManager.getDefaultSharedPreferences(mCnxt)
                            .getString("account", null);
            String passwd =
                    PreferenceManager.getDefaultSharedPreferences(mCnxt)
                            .getString("password", null);
            session =
                    trunkConnect("login", account, passwd,
                    		         new EnvID(mCnxt).getEnvID(), Build.getPackageVersion(mCnxt), Build.getPackageRelease(mCnxt));
            //save SessionId
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(mCnxt).edit();
            spe.putString("sessionID", session);
            spe.commit();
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
        if (mVerbose) {
            Log.d(LOG_TAG, "sendlog");
        }

        Part[] parts;
        String logver = "02";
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
        }
    }
}
