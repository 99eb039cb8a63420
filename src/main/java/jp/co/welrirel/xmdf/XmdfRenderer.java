/*
 * Implements Renderer by driving a native paging engine through EbiHead. The constructor restores
 * a serialized cache, registers drawing, image-decoding and timer helpers with XmdfViewer, and
 * opens the book. parseContent then pushes page size, text scale, margins and binding into the
 * engine. parsePage and render call totalPageInfo, which pulls pages from the engine in batches of
 * up to twenty into pageMetaDagaList; a page's index in that list is its page hash. Many methods
 * first move the engine's single current offset to a page, so calls depend on order. Layout
 * changes that alter pagination clear the per-orientation page caches, which are also written to a
 * file.
 */
package jp.co.welrirel.xmdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.example.ebijnisample.EbiHead;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.xmdf2.BackLightRequestListener;
import jp.co.welrirel.android.xmdf2.CloseRequestListener;
import jp.co.welrirel.android.xmdf2.ImageUpdateListener;
import jp.co.welrirel.android.xmdf2.IndicatorEventListener;
import jp.co.welrirel.android.xmdf2.KeyControlListener;
import jp.co.welrirel.android.xmdf2.MediaControlCommandListener;
import jp.co.welrirel.android.xmdf2.MediaUpdateListener;
import jp.co.welrirel.android.xmdf2.ScrollUpdateListener;
import jp.co.welrirel.android.xmdf2.VibrationRequestListener;
import jp.co.welrirel.android.xmdf2.XmdfViewer;
import jp.co.welrirel.android.xmdf2.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf2.depend.XmdfFontInfo;
import jp.co.welrirel.android.xmdf2.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf2.depend.XmdfTimer;
import jp.co.welrirel.application.util.Logger;
import jp.co.welrirel.application.util.Utility;
import jp.co.welrirel.base.ebook.data.BookInfo;
import jp.co.welrirel.base.ebook.data.DrawInfo;
import jp.co.welrirel.base.ebook.data.FontInfo;
import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.co.welrirel.base.ebook.data.MenuChangeEnableInfo;
import jp.co.welrirel.base.ebook.data.SearchResult;
import jp.co.welrirel.base.ebook.data.SelectCharRect;
import jp.co.welrirel.base.ebook.io.Reader;
import jp.co.welrirel.base.ebook.renderer.Renderer;
import jp.co.welrirel.base.ebook.renderer.RendererException;
import jp.co.welrirel.base.ebook.renderer.layout.XmdfFixedLayout;
import jp.co.welrirel.xmdf.data.XmdfBookIndex;
import jp.co.welrirel.xmdf.data.XmdfBookInfo;
import jp.co.welrirel.xmdf.data.XmdfDisplayBookInfo;
import jp.co.welrirel.xmdf.data.XmdfDrawInfo;
import jp.co.welrirel.xmdf.data.XmdfMarkerInfo;
import jp.co.welrirel.xmdf.data.XmdfPageInfo;
import jp.co.welrirel.xmdf.data.XmdfSearchResult;
import jp.co.welrirel.xmdf.data.XmdfSelectCharRect;
import jp.co.welrirel.xmdf.data.XmdfTapResult;
import jp.co.welrirel.xmdf.data.XmdfTextHilight;
import jp.co.welrirel.xmdf.data.XmlBookMetaData;
import jp.co.welrirel.xmdf.data.XmlPageMetaData;
import jp.co.welrirel.xmdf.data.XmlParse;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance owns one opened book and one EbiHead handle; dispose closes the book through that
 * handle.
 */
public class XmdfRenderer implements Renderer {

    /**
     * The first entry is always the extension handed to the engine when the book is opened.
     * setBookFormat compares all three, ignoring case, to tag the book as XMDF.
     */
    public static final String[] EXTENSION_XMDF = { "zbf", "lvf", "ebix" };
    /**
     * Checked only when no EXTENSION_XMDF entry matches; a match tags the book as TEXT.
     */
    public static final String[] EXTENSION_TEXT = { "txt", "text", "zbk" };

    private static final String LOG_TAG = "XmdfRenderer";

    /** ページの状態を保持しているリレーションクラスリスト */
    private ArrayList< XmlPageMetaData > pageMetaDagaList;
    /** ページの状態を保持しているリレーションクラスリスト(縦画面キャッシュ用) */
    private ArrayList< XmlPageMetaData > pageMetaDagaListPortraitCache;
    /** ページの状態を保持しているリレーションクラスリスト(横画面キャッシュ用) */
    private ArrayList< XmlPageMetaData > pageMetaDagaListLandscapeCache;
    /** レンダラー用コンテキスト */
    private Context mContext = null;
    /** 本情報 */
    private XmdfBookInfo mBookInfo = null;
    /** メインUIスレッドへのアクセス(イベント通知用) */
    private Handler mHandler = new Handler();
    /** XMDFフォント取得＆描画管理クラス */
    private XmdfDraw mXmdfDraw = null;
    /** XMDF画像解読クラス */
    private XmdfImageDecoder mXmdfImageDecoder = null;
    /** XMDFタイマー管理クラス */
    private XmdfTimer mXmdfTimer = null;
    /** XMDF画面更新通知リスナ */
    private ImageUpdateListener mImageUpdateListener = null;
    /** XMDF振動通知リスナ */
    private VibrationRequestListener mVibrationRequestListener = null;
    /** XMDFマルチメディアオブジェクトの再生リクエスト通知リスナ */
    private MediaUpdateListener mMediaUpdateListener = null;
    /** XMDFリアルタイムキー操作通知リスナ */
    private KeyControlListener mKeyControlListener = null;
    /** XMDF音コントロールステータス通知リスナ */
    private IndicatorEventListener mIndicatorEventListener = null;
    /** XMDF閉じる要求通知のリスナ */
    private CloseRequestListener mCloseRequestListener = null;
    /** XMDFバックライト点灯切換要求通知リスナ */
    private BackLightRequestListener mBackLightRequestListener = null;
    /** XMDFマルチメディアオブジェクトのコントロールコマンドの通知リスナ */
    private MediaControlCommandListener mMediaControlCommandListener = null;
    /** スクロール進捗通知リスナ */
    private ScrollUpdateListener mScrollUpdateListener = null;
    /** parseContent後にキャッシュを参照し直す場合は true */
    private boolean mReParseContentFlag = false;
    /** 本の読み込み元 */
    private Reader mReader;
    /** 分割リフローの最終ページ情報 */
    private EbiHead.PageRaw mLastPageRaw = null;
    /**
     * Continuation points saved per orientation alongside the matching page-list caches;
     * totalPageInfo copies one pair into pageMetaDagaList and mLastPageRaw, and saveCache copies
     * them back.
     */
    private EbiHead.PageRaw mLastPageRawPortrait = null;
    private EbiHead.PageRaw mLastPageRawLandscape = null;
    /** ページ数算出率(%) */
    private int mCachePercentage = 0;
    /** 背景色 */
    private int mBGcolorR = 255;
    /**
     * The three background components start at 255 each. setBackGroundColor overwrites them before
     * it checks the engine status, and the getBGcolor getters read them back.
     */
    private int mBGcolorG = 255;
    private int mBGcolorB = 255;

    /** XMDFLib側のIF */
    EbiHead mEbiJni;

    /** ページリスト最大数 */
    private static final int PAGE_LIST_MAX = 20;

    private static final int V_EMPTY_PAGE = 0;	// 0ページ

    /**
     * Filled with the reader's temp path and the book's file name. For example, a temp path
     * "/data/t" and book "a.zbf" give "/data/t/a.zbf_cache". saveCache and loadCache both build
     * the name this way, so the two must stay in step.
     */
    private static final String CACHE_NAME_FORMAT = "%s/%s_cache";

    /**
     * Returned as fixed text by getXMDFLibVersion; the engine is not queried for it.
     */
    private static final String VersionStringForXMDFLib = "2018-03-27(NoPrepaging)";

    // 余白(大)
	private static final short BLANK_MARGIN_HIGHT  = 50;
	// 余白(中)
	private static final short BLANK_MARGIN_MEDIUM = 30;
	// 余白(小)
	private static final short BLANK_MARGIN_LOW    = 10;

	public static final boolean V_USE_NO_PREPAGING_MODE = true;

	public static final int SEARCH_RESULT_PAGE_CHECK_ARRAY_SIZE = 1;

	/**
	 * カレントページを移動する
	 */
	private static final char V_DEF_CURRENTPAGE_MOVE	= 0x01;

	/**
	 * しおり 第1取得
	 */
	private static final int V_GET_FIRSTPAGE_BOOKMARK = 0;

	/**
	 * しおり 第2取得
	 */
	private static final int V_GET_SECONDPAGE_BOOKMARK = 1;

    /** 検索結果なし */
	private static final short SEARCH_TEXT_NOT_FOUND = -1;

    /**
     * Order matters here: the cache is loaded first so mBookInfo can come from disk, then helpers
     * are registered, and only then is the book opened and its format classified.
     */
    public XmdfRenderer(Context context, Reader reader) throws RendererException {
        // Both arguments are needed before any engine setup, because the cache file name and the
        // book path come from the reader.
        if (context == null || reader == null) {
            throw new RendererException(RendererException.ErrorCode.INVALID_PARAMETER,"parameter is null");
        }

        mContext = context;
        mReader = reader;

        // キャッシュデータ・しおりデータのロード
        loadCache();
        // Reached when no cache file exists or the read failed before book info was read, so later
        // setters always have an object to write into.
        if (mBookInfo == null){
        	mBookInfo = new XmdfBookInfo();
        }

        // The drawing helper starts with a fixed 800 by 600 size. The page dimensions used for
        // layout are pushed separately by parseContent through setDisplayInfoWrapper.
        mXmdfDraw = new XmdfDraw( mContext, 800, 600 );
        mXmdfImageDecoder = new XmdfImageDecoder( mHandler );
        mXmdfTimer = new XmdfTimer( mHandler );

        // The drawing helper also serves as the image-update listener. Every other listener field
        // is still null when the set is registered below.
        mImageUpdateListener = mXmdfDraw;

        // Registration happens before EbiHead is created and the book is opened. The app's private
        // files directory path is passed as the last argument.
        XmdfViewer.JNI_setActiveObject(
                mXmdfDraw,
                mXmdfImageDecoder,
                mXmdfTimer,
                mImageUpdateListener,
                mVibrationRequestListener,
                mMediaUpdateListener,
                mKeyControlListener,
                mIndicatorEventListener,
                mCloseRequestListener,
                mBackLightRequestListener,
                mMediaControlCommandListener,
                mScrollUpdateListener,
                mContext.getFilesDir().getPath() );

        // 本クラスでも使用するためにEbiHeadのインスタンスを生成しておく
        this.mEbiJni = new EbiHead( mReader );

        // 本のオープン
        String path = mReader.getPath();
        // The temp path is optional. Without one, null is passed with a length of 0.
        String temppath = null;
        long tempPathSize = 0;
        if (mReader.getTempPath() != null) {
            temppath = mReader.getTempPath().getPath();
            tempPathSize = temppath.length();
        }

        // Each string goes with its explicit length. The extension argument is always
        // EXTENSION_XMDF[0], whatever the file's real extension is. Any non-zero status is treated
        // as a failure to open.
        long status = mEbiJni.openBookWrapper(
                path, path.length(),
                temppath, tempPathSize,

                EXTENSION_XMDF[ 0 ], EXTENSION_XMDF[ 0 ].length(),
                (short) 1);
        if ( status != 0 ) {
            throw new RendererException(RendererException.ErrorCode.CONSTRUCTOR,"cannot open");
        }
        // The format tag is derived from the file name only, and only after the engine accepted
        // the book.
        setBookFormat(path);
    }

