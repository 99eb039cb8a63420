/*
 * Lets the user sign in to the reader's account service and sign out again, either with an account
 * name and password or through a login page shown in a full-screen WebView. Taps on the login,
 * web-login and logout buttons set mLoginType and start one AccountChecker, and mChecker keeps
 * this to a single run at a time. AccountChecker talks to the server off the main thread. It
 * stores login_type, account info, session ID and device name in SettingsMain, registers the
 * device, clears cached book data and, when account sync is on, resets folders and merges local
 * books with the server. Its result then drives updateUI and the completion or error dialogs.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.telledex.androidlib.crypt.Digest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBDLDownloader;
import jp.zensatec.ebireader.net.EBIAutographed;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.TrunkSyncFunc;
import jp.zensatec.ebireader.prefs.SettingsMain.AccInfo;
import jp.zensatec.ebireader.task.CheckEnvFunc;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;

/**
 * Screen state lives in mLoginType. onStart reloads it from the stored login_type, updateUI turns
 * it into enabled fields and visible buttons, and AccountChecker reads it to choose which request
 * to send.
 */
public class RegisterAccount extends ActivityBase implements View.OnClickListener {

	private static final int DIALOG_ID_WEB = 1;

	private ImageButton mButtonYahoo;
	private ViewGroup mYahooPane;
	private EditText mAccountName, mAccountPasswd;
	private Button mButtonLogin, mButtonLogout;
	private LinearLayout mFrame1, mFrame2, mFrame3;
	/**
	 * True when started with INTENT_FIRST_TIME. Success then shows a follow-up layout instead of
	 * closing, and a device-registration failure offers RegisterDevice.
	 */
	private boolean mFirstTime;

	public static final String INTENT_FIRST_TIME = "firstTime";

	/**
	 * Values stored under login_type in SettingsMain. LOGIN_TYPE_LOGOUT only marks a request: a
	 * completed logout stores LOGIN_TYPE_NONE.
	 */
	public static final int LOGIN_TYPE_NONE  = 0;
	public static final int LOGIN_TYPE_LOGOUT= -1;
	public static final int LOGIN_TYPE_BASIC = 1;
	public static final int LOGIN_TYPE_YAHOO = 3;

	private int mLoginType = LOGIN_TYPE_NONE;
	private WebView mWebView;
	/**
	 * Error dialog from a failed device registration; its dismiss listener clears it and onPause
	 * closes it.
	 */
	private AlertDialog alert;
	/**
	 * Set false when the login URL itself fails to load, so the web dialog is not shown over the
	 * error; each web-login tap resets it.
	 */
	private boolean mNetStatus = true;
	/**
	 * Device name sent to the server on login and saved back under my_device once registration
	 * succeeds.
	 */
	private String mDevName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFirstTime = getIntent().getBooleanExtra(INTENT_FIRST_TIME, false);

		setContentView(R.layout.prefs_register_account);

		mFrame1 = findViewById(R.id.frame1);
		mButtonLogin = findViewById(R.id.login);
		mButtonLogin.setOnClickListener(this);

		mYahooPane = findViewById(R.id.yahoo_pane);
		mButtonYahoo = findViewById(R.id.yahoo_login);
		mButtonYahoo.setOnClickListener(this);

		mFrame2 = findViewById(R.id.frame2);
		mFrame3 = findViewById(R.id.frame3);
		mButtonLogout = findViewById(R.id.logout);
		mButtonLogout.setOnClickListener(this);

		mAccountName = findViewById(R.id.pref_account_name);
		mAccountPasswd = findViewById(R.id.pref_account_passwd);

