/*
 * Displays a picture decoded from raw bytes, fitted to the view on first draw, panned with one
 * finger and zoomed with two. Touch handlers rebuild imgMatrix from baseMatrix, a snapshot taken
 * when a drag or pinch starts, and then invalidate. Each onDraw first runs limitMatrix, which
 * clamps the scale to 1..2 and keeps the image covering its fitted bounds, then draws under
 * imgMatrix. touchMode keeps panning off during a pinch, and a tap without movement resets the
 * view.
 */
package jp.zensatec.ebireader.xmdf.pictureview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;

import jp.zensatec.ebireader.Build;

public class PictureView extends ImageView {

	private static final String		LOG_TAG				= "PictureView";

	private static final int		TOUCH_MULTI			= 2;
	private static final int		TOUCH_NONE			= 0;
	private static final int		TOUCH_SINGLE		= 1;

	/**
	 * Accumulated pinch zoom, clamped to 1..2 after every change and reset to 1 by a tap.
	 */
	private float					_scaleFactor		= 1.f;
	private int						initialViewWidth	= 0;
	private int						initialViewHeight	= 0;
	/**
	 * While true, the next onDraw recomputes the image bounds from the intrinsic size and the
	 * recorded view size, then clears it.
	 */
	private boolean					initFlag			= true;
	private float					moveX				= 0.f;
	private float					moveY				= 0.f;
	/**
	 * Set by a drag with any nonzero offset so that the following ACTION_UP keeps the position
	 * instead of resetting it.
	 */
	private boolean					stopMoving			= false;

	private int						touchMode			= TOUCH_NONE; 	// タッチ状態
	private Matrix					baseMatrix			= new Matrix();	// ベースとなるマトリクス
	private Matrix					imgMatrix			= new Matrix();	// 画像表示用マトリクス
	private PointF					startPoint			= new PointF();	// 移動など開始座標保存用オブジェクト


	private Drawable				_image;							// 表示するイメージ

	private ScaleGestureDetector	_gestureDetector;				// ピンチ検出

