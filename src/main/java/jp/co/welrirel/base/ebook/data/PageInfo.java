package jp.co.welrirel.base.ebook.data;

/**
 * ページの情報.
 */
public interface PageInfo {

	/** 綴じ方向. */
	public int getBinding();

	/** ページ先頭の文字index. */
	public long getCharcterIndex();

	/** 次のページのhash値. */
	public int getNextHash();

	/** ページのhash値. */
	public int getPageHash();

	/** ページの高さ. */
	public int getPageHeight();

	/** ページのindex. */
	public int getPageIndex();

	/** 見開きの情報. */
	public int getPageSpread();

	/** ページの横幅. */
	public int getPageWidth();

	/** 前のページのhash値. */
	public int getPrevHash();

	/** ビューポート. */
	public Viewport[] getViewports();
}
