/*
 * Extends ExpandableListView so that, while sorting is enabled, the user can drag a row to a new
 * position. A caller arms the drag with startDrag(); the next ACTION_DOWN on a row inside the
 * sortable range draws that row into a bitmap and shows it in a floating ImageView added through
 * the WindowManager. Each ACTION_MOVE moves that overlay, scrolls the list near its top or bottom
 * edge once the gesture has lasted 500 ms, and reports a clamped target to the DragListener.
 * ACTION_UP reports the drop and removes the overlay, while ACTION_CANCEL and ACTION_OUTSIDE
 * remove it without a drop callback.
 */
package jp.zensatec.ebireader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import jp.zensatec.ebireader.Build;

public class SortableListView extends ExpandableListView {
	private static final String LOG_TAG = "SortableListView";//$NON-NLS-1$
	/**
	 * Pixels scrolled per move event: the fast step applies in the outer ninth of the height and
	 * the slow step in the rest of the outer quarter.
	 */
	private static final int SCROLL_SPEED_FAST = 25;
	private static final int SCROLL_SPEED_SLOW = 8;

	private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	private boolean mSortable = false;

	/**
	 * Color drawn behind the drag snapshot; the default is white at alpha 128, so it is half
	 * transparent.
	 */
	private int mBitmapBackgroundColor = Color.argb(128, 0xff, 0xff, 0xff);

	private DragListener mDragListener = new DefaultDragListener();
	private boolean mDragging = false;

	/**
	 * Flat list positions from pointToPosition; mPositionFrom is replaced by the listener's return
	 * values as the drag goes on.
	 */
	private int mPositionFrom = INVALID_POSITION;
	private int mPositionTo = INVALID_POSITION;

	private Bitmap mDragBitmap = null;
	private ImageView mDragImageView = null;
	private WindowManager.LayoutParams mLayoutParams = null;

	/**
	 * Inclusive range of draggable and droppable positions; with both at 0, only position 0 can be
	 * dragged until setSortableRange is called.
	 */
	private int minSortableIndex = 0;
	private int maxSortableIndex = 0;

	/**
	 * Set by the public startDrag() and cleared on up, cancel or outside, so a drag starts only on
	 * a touch down that comes while it is set.
	 */
	private boolean isStartDrag = false;

	//
	// Initializing
	//

