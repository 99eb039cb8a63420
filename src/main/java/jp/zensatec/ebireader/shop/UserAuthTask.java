/*
 * Checks an account and secret against the store login endpoint off the main thread and reports
 * the outcome to ShopActivity. doInBackground posts a JSON body to the URL from
 * UrlManager.getUserAuthUrl. On HTTP 200 it copies the client's cookies into the WebView
 * CookieManager and decodes the reply, which counts as success when it carries a non-empty userId.
 * onPostExecute then calls loadStartPage on success or onLoginFailed otherwise.
 */
package jp.zensatec.ebireader.shop;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.net.EBIHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthTask extends AsyncTask<Void,Void,Boolean>{
	private static final String LOG_TAG = "UserAuthTask";

	private String account;
	private String secret;
	/**
	 * Receives the result callback in onPostExecute.
	 */
	private ShopActivity shopActivity;

	public UserAuthTask(ShopActivity shopActivity, String account, String secret)
	{
		this.shopActivity = shopActivity;
		this.account = account;
		this.secret = secret;
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		String url = UrlManager.getUserAuthUrl();
		return authenticate(url, account, secret);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (Build.VERBOSE) Log.d(LOG_TAG, "onPostExecute result = " + result);
		// authenticate returns only true or false, never null, so this unboxing cannot throw.
		if (result) {
			shopActivity.loadStartPage();
		} else {
			shopActivity.onLoginFailed();
		}
	}

	/**
	 * WebView で共有するため、取得した cookie を sync する。
	 */
	private void saveCookie(DefaultHttpClient client)
	{
		List<Cookie> cookies = client.getCookieStore().getCookies();
		CookieManager manager = CookieManager.getInstance();

		for(Cookie c: cookies) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "Cookie: " + c.toString());
			// Only name=value is passed on, so each cookie's path, expiry and secure flag are not
			// carried over to the WebView.
			String cookie = c.getName() + "=" + c.getValue();
			if (Build.VERBOSE) Log.d(LOG_TAG, "setCookie: domain=" + c.getDomain() + " " + cookie);

			manager.setCookie(c.getDomain(), cookie);
		}
		// sync flushes the stored cookies so the WebView sees them on its next load.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * ユーザID/PW の認証チェックを行う。
	 * @param url 認証 URL
	 * @param accountId ユーザ ID
	 * @param password パスワード
	 * @return 認証結果 true:成功/false:失敗
	 */
	private Boolean authenticate(String url, String accountId, String password) {
		Boolean result = false;
		String responseText = null;

		DefaultHttpClient client = new DefaultHttpClient();
		//DefaultHttpClient を使って POST のリクエストを作成する
		HttpPost request = new HttpPost(url);

		if (Build.VERBOSE) {
			EBIHttpClient.setProxy(client);
		}

		// name=valueでパラメータを設定する
		JSONObject json = new JSONObject();
		try {
			json.put("email", accountId);
			json.put("password", password);
			json.put("isHashed", "true");
			json.put("spoofing", 0);

			// リクエストにパラメータを設定する
			StringEntity entity = new StringEntity(json.toString());
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "auth url=" + url);
			}
			request.setEntity(entity);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-Type", "application/json");
			//DefaultHttpClient を使用してリクエストを送信する
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (Build.VERBOSE) Log.d(LOG_TAG, "HTTP response:" + status);
			// Only status 200 goes on to decoding; any other status returns false at once, and the
			// finally block still shuts the client down.
			if(status == HttpStatus.SC_OK){
				responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
				// Cookies are saved before the body is decoded, so they are kept even when
				// decoding reports failure.
				saveCookie(client);
				client.getConnectionManager().shutdown();
			}else{
				//通信エラー
				if (Build.VERBOSE) Log.d(LOG_TAG, "HTTP bad reply:" + status);
				return false;
			}

			result = decodeResponse(responseText);
		} catch (JSONException e) {
			if (Build.VERBOSE) e.printStackTrace();
		} catch (IOException e) {
			if (Build.VERBOSE) e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "Got isUser response : " + responseText);
		return result;
	}

	private Boolean decodeResponse(String responseText) 
	{
		Boolean result = false;
		try {
            // A null or non-JSON body throws here, and the outer catch returns false.
            JSONObject jsonRoot = new JSONObject(responseText);
            if (Build.VERBOSE) Log.d(LOG_TAG, "JSON: " + jsonRoot.toString());
			int status = 0;
            String message = "";
            // Scans ErrorList for the first non-zero Code: codes 0 then 5003 stop at 5003. A
            // missing key is caught here and leaves status at 0.
            try{
                if ("EbiCommon.ErrorResponseMessage".equals(jsonRoot.getString("Signature"))) {
                    JSONArray errList = jsonRoot.getJSONArray("ErrorList");
                    for (int i = 0; i < errList.length(); i++) {
                        JSONObject errJo = errList.getJSONObject(i);
                        if (Build.VERBOSE) Log.d(LOG_TAG, "ErrorList " + i + ": " + errJo.toString());
                        status = errJo.getInt("Code");
                        message = errJo.getString("Message");
                        if (status != 0) break;
                    }
                }
                if (Build.VERBOSE) Log.d(LOG_TAG, "Error status :" + status + ", Message: " + message);
            } catch (JSONException e){
            }
            if (status > 5000) {
				result = false;
			}
			try {
				// Success rests on a non-empty userId being present; a missing key throws
				// JSONException and leaves the result false.
				String userIdParam = jsonRoot.getString("userId");
				if (userIdParam != null && !userIdParam.equals("")) {
					result = true;
				}
			} catch (JSONException ex) {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "Unable to get User id.");
				}
			}
        } catch (JSONException e) {
        	//エラー
        	if (Build.VERBOSE) e.printStackTrace();
        }
        return result;
	}

}
