/*
 * Collects an email and password, sends them through UserTask to the store API's login call, and
 * on success chains straight into CouponTask, passing the returned string as a token along with an
 * encrypted device string. Both tasks share the activity's single progress dialog: UserTask shows
 * it and leaves it open when it hands off, and CouponTask dismisses it. If any returned coupon has
 * status 0, CouponActivity is opened for a result, and any non-cancelled result is relayed back to
 * this activity's caller; otherwise a dialog points to the shop site. Unexpected failures end the
 * activity with result code 2.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.Digest;
import com.telledex.androidlib.util.AndroidInfo;

import java.util.Locale;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.net.CampaignHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.util.Support;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase implements View.OnClickListener {

	/**
	 * Joins the three Base64 segments of the device string built in callGetCouponTask.
	 */
	private static final String SEPARATOR = "^";

	/**
	 * Request code for CouponActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_COUPON = 0;

	/**
	 * Marks both input fields so onDestroy can tell whether focus is on one of them; the ==
	 * comparison there works because setTag receives this same constant instance.
	 */
	private static final String TAG_EDIT = "edit";

	private UrlInfo  mUrlInfo = null;

	private String mEnvID = null;
	/**
	 * Campaign id from the launching intent, sent to CouponTask as its second parameter.
	 */
	private String mCampaignID = null;

	/**
	 * Shared by both tasks; whichever ends the login chain dismisses it and sets it to null.
	 */
	private ProgressDialog mProgressDialog = null;
	private UserTask       mUserTask = null;
	private CouponTask     mCouponTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_activity_login);

		Intent intent = getIntent();
		// Later code calls methods on mUrlInfo without a null check, so the launching intent must
		// carry it.
		mUrlInfo = (UrlInfo) intent.getSerializableExtra(UrlInfo.INTENT_KEY);
		mCampaignID = intent.getStringExtra("CampaignId");

		mEnvID = Utils.getEnvID(this);

		TextView registView = (TextView) findViewById(R.id.campaign_text_regist_user);
		SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.campaign_regist_user_link));
		// The whole link text is one clickable span, which opens dialog 3 with the user
		// registration URL.
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				new CampaignDialog(
						3,
						LoginActivity.this, mUrlInfo.getUserRegistSite())
						.show(getFragmentManager(), String.valueOf(3));
			}
		}, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		registView.setText(sb);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		registView.setMovementMethod(LinkMovementMethod.getInstance());

		EditText mailEdit = (EditText)findViewById(R.id.campaign_edit_login_mail);
		mailEdit.setTag(TAG_EDIT);
		EditText passEdit = (EditText)findViewById(R.id.campaign_edit_login_pass);
		passEdit.setTag(TAG_EDIT);

		String email = CampaignUtil.getLoginEmail(this);
		// Pre-fills the email that UserTask stored after an earlier successful login, and moves
		// focus to the password field.
		if (email != null && email.length() > 0) {
			mailEdit.setText(email);
			passEdit.requestFocus();
		}

		Button loginButton = (Button)findViewById(R.id.campaign_button_login_login);
		loginButton.setOnClickListener(this);

		Button closeButton = (Button)findViewById(R.id.campaign_header_close);
		closeButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {

		// cancel(true) makes the framework call onCancelled instead of onPostExecute, so a
		// finished task cannot open dialogs or a new activity after destruction.
		if (mUserTask != null && mUserTask.getStatus() == AsyncTask.Status.RUNNING) {
			mUserTask.cancel(true);
		}
		if (mCouponTask != null && mCouponTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCouponTask.cancel(true);
		}

		View view = getCurrentFocus();
		// Hides the soft keyboard only when one of the two tagged input fields has focus.
		if (view != null && view.getTag() == TAG_EDIT) {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.campaign_header_close:
				// 確認ダイアログを表示
				new CampaignDialog(2, this)
					.show(getFragmentManager(), String.valueOf(2));

				break;

			case R.id.campaign_button_login_login:
				// ユーザー情報取得中またはCoupon取得中の場合は無視
				if ((mUserTask != null && mUserTask.getStatus() == AsyncTask.Status.RUNNING) ||
					(mCouponTask != null && mCouponTask.getStatus() == AsyncTask.Status.RUNNING)) {
					return;
				}

				// 通信可能チェック
				if (!CampaignUtil.isConnected(this)) {
					new CampaignDialog(
							1, this)
                            .show(getFragmentManager(), String.valueOf(1));
					return;
				}

				String mail = ((EditText)findViewById(R.id.campaign_edit_login_mail)).getText().toString();
				String pass = ((EditText)findViewById(R.id.campaign_edit_login_pass)).getText().toString();

				// getText().toString() returns a string here, so in practice only emptiness is
				// checked; a value of spaces still passes.
				if (mail == null || mail.isEmpty()) {
					new CampaignDialog(
							5, this)
                            .show(getFragmentManager(), String.valueOf(5));
					return;
				} else if (pass == null || pass.isEmpty()) {
					new CampaignDialog(
							6, this)
							.show(getFragmentManager(), String.valueOf(6));
					return;
				}

				// ユーザー情報の送信
				callCheckUserTask(mail, pass);

				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_COUPON) {
			// A cancelled CouponActivity leaves the login screen open so the user can retry; any
			// other result is forwarded and this activity closes.
			if (resultCode != Activity.RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		}
	}

	/**
	 * Any exception while creating or starting the task ends the activity with result code 2.
	 */
	private void callCheckUserTask(String mail, String pass) {
		try {
			mUserTask = new UserTask(this);
			mUserTask.execute(
					mUrlInfo.getStoreApi(), mail, pass
			);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(2);
			finish();
		}
	}

	/**
	 * Builds the device string as three segments, manufacturer with prefix, model and serial, each
	 * passed through CampaignUtil.encryptWithRC4 and Base64-encoded, joined as "A^B^C".
	 */
	private void callGetCouponTask(String mail, String token ) {
		try {
			String dcm_version = "07" + AndroidInfo.getManufacturer(); //デバイスコード Android = 07
			String model = AndroidInfo.getModel();
			// This Build is android.os.Build; the app's own Build class is always written with its
			// full package name in this file.
			String serialno = Build.SERIAL; //デバイス固有情報
			byte[] encryptedDeviceBytes = CampaignUtil.encryptWithRC4(dcm_version.getBytes());
			byte[] encryptedModel = CampaignUtil.encryptWithRC4(model.getBytes());
			byte[] encryptedSerial = CampaignUtil.encryptWithRC4(serialno.getBytes());

			String device = Base64.encodeBytes(encryptedDeviceBytes) + SEPARATOR;
			device += Base64.encodeBytes(encryptedModel);
			device += SEPARATOR;
			device += Base64.encodeBytes(encryptedSerial);

			mCouponTask = new CouponTask(this);
			// The argument order must match the indices that CouponTask.doInBackground reads, 0
			// through 5.
			mCouponTask.execute(mUrlInfo.getStoreApi(), mCampaignID, mail, mEnvID, device, token);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(2);
			finish();
		}
	}


	/**
	 * Takes the parameters [API URL, mail, password] and returns the raw login response, which
	 * becomes the token passed to CouponTask.
	 */
	class UserTask extends AsyncTask<String, String, String> {

		private Activity mActivity = null;
		private EBIHttpException connectErr;
		private String mMailAddress;

		public UserTask(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// APIのURL
			String user_api_url = params[0];

			// userid connect用
			mMailAddress = params[1];
			String pass = params[2];



			try {
				int packageRelease = Support.getPackageRelease(Support.getPackageVersion(mActivity));
				String envID = Utils.getEnvID(mActivity);
				// The password is lowercased before SHA hashing, so "Abc" and "abc" produce the
				// same hash.
				String pwd = Digest.hash(pass.toLowerCase(Locale.US), "SHA");

				CampaignHttpClient http = new CampaignHttpClient(mActivity, jp.zensatec.ebireader.Build.VERBOSE_NET);
				return http.connect(user_api_url, "login", mMailAddress, pwd, envID, packageRelease);
			} catch (EBIHttpException e) {
				if (jp.zensatec.ebireader.Build.VERBOSE) e.printStackTrace();
				// Kept so onPostExecute can choose a dialog; other exceptions leave both this and
				// the result null.
				connectErr = e;
			} catch (Exception e) {
				if (jp.zensatec.ebireader.Build.VERBOSE) e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				if (jp.zensatec.ebireader.Build.VERBOSE) Log.d(LOG_TAG, "[connect]Response:" + result);

				// When the result and the error are both null, neither branch runs and only the
				// dialog dismissal below happens, with no message shown.
				if (result != null || connectErr != null) {
					if (connectErr != null) {
						// Codes 1004 and 1003 share dialog 4; any other code is shown with its
						// number and message under the fragment tag "11".
						if (connectErr.code == 1004 || connectErr.code == 1003) {
							new CampaignDialog(
									4, mActivity)
									.show(mActivity.getFragmentManager(), String.valueOf(4));
						} else {
							new CampaignDialog(
									mActivity,
									Integer.toString(connectErr.code), connectErr.getMessage())
									.show(mActivity.getFragmentManager(), String.valueOf(11));
						}
					}
					else if (result != null) {
						CampaignUtil.storeLoginEmail(mActivity, mMailAddress);
						// プログレスダイアログはクーポン取得完了まで表示したまま
						callGetCouponTask(mMailAddress, result);
						// Returning here skips the dismissal below, so the progress dialog stays
						// visible while CouponTask runs.
						return;
					}
				}
			} catch(Exception e) {
				// 予期しないエラー
				e.printStackTrace();
				mActivity.setResult(2);
				mActivity.finish();
				return;
			}

			// Reached on every UserTask outcome except the hand-off to CouponTask and the
			// unexpected-error path.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected void onCancelled() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * Takes the parameters [API URL, campaign id, mail, env id, device, token] and returns the raw
	 * JSON response.
	 */
	class CouponTask extends AsyncTask<String, String, String> {

		private static final String RESULT_RESPONSE = "Response";
		private static final String RESULT_CODE = "ResultCode";
		private static final String RESULT_SUCCESS = "Success";
		private static final String RESULT_FAILURE = "Failure";

		private static final String RESPONSE_KEY_RESULT_SET = "ResultSet";
		private static final String RESPONSE_KEY_ID = "id";
		private static final String RESPONSE_KEY_STATUS = "status";
		private static final String RESPONSE_KEY_PRICE = "price";
		private static final String RESPONSE_KEY_END_DATE = "valid_end_date";

		private Activity mActivity = null;
		private EBIHttpException connectErr;

		public CouponTask(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			// APIのURL
			String api_url = params[0];
			String campaign_id = params[1];
			String mailaddress = params[2];
			String env_id = params[3];
			String device = params[4];
			String userinfo = params[5];

			try {
				CampaignHttpClient http = new CampaignHttpClient(mActivity, jp.zensatec.ebireader.Build.VERBOSE_NET);
				return http.checkBundleCampaign(api_url, campaign_id, mailaddress, env_id, device, userinfo);

			} catch (EBIHttpException e) {
				if (jp.zensatec.ebireader.Build.VERBOSE) e.printStackTrace();
				connectErr = e;
			} catch (Exception e) {
				if (jp.zensatec.ebireader.Build.VERBOSE) e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A network error ends the activity with result code 2 without showing a dialog.
				if (connectErr != null) {
					// 通信エラー
					mActivity.setResult(2);
					mActivity.finish();
					return;
				}

				if (result == null) {
					// 不正なレスポンス
					new CampaignDialog(
							9, mActivity)
							.show(getFragmentManager(), String.valueOf(9));
					return;
				}

				if (jp.zensatec.ebireader.Build.VERBOSE) Log.d(LOG_TAG, "[Coupon API]Response:" + result);

				CouponInfo couponInfo = new CouponInfo();

				boolean validate = false;
				JSONObject json = null;

				json = new JSONObject(result);
				// getJSONArray throws when "ResultSet" is missing or is not an array; the catch
				// below then finishes with result code 2. An empty array shows dialog 9.
				JSONArray coupons = json.getJSONArray(RESPONSE_KEY_RESULT_SET);
				if (coupons == null || coupons.length() == 0) {
					// クーポン情報なし
					new CampaignDialog(
							9, mActivity)
							.show(getFragmentManager(), String.valueOf(9));
					return;
				}

				// Every coupon is recorded; validate becomes true if any status parses to 0, so
				// statuses "1" and "0" open the coupon list. A non-numeric status throws and ends
				// the activity with result code 2.
				for (int i = 0; i < coupons.length(); i++) {
					JSONObject coupon = coupons.getJSONObject(i);
					String couponId = coupon.getString(RESPONSE_KEY_ID);
					String price = coupon.getString(RESPONSE_KEY_PRICE);
					String status = coupon.getString(RESPONSE_KEY_STATUS);
					String endTime = coupon.getString(RESPONSE_KEY_END_DATE);

					// クーポン情報を保存
					couponInfo.addCoupon(couponId, price, status, endTime);

					// クーポンのステータスをチェック
					if (Integer.parseInt(status) == 0) {
						validate = true;
					}
				}

				if (!validate) {
					// ステータス0のクーポンがない場合

					// ストア画面に遷移を促すダイアログを表示
					new CampaignDialog(
							0,
							mActivity, mUrlInfo.getShopSite())
							.show(mActivity.getFragmentManager(), String.valueOf(0));
				} else {
					// クーポン一覧に遷移
					Intent intent = new Intent(LoginActivity.this, CouponActivity.class);
					intent.putExtra("CouponInfo", couponInfo);
					intent.putExtra(UrlInfo.INTENT_KEY, mUrlInfo);
					// The outcome returns through onActivityResult with REQUEST_CODE_COUPON.
					startActivityForResult(intent, REQUEST_CODE_COUPON);
				}

			} catch(Exception e) {
				// 予期しないエラー
				e.printStackTrace();
				mActivity.setResult(2);
				mActivity.finish();
			} finally {
				// The finally block dismisses the dialog on every path, including the early
				// returns above.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after onDestroy cancels the task.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
}
