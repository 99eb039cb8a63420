/*
 * Displays a book's page images on an OpenGL surface. Drawing and camera animation are handed to
 * BookImageRenderer, while this view owns page numbering, display modes, zoom rates and a ring
 * cache of BookImage slots. startReading must run first: it binds the book, links the ring and
 * queues reads, and a background ReadPageThread takes ReadItems from the shared synchronized queue
 * mReadQueue while BookImage callbacks report results back. Touch input arrives through
 * PageGesture callbacks and becomes movePage or moveStep; these pick the target page and slot, may
 * preload, and start a renderer animation whose CameraMoveListener.end commits currentPage and
 * reads around it. Modes and zoom rates are kept per orientation, loaded from SettingsViewer in
 * initialize and saved in onPause, and endReading stops the reader thread and releases the book.
 */
package jp.zensatec.ebireader.bookviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookImage.ReadItem;
import jp.zensatec.ebireader.bookviewer.BookImageRenderer.CameraMoveListener;
import jp.zensatec.ebireader.bookviewer.BookImageRenderer.CameraMoveParam;
import jp.zensatec.ebireader.net.EBIAutographed;
import jp.zensatec.ebireader.prefs.SettingsBase;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.viewer.BookTagInfo;
import jp.zensatec.ebireader.viewer.PageGesture;
import jp.zensatec.ebireader.viewer.ViewerBase;
import jp.zensatec.libebook.book.EBook;

