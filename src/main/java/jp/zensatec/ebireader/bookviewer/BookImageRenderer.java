/*
 * Draws book pages and their overlay images (identification mark, first guide, bookmark, finish
 * stamp, autographed image, book tags) as textured quads with OpenGL ES 1.x, and moves an
 * orthographic camera over them for paging, flinging, stepping and zooming. Callers register page
 * sizes with addPageImage and attach bitmaps with setPageImage. setCurrentPage and setLayout run
 * calcPagePosition to place neighbouring pages and camera frames, setCameraZoom derives the
 * allowed camera ranges from those frames, and makeDrawList builds the list that onDrawFrame
 * renders. Animations are held as CameraMove and CameraScale objects that onDrawFrame advances by
 * elapsed microseconds, and a CameraMoveListener is told when a move ends or the page under the
 * camera changes. Textures are uploaded lazily in onDrawFrame, and images removed through the
 * public methods are queued in removeList so their textures are deleted during the next frame.
 */
package jp.zensatec.ebireader.bookviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.viewer.BookTagInfo;


public class BookImageRenderer {

	private static final String Tag = BookImageRenderer.class.getName();

	/**
	 * Durations in microseconds, the unit onDrawFrame measures frames in (System.nanoTime()/1000):
	 * a step move is sized to take 300 ms per shorter screen side, a page move 250 ms per screen
	 * width or height, and a zoom animation 200 ms.
	 */
	private static final long CameraMoveStepMicroSec = 300 * 1000;
	private static final long CameraMoveVelocityMicroSec = 500 * 1000;
	private static final long CameraMovePageMicroSec = 250 * 1000;
	private static final long CameraScaleMicroSec = 200 * 1000;

	/**
	 * An image attached with isAnim fades from alpha 0 to 1 at this rate per microsecond, so the
	 * fade lasts 200 ms; the quotient is computed in float and then widened to double.
	 */
	private static final long AlphaTime = 200 * 1000;
	private static final double AlphaVelocity = 1f / AlphaTime;

	/**
	 * Layout modes. prevStep and nextStep treat any value up to LayoutSpread as whole-page
	 * navigation, so Normal and Spread must keep the two lowest values; the Step layouts zoom in
	 * and walk the camera over 2, 3 or 4 cells of one page.
	 */
	public static final int LayoutNormal = 0;
	public static final int LayoutSpread = 1;
	public static final int LayoutStep2 = 2;
	public static final int LayoutStep3 = 3;
	public static final int LayoutStep4 = 4;

	/**
	 * Binding side; right binding puts later pages at negative x in the Normal and Spread layouts
	 * and mirrors the Step4 cell positions.
	 */
	public static final int BindingLeft = -1;
	public static final int BindingRight = 1;

	/**
	 * The Normal layout arranges pages side by side along x (NormalH) or stacked along y
	 * (NormalV).
	 */
	public static final int NormalH = 0;
	public static final int NormalV = 1;

	/**
	 * Step4 reading order: Step4N walks the 2x2 cells column by column and places neighbouring
	 * pages beside the current one; Step4Z walks row by row and stacks neighbours above and below.
	 */
	public static final int Step4N = 0;
	public static final int Step4Z = 1;

	/**
	 * Horizontal anchor of an image, used as an index into ImageInfo.drawX: Left shifts a page by
	 * minus half its width so its right edge sits on its slot centre, Right does the opposite, and
	 * PageImageDrawMax is the array length. Bookmarks and book tags use the same value to choose
	 * the page corner they attach to.
	 */
	public static final int PageImageDrawCenter = 0;
	public static final int PageImageDrawLeft = 1;
	public static final int PageImageDrawRight = 2;
	private static final int PageImageDrawMax = 3;

    public static final float Step2CenterRateY = 0.1f;
    public static final float Step3CenterRateY = 0.2f;
	public static final float Step4CenterRateX = 0.2f;
	public static final float Step4CenterRateY = 0.2f;

	/**
	 * Screen size in pixels, kept at these defaults until onSurfaceChanged; the initial CameraInfo
	 * rectangles match a 480x640 screen.
	 */
	private boolean isPortrait = false;
	private float screenW = 480f;
	private float screenH = 640f;
	private float screenHalfW = screenW * 0.5f;
	private float screenHalfH = screenH * 0.5f;

	private int binding = BindingLeft;
	private int layout = LayoutNormal;
	private int normalOrientation = NormalH;
	private int step4 = Step4N;
	private int totalPage = 0;

	/**
	 * A negative value means no page has been set yet, which makes setCurrentPage take the full
	 * setLayout path.
	 */
	private int currentPage = -1;

	/**
	 * Whether the current page is the first or last loaded page, mapped onto screen sides by
	 * binding; set in setCurrentPageAndCheckFlag and used to keep the camera frame and step moves
	 * from reaching past the loaded pages.
	 */
	private boolean isLeftEnd = false;
	private boolean isRightEnd = false;
	private boolean isTopEnd = false;
	private boolean isBottomEnd = false;

	/**
	 * Camera speeds in pixels per microsecond, one screen width or height per 250 ms for page
	 * moves. Example: a 480 px wide screen gives 0.00192 px/µs. onSurfaceChanged recomputes them
	 * for the real screen size.
	 */
	private double movePageVelocityH = screenW / CameraMovePageMicroSec;
	private double movePageVelocityV = screenH / CameraMovePageMicroSec;

	/**
	 * Step speed, recomputed from the shorter screen side in onSurfaceChanged.
	 */
	private double moveStepVelocity = screenW / CameraMoveStepMicroSec;

	/**
	 * The same page speeds expressed in pixels per second.
	 */
	private double moveScreenVelocityH = screenW * 1000f * 1000f / CameraMovePageMicroSec;
	private double moveScreenVelocityV = screenH * 1000f * 1000f / CameraMovePageMicroSec;

	/**
	 * Animation state advanced by onDrawFrame; cameraMoveParam and cameraMoveListener belong to
	 * cameraMove and are cleared together with it. A null field means no animation of that kind is
	 * running.
	 */
	private CameraMove cameraMove = null;
	private CameraMoveParam cameraMoveParam = null;
	private CameraMoveListener cameraMoveListener = null;
	private CameraScale cameraScale = null;

	/**
	 * Page images keyed by page number; navigation and slot filling use the sorted order of these
	 * keys. Most accessors lock the table's own monitor.
	 */
	private Hashtable<Integer, ImageInfo> imageTable = new Hashtable<Integer, ImageInfo>();

	/**
	 * Single overlay images, each attached to one page through ImageInfo.page and positioned
	 * against that page's image in makeDrawList.
	 */
	private ImageInfo imageIdentification = null;
	private ImageInfo imageFirstGuide = null;
	private ImageInfo imageBookmark = null;
	private ImageInfo imageFinishStamp = null;
	private ImageInfo imageAutographed = null;

	/**
	 * Book-tag overlays keyed by page; addBookTagImage keeps at most one per page.
	 */
	private Hashtable<Integer, ImageInfo> imageBookTagTable = new Hashtable<Integer, ImageInfo>();


	/**
	 * Images whose GL textures are to be deleted; filled by the remove and reset methods and
	 * drained at the end of onDrawFrame, where the GL context is current.
	 */
	private ArrayList<ImageInfo> removeList = new ArrayList<ImageInfo>();

	/**
	 * Live camera state; onDrawFrame copies it under its monitor once per frame.
	 */
	private CameraInfo cameraInfo = new CameraInfo();

	/**
	 * Images to render, in draw order; makeDrawList replaces the whole list instead of editing it,
	 * so onDrawFrame can iterate a reference it took earlier.
	 */
	private ArrayList<ImageInfo> drawList = new ArrayList<ImageInfo>();

	/**
	 * World centres of page slots: normalCenter and spreadCenter hold six slots starting two or
	 * three pages before the current one, the step arrays hold the previous, current and next
	 * page. makeDrawList assigns loaded pages to these slots by list position.
	 */
	private PointF[] normalCenter = new PointF[6];
	private PointF[] spreadCenter = new PointF[6];
	private PointF[] step2Center = new PointF[3];
	private PointF[] step3Center = new PointF[3];
	private PointF[] step4Center = new PointF[3];
	/**
	 * Centres of the previous, current and next page or spread; prevPage and nextPage move the
	 * camera to these.
	 */
	private PointF prevCenter = new PointF(0f, 0f);
	private PointF currentCenter = new PointF(0f, 0f);
	private PointF nextCenter = new PointF(0f, 0f);
	/**
	 * Camera stop positions inside the current page for each step layout, relative to that page's
	 * centre at the origin.
	 */
	private PointF[] step2Cell = new PointF[2];
	private PointF[] step3Cell = new PointF[3];
	private PointF[] step4Cell = new PointF[4];
	/**
	 * Offsets from the previous page's centre to the cell it is entered at and from the next
	 * page's centre likewise, so crossing a page boundary lands on the adjacent cell in reading
	 * order.
	 */
	private PointF stepPrevCell = new PointF(0f, 0f);
	private PointF stepNextCell = new PointF(0f, 0f);
	/**
	 * Maps the quadrant index found by getStepIndex (0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right) to the index of that cell in step4Cell; set by setStep4.
	 */
	private int[] step4Order = new int[4];

	/**
	 * Per-frame snapshots taken in onDrawFrame so one frame renders with a single consistent
	 * camera and list.
	 */
	private CameraInfo tempCameraInfo = null;

	private ArrayList<ImageInfo> tempDrawList = null;
	/**
	 * Time of the previous frame in microseconds; reset in onSurfaceChanged so the first frame
	 * after a resize does not apply a long delta.
	 */
	private long prevDrawTime;

	/**
	 * Visibility of the bookmark and book tags; a tap on one hides it through isBookmarkOrBookTag,
	 * and setCurrentPage shows both again.
	 */
	private boolean isBookmarkDraw = true;

	private boolean isBookTagDraw = true;


