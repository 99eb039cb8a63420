/*
 * Mutable BookInfo implementation for XMDF content, filled through setters and read through the
 * interface getters. It carries binding, blank-page count, format, page count and sizes, text
 * scale, char and line pitch, font names, a display-info object and a list of index entries. It
 * also keeps separate page sizes for portrait and landscape construction. Only setInitialBinding
 * guards its input; every other setter stores what it is given.
 */
package jp.co.welrirel.xmdf.data;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.base.ebook.data.BookIndex;
import jp.co.welrirel.base.ebook.data.BookInfo;
import jp.co.welrirel.base.ebook.data.DisplayBookInfo;

public class XmdfBookInfo implements BookInfo {

	private static final long serialVersionUID = -4887383561361909250L;

	private int mBinding = 0; // 左右開き
	/**
	 * Starts at 2, not 0, so a caller that never sets it still reads two blank pages.
	 */
	private int mBlank = 2; // ブランクページ数

	/**
	 * Defaults to "XMDF", and mBookType defaults to 1; both can be overwritten by their setters.
	 */
	private String mBookFormat = "XMDF";
	private int mBookType = 1;
	private int mInitialBinding = 0; // 初期指定値
	private int mCountPage = 0; // ページ数
	private int mPageHeight = 0; // ページサイズ縦
	private int mPageWidth = 0; // ページサイズ横
	private int mProgressState = 1; // コンテントデータの進行状態
	private float mTextScale = 1.0F; // 拡大値初期指定値

	/** 綴じ方向の強制フラグ. */
	private boolean isForceBinding = false;

	/** 検索機能の制御フラグ. */
	private boolean isSearchable = false;

	/**
	 * Both pitches default to 0 and are stored as shorts with no range check.
	 */
	private short mCharPitch = 0;
	private short mLinePitch = 0;

	/** フォント名. */
	private String mFontName = null;
	/** サブフォント名. */
	private String mSubFontName = null;

	// 目次情報
	private List<BookIndex> mBookIndexList = new ArrayList<BookIndex>();

	/**
	 * Null until setDisplayBookInfo is called, so getDisplayBookInfo can return null.
	 */
	private DisplayBookInfo mDisplayBookInfo = null;

	/**
	 * Stored as given, and 0 until setConstructDirection is called.
	 */
	private short mConstructDirection = 0;

	/**
	 * These four portrait and landscape sizes are independent of mPageHeight and mPageWidth;
	 * getPageHeight and getPageWidth never read them.
	 */
	private int mPageHeightPortrait = 0;		// 縦構築ページサイズ縦
	private int mPageWidthPortrait = 0;		// 縦構築ページサイズ横
	private int mPageHeightLandscape = 0;	// 横構築ページサイズ縦
	private int mPageWidthLandscape = 0;	// 横構築ページサイズ横

	@Override
	public int getBinding() {
		return mBinding;
	}

	public void setBinding(int mBinding) {
		this.mBinding = mBinding;
	}

	@Override
	public int getBlank() {
		return mBlank;
	}

	public void setBlank(int mBlank) {
		this.mBlank = mBlank;
	}

	@Override
	public String getBookFormat() {
		return mBookFormat;
	}

	public void setBookFormat(String mBookFormat) {
		this.mBookFormat = mBookFormat;
	}

	@Override
	public int getBookType() {
		return mBookType;
	}

	public void setBookType(int mBookType) {
		this.mBookType = mBookType;
	}

	@Override
	public DisplayBookInfo getDisplayBookInfo() {
		return mDisplayBookInfo;
	}

	public void setDisplayBookInfo(DisplayBookInfo info) {
		mDisplayBookInfo = info;
	}

	public void clearIndexList() {
		mBookIndexList.clear();
	}

	@Override
	public List<BookIndex> getIndexList() {
		// Returns the live list, not a copy. Changes made by the caller, addBookIndex and
		// clearIndexList all act on the same list.
		return mBookIndexList;
	}

	/**
	 * Appends in call order, with no duplicate or null check.
	 */
	public void addBookIndex(BookIndex index) {
		mBookIndexList.add(index);
	}

	@Override
	public int getInitialBinding() {
		return mInitialBinding;
	}

	/**
	 * Write-once while the stored value is 0. For example, setInitialBinding(2) followed by
	 * setInitialBinding(1) leaves 2. setInitialBinding(0) keeps 0, so a later call still applies.
	 */
	public void setInitialBinding(int mInitialBinding) {
		if (this.mInitialBinding == 0) {
			this.mInitialBinding = mInitialBinding;
		}
	}

	@Override
	public int getPageCount() {
		return mCountPage;
	}

	public void setPageCount(int mCountPage) {
		this.mCountPage = mCountPage;
	}

	@Override
	public int getPageHeight() {
		return mPageHeight;
	}

	public void setPageHeight(int mPageHeight) {
		this.mPageHeight = mPageHeight;
	}

	@Override
	public int getPageWidth() {
		return mPageWidth;
	}

	public void setPageWidth(int mPageWidth) {
		this.mPageWidth = mPageWidth;
	}

	@Override
	public int getProgressState() {
		return mProgressState;
	}

	public void setProgressState(int mProgressState) {
		this.mProgressState = mProgressState;
	}

    @Override
    public float getTextScale() {
        return mTextScale;
    }

    public void setTextScale(float value) {
        mTextScale = value;
    }

    @Override
    public short getCharPitch() {
        return mCharPitch;
    }

    public void setCharPitch(short charPitch) {
        this.mCharPitch = charPitch;
    }

    @Override
    public short getLinePitch() {
        return mLinePitch;
    }

    public void setLinePitch(short linePitch) {
        this.mLinePitch = linePitch;
    }

    @Override
	public boolean isForceBinding() {
		return isForceBinding;
	}

	public void setForceBinding(boolean isForceBinding) {
		this.isForceBinding = isForceBinding;
	}

	@Override
	public boolean isSearchable() {
		return isSearchable;
	}

	/**
	 * Stores into isSearchable, the field that isSearchable() returns.
	 */
	public void setSerchable(boolean isSerchable) {
		this.isSearchable = isSerchable;
	}

	public String getFontName() {
		return mFontName;
	}

	public void setFontName(final String fontName) {
		this.mFontName = fontName;
	}

	public String getSubFontName() {
        return mSubFontName;
    }

    public void setSubFontName(final String subFontName) {
        this.mSubFontName = subFontName;
    }

	public int getPageHeightPortrait() {
		return mPageHeightPortrait;
	}

	public void setPageHeightPortrait(int mPageHeightPortrait) {
		this.mPageHeightPortrait = mPageHeightPortrait;
	}

	public int getPageWidthPortrait() {
		return mPageWidthPortrait;
	}

	public void setPageWidthPortrait(int mPageWidthPortrait) {
		this.mPageWidthPortrait = mPageWidthPortrait;
	}

	public int getPageHeightLandscape() {
		return mPageHeightLandscape;
	}

	public void setPageHeightLandscape(int mPageHeightLandscape) {
		this.mPageHeightLandscape = mPageHeightLandscape;
	}

	public int getPageWidthLandscape() {
		return mPageWidthLandscape;
	}

	public void setPageWidthLandscape(int mPageWidthLandscape) {
		this.mPageWidthLandscape = mPageWidthLandscape;
	}

	public short getConstructDirection() {
		return mConstructDirection;
	}

	public void setConstructDirection(short mConstructDirection) {
		this.mConstructDirection = mConstructDirection;
	}

}
