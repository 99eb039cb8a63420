/*
 * Reads the app's private log file, turns it back into plain text and replaces control characters
 * other than escape, form feed, newline, carriage return and tab with '?'. formatLog then wraps
 * the text in an XML envelope carrying the user comment, date, account, environment id, OS and
 * device details. doInBackground writes the result to a private send file, either as plain text or
 * DES-encrypted and Base64-encoded depending on the log version, and posts that file through
 * EBIHttpClient. The Integer result tells the caller whether there was nothing to send, the send
 * finished, or something failed.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.DES;
import com.telledex.androidlib.util.AndroidInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.util.Support;

import org.xmlpull.v1.XmlSerializer;

/**
 * ログ送信のためのタスクを提供
 */
public class LogSender extends AsyncTaskBase<Void, Void, Integer> {
    /** エラー */
    public static final int RESULT_ERROR = -1;
    /** 成功(送信終了) */
    public static final int RESULT_OK = 0;
    /** ログなし送信スキップ。対象となるログファイルなし。 */
    public static final int RESULT_NO_LOG = 1;
    /**
     * The activity is used for private file access, the progress display and the account and
     * environment lookups; the other fields hold the constructor arguments for doInBackground.
     */
    private Activity mActivity;
    private String mLogFile;
    private String mLogReason;
    private String mEmail;
    private String mLogVer;
    /** ログ鍵Key */
    private static final String LOG_KEY = "YOUR_LOG_KEY";
    /** 送信ログ暗号化(さらにbase64)に使用する鍵 */
    private static final String LOG_SEND_KEY = "YOUR_LOG_SEND_KEY";
    /** 送信ログファイル名 */
    private static final String SEND_LOG = "sendLog.txt";

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     * @param logFile ログファイル名
     * @param logReason ログ送信意図
     * @param mail E-mail
     * @param logVer ログバージョン
     */
    public LogSender(Activity activity, String logFile,
            String logReason, String mail, String logVer) {
        super();
        mActivity = activity;
        mLogFile = logFile;
        mLogReason = logReason;
        mEmail = mail;
        mLogVer = logVer;
    }

