package jp.co.welrirel.xmdf.data;

import jp.co.welrirel.base.ebook.data.SearchResult;

/**
 * XMDFの検索結果を表すクラス
 *
 */
public class XmdfSearchResult implements SearchResult {

	/** 検索してヒットしたデータの位置 */
	public long hitCharIndex;

	/** 検索してヒットしたデータの終端位置 */
	public long hitEndCharIndex;

	/** 検索してヒットした文字列 */
	public String hitString;

	/** 検索してヒットした文字列の前の文字列 */
	public String hitBeforeString;

	/** 検索してヒットした文字列の後の文字列 */
	public String hitAfterString;

	/** 検索対象の文字列の終了にいて達したパーセンテージ */
	public long parcent;

	/**
	 * 検索にヒットしたデータの位置を返す
	 *
	 * @return 検索にヒットした位置
	 */
	@Override
	public long getHitCharIndex() {
		// The fields are public and can be written directly, so each getter returns whatever was
		// last assigned; strings are null and numbers 0 until then.
		return hitCharIndex;
	}

	/**
	 * 検索にヒットしたデータの最後の位置を返す
	 *
	 * @return 検索にヒットした最後の位置
	 */
	@Override
	public long getHitEndCharIndex() {
		return hitEndCharIndex;
	}

	/**
	 * 検索にヒットした文字列を返す
	 *
	 * @return 検索にヒットした文字列
	 */
	@Override
	public String getHitString() {
		return hitString;
	}

	/**
	 * 検索にヒットした文字列の前のデータを返す
	 *
	 * @return 検索にヒットした文字列の前のデータ
	 */
	@Override
	public String getHitBeforeString() {
		return hitBeforeString;
	}

	/**
	 * 検索にヒットした文字列の後ろのデータを返す
	 *
	 * @return 検索にヒットした文字列の後ろのデータ
	 */
	@Override
	public String getHitAfterString() {
		return hitAfterString;
	}




	/**
	 * 検索対象ファイル内のデータを何パーセント目まで検索できたかを返す
	 *
	 * @return 検索対象ファイル内のデータを何パーセント目まで検索できたか
	 */
	@Override
	public long getParcent() {
		// Returned as stored; nothing here keeps the value within 0 to 100.
		return parcent;
	}

}
