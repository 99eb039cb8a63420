/*
 * Holds the settings and book details read from an XML description of a book, together with the
 * tag and attribute names used to look them up. Each setting is a plain field with one setter and
 * one getter, and most display settings come as a pair of an int flag and a value. Every field
 * starts at a default, so anything the XML never supplies keeps that default when read back.
 * Several attribute constants share the same string, such as "flag", "value" and "version", so
 * each one names an attribute only together with the tag constant it sits under.
 */
package jp.co.welrirel.xmdf.data;

import java.util.Date;

import jp.co.welrirel.application.util.Utility;

/**
 * No constructor is declared, so a new instance holds only the defaults below. No setter checks
 * its argument, so null strings or out-of-range numbers are stored as given.
 */
public class XmlBookMetaData {
	/** ヘッダータグ */
	public static final String TAG_BOOK_HEADER = "header";
	/** ヘッダータグ：ヘッダーバージン属性 */
	public static final String TAG_BOOK_HEADER_VERSION = "version";
	/** ヘッダータグ：ヘッダータイプ属性 */
	public static final String TAG_BOOK_HEADER_TYPE = "type";
	/** フッタータグ */
	public static final String TAG_BOOK_FOOTER = "footer";
	/** 縦書横書き情報タグ */
	public static final String TAG_BOOK_CONSTRUCTDIRECTION = "constructDirection";
	/** 縦書横書き情報タグ：flag属性 */
	public static final String TAG_BOOK_CONSTRUCTDIRECTION_FLAG = "flag";
	/** 縦書横書き情報タグ：value属性 */
	public static final String TAG_BOOK_CONSTRUCTDIRECTION_VALUE = "value";
	/** font情報タグ */
	public static final String TAG_BOOK_FONT = "font";
	/** font情報タグ：flag属性 */
	public static final String TAG_BOOK_FONT_FLAG = "flag";
	/** font情報タグ：value属性 */
	public static final String TAG_BOOK_FONT_VALUE = "value";
	/** fontsize情報タグ */
	public static final String TAG_BOOK_FONTSIZE = "fontsize";
	/** fontsize情報タグ：flag属性 */
	public static final String TAG_BOOK_FONTSIZE_FLAG = "flag";
	/** fontsize情報タグ：value属性 */
	public static final String TAG_BOOK_FONTSIZE_VALUE = "value";
	/** 束ね位置情報タグ */
	public static final String TAG_BOOK_BINDPOS = "bindPosition";
	/** 束ね位置情報タグ：flag属性 */
	public static final String TAG_BOOK_BINDPOS_FLAG = "flag";
	/** 束ね位置情報タグ：value属性 */
	public static final String TAG_BOOK_BINDPOS_VALUE = "value";
	/** 拡大縮小情報タグ */
	public static final String TAG_BOOK_EXPANSION = "expansion";
	/** 拡大縮小情報タグ：flag属性 */
	public static final String TAG_BOOK_EXPANSION_FLAG = "flag";
	/** 拡大縮小情報タグ：value属性 */
	public static final String TAG_BOOK_EXPANSION_VALUE = "value";
	/** フレームマージン情報タグ */
	public static final String TAG_BOOK_MARGIN = "frameMargin";
	/** フレームマージン情報タグ：flag属性 */
	public static final String TAG_BOOK_MARGIN_FLAG = "flag";
	/** フレームマージン情報タグ：above属性 */
	public static final String TAG_BOOK_MARGIN_ABOVE = "above";
	/** フレームマージン情報タグ：below属性 */
	public static final String TAG_BOOK_MARGIN_BELOW = "below";
	/** フレームマージン情報タグ：left属性 */
	public static final String TAG_BOOK_MARGIN_LEFT = "left";
	/** フレームマージン情報タグ：right属性 */
	public static final String TAG_BOOK_MARGIN_RIGHT = "right";
	/** ページ表示モードタグ */
	public static final String TAG_BOOK_DISPLAYMODE = "pageDisplayMode";
	/** 管理情報タグ */
	public static final String TAG_BOOK_VERSION = "version";
	/** 管理情報タグ：major属性 */
	public static final String TAG_BOOK_VERSION_MAJOR = "major";
	/** 管理情報タグ：minor属性 */
	public static final String TAG_BOOK_VERSION_MINOR = "minor";
	/** 管理情報タグ：release属性 */
	public static final String TAG_BOOK_VERSION_RELEASE = "release";
	/** 管理情報タグ：build属性 */
	public static final String TAG_BOOK_VERSION_BUILD = "build";
	/** 管理情報タグ：releaseDate属性 */
	public static final String TAG_BOOK_VERSION_RELEASEDATA = "releaseDate";
	/** META情報タグ */
	public static final String TAG_BOOK_META = "meta";
	/** META情報タグ：book情報タグ */
	public static final String TAG_BOOK_BODY = "body";
	/** META情報タグ:book情報：bookInfo属性 */
	public static final String TAG_BOOK_BOOKINFO = "bookInfo";
	/** META情報タグ:book情報：title属性 */
	public static final String TAG_BOOK_BOOKINFO_TITLE = "title";
	/** META情報タグ:book情報：author属性 */
	public static final String TAG_BOOK_BOOKINFO_AUTHOR = "author";
	/** META情報タグ:book情報：publisher属性 */
	public static final String TAG_BOOK_BOOKINFO_PUBLISHER = "publisher";