    @Override
    protected void onPreExecute() {
        // Passes the activity, the in_sending string resource and a true flag to the base class's
        // pre-execute handling.
        super.onPreExecute(mActivity, R.string.in_sending, true);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        File logfile = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // getFileStreamPath only resolves the name inside the app's private files directory
            // without opening it, so existence can be checked before openFileInput would throw.
            logfile = mActivity.getFileStreamPath(mLogFile);
            if (!logfile.exists()) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "no log file");
                }
                return RESULT_NO_LOG;
            }
            fis = mActivity.openFileInput(mLogFile);
            // A zero-length file counts as no log; it still exists, so the finally block deletes
            // it.
            if (fis.available() == 0) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "file empty skip sending");
                }
                return RESULT_NO_LOG;
            }
            FileChannel fc = fis.getChannel();
            // The whole file goes into one heap buffer sized from the channel, and a single read
            // call is relied on to fill it.
            ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
            fc.read(bb);
            // clear() sets the position back to 0 and the limit to capacity; without it the
            // position would sit at the end after read and bb.get would throw
            // BufferUnderflowException.
            bb.clear();
            byte[] logbyte = new byte[bb.capacity()];
            if (Build.VERBOSE) {
                Log.d("LOG_TAG", "log size=" + bb.capacity());
            }
            bb.get(logbyte);
            fc.close();
            String log;
            // With the test property set to "1" the bytes are taken as plain text; otherwise they
            // are decrypted with LOG_KEY. Both paths build the String with the platform default
            // charset.
            if ("1".equals(Build.getTestProperty("test.log.noencypt"))) {
                log = new String(logbyte);
            } else {
                log = new String(DES.decryptDotNet(logbyte, LOG_KEY));
            }
            log = log.replaceAll("[[\\p{C}]&&[^\\e\\f\\n\\r\\t]]", "?");
            // The source log is removed once its contents are in memory, unless test.send.log is
            // "1".
            if (!"1".equals(Build.getTestProperty("test.send.log"))) {
                logfile.delete();
            }
            // For versions 01, 02 and 04 a null from formatLog makes log.getBytes throw below,
            // which the catch turns into RESULT_ERROR.
            log = formatLog(log);
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, log);
            }
            fos = mActivity.openFileOutput(SEND_LOG,
                    Context.MODE_PRIVATE);
            // Any version other than 01, 02 or 04 writes nothing, so an empty SEND_LOG (truncated
            // by MODE_PRIVATE) is still sent.
            if ("01".equals(mLogVer)) {
                // ログバージョン01の形式(非暗号)
                fos.write(log.getBytes());
            } else if ("02".equals(mLogVer) || "04".equals(mLogVer)) {
                // 送信ログ暗号化(さらにBase64)
                byte[] logbytes = DES.encryptDotNet(log.getBytes(), LOG_SEND_KEY);
                String data = Base64.encodeBytes(logbytes);
                fos.write(data.getBytes());
            }
            // The stream is closed before sending so every byte is on disk when EBIHttpClient
            // reads the file.
            fos.close();
            // In the send test mode the task stops after writing, leaving SEND_LOG on disk and
            // never contacting the server.
            if ("1".equals(Build.getTestProperty("test.send.log"))) {
                return RESULT_OK;
            }
            // 送信ログファイルを送る
            EBIHttpClient http = new EBIHttpClient(mActivity.getApplication(), Build.VERBOSE);
            File tmplogfile = mActivity.getFileStreamPath(SEND_LOG);
            // If sendLog throws, the delete below is skipped, SEND_LOG stays behind and the result
            // is RESULT_ERROR.
            http.sendLog(tmplogfile, mLogVer);
            tmplogfile.delete();
            return RESULT_OK;
        } catch (Exception e) {
            if (Build.VERBOSE) {
                e.printStackTrace();
            }
            return RESULT_ERROR;
        } finally {
            Utils.close(fis);
            Utils.close(fos);
            // On every exit path, including RESULT_NO_LOG, errors and the send test mode, the
            // source log is deleted if it still exists.
            if (logfile != null && logfile.exists()) {
                logfile.delete();
            }
        }
    }

    /**
     * ログデータをフォーマットする
     *
     * @param log ログデータ
     * @return フォーマット済みのログデータ
     */
    private String formatLog(String log) {
        // ログ本体以外を整形
        XmlSerializer xs = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            String email = mEmail;
            // The email comes from the constructor argument, or from the stored account when that
            // is null; null or empty ends up as the literal "null". The environment id below
            // follows the same rule.
            if (mEmail == null) {
                SettingsMain.AccInfo info = SettingsMain.getAccountInfo(mActivity);
                if (info != null && info.account != null) {
                    email = info.account;
                }
            }
            if (email == null || email.length() == 0) {
                email = "null";
            }
            String envid = Utils.getEnvID(mActivity);
            if (envid == null) {
                envid = "null";
            }
            try {
                xs.setOutput(sw);
                xs.startDocument("UTF-8", true);
                // The indent feature only adds whitespace between elements; the lbody text itself
                // is written unchanged apart from XML escaping.
                xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                xs.startTag("", "cryptlogs");
                // mLogReason is written twice, as usercomt at the top level and as errkind inside
                // head.
                xmlPutItem(xs, "usercomt", mLogReason);
                // cnt is fixed at "1" because exactly one log element follows.
                xmlPutItem(xs, "cnt", "1");
                xs.startTag("", "log");
                xs.startTag("", "head");
                // The date uses the default locale's LONG date style, so it carries no time of
                // day.
                xmlPutItem(xs, "date", DateFormat.getDateInstance(DateFormat.LONG)
                        .format(new Date()));
                xmlPutItem(xs, "email", email);
                xmlPutItem(xs, "envid", envid);
                xmlPutItem(xs, "osver", android.os.Build.VERSION.RELEASE);
                // デバイス情報
                xs.startTag("", "deviceparam");
                xmlPutItem(xs, "packagever", Support.getPackageVersion(mActivity));
                xmlPutItem(xs, "manufacture", AndroidInfo.getManufacturer());
                xmlPutItem(xs, "model", AndroidInfo.getModel());
                xs.endTag("", "deviceparam");

                xmlPutItem(xs, "errkind", mLogReason);
                xs.endTag("", "head");
                xs.startTag("", "lbody");
                // text() escapes markup characters such as < and & in the log body.
                xs.text(log);
                xs.endTag("", "lbody");
                xs.endTag("", "log");
                xs.endTag("", "cryptlogs");
                xs.endDocument();
                return sw.toString();
            } catch (Exception e) {
                if (Build.VERBOSE) {
                    e.printStackTrace();
                }
                return null;
            }
        } finally {
            Utils.close(sw);
        }
    }

    /**
     * ログデータを設定(ヘルパー関数)
     *
     * @param xs XmlSerializer
     * @param name 名前
     * @param value 値
     * @throws IllegalArgumentException IllegalArgumentException
     * @throws IllegalStateException IllegalStateException
     * @throws IOException IOException
     */
    private void xmlPutItem(XmlSerializer xs, String name, String value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xs.startTag("", name);
        // A null value becomes an empty element instead of being passed to text().
        xs.text(value == null ? "" : value);
        xs.endTag("", name);
    }
}
