package jp.co.welrirel.xmdf.data;

import jp.co.welrirel.base.ebook.data.PageInfo;
import jp.co.welrirel.base.ebook.data.Viewport;

/**
 * この書籍のページ情報クラス
 *
 */
public class XmdfPageInfo implements PageInfo {

	/** ページの束ね方向の情報 */
	private int mBinding;

	/** ページの文字indexの情報 */
	private long mCharcterIndex;

	/** 次のページのhash値 */
	private int mNextHash = 0;

	/**ページのhash値*/
	private int mPageHash = 0;

	/** ページのindex*/
	private int mPageIndex = 0;

	/**ページの高さ*/
	private int mPageHeight = 0;

	/**ページの横幅*/
	private int mPageWidth = 0;

	/**ページの見開きの情報*/
	private int mPageSpread = 0;

	/**前のページのhash値*/
	private int mPrevHash = 0;

	/** ビューポートの情報 */
	private Viewport[] mViewports;

	/**
	 * ページの束ね方向を返す
	 */
	@Override
	public int getBinding() {
		// mBinding is only ever assigned, never checked, so it reads 0 until setBinding is called.
		return mBinding;
	}

	/**
	 * ページの束ね方向を設定する
	 *
	 * @param binding
	 *            ページの束ね方向
	 */
	public void setBinding(int binding) {
		this.mBinding = binding;
	}

	/**
	 * ページの文字indexを返す
	 */
	@Override
	public long getCharcterIndex() {
		return mCharcterIndex;
	}

	/**
	 * ページの文字indexを設定する
	 *
	 * @param charcterIndex
	 *            ページの文字index
	 */
	public void setCharcterIndex(long charcterIndex) {
		this.mCharcterIndex = charcterIndex;
	}

	/**
	 * 次のページハッシュを返す
	 */
	@Override
	public int getNextHash() {
		return mNextHash;
	}

	/**
	 * 次のページハッシュを設定する
	 *
	 * @param nextHash
	 *            次のページハッシュ
	 */
	public void setNextHash(int nextHash) {
		this.mNextHash = nextHash;
	}

	/**
	 * ページハッシュを返す
	 */
	@Override
	public int getPageHash() {
		return mPageHash;
	}

	/**
	 * ページハッシュを設定する
	 *
	 * @param pageHash
	 *            ページハッシュ
	 */
	public void setPageHash(int pageHash) {
		this.mPageHash = pageHash;
	}

	/**
	 * ページの高さを返す
	 */
	@Override
	public int getPageHeight() {
		return mPageHeight;
	}

	/**
	 * ページの高さを設定する
	 *
	 * @param pageHeight
	 *              ページの高さ
	 */
	public void setPageHeight(int pageHeight) {
		this.mPageHeight = pageHeight;
	}

	/**
	 * ページインデックスを返す
	 */
	@Override
	public int getPageIndex() {
		return mPageIndex;
	}

	/**
	 * ページインデックスを設定する
	 *
	 * @param pageIndex
	 *            ページインデックス
	 */
	public void setPageIndex(int pageIndex) {
		this.mPageIndex = pageIndex;
	}

	/**
	 * ページの見開きの情報を返す
	 */
	@Override
	public int getPageSpread() {
		return mPageSpread;
	}

	/**
	 * ページの見開きの情報を設定する
	 *
	 * @param pageSpread
	 *              ページの見開きの情報
	 */
	public void setPageSpread(int pageSpread) {
		this.mPageSpread = pageSpread;
	}

	/**
	 * ページの横幅を返す
	 */
	@Override
	public int getPageWidth() {
		return mPageWidth;
	}

	/**
	 * ページの横幅を設定する
	 *
	 * @param pageWidth
	 *              ページの横幅
	 */
	public void setPageWidth(int pageWidth) {
		this.mPageWidth = pageWidth;
	}

	/**
	 * 前のページのhash値を返す
	 */
	@Override
	public int getPrevHash() {
		return mPrevHash;
	}

	/**
	 * 前のページのhash値を設定する
	 *
	 * @param prevHash
	 *              前のページのhash値
	 */
	public void setPrevHash(int prevHash) {
		// Like the other hash and size fields, prevHash is stored without checks and keeps 0 until
		// set.
		this.mPrevHash = prevHash;
	}

	/**
	 * ビューポートの情報を返す
	 *
	 * @return ビューポートの情報
	 */
	@Override
	public Viewport[] getViewports() {
		// Returns the held array itself, not a copy, so changes to its elements reach this page.
		// It is null until setViewport is called.
		return mViewports;
	}

	/**
	 * ビューポートの情報を設定する
	 *
	 * @param viewports
	 *              ビューポートの情報の配列
	 */
	public void setViewport(Viewport[] viewports) {
		// Keeps the caller's array reference, so later writes to that array are visible through
		// getViewports.
		mViewports = viewports;
	}

}
