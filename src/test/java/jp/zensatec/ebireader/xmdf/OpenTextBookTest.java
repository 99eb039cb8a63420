/*
 * Drives the app from launch past the EULA to the bookshelf, then copies fonts into the app data
 * directory and builds a two-chapter text book with BookMaker for this device. It registers the
 * book and opens it through the bookshelf. The test then waits for the viewer to page the body and
 * checks three things: no crash was recorded, there is more than one body page, and the current
 * page is 1. Last, it draws the page view into a bitmap and counts sampled pixels to confirm dark
 * text on a white page. TextReading reuses fonts() for its own setup.
 */
package jp.zensatec.ebireader.xmdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.SurfaceViewShadow;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.ViewEULA;

import stubs.BookMaker;

/** Open a text book from the bookshelf: the XMDF viewer pages its text and shows page 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceViewShadow.class)
public class OpenTextBookTest {

	/** The font files the viewer checks for (XmdfViewerActivity:242-245), as FontDownload leaves them. */
	static void fonts(AppRunner runner) throws Exception {
		// The parent of the files directory is the app's data directory, where the viewer looks
		// for the fonts.
		File data = runner.app.getFilesDir().getParentFile();
		// Each pair gives the file name the viewer checks and the DejaVu font copied under that
		// name.
		String[][] fonts = { { "YuMinPr6N-M.otf", "DejaVuSerif.ttf" }, { "IPA_EX_GOTHIC.ttf", "DejaVuSans-Bold.ttf" },
				{ "YUMINCHO_EXTERNAL.ttf", "DejaVuSerif.ttf" }, { "HANAZONO_EXTERNAL.ttf", "DejaVuSans.ttf" } };
		for (String[] f : fonts) {
			// REPLACE_EXISTING lets a second call overwrite the earlier copies instead of throwing
			// FileAlreadyExistsException.
			Files.copy(new File("/usr/share/fonts/truetype/dejavu", f[1]).toPath(), new File(data, f[0]).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void opensAtPageOne() throws Exception {
		// Keeps any server address already given; otherwise it sets a local address.
		System.setProperty("ebireader.server", System.getProperty("ebireader.server", "http://127.0.0.1:9/"));
		AppRunner runner = new AppRunner();
		runner.launch();
		// runUntil can return null, so OK is tapped only when the EULA screen appeared.
		ViewEULA eula = runner.runUntil(ViewEULA.class, 60000);
		if (eula != null) runner.clickWhenShown(eula, R.id.button_ok, 10000);
		BookshelfActivity shelf = runner.runUntil(BookshelfActivity.class, 60000);
		fonts(runner);
		// The same envID is passed to makeText and registerBook, which ties the book to this
		// device.
		String envID = Utils.getEnvID(runner.app);
		StringBuilder text = new StringBuilder("# Chapter One\n");
		// The forty lines are long enough to wrap, so the body should fill more than one page.
		for (int i = 1; i <= 40; i++) text.append("Line ").append(i).append(" of a plain text book, long enough to wrap on the page.\n");
		text.append("# Chapter Two\nThe end.\n");
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("bookId", "JPN-BK-TEXT-1");
		meta.put("name", "Text Book");
		new File(Build.BOOK_DIR).mkdirs();
		BookMaker.makeText(new File(Build.BOOK_DIR, "text.ebix"), envID, text.toString(), meta);
		// registerBook returns null on failure, so a non-null result means the book is on the
		// shelf.
		assertNotNull(Utils.registerBook(runner.app, Build.BOOK_DIR, envID, "text.ebix", 0, null, null, null, true));

		// This bookId matches the "bookId" put in meta.
		shelf.startReading("JPN-BK-TEXT-1", false);
		XmdfViewerActivity v = runner.runUntil(XmdfViewerActivity.class, 30000);
		assertNotNull(v);
		MojiPageView page = ReflectionHelpers.getField(v, "mPageView");
		MojiPages pages = ReflectionHelpers.getField(v, "mMojiPages");
		// Runs the app in 100 ms steps until paging starts or 15 seconds of wall time pass; the
		// extra 2000 ms let page 1 be drawn.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && pages.getBodyPages() == 0) runner.run(100);
		runner.run(2000);
		runner.screenshot(v.getWindow().getDecorView(), "text-page1");

		assertTrue(runner.crashes.isEmpty());
		assertTrue("body paged", pages.getBodyPages() > 1);
		assertEquals(1, pages.getCurrentPage());
		// Draws only the page view into its own bitmap, apart from the saved screenshot.
		Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shot));
		int dark = 0, white = 0;
		// Samples every second pixel in each direction; a 1000×1000 view gives 500×500 = 250,000
		// samples.
		for (int y = 0; y < shot.getHeight(); y += 2) {
			for (int x = 0; x < shot.getWidth(); x += 2) {
				int c = shot.getPixel(x, y);
				// White means all channels are above 240 and dark means red and green are below
				// 100; blue is not checked, and other pixels count as neither.
				if (Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240) white++;
				else if (Color.red(c) < 100 && Color.green(c) < 100) dark++;
			}
		}
		// Needs more than 200 dark samples and over five times as many white ones: 300 dark
		// samples require more than 1,500 white.
		assertTrue("black text on white: " + dark + " " + white, dark > 200 && white > dark * 5);
	}
}
