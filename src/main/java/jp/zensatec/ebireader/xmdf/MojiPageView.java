package jp.zensatec.ebireader.xmdf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.example.ebijnisample.EbiHead;
import com.telledex.androidlib.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.application.util.Utility;
import jp.co.welrirel.base.ebook.data.BookInfo;
import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.co.welrirel.base.ebook.data.SelectCharRect;
import jp.co.welrirel.base.ebook.data.TapResult;
import jp.co.welrirel.base.ebook.renderer.Renderer;
import jp.co.welrirel.base.ebook.renderer.RendererException;
import jp.co.welrirel.xmdf.data.XmdfMarkerInfo;
import jp.co.welrirel.xmdf.data.XmdfTapResult;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.shop.UrlManager;
import jp.zensatec.ebireader.viewer.BookTagInfo;
import jp.zensatec.ebireader.viewer.PageGesture;
import jp.zensatec.ebireader.xmdf.pictureview.PictureActivity;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EBookJump;

/**
 * Text page renderer.
 */
public class MojiPageView extends SurfaceView implements SurfaceHolder.Callback, PageGesture.GestureCallback
{
    private static final String LOG_TAG = "MojiPageView";

    // Page rules
    public static final int V_FAILURE = -1;
    /**
     * V_SUCCESS and V_FAILURE are the results of drawPageEBI, drawSinglePage and drawSpreadPage,
     * and NoPrePagingMoveANDdraw returns V_FAILURE when one of its draw steps fails.
     */
    public static final int V_SUCCESS = 0;

    // Book type
    public static int V_DEF_BOOK_TYPE_NOP = 0;
    // URLジャンプ
    public static int V_DEF_BOOK_TYPE_URL = 1;
    // ページジャンプ
    public static int V_DEF_BOOK_TYPE_OFFSET = 2;
    // 画像ジャンプ
    public static int V_DEF_BOOK_TYPE_IMAGE = 3;

    /**
     * Move codes passed as moveFlag to Renderer.movePage through NoPrePagingMoveANDdraw.
     * V_DOES_NOT_MOVE_PAGE also tells drawImageFunc to skip body rendering, which
     * setDefaultNoPrePaginMoveAndDraw relies on right after each draw.
     */
    public static final int V_DOES_NOT_MOVE_PAGE = 0; // ページ移動しない
    public static final int V_MOVE_PAGE = 1; // ページ移動
    public static final int V_MOVE_NEXT_PAGE = 2; // 次ページ移動
    public static final int V_MOVE_PREV_PAGE = 3; // 前ページ移動
    public static final int V_MOVE_TOP_PAGE = 4; // 先頭ページ移動
    public static final int V_MOVE_END_PAGE = 5; // 最終ページ移動
    public static final int V_MOVE_PERCENT_JUMP = 6; // パーセント指定ジャンプ	この動作では、「1/100に分数した時のパーセント」で指定された場所へ移動します。
    // ex) 2/100の場所
    public static final int V_MOVE_BOOKMARK_JUMP = 7; // ブックマーク指定ジャンプ	この動作では、キャラクタのオフセット位置で指定された場所へ移動します。
    public static final int V_MOVE_PAGEINDEX_JUMP = 8; // 指定ページへ移動	 この動作では、（0始まりで）指定されたページインデックスへ移動します。
    /** 座標再計算 */
    public static final int V_BOOK_REDRAW = 9; //ブックの再描画
    /**
     * Page-turn decisions made by findDirection and onFling: go forward, go back, or toggle the
     * overlay when neither applies.
     */
    static final int TOUCH_FORWARD = 0, TOUCH_BACK = 1, TOUCH_POP = 2;
    /** 最大拡大率 */
    static final float MAX_SCALE = 2.0f;
    /**
     * Host activity; supplies settings such as getDirection, getStich and pageTapMode, shows menus
     * and dialogs, and receives the auto-forward pause flag.
     */
    private XmdfViewerActivity mViewer;
    private EBook mEBook;
    /**
     * Page bookkeeping with prefix, body and postfix counts, the current index and the user
     * bookmark; NoPrePagingMoveANDdraw writes the current page and body count back into it.
     */
    private MojiPages mPages;
    /**
     * Receives surface size changes and renderer tap results on body pages; while it is null, body
     * taps fall back to page turning.
     */
    private PageViewListener mListener = null;

    /**
     * Gates drawMarkerRect; while false no stored markers are painted.
     */
    private boolean mMarkerDrawable = false;
    /**
     * When true, a long press on an existing marker opens its edit menu instead of starting a new
     * selection.
     */
    private boolean mMarkerEditable = false;
    /** ページ上のブックマーク描画        */
    Bitmap bookmarkBitmap;
    public boolean needUpdateNomber = true;
    /** 表示しているページの画像 */
    Bitmap currentBmp;
    /** 表示しているページのリンク情報 */
    EBookJump[] currentJump;
    /** 画面領域 */
    Rect mScreenRect;
    /** ビットマップの幅 */
    int drawWidth; /** ビットマップの高さ */
    int drawHeight;
    /** 表示倍率 */
    float drawScale = 1.0f;
    /** 変換マトリクス			 */
    Matrix mDisplayMatrix;

    /** ページ番号 */
    private int displayNombre = 0;
    /** 見開きページの場合の左ページのページ番号 */
    private int displayNombreLeft = 0;
    /** 見開きページの場合の右ページのページ番号 */
    private int displayNombreRight = 0;

    /** 通常モードを表す定数 */
    public static final int EDIT_MODE_NONE = 0;
    /** 通常モードから選択モードに移行中であることを表す定数 */
    public static final int EDIT_MODE_TO_SELECT = 1;
    /** 選択モードを表す定数 */
    public static final int EDIT_MODE_SELECT = 2;
    /** 一度決まったオフセットに対してDownやMoveを行わないようにするフラグ */
    public static final int EDIT_MODE_SELECT_END = 3;
    /** 通常モードからメモ編集モードに移行中であることを表す定数 */
    public static final int EDIT_MODE_TO_ALREADY = 4;
    /** メモ編集モードを表す定数  */
    public static final int EDIT_MODE_ALREADY = 5;
    /** 一度決まったオフセットに対してDownやMoveを行わないようにするフラグ */
    public static final int EDIT_MODE_ALREADY_END = 6;
    /** 連結モードを表す定数 */
    public static final int EDIT_MODE_CONNECT = 7;

    /**
     * Bit flags with distinct powers of two, so several can be combined in one int.
     */
    public static int V_DEF_EDITMARKER_AFTER_DUPLICATION = 4;
    public static int V_DEF_EDITMARKER_BEFORE_DUPLICATION = 2;
    public static int V_DEF_EDITMARKER_BEFORE_CONNECTEMARKER = 8; // <->
    public static int V_DEF_EDITMARKER_AFTER_CONNECTEMARKER = 16; // >->
    public static int V_DEF_EDITMARKER_EMPTY = 32;
    public static int V_DEF_EDITMARKER_OVER_FLOW = 64; // マーカー数が足りない
    // 重ね合わせマーカ Mrk 分割
    /** オーバーラップマーカー分割 */
    public static int V_DEF_DIVID_OVERLAPMARKER = 4;
    /** オーバーラップマーカー結合 */
    public static int V_DEF_MERGE_OVERLAPMARKER = 8;
    /** オーバーラップマーカー分割しない独立した場合 */
    public static int V_DEF_EDITMARKER_INDEPENDENT = 1;
    /**
     * Combination of the split and merge flags: 4 | 8 gives 12.
     */
    public static int V_DEF_DIVID_MERGE_OVERLAPMARKER = V_DEF_DIVID_OVERLAPMARKER
            | V_DEF_MERGE_OVERLAPMARKER;
    public static int V_DEF_CONNECTMARKER_BEFORE = 1;
    public static int V_DEF_CONNECTMARKER_AFTER = 2;
    public static int V_GET_FIRSTPAGE_BOOKMARK = 0; // 先頭マーカ
    public static int V_GET_SECONDPAGE_BOOKMARK = 1; // 2つ目に発見したマーカ
    public static long V_EMPTY_PAGE = 0;
    private static final boolean V_USE_DRAW_THREAD = false;
    /**
     * Results of Renderer.confirmBookMark as compared in drawSinglePage (ON_THIS_PAGE) and
     * drawSpreadPage (ON_LEFT_PAGE or ON_RIGHT_PAGE).
     */
    public static int V_BOOKMARK_DOES_NOT_EXISTS = 0; // ページにマーカーが存在しません
    public static int V_BOOKMARK_ON_THIS_PAGE = 1; // ページにマーカーが存在します
    public static int V_BOOKMARK_ON_LEFT_PAGE = 2; // 左ページにマーカーが存在します
    public static int V_BOOKMARK_ON_RIGHT_PAGE = 3; // 右ページにマーカーが存在します

    /**
     * Cleared when the user taps the drawn bookmark, which hides it; every page move sets it back
     * to true.
     */
    private boolean isDrawBookmark = true; // しおりを表示する

    /**
     * Non-error results of Renderer.movePage: NoPrePagingMoveANDdraw turns codes 1 to 3 into
     * isBodyHead and 4 to 6 into isBodyTail, and codes 2, 3, 5 and 6 also make drawSpreadPage
     * paint one half blank.
     */
    public static int V_SINGLE_TOP_PAGE = 1;
    public static int V_SPREAD_TOP_RIGHT_EMPTYPAGE = 2; // 見開き 右空白に
    public static int V_SPREAD_TOP_LEFT_EMPTYPAGE = 3; // 見開き 左空白に
    public static int V_SINGLE_END_PAGE = 4;
    public static int V_SPREAD_END_RIGHT_EMPTYPAGE = 5;
    public static int V_SPREAD_END_LEFT_EMPTYPAGE = 6;


    /**
     * 選択文字の領域(表示用)を保持するインスタンス
     */
    private SelectCharRect mCharRect = null;

    /** 選択領域の保存色タイプ  */
    public static final int CHAR_RECT_TYPE_NONE = 0;
    public static final int CHAR_RECT_TYPE_SELECT = 1;
    public static final int CHAR_RECT_TYPE_SEARCH = 2;
    /**
     * Picks the fill colour in drawCharRect: the select colour for CHAR_RECT_TYPE_SELECT, the
     * search colour for any other value.
     */
    private int mCharRectType = CHAR_RECT_TYPE_SELECT;

    /**
     * State of the selection and marker-edit flow. A long press sets TO_SELECT or TO_ALREADY, the
     * lifting finger turns TO_SELECT into SELECT, and a later lift ends SELECT in SELECT_END and
     * ALREADY in ALREADY_END. Any value other than EDIT_MODE_NONE blocks zoom, scroll, fling,
     * single taps and renderer page moves.
     */
    private int mEditMode = EDIT_MODE_NONE;
    /**
     * Screen point where the current selection drag started; set on ACTION_DOWN in SELECT mode or
     * by a long press on a marker.
     */
    private Point mSelectCharStartPoint = null;
    /**
     * Non-null only after a drag selection that produced text; while set, single taps are ignored,
     * and isSelectCharMakeMarker requires it.
     */
    private EbiHead.RectangleInfo[] mSelectCharRectInfo = null;
    /**
     * Result of Renderer.checkMarker for the finished selection; isSelectCharMakeMarker tests its
     * 0x8000 bit.
     */
    private int mSelectCharRectCheckMarker = 0;

    /**
     * Pending move consumed by drawImageFunc; the initial 9 equals V_BOOK_REDRAW.
     */
    private int mMoveFlag = 9;
    /**
     * Percent and character offset that go with mMoveFlag; the delayed reset in
     * setDefaultNoPrePaginMoveAndDraw sets both back to 0.
     */
    private int mPercent = 0;
    private long mOffset = 0;

