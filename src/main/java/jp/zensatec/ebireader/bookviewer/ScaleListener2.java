/*
 * Listens for pinches but only logs scale factor, focus X and end. Returning false from
 * onScaleBegin makes the gesture detector ignore the rest of the gesture.
 */
package jp.zensatec.ebireader.bookviewer;

import android.util.Log;
import android.view.ScaleGestureDetector;

public class ScaleListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener{

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.d("FroyoScaleDetector2", "onScale:" + detector.getScaleFactor());
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Log.d("FroyoScaleDetector2", "onScaleBegin:" + detector.getFocusX());
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		Log.d("FroyoScaleDetector2", "onScaleEnd");
	}

}