    /**
     * The primary font is set in the engine by name, and the sub font is used by the drawing
     * helper; both are registered by file path first.
     */
    public XmdfRenderer(Context context, Reader reader, FontInfo fontInfo, FontInfo subFontInfo)
            throws RendererException {
        // Delegating first means the book is already open, so setUserFont below can reach the
        // engine.
        this(context, reader);
        String name = fontInfo.getFamilyName();
        String subName = subFontInfo.getFamilyName();
        String filePath = fontInfo.getPath();
        String subFilePath = subFontInfo.getPath();

        // Maps each family name to its font file in the shared XmdfFontInfo instance, so the names
        // passed to setUserFont can be resolved to files.
        XmdfFontInfo xmdfFontInfo = XmdfFontInfo.getInstace();
        xmdfFontInfo.addFontFileSetList( name, filePath );
        xmdfFontInfo.addFontFileSetList( subName, subFilePath );
        setUserFont(name, name.length(), subName, subName.length());
    }

    public int getCachePercentage() {
        return mCachePercentage;
    }

    /**
     * Closes the book in the engine through the same mEbiJni that every other method uses.
     */
    public void dispose() throws RendererException {
        mEbiJni.closeBookWrapper();
    }

    public BookInfo getBookInfo() throws RendererException {
        return mBookInfo;
    }

    /** ページに対する文字のインデックスを取得 
     * @throws RendererException */
    public long getCharacterIndexAtPageHash(int pageIndex) throws RendererException {
        // 第1しおりが0の場合は第2しおりを返す
         long characterIndex = mEbiJni.getBookMarkWrapper(0);
        // V_GET_FIRSTPAGE_BOOKMARK is 0, so this tests whether slot 0 holds 0. For example, slot 0
        // = 0 and slot 1 = 5120 give 5120, while slot 0 = 4096 gives 4096.
        if( V_GET_FIRSTPAGE_BOOKMARK == characterIndex ){
        	return mEbiJni.getBookMarkWrapper(1);
        }
        return characterIndex;
    }

    /**
     * Maps a character offset to a page hash by asking the engine for the page at that offset,
     * then scanning pageMetaDagaList for the page whose start and end offsets cover it. Falls back
     * to page 0 when the list is missing or no page matches.
     */
    public int getPageHashAtCharacterIndex(long charPointer) throws RendererException {
        int nRet = 0;
        if( pageMetaDagaList == null){
        	// 100ms 間隔で最大 1000ms 待つ
        	waitGetPageMetaDataList(100, 1000);

        }
        // If the list is still null after the one-second wait, page 0 is returned without touching
        // the engine.
        if( pageMetaDagaList == null){
            return nRet;
        }
        // アクセス競合時に落ちるのを防ぐため
        synchronized ( pageMetaDagaList ) {
          // Re-checked inside the lock, although the reference used for the lock is already known
          // to be non-null.
          if ( null != pageMetaDagaList ){
            int size = pageMetaDagaList.size();
            if ( 0 < size ) {

            	// getPageMetaData moves the engine's current offset to charPointer as a side
            	// effect. The returned page's own offset then replaces charPointer, so the scan
            	// below compares a page offset rather than an arbitrary character position.
            	XmlPageMetaData data = getPageMetaData(Utility.LongTostringPageOffset(charPointer));
                charPointer = Utility.stringPageOffsetToLong(data.getOffset());
                // Linear scan with inclusive bounds; the first page whose range covers the offset
                // wins. Pages not yet loaded by the divided reflow cannot match, so the result
                // stays 0.
                for ( int i = 0; i < size; i++ ) {
                    // charPointerがどのページに含まれているかを調べる
                    long start = Utility.stringPageOffsetToLong(
                            pageMetaDagaList.get( i ).getStartOffset() );
                    long end = Utility.stringPageOffsetToLong(
                            pageMetaDagaList.get( i ).getEndOffset() );
                    if ( start <= charPointer && charPointer <= end ) {
                        nRet = i;
                        break;
                    }
                }
            }
          }
        }
        return nRet;
    }

    /**
     * Polls until another call fills pageMetaDagaList. With (100, 1000) the loop sleeps at most
     * ten times, for about one second, and returns early once the list appears.
     */
    private void waitGetPageMetaDataList(long timespan_ms, long limit_ms ) throws RendererException{
    	for (long i = 0; pageMetaDagaList == null && i < limit_ms ; i = i + timespan_ms ) {
    		try {
                Thread.sleep(timespan_ms);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
                // An interrupt during the wait is reported as a RendererException rather than
                // swallowed.
                throw new RendererException(RendererException.ErrorCode.INTERUPPTED,"Thread's Sleep is Interrupted");
    		}
        }
    }

    /**
     * Waits until at least targetSize pages exist, driving the reflow itself. Returns targetSize
     * on success and 0 when the list is null or the finished book has fewer pages.
     */
    private int waitGetPageMetaDataListSize( int targetSize, long timespan_ms ) throws RendererException{

    	// pageMetaDagaList は doDividedReflow で断続的にあつまる
        if ( pageMetaDagaList != null ) {
            // targetSize 分のページ数が集まっているか
            while ( pageMetaDagaList.size() < targetSize ) {
                // Locks the same monitor as the synchronized parsePage, so only one reflow step
                // runs at a time. Each call appends the engine's next batch of up to twenty pages.
                synchronized ( this ) {
                    // A true result means the reflow has finished and no more pages will arrive,
                    // so waiting longer is pointless.
                    if ( totalPageInfo() == true )
                        break;
                }
            	try {
                    Thread.sleep( timespan_ms );
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                    throw new RendererException(RendererException.ErrorCode.INTERUPPTED,"Thread's Sleep is Interrupted");
                }
            }
            // For example, a target of 26 with a finished book of 22 pages yields 0, which render
            // turns into page 0.
            if(pageMetaDagaList.size() < targetSize){
            	targetSize = 0;
            }
        }else {
        	targetSize = 0;
        }

		return targetSize;
    }



