/*
 * Holds one link region as x, y, height and width doubles, plus an id, the target paths in the
 * order they were added, and an expiry date parsed from a string through Utility.getParseDate.
 */
package jp.co.welrirel.xmdf.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.application.util.Utility;

public class HyperLinkData {

	/** リンクID. */
	private String mId;

	/** 開始X座標. */
	private double mX;

	/** 開始Y座標. */
	private double mY;

	/** 高さ. */
	private double mHeight;

	/** 幅. */
	private double mWidth;

	/** リンク先のパス. */
	private List<String> mLinkPath = new ArrayList<String>();

	/** リンク期限日. */
	private Date mExpirationDate;

	public String getLinkId() {
		return mId;
	}

	public void setLinkId(final String value) {
		mId = value;
	}

	public double getLinkRectX() {
		return mX;
	}

	public void setLinkRectX(final double value) {
		mX = value;
	}

	public double getLinkRectY() {
		return mY;
	}

	public void setLinkRectY(final double value) {
		mY = value;
	}

	public double getLinkRectH() {
		return mHeight;
	}

	public void setLinkRectH(final double value) {
		mHeight = value;
	}

	public double getLinkRectW() {
		return mWidth;
	}

	public void setLinkRectW(final double value) {
		mWidth = value;
	}

	public void addLinkPath(final String value) {
		// Keeps duplicates and nulls in call order.
		mLinkPath.add(value);
	}

	/**
	 * Returns the live list, not a copy, so edits by the caller change this object.
	 */
	public List<String> getLinkPath() {
		return mLinkPath;
	}

	/**
	 * リンク期限(日付文字列)を設定する
	 *
	 * @param date
	 *            日付文字列
	 */
	public void setExpirationDate(final String date) {
		// 日付をパースする
		mExpirationDate = Utility.getParseDate(date);
	}

	/**
	 * リンク期限を取得する
	 *
	 * @return リンク期限
	 */
	public Date getExpirationDate() {
		// Null until setExpirationDate runs. After that call, a null or unparseable string yields
		// the time of that call rather than null.
		return mExpirationDate;
	}
}
