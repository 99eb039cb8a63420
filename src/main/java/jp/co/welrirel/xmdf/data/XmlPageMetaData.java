/*
 * Holds the metadata of one page read from XML: the string constants name the page's elements and
 * attributes, and the fields keep the parsed values behind simple getters and setters. Most
 * setters assign the argument unchanged over a default given at the field's declaration. The two
 * date setters parse text through Utility.getParseDate, and setNombreDrawable turns an int flag
 * into a boolean. Marker, page-link and hyperlink entries accumulate in lists through add methods,
 * and the getters hand back those same lists.
 */
package jp.co.welrirel.xmdf.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.application.util.Utility;

/**
 * Instances are Serializable, but the three lists are transient. They are left out of the
 * serialized form, and on a deserialized copy they are null, because field initializers do not run
 * during deserialization.
 */
public class XmlPageMetaData implements Serializable {

	/**
	 * Fixed stream version; serialized copies stay readable only while this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only int that makes setNombreDrawable set the flag; 0, 2 or any other value clears it.
	 */
	private static final int XML_PAGE_IS_NOMBRE_YES = 1;

	public static final String TAG_PAGE_PAGE = "page";

	public static final String TAG_PAGE_HEADER = "header";

	public static final String TAG_PAGE_META = "meta";

	public static final String TAG_PAGE_TITLE = "titile";

	public static final String TAG_PAGE_BODY = "body";

	public static final String TAG_PAGE_HEADER_VERSION = "version";

	public static final String TAG_PAGE_HEADER_TYPE = "type";

	public static final String TAG_PAGE_CONSTRUCTDIRECTION = "constructDirection";

	public static final String TAG_PAGE_CONSTRUCTDIRECTION_VALUE = "value";

	public static final String TAG_PAGE_NOMBRE = "nombre";

	public static final String TAG_PAGE_CHAPTER = "chapter";

	public static final String TAG_PAGE_WHITEPAGE = "isWhitePage";

	public static final String TAG_PAGE_OFFSET = "offset";

	public static final String TAG_PAGE_STARTOFFSET = "startOffset";

	public static final String TAG_PAGE_ENDOFFSET = "endOffset";

	public static final String TAG_PAGE_PERCENT = "percent";

	public static final String TAG_PAGE_NOTES = "notes";

	public static final String TAG_PAGE_PREV = "prev";

	public static final String TAG_PAGE_NEXT = "next";

	/** Page link tags */
	public static final String TAG_PAGE_LINK = "pageLink";
	/**
	 * Several groups reuse the same child strings ("id", "rect", "x", "y", "w", "h",
	 * "expirationDate"), so the string alone does not tell which group a tag belongs to.
	 */
	public static final String TAG_PAGE_LINK_ID = "id";
	public static final String TAG_PAGE_LINK_PAGEIDS = "pageIds";
	public static final String TAG_PAGE_LINK_PAGEIDS_ID = "pageId";
	public static final String TAG_PAGE_LINK_RECT = "rect";
	public static final String TAG_PAGE_LINK_RECT_X = "x";
	public static final String TAG_PAGE_LINK_RECT_Y = "y";
	public static final String TAG_PAGE_LINK_RECT_W = "w";
	public static final String TAG_PAGE_LINK_RECT_H = "h";
	public static final String TAG_PAGE_LINK_EXPIRATIONDATE = "expirationDate";

	/** Hyperlink tags */
	public static final String TAG_PAGE_HYPERLINK = "hyperLink";
	public static final String TAG_PAGE_HYPERLINK_ID = "id";
	public static final String TAG_PAGE_HYPERLINK_TARGET = "target";
	public static final String TAG_PAGE_HYPERLINK_PATHS = "paths";
	public static final String TAG_PAGE_HYPERLINK_PATHS_PATH = "path";
	public static final String TAG_PAGE_HYPERLINK_RECT = "rect";
	public static final String TAG_PAGE_HYPERLINK_RECT_X = "x";
	public static final String TAG_PAGE_HYPERLINK_RECT_Y = "y";
	public static final String TAG_PAGE_HYPERLINK_RECT_W = "w";
	public static final String TAG_PAGE_HYPERLINK_RECT_H = "h";
	public static final String TAG_PAGE_HYPERLINK_EXPIRATIONDATE = "expirationDate";

	public static final String TAG_PAGE_AREA = "area";

	public static final String TAG_PAGE_AREA_BASE_H = "baseH";

	public static final String TAG_PAGE_AREA_BASE_W = "baseW";

