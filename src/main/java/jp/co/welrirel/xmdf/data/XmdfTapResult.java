package jp.co.welrirel.xmdf.data;

import jp.co.welrirel.application.util.Utility;
import jp.co.welrirel.base.ebook.data.TapResult;

/**
 * XMDFのTAP情報
 *
 */
public class XmdfTapResult implements TapResult {

	/** リンク先ページのHash値 */
	private int mLinkPageHash = -1;

	/** リンク先のURL */
	private String mLinkUrl = null;

	/** 辞書、辞典用の文字列 */
	private byte[] imageBuff = null;

	/** 0⇒16パーセント表記 */
	private long mOffset = 0;

	/** LINKのタイからHILIGHTの種類 */
	private int mType = -1;

	/**
	 * The length is set separately and is not derived from imageBuff; it stays -1 until
	 * setLengthImageBuff is called, even if a buffer is set.
	 */
	private int mLengthImageBuff = -1;


	/**
	 * LINKのタイからHILIGHTの種類を取得する
	 * @return リンク種類
	 */
	@Override
	public int getType() {
		// Type and link page hash both read -1 until their setters run.
		return mType;
	}

	/**
	 * LINKのタイからHILIGHTの種類を設定する
	 *
	 * @param type
	 *            HILIGHTの種類
	 */
	public void setType(int type) {
		this.mType = type;
	}




	/**
	 * リンク先への 0⇒16パーセント表記を取得する
	 * @return リンク先のオフセット値
	 */
	@Override
	public long getOffset() {
		return mOffset;
	}

	/**
	 * リンク先への 0⇒16パーセント表記を設定する
	 *
	 * @param longVal
	 *            リンク先のオフセット値
	 */
	public void setOffset(String longVal) {
		// This overload converts the string form through Utility.stringPageOffsetToLong and stores
		// whatever that returns.
		mOffset = Utility.stringPageOffsetToLong(longVal);
	}

	/**
	 * リンク先への 0⇒16パーセント表記を設定する
	 *
	 * @param longVal
	 *            リンク先のオフセット値
	 */
	public void setOffset(long longVal) {
		mOffset = longVal;
	}

	/**
	 * 辞書、辞典用の文字列を取得する
	 * @return 辞書、辞典用の文字列
	 */
	@Override
	public byte[] getImageBuff() {
		// Returns the held array, not a copy; null until setImageBuff is called.
		return imageBuff;
	}

	/**
	 * 辞書、辞典用の文字列を設定する
	 *
	 * @param buff
	 *            辞書、辞典用の文字列
	 */
	public void setImageBuff(byte[] buff) {
		// Copies the bytes, so later changes to the caller's array do not show here. A null buff
		// throws NullPointerException on buff.length.
		imageBuff = new byte[buff.length];
		System.arraycopy(buff, 0, imageBuff, 0, imageBuff.length);

	}

	/**
	 * 辞書、辞典用の文字列の長さを設定する
	 *
	 * @param len
	 *            辞書、辞典用の文字列の長さ
	 */
	public void setLengthImageBuff(int len) {
		mLengthImageBuff = len;

	}

	/**
	 * 辞書、辞典用の文字列の長さを取得する
	 *
	 * @return 辞書、辞典用の文字列の長さ
	 */
	public int getLengthImageBuff() {
		return mLengthImageBuff;
	}


	/**
	 * リンク先ページのHash値を取得する
	 *
	 * @return リンク先ページのHash値
	 */
	@Override
	public int getPageHash() {
		return mLinkPageHash;
	}

	/**
	 * リンク先ページのHash値を設定する
	 *
	 * @param pageHash
	 *            リンク先ページのHash値
	 */
	public void setPageHash(int pageHash) {
		mLinkPageHash = pageHash;
	}

	/**
	 * リンク先のURLを取得する
	 *
	 * @return リンク先のURL
	 */
	@Override
	public String getUrl() {
		return mLinkUrl;
	}

	/**
	 * リンク先のURLを設定する
	 *
	 * @param url
	 *            リンク先のURL
	 */
	public void setUrl(String url) {
		mLinkUrl = url;
	}

}
