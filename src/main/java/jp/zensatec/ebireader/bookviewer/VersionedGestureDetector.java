/*
 * Base class for pinch detectors: subclasses take touch events through onTouchEvent and report
 * scale begin, change and end to the listener given at construction.
 */
package jp.zensatec.ebireader.bookviewer;

import android.view.MotionEvent;

public abstract class VersionedGestureDetector {
    protected OnGestureListener mListener = null;

	public VersionedGestureDetector(OnGestureListener listener) {
        mListener = listener;
    }

    public abstract boolean onTouchEvent(MotionEvent event);

    public interface OnGestureListener {
    	boolean onScaleBegin(float focusX, float focusY);
    	boolean onScale(float scaleFactor);
    	void onScaleEnd();
    }
}
