package jp.co.welrirel.base.ebook.data;

/**
 * 目次の項目.
 */
public interface BookIndex {

	/** 項目の位置(オフセット文字列). */
	public String getPageOffset();

	/** 項目のページのhash値. */
	public int getPageHash();

	/** 項目のページのindex. */
	public int getPageIndex();

	/** 項目の見出し. */
	public String getTitle();
}
