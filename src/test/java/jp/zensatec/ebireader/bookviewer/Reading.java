package jp.zensatec.ebireader.bookviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.app.DialogFragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.prefs.ViewEULA;
import jp.zensatec.ebireader.viewer.ReaderOverlay;
import org.robolectric.util.ReflectionHelpers;

import stubs.BookMaker;

/**
 * Shared setup of the viewer tests: the app from its start to the bookshelf, books made with
 * BookMaker for this device and registered as a download registers them, and a book opened the
 * way the bookshelf opens it.
 */
public class Reading {

	/** Colours of the pages: page i is COLORS[i % 4]. */
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	final AppRunner runner;
	final BookshelfActivity shelf;
	final String envID;

	Reading() {
		AppRunner.server();
		runner = new AppRunner();
		runner.launch();
		ViewEULA eula = runner.runUntil(ViewEULA.class, 60000);
		if (eula != null) runner.clickWhenShown(eula, R.id.button_ok, 10000);
		shelf = runner.runUntil(BookshelfActivity.class, 60000);
		// the user closes the first-run guidance over the shelf
		runner.run(300);
		if (runner.current() instanceof jp.zensatec.ebireader.bookshelf.GuidanceActivity) runner.back(runner.current());
		envID = Utils.getEnvID(runner.app);
	}

	/** PNG pages, 300x400, page i in COLORS[i % 4] with its number written on it. */
	List<File> pages(int n) throws Exception {
		List<File> list = new ArrayList<File>();
		File dir = new File(runner.app.getCacheDir(), "pages");
		dir.mkdirs();
		Paint p = new Paint();
		p.setTextSize(80);
		for (int i = 0; i < n; i++) {
			Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawColor(COLORS[i % COLORS.length]);
			c.drawText(Integer.toString(i + 1), 110, 220, p);
			File f = new File(dir, "p" + i + ".png");
			try (FileOutputStream os = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			list.add(f);
		}
		return list;
	}

	/** Makes an image book of n pages in the book directory for envID and registers it; returns its book ID. */
	String book(String file, String envID, int n, String... meta) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		String id = "JPN-BK-" + file.replaceAll("\\W", "") + "-1";
		m.put("bookId", id);
		m.put("name", "Book " + file);
		for (int i = 0; i + 1 < meta.length; i += 2) m.put(meta[i], meta[i + 1]);
		File dir = new File(Build.BOOK_DIR);
		dir.mkdirs();
		BookMaker.make(new File(dir, file), envID, pages(n), m);
		return register(file, m.get("bookId"));
	}

	/** The book's row in the database as the viewer left it: column -> value. */
	String column(String bookId, String column) {
		try (Cursor c = runner.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { column },
				"bookId=?", new String[] { bookId }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The popover the overlay shows (ReaderPop*), or null. */
	static View popover(BookViewActivity v) {
		DialogFragment f = (DialogFragment) v.getFragmentManager().findFragmentByTag(ReaderOverlay.MENU_DIALOG);
		return f == null || f.getDialog() == null ? null : f.getDialog().getWindow().getDecorView();
	}

	/** Volume-down presses: the next page each. */
	void forward(BookViewActivity v, int n) {
		for (int i = 0; i < n; i++) {
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			waitPage(v);
		}
	}

	String register(String file, String bookId) {
		Uri uri = Utils.registerBook(runner.app, Build.BOOK_DIR, envID, file, 0, null, null, null, true);
		if (uri == null) throw new IllegalStateException("not registered: " + file);
		return bookId;
	}

	/** Opens the book as the bookshelf does and waits until the current page's image is made. */
	BookViewActivity open(String bookId, boolean anew) {
		shelf.startReading(bookId, anew);
		BookViewActivity v = runner.runUntil(BookViewActivity.class, 30000);
		waitPage(v);
		return v;
	}

	/**
	 * Runs the looper and the view's GL callbacks (a GL that draws nothing: the host has no GL)
	 * until the shown page has its bitmap and no camera move is left (or 10 s pass).
	 */
	void waitPage(BookViewActivity v) {
		waitPage(runner, v);
	}

	/** waitPage for a viewer that another test's runner reached. */
	public static void waitPage(AppRunner runner, BookViewActivity v) {
		BookImageView bv = view(v);
		if (!bv.isSurfaceReady) {
			bv.onSurfaceCreated(GL, null);
			bv.onSurfaceChanged(GL, 720, 1280);
		}
		long end = System.currentTimeMillis() + 10000;
		do {
			bv.onDrawFrame(GL);
			later(runner, 20);
		} while (System.currentTimeMillis() < end && (image(v) == null
				|| ReflectionHelpers.getField(ReflectionHelpers.getField(bv, "mRenderer"), "cameraMove") != null));
		later(runner, 300);
	}

	void later(long ms) {
		later(runner, ms);
	}

	/** Lets ms pass on the main looper's clock, then runs the app a moment. */
	static void later(AppRunner runner, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		runner.run(10);
	}

	/** A user's tap at (x, y) on the page, then waits for the page shown. */
	void tap(BookViewActivity v, int x, int y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(v, MotionEvent.ACTION_UP, x, y, 50);
		waitPage(v);
	}

	/** A user's swipe from x1 to x2 across the middle of the page, in 300 ms. */
	void flick(BookViewActivity v, int x1, int x2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, 640, 0);
		for (int i = 1; i <= 6; i++) touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 6, 640, 50 * i);
		touch(v, MotionEvent.ACTION_UP, x2, 640, 300);
		waitPage(v);
	}