	// pinch in/out用リスナー
	private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		// ピンチ開始
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (Build.DEBUG)
				Log.d (LOG_TAG, "onScaleBegin : " + detector.getScaleFactor());
			// Snapshot the current transform so each onScale step composes onto it rather than
			// onto a stale base.
			baseMatrix.set (imgMatrix);
			invalidate();
			// TOUCH_MULTI stops ACTION_DOWN and ACTION_MOVE from starting or continuing a
			// single-finger pan during the pinch.
			touchMode = TOUCH_MULTI;
			return super.onScaleBegin(detector);
		}

		// ピンチ終了
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "onScaleEnd : " + detector.getScaleFactor());
			_scaleFactor *= detector.getScaleFactor ();

			// 画像の大きさを決める
			if (_scaleFactor > 2.f)
				_scaleFactor = 2.f;
			if (_scaleFactor < 1.f)
				_scaleFactor = 1.f;
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "onScaleEnd: _scaleFactor = " + _scaleFactor);
			touchMode = TOUCH_NONE;
			invalidate();
			super.onScaleEnd(detector);
		}

		// ピンチ中
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "onScale : " + detector.getScaleFactor());
			float currentFactor = _scaleFactor;
			_scaleFactor *= detector.getScaleFactor ();

			// 画像の大きさを決める
			if (_scaleFactor > 2.f)
				_scaleFactor = 2.f;
			if (_scaleFactor < 1.f)
				_scaleFactor = 1.f;
			boolean moved = currentFactor != _scaleFactor;

			if (_image != null && moved) {
				imgMatrix.set (baseMatrix);
				// The matrix receives the detector's step factor around the finger midpoint, not
				// the clamped ratio; limitMatrix caps its scale again at draw time.
				imgMatrix.postScale (detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				baseMatrix.set (imgMatrix);
			}
			invalidate();
			return true;
		}
	};

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param bmp
	 */
	public PictureView (Context context, byte bmp[]) {
		super (context);
		_image = Drawable.createFromStream (new ByteArrayInputStream (bmp), "articleImage");
		_gestureDetector = new ScaleGestureDetector (context, _simpleListener);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		initialViewWidth = getWidth();
		initialViewHeight = getHeight();
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "onWindowFocusChanged: " + initialViewWidth + " " + initialViewHeight);
		if (initFlag != true) {
			initFlag = true;
			invalidate();
		}
	}

	private float	matrixValues[] = new float [9];

	// 移動量制限
	private void limitMatrix() {
		imgMatrix.getValues (matrixValues);
		// 拡大量制限
		float scale = matrixValues [Matrix.MSCALE_X];
		// Only MSCALE_X is read, and both axes are forced to the same limit, matching the equal x
		// and y factors passed to postScale.
		if (scale < 1.f) {
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "limit scale" + scale);
			matrixValues [Matrix.MSCALE_X] = 1.f;
			matrixValues [Matrix.MSCALE_Y] = 1.f;
			imgMatrix.setValues (matrixValues);
		}
		if (scale > 2.f) {
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "limit scale" + scale);
			matrixValues [Matrix.MSCALE_X] = 2.f;
			matrixValues [Matrix.MSCALE_Y] = 2.f;
			imgMatrix.setValues (matrixValues);
		}
		// 画面外まで移動させない
		Rect bounds = _image.getBounds ();
		RectF destRect = new RectF (bounds);
		imgMatrix.mapRect (destRect);
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "limit: " + destRect + " " + _image.getBounds() + " " + imgMatrix);
		float dx = 0.f;
		float dy = 0.f;
		// The mapped rectangle must cover the fitted bounds on each axis, so an edge pulled inside
		// is pushed back. With bounds 0..100 at scale 2 the image spans 0..200: dragged +30 gives
		// dx -30, dragged -150 gives dx 50.
		if (destRect.left > bounds.left)
			dx = bounds.left - destRect.left;
		else if (destRect.right < bounds.right)
			dx = bounds.right - destRect.right;
		if (destRect.top > bounds.top)
			dy = bounds.top - destRect.top;
		else if (destRect.bottom < bounds.bottom)
			dy = bounds.bottom - destRect.bottom;
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "delta: " + dx + " " + dy);
		imgMatrix.postTranslate (dx, dy);
	}

	@Override
	public void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		if (_image == null)
			return;
		canvas.save();

		// 移動量制限
		limitMatrix();
		// 画像の大きさを決める
		if (_scaleFactor > 2.)
			_scaleFactor = 2.f;
		if (_scaleFactor < 1.)
			_scaleFactor = 1.f;
		canvas.concat(imgMatrix);

		if (initFlag) {
			int width = _image.getIntrinsicWidth ();
			int height = _image.getIntrinsicHeight ();
			float factorW = (float)initialViewWidth / (float)_image.getIntrinsicWidth ();
			float factorH = (float)initialViewHeight / (float)_image.getIntrinsicHeight ();
			boolean portrait;
			float scale;
			if (factorW <= 1.f && factorH <= 1.f) {
				portrait = factorW < factorH ? true : false;
			} else {
				portrait = factorW < factorH ? true : false;
			}
			// portrait means the width is the tighter fit, so the image fills the view width and
			// is centered vertically; otherwise it fills the height and is centered horizontally.
			// A 2000x1000 image in a 1080x1920 view gives scale 0.54, size 1080x540, gap 690,
			// bounds (0, 690, 1080, 1230).
			scale = portrait ? factorW : factorH;
			int imageWidth = (int)(_image.getIntrinsicWidth() * scale);
			int imageHeight = (int)(_image.getIntrinsicHeight() * scale);
			if (portrait) {
				int gap = (initialViewHeight - imageHeight) / 2;
				_image.setBounds (0, gap, imageWidth, imageHeight + gap);
			} else {
				int gap = (initialViewWidth - imageWidth) / 2;
				_image.setBounds (gap, 0, imageWidth + gap, imageHeight);
			}
			initFlag = false;
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "_image: " + width + " " + height + " " + factorW + " " + factorH + " " + imgMatrix);
		}
		_image.draw (canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Masking strips the pointer index, so secondary-pointer down and up actions match no case
		// below.
		int action = event.getAction () & MotionEvent.ACTION_MASK;
		int pointCount = event.getPointerCount ();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			if (touchMode == TOUCH_NONE && pointCount == 1) {
				if (Build.DEBUG)
					Log.v ("touch", "DOWN");
				startPoint.set (event.getX(), event.getY());
				baseMatrix.set (imgMatrix);
				touchMode = TOUCH_SINGLE;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchMode == TOUCH_SINGLE) {
				if (Build.DEBUG)
					Log.v ("touch", "UP");
				touchMode = TOUCH_NONE;
				// 動かされていなければここで初期化
				if (stopMoving != true) {
					imgMatrix.reset ();
					baseMatrix.reset ();
					_scaleFactor = 1.f;
					invalidate ();
				} else {
					stopMoving = false;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == TOUCH_SINGLE) {
				if (Build.DEBUG)
					Log.v ("touch", "MOVE");
				// Each move rebuilds from the snapshot taken at ACTION_DOWN plus the total offset
				// since then, so offsets do not pile up.
				imgMatrix.set (baseMatrix);
				moveX = event.getX() - startPoint.x;
				moveY = event.getY() - startPoint.y;
				imgMatrix.postTranslate (moveX, moveY);
				if (moveX != 0. || moveY != 0.) {
					stopMoving = true;
				}
				moveX /= _scaleFactor;
				moveY /= _scaleFactor;
				invalidate ();
			}
			break;
		}
		if (pointCount >= 2)
			_gestureDetector.onTouchEvent (event);
       // マトリクスをセットする
		setImageMatrix (imgMatrix);
		// Returning true keeps the following move and up events of this gesture coming to this
		// view.
		return true;
	}

	// 距離を算出
	private float GetDistance (MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	// 中心点座標を算出
	private void GetCenterPoint (MotionEvent event, PointF point) {
		point.x = (event.getX (0) + event.getX (1)) * 0.5f;
		point.y = (event.getY (0) + event.getY (1)) * 0.5f;
	}

}