	/**
	 * Allocates every slot and cell PointF once; calcPagePosition and the step code write into
	 * them in place, so later code uses them without null checks.
	 */
	public BookImageRenderer() {
		if(Build.VERBOSE) Log.d(Tag, "BookImageRenderer()");

		binding = BindingLeft;
		layout = LayoutNormal;
		step4 = Step4N;
		normalOrientation = NormalH;
		currentPage = -1;

		isLeftEnd = false;
		isRightEnd = false;

		cameraMove = null;
		cameraMoveParam = null;
		cameraMoveListener = null;
		cameraScale = null;

		for(int n = 0; n < normalCenter.length; n++) {
			normalCenter[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < spreadCenter.length; n++) {
			spreadCenter[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < step2Center.length; n++) {
			step2Center[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < step3Center.length; n++) {
			step3Center[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < step4Center.length; n++) {
			step4Center[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < step2Cell.length; n++) {
			step2Cell[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < step3Cell.length; n++) {
			step3Cell[n] = new PointF(0f, 0f);
		}
		for(int n = 0; n < step4Cell.length; n++) {
			step4Cell[n] = new PointF(0f, 0f);
		}
	}

	/**
	 * Copies bmp into a new ARGB_8888 bitmap whose sides are powers of two, with the image at the
	 * top-left; bmp itself is left untouched. makeUV later maps only the original width×height
	 * part of the larger bitmap.
	 */
	public static Bitmap createBitmapForGL(Bitmap bmp) {
		if(Build.VERBOSE) Log.d(Tag, "createBitmapForGL(" + bmp + ")");

		int w = bmp.getWidth();
		int h = bmp.getHeight();

		// round the texture size up to a power of two
		int resizeW = 1;
		// The loop doubles once per halving of w, giving the largest power of two not above w; the
		// check below doubles again unless w already is one. Example: w=600 halves nine times
		// (600, 300, ..., 2) to give 512, and since 512≠600 the result is 1024; w=512 stays 512.
		for (int n = w; n > 1; n >>= 1) {
			resizeW = resizeW << 1;
		}

		int resizeH = 1;
		for (int n = h; n > 1; n >>= 1) {
			resizeH = resizeH << 1;
		}

		if (resizeW != w)
			resizeW = resizeW << 1;
		if (resizeH != h)
			resizeH = resizeH << 1;


		if(Build.VERBOSE) Log.d(Tag, "w[" + w + "->" + resizeW + "] h[" + h + "->" + resizeH + "]");


		Bitmap newBmp = Bitmap.createBitmap(resizeW, resizeH, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newBmp);


		// copy the last column and row once more so linear filtering does not bleed at the edge
		Paint paint = new Paint();
		// When w or h is already a power of two, the duplicated column or row lands outside the
		// new bitmap and is clipped, so the extra edge only exists where the texture is larger
		// than the image.
		canvas.drawBitmap(bmp, 0f, 0f, paint);
		canvas.drawBitmap(bmp, new Rect(w-1, 0, w, h), new Rect(w, 0, w+1, h), paint);
		canvas.drawBitmap(bmp, new Rect(0, h-1, w, h), new Rect(0, h, w, h+1), paint);


		return newBmp;
	}

	/**
	 * Same padding as createBitmapForGL, applied to a horizontally mirrored copy of bmp, which has
	 * the same size.
	 */
	public static Bitmap createFlipBitmapForGL(Bitmap bmp) {
		if(Build.VERBOSE) Log.d(Tag, "createFlipBitmapForGL(" + bmp + ")");

	    Matrix matrix = new Matrix();
	    // A scale of -1 on x passed to createBitmap yields the left-right mirrored image at
	    // unchanged size.
	    matrix.preScale(-1f, 1f);
	    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

		int w = bmp.getWidth();
		int h = bmp.getHeight();

		int resizeW = 1;
		for (int n = w; n > 1; n >>= 1) {
			resizeW = resizeW << 1;
		}

		int resizeH = 1;
		for (int n = h; n > 1; n >>= 1) {
			resizeH = resizeH << 1;
		}

		if (resizeW != w)
			resizeW = resizeW << 1;
		if (resizeH != h)
			resizeH = resizeH << 1;

		if(Build.VERBOSE) Log.d(Tag, "w[" + w + "->" + resizeW + "] h[" + h + "->" + resizeH + "]");


		Bitmap newBmp = Bitmap.createBitmap(resizeW, resizeH, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newBmp);


		Paint paint = new Paint();
		canvas.drawBitmap(bmp, 0f, 0f, paint);
		canvas.drawBitmap(bmp, new Rect(w-1, 0, w, h), new Rect(w, 0, w+1, h), paint);
		canvas.drawBitmap(bmp, new Rect(0, h-1, w, h), new Rect(0, h, w, h+1), paint);

		return newBmp;
	}

	/**
	 * Sets fixed GL state for textured quads: white background, vertex and texture-coordinate
	 * arrays, 2D textures and source-alpha blending, which the fade-in and overlay transparency
	 * depend on. Binding and layout are then reapplied so slots and camera are rebuilt with the
	 * stored page and zoom.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if(Build.VERBOSE) Log.d(Tag, "onSurfaceCreated(" + gl + ", " + config + ")");

	    gl.glClearColor(1, 1, 1, 1);

	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	    gl.glEnable(GL10.GL_DITHER);
	    gl.glEnable(GL10.GL_TEXTURE_2D);

	    gl.glEnable (GL10.GL_BLEND);
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

	    setBinding(binding);
		setLayout(layout, currentPage, cameraInfo.zoom);
	}

	/**
	 * Recomputes everything that depends on screen size in dependency order: speeds, then slot
	 * positions through calcPagePosition, then image scales, then camera ranges through
	 * setCameraPosZoom, then the draw list. Running animations are dropped without notifying their
	 * listener.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if(Build.VERBOSE) Log.d(Tag, "onSurfaceChanged(" + gl + ", " + w + ", " + h + ")");

		gl.glViewport(0, 0, w, h);

		// Landscape when w >= h; makeVertex then fits pages into half the screen width, as for a
		// two-page spread.
		isPortrait = w < h;
		screenW = w;
		screenH = h;
		if(Build.VERBOSE) Log.d(Tag, "screen[" + screenW + ", " + screenH + "]");

		screenHalfW = screenW * 0.5f;
		screenHalfH = screenH * 0.5f;
		if(Build.VERBOSE) Log.d(Tag, "screen half[" + screenHalfW + ", " + screenHalfH + "]");

		movePageVelocityH = screenW / (double)CameraMovePageMicroSec;
		movePageVelocityV = screenH / (double)CameraMovePageMicroSec;
		// Step speed uses the shorter side: width in portrait, height in landscape.
		moveStepVelocity = isPortrait ? screenW / (double)CameraMoveStepMicroSec : screenH / (double)CameraMoveStepMicroSec;

		moveScreenVelocityH = screenW * (1000d * 1000d) / (double)CameraMovePageMicroSec;
		moveScreenVelocityV = screenH * (1000d * 1000d) / (double)CameraMovePageMicroSec;

		cameraMove = null;
		cameraMoveParam = null;
		cameraMoveListener = null;
		cameraScale = null;

		calcPagePosition();

		// Clearing isRegister makes onDrawFrame upload every page texture again on its next frame;
		// makeVertex refits page sizes to the new screen.
		synchronized(imageTable) {
			Enumeration<ImageInfo> e = imageTable.elements();
			while(e.hasMoreElements()) {
				ImageInfo imageInfo = e.nextElement();

				imageInfo.isRegister = false;
				imageInfo.makeVertex();
			}
		}

		if(imageIdentification != null) {
			imageIdentification.isRegister = false;
			// Identification mark width becomes 60% of the screen width in portrait or of half the
			// width in landscape, the same formula addIdentificationImage uses.
			float scale = (isPortrait ? screenW : screenHalfW) * 0.6f / (float)imageIdentification.width;
			imageIdentification.setScale(scale);
		}

		// Overlay sizes follow the screen: first guide 80% of screen width, bookmark one third and
		// finish stamp one sixth of screen height, autographed image fitted so its scaleW×scaleH
		// box fits the screen, book tags a quarter of the shorter side wide.
		if(imageFirstGuide != null) {
			imageFirstGuide.isRegister = false;
			imageFirstGuide.setScale((screenW * 0.8f) / (float)imageFirstGuide.width);
		}
		if(imageBookmark != null) {
			imageBookmark.isRegister = false;
			imageBookmark.setScale((screenH / 3f) / (float)imageBookmark.height);
		}
		if(imageFinishStamp != null) {
			imageFinishStamp.isRegister = false;
			imageFinishStamp.setScale((screenH / 6f) / (float)imageFinishStamp.height);
		}
		if(imageAutographed != null) {
			imageAutographed.isRegister = false;
			imageAutographed.setScale(Math.min((screenW) / (float)imageAutographed.scaleW,
													      (screenH) / (float)imageAutographed.scaleH));

		}
		if(imageBookTagTable != null) {
			for(ImageInfo info : imageBookTagTable.values()) {
				info.isRegister = false;
				info.setScale(((screenW < screenH) ? screenW : screenH) / 4f / (float)info.width);
			}
		}


		// Reapplies the same position and zoom so the ranges are rebuilt from the new frames and
		// the camera is clamped into the current range.
		setCameraPosZoom(cameraInfo.x, cameraInfo.y, cameraInfo.zoom);

		makeDrawList();

		prevDrawTime = System.nanoTime() / 1000;
	}

	/**
	 * Per frame: advance the camera move and the zoom animation by the elapsed microseconds,
	 * snapshot camera and draw list, render each image as a translated textured quad, then delete
	 * queued textures. Listener callbacks run from here.
	 */
	public void onDrawFrame(GL10 gl) {

		long curDrawTime = System.nanoTime() / 1000;
		// deltaTime is in microseconds, matching velocities in px/µs and accelerations in px/µs².
		long deltaTime = curDrawTime - prevDrawTime;

		if(cameraMove != null) {
			// A move runs while timeRest is positive; the frame in which it reaches zero snaps to
			// the target, and the end callback fires on the following frame in the else branch.
			if(cameraMove.timeRest > 0){

				if(Build.VERBOSE)
					Log.d(Tag, "deltaTime[" + deltaTime + "] restTime[" + cameraMove.timeRest + "]");

				cameraMove.timeRest -= deltaTime;
				switch(cameraMove.moveType){
				// Constant-speed moves created by moveCameraPos are not clamped, so the camera can
				// travel onto a neighbouring page outside the current range.
				case CameraMove.MOVE_TYPE_CONSTANT_NO_RANGE:
					if(cameraMove.timeRest > 0){
						cameraInfo.addPosNoRange(
								cameraMove.vx * (double)deltaTime,
								cameraMove.vy  * (double)deltaTime);
					} else{
						cameraInfo.setPosNoRange(cameraMove.x, cameraMove.y);
					}
					break;
				// Constant speed with each increment clamped to the camera range.
				case CameraMove.MOVE_TYPE_CONSTANT_IN_RANGE:
					if(cameraMove.timeRest > 0){
						cameraInfo.addPosInRange(
								cameraMove.vx * (double)deltaTime,
								cameraMove.vy * (double)deltaTime);
					} else{
						cameraInfo.setPosInRange(cameraMove.x, cameraMove.y);
					}
					break;
				// Fling profile built by setCameraVelocity: constant velocity for the first half
				// of timeTotal, then constant deceleration ax = -v/(T/2) down to zero. The
				// distance is v·T/2 + v·T/4 = ¾·v·T, which is why the fling time is 4/3 of
				// distance over speed. Example: 480 px at 0.004 px/µs gives T = 160000 µs,
				// covering 320 px and then 160 px.
				case CameraMove.MOVE_TYPE_DECELERATION_IN_RANGE:
					if(cameraMove.timeRest > 0){
						double sx = cameraMove.vx;
						double sy = cameraMove.vy;

						// timeRest has already been decremented, so a value at or above timeHalf
						// means the whole frame lay in the constant half.
						if(cameraMove.timeRest >= cameraMove.timeHalf){
							cameraInfo.addPosInRange(
									cameraMove.vx * (double)deltaTime,
									cameraMove.vy * (double)deltaTime);
						} else if(cameraMove.timeHalf - cameraMove.timeRest < deltaTime){
							// the frame crosses the half time: constant part, then decelerated part
							long d = cameraMove.timeHalf - cameraMove.timeRest;
							// d is the part of the frame after the half mark: the first
							// deltaTime-d µs move at the old speed, and the rest is integrated by
							// the trapezoid rule using the speed before and after slowing by ax·d.
							double x = sx * (double)(deltaTime - d);
							double y = sy * (double)(deltaTime - d);

							cameraMove.vx += cameraMove.ax * (double)d;
							cameraMove.vy += cameraMove.ay * (double)d;
							x += (sx + cameraMove.vx) * (double)d / 2;
							y += (sy + cameraMove.vy) * (double)d / 2;

							cameraInfo.addPosInRange(x, y);

						} else{

							// Fully in the decelerating half: slow the velocity by a·Δt and move
							// by the average of old and new velocity times Δt, which is exact for
							// constant acceleration.
							cameraMove.vx += cameraMove.ax * (double)deltaTime;
							cameraMove.vy += cameraMove.ay * (double)deltaTime;

							sx += cameraMove.vx;
							sy += cameraMove.vy;

							cameraInfo.addPosInRange(
									sx * (double)deltaTime / 2,
									sy * (double)deltaTime / 2);

						}
					} else{
						// Finishes exactly on the target so accumulated float increments leave no
						// residue; the target is still clamped to range.
						cameraInfo.setPosInRange(cameraMove.x, cameraMove.y);
					}
					break;
				default:
					break;
				}

				// For flings the listener learns of each page boundary crossed while moving: the
				// page under the camera is compared with currentPage every frame. currentPage is
				// not changed here, so the callback repeats each frame until something updates it,
				// and movePage in the param is the distance from currentPage.
				if(cameraMove.updateType == CameraMove.UPDATE_TYPE_WHENEVER){
					int page = getCurrentPageFromCameraPos();
					if(currentPage != page){
						if(cameraMoveListener != null){
							CameraMoveParam param =
									new CameraMoveParam(null, page, Math.abs(page - currentPage),
											cameraMoveParam.moveDir);
							param.isPage = true;
							cameraMoveListener.end(param);
						}
					}
				}


			} else{
				// The move is over: END moves report their stored param once, while WHENEVER moves
				// recompute ranges for whatever page is now current and clamp the camera into its
				// current range.
				if(cameraMove.updateType == CameraMove.UPDATE_TYPE_END
						&& cameraMoveListener != null){
					cameraMoveListener.end(cameraMoveParam);
				}
				if(cameraMove.updateType == CameraMove.UPDATE_TYPE_WHENEVER){
					setCameraPosZoom(cameraInfo.x, cameraInfo.y, cameraInfo.zoom);
				}

				cameraMoveListener = null;
				cameraMoveParam = null;
				cameraMove = null;
			}
		}

		// Zoom changes linearly: add is the zoom change per microsecond, and the last frame sets
		// the exact target. Each setCameraZoom call also clamps the camera into the current range.
		if(cameraScale != null && cameraScale.time > 0){
			cameraScale.time -= deltaTime;
			if(cameraScale.time > 0){
				double zoom = cameraInfo.zoom + cameraScale.add * (double)deltaTime;
				setCameraZoom((float)zoom);
			} else{
				setCameraZoom(cameraScale.zoom);
				cameraScale = null;
			}
		}

		prevDrawTime = curDrawTime;

		// Locks cameraInfo and then drawList; the copy keeps ortho consistent while other calls
		// change cameraInfo during rendering.
		synchronized(cameraInfo){
			tempCameraInfo = new CameraInfo(cameraInfo);

			synchronized(drawList){
				tempDrawList = drawList;
			}
		}

	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

	    gl.glMatrixMode(GL10.GL_PROJECTION);

	    gl.glLoadIdentity();

	    // Ortho top and bottom are passed swapped (ortho.bottom, which is y plus half the height,
	    // becomes the GL bottom), so world y grows downwards like screen coordinates; the visible
	    // area is the screen size divided by zoomBase+zoom, centred on the camera.
	    gl.glOrthof(tempCameraInfo.ortho.left, tempCameraInfo.ortho.right,
				    tempCameraInfo.ortho.bottom, tempCameraInfo.ortho.top,
				    -100.0f, 100.0f);

	    for(ImageInfo imageInfo : tempDrawList){
	    	// Images without a bitmap, either not loaded yet or already removed, are skipped; this
	    	// also covers removed pages still present in an older draw list.
	    	if(imageInfo.bmp == null || imageInfo.uv == null){
	    		continue;
	    	}

	    	// Uploading here keeps GL calls inside the frame callback; isRegister is cleared
	    	// whenever the bitmap changes or the surface is resized, so the next frame uploads
	    	// again.
	    	if(!imageInfo.isRegister){
	    		imageInfo.texId = registerTexture(gl, imageInfo.bmp);
	    		imageInfo.isRegister = true;
	    	}

	    	gl.glActiveTexture(GL10.GL_TEXTURE0);
	    	gl.glBindTexture(GL10.GL_TEXTURE_2D, imageInfo.texId);

		    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, imageInfo.vertex);

		    // Fade-in: alpha grows by deltaTime/200000 per frame up to 1; example, a 16667 µs
		    // frame adds about 0.083, so the fade takes roughly twelve frames.
		    if(imageInfo.alpha < 1f){
		    	float step = (float)((double)deltaTime * AlphaVelocity);
		    	imageInfo.alpha = Math.min(imageInfo.alpha+step, 1f);
		    }

		    // White colour with this alpha modulates the texture, applying the fade through
		    // blending.
		    gl.glColor4f(1f, 1f, 1f, imageInfo.alpha);

		    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, imageInfo.uv);

		    gl.glPushMatrix();

		    // makeVertex centres each quad on its own origin, and this translation places it. Page
		    // images carry their slot in x and their anchor shift in dx, while overlays keep x and
		    // y at 0 and carry their whole world position in dx and dy.
		    gl.glTranslatef(imageInfo.x + imageInfo.dx, imageInfo.y + imageInfo.dy, 0f);
			// The four vertices form two triangles as a strip, in the order makeVertex and makeUV
			// both use.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			gl.glPopMatrix();


	    }

	    // Deletes textures only for entries that were uploaded, then drops their bitmaps so they
	    // are skipped if an older draw list still holds them.
	    synchronized(removeList){
	    	if(removeList.isEmpty() == false){
		    	for(ImageInfo info : removeList){
		    		if(info.isRegister == true){
		    			unregisterTexture(gl, info.texId);

			    		info.isRegister = false;
			    		info.bmp = null;
		    		}
		    	}
		    	removeList.clear();
		    	System.gc();
	    	}
	    }
	}

	/**
	 * GL pointer calls read from direct buffers in native byte order; each float takes 4 bytes,
	 * and the position is reset to 0 so GL reads from the start.
	 */
	private FloatBuffer makeFloatBuffer(float[] vertexes){

		FloatBuffer buffer =
				ByteBuffer.allocateDirect(vertexes.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		buffer.put(vertexes).position(0);

		return buffer;
	}

	/**
	 * Generates one texture name, uploads bmp as level 0 and sets linear filtering with edge
	 * clamping; the caller stores the returned name in ImageInfo.texId so it can be deleted later.
	 */
	private int registerTexture(GL10 gl, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "registerTexture(" + gl + ", " + bmp + ")");

    	int[] textures = new int[1];
    	gl.glGenTextures(textures.length, textures, 0);

    	gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);


	    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	    				   GL10.GL_TEXTURE_MIN_FILTER,
	    				   GL10.GL_LINEAR
	    				   );

	    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	    				   GL10.GL_TEXTURE_MAG_FILTER,
	    				   GL10.GL_LINEAR
	    				   );

	    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	    				   GL10.GL_TEXTURE_WRAP_S,
	    				   GL10.GL_CLAMP_TO_EDGE);

	    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	    				   GL10.GL_TEXTURE_WRAP_T,
	    				   GL10.GL_CLAMP_TO_EDGE);