		mAccountName.setFilters(Utils.noLinebreakFilter);
		mAccountPasswd.setFilters(Utils.noLinebreakFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloaded on every start so the buttons match the last stored result, including one
		// written by AccountChecker.
		mLoginType = SettingsMain.get(this).getInt("login_type", LOGIN_TYPE_NONE);

		updateUI(mLoginType);

		try {
			// アカウントの登録済み?
			AccInfo acctInfo = SettingsMain.getAccountInfo(this);
			// Fills the form from the saved account. The password field gets one asterisk per
			// saved secret character, from 1 to 63; for example secretLen 5 gives "*****".
			// AccountChecker.onPreExecute compares the field with the same mask to tell an
			// unchanged password from a new one.
			if (acctInfo != null) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if (acctInfo.account != null && acctInfo.account.length()>0)
					((EditText)findViewById(R.id.pref_account_name)).setText(acctInfo.account);
				if (acctInfo.secret != null && acctInfo.secret.length()>0) {
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "pass_len=" + acctInfo.secretLen);
					
					if (acctInfo.secretLen > 0 && acctInfo.secretLen < 64) {
						String sixfour = "****************************************************************";
						String len = sixfour.substring(0, acctInfo.secretLen);
						((EditText)findViewById(R.id.pref_account_passwd)).setText(len);
					}
				}
				// Web logins have no typed password, so the saved nickname is shown and the
				// password field is emptied.
				if (mLoginType == LOGIN_TYPE_YAHOO) {
					((EditText)findViewById(R.id.pref_account_name)).setText(acctInfo.nickName);
					((EditText)findViewById(R.id.pref_account_passwd)).setText("");
				}
			}
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}

		// A missing my_device falls back to the platform device name, and a blank result falls
		// back further to a string resource.
		try {
			// デバイスの登録済み?
			mDevName = SettingsMain.get(this).getString("my_device", android.os.Build.DEVICE);
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}
		// デバイス名がブランクの時は初期値をセットする
		if (mDevName == null || mDevName.length() == 0) {
			mDevName = getString(R.string.default_dev_name);
		}
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "device name=" + mDevName);
	}

	@Override
    protected void onPause() {
		super.onPause();

		// Closes the device-error dialog when the screen leaves the foreground; a failing dismiss
		// is only logged.
		if (alert != null) {
			try {
				alert.dismiss();
			} catch (Exception e) {
				if (Build.VERBOSE)
					e.printStackTrace();
			}
		}
	}

	@Override
    protected void onStop() {
		super.onStop();

		// アカウントの登録無し
		AccInfo acctInfo = SettingsMain.getAccountInfo(this);
		// Runs on every stop. When no account name or secret is saved, the result becomes
		// RESULT_CANCELED so a caller can tell that no account was registered.
		if (acctInfo == null
		|| acctInfo.account == null || acctInfo.account.length() == 0
		|| acctInfo.secret == null || acctInfo.secret.length() == 0) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "Account NOT registered");
			setResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Frame weights differ by orientation, so the layout is recomputed with the current login
		// state.
		updateUI(mLoginType);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 1つ前のアクティビティに戻る
			this.finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		// Built through the Activity's managed dialogs for showDialog(DIALOG_ID_WEB). A spinner
		// appears at once, and the full-screen dialog holding the WebView shows only after a page
		// finishes loading. The WebViewClient then decides from the loaded URL whether to close
		// the dialog, finish the activity or start an account check.
		case DIALOG_ID_WEB: {

			// ローディングダイアログ表示
			final ProgressDialog progressDialog = new ProgressDialog(this);
			String str = getResources().getString(R.string.loading);
			progressDialog.setMessage(String.format(str));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.show();
			// WebView表示
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.snslogin);
			dialog.setCancelable(true);
			mWebView = (WebView)dialog.findViewById(R.id.snswebview);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "onPageStarted: " + url);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "onPageFinished: " + url);
					super.onPageFinished(view, url);
					// The spinner is dismissed on every finished page. Repeated dismiss calls and
					// any failure of show or dismiss end in the empty catch.
					try {
						progressDialog.dismiss();
						// nebdlスキームの時処理する
						if (url.startsWith("nebdl")) {
							// If the nebdl URL cannot be decoded, the dialog just closes and no
							// login starts.
							String decCode = null;
							try {
								decCode = EBDLDownloader.decodeNEBDL(Uri.parse(url));
							} catch (IOException e1) {
								dialog.dismiss();
								mWebView = null;
								return;
							}
							if (Build.VERBOSE)
								Log.d(LOG_TAG,"decodeNEBDL(url)[" + decCode + "]");
							// A null decoded value, or one matching neither prefix, falls through
							// and closes the dialog.
							if (decCode != null) {
								// reader_startの場合はダイアログを閉じる
								if (decCode.startsWith("action://reader_start/")) {
									dialog.dismiss();
									mWebView = null;

									// このアクティビティーを終了
									finish();
									return;
								}
								// Yahooアカウントによるログインの場合
								else if (decCode.startsWith("action://external_Ya/")) {
									// The token is the rest of the decoded string after its first
									// 31 characters. It is saved as sns_token before the login
									// request starts.
									String ebiToken = decCode.substring(31);
									if (Build.VERBOSE)
										Log.d(LOG_TAG, "ebiToken received");
									SettingsMain.edit(RegisterAccount.this).putString("sns_token", ebiToken).apply();
									dialog.dismiss();
									mWebView = null;

									// If another request is already running, the token is still
									// saved but no new check starts.
									if (mChecker == null) {
										// アカウント登録要求
										mLoginType = LOGIN_TYPE_YAHOO;
										mChecker = new AccountChecker();
										mChecker.execute();
									}
									return;
								}
							}
							dialog.dismiss();
							mWebView = null;
							return;
						}
						else if (!dialog.isShowing() && mNetStatus) {
							dialog.show();
						}

					} catch (Exception e) {
						// dismiss()やshow()が失敗している場合
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "onReceivedError: " + failingUrl);
					// Only errors on the login URL itself count; failures of other resources on
					// the page are just logged. The code -4000 is formatted into the HTTP status
					// message.
					if (failingUrl.startsWith(Build.getOauth2URL())) {
						String msg = String.format(getString(R.string.HTTP_status_error), -4000);
						CustomAlert.showError(RegisterAccount.this, msg, null);
						mNetStatus = false; // ネットワークエラー時のステータス保存
					}
				}
			});

			// JavaScript and DOM storage are on for the login page; file access and saving of form
			// data and passwords are off.
			WebSettings ws = mWebView.getSettings();
			ws.setCacheMode(WebSettings.LOAD_DEFAULT);
			ws.setAppCacheEnabled(true);
			ws.setBuiltInZoomControls(false);
			ws.setAllowFileAccess(false);
			ws.setJavaScriptEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setSupportMultipleWindows(true);
			ws.setSaveFormData(false);
			ws.setSavePassword(false);

			// Cookieを削除する
			CookieManager mCookieManager = CookieManager.getInstance();
			// Removing all cookies first makes the login page start without any earlier web
			// session.
			mCookieManager.removeAllCookie();

			// A device ID for the web login is made once and stored under sns_deviceid, and later
			// logins reuse it.
			String ebiDeviceId = SettingsMain.get(this).getString("sns_deviceid", null);
			if (ebiDeviceId == null) {
				// UUID生成
				String uuid = UUID.randomUUID().toString();
				// UUIDからハイフンを排除
				StringBuffer sb = new StringBuffer();
				// Keeps only uppercased hex digits, so the 36-character UUID text loses its four
				// hyphens and becomes 32 characters.
				for (int i = 0; i < uuid.length(); i++) {
					char c = Character.toUpperCase(uuid.charAt(i));
					boolean ret = Character.isDigit(c);
					if ( ret || ('A' <= c && c <= 'F') ) {
						sb.append(c);
					}
				}
				uuid = sb.toString();
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "uuid: " + sb.toString());

				// 現在日時を取得
				Date d = new Date();
				SimpleDateFormat sf1 = new SimpleDateFormat("ssMMyyyy", Locale.US);
				SimpleDateFormat sf2 = new SimpleDateFormat("HHddmm", Locale.US);
				if (!"original".equalsIgnoreCase("original")) {
					sf1.setTimeZone(TimeZone.getTimeZone("UTC"));
					sf2.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				// The timestamp pieces wrap the UUID: 8 characters of seconds, month and year in
				// front and 6 of hour, day and minute behind, 46 in all. Digest.HexBin then turns
				// that string into the stored ID.
				String str1 = sf1.format(d);
				String str2 = sf2.format(d);

				str = str1 + uuid + str2;
				str = Digest.HexBin(str);

				ebiDeviceId = str;
				SettingsMain.edit(this).putString("sns_deviceid", ebiDeviceId).apply();
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "create sns deviceid = " + ebiDeviceId);
			}

			// snsloginのURLを読み込む
			mWebView.loadUrl(Build.getOauth2URL() + "?authType=5&deviceId=" + ebiDeviceId + "&actionType=2");
			dlg = dialog;
			break;
		}
		default:
			break;
		}

		return dlg;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close) {
			finish();

		} else if (id == R.id.login) {
			// Both fields must be non-empty here; AccountChecker reads, lowercases and trims them
			// again itself.
			String acc = ((EditText)findViewById(R.id.pref_account_name)).getText().toString();
			String pwd = ((EditText)findViewById(R.id.pref_account_passwd)).getText().toString().toLowerCase(Locale.US);
			if (acc == null || acc.length() == 0
			|| pwd == null || pwd.length() == 0) {
				CustomAlert.showError(this, R.string.value_empty_alert, null);
				return;
			}
			FirebaseSupport.logEvent(this, "Setting_a", "login");
			// mChecker is non-null while a request runs, so a second tap during a request is
			// ignored.
			if (mChecker == null) {
				// アカウント登録要求
				mLoginType = LOGIN_TYPE_BASIC;
				mChecker = new AccountChecker();
				mChecker.execute();
			}

		} else if (id == R.id.logout) {
			// Logout is sent only when a basic or web login is in effect; from LOGIN_TYPE_NONE the
			// tap does nothing.
			if (mLoginType != LOGIN_TYPE_BASIC
			&&  mLoginType != LOGIN_TYPE_YAHOO) {
				return;
			}
			FirebaseSupport.logEvent(this, "Setting_a", "logout");
			// The shop-guided flag is cleared as soon as the logout request starts, whatever its
			// outcome.
			if (mChecker == null) {
				// ログアウト要求
				mLoginType = LOGIN_TYPE_LOGOUT;
				mChecker = new AccountChecker();
				mChecker.execute();

				// ショップ案内済みフラグをクリアする
				SettingsShop.edit(this).putBoolean("shop_guided", false).apply();
			}

		} else if (id == R.id.yahoo_login) {
			if (!"original".equalsIgnoreCase("original")) {
				return;
			}
			// Without a login URL the web login cannot start.
			if (Build.getOauth2URL() == null) {
				return;
			}

			FirebaseSupport.logEvent(this, "Setting_a", "ylogin");
			mNetStatus = true; // ネットワークエラー状態をリセット
			// The keyboard stays hidden while the web login is on screen.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			showDialog(DIALOG_ID_WEB);
		}
	}

	/**
	 * Subscribes this install to the messaging topic all. Only RegisterCompleteCallback calls it,
	 * and only when push is enabled.
	 */
	private void deviceRegistration() {
		if (mFirstLogin) {
			FirebaseMessaging.getInstance().subscribeToTopic("all");

		} else {
			FirebaseMessaging.getInstance().subscribeToTopic("all");
		}
	}

	private boolean mFirstLogin = false;

	/**
	 * Called from AccountChecker before the new account is saved, so acctInfo still shows the
	 * previous account: mFirstLogin becomes true only when none was stored. With an account
	 * already stored, the subscription to all is made when notifications are on and
	 * notification_setting_init reads false.
	 */
	private void setDeviceRegistrationFlag() {
		// ログイン済みかどうかでデバイス登録フラグを設定する
		AccInfo acctInfo = SettingsMain.getAccountInfo(this);
		if (acctInfo != null) {
			mFirstLogin = false;

			boolean notiSetting = SettingsNotification.get(getApplicationContext()).getBoolean("notification_setting", true);
			boolean notiSetOld = SettingsNotification.get(getApplicationContext()).getBoolean("notification_setting_init", false);
			if (notiSetting && !notiSetOld) {
				FirebaseMessaging.getInstance().subscribeToTopic("all");
				SettingsNotification.edit(getApplicationContext()).putBoolean("notification_setting_init", true);
			}

		} else {
			mFirstLogin = true;
		}
	}

	/**
	 * The three frames share one weight sum: 4 in portrait, 6 in landscape. Name, password and
	 * login stay usable for no login and basic login. A web login disables and clears them and
	 * hides the web-login pane. The logout button shows only for the basic and web login types.
	 */
	private void updateUI(int login_type) {
		int count;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 1行目、 2行目、３行目を４等分して表示
			count = 4;
		} else {
			// 1行目、 2行目、３行目を６等分して表示
			count = 6;
		}
		mFrame1.setWeightSum(count);
		mFrame2.setWeightSum(count);
		mFrame3.setWeightSum(count);

		switch (login_type) {
		case LOGIN_TYPE_NONE:
		case LOGIN_TYPE_LOGOUT:
		default:
			mAccountName.setEnabled(true);
			mAccountPasswd.setEnabled(true);
			mButtonLogin.setEnabled(true);
			mYahooPane.setVisibility(View.VISIBLE);
			mButtonYahoo.setEnabled(true);
			mButtonLogout.setVisibility(View.GONE);
			break;

		case LOGIN_TYPE_BASIC:
			mAccountName.setEnabled(true);
			mAccountPasswd.setEnabled(true);
			mButtonLogin.setEnabled(true);
			mYahooPane.setVisibility(View.VISIBLE);
			mButtonYahoo.setEnabled(true);
			mButtonLogout.setVisibility(View.VISIBLE);
			break;

		case LOGIN_TYPE_YAHOO:
			mAccountName.setEnabled(false);
			mAccountName.setText("");
			mAccountPasswd.setEnabled(false);
			mAccountPasswd.setText("");
			mButtonLogin.setEnabled(false);
			mYahooPane.setVisibility(View.GONE);
			mButtonYahoo.setEnabled(false);
			mButtonLogout.setVisibility(View.VISIBLE);
			break;
		}

		if (!"original".equalsIgnoreCase("original")) {
			mYahooPane.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps status codes from a failed device registration to message strings. AccountChecker hands
	 * it to handleError in place of EBIHttpClient.mTrunkConnectStatus once connectionPhase is 1.
	 */
	private static Map<Integer, Integer> mAcctRegistDeviceStatus;
	static {
		if (mAcctRegistDeviceStatus == null) {
			mAcctRegistDeviceStatus = new HashMap<>();
			mAcctRegistDeviceStatus.put(1,	 R.string.regist_device_status_0001);
			mAcctRegistDeviceStatus.put(1000,R.string.trunk_error_status_1000);
			mAcctRegistDeviceStatus.put(1001,R.string.trunk_error_status_1001);
			mAcctRegistDeviceStatus.put(1002,R.string.trunk_error_status_1002);
			mAcctRegistDeviceStatus.put(1003,R.string.acct_regist_device_status_1003);
			mAcctRegistDeviceStatus.put(1004,R.string.acct_regist_device_status_1004);
			mAcctRegistDeviceStatus.put(1005,R.string.acct_regist_device_status_1005);
			mAcctRegistDeviceStatus.put(1006,R.string.acct_regist_device_status_1006);
			mAcctRegistDeviceStatus.put(1007,R.string.acct_regist_device_status_1007);
			mAcctRegistDeviceStatus.put(2000,R.string.trunk_error_status_2000);
			mAcctRegistDeviceStatus.put(9999,R.string.trunk_error_status_9999);
		}
	}

	/**
	 * 登録完了時の後処理
	 *
	 */
	private class RegisterCompleteCallback implements CustomAlert.Callback {
		@Override
		public void onClick(boolean ok) {

			// Runs when the user closes the success message after a login or logout.
			if (BuildConfig.PUSH_ENABLE) {
				deviceRegistration();
			}

			// On a first-time setup the screen switches to a follow-up layout instead of closing.
			if (mFirstTime) {
				RegisterAccount.this.setContentView(R.layout.prefs_enjoy_ebi);
			} else {
				RegisterAccount.this.finish();
			}
		}
	}

	/**
	 * Holds the running AccountChecker. onPostExecute and onCancelled set it back to null so the
	 * next tap can start another.
	 */
	AsyncTaskBase<Void, Void, Integer> mChecker = null;

	/**
	 * Performs one login or logout request chosen by mLoginType. onPreExecute reads the form on
	 * the UI thread, doInBackground talks to the server and updates stored settings and the
	 * content provider, and onPostExecute shows the outcome. A result of 0 means success.
	 */
	private class AccountChecker extends AsyncTaskBase<Void, Void, Integer> {
		private final static String LOG_TAG = "AccountChecker";

		/**
		 * 0 while logging in or out, 1 once the account is saved and device registration has
		 * begun. It picks the status map that explains an error and the failure dialog that
		 * appears.
		 */
		private int connectionPhase = 0;
		/**
		 * True when the server reports the account sync status as OK. It enables the folder reset,
		 * the book sync and the book deletions on failure.
		 */
		boolean needAccountSync = false;
		String mAccount;
		String mPassword;
		int mPasswordLen;

		@Override
		protected void onPreExecute() {
			super.onPreExecute(RegisterAccount.this, R.string.in_connection, true);

			// A logout sends no typed values; doInBackground falls back to the saved account and
			// secret.
			if (mLoginType == LOGIN_TYPE_LOGOUT) {
				mAccount = null;
				mPassword= null;

			} else {
				// For a web login the name and password are fixed placeholders. After login the
				// name is replaced by the e-mail the server returns.
				if (mLoginType == LOGIN_TYPE_YAHOO) {
					mAccount = "Yahoo!JAPAN Account";
					mPassword= "****************";
				} else {
					mAccount =((EditText)findViewById(R.id.pref_account_name)).getText().toString();
					mPassword=((EditText)findViewById(R.id.pref_account_passwd)).getText().toString().toLowerCase(Locale.US);
				}
				AccInfo acctInfo = SettingsMain.getAccountInfo(RegisterAccount.this);
				mAccount = mAccount.trim();
				mPassword = mPassword.trim();
				// The length is taken before the mask check. When the unchanged mask is submitted,
				// its length equals the saved secretLen, so the stored length stays the same.
				mPasswordLen = mPassword.length();
				// If the field still holds the mask, for example eight asterisks for a saved
				// length of 8, mPassword becomes null and the saved secret is reused instead of
				// digesting the asterisks.
				if (acctInfo != null && acctInfo.secretLen > 0) {
					String sixfour = "****************************************************************";
					String len = sixfour.substring(0, acctInfo.secretLen);
					if (mPassword.equals(len)) {
						mPassword = null;
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 同期処理が停止中か調べる
			EBITrunkClient trunkClient = new EBITrunkClient(mContext);
			String status = trunkClient.getSynchronizeStatus("account");
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "checkStatus: " + status);
			if ("OK".equals(status)) {
				needAccountSync = true;
			}

			// アカウントの登録を行う
			String sesid = null;
			try {
				EBIHttpClient client = new EBIHttpClient(getApplication(), Build.VERBOSE_NET);
				String acc = mAccount;
				// A null name happens only on logout; then the saved account is used.
				if (acc == null) {
					AccInfo acctInfo = SettingsMain.getAccountInfo(mContext);
					acc = acctInfo.account;
				}
				String pwd = null;
				// The saved secret is the already digested value written by updateAccountInfo, so
				// it is sent as is. A new password goes through Digest.hash with SHA first.
				if (mPassword == null) {
					AccInfo acctInfo = SettingsMain.getAccountInfo(mContext);
					pwd = acctInfo.secret;
				} else {
					pwd = Digest.hash(mPassword, "SHA");
				}
				String envID = Utils.getEnvID(mContext);
				String appVer = Support.getPackageVersion(mContext);
				int appRel = Support.getPackageRelease(appVer);
				
				if (mLoginType == LOGIN_TYPE_LOGOUT) {
					// Settings are cleared only after trunkConnect returns. If it throws, the
					// stored login stays and the error path runs.
					sesid = client.trunkConnect("logout", acc, pwd, envID, appVer, appRel, mLoginType);
						
					SettingsMain.edit(RegisterAccount.this).putInt("login_type", LOGIN_TYPE_NONE).apply();
					SettingsMain.updateAccountInfo(mContext, null, null, 0, null);
					
				} else {
					// Login sends mAccount, which holds the trimmed typed name or the web
					// placeholder.
					sesid = client.trunkConnect("login", mAccount, pwd, envID, appVer, appRel, mLoginType);
					if (mLoginType == LOGIN_TYPE_YAHOO) {
						SettingsMain.edit(RegisterAccount.this).putInt("login_type", LOGIN_TYPE_YAHOO).apply();
						mAccount = client.mEmail;
					}
					else {
						SettingsMain.edit(RegisterAccount.this).putInt("login_type", LOGIN_TYPE_BASIC).apply();
					}

					// アカウントの登録に成功したら登録抑制フラグを再初期化しておく
					if (BuildConfig.PUSH_ENABLE) {
						// This runs before updateAccountInfo, so the flag reflects the account
						// stored before this login.
						setDeviceRegistrationFlag();
					}

					// Saves the digested secret with the typed length and the nickname from the
					// server, and then the session ID.
					SettingsMain.updateAccountInfo(mContext, mAccount, pwd, mPasswordLen, client.mNickname);
					SettingsMain.edit(RegisterAccount.this).putString("sessionID", sesid).apply();
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "account register ok.");

					// デバイスの登録
					connectionPhase = 1;
					if (BuildConfig.USE_NEW_ENV) {
						CheckEnvFunc.registerDevice(mContext, client, sesid, mDevName);
					} else {
						client.registDevice(sesid, mDevName);
					}
					// The device name is saved only after registration succeeds.
					SettingsMain.edit(RegisterAccount.this).putString("my_device", mDevName).apply();
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "device register ok");
					if (Build.VERBOSE) {
						Log.d(LOG_TAG, "Login Type Basic");
					}
				}

				// Both login and logout clear autograph data, book rows without a local file, and
				// cookies, because the account has changed.
				EBIAutographed.clearAutographed();
				removeAllCache();

				CookieManager mCookieManager = CookieManager.getInstance();
				mCookieManager.removeAllCookie();

				// Without account sync, the request ends here as a success.
				if (!needAccountSync)
					return 0;

				// フォルダ毎のtrunkCountを0にする
				ArrayList<ContentProviderOperation> operations = new ArrayList<>();
				// In one batch, folders 1, 2 and 5 get trunkCount 0 and every folder whose attrib
				// is not 1 is deleted. A failing batch is ignored and the request goes on.
				operations.add(ContentProviderOperation.newUpdate(
						EBookFolder.CONTENT_URI).withValue("trunkCount", 0)
						.withSelection("_id=1", null).build());
				operations.add(ContentProviderOperation.newUpdate(
						EBookFolder.CONTENT_URI).withValue("trunkCount", 0)
						.withSelection("_id=2", null).build());
				operations.add(ContentProviderOperation.newUpdate(
						EBookFolder.CONTENT_URI).withValue("trunkCount", 0)
						.withSelection("_id=5", null).build());
				// カスタムフォルダ(attrib <> 1)を削除する
				operations.add(ContentProviderOperation.newDelete(
						EBookFolder.CONTENT_URI).withSelection("attrib <> 1", null).build());
				try {
					getContentResolver().applyBatch("jp.zensatec.ebireader", operations);
					getContentResolver().notifyChange(EBookFolder.CONTENT_URI, null);
					getContentResolver().notifyChange(EBookBook.CONTENT_URI, null);
				} catch (Exception e) {
				}

				// After a logout, all book rows and local files are removed.
				if (mLoginType == LOGIN_TYPE_LOGOUT) {
					TrunkSyncFunc sync = new TrunkSyncFunc(RegisterAccount.this);
					getContentResolver().delete(EBookBook.CONTENT_URI, null, null);
					sync.cleanLocalFiles();

					return 0;
				}

				// 書籍の同期連携
				List<String>[] books = TrunkSyncFunc.getLocalBooks(mContext);
				if (books != null) {
					int bookCount = books[0].size();
					String bookIds = TextUtils.join("\t", books[0]);
					String statuses= TextUtils.join("\t", books[1]);
					String trunkIds = TextUtils.join("\t", books[2]);
					String flags= TextUtils.join("\t", books[3]);

					List<Map<String, String>> bookList = null;
					try {
						bookList = client.synchronizeIntegration(sesid, bookCount, bookIds, trunkIds, statuses, flags, null);
						TrunkSyncFunc.updateSyncTime(mContext, 0);
						TrunkSyncFunc.syncLocalBook(mContext, bookList);
						
					} catch (EBIHttpException e) {
						// Codes 1001 and 1002 trigger one reconnect and one retry. Any other code,
						// or a failed retry, ends the request with 0, so the login still counts as
						// done.
						if (e.code == 1001 || e.code == 1002) {
							// セッションを再接続してリトライ
							try {
								sesid = client.connect(true);
								bookList = client.synchronizeIntegration(sesid, bookCount, bookIds, trunkIds, statuses, flags, null);
								TrunkSyncFunc.updateSyncTime(mContext, 0);
								TrunkSyncFunc.syncLocalBook(mContext, bookList);
							} catch (EBIHttpException e1) {
								if (Build.VERBOSE)
									e.printStackTrace();
								return 0;
							}
							
						} else {
							if (Build.VERBOSE)
								e.printStackTrace();
							return 0;
						}
					}
				}

			} catch (EBIHttpException e) {
				if (Build.VERBOSE)
					Log.e(LOG_TAG, e.toString());
				// connectionPhase picks the message table: the login status codes before device
				// registration, mAcctRegistDeviceStatus after it.
				Map<Integer, Integer> keyValues = connectionPhase == 0
						? EBIHttpClient.mTrunkConnectStatus
						: mAcctRegistDeviceStatus;
				return handleError(e.code, keyValues);

			} catch (Exception e) {
				if (Build.VERBOSE)
					e.printStackTrace();
				// Any other exception is reported with the fixed code -9001 through the login
				// status table.
				return handleError(-9001, EBIHttpClient.mTrunkConnectStatus);
			}
			return 0;
		}

		@Override
		protected void onCancelled(Integer result) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "onCancelled: " + result);
			mChecker = null;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			if (Build.VERBOSE) Log.d(LOG_TAG, "onPostExecute: " + result);
			mChecker = null;
			// On failure the UI follows the stored login_type, which doInBackground may already
			// have changed. For example, a login whose device registration failed has already
			// stored its type, so the logout button shows.
			if (result != 0) {
				int login_type = SettingsMain.get(RegisterAccount.this).getInt("login_type", LOGIN_TYPE_NONE);
				updateUI(login_type);
			} else {
				updateUI(mLoginType);
				// A successful logout or web login leaves both fields empty.
				if (mLoginType == LOGIN_TYPE_LOGOUT) {
					mAccountName.setText("");
					mAccountPasswd.setText("");
				} else if (mLoginType == LOGIN_TYPE_YAHOO) {
					mAccountName.setText("");
					mAccountPasswd.setText("");
				}
			}
			if (result == 0) {
				if (mLoginType == LOGIN_TYPE_LOGOUT) {
					CustomAlert.showInfo(RegisterAccount.this, R.string.account_register_logout, new RegisterCompleteCallback());
				} else {
					CustomAlert.showInfo(RegisterAccount.this, R.string.account_register_complete, new RegisterCompleteCallback());
				}

			} else if (connectionPhase == 1) {
				// デバイスの登録に失敗した場合
				try {
					// The device-error message is formatted with the device name. On first-time
					// setup, OK opens RegisterDevice and closes this screen.
					String msg = String.format(mErrorMessage, mDevName);
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterAccount.this);
					builder.setIcon(R.drawable.ic_alert_warning)
							.setTitle(R.string.error)
							.setMessage(msg);
					if (mFirstTime) {
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(RegisterAccount.this, RegisterDevice.class);
								startActivity(intent);
								RegisterAccount.this.finish();

							}
						}).setNegativeButton(R.string.cancel, null);

					} else {
						// Outside first-time setup and with account sync on, downloaded books
						// matching the filter are deleted unless the test property
						// test.sync.nodelete is "1". If any rows went, the message instead tells
						// the user that books were deleted.
						int found = 0;
						if (needAccountSync) {
							if (!"1".equals(Build.getTestProperty("test.sync.nodelete"))) {
								found = getContentResolver().delete(EBookBook.CONTENT_URI,
										"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')", null);
							}
							if (found > 0)
								builder.setMessage(R.string.deleted_books);
						}

						builder.setPositiveButton(R.string.ok, null);
					}

					alert = builder.show();
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							alert = null;
						}
					});

				} catch (Exception e) {
					if (Build.VERBOSE) e.printStackTrace();
				}

			} else if ((needAccountSync ? TrunkSyncFunc.checkAndDeleteAllLocal(mContext) : 0) > 0) {
				// Reached for a failure before device registration. With sync on,
				// checkAndDeleteAllLocal runs first, and a positive count shows the old-books
				// notice instead of the error.
				CustomAlert.showInfo(mContext, R.string.delete_old_books, null);

			} else {
				// アカウントの登録に失敗した場合
				displayError();
			}
		}

		/**
		 * Deletes book rows whose fileURI is null or empty, then sets updateDate to 0 on every
		 * folder; a failing update is ignored.
		 */
		private void removeAllCache() {
			// アカウントが変更されたので、キャッシュファイルを削除する
			ContentResolver resolver = getContentResolver();
			int ret = resolver.delete(EBookBook.CONTENT_URI, "LENGTH(IFNULL(fileURI, '')) = 0", null);
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "account changed and delete all cached files: " + ret);

			// 更新日時をクリアする
			try {
				ContentValues values = new ContentValues();
				values.put("updateDate", 0);
				resolver.update(EBookFolder.CONTENT_URI, values, null, null);
			} catch (Exception e) {
			}
		}
	}
}
