/*
 * Builds the campaign screens' alert dialogs, picking the layout and button actions from a type
 * code set by one of the constructors. onCreateDialog dispatches on mType to a private builder.
 * Several builders share createAppFinishDialog, whose OK button returns RESULT_OK to the host
 * activity and finishes it, or createUserErrorDialog, whose OK button only dismisses. The type,
 * jump URL, error code, error message and reader result code go into the saved-state Bundle and
 * are read back in onCreate, so a dialog recreated through the no-argument constructor shows the
 * same content.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.shop.UrlManager;

public class CampaignDialog extends DialogFragment {
	// 利用済みだった場合
	public static final int TYPE_USED_COUPON = 0;
	// オフライン時
	public static final int TYPE_OFFLINE = 1;
	// 終了ボタンを押した時
	public static final int TYPE_CLOSE = 2;
	// 本登録前のユーザーの場合
	public static final int TYPE_BEFORE_REGIST_USER = 3;
	// 未ログインユーザー時
	public static final int TYPE_NOT_USER = 4;
	// 未ログインユーザー時
	public static final int TYPE_EMPTY_MAILADDRESS = 5;
	// 未ログインユーザー時
	public static final int TYPE_EMPTY_PASSWORD = 6;
	// 未ログインユーザー時
	public static final int TYPE_WRONG_MAILADDRESS = 7;
	// キャンペーンを取得できなかった場合
	public static final int TYPE_NO_CAMPAIGN = 8;
	// クーポンを取得できなかった場合
	public static final int TYPE_NO_COUPON = 9;
	// リーダー起動時
	public static final int TYPE_START_READER = 10;
	// その他のエラー
	public static final int TYPE_USER_OTHER_ERROR = 11;

	// ダイアログの種類
	private int mType = -1;
	// 親アクティビティ
	private Activity mActivity = null;
	// クーポンの遷移先URL
	private String mJumpUrl = null;
	// エラーコード
	private String mErrorCode = null;
	// エラーメッセージ
	private String mErrorMessage = null;
	/**
	 * Result code of the reader launch, read only by the TYPE_START_READER dialog; it stays -1 for
	 * every other constructor.
	 */
	private int mResultCode = -1;

	/**
	 * 画面の再生成時に復元する場合
	 */
	public CampaignDialog() {
	}

	/**
	 * 遷移先URLを必要としない場合
	 *
	 * @param type
	 * @param activity
	 */
	public CampaignDialog(int type, Activity activity) {
		// mJumpUrl stays null here, so this form suits every type except TYPE_USED_COUPON and
		// TYPE_BEFORE_REGIST_USER, whose buttons pass mJumpUrl to UrlManager.jumpToUrl.
		mType = type;
		mActivity = activity;
	}

	/**
	 * 遷移先URLを必要とする場合
	 *
	 * @param type
	 * @param activity
	 * @param jumpUrl
	 */
	public CampaignDialog(int type, Activity activity, String jumpUrl) {
		// Needed for TYPE_USED_COUPON and TYPE_BEFORE_REGIST_USER, the two builders whose button
		// handlers read mJumpUrl.
		mType = type;
		mActivity = activity;
		mJumpUrl = jumpUrl;
	}

	/**
	 * リーダー起動結果を表示する場合
	 * @param activity
	 * @param resultCode
	 */
	public CampaignDialog(Activity activity, int resultCode) {
		// The type is fixed here, so the caller supplies only the result code, which
		// createStartReaderDialog maps to a label.
		mType = TYPE_START_READER;
		mActivity = activity;
		mResultCode = resultCode;
	}

	/**
	 * その他のエラーの場合
	 * @param activity
	 * @param errorCode
	 * @param errorMessage
	 */
	public CampaignDialog(Activity activity, String errorCode, String errorMessage) {
		// The type is fixed to TYPE_USER_OTHER_ERROR, and createDefaultErrorDialog formats both
		// strings into the message.
		mType = TYPE_USER_OTHER_ERROR;
		mActivity = activity;
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is fetched from the fragment rather than kept from a constructor. After
		// recreation the framework calls the no-argument constructor, and every builder and button
		// handler reads mActivity.
		mActivity = getActivity();
		// Null on first creation, when the constructor values stand. On recreation, the keys
		// written in onSaveInstanceState restore them, so the key strings in both methods must
		// match.
		if (savedInstanceState != null) {
			mType = savedInstanceState.getInt("type");
			mJumpUrl = savedInstanceState.getString("jumpUrl");
			mErrorCode = savedInstanceState.getString("errorCode");
			mErrorMessage = savedInstanceState.getString("errorMessage");
			mResultCode = savedInstanceState.getInt("resultCode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every field a builder reads is saved except mActivity, which onCreate fetches again.
		outState.putInt("type", mType);
		outState.putString("jumpUrl", mJumpUrl);
		outState.putString("errorCode", mErrorCode);
		outState.putString("errorMessage", mErrorMessage);
		outState.putInt("resultCode", mResultCode);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		// An mType outside 0 to 11, such as the initial -1 when the no-argument constructor ran
		// without saved state, leaves dialog null.
		switch (mType) {
		// クーポン取得済の場合
		case TYPE_USED_COUPON:
			dialog = createUsedCouponDialog();
			break;
		// オフラインの場合
		case TYPE_OFFLINE:
			dialog = createOfflineDialog();
			break;
		// 終了ボタンを押した場合
		case TYPE_CLOSE:
			dialog = createCloseDialog();
			break;
		// 本登録前のユーザーの場合
		case TYPE_BEFORE_REGIST_USER:
			dialog = createBeforeRegistUserDialog();
			break;
		// 未ログインユーザーの場合
		case TYPE_NOT_USER:
			dialog = createNotUserDialog();
			break;
			// 未ログインユーザーの場合
		case TYPE_EMPTY_MAILADDRESS:
			dialog = createEmptyMailaddress();
			break;
			// 未ログインユーザーの場合
		case TYPE_EMPTY_PASSWORD:
			dialog = createEmptyPassword();
			break;
			// 未ログインユーザーの場合
		case TYPE_WRONG_MAILADDRESS:
			dialog = createWrongMailaddress();
			break;
		// キャンペーン情報を取得できなかった場合
		case TYPE_NO_CAMPAIGN:
			dialog = createNoCampaignDialog();
			break;
		// クーポンを取得できなかった場合
		case TYPE_NO_COUPON:
			dialog = createNoCouponDialog();
			break;
		// リーダー起動時
		case TYPE_START_READER:
			dialog = createStartReaderDialog();
			break;
		// その他のエラー
		case TYPE_USER_OTHER_ERROR:
			dialog = createDefaultErrorDialog();
			break;
		}
		return dialog;
	}

	/**
	 * アプリ終了確認が必要なエラーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createAppFinishDialog(String msg) {
		// Shared by the offline, no-campaign and no-coupon types. OK ends the host activity with
		// RESULT_OK, so these cases close the campaign screen, not just the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_action_info)
				.setTitle(mActivity.getString(R.string.campaign_dlg_no_title))
				.setMessage(msg)
				.setPositiveButton(
						mActivity.getString(R.string.campaign_dlg_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.setResult(Activity.RESULT_OK);
								mActivity.finish();
							}
						});
		return builder.create();
	}

	/**
	 * ユーザーに対するエラーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createUserErrorDialog(String msg) {
		// Shared by the not-user, empty-mail, empty-password, wrong-mail and other-error types.
		// The empty OK listener means the button only dismisses and the activity stays open.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(
						mActivity.getString(R.string.campaign_dlg_title_error))
				.setMessage(msg)
				.setPositiveButton(
						mActivity.getString(R.string.campaign_dlg_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		return builder.create();
	}

	/**
	 * その他のエラーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createDefaultErrorDialog() {
		// mErrorCode fills the format's first argument and mErrorMessage its second.
		String msg = mActivity.getString(R.string.campaign_dlg_error_format, mErrorCode, mErrorMessage);
		return createUserErrorDialog(msg);
	}

	/**
	 * クーポンを利用済みの場合のダイアログ
	 *
	 * @return ダイアログ
	 */
	private Dialog createUsedCouponDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_action_info)
				.setTitle(mActivity.getString(R.string.campaign_dlg_no_title))
				.setMessage(
						mActivity
								.getString(R.string.campaign_dlg_used_coupon_message))
				.setPositiveButton(
						mActivity
								.getString(R.string.campaign_button_open_site),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Both buttons set the flag first, so whichever the user picks,
								// CampaignUtil.isCouponUsed returns true afterwards.
								CampaignUtil.setShowedUsedCouponDialog(mActivity);

								// 店頭で利用
								UrlManager.jumpToUrl(mActivity, mJumpUrl, false,
										"1000");
							}
						})
				.setNegativeButton(
						mActivity
								.getString(R.string.campaign_button_use_reader),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CampaignUtil.setShowedUsedCouponDialog(mActivity);

								// Same exit path as the reader button in CouponActivity: RESULT_OK
								// to the caller, then finish.
								mActivity.setResult(Activity.RESULT_OK);
								mActivity.finish();
							}
						});
		// setCancelable(false) on the fragment blocks dismissal by back press or an outside touch,
		// so the user must press one of the two buttons.
		setCancelable(false);
		return builder.create();
	}

	/**
	 * オフライン時のダイアログ
	 *
	 * @return ダイアログ
	 */
	private Dialog createOfflineDialog() {
		Dialog dialog = createAppFinishDialog(mActivity.getString(R.string.campaign_dlg_offline_message));
		// Not cancelable, so OK, which finishes the activity, is the only way out.
		setCancelable(false);
		return dialog;
	}

	/**
	 * 「終了」ボタン押下時のダイアログ
	 *
	 * @return ダイアログ
	 */
	private Dialog createCloseDialog() {
		// OK finishes the host with RESULT_OK, while Cancel's empty listener only dismisses.
		// Unlike the app-finish types, this dialog stays cancelable.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_action_info)
				.setTitle(mActivity.getString(R.string.campaign_dlg_no_title))
				.setMessage(
						mActivity.getString(R.string.campaign_dlg_close_message))
				.setPositiveButton(
						mActivity.getString(R.string.campaign_dlg_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mActivity.setResult(Activity.RESULT_OK);
								mActivity.finish();
							}
						})
				.setNegativeButton(
						mActivity.getString(R.string.campaign_dlg_button_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		return builder.create();
	}

	/**
	 * 本登録前のユーザーに対するエラーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createBeforeRegistUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_action_info)
				.setTitle(mActivity.getString(R.string.campaign_dlg_no_title))
				.setMessage(
						mActivity
								.getString(R.string.campaign_dlg_before_regist_user_message))
				.setPositiveButton(
						mActivity.getString(R.string.campaign_dlg_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens mJumpUrl but leaves the activity running, unlike the
								// app-finish dialogs.
								UrlManager.jumpToUrl(mActivity, mJumpUrl, false, "1000");
							}
						});
		return builder.create();
	}

	/**
	 * 未ログインユーザーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createNotUserDialog() {
		return createUserErrorDialog(mActivity.getString(R.string.campaign_dlg_not_user_message)); 
	}

	/**
	 * 未ログインユーザーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createEmptyMailaddress() {
		return createUserErrorDialog(mActivity.getString(R.string.campaign_dlg_empty_mailaddress));
	}

	/**
	 * 未ログインユーザーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createEmptyPassword() {
		return createUserErrorDialog(mActivity.getString(R.string.campaign_dlg_empty_password));
	}

	/**
	 * 未ログインユーザーの場合
	 *
	 * @return ダイアログ
	 */
	private Dialog createWrongMailaddress() {
		return createUserErrorDialog(mActivity.getString(R.string.campaign_dlg_wrong_mailaddress));
	}

	/**
	 * キャンペーンを取得できなかった場合のダイアログ
	 *
	 * @return ダイアログ
	 */
	private Dialog createNoCampaignDialog() {
		Dialog dialog = createAppFinishDialog(mActivity.getString(R.string.campaign_dlg_no_campaign));
		// Same non-cancelable, finish-on-OK pattern as the offline dialog.
		setCancelable(false);
		return dialog;
	}

	/**
	 * クーポンを取得できなかった場合のダイアログ
	 *
	 * @return ダイアログ
	 */
	private Dialog createNoCouponDialog() {
		Dialog dialog = createAppFinishDialog(mActivity.getString(R.string.campaign_dlg_no_coupon));
		// Same non-cancelable, finish-on-OK pattern as the offline dialog.
		setCancelable(false);
		return dialog;
	}

	private Dialog createStartReaderDialog() {
		// Only RESULT_OK (-1) and RESULT_CANCELED (0) get a named label. Any other code, such as
		// CampaignUtil.RESULT_CAMPAIGN_CANCELED (2), keeps "unknown".
		String title = "unknown";
		switch (mResultCode) {
		case Activity.RESULT_OK:
			title = "CHECK_OK";
			break;
		case Activity.RESULT_CANCELED:
			title = "RESULT_CANCELED";
			break;
		default:
			break;
		}

		// The label is substituted into campaign_dlg_start_reader, and the OK listener is empty,
		// so the button only dismisses.
		String msg = mActivity.getString(R.string.campaign_dlg_start_reader, title);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_action_info)
				.setTitle(mActivity.getString(R.string.campaign_dlg_no_title))
				.setMessage(msg)
				.setPositiveButton(
						mActivity.getString(R.string.campaign_dlg_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		return builder.create();
	}

}