	    return textures[0];
	}

	private void unregisterTexture(GL10 gl, int texId){
		if(Build.VERBOSE) Log.d(Tag, "unregisterTexture(" + gl + ", " + texId + ")");

		int[] textures = new int[1];
		textures[0] = texId;
    	gl.glDeleteTextures(textures.length, textures, 0);
	}

	/**
	 * Recomputes page slot centres, the current page frame (currentFrame), the whole scrollable
	 * frame and the step cells for the active layout. Ranges are not derived here, which is why
	 * callers follow it with setCameraPosZoom or setCameraZoom. It returns without changes while
	 * currentPage is not in imageTable, leaving earlier positions in place.
	 */
	private void calcPagePosition(){
		if(Build.VERBOSE) Log.d(Tag, "calcPagePosition()");


		ArrayList<Integer> pageList
				= new ArrayList<Integer>(imageTable.keySet());
		Collections.sort(pageList);
		Integer currentPageObj = Integer.valueOf(currentPage);
		if(pageList.contains(currentPageObj) == false){
			if(Build.VERBOSE) Log.d(Tag, "!!!! currentPage cannot found in imageTable !!!!");
			return;
		}

		int currentIndex = pageList.indexOf(currentPageObj);
		ImageInfo currentImageInfo = imageTable.get(pageList.get(currentIndex));

		ImageInfo prevImageInfo;
		// A missing neighbour falls back to the current page, so the step layouts can size gaps
		// without null checks.
		if(currentIndex - 1 >= 0){
			prevImageInfo = imageTable.get(pageList.get(currentIndex-1));
		} else{
			prevImageInfo = currentImageInfo;
		}

		ImageInfo nextImageInfo;
		if(currentIndex + 1 < pageList.size()){
			nextImageInfo = imageTable.get(pageList.get(currentIndex+1));
		} else{
			nextImageInfo = currentImageInfo;
		}

		switch(layout){
		// Slots hold pages currentPage-2 to currentPage+3 at x = page·screenW (negated for right
		// binding) or y = page·screenH. Example: 480 px wide, left binding, currentPage 5 puts
		// slot 2 at x=2400 and the previous page at 1920. These positions follow page numbers
		// while makeDrawList fills slots by list position, so the two agree when the loaded pages
		// are consecutive.
		case LayoutNormal: {
			int page = currentPage - 2;
			int dir = binding == BindingLeft ? 1 : -1;

			for(int n = 0; n < normalCenter.length; n++){
				if(normalOrientation == NormalH){
					normalCenter[n].x = screenW * page * dir;
					normalCenter[n].y = 0f;
				} else{
					normalCenter[n].x = 0f;
					normalCenter[n].y = screenH * page;
				}

				if(Build.VERBOSE) Log.d(Tag, "page[" + page + "] pos[" + normalCenter[n] + "]");
				page++;
			}

			prevCenter = new PointF(normalCenter[1].x, normalCenter[1].y);
			currentCenter = new PointF(normalCenter[2].x, normalCenter[2].y);
			nextCenter = new PointF(normalCenter[3].x, normalCenter[3].y);

				cameraInfo.currentFrame.left = currentCenter.x - screenHalfW;
				cameraInfo.currentFrame.right = currentCenter.x + screenHalfW;
				cameraInfo.currentFrame.top = currentCenter.y - screenHalfH;
				cameraInfo.currentFrame.bottom = currentCenter.y + screenHalfH;

				if(Build.VERBOSE) Log.d(Tag, "camera current frame[" + cameraInfo.currentFrame + "]");

				// The horizontal frame covers pages 0 to totalPage-1 plus half a screen at each
				// side; example, 10 pages on a 480 px screen with left binding span -240 to 4560.
				// The vertical case does the same along y.
				if(normalOrientation == NormalH){
					if(binding == BindingLeft){
						cameraInfo.frame.left = -screenHalfW;
						cameraInfo.frame.right = (screenW * (float)(totalPage-1)) + screenHalfW;
					}else{
						cameraInfo.frame.left = -(screenW * (float)(totalPage-1)) - screenHalfW;
						cameraInfo.frame.right = screenHalfW;
					}

					cameraInfo.frame.top = cameraInfo.currentFrame.top;
					cameraInfo.frame.bottom = cameraInfo.currentFrame.bottom;

					if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");
				}else {
					cameraInfo.frame.left = cameraInfo.currentFrame.left;
					cameraInfo.frame.right = cameraInfo.currentFrame.right;
					cameraInfo.frame.top = -screenHalfH;
					cameraInfo.frame.bottom = (screenH * (float)(totalPage-1)) + screenHalfH;

					if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");
				}
			break;
		}
		// Pages pair as (1,2), (3,4), ... centred at x = ((page+1)/2)·screenW with integer
		// division, page 0 alone at 0. Starting three slots back for an even page and two for an
		// odd one puts the first page of the current spread in slot 2. Example, currentPage 4:
		// slots hold pages 1 to 6 at W, W, 2W, 2W, 3W, 3W, so slot 2 (page 3) is the current
		// spread and slots 0 and 4 its neighbours.
		case  LayoutSpread: {
			int page  = currentPage - ((currentPage & 1) == 0 ? 3 : 2);
			int dir = binding == BindingLeft ? 1 : -1;

			for(int n = 0; n < spreadCenter.length; n++){
				spreadCenter[n].x = (screenW * ((page+1) / 2) * dir);
				if(Build.VERBOSE) Log.d(Tag, "page[" + page + "] pos[" + spreadCenter[n] + "]");
				page++;
			}

			prevCenter = new PointF(spreadCenter[0].x, spreadCenter[0].y);
			currentCenter = new PointF(spreadCenter[2].x, spreadCenter[2].y);
			nextCenter = new PointF(spreadCenter[4].x, spreadCenter[4].y);

			cameraInfo.currentFrame.left = currentCenter.x - screenHalfW;
			cameraInfo.currentFrame.right = currentCenter.x + screenHalfW;
			cameraInfo.currentFrame.top = currentCenter.y - screenHalfH;
			cameraInfo.currentFrame.bottom = currentCenter.y + screenHalfH;

			if(Build.VERBOSE) Log.d(Tag, "camera current frame[" + cameraInfo.currentFrame + "]");

			// The frame reaches one spread beyond each side unless that side is an end, so
			// dragging can only reveal the adjacent spread.
			cameraInfo.frame.left = cameraInfo.currentFrame.left - (isLeftEnd ? 0f : (screenW));
			cameraInfo.frame.right = cameraInfo.currentFrame.right + (isRightEnd ? 0f : (screenW));
			cameraInfo.frame.top = cameraInfo.currentFrame.top;
			cameraInfo.frame.bottom = cameraInfo.currentFrame.bottom;

			if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");
			break;
		}
		// Step2 is viewed at zoomBase 2, so quarterW and quarterH are half the visible width and
		// height in world units. Two cells sit at y = ±cellY, with cellY = max(20% of the half
		// height, halfH - quarterH) so the cells reach the page edges when it is tall enough.
		// Example, 640 px screen: halfH 320 gives cellY 160 and no padding; halfH 100 gives cellY
		// 20, a frame half height of 180 and 80 px of space above and below.
		case LayoutStep2: {
			float quarterW = screenHalfW / 2f;
			float quarterH = screenHalfH / 2f;

			float currentCellY = Math.max(currentImageInfo.halfH * 0.2f, currentImageInfo.halfH - quarterH);
			float prevCellY = Math.max(prevImageInfo.halfH * 0.2f, prevImageInfo.halfH - quarterH);
			float nextCellY = Math.max(nextImageInfo.halfH * 0.2f, nextImageInfo.halfH - quarterH);
			if(Build.VERBOSE) Log.d(Tag, "step2 current cellY[" + currentCellY + "]");
			if(Build.VERBOSE) Log.d(Tag, "step2 prev cellY[" + prevCellY + "]");
			if(Build.VERBOSE) Log.d(Tag, "step2 next cellY[" + nextCellY + "]");

			float currentFrameHalfH = currentCellY + quarterH;
			float currentSpace = currentFrameHalfH - currentImageInfo.halfH;
			float prevFrameHalfH = prevCellY + quarterH;
			// prevSpace and nextSpace are only the extra gap beyond currentSpace, so the distance
			// between adjacent pages is the larger of the two pages' padding.
			float prevSpace = Math.max(currentSpace, prevFrameHalfH - prevImageInfo.halfH) - currentSpace;
			float nextFrameHalfH = quarterH + nextCellY;
			float nextSpace = Math.max(currentSpace, nextFrameHalfH - nextImageInfo.halfH) - currentSpace;
			if(Build.VERBOSE) Log.d(Tag, "step2 space current[" + currentSpace + "] prev[" + prevSpace + "] next[" + nextSpace + "]");

			cameraInfo.currentFrame.left = -quarterW;
			cameraInfo.currentFrame.right = quarterW;
			cameraInfo.currentFrame.top = -currentFrameHalfH;
			cameraInfo.currentFrame.bottom = currentFrameHalfH;

			if(Build.VERBOSE) Log.d(Tag, "camera current frame[" + cameraInfo.currentFrame + "]");

			step2Center[0].y = cameraInfo.currentFrame.top - (prevSpace + prevImageInfo.halfH);
			step2Center[1].y = 0f;
			step2Center[2].y = cameraInfo.currentFrame.bottom + (nextSpace + nextImageInfo.halfH);

			for(int n = 0; n < step2Center.length; n++){
				if(Build.VERBOSE) Log.d(Tag, "step2Center[" + n + "] pos(" + step2Center[n].x + ", " + step2Center[n].y + ")");
			}

			prevCenter = new PointF(step2Center[0].x, step2Center[0].y);
			currentCenter = new PointF(step2Center[1].x, step2Center[1].y);
			nextCenter = new PointF(step2Center[2].x, step2Center[2].y);

			cameraInfo.frame.left = cameraInfo.currentFrame.left;
			cameraInfo.frame.right = cameraInfo.currentFrame.right;

			// The frame grows to include the neighbours' frames unless the current page is the
			// first or last loaded, so a drag can reach into another page only where one exists.
			cameraInfo.frame.top = (isTopEnd) ? cameraInfo.currentFrame.top : prevCenter.y - prevFrameHalfH;
			cameraInfo.frame.bottom = (isBottomEnd) ? cameraInfo.currentFrame.bottom : nextCenter.y + nextFrameHalfH;
			if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");

			step2Cell[0].y = -currentCellY;
			step2Cell[1].y = currentCellY;
			for(int n = 0; n < step2Cell.length; n++){
				if(Build.VERBOSE) Log.d(Tag, "step2Cell[" + n + "] pos(" + step2Cell[n].x + ", " + step2Cell[n].y + ")");
			}

			// The previous page is entered at its bottom cell and the next one at its top cell.
			stepPrevCell.set(0f, prevCellY);
			stepNextCell.set(0f, -nextCellY);
			if(Build.VERBOSE) Log.d(Tag, "stepPrevCell pos(" + stepPrevCell.x + ", " + stepPrevCell.y + ")");
			if(Build.VERBOSE) Log.d(Tag, "stepNextCell pos(" + stepNextCell.x + ", " + stepNextCell.y + ")");

			break;
		}
		// Step3 zooms so the page width fills the screen: rate is that zoom, also used as zoomBase
		// by setLayout, and viewHalfH the visible half height in world units. Three cells sit at
		// -cellY, 0 and +cellY, with cellY at least 40% of the half height. Example, 800x480
		// landscape with a 600x800 page drawn at 0.6 (360x480, halfH 240): rate 2.22, viewHalfH
		// 108, cellY = max(96, 132) = 132.
		case LayoutStep3: {
			float currentRate = screenW / (currentImageInfo.width * currentImageInfo.scaleDraw);
			float viewHalfH = screenHalfH / currentRate;
			float currentCellY = Math.max(currentImageInfo.halfH * 0.4f, currentImageInfo.halfH - viewHalfH);
			float prevRate = screenW / (prevImageInfo.width * prevImageInfo.scaleDraw);
			float prevCellY = Math.max(prevImageInfo.halfH * 0.4f, prevImageInfo.halfH - screenHalfH / prevRate);
			float nextRate = screenW / (nextImageInfo.width * nextImageInfo.scaleDraw);
			float nextCellY = Math.max(nextImageInfo.halfH * 0.4f, nextImageInfo.halfH - screenHalfH / nextRate);
			if(Build.VERBOSE) Log.d(Tag, "step3 current rate[" + currentRate + "] cellY[" + currentCellY + "]");
			if(Build.VERBOSE) Log.d(Tag, "step3 prev rate[" + prevRate + "] cellY[" + prevCellY + "]");
			if(Build.VERBOSE) Log.d(Tag, "step3 next rate[" + nextRate + "] cellY[" + nextCellY + "]");

			float currentFrameHalfH = currentCellY + viewHalfH;
			float currentSpace = currentFrameHalfH - currentImageInfo.halfH;
			float prevFrameHalfH = prevCellY + viewHalfH;
			float prevSpace = Math.max(currentSpace, prevFrameHalfH - prevImageInfo.halfH) - currentSpace;
			float nextFrameHalfH = viewHalfH + nextCellY;
			float nextSpace = Math.max(currentSpace, nextFrameHalfH - nextImageInfo.halfH) - currentSpace;
			if(Build.VERBOSE) Log.d(Tag, "step3 space current[" + currentSpace + "] prev[" + prevSpace + "] next[" + nextSpace + "]");

			cameraInfo.currentFrame.left = -currentImageInfo.halfW;
			cameraInfo.currentFrame.right = currentImageInfo.halfW;
			cameraInfo.currentFrame.top = -currentFrameHalfH;
			cameraInfo.currentFrame.bottom = currentFrameHalfH;

			if(Build.VERBOSE) Log.d(Tag, "camera current frame[" + cameraInfo.currentFrame + "]");

			step3Center[0].y = cameraInfo.currentFrame.top - (prevSpace + prevImageInfo.halfH);
			step3Center[1].y = 0f;
			step3Center[2].y = cameraInfo.currentFrame.bottom + (nextSpace + nextImageInfo.halfH);

			for(int n = 0; n < step3Center.length; n++){
				if(Build.VERBOSE) Log.d(Tag, "step3Center[" + n + "] pos(" + step3Center[n].x + ", " + step3Center[n].y + ")");
			}

			prevCenter = new PointF(step3Center[0].x, step3Center[0].y);
			currentCenter = new PointF(step3Center[1].x, step3Center[1].y);
			nextCenter = new PointF(step3Center[2].x, step3Center[2].y);

			cameraInfo.frame.left = cameraInfo.currentFrame.left;
			cameraInfo.frame.right = cameraInfo.currentFrame.right;

			cameraInfo.frame.top = (isTopEnd) ? cameraInfo.currentFrame.top : prevCenter.y - prevFrameHalfH;
			cameraInfo.frame.bottom = (isBottomEnd) ? cameraInfo.currentFrame.bottom : nextCenter.y + nextFrameHalfH;
			if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");

			step3Cell[0].y = -currentCellY;
			step3Cell[1].y = 0f;
			step3Cell[2].y = currentCellY;
			for(int n = 0; n < step3Cell.length; n++){
				if(Build.VERBOSE) Log.d(Tag, "step3Cell[" + n + "] pos(" + step3Cell[n].x + ", " + step3Cell[n].y + ")");
			}

			stepPrevCell.set(0f, prevCellY);
			stepNextCell.set(0f, -nextCellY);
			if(Build.VERBOSE) Log.d(Tag, "stepPrevCell pos(" + stepPrevCell.x + ", " + stepPrevCell.y + ")");
			if(Build.VERBOSE) Log.d(Tag, "stepNextCell pos(" + stepNextCell.x + ", " + stepNextCell.y + ")");

			break;
		}
		// Step4 divides the page into 2x2 cells at ±cellX, ±cellY under zoomBase 2, each at least
		// 40% of the half extent, and pads the frame as Step2 does, in both axes. The frame is
		// limited to the current page, so neighbours are reached only through prevPage, nextPage
		// or moveStep.
		case LayoutStep4: {
			float quarterW = screenHalfW / 2f;
			float quarterH = screenHalfH / 2f;

			float currentCellX = Math.max(currentImageInfo.halfW * 0.4f, currentImageInfo.halfW - quarterW);
			float prevCellX = Math.max(prevImageInfo.halfW * 0.4f, prevImageInfo.halfW - quarterW);
			float nextCellX = Math.max(nextImageInfo.halfW * 0.4f, nextImageInfo.halfW - quarterW);
			if(Build.VERBOSE) Log.d(Tag, "step4 current cellX[" + currentCellX + "]");
			if(Build.VERBOSE) Log.d(Tag, "step4 prev cellX[" + prevCellX + "]");
			if(Build.VERBOSE) Log.d(Tag, "step4 next cellX[" + nextCellX + "]");

			float currentFrameHalfW = currentCellX + quarterW;
			float currentSpaceW = currentFrameHalfW - currentImageInfo.halfW;
			float prevSpaceW = Math.max(currentSpaceW, prevCellX + quarterW - prevImageInfo.halfW) - currentSpaceW;
			float nextSpaceW = Math.max(currentSpaceW, quarterW + nextCellX - nextImageInfo.halfW) - currentSpaceW;
			if(Build.VERBOSE) Log.d(Tag, "step4 spaceW current[" + currentSpaceW + "] prev[" + prevSpaceW + "] next[" + nextSpaceW + "]");

			float currentCellY = Math.max(currentImageInfo.halfH * 0.4f, currentImageInfo.halfH - quarterH);
			float prevCellY = Math.max(prevImageInfo.halfH * 0.4f, prevImageInfo.halfH - quarterH);
			float nextCellY = Math.max(nextImageInfo.halfH * 0.4f, nextImageInfo.halfH - quarterH);
			if(Build.VERBOSE) Log.d(Tag, "step4 current cellY[" + currentCellY + "]");
			if(Build.VERBOSE) Log.d(Tag, "step4 prev cellY[" + prevCellY + "]");
			if(Build.VERBOSE) Log.d(Tag, "step4 next cellY[" + nextCellY + "]");

			float currentFrameHalfH = currentCellY + quarterH;
			float currentSpaceH = currentFrameHalfH - currentImageInfo.halfH;
			float prevSpaceH = Math.max(currentSpaceH, prevCellY + quarterH - prevImageInfo.halfH) - currentSpaceH;
			float nextSpaceH = Math.max(currentSpaceH, quarterH + nextCellY - nextImageInfo.halfH) - currentSpaceH;
			if(Build.VERBOSE) Log.d(Tag, "step4 spaceH current[" + currentSpaceH + "] prev[" + prevSpaceH + "] next[" + nextSpaceH + "]");


			// Step4N places neighbours left and right and orders step4Cell by column: top-left,
			// bottom-left, top-right, bottom-right.
			if(step4 == Step4N){
				if(Build.VERBOSE) Log.d(Tag, "step4N");

				cameraInfo.currentFrame.left = -currentFrameHalfW;
				cameraInfo.currentFrame.right = currentFrameHalfW;
				cameraInfo.currentFrame.top = -currentFrameHalfH;
				cameraInfo.currentFrame.bottom = currentFrameHalfH;

				if(Build.VERBOSE) Log.d(Tag, "camera current frame[" + cameraInfo.currentFrame + "]");

				step4Center[0].set(cameraInfo.currentFrame.left - (prevSpaceW + prevImageInfo.halfW), 0f);
				step4Center[1].set(0f, 0f);
				step4Center[2].set(cameraInfo.currentFrame.right + (nextSpaceW + nextImageInfo.halfW), 0f);

				for(int n = 0; n < step4Center.length; n++){
					if(Build.VERBOSE) Log.d(Tag, "step4Center[" + n + "] pos(" + step4Center[n].x + ", " + step4Center[n].y + ")");
				}

				prevCenter = new PointF(step4Center[0].x, step4Center[0].y);
				currentCenter = new PointF(step4Center[1].x, step4Center[1].y);
				nextCenter = new PointF(step4Center[2].x, step4Center[2].y);

				cameraInfo.frame.left = cameraInfo.currentFrame.left;
				cameraInfo.frame.right = cameraInfo.currentFrame.right;
				cameraInfo.frame.top = cameraInfo.currentFrame.top;
				cameraInfo.frame.bottom = cameraInfo.currentFrame.bottom;
				if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");

				stepPrevCell.set(currentCellX, prevCellY);
				stepNextCell.set(-currentCellX, -nextCellY);

				if(Build.VERBOSE) Log.d(Tag, "stepPrevCell pos(" + stepPrevCell.x + ", " + stepPrevCell.y + ")");
				if(Build.VERBOSE) Log.d(Tag, "stepNextCell pos(" + stepNextCell.x + ", " + stepNextCell.y + ")");



				step4Cell[0].set(-currentCellX, -currentCellY);
				step4Cell[1].set(-currentCellX, currentCellY);

				step4Cell[2].set(currentCellX, -currentCellY);
				step4Cell[3].set(currentCellX, currentCellY);


				for(int n = 0; n < step4Cell.length; n++){
					if(Build.VERBOSE) Log.d(Tag, "step4Cell[" + n + "] pos(" + step4Cell[n].x + ", " + step4Cell[n].y + ")");
				}

				// The previous page is entered at its bottom-right cell, last in column order, and
				// the next page at its top-left cell; the row uses the current page's cellY.
				stepPrevCell.set(prevCellX, currentCellY);
				stepNextCell.set(-nextCellX, -currentCellY);
				if(Build.VERBOSE) Log.d(Tag, "stepPrevCell pos(" + stepPrevCell.x + ", " + stepPrevCell.y + ")");
				if(Build.VERBOSE) Log.d(Tag, "stepNextCell pos(" + stepNextCell.x + ", " + stepNextCell.y + ")");
			} else{
				// Step4Z stacks neighbours above and below and orders cells by row: top-left,
				// top-right, bottom-left, bottom-right; the previous page is entered at its
				// bottom-right cell and the next at its top-left.
				if(Build.VERBOSE) Log.d(Tag, "step4Z");

				cameraInfo.currentFrame.left = -currentFrameHalfW;
				cameraInfo.currentFrame.right = currentFrameHalfW;
				cameraInfo.currentFrame.top = -currentFrameHalfH;
				cameraInfo.currentFrame.bottom = currentFrameHalfH;

				if(Build.VERBOSE) Log.d(Tag, "camera current frame[" + cameraInfo.currentFrame + "]");

				step4Center[0].set(0f, cameraInfo.currentFrame.top - (prevSpaceH + prevImageInfo.halfH));
				step4Center[1].set(0f, 0f);
				step4Center[2].set(0f, cameraInfo.currentFrame.bottom + (nextSpaceH + nextImageInfo.halfH));

				for(int n = 0; n < step4Center.length; n++){
					if(Build.VERBOSE) Log.d(Tag, "step4Center[" + n + "] pos(" + step4Center[n].x + ", " + step4Center[n].y + ")");
				}

				prevCenter = new PointF(step4Center[0].x, step4Center[0].y);
				currentCenter = new PointF(step4Center[1].x, step4Center[1].y);
				nextCenter = new PointF(step4Center[2].x, step4Center[2].y);

				cameraInfo.frame.left = cameraInfo.currentFrame.left;
				cameraInfo.frame.right = cameraInfo.currentFrame.right;
				cameraInfo.frame.top = cameraInfo.currentFrame.top;
				cameraInfo.frame.bottom = cameraInfo.currentFrame.bottom;
				if(Build.VERBOSE) Log.d(Tag, "camera frame[" + cameraInfo.frame + "]");

				step4Cell[0].set(-currentCellX, -currentCellY);
				step4Cell[1].set(currentCellX, -currentCellY);

				step4Cell[2].set(-currentCellX, currentCellY);
				step4Cell[3].set(currentCellX, currentCellY);

				for(int n = 0; n < step4Cell.length; n++){
					if(Build.VERBOSE) Log.d(Tag, "step4Cell[" + n + "] pos(" + step4Cell[n].x + ", " + step4Cell[n].y + ")");
				}

				stepPrevCell.set(currentCellX, prevCellY);
				stepNextCell.set(-currentCellX, -nextCellY);
				if(Build.VERBOSE) Log.d(Tag, "stepPrevCell pos(" + stepPrevCell.x + ", " + stepPrevCell.y + ")");
				if(Build.VERBOSE) Log.d(Tag, "stepNextCell pos(" + stepNextCell.x + ", " + stepNextCell.y + ")");

			}

			// right binding mirrors the horizontal positions
			if(binding == BindingRight){
				// After mirroring, step4Cell[0] is the top-right cell, which the right-binding
				// step4Order tables account for.
				for(int n = 0; n < step4Center.length; n++){
					step4Center[n].x = -step4Center[n].x;
				}
				for(int n = 0; n < step4Cell.length; n++){
					step4Cell[n].x = -step4Cell[n].x;
				}
				stepPrevCell.x = -stepPrevCell.x;
				stepNextCell.x = -stepNextCell.x;
			}

			break;
		}
		default:
			break;
		}
	}


	/**
	 * Builds a new draw list from a snapshot of imageTable: each slot of the current layout gets
	 * the loaded page at the matching list position, followed by any overlays attached to that
	 * page, so overlays draw on top of it. Returns without changes when currentPage is not loaded,
	 * keeping the previous list.
	 */
	private void makeDrawList(){
		if(Build.VERBOSE) Log.d(Tag, "makeDrawList()");

		Hashtable<Integer, ImageInfo> table;
		synchronized(imageTable){
			table = new Hashtable<Integer, ImageInfo>(imageTable);
		}

		ArrayList<Integer> pageList
				= new ArrayList<Integer>(table.keySet());
		Collections.sort(pageList);
		if(Build.VERBOSE) Log.d(Tag, "pageList" + pageList);

		int indexPage = pageList.indexOf(Integer.valueOf(currentPage));

		if(indexPage < 0){
			if(Build.VERBOSE) Log.d(Tag, "page[" + currentPage + "] not found... in " + pageList);
			return;
		}
		if(Build.VERBOSE) Log.d(Tag, "page[" + currentPage + "] index[" + indexPage + "]");

		PointF[] center;
		switch(layout){
		case LayoutNormal:
			// Shift back to the page that belongs in slot 0; the offsets match calcPagePosition (2
			// for Normal, 3 or 2 for Spread, 1 for the step layouts).
			indexPage -= 2;
			center = normalCenter;
			break;

		case LayoutSpread:
			indexPage -= ((currentPage & 1) == 0 ? 3 : 2);
			center = spreadCenter;
			break;

		case LayoutStep2:
			--indexPage;
			center = step2Center;
			break;

		case LayoutStep3:
			--indexPage;
			center = step3Center;
			break;

		case LayoutStep4:
			--indexPage;
			center = step4Center;
			break;

		default:
			return;
		}
		if(Build.VERBOSE) Log.d(Tag, "index[" + indexPage + "/" + center.length + "]");

		ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();

		synchronized(list){
			for(int n = 0; n < center.length; n++){
				// Slots before the first or after the last loaded page stay empty.
				if(indexPage >= 0 && indexPage < pageList.size()){
					int page = pageList.get(indexPage);
					if(Build.VERBOSE) Log.d(Tag, "page[" + page + "]");

					ImageInfo imageInfo = table.get(page);
					imageInfo.x = center[n].x;
					imageInfo.y = center[n].y;
					// dx places the page left of, on, or right of its slot centre using drawX from
					// makeVertex.
					imageInfo.dx = imageInfo.drawX[imageInfo.draw];
					if(Build.VERBOSE) Log.d(Tag, "x[" + imageInfo.x + "] ax[" + imageInfo.dx + "]");
					list.add(imageInfo);

					if(imageIdentification != null && page == imageIdentification.page){
						if(Build.VERBOSE) Log.d(Tag, "with imageIdentification");
						// Identification mark: centred horizontally on the page and aligned with
						// its top edge.
						imageIdentification.dx = imageInfo.x + imageInfo.dx;
						imageIdentification.dy = imageInfo.y + imageInfo.dy
								- imageInfo.halfH + imageIdentification.halfH;
						list.add(imageIdentification);
					}

					// The first guide appears only in the Normal layout and keeps its own dy.
					if(imageFirstGuide != null && page == imageFirstGuide.page && layout == LayoutNormal){
						if(Build.VERBOSE) Log.d(Tag, "with FirstGuide");
						imageFirstGuide.dx = imageInfo.x + imageInfo.dx;
						list.add(imageFirstGuide);
					}

					if(imageFinishStamp != null && page == imageFinishStamp.page){
						if(Build.VERBOSE) Log.d(Tag, "with FinishStamp");
						// Finish stamp: top-right corner of the page.
						imageFinishStamp.dx = imageInfo.x + imageInfo.dx
								+ imageInfo.halfW - imageFinishStamp.halfW;
						imageFinishStamp.dy = imageInfo.y + imageInfo.dy
								- imageInfo.halfH + imageFinishStamp.halfH;
						list.add(imageFinishStamp);
					}

					if(imageAutographed != null && page == imageAutographed.page){
						if(Build.VERBOSE) Log.d(Tag, "with Autographed");
						// Autographed image: top-left corner of the page.
						imageAutographed.dx = imageInfo.x + imageInfo.dx
											  -imageInfo.halfW + imageAutographed.halfW;
						imageAutographed.dy = imageInfo.y + imageInfo.dy
											   -imageInfo.halfH + imageAutographed.halfH;

						list.add(imageAutographed);
					}

					if(isBookmarkDraw == true && imageBookmark != null && page == imageBookmark.page){
						if(Build.VERBOSE) Log.d(Tag, "with Bookmark");

						// Bookmark: top-left corner when its draw is PageImageDrawLeft, otherwise
						// top-right.
						if(imageBookmark.draw == PageImageDrawLeft){
							imageBookmark.dx = imageInfo.x + imageInfo.dx
									- imageInfo.halfW + imageBookmark.halfW;
						} else{
							imageBookmark.dx = imageInfo.x + imageInfo.dx
									+ imageInfo.halfW - imageBookmark.halfW;
						}

						imageBookmark.dy = imageInfo.y + imageInfo.dy
								- imageInfo.halfH + imageBookmark.halfH;

						list.add(imageBookmark);
					}

					if(isBookTagDraw == true && imageBookTagTable.containsKey(page) == true){
						ImageInfo bookTagInfo = imageBookTagTable.get(page);

						if(bookTagInfo.draw == PageImageDrawLeft){
							bookTagInfo.dx = imageInfo.x + imageInfo.dx
									- imageInfo.halfW + bookTagInfo.halfW;
						} else{
							bookTagInfo.dx = imageInfo.x + imageInfo.dx
											+ imageInfo.halfW - bookTagInfo.halfW;
						}

						// Book tag: bottom edge of the page on the chosen side, raised by 20% of
						// the screen height.
						bookTagInfo.dy = imageInfo.y + imageInfo.dy
											+ imageInfo.halfH - bookTagInfo.halfH;
						bookTagInfo.dy -= screenH * 0.2d;

						list.add(bookTagInfo);
					}
				}

				indexPage++;
			}
			// Assigning a complete list lets onDrawFrame use a reference taken earlier without
			// ever seeing a half-built list.
			drawList = list;
		}

		System.gc();
	}

	/**
	 * Registers a page's size before its bitmap exists so layouts can be computed while loading;
	 * for a known page it updates size and anchor and refits the quad. A new entry has no bitmap
	 * and is skipped when drawing until setPageImage attaches one.
	 */
	public void addPageImage(int page, int imageWidth, int imageHeight, int draw){
		if(Build.VERBOSE) Log.d(Tag, "addPageImage(" + page + ", " + imageWidth + ", " + imageHeight + ", " + draw + ")");

		synchronized(imageTable){
			if(imageTable.containsKey(page) == true){
				ImageInfo imageInfo = imageTable.get(page);

				imageInfo.width = imageWidth;
				imageInfo.height = imageHeight;
				imageInfo.draw = draw;
				imageInfo.makeVertex();

				return;
			}

			ImageInfo imageInfo = new ImageInfo(page, imageWidth, imageHeight, draw);
			imageTable.put(page, imageInfo);
		}

	}

	/**
	 * Attaches the bitmap with a fade-in; ignored for unknown pages and, through setImage, when
	 * the page already has a bitmap, so replacing one takes resetPageImage first.
	 */
	public void setPageImage(int page, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "setPageImage(" + page + ", " + bmp + ")");

		synchronized(imageTable){
			if(imageTable.containsKey(page) == false){
				return;
			}

			ImageInfo imageInfo = imageTable.get(page);

			imageInfo.setImage(bmp, true);
		}
	}

	/**
	 * Detaches the page's bitmap while keeping its entry and slot; the old texture name goes into
	 * removeList through a separate holder, so that texture is deleted on the next frame even if a
	 * new bitmap is attached meanwhile.
	 */
	public void resetPageImage(int page){
		if(Build.VERBOSE) Log.d(Tag, "resetPageImage(" + page + ")");

		synchronized(imageTable){
			if(imageTable.containsKey(page) == false){
				return;
			}

			ImageInfo imageInfo = imageTable.get(page);
			ImageInfo oldTexture = makeTextureHolder(imageInfo);
			imageInfo.removeImage();

			synchronized(removeList){
				removeList.add(oldTexture);
			}
		}
	}

	/**
	 * Copy carrying page, size, texture name and upload flag; deleting its texture in onDrawFrame
	 * leaves the original ImageInfo free to receive a new texture.
	 */
	private ImageInfo makeTextureHolder(ImageInfo imageInfo){
		ImageInfo holder = new ImageInfo(imageInfo.page, imageInfo.width, imageInfo.height);
		holder.texId = imageInfo.texId;
		holder.isRegister = imageInfo.isRegister;
		return holder;
	}

	/**
	 * Removes every page numbered at or below nextPage and queues them for texture deletion;
	 * higher pages stay. Example: pages 3 to 6 with nextPage 4 remove 4 and 3. The draw list is
	 * not rebuilt here.
	 */
	public void removePagePrev(int nextPage){
		if(Build.VERBOSE) Log.d(Tag, "removePagePrev(" + nextPage + ")");

		synchronized(imageTable){
			ArrayList<Integer> pageList = new ArrayList<Integer>(imageTable.keySet());
			Collections.sort(pageList);
			Collections.reverse(pageList);
			if(Build.VERBOSE) Log.d(Tag, "pageList" + pageList);

			int n = 0;
			for(n = 0; n < pageList.size(); n++){
				int page = pageList.get(n);
				if(page <= nextPage){
					break;
				}
			}

			if(Build.VERBOSE) Log.d(Tag, "index[" + n + "]");

			if(n >= pageList.size()){
				return;
			}

			synchronized(removeList){
				for(int n2 = n; n2 < pageList.size(); n2++){
					removeList.add(imageTable.remove(pageList.get(n2)));
				}

			}
		}
	}

	/**
	 * Removes every page numbered at or above prevPage and queues them, the mirror image of
	 * removePagePrev.
	 */
	public void removePageNext(int prevPage){
		if(Build.VERBOSE) Log.d(Tag, "removePageNext(" + prevPage + ")");

		synchronized(imageTable){
			ArrayList<Integer> pageList = new ArrayList<Integer>(imageTable.keySet());
			Collections.sort(pageList);
			if(Build.VERBOSE) Log.d(Tag, "pageList" + pageList);

			int n = 0;
			for(n = 0; n < pageList.size(); n++){
				int page = pageList.get(n);
				if(page >= prevPage){
					break;
				}
			}

			if(Build.VERBOSE) Log.d(Tag, "index[" + n + "]");

			if(n >= pageList.size()){
				return;
			}

			synchronized(removeList){
				for(int n2 = n; n2 < pageList.size(); n2++){
					removeList.add(imageTable.remove(pageList.get(n2)));
				}

			}
		}
	}

	/**
	 * Empties imageTable and queues every entry for texture deletion.
	 */
	public void removePageAll(){
		if(Build.VERBOSE) Log.d(Tag, "removePageAll()");

		synchronized(imageTable){
			ArrayList<Integer> pageList = new ArrayList<Integer>(imageTable.keySet());

			synchronized(removeList){
				while(pageList.isEmpty() == false){
					removeList.add(imageTable.remove(pageList.remove(0)));
				}
			}

		}
	}

	/**
	 * Creates the overlay on the first call; later calls only move it to another page, ignoring
	 * size and bitmap, and a call for the page it is already on does nothing. The scale uses the
	 * same formula as onSurfaceChanged.
	 */
	public void addIdentificationImage(int page, int w, int h, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "addIdentificationImage(" + page + ", " + w + ", " + h + ", " + bmp + ")");

		if(imageIdentification != null){
			if(imageIdentification.page == page){
				return;
			}

			imageIdentification.page = page;
		}else{
			imageIdentification = new ImageInfo(page, w, h, ((isPortrait ? screenW : screenHalfW) * 0.6f / (float)w));
			imageIdentification.setImage(bmp, false);
		}

		makeDrawList();
	}

	/**
	 * Queues the overlay's texture for deletion, detaches it and rebuilds the draw list so it
	 * stops being drawn; the other overlay remove methods follow the same steps.
	 */
	public void removeIdentificationImage(){
		if(Build.VERBOSE) Log.d(Tag, "removeIdentificationImage()");

		if(imageIdentification == null){
			return;
		}

		synchronized(removeList){
			removeList.add(imageIdentification);
		}

		imageIdentification = null;

		makeDrawList();
	}

	/**
	 * Same reuse rules as addIdentificationImage; the width is 80% of the screen width.
	 */
	public void addFirstGuideImage(int page, int w, int h, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "addFirstGuideImage(" + page + ", " + w + ", " + h + ", " + bmp + ")");

		if(imageFirstGuide != null){
			if(imageFirstGuide.page == page){
				return;
			}

			imageFirstGuide.page = page;
		}else{
			imageFirstGuide = new ImageInfo(page, w, h, (screenW * 0.8f / (float)w));
			imageFirstGuide.setImage(bmp, false);
		}

		makeDrawList();
	}

	public void removeFirstGuideImage(){
		if(Build.VERBOSE) Log.d(Tag, "removeFirstGuideImage()");

		if(imageFirstGuide == null){
			return;
		}

		synchronized(removeList){
			removeList.add(imageFirstGuide);
		}

		imageFirstGuide = null;

		makeDrawList();
	}


	public boolean isFirstGuideImage(){
		return imageFirstGuide != null;
	}

	/**
	 * An existing bookmark moves when its page or side differs; its height is one third of the
	 * screen height.
	 */
	public void addBookmarkImage(int page, int w, int h, int draw, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "addBookmarkImage(" + page + ", " + w + ", " + h + ", " + draw + ", " + bmp + ")");

		if(imageBookmark != null){
			if(imageBookmark.page == page && imageBookmark.draw == draw){
				return;
			}

			imageBookmark.page = page;
			imageBookmark.draw = draw;
		}else{
			imageBookmark = new ImageInfo(page, w, h, draw, (screenH / 3f) / (float)h);
			imageBookmark.setImage(bmp, false);
		}

		makeDrawList();
	}

	public void removeBookmarkImage(){
		if(Build.VERBOSE) Log.d(Tag, "removeBookmarkImage()");

		if(imageBookmark == null){
			return;
		}

		synchronized(removeList){
			removeList.add(imageBookmark);
		}

		imageBookmark = null;

		makeDrawList();
	}

	/**
	 * Height is one sixth of the screen height; same reuse rules as the identification mark.
	 */
	public void addFinishStampImage(int page, int w, int h, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "addFinishStampImage(" + page + ", " + w + ", " + h + ", " + bmp + ")");

		if(imageFinishStamp != null){
			if(imageFinishStamp.page == page){
				return;
			}

			imageFinishStamp.page = page;
		}else{
			imageFinishStamp = new ImageInfo(page, w, h, (screenH / 6f) / (float)h);
			imageFinishStamp.setImage(bmp, false);
		}

		makeDrawList();
	}

	public void removeFinishStampImage(){
		if(Build.VERBOSE) Log.d(Tag, "removeFinishStampImage()");

		if(imageFinishStamp == null){
			return;
		}

		synchronized(removeList){
			removeList.add(imageFinishStamp);
		}

		imageFinishStamp = null;

		makeDrawList();
	}

	/**
	 * The scale fits a scaleW×scaleH box inside the screen using the smaller ratio; example, a
	 * 1000×2000 box on a 480×640 screen gives min(0.48, 0.32) = 0.32.
	 */
	public void addAutographedImage(int page, int w, int h,int scaleW, int scaleH, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "addAutographedImage(" + page + ", " + w + ", " + h + ", " + scaleW + ", " + scaleH + ",  " + bmp + ")");

		if(imageAutographed != null){
			if(imageAutographed.page == page){
				return;
			}

			imageAutographed.page = page;
		}else{
			imageAutographed = new ImageInfo(page, w, h, scaleW, scaleH, Math.min((screenW) / (float)scaleW, (screenH) / (float)scaleH));
			imageAutographed.setImage(bmp, false);
		}

		makeDrawList();
	}

	public void removeAutographed(){
		if(Build.VERBOSE) Log.d(Tag, "removeAutographed()");

		if(imageAutographed == null){
			return;
		}

		synchronized(removeList){
			removeList.add(imageAutographed);
		}

		imageAutographed = null;

		makeDrawList();
	}

	/**
	 * Adds a tag only for a page without one; its width is a quarter of the shorter screen side.
	 * The draw list is not rebuilt, so the tag appears after the next makeDrawList, such as from
	 * flushBookTagImage.
	 */
	public void addBookTagImage(int page, int w, int h, int draw, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "addBookTagImage(" + page + ", " + w + ", " + h + ", " + draw + ", " + bmp + ")");

		if(imageBookTagTable == null){
			return;
		}

		if(imageBookTagTable.containsKey(page) == true){
			return;
		}

		float scale = ((screenW < screenH) ? screenW : screenH) / 4f / (float)w;
		ImageInfo imageInfo = new ImageInfo(page, w, h, draw, scale);
		imageInfo.setImage(bmp, false);
		imageBookTagTable.put(page, imageInfo);
	}

	/**
	 * Keeps only tags whose page matches getOriginalIndex of an entry in infos and queues all
	 * others; null or empty infos remove every tag. The table is replaced instead of edited, and
	 * the draw list is rebuilt.
	 */
	public void removeBookTagImage(BookTagInfo[] infos){
		if(Build.VERBOSE) Log.d(Tag, "removeBookTagImage(" + infos + ")");

		if(imageBookTagTable == null){
			return;
		}

		if(imageBookTagTable.size() <= 0){
			return;
		}

		ArrayList<Integer> registerpage = new ArrayList<Integer>();
		if(infos != null && infos.length > 0){
			for(BookTagInfo info : infos){
				int page = info.getOriginalIndex();
				if(imageBookTagTable.containsKey(page) == true){
					registerpage.add(page);
				}
			}
		}

		Hashtable<Integer, ImageInfo> bookTagTable = new Hashtable<Integer, BookImageRenderer.ImageInfo>();
		for(ImageInfo imageInfo : imageBookTagTable.values()){
			if(registerpage.contains(Integer.valueOf(imageInfo.page)) == true){
				bookTagTable.put(imageInfo.page, imageInfo);
			}
			else{
				synchronized(removeList){
					removeList.add(imageInfo);
				}
			}
		}

		imageBookTagTable = bookTagTable;
		makeDrawList();
	}

	/**
	 * True only when a tag exists for the page on the given side; isEditBookTagImage checks the
	 * page alone.
	 */
	public boolean existBookTagImage(int page, int draw){
		if(Build.VERBOSE) Log.d(Tag, "existBookTagImage(" + page + ", " + draw + ")");

		if(imageBookTagTable == null){
			return false;
		}

		if(imageBookTagTable.containsKey(page) == false){
			return false;
		}

		return imageBookTagTable.get(page).draw == draw;
	}

	public boolean isEditBookTagImage(int page, int draw){
		if(Build.VERBOSE) Log.d(Tag, "isEditBookTagImage(" + page + ", " + draw + ")");

		if(imageBookTagTable == null){
			return false;
		}

		return imageBookTagTable.containsKey(page);
	}

	public void editBookTagImage(int page, int draw, Bitmap bmp){
		if(Build.VERBOSE) Log.d(Tag, "editBookTagImage(" + page + ", " + draw + ", " + bmp + ")");

		if(imageBookTagTable == null){
			return;
		}

		if(imageBookTagTable.containsKey(page) == false){
			return;
		}

		ImageInfo imageInfo = imageBookTagTable.get(page);
		imageInfo.draw = draw;
		// Replaces the bitmap and queues the old texture for deletion; draw-list positions update
		// at the next makeDrawList.
		synchronized(removeList){
			removeList.add(makeTextureHolder(imageInfo));
		}
		imageInfo.resetImage(bmp, false);
	}

	public void flushBookTagImage(){
		makeDrawList();
	}

	/**
	 * Stores the binding and goes through setStep4, because step4Order and the mirrored Step4
	 * positions depend on it; setStep4 also recomputes slots and the draw list.
	 */
	public void setBinding(int binding){
		if(Build.VERBOSE) Log.d(Tag, "setBinding(" + binding + ")");

		this.binding = binding;
		this.setStep4(step4);
	}

	/**
	 * Switches layout and places the camera: Normal and Spread on the current centre with zoomBase
	 * 1, step layouts on their first cell with a base zoom of 2 or, for Step3, the zoom that fits
	 * the page width; zoom is added on top of zoomBase. setCurrentPageAndCheckFlag runs first
	 * because it recomputes the cells read below.
	 */
	public void setLayout(int layout, int currentPage, float zoom){
		if(Build.VERBOSE) Log.d(Tag, "setLayout(" + layout + ", " + currentPage + ", " + zoom + ")");

		this.layout = layout;

		synchronized(cameraInfo){
			setCurrentPageAndCheckFlag(currentPage);

			switch(layout){
			case LayoutNormal:
			case LayoutSpread:
				cameraInfo.zoomBase = 1f;
				setCameraPosZoom(currentCenter.x, currentCenter.y, zoom);
				break;

			case LayoutStep2:
				cameraInfo.zoomBase = 2f;
				setCameraPosZoom(step2Cell[0].x, step2Cell[0].y, zoom);
				break;

			case LayoutStep3:
				if(imageTable.containsKey(currentPage) == true){
					ImageInfo imageInfo = imageTable.get(currentPage);
					if(Build.VERBOSE) Log.d(Tag, "imageInfo width["+imageInfo.width+"] scaleDraw["+imageInfo.scaleDraw+"]");
					// Page-width fit: an 800 px screen and a page drawn 360 px wide give zoomBase
					// 2.22; when the page is not loaded, 2 is used.
					cameraInfo.zoomBase = screenW / (imageInfo.width * imageInfo.scaleDraw);
				} else{
					if(Build.VERBOSE) Log.d(Tag, "currentPage image none ...");
					cameraInfo.zoomBase = 2.0f;
				}
				setCameraPosZoom(step3Cell[0].x, step3Cell[0].y, zoom);
				break;

			case LayoutStep4:
				cameraInfo.zoomBase = 2.0f;
				setCameraPosZoom(step4Cell[0].x, step4Cell[0].y, zoom);
				break;
			}

			makeDrawList();
		}
	}

	/**
	 * Recomputes positions for the new axis and clamps the camera again at its current position.
	 */
	public void setNormalOrientation(int normalOrientation){
		this.normalOrientation = normalOrientation;

		calcPagePosition();
		setCameraPosZoom(cameraInfo.x, cameraInfo.y, cameraInfo.zoom);
		makeDrawList();
	}

	/**
	 * step4Order turns the quadrant index from getStepIndex into the reading position of that cell
	 * in step4Cell. Example, left binding with Step4N gives {0,2,1,3}: the top-right quadrant (1)
	 * is cell 2, third in column order.
	 */
	public void setStep4(int step4){
		if(Build.VERBOSE) Log.d(Tag, "setStep4(" + step4 + ")");

		this.step4 = step4;

		if(binding == BindingLeft){
			if(step4 == Step4N){
				step4Order = new int[]{ 0, 2, 1, 3 };
			}else{
				step4Order = new int[]{ 0, 1, 2, 3 };
			}
		}else{
			if(step4 == Step4N){
				step4Order = new int[]{ 2, 0, 3, 1 };
			}else{
				step4Order = new int[]{ 1, 0, 3, 2 };
			}
		}

		calcPagePosition();

		makeDrawList();
	}

	public void setTotalPage(int totalPage){
		this.totalPage = totalPage;
	}

	public void setCurrentPage(int currentPage){
		setCurrentPage(currentPage, cameraInfo.x, cameraInfo.y, cameraInfo.zoom);
	}

	/**
	 * Shows the bookmark and tags again. The first page ever set (currentPage still negative) goes
	 * through setLayout with zoom 0 to set zoomBase and cells; later calls place the camera at cx,
	 * cy with zoom, clamped into the new page's current range.
	 */
	public void setCurrentPage(int currentPage, float cx, float cy, float zoom){
		if(Build.VERBOSE) Log.d(Tag, "setCurrentPage(" + currentPage + ", " + cx + ", " + cy + ", " + zoom + ")");

		isBookmarkDraw = true;
		isBookTagDraw = true;

		if(this.currentPage < 0){
			setLayout(layout, currentPage, 0f);
		}else{
			synchronized(cameraInfo){
				setCurrentPageAndCheckFlag(currentPage);

				setCameraPosZoom(cx, cy, zoom);
				makeDrawList();
			}
		}
	}

	/**
	 * Updates page, end flags and slots while leaving the camera where it is.
	 */
	public void setCurrentPageWithoutCameraMove(int currentPage){
		synchronized(cameraInfo){
			setCurrentPageAndCheckFlag(currentPage);
			makeDrawList();
		}
	}

	/**
	 * Finds the page's position among the sorted loaded pages to set the end flags, then
	 * recomputes slots. A page that is not loaded counts as both first and last. In Spread the
	 * second-to-last page also counts as last, because it shares the final spread. Left and right
	 * ends follow binding; top and bottom follow reading order.
	 */
	private void setCurrentPageAndCheckFlag(int currentPage){
		if(Build.VERBOSE) Log.d(Tag, "setCurrentPageAndCheckFlag(" + currentPage + ")");


		if(Build.VERBOSE) Log.d(Tag, "current[" + this.currentPage + "] -> [" + currentPage + "]");
		this.currentPage = currentPage;

		ArrayList<Integer> pageList = new ArrayList<Integer>(imageTable.keySet());
		Collections.sort(pageList);
		if(Build.VERBOSE) Log.d(Tag, "pageList" + pageList);

		int pageIndex = pageList.indexOf(Integer.valueOf(currentPage));
		if(Build.VERBOSE) Log.d(Tag, "currentPage index[" + pageIndex + "]");

		boolean isHeadPage = true;
		boolean isTailPage = true;

		if(pageIndex >= 0){
			isHeadPage = pageIndex == 0;
			isTailPage = pageIndex == pageList.size()-1;
			if(layout == LayoutSpread){
				isTailPage |= pageIndex == pageList.size()-2;
			}
		}

		if(Build.VERBOSE) Log.d(Tag, "isHeadPage[" + isHeadPage + "] isTailPage[" + isTailPage + "]");

		this.isLeftEnd = binding == BindingLeft ? isHeadPage : isTailPage;
		this.isRightEnd = binding == BindingLeft ? isTailPage : isHeadPage;
		if(Build.VERBOSE) Log.d(Tag, "isLeftEnd[" + isLeftEnd + "] isRightEnd[" + isRightEnd + "]");

		this.isTopEnd = isHeadPage;
		this.isBottomEnd = isTailPage;
		if(Build.VERBOSE) Log.d(Tag, "isTopEnd[" + isLeftEnd + "] isBottomEnd[" + isRightEnd + "]");

		calcPagePosition();
	}

	/**
	 * In the Normal layout, derives the page under the camera by truncating (x + W/2)/W, which
	 * switches pages halfway between slots. Example, W 480: x=700 gives 1 and x=720 gives 2. Other
	 * layouts return currentPage.
	 */
	public int getCurrentPageFromCameraPos(){
		int page = currentPage;

		switch(layout){
		case LayoutNormal:
			if(normalOrientation == NormalH){

				if(binding == BindingLeft){
					page = (int)((cameraInfo.x + screenHalfW) / screenW);
				}else{
					page = (int)(-(cameraInfo.x - screenHalfW) / screenW);
				}
			}else{

				page = (int)((cameraInfo.y + screenHalfH) / screenH);
			}
			break;

		}

		return page;
	}


	public boolean isCameraMove(){
		return cameraMove != null;
	}
	
	public boolean isCameraScale(){
		return cameraScale != null;
	}

	public PointF getCameraPos(){
		return new PointF(cameraInfo.x, cameraInfo.y);
	}

	/**
	 * The effective zoom is zoomBase plus the user zoom offset.
	 */
	public float getCameraZoom(){
		synchronized(cameraInfo){
			return cameraInfo.zoomBase + cameraInfo.zoom;
		}
	}

	/**
	 * Clamps to the whole range, which can include neighbouring pages.
	 */
	public void setCameraPos(float x, float y){
		if(Build.VERBOSE) Log.d(Tag, "setCameraPos(" + x + ", " + y + ")");

		synchronized(cameraInfo){
			cameraInfo.setPosInRange(x, y);
		}
	}

	/**
	 * Recomputes the allowed camera-centre rectangles for a zoom: halfRange is the visible half
	 * size in world units, and each edge of a frame is inset by the smaller of it and half a
	 * screen. Example, frame left -240 on a 480 px screen: rate 1 gives range.left 0, rate 2 gives
	 * -120. The camera is then clamped into currentRange.
	 */
	public void setCameraZoom(float zoom){
		if(Build.VERBOSE) Log.d(Tag, "setCameraZoom(" + zoom + ")");

		cameraInfo.zoom = zoom;

		if(Build.VERBOSE) Log.d(Tag, "isLeftEnd[" + isLeftEnd + "] isRightEnd[" + isRightEnd + "]");

		float rate = cameraInfo.zoomBase + cameraInfo.zoom;
		float halfRangeW = screenHalfW / rate;
		float halfRangeH = screenHalfH / rate;


		if(Build.VERBOSE) Log.d(Tag, "camera rate[" + rate + "] halfSize[" + halfRangeW + ", " + halfRangeH + "]");

		// When zoomed in beyond 1 the inset shrinks with the zoom; at 1 or below it stays at half
		// a screen, so a page that fits the view cannot be scrolled.
		cameraInfo.currentRange.left =
				Math.min(cameraInfo.currentFrame.left + halfRangeW, cameraInfo.currentFrame.left + screenHalfW);
		cameraInfo.currentRange.right =
				Math.max(cameraInfo.currentFrame.right - halfRangeW, cameraInfo.currentFrame.right - screenHalfW);

		cameraInfo.currentRange.top =
				Math.min(cameraInfo.currentFrame.top + halfRangeH, cameraInfo.currentFrame.top + screenHalfH);
		cameraInfo.currentRange.bottom =
				Math.max(cameraInfo.currentFrame.bottom - halfRangeH, cameraInfo.currentFrame.bottom - screenHalfH);

		if(Build.VERBOSE) Log.d(Tag, "camera.currentRange bound[" + cameraInfo.currentRange + "]");

			cameraInfo.range.left =
					Math.min(cameraInfo.frame.left + halfRangeW, cameraInfo.frame.left + screenHalfW);
			cameraInfo.range.right =
					Math.max(cameraInfo.frame.right - halfRangeW, cameraInfo.frame.right - screenHalfW);

			cameraInfo.range.top =
					Math.min(cameraInfo.frame.top + halfRangeH, cameraInfo.frame.top + screenHalfH);
			cameraInfo.range.bottom =
					Math.max(cameraInfo.frame.bottom - halfRangeH, cameraInfo.frame.bottom - screenHalfH);

			if(Build.VERBOSE) Log.d(Tag, "camera.range bound[" + cameraInfo.range + "]");

			cameraInfo.setPosInCurrentRange(cameraInfo.x, cameraInfo.y);


	}

	/**
	 * Same range computation as setCameraZoom, but clamps into the whole range, so a position over
	 * a neighbouring page is kept.
	 */
	public void setCameraZoomWithoutCameraMove(float zoom){
		if(Build.VERBOSE) Log.d(Tag, "setCameraZoomWithoutCameraMove(" + zoom + ")");

		cameraInfo.zoom = zoom;

		if(Build.VERBOSE) Log.d(Tag, "isLeftEnd[" + isLeftEnd + "] isRightEnd[" + isRightEnd + "]");

		float rate = cameraInfo.zoomBase + cameraInfo.zoom;
		float halfRangeW = screenHalfW / rate;
		float halfRangeH = screenHalfH / rate;


		if(Build.VERBOSE) Log.d(Tag, "camera rate[" + rate + "] halfSize[" + halfRangeW + ", " + halfRangeH + "]");

		cameraInfo.currentRange.left =
				Math.min(cameraInfo.currentFrame.left + halfRangeW, cameraInfo.currentFrame.left + screenHalfW);
		cameraInfo.currentRange.right =
				Math.max(cameraInfo.currentFrame.right - halfRangeW, cameraInfo.currentFrame.right - screenHalfW);

		cameraInfo.currentRange.top =
				Math.min(cameraInfo.currentFrame.top + halfRangeH, cameraInfo.currentFrame.top + screenHalfH);
		cameraInfo.currentRange.bottom =
				Math.max(cameraInfo.currentFrame.bottom - halfRangeH, cameraInfo.currentFrame.bottom - screenHalfH);

		if(Build.VERBOSE) Log.d(Tag, "camera.currentRange bound[" + cameraInfo.currentRange + "]");

			cameraInfo.range.left =
					Math.min(cameraInfo.frame.left + halfRangeW, cameraInfo.frame.left + screenHalfW);
			cameraInfo.range.right =
					Math.max(cameraInfo.frame.right - halfRangeW, cameraInfo.frame.right - screenHalfW);

			cameraInfo.range.top =
					Math.min(cameraInfo.frame.top + halfRangeH, cameraInfo.frame.top + screenHalfH);
			cameraInfo.range.bottom =
					Math.max(cameraInfo.frame.bottom - halfRangeH, cameraInfo.frame.bottom - screenHalfH);

			if(Build.VERBOSE) Log.d(Tag, "camera.range bound[" + cameraInfo.range + "]");



		cameraInfo.setPosInRange(cameraInfo.x, cameraInfo.y);
	}

	/**
	 * Sets the position without clamping; setCameraZoom then clamps it into the current range and
	 * updates ortho.
	 */
	public void setCameraPosZoom(float x, float y, float zoom){
		if(Build.VERBOSE) Log.d(Tag, "setCameraPosZoom(" + x + ", " + y + ", " + zoom + ")");

		cameraInfo.x = x;
		cameraInfo.y = y;

		setCameraZoom(zoom);
	}

	/**
	 * Drag: moves by the delta, clamped to the whole range.
	 */
	public void addCameraPos(float x, float y){
		if(Build.VERBOSE) Log.d(Tag, "addCameraPos(" + x + ", " + y + ")");

		synchronized(cameraInfo){
			cameraInfo.addPosInRange(x, y);
		}
	}

	/**
	 * Starts a fling in the Normal layout only, aiming at a whole page so the camera stops
	 * aligned. Velocity arrives in pixels per second and is converted to px/µs. The page count is
	 * the speed ratio to the page speed times the drag fraction times 2 (3 vertically), at least
	 * 1, and exactly 1 for drags under a quarter screen.
	 */
	public void setCameraVelocity(double distX, double distY, double velocityX, double velocityY, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "setCameraVelocity("
							+ distX + ", " + distY + ", " + velocityX + ", " + velocityY + ", " + listener + ")");

		if (layout != LayoutNormal) {
			return;
		}

		if(normalOrientation == NormalH) {
			if(distX == 0d || velocityX == 0d) return;

			double vx = velocityX / (1000d * 1000d);
			if(Build.VERBOSE) Log.d(Tag, "vx[" + vx + "]");

			double distRateX = Math.abs(distX) / screenW;
			if(Build.VERBOSE) Log.d(Tag, "distance rate["+ distRateX + "]");

			double velRateX = Math.abs(vx) / movePageVelocityH;
			if(Build.VERBOSE) Log.d(Tag, "velocity rate[" + velRateX + "]");

			// Example, 480 px screen: a 240 px drag (0.5) at -3840 px/s (-0.00384 px/µs, twice the
			// 0.00192 page speed) gives 2·0.5·2 = 2 pages.
			int movePage = (int)(Math.max(velRateX * distRateX * 2f, 1f));
			movePage = distRateX < 0.25d ? 1 : movePage;


			int dir = binding == BindingLeft ? 1 :-1;
			// The direction is the sign of vx, reversed for right binding whose pages lie at
			// negative x. The target page is not bounded by totalPage here; the move is clamped to
			// range every frame instead.
			int moveDir = (vx < 0d ? -1 : 1) * dir;

			int page = (currentPage + movePage * moveDir);
			if(Build.VERBOSE) Log.d(Tag, "movePage[" + movePage + "] moveDire[" + moveDir + "] page[" + currentPage + "]->[" + page + "]");

			float fitMoveX = page * screenW * dir;

			float velocityMoveX = fitMoveX - cameraInfo.x;
			if(Build.VERBOSE) Log.d(Tag, "moveX[" + velocityMoveX + "](fit) x[" + cameraInfo.x + "]->[" + fitMoveX + "]");

			// Decelerating over the second half covers ¾·v·T, so T = distance·4/3/v. Continuing
			// the example from x=2400 towards page 3 at 1440: -960·4/3/-0.00384 = 333333 µs. ax
			// uses the integer time/2, so the speed reaches zero at the end of the move.
			long time = (long)((double)velocityMoveX * 4d/3d / vx);
			if(Build.VERBOSE) Log.d(Tag, "time[" + time + "]");


			double abs = -(vx / (double)(time / 2));
			if(Build.VERBOSE) Log.d(Tag, "ax[" + abs + "]");


			// Decelerating and range-clamped, reporting page changes on every frame through the
			// listener.
			cameraMove = new CameraMove(fitMoveX, cameraInfo.y, vx, 0d, abs, 0d, time);
			cameraMove.moveType = CameraMove.MOVE_TYPE_DECELERATION_IN_RANGE;
			cameraMove.updateType = CameraMove.UPDATE_TYPE_WHENEVER;

			if(Build.VERBOSE) Log.d(Tag, "page[" + currentPage + "]->[" + page + "] movePage[" + Math.abs(movePage) + "] moveDir[" + moveDir + "]");
			cameraMoveParam = new CameraMoveParam(null, page, Math.abs(movePage), moveDir);
			cameraMoveParam.isPage = movePage != 0;
			this.cameraMoveListener = listener;
		}
		else {
			if(distY == 0d || velocityY == 0d) return;
			double vy = velocityY / (1000d * 1000d);
			if(Build.VERBOSE) Log.d(Tag, "vy[" + vy + "]");
			double distRatY = Math.abs(distY) / screenH;
			if(Build.VERBOSE) Log.d(Tag, "distance rate["+ distRatY + "]");
			double velRatY = Math.abs(vy) / movePageVelocityV;
			if(Build.VERBOSE) Log.d(Tag, "velocity rate[" + velRatY + "]");
			int movePage = (int)(Math.max(velRatY * distRatY * 3, 1f));
			movePage = distRatY < 0.25d ? 1 : movePage;

			int moveRate = vy < 0d ? -1 : 1;

			int page = currentPage + movePage * moveRate;
			if(Build.VERBOSE) Log.d(Tag, "movePage[" + movePage + "] moveDire[" + moveRate + "] page[" + currentPage + "]->[" + page + "]");

			float fitMoveY = page * screenH;
			float velocityMoveY = fitMoveY - cameraInfo.y;
			if(Build.VERBOSE) Log.d(Tag, "moveY[" + velocityMoveY + "](fit) y[" + cameraInfo.y + "]->[" + fitMoveY + "]");

			long time = (long)((double)velocityMoveY * 4d/3d / vy);
			if(Build.VERBOSE) Log.d(Tag, "time[" + time + "]");

			double abs = -(vy / (double)(time / 2));
			if(Build.VERBOSE) Log.d(Tag, "ay[" + abs + "]");

			cameraMove = new CameraMove(cameraInfo.x, fitMoveY, 0d, vy, 0d, abs, time);
			cameraMove.moveType = CameraMove.MOVE_TYPE_DECELERATION_IN_RANGE;
			cameraMove.updateType = CameraMove.UPDATE_TYPE_WHENEVER;

			if(Build.VERBOSE) Log.d(Tag, "page[" + currentPage + "]->[" + page + "] movePage[" + Math.abs(movePage) + "] moveDir[" + moveRate + "]");
			cameraMoveParam = new CameraMoveParam(null, page, Math.abs(movePage), moveRate);
			cameraMoveParam.isPage = movePage != 0;
			cameraMoveListener = listener;
		}
	}

	/**
	 * Starts a constant-speed straight move to (x, y), ignored while another move runs. The
	 * velocity is split along the direction and the duration is distance over speed; example, 480
	 * px at 0.00192 px/µs takes 250000 µs. The move keeps the default unclamped type and reports
	 * param once at its end.
	 */
	private void moveCameraPos(float x, float y, double velocity, CameraMoveParam param, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "moveCameraPos(" + x + ", " + y + ", " + param + ", " + listener + ")");

		if(cameraMove != null) return;
		double dx = x - cameraInfo.x;
		double dy = y - cameraInfo.y;

		double hypotenuse = Math.sqrt(dx * dx + dy * dy);
		if(Build.VERBOSE) Log.d(Tag, "dx[" + dx + "] dy[" + dy + "] hypotenuse[" + hypotenuse + "]");

		double rad = Math.atan2(dy, dx);
		if(Build.VERBOSE) Log.d(Tag, "rad[" + rad + "]");


		cameraMove = new CameraMove(x, y,
				dx/hypotenuse * velocity, dy/hypotenuse * velocity,
				0d, 0d,
				(long)(hypotenuse / velocity));

		cameraMoveParam = param;
		cameraMoveListener = listener;
	}

	/**
	 * Drops the move without calling its listener.
	 */
	public void cancelCameraMove(){
		if(cameraMove == null) return;

		cameraMoveListener = null;
		cameraMoveParam = null;
		cameraMove = null;
	}

	/**
	 * Animates to zoom over 200 ms unless a zoom animation is running; example, 0 to 1 gives add =
	 * 1/200000 per µs.
	 */
	public void scaleCameraZoom(float zoom){
		if(Build.VERBOSE) Log.d(Tag, "scaleCameraZoom(" + zoom + ")");

		if(cameraScale != null) return;

		double d = zoom - cameraInfo.zoom;

		if(Build.VERBOSE) Log.d(Tag, "cameraInfo.zoom[" + cameraInfo.zoom + "] -> [" + zoom + "]");

		cameraScale = new CameraScale(zoom, d / (double)CameraScaleMicroSec, CameraScaleMicroSec);
	}

	public void cancelCameraScale(){
		if(cameraScale == null) return;

		cameraScale = null;
	}

	/**
	 * Converts a screen touch into pixel coordinates of the page's source image: the offset from
	 * screen centre divided by zoom gives the world position, then the offset from the image's
	 * top-left edge divided by scaleDraw gives image pixels. Example, zoom 1, camera and image at
	 * 0, halfW 240, scaleDraw 0.8: a touch at screen centre maps to x 300. Returns null for an
	 * unloaded page; points outside the image are returned as they are.
	 */
	public PointF getPointInImage(int page, float touchX, int touchY){
		if(Build.VERBOSE) Log.d(Tag, "getPointInImage(" + page + ", " + touchX + ", " + touchY + ")");

		ImageInfo imageInfo;

		synchronized(imageTable){
			if(imageTable.containsKey(page) == false){
				return null;
			}

			imageInfo = imageTable.get(page);
		}

		float rate = cameraInfo.zoomBase + cameraInfo.zoom;
		float ibtx = cameraInfo.x + (touchX - screenHalfW) / rate;
		float ibty = cameraInfo.y + ((float)touchY - screenHalfH) / rate;
		if(Build.VERBOSE) Log.d(Tag, "world pos(" + ibtx + ", " + ibty + ")");

		PointF point = new PointF(touchX, touchY);


		point.x = (ibtx - (imageInfo.x + imageInfo.dx) + imageInfo.halfW) / imageInfo.scaleDraw;
		point.y = (ibty - (imageInfo.y + imageInfo.dy) + imageInfo.halfH) / imageInfo.scaleDraw;

		if(Build.VERBOSE) Log.d(Tag, "ret pos(" + point.x + ", " + point.y + ")");

		return point;
	}

	/**
	 * Hit-tests the touch against the page's bookmark and book tag using their drawn rectangles in
	 * world coordinates; a hit hides that overlay until the next setCurrentPage and rebuilds the
	 * draw list. Returns true when either was hit.
	 */
	public boolean isBookmarkOrBookTag(int page, int touchX, int touchY){
		if(Build.VERBOSE) Log.d(Tag, "isBookmarkOrBookTag(" + page + ", " + touchX + ", " + touchY + ")");

		if(isBookmarkDraw == false && isBookTagDraw == false) return false;

		float rate = cameraInfo.zoomBase + cameraInfo.zoom;
		float ibtx = cameraInfo.x + (touchX - screenHalfW) / rate;
		float ibty = cameraInfo.y + (touchY - screenHalfH) / rate;

		if(Build.VERBOSE) Log.d(Tag, "world pos(" + ibtx + ", " + ibty + ")");

		boolean is = false;

		if(isBookmarkDraw == true){
			if(imageBookmark != null && imageBookmark.page == page){
				float bx = imageBookmark.x + imageBookmark.dx;
				float by = imageBookmark.y + imageBookmark.dy;
				if(Build.VERBOSE) Log.d(Tag, "bookmark pos(" + bx + ", " + by + ")");


				float left = bx - imageBookmark.halfW;
				float right = bx + imageBookmark.halfW;
				float top = by - imageBookmark.halfH;
				float bottom = by + imageBookmark.halfH;
				RectF f = new RectF(left, top, right, bottom);

				if(f.contains(ibtx, ibty) == true){
					isBookmarkDraw = false;
					is = true;
				}
			}
		}

		if(isBookTagDraw == true){
			if(imageBookTagTable.containsKey(page) == true){
				ImageInfo imageInfo = imageBookTagTable.get(page);
				float bx = imageInfo.x + imageInfo.dx;
				float by = imageInfo.y + imageInfo.dy;
				if(Build.VERBOSE) Log.d(Tag, "bookTag pos(" + bx + ", " + by + ")");

				float left = bx - imageInfo.halfW;
				float right = bx + imageInfo.halfW;
				float top = by - imageInfo.halfH;
				float bottom = by + imageInfo.halfH;
				RectF f = new RectF(left, top, right, bottom);

				if(f.contains(ibtx, ibty) == true){
					isBookTagDraw = false;
					is = true;
				}
			}
		}

		if(is == true){
			makeDrawList();
			return true;
		} else{
			return false;
		}
	}

	/**
	 * Starts a move to the previous page or spread and records the camera target in param for the
	 * listener. In Step2 and Step3 the target is the previous page's last cell; if that is not
	 * above the camera, the listener is told at once, with camY translated into the previous
	 * page's coordinates, instead of moving.
	 */
	public void prevPage(CameraMoveParam param, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "prevPage(" + param + ", " + listener + ")");

		switch(layout){
		case LayoutNormal:
			if(normalOrientation == NormalH){
				param.isPage = true;
				param.camX = prevCenter.x;
				param.camY = cameraInfo.y;
				moveCameraPos(prevCenter.x, cameraInfo.y, movePageVelocityH, param, listener);
			} else{
				param.isPage = true;
				param.camX = cameraInfo.x;
				param.camY = prevCenter.y;
				moveCameraPos(cameraInfo.x, prevCenter.y, movePageVelocityV, param, listener);
			}
			break;

		case LayoutSpread:
			param.isPage = true;
			param.camX = prevCenter.x;
			param.camY = cameraInfo.y;
			moveCameraPos(prevCenter.x, cameraInfo.y, movePageVelocityH, param, listener);
			break;

		case LayoutStep2:
		case LayoutStep3:
			param.isPage = true;
			param.camX = cameraInfo.x;
			param.camY = stepPrevCell.y;

			PointF[] step = layout == LayoutStep2 ? step2Center : step3Center;
			float def = param.camY + step[0].y;

			// The previous page lies at negative y, so a target above the camera means there is
			// room to move.
			if(def < cameraInfo.y){
				moveCameraPos(param.camX, def, moveStepVelocity, param, listener);
			} else{
				if(listener != null){
					param.isPage = true;
					param.camX = cameraInfo.x;
					param.camY = cameraInfo.y - step[0].y;
					listener.end(param);
				}
			}


			break;

		case LayoutStep4:
			param.isPage = true;

			// Step4N moves sideways; with right binding the previous page lies at positive x, so
			// the comparison is reversed.
			if(step4 == Step4N){
				param.camX = stepPrevCell.x;
				param.camY = cameraInfo.y;

				def = param.camX + step4Center[0].x;
				if((binding == BindingLeft && def < cameraInfo.x) || (binding == BindingRight && def > cameraInfo.x)){
					moveCameraPos(def, param.camY, moveStepVelocity, param, listener);
				} else{
					if(listener != null){
						param.isPage = true;
						param.camX = cameraInfo.x - step4Center[0].x;
						param.camY = cameraInfo.y;
						listener.end(param);
					}
				}



			} else{
				param.camX = cameraInfo.x;
				param.camY = stepPrevCell.y;

				def = param.camY + step4Center[0].y;
				if(def < cameraInfo.y){
					moveCameraPos(param.camX, def, moveStepVelocity, param, listener);
				} else{
					if(listener != null){
						param.isPage = true;
						param.camX = cameraInfo.x;
						param.camY = cameraInfo.y - step4Center[0].y;
						listener.end(param);
					}
				}



			}
			break;
		}
	}

	/**
	 * Mirror of prevPage towards the next slot; the step layouts aim at the next page's first
	 * cell.
	 */
	public void nextPage(CameraMoveParam param, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "nextPage(" + param + ", " + listener + ")");

		switch(layout){
		case LayoutNormal:
			if(normalOrientation == NormalH){
				param.isPage = true;
				param.camX = nextCenter.x;
				param.camY = cameraInfo.y;
				moveCameraPos(nextCenter.x, cameraInfo.y, movePageVelocityH, param, listener);
			} else{
				param.isPage = true;
				param.camX = cameraInfo.x;
				param.camY = nextCenter.y;
				moveCameraPos(cameraInfo.x, nextCenter.y, movePageVelocityV, param, listener);
			}
			break;

		case LayoutSpread:
			param.isPage = true;
			param.camX = nextCenter.x;
			param.camY = cameraInfo.y;
			moveCameraPos(nextCenter.x, cameraInfo.y, movePageVelocityH, param, listener);
			break;

		case LayoutStep2:
		case LayoutStep3:
			param.isPage = true;
			param.camX = cameraInfo.x;
			param.camY = stepNextCell.y;

			PointF[] step = layout == LayoutStep2 ? step2Center : step3Center;
			float def = param.camY + step[step.length-1].y;

			if(def > cameraInfo.y){
				moveCameraPos(param.camX, def, moveStepVelocity, param, listener);
			} else{
				if(listener != null){
					param.isPage = true;
					param.camX = cameraInfo.x;
					param.camY = cameraInfo.y - step[step.length-1].y;
					listener.end(param);
				}
			}


			break;

		case LayoutStep4:
			param.isPage = true;

			if(step4 == Step4N){
				param.camX = stepNextCell.x;
				param.camY = cameraInfo.y;

				def = param.camX + step4Center[2].x;
				if((binding == BindingLeft && def > cameraInfo.x) || (binding == BindingRight && def < cameraInfo.x)){
					moveCameraPos(def, param.camY, moveStepVelocity, param, listener);
				} else{
					if(listener != null){
						param.isPage = true;
						param.camX = cameraInfo.x - step4Center[2].x;
						param.camY = cameraInfo.y;
						listener.end(param);
					}
				}



			} else{
				param.camX = cameraInfo.x;
				param.camY = stepNextCell.y;

				def = param.camY + step4Center[2].y;
				if(def > cameraInfo.y){
					moveCameraPos(param.camX, def, moveStepVelocity, param, listener);
				} else{
					if(listener != null){
						param.isPage = true;
						param.camX = cameraInfo.x;
						param.camY = cameraInfo.y - step4Center[2].y;
						listener.end(param);
					}
				}
			}


			break;
		}
	}

	/**
	 * Normal and Spread step by whole pages; the step layouts move one cell backwards in reading
	 * order.
	 */
	public void prevStep(CameraMoveParam param, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "prevStep(" + param + ", " + listener + ")");

		if(layout <= LayoutSpread){
			prevPage(param, listener);
		} else{
			moveStep(-1, param, listener);
		}
	}

	public void nextStep(CameraMoveParam param, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "nextStep(" + param + ", " + listener + ")");

		if(layout <= LayoutSpread){
			nextPage(param, listener);
		} else{
			moveStep(1, param, listener);
		}
	}

	/**
	 * Returns the reading-order index of the cell nearest the camera, or -1 for Normal and Spread.
	 * Step2 splits at y 0, Step3 at the midpoints between cells, Step4 by quadrant followed by
	 * step4Order.
	 */
	private int getStepIndex(float cx, float cy){
		if(Build.VERBOSE) Log.d(Tag, "getStepIndex(" + cx + ", " + cy + ")");

		int index = -1;
		switch(layout){
		case LayoutStep2:
			index = cy < 0f ? 0: 1;
			break;

		case LayoutStep3:
			if(cy < (step3Cell[0].y + step3Cell[1].y) * 0.5f){
				index = 0;
			} else if(cy < (step3Cell[1].y + step3Cell[2].y) * 0.5f){
				index = 1;
			} else {
				index = 2;
			}
			break;

		case LayoutStep4:
			int cindex = -1;

			if(cy < 0f){
				cindex = cx < 0f ? 0 : 1;
			} else{
				cindex = cx < 0f ? 2 : 3;
			}

			if(Build.VERBOSE) Log.d(Tag, "step4 camera index[" + cindex + "] order{" + step4Order[0] + ", " + step4Order[1] + ", " + step4Order[2] + ", " + step4Order[3] + "}");
			index = step4Order[cindex];
			break;
		}

		if(Build.VERBOSE) Log.d(Tag, "index[" + index + "]");

		return index;
	}

	/**
	 * Moves one cell in reading order from the cell nearest the camera. Stepping before the first
	 * cell crosses to the previous page's last cell when one exists, and past the last cell to the
	 * next page's first; otherwise the index is clamped and the camera recentres on the end cell.
	 * param.isPage or param.isStep tells the listener which case happened.
	 */
	private void moveStep(int move, CameraMoveParam param, CameraMoveListener listener){
		if(Build.VERBOSE) Log.d(Tag, "moveStep(" + move + ", " + param + ", " + listener + ")");

		boolean pre = false;
		boolean next = false;

		int index = -1;

		PointF[] step = null;
		PointF[] cell = null;
		switch(layout){
		case LayoutStep2:
			pre = !isTopEnd;
			next = !isBottomEnd;

			index = getStepIndex(cameraInfo.x, cameraInfo.y);


			step = step2Center;

			cell = step2Cell;
			break;

		case LayoutStep3:
			pre = !isTopEnd;
			next = !isBottomEnd;

			index = getStepIndex(cameraInfo.x, cameraInfo.y);


			step = step3Center;

			cell = step3Cell;
			break;

		case LayoutStep4:
			if(step4 == Step4N){
				// Both branches reduce to not being on the first loaded page, because isLeftEnd
				// marks the head page for left binding and isRightEnd marks it for right binding;
				// next likewise means not being on the last.
				pre = binding == BindingLeft ? !isLeftEnd : !isRightEnd;
				next = binding == BindingLeft ? !isRightEnd : !isLeftEnd;
			} else{
				pre = !isTopEnd;
				next = !isBottomEnd;
			}

			index = getStepIndex(cameraInfo.x, cameraInfo.y);

			step = step4Center;

			cell = step4Cell;
			break;
		}

		if(index < 0 || index >= cell.length || cell == null){
			if(Build.VERBOSE) Log.d(Tag, "not step ...");
			return;
		}

		int nid = index + move;
		if(Build.VERBOSE) Log.d(Tag, "step [" + index + "/" + cell.length + "] to [" + nid + "/" + cell.length + "]");
		if(Build.VERBOSE) Log.d(Tag, "prev[" + pre + "] next[" + next + "]");

		if(nid < 0){
			if(pre == true){
				if(Build.VERBOSE) Log.d(Tag, "nid[0] cell.pos(" + cell[0].x + ", " + cell[0].y + ") camera.pos(" + cameraInfo.x + ", " + cameraInfo.y + ")");
				param.isPage = true;
				// camX and camY hold the cell offset in the new page's own coordinates, while the
				// camera goes to that offset plus the previous page's centre.
				param.camX = stepPrevCell.x;
				param.camY = stepPrevCell.y;
				moveCameraPos(
						param.camX + step[0].x,
						param.camY + step[0].y,
						moveStepVelocity,
						param, listener);
				return;
			} else{
				nid = 0;
			}
		} else if(nid >= cell.length){
			nid = cell.length-1;
			if(next == true){
				if(Build.VERBOSE) Log.d(Tag, "nid[" + nid + "] cell.pos(" + cell[nid].x + ", " + cell[nid].y + ") camera.pos(" + cameraInfo.x + ", " + cameraInfo.y + ")");
				param.isPage = true;
				param.camX = stepNextCell.x;
				param.camY = stepNextCell.y;
				moveCameraPos(
						param.camX + step[step.length-1].x,
						param.camY + step[step.length-1].y,
						moveStepVelocity,
						param, listener);
				return;
			}
		}

		if(Build.VERBOSE) Log.d(Tag, "nid[" + nid + "]");

		param.isStep = true;
		param.camX = cell[nid].x;
		param.camY = cell[nid].y;
		moveCameraPos(param.camX, param.camY, moveStepVelocity, param, listener);
	}

	/**
	 * Animates the camera back into the current page's range after a drag left it, at step speed
	 * and without a listener; does nothing when already inside.
	 */
	public void fitCurrent(){
		if(Build.VERBOSE) Log.d(Tag, "fitCurrent()");

		float x = cameraInfo.x;
		float y = cameraInfo.y;

		if(cameraInfo.x < cameraInfo.currentRange.left){
			x = cameraInfo.currentRange.left;
		} else if(cameraInfo.x > cameraInfo.currentRange.right){
			x = cameraInfo.currentRange.right;
		}

		if(cameraInfo.y < cameraInfo.currentRange.top) {
			y = cameraInfo.currentRange.top;
		} else if(cameraInfo.y > cameraInfo.currentRange.bottom){
			y = cameraInfo.currentRange.bottom;
		}
		if(Build.VERBOSE) Log.d(Tag, "pos(" + cameraInfo.x + ", " + cameraInfo.y +") -> (" + x + ", " + y + ")");

		if(x == cameraInfo.x && y == cameraInfo.y) return;

		moveCameraPos(x, y, moveStepVelocity, null, null);
	}

	/**
	 * The Over tests compare with currentRange, the allowed camera centres; the Out tests compare
	 * with currentFrame, the page bounds.
	 */
	public boolean isLeftOver(){
		return cameraInfo.x < cameraInfo.currentRange.left;
	}

	public boolean isRightOver(){
		return cameraInfo.x > cameraInfo.currentRange.right;
	}

	public boolean isTopOver(){
		return cameraInfo.y < cameraInfo.currentRange.top;
	}

	public boolean isBottomOver(){
		return cameraInfo.y > cameraInfo.currentRange.bottom;
	}

	public boolean isLeftOut(){
		return cameraInfo.x < cameraInfo.currentFrame.left;
	}

	public boolean isRightOut(){
		return cameraInfo.x > cameraInfo.currentFrame.right;
	}

	public boolean isTopOut(){
		return cameraInfo.y < cameraInfo.currentFrame.top;
	}

	public boolean isBottomOut(){
		return cameraInfo.y > cameraInfo.currentFrame.bottom;
	}

	public boolean isLeftLimit(){
		return isLeftLimit(cameraInfo.x);
	}

	/**
	 * Exact float equality works because range clamping assigns the edge value itself; only
	 * layouts that scroll horizontally can report this limit.
	 */
	public boolean isLeftLimit(float cx){
		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = cx == cameraInfo.range.left;
			break;

		case LayoutStep2:
		case LayoutStep3:
			is = false;
			break;

		case LayoutStep4:
			if(step4 == Step4N){
				is = cx == cameraInfo.range.left;
			} else{
				is = false;
			}
			break;
		}

		return is;
	}

	public boolean isRightLimit(){
		return isRightLimit(cameraInfo.x);
	}

	public boolean isRightLimit(float cx){
		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = cx == cameraInfo.range.right;
			break;

		case LayoutStep2:
		case LayoutStep3:
			is = false;
			break;

		case LayoutStep4:
			if(step4 == Step4N){
				is = cx == cameraInfo.range.right;
			} else{
				is = false;
			}
			break;
		}

		return is;
	}

	public boolean isTopLimit(){
		return isTopLimit(cameraInfo.y);
	}

	public boolean isTopLimit(float cy){
		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = false;
			break;

		case LayoutStep2:
		case LayoutStep3:
			is = cy == cameraInfo.range.top;
			break;

		case LayoutStep4:
			if(step4 == Step4N){
				is = false;
			} else{
				is = cy == cameraInfo.range.top;
			}
			break;
		}

		return is;
	}

	public boolean isBottomLimit(){
		return isBottomLimit(cameraInfo.y);
	}

	/**
	 * In the Normal layout only the vertical orientation has a bottom limit.
	 */
	public boolean isBottomLimit(float cy){
		boolean is = false;

		switch(layout){
		case LayoutNormal:
			is = normalOrientation == NormalH ? false : cy == cameraInfo.range.bottom;
			break;

		case LayoutSpread:
			is = false;
			break;

		case LayoutStep2:
		case LayoutStep3:
			is = cy == cameraInfo.range.bottom;
			break;

		case LayoutStep4:
			if(step4 == Step4N){
				is = false;
			} else{
				is = cy == cameraInfo.range.bottom;
			}
			break;
		}

		return is;
	}

	public boolean isLeftEnd(){
		return isLeftEnd;
	}

	public boolean isRightEnd(){
		return isRightEnd;
	}

	public boolean isTopEnd(){
		return isTopEnd;
	}

	public boolean isBottomEnd(){
		return isBottomEnd;
	}

	/**
	 * Uses the camera's position; Normal and Spread count as both first and last step.
	 */
	public boolean isFirstStep(){
		int index = getStepIndex(cameraInfo.x, cameraInfo.y);
		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = true;
			break;

		case LayoutStep2:
			is = index == 0;
			break;

		case LayoutStep3:
			is = index == 0;
			break;

		case LayoutStep4:
			is = index == 0;
			break;

		default:
			is = true;
			break;
		}

		return is;
	}

	/**
	 * Unlike the form without arguments, it also requires the position to equal the first cell
	 * exactly, so it holds only once the camera has settled there.
	 */
	public boolean isFirstStep(float cx, float cy){
		int index = getStepIndex(cx, cy);
		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = true;
			break;

		case LayoutStep2:
			if(Build.VERBOSE) Log.d(Tag, "step2Cell.pos("+step2Cell[0].x+", "+step2Cell[0].y+") pos("+cx+", "+cy+")");
			is = index == 0 && step2Cell[index].equals(cx, cy);
			break;

		case LayoutStep3:
			if(Build.VERBOSE) Log.d(Tag, "step3Cell.pos("+step3Cell[0].x+", "+step3Cell[0].y+") pos("+cx+", "+cy+")");
			is = index == 0 && step3Cell[index].equals(cx, cy);
			break;

		case LayoutStep4:
			if(Build.VERBOSE) Log.d(Tag, "step4Cell.pos("+step4Cell[0].x+", "+step4Cell[0].y+") pos("+cx+", "+cy+")");
			is = index == 0 && step4Cell[index].equals(cx, cy);
			break;

		default:
			is = true;
			break;
		}

		return is;
	}

	public boolean isLastStep(){
		int index = getStepIndex(cameraInfo.x, cameraInfo.y);

		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = true;
			break;

		case LayoutStep2:
			is = index == (step2Cell.length-1);
			break;

		case LayoutStep3:
			is = index == (step3Cell.length-1);
			break;

		case LayoutStep4:
			is = index == (step4Cell.length-1);
			break;

		default:
			is = true;
			break;
		}

		return is;
	}

	public boolean isLastStep(float cx, float cy){
		int index = getStepIndex(cx, cy);

		boolean is = false;

		switch(layout){
		case LayoutNormal:
		case LayoutSpread:
			is = true;
			break;

		case LayoutStep2:
			if(Build.VERBOSE) Log.d(Tag, "step2Cell.pos("+step2Cell[1].x+", "+step2Cell[1].y+") pos("+cx+", "+cy+")");
			is = ((index == step2Cell.length-1) && step2Cell[index].equals(cx, cy));
			break;

		case LayoutStep3:
			if(Build.VERBOSE) Log.d(Tag, "step3Cell.pos("+step3Cell[2].x+", "+step3Cell[2].y+") pos("+cx+", "+cy+")");
			is = ((index == step3Cell.length-1) && step3Cell[index].equals(cx, cy));
			break;

		case LayoutStep4:
			if(Build.VERBOSE) Log.d(Tag, "step4Cell.pos("+step4Cell[3].x+", "+step4Cell[3].y+") pos("+cx+", "+cy+")");
			is = ((index == step4Cell.length-1) && step4Cell[index].equals(cx, cy));
			break;

		default:
			is = true;
			break;
		}

		return is;
	}

	/**
	 * One drawable quad, for a page image or an overlay: source size in pixels, scale to world
	 * units, bitmap, GL texture name and upload flag, vertex and UV buffers, and a position split
	 * into slot (x, y) plus offset (dx, dy).
	 */
	private class ImageInfo {
		public int page;

		public int draw;

		public int width;

		public int height;

		public int texId;

		public boolean isRegister;

		public Bitmap bmp;

		public FloatBuffer vertex;

		public FloatBuffer uv;

		public float halfW;

		public float halfH;

		public float x;

		public float y;

		/**
		 * Horizontal offset for each PageImageDraw anchor, filled by makeVertex.
		 */
		public float[] drawX;

		public float dx;

		public float dy;

		/**
		 * Box used to size the autographed image; other constructors set it to the image size.
		 */
		public int scaleW;

		public int scaleH;

		/**
		 * Requested scale; 0 or less means fit to the screen, which makeVertex resolves into
		 * scaleDraw.
		 */
		public float scaleDesign;

		public float scaleDraw;

		public float alpha;

		public ImageInfo(int page, int width, int height){
			init(page, width, height, width, height, PageImageDrawCenter, 0f);
		}

		public ImageInfo(int page, int width, int height, int scaleWidth, int scaleHeight, float s){
			init(page, width, height, scaleWidth, scaleHeight, PageImageDrawCenter, s);
		}

		public ImageInfo(int page, int width, int height, int draw){
			init(page, width, height, width, height, draw, 0f);
		}

		public ImageInfo(int page, int width, int height, float scale){
			init(page, width, height, width, height, PageImageDrawCenter, scale);
		}

		public ImageInfo(int page, int width, int height, int draw, float scale){
			init(page, width, height, width, height, draw, scale);
		}

		/**
		 * All constructors land here; the vertex buffer is built at once so the image has a size
		 * and slot before any bitmap arrives.
		 */
		private void init(int page, int width, int height, int scaleWidth, int scaleHeight, int draw, float scale){
			if(Build.VERBOSE) Log.d(Tag, "init("+page+", "+width+", "+height+", "+scaleWidth+", "+scaleHeight+", "+draw+", "+scale+")");

			this.page = page;
			this.width = width;
			this.height = height;
			this.scaleW = scaleWidth;
			this.scaleH = scaleHeight;
			this.draw = draw;

			this.drawX = new float[PageImageDrawMax];
			for(int n = 0; n < this.drawX.length; n++){
				drawX[n] = 0f;
			}

			this.isRegister = false;
			this.texId = 0;
			this.bmp = null;
			this.halfW = 0f;
			this.halfH = 0f;
			this.x = 0f;
			this.y = 0f;
			this.dx = 0f;
			this.dy = 0f;

			scaleDesign = scale;
			alpha = 1f;

			makeVertex();
		}

		/**
		 * Accepts a bitmap only when none is attached; the upload flag and texture name are reset
		 * so onDrawFrame uploads it, and isAnim starts a fade from transparent.
		 */
		public void setImage(Bitmap bmp, boolean isAnim){
			if(Build.VERBOSE) Log.d(Tag, "setImage("+bmp+", "+isAnim+")");

			if(this.bmp != null || bmp == null){
				if(Build.VERBOSE) Log.d(Tag, "page["+page+"] already setting !!! bmp["+this.bmp+"] new["+bmp+"]");
				return;
			}

			this.isRegister = false;
			this.texId = 0;
			alpha = isAnim ? 0f : 1f;

			this.bmp = bmp;
			makeUV();
		}

		/**
		 * Replaces the bitmap whatever is attached; texId is overwritten, so the old texture name
		 * is queued beforehand, as editBookTagImage does through makeTextureHolder.
		 */
		public void resetImage(Bitmap bmp, boolean isAnim){
			if(Build.VERBOSE) Log.d(Tag, "setImage("+bmp+", "+isAnim+")");

			this.isRegister = false;
			this.texId = 0;
			this.alpha = isAnim ? 0f : 1f;

			this.bmp = bmp;
			makeUV();
		}

		/**
		 * Drops only the bitmap; isRegister and texId are left as they are, and drawing skips the
		 * image until setImage resets them.
		 */
		public void removeImage(){
			if(Build.VERBOSE) Log.d(Tag, "removeImage()");


			bmp = null;

			if(Build.VERBOSE) Log.d(Tag, "page["+page+"] bmp["+bmp+"]");
		}

		public void setScale(float scale){
			this.scaleDesign = scale;
			makeVertex();
		}

		/**
		 * Resolves scaleDraw and builds a quad centred on the origin. Example, 480x640 portrait
		 * and a 600x800 page: rx = ry = 0.8, giving a 480x640 quad; in 800x480 landscape rx =
		 * 400/600 = 0.67 and ry = 0.6, so 0.6 and a 360x480 quad.
		 */
		private void makeVertex(){
			if(Build.VERBOSE) Log.d(Tag, "makeVertex()");

			scaleDraw = scaleDesign;
			if(scaleDraw <= 0f){
				// no fixed scale: fit the page into the screen (half width when landscape)
				float rx = (isPortrait ? screenW : screenHalfW) / (float)width;
				float ry = screenH / (float)height;
				if(Build.VERBOSE) Log.d(Tag, "rx["+rx+"] ry["+ry+"]");

				scaleDraw = rx < ry ? rx : ry;
			}

			halfW = (float)width * scaleDraw * 0.5f;
			halfH = (float)height * scaleDraw * 0.5f;
			if(Build.VERBOSE) Log.d(Tag, "scaleDraw["+scaleDraw+"] half w["+halfW+"] h["+halfH+"]");


			float[] vertexes =
			{
					-halfW, -halfH, 0f,
					-halfW,  halfH, 0f,
					 halfW, -halfH, 0f,
					 halfW,  halfH, 0f,
			};

			this.vertex = BookImageRenderer.this.makeFloatBuffer(vertexes);

			drawX[PageImageDrawLeft] = -halfW;
			drawX[PageImageDrawRight] = halfW;
		}

		/**
		 * Texture coordinates cover only the image part of a larger, padded bitmap; example, width
		 * 600 on a 1024 wide bitmap gives u up to 0.586. v 0 is the bitmap's top row and is paired
		 * with the -halfH vertices, which the flipped projection shows at the top.
		 */
		private void makeUV(){


			float w = (float)width / (float)bmp.getWidth();
			float h = (float)height / (float)bmp.getHeight();


			float[] coords =
			{
				0f,	0f,
				0f,	h,
				w,  0f,
				w,  h,
			};

			this.uv = BookImageRenderer.this.makeFloatBuffer(coords);
		}
	}

	/**
	 * Zoom animation: target zoom, change per microsecond and remaining time in microseconds.
	 */
	private class CameraScale{
		public float zoom;

		public double add;

		public long time;

		public CameraScale(float zoom, double add, long time){
			if(Build.VERBOSE) Log.d(Tag, "CameraScale("+zoom+", "+add+", "+time+")");

			this.zoom = zoom;
			this.add = add;
			this.time = time;
		}
	}

	/**
	 * Camera animation: target x and y, velocity in px/µs, acceleration in px/µs² and times in µs.
	 * The constructor defaults to an unclamped constant move reported at its end;
	 * setCameraVelocity sets both types differently.
	 */
	private class CameraMove{
	    public static final int MOVE_TYPE_CONSTANT_NO_RANGE = 0;

		public static final int MOVE_TYPE_CONSTANT_IN_RANGE = 1;

		public static final int MOVE_TYPE_DECELERATION_IN_RANGE = 2;

		public int moveType;

		public static final int UPDATE_TYPE_END = 0;

		public static final int UPDATE_TYPE_WHENEVER = 1;

		public int updateType;

		public float x;

		public float y;

	    public double vx;

	    public double vy;

	    public double ax;

	    public double ay;

	    public long timeTotal;

	    public long timeHalf;

	    public long timeRest;

		public CameraMove(float x, float y, double vx, double vy, double ax, double ay, long time){
			if(Build.VERBOSE) Log.d(Tag, "CameraMove("+x+", "+y+", "+vx+", "+vy+", "+ax+", "+ay+", "+time+")");

			moveType = MOVE_TYPE_CONSTANT_NO_RANGE;
			updateType = UPDATE_TYPE_END;

			this.x = x;
			this.y = y;

			this.vx = vx;
			this.vy = vy;

			this.ax = ax;
			this.ay = ay;

			this.timeTotal = time;
			this.timeHalf = timeTotal / 2;
			this.timeRest = time;
		}
	}

	/**
	 * Camera centre and zoom plus world rectangles: ortho is the visible area, frame and
	 * currentFrame the scrollable area for all reachable pages and for the current page, range and
	 * currentRange the camera centres allowed within them, computed by setCameraZoom.
	 */
	private class CameraInfo{
		public float x;

		public float y;

		public float zoomBase;

		public float zoom;

		public RectF ortho;

		public RectF frame;

		public RectF range;

		public RectF currentFrame;

		public RectF currentRange;

		public CameraInfo(){
			x = 0f;
			y = 0f;
			zoomBase = 1.0f;
			zoom = 0.0f;

			ortho = new RectF(-240f, -320f, 240f, 320f);
			frame = new RectF(-240f, 0f, 240f, 0f);
			range = new RectF(-240f, 0f, 240f, 0f);
			currentFrame = new RectF(-240f, -320f, 240f, 320f);
			currentRange = new RectF(-240f, 0f, 240f, 0f);
		}

		public CameraInfo(CameraInfo info) {
			x = info.x;
			y = info.y;
			zoomBase = info.zoomBase;
			zoom = info.zoom;

			ortho = new RectF(info.ortho);
			frame = new RectF(info.frame);
			range = new RectF(info.range);
			currentFrame = new RectF(info.currentFrame);
			currentRange = new RectF(info.currentRange);

		}

		/**
		 * The position setters end here so ortho follows x, y and zoom; example, rate 2 on a
		 * 480x640 screen gives a 240x320 visible area.
		 */
		private void setPosAndOrtho(double cx, double cy){
			if(Build.VERBOSE) Log.d(Tag, "setPosAndOrtho("+cx+", "+cy+")");

			x = (float)cx;
			y = (float)cy;

			float rate = zoomBase + zoom;
			if(Build.VERBOSE) Log.d(Tag, "zoomRate["+zoomBase+" + "+zoom+"] -> ["+rate+"]");

			float halfSizeX = screenHalfW / rate;
			float halfSizeY = screenHalfH / rate;

			ortho.left = x - halfSizeX;
			ortho.right = x + halfSizeX;
			ortho.top = y - halfSizeY;
			ortho.bottom = y + halfSizeY;

			if(Build.VERBOSE) Log.d(Tag, "camera.ortho bound[" + ortho + "]");
		}

		public void setPosNoRange(double cx, double cy){
			if(Build.VERBOSE) Log.d(Tag, "setPosNoRange("+cx+", "+cy+")");

			setPosAndOrtho(cx, cy);
		}

		/**
		 * Clamps each axis to range, which setCameraZoom computes from the current frame.
		 */
		public void setPosInRange(double cx, double cy){
			if(Build.VERBOSE) Log.d(Tag, "setPosInRange("+cx+", "+cy+")");

			if(cx < range.left){
				cx = range.left;
			} else if(cx > range.right){
				cx = range.right;
			}

			if(cy < range.top){
				cy = range.top;
			}else if(cy > range.bottom){
				cy = range.bottom;
			}

			setPosAndOrtho(cx, cy);
		}


		public void setPosInCurrentRange(double cx, double cy){
			if(Build.VERBOSE) Log.d(Tag, "setPosInCurrentRange("+cx+", "+cy+")");

			if (cx < currentRange.left) {
				cx = currentRange.left;
			} else if(cx > currentRange.right){
				cx = currentRange.right;
			}

			if(cy < currentRange.top){
				cy = currentRange.top;
			} else if(cy > currentRange.bottom){
				cy = currentRange.bottom;
			}

			setPosAndOrtho(cx, cy);
		}

		/**
		 * The add methods take cx and cy as deltas from the current position.
		 */
		public void addPosNoRange(double cx, double cy){
			if(Build.VERBOSE) Log.d(Tag, "addPosNoRange("+x+", "+y+")");

			setPosNoRange((double)x + cx, (double)y + cy);
		}

		public void addPosInRange(double cx, double cy){
			if(Build.VERBOSE) Log.d(Tag, "addPosInRange("+x+", "+y+")");

			setPosInRange((double)x + cx, (double)y + cy);
		}
	}

	/**
	 * Data passed to CameraMoveListener.end: the target page and distance for flings, and for page
	 * and step moves the flags and the camera target in the coordinates of the page being entered.
	 */
	public static class CameraMoveParam {
		public BookImage currentImage;

		public int currentPage;

		public int movePage;

		public int moveDir;

		public boolean isPage;

		public boolean isStep;

		public float camX;

		public float camY;

		public CameraMoveParam(BookImage image, int currentPage, int movePage, int moveDir) {

			this.currentImage = image;
			this.currentPage = currentPage;
			this.movePage = movePage;
			this.moveDir = moveDir;
			this.isPage = false;
			this.isStep = false;
			this.camX = 0f;
			this.camY = 0f;
		}
	}

	/**
	 * Called from onDrawFrame when a move ends or a fling crosses pages, or directly from prevPage
	 * and nextPage when no move is needed.
	 */
	public interface CameraMoveListener{

		public void end(CameraMoveParam param);
	}
}
