/*
 * Runs periodic timers that call native JNI_TimerProc with a book id on the Handler's thread.
 * StartBaseTimer creates a java.util.Timer whose task fires on the timer's own thread. On each
 * tick the task replaces its pending runnable on the handler, posting it with the Timer as token.
 * The handle stored in ObjectManage lets ReleaseBaseTimer cancel the timer, remove posts carrying
 * that token and delete the handle.
 */
package jp.co.welrirel.android.xmdf2.depend;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

/***********************************************************************/
/** タイマー管理クラス													 	*/
/**																		*/
/** @note 																*/
/** タイマー管理クラスです。												*/
/***********************************************************************/
public class XmdfTimer {

	/*--------------------------------------------------------------------*/
	/* メンバ変数定義													  */
	/*--------------------------------------------------------------------*/
	/* ハンドラ */
	private Handler						mHandler = null;

	/* タイマーマネージャー */
	private ObjectManage<Timer> 		mTimerManage = new ObjectManage<Timer>();

	/* bookID */
	private int 						mBookID = -1;

	/* コールバック用構造体 */
	private Runnable					mRunnable =  new Runnable() {
		// Calls native code with mBookID, which each new XmdfTimerTask overwrites; the shown code
		// only removes this runnable, while ticks post each task's own runnable.
		@Override
		public void run() {

			try{

				/* CallBack */
				JNI_TimerProc(mBookID);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/***********************************************************************/
	/* メンバ関数宣言													  */
	/***********************************************************************/
	/* JNI定義 */
    static{
            System.loadLibrary("xmdf_CA");
    }

	private native void 	JNI_TimerProc(int bookID);

	/***********************************************************************/
	/** コンストラクタ														*/
	/**																		*/
	/** @param[in]	handler	ハンドラ										*/
	/***********************************************************************/
	public XmdfTimer( Handler handler) {

		/* ハンドラ取得 */
		mHandler = handler;
	}

	/***********************************************************************/
	/**	補足説明 タイマー開始											    */
	/**																		*/
	/** @note																*/
	/** タイマー開始処理です。戻り値はタイマーハンドルです。			     	*/
	/***********************************************************************/
	public int StartBaseTimer( int bookID, int interval ) {

		Timer timer = new Timer();
		XmdfTimerTask task = new XmdfTimerTask(bookID);
		// Set before scheduling, so the task has its token by its first run.
		task.mTimer = timer;
		// A delay of 0 fires the first tick at once, then every interval milliseconds;
		// java.util.Timer rejects an interval of zero or less with IllegalArgumentException.
		timer.schedule( task, 0, interval);

		// The caller keeps this handle to pass to ReleaseBaseTimer.
		return( mTimerManage.setObject(timer) );
	}

	/***********************************************************************/
	/**	補足説明 タイマー解放											    */
	/**																		*/
	/** @note																*/
	/** タイマー解放処理です。                   						     	*/
	/***********************************************************************/
	public void ReleaseBaseTimer( int timerHandle ) {

		Timer timer = mTimerManage.getObject(timerHandle);

		// Unknown or already released handles are ignored.
		if( timer == null ) {
			return;
		}

		// cancel stops future ticks. The removal below drops any pending callback posted by this
		// timer.
		timer.cancel();

		/* メッセージ削除 */
		mHandler.removeCallbacks(mRunnable);
		// Each task posts with its Timer as the token, so only this timer's queued callback is
		// removed.
		mHandler.removeCallbacksAndMessages(timer);

		/* オブジェクト削除 */
		mTimerManage.deleteObject(timerHandle);
	}

	/***********************************************************************/
	/**	XMDFTimerTask											 			*/
	/**																		*/
	/** @note																*/
	/** XMDFTimerTask クラスです。											*/
	/***********************************************************************/
	private class XmdfTimerTask extends TimerTask {

		/* このタスクのbookID */
		private final int mTaskBookID;

		/* このタスクのタイマー */
		private Timer mTimer = null;

		/* このタスクのコールバック */
		private final Runnable mTaskRunnable = new Runnable() {
			@Override
			public void run() {
				try{

					/* CallBack */
					JNI_TimerProc(mTaskBookID);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};

		/*******************************************************************/
		/* 概要 コンストラクタ												*/
		/*******************************************************************/
		public XmdfTimerTask( int bookID) {

			/* ブックID取得 */
			mBookID = bookID;
			// Also overwrites the shared mBookID, so mRunnable follows the most recently created
			// task.
			mTaskBookID = bookID;
		 }

		/*******************************************************************/
		/* 概要 run処理														*/
		/*******************************************************************/
		@Override
		public void run() {

			/* タイマー起動 */
			mHandler.removeCallbacks(mTaskRunnable);
			// Removing first keeps at most one callback per task queued, so ticks do not pile up
			// while the handler thread is busy. Posting at the current uptime runs it as soon as
			// the queue allows, and the Timer token lets ReleaseBaseTimer remove it.
			mHandler.postAtTime(mTaskRunnable, mTimer, SystemClock.uptimeMillis());
		 }
	}
}