	/** A user's double tap at (x, y), the second tap 150 ms after the first. */
	void doubleTap(BookViewActivity v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			fingers(v, t + 150 * i, 0, MotionEvent.ACTION_DOWN, 0, x, y);
			fingers(v, t + 150 * i, 50, MotionEvent.ACTION_UP, 0, x, y);
		}
		waitPage(v);
	}

	/** A user's pinch across the middle of the page: two fingers from span1 to span2 px apart. */
	void pinch(BookViewActivity v, int span1, int span2) {
		long t = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(v, t, 0, MotionEvent.ACTION_DOWN, 0, 360 - span1 / 2, 640);
		fingers(v, t, 10, MotionEvent.ACTION_POINTER_DOWN | second, span1, 360, span1);
		for (int i = 1; i <= 6; i++) fingers(v, t, 10 + 30 * i, MotionEvent.ACTION_MOVE, span1 + (span2 - span1) * i / 6, 360, 0);
		fingers(v, t, 220, MotionEvent.ACTION_POINTER_UP | second, span2, 360, 0);
		fingers(v, t, 230, MotionEvent.ACTION_UP, 0, 360 - span2 / 2, 640);
		waitPage(v);
	}

	/** One touch event at time down + t: one finger at (x, y), or two span px apart around (x, 640). */
	private void fingers(BookViewActivity v, long down, long t, int action, int span, int x, int y) {
		int n = span > 0 ? 2 : 1;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = n == 1 ? x : x + (i == 0 ? -span : span) / 2f;
			pc[i].y = n == 1 ? y : 640;
			pc[i].pressure = pc[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(down, down + t, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
		view(v).dispatchTouchEvent(e);
		e.recycle();
	}

	private long mDown;

	private void touch(BookViewActivity v, int action, int x, int y, long t) {
		if (action == MotionEvent.ACTION_DOWN) mDown = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(mDown, mDown + t, action, x, y, 0);
		view(v).dispatchTouchEvent(e);
		e.recycle();
	}

	/** A GL that draws nothing. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, m, args) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);

	static BookImageView view(BookViewActivity v) {
		return (BookImageView) ((android.view.ViewGroup) v.findViewById(R.id.page_frame)).getChildAt(0);
	}

	/** The bitmap of the page shown, or null while it is not made. */
	static Bitmap image(BookViewActivity v) {
		BookImageView bv = view(v);
		BookImage cur = ReflectionHelpers.getField(bv, "mCurrentImage");
		return cur != null && cur.getPage() == bv.getCurrentPage() ? cur.getImage() : null;
	}

	/** The colour near the top left of the page shown (the image sits at the texture's origin). */
	public static int colour(BookViewActivity v) {
		Bitmap b = image(v);
		return b == null ? 0 : b.getPixel(20, 20);
	}
}
