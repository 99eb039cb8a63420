package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.net.BookCondition;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.libebook.book.util.Digest;
import stubs.BookMaker;

/** Where reading goes on: resume, the server's reading state, text sizes, the sample's buy page. */
@RunWith(RobolectricTestRunner.class)
public class ReadingStateTest {

	/** Close the book on page 3; the shelf's menu bar "reader" opens it there; the menu goes back to the shelf. */
	@Test
	public void resumeAndMenuBar() throws Exception {
		Reading r = new Reading();
		String id = r.book("resume.ebi", r.envID, 4);
		BookViewActivity v = r.open(id, false);
		r.forward(v, 2);
		// back: the end page; back again: the reader closes (not on the last page: no rewind)
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		r.runner.back(v);
		assertEquals("2", r.column(id, "currentPage"));

		r.runner.click(r.shelf, R.id.menu_reader);
		BookViewActivity again = r.runner.runUntil(BookViewActivity.class, 5000);
		r.waitPage(again);
		assertEquals(2, again.getCurrentPage());
		assertEquals(Reading.COLORS[2], Reading.colour(again));

		shadowOf(again).clickMenuItem(R.id.action_shelf);
		Intent shelf = shadowOf(again).peekNextStartedActivity();
		assertEquals(BookshelfActivity.class.getName(), shelf.getComponent().getClassName());
		assertTrue((shelf.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(r.runner.runUntil(BookshelfActivity.class, 5000) != null);
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** Logged in: closing the book uploads its page; a later page read on another device is taken on opening. */
	@Test
	public void conditionUploadAndDownload() throws Exception {
		Reading r = new Reading();
		String email = "cond" + System.nanoTime() + "@example.com";
		AppRunner.server().addAccount(email, "secret1");
		SettingsMain.updateAccountInfo(r.runner.app, email, Digest.hash("secret1", "SHA"), 7, null);
		String id = r.book("cond.ebi", r.envID, 5);
		BookViewActivity v = r.open(id, false);
		r.forward(v, 2);
		v.finish();
		r.runner.run(2000);

		EBIHttpClient other = new EBIHttpClient(r.runner.app, false);
		String session = other.connect(true);
		Map<String, String> cond = other.getCondition(session, id, null, null);
		ContentValues cv = new ContentValues();
		BookCondition.parseReadInfo(cond.get("node1"), cv);
		assertEquals("2", cv.getAsString("currentPage"));

		// another device reads on to page 5 a minute later
		String later = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(System.currentTimeMillis() + 60000);
		other.updateCondition(session, id, null, "1", BookCondition.createReadInfo("4", null, null), later);
		v = r.open(id, false);
		assertEquals(4, v.getCurrentPage());
		assertEquals(Reading.COLORS[0], Reading.colour(v));
		assertTrue(r.runner.crashes.isEmpty());
	}

	/**
	 * An .ebipre whose page files (4 pages at size "2", 2 pages at size "4") are on disk as a
	 * download leaves them: the bigger text size maps the page and the bookmark onto its pages.
	 */
	@Test
	public void ebipreTextSize() throws Exception {
		Reading r = new Reading();
		File dir = new File(Build.BOOK_DIR, "pre");
		dir.mkdirs();
		Map<String, File> sizes = new LinkedHashMap<String, File>();
		sizes.put("2", page(r, dir, "pre-s.ebix", 4));
		sizes.put("4", page(r, dir, "pre-l.ebix", 2));
		Map<String, String> meta = new LinkedHashMap<String, String>();
		meta.put("bookId", "JPN-BK-pre-1");
		meta.put("name", "Pre");
		BookMaker.makePre(new File(Build.BOOK_DIR, "pre.ebipre"), r.envID, sizes, meta);
		ContentValues size = new ContentValues();
		size.put("fontSize", "2");
		Utils.registerBook(r.runner.app, 0, Build.BOOK_DIR, r.envID, "pre.ebipre", 0, null, null, null, false,
				AppRunner.server().base() + "books/pre.ebipre", size, 4);

		BookViewActivity v = r.open("JPN-BK-pre-1", false);
		assertTrue(v.isEbiPre());
		assertEquals(4, v.getTotalPage());
		r.forward(v, 2);
		v.setBookMark(true);
		r.forward(v, 1);

		shadowOf(v).clickMenuItem(R.id.action_page_setting);
		r.later(300);
		View pop = Reading.popover(v);
		assertEquals(View.VISIBLE, pop.findViewById(R.id.font_size).getVisibility());
		pop.findViewById(R.id.big_font).performClick();
		r.later(600);
		r.waitPage(v);
		assertEquals("4", v.getCurrentFontSize());
		assertEquals(2, v.getTotalPage());
		assertEquals(1, v.getCurrentPage());
		assertEquals(1, v.mBookmarkPage);
		assertEquals(Reading.COLORS[1], Reading.colour(v));
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** A page file of n pages, and its page map as a finished download leaves it (every page there). */
	private static File page(Reading r, File dir, String name, int n) throws Exception {
		File f = new File(dir, name);
		BookMaker.make(f, r.envID, r.pages(n), java.util.Collections.singletonMap("bookId", "JPN-BK-pre-1"));
		try (FileOutputStream os = new FileOutputStream(new File(dir, name.replace(".ebix", ".pmag")))) {
			byte[] all = new byte[n];
			Arrays.fill(all, (byte) 1);
			os.write(all);
		}
		return f;
	}

	/** A sample (-9-) whose page links to the shop: the page becomes cover + "buy", a tap goes to the shop. */
	@Test
	public void sampleBuyPage() throws Exception {
		BuildConfig.REPLACE_LINK_PAGE = true;
		try {
			Reading r = new Reading();
			// a cover thumbnail smaller than the page, as in a real book
			File thumb = new File(r.runner.app.getCacheDir(), "thumb.png");
			try (FileOutputStream os = new FileOutputStream(thumb)) {
				android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888)
						.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
			}
			String id = r.book("sample.ebi", r.envID, 2, "bookId", "JPN-BK-sample-9-1", "writer", "A. Writer",
					"thumbnail", thumb.getPath(), "jumps", "1:3100@0,0,300,400");
			BookViewActivity v = r.open(id, false);
			r.forward(v, 1);
			assertEquals(0xFFFFFFFF, Reading.colour(v));
			r.tap(v, 360, 640);
			r.runner.run(300);
			assertTrue(r.runner.current() instanceof jp.zensatec.ebireader.shop.ShopActivity);
			assertTrue(r.runner.crashes.isEmpty());
		} finally {
			BuildConfig.REPLACE_LINK_PAGE = false;
		}
	}
}
