package jp.zensatec.ebireader.xmdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.viewer.ReaderOverlay;

import stubs.BookMaker;

/**
 * Shared setup of the XMDF viewer tests: the app from its start to the bookshelf with the fonts in
 * place, a text book made with BookMaker and registered, opened the way the bookshelf opens it, and
 * a user's taps, flicks and long presses on the page.
 */
class TextReading {

	/** 2 chapters of numbered lines; a link to chapter Two, a picture link and a URL in line 3. */
	static final String TEXT;
	static {
		StringBuilder t = new StringBuilder("# Chapter One\n");
		for (int i = 1; i <= 60; i++) {
			t.append("Line ").append(i).append(" of a plain text book");
			if (i == 1) t.append(", see [chapter two](#Chapter Two) and ![the picture](data:image/png;base64,")
					.append(png()).append(")");
			if (i == 2) t.append(" at https://example.com/x");
			t.append(".\n");
		}
		t.append("# Chapter Two\nThe second chapter starts here and has a word: needle.\n");
		for (int i = 61; i <= 120; i++) t.append("Line ").append(i).append(" of chapter two.\n");
		TEXT = t.toString();
	}

	final AppRunner runner;
	final BookshelfActivity shelf;
	final String envID;

	TextReading() throws Exception {
		System.setProperty("ebireader.server", System.getProperty("ebireader.server", "http://127.0.0.1:9/"));
		runner = new AppRunner();
		shelf = (BookshelfActivity) runner.toShelf();
		OpenTextBookTest.fonts(runner);
		envID = Utils.getEnvID(runner.app);
	}

	/** Makes the text book for this device and registers it; meta as key, value pairs ("file": its file name). */
	String book(String... meta) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		m.put("bookId", "JPN-BK-TEXT-1");
		m.put("name", "Text Book");
		for (int i = 0; i + 1 < meta.length; i += 2) m.put(meta[i], meta[i + 1]);
		String file = m.containsKey("file") ? m.remove("file") : "text.ebix";
		new File(Build.BOOK_DIR).mkdirs();
		BookMaker.makeText(new File(Build.BOOK_DIR, file), envID, TEXT, m);
		if (Utils.registerBook(runner.app, Build.BOOK_DIR, envID, file, 0, null, null, null, true) == null) {
			throw new IllegalStateException("not registered");
		}
		return m.get("bookId");
	}

	/** A cover image (a green page) in the cache; its path. */
	String cover() throws Exception {
		File img = new File(runner.app.getCacheDir(), "cover.png");
		Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		b.eraseColor(android.graphics.Color.GREEN);
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(img)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return img.getPath();
	}

	/** Opens the book as the bookshelf does and waits until its body is paged and a page shown. */
	XmdfViewerActivity open(String bookId) {
		shelf.startReading(bookId, false);
		XmdfViewerActivity v = runner.runUntil(XmdfViewerActivity.class, 30000);
		until(() -> pages(v).getBodyPages() > 1 && offset(v) >= 0, 15000);
		later(1500);
		return v;
	}

	static MojiPages pages(XmdfViewerActivity v) {
		return ReflectionHelpers.getField(v, "mMojiPages");
	}

	static MojiPageView view(XmdfViewerActivity v) {
		return ReflectionHelpers.getField(v, "mPageView");
	}

	/** The text offset of the first character of the body page shown (-1 before the body is paged). */
	static int offset(XmdfViewerActivity v) {
		try {
			return pages(v) == null || pages(v).getBodyPages() == 0 ? -1 : (int) v.getCurrentCharIndex();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Whether the body page shown holds the text (which starts a line). */
	static boolean shows(XmdfViewerActivity v, String what) {
		int at = TEXT.indexOf(what), from = offset(v);
		return from >= 0 && at >= from && TEXT.substring(from, at).split("\n", -1).length <= 20;
	}

	/** The text line at the start of the page shown. */
	static String line(XmdfViewerActivity v) {
		String rest = TEXT.substring(offset(v));
		return rest.substring(0, rest.indexOf('\n'));
	}

	/** Runs the app until the condition holds (or ms pass); returns whether it holds. */
	boolean until(BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end) runner.run(50);
		return c.getAsBoolean();
	}

	/** Lets ms pass on the main looper's clock, then runs the app a moment. */
	void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		runner.run(300);
	}

	/** A user's tap at (x, y) on the page. */
	void tap(XmdfViewerActivity v, int x, int y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(v, MotionEvent.ACTION_UP, x, y, 50);
		later(400);
	}

	/** A swipe from x1 to x2 across the middle of the page in 300 ms. */
	void flick(XmdfViewerActivity v, int x1, int x2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, 600, 0);
		for (int i = 1; i <= 6; i++) touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 6, 600, 50 * i);
		touch(v, MotionEvent.ACTION_UP, x2, 600, 300);
		later(400);
	}

	/** A long press at (x1, y1), finger up, then a drag from (x1, y1) to (x2, y2): text selection. */
	void select(XmdfViewerActivity v, int x1, int y1, int x2, int y2) {
		press(v, x1, y1);
		drag(v, x1, y1, x2, y2);
	}

	/** A long press at (x, y), finger up. */
	void press(XmdfViewerActivity v, int x, int y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		later(1000);
		touch(v, MotionEvent.ACTION_UP, x, y, 1000);
		later(200);
	}

	/** A drag from (x1, y1) to (x2, y2). */
	void drag(XmdfViewerActivity v, int x1, int y1, int x2, int y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1, 0);
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 100);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2, 200);
		touch(v, MotionEvent.ACTION_UP, x2, y2, 300);
		later(400);
	}

	private long mDown;

	void touch(XmdfViewerActivity v, int action, int x, int y, long t) {
		if (action == MotionEvent.ACTION_DOWN) mDown = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(mDown, mDown + t, action, x, y, 0);
		view(v).dispatchTouchEvent(e);
		e.recycle();
	}

	/** The submenu (ReaderPop*) shown over the page, from the menu or from the page itself; or null. */
	static DialogFragment popup(XmdfViewerActivity v) {
		DialogFragment f = (DialogFragment) v.getFragmentManager().findFragmentByTag("xmdf_dialog");
		return f != null ? f : (DialogFragment) v.getFragmentManager().findFragmentByTag(ReaderOverlay.MENU_DIALOG);
	}

	/** The view with that id in the submenu shown. */
	static <T extends View> T inPopup(XmdfViewerActivity v, int id) {
		return popup(v).getDialog().findViewById(id);
	}

	/** A tap on the view with that id in the submenu shown. */
	void clickInPopup(XmdfViewerActivity v, int id) {
		inPopup(v, id).performClick();
		later(300);
	}

	/** What the page view shows, as a bitmap; also saved as a screenshot. */
	Bitmap shot(XmdfViewerActivity v, String name) {
		runner.screenshot(v.getWindow().getDecorView(), name);
		MojiPageView p = view(v);
		Bitmap b = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
		p.draw(new Canvas(b));
		return b;
	}

	/** A small PNG (red square), base64. */
	private static String png() {
		try {
			java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) b.setRGB(x, y, 0xFF0000);
			java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(b, "png", os);
			return java.util.Base64.getEncoder().encodeToString(os.toByteArray());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
