package jp.zensatec.ebireader.campaign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CouponInfo implements Serializable {
	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 1L;
	/** インテントキー */
	public static final String INTENT_KEY = "CouponInfo";
	// クーポンキー
	private static final String KEY_ID			= "id";
	private static final String KEY_PRICE		= "price";
	private static final String KEY_STATUS		= "status";
	private static final String KEY_END_DATE	= "end_date";
	// クーポン未使用
	public static final int COUPON_NOT_USE		= 0;
	// クーポン使用済み
	public static final int COUPON_USED			= 1;

	private ArrayList<HashMap<String, String>> mCouponList = new ArrayList<HashMap<String, String>>();

	/**
	 * クーポンリストに追加
	 *
	 * @param id
	 *      クーポンコード(クーポンに記載されているコード)
	 * @param price
	 *      金額
	 * @param status
	 *      ステータス
	 * @param endDate
	 *      有効期限日
	 */
	public void addCoupon(String id, String price, String status, String endDate) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put(KEY_ID,		id);
		data.put(KEY_PRICE,		price);
		data.put(KEY_STATUS,	status);
		data.put(KEY_END_DATE,	endDate);
		mCouponList.add(data);
	}

	/**
	 * クーポンコードの取得
	 *
	 * @param position
	 *      クーポンリスト内の位置
	 * @return クーポンコード(クーポンに記載されているコード)
	 */
	public String getId(int position) {
		return mCouponList.get(position).get(KEY_ID);
	}

	/**
	 * クーポン金額の取得
	 *
	 * @param position
	 *      クーポンリスト内の位置
	 * @return クーポン金額
	 */
	public String getPrice(int position) {
		return mCouponList.get(position).get(KEY_PRICE);
	}

	/**
	 * クーポンの利用状態取得
	 *
	 * @param position
	 *      クーポンリスト内の位置
	 * @return クーポンの利用状態
	 */
	public String getStatus(int position) {
		return mCouponList.get(position).get(KEY_STATUS);
	}

	/**
	 * 有効期限の取得
	 *
	 * @param position
	 *      クーポンリスト内の位置
	 * @return 有効期限日
	 */
	public String getEndDate(int position) {
		return mCouponList.get(position).get(KEY_END_DATE);
	}

	/**
	 * クーポン数を取得
	 *
	 * @return クーポン数
	 */
	public int getCount() {
		return mCouponList.size();
	}
}
