package jp.zensatec.ebireader.xmdf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.example.ebijnisample.EbiHead;
import com.telledex.androidlib.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.application.util.Utility;
import jp.co.welrirel.base.ebook.data.BookIndex;
import jp.co.welrirel.base.ebook.data.BookInfo;
import jp.co.welrirel.base.ebook.data.FontInfo;
import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.co.welrirel.base.ebook.data.MenuChangeEnableInfo;
import jp.co.welrirel.base.ebook.data.SearchResult;
import jp.co.welrirel.base.ebook.data.SelectCharRect;
import jp.co.welrirel.base.ebook.data.TapResult;
import jp.co.welrirel.base.ebook.renderer.Renderer;
import jp.co.welrirel.base.ebook.renderer.RendererException;
import jp.co.welrirel.base.ebook.renderer.layout.XmdfFixedLayout;
import jp.co.welrirel.xmdf.RendererFactory;
import jp.co.welrirel.xmdf.XmdfRenderer;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.prefs.FontDownload;
import jp.zensatec.ebireader.prefs.SettingsBase;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.shop.ShopLauncher;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.viewer.BookChapter;
import jp.zensatec.ebireader.viewer.BookTagInfo;
import jp.zensatec.ebireader.viewer.ReaderPopMarkerConnect;
import jp.zensatec.ebireader.viewer.ReaderPopMarkerEdit;
import jp.zensatec.ebireader.viewer.ReaderPopMarkerEditManual;
import jp.zensatec.ebireader.viewer.ReaderPopMarkerError;
import jp.zensatec.ebireader.viewer.ReaderPopSearchInBook;
import jp.zensatec.ebireader.viewer.ReaderPopSelectChar;
import jp.zensatec.ebireader.viewer.SubMenuDialog;
import jp.zensatec.ebireader.viewer.ViewerBase;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EBookChapter;

/**
 * The parse thread and the main thread both touch mRenderer, mRenderStatus, isFirst, mCharIndex
 * and mBookInfo; the only lock is the monitor of mPageDrawRunnable, which ParsePageRunnable holds
 * for its whole run.
 */
public class XmdfViewerActivity extends ViewerBase {
	/**
	 * Prefixes of the page strings handed to MojiPageView.moveToPage and kept in chapter entries;
	 * for example a chapter whose index page offset is "40" becomes "SBDY:40", and a search hit at
	 * character 1200 becomes "BOOKMARK:1200".
	 */
	public static final String ADDENDUM_TAG = "ADDENDUM:";
	public static final String LINKJUMP_TAG = "LINKJUMP:";
	public static final String COVER_TAG = "COVER:";
	public static final String COPYRIGHT_TAG = "COPYRIGHT:";
	public static final String BODY_TAG = "SBDY:";
	public static final String BOOKMARK_TAG = "BOOKMARK:";
	public static final String BOOKMARKEBI_TAG = "BOOKMARKEBI:";
	/**
	 * Marker colours are full ARGB values whose alpha byte is 0x7F, 127 of 255, so the highlight
	 * is about half transparent; mMarkerARGB starts as the red one and reflow and setMarkerARGB
	 * pass it to the renderer.
	 */
	public static final int MARKER_ARGB_YELLOW = 0x7FDDFF00;
	public static final int MARKER_ARGB_RED = 0x7FFF5A5A;
	public static final int MARKER_ARGB_BLUE = 0x7F5AC3FF;

	/**
	 * Log tag for the parse thread and the runnables it posts, kept apart from LOG_TAG so thread
	 * traces can be filtered.
	 */
	private static final String LOG_TAG_THREAD = "XmdfViewerAct#Thread";

	/** 本文フォント名 */
	private static final String TEXT_FONT = "游明朝体 Pr6 M";
	/** 見出しフォント名 */
	private static final String SUB_FONT = "IPAexゴシック";

	/** タイトルテキストサイズ */
	private static final float TITLE_TEXT_SIZE = 19F;
	private static final float TITLE_TEXT_SIZE_TABLET = 15.2F;
	private static final float TITLE_TEXT_SIZE_FULLHD = 28.5F;

	/** ダイアログタグ */
	private static final String XMDF_DIALOG_TAG = "xmdf_dialog";

	/**
	 * Values of mRenderStatus. The parse loop in ParsePageRunnable keeps working only while the
	 * status is STATUS_DONE, onPause sets STATUS_STOP so queued draw runnables skip their work,
	 * and reflow calls startParsePage only when the status is STATUS_NONE and restartParsePage
	 * otherwise.
	 */
	public static int STATUS_NONE = 0;
	public static int STATUS_WATE = 1;
	public static int STATUS_DONE = 2;
	public static int STATUS_STOP = 3;

	/** デフォルトの文字サイズ */
	private static final int DEFAULT_CHAR_SIZE = 2;
	/** デフォルトの文字間隔 */
	private static final int DEFAULT_CHAR_PITCH = 1;
	/** デフォルトの行間隔 */
	private static final int DEFAULT_LINE_PITCH = 1;
	/** デフォルトのマージン */
	private static final int DEFAULT_MARGIN = 1;
	/** デフォルトのテキストカラー */
	private static final int DEFAULT_TEXT_COLOR = 0; // 白背景

	/** 文字サイズ倍率 */
	private static final float[] TEXT_SCALE_TABLET = { 0.6f, 0.8f, 1.0f, 1.5f, 2.0f };
	/**
	 * Each table is indexed by mCharSize, 0 to 4; the default index 2 gives 1.0 for tablets and
	 * full-HD phones and 1.2 for other phones, and reflow multiplies the picked entry by
	 * mTextScaleForDevice.
	 */
	private static final float[] TEXT_SCALE_PHONE = { 0.8f, 1.0f, 1.2f, 1.6f, 2.0f };
	private static final float[] TEXT_SCALE_FULLHD = { 0.6f, 0.8f, 1.0f, 1.2f, 1.7f };

	/** 自動ページ送り用 */
	private Handler mAutoPager = new Handler();

	/**
	 * Null after onCreate means the book could not be opened; mStopProcess is then set and the
	 * lifecycle methods skip their work.
	 */
	public EBook mEBook = null;
	/**
	 * Created together with mMojiPages in onCreate, so a non-null mPageView also means mMojiPages
	 * is set; several methods test only mPageView before using both.
	 */
	private MojiPageView mPageView = null;
	private MojiPages mMojiPages = null;

	/**
	 * One entry of the link-return stack: the page shown before a link jump and the character
	 * index there, used as a fallback when the page has no string form.
	 */
	public class LinkReturnPage {
		MojiPages.Page page;
		long charIndex;

		public LinkReturnPage(MojiPages.Page page, long charIndex) {
			this.page = page;
			this.charIndex = charIndex;
		}
	}