    /**
     * Moves the engine to strOffset, reads the current page's meta data as XML in two steps (size,
     * then content), and parses it. Engine errors throw; parse errors are logged and give null.
     */
    private XmlPageMetaData getPageMetaData( String strOffset ) throws RendererException{

        EbiHead.pString buf = new EbiHead.pString();
        EbiHead.pLong size = new EbiHead.pLong();

        long status;

        // This local copy shadows the field, so the three calls below use one fixed handle.
        EbiHead mEbiJni = this.mEbiJni;

        status = mEbiJni.setCurrentOffsetWrapper(strOffset, strOffset.length());
        if( 0 != status ){
            throw new RendererException(RendererException.ErrorCode.PARSE_CONTENT,"err can't set currentOffset");
        }
        // 1.ページメタ情報のサイズを取得する
        status = mEbiJni.getCurrentPageMetaDataSizeWrapper(size);
        if( 0 != status ){
            throw new RendererException(RendererException.ErrorCode.PARSE_CONTENT,"err can't get pagesize Page:" + strOffset);
        }
        // 2.ページメタ情報を取得する
        status = mEbiJni.getCurrentPageMetaDataWrapper(buf, size);
        if( 0 != status ){
        	throw new RendererException(RendererException.ErrorCode.PARSE_CONTENT,"err can't get page Page:" + strOffset);
        }
        // 3.ページメタ情報を読み取る
        try {
            // ページメタ情報をXMLから取得
            return XmlParse.parsePageXml( buf.value );
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

  /**
   * Builds page navigation info from the in-memory page list. Next and previous are expressed as
   * neighbouring list indexes, or -1.
   */
  public XmdfPageInfo getPageInfo( int pageIndex ) throws RendererException {

        XmlPageMetaData pageData = null;
        XmdfPageInfo ret = new XmdfPageInfo();

        if( pageMetaDagaList == null ){
        	// 100ms 間隔で最大 1000ms 待つ
        	waitGetPageMetaDataList(100, 1000);
        }

        // Pages still being produced by the divided reflow count as out of range until they are
        // appended.
        if( ( pageMetaDagaList == null )
                || (pageMetaDagaList.size() <= 0)
                || (pageIndex < 0) || (pageIndex >= pageMetaDagaList.size() ) ) {
            throw new RendererException(RendererException.ErrorCode.INDEX_OUT_OF_BOUNDS);
        }

        pageData = pageMetaDagaList.get( pageIndex );

        // 綴じ方向を取得して保存する
        ret.setBinding(mBookInfo.getBinding());
        // The character index comes from the engine's bookmark slots, not from pageData.
        ret.setCharcterIndex(getCharacterIndexAtPageHash(pageIndex));
        ret.setPageHash(pageIndex);
        // 次ページはpageMetaDagaListの範囲を超えないようにする
        if ( ( pageData.getNext() != null )
        		&&( pageIndex+1 < pageMetaDagaList.size() ) ) {
            ret.setNextHash( pageIndex + 1 );
        } else {
            ret.setNextHash( -1 );
        }

        // Only the meta data's prev field is checked; index 0 with a prev link would still yield
        // -1 here.
        if ( pageData.getPrev() != null ) {
            ret.setPrevHash( pageIndex - 1 );
        } else {
            ret.setPrevHash( -1 );
        }

        ret.setPageHeight(mBookInfo.getPageHeight());
        ret.setPageWidth( mBookInfo.getPageWidth() );
        ret.setPageIndex( pageIndex );

        return ret;
    }

    /**
     * Compares against the page count that parsePage stores in mBookInfo, not against
     * pageMetaDagaList, and excludes both 0 and the count itself.
     */
    public boolean isLoadedPage(int pageHash) throws RendererException {
        boolean ret = false;
        if( ( pageHash > 0 )
                && ( pageHash < mBookInfo.getPageCount() ) ) {
            ret = true;
        }

        return ret;
    }

    /**
     * Moves the engine to the page's offset and then reads which display settings the book allows
     * the user to override.
     */
    @Override
    public MenuChangeEnableInfo getPageCompulsionInfo(int pageNumber) {
        long status;

        String strOffset;
        try {
            long charIndex = getCharacterIndexAtPageHash( pageNumber );
            strOffset = Utility.LongTostringPageOffset( charIndex );
        } catch (RendererException e) {
            e.printStackTrace();
            // When the character index cannot be read, offset "0" is used so that a query is still
            // made.
            strOffset = "0";
        }

        status = mEbiJni.setCurrentOffsetWrapper( strOffset, strOffset.length() );

        EbiHead.PageCompulsionInfo compulsion = new EbiHead.PageCompulsionInfo();

        status = mEbiJni.getPageCompulsionInfoWrapper( compulsion );

        MenuChangeEnableInfo menu = new MenuChangeEnableInfo();
        // Each engine field is a count-like flag; any value above 0 maps to true.
        if( compulsion.baselineEnabelChage > 0 )
            menu.baselineEnabelChage = true;
        else
            menu.baselineEnabelChage = false;

        if( compulsion.bgColorEnableChange > 0 )
            menu.bgColorEnableChange = true;
        else
            menu.bgColorEnableChange = false;

        if( compulsion.bgImageEnableChange > 0 )
            menu.bgImageEnableChange = true;
        else
            menu.bgImageEnableChange = false;

        if( compulsion.textColorEnableChange > 0 )
            menu.textColorEnableChange = true;
        else
            menu.textColorEnableChange = false;

        return menu;
    }

    /**
     * Pushes layout settings into the engine and records them in mBookInfo. Any setting that
     * differs from the stored one clears the pagination caches so the next totalPageInfo reflows.
     * It always returns false; paging itself happens in parsePage.
     */
    public boolean parseContent(Rect region, long charIndex, float textScale, int binding,int blank, int spreadMode) throws RendererException {
        int pageSizeHeight;
        int pageSizeWidth;
        XmlBookMetaData bookMetaData = null;
        
        if (region == null) {
        	throw new RendererException(RendererException.ErrorCode.INVALID_PARAMETER,"parameter is invalid");
        }

        // For example, Rect(0, 0, 1080, 1920) gives a width of 1080 and a height of 1920, which
        // isPortrait later treats as portrait.
        pageSizeHeight = region.bottom - region.top;
        pageSizeWidth = region.right - region.left;

        // Modes 0 and 2 ask the engine for one page per screen and mode 1 for two. Any other value
        // leaves the display info unchanged.
        if ( spreadMode == 0 ) {
            mEbiJni.setDisplayInfoWrapper( (short) 1,
                    pageSizeWidth,
                    pageSizeHeight );
        } else if ( spreadMode == 1 ) {
            mEbiJni.setDisplayInfoWrapper( (short) 2,
                    pageSizeWidth,
                    pageSizeHeight );
        } else if ( spreadMode == 2 ) {
            mEbiJni.setDisplayInfoWrapper( (short) 1,
                    pageSizeWidth,
                    pageSizeHeight );
        }

        mBookInfo.setPageHeight( pageSizeHeight );
        mBookInfo.setPageWidth( pageSizeWidth );

        int pastPageHeight = 0;
        int pastPageWidth = 0;
        // Orientation is judged from the size just stored, so the previous size is read from the
        // matching portrait or landscape slot.
        if (isPortrait()) {
            pastPageHeight = mBookInfo.getPageHeightPortrait();
            pastPageWidth = mBookInfo.getPageWidthPortrait();
            mBookInfo.setPageHeightPortrait( pageSizeHeight );
            mBookInfo.setPageWidthPortrait( pageSizeWidth );
        }else{
            pastPageHeight = mBookInfo.getPageHeightLandscape();
            pastPageWidth = mBookInfo.getPageWidthLandscape();
            mBookInfo.setPageHeightLandscape( pageSizeHeight );
            mBookInfo.setPageWidthLandscape( pageSizeWidth );
        }

        // A stored size of 0 means that orientation was never laid out, so it does not count as a
        // change. For example, a stored 1080x1920 portrait page followed by 1080x1800 clears the
        // caches.
        if(( pastPageHeight !=0 && pastPageHeight != region.bottom - region.top )
                || ( pastPageWidth !=0 && pastPageWidth != region.right - region.left )){
            clearPageMetaDataForCache();
        }

        // ルビ表示の設定
        mEbiJni.setShowRubyWrapper( (short) 0 );

        long status;
        EbiHead.pLong pSize = new EbiHead.pLong();
        EbiHead.pString str = new EbiHead.pString();

        // Two engine calls: the first returns the XML size and the second the XML itself. A
        // failure in either leaves bookMetaData null, which skips the binding and title steps
        // below.
        status = mEbiJni.getBookMetaDataSizeWrapper(pSize);
        if( 0 == status ){
        	status = mEbiJni.getBookMetaDataWrapper(str, pSize);
        	if( 0 == status ){
        		try {
        			bookMetaData = XmlParse.parseBookXml(str.value);
        		} catch (NumberFormatException e) {
        			e.printStackTrace();
        		} catch (XmlPullParserException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }

        // アプリ設定の文字サイズで上書きする
        if (textScale != 0)
        {
            // A non-zero scale from app settings is sent to the engine. The caches are cleared
            // only when it differs from the scale recorded last time.
            EbiHead.pFloat pfloat = new EbiHead.pFloat();
            pfloat.pfloat = textScale;

            status = mEbiJni.setFontSizeWrapper( pfloat );

            // This is an exact float comparison, so only a bit-identical scale avoids a reflow.
            if( mBookInfo.getTextScale() != textScale ){
                clearPageMetaDataForCache();
                mBookInfo.setTextScale(textScale);
            }
        }
        // textScaleが0に設定されている場合ファイルに記述されているscaleを使用する
        else {
            // ファイルに記述されているスケール変更を使用した場合もキャッシュをクリアします。
            if(bookMetaData != null){
                // The book's own expansion value is only recorded in mBookInfo; no font-size call
                // is made to the engine on this path.
                textScale = bookMetaData.getExpansionValue();
                if( mBookInfo.getTextScale() != textScale ){
                    clearPageMetaDataForCache();
                    mBookInfo.setTextScale(textScale);
                }
            }
        }

        // フレームのマージンを設定します
        setBlank(blank);

        // Binding, display info and force-binding all come from the book meta data, so they stay
        // unchanged when the meta XML could not be read.
        if( bookMetaData != null ){
            setBinding(binding, (short)bookMetaData.getConstructDirectionValue());

            XmdfDisplayBookInfo displayBookInfo = new XmdfDisplayBookInfo();
            displayBookInfo.setTitle(bookMetaData.getBookInfoTitle());
            displayBookInfo.setAuthor(bookMetaData.getBookInfoAuthor());
            displayBookInfo.setPublisher(bookMetaData.getBookInfoPublisher());
            mBookInfo.setDisplayBookInfo( displayBookInfo );
            // Records the book's native binding separately from the user-chosen binding set above.
            setInitialBinding((short)bookMetaData.getConstructDirectionValue());
            //ForceBindingの設定
            setForceBinding((short)bookMetaData.getConstructDirectionFlag());
        }
        
        // 検索機能は使用しない
        mBookInfo.setSerchable( false );
        // Marks layout as in progress; parsePage and parsePageNoPrepaging reset it to 0 once
        // paging completes.
        mBookInfo.setProgressState( 1 );

        // Tells the next totalPageInfo to swap in the cached page list for the current orientation
        // before reflowing.
        mReParseContentFlag = true;
        return false;
    }

    /**
     * Uses spread mode 0, which is single-page display, and always returns false.
     */
    public boolean parseContent(Rect region, long charIndex, float textScale, int binding,int blank) throws RendererException {
        parseContent(region, charIndex, textScale,binding,blank,0);
        return false;
    }

    /**
     * Advances paging by one engine batch per call. Returns false until the book is fully paged;
     * then rebuilds the table of contents with page hashes. It is synchronized with the waiting
     * loop in waitGetPageMetaDataListSize.
     */
    public synchronized boolean parsePage() throws RendererException {

        boolean ret = false;
        ret = totalPageInfo();
        // The page count follows the partial list, so it grows with each batch before paging is
        // complete.
        if(pageMetaDagaList != null && pageMetaDagaList.size() > 0) {
            mBookInfo.setPageCount( pageMetaDagaList.size() );
        }
        // False means the engine is still paginating, and callers are expected to call again.
        if(!ret){
            return ret;
        }

        // 目次の計算
        mBookInfo.setProgressState( 0 );

        EbiHead.pLong pSize = new EbiHead.pLong();
        // The size call fixes the array length, and every slot must be allocated before the second
        // call fills it.
        mEbiJni.getTableOfContentsListSizeWrapper( pSize );

        EbiHead.TableOfContentsInfo[] inInfo = new EbiHead.TableOfContentsInfo[(int)pSize.num];
        for(int i = 0 ; i < (int)pSize.num ; i++){
            inInfo[i] = new EbiHead.TableOfContentsInfo();
        }

        mEbiJni.getTableOfContentsListWrapper(inInfo , pSize);
        mBookInfo.clearIndexList();

        for(int i = 0 ; i < inInfo.length; i++){
            XmdfBookIndex xmdfBookIndex = new XmdfBookIndex();
            
            String Offset = inInfo[i].pos.offset;
            // Each entry's page lookup moves the engine's current offset, so the engine ends
            // positioned at the last table-of-contents entry.
            int hash = getPageHashAtCharacterIndex(Utility.stringPageOffsetToLong(Offset));
            xmdfBookIndex.setPageHash(hash);
            xmdfBookIndex.setPageIndex(hash);
            xmdfBookIndex.setTitle(inInfo[i].titleBuf);
            xmdfBookIndex.setOffset(Offset);
            mBookInfo.addBookIndex(xmdfBookIndex);
        }
        return true;

    }

    /**
     * Always returns -1; search goes through getSearchResultStart and getSearchResultNext instead.
     */
    @Override
    public int searchPrev(String beforeword, int pageCount) throws RendererException {

        return -1;
    }

    /**
     * Always returns -1, as searchPrev does.
     */
    @Override
    public int searchNext(String aftermath, int pageCount) throws RendererException {

        return -1;
    }

    /**
     * Sets the primary font in the engine and the secondary font in the drawing helper. Returns
     * false for either null name without touching anything.
     */
    public boolean setUserFont(String fontName, long fontNameSize, String fontName2, long fontName2Size) throws RendererException {
        boolean ret = false;
        long status;

        if ( fontName == null ) {
            return false;
        }

        if ( fontName2 == null ) {
            return false;
        }
        // XMDFのフォント設定とは別にXMDFLib側の設定があるのでどちらにも対応します
        status = mEbiJni.setUserFontWrapper( fontName, fontNameSize );
        // The sub font is applied to drawing even when the engine call below fails.
        XmdfDraw.setBoloFont( fontName2 );

        if( 0 == status ){
            ret = true;
            // Only a change in either name clears pagination; re-applying the same fonts keeps the
            // cached pages.
            if( (fontName != null && !fontName.equals(mBookInfo.getFontName())) ||
                    (fontName2 != null && !fontName2.equals(mBookInfo.getSubFontName()))) {
                clearPageMetaDataForCache();
                mBookInfo.setFontName( fontName );
                mBookInfo.setSubFontName( fontName2 );
            }

        }

        return ret;
    }

    /**
     * Sends the scale to the engine. Only a successful call with a new value clears the caches and
     * records it, mirroring the non-zero branch of parseContent.
     */
    public boolean setFontSize(float fontSize) throws RendererException {
        boolean ret = false;
        long status;

        EbiHead.pFloat pfloat = new EbiHead.pFloat();
        pfloat.pfloat = fontSize;

        status = mEbiJni.setFontSizeWrapper( pfloat );

        if( 0 == status ){
            ret = true;
            if( mBookInfo.getTextScale() != fontSize ){
                clearPageMetaDataForCache();
                mBookInfo.setTextScale(fontSize);
            }
        }

        return ret;
    }

    /**
     * Returns true on engine status 0; the pagination caches are left untouched here.
     */
    public boolean setTextColor(short r, short g, short b) throws RendererException {
        boolean ret = false;
        long status;
        status = mEbiJni.setTextColorWrapper( r, g, b );
        if( 0 == status ){
            ret = true;
        }
        return ret;
    }

    /**
     * The stored components are updated before the status check, so the getters report the
     * requested color even when the engine rejected it.
     */
    public boolean setBackGroundColor(short r, short g, short b) throws RendererException {
        boolean ret = false;
        long status;
        status = mEbiJni.setBackGroundColorWrapper( r, g, b );
        mBGcolorR = r;
        mBGcolorG = g;
        mBGcolorB = b;
        if( 0 == status ){
            ret = true;
        }
        return ret;
    }

    public int getBGcolorR() {
        return mBGcolorR;
    }

    public int getBGcolorG() {
        return mBGcolorG;
    }

    public int getBGcolorB() {
        return mBGcolorB;
    }

    /**
     * A null path returns false without calling the engine; the caches are not cleared.
     */
    public boolean setBackGroundImage(String backgroundImagePath) throws RendererException {
        boolean ret = false;

        if ( backgroundImagePath == null ) {
            return false;
        }

        long status;
        status = mEbiJni.setBackGroundImageWrapper( backgroundImagePath, backgroundImagePath.length() );
        if( 0 == status ){
            ret = true;
        }
        return ret;
    }

    /**
     * Only values 0 to 4 reach the engine. For example, 5 or -1 returns false with no call, and an
     * accepted new value clears the caches.
     */
    public boolean setCharPitch(short charPitch) throws RendererException {
        boolean ret = false;
        long status;
        // 範囲外の値は設定しない
        if( ( 0 <= charPitch ) && ( charPitch < 5 ) ) {
            status = mEbiJni.setCharPitchWrapper( charPitch );
            if( 0 == status ){
                ret = true;
                if(mBookInfo.getCharPitch()!= charPitch){
                    clearPageMetaDataForCache();
                    mBookInfo.setCharPitch(charPitch);
                }
            }
        }
        return ret;
    }

    /**
     * Same 0 to 4 range and cache rule as setCharPitch, applied to line pitch.
     */
    public boolean setLinePitch(short linePitch) throws RendererException {
        boolean ret = false;
        long status;
        // 範囲外の値は設定しない
        if( ( 0 <= linePitch ) && ( linePitch < 5 ) ) {
            status = mEbiJni.setLinePitchWrapper(linePitch);
        if( 0 == status ){
            ret = true;
            if(mBookInfo.getLinePitch() != linePitch){
                clearPageMetaDataForCache();
                mBookInfo.setLinePitch(linePitch);
            }
        }
        }
        return ret;
    }

    //テキストの全ページ情報を取得します
    private boolean totalPageInfo() throws RendererException {

        // Runs one pagination step. Returns true when paging is complete, either from the cache or
        // because the engine finished, and false while the engine is still producing pages.
        int  ret;
        Logger.d(LOG_TAG, "totalPageInfo start");
        // After parseContent, the cached list for the current orientation is tried first.
        if (mReParseContentFlag) {// 再度本文を読み込む必要があれば
            // キャッシュの読み込み
            if ( isPortrait() ) {
                pageMetaDagaList = pageMetaDagaListPortraitCache;
                mLastPageRaw     = mLastPageRawPortrait;
            } else {
                pageMetaDagaList = pageMetaDagaListLandscapeCache;
                mLastPageRaw     = mLastPageRawLandscape;
            }

            // pageMetaDagaList と mLastPageRaw が存在していればリロードしないで正常リターン
            if ( ( null != pageMetaDagaList ) && ( mLastPageRaw != null ) ) {
                mCachePercentage = 100;
                return true;
            }

            // Clearing the flag keeps later calls on the continuation path. Nulling mLastPageRaw
            // makes doDividedReflow start a fresh list from the beginning.
            mReParseContentFlag = false;
            mLastPageRaw = null;
            ret = doDividedReflow();
            // A return of 1 from the engine means more pages remain; the partial list is kept but
            // not cached.
            if ( ret == 1 ){	//解析途中の場合は終了リターン
                return false;
            }

            // The cache is saved only after a complete reflow, so the file never holds a partial
            // page list.
            saveCache();
            return true;

        } else {

            //テキスト本文をリフローします
            ret = doDividedReflow();
            if ( ret == 1 ){	//解析途中の場合は終了リターン
                return false;
            }

            saveCache();
            return true;

        }

    }

    /**
     * Fetches one batch of up to PAGE_LIST_MAX pages from the engine, starting after mLastPageRaw.
     * Converts each into offset strings on an XmlPageMetaData appended to pageMetaDagaList.
     * Returns the engine's status, where 1 means unfinished.
     */
    private int doDividedReflow() throws RendererException
    {
        EbiHead.pLong pLong = new EbiHead.pLong();
        // On input this is the array capacity; the engine writes back how many entries it filled.
        pLong.num = PAGE_LIST_MAX;
        Logger.d("XmdfFixedLib", "doDividedReflow() start");

        // With no continuation point or list, paging restarts with an empty list; otherwise the
        // batch is appended.
        if (mLastPageRaw == null || pageMetaDagaList == null) {
            pageMetaDagaList = new ArrayList<XmlPageMetaData>();
        }

        EbiHead.PageRaw[] packPole = new EbiHead.PageRaw[PAGE_LIST_MAX];
        for (int i = 0; i < PAGE_LIST_MAX; i++)
        {
            packPole[i] = new EbiHead.PageRaw();
        }
        // Every slot is pre-allocated because the engine fills the given objects in place.
        int iRet = mEbiJni.getTotalPageWrapper(packPole, mLastPageRaw, pLong);

        mCachePercentage = 0;
        for (int i = 0; i < pLong.num; i++)
        {
            // ページ情報をオフセット文字列に変換して保持する
            String strings_offset = String.format("%08x%08x00000000FFFFFFFF",packPole[i].currentFlowID, packPole[i].currentOffset);//current
            // These four use uppercase hex without a suffix. For example, flow 1 and offset 42
            // give "000000010000002A".
            String strings_prev = String.format("%08X%08X" ,packPole[i].prevFlowID, packPole[i].prevOffset);//prev
            String strings_next = String.format("%08X%08X" ,packPole[i].nextFlowID, packPole[i].nextOffset);//next
            String strings_startpage = String.format("%08X%08X" ,packPole[i].startFlowID, packPole[i].startOffset);//startpage
            String strings_endpage = String.format("%08X%08X" ,packPole[i].endFlowID, packPole[i].endOffset);//end

            XmlPageMetaData XmlPageMetaData = new XmlPageMetaData();
            XmlPageMetaData.setOffset(strings_offset);
            XmlPageMetaData.setPrev(strings_prev);
            XmlPageMetaData.setNext(strings_next);
            XmlPageMetaData.setStartOffset(strings_startpage);
            XmlPageMetaData.setEndOffset(strings_endpage);
            // The progress value ends as the percent of the last page in the batch.
            mCachePercentage = packPole[i].percent;
            XmlPageMetaData.setPercent(mCachePercentage);

            if (null != pageMetaDagaList) {
                pageMetaDagaList.add(XmlPageMetaData);
            }
            else {
                break;
            }
    	}
        //終了ページのindexを取得します
       	int idx = (int)pLong.num - 1;
        // A batch of 0 pages gives an index of -1, which is clamped so the array access below
        // stays in range.
        if (idx < 0){
        	idx = 0;
        }
		//最終ページの取得(続きの解析用)
        mLastPageRaw = packPole[idx];
        // The last filled record becomes the continuation point passed to the engine on the next
        // call.
        Logger.d("XmdfFixedLib", "doDividedReflow() end iRet:" + iRet);
        return iRet;

    }

    /**
     * Draws one page: ensures the page list reaches pageHash, asks the engine for the page image
     * at that page's offset, decodes it and scales it into region. It then records whether the
     * page number should be drawn.
     */
    public DrawInfo render(Canvas canvas, RectF region, int pageHash) throws RendererException {

        long status;

        XmdfDrawInfo drawInfo = new XmdfDrawInfo();
        byte[] buf = null;
        EbiHead.pLong size = new EbiHead.pLong();
        EbiHead.pLong bufsize = new EbiHead.pLong();
        EbiHead.pLong pagesize = new EbiHead.pLong();
        EbiHead.pString strOffset = new EbiHead.pString();

        // 引数が正しいかをチェックします
        if ( ( canvas == null ) || ( region == null ) ) {
            throw new RendererException(RendererException.ErrorCode.INVALID_PARAMETER,"parameter is invalid");
        }

        // The wait lasts up to one second; after it, a still-empty list or a negative hash is
        // rejected.
        if( pageMetaDagaList == null ){
        	// 100ms 間隔で最大 1000ms 待つ
        	waitGetPageMetaDataList(100, 1000);
        }
        // pageMetaDagaList は doDividedReflow で生成される
        if( ( pageMetaDagaList != null ) && ( pageMetaDagaList.size() > 0 ) &&( pageHash >= 0) ) {
        	// 必要な分のページ数分だけ生成するのを待つ
        	if ( pageMetaDagaList.size() <= pageHash ){
        		// For example, a pageHash of 25 with 20 pages loaded waits for 26 pages. If the
        		// finished book has only 22, the hash falls back to 0 and page 0 is drawn.
        		if ( waitGetPageMetaDataListSize(pageHash + 1, 100) == 0 ) {
        			pageHash = 0;
        		}
        	}
        }else {
        	throw new RendererException(RendererException.ErrorCode.INVALID_PARAMETER,"parameter is invalid");
        }

        // 抽出したページより表示開始位置を取得する
        String charIndex =  pageMetaDagaList.get( pageHash ).getOffset();
        size.num = charIndex.length();
        // The first call reports the buffer size needed for the page image.
        status = mEbiJni.getAbsolutelyPageAtSizeWrapper(charIndex, bufsize, pagesize);
        if( 0 != status ){
        	throw new RendererException(RendererException.ErrorCode.LOAD_PAGE,"err can't get pagesize Page:" + charIndex);
        }
        // ページ画像を取得する
        buf = new byte[(int) bufsize.num];
        // V_DEF_CURRENTPAGE_MOVE makes this fetch also move the engine's current page to the
        // rendered one.
        status = mEbiJni.getAbsolutelyPageAtWrapper(V_DEF_CURRENTPAGE_MOVE, charIndex, size, buf, bufsize, strOffset, pagesize);
        if(0 != status){
        	throw new RendererException(RendererException.ErrorCode.LOAD_PAGE,"err can't get page Page:" + charIndex);
        }
        // ページ画像の準備
        try {
            // A null result means the engine's bytes were not a decodable image, and it is
            // reported as a load failure.
            Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            if ( bitmap == null ) {
                throw new RendererException(RendererException.ErrorCode.LOAD_PAGE,"err can't get page Page:" + charIndex);
            }
            // キャンバスへの書き込み
            // regionは指定されたサイズ
            canvas.drawBitmap(bitmap, null, region, null);
        }catch ( OutOfMemoryError error ) {
            // An out-of-memory error while decoding or drawing is converted into a
            // RendererException so callers handle a single error type.
            throw new RendererException(RendererException.ErrorCode.LOAD_PAGE,"err can't get page Page:" + charIndex);
        }

        // A second engine query, needed because the reflow records do not carry the page-number
        // drawing flag.
        XmlPageMetaData pageData = getPageMetaData(charIndex);
        if(pageData == null ){
            Logger.e("LOG_TAG", "pageData null!!");
        	throw new RendererException(RendererException.ErrorCode.LOAD_PAGE,"err can't get page Page:" + charIndex);
        }

        // The flag is stored on the list entry as 1 or 0 and read back through its boolean getter.
        pageMetaDagaList.get( pageHash ).setNombreDrawable( pageData.isNombreDrawable() ? 1 : 0 );
        drawInfo.setNombreDrawable(pageMetaDagaList.get( pageHash ).isNombreDrawable());

        return drawInfo;
    }

    /**
     * Starts a text search for the given word and returns the first hit, or null on any engine
     * failure or when nothing is found. The parameter named String shadows only the variable name;
     * new String still refers to the class.
     */
    public XmdfSearchResult getSearchResultStart(boolean isCache, long charIndex, String String) throws RendererException {
        EbiHead.SearchTextResultInfo staResult = new EbiHead.SearchTextResultInfo();

        String currPageOffsets = Utility.LongTostringPageOffset(charIndex);
        if(isCache){
            // For a cached search, the search start is reset to 0 before starting and moved to
            // charIndex afterwards. Otherwise the engine's current offset is set to charIndex
            // first.
            mEbiJni.moveSearchStartPositionWrapper(0);
        }else{
            // 検索を行うには検索オフセットを設定する必要があります
            mEbiJni.setCurrentOffsetWrapper(currPageOffsets, currPageOffsets.length());
        }
        long status;

        // This lookup also moves the engine's current offset, through getPageMetaData.
        int pageIndex = getPageHashAtCharacterIndex(charIndex);

        status = mEbiJni.startSearchTextWrapper(String, String.length(), (short) 2, pageIndex);

        if(isCache){
            mEbiJni.moveSearchStartPositionWrapper(charIndex);
        }

        if ( status != 0) {
            return null;
        }

        status = mEbiJni.getSearchTextCurrentResultWrapper(staResult);
        if ( status != 0) {
            return null;
        }

        // An empty offset from the engine means no hit.
        if ( staResult.offset != null && staResult.offset.length() != 0 ) {
            XmdfSearchResult staResults = new XmdfSearchResult();
            // Both hit bounds are converted from offset strings into longs so they can be fed back
            // into getSearchCharRectangle.
            staResults.hitCharIndex = Utility.stringPageOffsetToLong(staResult.offset);
            staResults.hitEndCharIndex = Utility.stringPageOffsetToLong(staResult.lastSearchOffset);
            staResults.hitString = new String(staResult.textBuf);
            staResults.hitBeforeString = new String(staResult.textBufBefore);
            staResults.hitAfterString = new String(staResult.textBufAfter);
            staResults.parcent = staResult.parcent;
        	return staResults;
        } else {
            return null;
        }
    }

    /**
     * Advances the engine's search cursor and returns that hit. A zero in bSearch[0] means no
     * further hit, and null is returned.
     */
    public XmdfSearchResult getSearchResultNext() throws RendererException {
        EbiHead.SearchTextResultInfo stResult = new EbiHead.SearchTextResultInfo();
        byte[] bSearch = new byte[1];

        long status;
        status = mEbiJni.moveSearchTextCurrentAfterWrapper(bSearch);

        if ( status != 0) {
            return null;
        } else {
            if ( bSearch[0] == 0 ) {
                return null;
            }
        }

        status = mEbiJni.getSearchTextCurrentResultWrapper(stResult);
        if ( status != 0) {
            return null;
        }
        if ( stResult.offset != null && stResult.offset.length() != 0 ){
            XmdfSearchResult stResults = new XmdfSearchResult();
            stResults.hitCharIndex = Utility.stringPageOffsetToLong(stResult.offset);
            stResults.hitEndCharIndex = Utility.stringPageOffsetToLong(stResult.lastSearchOffset);
            stResults.hitString = new String(stResult.textBuf);
            stResults.hitBeforeString = new String(stResult.textBufBefore);
            stResults.hitAfterString = new String(stResult.textBufAfter);
            stResults.parcent = stResult.parcent;
            return stResults;
        } else {
            return null;
        }
    }

    /**
     * Ends the engine search session started by getSearchResultStart.
     */
    public void getSearchResultEnd() throws RendererException {
        mEbiJni.endSearchTextWrapper();
    }

    /**
     * A no-op.
     */
    public void searchCancel() throws RendererException {
        // 使用しない
    }

    /**
     * Collects highlight rectangles for a search hit that may span several pages. Each rectangle
     * is tagged with the page index it belongs to.
     */
    public XmdfSelectCharRect getSearchCharRectangle(SearchResult searchResult) throws RendererException {
        int startPageIndex = 0;
        int endPageIndex = 0;

        startPageIndex = getPageHashAtCharacterIndex(searchResult.getHitCharIndex());
        endPageIndex = getPageHashAtCharacterIndex(searchResult.getHitEndCharIndex());

        XmdfSelectCharRect StRectResult = new XmdfSelectCharRect();

        // Pages are visited from the start hit's page to the end hit's page inclusive. If the end
        // maps to an earlier page, for example when a lookup fell back to 0, no page is visited.
        for (int i = startPageIndex; i <= endPageIndex; i++) {

            long status;

            String charIndex = Utility.LongTostringPageOffset(getCharacterIndexAtPageHash(i));
            // The engine needs to be positioned on each page before its rectangles can be queried.
            status = mEbiJni.setCurrentOffsetWrapper(charIndex, charIndex.length());
            if (status != 0) {
                return null;
            }

            EbiHead.SearchTextResultInfo stinput = new EbiHead.SearchTextResultInfo();
            stinput.offset = Utility.LongTostringPageOffset(searchResult.getHitCharIndex());
            stinput.parcent = searchResult.getParcent();
            stinput.lastSearchOffset = Utility.LongTostringPageOffset(searchResult.getHitEndCharIndex());
            stinput.textBuf = new String(searchResult.getHitString());
            stinput.textBufSize = stinput.textBuf.length();
            stinput.textBufBefore = new String(searchResult.getHitBeforeString());
            stinput.textBufBeforeSize = stinput.textBufBefore.length();
            stinput.textBufAfter = new String(searchResult.getHitAfterString());
            stinput.textBufAfterSize = stinput.textBufAfter.length();

            EbiHead.pLong pSize = new EbiHead.pLong();
            short textOutput = 1;
            // The first call passes no array and only reports the rectangle count. A non-zero
            // status is fatal only when the count is also 0 or less.
            status = mEbiJni.getSearchTextRectangleWrapper(stinput, textOutput, null, pSize);
            if (status != 0) {
                if (pSize.num <= 0) {
                    return null;
                }
            }

            EbiHead.RectangleInfo[] stRect = new EbiHead.RectangleInfo[(int) pSize.num];
            for (int j = 0; j < pSize.num; j++) {
                stRect[j] = new EbiHead.RectangleInfo();
            }


            status = mEbiJni.getSearchTextRectangleWrapper(stinput, textOutput, stRect, pSize);
            if (status != 0) {
                if (pSize.num <= 0) {
                    return null;
                }
            }
            for (int j = 0; j < pSize.num; j++) {
                RectF tempRectF = new RectF();
                // The rectangle is converted from origin and size to edges. For example, x=10 and
                // w=20 give left 10 and right 30.
                tempRectF.left = (float) stRect[j].coordinates.x;
                tempRectF.top = (float) stRect[j].coordinates.y;
                tempRectF.right = (float) (stRect[j].coordinates.x + stRect[j].size.w);
                tempRectF.bottom= (float) (stRect[j].coordinates.y + stRect[j].size.h);
                StRectResult.addRect(tempRectF, i);
            }


        }

        return StRectResult;
    }

    /**
     * Resolves links at a tap point on a page into a XmdfTapResult. Returns null when there is no
     * point, no link, or any RendererException occurs along the way.
     */
    @Override
    public XmdfTapResult tapToPage(int pageHash, Point point) throws RendererException {
        XmdfTapResult tapResult = null;

        long status;
        EbiHead.pLong resultCountList = new EbiHead.pLong();
        EbiHead.pLong bufSize = new EbiHead.pLong();
        EbiHead.CoordinatesInfo[] in = new EbiHead.CoordinatesInfo[1];
        EbiHead.CoordinatesInfo pos = new EbiHead.CoordinatesInfo();
        EbiHead.LinkInfo[] out;

        if (point == null) {
            return null;
        }
        pos.x = point.x;
        pos.y = point.y;
        in[0] = pos;

        Logger.d("XmdfFixedLib", "pageHash: " + pageHash + " pointX: " + point.x + " pointY: " + point.y);
        try {
            long charIndex = getCharacterIndexAtPageHash(pageHash);
            String charOffset = Utility.LongTostringPageOffset(charIndex);
            status = mEbiJni.setCurrentOffsetWrapper(charOffset, charOffset.length());

            if ( status != 0) {
                return null;
            }
            // Counting call: it reports the number of links at the point and the byte size needed
            // for link payloads.
            status = mEbiJni.getLinkInfoListCntWrapper((short) 1, in, resultCountList, bufSize);

            if((int) resultCountList.num > 0 ){
                out = new EbiHead.LinkInfo[(int) resultCountList.num];
                for (int i = 0; i < (int) resultCountList.num; i++) {
                    out[i] = new EbiHead.LinkInfo();
                    // Buffers are allocated only when the engine reports a payload size above 0.
                    if(bufSize.num > 0){
                        out[i].bufSize = bufSize.num;
                        out[i].buf = new byte[(int) bufSize.num];
                    }
                }

                // out[0].buf is also passed as a separate buffer argument; it is null when no
                // payload size was reported.
                status = mEbiJni.getLinkInfoListWrapper((short) 1, in, out, out[0].buf, resultCountList, bufSize);
                for(int i = 0; i < out.length; i++){
                    if(null == tapResult){
                        tapResult = new XmdfTapResult();
                    }
                    // Type 1 carries a URL, type 2 a jump target offset, and type 3 image bytes.
                    // Several links of the same type overwrite each other, so the last one wins.
                    switch (out[i].type){
                        case 1: tapResult.setUrl(out[i].movePos);
                                break;
                        // The target is parsed as hexadecimal. For example, "1F4" is 500, which is
                        // then mapped to the page covering that offset.
                        case 2: int disCoverdPageIndex = getPageHashAtCharacterIndex(Long.parseLong(out[i].movePos,16));
                                tapResult.setPageHash(disCoverdPageIndex);
                                break;
                        case 3: tapResult.setImageBuff(out[i].buf);
                                break;
                    }
                }
            }
        }
        catch(RendererException ex){
            // 例外時はリンクなしとして扱う
            tapResult = null;
        }
        if(tapResult != null){
            Logger.d("XmdfFixedLib", "tapResult PageHash: " + tapResult.getPageHash() + " URL: " + tapResult.getUrl());
        }

        return tapResult;
    }

    /**
     * Returns an empty highlight object only when the tap hits a link, and null otherwise.
     */
    public XmdfTextHilight touchToPage(int pageHash, Point point) throws RendererException{
        XmdfTextHilight xmdfTextHilight =null;
        if(tapToPage(pageHash,point) != null ){
            xmdfTextHilight = new XmdfTextHilight();
        }
        return xmdfTextHilight;
    }

    /**
     * Returns the character rectangles selected between two points on a page, using the engine's
     * two-call pattern.
     */
    public XmdfSelectCharRect getSelectCharRectangle(int pageHash,
            Point start, Point stop, short aroundStart,
            short aroundStop) throws RendererException {
        long status;

        // Positions the engine on the page first; the status of this call is not checked.
        String charIndex = Utility.LongTostringPageOffset(getCharacterIndexAtPageHash(pageHash));
        mEbiJni.setCurrentOffsetWrapper(charIndex, charIndex.length());

        EbiHead.CoordinatesInfo cdInfoStart = new EbiHead.CoordinatesInfo();
        EbiHead.CoordinatesInfo cdInfoStop = new EbiHead.CoordinatesInfo();
        EbiHead.pLong pSize = new EbiHead.pLong();

        short textOutput = 1;
        cdInfoStart.x = start.x;
        cdInfoStart.y = start.y;
        cdInfoStop.x = stop.x;
        cdInfoStop.y = stop.y;

        // 一回目呼び出し、要素数取得
        status = mEbiJni.getSelectCharRectangleWrapper(textOutput, cdInfoStart, cdInfoStop, null, pSize, aroundStart,
                aroundStop);
        // As in getSearchCharRectangle, a failure on the count call is fatal only when the count
        // is also 0 or less.
        if (status != 0) {
            if (pSize.num <= 0) {
                return null;
            }
        }

        EbiHead.RectangleInfo[] resultRect = new EbiHead.RectangleInfo[(int) pSize.num];
        for (int i = 0; i < pSize.num; i++) {
            resultRect[i] = new EbiHead.RectangleInfo();
        }

        // 二回目呼び出し、矩形情報取得
        status = mEbiJni.getSelectCharRectangleWrapper(textOutput, cdInfoStart, cdInfoStop, resultRect, pSize,
                aroundStart, aroundStop);
        // On the filling call, any non-zero status returns null.
        if (status != 0) {
            return null;
        }

        XmdfSelectCharRect pRetLWO = new XmdfSelectCharRect();

        for (int i = 0; i < pSize.num; i++) {
            RectF tempRectF = new RectF();

            // Origin plus size is converted to edges, and every rectangle is tagged with the same
            // pageHash.
            tempRectF.left = (float) resultRect[i].coordinates.x;
            tempRectF.top = (float) resultRect[i].coordinates.y;
            tempRectF.right = (float) (resultRect[i].coordinates.x+resultRect[i].size.w);
            tempRectF.bottom = (float) (resultRect[i].coordinates.y+resultRect[i].size.h);

            pRetLWO.addRect(tempRectF, pageHash);
        }

        return pRetLWO;

    }

    /**
     * Returns the text covered by previously selected rectangles on a page. Null selections,
     * engine errors and empty results all give null.
     */
    public String getSelectChar(int pageHash, SelectCharRect selectCharRect) throws RendererException {

        long status;

        if (selectCharRect == null || selectCharRect.getSelectRectList() == null) {
            return null;
        }

        String charIndex = Utility.LongTostringPageOffset(getCharacterIndexAtPageHash(pageHash));
        mEbiJni.setCurrentOffsetWrapper(charIndex, charIndex.length());

        List<RectF> rectList = selectCharRect.getSelectRectList();
        EbiHead.RectangleInfo[] stRect = new EbiHead.RectangleInfo[rectList.size()];
        for (int i = 0; i < rectList.size(); i++) {
            stRect[i] = new EbiHead.RectangleInfo();

            RectF tempRect = rectList.get(i);
            // RectF edges are converted back to origin and size. For example, RectF(10, 20, 40,
            // 60) becomes x 10, y 20, w 30, h 40.
            stRect[i].coordinates.x = tempRect.left;
            stRect[i].coordinates.y = tempRect.top;
            stRect[i].size.w = tempRect.width();
            stRect[i].size.h = tempRect.height();
        }

        EbiHead.pLong iSize = new EbiHead.pLong();

        // 一回目呼び出し、要素数取得
        status = mEbiJni.getSelectCharWrapper(
                ( short ) 1, stRect, stRect.length, null, iSize );
        // A zero length is treated like an error, so empty selections return null before the
        // second call.
        if ( status != 0 || iSize.num <= 0 ) {
            return null;
        }

        // 二回目呼び出し文字列取得
        EbiHead.pString oString = new EbiHead.pString();
        status = mEbiJni.getSelectCharWrapper(
                ( short ) 1, stRect, stRect.length, oString, iSize );
        if ( status != 0 ) {
            return null;
        }

        return new String( oString.value );
    }

    /**
     * Returns the markers on one page by reading that page's meta data XML, which moves the
     * engine's current offset to the page.
     */
    public MarkerInfo[] getMarkerList(int pageIndex) throws RendererException {

        if ( pageMetaDagaList == null ) {
           	waitGetPageMetaDataList(100, 1000);
        }

        if( ( pageMetaDagaList == null )
                || ( pageMetaDagaList.size() < 1 )
                || ( pageIndex < 0 )
                || ( pageIndex >= pageMetaDagaList.size() ) ) {
            throw new RendererException(RendererException.ErrorCode.INVALID_PARAMETER,"parameter is invalid");
        }

        //pageIndexのoffsetを取得する
        String Offset =  pageMetaDagaList.get(pageIndex).getOffset();
        XmlPageMetaData pageData = getPageMetaData(Offset);
        return pageData.getMarkerList().toArray(new XmdfMarkerInfo[pageData.getMarkerList().size()]);
    }

    /**
     * Converts the app's markers into engine records and hands the whole array to the engine. A
     * non-zero status becomes an UNKNOWN error.
     */
    public void setMarkerList(MarkerInfo[] markers) throws RendererException {

        //Rendererから渡された情報をXMDFライブラリ用に変換
        MarkerInfo[] Rendermarkers = markers;
        EbiHead.MarkerInfo[] setRendermarkers = new EbiHead.MarkerInfo[Rendermarkers.length] ;
        for(int i = 0 ; i < setRendermarkers.length ; i++){
            setRendermarkers[i] = newMarkerInfo(Rendermarkers[i]);
        }

        // No book-info string is sent, only the marker array, with its length passed explicitly.
        long status = mEbiJni.setBookInfoWrapper( null, 0L, setRendermarkers, setRendermarkers.length );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );

        }
    }

    /**
     * Two-call pattern: count first, then fill pre-allocated records. An empty engine list yields
     * an empty array rather than null.
     */
    public MarkerInfo[] getMarkerList() throws RendererException {
        EbiHead.pLong pSize = new EbiHead.pLong();
        long status = mEbiJni.getMarkerListWrapper( null, pSize );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
        if ( pSize.num < 1 ) {
            return new MarkerInfo[0];
        }

        EbiHead.MarkerInfo[] bookMarkers = new EbiHead.MarkerInfo[ ( int ) pSize.num ];
        for ( int i = 0; i < bookMarkers.length; i++ ) {
            bookMarkers[ i ] = new EbiHead.MarkerInfo();
        }
        status = mEbiJni.getMarkerListWrapper( bookMarkers, pSize );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }

        MarkerInfo[] getBookMarks = new MarkerInfo[ ( int ) pSize.num ];
        for ( int i = 0; i < bookMarkers.length; i++ ) {
            getBookMarks[i] = newMarkerInfo(bookMarkers[i]);
        }
        return getBookMarks;
    }
    @Override
    public void setMarkerColor( int color ) throws RendererException {
        // The color int is split with shifts of 24, 16, 8 and 0. For an Android ARGB int, this
        // passes alpha, red, green and blue in that order.
        long status = mEbiJni.setMarkerColorWrapper( ( char ) ( color >> 24 ),
                ( char ) ( color >> 16 ), ( char ) ( color >> 8 ), ( char ) ( color ) );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
    }
    /**
     * Reports how the drag from s to e relates to existing markers on the page. Returns 0x8000 for
     * the start-related bits and otherwise combines end bits into values 1 and 2.
     */
    @Override
    public int checkMarker( int pageIndex, Point s, Point e, short r, short rs )
            throws RendererException {

        // The page list is indexed directly here, with no wait or bounds check.
        String offset = pageMetaDagaList.get(pageIndex).getOffset();

        mEbiJni.setCurrentOffsetWrapper( offset, offset.length() );

        EbiHead.CoordinatesInfo a = new EbiHead.CoordinatesInfo();
        a.x = s.x;
        a.y = s.y;

        EbiHead.CoordinatesInfo b = new EbiHead.CoordinatesInfo();
        b.x = e.x;
        b.y = e.y;

        EbiHead.pShort a_check = new EbiHead.pShort();
        long status = mEbiJni.checkAroundMarkerInfoWrapper2( ( short ) 1, a, b, r, rs, a_check );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
        // For example, an engine result of 24 (bits 8 and 16) returns 3, and 6 returns 0x8000
        // because the start checks come first.
        int iCheck = 0;
        // start point
        if ( ( a_check.num & 2 ) == 2 ) {
            return 0x8000;
        }
        // start start
        if ( ( a_check.num & 4 ) == 4 ) {
            return 0x8000;
        }
        // end point
        if ( ( a_check.num & 8 ) == 8 ) {
            iCheck |= 1;
        }
        // end select
        if ( ( a_check.num & 16 ) == 16 ) {
            iCheck |= 2;
        }
        return iCheck;
    }
    /**
     * Creates or extends a marker between two points. The low two flag bits choose joining to
     * neighbouring markers; with neither set, a new marker is made.
     */
    @Override
    public void setMarker( int pageIndex, Point s, Point e, int flag,
            short r, short rs ) throws RendererException {

        String offset = pageMetaDagaList.get(pageIndex).getOffset();

        mEbiJni.setCurrentOffsetWrapper( offset, offset.length() );

        EbiHead.CoordinatesInfo a = new EbiHead.CoordinatesInfo();
        a.x = s.x;
        a.y = s.y;

        EbiHead.CoordinatesInfo b = new EbiHead.CoordinatesInfo();
        b.x = e.x;
        b.y = e.y;

        long status = -1;
        short setFlag = 0;
        // Only bits 0 and 1 of flag are kept. For example, flag 7 becomes 3.
        if ( ( flag & 0x01 ) == 1 ) {
            setFlag |= 1;
        }
        if ( ( flag & 0x02 ) == 2 ) {
            setFlag |= 2;
        }
        if ( setFlag == 0 ) {
            status = mEbiJni.setMarkerInfoWrapper2( ( short ) 1, a, b, r, rs );
        } else {
            EbiHead.pShort bConnect = new EbiHead.pShort();
            status = mEbiJni.connectMarkerInfoWrapper2( ( short ) 1, a, b, r, rs, setFlag, bConnect );
            // When the engine reports 2 from the join attempt, a plain marker is set instead, and
            // its status decides success.
            if ( bConnect.num == 2 ) {
                status = mEbiJni.setMarkerInfoWrapper2( ( short ) 1, a, b, r, rs );
            }
        }
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
    }
    /**
     * Returns the marker under point p on the page, or null when the engine reports no marker
     * there.
     */
    @Override
    public MarkerInfo getMarker( int pageIndex, Point p )
            throws RendererException {

        String offset = pageMetaDagaList.get(pageIndex).getOffset();
        mEbiJni.setCurrentOffsetWrapper( offset, offset.length() );

        EbiHead.CoordinatesInfo a = new EbiHead.CoordinatesInfo();
        a.x = p.x;
        a.y = p.y;

        EbiHead.MarkerInfo aBookmark = new EbiHead.MarkerInfo();
        EbiHead.pLong pSize = new EbiHead.pLong();
        long status = mEbiJni.isCoordinatesInfoMarkerWrapper( ( short ) 1, a,
                aBookmark, pSize );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
        if ( pSize.num < 1 ) {
            return null;
        }
        return newMarkerInfo(aBookmark);
    }
    /**
     * Deletes the marker under point p on the given page; a non-zero status becomes an error.
     */
    @Override
    public void deleteMarker( int pageIndex, Point p )
            throws RendererException {

        String offset = pageMetaDagaList.get(pageIndex).getOffset();
        mEbiJni.setCurrentOffsetWrapper( offset, offset.length() );

        EbiHead.CoordinatesInfo a = new EbiHead.CoordinatesInfo();
        a.x = p.x;
        a.y = p.y;

        long status = mEbiJni.deleteMarkerInfoWrapper( ( short ) 1, a );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
    }
    /**
     * Starts or stops editing the marker under p. bStart true sends mode 1 and false sends mode 2.
     * The engine must confirm with 1, or an error is thrown.
     */
    @Override
    public void startEditMarker( int pageIndex, Point p, boolean bStart )
            throws RendererException {

        String offset = pageMetaDagaList.get(pageIndex).getOffset();
        mEbiJni.setCurrentOffsetWrapper( offset, offset.length() );

        EbiHead.CoordinatesInfo a = new EbiHead.CoordinatesInfo();
        a.x = p.x;
        a.y = p.y;

        int nMode = bStart ? 1 : 2;
        EbiHead.pShort bCheck = new EbiHead.pShort();
        long status = mEbiJni.startEditMarkerWrapper( ( short ) 1, a, ( short ) nMode, bCheck );
        if ( status != 0 || bCheck.num != 1 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
    }
    /**
     * Drags the marker under edit to point a and maps the engine flags exactly as checkMarker
     * does. No current offset is set here, so it acts on the engine state left by earlier calls
     * such as startEditMarker.
     */
    @Override
    public int editMarker( Point a ) throws RendererException {
        EbiHead.CoordinatesInfo pos = new EbiHead.CoordinatesInfo();
        pos.x = a.x;
        pos.y = a.y;

        int iCheck = 0;
        EbiHead.pShort bCheck = new EbiHead.pShort();
        long status = mEbiJni.getEditMarkerWrapper( ( short ) 1, pos, bCheck );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
        // start point
        if ( ( bCheck.num & 2 ) == 2 ) {
            return 0x8000;
        }
        // start start
        if ( ( bCheck.num & 4 ) == 4 ) {
            return 0x8000;
        }
        // end point
        if ( ( bCheck.num & 8 ) == 8 ) {
            iCheck |= 1;
        }
        // end select
        if ( ( bCheck.num & 16 ) == 16 ) {
            iCheck |= 2;
        }
        return iCheck;
    }
    /**
     * Joins the edited marker to its neighbours. At least one of the two low flag bits must be
     * set; flag 4, for example, is rejected as invalid.
     */
    @Override
    public void connectEditMarker( int flag ) throws RendererException {

        short setFlag = 0;
        if ( ( flag & 0x01 ) == 1 ) {
            setFlag |= 1;
        }
        if ( ( flag & 0x02 ) == 2 ) {
            setFlag |= 2;
        }
        if ( setFlag == 0 ) {
            throw new RendererException( RendererException.ErrorCode.INVALID_PARAMETER,"parameter is invalid" );
        }

        long status = mEbiJni.connectEditMarkerInfoWrapper( setFlag );
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }

    }
    /**
     * Finishes the edit session begun by startEditMarker; a non-zero status becomes an error.
     */
    @Override
    public void endEditMarker() throws RendererException {
        long status = mEbiJni.endEditMarkerWrapper();
        if ( status != 0 ) {
            throw new RendererException( RendererException.ErrorCode.UNKNOWN );
        }
    }
    /**
     * Finds the page hash holding a marker by asking the engine for the marker's offset and
     * scanning page ranges. Defaults to 0 when the list is missing or no page matches.
     */
    @Override
    public int getPageHashAtMarker( MarkerInfo bookMarker )
            throws RendererException {
        int nRet = 0;

        if ( pageMetaDagaList == null ) {
           	waitGetPageMetaDataList(100, 1000);
        }

        if ( ( pageMetaDagaList != null ) && ( pageMetaDagaList.size() >= 1 ) ) {
            EbiHead.MarkerInfo a = newMarkerInfo(bookMarker);
            EbiHead.pString sOut = new EbiHead.pString();
            long status = mEbiJni.getMarkerOffsetWrapper( a, sOut, 33 );
            if ( status != 0 ) {
                throw new RendererException( RendererException.ErrorCode.UNKNOWN );
            }
            long lOffset = Utility.stringPageOffsetToLong( sOut.value );

            // Same inclusive first-match scan as getPageHashAtCharacterIndex, but without
            // normalizing the offset to a page start.
            for ( int i = 0; i < pageMetaDagaList.size(); i++ ) {
                // マーカー位置がどのページに含まれているかを調べる
                long iStart = Utility.stringPageOffsetToLong( pageMetaDagaList.get( i )
                        .getStartOffset() );
                long iEnd = Utility.stringPageOffsetToLong( pageMetaDagaList.get( i )
                        .getEndOffset() );
                if ( iStart <= lOffset && lOffset <= iEnd ) {
                    nRet = i;
                    break;
                }
            }
        }
        return nRet;
    }
    
    /**
     * Copies the six marker fields from an engine record into an app MarkerInfo.
     */
    private MarkerInfo newMarkerInfo(EbiHead.MarkerInfo obj){
    	MarkerInfo ret = new MarkerInfo();
    	ret.setUniqueKey(obj.uniqueKey);
    	ret.setStartPos(obj.startPos);
    	ret.setEndPos(obj.endPos);
    	ret.setColor(obj.color);
    	ret.setComment(obj.comment);
    	ret.setInputDate(obj.inputDate);
    	return ret;
    }

    /**
     * The reverse copy, building an engine record from an app MarkerInfo. The two overloads must
     * change together if a field is added.
     */
    private EbiHead.MarkerInfo newMarkerInfo(MarkerInfo obj){
    	EbiHead.MarkerInfo ret = new EbiHead.MarkerInfo();
    	ret.uniqueKey = obj.getUniqueKey();
    	ret.startPos = obj.getStartPos();
    	ret.endPos = obj.getEndPos();
    	ret.color = obj.getColor();
    	ret.comment= obj.getComment();
    	ret.inputDate = obj.getInputDate();
    	return ret;
    }

    /**
     * Converts the book's construct direction into an app binding value. A direction of 2 gives 1,
     * a direction of 1 gives 2, and anything else gives 0.
     */
    private void setInitialBinding(short constructDirection ) {
        int binding = 0;
        if(constructDirection == 2){
            binding = 1;
        }
        else if(constructDirection == 1){
            binding = 2;
        }
        if(mBookInfo != null){
            mBookInfo.setInitialBinding(binding);
        }
    }
    

    /**
     * Converts the user's binding choice into the engine's construct direction and pushes it to
     * the engine. Binding 1 sends 2, binding 2 sends 1, and binding 0 follows the book: a
     * direction of 2 sends 2, anything else sends 1.
     */
    private void setBinding(int binding, short constructDirection ) {

        short binding_value = 0;
        
        //設定内容で綴じ方向の設定を行う
        if(binding == 1){
            binding_value = 2;
            mBookInfo.setBinding( binding );
        }
        else if(binding == 2){
            binding_value = 1;
            mBookInfo.setBinding( binding );
        }
        else if(binding == 0) {
            //自動の場合は本の組方向に従う
            if (constructDirection == 2) {
                binding_value = 2;
            } else {
                binding_value = 1;
            }
            mBookInfo.setBinding( binding );
        }else {
            // Other binding values send 1 but do not update the binding stored in mBookInfo.
            binding_value = 1;
        }
        // 組方向が変わった場合
        if ( mBookInfo.getConstructDirection() != binding_value ) {
            // キャッシュをクリアしてから組方向を保存する
            clearPageMetaDataForCache();
            mBookInfo.setConstructDirection( binding_value );
        }
        // The direction is sent on every call, even when unchanged.
        mEbiJni.setConstructDirectionWrapper( binding_value );

    }
    
    private void setForceBinding(int force){
        // Only 1 enables force binding; every other value disables it.
        if(force == 1){
           mBookInfo.setForceBinding(true); 
        }
        else{
           mBookInfo.setForceBinding(false); 
        }
    }   

    /**
     * フレームマージンを設定する
     *
     */
    private void setBlank(int blank) {
        // フレームのマージンを設定します
        if( blank == 3 ){
            // Blank levels 3, 2 and 1 apply uniform margins of 50, 30 and 10 to all four sides.
            mEbiJni.setFrameMarginWrapper(
                    BLANK_MARGIN_HIGHT, BLANK_MARGIN_HIGHT, BLANK_MARGIN_HIGHT, BLANK_MARGIN_HIGHT );
        }else if( blank == 2 ){
            mEbiJni.setFrameMarginWrapper(
                    BLANK_MARGIN_MEDIUM, BLANK_MARGIN_MEDIUM, BLANK_MARGIN_MEDIUM, BLANK_MARGIN_MEDIUM );
        }else if( blank == 1 ){
            mEbiJni.setFrameMarginWrapper(
                    BLANK_MARGIN_LOW, BLANK_MARGIN_LOW, BLANK_MARGIN_LOW, BLANK_MARGIN_LOW );
        }else{
            // レイアウト側で保持しているマージンを使用する
            Rect marginrect = XmdfFixedLayout.getMarginRect();
            // Other levels use the margin held by the layout class, passed as top, bottom, right,
            // left. When none exists, the large margin is used.
            if(marginrect != null){
                mEbiJni.setFrameMarginWrapper(
                		(short)marginrect.top,
                		(short)marginrect.bottom,
                		(short)marginrect.right,
                		(short)marginrect.left
                );
            }else {
                mEbiJni.setFrameMarginWrapper(
                        BLANK_MARGIN_HIGHT, BLANK_MARGIN_HIGHT, BLANK_MARGIN_HIGHT, BLANK_MARGIN_HIGHT );
            }


        }

        // A changed blank level always clears the caches. With level -1 unchanged, the caches are
        // cleared only if the layout's margin differs from its previous one on any side.
        if ( mBookInfo.getBlank() != blank ) {
            clearPageMetaDataForCache();
            mBookInfo.setBlank(blank);
        }
        // マージンが前回から変わっている場合はキャッシュをクリアする
        else if(blank == -1 && XmdfFixedLayout.getPastMarginRect() != null
        		&& XmdfFixedLayout.getMarginRect() != null 
        		&&( XmdfFixedLayout.getPastMarginRect().bottom != XmdfFixedLayout.getMarginRect().bottom
        		|| XmdfFixedLayout.getPastMarginRect().left != XmdfFixedLayout.getMarginRect().left
        		|| XmdfFixedLayout.getPastMarginRect().top != XmdfFixedLayout.getMarginRect().top
        		|| XmdfFixedLayout.getPastMarginRect().right != XmdfFixedLayout.getMarginRect().right))
        {
        	clearPageMetaDataForCache();
        }
    }

    /**
     * book名を取得します
     * @param fullPath ファイルのフルパス
     * @return book名 ".xxx" が含まれた状態で返されます
     */
    private String getBookName( String fullPath ) {
        String bookName;
        int slashIndex;
        // Keeps the text after the last slash. For example, "/sdcard/books/a.zbf" gives "a.zbf",
        // and a path with no slash is returned whole because lastIndexOf gives -1.
        slashIndex = fullPath.lastIndexOf( "/" );
        bookName = fullPath.substring( slashIndex + 1 );
        return bookName;
    }

    /**
     * 本のフォーマット設定を行います
     * @param fullPath ファイルのフルパス
     */
    private void setBookFormat(String fullPath) {
        String bookName = getBookName(fullPath);
        // XMDFとして扱うか,TEXTとして扱うかを判断する
        boolean isUnKnow = true;
        // The dot is quoted so the split treats it literally. For example, "novel.ZBF" gives ZBF,
        // which matches zbf ignoring case, and "readme" has no dot, so the extension is the empty
        // string.
        String[] bookNameFormat = bookName.split("\\Q.\\E");
        // 拡張子が無い場合は空文字として扱う
        String extension = bookNameFormat.length > 1 ? bookNameFormat[bookNameFormat.length - 1] : "";
        for(int i = 0 ; i < EXTENSION_XMDF.length ; i++){
            if(extension.equalsIgnoreCase(EXTENSION_XMDF[i])){
                isUnKnow = false;
                mBookInfo.setBookFormat("XMDF");
                break;
            }
        }
        if(isUnKnow){
            for(int i = 0 ; i < EXTENSION_TEXT.length ; i++){
                if(extension.equalsIgnoreCase(EXTENSION_TEXT[i])){
                    isUnKnow = false;
                    mBookInfo.setBookFormat("TEXT");
                    break;
                }
            }
        }

        // Names whose extension matches neither list, including names with no extension, are
        // tagged UNKNOWN.
        if(isUnKnow){
            mBookInfo.setBookFormat("UNKNOWN");
        }

    }

    /**
     * 現在の画面が縦かを確認します
     * @return true 縦 false 横
     */
    private boolean isPortrait() {
        // Uses the size stored by parseContent; a square page counts as landscape.
        return mBookInfo.getPageHeight() > mBookInfo.getPageWidth();
    }

    /**
     * 縦画面用のコアエンジンキャッシュをクリアします
     */
    private void clearPageMetaDataPortraitForCache() {
        // Dropping both the list and its continuation point forces a full reflow for portrait next
        // time.
        pageMetaDagaListPortraitCache = null;
        mLastPageRawPortrait = null;
    }

    /**
     * 横画面用のコアエンジンキャッシュをクリアします。
     */
    private void clearPageMetaDataLandscapeForCache() {
        // Same as the portrait reset, for the landscape slot.
        pageMetaDagaListLandscapeCache = null;
        mLastPageRawLandscape = null;
    }

    /**
     * コアエンジンキャッシュをクリアします。
     */
    private void clearPageMetaDataForCache() {
        // Also nulls the live list, which the wait helpers and render treat as pages not ready
        // yet.
        pageMetaDagaList = null;
        clearPageMetaDataPortraitForCache();
        clearPageMetaDataLandscapeForCache();
    }

    /**
     * Copies the current list into its orientation slot, then serializes book info and both
     * orientation caches to the cache file. Returns false if writing failed, but the in-memory
     * slots are already updated.
     */
    private boolean saveCache() {

        if(mReader == null){
            return false;
        }
        if ( isPortrait() ) {
            pageMetaDagaListPortraitCache = pageMetaDagaList;
            mLastPageRawPortrait = mLastPageRaw;
        } else {
            pageMetaDagaListLandscapeCache = pageMetaDagaList;
            mLastPageRawLandscape = mLastPageRaw;
        }
        boolean ret = true;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            // The file name comes from CACHE_NAME_FORMAT, matching the name loadCache reads.
            String thumb_name = String.format(CACHE_NAME_FORMAT, mReader.getTempPath(),
                    getBookName(mReader.getPath()) );
            fos = new FileOutputStream( thumb_name );
            bos = new BufferedOutputStream( fos );
            oos = new ObjectOutputStream( bos );
            // The write order is book info, portrait list, portrait continuation, landscape list,
            // landscape continuation. loadCache reads in the same order, so both must change
            // together.
            oos.writeObject( mBookInfo );

            oos.writeObject( pageMetaDagaListPortraitCache );
            oos.writeObject( mLastPageRawPortrait );
            oos.writeObject( pageMetaDagaListLandscapeCache );
            oos.writeObject( mLastPageRawLandscape );

        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
            ret = false;
        } catch ( IOException e ) {
            e.printStackTrace();
            ret = false;
        }finally{
            if( oos != null ){
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if( bos != null ){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * キャッシュを読み込みます。
     * @return 成功：true 失敗：false
     */
    private boolean loadCache() {
        // Restores book info and both orientation caches from the cache file. Returns true only
        // when all five objects were read; a missing file simply returns false.
        if(mReader == null){
            return false;
        }
        boolean ret = false;
        String book_name = getBookName( mReader.getPath() );
        String thumb_name = String.format(CACHE_NAME_FORMAT , mReader.getTempPath(), book_name  );
        File file = new File( thumb_name );
        ObjectInputStream ois = null;
        BufferedInputStream bis = null;
        try {
            if( file.exists() == true ){
                bis = new BufferedInputStream( new FileInputStream( thumb_name ));
                ois = new ObjectInputStream( bis );
                // Reads in the exact order saveCache writes.
                mBookInfo = ( XmdfBookInfo ) ois.readObject();

                pageMetaDagaListPortraitCache = ( ArrayList< XmlPageMetaData > ) ois.readObject();
                mLastPageRawPortrait  = ( EbiHead.PageRaw ) ois.readObject();
                pageMetaDagaListLandscapeCache = ( ArrayList< XmlPageMetaData > ) ois.readObject();
                mLastPageRawLandscape  = ( EbiHead.PageRaw ) ois.readObject();
                ret = true;
            }

        } catch ( ClassNotFoundException e ) {
            // Any read failure drops all page caches so paging restarts from scratch. mBookInfo
            // keeps whatever was read before the failure.
            clearPageMetaDataForCache();
            e.printStackTrace();
        } catch ( FileNotFoundException e ) {
            clearPageMetaDataForCache();
            e.printStackTrace();
        } catch ( IOException e ) {
            clearPageMetaDataForCache();
            e.printStackTrace();
        } finally {
          if( ois != null ){
            try {
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
          }
          if( bis != null ){
            try {
                bis.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
          }
        }

        return ret;
    }

    public int getCurrentPagePercent()
    {
        // The remaining public methods mostly pass straight through to the engine for callers that
        // page without the pre-built list.
        return (int) mEbiJni.getCurrentPagePercentWrapper();
    }

    public int movePage( int flag, int direction, int mark, EbiHead.pLong percent )
    {
        // Moves the engine's page and writes a progress percent into the given holder; the
        // engine's status is returned as an int.
        return (int) mEbiJni.movePageWrarpper( flag, direction, mark, percent );
    }

    public int getSinglePageImageSize()
    {
        // Size call to be made before getSinglePageImage, so the caller can allocate the image
        // buffer.
        return mEbiJni.getSinglePageImageSizeWrarpper();
    }

    public int getSinglePageImage(byte[] image, int imageSize)
    {
        return (int) mEbiJni.getSinglePageImageWrapper(image, imageSize);
    }

    public void setSinglePageDisplayRegion(int lux, int luy, int rlx, int rly)
    {
        mEbiJni.setSinglePageDisplayRegionWrapper(lux, luy, rlx, rly);
    }

    public int getRightPageImageSize()
    {

        // Size call for the right page image, to be made before getRightPageImage.
        return (int) mEbiJni.getRightPageImageSizeWrapper();
    }

    public int getRightPageImage(byte[] image, int imageSize)
    {

        return (int) mEbiJni.getRightPageImageWrapper(image, imageSize);
    }

    public void switchCoreEngineToRightPage()
    {
        mEbiJni.switchCoreEngineToRightPageWrapper();
    }

    public void setRightPageDisplayRegion(int lux, int luy, int rlx, int rly)
    {
        mEbiJni.setRightPageDisplayRegionWrapper(lux, luy, rlx, rly);
    }

    public int getLeftPageImageSize()
    {
        // Size call for the left page image, to be made before getLeftPageImage.
        return (int) mEbiJni.getLeftPageImageSizeWrapper();
    }

    public int getLeftPageImage(byte[] image, int imageSize)
    {
        return (int) mEbiJni.getLeftPageImageWrapper(image, imageSize);
    }

    public void switchCoreEngineToLeftPage()
    {
        mEbiJni.switchCoreEngineToLeftPageWrapper();
    }

    public void setLeftPageDisplayRegion(int lux, int luy, int rlx, int rly)
    {
        mEbiJni.setLeftPageDisplayRegionWrapper(lux, luy, rlx, rly);
    }

    public int makeMarkerUseLatestSelectRectangle(EbiHead.pShort n) {
    	return (int) mEbiJni.makeMarkerUseLatestSelectRectangleWrapper(n);
    }

    public int setMarkerNoPrepaging(short s) {
    	return (int) mEbiJni.setMarkerNoPrepagingWrapper(s);
    }

    public XmdfTapResult getTapResultNoPrePaging(int x, int y) {
        int type = 1;
        // The first query passes no buffer so the engine only reports link info and the image
        // length.
        XmdfTapResult xmdfTapResult = mEbiJni.getLinkInfoWrapper(x, y, type, null); //画像なしで解析
        if(xmdfTapResult != null){
            // Only when an image is attached is a buffer of the reported length allocated and the
            // query repeated to fill it.
            if(xmdfTapResult.getLengthImageBuff() > 0) {
                byte[] imageBuff = new byte[xmdfTapResult.getLengthImageBuff()];
                xmdfTapResult = mEbiJni.getLinkInfoWrapper(x, y, type, imageBuff); //画像付きで解析
                xmdfTapResult.setImageBuff(imageBuff);
            }
        }
        return xmdfTapResult;
	}

    public EbiHead.RectangleInfo[] getSelectRectangleInfo(int offsetX, int offsetY, int selectSizeX, int selectSizeY) {
		EbiHead.pLong pSize = new EbiHead.pLong();
		EbiHead.RectangleInfo[] out = null;

		// Two-call pattern: count first, then fill. A non-zero status on the count call returns
		// null, and the filling call's status is not checked.
		long status = mEbiJni.getSelectRectangleInfoWrapper(offsetX, offsetY, selectSizeX, selectSizeY, 1, null, pSize);
		if(status == 0){
			out = new EbiHead.RectangleInfo[(int) pSize.num];
			for (int i = 0; i < pSize.num; i++) {
				out[i] = new EbiHead.RectangleInfo();
			}

			mEbiJni.getSelectRectangleInfoWrapper(offsetX, offsetY, selectSizeX, selectSizeY, 1, out, pSize);
		}

		return out;
	}

    public long getStringUseLatestSelectRectangle(EbiHead.pString str) {
        return mEbiJni.getStringUseLatestSelectRectangleWrapper(str);
	}

    public long getPageOffsetMarkerNoPrepaging(MarkerInfo m) throws RendererException{
        EbiHead.MarkerInfo a = newMarkerInfo(m);
        EbiHead.pString sOut = new EbiHead.pString();
        // The engine returns the marker's offset as a string, which is converted into a long like
        // other page offsets.
        long l = mEbiJni.getMarkerOffsetWrapper(a, sOut, 33);
        if (l != 0) {
            throw new RendererException(RendererException.ErrorCode.UNKNOWN);
        }
        return Utility.stringPageOffsetToLong(sOut.value);
    }

    public int getPageIndexAtCharacterIndex(long charPointer) throws RendererException {

        EbiHead.pLong charOffset = new EbiHead.pLong();
        charOffset.num = charPointer;
        // The page index is computed by the engine, unlike getPageHashAtCharacterIndex, which
        // scans the Java-side list.
        return (int) mEbiJni.getPageHashAtCharacterIndexWrapper(charOffset);
    }

    public long switchCoreEngineFirstPage(){
		return mEbiJni.switchCoreEngineFirstPageWrapper();
	}

	public long switchCoreEngineUseAppCoordinates(int pageCount, int pageHash){
		return mEbiJni.switchCoreEngineUseAppCoordinatesWrapper(pageCount, pageHash);
	}

	/**
	 * Same as parsePage except that it leaves the page count alone and stores table-of-contents
	 * entries with offsets only, without page hashes. That avoids the offset lookups and engine
	 * moves per entry.
	 */
	public boolean parsePageNoPrepaging() throws RendererException {
	    boolean ret = false;
	    ret = totalPageInfo();
	    if(!ret){
	        return ret;
	    }
	    mBookInfo.setProgressState( 0 );
	
	    EbiHead.pLong pSize = new EbiHead.pLong();
	    mEbiJni.getTableOfContentsListSizeWrapper( pSize );
	
	    EbiHead.TableOfContentsInfo[] inInfo = new EbiHead.TableOfContentsInfo[(int)pSize.num];
	    for(int i = 0 ; i < (int)pSize.num ; i++){
	        inInfo[i] = new EbiHead.TableOfContentsInfo();
	    }
	
	    mEbiJni.getTableOfContentsListWrapper(inInfo , pSize);
	    mBookInfo.clearIndexList();
	
	    for(int i = 0 ; i < inInfo.length; i++){
	        XmdfBookIndex xmdfBookIndex = new XmdfBookIndex();
	        String Offset = inInfo[i].pos.offset;
	        xmdfBookIndex.setTitle(inInfo[i].titleBuf);
	        xmdfBookIndex.setOffset(Offset);
	        mBookInfo.addBookIndex(xmdfBookIndex);
	    }
	    return true;
	}

	@Override
	public Bitmap getThumbnail(int width, int height) throws RendererException {
		// Always returns null; no thumbnail is produced.
		return null;
	}

	public long getSinglePageNombre(){
		return mEbiJni.getSinglePageNombreWrarpper();
	}

	public long getRightPageNombre(){
		return mEbiJni.getRightPageNombreWrarpper();
	}

	public long getLeftPageNombre(){
		return mEbiJni.getLeftPageNombreWrarpper();
	}

	public long getSinglePageNombreMax(){
		return mEbiJni.getSinglePageNombreMaxWrarpper();
	}

	public long getRightPageNombreMax(){
		return mEbiJni.getRightPageNombreMaxWrarpper();
	}

	public long getLeftPageNombreMax(){
		return mEbiJni.getLeftPageNombreMaxWrarpper();
	}

	public long getBookMarkNombre(long nCurrentOffsetPercent){
    	EbiHead.pLong l = new EbiHead.pLong();
    	l.num = nCurrentOffsetPercent;
		// Passes the percent through a pLong holder, which the engine takes instead of a plain
		// value.
		return mEbiJni.getBookMarkNombreWrapper(l);
	}

	public long getBookMark(int iIndex){
		// Reads a bookmark slot directly; getCharacterIndexAtPageHash uses slots 0 and 1 through
		// the same call.
		return mEbiJni.getBookMarkWrapper(iIndex);
	}

	public long confirmBookMark(long l){
    	EbiHead.pLong lPointer = new EbiHead.pLong();
    	lPointer.num = l;
		// Passes the value through a pLong holder, as the engine expects.
		return mEbiJni.confirmBookMarkWrapper(lPointer);
	}

	public String getSinglePageHashira(){
		return mEbiJni.getSinglePageHashiraWrapper();
	}

	public String getRightPageHashira(){
		return mEbiJni.getRightPageHashiraWrapper();
	}

	public String getLeftPageHashira(){
		return mEbiJni.getLeftPageHashiraWrapper();
	}

	public String getSinglePageHashiraAnd(EbiHead.pShort nNombreDrawable){
		return mEbiJni.getSinglePageHashiraAndWrapper(nNombreDrawable);
	}

	public String getRightPageHashiraAnd(EbiHead.pShort nNombreDrawable){
		return mEbiJni.getRightPageHashiraAndWrapper(nNombreDrawable);
	}

	public String getLeftPageHashiraAnd(EbiHead.pShort nNombreDrawable){
		return mEbiJni.getLeftPageHashiraAndWrapper(nNombreDrawable);
	}

    //xmdfライブラリのバージョン取得
    public static String getXMDFLibVersion() {
        return VersionStringForXMDFLib;
    }

    public int getPageHashAtPageIndex(int pageIndex) throws RendererException {
        // Page hash and page index are the same number in this renderer, so both conversions
        // return their argument.
        return pageIndex;
    }

    public int getPageIndexAtPageHash(int pageHash) throws RendererException {
        return pageHash;
    }

    @Override
    public void interrupt() throws RendererException {

    }

    /**
     * Always returns SEARCH_TEXT_NOT_FOUND, which is -1; text search runs through
     * getSearchResultStart instead.
     */
    @Override
    public int searchText(String word, int pageCount) throws RendererException {

        return SEARCH_TEXT_NOT_FOUND;

    }

}
