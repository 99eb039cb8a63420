package jp.zensatec.ebireader.xmdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.SurfaceViewShadow;

/** The XMDF viewer's jobs, each from the app's start with a text book made by BookMaker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceViewShadow.class)
public class XmdfViewerTest {

	private TextReading r;

	/** The app from its start to the bookshelf, fonts in place. */
	private TextReading reading() throws Exception {
		return r = new TextReading();
	}

	/** The user leaves each book open (the engine holds a few books at a time). */
	@After
	public void end() {
		if (r == null) return;
		for (android.app.Activity a : r.runner.reached) {
			if (a instanceof XmdfViewerActivity && !a.isFinishing()) ((XmdfViewerActivity) a).finishReader();
		}
	}

	@Test
	public void pagesForwardAndBack() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		assertEquals(1, v.getCurrentPage());
		assertEquals("# Chapter One", TextReading.line(v));
		r.shot(v, "xmdf-page1");

		r.tap(v, 700, 300); // right edge (flick mode on a phone: a tap off centre goes forward)
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));
		String second = TextReading.line(v);
		assertTrue(second, second.startsWith("Line "));
		r.flick(v, 100, 600); // to the right: back
		assertTrue(r.until(() -> v.getCurrentPage() == 1, 3000));
		r.flick(v, 600, 100); // to the left: forward
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));
		assertEquals(second, TextReading.line(v));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(r.until(() -> v.getCurrentPage() == 3, 3000));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));

		// auto page-forward from the overlay's button: a page every 5 s while the overlay is hidden
		r.tap(v, 360, 300);
		assertTrue(v.uiOverlay.isVisibility);
		v.findViewById(R.id.auto_forward).performClick();
		v.hideOverlay();
		r.later(5100);
		assertTrue(r.until(() -> v.getCurrentPage() == 3, 2000));
		r.later(5100);
		assertTrue(r.until(() -> v.getCurrentPage() == 4, 2000));
		r.tap(v, 700, 300); // a user's page turn stops it
		r.later(6000);
		assertEquals(5, v.getCurrentPage());
		r.shot(v, "xmdf-page5");
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void goesToPageAndChapter() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		int total = TextReading.pages(v).getBodyPages();

		// the overlay's slider, let go at page 2
		r.tap(v, 360, 300);
		SeekBar seek = (SeekBar) v.findViewById(R.id.page_seek);
		assertEquals(View.VISIBLE, seek.getVisibility());
		seek.setProgress(2 - v.getMinUIPage());
		v.uiOverlay.onStopTrackingTouch(seek);
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));

		// the table of contents in the drawer: both headings; tap the second
		shadowOf(v).clickMenuItem(R.id.action_move);
		r.later(500);
		ListView list = (ListView) v.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Chapter Two", ((TextView) row.findViewById(R.id.chapter)).getText().toString());
		list.performItemClick(row, 1, 1);
		assertTrue(r.until(() -> v.getCurrentPage() > 2, 3000));
		assertTrue(TextReading.shows(v, "# Chapter Two"));
		assertTrue(v.getCurrentPage() < total);
		r.shot(v, "xmdf-chapter2");
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void bookmarkAndResume() throws Exception {
		TextReading r = reading();
		String id = r.book();
		XmdfViewerActivity v = r.open(id);
		r.tap(v, 700, 300);
		r.tap(v, 700, 300);
		assertTrue(r.until(() -> v.getCurrentPage() == 3, 3000));
		String third = TextReading.line(v);
		r.tap(v, 360, 300); // the overlay's bookmark button
		v.findViewById(R.id.add_bookmark).performClick();
		r.later(300);
		assertTrue(v.isCurrentPageBookmark());
		v.hideOverlay();
		r.tap(v, 700, 900); // (a tap on the bookmark ribbon at the top only hides it)
		assertTrue(r.until(() -> v.getCurrentPage() == 4, 3000));
		assertFalse(v.isCurrentPageBookmark());
		assertEquals(3, v.getBookMark());

		// leave the book on page 4 and open it again from the shelf: it resumes there, bookmark kept
		r.runner.back(v);
		XmdfViewerActivity again = r.open(id);
		assertNotEquals(v, again);
		assertTrue(r.until(() -> again.getCurrentPage() == 4, 3000));
		assertEquals(3, again.getBookMark());
		again.jumpToChapter(again.getBookMarkChapt());
		assertTrue(r.until(() -> again.getCurrentPage() == 3, 3000));
		assertEquals(third, TextReading.line(again));
		assertTrue(again.isCurrentPageBookmark());
		r.shot(again, "xmdf-bookmark");
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** Left on a page, a book opens there again: with a cover, and without one after another book. */
	@Test
	public void resumesWithAndWithoutCover() throws Exception {
		TextReading r = reading();
		String covered = r.book("bookId", "JPN-BK-TEXT-2", "file", "cover.ebix", "cover", r.cover());
		String plain = r.book();
		for (String[] b : new String[][] { { covered, "7" }, { plain, "6" } }) {
			int n = Integer.parseInt(b[1]);
			XmdfViewerActivity v = r.open(b[0]);
			while (v.getCurrentPage() < n) r.tap(v, 700, 300);
			assertEquals(n, v.getCurrentPage());
			String line = TextReading.line(v);
			r.runner.back(v);
			XmdfViewerActivity again = r.open(b[0]);
			assertEquals(n, again.getCurrentPage());
			assertEquals(line, TextReading.line(again));
			r.runner.back(again);
		}
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void characterSettings() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		int pages = TextReading.pages(v).getBodyPages();
		shadowOf(v).clickMenuItem(R.id.action_page_setting);
		r.later(500);
		assertTrue(TextReading.popup(v) instanceof jp.zensatec.ebireader.viewer.ReaderPopChar);

		r.clickInPopup(v, R.id.moji5); // the largest characters: more pages
		assertTrue(r.until(() -> TextReading.pages(v).getBodyPages() > pages, 5000));
		int big = TextReading.pages(v).getBodyPages();
		r.clickInPopup(v, R.id.moji1); // the smallest: fewer pages than at first
		assertTrue(r.until(() -> TextReading.pages(v).getBodyPages() < pages, 5000));
		int small = TextReading.pages(v).getBodyPages();
		// wide line spacing and margins give more pages again
		View lines = TextReading.inPopup(v, R.id.line_space_view);
		lines.findViewById(R.id.third_button).performClick();
		TextReading.inPopup(v, R.id.page_margin_view).findViewById(R.id.third_button).performClick();
		assertTrue(r.until(() -> TextReading.pages(v).getBodyPages() > small, 5000));
		// the second colour theme: light text on a dark page
		TextReading.inPopup(v, R.id.text_color_view).findViewById(R.id.second_button).performClick();
		((android.widget.Switch) TextReading.inPopup(v, R.id.display_page)).setChecked(true);
		((android.widget.Switch) TextReading.inPopup(v, R.id.display_title)).setChecked(true);
		r.later(1500);
		android.graphics.Bitmap b = r.shot(v, "xmdf-dark");
		boolean head = false; // the running head (chapter title) in the top margin of page 1
		for (int y = 0; y < 100; y++) for (int x = 0; x < b.getWidth(); x++) head |= android.graphics.Color.red(b.getPixel(x, y)) > 160;
		assertTrue(head);
		assertEquals(View.GONE, TextReading.inPopup(v, R.id.display).getVisibility()); // no spread in portrait
		int c = b.getPixel(5, b.getHeight() / 2);
		assertTrue(Integer.toHexString(c), android.graphics.Color.red(c) < 80);
		assertTrue(big > pages && small < pages);
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void selectsTextAndSearchesTheBook() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		// "Line 4" on page 1 (a long press, then a drag over the words)
		r.select(v, SEL_X1, SEL_Y, SEL_X2, SEL_Y);
		assertTrue(TextReading.popup(v) instanceof jp.zensatec.ebireader.viewer.ReaderPopSelectChar);
		String sel = TextReading.view(v).getCharRectString();
		assertEquals("Line 4", sel);
		r.shot(v, "xmdf-select");
		// its menu: search the book for it
		r.clickInPopup(v, R.id.search_book);
		assertTrue(TextReading.popup(v) instanceof jp.zensatec.ebireader.viewer.ReaderPopSearchInBook);
		ListView list = TextReading.inPopup(v, R.id.list);
		assertTrue(r.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11, 5000)); // Line 4, 40..49
		r.clickInPopup(v, R.id.ok);

		// the menu's book search: a word in chapter two, jumped to and highlighted
		shadowOf(v).clickMenuItem(R.id.action_text_search);
		r.later(500);
		((android.widget.EditText) TextReading.inPopup(v, R.id.search_text)).setText("needle");
		r.clickInPopup(v, R.id.search_lupe);
		ListView hits = TextReading.inPopup(v, R.id.list);
		assertTrue(r.until(() -> hits.getAdapter() != null && hits.getAdapter().getCount() == 1, 5000));
		View row = hits.getAdapter().getView(0, null, hits);
		hits.performItemClick(row, 0, 0);
		r.later(1000);
		assertTrue(TextReading.shows(v, "needle"));
		assertEquals("needle", TextReading.view(v).getCharRectString());
		r.shot(v, "xmdf-search");
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void markers() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		// add: select "Line 4", marker from the selection menu
		r.select(v, SEL_X1, SEL_Y, SEL_X2, SEL_Y);
		r.clickInPopup(v, R.id.create_marker);
		assertEquals(1, v.getRenderer().getMarkerList().length);
		// connect: a selection right after it asks to connect; connect
		r.select(v, SEL_X2 + 12, SEL_Y, SEL_X3, SEL_Y);
		r.clickInPopup(v, R.id.create_marker);
		assertTrue(TextReading.popup(v) instanceof jp.zensatec.ebireader.viewer.ReaderPopMarkerConnect);
		r.clickInPopup(v, R.id.connect);
		jp.co.welrirel.base.ebook.data.MarkerInfo[] list = v.getRenderer().getMarkerList();
		assertEquals(1, list.length);
		int s = (int) jp.co.welrirel.application.util.Utility.stringPageOffsetToLong(list[0].getStartPos());
		int e = (int) jp.co.welrirel.application.util.Utility.stringPageOffsetToLong(list[0].getEndPos());
		assertTrue(TextReading.TEXT.substring(s, e + 1), TextReading.TEXT.substring(s, e + 1).startsWith("Line 4 of"));
		r.shot(v, "xmdf-marker");

		// list and jump: from another page, the list's entry brings the marker's page back
		r.tap(v, 700, 300);
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));
		shadowOf(v).clickMenuItem(R.id.action_book_marker);
		r.later(500);
		ListView lv = TextReading.inPopup(v, R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertTrue(r.until(() -> v.getCurrentPage() == 1, 3000));
		// delete from the list
		r.clickInPopup(v, R.id.delete);
		assertEquals(0, v.getRenderer().getMarkerList().length);
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** A marker is kept when the book is closed and opened again. */
	@Test
	public void markerKeptAcrossReopen() throws Exception {
		TextReading r = reading();
		String id = r.book();
		XmdfViewerActivity v = r.open(id);
		r.select(v, SEL_X1, SEL_Y, SEL_X2, SEL_Y);
		r.clickInPopup(v, R.id.create_marker);
		r.runner.back(v);
		XmdfViewerActivity again = r.open(id);
		shadowOf(again).clickMenuItem(R.id.action_book_marker);
		r.later(500);
		ListView lv = TextReading.inPopup(again, R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Line 4", ((jp.co.welrirel.base.ebook.data.MarkerInfo) lv.getAdapter().getItem(0)).getComment());
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** In a book with its link flag on, a tap on a URL asks, then hands the URL to a browser. */
	@Test
	public void urlLinkOpensBrowser() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book("links", "1"));
		r.tap(v, URL_X, URL_Y);
		r.later(500);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // the viewer's dialog
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()) // UrlManager's: leave the app
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.content.Intent browser = shadowOf(r.runner.app).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		assertEquals("example.com", browser.getData().getHost());
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void bookTags() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		r.tap(v, 700, 300);
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));
		shadowOf(v).clickMenuItem(R.id.action_book_tag);
		r.later(500);
		r.clickInPopup(v, R.id.btn_add);
		r.clickInPopup(v, R.id.btn_save);
		assertEquals(1, v.getCurrentBookTagInfo().length);
		r.tap(v, 700, 300);
		assertTrue(r.until(() -> v.getCurrentPage() == 3, 3000));
		assertEquals(0, v.getCurrentBookTagInfo().length);
		v.jumpToBookTag(v.tagInfos[0]);
		assertTrue(r.until(() -> v.getCurrentPage() == 2, 3000));
		r.shot(v, "xmdf-booktag");
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void linksPicturesAndLinkReturn() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		// the link "chapter two" on page 1: confirm, jump; the overlay's link return comes back
		r.tap(v, LINK_X, LINK_Y);
		r.later(500);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.ok).performClick();
		assertTrue(r.until(() -> TextReading.shows(v, "# Chapter Two"), 3000));
		r.tap(v, 360, 300);
		assertEquals(View.VISIBLE, v.findViewById(R.id.link_return).getVisibility());
		v.findViewById(R.id.link_return).performClick();
		assertTrue(r.until(() -> v.getCurrentPage() == 1, 3000));
		v.hideOverlay();

		// the picture link: confirm, the picture viewer shows its bytes
		r.tap(v, PIC_X, PIC_Y);
		r.later(500);
		d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.ok).performClick();
		jp.zensatec.ebireader.xmdf.pictureview.PictureActivity pic = r.runner.runUntil(jp.zensatec.ebireader.xmdf.pictureview.PictureActivity.class, 5000);
		assertNotNull(pic);
		r.runner.focus(pic);
		r.runner.run(500);
		android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(
				r.runner.screenshot(pic.getWindow().getDecorView(), "xmdf-picture").getPath());
		assertEquals(android.graphics.Color.RED, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void imagePages() throws Exception {
		TextReading r = reading();
		String img = r.cover();
		String id = r.book("cover", img, "copyright", img, "userId", "user-4711");
		XmdfViewerActivity v = r.open(id);
		MojiPages p = TextReading.pages(v);
		// numbering: 0 the cover, 1..N the body, N + 1 the copyright page
		int n = p.getBodyPages();
		assertEquals(n + 2, p.getTotalPages());
		assertEquals(MojiPages.PageType.COVER, p.getPageType(0).type);
		assertEquals(MojiPages.PageType.BODY, p.getPageType(n).type);
		assertEquals(MojiPages.PageType.COPYRIGHT, p.getPageType(n + 1).type);
		r.flick(v, 100, 600); // back from page 1: the cover
		assertTrue(r.until(() -> v.getCurrentPage() == 0, 3000));
		android.graphics.Bitmap shot = r.shot(v, "xmdf-cover");
		assertEquals(android.graphics.Color.GREEN, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
		v.scrollToPage(n + 1);
		assertTrue(r.until(() -> v.getCurrentPage() == n + 1, 3000));
		r.shot(v, "xmdf-copyright");
		// closed there, the place kept for the next open is that page
		r.runner.back(v);
		try (android.database.Cursor c = r.runner.app.getContentResolver().query(jp.zensatec.ebireader.db.EBookBook.CONTENT_URI,
				new String[] { "currentPage" }, "bookId=?", new String[] { id }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("COPYRIGHT:0", c.getString(0));
		}
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void missingFontPrompt() throws Exception {
		TextReading r = reading();
		String id = r.book();
		new java.io.File(r.runner.app.getFilesDir().getParentFile(), "IPA_EX_GOTHIC.ttf").delete();
		r.shelf.startReading(id, false);
		XmdfViewerActivity v = r.runner.runUntil(XmdfViewerActivity.class, 30000);
		r.later(500);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		r.runner.screenshot(d.getWindow().getDecorView(), "xmdf-nofont");
		r.runner.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(r.runner.current() instanceof jp.zensatec.ebireader.prefs.FontDownload);
		assertTrue(v.isFinishing());
	}

	@Test
	public void singleAndSpreadInLandscape() throws Exception {
		TextReading r = reading();
		org.robolectric.RuntimeEnvironment.setQualifiers("+land"); // the user holds the device sideways
		XmdfViewerActivity v = r.open(r.book());
		assertEquals(1, v.getOrientation());
		shadowOf(v).clickMenuItem(R.id.action_page_setting);
		r.later(500);
		View pane = TextReading.inPopup(v, R.id.display);
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals(10, v.getDisplayMode());
		pane.findViewById(R.id.off_text).performClick(); // spread: pages 1 and 2 side by side
		r.later(1500);
		assertEquals(11, v.getDisplayMode());
		assertEquals(2, v.getCurrentPage());
		r.clickInPopup(v, R.id.close);
		r.shot(v, "xmdf-spread");
		r.tap(v, 1200, 300); // a page turn moves by the spread
		assertTrue(r.until(() -> v.getCurrentPage() == 4, 3000));
		assertEquals("Line 20 of a plain text book.", TextReading.line(v));
		// back to single pages: a page turn moves by one
		shadowOf(v).clickMenuItem(R.id.action_page_setting);
		r.later(500);
		TextReading.inPopup(v, R.id.display).findViewById(R.id.on_text).performClick();
		r.later(1500);
		r.clickInPopup(v, R.id.close);
		int p = v.getCurrentPage();
		r.tap(v, 1200, 300);
		assertTrue(r.until(() -> v.getCurrentPage() == p + 1, 3000));
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void markerEditByLongPressAndDrag() throws Exception {
		TextReading r = reading();
		XmdfViewerActivity v = r.open(r.book());
		r.select(v, SEL_X1, SEL_Y, SEL_X2, SEL_Y); // a marker on "Line 4"
		r.clickInPopup(v, R.id.create_marker);
		// a long press on the marker's end: its menu; Edit, OK, then the end dragged on to "plain"
		r.press(v, SEL_X2 - 8, SEL_Y);
		assertTrue(TextReading.popup(v) instanceof jp.zensatec.ebireader.viewer.ReaderPopMarkerEdit);
		r.clickInPopup(v, R.id.edit);
		assertTrue(TextReading.popup(v) instanceof jp.zensatec.ebireader.viewer.ReaderPopMarkerEditManual);
		r.clickInPopup(v, R.id.ok);
		r.drag(v, SEL_X2 - 8, SEL_Y, SEL_X3, SEL_Y);
		jp.co.welrirel.base.ebook.data.MarkerInfo[] list = v.getRenderer().getMarkerList();
		assertEquals(1, list.length);
		int s = (int) jp.co.welrirel.application.util.Utility.stringPageOffsetToLong(list[0].getStartPos());
		int e = (int) jp.co.welrirel.application.util.Utility.stringPageOffsetToLong(list[0].getEndPos());
		assertEquals("Line 4 of a plain", TextReading.TEXT.substring(s, e + 1));
		r.shot(v, "xmdf-marker-edit");
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** Positions: the engine's offset strings and char indexes round-trip through Utility. */
	@Test
	public void offsetStringsRoundTrip() {
		String s = "0000000100000010" + "00000000FFFFFFFF"; // flow 1, offset 16, as the engine writes it
		long ci = jp.co.welrirel.application.util.Utility.stringPageOffsetToLong(s);
		assertEquals(1L << 32 | 16, ci);
		assertEquals(s, jp.co.welrirel.application.util.Utility.LongTostringPageOffset(ci));
		assertEquals(0, jp.co.welrirel.application.util.Utility.stringPageOffsetToLong("12"));
	}

	/** "Line 4" on page 1 and the words after it; the links in line 1; the URL in line 2. */
	static final int SEL_X1 = 60, SEL_X2 = 145, SEL_X3 = 300, SEL_Y = 443, LINK_X = 600, LINK_Y = 175, PIC_X = 320, PIC_Y = 228,
			URL_X = 600, URL_Y = 282;
}