//
//　ページ画像描画View
//
public class BookImageView
	extends GLSurfaceView implements GLSurfaceView.Renderer, BookImage.Callbacks, PageGesture.GestureCallback {
	
    private static final String LOG_TAG = "BookImageView";

    
    /**
     * Set only when the hosting context is a BookViewActivity; abort, updateDisplay and
     * showReadProgress check it for null before use.
     */
    private BookViewActivity mReader;		//親のAcitivity
	private PageGesture mPageGesture;	//タッチイベント
						
	private EBook eBook;	//EBook
	
	//openBook時問い合わせ
	private int normalOrientation = 0;	// 0:Yoko, 1:Tate
	/**
	 * Saved 4-step reading order. It is passed to the renderer inverted (FLOWMODE_N gives 0,
	 * FLOWMODE_Z gives 1), and onScrollEnd uses it to choose horizontal or vertical out-of-bounds
	 * checks in 4-step mode.
	 */
	private int flowMode = 0;	// 0:Z, 1:N
	/**
	 * True when the book path contains the preinstall asset folder; it suppresses the second-page
	 * guide.
	 */
	private boolean isPreinstall = false;
	/**
	 * Derived in startReading from the first character of tcStich. It flips which screen side
	 * advances in taps, flings and scroll ends, and which spread side a bookmark or tag is drawn
	 * on.
	 */
	private boolean isLeftStich = false;	// left-staple の場合true
	/**
	 * Regular pages are 0..totalPages-1, and addPages addendum pages follow at
	 * totalPages..totalPages+addPages-1, numbered and paired as their own block; with 100 and 4
	 * the valid indices are 0..103.
	 */
	private	int totalPages = 0;		// ページ数
	int	addPages = 0;				// 追加ページ数
	
	/**
	 * Stays -1 until startReading or a later setCurrentPage sets it; onTouchEvent refuses input
	 * while it is negative.
	 */
	private int	currentPage = -1;	// 表示中ページ

    /**
     * Set to totalPages-1 in startReading; the identification text and the finish stamp are
     * attached to this page.
     */
    private int mFinishStampPage = -1; // 巻末スタンプシートptr
    private String mUserId = null;
    /**
     * GL-ready copy of the bookmark resource and its decoded size. mBookmarkId holds the resource
     * id already converted, so updateBookmark re-decodes only when the setting changes.
     */
    private Bitmap mBookmarkBitmap = null;
    private int mBookmarkBitmapW = 0;
    private int mBookmarkBitmapH = 0;
    private int mBookmarkId = 0;
    /**
     * Built once per view; updateIdentification returns early while it is non-null.
     */
    private Bitmap mUserIdBitmap = null;
    
    // しおり画像の再読み込み用
    private Handler mBookmarkHandler = null;
    
	/**
	 * Left at ORIENTATION_NONE until onSurfaceChanged chooses portrait or landscape from the
	 * surface size.
	 */
	public int mOrientation = BookImageView.ORIENTATION_NONE;	// ページ表示の配置、ORIENTATION_PORTRAIT または ORIENTATION_LANDSCAPE
	public static final int ORIENTATION_NONE = -1;
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 10;

	/**
	 * Each orientation keeps its own mode, and getCurrentZoomMode reads the one matching
	 * mOrientation, so rotating back restores that orientation's last mode.
	 */
	private int mModePortrait = DISPLAY_NORMAL;		// DISPLAY_NORMAL, DISPLAY_4STEPのみがポートレート縦で取りうる値
	private int mModeLandscape = DISPLAY_3STEP;		// DISPLAY_NORMAL, DISPLAY_2STEP, DISPLAY_3STEPのいずれかがランドスケープで取りうる値
	/**
	 * One stored zoom rate per orientation and mode pair. They are read and written through
	 * getCurrentZoomRate and setCurrentZoomRate and saved as floats in onPause; 0 is also the rate
	 * a double tap resets to.
	 */
	private double	mZoomPortraitNormal = 0f;	// Normal表示時の拡大率。
	private double	mZoomPortrait4step = 0f;	// 4コマモード時の拡大率。
	private double	mZoomLandscapeNormal = 0f;	// Normal表示時の拡大率。
	private double	mZoomLandscape2step = 0f;	// 2コマモード時の拡大率。
	private double	mZoomLandscape3step = 0f;	// 3コマモード時の拡大率。
	
	/**
	 * Passed to setDisplayMode to keep the current mode and apply only the orientation.
	 */
	public static final int DISPLAY_CURRENT = -1;
	public static final int DISPLAY_NORMAL = 0;
	public static final int DISPLAY_4STEP = 4;
	public static final int DISPLAY_2STEP = 2;
	public static final int DISPLAY_3STEP = 3;
	/**
	 * Once true the second-page guide stays hidden; it is saved in onPause.
	 */
	private boolean		mHide2ndPageMessage = false;	// 2ページ目からの表示メッセージが隠されているかどうか
	
	// 4コマモードの進み方
	public static final int FLOWMODE_Z = 0;
	public static final int FLOWMODE_N = 1;
	
	// 指定された向きでマンガを見せるか
	public static final int NORMAL_ORIENTATION_H = 0;
	public static final int NORMAL_ORIENTATION_V = 1;
	
	// 画面幅、高さ
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	// 表示中ページ・現在ページ
	private BookImage mCurrentImage = null;

	// ページ画像キャッシュ
	private BookImage[] mBookImages = null;
	
	// スクロール中(指を離す前)ならTrue
	private boolean mOnScroll = false;
	
	/**
	 * Read from settings in onSurfaceChanged. It decides whether onSingleTapUp or
	 * onSingleTapConfirmed handles taps, and double taps switch display mode only while it is
	 * true.
	 */
	boolean	mEnableTapChange = true;	// タップで前後ページへ移動する（Preferenceからの値を待避）

	/**
	 * While true, ReadPageThread leaves queued items in place and waits; resetParam clears it.
	 */
	private boolean mPauseReadPage = false;	// ReadPageThreadを一時停止するフラグ
	
	/**
	 * Set by the GL surface callbacks; moveStep does nothing until it is true.
	 */
	boolean	isSurfaceReady = false;

	/**
	 * ReadPageThread loops while this field is non-null, so stopping it means clearing the field
	 * and then interrupting the thread.
	 */
	private Thread mReadingThread = null;

	private BookImageRenderer mRenderer = null;
	
	/**
	 * Direction codes are compared by sign: negative means back, positive means forward.
	 * MOVE_AUTOFOWARD counts as forward but keeps auto-forward running in moveStep.
	 */
	public static final int MOVE_BACK = -1;	//戻る
	public static final int MOVE_NONE = 0;	//停止
	public static final int MOVE_FORWARD = 1;	//進む
	public static final int MOVE_AUTOFOWARD = 2;	//自動送り
	
	/**
	 * Created in initialize and passed to every renderer page, step and velocity move; its end
	 * callback commits the new page.
	 */
	private CameraMoveListener	camMoveListener = null;
	
	/**
	 * Synchronized list that also serves as the monitor for wait and notifyAll; code iterating
	 * over it still holds its lock explicitly.
	 */
	private List<ReadItem>	mReadQueue;

	/**
	 * Prefetch counts set by calcReadPageParam from the cache size. requestReadPageMin is the
	 * lower bound each read list uses: 2 in spread mode, so both pages of a spread are listed.
	 */
	private int requestReadPagePrevMax = 1;		// ページ先読み範囲
	private int requestReadPageNextMax = 1;		// ページ先読み範囲
	private int requestReadPageMin = 1;			// ページ先読み範囲 black image防止のため見開き時先読み範囲最小値
	
	/**
	 * When set, movePage and moveStep read around the target page before the animation starts, and
	 * CameraMoveListener.end skips that read.
	 */
	private boolean isPreloadPrev = false;	//画像先読みフラグ
	private boolean isPreloadNext = false;	//画像先読みフラグ
	/**
	 * When set, each readPage* call blocks until its own requests leave the queue; only the debug
	 * dialog changes it.
	 */
	private boolean isPreloadWait = false;	//画像先読みフラグ

	/**
	 * Recorded by jumpToPage when jumping from a regular page into the addendum.
	 */
	int navBackPage = -1;	// 追加ページへ移動する前のページ

	// 2ページ目ガイドの表示時間
	private static final long GUIDE_F2ND_DISPLAY_TIME = 5000;

	private static final int NO_MOVE = 9999999;	// 移動しないページ指定値。全ページに該当することはないものを。

	/**
	 * Captured at touch down, so scroll and step logic can tell whether the view was already at a
	 * limit when the gesture began.
	 */
	private PointF cameraPositionAtInputDown;	// 操作開始時のカメラ位置
	
	
	// ピンチ最大ズーム倍率
	private static final double ZOOM_RATE_MAX = 3.0;
	// ピンチ最小ズーム倍率
	private static final double ZOOM_RATE_MIN = 0;

	/**
	 * Indexed by BookTagInfo.getColor(). The order must match between this plain list and the memo
	 * list, which is used when the tag has a comment.
	 */
	private static final int[] BOOK_TAG_NORMAL_RES = {
		R.drawable.fusen_normal_gray,
		R.drawable.fusen_normal_blue,
		R.drawable.fusen_normal_red,
		R.drawable.fusen_normal_pink,
		R.drawable.fusen_normal_green,
		R.drawable.fusen_normal_lightblue,
		R.drawable.fusen_normal_yellow,
		R.drawable.fusen_normal_white,
	};
	
	private static final int[] BOOK_TAG_MEMO_RES = {
		R.drawable.fusen_memo_gray,
		R.drawable.fusen_memo_blue,
		R.drawable.fusen_memo_red,
		R.drawable.fusen_memo_pink,
		R.drawable.fusen_memo_green,
		R.drawable.fusen_memo_lightblue,
		R.drawable.fusen_memo_yellow,
		R.drawable.fusen_memo_white,
	};
	
	
	public BookImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize();
	}

	public BookImageView(Context context)
	{
		super(context);
		initialize();
	}
	
	/**
	 * コンストラクタ、イニシャライズ
	 */
	private void initialize()
	{
		// Runs in both constructors. The camera listener, queue, settings and slots are prepared
		// before setRenderer at the end hands this view to GLSurfaceView as its renderer.
		Context context = this.getContext();
		if(context instanceof BookViewActivity)
			mReader = (BookViewActivity)context;

		mRenderer = new BookImageRenderer();
		
		// Called by the renderer when a page, step or velocity move finishes. With a slot in the
		// param, that slot becomes current and reads follow the move direction unless they were
		// already preloaded. Without one, setCurrentPage finds the slot and the direction is
		// re-derived from what its neighbours hold.
		camMoveListener = new CameraMoveListener()
		{
			@Override
			public void end(CameraMoveParam param)
			{
				if (Build.VERBOSE)
				{
					Log.d(LOG_TAG, "CameraMoveListener.end(" + param + ")");
					Log.d(LOG_TAG, "isPage[" + param.isPage + "] isStep[" + param.isStep + "]");
					Log.d(LOG_TAG, "currentPage[" + param.currentPage + "]");
					Log.d(LOG_TAG, "moveDir[" + param.moveDir + "] movePage[" + param.movePage + "]");
					Log.d(LOG_TAG, "camPos(" + param.camX + ", " + param.camY + ")");
				}

				// Nothing to commit when the move did not land on a different page.
				if (!param.isPage || param.movePage == 0 || param.moveDir == 0)
					return;
				
				if (param.currentImage == null)
				{
					setCurrentPage(param.currentPage);
					// If the found slot holds another page, the direction is inferred. A next slot
					// already asking for currentPage+1 counts as a backward move, a previous slot
					// asking for currentPage-1 counts as a forward one, and neither falls back to
					// a full read.
					if (mCurrentImage.getRequestPage() != currentPage)
					{
						if (mCurrentImage.next.getRequestPage() == (currentPage + 1))
							param.moveDir = BookImageView.MOVE_BACK;
						else if (mCurrentImage.prev.getRequestPage() == (currentPage - 1))
							param.moveDir = BookImageView.MOVE_FORWARD;
						else
							param.moveDir = BookImageView.MOVE_NONE;
					}
					// Reads toward the side the user moved; MOVE_NONE rereads on both sides.
					if (param.moveDir < BookImageView.MOVE_NONE)
						readPagePrev(mCurrentImage, currentPage);
					else if (param.moveDir > BookImageView.MOVE_NONE)
						readPageNext(mCurrentImage, currentPage);
					else
						readPageFull(mCurrentImage, currentPage);
					// The camera already sits at the new page, so only the renderer's page index
					// is updated.
					mRenderer.setCurrentPageWithoutCameraMove(currentPage);
					return;
				}
				mCurrentImage = param.currentImage;
				
				setCurrentPage(param.currentPage);
				// Skipped when movePage or moveStep already preloaded this direction before
				// animating.
				if (param.moveDir < BookImageView.MOVE_NONE && !isPreloadPrev)
					readPagePrev(mCurrentImage, currentPage);
				else if (param.moveDir > BookImageView.MOVE_NONE && !isPreloadNext)
					readPageNext(mCurrentImage, currentPage);
				
				// Settles the camera on the final position at the zoom rate of the current mode.
				mRenderer.setCurrentPage(currentPage, param.camX, param.camY, (float)getCurrentZoomRate());
			}
		};

		// Read queue shared with ReadPageThread, the BookImage callbacks and thumbnail requests.
		mReadQueue = Collections.synchronizedList(new ArrayList<ReadItem>());

		final SettingsViewer settings = SettingsViewer.get(context);


		// 初期設定値をロード
		mModePortrait = settings.getInt("portrait_current_zoom", DISPLAY_NORMAL);
		// Loads the last mode and zoom rates for each orientation under the same keys onPause
		// writes; the rates default to 0.
		mModeLandscape = SettingsViewer.get(context).getInt("landscape_current_zoom", DISPLAY_3STEP);
		mZoomPortraitNormal = SettingsViewer.get(context).getFloat("portrait_rate_normal_gl", 0.0f);
		mZoomPortrait4step = SettingsViewer.get(context).getFloat("portrait_rate_zoom4_gl", 0.0f);
		mZoomLandscapeNormal = SettingsViewer.get(context).getFloat("landscape_rate_normal_gl", 0.0f);
		mZoomLandscape2step = SettingsViewer.get(context).getFloat("landscape_rate_zoom2_gl", 0.0f);
		mZoomLandscape3step = SettingsViewer.get(context).getFloat("landscape_rate_zoom3_gl", 0.0f);
		mHide2ndPageMessage = SettingsViewer.get(context).getBoolean("hide_2ndpage_message", false);
		normalOrientation = SettingsViewer.get(context).getInt("normal_orientation", NORMAL_ORIENTATION_H);
		// The renderer takes 0 for horizontal reading and 1 for vertical.
		mRenderer.setNormalOrientation((normalOrientation == NORMAL_ORIENTATION_H) ? 0 : 1);
		flowMode = SettingsViewer.get(context).getInt("zoom4_flowmode", FLOWMODE_Z);
		// The renderer flag is inverted relative to flowMode: FLOWMODE_N gives 0 and FLOWMODE_Z
		// gives 1. setFlowMode repeats this mapping.
		mRenderer.setStep4((flowMode == FLOWMODE_N) ? 0 : 1);
		if (Build.VERBOSE)
		{
			Log.d (LOG_TAG, "mModePortrait=" + mModePortrait + " mModeLandscape=" + mModeLandscape);
			Log.d (LOG_TAG, "mZoomPortraitNormal= " + mZoomPortraitNormal + " mZoomPortrait4step= " + mZoomPortrait4step+
				"\n mZoomLandscapeNormal= " + mZoomLandscapeNormal + " mZoomLandscape2step= " + mZoomLandscape2step +" mZoomLandscape3step= " + mZoomLandscape3step);
		}

		// スワイプ／フリック用インスタンス
		mPageGesture = new PageGesture(context, this);

		// 遅延描画書き込み用
		mBookmarkHandler = new Handler();

		// imgCache数
		int cacheSize = Integer.parseInt(SettingsViewer.get(context).getString("page_cache_prefs", "4"));
		// The cache size is a string setting, and anything below 3 is raised to 3 (a value of 2
		// gives three slots). This is the same floor decBookImage keeps when shrinking the ring.
		if (cacheSize < 3)
			cacheSize = 3;
		mBookImages = new BookImage[cacheSize];

		// Runs before any surface exists, so mOrientation is still NONE and the non-spread branch
		// applies: with 4 slots prevMax is 1, nextMax 2 and min 1, and both preload flags stay
		// false.
		calcReadPageParam();
		
		// 使用イメージ分初期化
		for (int i = 0 ; i < mBookImages.length ; i++)
		{
			mBookImages[i] = new BookImage(mReader, this, mRenderer);
			// Ids 1111, 2222, 3333 and so on identify slots in requestReadPage and decBookImage;
			// ids survive relinking, array positions do not.
			mBookImages[i].id = (i * 1111) + 1111;
		} 
		
		// タッチイベントをフォーカス有りにします
		this.setFocusable(true);

		//描画
		setRenderer(this);
	}


	/**
	 * パラメータリセット
	 */
	private void resetParam()
	{
		// Cancels and drops queued reads, clears the scroll flag and unpauses the reader; called
		// on start, pause and surface change.
		if(Build.VERBOSE)
			Log.d(LOG_TAG, "resetParam()");
		
		mOnScroll = false;
		synchronized(mReadQueue){
			for(ReadItem item : mReadQueue){
				item.cancel();
			}
			mReadQueue.clear();
		}
		mPauseReadPage = false;
	}

	/**
	 * 読み込みの開始
	 * @param eBook 書籍
	 * @param page 現在のページ
	 * @param downloadUri ダウンロードURI (ログ出力のみ)
	 * @param isEbiPre EbiPreの場合true (表示モードを初期化する)
	 */
	public void startReading(EBook eBook, int page, String downloadUri, boolean isEbiPre)
		throws BookreadException
	{
		// Order matters. The queue is cleared and the renderer shown an empty book before the new
		// book's fields are set. The slots get the book before the ring is linked, and decorations
		// are added only after the first page is set and queued.
		if(Build.VERBOSE)
			Log.d(LOG_TAG, "startReading(" + eBook + ", " + page + ", " + downloadUri + ", " + isEbiPre + ")");
		if(Build.VERBOSE)
			Log.d(LOG_TAG, "startReading ebook="+eBook.tcBookName+",mPath="+eBook.mPath);
	
		// リセット
		resetParam();
		
		// The renderer sees no pages and page -1 while the book is being swapped.
		currentPage = -1;
		totalPages = 0;
		mRenderer.setTotalPage(totalPages);
		mRenderer.setCurrentPage(currentPage);
		
		// Started once and reused; endReading clears the field so the next call starts a fresh
		// thread.
		if (mReadingThread == null)
		{
			mReadingThread = new ReadPageThread("pageReader");
			mReadingThread.start();
		}

		//パラメータ保持
		this.eBook = eBook;
		isPreinstall = eBook.mPath.contains("/assets/preinstall/");
		totalPages = this.eBook.totalPage;

		// A stitch code starting with 'L' marks a left-bound book; a null code counts as
		// right-bound.
		isLeftStich = (this.eBook.tcStich != null) && (this.eBook.tcStich.charAt(0)=='L');
		// Addendum pages count only when the addendum block flag is 2; otherwise indices stop at
		// totalPages-1.
		if (this.eBook.getBlockValidFlag(EBook.BLOCKVALID_ADDENDUM) == 2)
			addPages = this.eBook.getAddImgCount();
		else
			addPages = 0;

		// Renderer binding is -1 for left-bound and 1 for right-bound.
		mRenderer.setBinding(isLeftStich ? -1 : 1);

		// 使用イメージ分初期化 (the forced setDisplayMode below already reads pages)
		for (BookImage bookImage : mBookImages)
		{
			bookImage.setBook(this.eBook, totalPages, addPages, isEbiPre, isLeftStich);
		}
		
		// 縦・横のどちらにも対応できるように初期値を決めます
		if (isEbiPre)
		{
			// EbiPre books start both orientations in the normal mode.
			mModeLandscape = DISPLAY_NORMAL;
			mModePortrait = DISPLAY_NORMAL;
			setDisplayMode(mOrientation, DISPLAY_NORMAL, true);
		}

		// Links the ring and, on first use, makes slot 0 current.
		setupBookImage();
		// Normalises the requested page for the current mode and picks its slot before queuing
		// reads around it.
		setCurrentPage(page);
		readPageFull(mCurrentImage, currentPage);
		
		mRenderer.setTotalPage(totalPages);
		mRenderer.setCurrentPage(currentPage);


		// Redraws the autograph only if the finished download belongs to the book still open. Ids
		// compare case-insensitively, and errors inside the callback are swallowed.
		EBIAutographed.startDownload(mReader, this.eBook.tcBookID, new EBIAutographed.AutographedDownloadListener()
		{
			@Override
			public void onFinished(String bookID)
			{
				try
				{
					if (bookID.equalsIgnoreCase(BookImageView.this.eBook.tcBookID) == true)
					{
						updateAutographed();
					}
				}
				catch (Exception e)
				{
					if (Build.VERBOSE)
						e.printStackTrace();
				}
			}
		});		
		
		// The finish stamp and identification text sit on the last regular page, page 119 of a
		// 120-page book.
		mFinishStampPage = totalPages-1;
		if(Build.VERBOSE) Log.d(LOG_TAG,"Finish Stamp: "+mFinishStampPage);
		// Files ending in .ebipre take the user id from the activity's EbiPre data; other books
		// take it from the book itself.
		if (mReader.getFileName() != null && mReader.getFileName().endsWith(".ebipre"))
		{
			mUserId = mReader.mEbiPre.getUserIdString();
			if(Build.VERBOSE) Log.d(LOG_TAG,"lastPage: EBIPRE "+mUserId);
		}
		else
		{
			mUserId = this.eBook.getUserIdString();
			if(Build.VERBOSE) Log.d(LOG_TAG,"lastPage: "+mUserId);		
		}
		updateIdentification();
		updateBookmark();
		updateFinishStamp();
		updateBookTag();
	}

	/**
	 * 終了時処理
	 */
	public void endReading() 
	{
		// Order: drop pending bookmark retries, stop the reader thread, cancel queued reads, stop
		// camera animations and the guide timer, then reset every slot and release the book.
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "endReading");

		if(mBookmarkHandler != null)
			mBookmarkHandler.removeCallbacksAndMessages(null);
		
		if (mReadingThread != null)	{
			// The field is cleared before interrupting, so ReadPageThread's loop condition fails
			// once the interrupt wakes it.
			Thread t = mReadingThread;
			mReadingThread = null;

			t.interrupt();
		}
		
		synchronized(mReadQueue)
		{
			for(ReadItem item : mReadQueue)
				item.cancel();
			mReadQueue.clear();
		}

		mRenderer.cancelCameraMove();
		mRenderer.cancelCameraScale();
		mReader.timerHandler.removeCallbacks(close2ndPageTimer);
		
		for (BookImage bookImage : mBookImages)
			bookImage.reset();
		eBook = null;
	}

	
	/**
	 * 中断時処理
	 */
	@Override
	public void onPause()
	{
		// Saves the mode and zoom per orientation, plus the guide, orientation and flow settings,
		// under the keys initialize reads.
		super.onPause();
		resetParam();

		//現在の表示形態及び倍率を記憶
		SettingsBase.Editor edit = SettingsViewer.edit(getContext());
		edit.putInt("portrait_current_zoom", mModePortrait);
		edit.putInt("landscape_current_zoom", mModeLandscape);
		edit.putFloat("portrait_rate_normal_gl", (float)mZoomPortraitNormal);
		edit.putFloat("portrait_rate_zoom4_gl", (float)mZoomPortrait4step);
		edit.putFloat("landscape_rate_normal_gl", (float)mZoomLandscapeNormal);
		edit.putFloat("landscape_rate_zoom2_gl", (float)mZoomLandscape2step);
		edit.putFloat("landscape_rate_zoom3_gl", (float)mZoomLandscape3step);
		edit.putBoolean("hide_2ndpage_message", mHide2ndPageMessage);
		edit.putInt("normal_orientation", normalOrientation);
		edit.putInt("zoom4_flowmode", flowMode);
		edit.apply();
	}

	/*
	 * ページ読み込みエラー処理
	 */
	private void abort(final Exception e)
	{
		// Reports a page error on the UI thread without touching the reader thread; used when a
		// page cannot be read or a mode switch fails.
		if(mReader != null)
			mReader.runOnUiThread(new Runnable()
		{
				@Override
				public void run()
				{
					mReader.pageError(e);
					
				}
			});
	}
	/**
	 * Variant for read errors: stops the reader thread first, then reports on the UI thread with
	 * the memory-error flag.
	 */
	private void abort(final Exception e, final boolean memErr)
	{
		if (mReadingThread != null)
		{
			Thread t = mReadingThread;
			mReadingThread = null;
			t.interrupt();
		}
		if(mReader != null)
			mReader.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mReader.pageError(e, memErr);

			}
		});
	}

	public int getNormalOrientation()
	{
		return normalOrientation;
	}

	/**
	 * Stores the value and forwards it to the renderer unchanged, whereas initialize maps it to 0
	 * or 1 first.
	 */
	public void setNormalOrientation(int orientation)
	{
		normalOrientation = orientation;
		mRenderer.setNormalOrientation(normalOrientation);
	}

	public int getFlowMode()
	{
		return flowMode;
	}

	/**
	 * Also updates the renderer's 4-step flag, with the same inverted mapping as initialize.
	 */
	public void setFlowMode(int flow)
	{
		flowMode = flow;
		mRenderer.setStep4((flowMode == FLOWMODE_N) ? 0 : 1);
	}

	/**
	 * Splits the ring between pages before and after the current one. In spread mode with 8 slots,
	 * prevMax = 1+1 = 2, nextMax = 1+2+2 = 5 and min 2; with 4 slots, prevMax is 0 and nextMax 3.
	 * In other modes 4 slots give prevMax (3>>1) = 1, nextMax (4>>1) = 2 and min 1.
	 */
	private void calcReadPageParam()
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "calcReadPageParam()");

		int mBookImagesLen = mBookImages.length;
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "mBookImages.length[" + mBookImagesLen + "]");
		if (mOrientation == ORIENTATION_LANDSCAPE && mModeLandscape == DISPLAY_NORMAL)
		{
			// 見開き時（landscape）
			int prev = Math.max(((mBookImagesLen - 1) >> 2), 0);	// 1/4
			int prevAdd = Math.max(((mBookImagesLen - 2) >> 2), 0);	// 1/4
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "prev base[" + prev + "] add[" + prevAdd + "]");
			requestReadPagePrevMax = prev +  prevAdd;

			// One slot is kept for the second page of the current spread when there are at least
			// two slots.
			int current = ((mBookImagesLen >= 2) ? 1 : 0);

			int next = Math.max(((mBookImagesLen + 1) >> 2), 0);	// 1/4
			int nextAdd = Math.max(((mBookImagesLen + 0) >> 2), 0);	// 1/4
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "next current[" + current + "] base[" + next + "] add[" + nextAdd + "]");
			requestReadPageNextMax = current + next +  nextAdd;

			requestReadPageMin = 2;
		}
		else
		{
			requestReadPagePrevMax = (mBookImagesLen - 1) >> 1;	// 1/2
			requestReadPageNextMax = (mBookImagesLen + 0) >> 1;	// 1/2
			requestReadPageMin = 1;
		}
		
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "prevMax[" + requestReadPagePrevMax + "] nextMax[" + requestReadPageNextMax + "] Min[" + requestReadPageMin + "]");
			
		// Preloading before animations is enabled only in the two normal modes, and each flag
		// compares the opposite range with the minimum. 4 slots in portrait normal enable both (2
		// ≥ 1, 1 ≥ 1); in spread mode isPreloadPrev is true (3 ≥ 2) and isPreloadNext false (0 <
		// 2).
		if (((mOrientation == ORIENTATION_PORTRAIT) && (mModePortrait == DISPLAY_NORMAL)) ||
			((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL)))
		{
			isPreloadPrev = (requestReadPageNextMax >= requestReadPageMin);
			isPreloadNext = (requestReadPagePrevMax >= requestReadPageMin);
		}
		else
		{
			isPreloadPrev = false;
			isPreloadNext = false;
		}
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "preload prev[" + isPreloadPrev + "] next[" + isPreloadNext + "] Min[" + requestReadPageMin + "]");
	}
		
	/**
	 * Ignores calls without an open book, calls for pages the book reports no image size for, and
	 * negative pages.
	 */
	public void jumpToPage(int page)
	{
		if (eBook == null)
			return;
		if (eBook.getImageSize(page) == null)
			return;

		if(page >= 0)
		{
			// Remembers the regular page left behind when jumping into the addendum.
			if (addPages > 0 && page >= totalPages && currentPage < totalPages)
				navBackPage = currentPage;

			setCurrentPage(page);
			readPageFull(mCurrentImage, currentPage);
			
			mRenderer.setCurrentPage(currentPage);
		}
	}
	
	/**
	 * 表示ページの設定
	 */
	private void setCurrentPage(int page)
	{
		// Negative pages are ignored. The page is normalised, then the ring is walked once from
		// the slot after the current one. The first slot requesting the page is taken, or the
		// neighbour of a slot requesting page-1 or page+1. With slots requesting 4, 5, 6, 7, slot
		// 4 current and page 6, slot 5 matches page-1, so slot 6 becomes current. With no match
		// the current slot is kept.
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "setCurrentPage(" + page + ")");
		
		if (page < 0)
			return;

		page = getDispPage(page);
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "current[" + currentPage + "] -> [" + page + "]");
		currentPage = page;
		
		// 現在のイメージ以外から表示ページに対応するイメージを探す
		BookImage tempImage = mCurrentImage;
		while (true)
		{
			tempImage = tempImage.next;
			if (tempImage == mCurrentImage)
				break;
			int tempReqPage = tempImage.getRequestPage();
			if (tempReqPage == page)
			{
				mCurrentImage = tempImage;
				break;
			}
			if (tempReqPage == (page - 1))
			{
				mCurrentImage = tempImage.next;
				break;
			}
			if (tempReqPage == (page + 1))
			{
				mCurrentImage = tempImage.prev;
				break;
			}
		}

		// Shows or closes the second-page guide and refreshes the activity display for the new
		// page.
		checkFirstTime2ndPage();
		updateDisplay();
	}

	/**
	 * Posts to the activity's UI thread, so callers on other threads, such as the GL callbacks,
	 * can use it.
	 */
	private void updateDisplay() {
		if(mReader != null)
			mReader.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					mReader.updateDisplay();
				}
			});
	}

	/**
	 * 現在のページを返す
	 */
	public int getCurrentPage()
	{
		return currentPage;
	}
		

	/**
	 * Skips pages outside 0..totalPages+addPages-1 (0..103 for 100 plus 4), slots already asking
	 * for the page, and calls made while no reader thread exists. Any pending item for the same
	 * slot is replaced, so each slot has at most one queued read; then the reader thread is woken.
	 */
	private void requestReadPage(BookImage image, int readPage, boolean useLoadingQueue)
		throws BookreadException
	{
		if (Build.VERBOSE_READER)
			Log.d(LOG_TAG, "requestReadPage: " + readPage + " " + image.id);
		if (readPage < 0 || readPage > ((totalPages + addPages) - 1))
			return;
		if (image.getRequestPage() == readPage)
			return;
		if (mReadingThread == null)
			return;

		if (Build.VERBOSE)
			Log.d(LOG_TAG, "request !");

		synchronized(mReadQueue)
		{
			if (!mReadQueue.isEmpty())
			{
				for (ReadItem item : mReadQueue)
				{
					if (item.bookImage.id == image.id)
					{
						// Breaks right after removing, so the iteration does not continue over the
						// modified list.
						mReadQueue.remove(item);
						break;
					}
				}
			}
			
			ReadItem item = new ReadItem(image, readPage, useLoadingQueue);
			mReadQueue.add(item);
			showReadProgress(true);
			
			mReadQueue.notifyAll();
		}
	}
	
	/**
	 * Computes a target queue length of the current size minus waitSize, then polls every 50 ms
	 * until the queue is empty or at or below that length; size 5 with waitSize 3 waits until at
	 * most 2 remain. An interrupt is printed and polling continues.
	 */
	private void waitForRequestReadPage(int waitSize)
	{
		int size;
		synchronized(mReadQueue)
		{
			size = mReadQueue.size() - waitSize;
		}
		do {
			boolean waitFlag = false;
			synchronized(mReadQueue)
			{
				if (!mReadQueue.isEmpty() && (mReadQueue.size() > size))
					waitFlag = true;
			}
			if (waitFlag)
			{
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "get size wait loop.");
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}while(true);
	}
	
	private void showReadProgress(boolean show)
	{
		if (mReader != null)
			mReader.showReadProgress(show);
	}

	@Override
	public void onReadPageEnd(BookImage image, int page, boolean inQueue)
	{
		// Wakes anything waiting on the queue monitor, refreshes the display only when inQueue is
		// set, and hides the progress indicator either way.
		if (Build.VERBOSE_READER)
			Log.d(LOG_TAG, "onReadPageEnd: id=" + image.id + " page=" + page);

		// ページ読み込みの終了を通知
		synchronized(mReadQueue)
		{
			mReadQueue.notifyAll();
		}
		
		if (inQueue)
		{
			updateDisplay();
		}
		
		showReadProgress(false);
	}

	@Override
	public void onReadPageError(BookImage image, int page, boolean inQueue)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "onReadPageError()");
		
		// A failed read cancels all pending reads and wakes the thread; abort then stops the
		// reader thread and reports with inQueue as the memory-error flag.
		synchronized(mReadQueue)
		{
			if (!mReadQueue.isEmpty())
			{
				for (ReadItem item : mReadQueue)
					item.cancel();
				mReadQueue.clear();
			}
			mReadQueue.notifyAll();
		}

		if (eBook != null)
			abort(new BookreadException(page, eBook.tcBookID), inQueue);	
	}

	@Override
	public void onReadPageImpossible(BookImage image, int page)
	{
		// Same queue cleanup as a read error, but the single-argument abort leaves the reader
		// thread running.
		synchronized(mReadQueue)
		{
			if (!mReadQueue.isEmpty())
			{
				for (ReadItem item : mReadQueue)
					item.cancel();
				mReadQueue.clear();
			}
			mReadQueue.notifyAll();
		}

		if (eBook != null)
			abort(new PageReadException(page, eBook.tcBookID));
	}

	/**
	 * 指定モードに基づいて、描画領域設定
	 */
	private void setDisplayMode(int neworientation, int modeLandscape, boolean force) throws BookreadException
	{
		// Returns early unless forced or the orientation or mode changed. Otherwise it relinks the
		// ring, recomputes prefetch, clears the renderer's pages, renormalises currentPage for the
		// new layout, rereads around it and redoes the tags. It then sets the layout code: 0 for
		// portrait normal, 1 for landscape normal, and 2, 3 or 4 for the step modes.
		boolean editFlag = false;

		// 全てのページ描画キャッシュのクリア用
		if (force || (mOrientation != neworientation))
		{
			mOrientation = neworientation;
			editFlag = true;
		}
		
		// Read after mOrientation changed, so this is the new orientation's mode; DISPLAY_CURRENT
		// keeps it.
		int tempMode = getCurrentZoomMode();
		if (modeLandscape != DISPLAY_CURRENT)
		{
			if (force || (tempMode != modeLandscape))
			{
				setCurrentZoomMode(modeLandscape);
				tempMode = modeLandscape;
				editFlag = true;
			}
		}
		
		if (!editFlag)
			return;
		
		setupBookImage();
		calcReadPageParam();
		mRenderer.removePageAll();
		// Needed because spread mode aligns pages differently; page 6 becomes 5 when entering
		// landscape normal.
		setCurrentPage(currentPage);
		readPageFull(mCurrentImage, currentPage);
		
		// タグ編集
		updateBookTag();
		
		float zoomRate = (float)getCurrentZoomRate();
		switch (tempMode)
		{
		case DISPLAY_NORMAL:
			// Normal
			mRenderer.setLayout(((neworientation == ORIENTATION_PORTRAIT) ? 0 : 1), currentPage, zoomRate);
			break;
		case DISPLAY_2STEP:
			// Zoom 2Step
			mRenderer.setLayout(2, currentPage, zoomRate);
			break;
		case DISPLAY_3STEP:
			// Zoom 3Step
			mRenderer.setLayout(3, currentPage, zoomRate);
			break;
		case DISPLAY_4STEP:
			// Zoom 4Step
			mRenderer.setLayout(4, currentPage, zoomRate);
			break;
		}
	}
	
	/**
	 * Links the slots into a circular list in array order; with 3 slots, slot 0's prev is slot 2
	 * and slot 2's next is slot 0. An existing current slot is kept, and slot 0 is used only when
	 * none is set.
	 */
	private void setupBookImage()
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "setupBookImage: " + mOrientation + " " + mModePortrait + " " + mModeLandscape);
			
		for (int i = 0 ; i < mBookImages.length ; i++)
		{
			if (i == 0)
				mBookImages[i].prev = mBookImages[mBookImages.length - 1];
			else
				mBookImages[i].prev = mBookImages[i - 1];
			
			if (i == (mBookImages.length - 1))
				mBookImages[i].next = mBookImages[0];
			else
				mBookImages[i].next = mBookImages[i + 1];
		}
		
		if (mCurrentImage == null)
			mCurrentImage = mBookImages[0];
	}

	/**
	 * キャッシュサイズを減らす。true:キャッシュ減少、false:減少なし(限界数)
	 */
	private boolean decBookImage()
	{
		// Called from ReadPageThread after an out-of-memory error. It refuses at 3 slots or fewer;
		// otherwise it drops the slot half the ring away from the current one, so 6 slots with the
		// current at index 4 drop index (4+3)-6 = 1. The ring is relinked, prefetch recomputed and
		// the new size saved, so later sessions start with it.
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "decBookImage");
	
		if (mBookImages.length <= 3)
			return false;
		
		int extrapos = 0;
		
		for (BookImage ext : mBookImages)
		{
			if (ext.id == mCurrentImage.id)
				break;
			extrapos++;
		}
		
		//currentImageの反対側にあるページを削除
		extrapos += (mBookImages.length / 2);
		if (extrapos >= mBookImages.length)
			extrapos -= mBookImages.length;
		
		// The dropped slot's page is cleared before the slot leaves the array.
		mBookImages[extrapos].clearPage();

		BookImage[] newarray = new BookImage[mBookImages.length - 1];
		int j = 0;
		for (int i = 0 ; i < mBookImages.length ; i++)
		{
			if (i != extrapos)
			{
				newarray[j] = mBookImages[i];
				j += 1;
			}
		}
		
		mBookImages = newarray;
		
		//リンク再度設定
		for (int i = 0 ; i < mBookImages.length ; i++)
		{
			if (i == 0)
				mBookImages[i].prev = mBookImages[mBookImages.length - 1];
			else
				mBookImages[i].prev = mBookImages[i - 1];
			
			if (i == (mBookImages.length - 1))
				mBookImages[i].next = mBookImages[0];
			else
				mBookImages[i].next = mBookImages[i + 1];
		}

		calcReadPageParam();
		
		
		int cacheSize = mBookImages.length;
		if (cacheSize < 3)
			cacheSize = 3;
		
		// 設定値更新
		SettingsBase.Editor edit = SettingsViewer.edit(mReader);
		edit.putString("page_cache_prefs", String.valueOf(cacheSize));
		edit.apply();
		
		return true;
	}

	/**
	 * 初回のみの２ページ目メッセージ表示
	 */
	private void checkFirstTime2ndPage()
	{
		// Shows the guide only on page 1, and only while it is not hidden and the book is not
		// preinstalled. The decoded source is recycled once the GL copy exists, and a timer closes
		// the guide after 5 seconds; any other page closes it at once.
		if(mHide2ndPageMessage || isPreinstall){
			return;
		}

		if(currentPage == 1){
            Bitmap bitmapNextPage = BitmapFactory.decodeResource(mReader.getApplicationContext().getResources(), R.drawable.img_nextpage);
            int width = bitmapNextPage.getWidth();
            int height = bitmapNextPage.getHeight();
            Bitmap bitmapNextPageGL = BookImageRenderer.createBitmapForGL(bitmapNextPage);
            mRenderer.addFirstGuideImage(1, width, height, bitmapNextPageGL);
            bitmapNextPage.recycle();

			//非表示にするポーリング追加
    		mReader.timerHandler.postDelayed(close2ndPageTimer, GUIDE_F2ND_DISPLAY_TIME);
		} else {
			closeFirstTime2ndPage();
		}
	}
	
    /**
     * 2ページ目表示用タイマー処理
     */
	private Runnable close2ndPageTimer = new Runnable() 
	{
        // Runs on the activity's timer handler; endReading and closeFirstTime2ndPage remove it.
        @Override
        public void run() 
        {
        	//非表示
    		closeFirstTime2ndPage();
        }
    };
    
    /**
     * 2ページ目メッセージ非表示
     */
    private void closeFirstTime2ndPage()
    {        	
    	// No-op when the renderer shows no guide. Otherwise it cancels the timer and sets the
    	// hidden flag, so leaving page 1 or the timeout hides the guide for good once settings are
    	// saved.
    	if(!mRenderer.isFirstGuideImage()) {
    		return;
    	}
		// ２ページ目メッセージ非表示
		mReader.timerHandler.removeCallbacks(close2ndPageTimer);

		mHide2ndPageMessage = true;	// 2ページ目メッセージ表示されている場合の非表示処理

		mRenderer.removeFirstGuideImage();
    }

    /**
     * 識別文字
     */
    private void updateIdentification()
    {
    	// Built at most once. It needs the surface size, so before onSurfaceChanged the size is 0
    	// and it returns, to be retried there. Text height is 2% of the shorter side: 21 px on a
    	// 1080x1920 surface.
    	if(Build.VERBOSE)
			Log.d(LOG_TAG, "updateIdentification()");
    	if(mUserIdBitmap != null)
    		return;
    	
    	int size = (int)(Math.min(screenWidth, screenHeight)*0.02f);
    	if(Build.VERBOSE)
			Log.d(LOG_TAG, "size["+size+"]");
    	
    	if(size<=0)
    		return;
    	
    	if (mUserId != null && mUserId.length() > 0)
    	{
    		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    		p.setColor(0x805c421f);
    		p.setTextSize(size);
    		p.setTypeface(Typeface.MONOSPACE);
    		// The one extra pixel of width matches the x offset of 1 used in drawText. The height
    		// spans ascent to descent, and the baseline sits at -ascent so the glyphs fit inside
    		// the bitmap.
    		int w = (int)p.measureText(mUserId)+1;
    		int h = (int)(p.descent()-p.ascent());
    		if(Build.VERBOSE)
    			Log.d(LOG_TAG, "a/d["+p.ascent()+", "+p.descent()+"] w/h["+w+", "+h+"]");
    		
    		// 識別文字Bitmap
    		mUserIdBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		Canvas c = new Canvas(mUserIdBitmap);
    		
    		c.drawText(mUserId, 1, -p.ascent(), p);
    		
    		mRenderer.addIdentificationImage(mFinishStampPage, w, h, BookImageRenderer.createBitmapForGL(mUserIdBitmap));
    	}
    }
    
    /**
     * しおり設定
     */
    public void updateBookmark()
    {
    	// A bookmark page above 0 adds or updates the image; anything else removes it. The
    	// resource id comes from settings and is decoded only when it differs from the last one
    	// converted. A failed decode retries after 500 ms on mBookmarkHandler, whose callbacks
    	// endReading removes.
    	if(Build.VERBOSE)
			Log.d(LOG_TAG, "updateBookmark()");
    	
    	if(Build.VERBOSE)
			Log.d(LOG_TAG, "page["+mReader.mBookmarkPage+"]");

    	if (mReader.mBookmarkPage > 0)
    	{
            int rid = SettingsViewer.get(getContext()).getInt("bookmark_rsrc", R.drawable.bookmark_11);

            if(Build.VERBOSE)
    			Log.d(LOG_TAG, "rid["+rid+"]" + " already[" + mBookmarkId+"]");

            // すでに書き込まれている場合は何もしない
            if (rid != mBookmarkId)
            {
                Bitmap bitmapBookmark = BitmapFactory.decodeResource(mReader.getApplicationContext().getResources(), rid);

                if(Build.VERBOSE)
        			Log.d(LOG_TAG, "bmp["+bitmapBookmark+"]");

                if(bitmapBookmark == null)
                {
                	// デコードできなかった場合は少し待って再試行する
                	mBookmarkHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateBookmark();
						}
					}, 500);
                	
                	return;
                }
                // The id is stored only after a successful decode, so a retry decodes again.
                mBookmarkId = rid;

                mBookmarkBitmap = BookImageRenderer.createBitmapForGL(bitmapBookmark);
                mBookmarkBitmapW = bitmapBookmark.getWidth();
                mBookmarkBitmapH = bitmapBookmark.getHeight();
                bitmapBookmark.recycle();
                
    			mRenderer.removeBookmarkImage();
    		}
    		// Side code from page parity and binding: right-bound odd pages and left-bound even
    		// pages get 2, the rest get 1. On a right-bound book page 7 gives 2 and page 6 gives
    		// 1.
    		int bindingType = (((mReader.mBookmarkPage & 0x0001) != 0) ? 1 : 0);	// ページがOddか
    		if ((isLeftStich && (bindingType == 0))
    		 || (!isLeftStich && (bindingType != 0)))
    		{
    			// 左綴じでページがEven か、右綴じでページがOddの場合
    			bindingType = 2;
    		}
    		else
    			bindingType = 1;
    		mRenderer.addBookmarkImage( mReader.mBookmarkPage, mBookmarkBitmapW, mBookmarkBitmapH, bindingType, mBookmarkBitmap);
    	}
    	else
    	{
    		//しおりを消す
			mRenderer.removeBookmarkImage();
    	}
    }
	
    /**
     * 読了の表示
     */
    public void updateFinishStamp()
    {
    	// When the book is finished, copies the stamp into a new ARGB bitmap and writes the
    	// completion date centred at 34% of its height, in text one tenth of its height; the
    	// values "true" and "0" are not drawn. A 300x200 stamp with a 100 px wide date draws it at
    	// x 100, y 68.
    	if(Build.VERBOSE)
			Log.d(LOG_TAG, "updateFinishStamp()");
    	if( mReader.isReadFinished() )
    	{
            Bitmap b = BitmapFactory.decodeResource(mReader.getApplicationContext().getResources(), R.drawable.finish);
            
            int w = b.getWidth();
            int h = b.getHeight();
            
	        Bitmap newbmp = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);

	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setTextSize(h/10);
	        paint.setColor(0xff000000);
	        float paintw = paint.measureText(mReader.mCompleteDate);
	        float x = ((w - paintw) * 0.5f);
	        float y = h * 0.34f;

	        Canvas canvas1 = new Canvas(newbmp);
	        canvas1.drawBitmap(b, 0,0, new Paint());
	        if (!"true".equalsIgnoreCase(mReader.mCompleteDate) && !"0".equals(mReader.mCompleteDate))
	        {
	        	// 日付の入力があるときのみ
				canvas1.drawText(mReader.mCompleteDate, x , y , paint);
	        }

			Bitmap bitmaps = BookImageRenderer.createBitmapForGL(newbmp);
			b.recycle();
			
			mRenderer.addFinishStampImage(mFinishStampPage, w, h, bitmaps);

		}else{
			mRenderer.removeFinishStampImage();
		}
    	
    }
    
    /**
     * ブックマーク（付箋・タグ）情報更新
     */
    public void updateBookTag()
    {
        // Existing tag images are first removed using the current list, then each tag gets its
        // colour resource, plain or memo. In landscape, tags on left-bound odd indices or
        // right-bound even indices use the flipped bitmap (draw 1); all other tags, including
        // every tag in portrait, use draw 2. A tag already at that index and side has its bitmap
        // replaced instead of added, and flushBookTagImage ends the batch.
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "updateBookTag()");

        if (mReader.tagInfos == null)
            return;

        mRenderer.removeBookTagImage(mReader.tagInfos);

        if (mReader.tagInfos != null)
        {
            boolean landscape = (mOrientation == ORIENTATION_LANDSCAPE);
            for (int i = 0; i < mReader.tagInfos.length; i++)
            {
                final BookTagInfo info = mReader.tagInfos[i];
                int index = info.getOriginalIndex();

                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "page[" + index + "]");

                // Landscapeの 1page目から奇数ページは右綴じ、偶数ページは左綴じ
                // Landscapeの 2page目から偶数ページは右綴じ、奇数ページは左綴じ
                int draw = 2;

                if (landscape
                        && ((isLeftStich && (((index & 0x0001) != 0)))
                        || (!isLeftStich && (((index & 0x0001) == 0))))
                        )
                {
                    draw = 1;
                }

                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "draw[" + draw + "]");

                int[] res_list = (info.getComment().length() > 0) ? BOOK_TAG_MEMO_RES : BOOK_TAG_NORMAL_RES;
                int resid = res_list[info.getColor()];

                Bitmap b = BitmapFactory.decodeResource(mReader.getApplicationContext().getResources(), resid);

                int w = b.getWidth();
                int h = b.getHeight();

                Bitmap tagBitmapGL;
                if (draw == 1)
                    tagBitmapGL = BookImageRenderer.createFlipBitmapForGL(b);
                else
                    tagBitmapGL = BookImageRenderer.createBitmapForGL(b);
                b.recycle();

                if (mRenderer.isEditBookTagImage(index, draw))
                {
                    mRenderer.editBookTagImage(index, draw, tagBitmapGL);
                }
                else
                {
                    mRenderer.addBookTagImage(index, w, h, draw, tagBitmapGL);
                }
            }
            mRenderer.flushBookTagImage();
        }
    }
    
    /**
     * 直筆情報更新
     */
    private void updateAutographed()
    {	
    	// Does nothing without a book, or when the autograph lookup returns a negative page or no
    	// bitmap. Otherwise it waits in 50 ms steps until the book reports that page's image size,
    	// blocking the calling thread, then passes both sizes to the renderer.
    	if(Build.VERBOSE)
			Log.d(LOG_TAG, "updateBookTag()");

    	if (eBook == null)
		{
			return;
		}

		// DOWNLOAD失敗の場合あり
    	int page = EBIAutographed.getAutographedPage(eBook.tcBookID);
    	if (page >= 0)
		{
			Bitmap bmpOrg = EBIAutographed.getAutographedBitmap(eBook.tcBookID);
			if (bmpOrg == null)
			{
				return;
			}
			
			Bitmap bitmap = BookImageRenderer.createBitmapForGL(bmpOrg);
			int w = bmpOrg.getWidth();
			int h = bmpOrg.getHeight();
			int[] size = null;
			while (true)
			{
				size = eBook.getImageSize(page);
				if (size != null) break;
				
				// 元画像が取得できていない場合は取得するまで待つ
				try {
					Thread.sleep(50);
				} catch(Exception e) { }
			}
			
			mRenderer.addAutographedImage(page, w, h, size[0], size[1], bitmap);
		}
    }

	/**
	 * Maps a page to the one actually shown within its block: regular pages 0..totalPages-1, or
	 * addendum pages totalPages..totalPages+addPages-1. Spread mode moves to the page whose offset
	 * in the block is odd: 6 becomes 5, addendum page 102 of a 100-page book becomes 101, and page
	 * 0 becomes -1 and is clamped back to 0. Other modes skip hidden pages forward and, if that
	 * passes the block end, step back.
	 */
	private int getDispPage(int inPage)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "getDispPage(" + inPage + ")");
		if (this.eBook == null)
			return inPage;

		// カウント増加用
		int page = inPage;
		int extraPage = 0;	// にせページがどこからか
		int	addPage = totalPages;	// にせページの場合の桁幅

		// 追加ページの場合は範囲を追加ページ側にする
		if (addPages>0 && (inPage >= totalPages)) {
			extraPage = totalPages;
			addPage = totalPages + addPages;
		}

		if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
		{
			// 奇数ページに合わせる
			if (((page - extraPage) & 0x0001) == 0)
			{
				// ページが偶数
				page--;
			}
		}
		else
		{
			// With 10 pages and pages 8 and 9 hidden, page 8 runs to 10 if isHidePage(10) is
			// false, then steps back over 9 and 8 to 7.
			while (this.eBook.isHidePage(page))
				page ++;

			if (page >= addPage)
			{
				do {
					page -= 1;
				} while (this.eBook.isHidePage(page));
			}
		}

		// 範囲内に収める
		if (page < extraPage)
			page = extraPage;
		else if (page >= addPage)
			page = (addPage - 1);

		if (Build.VERBOSE) Log.d(LOG_TAG,"page["+page+"]");
		return page;
	}

	/**
	 * Moves childStep shown pages from inPage; 0 defers to the single-argument form. Spread mode
	 * adds the step, clamps to the block and aligns to an odd offset: 5 plus 2 is 7, while 9 plus
	 * 2 in a 10-page book clamps to 9 and stays, so callers see no move. Other modes step one
	 * visible page at a time, skipping hidden pages, then clamp.
	 */
	private int getDispPage(int inPage, int childStep)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "getDispPage(" + inPage + ", " + childStep + ")");
		if (this.eBook == null)
			return inPage;

		if (childStep == 0)
			return getDispPage(inPage);
		
		// カウント増加用
		int page = inPage;
		int extraPage = 0;	// にせページがどこからか
		int	addPage = totalPages;	// にせページの場合の桁幅

		// 追加ページの場合は範囲を追加ページ側にする
		if (addPages>0 && (inPage >= totalPages)) {
			extraPage = totalPages;
			addPage = totalPages + addPages;
		}

		if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
		{
			page += childStep;
			
			if (page < extraPage)
				page = extraPage;
			else if (page >= addPage)
				page = addPage - 1;
			
			// 奇数ページに合わせる
			if (((page - extraPage) & 0x0001) == 0)
				page--;
		}
		else if (childStep < 0)
		{
			//hide page skip関連
			while (childStep != 0)
			{
				do {
					page -= 1;
				} while  (this.eBook.isHidePage(page));
				childStep++;
			}
		}
		else
		{
			while (childStep != 0)
			{
				do {
					page += 1;
				} while  (this.eBook.isHidePage(page));
				childStep--;
			}
		}

		// 範囲内に収める
		if (page < extraPage)
			page = extraPage;
		else if (page >= addPage)
			page = (addPage - 1);

		if (Build.VERBOSE) Log.d(LOG_TAG,"page["+page+"]");
		return page;
	}

	/**
	 * Lists up to |ofsPages| pages next to inPage, nearest first; the list is empty without a book
	 * or for 0. Spread mode takes consecutive pages up to the block edge without checking hidden
	 * pages, so inPage 5 with -3 gives [4, 3, 2]. Other modes skip hidden pages and stop at the
	 * block edge or when a page repeats.
	 */
	private List<Integer> getDispPageList(int inPage, int ofsPages)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "getDispPageList(" + inPage + ", " + ofsPages + ")");
		List<Integer> result = new ArrayList<Integer>();	// 重複時対策
		if (this.eBook == null)
			return result;

		if (ofsPages == 0)
			return result;

		// カウント増加用
		int page = inPage;
		int extraPage = 0;	// にせページがどこからか
		int	addPage = totalPages;	// にせページの場合の桁幅

		// 追加ページの場合は範囲を追加ページ側にする
		if (addPages>0 && (inPage >= totalPages)) {
			extraPage = totalPages;
			addPage = totalPages + addPages;
		}

		if (Build.VERBOSE)
			Log.d(LOG_TAG, "min[" + extraPage + "] - max[" + addPage + "]");

		boolean reverse = false;
		if (ofsPages < 0)
		{
			reverse = true;
			ofsPages = -ofsPages;
		}

		if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
		{
			if (reverse)
			{
				for (int count = 0; count < ofsPages; count++)
				{
					if (page <= extraPage)
						break;
					page--;
					result.add(new Integer(page));
				}
			}
			else
			{
				for (int count = 0; count < ofsPages; count++)
				{
					if (page >= (addPage - 1))
						break;
					page++;
					result.add(new Integer(page));
				}
			}
			
			// Sorting, then reversing backward lists, puts the nearest page first in both
			// directions.
			Collections.sort(result);
			
			if (reverse)
				Collections.reverse(result);
			
			if (Build.VERBOSE) Log.d(LOG_TAG, "list" + result);
			return result;
		}

		//hide page skip関連
		while (ofsPages > 0)
		{
			if (reverse)
			{
				do {
					page--;
				} while (this.eBook.isHidePage(page));

				if (page < extraPage)
					break;
			}
			else
			{
				do {
					page++;
				} while (this.eBook.isHidePage(page));

				if (page >= addPage)
					break;
			}

			// A page already listed ends the walk.
			if (result.contains(new Integer(page)))
				break;
			
			result.add(new Integer(page));
			ofsPages--;
		}
		
		Collections.sort(result);
		
		if (reverse)
			Collections.reverse(result);
		
		if (Build.VERBOSE) Log.d(LOG_TAG,"list" + result);
		return result;
	}
	
	/**
	 * Registers each page with the renderer, with its original size and a side code. The code is 0
	 * outside spread mode; otherwise it is 1 or 2 by parity and binding as in updateBookmark, with
	 * addendum parity counted from totalPages. Waits in 50 ms steps until the book reports the
	 * size, blocking the caller.
	 */
	private void addPages(List<Integer> addPageList)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "addPages(" + addPageList + ")");
		boolean isLandscape = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL));
		for (int page : addPageList)
		{
			int bindingType = 0;	// 0:ページ縦、1/2:見開きの左右
			if (isLandscape)
			{
				int page2 = ((page & 0x0001) != 0) ? 1 : 0;	// Oddか
				if (page >= totalPages)
				{ 
					// 追加ページは追加ページ先頭からの奇偶で判定する
					page2 = (((page - totalPages) & 0x0001) != 0) ? 1 : 0;
				}

				if ((isLeftStich && (page2 == 0)) || (!isLeftStich && (page2 != 0)))
				{
					// 左綴じでページがEven か、右綴じでページがOddの場合
					bindingType = 2;
				}
				else
					bindingType = 1;
			}
			while (true)
			{
				int[] orgSize = eBook.getImageSize(page);
				if (orgSize != null)
				{
					mRenderer.addPageImage(page, orgSize[0], orgSize[1], bindingType);
					break;
				}
				// 元画像が取得できていない場合は取得するまで待つ
				try {
					Thread.sleep(50);
				} catch(Exception e) { }
			}
		}
	}
	
	/**
	 * Hands the renderer the first page outside the read window on each side. Spread mode uses
	 * headPage-1 and tailPage+1 but removes nothing before a block start or after a block end;
	 * tail 7 in an 8-page book gives next 8, which is reset to 7. Other modes use getDispPage, so
	 * hidden pages are skipped. Only a neighbour strictly outside the window is passed, and -1
	 * means no bound.
	 */
	private void removePages(int headPage, int tailPage)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "removePages(" + headPage + ", " + tailPage + ")");
		boolean isLandscape = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL));
		if (headPage >= 0)
		{
			int prevPage = headPage - 1;
			if (!isLandscape)
				prevPage = getDispPage(headPage, -1);	// 前ページ取得
			else if (headPage == 0 || headPage == totalPages)
				prevPage = headPage;
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "headPage[" + headPage + "] prevPage[" + prevPage + "]");
			if (prevPage < headPage)
			{
				mRenderer.removePagePrev(prevPage);
			}
		}
		if (tailPage >= 0)
		{
			int nextPage = tailPage + 1;
			if (!isLandscape)
				nextPage = getDispPage(tailPage, 1);	// 次ページ取得
			else if (nextPage == totalPages || nextPage == totalPages + addPages)
				nextPage = tailPage;
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "tailPage[" + tailPage + "] nextPage[" + nextPage + "]");
			if (nextPage > tailPage)
			{
				mRenderer.removePageNext(nextPage);
			}
		}
	}
	
	/**
	 * Pairs each listed page with a slot, stepping to the previous slot after each visible page;
	 * hidden pages are skipped without using a slot. A slot already holding the page just hands
	 * its bitmap to the renderer. Otherwise a read is queued and counted against size. Returns the
	 * number of reads queued.
	 */
	private int requestReadPagePrev(BookImage image, List<Integer> readPage, int size)
		throws BookreadException
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "requestReadPagePrev(" + image.getPage() + ", " + readPage + ")");
		if (eBook == null)
			return 0;
		int result = 0;
		
		for (int page : readPage)
		{
			if (image == null)
				break;
			if (size <= 0)
				break;
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "image.page[" + image.getPage() + "].request[" + image.getRequestPage() + "] page[" + page + "]");
			if (eBook.isHidePage(page))
				continue;

			if (page == image.getPage())
			{
				mRenderer.setPageImage(page, image.getImage());
			}
			else
			{
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "request ?");
				requestReadPage(image, page, false);
				size--;
				result++;
			}

			image = image.prev;
		}
		
		return result;
	}

	/**
	 * Same pairing as requestReadPagePrev, but stepping to the next slot.
	 */
	private int requestReadPageNext(BookImage image, List<Integer> readPage, int size)
		throws BookreadException
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "requestReadPageNext(" + image.getPage() + ", " + readPage + ")");
		if (eBook == null)
			return 0;
		int result = 0;
		
		for (int page : readPage)
		{
			if (image == null)
				break;
			if (size <= 0)
				break;
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "image.page[" + image.getPage() + "].request[" + image.getRequestPage() + "] page[" + page + "]");
			if (eBook.isHidePage(page))
				continue;

			if (page == image.getPage())
			{
				mRenderer.setPageImage(page, image.getImage());
			}
			else
			{
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "request ?");
				requestReadPage(image, page, false);
				size--;
				result++;
			}
			
			image = image.next;
		}

		return result;
	}

	/**
	 * A spread pair exists only in spread mode when currentPage+1 is still inside its block, so
	 * page 9 of 10 stands alone. The current page and its partner are read backward from
	 * image.next: the partner lands in the next slot, the current page in image, and earlier pages
	 * go into the slots before. Only the current and earlier pages are registered with the
	 * renderer, and pages beyond the window are removed.
	 */
	private int readPagePrev(BookImage image, int currentPage)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "readPagePrev(" + image + ", " + currentPage + ")");
		if (eBook == null)
			return 0;
		if (Build.VERBOSE) 
		{
			BookImage tempImage = image;
			do
			{
				Log.d(LOG_TAG, "image.page[" + tempImage.getPage() + "].request[" + tempImage.getRequestPage() + "]");
				tempImage = tempImage.next;
			}while(tempImage != image);
			synchronized(mReadQueue)
			{
				Log.d(LOG_TAG, "mReadQueue.size[" + mReadQueue.size() + "]");
			}
		}
			
		// Current = 実page
		boolean isPair = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL));
		if (currentPage < totalPages) {
			isPair &= (((currentPage + 1) < totalPages) ? true : false);
		} else {
			isPair &= (((currentPage + 1) < (totalPages + addPages)) ? true : false);
		}

		// The lists hold at least requestReadPageMin pages, so in spread mode with 4 slots a
		// prevMax of 0 still lists and registers 2 earlier pages. The reads themselves are capped
		// by requestReadPagePrevMax.
		int	preTempMax = Math.max(requestReadPagePrevMax, requestReadPageMin);
		int nextTempMax = (isPair) ? Math.max((requestReadPageNextMax - 1), requestReadPageMin) : Math.max(requestReadPageNextMax, requestReadPageMin);

		int readPage = getDispPage(currentPage);
		List<Integer> read = new ArrayList<Integer>();
		
		if (isPair)
			read.add(readPage + 1);
		read.add(readPage);
		List<Integer> readPagePrev = getDispPageList(readPage, -preTempMax);
		List<Integer> readPageNext = getDispPageList((isPair) ? (readPage + 1) : readPage, nextTempMax);
		
		addPages(read);
		addPages(readPagePrev);
		
		int result = 0;
		int prevResult = 0;
		try
		{	
			//現在から前方向へ読む
			if (isPair)
			{
				result = requestReadPagePrev(image.next, read, read.size());
			}
			else
			{
				result = requestReadPagePrev(image, read, read.size());
			}
			
			//このキャッシュより前のページを読み込み
			prevResult = requestReadPagePrev(image.prev, readPagePrev, requestReadPagePrevMax);
		}
		catch(BookreadException e)
		{
			if (Build.VERBOSE)
				e.printStackTrace();
		}
		removePages((readPagePrev.size() == 0) ? -1 : readPagePrev.get(readPagePrev.size() - 1), (readPageNext.size() == 0) ? -1 : readPageNext.get(readPageNext.size() - 1));
		
		if (isPreloadWait)
			waitForRequestReadPage(result);
		
		return result + prevResult;
	}
	
	/**
	 * Forward counterpart. The current page and its partner fill image and image.next, and later
	 * pages start two slots ahead when paired or one otherwise. Only the current and later pages
	 * are registered with the renderer.
	 */
	private int readPageNext(BookImage image, int currentPage)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "readPageNext(" + image + ", " + currentPage + ")");
		if (eBook == null)
			return 0;
		if (Build.VERBOSE) 
		{
			BookImage tempImage = image;
			do
			{
				Log.d(LOG_TAG, "image.page[" + tempImage.getPage() + "].request[" + tempImage.getRequestPage() + "]");
				tempImage = tempImage.next;
			}while(tempImage != image);
			synchronized(mReadQueue)
			{
				Log.d(LOG_TAG, "mReadQueue.size[" + mReadQueue.size() + "]");
			}
		}
		// Current = 実page
		boolean isPair = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL));
		if (currentPage < totalPages) {
			isPair &= (((currentPage + 1) < totalPages) ? true : false);
		} else {
			isPair &= (((currentPage + 1) < (totalPages + addPages)) ? true : false);
		}
		
		int	preTempMax = Math.max(requestReadPagePrevMax, requestReadPageMin);
		// Pairing costs one page of the forward budget: nextMax 3 lists max(2, 2) = 2 pages after
		// the partner.
		int nextTempMax = (isPair) ? Math.max((requestReadPageNextMax - 1), requestReadPageMin) : Math.max(requestReadPageNextMax, requestReadPageMin);

		int readPage = getDispPage(currentPage);
		List<Integer> read = new ArrayList<Integer>();
		read.add(readPage);
		if (isPair)
			read.add(readPage + 1);
		List<Integer> readPagePrev = getDispPageList(readPage, -preTempMax);
		List<Integer> readPageNext = getDispPageList((isPair) ? (readPage + 1) : readPage, nextTempMax);
		
		addPages(read);
		addPages(readPageNext);
		
		int result = 0;
		int nextResult = 0;
		try
		{
			//現在から後方向へ読む、最初はnextImageを基点とする
			result = requestReadPageNext(image, read, read.size());
			
			if (isPair)
				nextResult = requestReadPageNext(image.next.next, readPageNext, requestReadPageNextMax - 1);
			else
				nextResult = requestReadPageNext(image.next, readPageNext, requestReadPageNextMax);
		}
		catch(BookreadException e)
		{
			if (Build.VERBOSE)
				e.printStackTrace();
		}
		removePages((readPagePrev.size() == 0) ? -1 : readPagePrev.get(readPagePrev.size() - 1), (readPageNext.size() == 0) ? -1 : readPageNext.get(readPageNext.size() - 1));
		
		if (isPreloadWait)
			waitForRequestReadPage(result);
		
		return result + nextResult;
	}
	
	/**
	 * Reads both directions around the current page; used when the position changed without a
	 * directional move. All three lists are registered, and the returned count covers every queued
	 * read.
	 */
	private int readPageFull(BookImage image, int currentPage)
	{
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "readPageFull(" + image + ", " + currentPage + ")");
		if (eBook == null)
			return 0;
		if (Build.VERBOSE) 
		{
			BookImage tempImage = image;
			do
			{
				Log.d(LOG_TAG, "image.page[" + tempImage.getPage() + "].request[" + tempImage.getRequestPage() + "]");
				tempImage = tempImage.next;
			}while(tempImage != image);
			synchronized(mReadQueue)
			{
				Log.d(LOG_TAG, "mReadQueue.size[" + mReadQueue.size() + "]");
			}
		}
			
		// Current = 実page
		boolean isPair = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL));
		if (currentPage < totalPages) {
			isPair &= (((currentPage + 1) < totalPages) ? true : false);
		} else {
			isPair &= (((currentPage + 1) < (totalPages + addPages)) ? true : false);
		}


		int	preTempMax = Math.max(requestReadPagePrevMax, requestReadPageMin);
		int nextTempMax = (isPair) ? Math.max((requestReadPageNextMax - 1), requestReadPageMin) : Math.max(requestReadPageNextMax, requestReadPageMin);

		int readPage = getDispPage(currentPage);
		List<Integer> read = new ArrayList<Integer>();
		read.add(readPage);
		if (isPair)
			read.add(readPage + 1);
		List<Integer> readPagePrev = getDispPageList(readPage, -preTempMax);
		List<Integer> readPageNext = getDispPageList((isPair) ? (readPage + 1) : readPage, nextTempMax);
		
		addPages(read);
		addPages(readPagePrev);
		addPages(readPageNext);
		
		int result = 0;
		int nextResult = 0;
		int prevResult = 0;
		try
		{
			//現在から後方向へ読む、最初はnextImageを基点とする
			result = requestReadPageNext(image, read, read.size());
			
			if (isPair)
				nextResult = requestReadPageNext(image.next.next, readPageNext, requestReadPageNextMax - 1);
			else
				nextResult = requestReadPageNext(image.next, readPageNext, requestReadPageNextMax);
			
			//このキャッシュより前のページを読み込み
			prevResult = requestReadPagePrev(image.prev, readPagePrev, requestReadPagePrevMax);
		}
		catch(BookreadException e)
		{
			if (Build.VERBOSE)
				e.printStackTrace();
		}
		removePages((readPagePrev.size() == 0) ? -1 : readPagePrev.get(readPagePrev.size() - 1), (readPageNext.size() == 0) ? -1 : readPageNext.get(readPageNext.size() - 1));
		
		if (isPreloadWait)
			waitForRequestReadPage(result);
		
		return result + prevResult + nextResult;
	}
	
	/**
	 * サーフェイスサイズ変更
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// Runs on the GL thread at every size change. Orientation is portrait only when height
		// exceeds width, so a square surface counts as landscape. The forced setDisplayMode with
		// DISPLAY_CURRENT rebuilds layout and reads for that orientation, and the identification
		// text is built here because it needs the size.
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "** surfaceChanged " + w + " " + h);
		
		isSurfaceReady  = true;
		
		mRenderer.onSurfaceChanged(gl, w, h);
		
		SettingsViewer settings = SettingsViewer.get(mReader);
		mEnableTapChange = settings.getBoolean("tap_mode_change", false);
		mRenderer.cancelCameraMove();
		mRenderer.cancelCameraScale();
		resetParam();

		int otn = (h > w) ? BookImageView.ORIENTATION_PORTRAIT : BookImageView.ORIENTATION_LANDSCAPE;
		screenWidth = w;
		screenHeight = h;		
		mPageGesture.setViewSize(w, h);		
		updateIdentification();
		
    	try {
			setDisplayMode(otn, DISPLAY_CURRENT, true);
			
		} catch (BookreadException e) {
			abort(e);
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if(Build.VERBOSE)
			Log.d(LOG_TAG, "** surfaceCreated");
		
		isSurfaceReady = true;
		
		// Surface setup is left to the renderer.
		mRenderer.onSurfaceCreated(gl, config);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		mRenderer.onDrawFrame(gl);
	}


	

///////////////////////////////////////////////////////////////////////////////////
// タッチイベント関連
///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * タッチ処理
	 * PageGestureにて処理
	 */
	@Override
 	public boolean onTouchEvent(MotionEvent event) 
	{

		// While the overlay is visible, auto-forward is paused for the touch and resumed on
		// release. Touches are refused before a page is set or while the camera animates.
		// Otherwise PageGesture handles them, and an unconsumed release that ends a scroll goes to
		// onScrollEnd.
		if(Build.VERBOSE_READER)
			Log.i(LOG_TAG, "onTouchEvent()");
		
		if(event.getAction() != MotionEvent.ACTION_UP)
		{
			if(mReader.uiOverlay.isVisibility)
			{
				//UIが出ている間はスタンバイ状態へ
				mReader.mPauseAutoForward = true;
			}
		}
		else
		{
			if(mReader.uiOverlay.isVisibility)
			{
				//UIが消える為再開
				mReader.mPauseAutoForward = false;
			}
		}

		if(currentPage < 0){
			if(Build.VERBOSE){ Log.i(LOG_TAG, "currentPage["+currentPage+"]"); }
			return false;
		}
		if (mRenderer.isCameraMove())
		{
			if(Build.VERBOSE){ Log.i(LOG_TAG, "mRenderer.isCameraMove()["+mRenderer.isCameraMove()+"]"); }
			return false;
		}
		
		boolean gs = mPageGesture.onTouchEvent(event);
		if(Build.VERBOSE){ Log.i(LOG_TAG, "gesture res["+gs+"] isScroll["+mOnScroll+"]"); }
		
		//ジェスチャー処理をしていない場合は指を離したときの処理を行なう
		if (gs == false && event.getAction() == MotionEvent.ACTION_UP)
		{
			if (mOnScroll)
			{
				onScrollEnd();
				mOnScroll = false;
			}
		}
	
		return true;
	}
	
	/**
	 * PageGesture Callback
	 */
	@Override
	public void onLongPress(MotionEvent e){
	}
	
	/**
	 * PageGesture Callback
	 */
	@Override
	public boolean onTapDown(MotionEvent e) 
	{
		if(Build.VERBOSE_READER) Log.i(LOG_TAG, "onTapDown");
		mOnScroll = false;
		// The touch-down camera position used by later limit checks.
		cameraPositionAtInputDown = mRenderer.getCameraPos();
		return true;
	}
	
	/**
	 * PageGesture Callback
	 * スワイプイベント対応
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) 
	{ 						
		// Above zoom 1 the drag is damped: zoom 2 counts as 1.8, so 90 px move the camera 50
		// units. Reaching the end of the reading direction reports the end page only if the view
		// already sat at that limit when the touch began, and only on regular pages.
		if (Build.VERBOSE_READER) Log.i(LOG_TAG, "onScroll()");

		float zoom = mRenderer.getCameraZoom();
		if (zoom > 1.0f)
			zoom = 1.0f + (zoom - 1.0f) * 0.8f; 
		float moveX = (distX / zoom);
		float moveY = (distY / zoom);

		mOnScroll = true;

		mRenderer.addCameraPos(moveX, moveY);
		
		boolean isEnd = false;
		switch (getCurrentZoomMode()) {
			case DISPLAY_NORMAL:
			{
				if (mOrientation == ORIENTATION_LANDSCAPE || normalOrientation == NORMAL_ORIENTATION_H)
				{
					if (!isLeftStich)
					{
						// 右綴じ
						if (mRenderer.isLeftEnd() && mRenderer.isLeftLimit())
						{
							if (mRenderer.isLeftLimit(cameraPositionAtInputDown.x))
							{
								isEnd = true;
							}
						}
					}
					else
					{
						// 左綴じ
						if (mRenderer.isRightEnd() && mRenderer.isRightLimit())
						{
							if (mRenderer.isRightLimit(cameraPositionAtInputDown.x))
							{
								isEnd = true;
							}
						}
					}
				}
				else
				{
					// 通常表示上下
					if (mRenderer.isBottomEnd() && mRenderer.isBottomLimit())
					{
						if (mRenderer.isBottomLimit(cameraPositionAtInputDown.y))
						{
							isEnd = true;
						}
					}
				}
				break;
			}
			case DISPLAY_2STEP:
			case DISPLAY_3STEP:
			{
				if (mRenderer.isBottomEnd() && mRenderer.isBottomLimit())
				{
					if (mRenderer.isBottomLimit(cameraPositionAtInputDown.y))
					{
						isEnd = true;	// 画面下限
					}
				}
				break;
			}
			default:
				break;
		}
		
		if (isEnd && currentPage < totalPages)
		{
			if(Build.VERBOSE)
			{
				Log.d(LOG_TAG, "onScroll() isEnd[" + isEnd + "] current[" + currentPage + "/" + totalPages + "]");
			}
			
			mReader.displayEndPage();
		}

		return true;
	}
	
	/**
	 * 指を離したあとの処理
	 * @return true:ページ移動または位置補正をした
	 */
	private boolean onScrollEnd()
	{
		// After a drag, a page that left the screen moves the page. In horizontal layouts, leaving
		// on the left advances right-bound books and goes back for left-bound ones; in vertical
		// layouts, leaving at the top goes back and at the bottom goes forward. Otherwise an
		// overscroll snaps back with fitCurrent. Returns true when either happened.
		if (mCurrentImage == null)
			return false;
		
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "onScrollEnd");
		
		boolean over = false;
		int moyDir = MOVE_NONE;	// 0:無効、-1:Prev、1:Next
		
		// 上限・下限の確認
		switch (getCurrentZoomMode()) {
			case DISPLAY_NORMAL:
			{
				if (mOrientation == ORIENTATION_LANDSCAPE || normalOrientation == NORMAL_ORIENTATION_H)
				{
					if (mRenderer.isLeftOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() left out");

						// 画面外
						if (!isLeftStich)
						{
							// 右綴じ
							moyDir = MOVE_FORWARD;
						}
						else
						{
							// 左綴じ
							moyDir = MOVE_BACK;
						}
					}
					else if (mRenderer.isRightOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() right out");

						// 画面外
						if (!isLeftStich)
						{
							// 右綴じ
							moyDir = MOVE_BACK;
						}
						else
						{
							// 左綴じ
							moyDir = MOVE_FORWARD;
						}
					}
					else
					{
						// 画面内
						over |= mRenderer.isLeftOver();	// 画面上限
						over |= mRenderer.isRightOver();	// 画面下限
					}
				}
				else
				{
					// 通常表示
					if (mRenderer.isTopOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() top out");

						// 画面外
						moyDir = MOVE_BACK;
					}
					else if (mRenderer.isBottomOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() bottom out");

						// 画面外
						moyDir = MOVE_FORWARD;
					}
					else
					{
						// 画面内
						over |= mRenderer.isTopOver();	// 画面上限
						over |= mRenderer.isBottomOver();	// 画面下限
					}
				}
				break;
			}
			case DISPLAY_2STEP:
			case DISPLAY_3STEP:
			{
				if (mRenderer.isTopOut())
				{
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "onScrollEnd() top out");

					// 画面外
					moyDir = MOVE_BACK;
				}
				else if (mRenderer.isBottomOut())
				{
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "onScrollEnd() bottom out");

					// 画面外なので移動
					moyDir = MOVE_FORWARD;
				}
				else
				{
					// 画面内
					over |= mRenderer.isTopOver();	// 画面上限
					over |= mRenderer.isBottomOver();	// 画面下限
				}
				break;
			}
			case DISPLAY_4STEP:
			{
				// The N order runs horizontally, so it uses the same left and right checks as
				// horizontal normal mode; Z uses top and bottom.
				if (flowMode == FLOWMODE_N)
				{
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "step4 N");

					// 4コマN字
					if (mRenderer.isLeftOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() left out");

						// 画面外
						if (!isLeftStich)
						{
							// 右綴じ
							moyDir = MOVE_FORWARD;
						}
						else
						{
							// 左綴じ
							moyDir = MOVE_BACK;
						}
					}
					else if (mRenderer.isRightOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() right out");

						// 画面外
						if (!isLeftStich)
						{
							// 右綴じ
							moyDir = MOVE_BACK;
						}
						else
						{
							moyDir = MOVE_FORWARD;
						}
					}
					else
					{
						// 画面内
						over |= mRenderer.isLeftOver();	// 画面上限
						over |= mRenderer.isRightOver();	// 画面下限
					}
				}
				else
				{
					// 4コマZ字
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "step4 Z");

					if (mRenderer.isTopOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() top out");

						// 画面外
						moyDir = MOVE_BACK;
					}
					else if (mRenderer.isBottomOut())
					{
						if (Build.VERBOSE)
							Log.d(LOG_TAG, "onScrollEnd() bottom out");

						// 画面外なので移動
						moyDir = MOVE_FORWARD;
					}
					else
					{
						// 画面内
						over |= mRenderer.isTopOver();	// 画面上限
						over |= mRenderer.isBottomOver();	// 画面下限
					}
				}
				break;
			}
			default:
				break;
		}
		
		if (moyDir != MOVE_NONE)
		{
			return movePage(moyDir);
		}
		else if (over)
		{
			mRenderer.fitCurrent();
			return true;
		}
		else
		{
			// 移動しない
			return false;
		}
	}


	/**
	 * PageGesture Callback
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Handles taps only while tap paging is off; onSingleTapConfirmed covers the other case.
		// Taps on a bookmark or tag are consumed, and in spread mode the partner page is checked
		// too unless the current page is 0. Remaining taps go to moveStep.
		if(Build.VERBOSE_READER) Log.i(LOG_TAG, "onSingleTapUp: "+mEnableTapChange);

		// 設定でタップはページ送りにしない場合
		if (!mEnableTapChange)
		{
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());

			if (mRenderer.isBookmarkOrBookTag(currentPage, x, y))
				return true;
			
			if (mOrientation == ORIENTATION_LANDSCAPE && mModeLandscape == DISPLAY_NORMAL)
			{
				if (currentPage > 0 && mRenderer.isBookmarkOrBookTag(currentPage + 1, x, y))
					return true;
			}

			try {
				moveStep(x, y, MOVE_NONE);
			} catch (BookreadException gex) {
				abort(gex);
			}

			// 処理後タップイベントを奪う
			return true;
		}

		return false;
	}

	/**
	 * PageGesture Callback
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		// Counterpart for when tap paging is on; returning false leaves the tap to other handlers.
		if(Build.VERBOSE_READER) Log.i(LOG_TAG, "onSingleTapConfirmed: "+mEnableTapChange);
		
		// 設定でタップはページ送りにする場合
		if(mEnableTapChange)
		{
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());

			if (mRenderer.isBookmarkOrBookTag(currentPage, x, y))
				return true;
			
			if (mOrientation == ORIENTATION_LANDSCAPE && mModeLandscape == DISPLAY_NORMAL)
			{
				if (currentPage > 0 && mRenderer.isBookmarkOrBookTag(currentPage + 1, x, y))
					return true;
			}

			try {
				moveStep(x, y, MOVE_NONE);
			} catch (BookreadException gex) {
				abort(gex);
			}

			// 処理後タップイベントを奪う
			return true;
		}
		
		// 処理後タップイベントはメニュー表示の可能性が
		return false;
	}

	@Override
	public boolean onScaleBegin (float p1, float p2)
	{
		return true;
	}
	
	@Override
	public boolean onScale(float p1, float p2, float p3)
	{
		return onScale(p1);
	}
	
	/**
	 * Ignores changes within 1% and pinches during a scale animation. The rate moves linearly, so
	 * scale 1.2 adds 0.2, and it is clamped to 0..3: 2.9 with scale 1.3 becomes 3.0. In portrait
	 * with vertical reading the zoom is applied without moving the camera.
	 */
	private boolean onScale(float scale)
	{
		if (Build.VERBOSE_READER)
			Log.d(LOG_TAG, "onScale: " + scale);
		
		if (mRenderer.isCameraScale())
			return false;
		
		if ((scale <= 1.01f) && (scale >= 0.99f))
			return false;

		double temp = getCurrentZoomRate();
		if (scale > 1.01f)
		{
			temp += (scale - 1.0) * 1.0;
			if (temp > ZOOM_RATE_MAX)
				temp = ZOOM_RATE_MAX;
		}
		else if (scale < 0.99f)
		{
			temp -= (1.0 - scale) * 1.0;
			if (temp < ZOOM_RATE_MIN)
				temp = ZOOM_RATE_MIN;
		}
		setCurrentZoomRate(temp);
		
		if (mOrientation == ORIENTATION_PORTRAIT && normalOrientation == NORMAL_ORIENTATION_V)
		{
			mRenderer.setCameraZoomWithoutCameraMove((float)getCurrentZoomRate());
		}
		else
		{
			mRenderer.setCameraZoom((float)getCurrentZoomRate());
		}
		
		return true;
	}
	
	@Override
	public void onScaleEnd()
	{
		if (Build.VERBOSE_READER)
			Log.d(LOG_TAG, "onScaleEnd");
	}
	
	/**
	 * A zoomed view first returns to rate 0. Otherwise, unless the book is an EbiPre or tap paging
	 * is off, the modes cycle: portrait alternates normal and 4-step, and landscape goes normal,
	 * 2-step, 3-step, normal.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (getCurrentZoomRate() > ZOOM_RATE_MIN)
		{
			setCurrentZoomRate(ZOOM_RATE_MIN);
			mRenderer.scaleCameraZoom((float)getCurrentZoomRate());
			return true;
		}
		
		if (mReader.mEbiPre != null)
		{
			return false;
		}
		
		if (!mEnableTapChange)
			return false;	//Preferenceで禁止している場合は何もしない

		int curX = Math.round(e.getX());
		
		// 表示モードの決定
		int dispMode;
		if (mOrientation == ORIENTATION_PORTRAIT)
		{
			dispMode = (getCurrentZoomMode() == DISPLAY_NORMAL) ? DISPLAY_4STEP : DISPLAY_NORMAL;
		}
		else
		{
			if (getCurrentZoomMode() == DISPLAY_NORMAL)
				dispMode = DISPLAY_2STEP;
			else if (getCurrentZoomMode() == DISPLAY_2STEP)
				dispMode = DISPLAY_3STEP;
			else
				dispMode = DISPLAY_NORMAL;
		}
		

		// 見開き（Landscapeの２コマ表示）なら表示位置も考慮する
		if ((mOrientation == ORIENTATION_LANDSCAPE) && (dispMode == DISPLAY_2STEP) && (currentPage > 0) && (currentPage < (totalPages - 1)))
		{
			// Entering 2-step from a mid-book spread starts on the page under the tap. Tapping the
			// half that holds the later page moves currentPage one ahead: the left half for
			// right-bound books, the right half for left-bound ones.
			boolean toNext = false;
			toNext |= (isLeftStich && (curX > (screenWidth / 2)));
			toNext |= (!isLeftStich && (curX < (screenWidth / 2)));
			
			boolean isHead = ((currentPage == 0) || (currentPage == totalPages));
			boolean isTail = ((currentPage + 1) == totalPages) || ((currentPage + 1) == (totalPages + addPages));
			
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "DoubleTap curX[" + curX + "/" + screenWidth + "] toNext[" + toNext + "]");
			
			if (toNext && !isHead && !isTail)
				currentPage++;
		}
		
		// 新規設定
		setDisplayMode(dispMode);
		
		return true;
	}
	
	/**
	 * フリック処理
	 * @param edges 入力位置 (1:右、2:左、0x10:上、0x20:下)
	 */
	@Override
	public boolean onFling(int edges, float origin_x, float origin_y, float velocity_x, float velocity_y)
	{
		// Step modes and the horizontal spread change page only when the renderer's end and over
		// checks allow it on the fling's side. The other normal-mode cases pass the velocity for
		// an inertial move when the edge matches the reading axis, and 4-step flings on the left
		// or right edge always step. A direction of 0 makes movePage return false.
		if(Build.VERBOSE_READER)
			Log.i(LOG_TAG, "onFling(" + edges + ", " + origin_x + ", " + origin_y + ", " + velocity_x + ", " + velocity_y + ")");

		int ret = 0;
		int bindingType = getCurrentZoomMode();
		switch (bindingType)
		{
			case DISPLAY_NORMAL:
			{
				if (mOrientation == ORIENTATION_LANDSCAPE && normalOrientation == NORMAL_ORIENTATION_H)
				{
					if ((edges & 2) != 0 && !mRenderer.isLeftEnd() && mRenderer.isLeftOver())
					{
						ret = (isLeftStich) ? MOVE_BACK : MOVE_FORWARD;
					}
					else if ((edges & 1) != 0 && !mRenderer.isRightEnd() && mRenderer.isRightOver())
					{
						ret = (isLeftStich) ? MOVE_FORWARD : MOVE_BACK;
					}
				}
				else if (normalOrientation == NORMAL_ORIENTATION_H)
				{
					if ((edges & 2) != 0
							|| (edges & 1) != 0)
					{
						moveVelocity(origin_x, origin_y, velocity_x, velocity_y);
						return true;
					} 
				}
				else
				{
					if ((edges & 0x10) != 0
							|| (edges & 0x20) != 0)
					{
						moveVelocity(origin_x, origin_y, velocity_x, velocity_y);
						return true;
					} 
				}
				break;
			}
			case DISPLAY_2STEP:
			case DISPLAY_3STEP:
			{
				if ((edges & 0x10) != 0 && !mRenderer.isTopEnd() && mRenderer.isTopOver())
				{
					ret = MOVE_BACK;
				}
				else if ((edges & 0x20) != 0 && !mRenderer.isBottomEnd() && mRenderer.isBottomOver())
				{
					ret = MOVE_FORWARD;
				}
				break;
			}
			case DISPLAY_4STEP:
			{
				if ((edges & 2) != 0)
				{
					moveStep((isLeftStich) ? MOVE_BACK : MOVE_FORWARD);
					return true;
				}
				if ((edges & 1) != 0)
				{
					moveStep((isLeftStich) ? MOVE_FORWARD : MOVE_BACK);
					return true;
				}
				break;
			}
		}
		
		return movePage(ret);
	}
	
	private void moveVelocity(float origin_x, float origin_y, float velocity_x, float velocity_y)
	{
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "moveVelocity(" + velocity_x + ". " + velocity_y + ")");
		
		// Velocities are negated so the camera moves against the finger.
		mRenderer.setCameraVelocity(origin_x, origin_y, -velocity_x, -velocity_y, camMoveListener);
	}
		
	/**
	 * Moves a whole page: two pages in spread mode, one otherwise. The target comes from
	 * getDispPage, and the slot walk uses the real distance; going back from page 1 in spread mode
	 * clamps to page 0, so the ring moves one slot. The target slot and page go to the renderer in
	 * a CameraMoveParam, and camMoveListener commits them when the animation ends.
	 */
	private boolean movePage(int direction)
	{
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "movePage(" + direction + ")");
		
		if (direction == MOVE_NONE)
			return false;
		
		direction = (direction < MOVE_NONE) ? MOVE_BACK : MOVE_FORWARD;
		
		// 読み込み先頭から必要ページ位置まで移動する
		int moveCount = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL)) ? 2 : 1;
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "currentImage.page[" + mCurrentImage.getPage() + "].request[" + mCurrentImage.getRequestPage() + "] currentPage[" + currentPage + "]");
		
		BookImage readImage = mCurrentImage;
		int readPage = getDispPage(currentPage, moveCount * direction);

		// Landscapeでmoveを２以上で実行して同じページの場合にcurrentImageが違う
		if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
			moveCount = Math.abs(readPage - currentPage);

		CameraMoveParam cmParam = null;
		if (direction < MOVE_NONE)
		{
			// Prev
			int moved = 0;
			while (moved < moveCount)
			{
				readImage = readImage.prev;
				moved ++;
			}
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "prev toImage.page[" + readImage.getPage() + "].request[" + readImage.getRequestPage() + "] toPage[" + readPage + "]");
			if (isPreloadPrev)
				readPagePrev(readImage, readPage);
			cmParam = new CameraMoveParam(readImage, readPage, moveCount, direction);
			mRenderer.prevPage(cmParam, camMoveListener);
		}
		else if (direction > MOVE_NONE)
		{
			// Next
			int moved = 0;
			while (moved < moveCount)
			{
				readImage = readImage.next;
				moved ++;
			}
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "prev toImage.page[" + readImage.getPage() + "].request[" + readImage.getRequestPage() + "] toPage[" + readPage + "]");
			if (isPreloadNext)
				readPageNext(readImage, readPage);
			cmParam = new CameraMoveParam(readImage, readPage, moveCount, direction);
			mRenderer.nextPage(cmParam, camMoveListener);
		}

		return true;
	}


	/**
	 * Public entry for a step in a fixed direction without a tap position.
	 */
	public void moveStep(int dir)
	{
		try {
			moveStep(0, 0, dir);
		} catch (BookreadException e) {
			abort(e);
		}
	}

	
	/**
	 * タップ時などのステップ移動処理
	 * @param x 座標
	 * @param y 座標
	 * @param dir ステップ移動方向 MOVE_NONE:座標判定によって移動する。MOVE_BACK/MOVE_FORWARD/MOVE_AUTOFOWARD:指定方向に移動する
	 */
	private void moveStep(int x, int y, int dir) throws BookreadException
	{
		// Ignored before the surface is ready, without an activity or book, or when the tap just
		// closes the thumbnail view. A tap (MOVE_NONE) first follows any link, then maps its area
		// to an edge: the centre toggles the overlay, and tap mode 1 makes every edge advance. An
		// explicit direction is turned into the edge that moves that way for this binding.
		if(!isSurfaceReady)
			return;

		if(mReader == null){ return; }
		
		if(eBook == null){
			return;
		}
		
		if (Build.VERBOSE) 
			Log.d(LOG_TAG, "moveStep: page="+currentPage+" stich="+isLeftStich);
		
		if(mReader.uiOverlay.hideBookThumbnailView()){
			//サムネイル閉じ
			return;
		}
		
		// タップ領域 (0:なし、1:右、2:左、0x10:上、0x20:下)
    	int edge;
    	
		if (dir == MOVE_NONE)
		{
			int[] res = checkPageJump(x, y);
			if (res[0] >= 0)
			{
				if (Build.VERBOSE) 
					Log.d(LOG_TAG, "moveStep: jumpPage="+res[0]+" "+res[1]);
			
				if(dir != MOVE_AUTOFOWARD) {
					// リンクにより飛ぶ場合は自動送りを停める
					mReader.stopAutoForward();
				}
				mReader.onJumpPage(res);
				return;
			}
			
	    	int offset = (mOrientation == ORIENTATION_PORTRAIT && mModePortrait == DISPLAY_NORMAL && normalOrientation == NORMAL_ORIENTATION_V) ? 3 : 0;
	    	edge = mPageGesture.findTapArea(offset, x, y);
	    	if (edge == 0)
	    	{
	    		// 自動送り再開
			    if (mReader.getAutoForward())
			    {
			    	mReader.rmAutoForward();
			    	
			    	// 自動送りタップ回避のため、自動送りを一時停止する
			    	mReader.mPauseAutoForward = true;
			    }
	    		// メニュー表示・非表示
	    		mReader.toggleOverlay();
	    		return;
	    	}
	    	
		    if(mReader.pageTapMode == 1)
		    {
		    	// どこをタップしても次へ進む
		    	if(!isLeftStich)
		    	{
					// 右綴じ
					edge = 2;
				}
		    	else
		    	{
					// 左綴じ
					edge = 1;
		    	}
			}
		}
		else
		{
			if(dir != MOVE_AUTOFOWARD) {
				// リンクにより飛ぶ場合は自動送りを停める
				mReader.stopAutoForward();
			}

			boolean isFwd = (dir == MOVE_FORWARD || dir == MOVE_AUTOFOWARD);
			
			// Right-bound books advance on the left edge (2), left-bound books on the right (1).
			// Forward on a right-bound book gives isFwd true against false, so edge 2.
			if (isFwd != isLeftStich)
				edge = 2;
			else
				edge = 1;
		}
    	
		// Edges 2 and 1 map to forward or back by binding; 0x10 (top) goes back and 0x20 (bottom)
		// goes forward.
		int moveDir = MOVE_NONE;
		if (edge == 2)
		{
			if (!isLeftStich)
				moveDir = MOVE_FORWARD;
			else
				moveDir = MOVE_BACK;
		}
		else if (edge == 1)
		{
			if (isLeftStich)
				moveDir = MOVE_FORWARD;
			else
				moveDir = MOVE_BACK;
		}
		else if (edge == 0x10)
		{
			moveDir = MOVE_BACK;
		}
		else if (edge == 0x20)
		{
			moveDir = MOVE_FORWARD;
		}

		if (moveDir == MOVE_NONE)
			return;

		// 読み込み先頭から必要ページ位置まで移動する
		int moveCount = ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL)) ? 2 : 1;
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "currentImage.page[" + mCurrentImage.getPage() + "].request[" + mCurrentImage.getRequestPage() + "] currentPage[" + currentPage + "]");
		
		BookImage readImage = mCurrentImage;
		int readPage = getDispPage(currentPage, moveCount * moveDir);
		// No page is left in that direction. The last page start is found: 8 in a 10-page spread,
		// 9 in single mode. The step is dropped at the first step of the first page, and at the
		// last step of the last page the end page is shown and auto-forward stops; both checks
		// also need the touch-down position to have been at that step. Otherwise the step
		// animation still runs with the same page.
		if (readPage == currentPage)
		{
			// 現在の表示ページと移動後のページが同じ場合
			// 移動先が存在しない
			int headPage = 0;
			int tailPage = totalPages;
			if (addPages > 0 && (currentPage >= totalPages)) {	// にせページの場合の桁幅
				headPage = totalPages;
				tailPage = (totalPages + addPages);
			}
			if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
				tailPage -= 2;
			else
				tailPage -= 1;
			
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "cameraPositionAtInputDown[" + cameraPositionAtInputDown + "]");
			
			// 先頭ページ
			if (readPage <= headPage)
			{
				if (mRenderer.isFirstStep()
						&& (cameraPositionAtInputDown == null || mRenderer.isFirstStep(cameraPositionAtInputDown.x, cameraPositionAtInputDown.y)))
				{
					// 最先頭ページ
					return;
				}
			}
			
			// 最終ページ（処理されていない場合）
			if (readPage >= tailPage)
			{
				if (mRenderer.isLastStep()
						&& (cameraPositionAtInputDown == null || mRenderer.isLastStep(cameraPositionAtInputDown.x, cameraPositionAtInputDown.y)))
				{
					mReader.displayEndPage();
					// 最終ページ
					if(dir == MOVE_AUTOFOWARD) {
						mReader.stopAutoForward();
					}
					return;
				}
			}
		}
		if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
			moveCount = Math.abs(readPage - currentPage);

		// Same slot walk and preload as movePage, but calls the renderer's step moves instead of
		// page moves.
		CameraMoveParam cmParam = null;
		if (moveDir < MOVE_NONE)
		{
			// Prev
			int moved = 0;
			while (moved < moveCount)
			{
				readImage = readImage.prev;
				moved ++;
			}
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "prev toImage.page[" + readImage.getPage() + "].request[" + readImage.getRequestPage() + "] toPage[" + readPage + "]");
			if (isPreloadPrev)
				readPagePrev(readImage, readPage);
			cmParam = new CameraMoveParam(readImage, readPage, moveCount, moveDir);
			mRenderer.prevStep(cmParam, camMoveListener);
		}
		else if (moveDir > MOVE_NONE)
		{
			// Next
			int moved = 0;
			while (moved < moveCount)
			{
				readImage = readImage.next;
				moved ++;
			}
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "prev toImage.page[" + readImage.getPage() + "].request[" + readImage.getRequestPage() + "] toPage[" + readPage + "]");
			if (isPreloadNext)
				readPageNext(readImage, readPage);
			cmParam = new CameraMoveParam(readImage, readPage, moveCount, moveDir);
			mRenderer.nextStep(cmParam, camMoveListener);
		}
	}

    
