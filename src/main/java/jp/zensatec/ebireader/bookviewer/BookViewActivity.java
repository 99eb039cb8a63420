/*
 * Runs the book reader screen: it binds a background download service, opens the book on a
 * dedicated background thread and hands it to a BookImageView that draws and turns pages. Every
 * onResume, and every font size change, posts a PrepareBook task. That task opens either a plain
 * EBook file or, for .ebipre files, an EbiPre whose page file for the chosen font size is first
 * fetched through the service. Reading position, bookmark and link-return stack live in inherited
 * fields; onPause turns them into strings and PrepareBook parses them back into page indices.
 * Background results reach the UI through runOnUiThread.
 */
package jp.zensatec.ebireader.bookviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.net.DownloadFile;
import jp.zensatec.ebireader.net.IEBIDownloadCallback;
import jp.zensatec.ebireader.net.IEBIDownloadHB;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.shop.ShopLauncher;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.task.FreeBookFunc;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.viewer.BookChapter;
import jp.zensatec.ebireader.viewer.BookTagInfo;
import jp.zensatec.ebireader.viewer.ViewerBase;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EBookChapter;
import jp.zensatec.libebook.book.EBookException;
import jp.zensatec.libebook.book.EbiPre;

public class BookViewActivity extends ViewerBase {

	/**
	 * How long, in milliseconds, the cover view stays visible after a configuration change before
	 * dummViewTimer hides it.
	 */
	private static final long	DUMMYDISPLAYTIME		= 1000;
	/**
	 * Milliseconds the page guide stays visible after reading progress ends, before pageGuideTimer
	 * hides it.
	 */
	private static final long	PAGEGUIDEDISPLAYTIME	= 2000;

	/**
	 * Handler on the bgThread HandlerThread created in onCreate; PrepareBook runs on it, so
	 * opening the book and waiting for the service stay off the UI thread. Its looper is quit in
	 * onDestroy.
	 */
	Handler						mBgHandler;

	/**
	 * Debug status line, made visible only from the download callbacks when Build.VERBOSE is on.
	 */
	private TextView			mDebugText;

	/**
	 * Draws pages and holds the reading position; created in onCreate, so the many methods that
	 * use it without a null check assume onCreate has run.
	 */
	private BookImageView		mPageView				= null;

	private LinearLayout		mPageGuide				= null;					// 画面下の半透明ステータス
	private ProgressBar			mPageGuideProgress		= null;
	private TextView			mPageGuideText			= null;
	/**
	 * Covers the page after a configuration change; hidden again by dummViewTimer.
	 */
	private View				mDummyView				= null;

	/**
	 * Reread from the toggle_page_guide viewer setting on each onResume; when false,
	 * showReadProgress never shows the guide bar.
	 */
	private boolean				isPageGuideEnabled		= true;

	/**
	 * Main-thread handler for the page guide and cover view timers; onPause clears all its pending
	 * callbacks.
	 */
	Handler						timerHandler			= new Handler();

	// for ebi
	private EBook				mEBook					= null;					// ebi book

	// for ebiPreエビプリを使用するときにだけ使用
	EbiPre						mEbiPre					= null;					// 事前変換リーダー
	/**
	 * Page count of the opened EBook, set by PrepareBook. When the page view has appended pages,
	 * indices at or past this count are navigation pages.
	 */
	private int					totalPages				= 0;					// 全体のページ数
	/**
	 * Set to true on the UI thread when the service reports endPartial, and reset by PrepareBook
	 * before each page file request; setFontSize uses it to decide whether the old size may serve
	 * as a fallback.
	 */
	private Boolean				mDownloadComplete		= false;				// EbixDL完了
	/**
	 * Binder proxy to the download service; null until onServiceConnected and again after
	 * onServiceDisconnected. Written on the main thread and polled by waitForService on the
	 * background thread.
	 */
	IEBIDownloadHB				sEBIDownload			= null;
	private OurServiceConnection	mServiceConnection		= null;
	private OurEBIDownloadCallback	mServiceListener		= null;
	/**
	 * onJumpPage treats targets strictly between JUMPTO_PAGE and JUMPTO_NON, or that range shifted
	 * up by JUMPTO_OVER_MAX, as shop jumps instead of page jumps.
	 */
	private static final	int	JUMPTO_PAGE				= 2999;
	private static final	int	JUMPTO_NON				= 6000;
	private static final	int	JUMPTO_OVER_MAX			= 50000;

	/**
	 * True while PrepareBook runs; onPause then leaves the saved position strings untouched.
	 */
	boolean						isPrepareBook			= false;				// PrepareBook 実行中は true

