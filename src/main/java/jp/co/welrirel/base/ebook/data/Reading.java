package jp.co.welrirel.base.ebook.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 表示状態を表すクラス.<br>
 */
public class Reading implements Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** 文字列の大きさ. */
	private double mFontSize = 20.0;

	/** 最後のインデックス. */
	private long mLastIndex = 0;

	/** 最後に読んだ日付. */
	private Date mDate = null;

	/** 閲覧ページ方向 (常にこの条件で表示). 0:オリジナル or 1:縦 or 2:横. */
	private int mLastTurning = 0;

	/** 条件 0:オリジナル. */
	public static final int TURNING_ORIGINAL = 0;

	/** 条件 1:縦. */
	public static final int TURNING_VERTICAL = 1;

	/** 条件 2:横. */
	public static final int TURNING_HORIZONTAL = 2;

	/**
	 * 文字列の大きさを取得します。
	 *
	 * @return 文字列の大きさ
	 */
	public double getFontSize() {
		// Defaults to 20.0 until set.
		return mFontSize;
	}

	/**
	 * 文字列の大きさを設定します。
	 *
	 * @param fontSize 文字列の大きさ
	 */
	public void setFontSize(final double fontSize) {
		mFontSize = fontSize;
	}

	/**
	 * 最後のインデックスを取得します。
	 *
	 * @return 最後のインデックス
	 */
	public long getLastIndex() {
		// Defaults to 0 until set.
		return mLastIndex;
	}

	/**
	 * 最後のインデックスを設定します。
	 *
	 * @param index 最後のインデックス
	 */
	public void setLastIndex(final long index) {
		mLastIndex = index;
	}

	/**
	 * 最終日付を取得します。
	 *
	 * @return 最終日付
	 */
	public Date getLastDate() {
		// Null until setLastDate is called.
		return mDate;
	}

	/**
	 * 最終日付を設定します。
	 *
	 * @param date 最終日付
	 */
	public void setLastDate(final Date date) {
		mDate = date;
	}

	/**
	 * 閲覧ページ方向 (常にこの条件で表示). 0:オリジナル or 1:縦 or 2:横
	 *
	 * @param lastTurning 条件
	 */
	public void setLastTurning(final int lastTurning) {
		// No range check. Values other than TURNING_ORIGINAL, TURNING_VERTICAL and
		// TURNING_HORIZONTAL are stored as given.
		mLastTurning = lastTurning;
	}

	/**
	 * 閲覧ページ方向 (常にこの条件で表示). 0:オリジナル or 1:縦 or 2:横
	 *
	 * @return 条件
	 */
	public int getLastTurning() {
		return mLastTurning;
	}

}