	public static final String TAG_PAGE_AREA_H = "h";

	public static final String TAG_PAGE_AREA_W = "w";

	public static final String TAG_PAGE_BOOKMARKINFO = "bookMarkInfo";

	public static final String TAG_PAGE_BOOKMARKINFO_KEY = "uniqueKey";

	public static final String TAG_PAGE_BOOKMARKINFO_OFFSET = "offset";

	public static final String TAG_PAGE_BOOKMARKINFO_DATE = "inputDate";

	public static final String TAG_PAGE_MARKER = "markerInfo";

	public static final String TAG_PAGE_MARKER_STARTPOS = "startPos";

	public static final String TAG_PAGE_MARKER_ENDPOS = "endPos";

	public static final String TAG_PAGE_MARKER_COLOR = "color";

	public static final String TAG_PAGE_MARKER_KEY = "uniqueKey";

	public static final String TAG_PAGE_MARKER_DATE = "inputDate";

	public static final String TAG_PAGE_MARKER_COMMENT = "comment";

	public static final String TAG_PAGE_MARKER_RECT = "rect";

	public static final String TAG_PAGE_MARKER_RECT_X = "x";

	public static final String TAG_PAGE_MARKER_RECT_Y = "y";

	public static final String TAG_PAGE_MARKER_RECT_W = "w";

	public static final String TAG_PAGE_MARKER_RECT_H = "h";

	public static final String TAG_PAGE_SOUNDS = "sounds";

	public static final String TAG_PAGE_SOUNDS_ID = "id";

	public static final String TAG_PAGE_SOUNDS_RECT = "rect";

	public static final String TAG_PAGE_SOUNDS_RECT_X = "x";

	public static final String TAG_PAGE_SOUNDS_RECT_Y = "y";

	public static final String TAG_PAGE_SOUNDS_RECT_W = "w";

	public static final String TAG_PAGE_SOUNDS_RECT_H = "h";

	public static final String TAG_PAGE_SOUNDS_ICON = "icon";

	public static final String TAG_PAGE_SOUNDS_PICON = "picon";

	public static final String TAG_PAGE_SOUNDS_DELIVERYTYPE = "deliveryType";

	public static final String TAG_PAGE_SOUNDS_PLAYTYPE = "playType";

	public static final String TAG_PAGE_SOUNDS_PATHS = "paths";

	public static final String TAG_PAGE_SOUNDS_PATHS_PATH = "path";

	public static final String TAG_PAGE_SOUNDS_COLOR = "areaColor";

	public static final String TAG_PAGE_SOUNDS_EXPIRATIONDATE = "expirationDate";

	public static final String TAG_PAGE_IS_NOMBRE = "isNombre";

	/**
	 * String fields start as "" rather than null, so their getters return an empty string until a
	 * setter runs.
	 */
	private String mHeaderVer = "";

	/**
	 * Header type and construct direction both default to 1, while chapter defaults to 0.
	 */
	private int mHeaderType = 1;

	private int mConstructDirectionValue = 1;

	private String mNombre = "";

	private int mChapter = 0;

	/**
	 * The default for isWhitePage; setWhitePage stores any int it gets, with no check against this
	 * constant.
	 */
	private static final int XML_PAGE_WHITEPAGE_NO = 0;

	private int isWhitePage = XML_PAGE_WHITEPAGE_NO;

	private String mTitle = "";

	private String mOffset = "";

	/**
	 * Unlike the other strings, prev and next start as null, so callers of getPrev and getNext
	 * must handle null when no value was set.
	 */
	private String mPrev = null;

	private String mNext = null;

	private String mStartOffset = "";

	private String mEndOffset = "";

	private int mPercent = 0;

	private String mNotes = "";

	/**
	 * The four area values default to 0.0 and are stored as given, with no range or sign check.
	 */
	private double mAreaBaseH = 0.0;
	private double mAreaBaseW = 0.0;
	private double mAreaH = 0.0;
	private double mAreaW = 0.0;

	private String mBookmarkInfoUniqueKey = "";

	private String mBookmarkOffset = "";

	/**
	 * Stays null until setBookmarkDate runs; afterwards it holds whatever Utility.getParseDate
	 * returned.
	 */
	private Date mBookmarkInfoDate = null;

	/**
	 * Each list is created empty for a new instance and only grows through its add method; nothing
	 * here removes entries.
	 */
	private transient List<XmdfMarkerInfo> mMarkerList = new ArrayList<XmdfMarkerInfo>();

