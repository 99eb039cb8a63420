/*
 * Bridges Java code to a native reading engine through JNI: private native methods do the work,
 * and each public Wrapper method forwards its arguments to one of them while holding this object's
 * monitor, so calls made through the wrappers never overlap on one instance. Nested classes are
 * plain mutable records that callers allocate and pass in, and the native side reads or fills
 * their public fields. pLong, pShort, pString and pFloat are one-field boxes that carry extra
 * results out, since a callee cannot change a Java primitive argument. The xmdf-prefixed methods
 * give byte-level access to a BookFile taken from the Reader given to the constructor, and are not
 * synchronized. xmdfOpen has to run first: until it sets that file, xmdfGetC, xmdfSeek, xmdfRead
 * and xmdfTell only log and return 0, and xmdfClose only logs.
 */
package com.example.ebijnisample;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import jp.co.welrirel.application.util.Logger;
import jp.co.welrirel.base.ebook.io.BookFile;
import jp.co.welrirel.base.ebook.io.Reader;
import jp.co.welrirel.xmdf.data.XmdfTapResult;

public class EbiHead {
	
	/**
	 * Source of the book file, set once by the constructor and read only by xmdfOpen; when it is
	 * null, xmdfOpen leaves mBookFile untouched.
	 */
	private Reader mReader = null;
	
	/**
	 * File used by the xmdf byte-access methods; null until xmdfOpen assigns it, and each method
	 * that touches it checks for null first, falling back to a 0 result.
	 */
	private BookFile mBookFile = null;
	
	/**
	 * Only stores the reader; no file is opened here, so mBookFile stays null until xmdfOpen is
	 * called.
	 */
	public EbiHead(Reader reader)
	{
		mReader = reader;
	}
	
	public static final byte	SEARCH_RESULT_NOT_EXIST                     = 0x00;
	public static final byte	SEARCH_RESULT_EXIST                         = 0x01;
	/**
	 * The small code sets below are separate groups whose values repeat: 1 is FORCE,
	 * VIEWER_TYPE_TEXT, HIDE, PORTRAIT and RECT_DEL_UPPER at once, so a value only means something
	 * together with the argument or field it is used for.
	 */
	public static final short 	V_DEF_FLAG_NO_FORCE                         = 0;
	public static final short 	V_DEF_FLAG_FORCE                            = 1;
	public static final short 	V_DEF_FLAG_NONE                             = 2;
	public static final short 	V_DEF_VIEWER_TYPE_TEXT                      = 1;
	public static final short 	V_DEF_SHOW                                  = 0;
	public static final short 	V_DEF_HIDE                                  = 1;
	public static final short 	V_DEF_PORTRAIT                              = 1;
	public static final short 	V_DEF_LANDSCAPE                             = 2;
	public static final short 	V_DEF_RECT_DEL_UPPER                        = 1;    /**< 上側の補正を行う */
	public static final short 	V_DEF_RECT_DEL_LOWER                        = 2;    /**< 下側の補正を行う */
	
	/**
	 * V_SUCCESS is typed long like the status most native methods here return, while
	 * V_MOVE_SUCCESS is an int with the same value 0.
	 */
	public static final long	V_SUCCESS												= 0;
	public static final int		V_MOVE_SUCCESS											= 0;

	/**
	 * Upper bounds for string and buffer lengths; no method in this class reads them, so callers
	 * that size arrays or trim text apply them on their own.
	 */
	public static final int 	V_DEF_CHAPTERTITLELEN_MAX                   = 1024;
	public static final int 	V_DEF_UNIQUEKEY_LEN                         = 20;
	public static final int 	V_DEF_TABLEOFCONTENTSTITLELEN_MAX           = 1024;
	public static final int 	V_DEF_OFFSETLEN_MAX                         = 32;
	public static final int 	V_DEF_COMMENTLEN_MAX                        = 140;
	public static final int 	V_DEF_STARTPOSLEN_MAX                       = 32;
	public static final int 	V_DEF_ENDPOSLEN_MAX                         = 32;
	public static final int 	V_DEF_DATE_MAX                              = 23;
	public static final short 	V_DEF_CD_PORTRAIT                           = 1;
	public static final short 	V_DEF_CD_LANDSCAPE                          = 2;
	public static final short 	V_DEF_BIND_RIGHT                            = 1;
	public static final short 	V_DEF_BIND_LEFT                             = 2;
	public static final int 	V_DEF_NONBLE_MAX                            = 128;
	public static final int 	V_DEF_PAGETITLELEN_MAX                      = 1024;
	public static final int 	V_DEF_SEARCHTEXTLEN_MAX                     = 100;
	public static final int 	V_DEF_SEARCHTEXT_BEFORELEN_MAX              = 64;
	public static final int 	V_DEF_SEARCHTEXT_AFTERLEN_MAX               = 64;
	public static final int 	V_DEF_LINK_MAX                              = 1024;
	public static final int 	V_DEF_LINK_EXPIRATIONDATE_MAX               = 19;
	public static final int 	V_DEF_LINK_OBJECT_ID_MAX                    = 256;
	/**
	 * Two pairs share the values 1 and 2: BEFORE/AFTER gives a direction and SUCCESS/FAILURE a
	 * result, so BEFORE and SUCCESS are both 1 and cannot be told apart by value alone.
	 */
	public static final int 	V_DEF_CONNECTMARKER_AFTER                   = 2;
	public static final int 	V_DEF_CONNECTMARKER_BEFORE                  = 1;
	public static final int 	V_DEF_CONNECTMARKER_SUCCESS                 = 1;
	public static final int 	V_DEF_CONNECTMARKER_FAILURE                 = 2;
	public static final short 	V_DEF_CV_P_TO_O_START                       = 1;
	public static final short 	V_DEF_CV_P_TO_O_MIDDLE                      = 2;
	public static final short 	V_DEF_CV_P_TO_O_END                         = 3;
	public static final int 	V_DEF_FONTNAMELEN_MAX                       = 128;
	public static final short 	V_DEF_COORDINATES_PX                        = 1;
	public static final short 	V_DEF_COORDINATES_FLOATING                  = 2;
	public static final short 	V_DEF_START_EDITMARKER                      = 1;
	public static final short 	V_DEF_NOT_EDITMARKER                        = 2;
	/**
	 * Edit-marker flags are single bits that can be combined with OR: INDEPENDENT is 1, the next
	 * four are 2, 4, 8 and 16, EMPTY is 1 << 5 = 32 and OVER_FLOW is 1 << 6 = 64. For example
	 * BEFORE_DUPLICATION | AFTER_DUPLICATION gives 2 | 4 = 6, and (flags & V_DEF_EDITMARKER_EMPTY)
	 * != 0 tests one bit without disturbing the others.
	 */
	public static final int 	V_DEF_EDITMARKER_INDEPENDENT                = 0x00000001;
	public static final int 	V_DEF_EDITMARKER_BEFORE_DUPLICATION         = 0x00000001 << 1;
	public static final int 	V_DEF_EDITMARKER_AFTER_DUPLICATION          = 0x00000001 << 2;
	public static final int 	V_DEF_EDITMARKER_BEFORE_CONNECTEMARKER      = 0x00000001 << 3;
	public static final int 	V_DEF_EDITMARKER_AFTER_CONNECTEMARKER       = 0x00000001 << 4;
	public static final int 	V_DEF_EDITMARKER_EMPTY                      = 0x00000001 << 5;
	public static final int 	V_DEF_EDITMARKER_OVER_FLOW                  = 0x00000001 << 6;
	public static final short 	V_DEF_EDITMARKER_STARTPOS                   = 1;
	public static final short 	V_DEF_EDITMARKER_ENDPOS                     = 2;
	public static final short 	V_DEF_SEARCHTYPE_ALL                        = 0x0001;
	public static final short 	V_DEF_SEARCHTYPE_INDIVIDUAL                 = 0x0002;
	public static final int 	V_DEF_MARKER_MAX                            = 100;
	public static final int 	V_DEF_BOOKMARK_MAX                          = 100;
	/**
	 * These view modes are int, the same type as the viewMode parameters of
	 * switchCoreEngineUseAppCoordinates and getLinkInfo, so they pass without a cast.
	 */
	public static final int		V_SINGLE_VIEWMODE								= 0x0000;
	public static final int		V_APP_SPREAD_VIEWMODE							= 0x0001;
	public static final short 	V_DEF_PAGING_CTRL_TYPE_PAGENO               = 1;
	public static final short 	V_DEF_PAGING_CTRL_TYPE_OFFSET               = 2;
	/**
	 * BOOK_TYPE reuses 1 and 2 from the PAGING_CTRL_TYPE pair above and adds 3 as a third case.
	 */
	public static final short 	V_DEF_BOOK_TYPE_URL                         = 1;
	public static final short 	V_DEF_BOOK_TYPE_OFFSET                      = 2;
	public static final short 	V_DEF_BOOK_TYPE_IMAGE                       = 3;
	public static final short	V_PAGEINFO_STILL_REMAIND						= 1;									//!< 改頁処理中でオフセットを確定できないことを表す

	
	/**
	 * Bookmark record passed in arrays to setBookInfoWrapper. There is no separate title field:
	 * setTitle writes uniqueKey, so a title and a unique key set on the same object overwrite each
	 * other.
	 */
	public static class BookMarkInfo
	{
		public String uniqueKey;
		public String offset;
		public String inputDate;
		public long color;
		