///////////////////////////////////////////////////////////////////////////////////
// 倍率関連
///////////////////////////////////////////////////////////////////////////////////

	/**
	 * 現在の向きの表示モード取得
	 */
	private int getCurrentZoomMode()
	{
		// Same result as getDisplayMode.
		return (mOrientation == ORIENTATION_PORTRAIT) ? mModePortrait : mModeLandscape;
	}
    
	/**
	 * 倍率設定
	 * @return true:設定した（変更あり）
	 */
	private boolean setCurrentZoomMode(int mode)
	{
		// Writes the mode of the current orientation and reports whether it changed.
		if(Build.VERBOSE) Log.d(LOG_TAG, "setCurrentZoomMode ====> " + mode);
		boolean isChange = false;
		if (mOrientation == ORIENTATION_PORTRAIT)
		{
			isChange |= (mModePortrait != mode); 
			mModePortrait = mode;
		}
		else
		{
			isChange |= (mModeLandscape != mode); 
			mModeLandscape = mode;
		}
		return isChange;
	}

	public int getDisplayMode(){
		return (mOrientation == ORIENTATION_PORTRAIT) ? mModePortrait : mModeLandscape;
	}
	
	/**
	 * Always forces a rebuild, even when the mode is unchanged.
	 */
	public void setDisplayMode(int bindingType)
	{
		try {
			setDisplayMode(mOrientation, bindingType, true);
		} catch (BookreadException e) {
			abort(e);
		}
	}
	
	/**
	 * Orientation and mode pairs without a stored rate, such as portrait 2-step, return 1.0, and
	 * setCurrentZoomRate ignores them.
	 */
	private double getCurrentZoomRate()
	{
		if (mOrientation == ORIENTATION_PORTRAIT)
		{
			switch (mModePortrait)
			{
			case DISPLAY_NORMAL:
				return mZoomPortraitNormal;
			case DISPLAY_4STEP:
				return mZoomPortrait4step;
			}
		}
		else
		{
			switch (mModeLandscape)
			{
			case DISPLAY_NORMAL:
				return mZoomLandscapeNormal;
			case DISPLAY_2STEP:
				return mZoomLandscape2step;
			case DISPLAY_3STEP:
				return mZoomLandscape3step;
			}
		}
		return 1.0d;
	}

	private void setCurrentZoomRate(double rate)
	{
		if (mOrientation == ORIENTATION_PORTRAIT)
		{
			switch (mModePortrait)
			{
			case DISPLAY_NORMAL:
				mZoomPortraitNormal = rate;		//表示倍率
				break;
			case DISPLAY_4STEP:
				mZoomPortrait4step = rate;		//表示倍率
				break;
			}
		}
		else
		{
			switch (mModeLandscape)
			{
			case DISPLAY_NORMAL:
				mZoomLandscapeNormal = rate;	//表示倍率
				break;
			case DISPLAY_2STEP:
				mZoomLandscape2step = rate;		//表示倍率
				break;
			case DISPLAY_3STEP:
				mZoomLandscape3step = rate;		//表示倍率
				break;
			}
		}
	}

	