	private static final int XML_BOOK_CHANGEFLAG_OK = 0; // 変更あり
	// デフォルト値定義
	private String mHeaderVer = "";
	/**
	 * Header version, footer and font value start as empty strings, whereas the page display mode
	 * and the three book-info strings start as null, so callers that read before any setter runs
	 * see both kinds.
	 */
	private int mHeaderType = 1;
	private String mFooterStr = "";
	private int mConstructDirFlag = 0;
	private int mConstructDirValue = 1;	///<縦書横書フラグ：横書き
	private int mFontFlag = 0;
	private String mFontValue = "";
	private int mFontSizeFlag = 0;
	/**
	 * Font size and expansion are floats that default to 1 while their flags default to 0; setting
	 * a value does not change its flag, since each has its own setter.
	 */
	private float mFontSizeValue = 1;
	private int mBindPosFlag = 0;
	private int mBindPosValue = 2;	///<画面タテの場合は右綴じ
	private int mExpansionFlag = 0; // デフォルトは無効
	private float mExpanstionValue = 1; // デフォルトは等倍率
	private int mFrameMarginFlag = 0;
	/**
	 * The four margins and their flag all start at 0 and are set one by one, so an XML that gives
	 * only above and below leaves left and right at 0.
	 */
	private int mFrameMarginAbove = 0;
	private int mFrameMarginBelow = 0;
	private int mFrameMarginRight = 0;
	private int mFrameMarginLeft = 0;
	private String mPageDispMode = null;

	/**
	 * The four version numbers start at 0, so an instance that never received version data reports
	 * zero for each part.
	 */
	private int mMajorVersion = 0;
	private int mMinorVersion = 0;
	private int mReleaseVersion = 0;
	private int mBuildVersion = 0;
	/**
	 * Kept as a parsed Date rather than the source string; it stays null until setReleaseDate
	 * runs.
	 */
	private Date mReleaseData = null;
	
	private String mBookInfoTitle = null;
	private String mBookInfoAuthor = null;
	private String mBookInfoPublisher = null;
	
	/**
	 * XMLから取得されたヘッダバージン情報格納
	 * @param version
	 */
	public void setHeaderVersion(String version){
		mHeaderVer = version;
	}
	/**
	 * ヘッダバージン情報返却
	 * @return
	 */
	public String getHeaderVersion(){
		return mHeaderVer;
	}
	
	/**
	 * XMLから取得されたヘッダタイプ格納
	 * @param type
	 */
	public void setHeaderType(int type){
		mHeaderType = type;
	}
	/**
	 * ヘッダタイプ返却
	 * @return
	 */
	public int getHeaderType(){
		// Returns 1 rather than 0 when no header type has been set.
		return mHeaderType;
	}
	
	/**
	 * XMLから取得されたフッタ文字列格納
	 * @param str
	 */
	public void setFooterStr(String str){
		mFooterStr = str;
	}
	/**
	 * フッタ文字列返却
	 * @return
	 */
	public String getFooterStr(){
		return mFooterStr;
	}
	
	/**
	 * XMLから取得された縦書横書情報フラグ格納
	 * @param flag
	 */
	public void setConstructDirectionFlag(int flag){
		mConstructDirFlag = flag;
	}
	/**
	 * 縦書横書情報フラグ返却
	 * @return
	 */
	public int getConstructDirectionFlag(){
		return mConstructDirFlag;
	}
	
