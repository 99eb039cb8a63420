/*
 * Shows the coupons passed in the launching Intent and lets the user copy a code, open the shop
 * site, go on to the reader, or close. onCreate reads a CouponInfo and a UrlInfo from the extras.
 * It adds one framed row per coupon while summing prices and tracking the earliest end date, then
 * inserts the total above the rows and appends the expiration date and description below them. The
 * site, reader and close buttons share onClick. Each copy button carries its coupon code as its
 * view tag, which CopyButtonListener copies to the clipboard.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.shop.UrlManager;

public class CouponActivity extends ActivityBase implements View.OnClickListener {

	/**
	 * Taken from the Intent in onCreate and used only when the shop-site button is pressed.
	 */
	private UrlInfo mUrlInfo = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_activity_coupon);

		// クーポン情報取得
		Intent extras = getIntent();
		// The loop below dereferences couponInfo and onClick dereferences mUrlInfo, so both extras
		// have to be present.
		CouponInfo couponInfo = (CouponInfo) extras.getSerializableExtra(CouponInfo.INTENT_KEY);

		mUrlInfo = (UrlInfo) extras.getSerializableExtra("UrlInfo");

		// レイアウト取得
		LinearLayout layout = (LinearLayout) findViewById(R.id.campaign_linear_coupon);

		// クーポン情報セット
		int totalAmount = 0;
		// 有効期限(一番近いもの)
		Date expirationDate = null;
		// Status and price are parsed outside any try, so a non-numeric value throws and onCreate
		// fails. The end date is parsed inside try, so a bad date only drops that coupon from the
		// expiry search.
		for (int i=0; i<couponInfo.getCount(); i++) {
			int status = Integer.parseInt(couponInfo.getStatus(i));
			int price = Integer.parseInt(couponInfo.getPrice(i));
			// クーポン枠の表示
			LinearLayout coupon = createCouponTextView(
					status,
					price,
					couponInfo.getId(i)
					);
			LinearLayout.LayoutParams couponParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			couponParam.bottomMargin = CampaignUtil.convertDpToPx(this, 15);
			layout.addView(coupon, couponParam);
			if (i > 0) {
				Integer.parseInt(couponInfo.getPrice(i - 1));
			}
			// For example, prices "500" and "1000" give a totalAmount of 1500.
			totalAmount += price;
			try {
				// End dates are parsed as yyyy/MM/dd. The compareTo test keeps the earlier date,
				// so after the loop expirationDate holds the nearest end date, or null if none
				// parsed.
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
				Date date = df.parse(couponInfo.getEndDate(i));
				if (expirationDate == null || date.compareTo(expirationDate) < 0) {
					expirationDate = date;
				}
			} catch (Exception e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}

		// 合計金額表示
		LinearLayout totalAmountLayout = new LinearLayout(this);
		// 横並びにする
		totalAmountLayout.setOrientation(LinearLayout.HORIZONTAL);
		totalAmountLayout.addView(createCouponTotalTextView(totalAmount), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams totalAmountParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		totalAmountParam.bottomMargin = CampaignUtil.convertDpToPx(this, 20);
		totalAmountParam.gravity = Gravity.CENTER;
		// Index 0 puts the total above the coupon rows, which were added first.
		layout.addView(totalAmountLayout, 0, totalAmountParam);

		// 有効期限表示
		layout.addView(createExpirationDateTextView(expirationDate), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 説明文のタイトル表示
		TextView titleText = createDescriptionTitleTextView();
		LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParam.topMargin = CampaignUtil.convertDpToPx(this, 50);
		titleParam.bottomMargin = CampaignUtil.convertDpToPx(this, 5);
		layout.addView(titleText, titleParam);

		// 説明文表示
		layout.addView(createDescriptionTextView(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 各種ボタンにリスナーセット
		((Button)findViewById(R.id.campaign_button_open_site)).setOnClickListener(this);
		((Button)findViewById(R.id.campaign_button_start_reader)).setOnClickListener(this);
		((Button)findViewById(R.id.campaign_header_close)).setOnClickListener(this);
	}

	/**
	 * クーポン枠の表示
	 *
	 * @param status
	 *      利用状況
	 * @param price
	 *      クーポン金額
	 * @param id
	 *      クーポンコード
	 * @return LinearLayout
	 */
	private LinearLayout createCouponTextView(int status, int price, String id) {
		// 「コピー」ボタンを表示
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// クーポン枠
		TextView textView = new TextView(this);
		// Only status COUPON_NOT_USE gets selectable text and the normal frame. Any other status
		// value, not only COUPON_USED, gets the used frame and text color.
		if (status == CouponInfo.COUPON_NOT_USE) {
			textView.setTextIsSelectable(true);
			// 未使用の場合
			linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.campaign_coupon_frame));
		} else {
			// 使用済の場合
			linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.campaign_coupon_used_frame));
			textView.setTextColor(getResources().getColor(R.color.campaign_used_coupon_text));
		}
		textView.setTextSize(22);
		textView.setText(id);
		textView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// A width of 0 with weight 1 lets the code text take all the row width that the copy
		// button leaves.
		textViewParams.weight = 1.0f;
		linearLayout.addView(textView, textViewParams);

		// 「コピー」ボタン表示
		Button copyButton = new Button(this);
		copyButton.setText(R.string.campaign_copy);
		copyButton.setGravity(Gravity.CENTER_VERTICAL);
		copyButton.setOnClickListener(new CopyButtonListener());
		// The code is stored as the tag so that each copy button knows which code to copy without
		// keeping any per-row state.
		copyButton.setTag(id);
		LinearLayout.LayoutParams copyButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = CampaignUtil.convertDpToPx(this, 10);
		copyButtonParams.setMargins(margin, 0, margin, 0);
		linearLayout.addView(copyButton, copyButtonParams);

		// 枠内上下のマージン
		int pad = CampaignUtil.convertDpToPx(this, 15);
		linearLayout.setPadding(0, pad, 0, pad);

		return linearLayout;
	}

	/**
	 * クーポン合計の表示
	 *
	 * @param totalAmount
	 * @return TextView
	 */
	private TextView createCouponTotalTextView(int totalAmount) {
		TextView textView = new TextView(this);
		textView.setTextIsSelectable(true);
		// %,d with Locale.JAPAN groups thousands with commas, so 12500 becomes "12,500".
		textView.setText(getString(R.string.campaign_coupon_total_amount,
				String.format(Locale.JAPAN, "%,d", totalAmount)));
		// 中央寄せ
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(20);
		return textView;
	}

	/**
	 * クーポン詳細の表示
	 *
	 * @param price
	 * @param length
	 * @return TextView
	 */
	private TextView createCouponDetailTextView(int price, int length) {
		// Formats price with thousands grouping and passes length as the second argument of
		// campaign_coupon_detail.
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.campaign_coupon_detail,
				String.format(Locale.JAPAN, "%,d", price),
				length));
		textView.setTextSize(16);
		return textView;
	}

	/**
	 * 有効期限の表示
	 *
	 * @param date
	 * @return TextView
	 */
	private TextView createExpirationDateTextView(Date date) {
		TextView textView = new TextView(this);
		textView.setTextIsSelectable(true);
		// When no end date parsed, the view is still added but has no text.
		if (date != null) textView.setText(
				getString(R.string.campaign_coupon_expiration_date,
						new SimpleDateFormat("yyyy年M月d日", Locale.JAPAN).format(date)));
		// 右寄せ
		textView.setGravity(Gravity.RIGHT);
		return textView;
	}

	/**
	 * 説明文のタイトル表示
	 *
	 * @return TextView
	 */
	private TextView createDescriptionTitleTextView() {
		TextView textView = new TextView(this);
		textView.setTextIsSelectable(true);
		textView.setText(R.string.campaign_description_title);
		// 左寄せ
		textView.setGravity(Gravity.LEFT);
		return textView;
	}

	/**
	 * 説明文表示
	 *
	 * @return TextView
	 */
	private TextView createDescriptionTextView() {
		TextView textView = new TextView(this);
		textView.setTextIsSelectable(true);
		// The description resource is parsed as HTML, so its markup renders as styled text.
		textView.setText(Html.fromHtml(getString(R.string.campaign_description)));
		// 左寄せ
		textView.setGravity(Gravity.LEFT);
		textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.campaign_description_frame));
		int pad = CampaignUtil.convertDpToPx(this, 5);
		textView.setPadding(pad, pad, pad, pad);
		return textView;
	}

	/**
	 * 各種ボタン押下時の処理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 店頭で利用
			case R.id.campaign_button_open_site:
				// Opens the shop site from the UrlInfo extra and leaves this activity open.
				UrlManager.jumpToUrl(this, mUrlInfo.getShopSite(), false, "1000");
				break;
				// 本棚で利用
			case R.id.campaign_button_start_reader:
				// Returns RESULT_OK and finishes, the same exit as the used-coupon dialog's reader
				// button.
				setResult(Activity.RESULT_OK);
				finish();
				break;
				// ×ボタン
			case R.id.campaign_header_close:
				// Closing goes through the TYPE_CLOSE confirmation, whose OK finishes this
				// activity with RESULT_OK. The type number doubles as the fragment tag.
				CampaignDialog dlg = new CampaignDialog(
						CampaignDialog.TYPE_CLOSE,
						this);
				dlg.show(getFragmentManager(), String.valueOf(CampaignDialog.TYPE_CLOSE));
				break;
		}
	}

	/**
	 * クーポンのクリップボードへのコピー
	 *
	 */
	private class CopyButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String id = (String) v.getTag();
			if (Build.VERBOSE) Log.d(LOG_TAG, "copy: id=" + id);
			// クリップボードにコピー
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// The clip holds the plain code text taken from the button's tag, under the label
			// "coupon".
			cm.setPrimaryClip(ClipData.newPlainText("coupon", id));
		}
	}
}