///////////////////////////////////////////////////////////////////////////////////
// リンク関連
///////////////////////////////////////////////////////////////////////////////////
	
	/**
     * ページ中のリンク先を調べる
     * @return {ジャンプ先ページ, リンク元ページ}、リンクなしの場合は{-1, 0}
     */
    private int[] checkPageJump(int x,int y) 
    {
    	// Returns {target page, source page} for a link under the tap, or {-1, 0}. In spread mode,
    	// except on the first page of a block, a tap on the half holding the later page checks the
    	// next slot. Slots with a negative page are not checked.
    	if(Build.VERBOSE_READER){ Log.d(LOG_TAG, "checkPageJump: " + x + " " + y); }
		if(mCurrentImage == null)
		{
			return new int[]{-1, 0};
		}
		
		BookImage chkImage = mCurrentImage;

		if ((mOrientation == ORIENTATION_LANDSCAPE) && (mModeLandscape == DISPLAY_NORMAL))
		{
			boolean firstImg = ((currentPage == 0) || (currentPage == totalPages));
			boolean toNext = false;
			if (!firstImg)
			{
				toNext |= (isLeftStich && (x >= (screenWidth / 2)));
				toNext |= (!isLeftStich && (x < (screenWidth / 2)));
				if (toNext)
					chkImage = mCurrentImage.next; 
			}
		}
		
		if (chkImage.getPage() >= 0)
		{
			int chk = chkImage.checkJump(x, y);
			if(chk >= 0){
				return new int[]{chk, chkImage.getPage()};
			}
		}

		// jumpPageなし
		return new int[]{-1, 0};
    }

	/**
	 * デバッグ設定ダイアログ
	 */
	private void createDebugDialog()
	{
		// Resets preload waiting to off before showing a checkbox that sets it.
		isPreloadWait = false;
		new AlertDialog.Builder(getContext())
			.setTitle("デバッグ設定")
			.setMultiChoiceItems(new CharSequence[]{"読み込み待機"}, new boolean[]{isPreloadWait},
				new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						if (which == 0)
							isPreloadWait = isChecked;
					}
				})
			.setPositiveButton("OK", null)
			.create()
			.show();
	}

	public boolean isPreinstall()
	{
		return isPreinstall;
	}

	/**
	 * サムネイル読み込みの要求
	 */
	public void startThumbnailRead(int page, int thumbViewId, ViewerBase.ThumbnailListener listener)
	{
		// Each call reads into a new BookImage through the shared queue, so thumbnails and pages
		// share the reader thread. A pending request for the same thumbnail view id (only ids
		// above 0) is removed and cancelled first.
		if (listener == null)
			return;
		if (Build.VERBOSE_READER)
			Log.d(LOG_TAG, "startThumbnailRead(" + page + ", " + listener + ")");

		synchronized(mReadQueue)
		{
			// 同じサムネイルViewへの要求は置き換える
			for (ReadItem item : mReadQueue)
			{
				if (item.bookImage.thumbViewId > 0 && item.bookImage.thumbViewId == thumbViewId)
				{
					mReadQueue.remove(item);
					item.cancel();
					break;
				}
			}
			BookImage image = new BookImage(mReader, this, mRenderer);
			image.setThumbnailListener(eBook, thumbViewId, listener);
			mReadQueue.add(new ReadItem(image, page, false));
			mReadQueue.notifyAll();
		}
	}

	/**
	 * 読み込みキューのページを順に読み込むスレッド
	 */
	class ReadPageThread extends Thread
	{
		/**
		 * Reader thread created by startReading.
		 */
		public ReadPageThread(String name)
		{
			super(name);
		}

		/**
		 * Takes the head of the queue under its lock and reads outside it, so requests can be
		 * queued meanwhile. An empty or paused queue waits on the monitor until notifyAll from
		 * requestReadPage, startThumbnailRead or a read callback; an interrupt ends the wait and
		 * the loop rechecks mReadingThread. An out-of-memory error shrinks the ring by one slot
		 * and retries the item once; further failures are dropped.
		 */
		@Override
		public void run()
		{
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "ReadPageThread#run: START");

			// endReading and abort(e, memErr) clear this field to end the loop.
			while (mReadingThread != null)
			{
				try
				{
					ReadItem item = null;
					synchronized(mReadQueue)
					{
						if (!mReadQueue.isEmpty() && !mPauseReadPage)
						{
							item = mReadQueue.remove(0);
						}
						else
						{
							if (Build.VERBOSE_READER)
								Log.d(LOG_TAG, "ReadPageThread: wait");
							mReadQueue.wait();
							if (Build.VERBOSE_READER)
								Log.d(LOG_TAG, "ReadPageThread: wait done");
						}
					}
					if (item != null)
					{
						try
						{
							item.read();
						}
						catch (OutOfMemoryError e)
						{
							if (Build.VERBOSE)
								e.printStackTrace();
							// キャッシュを減らして再読み込み
							try
							{
								decBookImage();
								item.read();
							}
							catch (Exception e1)
							{
								if (Build.VERBOSE)
									e1.printStackTrace();
							}
							catch (OutOfMemoryError e1)
							{
								if (Build.VERBOSE)
									e1.printStackTrace();
							}
						}
					}
				}
				catch (InterruptedException e)
				{
				}
			}

			if (Build.VERBOSE)
				Log.d(LOG_TAG, "ReadPageThread#run: END");
		}
	}

}