	public SortableListView(Context context) {
		super(context);
	}

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SortableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener listener) {
		// A null listener turns off every callback, since each use checks for null.
		mDragListener = listener;
	}

	//
	// Adapter
	//

	public boolean getSortable() {
		return mSortable;
	}

	public void setSortable(boolean sortable) {
		if (Build.VERBOSE) {
		Log.d(LOG_TAG, "setSortable("+sortable+")");//$NON-NLS-1$ //$NON-NLS-2$
		}

		mSortable = sortable;
	}

	public int getSortableMinPosition() {
		return minSortableIndex;
	}

	public int getSortableMaxPosition() {
		return maxSortableIndex;
	}

	public void setSortableRange(int min, int max) {
		if (Build.VERBOSE) {
		Log.d(LOG_TAG, "setSortableRange("+min+", "+max+")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		minSortableIndex = min;
		maxSortableIndex = max;
	}

	//
	// Drawing
	//

	@Override
	public void setBackgroundColor(int color) {
		// Only changes the overlay's background color and does not call super, so the list keeps
		// its own background.
		mBitmapBackgroundColor = color;
	}

	//
	// Touching
	//

	private int eventToPosition(MotionEvent event) {
		// Uses view-relative coordinates truncated to int and gives INVALID_POSITION when the
		// point is not over a row.
		return pointToPosition((int) event.getX(), (int) event.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSortable) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isStartDrag) {
				if (startDrag(event)) {
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (duringDrag(event)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			isStartDrag = false;
			// Cancel ends the drag without calling onStopDrag.
			if (stopDrag(event, false)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			isStartDrag = false;
			if (stopDrag(event, true)) {
				return true;
			}
			break;
		}

		// Events the drag logic does not consume reach ExpandableListView, so taps, flings and
		// group expansion still work.
		return super.onTouchEvent(event);
	}

	public void startDrag() {
		isStartDrag = true;
	}

	private boolean startDrag(MotionEvent event) {
		// MotionEvent -> Position
		mPositionFrom = eventToPosition(event);
		mPositionTo = INVALID_POSITION;
		if (Build.VERBOSE) {
		Log.d(LOG_TAG, "mPositionFrom[" + mPositionFrom + "]");//$NON-NLS-1$ //$NON-NLS-2$
		}

		// With a range of 2..5, a touch on position 1, or off every row (INVALID_POSITION),
		// returns false and the touch is handled as a normal one.
		if (mPositionFrom < minSortableIndex ||
				mPositionFrom > maxSortableIndex) {
			return false;
		}

		mDragging = true;

		// Get Drag Bitmap
		View item = getChildByIndex(mPositionFrom);
		Canvas canvas = new Canvas();
		WindowManager windowManager = getWindowManager();

		// Snapshots the row's current drawing at its own size.
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), DRAG_BITMAP_CONFIG);
		canvas.setBitmap(mDragBitmap);
		item.draw(canvas);

		// Create ImageView
		if (mDragImageView != null) {
			// Removes any overlay left from an earlier drag, so only one overlay window exists at
			// a time.
			windowManager.removeView(mDragImageView);
		}
		if (mLayoutParams == null) {
			initLayoutParams();
		}
		mDragImageView = new ImageView(getContext());
		mDragImageView.setBackgroundColor(mBitmapBackgroundColor);
		mDragImageView.setImageBitmap(mDragBitmap);

		// Raw screen Y is used because the overlay lives in its own window; a raw Y of 600 with an
		// 80 px row puts the overlay's top at 520, so its bottom sits at the finger.
		mLayoutParams.y = (int)event.getRawY() - item.getHeight();
		windowManager.addView(mDragImageView, mLayoutParams);
		if (mDragListener != null) {
			mPositionFrom = mDragListener.onStartDrag(mPositionFrom);
		}

		return true;
	}

	private boolean duringDrag(MotionEvent event) {
		if (!mDragging || mDragImageView == null) {
			return false;
		}

		int x = (int)event.getX();
		int y = (int)event.getY();

		// 画面上下付近で一定時間保持することでスクロールが行われる
		int heightHalf = getHeight() / 2;
		int heightDiv9 = getHeight() / 9;
		int heightDiv4 = getHeight() / 4;

		int scrollSpeed = 0;
		// With a height of 900, div9 is 100 and div4 is 225: y=50 gives -25, y=150 gives -8, y=700
		// gives 8, y=850 gives 25, and y between 225 and 675 gives no scroll.
		if ((event.getEventTime() - event.getDownTime()) >= 500) {
			if (y < heightDiv4) {
				scrollSpeed = (y < heightDiv9) ? -SCROLL_SPEED_FAST: -SCROLL_SPEED_SLOW;
			} else if (y > getHeight() - heightDiv4) {
				scrollSpeed = (y > getHeight() - heightDiv9) ? SCROLL_SPEED_FAST: SCROLL_SPEED_SLOW;
			}
		}
		if (scrollSpeed != 0) {
			// Scrolls by pinning the row at the middle of the list to its current top minus the
			// speed, so a positive speed moves the content up and shows lower rows.
			int position = pointToPosition(0, heightHalf);
			if (position == INVALID_POSITION) {
				// If the middle point falls on a divider or a gap, it probes further down by the
				// divider height plus 64 px; if that also misses, the child is null and no scroll
				// happens.
				position = pointToPosition(0, heightHalf + getDividerHeight() + 64);
			}
			View child = getChildByIndex(position);
			if (child != null) {
				setSelectionFromTop(position, child.getTop() - scrollSpeed);
			}
		}

		if (mDragImageView.getHeight() < 0) {
			mDragImageView.setVisibility(View.INVISIBLE);
		} else {
			mDragImageView.setVisibility(View.VISIBLE);

			// 再描画
			mLayoutParams.y = (int)event.getRawY() - mDragImageView.getHeight();
		}
		getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);

		// 再配置を要求する
		if (mDragListener != null) {
			int position = pointToPosition(x, y);
			// Moves over no row leave mPositionTo as it was.
			if (position >= 0) {
				if (Build.VERBOSE) {
				Log.v(LOG_TAG, "min["+minSortableIndex+"] pos["+position+"] max["+maxSortableIndex+"]");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				mPositionTo = position;
				// Clamps the target into the range: with 2..5, a finger over position 8 reports 5.
				mPositionTo = Math.max(mPositionTo, minSortableIndex);
				mPositionTo = Math.min(mPositionTo, maxSortableIndex);
				// The returned value becomes the new source, so the next call starts from where
				// the listener says the item now is.
				mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, mPositionTo);
			}
		}

		return true;
	}

	private boolean stopDrag(MotionEvent event, boolean drop) {
		if (!mDragging) {
			return false;
		}

		if (drop && mDragListener != null) {
			// If the release is over no row, the last target from the moves is kept, or
			// INVALID_POSITION if no move reached a row; the result of onStopDrag is ignored.
			int position = eventToPosition(event);
			if (position >= 0) {
				mPositionTo = position;
			}

			mDragListener.onStopDrag(mPositionFrom, mPositionTo);
		}

		mDragging = false;

		if (mDragImageView == null) {
			return false;
		}

		getWindowManager().removeView(mDragImageView);
		mDragImageView = null;
		mDragBitmap = null;

		return true;
	}

	//
	// Util
	//

	private View getChildByIndex(int index) {
		// getChildAt indexes only the visible children, so a position scrolled off screen gives
		// null.
		return getChildAt(index - getFirstVisiblePosition());
	}

	protected WindowManager getWindowManager() {
		return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * The overlay can neither take focus nor receive touches, so the gesture keeps going to the
	 * list; FLAG_LAYOUT_NO_LIMITS lets it extend past the screen edges, and y is overwritten on
	 * every drag.
	 */
	protected void initLayoutParams() {
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.flags = 0
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mLayoutParams.format = PixelFormat.TRANSLUCENT;
		mLayoutParams.windowAnimations = 0;
		mLayoutParams.x = getLeft();
		mLayoutParams.y = getTop();
	}

	//
	// Interface
	//

	public interface DragListener {
		/**
		 * onStartDrag and onDuringDrag return the position the dragged item now occupies, which
		 * becomes mPositionFrom.
		 */
		public int onStartDrag(int position);
		public int onDuringDrag(int positionFrom, int positionTo);
		public boolean onStopDrag(int positionFrom, int positionTo);
	}

	/**
	 * Leaves positions unchanged during the drag.
	 */
	public static class DefaultDragListener implements DragListener {
		@Override
		public int onStartDrag(int position) {
			return position;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionFrom;
		}

		@Override
		public boolean onStopDrag(int position, int positionTo) {
			// && binds before ||: from 3 to -1 gives true, from 3 to 3 gives true through
			// positionTo >= 0, and from -1 to -1 gives false.
			return position != positionTo && position >= 0 ||
					positionTo >= 0;
		}
	}
}
