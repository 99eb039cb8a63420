/*
 * Wraps Android's GestureDetector and, on devices with multi-touch, a pinch detector, passing
 * their events on to one OnTouchListener. A single tap is not passed on at once: onSingleTapUp
 * saves its position and starts a 0.5 s tapTimer, and onSingleTapAction is called only when that
 * timer expires. A scroll, a double tap or a pinch start stops the timer, which drops the tap.
 * tapFuncSkipCount swallows the next tap, scroll, long press, double tap or confirmed tap, while
 * longpressSkipCount and doubleTapSkipCount swallow only their own kind.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchDetector implements android.view.GestureDetector.OnGestureListener,
										android.view.GestureDetector.OnDoubleTapListener,
										VersionedGestureDetector.OnGestureListener,
										TimerHandler
{
	private final static 	String LOG_TAG = "TouchDetector";

	private 				VersionedGestureDetector mScaleDetector = null;
	private 				GestureDetector mGestureDetector = null;

	private OnTouchListener mListener = null;

	private MSGTimer		tapTimer				= null;
	private boolean			miniMemory				= false;
	private boolean			mHasMultiTouch			= false;		// マルチタッチ対応してるかどうか
	private int				last_posX				= 0;
	private int				last_posY				= 0;
	private int				tapFuncSkipCount		= 0;
	private int				longpressSkipCount		= 0;
	private int				doubleTapSkipCount		= 0;			// ダブルタップを何回飛ばすか。
	static private final int	LONGPRESSSKIP_STANDARD	= 1;		// 通常時、longpressは１回抑制。
	static private final int	LONGPRESSSKIP_LOWMEM	= 2;		// メモリ不足時、longpressは２回抑制。

	// Touchイベントのコールバック
	public interface OnTouchListener {

		public boolean onSingleTapUp(MotionEvent event);
		public boolean onSingleTapAction(int x, int y);			// シングルタップアクションレシーバにのみ使用、taptimeがタイムアウトしたらこれがコールされる。

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		public void onLongPress(MotionEvent event);
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy);
		public void onShowPress(MotionEvent event);

		public boolean onDoubleTap(MotionEvent event);
		public boolean onDoubleTapEvent(MotionEvent event);
		public boolean onDown(MotionEvent event);
		public boolean onSingleTapConfirmed(MotionEvent event);

		public boolean onScaleBegin(float focusX, float focusY);
		public boolean onScale(float scaleFactor);
		public void onScaleEnd();

	}

	public TouchDetector(Context context, OnTouchListener listener)
	{
		Integer.parseInt(Build.VERSION.SDK);

		mListener = listener;
		mHasMultiTouch = HasMultiTouch.check(context);
		// マルチタッチが出来るかどうかで判定する。
		mGestureDetector = new GestureDetector(this);
		if (mHasMultiTouch) {
			mScaleDetector = new pinchChecker(context, this);
		}
		tapTimer = new MSGTimer();
		tapTimer.addHandler(this);

		reset();
	}

	public void reset()
	{
		tapTimer.stop();
		last_posX = last_posY = 0;
		// Clears every skip counter and the saved tap position, so nothing is suppressed after a
		// reset.
		tapFuncSkipCount = longpressSkipCount = doubleTapSkipCount = 0;
	}

	public void end()
	{
		tapTimer.stop();
	}

	public void setMiniMemory(boolean enabled)
	{
		miniMemory = enabled;
	}

	public void setLongpressSkipCount(int count)
	{
		longpressSkipCount = count;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		if (mHasMultiTouch && mScaleDetector != null)
			if (mScaleDetector.onTouchEvent(event)) return true;
		return mGestureDetector.onTouchEvent(event);
	}


	@Override
	public boolean onDown(MotionEvent e) {
		return mListener.onDown(e);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return mListener.onFling(e1, e2, velocityX, velocityY);
	}
	@Override
	public void onLongPress(MotionEvent e)
	{
		// Each long press uses up at most one counter, and tapFuncSkipCount is checked first. In
		// low-memory mode a pinch sets the count to 2, so two long presses are swallowed.
		if  (tapFuncSkipCount > 0) tapFuncSkipCount--;
		else if (longpressSkipCount > 0) {
			longpressSkipCount--;
		}
		else
			mListener.onLongPress(e);
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
			float dy)
	{
		tapTimer.stop();
		if  (tapFuncSkipCount > 0) tapFuncSkipCount--;
		else
			mListener.onScroll(e1, e2, dx, dy);
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e)
	{
		mListener.onShowPress(e);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (tapFuncSkipCount > 0) tapFuncSkipCount--;
		else {
			last_posX = (int)e.getX();			// SingleTapアクションは、タイマーをかけてから実行する。
			last_posY = (int)e.getY();
			// A second tap-up within 0.5 s does not restart the running timer, but it does
			// overwrite the saved position.
			tapTimer.start(0.5);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		boolean rc = false;
		// Stopping the timer cancels the single-tap action still pending from the double tap's
		// first tap.
		tapTimer.stop();
		if  (tapFuncSkipCount > 0) tapFuncSkipCount--;
		else if (doubleTapSkipCount > 0) {
			doubleTapSkipCount--;
		} else
			rc = mListener.onDoubleTap(e);
		return rc;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return mListener.onDoubleTapEvent(e);
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		boolean rc = false;

		if  (tapFuncSkipCount > 0) tapFuncSkipCount--;
		else
			rc = mListener.onSingleTapConfirmed(e);
		return rc;
	}

	@Override
	public boolean onScale(float scaleFactor)
	{
		return mListener.onScale(scaleFactor);
	}

	@Override
	public boolean onScaleBegin(float focusX, float focusY)
	{
		tapTimer.stop();
		// Suppresses one long press during a pinch (two in low-memory mode); onScaleEnd clears the count.
		setLongpressSkipCount(miniMemory ? LONGPRESSSKIP_LOWMEM : LONGPRESSSKIP_STANDARD);
		return mListener.onScaleBegin(focusX, focusY);
	}

	@Override
	public void onScaleEnd()
	{
		setLongpressSkipCount(0);
		mListener.onScaleEnd();
	}

	//	シングルタップアクションレシーバー
	public void timerHandler(Handler timer)
	{
		// The listener gets the position saved by the last onSingleTapUp.
		tapTimer.stop();			// タイマー終了
		mListener.onSingleTapAction(last_posX, last_posY);
	}
	public void stopTimer()
	{
		tapTimer.stop();
	}

}
