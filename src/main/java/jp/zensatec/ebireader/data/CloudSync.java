/*
 * Runs one background sync pass for the bookshelf activity on a worker thread. It returns early,
 * after refreshing the local book list, when there is no network, when offline mode applies, or
 * when no account is set. Otherwise it updates shop info (BtoB builds only), syncs with the trunk,
 * syncs folders, then syncs books for the target folder and refreshes the list. A local task_abort
 * broadcast caught by TaskObserver sets cancelLoading, which run checks between steps together
 * with the activity's stopBackgroundTask flag.
 */
package jp.zensatec.ebireader.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.bookshelf.Bookshelf;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookShopList;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.TrunkSyncFunc;
import jp.zensatec.ebireader.prefs.SettingsMain;

/**
 * 同期クラス
 *
 */

public class CloudSync implements Runnable {
	private static final String LOG_TAG = "CloudSync";

	private BookshelfActivity mActivity = null;
	/**
	 * Written from the broadcast callback and read by run on the worker thread, hence volatile;
	 * once true it also stops the next sync from being scheduled.
	 */
	private volatile boolean cancelLoading = false;

	private int targetFolder = 1;
	private boolean skipFolderSync = false;
	private boolean ignoreOffline = false;
	private boolean forceUpdate = false;

	private TaskObserver mObserver = new TaskObserver();

	/**
	 * skipFolderSync suppresses both the shop info update and the folder sync; ignoreOffline
	 * bypasses only the offline-mode check.
	 */
	public CloudSync(BookshelfActivity activity, int targetFolder, boolean skipFolderSync, boolean forceUpdate, boolean ignoreOffline) {
		this.mActivity = activity;
		this.targetFolder = targetFolder;
		this.skipFolderSync = skipFolderSync;
		this.forceUpdate = forceUpdate;
		this.ignoreOffline = ignoreOffline;
	}

	@Override
	public void run() {
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "==> CloudSync:run "+ Thread.currentThread().getName());

        try {
        	// Registered first so that a cancel sent during any later step is seen; the finally
        	// block unregisters it on every exit, the early returns included.
        	mObserver.register();

			/// ネットワークに接続しているかチェック
	        if (!EBIHttpClient.isConnected(mActivity)) {
	        	if (Build.VERBOSE) Log.v(LOG_TAG, "NO NETWORK skip syncFolder");
	        	BookshelfActivity.requeryBookList(mActivity);
				if (mActivity != null) mActivity.onBackgroundFinished();
				return;
			}

	        // オフライン設定かチェック
	        if (!this.ignoreOffline && Bookshelf.isOfflineMode(mActivity)) {
	        	if (Build.VERBOSE) Log.v(LOG_TAG, "OFFLINE skip syncFolder");
	        	BookshelfActivity.requeryBookList(mActivity);
				if (mActivity != null) mActivity.onBackgroundFinished();
				return;
			}

	        // アカウント情報がなければ抜ける
			if (!SettingsMain.checkAccount(mActivity)) {
				if (Build.VERBOSE) Log.v(LOG_TAG, "NO ACCOUNT skip syncFolder");
				BuildConfig.FREEBOOK.booleanValue();
				BookshelfActivity.requeryBookList(mActivity);
				if (mActivity != null) mActivity.onBackgroundFinished();
				return;
			}

			if (Build.VERBOSE) Log.d(LOG_TAG, "targetFolder="+targetFolder+" skipFolderSync="+skipFolderSync);

			/// 書店に対する情報を同期
			if (BuildConfig.BtoB && !skipFolderSync) {
				EBookShopList.updateShopInfo(mActivity);
			}

			/// トランク側の情報と同期
			try {
				// Trunk sync failures are swallowed here so that the folder and book sync still
				// run.
				TrunkSyncFunc syncFunc = new TrunkSyncFunc(mActivity);
				syncFunc.synchronize(false);
			} catch (Exception e) {
				/// 例外は吸収する
			}

			/// 中断があれば抜ける
			if (mActivity.stopBackgroundTask || cancelLoading) {
				// Cancellation is checked only between steps, so a step that is already running
				// finishes before this exit.
				if (Build.VERBOSE) Log.v(LOG_TAG, "cancelTask");
				if (mActivity != null) mActivity.onBackgroundFinished();
				return;
			}

			/// フォルダの同期が必要な場合のみ、フォルダの同期実行
			if (!skipFolderSync) {
				CloudFolder syncFolder = new CloudFolder(mActivity);
				syncFolder.syncFolders(false);
			}

			/// 中断があれば抜ける
			if (mActivity.stopBackgroundTask || cancelLoading) {
				if (Build.VERBOSE) Log.v(LOG_TAG, "cancelTask");
				if (mActivity != null) mActivity.onBackgroundFinished();
				return;
			}

			/// 書籍の同期
        	CloudBook syncBook = new CloudBook(mActivity);
			syncBook.syncBooks(targetFolder, forceUpdate, true);
        	BookshelfActivity.requeryBookList(mActivity);
		} catch (Exception e) {
			// do nothing
		} finally {
			// Runs after every return above as well: unless a task_abort arrived, the next sync is
			// scheduled 1 * 60 * 60 * 1000 = 3,600,000 ms (one hour) later.
			mObserver.unregister();

			/// タイマーを再設定
			if (!cancelLoading && mActivity != null)
				mActivity.startDelayedSync(targetFolder, 1 * 60 * 60 * 1000);
        }
	}

    /// 中断時に通知されるBroadcastReceiver用のクラス
	private class TaskObserver extends BroadcastReceiver {
	    /**
	     * BroadcastReceiverに登録する
	     */
	    public void register() {
	    	IntentFilter filter = new IntentFilter("task_abort");
	    	filter.addCategory("ebireader_bookshelf");

			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
			bm.registerReceiver(this, filter);
		}

		/**
	     * BroadcastReceiverの登録を解除する
	     */
		public void unregister() {
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
			bm.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "+++ TaskObserver.onReceive  +++");
			cancelLoading = true;
		}
	};
}
