package jp.zensatec.ebireader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A SurfaceView as on a device (Robolectric's holder has no surface and its lockCanvas returns
 * null): once laid out, the view's surface is created and its size reported to the holder's
 * callbacks on the main looper, lockCanvas draws into a frame of the view's size, and the view
 * shows that frame when drawn, so screenshots show what was posted. Tests of a SurfaceView
 * screen (the XMDF viewer's MojiPageView) take it with @Config(shadows = SurfaceViewShadow.class).
 */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {

	@RealObject
	private SurfaceView mView;

	private final Holder mHolder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = reflector(SurfaceViewReflector.class, mView).setFrame(left, top, right, bottom);
		final int w = right - left;
		final int h = bottom - top;
		if (w > 0 && h > 0 && (mHolder.frame == null || mHolder.frame.getWidth() != w || mHolder.frame.getHeight() != h)) {
			final boolean created = mHolder.frame != null;
			mView.setWillNotDraw(false); // so that draw shows the frame
			mHolder.frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			new Handler(Looper.getMainLooper()).post(() -> {
				for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(mHolder.callbacks)) {
					if (!created) c.surfaceCreated(mHolder);
					c.surfaceChanged(mHolder, PixelFormat.RGB_565, w, h);
				}
			});
		}
		return changed;
	}

	private boolean mDrawing;

	@Override
	@Implementation
	protected void draw(Canvas canvas) {
		// SurfaceView.draw calls View.draw, which comes back here: that inner call is View's.
		if (mDrawing) {
			super.draw(canvas);
			return;
		}
		mDrawing = true;
		try {
			reflector(SurfaceViewReflector.class, mView).draw(canvas);
		} finally {
			mDrawing = false;
		}
		if (mHolder.frame != null) canvas.drawBitmap(mHolder.frame, 0, 0, null);
	}

	/** The surface: a frame of the view's size. */
	static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<Callback>();
		Bitmap frame;

		@Override public void addCallback(Callback c) { callbacks.add(c); }
		@Override public void removeCallback(Callback c) { callbacks.remove(c); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int w, int h) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean on) { }
		@Override public Canvas lockCanvas() { return frame == null ? null : new Canvas(frame); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight()); }
		@Override public Surface getSurface() { return null; }
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);

		@Direct
		void draw(Canvas canvas);
	}
}