	/**
	 * XMLから取得された縦書横書情報値値格納
	 * @param value
	 */
	public void setConstructDirectionValue(int value){
		mConstructDirValue = value;
	}
	/**
	 * 縦書横書情報値返却
	 * @return
	 */
	public int getConstructDirectionValue(){
		// Returns 1 until setConstructDirectionValue is called; the flag is held separately and is
		// not consulted here.
		return mConstructDirValue;
	}
	
	/**
	 * XMLから取得されたフォント情報フラグ格納
	 * @param flag
	 */
	public void setFontFlag(int flag){
		mFontFlag = flag;
	}
	/**
	 * フォント情報フラグ返却
	 * @return
	 */
	public int getFontFlag(){
		return mFontFlag;
	}
	
	/**
	 * XMLから取得されたフォント情報値格納
	 * @param value
	 */
	public void setFontValue(String value){
		mFontValue = value;
	}
	/**
	 * フォント情報値返却
	 * @return
	 */
	public String getFontValue(){
		return mFontValue;
	}
	
	/**
	 * XMLから取得されたフォントサイズ情報フラグ格納
	 * @param flag
	 */
	public void setFontSizeFlag(int flag){
		mFontSizeFlag = flag;
	}
	/**
	 * フォントサイズ情報フラグ返却
	 * @return
	 */
	public int getFontSizeFlag(){
		return mFontSizeFlag;
	}
	
	/**
	 * XMLから取得されたフォントサイズ情報値格納
	 * @param value
	 */
	public void setFontSizeValue(float value){
		mFontSizeValue = value;
	}
	/**
	 * フォントサイズ情報値返却
	 * @return
	 */
	public float getFontSizeValue(){
		return mFontSizeValue;
	}
	
	/**
	 * XMLから取得された束ね位置情報フラグ格納
	 * @param flag
	 */
	public void setBindPositionFlag(int flag){
		mBindPosFlag = flag;
	}
	/**
	 * 束ね位置情報フラグ返却
	 * @return
	 */
	public int getBindPositionFlag(){
		return mBindPosFlag;
	}
	
	/**
	 * XMLから取得された束ね位置情報値格納
	 * @param value
	 */
	public void setBindPositionValue(int value){
		// Overwrites the default of 2 on mBindPosValue and leaves the bind-position flag as it
		// was.
		mBindPosValue = value;
	}
	/**
	 * 束ね位置情報値返却
	 * @return
	 */
	public int getBindPositionValue(){
		return mBindPosValue;
	}
	
	/**
	 * XMLから取得された拡大縮小情報フラグ格納
	 * @param flag
	 */
	public void setExpansionFlag(int flag){
		mExpansionFlag = flag;
	}
	/**
	 * 拡大縮小情報フラグ返却
	 * @return
	 */
	public int getExpansionFlag(){
		return mExpansionFlag;
	}
	
	/**
	 * XMLから取得された拡大縮小情報値格納
	 * @param value
	 */
	public void setExpansionValue(float value){
		mExpanstionValue = value;
	}
	/**
	 * 拡大縮小情報値返却
	 * @return
	 */
	public float getExpansionValue(){
		// Returns 1 when setExpansionValue was never called, matching the same-size default on the
		// field.
		return mExpanstionValue;
	}
	
	/**
	 * XMLから取得されたフレームマージン情報フラグ格納
	 * @param flag
	 */
	public void setFrameMarginFlag(int flag){
		mFrameMarginFlag = flag;
	}
	/**
	 * フレームマージン情報フラグ返却
	 * @return
	 */
	public int getFrameMarginFlag(){
		return mFrameMarginFlag;
	}
	
	/**
	 * XMLから取得されたフレームマージン情報上値格納
	 * @param above
	 */
	public void setFrameMarginAbove(int above){
		// Margins are plain ints with no unit conversion here, so the value from the XML is
		// returned exactly as stored.
		mFrameMarginAbove = above;
	}
	/**
	 * フレームマージン上情報値返却
	 * @return
	 */
	public int getFrameMarginAbove(){
		return mFrameMarginAbove;
	}
	
	/**
	 * XMLから取得されたフレームマージン情報下格納
	 * @param below
	 */
	public void setFrameMarginBelow(int below){
		mFrameMarginBelow = below;
	}
	/**
	 * フレームマージン下情報値返却
	 * @return
	 */
	public int getFrameMarginBelow(){
		return mFrameMarginBelow;
	}
	
