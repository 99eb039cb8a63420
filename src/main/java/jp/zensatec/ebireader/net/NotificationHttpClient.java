/*
 * Sends HTTP POST requests that fetch a user ID for login and that register a device, or report on
 * a received message, for push notifications. Each request method builds a name-value parameter
 * list and opens a SimpleHttpClient. It then reads the response line by line, turning HTTP
 * failures into EBIHttpException with the negated status code and other failures into code -4000.
 * The reader and the client are closed in finally on every path. useridConnect goes through the
 * inherited getClient and checkStatus. The two notification methods build the client directly with
 * an extra request header and parse a JSON first line.
 */
package jp.zensatec.ebireader.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;
import com.telledex.androidlib.net.SimpleHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.prefs.SettingsMain;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The URI constants, mVerbose, getClient, genCheck and checkStatus used below come from the
 * EBIHttpClient hierarchy.
 */
public class NotificationHttpClient extends EBIHttpClient {

    private static final String LOG_TAG = "NotificationHttpClient";

    /**
     * Used only to read saved token settings through SettingsMain when the login type is 3.
     */
    private final Context mContext;

    private String mPushID;

    public NotificationHttpClient(Context context, boolean verbose) {
        super(context, verbose);
        mContext = context;
    }

    /**
     * ユーザーID取得リクエスト.
     * 
     * @param mode モード
     * @param loginEmail メールアドレス
     * @param passwd パスワード
     * @param envID 環境ID
     * @param version バージョン
     * @param authType 30 のとき cid に androidnonapp を送信
     * @param ftype ログイン種別(3 のとき保存済みのSNSトークンで認証)
     * @return ユーザーID(SNSトークンが保存されていないときは空文字)
     * @throws EBIHttpException 通信エラー発生
     */
    public String useridConnect(final String mode, final String loginEmail, final String passwd,
            final String envID, String version, int authType, int ftype) throws EBIHttpException {

        // The password is masked in this log line, while the email is written as is.
        if (mVerbose) {
            Log.d(LOG_TAG, "useridConnect: email=" + loginEmail + ",passwd=***,envID="
                    + envID + ",mode=" + mode + ",version=" + version + " ,LoginType=" + ftype);
        }
        // Stays null if the response stream ends before the third line.
        String userId = null;
        // The check value is computed once and sent in both login modes, alongside check2 when the
        // login type is 3.
        String check = genCheck();
        if (mVerbose) {
            Log.d(LOG_TAG, "check=[" + check + "](" + check.length() + ")");
        }
        SimpleHttpClient client = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        if (ftype == 3) {

            final String ebitoken =
                SettingsMain.get(mContext).getString("sns_token", null);
            final String deviceid =
                SettingsMain.get(mContext).getString("sns_deviceid", null);

            // If either saved value is missing, the method returns an empty string before any
            // request is made, so callers must treat "" as no result rather than as a failure.
            if (ebitoken == null || deviceid == null) {
                return "";
            }
            if (mVerbose) {
                Log.d(LOG_TAG, "ebitoken : ***");
            }
            param.add(new BasicNameValuePair("ebitoken", ebitoken));
            if (mVerbose) {
                Log.d(LOG_TAG, "deviceid : " + deviceid);
            }
            param.add(new BasicNameValuePair("deviceid", deviceid));

            // 4桁の乱数 + MD5(ebitoken + deviceid)
            String check2 = "";
            try {
                String deviceId_ebitoken = ebitoken + deviceid;
                check2 = Digest.hash(deviceId_ebitoken, "MD5");
                // nextInt(9999) yields 0 to 9998, and %04d pads it to four digits. For example, 42
                // becomes "0042", which is then prefixed to the hash.
                check2 = String.format("%04d", new Random().nextInt(9999)) + check2;

                if (mVerbose) {
                    Log.d(LOG_TAG, "check2 : " + check2);
                }
            } catch (NoSuchAlgorithmException e) {
                if (Build.VERBOSE) {
                    e.printStackTrace();
                }
                // A missing digest algorithm is reported with the same -4000 code used for I/O
                // failures.
                throw new EBIHttpException(-4000, e.getMessage());
            }
            param.add(new BasicNameValuePair("check2", check2));
        } else {
            param.add(new BasicNameValuePair("email", loginEmail));
            param.add(new BasicNameValuePair("passwd", passwd));

        }

        // Only authType 30 changes the cid value. Every other value, including 0, sends the
        // default.
        if (authType == 30) {
            param.add(new BasicNameValuePair("cid", "androidnonapp"));
        } else {
            param.add(new BasicNameValuePair("cid", "android"));
        }

        param.add(new BasicNameValuePair("check", check));
        param.add(new BasicNameValuePair("envID", envID));
        param.add(new BasicNameValuePair("mode", mode));
        param.add(new BasicNameValuePair("version", version));

        BufferedReader reader = null;
        try {
            // Token login (type 3) posts to a separate user-ID endpoint. All other types post
            // email and password to GET_USER_ID_URI.
            if (ftype == 3) {
                client = getClient(GET_YAHOO_USER_ID_URI, SimpleHttpClient.RequestType.POST, param);
            } else {
                client = getClient(GET_USER_ID_URI, SimpleHttpClient.RequestType.POST, param);
            }
            reader = client.getResponseReader();

            // The response is line-oriented. Line one is a status that goes to checkStatus, line
            // two is a session ID, and line three is the user ID.
            String statusCode = reader.readLine();
            checkStatus(statusCode);

            // The session ID is read only to advance past it. It is logged masked and then
            // discarded.
            String sessionID = reader.readLine();
            if (mVerbose) {
                Log.d(LOG_TAG, "sessionid=" + (sessionID != null ? "***" : null));
            }
            userId = reader.readLine();
            if (mVerbose) {
                Log.d(LOG_TAG, "userid=" + userId);
            }

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());

        } catch (IOException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
            if (client != null) {
                client.close();
            }
        }
        return userId;
    }

    /**
     * Returns the registrationid field from a JSON object on the first response line. A missing
     * line, malformed JSON or a missing key falls to the general catch and becomes -4000.
     */
    public String registerhubConnect(final String handle, final String registration_id,
            final String userId) throws EBIHttpException {

        if (mVerbose) {
            Log.d(LOG_TAG, "registerhubConnect: handle=" + handle + ",registration_id="
                    + registration_id + ",userid=" + userId);
        }

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("serviceId", "EBJ_ECJP"));
        param.add(new BasicNameValuePair("platform", "GCM"));
        param.add(new BasicNameValuePair("handle", handle));
        param.add(new BasicNameValuePair("registrationid", registration_id));
        param.add(new BasicNameValuePair("userid", userId));

        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        // Unlike useridConnect, this request is built directly with SimpleHttpClient so that it
        // can carry this header, and it logs according to Build.VERBOSE_NET.
        String zumoApplication = Build.getZumoApplication();
        headers.add(new BasicNameValuePair("X-ZUMO-APPLICATION", zumoApplication));

        SimpleHttpClient client = null;
        BufferedReader reader = null;
        try {
            client =
                new SimpleHttpClient(REGISTERHUB_URI, SimpleHttpClient.RequestType.POST, param,
                    headers, Build.VERBOSE_NET);

            reader = client.getResponseReader();

            String line = reader.readLine();
            final JSONObject json = new JSONObject(line);

            return json.getString("registrationid");

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());

        } catch (IOException ioe) {

            if (mVerbose) {
                Log.e(LOG_TAG, ioe.getMessage());
            }
            throw new EBIHttpException(-4000, ioe.getMessage());
        } catch (Exception e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Always returns null on success. The Void type carries no value, and failures surface only as
     * EBIHttpException.
     */
    public Void receivenotificationConnect(final String registration_id, final String pushid,
            final String userId, final String status) throws EBIHttpException {

        if (mVerbose) {
            Log.d(LOG_TAG, "receivenotificationConnect: registration_id=" + registration_id
                    + ",pushid=" + pushid + ",userid=" + userId + ", status=" + status);
        }

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("registrationid", registration_id));
        param.add(new BasicNameValuePair("pushid", pushid));
        param.add(new BasicNameValuePair("userid", userId));
        param.add(new BasicNameValuePair("status", status));

        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        String zumoApplication = Build.getZumoApplication();
        headers.add(new BasicNameValuePair("X-ZUMO-APPLICATION", zumoApplication));

        SimpleHttpClient client = null;
        BufferedReader reader = null;
        try {

            client =
                new SimpleHttpClient(RECEIVENOTIFICATION_URI, SimpleHttpClient.RequestType.POST,
                    param, headers, Build.VERBOSE_NET);

            reader = client.getResponseReader();

            String line = reader.readLine();
            final JSONObject json = new JSONObject(line);
            String result = json.getString("result");
            // A result other than OK, compared without case, is only logged when verbose. The
            // method still returns normally, so callers cannot tell it apart from success.
            if (!result.equalsIgnoreCase("OK")) {
                if (mVerbose) {
                    Log.e(LOG_TAG, result);
                }
            }

        } catch (HttpResponseException e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());

        } catch (IOException ioe) {

            if (mVerbose) {
                Log.e(LOG_TAG, ioe.getMessage());
            }
            throw new EBIHttpException(-4000, ioe.getMessage());
        } catch (Exception e) {
            if (mVerbose) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
            if (client != null) {
                client.close();
            }
        }
        return null;
    }

    /**
     * Holds the currently running registration task. onPostExecute clears it on the main thread.
     */
    private AsyncTask<Void, Void, Void> mSendRegistrationTask;

    public void forceDeviceRegistration() {
        // An AsyncTask instance can be executed only once, so a new one is created on each call.
        mSendRegistrationTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Build.VERBOSE) {
                    Log.i(LOG_TAG, "forceDeviceRegistration -> doInBackground");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (Build.VERBOSE) {
                    Log.i(LOG_TAG, "forceDeviceRegistration -> onPostExecute");
                }
                mSendRegistrationTask = null;
            }
        };

        mSendRegistrationTask.execute(null, null, null);
    }

}