	/**
	 * Called once from onCreate. The connection and callback objects are created first because
	 * onServiceConnected registers mServiceListener as soon as the bind completes.
	 */
	private void connectService() {
		// service処理
		mServiceConnection = new OurServiceConnection();
		mServiceListener = new OurEBIDownloadCallback();
		// Start service so it is not tied to this Activity's life cycle
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("jp.zensatec.ebireader", "jp.zensatec.ebireader.net.EBIDownloadServiceHB"));
		startService(intent);
		// The return value only says whether binding was started; it is logged, and the proxy
		// arrives later through onServiceConnected.
		boolean ret = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if( Build.VERBOSE ) Log.d(LOG_TAG, "Binding background downloader: "+ret);
	}

	/* サービスに接続するまでループ */
	void waitForService() {
		// Blocks the calling thread, polling every Build.SERVICE_WAIT milliseconds, until
		// onServiceConnected sets sEBIDownload. It is called from bgThread; the connection
		// callback is delivered on the main thread, which must stay free to deliver it. An
		// interrupt is swallowed and the wait goes on.
		if (sEBIDownload != null) return;
		if (Build.VERBOSE) Log.d(LOG_TAG, "waiting mEBIDownload... ");
		while (sEBIDownload == null) {
			try {
				Thread.sleep(Build.SERVICE_WAIT);
			} catch (InterruptedException e) {
				if( Build.VERBOSE ) e.printStackTrace();
			}
		}

		if (Build.VERBOSE) Log.d(LOG_TAG, "sEBIDownload connected");
	}


	/**
	 * Puts the page view into page_frame and wires the page guide views. It also defaults an empty
	 * font size, binds the service and starts bgThread. The book itself is opened later, from
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mDebugText = (TextView) findViewById(R.id.debug_message);
		mPageView = new BookImageView(this);
		((FrameLayout) findViewById(R.id.page_frame)).addView(mPageView);
		mPageGuide = (LinearLayout) findViewById(R.id.pageguide);
		mPageGuide.setVisibility(View.VISIBLE);
		mPageGuideProgress = (ProgressBar) findViewById(R.id.pageguide_progress);
		mPageGuideText = (TextView) findViewById(R.id.pageguide_text);
		mDummyView = findViewById(R.id.bookviewdummy);
		// The inherited font size may be null or empty here; "0" is also the value
		// setDefaultPreExit falls back to.
		if( mFontSize==null || mFontSize.length()==0 ) {
			mFontSize = "0";
		}
		connectService();	// add service
		HandlerThread th = new HandlerThread("bgThread");
		th.start();
		mBgHandler = new Handler(th.getLooper());

		createLoadingDialog();
	}

	/**
	 * Shown when PrepareBook found no page file for the requested font size but did find one for
	 * the previous size, so the reader reverted. Setting errShown stops noPreFound from showing a
	 * second dialog.
	 */
	void informDefaultFont() {
		AlertDialog dialog = CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.bookview_abort_title, R.string.revert_size_change, null);
		if( dialog!=null ) {
			dialog.setOnDismissListener(onDismissDialog);
		}
		hideOverlay();
		errShown = true;
	}

    /**
     * Finishes the viewer when checkDatabase fails. Otherwise it registers the download callback
     * again, which onStop unregisters; while sEBIDownload is still null, onServiceConnected does
     * the registration instead.
     */
    @Override
    protected void onStart() {
    	super.onStart();
        if( !checkDatabase() ) {
        	if( Build.VERBOSE ) Log.d(LOG_TAG, "checkDatabse failed. finish viewer");
        	finish();
			return;
        }
		if( sEBIDownload!=null && mServiceListener!=null ) {
			try {
				sEBIDownload.registerCallback(mServiceListener);
			} catch (RemoteException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}
    }

	/**
	 * Rereads the page guide setting and hides the guide. It then queues a new PrepareBook, so the
	 * book is opened again on every resume, including returns from other screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mPageView.onResume();
    	SharedPreferences settings = SettingsViewer.get(this);
        isPageGuideEnabled = settings.getBoolean("toggle_page_guide", true);
		if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "isPageGuideEnabled="+isPageGuideEnabled);
		mPageGuide.setVisibility(View.GONE);
		mPageGuideText.setText("");
		mPageView.updateBookmark();
		// PrepareBook reads the position strings that onPause produced, which is how the position
		// survives a pause.
		mBgHandler.post(new PrepareBook(this));
	}

	/**
	 * Stops auto paging and pending timers, then turns the in-memory position into strings. For
	 * ebipre books saveToP2B stores positions that do not depend on font size. For plain books
	 * only the link-return stack is joined here, each page number followed by a colon: pages 12
	 * and 40 give "12:40:".
	 */
	@Override
	protected void onPause() {
		mAutoPager.removeCallbacksAndMessages(null);
		stopAutoForward();
		timerHandler.removeCallbacksAndMessages(null);
		mPageView.onPause();
		if( !isPrepareBook && mEBook!=null ) {
			if( mEbiPre!=null ) {
				saveToP2B();
			} else {
				// On a navigation page the current index lies past the book, so the page the
				// navigation was entered from is saved instead.
				if( isNavigation() ) {
					mCurrentPage = mPageView.navBackPage;
				}
				if( mLinkReturnPage==null || mLinkReturnPage.isEmpty() ) {
					mLinkReturnStr = null;
				} else {
					StringBuffer sb = new StringBuffer();
					for(int i : mLinkReturnPage) {
						sb.append(Integer.toString(i)+":");
					}
					if( sb.length()==0 ) {
						mLinkReturnStr = null;
					} else {
						mLinkReturnStr = sb.toString();
					}
				}
			}
		}
		if( Build.VERBOSE ) Log.d(LOG_TAG, "onPause mLinkReturnStr: "+mLinkReturnStr);
		super.onPause();
	}

	/**
	 * Unregisters the download callback added in onStart or onServiceConnected, and ends reading
	 * in the page view when a book was opened.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if( sEBIDownload!=null && mServiceListener!=null ) {
			try {
				sEBIDownload.unregisterCallback(mServiceListener);
			} catch (RemoteException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
		}
		if( mEBook==null ) return;
		mPageView.endReading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The binding made in connectService is released whether or not it is connected.
		if( mServiceConnection!=null ) {
			unbindService(mServiceConnection);
		}
		// Quitting the looper ends bgThread and drops queued PrepareBook tasks; a run already in
		// progress finishes first.
		mBgHandler.getLooper().quit();
	}

	/**
	 * Back on a navigation page returns to the page it was entered from instead of leaving. With
	 * volume-key paging on, volume up moves one step back and volume down one step forward. Both
	 * do nothing while the end page is shown, and their key-up events are consumed so the system
	 * volume does not change.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if( event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			if( isNavigation() ) {
				exitReader();
				return true;
			}
		} else if( mEnableVolumeKey && event != null ) {
			if( event.getAction() == KeyEvent.ACTION_DOWN ) {
				int keyCode = event.getKeyCode();
				if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
					if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "KEYCODE_VOLUME_UP");
					if( isEndPageDisplayed() ) return true;
					if( mPageView != null ) {
						mPageView.moveStep(-1);
						return true;
					}
				} else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
					if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "KEYCODE_VOLUME_DOWN");
					if( isEndPageDisplayed() ) return true;
					if( mPageView != null ) {
						mPageView.moveStep(1);
						return true;
					}
				}
			} else if( event.getAction() == KeyEvent.ACTION_UP ) {
				int keyCode = event.getKeyCode();
				if( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The dummy view covers the page for DUMMYDISPLAYTIME ms, and auto paging stops on every
		// rotation or other configuration change.
		mDummyView.setVisibility(View.VISIBLE);
		timerHandler.postDelayed(dummViewTimer, DUMMYDISPLAYTIME);
		mAutoPager.removeCallbacksAndMessages(null);
		stopAutoForward();
	}

	/**
	 * On a navigation page this jumps back to navBackPage; otherwise it stops auto paging and
	 * shows the end page.
	 */
	@Override
	public void exitReader() {
		if( isNavigation() ) {
			if( mPageView != null ) {
				mPageView.jumpToPage(mPageView.navBackPage);
			}
		} else {
			stopAutoForward();
			displayEndPage();
		}
	}

	/**
	 * A navigation document counts only when the addendum block's valid flag is 2 and it has at
	 * least one addendum image.
	 */
	public boolean hasNavigation() {
		if( mEBook==null ) return false;
		if( mEBook.getBlockValidFlag(EBook.BLOCKVALID_ADDENDUM)!=2 ) return false;
		return mEBook.getAddImgCount()>0;
	}

	/**
	 * True when the page view appended extra pages and the current index is at or past the book's
	 * page count. Example: with totalPages 120 and addPages 3, indices 120 to 122 are navigation
	 * pages.
	 */
	@Override
	public boolean isNavigation() {
		if( mPageView==null ) return false;
		return mPageView.addPages>0 && getCurrentPage()>=getTotalPage();
	}

	/**
	 * toPage is a UI page number. On navigation pages it maps to index toPage+totalPages-1, the
	 * inverse of getCurrentUIPage, so UI page 1 is index totalPages. Otherwise EBook.getPageIndex
	 * converts it, and a negative result means toPage is used unchanged as an index.
	 */
	@Override
	public void scrollToPage(int toPage) {
		if( Build.VERBOSE ) Log.d(LOG_TAG, "scrollToPage: "+toPage);
		if( mPageView==null ) return;
		if( isNavigation() ) {
			jumpToPage(toPage+totalPages-1, false);
		} else {
			if( mEBook==null ) return;
			int page = mEBook.getPageIndex(toPage);
			if( Build.VERBOSE ) Log.d(LOG_TAG, "toPage: "+page);
			jumpToPage((page>=0) ? page : toPage, false);
		}
	}

	/**
	 * With isLinkReturn the newest link-return entry is popped before the jump, so following a
	 * return link uses it up.
	 */
	@Override
	public void jumpToPage(int toPage, boolean isLinkReturn) {
		if( isLinkReturn && mLinkReturnPage.size()>0 ) {
			mLinkReturnPage.remove(mLinkReturnPage.size()-1);
		}
		mPageView.jumpToPage(toPage);
	}

	/**
	 * Stops auto paging and opens the shop for this book, through a shop chooser or straight to
	 * the default shop. Requires an opened book, since mEBook fields are read without a null
	 * check.
	 */
	@Override
	public void jumpToShop(int toPage) {
		final ShopLauncher.Parameter param = new ShopLauncher.Parameter();
		param.bookID = mEBook.tcBookID;
		param.langID = mEBook.tcLanguage;
		param.currentPage = getCurrentPage();
		param.jumpPage = toPage;
		mAutoPager.removeCallbacksAndMessages(null);
		stopAutoForward();
		if( !ShopSelectDialog.useDefaultShop(this) ) {
			new ShopSelectDialog(this).show(new ShopSelectDialog.ShopSelectCallback() {
				@Override
				public void onSelected() {
					goShopDialog = ShopLauncher.goShopUrl(BookViewActivity.this, param, true, false);
				}
			}, 1);
		} else {
			goShopDialog = ShopLauncher.goShopUrl(BookViewActivity.this, param, true);
		}
		if( goShopDialog!=null ) goShopDialog.setOnDismissListener(onDismissDialog);
	}
	/**
	 * Dialog returned by ShopLauncher, kept so the shared dismiss listener can be attached to it.
	 */
	Dialog goShopDialog;

	/**
	 * jumpPage[0] is the target page and jumpPage[1] the page to come back to. Targets above the
	 * book's page count are codes: 3500 (between 2999 and 6000) opens the shop with 3500, and
	 * 53500 opens it with 53500-50000 = 3500. Any other out-of-range value is ignored.
	 */
	public void onJumpPage(final int jumpPage[]) {
		if( mEBook==null ) return;
		if( jumpPage[0]>mEBook.totalPage ) {
			if( JUMPTO_PAGE<jumpPage[0] && jumpPage[0]<JUMPTO_NON ) {
				jumpToShop(jumpPage[0]);
				return;
			}
			if( JUMPTO_OVER_MAX+JUMPTO_PAGE<jumpPage[0] && jumpPage[0]<JUMPTO_OVER_MAX+JUMPTO_NON ) {
				jumpToShop(jumpPage[0]-JUMPTO_OVER_MAX);
				return;
			}
			return;
		}
		// In-range targets ask for confirmation, showing the target's UI page number. On OK the
		// source page is pushed onto the link-return stack if it is a real page index, and then
		// the jump is made.
		try {
			int index = mEBook.getIndex(jumpPage[0]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getResources().getString(R.string.pagejumpmsg), index))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							if( jumpPage[1]>=0 && jumpPage[1]<totalPages ) {
								mLinkReturnPage.add(jumpPage[1]);
							}
							jumpToPage(jumpPage[0], false);
						} catch (Exception e) {
						}
					}
				}).setNegativeButton(R.string.cancel, null);

			AlertDialog dialog = builder.show();
			dialog.setOnDismissListener(onDismissDialog);
		} catch (Exception e) {
			if( Build.VERBOSE ) e.printStackTrace();
		}
	}

	@Override
	public void setBookMark(boolean mark) {
		super.setBookMark(mark);
		if( Build.VERBOSE ) Log.d(LOG_TAG, "setBookMark: "+mBookmarkPage);
		// The bookmark indicator is redrawn after the superclass has updated mBookmarkPage.
		mPageView.updateBookmark();
	}

	@Override
	public void setReadMark(boolean mark) {
		super.setReadMark(mark);
		mPageView.updateFinishStamp();
	}

	/**
	 * Cancels only the pending auto-page tick; unlike setAutoForward(false) it leaves mAutoForward
	 * and the pause flag as they are.
	 */
	public void rmAutoForward() {
		mAutoPager.removeCallbacks(mAutoPagerRunnable);
	}

	private Handler	mAutoPager	= new Handler();
	/**
	 * Each tick advances with moveStep(2) unless paused or the overlay is shown, then posts itself
	 * again after getAutoForwardTime() seconds. While paused it keeps rescheduling, so resuming
	 * needs no new post. Moving past the last book page clears mAutoForward and ends the chain; a
	 * time of zero or less also ends it, without clearing the flag.
	 */
	private Runnable	mAutoPagerRunnable	= new Runnable() {
		public void run() {
			if( Build.VERBOSE ) Log.d(LOG_TAG, ">>> mAutoPagerRunnable <<< "+getCurrentPage());
			if( mAutoForward ) {
				if( !mPauseAutoForward && !uiOverlay.isVisibility ) {
					if( mPageView != null ) {
						mPageView.moveStep(2);
					}
					if( getCurrentPage()>getTotalPage()-1 ) {
						if( Build.VERBOSE ) Log.d(LOG_TAG, "CANCEL autoForward");
						mAutoForward = false;
					}
				}
				if( mAutoForward ) {
					int time = getAutoForwardTime();
					if( time>0 ) mAutoPager.postDelayed(this, time*1000);
				}
			}
		}
	};

	/**
	 * Starting posts the first tick after the configured seconds, so 5 gives a 5000 ms delay.
	 * Stopping also clears the pause flag, so a later start does not begin paused.
	 */
	@Override
	public void setAutoForward(boolean sw) {
		super.setAutoForward(sw);
		if( mAutoForward ) {
			// 自動送りを開始する
			int time = getAutoForwardTime();
			if( time>0 ) {
				mAutoPager.postDelayed(mAutoPagerRunnable, time*1000);
			}

		} else {
			mPauseAutoForward = false;
			// 自動で進むののを停止する
			mAutoPager.removeCallbacks(mAutoPagerRunnable);
		}
	}

	/**
	 * Publishes the service proxy for waitForService and registers the download callback once the
	 * bind completes. A disconnect clears the proxy, so a later PrepareBook waits again.
	 */
	private class OurServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sEBIDownload = IEBIDownloadHB.Stub.asInterface(service);
			try {
				sEBIDownload.registerCallback(mServiceListener);
			} catch (RemoteException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
			if( Build.VERBOSE ) Log.d(LOG_TAG, "sEBIDownload onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			sEBIDownload = null;
		}
	}

	/* EBI DOWNLOAD Callback */
	private class OurEBIDownloadCallback extends IEBIDownloadCallback.Stub {
		/**
		 * Only the partial-download notifications are acted on; the other service events are
		 * received and ignored. Because calls may arrive on a binder thread, field and view
		 * updates are posted to the main thread.
		 */
		@Override
		public void downloadEnd(String filePath, int errorCode)
				throws RemoteException {
		}

		@Override
		public void notifyProgress(String fileName, int done, int analSize)
				throws RemoteException {
		}

		@Override
		public void networkListener(int state, String errString)
				throws RemoteException {
		}

		/**
		 * Debug builds only: shows the URL and size of each partial chunk in the debug text.
		 */
		@Override
		public void notifyPartialProgress(String filePath, final String url, final int size,
				int readed) throws RemoteException {
			if( Build.VERBOSE ) {
				Log.d(LOG_TAG, "notifyPartialProgress: "+size);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDebugText.setVisibility(View.VISIBLE);
						mDebugText.setText(url + " "+size);
					}
				});
			}
		}

		@Override
		public void startDownload(String filePath, int found) throws RemoteException {
		}

		@Override
		public void downloadCanceled() throws RemoteException {
		}

		/**
		 * Marks the partial download as complete; the flag is written on the main thread, where
		 * setFontSize reads it.
		 */
		@Override
		public void endPartial() throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDownloadComplete = true;
				}
			});
			if( Build.VERBOSE ) {
				Log.d(LOG_TAG, "endPartial:");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDebugText.setVisibility(View.VISIBLE);
						mDebugText.setText("=== PARTIAL DOWNLOAD COMPLETE ===");
					}
				});
			}
		}

		@Override
		public void downloadError(int errorCode) throws RemoteException {
		}

		@Override
		public void completed() throws RemoteException {
		}

		@Override
		public void prepareDownload(String fileName) throws RemoteException {
		}
	}

	/*** ebiPre ***/
	public void noPreFound(final int ret) {
		// PrepareBook calls this from its background thread: the dialog belongs to the UI thread.
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			runOnUiThread(new Runnable() { public void run() { noPreFound(ret); } });
			return;
		}
		if( Build.VERBOSE ) Log.d(LOG_TAG, "noPreFound: "+errShown+" "+ret);
		if( errShown ) return;
		// ret is the negative result of requestPreHeader: -2 shows a try-later message and any
		// other value a contact-support message. Both dialogs reset the font size and close the
		// viewer through setDefaultPreExit, and errShown keeps a second dialog from appearing.
		if( ret==-2 ) {
			final AlertDialog dialog = CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.bookview_abort_title, R.string.try_later,
					new CustomAlert.Callback() {
						@Override
						public void onClick(boolean isOk) {
							setDefaultPreExit();
						}
					});
			if( dialog!=null ) {
				dialog.setOnDismissListener(onDismissDialog);
			}

		} else {
			final AlertDialog dialog = CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.bookview_abort_title, R.string.error_and_contact_support,
					new CustomAlert.Callback() {
						@Override
						public void onClick(boolean isOk) {
							setDefaultPreExit();
						}
					});
			if( dialog!=null ) {
				dialog.setOnDismissListener(onDismissDialog);
			}
		}
		errShown = true;
	}

	/**
	 * Resets the font size to "0" before finishing, so the rejected size is not kept.
	 */
	protected void setDefaultPreExit() {
		mFontSize = "0";
		finish();
	}

	/**
	 * Takes the current index from the page view before the superclass refresh, then updates the
	 * guide text and stores the position on every page change.
	 */
	@Override
	public void updateDisplay() {
		mCurrentPage = mPageView.getCurrentPage();
		super.updateDisplay();
		if( Build.VERBOSE ) Log.d(LOG_TAG, "updateDisplay: "+mCurrentPage);
		pageGuideTextUpdate();
		saveCurrentPage();
	}

	/**
	 * Turns a page index into a position string that does not depend on font size, made of the
	 * three numbers from EBook.getPageToBookmark. Locale.US keeps the digits ASCII, for example
	 * "3,12,480". Returns null for non-ebipre books and for indices outside 0 to totalPage-1,
	 * which includes navigation pages.
	 */
	private String pageToP2B(int page) {
		if( mEbiPre == null ) return null;
		if( mEBook==null ) return null;
		if( page<0 || page>=mEBook.totalPage ) return null;
		int[] pos = mEBook.getPageToBookmark(page);
		return String.format(Locale.US, "%d,%d,%d", pos[0], pos[1], pos[2]);
	}

	/**
	 * Fills the strings PrepareBook later maps back with getPageSizeIndex. The current page
	 * becomes navBackPage when on a navigation page. The bookmark becomes null when mBookmarkPage
	 * is -1, and the link-return entries are each followed by a colon.
	 */
	private void saveToP2B() {
		int p = mPageView.getCurrentPage();

		mCurrentPageString = pageToP2B((isNavigation())?mPageView.navBackPage:p);
		if( Build.VERBOSE ) Log.d(LOG_TAG, "saveP2B mCurrentPageString: "+mCurrentPageString);

		if( mBookmarkPage!=-1 ) {
			mBookmarkString = pageToP2B(mBookmarkPage);
		} else {
			mBookmarkString = null;
		}
		if( Build.VERBOSE ) Log.d(LOG_TAG, "saveP2B mBookmarkPage: "+mBookmarkPage);
		if( mLinkReturnPage==null || mLinkReturnPage.isEmpty() ) {
			mLinkReturnStr = null;
		} else {
			StringBuffer sb = new StringBuffer();
			for(int i : mLinkReturnPage) {
				String p2b = pageToP2B(i);
				if( Build.VERBOSE ) Log.d(LOG_TAG, "saveP2B linkReturn: "+p2b);
				sb.append(p2b + ":");
			}
			if( sb.length()==0 ) {
				mLinkReturnStr = null;
			} else {
				mLinkReturnStr = sb.toString();
			}
		}
	}

	/* 現在のページの保存（ページめくりの都度呼ばれる） */
	private void saveCurrentPage() {
		// Navigation pages and any index outside the book are not saved, so the stored index
		// always points to a real page.
		if( mCurrentPage<0 || mCurrentPage>=getTotalPage() ) return;
		try {
			ContentValues v = new ContentValues();
			// For ebipre books the size-independent position is stored next to the index, because
			// the same index points to different text once the font size changes.
			if( mEbiPre != null ) {
				String p2b = pageToP2B(mCurrentPage);
				if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "saveCurrentPage: "+p2b);
				if( p2b!=null ) {
					mCurrentPageString = p2b;
					v.put("currentP2B", mCurrentPageString);
				}
			}
			v.put("currentPage", mCurrentPage);
			// touchDate records when the page was last turned, in milliseconds since the epoch.
			mTouchDate = (new Date()).getTime();
			v.put("touchDate", mTouchDate);
			getContentResolver().update(mUri, v, null, null);
		} catch (Exception e) {
			if( Build.VERBOSE ) e.printStackTrace();
		}
	}

	/**
	 * Shows "UI page / last UI page": index 9 with UI number 10, in a book whose last page has UI
	 * number 200, shows "10 / 200". A UI number of 0 clears the text, and navigation pages clear
	 * it too.
	 */
	private void pageGuideTextUpdate() {
		if( mEBook==null ) return;
		if( mPageGuideText == null ) return;	// empty content
		int currentPage = getCurrentPage();
		if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "pageGuideTextUpdate: "+currentPage);

		if( currentPage>=0 && currentPage<getTotalPage() ) {
			if(mEBook.getIndex(currentPage)==0){
				mPageGuideText.setText("");
			}else{
				int uiPage = mEBook.getIndex(currentPage);
				int totalPageUi = mEBook.getIndex(getTotalPage()-1);
				mPageGuideText.setText(new StringBuilder().append(uiPage==0?" ":uiPage).append(" / ").append(totalPageUi).toString());
			}
		} else {
			mPageGuideText.setText("");
		}
	}

	/**
	 * May be called from any thread; the work is posted to the UI thread. Showing follows the page
	 * guide setting. Hiding removes the spinner and restarts the two-second hide timer instead of
	 * stacking timers. It also dismisses the loading dialog for partial books or when no book is
	 * open.
	 */
	public void showReadProgress(final boolean display) {
		if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "showReadProgress:  "+display);
		runOnUiThread(new Runnable() {
			public void run() {
				if( display ) {
					if( isPageGuideEnabled ) {
						mPageGuideProgress.setVisibility(View.VISIBLE);
						pageGuideTextUpdate();
						mPageGuideText.setVisibility(View.VISIBLE);
						mPageGuide.setVisibility(View.VISIBLE);
					}
				} else {
					mPageGuideProgress.setVisibility(View.GONE);
					pageGuideTextUpdate();
					timerHandler.removeCallbacks(pageGuideTimer);					
					timerHandler.postDelayed(pageGuideTimer, PAGEGUIDEDISPLAYTIME);
					if( mEBook==null || mEBook.isPartial() ) dismissLoadingDialog();
				}
			}
		});
	}
	private Runnable pageGuideTimer = new Runnable() {
		public void run() {
			mPageGuide.setVisibility(View.GONE);
		}
	};

	private Runnable dummViewTimer = new Runnable() {
		public void run() {
			mDummyView.setVisibility(View.GONE);
		}
	};

	/**
	 * Set by the first pageError so later errors show no more dialogs; nothing in this class
	 * resets it.
	 */
	private boolean	onAbort	= false;

	/**
	 * Picks the abort message by exception type. BookreadException gives try-later for ebipre
	 * books and no-book otherwise; PageReadException gives a download error for partial or ebipre
	 * books and a read error otherwise. OK on the dialog always leads to setDefaultAndExit.
	 */
	public void pageError(final Exception e) {
		// PrepareBook calls this from its background thread: the dialog belongs to the UI thread.
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			runOnUiThread(new Runnable() { public void run() { pageError(e); } });
			return;
		}
		if( Build.VERBOSE ) e.printStackTrace();
		if( onAbort ) return;
		hideOverlay();
		int msgId = R.string.bookview_abort_message;
		try {
			if( e instanceof BookreadException ) {
				msgId = ( mEbiPre != null ) ? R.string.try_later : R.string.bookview_abort_nobook;
			}
			if( e instanceof PageReadException ) {
				msgId = ((mEBook != null && mEBook.isPartial()) || mEbiPre != null ) ? R.string.bookview_page_download_error: R.string.bookview_page_read_error;
			}
		} catch(Exception ee) {
			if( Build.VERBOSE ) ee.printStackTrace();
		}
		AlertDialog dialog = CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.bookview_abort_title, msgId,
				new CustomAlert.Callback() {
					@Override
					public void onClick(boolean isOk) {
						setDefaultAndExit();
					}
				});
		if( dialog!=null ) {
			dialog.setOnDismissListener(onDismissDialog);
		}
		onAbort  = true;
	}

	/**
	 * Differs from the one-argument form only for BookreadException, whose message depends on
	 * whether the failure came from the network.
	 */
	public void pageError(final Exception e, final boolean isNetwork) {
		// PrepareBook calls this from its background thread: the dialog belongs to the UI thread.
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			runOnUiThread(new Runnable() { public void run() { pageError(e, isNetwork); } });
			return;
		}
		if( Build.VERBOSE ) e.printStackTrace();
		if( onAbort ) return;
		hideOverlay();
		int msgId = R.string.bookview_abort_message;
		try {
			if( e instanceof BookreadException ) {
				msgId = isNetwork ? R.string.parital_network_err : R.string.parital_read_err;
			}
			if( e instanceof PageReadException ) {
				msgId = ((mEBook != null && mEBook.isPartial()) || mEbiPre != null ) ? R.string.bookview_page_download_error: R.string.bookview_page_read_error;
			}
		} catch(Exception ee) {
			if( Build.VERBOSE ) ee.printStackTrace();
		}
		AlertDialog dialog = CustomAlert.showDialog(this, R.drawable.ic_alert_warning, R.string.bookview_abort_title, msgId,
				new CustomAlert.Callback() {
					@Override
					public void onClick(boolean isOk) {
						setDefaultAndExit();
					}
				});
		if( dialog!=null ) {
			dialog.setOnDismissListener(onDismissDialog);
		}
		onAbort  = true;
	}

	/* バックグランドで途中工程をこなす */
	private static class PrepareBook implements Runnable {
		private static final String LOG_TAG = "PrepareBook";

		/**
		 * The class is static and holds the activity in this field, so each run reads and writes
		 * the activity's fields through mReader.
		 */
		private BookViewActivity	mReader	= null;

		PrepareBook(BookViewActivity reader) {
			mReader = reader;
		}

		/**
		 * Runs on bgThread. It refreshes the book condition, waits for the service and relocates a
		 * missing book file. It then either opens the ebipre reader, fetches the page file for the
		 * font size (falling back to the previous size) and maps saved positions to indices, or
		 * opens a plain book with partial and filter options and checks environment and expiry.
		 * Both paths end in startReading and a UI step that loads the jump list.
		 */
		public void run() {
			if( Build.VERBOSE ) Log.d(LOG_TAG, "PrepareBook START: mFileName="+mReader.mFileName);
			mReader.isPrepareBook = true;

			// Only a positive download date triggers getBookCondition.
			if( mReader.mDownloadDate > 0L ) {
				mReader.getBookCondition();
			} else {
				if( Build.VERBOSE ) Log.d(LOG_TAG, "skip update condition");
			}

			try {
				mReader.waitForService();
				// Preinstalled books are not checked on disk. Otherwise a missing file is looked
				// up by its bare name in Build.BOOK_DIR, which is first redirected to the saved
				// storage path if one is set; this rewrites the global Build.BOOK_DIR for the
				// whole app. Example: a stored path ending in book.ebi becomes BOOK_DIR/book.ebi.
				if(!mReader.mFileName.contains("/assets/preinstall/")){
					File file = new File(mReader.mFileName);
					if( !file.exists() ) {
						SharedPreferences settings = SettingsMain.get(mReader);
						String path = settings.getString("current_savedevice_path", null);
						if( path!=null && !path.isEmpty() ) {
							Build.BOOK_DIR = path+File.separator+"jp.zensatec";
						}
						mReader.mFileName = Build.BOOK_DIR + File.separator + file.getName();
						if( !new File(mReader.mFileName).exists() ) {
							throw new Exception("Error  ebi file not found.");
						}
						// An EbiPre that is already open follows the relocated file.
						if( mReader.mFileName.endsWith(".ebipre") ) {
							if( mReader.mEbiPre != null ) mReader.mEbiPre.mPath = mReader.mFileName;
						}
					}
				}

				if (mReader.mFileName.endsWith(".ebipre")) {
					if(mReader.mEbiPre == null ) {
						if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "OPEN EbiPre");
						// With the new environment scheme, an open failure with status 8 calls
						// checkPreEnvironment. Results 1 and 3 retry the open, and for 1 every
						// .ebix page file already on disk gets the reader's key bytes appended. -1
						// ends with noBookFound, and any other result leaves mEbiPre null. Any
						// status other than 8 ends with noBookFound.
						if( BuildConfig.USE_NEW_ENV ) {
							try {
								mReader.mEbiPre = new EbiPre(mReader, mReader.mFileName, mReader.mEnvID, Build.VERBOSE, Build.JNI_VERBOSE);
							} catch (EBookException ee) {
								if( ee.status==8 ) {
									int ret = mReader.checkPreEnvironment(mReader, mReader.mFileName);
									if( ret==1 || ret==3 ) {
										mReader.mEbiPre = new EbiPre(mReader, mReader.mFileName, mReader.mEnvID, Build.VERBOSE, Build.JNI_VERBOSE);
										if( ret==1 ) {
											try {
												File pageEbixDir = new File( mReader.mEbiPre.getPageDirPath());
												if( pageEbixDir.isDirectory() ) {
													if( Build.VERBOSE ) Log.d(LOG_TAG, "pageEbixDir: "+pageEbixDir.getAbsolutePath());
													File[] files = pageEbixDir.listFiles(new Utils.SuffixFilter(".ebix"));
													if( files!=null ) {
														for(File f : files) {
															if( Build.VERBOSE ) Log.d(LOG_TAG, "fix: "+f.getAbsolutePath());
															DownloadFile.appendKeyByte(f.getAbsolutePath(), mReader.mEbiPre.getKeyBytes(), false);			
														}
													}
												}
											} catch(Exception ex) {
												if( Build.VERBOSE ) ex.printStackTrace();
											}
										}
									} else if( ret==-1 ) {
										mReader.noBookFound();
										return;
									}
								} else {
									mReader.noBookFound();
									return;
								}
							}
						} else {
							mReader.mEbiPre = new EbiPre(mReader, mReader.mFileName, mReader.mEnvID, Build.VERBOSE, Build.JNI_VERBOSE);
						}
						if(Build.VERBOSE_READER ) {
							Log.d(LOG_TAG, "-------------------------");
							Log.d(LOG_TAG, mReader.mEbiPre.toString());
							Log.d(LOG_TAG, "-------------------------");
						}
					}
					// An open reader shows the progress indicator on the UI thread before the page
					// file is requested.
					EbiPre pre = mReader.mEbiPre;
					if ( pre != null) {
						mReader.runOnUiThread(new Runnable() {
							public void run() {
								mReader.showProgress();	// プログレス表示
							}});
					} else {
						if( Build.VERBOSE_READER ) Log.e(LOG_TAG, "FAILED open ebipre");
						mReader.noBookFound();
					}

					if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "OPEN pageEbix: mPreCharSize=" + mReader.mFontSize);
					String page = pre.getPageFileName(mReader.mFontSize);
					String path = pre.getPageEbixPath(page);
					String downloadAlt = mReader.mEbiPre.getAltEbixURL(page);

					if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "OPEN pageEbix: mDownloadURI=" + mReader.mDownloadURI);
					// The page file URL is built from the download URI: its part up to and
					// including the last slash, then the page file name, then the original query
					// string if any. For example a/b/book.ebipre?t=1 with page p.ebix gives
					// a/b/p.ebix?t=1.
					String downloadBase = mReader.mDownloadURI.substring(0, mReader.mDownloadURI.lastIndexOf("/")+1);
					String sub = "";
					if( mReader.mDownloadURI.contains("?") ) {
						sub = mReader.mDownloadURI.substring(mReader.mDownloadURI.indexOf("?"));
					}
					if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "pageEbix: path=" + path + " page="+mReader.mCurrentPageString+" bm=" + mReader.mBookmarkString);

					/* if there are no PageEbix with the font size, then go back to the previous font size and reload it */
					mReader.mDownloadComplete = false;
					// requestPreHeader returns its result directly to this thread. A negative
					// result, when a previous font size is known, makes it retry with that size.
					// If the retry succeeds, the size is adopted and the user is told it was
					// reverted. mDownloadComplete was cleared just before, so only this download's
					// endPartial sets it again.
					int result = mReader.sEBIDownload.requestPreHeader(downloadBase+page+sub, path, pre.getKeyBytes(), downloadAlt);
					if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "requestHeader: result="+result);
					if( result<0 && mReader.mPrevFontSize != null ) {
						if( Build.VERBOSE_READER ) Log.e(LOG_TAG, "requestDownload: TRY PREV. SIZE="+mReader.mPrevFontSize);
						page = pre.getPageFileName(mReader.mPrevFontSize);
						path = pre.getPageEbixPath(page);
						downloadAlt = mReader.mEbiPre.getAltEbixURL(page);
						if( Build.VERBOSE ) Log.d(LOG_TAG, "open pageEbix: path=" + path + ", page=" + mReader.mCurrentPageString + ", bm=" + mReader.mBookmarkString);
						result = mReader.sEBIDownload.requestPreHeader(downloadBase+page+sub, path, pre.getKeyBytes(), downloadAlt);
						if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "requestHeader: result="+result);
						if( result>=0 ) {
							mReader.mFontSize = mReader.mPrevFontSize;
							mReader.runOnUiThread(new Runnable() {
								public void run() {
									mReader.hideProgress();	// プログレス非表示
									mReader.informDefaultFont();
								}});
						}
					}
					// No page file for either size: noPreFound shows the dialog and the run ends
					// without opening a book.
					if( result<0 ) {	// ダウンロード失敗。PageEbix すらもない！
						if( Build.VERBOSE_READER ) Log.e(LOG_TAG, "NO HEADER EBIX FOUND");
						mReader.runOnUiThread(new Runnable() {
							public void run() {
								mReader.hideProgress();	// プログレス非表示
							}});
						mReader.noPreFound(result);
						mReader.isPrepareBook = true;
						return;
					}

					/* setup filter */
					int option = 0;
					// The use_filter setting maps to option bit 2; ebipre page files never set the
					// partial bit 1.
					SharedPreferences pref = SettingsViewer.get(mReader);
					boolean useFilter = pref.getBoolean("use_filter", false);
					if( useFilter ) {
						option |= 2;
					}
					if( Build.VERBOSE_READER ) Log.v(LOG_TAG, "pageEbix open START");
					mReader.mEBook = new EBook(mReader, path, mReader.mEnvID, option, Build.VERBOSE, Build.JNI_VERBOSE);
					// getPageSizeIndex maps each size-independent string to an index for the
					// current font size. The current page is clamped into 0 to totalPage-1: -1
					// becomes 0, and 300 in a 250-page book becomes 249.
					mReader.mCurrentPage = 0;
					if( mReader.mCurrentPageString != null ) {
						int pIdx = pre.getPageSizeIndex("R", mReader.mFontSize, mReader.mCurrentPageString);
						if( pIdx<0 ) {
							pIdx = 0;
						} else if( pIdx>=mReader.mEBook.totalPage ) {
							pIdx = mReader.mEBook.totalPage-1;
						}
						mReader.mCurrentPage = pIdx;
					}
					// For the bookmark, an index of 0 maps to -1, meaning no bookmark, and indices
					// past the end are clamped to the last page.
					mReader.mBookmarkPage = -1;
					if( mReader.mBookmarkString != null ) {
						int pIdx = pre.getPageSizeIndex("R", mReader.mFontSize, mReader.mBookmarkString);
						if( pIdx!=0 ) {
							if( pIdx>=mReader.mEBook.totalPage ) pIdx = mReader.mEBook.totalPage-1;
						} else {
							pIdx = -1;
						}
						mReader.mBookmarkPage = pIdx;
					}
					// Link-return entries that do not map to a page at this size are dropped, and
					// any parse failure empties the whole stack instead of leaving it half filled.
					mReader.mLinkReturnPage.clear();
					try {
						if( mReader.mLinkReturnStr!=null && mReader.mLinkReturnStr.length()>0 ) {
							String items[] = mReader.mLinkReturnStr.split(":");
							for(String s : items) {
								if( s.length()>0 ) {
									int pIdx = pre.getPageSizeIndex("R", mReader.mFontSize, s);
									if( pIdx>=0 && pIdx<mReader.mEBook.totalPage ) {
										mReader.mLinkReturnPage.add(pIdx);
									}
								}
							}
						}
					} catch(Exception ex) {
						if( Build.VERBOSE ) ex.printStackTrace();
						mReader.mLinkReturnPage.clear();
					}
					if( Build.VERBOSE ) Log.d(LOG_TAG, "mCurrentPage=" + mReader.mCurrentPage + " ,mBookmarkPage=" + mReader.mBookmarkPage);
				} else {
					// Plain books store link returns as raw indices joined with colons, as written
					// by onPause: "12:40:" gives 12 and 40, and empty entries are skipped. A
					// malformed entry empties the stack.
					mReader.mLinkReturnPage.clear();
					try {
						if( mReader.mLinkReturnStr!=null && mReader.mLinkReturnStr.length()>0 ) {
							String items[] = mReader.mLinkReturnStr.split(":");
							for(String s : items) {
								if( s.length()>0 ) {
									mReader.mLinkReturnPage.add(Integer.parseInt(s));
								}
							}
						}
					} catch(Exception ex) {
						if( Build.VERBOSE ) ex.printStackTrace();
						mReader.mLinkReturnPage.clear();
					}

					/* setup filter */
					int option = 0;
					// Files ending in .part are opened as partial books with option bit 1.
					boolean isPart = mReader.mFileName.endsWith(".part");
					if( isPart ) {
						option |= 1;
					}
					SharedPreferences pref = SettingsViewer.get(mReader);
					boolean useFilter = pref.getBoolean("use_filter", false);
					if( useFilter ) {
						option |= 2;
					}
					mReader.mEBook = new EBook(mReader, mReader.mFileName, mReader.mEnvID, option, Build.VERBOSE, Build.JNI_VERBOSE);
					// checkEnvironment results 1 and 3 reopen the book under the current
					// environment ID; -1 ends with noBookFound on the UI thread. Other results
					// carry on.
					if( BuildConfig.USE_NEW_ENV ) {
						int ret = mReader.checkEnvironment(mReader.mEBook, mReader.mFileName);
						if( ret==1 || ret==3 ) {
							mReader.mEBook.reopen(mReader, mReader.mEnvID);
						} else if( ret==-1 ) {
							if( Build.VERBOSE ) Log.d(LOG_TAG, "checkEnvironment failed");
							mReader.runOnUiThread(new Runnable() {
								public void run() {
									mReader.hideProgress();	// プログレス非表示
									mReader.noBookFound();
								}});
							return;
						}
					}
					// FreeBook
					if ( BuildConfig.FREEBOOK ) {
						// In free-book builds, expiry result 1000 reopens the book, and -1 drops
						// it and reports expiry. Other results carry on reading.
						int ret = FreeBookFunc.checkExpireTime(mReader, mReader.mEBook);
						if( Build.VERBOSE ) Log.d(LOG_TAG, "checkExpireTime result="+ret);
						if( ret==1000 ) {
							mReader.mEBook.reopen(mReader, mReader.mEnvID);
						} else if( ret==-1 ) {
							mReader.mEBook = null;
							mReader.bookExpired();
							mReader.runOnUiThread(new Runnable() {
								public void run() {
									mReader.hideProgress();	// プログレス非表示
								}});
							return;
						}
					}
				}
				if( Build.VERBOSE_READER ) Log.v(LOG_TAG, mReader.mEBook.toString());
				if( Build.VERBOSE ) Log.d(LOG_TAG, "mLinkReturnPage="+mReader.mLinkReturnPage);

				// Partial books keep the loading dialog up until showReadProgress(false) dismisses
				// it.
				if ( mReader.mEBook.isPartial() ) {
					mReader.showLoadingDialog();
				}
				
				// totalPages is published before startReading; getTotalPage and isNavigation read
				// it.
				mReader.totalPages = mReader.mEBook.totalPage;
				mReader.mPageView.startReading(mReader.mEBook, mReader.mCurrentPage, mReader.mDownloadURI, mReader.mEbiPre != null);	// ページの描画開始

				mReader.runOnUiThread(new Runnable() {
					public void run() {
						if( Build.VERBOSE ) Log.d(LOG_TAG, "startReading() -> uiThread#run()");
						mReader.loadJumpList();
						mReader.hideProgress();	// プログレス非表示
						// After a font change made on a navigation page, the reader returns to the
						// first navigation page, whose index equals totalPages.
						if( mReader.isChangeInNav ) {
							if( Build.VERBOSE_READER ) Log.d(LOG_TAG, "isChangeInNav");
							mReader.jumpToPage(mReader.totalPages, false);
							mReader.isChangeInNav = false;
						}
					}});

			} catch (BookreadException e) {
				// Book read errors get the abort dialog through pageError.
				if( Build.VERBOSE ) e.printStackTrace();
				mReader.pageError(e);
			} catch (Exception e) {
				// Any other failure drops both the ebipre reader and the book, so later calls see
				// no open book.
				mReader.mEbiPre = null;
				mReader.mEBook = null;
				if( Build.VERBOSE ) e.printStackTrace();
				mReader.noBookFound();
				mReader.runOnUiThread(new Runnable() {
					public void run() {
						mReader.hideProgress();	// プログレス非表示
					}
				});
			} finally {
				// Cleared however the run ends, early returns included, so onPause saves positions
				// again.
				mReader.isPrepareBook = false;
			}
		}
	}

	@Override
	public int getTotalPage() {
		return totalPages;
	}

	/**
	 * End of the UI page range: the number of appended pages on navigation pages, otherwise the UI
	 * number of the last book page. With no book it falls back to totalPages.
	 */
	@Override
	public int getMaxUIPage() {
		if( mEBook==null ) return totalPages;
		if( isNavigation() & mPageView!=null ) {
			return mPageView.addPages;
		}
		return mEBook.getIndex(totalPages-1);
	}

	@Override
	public int getMinUIPage() {
		// Navigation pages are numbered from 1, matching getCurrentUIPage.
		if( isNavigation() ) {
			return 1;
		} else if (mEBook != null) {
			return mEBook.getIndex(0);
		} else {
			return 0;
		}
	}

	/**
	 * On navigation pages, index totalPages is UI page 1: index 122 in a 120-page book gives 3.
	 * Book pages use the book's own UI numbers, and raw indices are used when no book is open.
	 */
	@Override
	public int getCurrentUIPage() {
		int currentPage = getCurrentPage();
		if( isNavigation() ) {
			return currentPage-totalPages+1;
		}
		if( mEBook==null ) {
			return currentPage;
		}
		return mEBook.getIndex(currentPage);
	}

	@Override
	public int getOrientation() {
		// Reports 1 only when the page view's mOrientation is 10, otherwise 0.
		return (mPageView!=null && mPageView.mOrientation==10) ? 1 : 0;
	}

	@Override
	public int getDisplayMode() {
		return mPageView.getDisplayMode();
	}

	@Override
	public void setDisplayMode(int newDispMode) {
		mPageView.setDisplayMode(newDispMode);
	}

	public int getNormalOrientation() {
		return mPageView.getNormalOrientation();
	}

	public void setNormalOrientation(int orientation) {
		mPageView.setNormalOrientation(orientation);
	}

	public int getFlowMode() {
		return mPageView.getFlowMode();
	}

	public void setFlowMode(int flow) {
		mPageView.setFlowMode(flow);
	}

	/**
	 * Builds the jump list in this order: book chapters with their UI numbers, then a navigation
	 * entry with index -1. The bookmark entry is put first and the link-return entry last. Returns
	 * null instead of an empty array when there are no entries.
	 */
	@Override
	public BookChapter[] getChapter() {
		ArrayList<BookChapter> chapts = new ArrayList<BookChapter>();
		if (mEBook != null) {
			for (EBookChapter chapt : mEBook.getChapters() ) {
				BookChapter bookChapt = new BookChapter(chapt.getName(), chapt.mIndex);
				bookChapt.uiPage = mEBook.getIndex(chapt.mIndex);
				chapts.add(bookChapt);
			}
		}
		// ナビドキュメントの有無を確認
		if( hasNavigation() ) {
			BookChapter bookChapt = new BookChapter(getString(R.string.navigation), -1);
			bookChapt.isNavigation = true;
			bookChapt.uiPage = -1;
			chapts.add(bookChapt);
		}
		// ブックマークを確認
		BookChapter bookmark = getBookMarkChapt();
		if( bookmark!=null ) {
			bookmark.uiPage = mEBook.getIndex(bookmark.mIndex);
			chapts.add(0, bookmark);
		}
		// リンク戻りを確認
		BookChapter back = getLinkReturnChapt();
		if( back!=null ) {
			back.uiPage = mEBook.getIndex(back.mIndex);
			chapts.add(back);
		}
		if( chapts.size()>0 ) {
			return chapts.toArray(new BookChapter[chapts.size()]);
		}
		return null;
	}

	@Override
	public void jumpToChapter(BookChapter chapt) {
		if (chapt == null) return;
		// A navigation entry jumps to index getTotalPage(), the first navigation page, and a
		// link-return entry pops the return stack as it jumps.
		if( chapt.isNavigation ) {
			jumpToPage(getTotalPage(), false);
		} else if( chapt.isLinkReturn ) {
			jumpToPage(chapt.mIndex, true);
		} else {
			jumpToPage(chapt.mIndex, false);
		}
	}

	@Override
	public int getStich() {
		// Returns 2 when tcStich starts with 'L'; otherwise 1, including when no book is open.
		if (mEBook != null && mEBook.tcStich != null && mEBook.tcStich.charAt(0)=='L') return 2;

		return 1;
	}

	@Override
	public ShopLauncher.Parameter getShopParam() {
		// Same book and page data as jumpToShop, without a jump page; null when no book is open.
		if( mEBook==null ) return null;
		ShopLauncher.Parameter param = new ShopLauncher.Parameter();
		param.bookID = mEBook.tcBookID;
		param.langID = mEBook.tcLanguage;
		param.currentPage = getCurrentPage();
		return param;
	}
	
	// ebi pre
	public boolean isEbiPre() {
		return (mEbiPre != null);
	}
	
	/* 文字サイズ一覧を返します */
	public String[] getFontSizes() {
		if( mEbiPre==null ) return null;
		return mEbiPre.getCharSizes();
	}
	public String getCurrentFontSize() {
		return mFontSize;
	}
	
	/* 文字サイズを設定します */
	public void setFontSize(String mode) {
		// Only ebipre books with an open book can change size, and the current size is ignored.
		// The position is saved as size-independent strings first, then PrepareBook reopens the
		// book at the new size. The old size becomes the fallback only once its partial download
		// is complete: switching from "1" to "2" after completion lets PrepareBook return to "1"
		// if "2" has no page file.
		if( mEbiPre==null || mEBook==null ) return;
		if( mode.equals(mFontSize) ) return;
		isChangeInNav = isNavigation();
		saveToP2B();
		mPageView.endReading();
		if( mDownloadComplete ) {
			if( Build.VERBOSE ) Log.d(LOG_TAG, "setFontSize: mDownloadComplete="+mDownloadComplete+", pre="+mFontSize+" => "+mPrevFontSize);
			mPrevFontSize = mFontSize;
		} else {
			mPrevFontSize = null;
		}
		mFontSize = mode;

		mBgHandler.post(new PrepareBook(this));
	}
	/**
	 * Fallback size for PrepareBook, or null when there is none.
	 */
	String mPrevFontSize = null;
	/**
	 * Set by setFontSize when the change is made on a navigation page; PrepareBook clears it after
	 * jumping back to the navigation document.
	 */
	boolean isChangeInNav = false;

	public String getFileName() {
		return mFileName;
	}