    /**
     * Body-page engine, null until setRenderer; while it is null, touches, flings and body drawing
     * are skipped.
     */
    Renderer mRenderer = null;
    /**
     * Whole surface, right half and left half, rebuilt in surfaceChanged; the halves receive the
     * two spread images.
     */
    private RectF mPageRect = null;
    private RectF mPageRectR = null;
    private RectF mPageRectL = null;

    /**
     * Paint, text size and margins used by drawNombre whenever the title or page number is
     * visible; set through setTextPaint.
     */
    Paint mTextPaint;
    float mTextSize;
    Rect mMarginRect;

    /**
     * Canvas locked by the draw in progress; drawNombre writes into it, and NoPrePagingMoveANDdraw
     * posts it after drawSinglePage or drawSpreadPage leave it locked.
     */
    private Canvas mCanvas = null;
    /** 単ページ*/
    private static final int V_SINGLE_VIEWMODE = 0;
    /** 見開き*/
    private static final int V_APP_SPREAD_VIEWMODE = 1;
    /**
     * Plain tag images by colour index; BookTagInfo.getColor selects the entry, so it has to be 0
     * to 7 for these eight resources.
     */
    private static final int[] BOOK_TAG_NORMAL_RES = new int[]{
            R.drawable.fusen_normal_gray,
            R.drawable.fusen_normal_blue,
            R.drawable.fusen_normal_red,
            R.drawable.fusen_normal_pink,
            R.drawable.fusen_normal_green,
            R.drawable.fusen_normal_lightblue,
            R.drawable.fusen_normal_yellow,
            R.drawable.fusen_normal_white

    };
    /**
     * Tag images for tags that carry a comment, indexed by the same colour values as the plain
     * set.
     */
    private static final int[] BOOK_TAG_MEMO_RES = new int[]{
            R.drawable.fusen_memo_gray,
            R.drawable.fusen_memo_blue,
            R.drawable.fusen_memo_red,
            R.drawable.fusen_memo_pink,
            R.drawable.fusen_memo_green,
            R.drawable.fusen_memo_lightblue,
            R.drawable.fusen_memo_yellow,
            R.drawable.fusen_memo_white

    };
    /**
     * Like isDrawBookmark, but for the tags: hidden on a tap, restored on every page move.
     */
    private boolean isDrawBookTag = true; // ふせんを表示する
    /**
     * Bounds of the tags drawn last, rebuilt by each drawBookTag and used for tap hit tests.
     */
    private ArrayList<Rect> bookTagRect = new ArrayList<Rect>();
    /**
     * Created only in verbose builds; other builds leave them null.
     */
    Paint jumpPaint, debugPaint;
    Bitmap finishBitmap;
    private static final short SELECT_CHAR_NORMAL = 0;
    private static final short SELECT_PAGE_OFFSET = 1;
    private int colorSelect;
    private int colorSearch;
    /**
     * Whether the edit icon is drawn; setEditMode keeps it in step with mEditMode.
     */
    private boolean isEditModeDraw;
    private Bitmap editModeBitmap;
    private Bitmap[] bookTagNormalBitmap;
    private Bitmap[] bookTagMemoBitmap;
    /**
     * Set after each body draw from the move result; toPrevPage and toNextPage use them to leave
     * the body for prefix or postfix pages instead of asking the renderer to move further.
     */
    private boolean isBodyHead;
    private boolean isBodyTail;
    /**
     * Bounds of the bookmark drawn last, or null when none is shown; single taps inside it hide
     * the bookmark.
     */
    private Rect bookmarkRect;

    /**
     * Detects scroll, scale, fling, taps and long press and calls the matching GestureCallback
     * method of this view.
     */
    PageGesture mPageGesture;
    Handler hPageDrawer;


    /**
     * Keeps the host activity, book and page model, and decodes the completion mark, the edit icon
     * and all sixteen tag images once. bookmarkBitmap is not loaded here and has to be assigned
     * before a bookmark is drawn.
     */
    public MojiPageView(XmdfViewerActivity context, EBook ebook, MojiPages mp) {
        super(context);
        bookmarkRect = new Rect();

        mViewer = context;
        mPages = mp;
        mEBook = ebook;
        // The red paints are used only for verbose diagnostics.
        if (Build.VERBOSE) {
            debugPaint = new Paint();
            debugPaint.setTextSize(12.f * getResources().getDisplayMetrics().density);
            debugPaint.setAntiAlias(true);
            debugPaint.setColor(Color.RED);

            jumpPaint = new Paint();
            jumpPaint.setStyle(Paint.Style.STROKE);
            jumpPaint.setStrokeWidth(2.f);
            jumpPaint.setAntiAlias(true);
            jumpPaint.setColor(Color.RED);
        }

        this.setClickable(true);

        mPageGesture = new PageGesture(mViewer, this);


        // Registering the callback makes surfaceChanged supply the sizes that every draw depends
        // on.
        getHolder().addCallback(this);

        this.finishBitmap = BitmapFactory.decodeResource(
                mViewer.getApplicationContext().getResources(), R.drawable.finish);

        colorSelect = ContextCompat.getColor(mViewer, R.color.select_green);
        colorSearch = ContextCompat.getColor(mViewer, R.color.search_green);
        isEditModeDraw = false;

        editModeBitmap = BitmapFactory
                .decodeResource(mViewer.getApplicationContext().getResources(),
                        R.drawable.editmode_normal);

        bookTagNormalBitmap = new Bitmap[BOOK_TAG_NORMAL_RES.length];
        for (int i = 0; i < bookTagNormalBitmap.length; i++) {
            bookTagNormalBitmap[i] = BitmapFactory.decodeResource(mViewer.getApplicationContext()
                    .getResources(), BOOK_TAG_NORMAL_RES[i]);
        }
        bookTagMemoBitmap = new Bitmap[BOOK_TAG_MEMO_RES.length];
        for (int i = 0; i < bookTagMemoBitmap.length; i++) {
            bookTagMemoBitmap[i] = BitmapFactory.decodeResource(mViewer.getApplicationContext()
                    .getResources(), BOOK_TAG_MEMO_RES[i]);

        }
    }

