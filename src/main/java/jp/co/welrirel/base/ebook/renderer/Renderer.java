/*
 * Declares what a book renderer offers the reader screens: setup and step-by-step pagination,
 * conversion between character indexes, page hashes and page indexes, page images and numbers for
 * a lone page or either page of a spread, and selection, taps, search and markers. Only some
 * methods declare RendererException, so callers of the others have no checked error to handle and
 * get only their return values.
 */
package jp.co.welrirel.base.ebook.renderer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.example.ebijnisample.EbiHead;

import jp.co.welrirel.base.ebook.data.BookInfo;
import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.co.welrirel.base.ebook.data.MenuChangeEnableInfo;
import jp.co.welrirel.base.ebook.data.SearchResult;
import jp.co.welrirel.base.ebook.data.SelectCharRect;
import jp.co.welrirel.base.ebook.data.TapResult;
import jp.co.welrirel.xmdf.data.XmdfTapResult;

/**
 * 本のレイアウトと描画を行うレンダラー.
 * 位置は文字index(オフセット文字列の先頭16桁)、ページはhash値またはindexで表す.
 */
public interface Renderer {

    /* ---- 本と設定 ---- */

    public void dispose() throws RendererException;

    public void interrupt() throws RendererException;

    public BookInfo getBookInfo() throws RendererException;

    /**
     * 表示領域と文字の設定をエンジンに渡します.
     * @return false のとき、呼び出し側が parsePageNoPrepaging でページ解析をやり直す
     */
    public boolean parseContent(Rect region, long charIndex, float textScale, int binding,
            int blank, int spreadMode) throws RendererException;

    /** ページ解析を一区切り進めます. 本の最後まで終われば true. */
    public boolean parsePageNoPrepaging() throws RendererException;

    public boolean setUserFont(String fontName, long fontNameSize, String fontName2,
            long fontName2Size) throws RendererException;

    /**
     * The colour setters take one short per channel and return a boolean; getBGcolorR/G/B below
     * read the background colour back, one int channel at a time.
     */
    public boolean setTextColor(short r, short g, short b) throws RendererException;

    public boolean setBackGroundColor(short r, short g, short b) throws RendererException;

    /**
     * Pitches are short, the same type as BookInfo.getCharPitch and getLinePitch, so values read
     * from the book info can be passed back unchanged.
     */
    public boolean setCharPitch(short charPitch) throws RendererException;

    public boolean setLinePitch(short linePitch) throws RendererException;

    /**
     * Unlike the text and background colours, the marker colour is a single int, not three
     * channels.
     */
    public void setMarkerColor(int color) throws RendererException;

    /**
     * In the returned MenuChangeEnableInfo, each true field marks a setting (baseline, background
     * colour or image, text colour) that the user may change on that page. This method declares no
     * RendererException.
     */
    public MenuChangeEnableInfo getPageCompulsionInfo(int pageNumber);

    public Bitmap getThumbnail(int width, int height) throws RendererException;

    /* ---- 位置 ---- */

    public long getCharacterIndexAtPageHash(int pageIndex) throws RendererException;

    /**
     * With getPageIndexAtPageHash, this maps either stored form of a position, a character index
     * or a page hash, onto a page index, the form that BookIndex and PageInfo also expose.
     */
    public int getPageIndexAtCharacterIndex(long charPointer) throws RendererException;

    public int getPageIndexAtPageHash(int pageHash) throws RendererException;

    public long getBookMarkNombre(long nCurrentOffsetPercent);

    /** @return 0:しおりなし 1:このページ 2:左ページ 3:右ページ */
    public long confirmBookMark(long l);

    /* ---- ページ送りと描画 ---- */

    public int movePage(int flag, int direction, int mark, EbiHead.pLong percent);

    /**
     * The getters below come in Single, Left and Right variants, one per page slot: the page shown
     * alone, or either page of a two-page spread. Each Max getter pairs with the getter for the
     * same slot.
     */
    public long getSinglePageNombre();

    public long getLeftPageNombre();

    public long getRightPageNombre();

    public long getSinglePageNombreMax();

    public long getLeftPageNombreMax();

    public long getRightPageNombreMax();

    public int getSinglePageImageSize();

    public int getLeftPageImageSize();