	/**
	 * Shown when any required font file is missing; either answer ends the reader, and a positive
	 * answer also starts FontDownload first, so the download screen opens while this activity
	 * finishes.
	 */
	void noFontError() {
		CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.error_no_font, R.string.error_no_font_message, new CustomAlert.Callback() {
			@Override
			public void onClick(boolean isPositive) {
				if (isPositive) {
					Intent intent = new Intent(XmdfViewerActivity.this, FontDownload.class);
					startActivity(intent);
				}
				finishReader();
			}
		});
	}

	/**
	 * isTouchGuard is raised in onCreate and lowered only by mProgressDismissRunnable, which the
	 * parse thread posts from its finally block when it ends.
	 */
	public void setEnableTouchGuard(boolean isTouchGuard) {
		this.isTouchGuard = isTouchGuard;
	}

	public boolean getEnableTouchGuard() {
		return isTouchGuard;
	}

	/** 戻り頁管理 */
	private List<LinkReturnPage> linkReturnPage = new ArrayList<LinkReturnPage>();

	/** レンダラー */
	private Renderer mRenderer = null;

	/** 本の情報 */
	private BookInfo mBookInfo = null;

	/**
	 * Order matters here: the book must open before the fonts are checked, the renderer needs the
	 * fonts, and the page view needs both; each failure sets mStopProcess and returns so later
	 * lifecycle calls do nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isTouchGuard = true;

		// アプリの状態を初期化する
		if (getApplication() instanceof ebiReaderApp) {
			((ebiReaderApp) getApplication()).setStats(ebiReaderApp.STATS_NONE);
			((ebiReaderApp) getApplication()).setNeedReflow(false);
		}

		// Posted rather than called, so the progress dialog appears after onCreate returns and the
		// main looper runs it; showProgressDialog skips it if a failure below has set mStopProcess
		// by then.
		mHandler.post(mProgressShowRunnable);

		final Configuration config = getResources().getConfiguration();

		// A page is split into a spread (mDirection 2) only for landscape with display mode 11;
		// onConfigurationChanged and onPageViewSizeChanged apply the same rule, while
		// setDisplayMode ignores orientation.
		mDirection = 0;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& mDisplayMode == 11
				) {
			mDirection = 2;
		}

		try {
			Runtime.getRuntime().gc();

			// mFileName and mEnvID come from ViewerBase; any exception while opening reports the
			// book as not found through noBookFound and leaves mEBook null, which the check below
			// turns into an early stop.
			mEBook = new EBook(this, mFileName, mEnvID, 0, Build.VERBOSE, Build.JNI_VERBOSE);
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "isReflowBook: " + mEBook.tcBodyFormat);

	    } catch (Exception e) {
	    	mEBook = null;
	    	if (Build.VERBOSE) e.printStackTrace();

	    	noBookFound();
	    }
		if (mEBook == null) {
			mStopProcess = true;
			return;
		}

		// フォントファイルの場所
		String filesDir = getFilesDir().getAbsolutePath();
		// Cuts the trailing "/files" from the files directory so the fonts are looked up in its
		// parent; for example "/x/files" becomes "/x".
		filesDir = filesDir.substring(0, filesDir.length() - "/files".length());
		if (Build.VERBOSE) Log.d(LOG_TAG, "FONT filesDir=" + filesDir);

		// Four font files are needed: the body and heading fonts get the face names TEXT_FONT and
		// SUB_FONT, while the other two are passed with a null face name.
		String hanyoPath = filesDir + "/YuMinPr6N-M.otf";
		String hanyoSPath = filesDir + "/IPA_EX_GOTHIC.ttf";
		String choAPath = filesDir + "/YUMINCHO_EXTERNAL.ttf";
		String choBPath = filesDir + "/HANAZONO_EXTERNAL.ttf";
		if (Build.VERBOSE) Log.d(LOG_TAG, "Honbun: " + hanyoPath + ", Midashi: " + hanyoSPath);

		FontInfo hanyoFontInfo = null;
		FontInfo hanyoSFontInfo = null;
		FontInfo choAFontInfo = null;
		FontInfo choBFontInfo = null;

		if (new File(hanyoPath).exists()) {
			hanyoFontInfo = new FontInfo(hanyoPath, TEXT_FONT);
		}
		if (new File(hanyoSPath).exists()) {
			hanyoSFontInfo = new FontInfo(hanyoSPath, SUB_FONT);
		}
		if (new File(choAPath).exists()) {
			choAFontInfo = new FontInfo(choAPath, null);
		}
		if (new File(choBPath).exists()) {
			choBFontInfo = new FontInfo(choBPath, null);
		}
		// All four FontInfo objects must exist; a single missing file shows noFontError and stops
		// before any renderer is created.
		if (hanyoFontInfo == null
				|| hanyoSFontInfo == null
				|| choAFontInfo == null
				|| choBFontInfo == null
				) {
			noFontError();
			mStopProcess = true;
			return;
		}

		isFirst = true;
		// The file reader wraps the opened EBook and is what the renderer reads the book content
		// through.
		EBIxFileReader fileReader = new EBIxFileReader(this, mEBook);
		try {
			// With the new environment scheme, checkEnvironment returns the environment id the
			// book was stored under; for ids 1 and 3 the book is reopened with the current mEnvID
			// before the renderer reads it.
			if (BuildConfig.USE_NEW_ENV) {
				int prevEnvID = checkEnvironment(mEBook, mFileName);
				if (prevEnvID == 1
						|| prevEnvID == 3
						) {
					mEBook.reopen(this, mEnvID);
				}
			}
			mRenderer = RendererFactory.createRenderer(this, fileReader, hanyoFontInfo, hanyoSFontInfo, choAFontInfo, choBFontInfo);
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
			rendererError();
			mStopProcess = true;
			return;
		}
		// The factory may return null without throwing, so both paths end in the same renderer
		// error dialog and stop.
		if (mRenderer == null) {
			rendererError();
			mStopProcess = true;
			return;
		}

		// Nothing is laid out yet; the page view's size callback in PageViewListener is what calls
		// changeScreenSize and so the first reflow.
		mMojiPages = new MojiPages(this, mEBook);
		mPageView = new MojiPageView(this, mEBook, mMojiPages);
		mPageView.setListener(new PageViewListener());

		// Typeface built from the body font file; reflow puts it in the Paint used for the title
		// line drawn by the page view.
		mTextFont = Typeface.createFromFile(hanyoPath);

		FrameLayout pageFrame = (FrameLayout) findViewById(R.id.page_frame);
		pageFrame.addView(mPageView);

		// make background thread
		HandlerThread tmpHandler = new HandlerThread("bgThread");
		// The HandlerThread's looper backs mBgHandler, which runs PrepareBook off the main thread;
		// onDestroy quits this looper.
		tmpHandler.start();
		mBgHandler = new Handler(tmpHandler.getLooper());
	}

	/**
	 * Runs on every return to the screen: it reloads each viewer setting that onPause wrote,
	 * refreshes the bookmark bitmap, possibly restarts pagination and queues PrepareBook.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mStopProcess) {
			return;
		}

		// A failed checkDatabase ends the viewer before any setting or parse work is done.
		if (checkDatabase() == false) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "checkDatabse failed. finish viewer");
			mStopProcess = true;
			finishReader();
			return;
		}

		// The keys read here match the keys onPause writes, and the defaults are the DEFAULT_
		// constants, so a first run starts with size index 2, pitches and margin 1 and colour 0.
		mCharSize = SettingsViewer.get(this).getInt("moji_char_size", DEFAULT_CHAR_SIZE);
		isDisplayTitle = SettingsViewer.get(this).getBoolean("display_title", false);
		isDisplayPage = SettingsViewer.get(this).getBoolean("display_page", false);

		mCharPitch = SettingsViewer.get(this).getInt("xmdf_char_pitch", DEFAULT_CHAR_PITCH);
		mLinePitch = SettingsViewer.get(this).getInt("xmdf_line_pitch", DEFAULT_LINE_PITCH);
		mTextColor = SettingsViewer.get(this).getInt("xmdf_text_color", DEFAULT_TEXT_COLOR);
		mPageMargin = SettingsViewer.get(this).getInt("xmdf_page_margin", DEFAULT_MARGIN);
		mMarkerDisplayFlag = SettingsViewer.get(this).getBoolean("xmdf_marker_display", true);
		mMarkerEditFlag = SettingsViewer.get(this).getBoolean("xmdf_marker_edit", true);
		mMarkerARGB = SettingsViewer.get(this).getInt("xmdf_marker_argb", MARKER_ARGB_RED);

		if (mPageView != null) {
			// The bookmark image is stored as a drawable resource id; if decoding it yields null,
			// the bundled bookmark_11 is used instead.
			int resource = SettingsViewer.get(this).getInt("bookmark_rsrc", R.drawable.bookmark_11);
			Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), resource);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.bookmark_11);
			}
			mPageView.bookmarkBitmap = bm;
		}

		// Because && binds tighter than ||, pagination starts when mBookInfo is still null or the
		// book's progress state is non-zero; otherwise the status is reset to STATUS_NONE so the
		// next reflow calls startParsePage.
		if (mBookInfo != null && mBookInfo.getProgressState() != 0 || mBookInfo == null) {
			startParsePage();
		} else {
			mRenderStatus = STATUS_NONE;
		}
		// PrepareBook is queued on each resume; it refreshes the book condition in the background
		// and then loads the jump list on the main thread.
		if (mBgHandler != null) {
			mBgHandler.post(new PrepareBook(this));
		}
	}

	/**
	 * The automatic and user bookmark strings are taken before super.onPause and before the
	 * mStopProcess check, so they are captured whenever the page view was built.
	 */
	@Override
	protected void onPause() {
		if (mPageView != null) {
			mPageView.onPause();
			mCurrentPageString = mMojiPages.makeAutoBookmarkString();
			mBookmarkString = mMojiPages.makeUserBookmarkString();
			if (Build.VERBOSE) Log.d(LOG_TAG, "onPause mCurrentPageString=" + mCurrentPageString + " mBookmarkString=" + mBookmarkString);
		}
		super.onPause();

		if (mStopProcess) {
			return;
		}

		// STATUS_STOP is set before cancelParsePage: the parse loop only continues while the
		// status is STATUS_DONE, so it leaves at its next check and the join inside
		// cancelParsePage can return, and draw runnables already queued skip their work.
		mRenderStatus = STATUS_STOP;
		cancelParsePage();

		// isFirst is false once the first page has been drawn; only then is the character index at
		// the top of the page saved, so a later reflow can return to it.
		if (mRenderer != null && mBookInfo != null && isFirst == false) {
			try {
				mCharIndex = mRenderer.getCharacterIndexAtPageHash(0);
				if (Build.VERBOSE) Log.d(LOG_TAG, "onPause mCharIndex=" + mCharIndex);
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}

		hideProgress();

		// Persists every viewer setting that onResume reads; apply writes asynchronously so the
		// pause is not blocked on storage.
		SettingsBase.Editor ed = SettingsViewer.edit(this);
		ed.putInt("moji_char_size", mCharSize);
		ed.putBoolean("display_title", isDisplayTitle);
		ed.putBoolean("display_page", isDisplayPage);

		ed.putInt("xmdf_char_pitch", mCharPitch);
		ed.putInt("xmdf_line_pitch", mLinePitch);
		ed.putInt("xmdf_text_color", mTextColor);
		ed.putInt("xmdf_page_margin", mPageMargin);
		ed.putBoolean("xmdf_marker_display", mMarkerDisplayFlag);
		ed.putBoolean("xmdf_marker_edit", mMarkerEditFlag);
		ed.putInt("xmdf_marker_argb", mMarkerARGB);
		ed.apply();

		// Both the pending auto-page callbacks and the base class's auto-forward state are
		// stopped, so no page turn fires while paused.
		mAutoPager.removeCallbacksAndMessages(null);
		stopAutoForward();
	}

	/**
	 * Releases the renderer by interrupt then dispose and nulls it in finally even when one of
	 * them throws; finishReader does the same, so whichever runs second sees null and skips it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mRenderer != null) {
			try {
				mRenderer.interrupt();
				mRenderer.dispose();
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			} finally {
				mRenderer = null;
			}
		}
		if (getApplication() instanceof ebiReaderApp) {
			((ebiReaderApp)getApplication()).clearBmpData();
		}

		if (mPageView != null) {
			mPageView.onDestroy();
		}

		// Quitting the looper ends the background HandlerThread; a PrepareBook still queued there
		// is dropped.
		if (mBgHandler != null) {
			mBgHandler.getLooper().quit();
		}
	}

	/**
	 * With volume keys enabled, volume up turns to the previous page and volume down to the next;
	 * the matching key-up events are consumed too, so the system does not also change the volume.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	   if (mEnableVolumeKey && event != null) {
		   if (event.getAction() == KeyEvent.ACTION_DOWN) {
			   int keyCode = event.getKeyCode();
			   if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				   if (Build.VERBOSE_READER) Log.d(LOG_TAG, "KEYCODE_VOLUME_UP");
				   // On the end page a volume key press is consumed without turning, keeping the
				   // end screen shown.
				   if (isEndPageDisplayed()) {
					   return true;
				   }

				   if (mPageView != null) {
					   // A manual turn cancels auto paging first, so the timer does not fire a
					   // second turn right after.
					   setAutoForward(false);
					   mPageView.toPrevPage();
					   return true;
				   }
			   } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				   if (Build.VERBOSE_READER) Log.d(LOG_TAG, "KEYCODE_VOLUME_DOWN");
				   if (isEndPageDisplayed()) {
					   return true;
				   }

				   if (mPageView != null) {
					   setAutoForward(false);
					   mPageView.toNextPage();
					   return true;
				   }
			   }
		   } else if (event.getAction() == KeyEvent.ACTION_UP) {
			   int keyCode = event.getKeyCode();
			   if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				   return true; // 処理済みの印
			   } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				   return true; // 処理済みの印
			   }
		   }
	   }
       return super.dispatchKeyEvent(event);
	}


	/**
	 * Releases the renderer, shared bitmap data and the page view as soon as the reader is closed,
	 * without waiting for onDestroy.
	 */
	@Override
	public void finishReader() {
		super.finishReader();

		if (mRenderer != null) {
			try {
				mRenderer.interrupt();
				mRenderer.dispose();
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			} finally {
				mRenderer = null;
			}
		}
		if (getApplication() instanceof ebiReaderApp) {
			((ebiReaderApp)getApplication()).clearBmpData();
		}

		if (mPageView != null) {
			mPageView.onDestroy();
		}
	}

	/**
	 * A configuration change invalidates on-screen geometry, so auto paging, marker editing, the
	 * open sub-menu dialog and the character selection are cleared; layout itself is redone only
	 * when the page view's new size reaches changeScreenSize.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Build.VERBOSE) Log.d(LOG_TAG, "onConfigurationChanged");

		mAutoPager.removeCallbacksAndMessages(null);
		stopAutoForward();
		endMarkerEdit();
		dismissXmdfDialog();

		if (mPageView != null) {
			mPageView.clearCharRect(true);
		}

		mDirection = 0;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& mDisplayMode == 11
				) {
			mDirection = 2;
		}
	}

	/**
	 * レンダラーエラーメッセージ
	 */
	private void rendererError() {
		// errShown comes from ViewerBase and keeps a second abort dialog from stacking on the
		// first; both buttons call setDefaultAndExit.
		if (Build.VERBOSE) Log.d(LOG_TAG, "rendererError");
		if (errShown) {
			// already dialog shown
			return;
		}
		CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.bookview_abort_title, R.string.bookview_abort_reboot, new CustomAlert.Callback() {
			@Override
			public void onClick(boolean isPositive) {
				setDefaultAndExit();
			}
		});
	}

	/** 画面のサイズ */
	private Rect mScreen = new Rect();

	/** 画面の半分のサイズ */
	private Rect mScreenSub = new Rect();

	/**
	 * ページの描画サイズを設定します。
	 *
	 * @param width
	 * @param height
	 */
	private void changeScreenSize(int width, int height) {
		// mScreen is the whole view and mScreenSub its left half for spread mode; for example 2400
		// by 1080 gives a 1200 by 1080 sub rectangle, which reflow uses when mDirection is 2.
		mScreen = new Rect(0, 0, width, height);
		mScreenSub = new Rect(0, 0, width / 2, height);
		reflow();
	}

	/** タイトル描画用フォント */
	Typeface mTextFont;

	/** 文字サイズ */
	private int mCharSize = DEFAULT_CHAR_SIZE;

	/**
	 * Replaced by the phone, full-HD or tablet table the first time reflow computes the device
	 * scale.
	 */
	private float[] textScales = TEXT_SCALE_PHONE;

	/** 文字間 */
	private final short[] CHAR_PITCH_VALUE = { 0, 1, 2 };
	/**
	 * CHAR_PITCH_VALUE and LINE_PITCH_VALUE map the stored setting index 0 to 2 onto the value
	 * passed to the renderer; any index outside 0 to 2 would fail in reflow.
	 */
	private int mCharPitch = DEFAULT_CHAR_PITCH;

	/** 行間 */
	private final short[] LINE_PITCH_VALUE = { 0, 1, 2 };
	private int mLinePitch = DEFAULT_LINE_PITCH;

	/** 頁マージン */
	private int mPageMargin = DEFAULT_MARGIN;

	/**
	 * Rows are selected by mPageMargin 0 to 2 and columns 0 to 3 are top, bottom, left and right
	 * fractions read by reflow. Portrait 1080 by 1920 with margin 1 gives top 154, bottom 192,
	 * left 81, right 81 pixels.
	 */
	private static final float[][] MARGIN_PORTRAIT = {
			{0.060f, 0.07f, 0.05f, 0.05f, 0.030f, 0.035f}, // 小
			{0.080f, 0.10f, 0.075f, 0.075f, 0.040f, 0.05f}, // 中
			{0.110f, 0.14f, 0.100f, 0.100f, 0.055f, 0.07f}, // 大
	};
	private static final float[][] MARGIN_LANDSCAPE = {
			{0.060f, 0.07f, 0.06f, 0.06f, 0.030f, 0.035f}, // 小
			{0.080f, 0.10f, 0.09f, 0.09f, 0.040f, 0.05f}, // 中
			{0.110f, 0.14f, 0.12f, 0.12f, 0.055f, 0.07f}, // 大
	};

	/** 文字色 */
	private static final int[] FOREGROUND_COLOR = { 0x000000, 0xFFFFFF, 0x483C2C };
	/**
	 * Index into FOREGROUND_COLOR and BACKGROUND_COLOR together, 0 to 2, so text and paper colours
	 * always change as a pair; index 0 pairs 0x000000 text with 0xFFFFFF paper.
	 */
	private int mTextColor = DEFAULT_TEXT_COLOR;
	/**
	 * Zero means the device scale has not been computed; reflow fills it once and keeps it for
	 * later layouts unless a test property overrides it.
	 */
	private float mTextScaleForDevice = 0;
	float mTitleTextSize = TITLE_TEXT_SIZE;

	/** 紙色 */
	private static final int[] BACKGROUND_COLOR = { 0xFFFFFF, 0x000000,	0xF2E6C2 };

	/** マーカー表示 */
	private boolean mMarkerDisplayFlag = false;
	/** マーカー編集フラグ */
	private boolean mMarkerEditFlag = false;
	/** マーカーの背景色 */
	private int mMarkerARGB = MARKER_ARGB_RED;

	/**
	 * isFirst stays true until the parse thread first publishes a page count, and isFirstDraw
	 * until PageDrawRunnable has restored the saved position and markers once.
	 */
	private boolean isFirst = false;
	private boolean isTouchGuard = true;
	private boolean isFirstDraw = true;

	/**
	 * Character index at the top of the page before a relayout; the parse loop waits until this
	 * index maps to a laid-out page before redrawing there.
	 */
	private long mCharIndex = 0;

	/**
	 * mBinding 0 means not chosen yet; reflow fills it from the book's initial binding, and
	 * getStich and setStich map it to and from the menu values 1 and 2.
	 */
	private int mBinding = 0; // 綴じ方向
	private int mDisplayMode = 10; // 表示モード
	private int mDirection = 0;

	private boolean isDisplayTitle = true; // タイトルの表示
	private boolean isDisplayPage = true; // ページ数表示

	/**
	 * True while PrepareBook runs on the background thread; it is cleared right after the
	 * main-thread part is posted, not after it runs.
	 */
	boolean isPrepareBook = false;

	/**
	 * Receives taps and size changes from MojiPageView; taps go to link handling and sizes drive
	 * the whole layout.
	 */
	private class PageViewListener implements MojiPageView.PageViewListener {
		@Override
		public void onPageViewTap(TapResult tapResult) {
			if (mPageView != null) {
				mPageView.NoPrePagingGetLinkInfoANDJump(tapResult);
			}
		}

		@Override
		public void onPageViewSizeChanged(int w, int h) {
			// The spread decision here compares the view's own width and height rather than the
			// device orientation.
			mDirection = 0;
			if (w > h && mDisplayMode == 11) {
				mDirection = 2;
			}

			changeScreenSize(w, h);
		}
	}

	/**
	 * Draws on the main thread after the parse thread posts it; the first run also restores the
	 * saved reading position, the user bookmark and the markers.
	 */
	private Runnable mPageDrawRunnable = new PageDrawRunnable();

	private class PageDrawRunnable implements Runnable {
		@Override
		public void run() {
			try {
				if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "PageDrawRunnable#run start");

				// Skipped entirely once onPause has set STATUS_STOP, so a run posted just before
				// pausing does not draw.
				if (mRenderStatus != STATUS_STOP) {
					setTotalPage();

					if (isFirstDraw) {
						// The third movePage argument is 0 when there is no saved string or it
						// starts with COVER_TAG or BODY_TAG, and 100 for any other saved string.
						if (mCurrentPageString == null || mCurrentPageString.startsWith(COVER_TAG) || mCurrentPageString.startsWith(BODY_TAG)) {
							mRenderer.movePage(0, 6, 0, new EbiHead.pLong());
						} else {
							mRenderer.movePage(0, 6, 100, new EbiHead.pLong());
						}
						setTotalPage();
						mMojiPages.loadBookmark(mCurrentPageString, mBookmarkString);
						// A saved page index is restored directly. Otherwise drawing is positioned
						// by the saved character index; a body position (above 0, the cover is
						// saved as 0) leaves the cover slot, so that the move is drawn.
						if (mMojiPages.getAutoBookmarkPageIndex() >= 0) {
							mMojiPages.setCurrentPage(mMojiPages.getAutoBookmarkPageIndex(), 0);
						} else {
							if (mMojiPages.getAutoBoomMarkCharIndex() > 0) mMojiPages.setCurrentPage(1, 0);
							mPageView.setParamDrawImage(7, 0, mMojiPages.getAutoBoomMarkCharIndex());
						}

						// markerInfos is ViewerBase's saved marker list; it is handed to the
						// renderer once, on the first draw, after the layout exists.
						if (markerInfos != null) {
							mRenderer.setMarkerList(markerInfos);
						}

						isFirstDraw = false;
					}
					mPageView.drawImage();
				}
				if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "PageDrawRunnable#run end");
			} catch (Exception e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}
	}

	private Runnable mTotalPageDrawRunnable = new TotalPageDrawRunnable();

	/**
	 * Posted when the parse thread finishes a book whose progress state is 0; it publishes the
	 * final page count and resets the status to STATUS_NONE so the next reflow uses
	 * startParsePage.
	 */
	private class TotalPageDrawRunnable implements Runnable {
		@Override
		public void run() {
			try {
				if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "TotalPageDrawRunnable#run start");
				if (mRenderStatus != STATUS_STOP) {
					setTotalPage();

					mRenderStatus = STATUS_NONE;
				}
				if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "TotalPageDrawRunnable#run end");
			} catch (Exception e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}
	}

	/**
	 * Handler on the "bgThread" looper created in onCreate; it is null if onCreate stopped early,
	 * which onResume and onDestroy check.
	 */
	Handler mBgHandler;

	/**
	 * Rebuilds the layout from the current settings and screen size, then restarts pagination. All
	 * renderer settings are pushed before parseContent so the new layout uses them, and an
	 * exception from the renderer abandons the rest of the relayout.
	 */
	private void reflow() {

		try {
			// After the first draw, pagination is stopped before the renderer is reconfigured and
			// the top character index is kept so drawing can return to it.
			if (mBookInfo != null && isFirst == false) {
				cancelParsePage();

				try {
					mCharIndex = mRenderer.getCharacterIndexAtPageHash(0);
				} catch (RendererException e) {
					if (Build.VERBOSE) e.printStackTrace();
				}
			}

			// 端末のDPIから文字倍率を決める
			if (mTextScaleForDevice == 0) {
				// Only the first value of the returned DPI array is used. A phone at 480 gets
				// 480/384 = 1.25, title 28.5 and the full-HD table; a phone at 320 gets about
				// 0.938 and title about 17.8; a tablet at 200 gets about 0.877 and title about
				// 13.3.
				float[] dpi = DeviceInfo.getDpi(this, Build.DEBUG);
				if (!Support.isTablet(this)) {
					// At 400 or more the phone title size is fixed at 28.5 rather than scaled,
					// while below it the base size 19 is multiplied by the device scale.
					if (dpi[0] >= 400) {
						mTextScaleForDevice = dpi[0] / 384f;
						mTitleTextSize = TITLE_TEXT_SIZE_FULLHD;
						textScales = TEXT_SCALE_FULLHD;
					} else {
						mTextScaleForDevice = dpi[0] / 341f;
						mTitleTextSize = TITLE_TEXT_SIZE * mTextScaleForDevice;
						textScales = TEXT_SCALE_PHONE;
					}
				} else {
					// Tablets at 250 or more keep a scale of exactly 1.0 with the full-HD title
					// size; all tablets use TEXT_SCALE_TABLET.
					if (dpi[0] >= 250) {
						mTextScaleForDevice = 1.0f;
						mTitleTextSize = TITLE_TEXT_SIZE_FULLHD;
					} else {
						mTextScaleForDevice = dpi[0] / 228f;
						mTitleTextSize = TITLE_TEXT_SIZE_TABLET * mTextScaleForDevice;
					}
					textScales = TEXT_SCALE_TABLET;
				}
			}

			{
				// テストコード
				final String TEST_FONT_SCALE = Build.getTestProperty("test.font.scale");
				// Test properties override the computed scale on every reflow; the ignore property
				// is checked second, so it wins and forces 1.
				if (TEST_FONT_SCALE != null) {
					mTextScaleForDevice = Float.parseFloat(TEST_FONT_SCALE);
				}
				final String TEST_FONT_SCALE_IGNORE_DEVICE = Build.getTestProperty("test.ignore.device.font");
				if (TEST_FONT_SCALE_IGNORE_DEVICE != null) {
					mTextScaleForDevice = 1;
				}
			}

			if (mScreen == null || mScreenSub == null) {
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "mScreen is null");
			}
			if (Build.VERBOSE) Log.d(LOG_TAG, "mCharIndex:" + mCharIndex);
			if (Build.VERBOSE) Log.d(LOG_TAG, "mTextFont:" + TEXT_FONT);
			if (Build.VERBOSE) Log.d(LOG_TAG, "textScales:" + textScales[mCharSize]);
			if (Build.VERBOSE) Log.d(LOG_TAG, "mBinding:" + mBinding);
			if (Build.VERBOSE) Log.d(LOG_TAG, "mCharPitch:" + mCharPitch);
			if (Build.VERBOSE) Log.d(LOG_TAG, "mLinePitch:" + mLinePitch);
			if (Build.VERBOSE) Log.d(LOG_TAG, "mDirection:" + mDirection);

			// The colour tables hold plain RGB, so each channel is masked and shifted out;
			// 0x483C2C splits into r 72, g 60 and b 44.
			int foregroundColor = FOREGROUND_COLOR[mTextColor];
			short r = (short) ((foregroundColor & 0x00FF0000) >> 16);
			short g = (short) ((foregroundColor & 0x0000FF00) >> 8);
			short b = (short) ((foregroundColor & 0x000000FF));
			int backgroundColor = BACKGROUND_COLOR[mTextColor];
			short r2 = (short) ((backgroundColor & 0x00FF0000) >> 16);
			short g2 = (short) ((backgroundColor & 0x0000FF00) >> 8);
			short b2 = (short) ((backgroundColor & 0x000000FF));

			try {
				mRenderer.setTextColor(r, g, b);
				mRenderer.setBackGroundColor(r2, g2, b2);
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}

			// マーカー状態をPageViewに設定する
			mPageView.setMarkerDrawable(mMarkerDisplayFlag);
			mPageView.setMarkerEditable(mMarkerEditFlag);
			// マーカー背景色
			mRenderer.setMarkerColor(mMarkerARGB);

			// フォント / 文字間 / 行間
			try {
				mRenderer.setUserFont(TEXT_FONT, TEXT_FONT.length(), SUB_FONT, SUB_FONT.length());
				mRenderer.setCharPitch(CHAR_PITCH_VALUE[mCharPitch]);
				mRenderer.setLinePitch(LINE_PITCH_VALUE[mLinePitch]);
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}

			boolean result;
			Rect rect = mScreen;
			// Which rectangle is laid out depends on mDirection, but portrait or landscape margins
			// are chosen from the full mScreen, so a spread on a landscape screen uses landscape
			// fractions of the half-width size.
			if (mDirection == 2) { // 見開き表示は片側のサイズ
				rect = mScreenSub;
			}

			// マージン設定
			float top, bottom, left, right;
			int height = rect.height();
			int width = rect.width();
			// Landscape 2400 by 1080 in spread mode with margin 1 lays out 1200 by 1080 and gives
			// top 86, bottom 108, left 108 and right 108 pixels.
			if (mScreen.height() > mScreen.width()) {
				top = height * MARGIN_PORTRAIT[mPageMargin][0];
				bottom = height * MARGIN_PORTRAIT[mPageMargin][1];
				left = width * MARGIN_PORTRAIT[mPageMargin][2];
				right = width * MARGIN_PORTRAIT[mPageMargin][3];
			} else {
				top = height * MARGIN_LANDSCAPE[mPageMargin][0];
				bottom = height * MARGIN_LANDSCAPE[mPageMargin][1];
				left = width * MARGIN_LANDSCAPE[mPageMargin][2];
				right = width * MARGIN_LANDSCAPE[mPageMargin][3];
			}

			// The Rect carries margin sizes, not coordinates: its left, top, right and bottom
			// fields hold the four rounded widths computed above.
			Rect margin = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
			XmdfFixedLayout.setMarginRect(margin);
			if (Build.VERBOSE) Log.d(LOG_TAG, "setMarginRect: " + margin);

			// The text scale is the table entry times the device scale; for example index 2 on a
			// 480-dpi phone gives 1.0 times 1.25 = 1.25.
			result = mRenderer.parseContent(rect, 0L, textScales[mCharSize] * mTextScaleForDevice, mBinding, -1, mDirection);

			Paint paint = new Paint();
			paint.setAntiAlias(true); // アンチエイリアス
			paint.setTypeface(mTextFont); // フォント指定
			paint.setTextSize(mTitleTextSize); // サイズ
			// Adds a fully opaque alpha byte, since the foreground table entries have none and a
			// zero alpha would draw nothing.
			paint.setColor(foregroundColor | 0xFF000000); // カラー指定
			mPageView.setTextPaint(paint, mTitleTextSize, margin);
			if (Build.VERBOSE) Log.d(LOG_TAG, "parseContent: " + result);

			// Pagination is started only when parseContent returns false; a true result leaves the
			// current parse thread state as it is.
			if (result == false) {
				// 綴じ方向を決めて頁解析を開始する
				BookInfo bookInfo = mRenderer.getBookInfo();
				// The binding is taken from the book only while still 0, so a choice made through
				// setStich survives later relayouts.
				if (mBinding == 0) {
					mBinding = bookInfo.getInitialBinding();
				}
				if (mRenderStatus == STATUS_NONE) {
					startParsePage();
				} else {
					restartParsePage();
				}
			}
		} catch (RendererException e) {
			if (Build.VERBOSE) e.printStackTrace();

		}
	}

	/** 本文の目次 */
	private List<BookChapter> mojiChapters;

	/**
	 * Rebuilds mojiChapters from the renderer's index list; it is left null while no body pages
	 * exist, when the list is empty, or when an exception occurs. It runs on the parse thread at
	 * the end of pagination and on the main thread from getChapter.
	 */
	private void updateChapter() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "updateChapter: " + mMojiPages.getBodyPages());

		mojiChapters = null;

		if (mMojiPages.getBodyPages() > 0) {
			try {
				List<BookChapter> chapters = new ArrayList<BookChapter>();
				List<BookIndex> indexList = mRenderer.getBookInfo().getIndexList();
				if (indexList == null || indexList.size() == 0) {
					if (Build.VERBOSE) Log.d(LOG_TAG, "no indexes");
					return;
				}

				Iterator<BookIndex> it = indexList.iterator();
				while (it.hasNext()) {
					BookIndex index = it.next();
					// 頁オフセットからノンブルを求める
					long pageIndex = mRenderer.getBookMarkNombre(Utility.stringPageOffsetToLong(index.getPageOffset()));
					// A page index stored in the index entry, when non-zero, wins over the number
					// computed from the page offset.
					if (index.getPageIndex() != 0) {
						pageIndex = index.getPageIndex();
					}
					BookChapter item = new BookChapter(index.getTitle(), (int) pageIndex);
					item.mPageString = BODY_TAG + index.getPageOffset();
					if (Build.VERBOSE) Log.d(LOG_TAG, "chapter: " + index.getTitle() + " " + pageIndex + " " + item.mPageString);

					chapters.add(item);
				}
				mojiChapters = chapters;

			} catch (RendererException e) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "rendererException");
				if (Build.VERBOSE) e.printStackTrace();
			} catch (Exception e) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "Exception");
				if (Build.VERBOSE) e.printStackTrace();
			}
		} else {
			if (Build.VERBOSE) Log.d(LOG_TAG, "renderer not yet ready");
		}
	}

	/**
	 * 本文の総頁数を設定します
	 *
	 * @throws RendererException
	 */
	private void setTotalPage() throws RendererException {
		// Also refreshes mBookInfo, whose presence reflow and onPause treat as a finished first
		// layout. In spread mode the larger side wins: 120 left and 121 right pages give 121 body
		// pages.
		if (mRenderer == null)
			return;
		mPageView.setRenderer(mRenderer);

		mBookInfo = mRenderer.getBookInfo();

		long bodyPages = 0;
		mPageView.needUpdateNomber = true;
		if (mDirection == 2) {
			long bodyPagesLeft = mRenderer.getLeftPageNombreMax();
			long bodyPagesRight = mRenderer.getRightPageNombreMax();
			// 頁数が多い方を採用する
			bodyPages = bodyPagesLeft;
			if (bodyPagesRight > bodyPages) {
				bodyPages = bodyPagesRight;
			}
		} else {
			bodyPages = mRenderer.getSinglePageNombreMax();
		}
		mMojiPages.setBodyPages((int) bodyPages);
	}

	/**
	 * Paginates on a separate low-priority thread while holding the mPageDrawRunnable monitor. It
	 * draws as early as possible, first at the book start and then at the saved character
	 * position, and posts TotalPageDrawRunnable when the book is fully laid out.
	 */
	private class ParsePageRunnable implements Runnable {
		public boolean mIsCanceled = false;

		@Override
		public void run() {
			try {
				synchronized (mPageDrawRunnable) {
					if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "start ParsePageRunnable#run");

					if (mIsCanceled) {
						if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "cancel ParsePageRunnable#run");
						return;
					}
					// A true result on the first call skips the loop: the draw is posted and the
					// thread ends without refreshing the chapter list.
					boolean result = mRenderer.parsePageNoPrepaging();

					boolean first = false;
					if (result) {
						mHandler.post(mPageDrawRunnable);
						isFirst = false;
						if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "already ParsePageRunnable#run");
						return;
					}

					// On the first layout the page count is published and the first page is drawn
					// before the rest of the book is paginated, so reading can start early.
					if (isFirst) {
						if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "first page draw");
						setTotalPage();
						isFirst = false;
						mHandler.post(mPageDrawRunnable);
						first = true;
					}

					try {
						// Iterates only while mRenderStatus is STATUS_DONE and the run is not
						// cancelled; it ends when parsePageNoPrepaging returns true, when the
						// status changes, when the renderer is null or on cancellation.
						while (true) {
							if (mRenderStatus == STATUS_DONE) {
								if (mIsCanceled) {
									if (Build.VERBOSE)
										Log.d(LOG_TAG_THREAD, "cancel ParsePageRunnable#run");
									return;
								}

								if (mRenderer == null) break;

								if (mRenderer != null) {
									result = mRenderer.parsePageNoPrepaging();

									// A page index above 0 for the saved character means the page
									// holding the previous reading position is laid out, so it is
									// drawn once, guarded by first, without waiting for the rest
									// of the book.
									int index = mRenderer
											.getPageIndexAtCharacterIndex(mCharIndex);
									if (index > 0 && first == false) {
										if (Build.VERBOSE)
											Log.d(LOG_TAG_THREAD, "current pos parse finish");
										first = true;
										setTotalPage();
										mHandler.post(mPageDrawRunnable);
									}
									// A false result means more pages remain; the 10 ms sleep
									// gives other threads time between parsing steps.
									if (!result) {
										Thread.sleep(10);
										continue;
									}
									setTotalPage();
								}
							}

							break;
						}

						// The final count is posted only for an uncancelled run whose book reports
						// progress state 0.
						if (mIsCanceled == false) {
							if (mBookInfo != null && mBookInfo.getProgressState() == 0) {
								if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "finish parse and draw");
								mHandler.post(mTotalPageDrawRunnable);
							}
						}

						setTotalPage();
						updateChapter();
					} catch (NullPointerException e) {
						if (Build.VERBOSE) e.printStackTrace();
					}
				}
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			} catch (InterruptedException e) {
				if (Build.VERBOSE) e.printStackTrace();
			} finally {
				if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "finish ParsePageRunnable#run");
				// Posted on every exit path, including cancellation, so the progress dialog is
				// hidden and the touch guard is lifted whenever the thread ends.
				mHandler.post(mProgressDismissRunnable);
			}
		}
	}

	/**
	 * The current parse runnable and its thread; cancelParsePage flags and joins them and then
	 * clears both.
	 */
	private ParsePageRunnable mParsePageRunnable = null;
	private Thread mParsePageThread = null;
	/**
	 * Created when the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the main thread.
	 */
	private Handler mHandler = new Handler();
	private Boolean mStopProcess = false;
	public int mRenderStatus = STATUS_NONE;

	/**
	 * parsePageスレッドを開始します。
	 *
	 */
	private void startParsePage() {
		// Any previous parse thread is cancelled and joined first, so these methods never leave
		// two parse threads running; the status is set to STATUS_DONE before the new thread starts
		// so its loop can proceed.
		if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "startParsePage");
		cancelParsePage();

		mRenderStatus = STATUS_DONE;
		mParsePageRunnable = new ParsePageRunnable();
		Thread thread = new Thread(mParsePageRunnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setName("parsePageThread");
		thread.start();
		mParsePageThread = thread;
	}

	/**
	 * parsePageスレッドを再開します。
	 */
	private void restartParsePage() {
		// startParsePage overwrites this status with STATUS_DONE after cancelling the old thread,
		// so the new parse thread starts with STATUS_DONE.
		if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "restartParsePage");

		mRenderStatus = STATUS_WATE;
		startParsePage();
	}

	/**
	 * parsePageスレッドを取り消します。
	 */
	private void cancelParsePage() {
		// Cancellation is cooperative: the flag is read only at the start of run and in the loop,
		// so join blocks the calling thread until any running parsePageNoPrepaging call returns.
		// Pending draw runnables are removed so a layout being replaced is not drawn.
		if (Build.VERBOSE) Log.d(LOG_TAG_THREAD, "cancelParsePage");
		if (mParsePageRunnable != null) {
			mParsePageRunnable.mIsCanceled = true;
		}
		if (mParsePageThread != null) {
			try {
				mParsePageThread.join();
			} catch (InterruptedException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}

		mHandler.removeCallbacks(mPageDrawRunnable);
		mHandler.removeCallbacks(mTotalPageDrawRunnable);

		mParsePageRunnable = null;
		mParsePageThread = null;
	}

	/**
	 * Returns 0 until the page view exists.
	 */
	@Override
	public int getCurrentPage() {
		if (mPageView == null)
			return 0;

		return mMojiPages.getCurrentPage();
	}

	/**
	 * The stored string form depends on how the user bookmark was recorded: BOOKMARKEBI_TAG with a
	 * page index when one is kept, otherwise BOOKMARK_TAG with the character index.
	 */
	@Override
	public BookChapter getBookMarkChapt() {
		int pageIndex = getBookMark();
		if (pageIndex >= 0) {
			BookChapter bookmark = new BookChapter(getString(R.string.bookmark), pageIndex);
			if (mMojiPages.getUserBookmarkPageIndex() >= 0) {
				bookmark.mPageString = BOOKMARKEBI_TAG + mMojiPages.getUserBookmarkPageIndex();
			} else {
				bookmark.mPageString = BOOKMARK_TAG + mMojiPages.getUserBookmarkCharIndex();
			}
			return bookmark;
		}

		return null;
	}

	/**
	 * Returns the page to show for the user bookmark, or -1 for none. A stored page index wins;
	 * otherwise a positive character index on the current page yields the current page, and
	 * elsewhere the renderer's page number when above 0.
	 */
	@Override
	public int getBookMark() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "getBookMark()");

		if (mRenderer == null || mPageView == null) {
			return -1;
		}

		int pageIndex = mMojiPages.getUserBookmarkPageIndex();
		if (pageIndex >= 0) {
			return pageIndex;
		}
		long charIndex = mMojiPages.getUserBookmarkCharIndex();

		if (charIndex > 0) {
			int bookMarkStatus = (int)mRenderer.confirmBookMark(charIndex);
			if (bookMarkStatus != MojiPageView.V_BOOKMARK_DOES_NOT_EXISTS) {
				return getCurrentPage();
			}

			long index = mRenderer.getBookMarkNombre(charIndex);
			if (index > 0) {
				return (int)index;
			}
		}

		return -1;
	}

	/**
	 * Body pages are matched through the renderer by the bookmark's character index; cover and
	 * appendix pages are matched by comparing page indexes.
	 */
	@Override
	public boolean isCurrentPageBookmark() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "isCurrentPageBookmark()");
		if (mRenderer == null || mMojiPages == null) {
			return false;
		}

		MojiPages.Page page = mPageView.getCurrentPageType();
		if (Build.VERBOSE) Log.d(LOG_TAG, "page.type[" + page.type + "].index[" + page.index + "]");
		if (page.type == MojiPages.PageType.BODY) {
			int bookmarkStatus = (int)mRenderer.confirmBookMark(mMojiPages.getUserBookmarkCharIndex());
			if (Build.VERBOSE) Log.d(LOG_TAG, "bookmarkStatus[" + bookmarkStatus + "]");
			if (bookmarkStatus != MojiPageView.V_BOOKMARK_DOES_NOT_EXISTS) {
				return true;
			}

		} else {
			if (mMojiPages.getCurrentPage() == mMojiPages.getUserBookmarkPageIndex()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reports 100 before MojiPages exists, so callers that need a positive total get one during
	 * startup.
	 */
	@Override
	public int getTotalPage() {
		if (mMojiPages == null) {
			return 100;
		}

		return mMojiPages.getTotalPages();
	}

	@Override
	public void scrollToPage(int position) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "scrollToPage:" + position);
		if (mPageView == null) {
			return;
		}

		mPageView.moveToPageIndex(position);
	}

	/**
	 * Choosing the link-return entry pops it from the stack before moving, so the next return
	 * entry is the one beneath it.
	 */
	@Override
	public void jumpToChapter(BookChapter item) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "jumpToChapter: " + item.getName() + " " + item.mPageString);
		if (item != null && item.mPageString != null) {
			if (item.isLinkReturn) {
				removeLinkReturnPage();
			}
			mPageView.moveToPage(item.mPageString);
		}
	}

	/**
	 * The previous selection is cleared before moving, then the hit's character rectangle is
	 * selected on the new page with mode 2.
	 */
	public void jumpToSearch(SearchResult searchResult) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "jumpToSearch(" + searchResult + ")");

		// 前の選択範囲を消去する
		mPageView.clearCharRect(false);

		String charIndex = BOOKMARK_TAG + searchResult.getHitCharIndex();

		mPageView.moveToPage(charIndex);
		try {
			SelectCharRect selectCharRect = mRenderer.getSearchCharRectangle(searchResult);
			mPageView.setCharRect(selectCharRect, 2);
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	public void jumpToBookTag(BookTagInfo bookTagInfo) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "jumpToBookTag(" + bookTagInfo + ")");

		String charIndex = BOOKMARK_TAG + bookTagInfo.getCharIndex();

		if (Build.VERBOSE) Log.d(LOG_TAG, "pageString[" + charIndex + "]");

		mPageView.moveToPage(charIndex);
	}

	/**
	 * The renderer converts the marker into a page offset, which is then used with BOOKMARK_TAG
	 * like a character position.
	 */
	public void jumpToMarker(MarkerInfo markerInfo) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "jumpToMarker(" + markerInfo + ")");

		try {
			String pageString = BOOKMARK_TAG + mRenderer.getPageOffsetMarkerNoPrepaging(markerInfo);
			if (Build.VERBOSE) Log.d(LOG_TAG, "pageString[" + pageString + "]");

			mPageView.moveToPage(pageString);
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a menu entry for the most recent link return; when the page has no string form, the
	 * saved character index is used with BOOKMARK_TAG.
	 */
	@Override
	public BookChapter getLinkReturnChapt() {
		if (linkReturnPage.isEmpty()) {
			return null;
		}

		LinkReturnPage lrp = getLinkReturnPage();
		BookChapter bookmark = new BookChapter(getString(R.string.link_return), lrp.page.index);
		bookmark.isLinkReturn = true;
		bookmark.mPageString = lrp.page.toString();
		if (bookmark.mPageString == null) {
			bookmark.mPageString = BOOKMARK_TAG + lrp.charIndex;
		}
		return bookmark;
	}

	/**
	 * Always -1; the return target is supplied through getLinkReturnChapt instead.
	 */
	@Override
	public int getLinkReturn() {
		return -1;
	}

	/**
	 * Index 0 is the newest entry: addLinkReturnPage inserts there and both getLinkReturnPage and
	 * removeLinkReturnPage read there, so callers must make sure the stack is not empty.
	 */
	public LinkReturnPage getLinkReturnPage() {
		return linkReturnPage.get(0); // return top
	}

	public void addLinkReturnPage(MojiPages.Page page, long charIndex) {
		linkReturnPage.add(0, new LinkReturnPage(page, charIndex)); // add top.
	}

	public void removeLinkReturnPage() {
		linkReturnPage.remove(0);
	}

	/**
	 * isLinkReturn is not used; every jump by page index also stops auto forwarding.
	 */
	@Override
	public void jumpToPage(int page, boolean isLinkReturn) {
		mPageView.moveToPageIndex(page);
		stopAutoForward();
	}

	@Override
	public void jumpToShop(int page) {
		// 自動ページ送りを停止する
		mAutoPager.removeCallbacksAndMessages(null);
		stopAutoForward();

		Dialog launchDialog = ShopLauncher.goShopUrl(this, getShopParam(), true);
		if (launchDialog != null) {
			launchDialog.setOnDismissListener(onDismissDialog);
		}
	}

	@Override
	public ShopLauncher.Parameter getShopParam() {
		ShopLauncher.Parameter param = new ShopLauncher.Parameter();

		param.bookID = mEBook.tcBookID;
		param.langID = mEBook.tcLanguage;
		param.currentPage = getCurrentPage();

		return param;
	}

	@Override
	public boolean isJumpChapter() {
		return true;
	}

	public int getDirection() {
		return mDirection;
	}

	/**
	 * Skips showing progress once startup has failed and mStopProcess is set.
	 */
	public void showProgressDialog() {
		if (mStopProcess) {
			return;
		}
		super.showProgress();
	}

	private Runnable mProgressShowRunnable = new Runnable() {
		@Override
		public void run() {
			showProgressDialog();
		}
	};

	/**
	 * Besides hiding progress, lifting the touch guard here is what makes the page view
	 * interactive after pagination ends.
	 */
	private Runnable mProgressDismissRunnable = new Runnable() {
		@Override
		public void run() {
			hideProgress();
			isTouchGuard = false;
		}
	};

	/**
	 * Each tick turns the page unless paused or the UI overlay is visible, then calls
	 * setAutoForward again to schedule the next tick, forming a self-rescheduling chain that stops
	 * when auto forward is off.
	 */
	private Runnable mAutoPagerRunnable = new Runnable() {
		@Override
		public void run() {
			// 自動ページ送り
			if (mAutoForward) {

				if (!mPauseAutoForward) {
					if (uiOverlay.isVisibility == false) {
						mPageView.toNextPage();
					}
				}
				if (Build.VERBOSE) Log.d(LOG_TAG, "mAutoForward[" + mAutoForward + "]");
				setAutoForward(mAutoForward);
			}
		}
	};

	@Override
	public void setAutoForward(boolean autoForward) {
		super.setAutoForward(autoForward);

		// The delay is in seconds, so a setting of 5 posts the next tick after 5000 ms; a time of
		// 0 or less schedules nothing and the chain ends.
		if (mAutoForward) {
			int time = getAutoForwardTime();
			if (time > 0) {
				mAutoPager.postDelayed(mAutoPagerRunnable, time * 1000);
			}
		} else {
			mAutoPager.removeCallbacks(mAutoPagerRunnable);
		}
	}

	@Override
	public void updateDisplay() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "updateDisplay: " + getCurrentPage() + " of " + getTotalPage());

		// Nothing is refreshed while the total is zero or less, including the base class's display
		// update.
		if (getTotalPage() <= 0) {
			return;
		}

		if (mPageView != null) {
			mPageView.redraw(); // (drawImage alone leaves a body page as drawn)
		}

		super.updateDisplay();
	}

	/**
	 * The UI's last page index is one less than the total: 250 pages give a maximum of 249.
	 */
	@Override
	public int getMaxUIPage() {
		return getTotalPage() - 1;
	}

	/**
	 * The first selectable UI page is 1 when the book has no cover prefix pages, and 0 otherwise.
	 */
	@Override
	public int getMinUIPage() {
		// 「表紙」ある場合 -> 0
		// 「表紙」ない場合 -> 1
		if (mEBook != null && mMojiPages != null && mMojiPages.getPrefixPages() == 0) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public BookChapter[] getChapter() {
		// The chapter list is rebuilt before use so it reflects the current layout and binding.
		updateChapter();

		List<EBookChapter> chapters = new ArrayList<EBookChapter>();
		// 「表紙」の目次項目 先頭
		if (mMojiPages != null && mMojiPages.getPrefixPages() > 0) {
			MojiPages.Page page = mMojiPages.getPrefixPage(MojiPages.PageType.COVER, 0);
			if (page != null) {
				BookChapter cover = new BookChapter(getString(R.string.cover_page), 0);
				cover.mPageString = page.toString();
				chapters.add(cover);
			}
		}

		// 本文目次（目次の先頭が1頁目でなければ）
		BookChapter body = new BookChapter(getString(R.string.honbun), 1);
		body.mPageString = BODY_TAG + "0";
		// The body entry pointing at page 1 is added when the book has no chapters or its first
		// chapter starts after page 1.
		if (mojiChapters == null || mojiChapters.size() == 0) {
			chapters.add(body);
		} else if (mojiChapters.get(0).mIndex > 1) {
			chapters.add(body);
		}
		if (mojiChapters != null && mojiChapters.size() > 0) {
			chapters.addAll(mojiChapters);
		}

		// 「追記」の目次項目 末尾
		// 「リンクジャンプ」の目次項目 末尾（「追記」の後）
		// 「奥付」の目次項目 末尾（「リンクジャンプ」の後）
		if (mMojiPages != null && mMojiPages.getPostfixPages() > 0) {
			// Appendix entries are numbered after the body: postfix offset 300 and page index 2
			// give page 302.
			int postfixPageOffset = mMojiPages.getPostfixOffset();

			// 「追記」
			MojiPages.Page page = mMojiPages.getPostfixPage(MojiPages.PageType.ADDENDUM, 0);
			if (page != null) {
				String name = getString(R.string.addendum);
				for (EBookChapter chapt: chapters) {
					if (chapt.getName().contains(name)) {
						name = getString(R.string.addendum2);
						break;
					}
				}
				BookChapter addendum = new BookChapter(name, postfixPageOffset + page.index);
				addendum.mPageString = page.toString();
				chapters.add(addendum);
			}

			// 「リンクジャンプ」
			page = mMojiPages.getPostfixPage(MojiPages.PageType.LINKJUMP, 0);
			if (page != null) {
				BookChapter linkjump = new BookChapter(getString(R.string.link_jump), postfixPageOffset + page.index);
				linkjump.mPageString = page.toString();
				chapters.add(linkjump);
			}

			// 「奥付」
			page = mMojiPages.getPostfixPage(MojiPages.PageType.COPYRIGHT, 0);
			if (page != null) {
				String name = getString(R.string.okuzuke);
				for (EBookChapter chapt: chapters) {
					if (chapt.getName().contains(name)) {
						name = getString(R.string.okuzuke2);
						break;
					}
				}
				BookChapter copyright = new BookChapter(name, postfixPageOffset + page.index);
				copyright.mPageString = page.toString();
				chapters.add(copyright);
			}
		}

		// しおりを先頭に追加する
		BookChapter bookmark = getBookMarkChapt();
		// The bookmark entry is put first, ahead of the cover.
		if (bookmark != null) {
			chapters.add(0, bookmark);
		}

		return chapters.toArray(new BookChapter[chapters.size()]);
	}

	@Override
	public void setBookMark(boolean isBookmarking) {
		if (isBookmarking) {
			// ブックマーク、本文のみに限定する
			try {
				MojiPages.Page page = mPageView.getCurrentPageType();
				if (page.type != MojiPages.PageType.BODY) {
					return;
				}

				// The bookmark is stored by the character index at the top of the page with no
				// page index; non-body pages return before anything is stored or redrawn.
				long currentCharIndex = mRenderer.getCharacterIndexAtPageHash(0);
				mMojiPages.setUserBookmark(currentCharIndex, -1);
			} catch (RendererException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		} else {
			// Passing -1 for both values removes the user bookmark.
			mMojiPages.setUserBookmark(-1, -1); // off
		}

		updateDisplay();
	}

	@Override
	public void setReadMark(boolean isReadMark) {
		super.setReadMark(isReadMark);
		if (Build.VERBOSE) Log.d(LOG_TAG, "toggleReadMark: " + mCompleteDate);
		updateDisplay();
	}

	/**
	 * 0 is portrait; a square or wider screen, or a missing screen or page view, decides as shown,
	 * with a square screen giving 1.
	 */
	@Override
	public int getOrientation() {
		if (mScreen == null || mPageView == null) {
			return 0;
		}

		if (mScreen.width() < mScreen.height()) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Returns false, allowing a binding change, only on a body page whose compulsion info allows a
	 * baseline change; a book that forces its binding, any other page type, missing info or an
	 * exception all give true.
	 */
	@Override
	public boolean isForceBinding() {
		// 綴じ方向の変更が許可されるかチェックする
		if (Build.VERBOSE) Log.d(LOG_TAG, "isForceBinding()");

		if (mBookInfo != null && mBookInfo.isForceBinding()) {
			return true;
		}

		MojiPages.Page page = mPageView.getCurrentPageType();
		if (page.type != MojiPages.PageType.BODY) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "not body -> force binding[true]");
			return true;
		}

		try {
			long currentCharIndex = mRenderer.getCharacterIndexAtPageHash(0);
			MenuChangeEnableInfo info = mRenderer.getPageCompulsionInfo(0);
			if (info != null) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "force binding[" + info.baselineEnabelChage + "]");
				return !info.baselineEnabelChage;
			}

		} catch (RendererException e) {
			if (Build.VERBOSE) e.printStackTrace();
		}

		if (Build.VERBOSE) Log.d(LOG_TAG, "error -> force binding[true]");

		return true;
	}

	/**
	 * mBinding 1 is reported as 2 and anything else as 1, so setStich(2) gives mBinding 1 and
	 * getStich 2, while an unchosen binding 0 reports 1.
	 */
	@Override
	public int getStich() {

		if (mBinding == 1) {
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public void setStich(int stich) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setStich: " + stich);

		// The menu value is ignored whenever the binding is forced, so no relayout happens.
		if (isForceBinding()) {
			// NOP
			return;
		}

		if (stich == 2) {
			mBinding = 1;
		} else {
			mBinding = 2;
		}

		reflow();
	}

	@Override
	public int getDisplayMode() {
		return mDisplayMode;
	}

	@Override
	public void setDisplayMode(int displayMode) {
		mDisplayMode = displayMode;
		if (Build.VERBOSE) Log.d(LOG_TAG, "setDisplayMode: " + mDisplayMode);

		// Display mode 11 turns spread mode on regardless of orientation here.
		if (mDisplayMode == 11) {
			mDirection = 2;
		} else {
			mDirection = 0;
		}

		reflow();
	}

	@Override
	public int getCharSize() {
		return mCharSize;
	}

	/**
	 * charSize indexes the text scale tables, so it must be 0 to 4; each change triggers a full
	 * relayout.
	 */
	@Override
	public void setCharSize(int charSize) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setCharSize: " + charSize);
		mCharSize = charSize;
		reflow();
	}

	@Override
	public boolean isTitleVisible() {
		return isDisplayTitle;
	}

	@Override
	public void setDisplayTitle(boolean isDisplayTitle) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setDisplayTitle: " + isDisplayTitle);

		this.isDisplayTitle = isDisplayTitle;
		updateDisplay();
	}

	@Override
	public boolean isPageVisible() {
		return isDisplayPage;
	}

	@Override
	public void setDisplayPage(boolean isDisplayPage) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setDisplayPage: " +  isDisplayPage);

		this.isDisplayPage = isDisplayPage;
		updateDisplay();
	}

	@Override
	public int getPageMargin() {
		return mPageMargin;
	}

	@Override
	public void setPageMargin(int pageMargin) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setPageMargin: " + pageMargin);

		this.mPageMargin = pageMargin;
		reflow();
	}

	/**
	 * Colour is changeable only on body pages and only when both text and background changes are
	 * allowed; missing info or a renderer error falls back to true.
	 */
	@Override
	public boolean isTextColorChangeable() {
		// 本文のみ「色」が許可するかチェックする
		MojiPages.Page page = mPageView.getCurrentPageType();
		if (page.type != MojiPages.PageType.BODY) {
			return false;
		}

		try {
			long currentCharIndex = mRenderer.getCharacterIndexAtPageHash(0);
			MenuChangeEnableInfo info = mRenderer.getPageCompulsionInfo(0);
			if (info != null) {
				return info.textColorEnableChange && info.bgColorEnableChange;
			}

		} catch (RendererException e) {
			if (Build.VERBOSE) e.printStackTrace();
		}

		return true;
	}

	/**
	 * -1 tells the caller that colour cannot be changed on the current page.
	 */
	@Override
	public int getTextColor() {
		if (isTextColorChangeable() == false) {
			return -1;
		}

		return mTextColor;
	}

	/**
	 * textColor must be 0 to 2, the length of both colour tables.
	 */
	@Override
	public void setTextColor(int textColor) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setTextColor: " + textColor);
		mTextColor = textColor;

		reflow();
	}

	@Override
	public int getLineSpace() {
		return mLinePitch;
	}

	/**
	 * lineSpace must be 0 to 2, the length of LINE_PITCH_VALUE.
	 */
	@Override
	public void setLineSpace(int lineSpace) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setLineSpace: " + lineSpace);
		mLinePitch = lineSpace;
		reflow();
	}

	@Override
	public int getCharSpace() {
		return mCharPitch;
	}

	/**
	 * charSpace must be 0 to 2, the length of CHAR_PITCH_VALUE.
	 */
	@Override
	public void setCharSpace(int charSpace) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setCharSpace: " + charSpace);
		mCharPitch = charSpace;
		reflow();
	}

	@Override
	public String getLibVer() {
		if (mRenderer != null && mRenderer instanceof XmdfRenderer) {
			XmdfRenderer renderer = (XmdfRenderer)mRenderer;
			return renderer.getXMDFLibVersion();
		}

		return null;
	}

	public Renderer getRenderer() {
		return mRenderer;
	}

	/**
	 * Any exception, including a null renderer, gives 0, which the bookmark and tag checks treat
	 * as no valid position.
	 */
	public long getCurrentCharIndex() {
		try {
			return mRenderer.getCharacterIndexAtPageHash(0);
		} catch (RendererException e) {
			if (Build.VERBOSE) e.printStackTrace();
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Bookmarking is offered only on a body page after page 1 with a positive character index.
	 */
	@Override
	public boolean isSettingBookmark() {
		if (mPageView == null) {
			return false;
		}

		MojiPages.Page page = mPageView.getCurrentPageType();
		if (page.type != MojiPages.PageType.BODY) {
			return false;
		}

		if (getCurrentPage() <= 1) {
			return false;
		}

		if (getCurrentCharIndex() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the bookmark conditions, then refuses when the current page already holds a tag, before
	 * deferring to the base class.
	 */
	@Override
	public boolean isAddBookTag() {
		if (mPageView == null) {
			return false;
		}

		MojiPages.Page page = mPageView.getCurrentPageType();
		if (page.type != MojiPages.PageType.BODY) {
			return false;
		}

		if (getCurrentPage() <= 1) {
			return false;
		}

		if (getCurrentCharIndex() <= 0) {
			return false;
		}

		// 現在のページに付箋が既にあれば追加しない
		BookTagInfo[] bookTagInfos = getCurrentBookTagInfo();
		if (bookTagInfos.length > 0) {
			return false;
		}

		return super.isAddBookTag();
	}

	@Override
	public void addBookTagInfo(BookTagInfo bookTagInfo) {
		super.addBookTagInfo(bookTagInfo);

		// 画面を再描画する
		mPageView.drawImage();
	}

	/**
	 * Explicit comparisons are used because subtracting two long indexes and casting to int could
	 * overflow and flip the order.
	 */
	@Override
	public void sortBookTagInfo(ArrayList<BookTagInfo> bookTagInfos) {
		// CharIndexの昇順に並べる
		Collections.sort(bookTagInfos, new Comparator<BookTagInfo>() {
			@Override
			public int compare(BookTagInfo obj1, BookTagInfo obj2) {
				if (obj1.getCharIndex() == obj2.getCharIndex()) {
					return 0;
				} else if (obj1.getCharIndex() < obj2.getCharIndex()) {
					return -1;
				} else {
					return 1;
				}
			}
		});
	}

	@Override
	public void removeBookTagInfo(BookTagInfo deleteBookTagInfo) {
		super.removeBookTagInfo(deleteBookTagInfo);

		// 画面を再描画する
		mPageView.drawImage();
	}

	@Override
	public void updateBookTagInfo() {
		// 画面を再描画する
		mPageView.drawImage();
	}

	/**
	 * A tag belongs to the current page when confirmBookMark returns non-zero for its character
	 * index; the computed page index is only logged.
	 */
	@Override
	public BookTagInfo[] getCurrentBookTagInfo() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "getCurrentBookTagInfo()");
		ArrayList<BookTagInfo> tmpInfo = new ArrayList<BookTagInfo>();

		try {
			long currentCharIndex = getCurrentCharIndex();
			int currentPageIndex = mRenderer.getPageIndexAtCharacterIndex(currentCharIndex); // CharIndexからページを算出する
			if (Build.VERBOSE) Log.d(LOG_TAG, "currentCharIndex[" + currentCharIndex + "] currentPageIndex[" + currentPageIndex + "]");

			for (BookTagInfo bookTagInfo : tagInfos) {
				long tagCharIndex = bookTagInfo.getCharIndex();
				int bookmarkStatus = (int)mRenderer.confirmBookMark(tagCharIndex); // 付箋の位置が現在のページにあるか確認する
				if (Build.VERBOSE) Log.d(LOG_TAG, "tag charIndex[" + tagCharIndex + "] confirmBookMark[" + bookmarkStatus + "]");
				if (bookmarkStatus != 0) {
					tmpInfo.add(bookTagInfo);
				}
			}

		} catch (RendererException e) {
			e.printStackTrace();
		}

		return tmpInfo.toArray(new BookTagInfo[0]);
	}

	/**
	 * The three marker setters persist at once; display changes need a relayout, editing only
	 * updates the page view, and the colour goes straight to the renderer.
	 */
	public void setMarkerDisplayFlag(boolean markerDisplayFlag) {
		SettingsViewer.edit(this).putBoolean("xmdf_marker_display", markerDisplayFlag).apply();

		mMarkerDisplayFlag = markerDisplayFlag;
		mPageView.setMarkerDrawable(mMarkerDisplayFlag);

		reflow();
	}

	public boolean getMarkerDisplayFlag() {
		return mMarkerDisplayFlag;
	}

	public void setMarkerEditFlag(boolean markerEditFlag) {
		SettingsViewer.edit(this).putBoolean("xmdf_marker_edit", markerEditFlag).apply();

		mMarkerEditFlag = markerEditFlag;
		mPageView.setMarkerEditable(mMarkerEditFlag);
	}

	public boolean getMarkerEditFlag() {
		return mMarkerEditFlag;
	}

	public void setMarkerARGB(int markerARGB) {
		SettingsViewer.edit(this).putInt("xmdf_marker_argb", markerARGB).apply();

		mMarkerARGB = markerARGB;
		try {
			mRenderer.setMarkerColor(mMarkerARGB);
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	public int getMarkerARBG() {
		return mMarkerARGB;
	}

	public String getSearchText() {
		return mPageView.getCharRectString();
	}

	/**
	 * A marker can be made only from a markable selection and while the book holds fewer than 16
	 * markers.
	 */
	public boolean isMakeMarker() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "isMakeMarker()");
		if (mPageView.isSelectCharMakeMarker() == false) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "isSelectCharMakeMarker() is false");
			return false;
		}

		try {
			MarkerInfo[] info = mRenderer.getMarkerList();
			if (Build.VERBOSE) Log.d(LOG_TAG, "info.length[" + info.length + "]");
			if (info.length >= MARKER_INFO_MAX) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "getMarkerList() is max");
				return false;
			}
		} catch (RendererException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private final int MARKER_INFO_MAX = 16;

	/**
	 * Drops the last extension from the file name: "dir/book.v2.dat" gives "book.v2", while a name
	 * with no dot or only a leading dot is returned whole.
	 */
	private String getTrimmedFileName(String filePath) {
		if (filePath == null) {
			return null;
		}

		File file = new File(filePath);

		String name = file.getName();
		int extensionIndex = name.lastIndexOf('.');
		if (extensionIndex == -1 || extensionIndex == 0) {
			return name;
		}

		return name.substring(0, extensionIndex);
	}

	/**
	 * Only one sub-menu dialog is shown at a time: any dialog under XMDF_DIALOG_TAG is dismissed
	 * first, and the new one targets the overlay2 fragment.
	 */
	private void showXmdfDialog(SubMenuDialog dlg) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showXmdfDialog(" + dlg + ")");
		dismissXmdfDialog();

		try {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			dlg.setTargetFragment(getFragmentManager().findFragmentById(R.id.overlay2), 0);
			dlg.show(transaction, XMDF_DIALOG_TAG);
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}
	}

	public void dismissXmdfDialog() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "dismissXmdfDialog()");
		try {
			Fragment prev = getFragmentManager().findFragmentByTag(XMDF_DIALOG_TAG);
			if (prev != null && prev instanceof SubMenuDialog) {
				SubMenuDialog dlg = (SubMenuDialog)prev;
				dlg.dismiss();
			}
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}
	}

	/**
	 * True only when the fragment under the dialog tag is a SubMenuDialog; exceptions count as
	 * false.
	 */
	public boolean isXmdfDialog() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "isXmdfDialog()");
		try {
			Fragment prev = getFragmentManager().findFragmentByTag(XMDF_DIALOG_TAG);
			if (prev != null && prev instanceof SubMenuDialog) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "true");
				return true;
			}
		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
		}

		if (Build.VERBOSE) Log.d(LOG_TAG, "false");
		return false;
	}

	public void showSelectCharToast() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showSelectCharToast()");
		View v = getLayoutInflater().inflate(R.layout.reader_pop_marker_edit_mode, null);
		Toast toast = new Toast(this);
		toast.setView(v);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showSelectCharMenu() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showSelectCharMenu()");
		ReaderPopSelectChar dlg = new ReaderPopSelectChar();
		showXmdfDialog(dlg);
	}

	/**
	 * Nothing opens without selected text; the selection becomes the search text.
	 */
	public void showSearchInBookMenu() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showSearchInBookMenu()");
		String searchText = mPageView.getCharRectString();
		if (searchText == null) {
			return;
		}

		ReaderPopSearchInBook dlg = new ReaderPopSearchInBook();
		dlg.searchText(searchText);
		showXmdfDialog(dlg);
	}

	/**
	 * Remembered by showMarkerEditMenu so the no-argument overload can reopen the menu and
	 * editMarker and connectMarker start their edit at the same point.
	 */
	private MarkerInfo mMarkerEditInfo = null;
	private Point mMarkerEditStartPoint = null;

	public Point getMarkerEditStartPoint() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "getMarkerEditStartPoint()");
		return mMarkerEditStartPoint;
	}

	/**
	 * Both values are stored only when the menu actually opens, which needs non-null arguments and
	 * a comment of at least one character.
	 */
	public void showMarkerEditMenu(MarkerInfo info, Point startPoint) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showMarkerEditMenu(" + info + ", " + startPoint + ")");
		if (info == null || startPoint == null) {
			return;
		}

		// コメントが1文字以上ある場合のみメニュー表示
		String comment = info.getComment();
		if (comment == null || comment.length() <= 0) {
			return;
		}
		mMarkerEditInfo = info;
		mMarkerEditStartPoint = startPoint;

		ReaderPopMarkerEdit dlg = new ReaderPopMarkerEdit();
		showXmdfDialog(dlg);
	}

	public void showMarkerEditMenu() {
		showMarkerEditMenu(mMarkerEditInfo, mMarkerEditStartPoint);
	}

	public void showMarkerEditManual() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showMarkerEditManual()");
		ReaderPopMarkerEditManual dlg = new ReaderPopMarkerEditManual();
		showXmdfDialog(dlg);
	}

	public void showMarkerConnectMenu(boolean before, boolean after, boolean newMarker, boolean singleMarker) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showMarkerConnectMenu()");
		ReaderPopMarkerConnect dlg = new ReaderPopMarkerConnect();
		dlg.setConnectFlag(before, after, newMarker, singleMarker);
		showXmdfDialog(dlg);
	}

	public void showMarkerError() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "showMarkerError()");
		ReaderPopMarkerError dlg = new ReaderPopMarkerError();
		showXmdfDialog(dlg);
	}

	public void endSelectChar() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "endSelectChar()");
		if (mPageView == null) {
			return;
		}
		mPageView.setEditMode(0);
	}

	public void startMarkerEdit() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "startMarkerEdit()");
		if (mPageView == null) {
			return;
		}
		mPageView.setEditMode(5);
	}

	public void endMarkerEdit() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "endMarkerEdit()");
		if (mPageView == null) {
			return;
		}
		mPageView.setEditMode(0);
	}

	public void startMarkerConnect() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "startMarkerConnect()");
		if (mPageView == null) {
			return;
		}
		mPageView.setEditMode(7);
	}

	/**
	 * Returns true only when the connect menu was opened; an independent marker is saved with
	 * merge type 0 and the method then returns false, as it does on any failure. Duplication flags
	 * are tested before connection flags, so they win if both are set.
	 */
	public boolean setMarker() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setMarker()");
		if (mPageView.isSelectCharMakeMarker() == false) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "isSelectCharMakeMarker() is false");
			return false;
		}

		try {
			EbiHead.pShort status = new EbiHead.pShort();
			int result = mRenderer.makeMarkerUseLatestSelectRectangle(status);
			if (Build.VERBOSE) Log.d(LOG_TAG, "result[" + result + "]");
			if (result != 0) {
				return false;
			}

			if (status.num == MojiPageView.V_DEF_EDITMARKER_INDEPENDENT) {
				setMarker(0);

			} else if ((status.num & MojiPageView.V_DEF_EDITMARKER_BEFORE_DUPLICATION) > 0 || (status.num & MojiPageView.V_DEF_EDITMARKER_AFTER_DUPLICATION) > 0) {
				// Duplication opens the connect menu with newMarker and singleMarker true; the
				// connection case below passes singleMarker false.
				boolean before = false;
				boolean after = false;
				if ((status.num & MojiPageView.V_DEF_EDITMARKER_BEFORE_DUPLICATION) > 0) {
					before = true;
				}
				if ((status.num & MojiPageView.V_DEF_EDITMARKER_AFTER_DUPLICATION) > 0) {
					after = true;
				}
				if (before || after) {
					showMarkerConnectMenu(before, after, true, true);
					startMarkerConnect();
					return true;
				}

			} else if ((status.num & MojiPageView.V_DEF_EDITMARKER_BEFORE_CONNECTEMARKER) > 0 || (status.num & MojiPageView.V_DEF_EDITMARKER_AFTER_CONNECTEMARKER) > 0) {
				boolean before = false;
				boolean after = false;
				if ((status.num & MojiPageView.V_DEF_EDITMARKER_BEFORE_CONNECTEMARKER) > 0) {
					before = true;
				}
				if ((status.num & MojiPageView.V_DEF_EDITMARKER_AFTER_CONNECTEMARKER) > 0) {
					after = true;
				}
				if (before || after) {
					showMarkerConnectMenu(before, after, true, false);
					startMarkerConnect();
					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setMarker(int mergeType) {
		setMarker(mergeType, true);
	}

	/**
	 * After the renderer commits the marker, the list is read back and saved so stored markers
	 * match the renderer; clear also removes the selection.
	 */
	public void setMarker(int mergeType, boolean clear) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setMarker(" + mergeType + ", " + clear + ")");
		try {
			mRenderer.setMarkerNoPrepaging((short) mergeType);
			markerInfos = mRenderer.getMarkerList();
			super.saveMarkerInfo();

			if (clear) {
				mPageView.clearCharRect(true);
			}
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	public void deleteMarker(Point point) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "deleteMarker(" + point + ")");
		try {
			mRenderer.deleteMarker(0, point);
			markerInfos = mRenderer.getMarkerList();
			super.saveMarkerInfo();
			mPageView.clearCharRect(true);
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a list one shorter than the current one, so exactly one stored marker must have the
	 * given start position.
	 */
	public void deleteMarker(MarkerInfo markerInfo) {
		try {
			MarkerInfo[] info = mRenderer.getMarkerList();
			MarkerInfo[] newInfo = new MarkerInfo[info.length - 1];
			int count = 0;
			for (MarkerInfo ii : info) {
				if (ii.getStartPos().equals(markerInfo.getStartPos()) == false) {
					newInfo[count++] = ii;
				}
			}
			mRenderer.setMarkerList(newInfo);
			markerInfos = mRenderer.getMarkerList();
			super.saveMarkerInfo();
			mPageView.clearCharRect(true);
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	public void editMarker(Point point) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "editMarker(" + point + ")");
		try {
			boolean before = false;
			boolean after = false;

			try {
				// Editing is tried with the third argument true and retried with false; if both
				// fail nothing is edited.
				mRenderer.startEditMarker(0, mMarkerEditStartPoint, true);
			} catch (RendererException e) {
				// 失敗したら第3引数をfalseにして再試行する
				try {
					mRenderer.startEditMarker(0, mMarkerEditStartPoint, false);
				} catch (RendererException e2) {
					e2.printStackTrace();
					return;
				}
			}

			// The edit is saved before its result is checked. 32768 shows the marker error;
			// otherwise bit 1 means a neighbour before and bit 2 one after, so 3 offers both joins
			// and 0 ends edit mode.
			int cMergeType = mRenderer.editMarker(point);
			mRenderer.endEditMarker();
			markerInfos = mRenderer.getMarkerList();
			super.saveMarkerInfo();
			mPageView.clearCharRect(true);

			if (cMergeType == 32768) {
				showMarkerError();
				return;

			} else {
				if ((cMergeType & 1) == 1) {
					before = true;
				}
				if ((cMergeType & 2) == 2) {
					after = true;
				}
			}
			if (before == false && after == false) {
				endMarkerEdit();
				return;
			}

			showMarkerConnectMenu(before, after, false, false);
			startMarkerConnect();

		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same two-step start as editMarker, then joins with the chosen merge type and saves
	 * the list.
	 */
	public void connectMarker(int mergeType) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "connectMarker(" + mergeType + ")");
		try {
			try {
				mRenderer.startEditMarker(0, mMarkerEditStartPoint, true);
			} catch (RendererException e) {
				// 失敗したら第3引数をfalseにして再試行する
				try {
					mRenderer.startEditMarker(0, mMarkerEditStartPoint, false);
				} catch (RendererException e2) {
					e2.printStackTrace();
					return;
				}
			}

			mRenderer.connectEditMarker(mergeType);
			mRenderer.endEditMarker();
			markerInfos = mRenderer.getMarkerList();
			super.saveMarkerInfo();
			mPageView.clearCharRect(true);

		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 本の状態を背景スレッドで更新し、UIスレッドでジャンプリストを読み込む
	 */
	private static class PrepareBook implements Runnable {
		/**
		 * Static with an explicit reference to the activity; it runs on the background looper and
		 * hops to the main thread for the jump list and hiding progress.
		 */
		private static final String LOG_TAG = "XmdfViewAct#PrepareBook";
		private XmdfViewerActivity mReader;

		PrepareBook(XmdfViewerActivity reader) {
			mReader = reader;
		}

		@Override
		public void run() {
			if (Build.VERBOSE) Log.d(LOG_TAG, "PrepareBook START: mFileName=" + mReader.mFileName);
			mReader.isPrepareBook = true;
			// The book condition is refreshed only when a download date is recorded.
			if (mReader.mDownloadDate > 0) {
				mReader.getBookCondition();
			} else {
				if (Build.VERBOSE) Log.d(LOG_TAG, "skip update condition");
			}
			mReader.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERBOSE) Log.d(LOG_TAG, "startReading() -> uiThread#run()");
					mReader.loadJumpList();
					mReader.hideProgress();
				}
			});
			// Cleared right after posting, so the flag can be false while the main-thread part is
			// still pending.
			mReader.isPrepareBook = false;
		}
	}
}
