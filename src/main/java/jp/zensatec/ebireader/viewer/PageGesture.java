/*
 * Wraps Android's GestureDetector and ScaleGestureDetector and forwards their events to a
 * GestureCallback. onTouchEvent feeds each event to the scale detector first and passes it to the
 * gesture detector only while no pinch is active, so taps and flings are not reported mid-pinch.
 * setViewSize must be called before flings or tap areas mean anything, because it stores the view
 * size and derives the fling thresholds, which stay zero until then. findTapArea maps a tap point
 * to a direction bit or TAP_SHOW_MENU according to the tap mode.
 */
package jp.zensatec.ebireader.viewer;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import jp.zensatec.ebireader.Build;

public class PageGesture
{
	private static final String				LOG_TAG				= "PageGesture";

	/**
	 * Also the result findTapArea gives for an unknown tap mode.
	 */
	public static final int					TAP_SHOW_MENU		= 0;

	public static final int					TAP_MODE_PORTRAIT	= 0;

	public static final int					TAP_MODE_LANDSCAPE	= 1;

	public static final int					TAP_MODE_STEP		= 2;

	// top area : move top, bottom area : move bottom, middle : left/right/menu
	public static final int					TAP_MODE_PORTRAIT_V	= 3;

	/**
	 * Directions are separate bits so onFling can report a horizontal and a vertical move
	 * together.
	 */
	public static final int					TAP_MOVE_RIGHT		= 1 << 0;

	public static final int					TAP_MOVE_LEFT		= 1 << 1;

	public static final int					TAP_MOVE_TOP		= 1 << 4;

	public static final int					TAP_MOVE_BOTTOM		= 1 << 5;

	private int								mViewWidth;

	private int								mViewHeight;

	private GestureCallback					mCallback;

	private GestureDetector					mGestureDetector;

	private android.view.ScaleGestureDetector	mScaleDetector;

	/**
	 * Minimum fling distance and speed on each axis, derived in setViewSize.
	 */
	private float							mFlingDistanceX;

	private float							mFlingVelocityX;

	private float							mFlingDistanceY;

	private float							mFlingVelocityY;

	public PageGesture(Context ctx, GestureCallback callback)
	{
		mGestureDetector = new GestureDetector(ctx, new MyGestureDetector(), null, true);
		mScaleDetector =
				new android.view.ScaleGestureDetector(ctx, new MyScaleListener());
		mCallback = callback;
	}

	private class MyScaleListener extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(android.view.ScaleGestureDetector detector)
		{
			// Set before the callback runs so onTouchEvent stops feeding the gesture detector for
			// the rest of the pinch.
			inScale = true;
			if(mCallback != null)
			{
				final float focusX = detector.getFocusX();
				final float focusY = detector.getFocusY();
				return mCallback.onScaleBegin(focusX, focusY);
			}
			// With no callback the begin is refused, so the detector does not go on to scale.
			return false;
		}

		@Override
		public boolean onScale(android.view.ScaleGestureDetector detector)
		{
			if(mCallback != null)
			{
				final float scale = detector.getScaleFactor();
				final float focusX = detector.getFocusX();
				final float focusY = detector.getFocusY();
				return mCallback.onScale(scale, focusX, focusY);
			}
			return false;
		}