// thumbnails >>>>>
	/**
	 * サムネイルの画像を取得します
	 * @param page ページ番号／ナビゲーションドキュメントの場合は getTotalPage() 以上の数が格納されています
	 * @param listener サムネイル画像取得完了コールバック
	 */
	@Override
	public void getThumbnailBitmap(int page, ThumbnailListener listener) {
		if( Build.VERBOSE ) Log.i(LOG_TAG, "getThumbnailBitmap("+page+", "+listener+")");
		if( mEBook==null ) {
			if( Build.VERBOSE ) Log.i(LOG_TAG, "EBook is null");
			return;
		}
		// Navigation pages have no thumbnail, and with no book open this method returns without
		// calling the listener.
		if( page >= getTotalPage() ) {
			if( Build.VERBOSE ) Log.i(LOG_TAG, "NavigationDocument");
			return;
		}
		mPageView.startThumbnailRead(page, 0, listener);
	}

	/**
	 * サムネイルの画像を取得します
	 * @param page ページ番号／ナビゲーションドキュメントの場合は getTotalPage() 以上の数が格納されています
	 * @param thumbnailFlag サムネイルの種類
	 * @param listener サムネイル画像取得完了コールバック
	 */
	@Override
	public void getThumbnailBitmap(int page, int thumbnailFlag, ThumbnailListener listener) {
		if( Build.VERBOSE ) Log.i(LOG_TAG, "getThumbnailBitmap("+page+", "+thumbnailFlag+", "+listener+")");
		if( mEBook==null ) {
			if( Build.VERBOSE ) Log.i(LOG_TAG, "EBook is null");
			return;
		}
		if( page >= getTotalPage() ) {
			if( Build.VERBOSE ) Log.i(LOG_TAG, "NavigationDocument");
			return;
		}
		mPageView.startThumbnailRead(page, thumbnailFlag, listener);
	}
	
