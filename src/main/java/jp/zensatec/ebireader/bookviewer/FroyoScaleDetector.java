/*
 * Adapts the platform ScaleGestureDetector to the listener held by VersionedGestureDetector. Pinch
 * start focus, scale factors and end are forwarded as plain numbers. Touch events are passed to
 * the platform detector only while two or more pointers are down.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class FroyoScaleDetector extends VersionedGestureDetector {
    private ScaleGestureDetector mDetector;

    public FroyoScaleDetector(Context context, OnGestureListener lis) {
        super(lis);
        mDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mListener.onScale(detector.getScaleFactor());
            // Returning false leaves the event unhandled, so ScaleGestureDetector keeps measuring
            // later scale factors from the last handled event rather than the previous one.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Single-pointer events never reach the scale detector and are reported as not consumed.
    	if (ev.getPointerCount() < 2)
    		return false;
    	else
    		return mDetector.onTouchEvent(ev);
    }
}