    /**
     * Only logs the current page, bookmark and link-return strings; no state is saved here.
     */
    public void onPause() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onPause: currentPage=" + mPages.getCurrentPage() + " "
                + mViewer.mCurrentPageString);

        if (Build.VERBOSE) Log.d(LOG_TAG, "onPause: bookmark=" + mViewer.mBookmarkString);

        if (Build.VERBOSE) Log.d(LOG_TAG, "onPause: mLinkReturnStr=" + mViewer.mLinkReturnStr);
    }


    /**
     * Recycles the edit icon, bookmark and completion images and drops the current page data; the
     * drawing methods dereference these bitmaps, so no draw should follow this call.
     */
    public void onDestroy() {


        if (editModeBitmap != null) {
            editModeBitmap.recycle();
            editModeBitmap = null;
        }

        if (bookmarkBitmap != null) {
            bookmarkBitmap.recycle();
            bookmarkBitmap = null;
        }

        if (finishBitmap != null) {
            finishBitmap.recycle();
            finishBitmap = null;
        }
        currentBmp = null;
        currentJump = null;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (Build.VERBOSE_READER) Log.d(LOG_TAG, "surfaceChanged: " + width + " x " + height);

        // Rebuilds all geometry from the new size: for 1080 x 1920 the left half is 0 to 540 and
        // the right half 540 to 1080, and integer division makes an odd width such as 1081 still
        // split at 540.
        mPageRect = new RectF(0, 0, width, height);
        mPageRectR = new RectF(width / 2, 0, width, height);
        mPageRectL = new RectF(0, 0, width / 2, height);
        mScreenRect = new Rect(0, 0, width, height);

        // Paints the surface white at once so no stale content shows before the next page draw.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.WHITE);
            holder.unlockCanvasAndPost(canvas);
        }

        // A resize discards any zoom: identity matrix and scale 1.
        mDisplayMatrix = new Matrix();
        drawScale = 1.0f;

        if (mListener != null) {
            mListener.onPageViewSizeChanged(width, height);
        }


        if (mPageGesture != null) {
            mPageGesture.setViewSize(width, height);
        }


    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (Build.VERBOSE_READER) Log.v(LOG_TAG, "surfaceCreated");

        if (Build.VERBOSE_READER) Log.v(LOG_TAG, "MEMORY:" + AppHelper.memInfo());
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (Build.VERBOSE_READER) Log.v(LOG_TAG, "surfaceDestroyed");
    }

    /**
     * Stores a pending move without drawing; the next drawImage performs it if the current page is
     * a body page.
     */
    public void setParamDrawImage(int moveFlag, int percent, long offset) {
        this.mMoveFlag = moveFlag;
        this.mPercent = percent;
        this.mOffset = offset;
    }

    public void setMarkerDrawable(boolean draw_ok) {
        mMarkerDrawable = draw_ok;
    }

    public boolean getMarkerDrawable() {
        return mMarkerDrawable;
    }

    public void setMarkerEditable(boolean editable) {
        mMarkerEditable = editable;
    }

    public boolean getMarkerEditable() {
        return mMarkerEditable;
    }

    /*	 変更リスナーの登録	 */
    public void setListener(PageViewListener listener) {
        mListener = listener;
    }

    /*	 レンダラーの登録設定 */
    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * In spread direction 2, indices strictly between 0 and the body page count are looked up one
     * higher: with 10 body pages, index 3 reads the type of index 4, while 0 and 10 are read as
     * they are.
     */
    public MojiPages.Page getCurrentPageType() {
        int index = mPages.getCurrentPage();
        // 見開きは、ページインデックス0の情報でページ種別を判断する処理
        if (mViewer.getDirection() == 2 &&
                0 < index &&
                index < mPages.getBodyPages()) {
            index += 1;
        }

        return mPages.getPageType(index);
    }

    /**
     * Pulls the mapped drawWidth x drawHeight rectangle back against the screen after a scale or
     * scroll. On an axis where it is larger than the screen, an edge that has moved inside is
     * shifted back to the border; where it is not larger, its start edge is snapped to the screen
     * start. Example: screen width 1080, mapped left 50 and right 2210, width 2160 exceeds 1080,
     * so the rectangle moves by -50.
     */
    void limitMatrix() {
        RectF object = new RectF(0, 0, drawWidth, drawHeight);
        mDisplayMatrix.mapRect(object);

        RectF screen = new RectF(mScreenRect);
        PointF ptAdj = new PointF(0, 0);

        if (object.width() > screen.width()) {
            if (object.left > screen.left) ptAdj.x = screen.left - object.left;
            if (object.right < screen.right) ptAdj.x = screen.right - object.right;
        } else {
            ptAdj.x = screen.left - object.left;
        }

        if (object.height() > screen.height()) {
            if (object.top > screen.top) ptAdj.y = screen.top - object.top;
            if (object.bottom < screen.bottom) ptAdj.y = screen.bottom - object.bottom;
        } else {
            ptAdj.y = screen.top - object.top;
        }

        mDisplayMatrix.postTranslate(ptAdj.x, ptAdj.y);
    }

    /**
     * Runs the edit-mode steps for text selection and marker editing, then passes the event to
     * PageGesture and returns its result. Events are ignored entirely while the activity's touch
     * guard is on or no renderer is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onTouchEvent(" + event + ")");

        boolean retcode = false;
        if (mViewer.getEnableTouchGuard()) return retcode;

        if (mRenderer == null) return retcode;
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (Build.VERBOSE) Log.v(LOG_TAG, "ACTION_DOWN");

                // A new touch in normal mode discards any leftover selection, redrawing only when
                // one was shown.
                if (mEditMode == EDIT_MODE_NONE) {
                    clearCharRect(mCharRect != null);
                } else if (mEditMode == EDIT_MODE_SELECT) {
                    // In SELECT mode the touch-down point anchors the selection that MOVE and UP
                    // extend.
                    mSelectCharStartPoint = new Point(Math.round(event.getX()),
                            Math.round(event.getY()));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Build.VERBOSE) Log.v(LOG_TAG, "ACTION_MOVE");

                // Live feedback: each move asks the renderer for the characters between the anchor
                // and the finger and redraws them highlighted. In ALREADY mode the anchor comes
                // from the long press on the marker.
                if (mEditMode == EDIT_MODE_SELECT || mEditMode == EDIT_MODE_ALREADY) {
                    try {
                        Point mSelectCharEndPoint = new Point(Math.round(event.getX()),
                                Math.round(event.getY()));
                        SelectCharRect mCharRect = mRenderer.getSelectCharRectangle(0,
                                mSelectCharStartPoint, mSelectCharEndPoint, SELECT_CHAR_NORMAL,
                                SELECT_CHAR_NORMAL);
                        setCharRect(mCharRect, CHAR_RECT_TYPE_SELECT);
                    } catch (RendererException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (Build.VERBOSE) Log.v(LOG_TAG, "ACTION_UP");

                if (Build.VERBOSE) Log.v(LOG_TAG, "mEditMode[" + mEditMode + "]");

                // The lift that ends the long press only arms selection; the drag that follows
                // creates it.
                if (mEditMode == EDIT_MODE_TO_SELECT) {
                    setEditMode(EDIT_MODE_SELECT);
                } else if (mEditMode == EDIT_MODE_SELECT) {
                    SelectCharRect mCharRect = null;
                    try {
                        Point mSelectCharEndPoint = new Point(Math.round(event.getX()),
                                Math.round(event.getY()));
                        mCharRect = mRenderer.getSelectCharRectangle(0, mSelectCharStartPoint,
                                mSelectCharEndPoint, SELECT_CHAR_NORMAL, SELECT_CHAR_NORMAL);

                        // A selection counts only when the renderer returns non-empty text; then
                        // the rectangle info and marker check are fetched for the later menu
                        // actions.
                        String strSelectChar = mRenderer.getSelectChar(0, mCharRect);
                        mSelectCharRectInfo = null;
                        if (strSelectChar != null && strSelectChar.length() > 0) {
                            mSelectCharRectInfo = mRenderer.getSelectRectangleInfo(
                                    mSelectCharStartPoint.x,
                                    mSelectCharStartPoint.y,
                                    mSelectCharEndPoint.x,
                                    mSelectCharEndPoint.y);
                            // 選択領域のマーカーはどのマーカーの部分か判定する
                            mSelectCharRectCheckMarker = mRenderer.checkMarker(0,
                                    mSelectCharStartPoint, mSelectCharEndPoint,
                                    SELECT_CHAR_NORMAL, SELECT_CHAR_NORMAL);
                        }
                    } catch (RendererException e) {
                        e.printStackTrace();
                        mSelectCharRectInfo = null;
                    }
                    // With no text selected, the selection is cleared and normal mode restored,
                    // each of which redraws. Otherwise the highlight stays, the selection menu
                    // opens, and SELECT_END keeps further touches from changing the result.
                    if (mSelectCharRectInfo == null) {
                        // 文字列が選択されなかったので、通常モードに戻る
                        clearCharRect(true);
                        setEditMode(EDIT_MODE_NONE);
                    } else {
                        setCharRect(mCharRect, CHAR_RECT_TYPE_SELECT);
                        // メニュー表示通知
                        mViewer.showSelectCharMenu();
                        setEditMode(EDIT_MODE_SELECT_END);
                    }
                } else if (mEditMode == EDIT_MODE_ALREADY) {
                    setEditMode(EDIT_MODE_ALREADY_END);

                    Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
                    mViewer.editMarker(point);

                }
                break;
        }

        // Auto page-forwarding is paused for every action except ACTION_UP, which resumes it.
        if (action != MotionEvent.ACTION_UP) {
            mViewer.mPauseAutoForward = true;
        } else {
            mViewer.mPauseAutoForward = false;
        }

        retcode = mPageGesture.onTouchEvent(event);

        return retcode;
    }

    /**
     * Zooms body pages only, and never in edit mode. The factor is clamped so drawScale stays
     * between 1 and MAX_SCALE: at drawScale 1.5 a factor of 1.6 would give 2.4, so it becomes 2 /
     * 1.5 = 1.333 and drawScale ends at 2. The matrix is then held against the screen edges and
     * the page redrawn.
     */
    public boolean onScale(float scale, float cx, float cy) {

        if (isEditMode()) {
            if (Build.VERBOSE) {
                Log.i(LOG_TAG, "isEditMode true");
            }
            return false;
        }

        MojiPages.Page page = getCurrentPageType();
        if (page.type != MojiPages.PageType.BODY) return false;

        if ((drawScale * scale) < 1.0f) {
            scale = 1.0f / drawScale;
        } else if ((drawScale * scale) > MAX_SCALE) {
            scale = MAX_SCALE / drawScale;
        }
        drawScale = (drawScale * scale);

        mDisplayMatrix.postScale(scale, scale, cx, cy);
        limitMatrix();

        drawImage();

        return true;
    }


    /**
     * Pans a body page by translating the display matrix by the negated distances, then clamps it
     * with limitMatrix; refused in edit mode and on image pages.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onScroll(" + e1 + ", " + e2 + ", " + distanceX
                + ", " + distanceY + ")");

        if (isEditMode()) {
            if (Build.VERBOSE) {
                Log.i(LOG_TAG, "isEditMode true");
            }
            return false;
        }

        MojiPages.Page page = getCurrentPageType();
        if (page.type != MojiPages.PageType.BODY) return false;

        mDisplayMatrix.postTranslate(-distanceX, -distanceY);
        limitMatrix();

        drawImage();

        return true;
    }

    @Override
    public boolean onScaleBegin(float cx, float cy) {
        return true;
    }

    @Override
    public void onScaleEnd() {

    }

    public boolean onTapDown(MotionEvent e) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onTapDown(" + e + ")");

        return true;
    }

    /**
     * Returns false; taps are acted on in onSingleTapConfirmed instead.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onSingleTapUp(" + e + ")");

        return false;
    }

    /**
     * Finds which link area of the image page was tapped, returning its mNumber, or -1 when none
     * matches or no image page is shown. The bitmap is taken as fitted to the screen and centred,
     * so the tap is moved into bitmap space by removing the letterbox offset and dividing by the
     * fit scale.
     */
    int checkJump(int x, int y) {

        if (currentJump != null && currentBmp != null) {
            // マッチするジャンプがあるかどうか調べる
            int gw = mScreenRect.width();
            int gh = mScreenRect.height();
            if (Build.VERBOSE) Log.d(LOG_TAG, "Screen size: " + gw + " x " + gh);

            int width = currentBmp.getWidth();
            int height = currentBmp.getHeight();
            if (Build.VERBOSE) Log.d(LOG_TAG, "Image size: " + width + " x " + height + " "
                    + currentBmp.getConfig());

            float swidth = width / (float) gw;
            float sheight = height / (float) gh;

            if (Build.VERBOSE) Log.d(LOG_TAG, "Scale: " + swidth + " x " + sheight);

            // Example: screen 1000 x 2000 and bitmap 2000 x 2400 give swidth 2.0 and sheight 1.2,
            // so scale is 0.5, the fitted height is 1201 and oy is 399; a tap at (500, 1000)
            // becomes (1000, 1202) in bitmap pixels.
            float scale = 1.0f / (swidth > sheight ? swidth : sheight);

            int tw = gw;
            int th = gh;
            int ox = 0;
            int oy = 0;
            if (swidth > sheight) {
                th = Math.round(height / swidth + 0.5f);
            } else {
                tw = Math.round(width / sheight + 0.5f);
            }

            ox = (gw - tw) / 2;
            oy = (gh - th) / 2;

            // タップ位置
            int tx = (int) ((x - ox) / scale);
            int ty = (int) ((y - oy) / scale);

            if (Build.VERBOSE) Log.d(LOG_TAG, "checkJump: " + x + " " + y + " => " + tx + " " + ty
                    + " (" + scale + ")");

            // The first link rectangle containing the point wins, and its edges count as inside.
            for (int i = 0; i < currentJump.length; i++) {
                int top = currentJump[i].mTop;
                int left = currentJump[i].mLeft;
                int bottom = currentJump[i].mBottom;
                int right = currentJump[i].mRight;
                int mark = currentJump[i].mNumber;
                if (left <= tx && tx <= right && top <= ty && ty <= bottom) {
                    return mark;
                }
            }

        }

        return -1;
    }

    /**
     * Ignored in edit mode, while a link dialog is open, or while a finished selection is pending.
     * A tap on the shown bookmark or a tag only hides it and redraws. On a body page the point
     * goes to the renderer; on image pages a link area is passed to the activity's jumpToShop, and
     * any other tap turns the page or toggles the overlay.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onSingleTapConfirmed(" + e + ")");

        if (isEditMode()) { // 編集モード中のタップは無視
            if (Build.VERBOSE) Log.i(LOG_TAG, "isEditMode is true");

            return false;
        }

        if (mViewer.isXmdfDialog()) {
            if (Build.VERBOSE) Log.i(LOG_TAG, "isXmdfDialog is true");

            return false;
        }
        if (mSelectCharRectInfo != null) {
            if (Build.VERBOSE) Log.i(LOG_TAG, "mSelectCharRectInfo not null");
            return false;
        }

        int tx = Math.round(e.getX());
        int ty = Math.round(e.getY());

        // しおりのタップ処理
        boolean ret = false;
        if (isDrawBookmark && containsBookmark(tx, ty)) {
            isDrawBookmark = false;
            ret = true;
        }

        //fusenを消す
        if (isDrawBookTag && containsBookTag(tx, ty)) {
            isDrawBookTag = false;
            ret = true;
        }
        if (ret) {
            drawImage();
            return true;
        }


        MojiPages.Page page = getCurrentPageType();
        if (page.type == MojiPages.PageType.BODY) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "onSingleTapConfirmed: " + tx + " " + ty + " "
                    + mDisplayMatrix);

            // Inverting undoes zoom and pan so the renderer gets page coordinates; if the matrix
            // has no inverse the raw point is used.
            Matrix inverted = new Matrix();
            float points[] = new float[]{tx, ty};
            if (mDisplayMatrix.invert(inverted)) {
                inverted.mapPoints(points);
                onTapToPage(new Point((int) points[0], (int) points[1]), new Point(tx, ty));
            } else {
                onTapToPage(new Point(tx, ty));
            }
        }
        // 前後ページ
        else {
            // ジャンプ判定
            int jump = checkJump(tx, ty);
            if (jump == -1) onPageViewTap(new Point(tx, ty));
            else mViewer.jumpToShop(jump);
        }


        return true;
    }

    /**
     * The page point goes to the renderer; when it reports nothing or no listener is set, the
     * untouched screen point picks the page-turn area, since tap areas are measured on the screen.
     */
    private void onTapToPage(Point tap, Point screen) {
        XmdfTapResult result = mRenderer.getTapResultNoPrePaging(tap.x, tap.y);
        if (result != null && mListener != null) {
            mListener.onPageViewTap(result);
        } else {
            onPageViewTap(screen);
        }
    }

    /**
     * Variant used when the matrix has no inverse: one point serves for both the renderer and the
     * page-turn area.
     */
    private void onTapToPage(Point tap) {
        XmdfTapResult result = mRenderer.getTapResultNoPrePaging(tap.x, tap.y);

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "# onTapToPage: " + tap + " => " + result);
        }
        if (result != null && mListener != null) {
            mListener.onPageViewTap(result);
        } else {
            onPageViewTap(tap);
        }
    }

    /**
     * c carries direction flags: with getStich() 2 flag 1 means forward and flag 2 back, with
     * other values the reverse, and when both are set flag 2 decides because it is tested last.
     * With neither flag the overlay is toggled. Page turns stop auto-forwarding, and the method
     * returns false on every path.
     */
    public boolean onFling(int c, float e, float f, float g, float h) {
        if (Build.VERBOSE)
            Log.i(LOG_TAG, "onFling(" + c + ", " + e + ", " + f + ", " + g + ", " + h + ")");

        if (isEditMode()) {
            if (Build.VERBOSE) {
                Log.i(LOG_TAG, "isEditMode true");
            }
            return false;
        }

        if (mRenderer != null && mPages.getBodyPages() > 0) {
            int mode;
            if (mViewer.getStich() == 2) {
                mode = TOUCH_POP;
                if ((c & 1) != 0) mode = TOUCH_FORWARD;
                if ((c & 2) != 0) mode = TOUCH_BACK;
            } else {
                mode = TOUCH_POP;
                if ((c & 1) != 0) mode = TOUCH_BACK;
                if ((c & 2) != 0) mode = TOUCH_FORWARD;
            }

            if (mode == TOUCH_FORWARD) {
                mViewer.setAutoForward(false);
                toNextPage();
            } else if (mode == TOUCH_BACK) {
                mViewer.setAutoForward(false);
                toPrevPage();
            } else {
                mViewer.toggleOverlay();
            }

            if (Build.VERBOSE_READER) Log.d(LOG_TAG, "page: " + mPages.getCurrentPage());
        } else {
            if (Build.VERBOSE) Log.d(LOG_TAG, "Renderer not ready");
        }

        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onDoubleTap(" + e + ")");

        // Resets zoom and pan to the identity.
        mDisplayMatrix.reset();
        drawScale = 1.0f;
        drawImage();

        return true;
    }

    /**
     * In normal mode, starts marker editing or text selection only when the activity allows marker
     * edits, the book info reports progress state 0, no menu or end page is showing, and a body
     * page is shown. A press on an existing marker, with editing allowed, opens its edit menu
     * anchored at the press point; otherwise a hint appears and TO_SELECT waits for the lift.
     * During SELECT or ALREADY a long press cancels back to normal mode and shows the overlay.
     */
    public void onLongPress(MotionEvent e) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "onLongPress(" + e + ")");

        if (mEditMode == EDIT_MODE_NONE) {
            try {
                if (!mViewer.getMarkerEditFlag()) {
                    return;
                }

                // 構築完了してない場合は出ない
                BookInfo bookInfo = mRenderer.getBookInfo();
                if (bookInfo == null || bookInfo.getProgressState() != 0) {
                    if (Build.VERBOSE) Log.v(LOG_TAG, "BookInfo[" + bookInfo + "] state not complete");

                    return;
                }

                // メニューやエンドページの表示中は出ない
                if (mViewer.isOverlayDisplayed() || mViewer.isEndPageDisplayed()) {
                    if (Build.VERBOSE) Log.v(LOG_TAG, "menu displayed");

                    return;
                }

                MojiPages.Page page = getCurrentPageType();
                if (page.type != MojiPages.PageType.BODY) {
                    if (Build.VERBOSE) Log.v(LOG_TAG, "not BODY page");

                    return;
                }


                Point mSelectCharEndPoint = new Point(Math.round(e.getX()),
                        Math.round(e.getY()));

                MarkerInfo markerInfo = mRenderer.getMarker(0, mSelectCharEndPoint);
                // 既に設定は、すぐ編集する
                if (mMarkerEditable && markerInfo != null) {
                    if (Build.VERBOSE) Log.v(LOG_TAG, "already marker -> showMarkerEdit()");

                    mSelectCharStartPoint = mSelectCharEndPoint;
                    mViewer.showMarkerEditMenu(markerInfo, mSelectCharEndPoint);
                    setEditMode(EDIT_MODE_TO_ALREADY);
                } else { // 文字選択開始
                    if (Build.VERBOSE) Log.v(LOG_TAG, "no marker -> showSelectCharToast()");

                    // Toastを上げる
                    mViewer.showSelectCharToast();
                    setEditMode(EDIT_MODE_TO_SELECT);
                }
            } catch (RendererException e1) {
                e1.printStackTrace();
            }

        } else if (mEditMode == EDIT_MODE_SELECT || mEditMode == EDIT_MODE_ALREADY) {
            //設定中にロングタップ
            mViewer.showOverlay();
            setEditMode(EDIT_MODE_NONE);
        }
    }

    /**
     * Maps an area from PageGesture.findTapArea to a turn. With pageTapMode 1, area 0 toggles the
     * overlay and every other area goes forward. Otherwise areas 1 and 2 mean forward and back
     * when getStich() is 2 and the reverse for other values, and any other area toggles the
     * overlay.
     */
    private int findDirection(int area) {
        if (mViewer.pageTapMode == 1) {
            if (area == 0) return TOUCH_POP;
            else return TOUCH_FORWARD;
        } else {
            if (mViewer.getStich() == 2) {
                if (area == 1) return TOUCH_FORWARD;
                if (area == 2) return TOUCH_BACK;
                return TOUCH_POP;
            } else {
                if (area == 1) return TOUCH_BACK;
                if (area == 2) return TOUCH_FORWARD;
                return TOUCH_POP;
            }
        }
    }

    /**
     * Turns the page for a screen tap, or toggles the overlay, once a renderer exists and the book
     * has body pages; page turns stop auto-forwarding.
     */
    public void onPageViewTap(Point tap) {
        int c = mPageGesture.findTapArea(1, tap.x, tap.y);

        if (mRenderer != null && mPages.getBodyPages() > 0) {
            int mode = findDirection(c);
            if (mode == TOUCH_FORWARD) {
                mViewer.setAutoForward(false);
                toNextPage();
            } else if (mode == TOUCH_BACK) {
                mViewer.setAutoForward(false);
                toPrevPage();
            } else {
                mViewer.toggleOverlay();
            }

            if (Build.VERBOSE) Log.d(LOG_TAG, "page: " + mPages.getCurrentPage());
        } else {
            if (Build.VERBOSE) Log.d(LOG_TAG, "Renderer not ready");
        }
    }

    /**
     * Confirms a link target before moving: a positive offset asks to jump to the one-based page,
     * so pageIndex 4 is shown as page 5; otherwise a non-null URL asks to open an external link.
     * With an offset of 0 or less and no URL nothing happens.
     */
    public void onPageViewTap(int pageIndex, long offset, String url) {

        if (Build.VERBOSE) Log.d(LOG_TAG, "onPageViewTap: " + pageIndex + " " + offset + " " + url);

        if (offset > 0) {
            String msg = getContext().getString(R.string.confirm_jumping_page);
            showJumpDialog(String.format(msg, pageIndex + 1), pageIndex + 1, offset, null, null);

        }
        else if (url != null) {
            // External links are offered only when the BLOCKVALID_INLINELINK flag is nonzero.
            if (mEBook.getBlockValidFlag(EBook.BLOCKVALID_INLINELINK) != 0) {
                String msg = getContext().getString(R.string.confirm_external_link);
                showJumpDialog(msg, -1, -1, url, null);
            } else if (Build.VERBOSE) {
                Log.d(LOG_TAG, "URL jump is disabled by book");
            }
        }
    }

    public void onPageImage(byte[] imageData) {
        String msg = getContext().getString(R.string.confirm_image_link);
        showJumpDialog(msg, -1, -1, null, imageData);
    }

    /**
     * Shows at most one confirmation dialog; further requests are dropped until it is dismissed.
     * Dismissal clears jumpDialog, resumes auto-forwarding, returns to full screen and restores
     * the overlay state. An exception while building it leaves jumpDialog null so the next request
     * can try again.
     */
    private void showJumpDialog(String msg, int page, long offset, String url, byte[] image) {
        if (jumpDialog != null) return;


        // オーバーレイ非表示時は自動ページ捲りを止める
        if (!mViewer.uiOverlay.isVisible()) mViewer.mPauseAutoForward = true;

        try {
            jumpDialog = new Dialog(mViewer, R.style.dialog_notitle);
            jumpDialog.setContentView(R.layout.dialog_jump);

            TextView tv = (TextView) jumpDialog.findViewById(R.id.message);
            tv.setText(msg);

            // One listener serves all five buttons and switches on the view id.
            JumpDialogListener listener = new JumpDialogListener(mPages.getCurrentPage(), page, offset,
                    url, image);
            jumpDialog.findViewById(R.id.ok).setOnClickListener(listener);
            jumpDialog.findViewById(R.id.cancel).setOnClickListener(listener);
            jumpDialog.findViewById(R.id.button_next).setOnClickListener(listener);
            jumpDialog.findViewById(R.id.button_prev).setOnClickListener(listener);
            jumpDialog.findViewById(R.id.button_menu).setOnClickListener(listener);
            jumpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    jumpDialog = null;
                    // ページ捲りの待機状態を無効
                    mViewer.mPauseAutoForward = false;
                    mViewer.setFullScreen(true);
                    if (mViewer.uiOverlay.isVisibility) mViewer.showOverlay();
                    else mViewer.hideOverlay();
                }
            });
            jumpDialog.show();
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
            jumpDialog = null;
        }
    }

    Dialog jumpDialog;

    /**
     * Holds one dialog's target: offset, URL or image data; on OK, onClick uses the first of these
     * that is set.
     */
    class JumpDialogListener implements View.OnClickListener {
        JumpDialogListener(int page, int jump, long offset, String url, byte[] image) {
            this.page = page;
            this.jump = jump;
            this.offset = offset;
            this.url = url;
            this.image = image;
        }

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok:
                    // Internal jump: the current position is recorded for a later return, then the
                    // bookmark jump is queued and drawImage performs it when the current page is a
                    // body page.
                    if (offset > 0) {
                        mViewer.addLinkReturnPage(getCurrentPageType(),
                                mViewer.getCurrentCharIndex());
                        setParamDrawImage(V_MOVE_BOOKMARK_JUMP, 0, offset);
                        drawImage();
                    } else if (url != null) {
                        // 問い合わせ先ショップを判定
                        String dealerID = ShopSelectDialog.getCurrentDealerID(mViewer);
                        UrlManager.jumpToUrl(mViewer, url, true, dealerID);
                    } else if (image != null) {

                        // The image bytes reach PictureActivity through the application object,
                        // and are stored only when it is an ebiReaderApp.
                        if (mViewer.getApplication() instanceof ebiReaderApp) {
                            ((ebiReaderApp) mViewer.getApplication())
                                    .setStats(ebiReaderApp.STATS_PICVIEW);
                            ((ebiReaderApp) mViewer.getApplication()).setBmpData(image);
                        }

                        Intent intent = new Intent(mViewer, PictureActivity.class);
                        mViewer.startActivity(intent);
                    }
                    break;
                // These buttons turn the page or open the menu without following the link.
                case R.id.button_next:
                    mViewer.setAutoForward(false);
                    toNextPage();
                    break;
                case R.id.button_prev:
                    mViewer.setAutoForward(false);
                    toPrevPage();
                    break;
                case R.id.button_menu:
                    mViewer.showOverlay();
                    break;
                default:
                    break;
            }
            // Every button closes the dialog; the dismiss listener then resets jumpDialog.
            if (jumpDialog != null) {
                jumpDialog.dismiss();
            }
        }

        int page;
        int jump;
        long offset;
        String url;
        byte[] image;
    }


    /**
     * Callbacks to the hosting screen for surface size changes and for renderer tap results on
     * body pages.
     */
    public interface PageViewListener {
        void onPageViewSizeChanged(int w, int h);

        void onPageViewTap(TapResult result);

    }

    /**
     * Steps back one page and reports true when the result is between 0 and
     * V_SPREAD_TOP_LEFT_EMPTYPAGE (3). From the first body page it goes to index 0 when prefix
     * pages exist; on the cover nothing moves and false is returned; inside the body the renderer
     * moves. On a postfix page at or before getPostfixOffset it returns to the body's last page,
     * otherwise one index back. Bookmark and tags are shown again in every case.
     */
    public boolean toPrevPage() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "toPrevPage: " + mPages.getCurrentPage());

        isDrawBookmark = true;
        isDrawBookTag = true;
        int retCode = -1;
        MojiPages.Page pageType = getCurrentPageType();
        if (pageType.type == MojiPages.PageType.COVER) {
            // 1ページも前に戻れないとき
        } else if (pageType.type == MojiPages.PageType.BODY) {
            // 先頭ページtrue:ならば空白ページ戻し
            if (isBodyHead) {
                // 前に前表紙ページがあれば、そこに戻す
                if (mPages.getPrefixPages() > 0) {
                    moveToPageIndex(0);
                    retCode = 0;
                }
            } else {    // 先頭ページfalse
                retCode = NoPrePagingMoveANDdraw(V_MOVE_PREV_PAGE, 0, 0);
                if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);
            }
        } else {
            // ＜巻末ページの場合＞
            if (mPages.getCurrentPage() <= mPages.getPostfixOffset()) {
                retCode = NoPrePagingMoveANDdraw(V_MOVE_END_PAGE, 0, 0);
                if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);
            } else {
                moveToPageIndex(mPages.getCurrentPage() - 1);
                retCode = 0;
            }
        }
        return retCode < 0
                || retCode > V_SPREAD_TOP_LEFT_EMPTYPAGE ? false : true;
    }

    /**
     * From the cover, goes to the first body page; from the last body page, to the first postfix
     * page or, with none, to the activity's end page; inside the body the renderer moves. On
     * postfix pages it goes one index forward, and the last page leads to the end page.
     */
    public boolean toNextPage() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "toNextPage: " + mPages.getCurrentPage());

        isDrawBookmark = true;
        isDrawBookTag = true;
        int retCode = -1;
        MojiPages.Page pageType = getCurrentPageType();
        if (pageType.type == MojiPages.PageType.COVER) {
            retCode = NoPrePagingMoveANDdraw(V_MOVE_TOP_PAGE, 0, 0);
            if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);
        } else if (pageType.type == MojiPages.PageType.BODY) {
            // 表示ページにもう存在しない場合
            if (isBodyTail) {
                // 後ろに後付けページがあれば、そこに飛ぶ
                if (mPages.getPostfixPages() > 0) {
                    moveToPageIndex(mPages.getPostfixOffset());
                    retCode = 0;
                } else {
                    // エンドページを表示
                    mViewer.displayEndPage();
                }
            } else {
                retCode = NoPrePagingMoveANDdraw(V_MOVE_NEXT_PAGE, 0, 0);
                if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);

            }
        } else // 後付けページの場合
        {
            if (mPages.getCurrentPage() >= (mPages.getTotalPages() - 1)) {
                // エンドページを表示
                mViewer.displayEndPage();
            } else {
                moveToPageIndex(mPages.getCurrentPage() + 1);
                retCode = 0;
            }
        }
        // Same range test as toPrevPage: results 4 to 6 from reaching the body's end, and the -1
        // kept when the end page is displayed, give false.
        return retCode < 0
                || retCode > V_SPREAD_TOP_LEFT_EMPTYPAGE ? false : true;
    }

    public void moveToPage(String pageName) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "moveToPage(" + pageName + ")");

        isDrawBookmark = true;
        isDrawBookTag = true;
        int page = -1;

        if (pageName.startsWith("BOOKMARK:")) {
            String offset = pageName.substring("BOOKMARK:".length());
            if (Build.VERBOSE) Log.d(LOG_TAG, "offset[" + offset + "]");
            long lOffset = Long.parseLong(offset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "lOffset[" + lOffset + "]");
            int retCode = NoPrePagingMoveANDdraw(V_MOVE_BOOKMARK_JUMP, 0, lOffset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);
            return;
        } else if (pageName.startsWith("SBDY:")) {
            String offset = pageName.substring("SBDY:".length());
            if (Build.VERBOSE) Log.d(LOG_TAG, "offset[" + offset + "]");

            long lOffset = Utility.stringPageOffsetToLong(offset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "lOffset[" + lOffset + "]");
            int retCode = NoPrePagingMoveANDdraw(V_MOVE_BOOKMARK_JUMP, 0, lOffset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);
            return;
        } else if (pageName.startsWith("COVER:")) {
            page = 0;
        } else if (pageName.startsWith("ADDENDUM:")) {
            String offset = pageName.substring("ADDENDUM:".length());
            if (Build.VERBOSE) Log.d(LOG_TAG, "offset[" + offset + "]");
            int iOffset = Integer.parseInt(offset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "page[" + iOffset + "]");
            page = iOffset + mPages.getPostfixOffset();
        } else if (pageName.startsWith("LINKJUMP:")) {
            String offset = pageName.substring("LINKJUMP:".length());
            if (Build.VERBOSE) Log.d(LOG_TAG, "offset[" + offset + "]");
            int iOffset = Integer.parseInt(offset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "page[" + iOffset + "]");
            page = iOffset + mPages.getPostfixOffset();
        } else if (pageName.startsWith("COPYRIGHT:")) {
            String offset = pageName.substring("COPYRIGHT:".length());
            if (Build.VERBOSE) Log.d(LOG_TAG, "offset[" + offset + "]");
            int iOffset = Integer.parseInt(offset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "page[" + iOffset + "]");
            page = iOffset + mPages.getPostfixOffset();
        }

        // Tested separately, but it cannot overlap BOOKMARK: since its ninth character is E, not a
        // colon.
        if (pageName.startsWith("BOOKMARKEBI:")) {
            String offset = pageName.substring("BOOKMARKEBI:".length());
            if (Build.VERBOSE) Log.d(LOG_TAG, "offset[" + offset + "]");
            page = Integer.parseInt(offset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "page[" + page + "]");
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "page[" + page + "]");

        if (page >= 0) moveToPageIndex(page);

    }

    /**
     * Moves to an absolute index, clamped to 0 through total pages minus 1; index 0 becomes 1 when
     * there are no prefix pages. Body indices 1 to getBodyPages() are reached by a renderer
     * percent jump, while prefix and postfix indices just set the current page, save the auto
     * bookmark and redraw.
     */
    public void moveToPageIndex(int page) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "moveToPageIndex(" + page + ")");

        isDrawBookmark = true;
        isDrawBookTag = true;
        if (page < 0) {
            page = 0;
        } else if (page >= mPages.getTotalPages()) {
            page = mPages.getTotalPages() - 1;
        }

        if (page == 0 && mPages.getPrefixPages() <= 0) {
            // 前付けページが無いので本文先頭へ
            page = 1;
        }

        if (page >= 1 && page <= mPages.getBodyPages()) {
            // 本文が1ページのみの場合は0%へ
            int pp = mPages.getBodyPages() > 1 ? (page - 1) * 100 / (mPages.getBodyPages() - 1) : 0;
            int retCode = NoPrePagingMoveANDdraw(V_MOVE_PERCENT_JUMP, pp, 0);
            if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + retCode);
        } else {
            mPages.setCurrentPage(page, 0);
            mPages.setAutoBookmark();

            drawImage();
        }
    }


    /**
     * Fills each selection rectangle with the select or search colour; nothing is drawn without a
     * selection.
     */
    private void drawCharRect(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (mCharRect == null || mCharRect.getSelectRectList() == null) {
            return;
        }

        Paint mPaint = new Paint();

        int color = mCharRectType == CHAR_RECT_TYPE_SELECT ? colorSelect : colorSearch;
        mPaint.setColor(color); // 選択色

        List<RectF> selectRect = mCharRect.getSelectRectList();

        for (RectF rect : selectRect) {
            canvas.drawRoundRect(rect, 0, 0, mPaint);
        }
    }

    /**
     * Stacks the current page's tags along the right edge, upward from 80% of the screen height,
     * with the last tag lowest. Each is a quarter of the shorter screen side wide and as tall as
     * its image's aspect requires. Example: on 1080 x 1920 the width is 270 and stacking starts at
     * 1536, so a 100 x 150 image is 405 tall and spans 1131 to 1536.
     */
    private void drawBookTag(Canvas canvas) {

        if (Build.VERBOSE) Log.d(LOG_TAG, "drawBookTag(" + canvas + ")");

        // Cleared before the visibility check so hidden tags leave no tappable area.
        bookTagRect.clear();
        if (!isDrawBookTag) {
            return;
        }

        BookTagInfo[] bookTagInfo = mViewer.getCurrentBookTagInfo();
        // 画面右端へ表示
        int width = (mScreenRect.right < mScreenRect.bottom ?
                mScreenRect.right : mScreenRect.bottom) / 4;
        int offset = (mScreenRect.bottom * 80) / 100;

        for (int i = bookTagInfo.length - 1; i >= 0; i--) {

            BookTagInfo info = bookTagInfo[i];
            // コメント有り
            Bitmap bitmap;
            // Tags with a non-empty comment use the memo image set.
            if (info.getComment().length() > 0) {
                bitmap = bookTagMemoBitmap[info.getColor()];
            } else {
                bitmap = bookTagNormalBitmap[info.getColor()];
            }
            // 縦横比率をbitmapに合わせる
            int height = (width * bitmap.getHeight()) / bitmap.getWidth();
            offset -= height;
            Rect rect = new Rect(mScreenRect.right - width, offset, mScreenRect.right,
                    offset + height);
            canvas.drawBitmap(bitmap, null, rect, null);
            bookTagRect.add(rect);
        }
    }

    /**
     * Paints every stored marker area the renderer returns for index 0 in that marker's colour.
     * Skipped when marker drawing is off, the renderer is missing or the list cannot be read;
     * markers without an area are passed over.
     */
    private void drawMarkerRect(Canvas canvas) {

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "drawMarkerRect(" + canvas + ")");
        }

        if (!mMarkerDrawable) {
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "mMakerDrawable is false");
            return;
        }

        if (mRenderer == null) {
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "mRenderer is null");
            return;
        }

        XmdfMarkerInfo[] markerInfos = null;
        try {

            markerInfos = (XmdfMarkerInfo[]) mRenderer
                    .getMarkerList(0);
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "markerInfos[" + markerInfos + "]");
            }
        } catch (RendererException e) {
            e.printStackTrace();
            return;
        }

        for (XmdfMarkerInfo info : markerInfos) {
            List<RectF> markerArea = info.getArea();
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "markerArea[" + markerArea + "]");
            }
            if (markerArea == null || markerArea.isEmpty()) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "markerArea is null or empty");
                }
                continue;
            }
            Paint mPaint = new Paint();
            mPaint.setColor(info.getColor());
            for (RectF rect : markerArea) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "rect[" + rect + "]");
                }
                canvas.drawRoundRect(rect, 0, 0, mPaint);
            }
        }
    }

    /**
     * EBIページ画像の右上にしおりを描画
     *
     * @param canvas
     * @param drawRect
     */
    private void drawBookMarkEBI(Canvas canvas, Rect drawRect) {
        if (!isDrawBookmark) {
            return;
        }

        // The ribbon is a third as tall as the page image and scaled in width to keep its aspect:
        // a 1440-high image gives 480, and a 60 x 180 bitmap then becomes 161 wide (160 plus the
        // 0.5 added before rounding). It sits in the image's top right corner, and its bounds are
        // kept for tap tests.
        int bitmapHeight = bookmarkBitmap.getHeight();
        int bitmapWidth = bookmarkBitmap.getWidth();
        //しおりの高さを描画領域の3分の1にする
        int bkHeight = Math.round(drawRect.height() / 3.f);
        //幅は高さの倍率に合わせて拡大縮小する
        int bkWidth = Math.round((bitmapWidth * (bkHeight / (float) bitmapHeight)) + 0.5f);

        Rect rect = new Rect(drawRect.right - bkWidth, drawRect.top, drawRect.right, drawRect.top
                + bkHeight);

        canvas.drawBitmap(bookmarkBitmap, null, rect, null);
        bookmarkRect = rect;
    }

    /**
     * ページのしおりを描画
     *
     * @param canvas
     * @param pageRect
     * @param displayNumber_
     */

    private void drawBookMark(Canvas canvas, RectF pageRect, int displayNumber_) {
        if (!isDrawBookmark) {
            return;
        }

        // Same sizing as drawBookMarkEBI, but from the page rectangle's height and placed at the
        // screen's top right corner.
        int bitmapHeight = bookmarkBitmap.getHeight();
        int bitmapWidth = bookmarkBitmap.getWidth();
        //しおりの高さをページ高さの3分の1にする
        int bkHeight = Math.round(pageRect.height() / 3.f);
        //幅は高さの倍率に合わせて拡大縮小する
        int bkWidth = Math.round((bitmapWidth * (bkHeight / (float) bitmapHeight)) + 0.5f);

        Rect rect = new Rect(mScreenRect.width() - bkWidth, mScreenRect.top, mScreenRect.width(),
                bkHeight);
        // Moved to the top left corner when the page number's parity matches the binding: even
        // numbers with getStich() 2, odd numbers otherwise.
        if (mViewer.getStich() == 2) {
            if (displayNumber_ % 2 == 0) {
                rect.offsetTo(0, 0);
            }
        } else {
            if (displayNumber_ % 2 == 1) {
                rect.offsetTo(0, 0);
            }
        }

        canvas.drawBitmap(bookmarkBitmap, null, rect, null);
        bookmarkRect = rect;
    }

    /**
     * 編集モードのアイコンを貼り付ける
     *
     * @param canvas
     */
    private void drawEditMode(Canvas canvas) {

        // Draws the edit icon at its natural size in the screen's top right corner.
        int bitmapHeight = editModeBitmap.getHeight();
        int bitmapWidth = editModeBitmap.getWidth();
        Rect rect = new Rect(mScreenRect.width() - bitmapWidth, 0, mScreenRect.width(), bitmapHeight);
        canvas.drawBitmap(editModeBitmap, null, rect, null);
    }

    /**
     * Must be called before a body page is drawn with title or page number visible, since
     * drawNombre reads all three values.
     */
    public void setTextPaint(Paint pt, float textSize, Rect marginRect) {
        mTextPaint = pt;
        mTextSize = textSize;
        mMarginRect = marginRect;
    }

    /**
     * 書籍名（柱）とページ番号を表示
     *
     * @param str
     * @param nombre
     * @param arrange
     */
    private void drawNombre(String str, int nombre, int arrange) {

        if (Build.VERBOSE)
            Log.d(LOG_TAG, "drawNombre: page=" + nombre + " " + arrange + " "
                    + mViewer.isTitleVisible() + " " + mViewer.isPageVisible());

        // Draws into mCanvas, the canvas the running page draw has locked; returns when none has
        // been set.
        if (mCanvas == null) {
            return;
        }

        if (mViewer.isTitleVisible()) {
            // These three section labels are replaced by the book title.
            if ("目次".equals(str) || "表紙".equals(str) || "本文".equals(str)) {
                str = mViewer.getBookTitle();
            }

            // Whether the running head is drawn: in single view when getOrientation() is not 0 or
            // the page number is odd, for the left spread page (arrange 1) when getStich() is not
            // 2, and for the right spread page (arrange 2) when it is 2.
            boolean b = false;
            if (arrange == V_SINGLE_VIEWMODE) {
                b = mViewer.getOrientation() != 0 || nombre % 2 == 1;
            } else if (arrange == V_APP_SPREAD_VIEWMODE) {
                b = mViewer.getStich() != 2;
            } else if (arrange == 2  // 見開き
                    ) {
                b = mViewer.getStich() == 2;
            }

            if (b) {
                float strLen = mTextPaint.measureText(str);
                float x = mMarginRect.left;

                // Left-aligned by default, right-aligned at the right margin when getStich() is 2;
                // the baseline sits half the top margin plus half the text size down.
                if (mViewer.getStich() == 2) {
                    x = mScreenRect.width() - mMarginRect.right - strLen;
                }
                float y = mMarginRect.top * 0.5f + mTextSize * 0.5f;
                mCanvas.drawText(str, x, y, mTextPaint);
            }
        }

        if (mViewer.isPageVisible()) {
            String text = Integer.toString(nombre);
            float strLen = mTextPaint.measureText(text);
            float x = mMarginRect.left;
            float y = mScreenRect.height() - mMarginRect.bottom * 0.5f + mTextSize * 0.5f;

            // Single view puts odd numbers on the right with getStich() 2 and even numbers on the
            // right otherwise, but getOrientation() 0 centres them. The right spread page is
            // right-aligned; the left one stays at the left margin.
            if (arrange == V_SINGLE_VIEWMODE) {
                if (mViewer.getStich() == 2) {
                    if (nombre % 2 == 1) x = mScreenRect.width() - mMarginRect.right - strLen;
                } else {
                    if (nombre % 2 != 1) x = mScreenRect.width() - mMarginRect.right - strLen;
                }
                if (mViewer.getOrientation() == 0) {
                    x = mScreenRect.width() * 0.5f - strLen * 0.5f;
                }
            } else if (arrange == 2 // 見開き
                    ) {
                x = mScreenRect.width() - mMarginRect.right - strLen;
            }
            mCanvas.drawText(text, x, y, mTextPaint);
        }
    }

    /**
     * Redraws the current page: an image page from the book when one applies, otherwise the
     * pending body move. Does nothing while no activity is set.
     */
    public void drawImage() {

        if (mViewer == null) {
            return;
        }

        drawImageFunc();

    }

    private void drawImageFunc() {

        drawImageEBI(getCurrentPageType());

        // Body pages leave currentBmp null, so only then is the pending move carried out;
        // afterwards the flag is reset so further draws don't move again until the posted reset
        // runs.
        if (currentBmp == null && mRenderer != null) {
            if (mMoveFlag != V_DOES_NOT_MOVE_PAGE) {
                int result = NoPrePagingMoveANDdraw(mMoveFlag, mPercent, mOffset);
                if (Build.VERBOSE) Log.d(LOG_TAG, "result=" + result);
                setDefaultNoPrePaginMoveAndDraw();
            }
        }

    }

    /**
     * EBI用
     *
     * @param pageType
     */
    private void drawImageEBI(MojiPages.Page pageType) {

        if (Build.VERBOSE) Log.d(LOG_TAG, "drawImageEBI(" + pageType.toString() + ")");

        switch (pageType.type) {
            case COVER:
                currentBmp = mEBook.getSubPage(EBook.IMAGE_TYPE_COVER, 1);
                currentJump = mEBook.getSubJump(EBook.IMAGE_TYPE_COVER);
                break;
            case ADDENDUM:
                currentBmp = mEBook.getAddPage(pageType.index, 1);
                currentJump = mEBook.getAddJump(pageType.index);
                break;
            case LINKJUMP:
                currentBmp = mEBook.getSubPage(EBook.IMAGE_TYPE_LINKJUMP, 1);
                currentJump = mEBook.getSubJump(EBook.IMAGE_TYPE_LINKJUMP);

                // サンプル本では外部リンクを含むリンク先遷移ページを別のイメージに変更する
                if (BuildConfig.REPLACE_LINK_PAGE) {
                    // Scans the link areas in order and stops at the first kind the activity calls
                    // external; the image is replaced unless that kind is -1.
                    boolean overrideImage = false;
                    if (currentJump != null && mViewer.isSampleBook()) {
                        for (EBookJump jump : currentJump) {
                            int kind = jump.mNumber;
                            boolean notInternal = mViewer.isLinkExternal(kind);
                            if (notInternal) {
                                overrideImage = kind != -1;
                                break;
                            }
                        }
                    }

                    if (overrideImage) {
                        currentBmp = mViewer.alternateLinkJump(mEBook, currentBmp, currentJump);
                    }
                }
                break;
            case COPYRIGHT:
                currentBmp = mEBook.getSubPage(EBook.IMAGE_TYPE_COPYRIGHT, 1);
                currentJump = mEBook.getSubJump(EBook.IMAGE_TYPE_COPYRIGHT);
                break;
            case INVALID:
                currentBmp = null;
                currentJump = null;
                break;
            default:
                currentBmp = null;
                currentJump = null;
                break;
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "currentBmp=" + currentBmp);

        if (currentBmp == null) return;

        int result = drawPageEBI();

        if (Build.VERBOSE) Log.d(LOG_TAG, "result[" + result + "]");

        if (result == V_FAILURE) {
            currentBmp = null;
        }
    }

    /**
     * EBI(jpeg)のみ再描画する
     */
    private int drawPageEBI() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "drawPageEBI()");

        mCanvas = getHolder().lockCanvas();
        if (mCanvas == null) return V_FAILURE;

        int layer = mCanvas.save();
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        mCanvas.setDrawFilter(pfd);

        if (Build.VERBOSE) mCanvas.drawColor(Color.GRAY);
        else mCanvas.drawColor(Color.WHITE);

        if (currentBmp != null) {
            float sw = mPageRect.width();
            float sh = mPageRect.height();
            if (Build.VERBOSE) Log.d(LOG_TAG, "Screen size: " + sw + " x " + sh);

            final int bmpWidth = currentBmp.getWidth();
            final int bmpHeight = currentBmp.getHeight();
            if (Build.VERBOSE) Log.d(LOG_TAG, "Image size: " + bmpWidth + " x " + bmpHeight + " "
                            + currentBmp.getConfig());

            // Fits by the larger ratio: for a 1000 x 2000 surface and a 2000 x 2400 image, bw 2.0
            // beats bh 1.2, so the image is drawn 1000 x 1201 (1200 plus the 0.5 added before
            // rounding) and offset 399 down.
            float bw = bmpWidth / sw;
            float bh = bmpHeight / sh;


            int dw, dh;
            if (bw > bh) {
                dh = Math.round(bmpHeight / bw + 0.5f);
                dw = Math.round(sw);
            } else {
                dh = Math.round(sh);
                dw = Math.round(bmpWidth / bh + 0.5f);
            }

            Rect rect = new Rect(0, 0, dw, dh);
            int ox = (int) ((sw - dw) / 2), oy = (int) ((sh - dh) / 2);
            rect.offset(ox, oy);

            if (Build.VERBOSE) Log.d(LOG_TAG, "drawSinglePage currentBmp: " +
                    currentBmp.getWidth() + " x " + currentBmp.getHeight());

            if (Build.VERBOSE) Log.d(LOG_TAG, "drawSinglePage drawBounds: " + rect);


            mCanvas.drawBitmap(currentBmp, null, rect, null);


            // 奥付ページにユーザーID表示
            if (getCurrentPageType().type == MojiPages.PageType.COPYRIGHT) {

                String u_id = mEBook.getUserIdString();
                if (Build.VERBOSE) Log.d(LOG_TAG, "userId[" + u_id + "]");

                if (u_id != null && u_id.length() > 0) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(0x805C421F);
                    paint.setTypeface(Typeface.MONOSPACE);
                    int size = 40;
                    paint.setTextSize(size);
                    float length = paint.measureText(u_id);
                    if (length > dw * 0.6) {
                        size = (int) (size * (dw * 0.6 / length));
                        paint.setTextSize(size);
                        length = paint.measureText(u_id);
                    }
                    if (Build.VERBOSE) Log.d(LOG_TAG, "size= " + size);

                    float x = (mPageRect.width() - length) / 2;
                    // Centred across the whole surface, one text size plus 20 pixels below the
                    // image top.
                    float y = oy + size + 20;
                    mCanvas.drawText(u_id, x, y, paint);

                }

                if (Build.VERBOSE) Log.d(LOG_TAG, "mViewer.mCompleteDate[" + mViewer.mCompleteDate
                                + "]");


                // The completion mark is a sixth of the image height, at the image's top right
                // corner. Its date text, sized 9.5% of the mark's width, is drawn about 40% of the
                // way down the mark unless mCompleteDate is "true" in any case or "0".
                if (mViewer.isReadFinished()) {
                    int bh_ = finishBitmap.getHeight();
                    int bw_ = finishBitmap.getWidth();

                    // 完読マークの高さはページ画像の6分の1
                    int nh = Math.round(dh / 6.f);
                    int nw = Math.round((bw_ * (nh / (float) bh_)) + 0.5f);

                    int ox2 = ox + dw;
                    Rect rect_finish = new Rect(ox2 - nw, oy, ox2, oy + nh);
                    mCanvas.drawBitmap(finishBitmap, null, rect_finish, null);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    float textsize = nw * 0.095f;
                    paint.setTextSize(textsize);
                    paint.setColor(Color.BLACK);
                    Paint.FontMetrics fm = paint.getFontMetrics();

                    float fw = paint.measureText(mViewer.mCompleteDate);
                    float fh = fm.ascent + fm.descent;
                    if (!"true".equalsIgnoreCase(mViewer.mCompleteDate)&& !"0".equals(mViewer.mCompleteDate) ) {
                        mCanvas.drawText(mViewer.mCompleteDate,
                                rect_finish.left + (rect_finish.width() - fw) / 2,
                                rect_finish.top + fh + rect_finish.height() * 0.40f, paint);
                    }
                }

            }
            // 現在のページにしおりが設定されていたら表示
            if (mPages.getUserBookmarkPageIndex() == mPages.getCurrentPage()) {
                drawBookMarkEBI(mCanvas, new Rect(ox, oy, ox + dw, oy + dh));
            } else {
                bookmarkRect = null;
            }
        }

        mCanvas.restoreToCount(layer);

        getHolder().unlockCanvasAndPost(mCanvas);

        // The overlay update is posted to the UI thread.
        if (mViewer != null && mViewer.uiOverlay != null && mViewer.uiOverlay.isVisible()) {
            mViewer.runOnUiThread(new Runnable() {
                public void run() {
                    mViewer.uiOverlay.updatePageDisplay();
                }
            });
        }

        return V_SUCCESS;
    }

    /**
     * Blocks further body moves right after a draw, then after 1 ms on the calling thread's looper
     * turns the pending move into V_BOOK_REDRAW with zero percent and offset, so later drawImage
     * calls re-render in place. The no-argument Handler needs a Looper on the calling thread.
     */
    private void setDefaultNoPrePaginMoveAndDraw() {
        mMoveFlag = V_DOES_NOT_MOVE_PAGE;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                synchronized (this) {
                    mMoveFlag = V_BOOK_REDRAW;
                    mPercent = 0;
                    mOffset = 0;
                }
            }
        }, 1);
    }


    /**
     * Decodes an encoded page image as RGB_565; returns null for a null or empty buffer or for
     * data BitmapFactory cannot decode.
     */
    private Bitmap getSingleBitmap(byte[] buff) {
        Bitmap retBmp = null;
        if (buff != null && buff.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            retBmp = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
        }
        return retBmp;
    }

    /**
     * Fetches the renderer's single page image, decodes it into currentBmp and draws it fitted and
     * centred with markers, page number, bookmark, tags and edit icon. The canvas stays locked for
     * NoPrePagingMoveANDdraw to finish and post. If the image copy fails, mCanvas stays null and
     * V_SUCCESS is still returned; the caller's later null check turns that into V_FAILURE.
     */
    private int drawSinglePage() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "drawSinglePage: displayNomber=" + displayNombre);

        int bufLength = mRenderer.getSinglePageImageSize();
        if (bufLength == -1) {
            return V_FAILURE;
        }
        int bookMarkPos_ = (int) mRenderer.confirmBookMark(mPages.getUserBookmarkCharIndex());

        byte[] imageBuffer = new byte[bufLength];
        int retCode = mRenderer.getSinglePageImage(imageBuffer, bufLength);
        mCanvas = null;
        if (retCode == 0) {
            currentBmp = getSingleBitmap(imageBuffer);

            mCanvas = getHolder().lockCanvas();
            if (mCanvas == null) return V_FAILURE;

            int layer = mCanvas.save();
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            mCanvas.setDrawFilter(pfd);

            if (Build.VERBOSE) mCanvas.drawColor(Color.GRAY);
            else mCanvas.drawColor(Color.WHITE);

            if (currentBmp != null) {
                float sw = mPageRect.width();
                float sh = mPageRect.height();
                if (Build.VERBOSE_READER)
                    Log.d(LOG_TAG, "Screen size: " + sw + " x " + sh);

                final int bmpWidth = currentBmp.getWidth();
                final int bmpHeight = currentBmp.getHeight();
                if (Build.VERBOSE_READER)
                    Log.d(LOG_TAG, "Image size: " + bmpWidth + " x " + bmpHeight + " "
                            + currentBmp.getConfig());

                float bw = bmpWidth / sw;
                float bh = bmpHeight / sh;

                if (Build.VERBOSE_READER)
                    Log.d(LOG_TAG, "Scale: " + bw + " x " + bh);

                int dw, dh;
                // Same fit as drawPageEBI, without the extra 0.5 before rounding.
                if (bw > bh) {
                    dh = Math.round(bmpHeight / bw);
                    dw = Math.round(sw);
                } else {
                    dh = Math.round(sh);
                    dw = Math.round(bmpWidth / bh);
                }

                Rect rect = new Rect(0, 0, dw, dh);
                rect.offset((int) ((sw - dw) / 2), (int) ((sh - dh) / 2));

                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "drawSinglePage currentBmp: " +
                            currentBmp.getWidth() + " x " + currentBmp.getHeight());

                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "drawSinglePage drawBounds: " + rect + " bm=" + bookMarkPos_);


                mCanvas.drawBitmap(currentBmp, null, rect, null);
                drawMarkerRect(mCanvas);
            }
            mCanvas.restoreToCount(layer);
            // Reports the whole page rectangle to the renderer as the single-page display region.
            mRenderer.setSinglePageDisplayRegion((int) mPageRect.left, (int) mPageRect.top, (int) mPageRect.width(), (int) mPageRect.height());

            drawNombre(mRenderer.getSinglePageHashira(), displayNombre, V_SINGLE_VIEWMODE);
            // 現在のページにしおりが設定されていたら表示
            if (bookMarkPos_ == V_BOOKMARK_ON_THIS_PAGE) {
                drawBookMark(mCanvas, mPageRect, displayNombre);
            } else {
                bookmarkRect = null;
            }
            drawBookTag(mCanvas);
            if (isEditModeDraw) {
                drawEditMode(mCanvas);
            }
        }

        return V_SUCCESS;
    }

    /**
     * Fetches the right and left page images and stretches each into its screen half; an image is
     * skipped when its size is -1, and a failed copy breaks out of its one-pass loop before
     * decoding. The canvas is left locked for NoPrePagingMoveANDdraw to post, and V_FAILURE means
     * no canvas could be locked.
     */
    private int drawSpreadPage(int pageType) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "drawSpreadPage: displayNomber=" + displayNombre);

        Bitmap currentBmpL = null;    // 左頁
        Bitmap currentBmpR = null;    // 右頁

        int bufLength = mRenderer.getRightPageImageSize();
        if (bufLength != -1) {
            // 画像サイズの取得に失敗している場合は取得しない
            for (int i = 0; i < 1; i++) {
                byte[] imageBuffer = new byte[bufLength];
                int result = mRenderer.getRightPageImage(imageBuffer, bufLength);
                if (result != 0) {
                    break;
                }
                currentBmpR = getSingleBitmap(imageBuffer);
            }
        }

        bufLength = mRenderer.getLeftPageImageSize();
        if (bufLength != -1) {
            // 画像サイズの取得に失敗している場合は取得しない
            for (int i = 0; i < 1; i++) {
                byte[] imageBuffer = new byte[bufLength];
                int result = mRenderer.getLeftPageImage(imageBuffer, bufLength);
                if (result != 0) {
                    break;
                }
                currentBmpL = getSingleBitmap(imageBuffer);
            }
        }

        // 現在のページ位置にマーカーが設定されていたら表示
        long bookMarkPos_ = mRenderer.confirmBookMark(mPages.getUserBookmarkCharIndex());
        int bm = (int) bookMarkPos_;

        mCanvas = getHolder().lockCanvas();
        if (mCanvas == null) return V_FAILURE;

        int layer = mCanvas.save();
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        mCanvas.setDrawFilter(pfd);

        mCanvas.drawColor(Color.GRAY);

        // Draw order follows getStich(): with 1 the right page comes first. The renderer is
        // switched to each page before that page's markers are painted.
        if (mViewer.getStich() == 1) {
            mRenderer.switchCoreEngineToRightPage();
            if (currentBmpR != null) {
                mCanvas.drawBitmap(currentBmpR, null, mPageRectR, null);
                drawMarkerRect(mCanvas);
            }
            mRenderer.switchCoreEngineToLeftPage();
            if (currentBmpL != null) {
                mCanvas.drawBitmap(currentBmpL, null, mPageRectL, null);
                drawMarkerRect(mCanvas);
            }
        } else {
            mRenderer.switchCoreEngineToLeftPage();
            if (currentBmpL != null) {
                mCanvas.drawBitmap(currentBmpL, null, mPageRectL, null);
                drawMarkerRect(mCanvas);
            }
            mRenderer.switchCoreEngineToRightPage();
            if (currentBmpR != null) {
                mCanvas.drawBitmap(currentBmpR, null, mPageRectR, null);
                drawMarkerRect(mCanvas);
            }
        }

        // 空白ページ処理
        boolean isEmptyR = false;
        boolean isEmptyL = false;

        // Move results naming a blank half cover it in the renderer's background colour and
        // suppress its page number.
        if (pageType == V_SPREAD_TOP_RIGHT_EMPTYPAGE
                || pageType == V_SPREAD_END_RIGHT_EMPTYPAGE) {
            Paint paint = new Paint();
            paint.setARGB(255, mRenderer.getBGcolorR(), mRenderer.getBGcolorG(), mRenderer.getBGcolorB());
            mCanvas.drawRect(mPageRectR, paint);
            isEmptyR = true;
        } else if (pageType == V_SPREAD_TOP_LEFT_EMPTYPAGE
                || pageType == V_SPREAD_END_LEFT_EMPTYPAGE) {
            Paint paint = new Paint();
            paint.setARGB(255, mRenderer.getBGcolorR(), mRenderer.getBGcolorG(), mRenderer.getBGcolorB());
            mCanvas.drawRect(mPageRectL, paint);
            isEmptyL = true;
        }
        // ページ表記処理
        String szhashira = mRenderer.getLeftPageHashira();
        if (!isEmptyL) {
            drawNombre(szhashira, displayNombreLeft, V_APP_SPREAD_VIEWMODE);
        }
        szhashira = mRenderer.getRightPageHashira();
        if (!isEmptyR) {
            drawNombre(szhashira, displayNombreRight, 2);
        }
        // The bookmark goes on whichever half confirmBookMark named, and drawBookMark picks the
        // corner from that page's number.
        if (bm == V_BOOKMARK_ON_RIGHT_PAGE) {
            drawBookMark(mCanvas, mPageRectR, displayNombreRight);
        } else if (bm == V_BOOKMARK_ON_LEFT_PAGE) {
            drawBookMark(mCanvas, mPageRectL, displayNombreLeft);
        } else {
            bookmarkRect = null;
        }
        drawBookTag(mCanvas);
        if (isEditModeDraw) {
            drawEditMode(mCanvas);
        }

        // Both halves are reported to the renderer as display regions.
        mRenderer.setLeftPageDisplayRegion((int) mPageRectL.left, (int) mPageRectL.top, (int) mPageRectL.width(), (int) mPageRectL.height());
        mRenderer.setRightPageDisplayRegion((int) mPageRectR.left, (int) mPageRectR.top, (int) mPageRectR.width(), (int) mPageRectR.height());

        mCanvas.restoreToCount(layer);

        return V_SUCCESS;
    }

    /**
     * 先読みページングなしでページ移動して描画
     *
     * @param moveFlag
     * @param percent
     * @param offset
     * @return
     */
    public int NoPrePagingMoveANDdraw(int moveFlag, int percent, long offset) {
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "NoPrePagingMoveANDdraw(" + moveFlag + ", " + percent + ", " + offset + ")");

        // Spread view is used when getDirection() is 2; the same test picks the view mode passed
        // to movePage and the spread or single draw.
        boolean isSpread = mViewer != null && mViewer.getDirection() == 2;

        // 指定した方法でページ移動
        int moveResult = V_DOES_NOT_MOVE_PAGE;
        // Edit mode skips the move and re-renders the current page with moveResult 0, which clears
        // isBodyHead and isBodyTail below. Results below 0 or above 6 are returned before anything
        // is drawn.
        if (!isEditMode()) {

            EbiHead.pLong pLongOffset = new EbiHead.pLong();
            pLongOffset.num = offset;
            if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveFlag=" + moveFlag + " " + pLongOffset.num);

            moveResult = mRenderer.movePage(isSpread ? V_APP_SPREAD_VIEWMODE : V_SINGLE_VIEWMODE, moveFlag, percent, pLongOffset);
            if (Build.VERBOSE) Log.d(LOG_TAG, "NoPrePagingMoveANDdraw moveResult=" + moveResult);

            // エラーの場合はこれ以降の処理を回避する
            if (moveResult < V_SUCCESS || moveResult > V_SPREAD_END_LEFT_EMPTYPAGE) {
                return moveResult;
            }


        }


        long nombre;
        long nombreMax;
        long leftNombreMax, rightNombreMax;

        if (!isSpread) {
            // 単ページ読み込み
            nombre = mRenderer.getSinglePageNombre();
            nombreMax = mRenderer.getSinglePageNombreMax();
            displayNombre = (int) nombre;
            // Single page numbers are clamped to 1 through the maximum: a raw 0 shows 1, and a raw
            // 12 with maximum 10 shows 10.
            if (displayNombre < 1) {
                displayNombre = 1;
            } else if (displayNombre > nombreMax) {
                displayNombre = (int) nombreMax;
            }
            if (nombreMax > 0) {
                mPages.setBodyPages((int) nombreMax);
            }
            if (drawSinglePage() != V_SUCCESS) {
                return V_FAILURE;
            }
        } else {    // 見開き読み込み
            displayNombreLeft = (int) mRenderer.getLeftPageNombre();
            leftNombreMax = mRenderer.getLeftPageNombreMax();

            displayNombreRight = (int) mRenderer.getRightPageNombre();
            rightNombreMax = mRenderer.getRightPageNombreMax();

            // The spread's current page is the larger raw number of the two halves, taken before
            // clamping.
            nombre = displayNombreLeft > displayNombreRight ? displayNombreLeft : displayNombreRight;
            nombreMax = leftNombreMax > rightNombreMax ? leftNombreMax : rightNombreMax;

            if (displayNombreLeft < 1) {
                displayNombreLeft = 1;
            } else if (displayNombreLeft > leftNombreMax) {
                displayNombreLeft = (int) leftNombreMax;
            }
            if (displayNombreRight < 1) {
                displayNombreRight = 1;
            } else if (displayNombreRight > rightNombreMax) {
                displayNombreRight = (int) rightNombreMax;
            }
            if (drawSpreadPage(moveResult) != V_SUCCESS) {
                return V_FAILURE;
            }
        }
        // Only positive numbers update the current page and auto bookmark, so a failed lookup
        // keeps the previous position.
        if (nombre > 0) {		// ページ番号がとれたときだけ保存
            mPages.setCurrentPage((int) nombre, 0);
            mPages.setAutoBookmark();
        }

        if (nombreMax > 0) {
            mPages.setBodyPages((int) nombreMax);
        }

        // These flags let toPrevPage and toNextPage leave the body on the next turn.
        isBodyHead = moveResult == V_SINGLE_TOP_PAGE
                || moveResult == V_SPREAD_TOP_LEFT_EMPTYPAGE
                || moveResult == V_SPREAD_TOP_RIGHT_EMPTYPAGE;

        isBodyTail = moveResult == V_SINGLE_END_PAGE
                || moveResult == V_SPREAD_END_LEFT_EMPTYPAGE
                || moveResult == V_SPREAD_END_RIGHT_EMPTYPAGE;


        // Both draw helpers leave the canvas locked; null here means nothing was locked.
        if (mCanvas == null) {
            return V_FAILURE;
        }
        int layer = mCanvas.save();

        if (Build.VERBOSE) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setTextSize(20);
            paint.setColor(0xFFFF0000);
            if (nombre != -1) {
                String up = "YES " + nombre + "/" + nombreMax;
                mCanvas.drawText(up, 10, mPageRect.height() - 10, paint);
            }
        }

        // The selection is drawn last so it lies over the page image and its decorations.
        drawCharRect(mCanvas);

        mCanvas.restoreToCount(layer);

        getHolder().unlockCanvasAndPost(mCanvas);

        if (mViewer != null && mViewer.uiOverlay != null && mViewer.uiOverlay.isVisible()) {
            mViewer.runOnUiThread(new Runnable() {
                public void run() {
                    mViewer.uiOverlay.updatePageDisplay();
                }
            });
        }


        return moveResult;
    }

    /**
     * リンクジャンプの際にrendererからリンク情報を取得し、ジャンプ先に移動する
     */
    public void NoPrePagingGetLinkInfoANDJump(TapResult tapResult) {
        int bookType = -1;
        int page = -1;

        if (tapResult == null) {
            return;
        }

        // Dispatches on the tap type: an offset link looks up its page number and asks for
        // confirmation, a URL link resolves its page hash and asks to open the URL, and an image
        // link shows the image when the image_view setting, default true, allows it. onPageViewTap
        // ignores offsets of 0 or less, so a URL link with a null URL shows nothing.
        bookType = tapResult.getType();

        if (bookType == V_DEF_BOOK_TYPE_OFFSET) {
            long l = tapResult.getOffset();

            page = (int) mRenderer.getBookMarkNombre(l);
            onPageViewTap(page, l, null);

        } else if (bookType == V_DEF_BOOK_TYPE_URL) {

            // Skipped only when the hash is -1 and there is no URL; any exception from the page
            // lookup is swallowed.
            int pageHash = tapResult.getPageHash();

            // ページハッシュ取得結果判定
            if (pageHash != -1 || tapResult.getUrl() != null) {

                try {
                    page = mRenderer.getPageIndexAtPageHash(pageHash);
                    onPageViewTap(page, -1, tapResult.getUrl());
                } catch (Exception e) {
                    if (Build.VERBOSE) e.printStackTrace();
                }

            }
        } else if (bookType == V_DEF_BOOK_TYPE_IMAGE) {
            byte[] imageData = tapResult.getImageBuff();
            boolean imageView = SettingsViewer.get(mViewer).getBoolean(
                    "image_view", true);

            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "# onTapToPage: image=" + (imageData == null ? "null" : imageData.length));
            }
            if ((imageData != null && imageData.length > 0)
                    && imageView) {
                onPageImage(imageData);
            }
        }

    }

    /**
     * The selection is cleared without a redraw, so no inner draw schedules a delayed reset of
     * mMoveFlag and mOffset. Setting the requested move afterwards keeps it for the next drawImage.
     */
    public void setModeMovePage(int moveFlag, int percent, long offset) {
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "setModeMovePage(" + moveFlag + ", " + percent + ", " + offset + ")");

        clearCharRect(false);

        this.mMoveFlag = moveFlag;
        this.mPercent = percent;
        this.mOffset = offset;
    }

    /**
     * ブックマーク指定ジャンプ
     *
     * @param offset
     */
    public void prepareJumpWithOffset(long offset) {
        setModeMovePage(V_MOVE_BOOKMARK_JUMP, 0, offset);
    }

    /**
     * Re-renders the body at the current character index, keeping the reading position.
     */
    public void redraw() {
        mMoveFlag = V_MOVE_BOOKMARK_JUMP;
        mOffset = mViewer.getCurrentCharIndex();
        drawImage();
    }

    /**
     * 編集モードの設定
     *
     * @param mode EDIT_MODE_* のいずれか
     */
    public void setEditMode(int mode) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "setEditMode(" + mode + ")");

        mEditMode = mode;

        // Redraws only when crossing between normal mode and any edit mode, which shows or hides
        // the edit icon; changes among edit modes only store the state.
        boolean b = mode != EDIT_MODE_NONE ? true : false;
        boolean isChanged = b != isEditModeDraw;
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "isEditModeDraw[" + isEditModeDraw + "] -> [" + b + "] reDraw[" + isChanged + "]");

        isEditModeDraw = b;
        if (isChanged) {
            mMoveFlag = V_MOVE_BOOKMARK_JUMP;
            mOffset = mViewer.getCurrentCharIndex();
            drawImage();
        }
    }

    private boolean isEditMode() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "isEditMode() [" + mEditMode + ")");

        return mEditMode != EDIT_MODE_NONE;
    }

    public void setCharRect(SelectCharRect objCharRect, int charRectType) {
        mCharRect = objCharRect;
        mCharRectType = charRectType;

        // V_BOOK_REDRAW makes the redraw re-render the current page instead of moving.
        mMoveFlag = V_BOOK_REDRAW;
        drawImage();
    }

    /**
     * Drops the highlight and every piece of selection state; with isRedraw the page is
     * re-rendered at the current character index to erase it.
     */
    public void clearCharRect(boolean isRedraw) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "clearCharRect(" + isRedraw + ")");

        mCharRectType = CHAR_RECT_TYPE_NONE;
        mCharRect = null;
        mSelectCharStartPoint = null;
        mSelectCharRectInfo = null;
        mSelectCharRectCheckMarker = 0;

        if (isRedraw) {
            mMoveFlag = V_MOVE_BOOKMARK_JUMP;
            mOffset = mViewer.getCurrentCharIndex();
            drawImage();
        }
    }

    public boolean isCharRect() {
        return mCharRect != null;
    }

    /**
     * Returns null when the renderer throws; the text comes from the current mCharRect.
     */
    public String getCharRectString() {
        String ret = null;

        try {
            ret = mRenderer.getSelectChar(0, mCharRect);
        } catch (RendererException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean isSelectCharMakeMarker() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "isSelectCharMakeMarker()");

        boolean ret = false;
        if (mCharRect == null) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "mCharRect is null");
            }
            return false;
        }
        if (mSelectCharRectInfo == null) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "mSelectCharRectInfo is null");
            }
            return false;
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "mSelectCharRectCheckMarker[" + mSelectCharRectCheckMarker + "]");


        // Only bit 0x8000 of the checkMarker result matters: 0x0004 gives true, 0x8004 gives
        // false.
        ret = (mSelectCharRectCheckMarker & 0x8000) == 0;

        return ret;
    }

    /**
     * False whenever no bookmark is currently drawn.
     */
    private boolean containsBookmark(int x, int y) {
        if (bookmarkRect != null) {
            return bookmarkRect.contains(x, y);
        } else {
            return false;
        }
    }

    /**
     * A point inside any of the tags drawn last counts as a hit.
     */
    private boolean containsBookTag(int x, int y) {
        for (Rect rect : bookTagRect) {
            if (rect.contains(x, y)) return true;

        }
        return false;
    }

}