// book tag >>>>>
	/**
	 * しおり情報の登録が許可されているかを返します
	 * @return true の場合ですりーとしおり情報の登録が許可されます
	 */
	@Override
	public boolean isSettingBookmark() {
		// Bookmarks are allowed only on inner pages, neither index 0 nor the last book page or
		// beyond: indices 1 to 118 in a 120-page book.
		if( mCurrentPage<=0 ) return false;
		return mCurrentPage<totalPages-1;
	}
	
	/**
	 * しおり情報の追加登録が許可されているかを返します<br/>
	 * isSettingBookmark() が false の場合は追加登録を許可しない
	 * @return true の場合は追加登録が許可されます
	 */
	@Override
	public boolean isAddBookTag() {
		// Same page range as isSettingBookmark, and only while the current page has no tag yet;
		// the superclass check comes last.
		if( mCurrentPage<=0 ) return false;
		if( mCurrentPage>=totalPages-1 ) return false;
		if( getCurrentBookTagInfo().length>0 ) return false;
		return super.isAddBookTag();
	}
	
	/**
	 * しおり情報の追加
	 * @param info しおり情報
	 */
	@Override
	public void addBookTagInfo(BookTagInfo info) {
		// Tag markers on the page are redrawn after the superclass changes the list.
		super.addBookTagInfo(info);
		mPageView.updateBookTag();
	}

	/**
	 * しおり情報の削除（一覧の変更）
	 * @param info しおり情報
	 */
	@Override
	public void removeBookTagInfo(BookTagInfo info) {
		super.removeBookTagInfo(info);
		mPageView.updateBookTag();
	}

	/**
	 * しおり情報の変更
	 */
	@Override
	public void updateBookTagInfo() {
		mPageView.updateBookTag();
	}

	private Handler loadingHandler = new Handler();
	private ProgressDialog loadingDialog = null;

	/**
	 * Built once in onCreate and cancelable. On show it applies the hide_status_bar choice: before
	 * API 16 the activity window's fullscreen flags are set or cleared. From API 16 the dialog's
	 * decor view gets stable fullscreen layout flags, plus sticky immersive hidden navigation on
	 * API 19 and above when a navigation bar is present. Dismissal restores full screen with
	 * setFullScreen(true).
	 */
	private void createLoadingDialog(){
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(getString(R.string.viewer_loading));
		loadingDialog.setCancelable(true);
		loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				SharedPreferences settings = SettingsViewer.get(BookViewActivity.this);
				hideStatusBar = settings.getBoolean("hide_status_bar", true);
				if(android.os.Build.VERSION.SDK_INT < 16) {
					// Build.VERSION_CODES.JELLY_BEAN
					if (hideStatusBar) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
											 WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
											   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
					}
				}else{
					View decorView = loadingDialog.getWindow().getDecorView();
					// When hideStatusBar is false, uiOptions stays 0 and the dialog hides no
					// system bars.
					int uiOptions = 0;

					boolean isNavSize = existNavigationBarSize();

					if (hideStatusBar) {
						// We want to hide the status bar and the navigation bar
						uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
						uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
						uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
						if (isNavSize && Support.getAPIVersion()>=19) {
							uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
							uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						}
					}
					decorView.setSystemUiVisibility(uiOptions);
				}
			}
		});
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				setFullScreen(true);
			}
		});
	}

	/**
	 * Posts to loadingHandler, created on the main thread, so PrepareBook can call this from
	 * bgThread. Once the dialog has been dismissed the field is null and the post does nothing.
	 */
	private void showLoadingDialog(){
		synchronized (loadingHandler) {
			loadingHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if( loadingDialog != null ) {
							loadingDialog.show();
						}
					} catch (Exception e) {
						if( Build.VERBOSE ) e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Dismisses the dialog and drops it, so for this activity instance it is shown at most up to
	 * its first dismissal; later showLoadingDialog calls do nothing.
	 */
	private void dismissLoadingDialog(){
		synchronized (loadingHandler) {
			loadingHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if( loadingDialog != null ) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
					} catch (Exception e) {
						if( Build.VERBOSE ) e.printStackTrace();
					}
				}
			});
		}
	}
}