	private transient List<PageLinkData> mLinkList = new ArrayList<PageLinkData>();

	private transient List<HyperLinkData> mHyperLinkList = new ArrayList<HyperLinkData>();

	/**
	 * Sound-area colour as an int, defaulting to 0 until setSoundsColor is called.
	 */
	private int mSoundsColor = 0;

	private String mSoundsId = "";

	private String mSoundsDeliveryType = "";

	private String mSoundsPlayType = "";

	private String mSoundsPath = "";

	/**
	 * Position and size of the sound area, each 0.0 until set and stored without validation.
	 */
	private double mSoundsRectX = 0.0;
	private double mSoundsRectY = 0.0;
	private double mSoundsRectH = 0.0;
	private double mSoundsRectW = 0.0;

	private String mSoundsIcon = "";

	private String mSoundsPIcon = "";

	/**
	 * Null until setSoundsDate runs, like the bookmark date.
	 */
	private Date mSoundsExpirationDate = null;

	/**
	 * Changed only through setNombreDrawable, so it is false until that method receives exactly 1.
	 */
	private boolean mIsNombre = false;

	public void setHeaderVersion(String arg_HeaderVer) {
		
		mHeaderVer = arg_HeaderVer;
		
	}

	public String getHeaderVersion() {
		return mHeaderVer;
	}

	public void setHeaderType(int arg_HeaderType) {
		
		mHeaderType = arg_HeaderType;
		
	}

	public int getHeaderType() {
		return mHeaderType;
	}

	/**
	 * Stores the direction value as given; no value is rejected.
	 */
	public void setConstructDirect(int constructDirectionValue) {
		mConstructDirectionValue = constructDirectionValue;
	}

	public int getConstructDirect() {
		return mConstructDirectionValue;
	}

	public void setNombre(String arg_Nombre) {
		
		mNombre = arg_Nombre;
		
	}

	public String getNombre() {
		return mNombre;
	}

	public void setChapter(int arg_Chapter) {
		
		mChapter = arg_Chapter;
	}

	public int getChapter() {
		return mChapter;
	}

	/**
	 * The parameter has the same name as the field, so "this." is needed to assign the field
	 * rather than the parameter.
	 */
	public void setWhitePage(int isWhitePage) {
		
		this.isWhitePage = isWhitePage;
	}

	public int getWhitePage() {
		return isWhitePage;
	}

