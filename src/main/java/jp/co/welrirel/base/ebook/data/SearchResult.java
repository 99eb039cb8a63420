package jp.co.welrirel.base.ebook.data;

/**
 * 本文検索の一件分の結果.
 */
public interface SearchResult {

	/** 見つかった文字列の先頭の文字index. */
	public long getHitCharIndex();

	/** 見つかった文字列の末尾の文字index. */
	public long getHitEndCharIndex();

	/** 見つかった文字列. */
	public String getHitString();

	/** 見つかった文字列の前の文字列. */
	public String getHitBeforeString();

	/** 見つかった文字列の後の文字列. */
	public String getHitAfterString();

	/** 本の中の位置(%). */
	public long getParcent();
}