    public int getRightPageImageSize();

    /**
     * Takes a caller buffer and its length; the ImageSize getter for the same slot supplies that
     * length.
     */
    public int getSinglePageImage(byte[] image, int imageSize);

    public int getLeftPageImage(byte[] image, int imageSize);

    public int getRightPageImage(byte[] image, int imageSize);

    /**
     * Each slot has its own display region, given as four coordinates.
     */
    public void setSinglePageDisplayRegion(int lux, int luy, int rlx, int rly);

    public void setLeftPageDisplayRegion(int lux, int luy, int rlx, int rly);

    public void setRightPageDisplayRegion(int lux, int luy, int rlx, int rly);

    public void switchCoreEngineToLeftPage();

    public void switchCoreEngineToRightPage();

    public String getSinglePageHashira();

    public String getLeftPageHashira();

    public String getRightPageHashira();

    public int getBGcolorR();

    public int getBGcolorG();

    public int getBGcolorB();

    /* ---- 選択、リンク、検索 ---- */

    public SelectCharRect getSelectCharRectangle(int pageHash, Point start, Point stop,
            short aroundStart, short aroundStop) throws RendererException;

    /**
     * Takes the SelectCharRect that getSelectCharRectangle produced for the same pageHash and
     * returns the selected text.
     */
    public String getSelectChar(int pageHash, SelectCharRect selectCharRect)
            throws RendererException;

    public EbiHead.RectangleInfo[] getSelectRectangleInfo(int offsetX, int offsetY,
            int selectSizeX, int selectSizeY);

    /**
     * Read the TapResult field that matches its getType: getUrl, getOffset with getPageHash, or
     * getImageBuff.
     */
    public TapResult tapToPage(int pageHash, Point point) throws RendererException;

    /**
     * Returns the XMDF result type and declares no exception, unlike tapToPage.
     */
    public XmdfTapResult getTapResultNoPrePaging(int x, int y);

    /**
     * Start, Next and End form one sequence. Only Start receives the text and the starting
     * position, so Next and End work on the search that Start opened.
     */
    public SearchResult getSearchResultStart(boolean isCache, long charIndex, String text)
            throws RendererException;

    public SearchResult getSearchResultNext() throws RendererException;

    public void getSearchResultEnd() throws RendererException;

    /**
     * Turns a hit from that sequence into rectangles, in the same SelectCharRect form used for
     * selection.
     */
    public SelectCharRect getSearchCharRectangle(SearchResult searchResult)
            throws RendererException;

    public int searchText(String word, int pageCount) throws RendererException;

    public int searchPrev(String beforeword, int pageCount) throws RendererException;

    public int searchNext(String aftermath, int pageCount) throws RendererException;

    /* ---- マーカー ---- */

    public MarkerInfo[] getMarkerList() throws RendererException;

    /**
     * Per-page overload of getMarkerList(). setMarkerList takes the same array type, so a list
     * read here can be written back.
     */
    public MarkerInfo[] getMarkerList(int pageIndex) throws RendererException;

    public void setMarkerList(MarkerInfo[] markers) throws RendererException;

    public int checkMarker(int pageIndex, Point s, Point e, short r, short rs)
            throws RendererException;

    public void setMarker(int pageIndex, Point s, Point e, int flag, short r, short rs)
            throws RendererException;

    public MarkerInfo getMarker(int pageIndex, Point p) throws RendererException;

    public void deleteMarker(int pageIndex, Point p) throws RendererException;

    /**
     * startEditMarker, editMarker, connectEditMarker and endEditMarker make up one edit. Only the
     * start call takes a page, so the later calls act on the marker it opened.
     */
    public void startEditMarker(int pageIndex, Point p, boolean bStart) throws RendererException;

    public int editMarker(Point a) throws RendererException;

    public void connectEditMarker(int flag) throws RendererException;

    public void endEditMarker() throws RendererException;

    public int setMarkerNoPrepaging(short s);

    public int makeMarkerUseLatestSelectRectangle(EbiHead.pShort n);

    public int getPageHashAtMarker(MarkerInfo bookMarker) throws RendererException;

    public long getPageOffsetMarkerNoPrepaging(MarkerInfo m) throws RendererException;
}