		public void setTitle(String title) {
			uniqueKey = title;
		}
	    public void setoffset(String loffset) {
	        offset = loffset;
	    }
	    public void setinputDate(String linputDate) {
	    	inputDate = linputDate;
	    }
	    public void setcolor(long lcolor) {
	    	color = lcolor;
	    }
		
	}

	/**
	 * Marker record exchanged with the native marker methods, where startPos and endPos are
	 * strings like the other offsets in this class. Each setter stores its argument unchanged into
	 * the field of the matching name.
	 */
	public static class MarkerInfo
	{
		public String uniqueKey;
		public String startPos;
		public String endPos;
		public int color;
		public String comment;
		public String inputDate;

		public void setUniqueKey(String lUniqueKey) {
			uniqueKey = lUniqueKey;
		}
		public void setStartPos(String lStartPos) {
			startPos = lStartPos;
		}
		public void setEndPos(String lEndPos) {
			endPos = lEndPos;
		}
		public void setColor(int lColor) {
			color = lColor;
		}
		public void setComment(String lComment) {
			comment = lComment;
		}
		public void setInputDate(String lInputDate) {
			inputDate = lInputDate;
		}
	}

	/**
	 * Table-of-contents entry, passed in arrays to getTableOfContentsListWrapper. pos is created
	 * with the object, so the four position setters can write into it at once; if several entries
	 * were given one shared PositionInfo, a setter on one entry would change them all.
	 */
	public static class TableOfContentsInfo
	{
		public String            titleBuf;
        public PositionInfo      pos = new PositionInfo();
        public long              titleBufSize;

        public void setTitle(String lTitle) {
            titleBuf = lTitle;
        }
        public void settitleBufSize(long ltitleBufSize) {
        	titleBufSize = ltitleBufSize;
        }
        public void setOffset(String loffset) {
            pos.offset = loffset;
        }
        public void setpercentPos(long lpercentPos) {
        	pos.percentPos = lpercentPos;
        }
        public void setstartPos(String lstartPos) {
        	pos.startPos = lstartPos;
        }
        public void setendPos(String lendPos) {
        	pos.endPos = lendPos;
        }
	}

	/**
	 * A location given as an offset string, a percentage and a start/end string pair;
	 * getMarkerRegistInfoWrapper and getSelectMarkerRectangleWrapper take it as an argument, and
	 * TableOfContentsInfo embeds one.
	 */
	public static class PositionInfo
	{
		public String offset;
		public long percentPos;
		public String startPos;
		public String endPos;

	    public void setOffset(String loffset) {
	        offset = loffset;
	    }
	    public void setpercentPos(long lpercentPos) {
	    	percentPos = lpercentPos;
	    }
	    public void setstartPos(String lstartPos) {
	    	startPos = lstartPos;
	    }
	    public void setendPos(String lendPos) {
	    	endPos = lendPos;
	    }
	}

	/**
	 * Point with double x and y, used alone and in arrays by the marker, selection and link
	 * methods; getSelectRectangleInfoWrapper is the one that takes plain int coordinates instead.
	 */
	public static class CoordinatesInfo
	{
		public double x;
		public double y;
	}

	/**
	 * Link record. Setters store into these fields: setpercentPos into type, setstartPos into
	 * expirationDate and setendPos into id, while setmovePos writes movePos; buf and bufSize have
	 * no setters and are assigned directly.
	 */
	public static class LinkInfo
	{
		public String id;
		public String expirationDate;
		public String movePos;
		public byte[] buf;
		public long bufSize;
		public short type;
		public void setmovePos(String lmovePos) {
			movePos = lmovePos;
		}
		public void setpercentPos(short  lpercentPos) {
			type = lpercentPos;
		}
		public void setstartPos(String lstartPos) {
			expirationDate = lstartPos;
		}
		public void setendPos(String lendPos) {
			id = lendPos;
		}
	}

	/**
	 * Width and height as doubles; each setter stores one value unchanged.
	 */
	public static class SizeInfo
	{
		public double w;
		public double h;
		public void setH(double inputH) {
			h = inputH;
		}
		public void setW(double inputW) {
			w = inputW;
		}
	}

	/**
	 * Both parts are created with the rectangle, so code holding a new RectangleInfo can set
	 * coordinates.x or size.w at once. A freshly allocated RectangleInfo[] still has null
	 * elements; only elements built with new RectangleInfo() carry these parts.
	 */
	public static class RectangleInfo
	{
		public CoordinatesInfo coordinates = new CoordinatesInfo();
		public SizeInfo size = new SizeInfo();
	}
	
	/**
	 * Page position as strings: the current offset, the previous and next pages, the start and end
	 * offsets, plus an int percent. setValues assigns all six in parameter order, so swapping two
	 * string arguments silently swaps the fields.
	 */
	public static class PageMeta
	{
		public String offset;
		public String prev;
		public String next;
		public String startOffset;
		public String endOffset;
		public int percent;
		public void setValues(
			String lOffset,
			String lPrev,
			String lNext,
			String lStartOffset,
			String lEndOffset,
			int lPercent)
		{
			offset = lOffset;
			prev = lPrev;
			next = lNext;
			startOffset = lStartOffset;
			endOffset = lEndOffset;
			percent = lPercent;
		}
	}
	/**
	 * Four short flags passed to getPageCompulsionInfoWrapper. setBaseEnableChange writes the
	 * field spelled baselineEnabelChage; the other three setters write the field their name gives.
	 */
	public static class PageCompulsionInfo
	{
		public short bgColorEnableChange;
		public short textColorEnableChange;
		public short baselineEnabelChage;
		public short bgImageEnableChange;

		public void setBaseEnableChange(short lEnableChange) {
			baselineEnabelChage = lEnableChange;
		}
		public void setBGColorEnableChange(short lBgColorEnableChange) {
			bgColorEnableChange = lBgColorEnableChange;
		}
		public void setBGImageEnableChange(short lBgImageEnableChange) {
			bgImageEnableChange = lBgImageEnableChange;
		}
		public void setTextColorEnableChange(short lTextColorEnableChange) {
			textColorEnableChange = lTextColorEnableChange;
		}
	}

	/**
	 * Mutable box for a long out-value: Java passes the reference by value, so native code can
	 * assign num and the caller sees it after return. A reused box keeps its previous value until
	 * a call overwrites it.
	 */
	public static class pLong
	{

        public long num;

    }

    /**
     * Same box pattern as pLong for a short, used by the marker edit and connect calls and by the
     * hashira methods.
     */
    public static class pShort
    {

        public short num;

    }

    /**
     * The constructor sets value to an empty string rather than leaving it null, so value.length()
     * on a fresh box does not throw; setValue can still store null.
     */
    public static class pString
    {

        public String value;

        public pString()
        {
            value = "";
        }
        public void setValue(String set)
        {
            value = set;
        }
    }

    /**
     * Box passed to setFontSizeWrapper; its field is named pfloat, not num as in the long and
     * short boxes.
     */
    public static class pFloat
    {

        public float pfloat;

    }

	/**
	 * Book-level layout values, each paired with an int flag field (flagFontName for fontName and
	 * so on), except that the four margins share one flag, flagMargin. setValues assigns all
	 * fifteen fields in parameter order.
	 */
	public static class BookMeta
	{
		public int constructDirection;
		public int flagConstructDirection;
		public String fontName;
		public int flagFontName;
		public float fontSize;
		public int flagFontSize;
		public int bindPosition;
		public int flagBindPosition;
		public float expansion;
		public int flagExpansion;
		public int marginAbove;
		public int marginBelow;
		public int marginRight;
		public int marginLeft;
		public int flagMargin;
		public void setValues(
			int lConstructDirection,
			int lFlagConstructDirection,
			String lFontName,
			int lFlagFontName,
			float lFontSize,
			int lFlagFontSize,
			int lBindPosition,
			int lFlagBindPosition,
			float lExpansion,
			int lFlagExpansion,
			int lMarginAbove,
			int lMarginBelow,
			int lMarginRight,
			int lMarginLeft,
			int lFlagMargin)
		{
			constructDirection = lConstructDirection;
			flagConstructDirection = lFlagConstructDirection;
			fontName = lFontName;
			flagFontName = lFlagFontName;
			fontSize = lFontSize;
			flagFontSize = lFlagFontSize;
			bindPosition = lBindPosition;
			flagBindPosition = lFlagBindPosition;
			expansion = lExpansion;
			flagExpansion = lFlagExpansion;
			marginAbove = lMarginAbove;
			marginBelow = lMarginBelow;
			marginRight = lMarginRight;
			marginLeft = lMarginLeft;
			flagMargin = lFlagMargin;
		}
	}

