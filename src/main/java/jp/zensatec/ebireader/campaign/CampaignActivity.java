/*
 * Shows a bundled-ebook campaign page in a WebView and drives a two-step API check that can
 * replace that page or close the screen. On create, manufacturer (prefixed with "07"), model and
 * serial are each RC4-encrypted, Base64-encoded and joined with "^". That string is URL-encoded
 * and sent with the affiliate value as query parameters of the bundle URL. UrlTask, when executed,
 * fetches and decrypts a base-URL response into mUrlInfo, then chains CampaignTask on its store
 * API URL. CampaignTask either loads the returned campaign URL or shows a no-campaign dialog. Both
 * tasks share mProgressDialog, and the skip dialog on first resume can record a skip time and
 * finish.
 */
package jp.zensatec.ebireader.campaign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.util.AndroidInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.net.CampaignHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignActivity extends ActivityBase implements View.OnClickListener {
	private static final String LOG_TAG = "CampaignActivity";

	/** This key identify campaign match for bundle ebook **/
	public final static String INTENT_KEY_CAMPAIGN_ID = "CampaignId";
	
	public final static String GET_URL_API = Build.server("https://bundle.example/bundle");
   	public final static String GET_URL_API_DEV = Build.server("https://bundle.example/bundle");

	
	/**
	 * Joins the three Base64 parts of the device info; the standard Base64 alphabet has no "^", so
	 * the parts can be split back apart unambiguously.
	 */
	private final static String SEPARATOR = "^";

	/**
	 * Matched in onActivityResult to decide whether this screen finishes with the returned result.
	 */
	private final static int REQUEST_CODE_LOGIN = 0;
	
	private UrlInfo mUrlInfo = null;
	private String mEnvID = null;
	private String mAffil = null;
	private String mCampaignID = null;
	private String mUrlApiUrl = null;
	/**
	 * Shared by both tasks: whichever task finishes or is cancelled dismisses it and sets it to
	 * null, so a later check finds nothing to dismiss.
	 */
	private ProgressDialog mProgressDialog = null;
	private UrlTask mUrlTask = null;
	private CampaignTask mCampaignTask = null;
	/**
	 * Keeps the skip dialog to the first onResume of this instance; it is not saved to the bundle,
	 * so a recreated activity shows the dialog again.
	 */
	private boolean alertShowed = false;
	/**
	 * Assigned each time showSkipAlert inflates its layout and read by that dialog's
	 * negative-button listener.
	 */
	private CheckBox skipCampaign;
	/*
	 * (non Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
      protected void onCreate(Bundle savedInstanseState){
      	super.onCreate(savedInstanseState);
      	setContentView(R.layout.campaign_activity_main);
      	WebView webView = (WebView) findViewById(R.id.campaignWebView);
      	
		mUrlInfo = new UrlInfo();
		mEnvID = Utils.getEnvID(this);
		
		mAffil = Utils.getAffil(this);
		
		//device info作成
		String di = getDeviceInfo();

        if (Build.TEST_MODE){}
      	
      	
      	String url = GET_URL_API;
      
      		try {
      			// Encoding is needed because Base64 output may contain "+", "/" and "=", and the
      			// separator "^" must also be escaped. For example, device info "QUI=^Q0Q=^RUY=" is
      			// sent as device_info=QUI%3D%5EQ0Q%3D%5ERUY%3D.
      			String encDi = URLEncoder.encode(di, "UTF-8");
      			String deviceInfo = "?" + "device_info" + "=" + encDi;
      			String affilParam = "&" + "affil_param" + "=" + mAffil;
      			url += deviceInfo + affilParam;
        	
      			WebSettings ws = webView.getSettings();
      			ws.setJavaScriptEnabled(true);
      			ws.setDomStorageEnabled(true);
      		
      		
      			// Only the HTTP auth callback is overridden: any basic-auth challenge is cancelled
      			// instead of prompting, so such a page fails to load.
      			webView.setWebViewClient(new WebViewClient() {

      	            @Override
      	            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      	            	handler.cancel();
      	            }

      	        });
      			webView.loadUrl(url);

        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
      		}
      	
      	// Wired outside the try, so the close button works even if building the URL fails.
      	Button closeButton = (Button)findViewById(R.id.campaign_header_close);
      	closeButton.setOnClickListener(this);
      }
    
      /**
       * 要求されたデバイス情報を取得する
       * @return String
       */
      private String getDeviceInfo() {

	// Stays null if any step below throws, and null is what the caller then encodes.
	String device_info = null;

	try {

	    String man = "07" + AndroidInfo.getManufacturer();
	    String modelNo = AndroidInfo.getModel();
	    String serialNo = android.os.Build.SERIAL;

	    // getBytes() uses the platform default charset, so the server must decode with the same
	    // charset.
	    byte[] manBytes = man.getBytes();
	    byte[] modelBytes = modelNo.getBytes();
	    byte[] serialBytes = serialNo.getBytes();

	    // Each field is encrypted separately rather than as one joined string, so each
	    // "^"-separated part decodes on its own.
	    byte[] manEnc = CampaignUtil.encryptWithRC4(manBytes);
	    byte[] modelEnc = CampaignUtil.encryptWithRC4(modelBytes);
	    byte[] serialEnc = CampaignUtil.encryptWithRC4(serialBytes);

	    device_info = Base64.encodeBytes(manEnc) + SEPARATOR
		    + Base64.encodeBytes(modelEnc) + SEPARATOR
		    + Base64.encodeBytes(serialEnc);

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return device_info;
      }
    @Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to the foreground, so the flag is what limits the dialog
		// to one showing.
		if(!alertShowed){
			showSkipAlert();
			alertShowed = true;
		}
	}
      
    @Override
    protected void onDestroy() {
    	// Only running tasks are cancelled; cancel(true) interrupts the background thread and
    	// routes the task to onCancelled, which dismisses the progress dialog.
    	if(mUrlTask != null && mUrlTask.getStatus() == AsyncTask.Status.RUNNING) {
			mUrlTask.cancel(true);
		}
		
		if(mCampaignTask != null && mCampaignTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCampaignTask.cancel(true);
		}
    	
    	super.onDestroy();
    }
    
    public void onClick(View v) {
    	int viewId = v.getId();
		switch (viewId) {
		case R.id.campaign_header_close:
		    // The dialog type doubles as its fragment tag, here "2".
		    int type = 2;
		    String fragTag = String.valueOf(type);
			CampaignDialog campaignDialog = new CampaignDialog(type, this);
			campaignDialog.show(getFragmentManager(), fragTag);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode) {
		case CampaignActivity.REQUEST_CODE_LOGIN:
			// A cancelled login leaves this screen open. Result 2 is passed up as RESULT_CANCELED,
			// and any other result code is forwarded unchanged before finishing.
			if(resultCode != RESULT_CANCELED) {
				if(resultCode == 2) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(resultCode);
				}
				finish();
			}
			break;
		default:
			break;
		}
	}
	
    private void showSkipAlert() {
    	// The themed context is used for both the inflated checkbox layout and the dialog builder,
    	// so both share R.style.dialog.
    	ContextThemeWrapper ctx = new ContextThemeWrapper(CampaignActivity.this, R.style.dialog);
    	View checkSkipView = LayoutInflater.from(ctx).inflate(R.layout.campaign_checkskip, null);
    	skipCampaign = (CheckBox) checkSkipView.findViewById(R.id.skip);
    	 
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // The positive button has no listener and only dismisses. The negative button saves
            // the skip time only when the box is ticked, and finishes the activity either way.
            builder.setIcon(R.drawable.ic_action_info).setTitle(R.string.campaign_ebook_coupon)
                    .setMessage(R.string.campaign_launch).setView(checkSkipView)
                    .setPositiveButton(R.string.campaign_continue, null)
                    .setNegativeButton(R.string.campaign_skip,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(skipCampaign != null && skipCampaign.isChecked()){
                                    	long currMillis = System.currentTimeMillis();
                                    	// Stored in whole seconds: 12345678 ms becomes 12345.
                                    	long seconds = currMillis / 1000L;
                                    
                                        CampaignUtil.setSkipCouponTime(CampaignActivity.this, seconds);
                                    }
                                    CampaignActivity.this.finish();
                                }
                            });
            // Any failure while building or showing the dialog is swallowed, leaving the campaign
            // page shown without it.
            builder.show();
        } catch (Exception e) {
        }
    }
	
	/**
	 * base URL取得APIをコールし、キャンペーンチェックへ進む
	 */
	class UrlTask extends AsyncTask<String, String, String> {
		private Activity mActivity = null;
		
		public UrlTask(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			//Progress開始
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the encoded device-info string; the endpoint comes from mUrlApiUrl.
			String di = params[0];
			String response = getApiUrl(mActivity, mUrlApiUrl, mAffil, di);
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String response) {
			try {
				// getApiUrl returns null on any request failure, which ends the screen with
				// RESULT_CANCELED.
				if(response != null) {
					
					//すでに使用済みの場合は、ここで処理終了
					if(CampaignUtil.isCouponUsed(mActivity)) {
						mActivity.setResult(RESULT_OK);
						mActivity.finish();

						return;
					}
					
					//レスポンスをパース
					parseApiUrlResponse(response, mUrlInfo, mAffil);
					
					//次の処理開始
					mCampaignTask = new CampaignTask(mActivity);
					mCampaignTask.execute(mUrlInfo.getStoreApi());
				} else {
					//Activity finish
					mActivity.setResult(RESULT_CANCELED);
					mActivity.finish();
				}
			} catch(Exception e) {
				if(Build.VERBOSE) {
					e.printStackTrace();
				}
				
				//Activity finish
				mActivity.setResult(RESULT_CANCELED);
				mActivity.finish();
			} finally {
				// The dismiss is wrapped because the activity may already be finishing when this
				// runs.
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
					} catch(Exception e) {
						if(Build.VERBOSE) {
							e.printStackTrace();
						}
					}
					mProgressDialog = null;
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
				} catch(Exception e) {
					if(Build.VERBOSE) {
						e.printStackTrace();
					}
				}
				mProgressDialog = null;
			}
		}
		
	}
	
	private class CampaignTask extends AsyncTask<String, String, String> {
		private Activity mActivity = null;
		
		public CampaignTask(Activity activity) {
			mActivity = activity;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The store API URL taken from mUrlInfo after UrlTask parsed the base-URL response.
			String storeApiUrl = params[0];
			
			return CampaignActivity.getCampaignInfo(mActivity,
					storeApiUrl, mEnvID, mAffil);
		}
		
		@Override
		protected void onPostExecute(String response) {
			try {
				if(response != null) {
					if(Build.VERBOSE) {
						Log.d(LOG_TAG, "[Campaign API]Response:" + response);
					}
					
					//レスポンスをパース
					String[] result = CampaignActivity.parseCampaignInfo(response);
					
					mCampaignID = result[0];
					
					WebView webView = (WebView) mActivity.findViewById(R.id.campaignWebView);
					// Replaces the page loaded in onCreate with the campaign page.
					webView.loadUrl(result[1]);

				} else {
					//Activity finish
					mActivity.setResult(RESULT_CANCELED);
					mActivity.finish();
				}
			} catch(NoCampaignException e) {

				CampaignDialog campaignDialog = new CampaignDialog(8, mActivity);
				campaignDialog.show(getFragmentManager(), String.valueOf(8));
				
			}catch(Exception e) {
				if(Build.VERBOSE) {
					e.printStackTrace();
				}
				
				//Activity finish
				mActivity.setResult(RESULT_CANCELED);
				mActivity.finish();
			} finally {
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
			
		}
		
		@Override
		protected void onCancelled() {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
	
	/**
	 * もう広告するキャンペーン情報が無いので、カスタムな例外をthrowする
	 */
	public static class NoCampaignException extends Exception {
		/**
		 * Exception is Serializable, so a fixed version ID is declared.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * base URL取得APIをコールする
	 * @param context
	 * @param apiUrl
	 * @param affilParam
	 * @param di
	 * @return
	 */
	public static String getApiUrl(
			Context context, String apiUrl, String affilParam, String di) {
		
		// Returns null on any exception, which callers treat as a failed request.
		String resp = null;
		
		try {
			CampaignHttpClient client = new CampaignHttpClient(context,
					Build.VERBOSE_NET);
			
			resp = client.getApiURL(apiUrl, affilParam, di);
		} catch(Exception e) {
			if(Build.VERBOSE) {
				e.printStackTrace();
			}
		}
		
		return resp;
	}
	
	/**
	 * Status keys are read by parseCampaignInfo; storeapi, shop and jump are read from the
	 * base-URL response.
	 */
	private final static String RESPONSE_KEY_STATUS = "status";
	private final static String RESPONSE_KEY_STATUS_CODE = "statusCode";
	private final static String RESPONSE_KEY_STATUS_NAME = "statusName";
	private final static String RESPONSE_KEY_RESULT_SET = "ResultSet";
	private final static String RESPONSE_KEY_STORE_API = "storeapi";
	private final static String RESPONSE_KEY_SHOP = "shop";
	private final static String RESPONSE_KEY_JUMP = "jump";
	
	private final static String RESPONSE_KEY_ID = "id";
	private final static String RESPONSE_KEY_URL = "url";

	/**
	 * Read as an array in the base-URL response but as an object in the campaign response.
	 */
	private final static String RESPONSE_KEY_RESULT = "ResultSet";
	
	/**
	 * APIのResponseをパースする
	 * @param response
	 * @param info
	 * @param affil
	 * @throws Exception
	 */
	public static void parseApiUrlResponse(String response, UrlInfo info, String affil)
		throws Exception {
		
		//decrypt
		byte[] b64Encoded = Base64.decode(response);
			
		// The response is Base64 of RC4 ciphertext, mirroring how getDeviceInfo builds the
		// request.
		String respJson = CampaignUtil.decryptWithRC4(b64Encoded);
		
		if(Build.VERBOSE) {
			Log.d(LOG_TAG, "[baseURL API]Response:" + respJson);
		}
		
		JSONObject jRoot = new JSONObject(respJson);
		
		// A missing key throws JSONException from getJSONArray, and an empty array throws "no url
		// info"; either ends the screen as cancelled.
		JSONArray jArray = jRoot.getJSONArray(RESPONSE_KEY_RESULT);
		if(jArray == null  || jArray.length() < 1) {
			throw new Exception("no url info");
		}
		
		// Only the first entry is used; any further entries are ignored.
		JSONObject jResult = jArray.getJSONObject(0);
		
		String storeApi = jResult.getString(RESPONSE_KEY_STORE_API);
		String shop = jResult.getString(RESPONSE_KEY_SHOP);
		String jump = jResult.getString(RESPONSE_KEY_JUMP);
		
		info.setUrl(storeApi, shop, jump, affil);
	}
	
	/**
	 * キャンペーンチェックAPIをコールする
	 * @param context
	 * @param apiUrlStore
	 * @param envID
	 * @param affil
	 * @return
	 */
    public static String getCampaignInfo(Context context, String apiUrlStore,
			String envID, String affil) {
		// Stays null if the client throws, which CampaignTask treats as failure.
		String response = null;
		
		try {
			CampaignHttpClient client = new CampaignHttpClient(context,
					Build.VERBOSE_NET);
			
			response = client.checkBundleCampaign(apiUrlStore, envID, affil);
		} catch(Exception e) {
			if(Build.VERBOSE) {
				e.printStackTrace();
			}
		}
		
		return response;
	}

    /**
	 * @param responseJson
	 * @return String[0]:ID, String[1]:URL
	 * @throws NoCampaignException
	 * @throws JSONException
	 */
	public static String[] parseCampaignInfo(String responseJson)
	    throws NoCampaignException, Exception {
	String[] result = new String[2];
	
	JSONObject jRoot = new JSONObject(responseJson);
	
	JSONObject jStatus = jRoot.getJSONObject(RESPONSE_KEY_STATUS);
	String statusCode = jStatus.getString(RESPONSE_KEY_STATUS_CODE);
	String statusName = jStatus.getString(RESPONSE_KEY_STATUS_NAME);
	
	if(Build.VERBOSE) {
		Log.d(LOG_TAG, "[Campaign API]statusCode:" + statusCode);
	}
	
	// "1005" means no campaign. Any code other than "0000" throws a generic exception: for example
	// "0001" with name "ERR" gives the message "status status:0001\nstatus name:ERR".
	if("1005".equals(statusCode)) {
		throw new NoCampaignException();
	}
	
	if(!"0000".equals(statusCode)) {
		
		throw new Exception("status status:" + statusCode
				+ "\nstatus name:" + statusName);
	}
	
	JSONObject jResult = jRoot.getJSONObject(RESPONSE_KEY_RESULT);
	// getString returns the text "null" for a JSON null, so the isNull check below is what turns
	// those values into NoCampaignException.
	result[0] = jResult.getString(RESPONSE_KEY_ID);
	result[1] = jResult.getString(RESPONSE_KEY_URL);
	
	boolean isNull = jResult.isNull(RESPONSE_KEY_ID)
			|| jResult.isNull(RESPONSE_KEY_URL);
		
	if(isNull) {
		throw new NoCampaignException();
	}
	
	return result;
}

}