	/**
	 * XMLから取得されたフレームマージン情報右格納
	 * @param right
	 */
	public void setFrameMarginRight(int right){
		mFrameMarginRight = right;
	}
	/**
	 * フレームマージン右情報値返却
	 * @return
	 */
	public int getFrameMarginRight(){
		return mFrameMarginRight;
	}
	
	/**
	 * XMLから取得されたフレームマージン情報左格納
	 * @param left
	 */
	public void setFrameMarginLeft(int left){
		mFrameMarginLeft = left;
	}
	/**
	 * フレームマージン左情報値返却
	 * @return
	 */
	public int getFrameMarginLeft(){
		// Like the other three sides, returns 0 unless setFrameMarginLeft was called.
		return mFrameMarginLeft;
	}
	
	/**
	 * XMLから取得されたページ表示モードフラグ格納
	 * @param mode
	 */
	public void setPageDisplayMode(String mode){
		mPageDispMode = mode;
	}
	/**
	 * ページ表示モードフラグ返却
	 * @return
	 */
	public String getPageDisolayMode(){
		// Returns null when no mode was set, because mPageDispMode is the one display setting
		// without a default.
		return mPageDispMode;
	}
	
	/**
	 * XMLから取得されたメジャーバージョン格納
	 * @param version
	 */
	public void setMajorVersion(int version){
		mMajorVersion = version;
	}	
	/**
	 * メジャーバージョン情報返却
	 * @return
	 */
	public int getMajorVersion(){
		// Each version part is read on its own and the class never combines them, so comparing
		// versions means reading all four.
		return mMajorVersion;
	}	
	
	/**
	 * XMLから取得されたマイナーバージョン格納
	 * @param version
	 */
	public void setMinorVersion(int version){
		mMinorVersion = version;
	}
	/**
	 * マイナーバージョン情報返却
	 * @return
	 */
	public int getMinorVersion(){
		return mMinorVersion;
	}	
	
	/**
	 * XMLから取得されたリリースバージョン格納
	 * @param version
	 */
	public void setReleaseVersion(int version){
		mReleaseVersion = version;
	}
	/**
	 * リリースバージョン情報返却
	 * @return
	 */
	public int getReleaseVersion(){
		return mReleaseVersion;
	}	
	
	/**
	 * XMLから取得されたビルドバージョン格納
	 * @param version
	 */
	public void setBuildVersion(int version){
		mBuildVersion = version;
	}
	/**
	 * ビルドバージョン情報返却
	 * @return
	 */
	public int getBuildVersion(){
		return mBuildVersion;
	}	
	
	/**
	 * XMLから取得された制作日格納
	 * @param date
	 */
	public void setReleaseDate(String date){
		// The string is turned into a Date by Utility.getParseDate at the moment it is set, so
		// only the parsed result is kept and the original text cannot be read back.
		mReleaseData = Utility.getParseDate(date);
	}
	/**
	 * 制作日情報返却
	 * @return
	 */
	public Date getReleaseDate(){
		// Returns the stored Date object itself, so a caller that changes the returned object also
		// changes the date held here.
		return mReleaseData;
	}	
	
	/**
	 * XMLから取得されたタイトル情報格納
	 * @param titleInfo
	 */
	public void setBookInfoTitle(String titleInfo){
		mBookInfoTitle = titleInfo;
	}
	/**
	 * タイトル情報返却
	 * @return
	 */
	public String getBookInfoTitle(){
		// Returns null until setBookInfoTitle is called, unlike the header and footer strings,
		// which start empty.
		return mBookInfoTitle;
	}	
	
	/**
	 * XMLから取得された著者情報格納
	 * @param author
	 */
	public void setBookInfoAuthor(String author){
		mBookInfoAuthor = author;
	}
	/**
	 * 著者情報返却
	 * @return
	 */
	public String getBookInfoAuthor(){
		return mBookInfoAuthor;
	}	
	
	/**
	 * XMLから取得された出版社情報格納
	 * @param publicInfo
	 */
	public void setBookInfoPublicher(String publicInfo){
		mBookInfoPublisher = publicInfo;
	}
	/**
	 * 出版社情報返却
	 * @return
	 */
	public String getBookInfoPublisher(){
		// As with title and author, null means no publisher was stored.
		return mBookInfoPublisher;
	}
}