	/**
	 * Numeric form of PageMeta: each position is a flow ID plus an offset, for the current,
	 * previous, next, start and end points, with an int percent. Every field is a primitive, so
	 * default serialization writes all eleven; with the UID fixed at 1, data written before a
	 * field change still loads, and fields it lacks get their defaults.
	 */
	public static class PageRaw implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public long currentFlowID;
		public long currentOffset;
		public long prevFlowID;
		public long prevOffset;
		public long nextFlowID;
		public long nextOffset;
		public long startFlowID;
		public long startOffset;
		public long endFlowID;
		public long endOffset;
		public int percent;
		public void setValues(
			long lCurrentFlowID,
			long lCurrentOffset,
			long lPrevFlowID,
			long lPrevOffset,
			long lNextFlowID,
			long lNextOffset,
			long lStartFlowID,
			long lStartOffset,
			long lEndFlowID,
			long lEndOffset,
			int lPercent)
		{
			currentFlowID = lCurrentFlowID;
			currentOffset = lCurrentOffset;
			prevFlowID = lPrevFlowID;
			prevOffset = lPrevOffset;
			nextFlowID = lNextFlowID;
			nextOffset = lNextOffset;
			startFlowID = lStartFlowID;
			startOffset = lStartOffset;
			endFlowID = lEndFlowID;
			endOffset = lEndOffset;
			percent = lPercent;
		}
	}

	/**
	 * One search hit: the hit text with the text before and after it, each with a size field, plus
	 * the hit offset and the last searched offset. getSearchTextCurrentResultWrapper and
	 * getSearchTextRectangleWrapper both take it; the percentage field is spelled parcent and
	 * setParcent writes it.
	 */
	public static class SearchTextResultInfo
	{
		public long parcent;
		public String offset;
		public String textBuf;
		public long textBufSize;
		public String textBufBefore;
		public long textBufBeforeSize;
		public String textBufAfter;
		public long textBufAfterSize;
		public String lastSearchOffset;
		public void setOffset(String loffset) {
			offset = loffset;
		}
		public void setParcent(long lparcentPos) {
			parcent = lparcentPos;
		}
		public void setTextBuf(String ltextBuf) {
			textBuf = ltextBuf;
		}
		public void setTextBufSize(long ltextBufSize) {
        	textBufSize = ltextBufSize;
        }
		public void setTextBufBefore(String ltextBufBefore) {
			textBufBefore = ltextBufBefore;
		}
		public void setTextBufBeforeSize(long ltextBufBeforeSize) {
        	textBufBeforeSize = ltextBufBeforeSize;
        }
		public void setTextBufAfter(String ltextBufAfter) {
			textBufAfter = ltextBufAfter;
		}
		public void setTextBufAfterSize(long ltextBufAfterSize) {
			textBufAfterSize = ltextBufAfterSize;
        }
		public void setLastSearchOffset(String lLastSearchOffset) {
			lastSearchOffset = lLastSearchOffset;
		}
	}
	
	 /**
	  * Native entry points, all private, so outside code reaches them only through the
	  * synchronized wrappers below. Results come back as the return value plus whatever the native
	  * side writes into holder, array or record arguments; string arguments travel with a separate
	  * length.
	  */
	 private native long openBook(
		        String  path,
		        long    path_len,
		        String  uniqueKey,
		        long    uniqueKeyLen,
		        String  offset,
		        long    offsetLen,
		        short   forceFlag);

		    
		    private native long closeBook();
		    /**
		     * Unlike its neighbours this returns int, and its wrapper keeps the int; pagelist is a
		     * caller-allocated array whose length is fixed before the call.
		     */
		    private native int getTotalPage(PageRaw[] pagelist, PageRaw currentPage, pLong page_num);
		    private native long getPageCompulsionInfo(PageCompulsionInfo info);
		    private native long getPagingCtrlType();
		    private native long getTotalPageCnt(pLong cnt);

		    /**
		     * classify is a Java char, an unsigned 16-bit value; the byte buffer is sized by the
		     * caller and its length is not passed alongside it.
		     */
		    private native long getAbsolutelyPageAt(
		        char    classify,
		        String  startPos,
		        pLong   resultNum,
		        byte[]  buf,
		        pLong   valuCnt,
		        pString offset,
		        pLong   percent);

		    /**
		     * Takes the same kind of start offset as getAbsolutelyPageAt and two of the same
		     * holders, but no buffer.
		     */
		    private native long getAbsolutelyPageAtSize(
		        String  offset,
		        pLong  resultNum,
		        pLong valuCnt);

		    /**
		     * The length travels separately from the string; no wrapper here derives it from
		     * String.length(), so a caller that passes a stale length sends it unchanged.
		     */
		    private native long setCurrentOffset(
		        String startPos,
		        long   startPosLen);

		    private native long equalsOffset(
		        String  offset1,
		        long    offset1Len,
		        String  offset2,
		        long    offset2Len,
		        pLong   result);

		    private native long setDisplayInfo(
		        short   type,
		        long    w,
		        long    h);

		    private native long setBookInfo(
		        BookMarkInfo[]            bookMarkInfoList,
		        long                      bookMarkInfoCnt,
		        MarkerInfo[]              markerInfoList,
		        long                      markerInfoCnt);

		    /**
		     * The font, colour, margin, ruby and pitch setters below each take plain values and
		     * return only a status, with no holders.
		     */
		    private native long setConstructDirection(short direction);
		    private native long setUserFont(
		        String  fontName,
		        long    fontNameLen);

		    private native long setFontSize(pFloat fontSize);
		    private native long setTextColor(
		        short   red,
		        short   green,
		        short   blue);

		    private native long setBackGroundColor(
		        short   red,
		        short   green,
		        short   blue);

		    private native long setBackGroundImage(
		        String  imagePath,
		        long    imagePathLen);

		    private native long setFrameMargin(
		        short   upper,
		        short   lower,
		        short   right,
		        short   left);

		    private native long getBookMetaData(
		        pString metaData,
		        pLong   metaDataLen);

		    /**
		     * The Size variants take only holders, while the matching list or data calls also take
		     * the array or holder that receives the content.
		     */
		    private native long getBookMetaDataSize(pLong   metaDataMax);

		    private native long getCurrentPageMetaData(
		        pString metaData,
		        pLong   metaDataLen);

		    private native long getCurrentPageMetaDataSize(pLong metaDataSize);

		    private native long getTableOfContentsList(
		        TableOfContentsInfo[] tableOfContents,
		        pLong cnt);

		    private native long getTableOfContentsListSize(pLong cnt);

		    private native long getLinkInfoList(
		        short   pos,
		        CoordinatesInfo[] coordinates,
		        LinkInfo[] list,
		        byte[]  buf,
		        pLong   updateListNum,
		        pLong   updateSize);

		    private native long getLinkInfoListCnt(
		        short   pos,
		        CoordinatesInfo[] coordinates,
		        pLong   length,
		        pLong   updateSize);

		    private native long setShowRuby(short showRuby);

		    private native long setCharPitch(short charPitch);

		    private native long setLinePitch(short linePitch);

		    private native long startSearchText(
		         String   searchText,
		         long     searchTextSize,
		         short    searchType,
		         long     searchSize);

		    private native long endSearchText();
		    private native long getSearchTextCurrentResult(SearchTextResultInfo result);
		    private native long moveSearchTextCurrentBefore(byte[] tempResult);
		    private native long moveSearchTextCurrentAfter(byte[] tempResult);
		    private native long moveSearchStartPosition(long offset);

		    private native long getSearchTextRectangle(
		         SearchTextResultInfo result,
		         short searchType,
		         RectangleInfo[] pRectangleList,
		         pLong cnt);

		    private native long getSelectCharRectangle(
		        short   classify,
		         CoordinatesInfo startPos,
		         CoordinatesInfo endPos,
		         RectangleInfo[] rectangleList,
		        pLong   count,
		        short   ctrlStart,
		         short   ctrlEnd);

		    private native long deleteRectangleInfo(
                RectangleInfo[] rectangleList,
                int cnt);

		    private native long getSelectRectangleInfo(
                int startX,
                int startY,
                int endX,
                int endY,
                int mode,
		         RectangleInfo[] rectangleList,
		        pLong   count);

		    private native long getSelectChar(
		         short type,
		         RectangleInfo[] pRectangleInfo,
		        long    byteArraySizeLen,
		        pString result,
		        pLong   stringLen);

		    private native long getMarkerRegistInfo(
		        short   inputMode,
		         CoordinatesInfo startPos,
		         CoordinatesInfo endPos,
		         PositionInfo startEndPos);

		    private native long getMarkerRectangle(
		        short   type,
		         MarkerInfo markerInfo,
		         RectangleInfo[] rectangleList,
		        pLong   count);

		    private native long getMarkerInfoList(
		        short   inputMode,
		         CoordinatesInfo coordinates,
		         MarkerInfo[] markerInfo,
		        pLong   count);

		    private native long getMarkerOffset(
		        MarkerInfo markerInfoList,
		        pString offset,
		        long startPosLen);

		    private native long getSelectMarkerRectangle(
		        short   inputMode,
		         CoordinatesInfo startPos,
		         CoordinatesInfo endPos,
		         PositionInfo marker,
		        short   availableFlag,
		         RectangleInfo[] rectangleList,
		        pLong   count);

		    private native long isCoordinatesInfoMarker(
		        short   inputMode,
		         CoordinatesInfo top,
		         MarkerInfo marker,
		        pLong   result);

		    private native long startEditMarker(
		        short   inputMode,
		         CoordinatesInfo coordinates,
		        short   dublicationFlag,
		        pShort  result);

		    private native long getEditMarker(
		        short   inputMode,
		         CoordinatesInfo coordinates,
		        pShort  result);

		    private native long checkAroundMarkerInfo(
		        short   inputMode,
		         CoordinatesInfo startPos,
		         CoordinatesInfo endPos,
		        pShort  result);
		    private native long checkAroundMarkerInfo2(
		        short   inputMode,
		         CoordinatesInfo startPos,
				 CoordinatesInfo endPos,
				 short   dublicationFlag,
				 short   connectedFlag,
				pShort  result);


		    private native long connectEditMarkerInfo(short direction);
		    private native long connectMarkerInfo(
		        short   inputMode,
		         CoordinatesInfo prevPos,
		         CoordinatesInfo nextPos,
		        short   saveFlag,
		        pShort  result);

		    private native long connectMarkerInfo2(
		        	short   inputMode,
		        	CoordinatesInfo prevPos,
		        	CoordinatesInfo nextPos,
		        	short   saveFlag,
		        	short   oneCharFlag,
		        	short   isEdit,
                   pShort  result);

		    private native long endEditMarker();
		    /**
		     * Colour components are chars, Java's unsigned 16-bit type, so a component such as 200
		     * is passed as (char)200 and never turns negative as a byte would.
		     */
		    private native long setMarkerColor(
		        char    red,
		        char    green,
		        char    blue,
		        char    alpha);

		    /**
		     * The caller allocates the char array; its length is fixed before the call and the
		     * native side can only write elements within it.
		     */
		    private native long getMarkerColor(char[] markerColor);
		    private native long renewMarkerInfo(MarkerInfo marker);
		    private native long setMarkerInfo(
		        short   inputMode,
		         CoordinatesInfo coordinates,
		         CoordinatesInfo colorCoords);

		    private native long setMarkerInfo2(
		        short   inputMode,
				 CoordinatesInfo startPos,
				 CoordinatesInfo endPos,
				 short       availableFlag,
				 short       isEdit);

		    private native long deleteMarkerInfo(
		        short   inputMode,
		         CoordinatesInfo coordinates);

		    private native long getMarkerList(
		         MarkerInfo[] markerInfoList,
		        pLong   count);

		    /**
		     * Both flags are int; viewMode has the type of V_SINGLE_VIEWMODE and
		     * V_APP_SPREAD_VIEWMODE.
		     */
		    private native long switchCoreEngineUseAppCoordinates(int useAppCoordinatesFlag, int viewMode);
		    private native long switchCoreEngineFirstPage();
		    private native long switchCoreEngineSecondPage();
		    private native long getBookMarkNombre(pLong pageSize);
		    private native long getPageIndexAtCharactorIndex(pLong pageIndex);
		    private native long makeMarkerUseLatestSelectRectangle(pShort result);
		    private native long setMarkerNoPrepaging(short isNoPrepaging);
		    private native long movePage(int direction, int x, int y, pLong rettype);
		    /**
		     * Returns an XmdfTapResult object rather than a status, and can also write into
		     * retIdBuf, whose size the caller chooses.
		     */
		    private native XmdfTapResult getLinkInfo(int x, int y, int viewMode, byte[] retIdBuf);
		    /**
		     * Returns int, while the right and left size calls return long; all three image
		     * fetches take an int imgSize.
		     */
		    private native int getSinglePageImageSize();
		    private native long getSinglePageImage(byte[] img, int imgSize);
		    private native long setSinglePageDisplayRegion(int left, int top, int right, int bottom);
		    private native long getCurrentPagePercent();
		    private native long getRightPageImageSize();
		    private native long getRightPageImage(byte[] img, int imgSize);
		    private native long switchCoreEngineToRightPage();
		    private native long setRightPageDisplayRegion(int left, int top, int right, int bottom);
		    private native long getLeftPageImageSize();
		    private native long getLeftPageImage(byte[] img, int imgSize);
		    private native long switchCoreEngineToLeftPage();
		    private native long setLeftPageDisplayRegion(int left, int top, int right, int bottom);
		    private native long getStringUseLatestSelectRectangle(pString result);
		    private native long getPageHashAtCharacterIndex(pLong charIndex);
		    private native long getSinglePageNombre();
		    private native long getRightPageNombre();
		    private native long getLeftPageNombre();
		    private native long getSinglePageNombreMax();
		    private native long getRightPageNombreMax();
		    private native long getLeftPageNombreMax();
		    private native long getPagingMode();
		    private native long setPagingMode(int pagingMode);
		    private native long getSinglePageImageWidth();
		    private native long getSinglePageImageHeight();
		    private native long getRightPageImageWidth();
		    private native long getRightPageImageHeight();
		    private native long getLeftPageImageWidth();
		    private native long getLeftPageImageHeight();
		    private native long getBookMark(int page);
		    private native long confirmBookMark(pLong pos);
		    /**
		     * The hashira calls return the String itself; the And variants also take a pShort box
		     * for an extra flag.
		     */
		    private native String getSinglePageHashira();
		    private native String getRightPageHashira();
		    private native String getLeftPageHashira();
		    private native String getSinglePageHashiraAnd(pShort flag);
		    private native String getRightPageHashiraAnd(pShort flag);
		    private native String getLeftPageHashiraAnd(pShort flag);
		    private native String getStringUseLatestSelectRectangleAnd(pLong textSize);
	
	
	/**
	 * Arguments are renamed on the way: ebi_dir_path goes to path, inputPath to uniqueKey and
	 * viewInfo to offset, each followed by its length, and forceFlag is passed as is.
	 */
	public long openBookWrapper(
	        String       ebi_dir_path,
	        long         ebi_dir_path_len,
	        String       inputPath,
	        long         inputPathLen,
	        String       viewInfo,
	        long         viewInfoLen,
	        short        forceFlag)
	    {
	        // Holding the monitor for the whole native call makes any other wrapper on this
	        // instance wait until the open returns.
	        synchronized(this)
	        {
	            return openBook(
	                ebi_dir_path,
	                ebi_dir_path_len,
	                inputPath,
	                inputPathLen,
	                viewInfo,
	                viewInfoLen,
	                forceFlag);
	        }
	    }
	    
	    
	 /**
	  * Takes the same lock as every other wrapper, so a close waits for a native call in progress
	  * on another thread to return first.
	  */
	 public long closeBookWrapper()
	    {
	        synchronized(this)
	        {
	            return closeBook();
	        }
	    }
	 
	/**
	 * The native call receives the caller's info object and can write its four flags before the
	 * status is returned.
	 */
	public long getPageCompulsionInfoWrapper( PageCompulsionInfo info)
	    {
	        synchronized(this)
	        {
	            return getPageCompulsionInfo(info);
	        }
	    }
	    
	public long getPagingCtrlTypeWrapper()
	    {
	        synchronized(this)
	        {
	            return getPagingCtrlType();
	        }
	    }
	    
	/**
	 * The page count arrives in cnt.num; the long return value is separate, so callers read both.
	 */
	public long getTotalPageCntWrapper(
	         pLong        cnt)
	    {
	        synchronized(this)
	        {
	            return getTotalPageCnt(cnt);
	        }
	    }
	    
	    
	/**
	 * The result stays int here, unlike most wrappers; pagelist and currentPage are
	 * caller-allocated records the native side can fill, and pageCount goes to page_num.
	 */
	public int getTotalPageWrapper(
	        PageRaw[]  pagelist,
	        PageRaw    currentPage,
	        pLong      pageCount)
	    {
	        synchronized(this)
	        {
	            return getTotalPage(pagelist, currentPage, pageCount);
	        }
	    }
	    
	/**
	 * Renames as it forwards: direction to classify, pageOffset to resultNum, charOfPage to buf,
	 * pageResultMax to valuCnt and pageOffsetOut to offset; percent keeps its name.
	 */
	public long getAbsolutelyPageAtWrapper(
	        char        direction,
	         String          startPos,
	        pLong        pageOffset,
	        byte[]      charOfPage,
	        pLong        pageResultMax,
	        pString        pageOffsetOut,
	        pLong        percent)
	    {
	        synchronized(this)
	        {
	            return getAbsolutelyPageAt(
	                direction,
	                startPos,
	                pageOffset,
	                charOfPage,
	                pageResultMax,
	                pageOffsetOut,
	                percent);
	        }
	    }
	    
	/**
	 * Uses the same pairing as getAbsolutelyPageAtWrapper without the buffer: startPos to offset,
	 * pageOffset to resultNum, pageResultMax to valuCnt.
	 */
	public long getAbsolutelyPageAtSizeWrapper(String  startPos,
	                                                 pLong pageOffset,
	                                                 pLong pageResultMax)
	    {
	        synchronized(this)
	        {
	            return getAbsolutelyPageAtSize(startPos, pageOffset, pageResultMax);
	        }
	    }
	    
	public long setCurrentOffsetWrapper(
	         String startPos,
	        long          startPosLen)
	    {
	        synchronized(this)
	        {
	            return setCurrentOffset(startPos, startPosLen);
	        }
	    }
	    
	/**
	 * Compares two offset strings, each with its own length, and reports the outcome through
	 * result.num rather than the return value.
	 */
	public long equalsOffsetWrapper(
	         String      offset1,
	        long              offset1Len,
	         String      offset2,
	        long              offset2Len,
	        pLong            result)
	    {
	        synchronized(this)
	        {
	            return equalsOffset(offset1, offset1Len, offset2, offset2Len, result);
	        }
	    }
	    
	/**
	 * Width and height are long, while type is a short.
	 */
	public long setDisplayInfoWrapper(
	        short   type,
	        long    w,
	        long    h)
	    {
	        synchronized(this)
	        {
	            return setDisplayInfo(type, w, h);
	        }
	    }
	    
	/**
	 * The first array holds BookMarkInfo despite its parameter name; counts travel separately from
	 * the arrays, so an array of length 5 with a count of 3 passes both values unchanged.
	 */
	public long setBookInfoWrapper(
	         BookMarkInfo[]  markerInfoList,
	        long            markerInfoCnt,
	         MarkerInfo[]  markerInfoList2,
	        long                markerInfoCnt2)
	    {
	        synchronized(this)
	        {
	            return setBookInfo(
	                     markerInfoList,
	                    markerInfoCnt,
	                     markerInfoList2,
	                    markerInfoCnt2);
	        }
	    }
	    
	public long setConstructDirectionWrapper(short direction)
	    {
	        synchronized(this)
	        {
	            return setConstructDirection(direction);
	        }
	    }
	    
	public long setUserFontWrapper(
	         String  font,
	        long    fontLen)
	    {
	        synchronized(this)
	        {
	            return setUserFont(font, fontLen);
	        }
	    }
	    
	/**
	 * Takes a pFloat box rather than a plain float, passed through as is.
	 */
	public long setFontSizeWrapper( pFloat fontSize)
	    {
	        synchronized(this)
	        {
	            return setFontSize(fontSize);
	        }
	    }
	    
	/**
	 * Components are shorts, so a value such as 255 stays positive, which a byte could not hold.
	 */
	public long setTextColorWrapper(
	        short   red,
	        short   green,
	        short   blue)
	    {
	        synchronized(this)
	        {
	            return setTextColor(red, green, blue);
	        }
	    }
	    
	/**
	 * Same short colour components as setTextColorWrapper, applied to the background.
	 */
	public long setBackGroundColorWrapper(
	        short   red,
	        short   green,
	        short   blue)
	    {
	        synchronized(this)
	        {
	            return setBackGroundColor(red, green, blue);
	        }
	    }
	    
	public long setBackGroundImageWrapper(
	         String  image,
	        long    imageLen)
	    {
	        synchronized(this)
	        {
	            return setBackGroundImage(image, imageLen);
	        }
	    }
	    
	/**
	 * Margins are passed in the order upper, lower, right, left, which differs from the
	 * above/below/right/left naming in BookMeta only in wording.
	 */
	public long setFrameMarginWrapper(
	        short   upper,
	        short   lower,
	        short   right,
	        short   left)
	    {
	        synchronized(this)
	        {
	            return setFrameMargin(upper, lower, right, left);
	        }
	    }
	    
	/**
	 * Fills metaData.value and metaDataLen.num; getBookMetaDataSizeWrapper gives a maximum through
	 * its own holder without the text.
	 */
	public long getBookMetaDataWrapper(
	         pString  metaData,
	        pLong    metaDataLen)
	    {
	        synchronized(this)
	        {
	            return getBookMetaData(metaData, metaDataLen);
	        }
	    }
	    
	 
	public long getBookMetaDataSizeWrapper( pLong   metaDataMax)
	    {
	        synchronized(this)
	        {
	            return getBookMetaDataSize(metaDataMax);
	        }
	    }
	    
	/**
	 * Same pattern as getBookMetaDataWrapper, for the page currently set in the engine.
	 */
	public long getCurrentPageMetaDataWrapper(
	         pString metaData,
	        pLong   metaDataLen)
	    {
	        synchronized(this)
	        {
	            return getCurrentPageMetaData(metaData, metaDataLen);
	        }
	    }
	    
	public long getCurrentPageMetaDataSizeWrapper(
	         pLong  metaDataSize)
	    {
	        synchronized(this)
	        {
	            return getCurrentPageMetaDataSize(metaDataSize);
	        }
	    }
	    
	/**
	 * tableOfContents is a caller-allocated array; getTableOfContentsListSizeWrapper reports a
	 * count through a holder without taking the array.
	 */
	public long getTableOfContentsListWrapper(
	         TableOfContentsInfo[]  tableOfContents,
	        pLong  cnt)
	    {
	        synchronized(this)
	        {
	            return getTableOfContentsList(tableOfContents, cnt);
	        }
	    }
	    
	 
	public long getTableOfContentsListSizeWrapper( pLong   cnt)
	    {
	        synchronized(this)
	        {
	            return getTableOfContentsListSize(cnt);
	        }
	    }
	    
	/**
	 * pos, coordinates, list and buf are supplied by the caller; updateListNum and updateSize come
	 * back as holders.
	 */
	public long getLinkInfoListWrapper(
	        short   pos,
	         CoordinatesInfo[] coordinates,
	         LinkInfo[] list,
	        byte[] buf,
	        pLong   updateListNum,
	        pLong   updateSize)
	    {
	        synchronized(this)
	        {
	            return getLinkInfoList(pos, coordinates, list, buf, updateListNum, updateSize);
	        }
	    }
	    
	 
	/**
	 * Takes the same pos and coordinates as getLinkInfoListWrapper but no list or buffer,
	 * returning a length and a size through holders.
	 */
	public long getLinkInfoListCntWrapper(
	        short   pos,
	         CoordinatesInfo[] coordinates,
	        pLong   length,
	        pLong   updateSize)
	    {
	        synchronized(this)
	        {
	            return getLinkInfoListCnt(pos, coordinates, length, updateSize);
	        }
	    }
	    
	/**
	 * Ruby display flag as a short; V_DEF_SHOW is 0 and V_DEF_HIDE is 1 among this class's
	 * constants.
	 */
	public long setShowRubyWrapper(short showRuby)
	    {
	        synchronized(this)
	        {
	            return setShowRuby(showRuby);
	        }
	    }
	    
	public long setCharPitchWrapper(short charPitch)
	    {
	        synchronized(this)
	        {
	            return setCharPitch(charPitch);
	        }
	    }
	    
	public long setLinePitchWrapper(short linePitch)
	    {
	        synchronized(this)
	        {
	            return setLinePitch(linePitch);
	        }
	    }
	    
	/**
	 * The search text is passed with its size, alongside a search type and a separate search size,
	 * all unchanged.
	 */
	public long startSearchTextWrapper(
	         String  searchText,
	        long    searchTextSize,
	        short   searchType,
	        long    searchSize)
	    {
	        synchronized(this)
	        {
	            return startSearchText(searchText, searchTextSize, searchType, searchSize);
	        }
	    }
	    
	    
	 /**
	  * Takes the same lock as startSearchTextWrapper, so a search cannot end while another thread
	  * is inside a search call on this instance.
	  */
	 public long endSearchTextWrapper()
	    {
	        synchronized(this)
	        {
	            return endSearchText();
	        }
	    }
	    
	/**
	 * Fills the caller's SearchTextResultInfo through its public fields.
	 */
	public long getSearchTextCurrentResultWrapper( SearchTextResultInfo result)
	    {
	        synchronized(this)
	        {
               return getSearchTextCurrentResult(result);
	        }
	    }
	    
	    
	/**
	 * Moves to the earlier hit; tempResult is a caller-sized byte array handed to the native side.
	 */
	public long moveSearchTextCurrentBeforeWrapper( byte[] tempResult)
	    {
	        synchronized(this)
	        {
	            return moveSearchTextCurrentBefore(tempResult);
	        }
	    }
	    
	    
	/**
	 * Mirror of moveSearchTextCurrentBeforeWrapper for the later hit.
	 */
	public long moveSearchTextCurrentAfterWrapper(byte[] tempResult)
	    {
	        synchronized(this)
	        {
	            return moveSearchTextCurrentAfter(tempResult);
	        }
	    }
	    
	    
	/**
	 * The short named pos here is passed as the native searchType argument.
	 */
	public long getSearchTextRectangleWrapper(
	         SearchTextResultInfo result,
	        short pos,
	         RectangleInfo[] list,	
	        pLong cnt)
	    {
	        synchronized(this)
	        {
	            return getSearchTextRectangle(result, pos, list, cnt);
	        }
	    }
	    
	/**
	 * All seven arguments are forwarded in the same order; the start and end points are
	 * CoordinatesInfo objects and the rectangles come back in the caller's array.
	 */
	public long getSelectCharRectangleWrapper(
	        short   classify,
	         CoordinatesInfo startPos,
	          CoordinatesInfo endPos,
	         RectangleInfo[] rectangleList,
	        pLong   count,
	        short   ctrlStart,
	        short   ctrlEnd)
	    {
	        synchronized(this)
	        {
	            return getSelectCharRectangle(
	            	classify,
	            	startPos,
	            	endPos,
	            	rectangleList,
	            	count,
	            	ctrlStart,
	            	ctrlEnd);
	        }
	    }
	    
	/**
	 * The byte-array size is passed as a long next to the rectangle array, and the text comes back
	 * in result with its length in stringLen.
	 */
	public long getSelectCharWrapper(
	         short type,
	         RectangleInfo[] pRectangleInfo,
	        long    byteArraySizeLen,
	        pString result,
	        pLong   stringLen)
	    {
	        synchronized(this)
	        {
	            return getSelectChar(type, pRectangleInfo, byteArraySizeLen, result, stringLen);
	        }
	    }
	    
	/**
	 * Writes the marker position into the caller's PositionInfo, from start and end points.
	 */
	public long getMarkerRegistInfoWrapper(
	        short   inputMode,
	         CoordinatesInfo startPos,
	         CoordinatesInfo endPos,
	         PositionInfo startEndPos)
	    {
	        synchronized(this)
	        {
	            return getMarkerRegistInfo(inputMode, startPos, endPos, startEndPos);
	        }
	    }
	    
	public long getMarkerRectangleWrapper(
	        short   type,
	         MarkerInfo markerInfo,
	         RectangleInfo[] rectangleList,
	        pLong   count)
	    {
	        synchronized(this)
	        {
	            return getMarkerRectangle(type, markerInfo, rectangleList, count);
	        }
	    }
	    
	public long getMarkerInfoListWrapper(
	        short   inputMode,
	         CoordinatesInfo coordinates,
	         MarkerInfo[] markerInfo,
	        pLong   count)
	    {
	        synchronized(this)
	        {
	            return getMarkerInfoList(inputMode, coordinates, markerInfo, count);
	        }
	    }
	    
	/**
	 * Despite its name, markerInfoList is a single MarkerInfo; the offset comes back in the
	 * pString box.
	 */
	public long getMarkerOffsetWrapper(
	         MarkerInfo markerInfoList,
	         pString      offset,
	        long                   startPosLen)
	    {
	        synchronized(this)
	        {
	            return getMarkerOffset(markerInfoList, offset, startPosLen);
	        }
	    }
	    
	/**
	 * availableFlag is a short passed straight through together with the marker position and the
	 * rectangle array.
	 */
	public long getSelectMarkerRectangleWrapper(
	        short   inputMode,
	         CoordinatesInfo startPos,
	         CoordinatesInfo endPos,
	         PositionInfo marker,
	        short   availableFlag,
	         RectangleInfo[] rectangleList,
	        pLong   count)
	    {
	        synchronized(this)
	        {
	            return getSelectMarkerRectangle(inputMode, startPos, endPos, marker, availableFlag, rectangleList, count);
	        }
	    }
	    
	/**
	 * Answers whether a point lies on a marker through result.num, with the marker record passed
	 * alongside.
	 */
	public long isCoordinatesInfoMarkerWrapper(
	        short   inputMode,
	         CoordinatesInfo top,
	         MarkerInfo marker,
	         pLong   result)
	    {
	        synchronized(this)
	        {
	            return isCoordinatesInfoMarker(inputMode, top, marker, result);
	        }
	    }
	    
	/**
	 * dublicationFlag is forwarded under the same spelling the native declaration uses.
	 */
	public long startEditMarkerWrapper(
	        short   inputMode,
	         CoordinatesInfo coordinates,
	        short   dublicationFlag,
	         pShort  result)
	    {
	        synchronized(this)
	        {
	            return startEditMarker(inputMode, coordinates, dublicationFlag, result);
	        }
	    }
	    
	public long getEditMarkerWrapper(
	        short   inputMode,
	         CoordinatesInfo coordinates,
	        pShort result)
	    {
	        synchronized(this)
	        {
	            return getEditMarker(inputMode, coordinates, result);
	        }
	    }
	    
	    
	/**
	 * Four-argument form; checkAroundMarkerInfoWrapper2 adds duplication and connected flags
	 * before the result box.
	 */
	public long checkAroundMarkerInfoWrapper(
	        short   inputMode,
	         CoordinatesInfo startPos,
	         CoordinatesInfo endPos,
	         pShort  result)
	    {
	        synchronized(this)
	        {
	            return checkAroundMarkerInfo(inputMode,  startPos, endPos, result);
	        }
	    }
	    
	/**
	 * Same lock and result box as checkAroundMarkerInfoWrapper, with two extra short flags.
	 */
	public long checkAroundMarkerInfoWrapper2(
	        short   inputMode,
	         CoordinatesInfo startPos,
	         CoordinatesInfo endPos,
	        short   dublicationFlag,
	        short   connectedFlag,
	        pShort  result)
	    {
	        synchronized(this)
	        {
	            return checkAroundMarkerInfo2(
	                inputMode,
	                startPos,
	                endPos,
	                dublicationFlag,
	                connectedFlag,
	                result);
	        }
	    }
	    
	public long connectEditMarkerInfoWrapper(short direction)
	    {
	        synchronized(this)
	        {
	            return connectEditMarkerInfo(direction);
	        }
	    }
	    
	/**
	 * saveFlag is a short; the outcome is written to result.num.
	 */
	public long connectMarkerInfoWrapper(
	        short   inputMode,
	         CoordinatesInfo prevPos,
	         CoordinatesInfo nextPos,
	        short   saveFlag,
	        pShort  result)
	    {
	        synchronized(this)
	        {
	            return connectMarkerInfo(inputMode, prevPos, nextPos, saveFlag, result);
	        }
	    }
	    
	    
	/**
	 * Adds oneCharFlag and isEdit to the connectMarkerInfoWrapper arguments and forwards all seven
	 * in order.
	 */
	public long connectMarkerInfoWrapper2(
	        short   inputMode,
	         CoordinatesInfo prevPos,
	         CoordinatesInfo nextPos,
	        short   saveFlag,
	        short   oneCharFlag,
	        short   isEdit,
	        pShort result)
	    {
	        synchronized(this)
	        {
	            return connectMarkerInfo2(
	                inputMode,
	                prevPos,
	                nextPos,
	                saveFlag,
	                oneCharFlag,
	                isEdit,
	                result);
	        }
	    }
	    
	    
	/**
	 * Takes the same lock as startEditMarkerWrapper and getEditMarkerWrapper, so an edit cannot
	 * end in the middle of another edit call.
	 */
	public long endEditMarkerWrapper()
	    {
	        synchronized(this)
	        {
	            return endEditMarker();
	        }
	    }
	    
	/**
	 * Four char components including alpha, forwarded unchanged.
	 */
	public long setMarkerColorWrapper(
	        char    red,
	        char    green,
	        char    blue,
	        char    alpha)
	    {
	        synchronized(this)
	        {
	            return setMarkerColor(red, green, blue, alpha);
	        }
	    }
	    
	public long getMarkerColorWrapper(char[] markerColor)
	    {
	        synchronized(this)
	        {
	            return getMarkerColor(markerColor);
	        }
	    }
	    
	/**
	 * Passes the caller's MarkerInfo record through as is.
	 */
	public long renewMarkerInfoWrapper(MarkerInfo marker)
	    {
	        synchronized(this)
	        {
	            return renewMarkerInfo(marker);
	        }
	    }
	    
	/**
	 * colorCoords is a second CoordinatesInfo, forwarded next to coordinates.
	 */
	public long setMarkerInfoWrapper(
	        short   inputMode,
	         CoordinatesInfo coordinates,
	         CoordinatesInfo colorCoords)
	    {
	        synchronized(this)
	        {
	            return setMarkerInfo(inputMode, coordinates, colorCoords);
	        }
	    }
	    
	    
	/**
	 * Start and end points plus two short flags, forwarded unchanged.
	 */
	public long setMarkerInfoWrapper2(
	        short   inputMode,
	         CoordinatesInfo startPos,
	         CoordinatesInfo endPos,
	        short      availableFlag,
	        short      isEdit)
	    {
	        synchronized(this)
	        {
	            return setMarkerInfo2(inputMode, startPos, endPos, availableFlag, isEdit);
	        }
	    }
	    
	public long deleteMarkerInfoWrapper(
	        short   inputMode,
	         CoordinatesInfo coordinates)
	    {
	        synchronized(this)
	        {
	            return deleteMarkerInfo(inputMode, coordinates);
	        }
	    }
	    
	/**
	 * markerInfoList is caller-allocated, and the count comes back in a holder.
	 */
	public long getMarkerListWrapper(
	         MarkerInfo[] markerInfoList,
	        pLong      count)
	    {
	        synchronized(this)
	        {
	            return getMarkerList(markerInfoList, count);
	        }
	    }
	    
	/**
	 * The offset here is a plain long, unlike the offset strings most other position calls take.
	 */
	public long moveSearchStartPositionWrapper(long offset)
	    {
	        synchronized(this)
	        {
	            return moveSearchStartPosition(offset);
	        }
	    }

	/**
	 * useAppCoordinatesFlag and viewMode are both passed as int, without checking them against the
	 * view-mode constants.
	 */
	public long switchCoreEngineUseAppCoordinatesWrapper(
	        int useAppCoordinatesFlag,
	        int viewMode)
	    {
	        synchronized(this)
	        {
	            return switchCoreEngineUseAppCoordinates(useAppCoordinatesFlag, viewMode);
	        }
	    }
	    
	public long switchCoreEngineSecondPageWrapper()
	    {
	        synchronized(this)
	        {
	            return switchCoreEngineSecondPage();
	        }
	    }
	    
	public long switchCoreEngineFirstPageWrapper()
	    {
	        synchronized(this)
	        {
	            return switchCoreEngineFirstPage();
	        }
	    }
	    
	public long getBookMarkNombreWrapper(pLong pageSize)
	    {
	        synchronized(this)
	        {
	            return getBookMarkNombre(pageSize);
	        }
	    }
	    
	/**
	 * The result comes back in pageIndex.num; the method name keeps the spelling Charactor.
	 */
	public long getPageIndexAtCharactorIndexWrapper(pLong pageIndex)
	    {
	        synchronized(this)
	        {
	            return getPageIndexAtCharactorIndex(pageIndex);
	        }
	    }
	    
	/**
	 * The outcome of building a marker from the latest selection arrives in result.num.
	 */
	public long makeMarkerUseLatestSelectRectangleWrapper(pShort result)
	    {
	        synchronized(this)
	        {
	            return makeMarkerUseLatestSelectRectangle(result);
	        }
	    }
	    
	public long setMarkerNoPrepagingWrapper(short isNoPrepaging)
	    {
	        synchronized(this)
	        {
	            return setMarkerNoPrepaging(isNoPrepaging);
	        }
	    }
	    
	/**
	 * The selection corners are plain ints here, not CoordinatesInfo; the rectangles are written
	 * to the caller's array and counted in count.num.
	 */
	public long getSelectRectangleInfoWrapper(
	        int startX,
	        int startY,
	        int endX,
	        int endY,
	        int mode,
	        RectangleInfo[] rectangleList,
	       pLong   count)
	    {
	        synchronized(this)
	        {
	            return getSelectRectangleInfo(startX, startY, endX, endY, mode,
	                                            rectangleList, count);
	        }
	    }
	    
	/**
	 * Returns the native result object directly, with retIdBuf as a caller-sized array the native
	 * side may write.
	 */
	public XmdfTapResult getLinkInfoWrapper(int x, int y, int viewMode, byte[] retIdBuf)
	    {
	        synchronized(this)
	        {
	            return getLinkInfo(x, y, viewMode, retIdBuf);
	        }
	    }
	    
	    
	    
		/**
		 * The outcome type comes back through rettype.num beside the long return value.
		 */
		public long movePageWrarpper(int direction, int x, int y, pLong rettype)
	    {
	        synchronized(this)
	        {
	            return movePage(direction, x, y, rettype);
	        }
	    }
	    
	/**
	 * Returns an int, so its result can go straight into getSinglePageImageWrapper's int imgSize.
	 */
	public int getSinglePageImageSizeWrarpper()
	    {
	        synchronized(this)
	        {
	            return getSinglePageImageSize();
	        }
	    }
	    
	/**
	 * img is caller-allocated; imgSize is passed separately and not compared with img.length here.
	 */
	public long getSinglePageImageWrapper(byte[] img, int imgSize)
	    {
	        synchronized(this)
	        {
	            return getSinglePageImage(img, imgSize);
	        }
	    }
	    
	/**
	 * The four edges are int screen values passed in left, top, right, bottom order.
	 */
	public long setSinglePageDisplayRegionWrapper(int left, int top, int right, int bottom)
	    {
	        synchronized(this)
	        {
	            return setSinglePageDisplayRegion(left, top, right, bottom);
	        }
	    }
	    
	public long getCurrentPagePercentWrapper()
	    {
	        synchronized(this)
	        {
	            return getCurrentPagePercent();
	        }
	    }
	    
	/**
	 * Returns long while getRightPageImageWrapper takes an int size, so callers narrow it with a
	 * cast; a value above 2147483647 would wrap.
	 */
	public long getRightPageImageSizeWrapper()
	    {
	        synchronized(this)
	        {
	            return getRightPageImageSize();
	        }
	    }
	    
	public long getRightPageImageWrapper(byte[] img, int imgSize)
	    {
	        synchronized(this)
	        {
	            return getRightPageImage(img, imgSize);
	        }
	    }
	    
	public long switchCoreEngineToRightPageWrapper()
	    {
	        synchronized(this)
	        {
	            return switchCoreEngineToRightPage();
	        }
	    }
	    
	public long setRightPageDisplayRegionWrapper(int left, int top, int right, int bottom)
	    {
	        synchronized(this)
	        {
	            return setRightPageDisplayRegion(left, top, right, bottom);
	        }
	    }
	    
	/**
	 * Left-page size returns long, like the right-page size, and also needs narrowing to int.
	 */
	public long getLeftPageImageSizeWrapper()
	    {
	        synchronized(this)
	        {
	            return getLeftPageImageSize();
	        }
	    }
	    
	public long getLeftPageImageWrapper(byte[] img, int imgSize)
	    {
	        synchronized(this)
	        {
	            return getLeftPageImage(img, imgSize);
	        }
	    }
	    
	public long switchCoreEngineToLeftPageWrapper()
	    {
	        synchronized(this)
	        {
	            return switchCoreEngineToLeftPage();
	        }
	    }
	    
	public long setLeftPageDisplayRegionWrapper(int left, int top, int right, int bottom)
	    {
	        synchronized(this)
	        {
	            return setLeftPageDisplayRegion(left, top, right, bottom);
	        }
	    }
	    
	/**
	 * The selected text comes back in text.value; getStringUseLatestSelectRectangleAndWrapper
	 * returns it directly instead.
	 */
	public long getStringUseLatestSelectRectangleWrapper( pString text)
	    {
	        synchronized(this) {
	            return getStringUseLatestSelectRectangle(text);
	        }
	    }
	    
    
	/**
	 * contentPath and mode are only logged; the file comes from the first entry the Reader lists.
	 * With a null reader nothing changes, and an empty entry list makes get(0) throw
	 * IndexOutOfBoundsException, which this method does not catch.
	 */
	public void xmdfOpen(final String contentPath, final String mode) {
		Logger.d("XmdfFixedLib", "xmdfOpen() contentPath:"+contentPath+" mode:"+mode);
		if(mReader != null) {
			ArrayList<String> entries = mReader.getEntries();
			mBookFile = mReader.getBookFile(entries.get(0));
		}
	}

	/**
	 * Callers get 0 both for a zero byte and when there is no file; reaching the end of the file
	 * or a failed read gives -1. EOFException is caught ahead of IOException because it is a
	 * subclass, and both paths log the same message and return -1.
	 */
	public int xmdfGetC() {
		Logger.d("XmdfFixedLib", "xmdfGetC()");
		if(mBookFile != null) {
			try {
				// The mask keeps only the low eight bits, so a successful read is in 0..255 and a
				// signed byte of -1 comes back as 255, distinct from the -1 the catch blocks
				// return.
				return mBookFile.get() & 0xff;
			} catch(EOFException e) {
				Logger.d("XmdfFixedLib", "xmdfGetC : "+e.getMessage());
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				Logger.d("XmdfFixedLib", "xmdfGetC : "+e.getMessage());
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * offset and fromWhere go to BookFile.seek unchanged, and its result is returned. The result
	 * is 0 when there is no file and -1 when the seek throws.
	 */
	public int xmdfSeek(final int offset,final int fromWhere) {
		Logger.d("XmdfFixedLib", "xmdfSeek()"+"offset:"+offset+" whence:"+fromWhere);
		if(mBookFile != null) {
			try {
				return mBookFile.seek(offset, fromWhere);
			} catch(IOException e) {
				Logger.d("XmdfFixedLib", "xmdfSeek : "+e.getMessage());
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Unlike xmdfGetC and xmdfSeek, the catch blocks here do not return -1: control falls through
	 * to the final return, so end of file, a read error and having no file all give 0, while a
	 * successful read returns whatever get reports.
	 */
	public int xmdfRead(byte[] buffer, final int offset, final int length) {
		Logger.d("XmdfFixedLib", "xmdfRead()"+"offset:"+offset+" length:"+length);
		if(mBookFile != null) {
			try {
				return mBookFile.get(buffer, offset, length);
			} catch(EOFException e) {
				Logger.d("XmdfFixedLib", "xmdfRead : "+e.getMessage());
				e.printStackTrace();
			} catch(IOException e) {
				Logger.d("XmdfFixedLib", "xmdfRead : "+e.getMessage());
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Logs the request and returns 0; buffer is never read, so nothing is written.
	 */
	public int xmdfWriteFile(final byte[] buffer, final int offset, final int length) {
		Logger.d("XmdfFixedLib", "xmdfWriteFile()"+"offset:"+offset+" length:"+length);
		return 0;
	}

	/**
	 * The position is returned as an int. It is 0 when there is no file and -1 when the call
	 * throws.
	 */
	public int xmdfTell() {
		Logger.d("XmdfFixedLib", "xmdfTell()");
		if(mBookFile != null) {
			try {
				return mBookFile.getPosition();
			} catch(IOException e) {
				Logger.d("XmdfFixedLib", "xmdfTell : "+e.getMessage());
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Logs and always returns 0; xmdfWriteFile keeps no data, so there is nothing to push out.
	 */
	public int xmdfFlush() {
		Logger.d("XmdfFixedLib", "xmdfFlush()");
		return 0;
	}

	/**
	 * Always 0; read failures show only as the -1 or 0 results of the other xmdf methods and are
	 * not recorded for this one to report.
	 */
	public int xmdfError() {
		Logger.d("XmdfFixedLib", "xmdfError()");
		return 0;
	}

	/**
	 * Does nothing beyond logging when no file was opened.
	 */
	public void xmdfClose() {
		Logger.d("XmdfFixedLib", "xmdfClose()");
		if(mBookFile != null) {
			mBookFile.close();
		}
	}

	/**
	 * Logs and returns 0 with no other effect, like xmdfRename.
	 */
	public int xmdfRemove() {
		Logger.d("XmdfFixedLib", "xmdfRemove()");
		return 0;
	}

	public int xmdfRename() {
		Logger.d("XmdfFixedLib", "xmdfRename()");
		return 0;
	}
    
	/**
	 * The hash result comes back through charIndex.num, with the status as the return value.
	 */
	public long getPageHashAtCharacterIndexWrapper(pLong charIndex)
	    {
	        synchronized(this)
	        {
	            return getPageHashAtCharacterIndex(charIndex);
	        }
	    }
	    
	/**
	 * The single, right and left nombre wrappers each read one value with no arguments; the Max
	 * variants below follow the same pattern.
	 */
	public long getSinglePageNombreWrarpper()
	    {
	        synchronized(this)
	        {
	            return getSinglePageNombre();
	        }
	    }

	public long getRightPageNombreWrarpper()
	    {
	        synchronized(this)
	        {
	            return getRightPageNombre();
	        }
	    }

	public long getLeftPageNombreWrarpper()
	    {
	        synchronized(this)
	        {
	            return getLeftPageNombre();
	        }
	    }
	public long getSinglePageNombreMaxWrarpper()
	    {
	        synchronized(this)
	        {
	            return getSinglePageNombreMax();
	        }
	    }

	public long getRightPageNombreMaxWrarpper()
	    {
	        synchronized(this)
	        {
	            return getRightPageNombreMax();
	        }
	    }

	public long getLeftPageNombreMaxWrarpper()
	    {
	        synchronized(this)
	        {
	            return getLeftPageNombreMax();
	        }
	    }
	public long getPagingModeWrapper()
	    {
	        synchronized(this)
	        {
	            return getPagingMode();
	        }
	    }

	/**
	 * pagingMode is forwarded unchanged; getPagingModeWrapper reads the value back.
	 */
	public long setPagingModeWrapper(int pagingMode)
	    {
	        synchronized(this)
	        {
	            return setPagingMode(pagingMode);
	        }
	    }

	/**
	 * Width and height for the single, right and left images are separate calls, each returning a
	 * long.
	 */
	public long getSinglePageImageWidthWrapper()
	    {
	        synchronized(this)
	        {
	            return getSinglePageImageWidth();
	        }
	    }

	public long getSinglePageImageHeightWrapper()
	    {
	        synchronized(this)
	        {
	            return getSinglePageImageHeight();
	        }
	    }

	public long getRightPageImageWidthWrapper()
	    {
	        synchronized(this)
	        {
	            return getRightPageImageWidth();
	        }
	    }

	public long getRightPageImageHeightWrapper()
	    {
	        synchronized(this)
	        {
	            return getRightPageImageHeight();
	        }
	    }

	public long getLeftPageImageWidthWrapper()
	    {
	        synchronized(this)
	        {
	            return getLeftPageImageWidth();
	        }
	    }

	public long getLeftPageImageHeightWrapper()
	    {
	        synchronized(this)
	        {
	            return getLeftPageImageHeight();
	        }
	    }
	/**
	 * The only wrapper that checks or derives an argument: a null list returns -1 without calling
	 * native code, otherwise the count sent is the whole array length, so an array of 4 sends 4
	 * and every element is included.
	 */
	public long deleteRectangleInfoWrapper(final RectangleInfo[] rectangleList)
	    {
	        synchronized(this)
	        {
	            if (rectangleList == null) {
	                return -1;
	            }
	            return deleteRectangleInfo(rectangleList, rectangleList.length);
	        }
	    }
	/**
	 * page is an int and the result is a long status or value.
	 */
	public long getBookMarkWrapper(int page)
	    {
	        synchronized(this)
	        {
	            return getBookMark(page);
	        }
	    }
	public long confirmBookMarkWrapper(pLong pos)
	    {
	        synchronized(this)
	        {
	            return confirmBookMark(pos);
	        }
	    }
	    
	/**
	 * Returns the native String as is, with no null check.
	 */
	public String getSinglePageHashiraWrapper()
	    {
	        synchronized(this)
	        {
	            return getSinglePageHashira();
	        }
	    }
	    
	public String getRightPageHashiraWrapper()
	    {
	        synchronized(this)
	        {
	            return getRightPageHashira();
	        }
	    }

	public String getLeftPageHashiraWrapper()
	    {
	        synchronized(this)
	        {
	            return getLeftPageHashira();
	        }
	    }
	/**
	 * Writes an extra flag into flag.num while returning the text; the right and left versions
	 * work the same way.
	 */
	public String getSinglePageHashiraAndWrapper(pShort flag)
	    {
	        synchronized(this)
	        {
	            return getSinglePageHashiraAnd(flag);
	        }
	    }

	public String getRightPageHashiraAndWrapper(pShort flag)
	    {
	        synchronized(this)
	        {
	            return getRightPageHashiraAnd(flag);
	        }
	    }

	public String getLeftPageHashiraAndWrapper(pShort flag)
	    {
	        synchronized(this)
	        {
	            return getLeftPageHashiraAnd(flag);
	        }
	    }
	/**
	 * Returns the selected text directly and its size through textSize.num, unlike
	 * getStringUseLatestSelectRectangleWrapper, which fills a pString.
	 */
	public String getStringUseLatestSelectRectangleAndWrapper( pLong textSize)
	    {
	        synchronized(this)
	        {
	            return getStringUseLatestSelectRectangleAnd(textSize);
	        }
	    }
	
	
}