		@Override
		public void onScaleEnd(android.view.ScaleGestureDetector detector)
		{
			// Cleared here, so taps and flings reach the gesture detector again from the next
			// event.
			inScale = false;
			if(mCallback != null)
				mCallback.onScaleEnd();
		}
	}

	private boolean	inScale	= false;

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			if(mCallback != null)
			{
				return mCallback.onTapDown(e);
			}
			// Returning true without a callback keeps the detector tracking so later taps and
			// flings are still seen.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return mCallback.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if(Build.VERBOSE)
				Log.i(LOG_TAG, "onFling()");
			// Worked case for a 1000x1600 view: thresholds are 60 for distance and 800 and 1200
			// for speed, so dx -200 at vx -1500 gives TAP_MOVE_RIGHT while dy 30 adds nothing.
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if(Build.VERBOSE)
				Log.i(LOG_TAG, "dx/dy(" + dx + ", " + dy + ") vx/vy(" + velocityX + ", " + velocityY + ")");

			if(Build.VERBOSE)
				Log.i(LOG_TAG, "min d(" + mFlingDistanceX + ", " + mFlingDistanceY + ") v(" + mFlingVelocityX + ", " + mFlingVelocityY + ")");

			int ret = 0;
			if((Math.abs(dx) > mFlingDistanceX) && (Math.abs(velocityX) > mFlingVelocityX))
			{
				int dir = 0;
				// A leftward finger move, negative dx, maps to TAP_MOVE_RIGHT and a rightward one
				// to TAP_MOVE_LEFT.
				dir |= ((dx < 0) ? TAP_MOVE_RIGHT : TAP_MOVE_LEFT);
				ret |= dir;
			}
			if((Math.abs(dy) > mFlingDistanceY) && (Math.abs(velocityY) > mFlingVelocityY))
			{
				int dir = 0;
				// An upward move, negative dy, maps to TAP_MOVE_BOTTOM.
				dir |= ((dy < 0) ? TAP_MOVE_BOTTOM : TAP_MOVE_TOP);
				ret |= dir;
			}

			if(ret != 0)
			{
				if(Build.VERBOSE)
					Log.i(LOG_TAG, "ret[" + ret + "]");
				return mCallback.onFling(ret, dx, dy, velocityX, velocityY);
			}
			// Neither axis passed both its distance and speed limits, so the callback is not
			// called.
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if(Build.VERBOSE_READER)
				Log.i(LOG_TAG, "onSingleTapUp");
			if(mCallback != null)
			{
				return mCallback.onSingleTapUp(e);
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if(Build.VERBOSE_READER)
				Log.i(LOG_TAG, "onSingleTapConfirmed");
			if(mCallback != null)
			{
				return mCallback.onSingleTapConfirmed(e);
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if(Build.VERBOSE_READER)
				Log.i(LOG_TAG, "onDoubleTap");
			if(mCallback != null)
			{
				return mCallback.onDoubleTap(e);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			if(Build.VERBOSE_READER)
				Log.i(LOG_TAG, "onLongPress");
			if(mCallback != null)
			{
				mCallback.onLongPress(e);
			}
		}
	}

	/**
	 * Thresholds scale with the smaller side: distance 6% of it on both axes, speed 0.8 times it
	 * across and 1.2 times it up or down.
	 */
	public void setViewSize(int width, int height)
	{
		mViewWidth = width;
		mViewHeight = height;

		float mindim = Math.min(mViewWidth, mViewHeight);
		mFlingDistanceX = mindim * 6 / 100f;
		mFlingVelocityX = mindim * 8 / 10f;

		mFlingDistanceY = mindim * 6 / 100f;
		mFlingVelocityY = mindim * 12 / 10f;
	}

	/**
	 * Portrait splits the upper 70% of the height 30/40/30 across, while the lower band treats the
	 * whole left half as left; e.g. at 1000x1600, x 400 at y 1200 gives TAP_MOVE_LEFT but at y 500
	 * gives the menu.
	 */
	public int findTapArea(int tapMode, int x, int y)
	{
		int ret = 0;
		if(tapMode == TAP_MODE_PORTRAIT)
		{
			if(y < (int)(mViewHeight * 0.7f))
			{
				if(x < (int)(mViewWidth * 0.3f))
					ret = TAP_MOVE_LEFT;
				else if(x > (int)(mViewWidth * 0.7f))
					ret = TAP_MOVE_RIGHT;
				else
					ret = TAP_SHOW_MENU;
			}
			else
			{
				if(x < (int)(mViewWidth * 0.5f))
					ret = TAP_MOVE_LEFT;
				else if(x > (int)(mViewWidth * 0.7f))
					ret = TAP_MOVE_RIGHT;
				else
					ret = TAP_SHOW_MENU;
			}
		}
		else if(tapMode == TAP_MODE_LANDSCAPE)
		{
			// Landscape ignores y and splits the width 30/40/30.
			if(x < (int)(mViewWidth * 0.3f))
				ret = TAP_MOVE_LEFT;
			else if(x > (int)(mViewWidth * 0.7f))
				ret = TAP_MOVE_RIGHT;
			else
				ret = TAP_SHOW_MENU;
		}
		else if(tapMode == TAP_MODE_STEP)
		{
			// Step mode turns the top 30% into forward and the bottom 30% into back before the
			// middle band is split by x.
			if(y < (int)(mViewHeight * 0.3f))
				ret = TAP_MOVE_RIGHT;
			else if(y > (int)(mViewHeight * 0.7f))
				ret = TAP_MOVE_LEFT;
			else if(x < (int)(mViewWidth * 0.3f))
				ret = TAP_MOVE_LEFT;
			else if(x > (int)(mViewWidth * 0.7f))
				ret = TAP_MOVE_RIGHT;
			else
				ret = TAP_SHOW_MENU;
		}
		else if(tapMode == TAP_MODE_PORTRAIT_V)
		{
			// Like step mode, but the top and bottom bands give vertical moves; the strict
			// comparisons put a point exactly on a 70% line in the middle area.
			if(y < (int)(mViewHeight * 0.3f))
				ret = TAP_MOVE_TOP;
			else if(y > (int)(mViewHeight * 0.7f))
				ret = TAP_MOVE_BOTTOM;
			else if(x < (int)(mViewWidth * 0.3f))
				ret = TAP_MOVE_LEFT;
			else if(x > (int)(mViewWidth * 0.7f))
				ret = TAP_MOVE_RIGHT;
			else
				ret = TAP_SHOW_MENU;
		}

		if(Build.VERBOSE)
			Log.d(LOG_TAG, "findTapArea: " + ret);
		return ret;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		if(Build.DEBUG)
			Log.d(LOG_TAG, "event: " + event.getAction());
		try
		{
			// An exception from the scale detector ends handling with false, and the gesture
			// detector never sees that event.
			mScaleDetector.onTouchEvent(event);
		}
		catch(Exception e)
		{
			if(Build.VERBOSE)
				e.printStackTrace();
			return false;
		}
		// While a pinch runs the event is consumed here and true is returned.
		if(!inScale && !mScaleDetector.isInProgress())
			return mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Return values go back to the Android detectors; onFling's direction is a bitwise OR of the
	 * TAP_MOVE_ constants.
	 */
	public interface GestureCallback
	{
		public boolean onSingleTapUp(MotionEvent e);

		public boolean onSingleTapConfirmed(MotionEvent e);

		public boolean onDoubleTap(MotionEvent e);

		public boolean onTapDown(MotionEvent e);

		public boolean onFling(int direction, float distanceX, float distanceY, float velocityX, float velocityY);

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		public boolean onScaleBegin(float x, float y);

		public boolean onScale(float scale, float x, float y);

		public void onScaleEnd();

		public void onLongPress(MotionEvent e);
	}
}