	public void setTitle(String arg_Title) {
		
		mTitle = arg_Title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setOffset(String arg_Offset) {
		
		mOffset = arg_Offset;
	}

	public String getOffset() {
		return mOffset;
	}

	/**
	 * Passing null here puts the field back in its initial unset state.
	 */
	public void setPrev(String arg_Prev) {
		
		mPrev = arg_Prev;
	}

	public String getPrev() {
		return mPrev;
	}

	public void setNext(String arg_Next) {
		
		mNext = arg_Next;
	}

	public String getNext() {
		return mNext;
	}

	public void setStartOffset(String arg_StartOffset) {
		
		mStartOffset = arg_StartOffset;
	}

	public String getStartOffset() {
		return mStartOffset;
	}

	public void setEndOffset(String arg_EndOffset) {
		
		mEndOffset = arg_EndOffset;
	}

	public String getEndOffset() {
		return mEndOffset;
	}

	public void setPercent(int percent) {
		
		mPercent = percent;
	}

	public int getPercent() {
		return mPercent;
	}

	public void setNotes(String string) {
		
		mNotes = string;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setAreaBaseH(double areaH) {
		
		mAreaBaseH = areaH;
	}

	public double getAreaBaseH() {
		return mAreaBaseH;
	}

	public void setAreaBaseW(double areaW) {
		
		mAreaBaseW = areaW;
	}

	public double getAreaBaseW() {
		return mAreaBaseW;
	}

	public void setAreaH(double h) {
		
		mAreaH = h;
	}

	public double getAreaH() {
		return mAreaH;
	}

	public void setAreaW(double w) {
		
		mAreaW = w;
	}

	public double getAreaW() {
		return mAreaW;
	}

	public void setBookmarkInfoKey(String key) {
		
		mBookmarkInfoUniqueKey = key;

	}

	public String getBookmarkInfoKey() {
		return mBookmarkInfoUniqueKey;
	}

	public void setBookmarkInfoOffset(String offset) {
		
		mBookmarkOffset = offset;
	}

	public String getBookmarkInfoOffset() {
		return mBookmarkOffset;
	}

	/**
	 * Parses the given text and stores it as the bookmark date.
	 * 
	 * @param date
	 *            date text
	 */
	public void setBookmarkDate(String date) {
		
		// Parsing is left entirely to Utility.getParseDate; whatever it returns for this text,
		// null included, is stored and overwrites any earlier date.
		mBookmarkInfoDate = Utility.getParseDate(date);
	}

	public Date getBookmarkDate() {
		return mBookmarkInfoDate;
	}

	public void addMarkerList(XmdfMarkerInfo info) {
		
		// Appends at the end without any duplicate or null check, so entries keep their insertion
		// order and repeats are all kept.
		mMarkerList.add(info);
	}

	/**
	 * Returns the internal list itself, so a caller that adds or removes entries changes this
	 * object's markers.
	 */
	public List<XmdfMarkerInfo> getMarkerList() {
		return mMarkerList;
	}

	public void addPageLinkList(PageLinkData data) {
		
		// Same rule as the marker list: plain append, order kept, duplicates allowed.
		mLinkList.add(data);
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<PageLinkData> getPageLinkList() {
		return mLinkList;
	}
	
	public void addHyperLinkList(HyperLinkData data){
		
		// Plain append, in call order.
		mHyperLinkList.add(data);

	}
	
	public List<HyperLinkData> getHyperLinkList(){
		
		// Returns the live list, so a caller's changes reach this object.
		return mHyperLinkList;

	}

	public void setSoundsColor(int soundsColor) {
		
		mSoundsColor = soundsColor;
	}

	public int getSoundsColor() {
		return mSoundsColor;
	}

	public void setSoundsId(String soundsId) {
		
		mSoundsId = soundsId;
	}

	public String getSoundsId() {
		return mSoundsId;
	}

	public void setSoundsDeliveryType(String soundsDeliveryType) {
		
		mSoundsDeliveryType = soundsDeliveryType;
	}

	public String getSoundsDeliveryType() {
		return mSoundsDeliveryType;
	}

	public void setSoundsPlayType(String soundsPlayType) {
		
		mSoundsPlayType = soundsPlayType;
	}

	public String getSoundsPlayType() {
		return mSoundsPlayType;
	}

	public void setSoundsPath(String soundsPath) {
		
		mSoundsPath = soundsPath;
	}

	public String getSoundsPath() {
		return mSoundsPath;
	}

	public void setSoundsRectX(double soundsRectX) {
		
		mSoundsRectX = soundsRectX;
	}

	public double getSoundsRectX() {
		return mSoundsRectX;
	}

	public void setSoundsRectY(double soundsRectY) {
		
		mSoundsRectY = soundsRectY;
	}

	public double getSoundsRectY() {
		return mSoundsRectY;
	}

	public void setSoundsRectH(double soundsRectH) {
		
		mSoundsRectH = soundsRectH;
	}

	public double getSoundsRectH() {
		return mSoundsRectH;
	}

	public void setSoundsRectW(double soundsRectW) {
		
		mSoundsRectW = soundsRectW;
	}

	public double getSoundsRectW() {
		return mSoundsRectW;
	}

	public void setSoundsIcon(String soundsIcon) {
		
		mSoundsIcon = soundsIcon;
	}

	public String getSoundsIcon() {
		return mSoundsIcon;
	}

	public void setSoundsPIcon(String soundsPIcon) {
		
		mSoundsPIcon = soundsPIcon;
	}

	public String getSoundsPIcon() {
		return mSoundsPIcon;
	}

	/**
	 * Parses the given text and stores it as the sounds expiration date.
	 * 
	 * @param date
	 *            date text
	 */
	public void setSoundsDate(String date) {
		
		// Same parsing path as setBookmarkDate, through Utility.getParseDate, storing the result
		// unchecked.
		mSoundsExpirationDate = Utility.getParseDate(date);
	}

	public Date getSoundsDate() {
		return mSoundsExpirationDate;
	}
	
	/** The nombre is drawable only when the value equals XML_PAGE_IS_NOMBRE_YES. */
	public void setNombreDrawable(int value) {
		
		// Each call overwrites the previous state. For example, value 1 gives true, and a later
		// call with 0 or 2 gives false again.
		if (value == XML_PAGE_IS_NOMBRE_YES) {
			mIsNombre = true;
		} else {
			mIsNombre = false;
		}
	}
	
	/**
	 * Reflects only the last value passed to setNombreDrawable, and is false if that method was
	 * never called.
	 */
	public boolean isNombreDrawable() {
		return mIsNombre;
	}

}
