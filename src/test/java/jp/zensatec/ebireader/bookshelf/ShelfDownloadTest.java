package jp.zensatec.ebireader.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.telledex.androidlib.crypt.Digest;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.bookviewer.Reading;
import jp.zensatec.ebireader.data.ECBookInfoLoader;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.DownloadActivity;
import jp.zensatec.ebireader.net.DownloadTest;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.prefs.PrefsTest;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.shop.ShopActivity;
import stubs.server.StandInServer;

/**
 * Cloud books downloaded from the bookshelf (DownloadOperation, EBIDownloadServiceHB): opened as a
 * .part while the pages come, finished at the next start (FixBookFunc), uploaded back to the cloud.
 * Also their series info and their sorting on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfDownloadTest {
	AppRunner r;
	StandInServer server;
	String email;
	String id;
	BookshelfActivity shelf;

	@Before
	public void login() throws Exception {
		server = AppRunner.server();
		r = new AppRunner();
		email = "shelf" + System.nanoTime() + "@example.com";
		server.addAccount(email, "secret1");
		SettingsMain.updateAccountInfo(r.app, email, Digest.hash("secret1", "SHA"), 7, null);
		EBIHttpClient c = new EBIHttpClient(r.app, false);
		c.registDevice(c.connect(true), "Phone");
		id = DownloadTest.cloudBook(server, email, "Cloud");
	}

	String[] row() {
		return row(id);
	}

	String[] row(String bookId) {
		Cursor c = r.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "fileURI", "flags", "downloadStatus" },
				"bookId=?", new String[] { bookId }, null);
		try {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		} finally {
			c.close();
		}
	}

	/** Runs until the book's row has that downloadStatus (null: until it has left the queue). */
	void until(String bookId, String status) {
		for (int i = 0; i < 150 && !(status == null ? "0".equals(row(bookId)[1]) : status.equals(row(bookId)[2])); i++) r.run(200);
	}

	/** The shelf once the cloud sync has brought the books. */
	void toShelf(String... ids) {
		shelf = (BookshelfActivity) r.toShelf();
		if (r.current() instanceof GuidanceActivity) r.back(r.current());
		for (String b : ids) for (int i = 0; i < 50 && row(b) == null; i++) r.run(200);
		shelf.reload();
		r.run(1500);
	}

	BookList list() {
		return BookshelfTest.list(shelf);
	}

	/** The list or grid the shown book list uses. */
	AbsListView shown() {
		return BookshelfTest.shown(shelf);
	}

	/** The ids of the books shown. */
	List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < shown().getAdapter().getCount(); i++) ids.add(((ListItemBook) shown().getAdapter().getItem(i)).bookID);
		return ids;
	}

	/** A tap (times quick taps) on each shown book of these ids. */
	void tap(int times, String... ids) {
		AbsListView v = shown();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			if (!Arrays.asList(ids).contains(((ListItemBook) v.getAdapter().getItem(i)).bookID)) continue;
			for (int k = 0; k < times; k++) v.performItemClick(v.getChildAt(i), i, i);
		}
		r.run(300);
	}

	/** The viewer a tap opened: come up during the tap already, or once the book's header is here. */
	BookViewActivity viewer() {
		return r.current() instanceof BookViewActivity ? (BookViewActivity) r.current() : r.runUntil(BookViewActivity.class, 30000);
	}

	/** The menu's Select (edit mode with its panel). */
	void select() {
		shadowOf(shelf).clickMenuItem(R.id.menu_bookshelf_edit);
		r.run(500);
	}

	/** Select, a tick on each of these books, then the panel's download. */
	void downloadSelected(String... ids) {
		select();
		tap(1, ids);
		list().getView().findViewById(R.id.download).performClick();
		r.run(500);
	}

	/** The left menu, then its download folder (shown there once set in the bookshelf settings). */
	void openDownloads() {
		if (!jp.zensatec.ebireader.prefs.SettingsBookshelf.get(r.app).getBoolean("bookshelf_filter_download", false)) {
			android.preference.PreferenceActivity prefs = PrefsTest.toBookshelfSettings(r, shelf);
			PrefsTest.clickPreference(r, prefs, "bookshelf_filter_download");
			r.back(prefs);
			r.back(r.current());
			r.run(1000);
		}
		openFolder(-1006);
	}

	/** The left menu, then the folder of that id. */
	void openFolder(int id) {
		shadowOf(shelf).clickMenuItem(android.R.id.home);
		r.run(1000);
		ExpandableListView lv = ((FolderList) shelf.getFragmentManager().findFragmentById(R.id.folder_list_container)).mListView;
		FolderListAdapter a = (FolderListAdapter) lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (a.getChildFolder(g, c).id != id) continue;
				int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				lv.performItemClick(a.getChildView(g, c, false, null, lv), flat, c);
				r.run(1500);
				return;
			}
		}
		throw new AssertionError("no folder " + id);
	}

	/** A button of the download folder's panel (shown in edit mode). */
	void panel(int button) {
		assertEquals(View.VISIBLE, list().getView().findViewById(R.id.op_panel).getVisibility());
		list().getView().findViewById(button).performClick();
		r.run(1500);
	}

	/** A cloud book of two pages of noise (about 700 KB), which take a while on a slow line. */
	String bigBook(String name) throws Exception {
		java.util.Random rnd = new java.util.Random(name.hashCode());
		File page = File.createTempFile("noise", ".png");
		BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 400; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, rnd.nextInt());
		ImageIO.write(img, "png", page);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("name", name);
		meta.put("writer", "Writer of " + name);
		return server.addCloudBook(email, null, meta, page, page);
	}

	/** The shelf's book info (two quick taps), then its download: the book opens as it comes. */
	@Test
	public void bookInfoDownload() throws Exception {
		toShelf(id);
		tap(2, id);
		DialogFragment info = (DialogFragment) shelf.getFragmentManager().findFragmentByTag("book_info");
		info.getDialog().findViewById(R.id.download).performClick();
		assertNotNull(r.runUntil(BookViewActivity.class, 20000));
		assertTrue(row()[0].endsWith(".part"));
		until(id, null);
		assertEquals("0", row()[2]);
	}

	/** The book info's "Other volumes of this series": the series info lists the volumes. */
	@Test
	public void seriesInfoFromBookInfo() throws Exception {
		String one = DownloadTest.cloudBook(server, email, "Saga 1", "series", "Saga");
		String two = DownloadTest.cloudBook(server, email, "Saga 2", "series", "Saga");
		toShelf(one, two);
		tap(2, one);
		((DialogFragment) shelf.getFragmentManager().findFragmentByTag("book_info")).getDialog().findViewById(R.id.series_title_trunk).performClick();
		ECBookInfoActivity ec = r.runUntil(ECBookInfoActivity.class, 5000);
		ListView lv = ec.findViewById(android.R.id.list);
		for (int i = 0; i < 50 && lv.getAdapter() == null; i++) r.run(100);
		r.screenshot(ec.getWindow().getDecorView(), "series-info");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) titles.add(((ECBookInfoLoader.ECBook) lv.getAdapter().getItem(i)).mTitle);
		assertEquals(Arrays.asList("Saga 1", "Saga 2"), titles);
	}

	/** Sorted by title and by author, cloud books go by the kana of their title and author. */
	@Test
	public void cloudBooksSortByKana() throws Exception {
		String a = DownloadTest.cloudBook(server, email, "Zeta", "nameK", "\u3042", "writer", "Zed", "writerK", "\u3093");
		String b = DownloadTest.cloudBook(server, email, "Alpha", "nameK", "\u3044", "writer", "Abe", "writerK", "\u3042");
		toShelf(a, b);
		shadowOf(shelf).clickMenuItem(R.id.menu_bookshelf_sort_title);
		r.run(1500);
		assertTrue(ids().indexOf(a) < ids().indexOf(b));
		shadowOf(shelf).clickMenuItem(R.id.menu_bookshelf_sort_author);
		r.run(1500);
		assertTrue(ids().indexOf(b) < ids().indexOf(a));
	}

	/**
	 * Cloud books not downloaded stack as the shelf groups them: by default an author's books, the
	 * author's series stacked inside; with author grouping off a series' volumes, while a book of no
	 * series stands alone.
	 */
	@Test
	public void cloudBooksStackByAuthorThenSeries() throws Exception {
		String one = DownloadTest.cloudBook(server, email, "Maple Road 1", "writer", "Mae", "titleId", "501", "volumeIndex", "1", "volumeTitle", "Maple Road");
		String two = DownloadTest.cloudBook(server, email, "Maple Road 2", "writer", "Mae", "titleId", "501", "volumeIndex", "2", "volumeTitle", "Maple Road");
		String notes = DownloadTest.cloudBook(server, email, "Mae Notes", "writer", "Mae");
		String zephyr = DownloadTest.cloudBook(server, email, "Zephyr Atlas", "writer", "Zed");
		toShelf(one, two, notes, zephyr);
		List<String> titles = BookshelfTest.titles(r, shelf);
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Mae Notes+3", "Zephyr Atlas", "ebiReader Sample")));
		tap(1, one, two, notes);
		titles = BookshelfTest.titles(r, shelf);
		assertEquals(2, titles.size());
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Maple Road 1+2", "Mae Notes")));
		shelf.onBackPressed();
		android.preference.PreferenceActivity prefs = PrefsTest.toBookshelfSettings(r, shelf);
		PrefsTest.clickPreference(r, prefs, "bookshelf_author_mode");
		r.back(prefs);
		r.back(r.current());
		r.run(1500);
		titles = BookshelfTest.titles(r, shelf);
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Maple Road 1+2", "Mae Notes", "Zephyr Atlas", "ebiReader Sample")));
	}

	/**
	 * Several books at once (Select, tick, download): the first opens, the next downloads whole. On a
	 * slow line the download folder's "cancel all" stops it with its bytes kept; downloaded again,
	 * it goes on from there by HTTP Range.
	 */
	@Test
	public void severalAtOnceThenCancelAllAndResumeByRange() throws Exception {
		String a = bigBook("First"), b = bigBook("Second");
		toShelf(a, b);
		int home = list().mFolder.id;
		if (ids().indexOf(a) > ids().indexOf(b)) { String t = a; a = b; b = t; } // a: the first shown, opened; b: downloaded whole
		server.setFileRate(100000);
		downloadSelected(a, b);
		until(b, "1");
		if (r.current() instanceof BookViewActivity) r.back(r.current()); // a came first: opened as it comes
		openDownloads();
		assertTrue(ids().contains(b));
		select();
		panel(R.id.cancel_all);
		until(b, "3");
		r.run(500);
		assertNull(row(b)[0]);
		assertTrue(ids().isEmpty());
		long kept = new File(jp.zensatec.ebireader.Build.BOOK_DIR, b + ".tmp").length();
		assertTrue(kept + " bytes kept", kept > 0);

		server.setFileRate(0);
		openFolder(home);
		downloadSelected(a, b);
		until(b, null);
		assertEquals("0", row(b)[2]);
		assertTrue(server.fileRanges().toString(), server.fileRanges().contains("bytes=" + kept + "-"));
		assertTrue(new File(row(b)[0]).length() > kept);
		assertTrue(BookExtraDataManager.getInstance(r.app).isDownloadCompleted(row(b)[0]));
	}

	/**
	 * A server error (500) on the first of three: it stays in the cloud only, the worker stops and
	 * the others wait in the download folder. There the user cancels one, then resumes the other.
	 */
	@Test
	public void serverErrorThenCancelOneAndResume() throws Exception {
		String b = DownloadTest.cloudBook(server, email, "Second"), c = DownloadTest.cloudBook(server, email, "Third");
		toShelf(id, b, c);
		server.failNextFile(false);
		downloadSelected(id, b, c);
		for (int i = 0; i < 100 && !Arrays.asList(row(id)[2], row(b)[2], row(c)[2]).contains("2"); i++) r.run(200);
		r.run(500);
		openDownloads();
		List<String> waiting = ids();
		assertEquals(2, waiting.size());
		for (String x : new String[] { id, b, c }) {
			if (!waiting.contains(x)) assertArrayEquals(new String[] { null, "0", "2" }, row(x)); // failed, still remote
		}
		select();
		tap(1, waiting.get(1));
		panel(R.id.cancel);
		assertEquals(Arrays.asList(waiting.get(0)), ids());
		select();
		panel(R.id.resume);
		until(waiting.get(0), null);
		assertEquals("0", row(waiting.get(0))[2]);
		assertTrue(new File(row(waiting.get(0))[0]).exists());
		assertNull(row(waiting.get(1))[0]);
	}

	/** The shop's download link (ebdl:) handed to the bookshelf: the list is fetched, the book queued and opened as it comes. */
	@Test
	public void ebdlLinkFromTheShop() throws Exception {
		toShelf(id);
		String link = new EBIHttpClient(r.app, false).downloadEbdl(SettingsMain.get(r.app).getString("sessionID", null), id);
		r.click(shelf, R.id.menu_shop);
		ShopActivity shop = r.runUntil(ShopActivity.class, 10000);
		WebView web = (WebView) shop.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertNotNull(r.runUntil(BookViewActivity.class, 30000));
		assertTrue(row()[0].endsWith(".part"));
		until(id, null);
		assertEquals("0", row()[2]);
	}

	/**
	 * A book the cloud holds as .ebipre (download_ebipre): one tap downloads it and opens it in the
	 * image viewer at its first text size, on that size's first page; the bigger size fetches its
	 * own page file and shows its pages.
	 */
	@Test
	public void ebipreDownloadOpensWithItsTextSizes() throws Exception {
		int[] colours = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff };
		File[] pages = new File[colours.length];
		for (int i = 0; i < pages.length; i++) {
			BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 80; y++) for (int x = 0; x < 60; x++) img.setRGB(x, y, colours[i]);
			ImageIO.write(img, "png", pages[i] = File.createTempFile("page", ".png"));
		}
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("name", "Pre");
		meta.put("ebipre", "0:3,2:2");
		String pre = server.addCloudBook(email, null, meta, pages);
		toShelf(pre);
		for (int i = 0; i < 50 && !ids().contains(pre); i++) r.run(200);
		tap(1, pre);
		BookViewActivity v = viewer();
		until(pre, null);
		// the page file of the first size has come and the viewer has started on it
		for (int i = 0; i < 50 && (v.getTotalPage() != 3 || (Boolean) ReflectionHelpers.getField(v, "isPrepareBook")); i++) r.run(200);
		Reading.waitPage(r, v);
		assertTrue(row(pre)[0].endsWith(pre + ".ebipre"));
		assertTrue(v.isEbiPre());
		assertEquals(3, v.getTotalPage());
		assertEquals(colours[0], Reading.colour(v));
		shadowOf(v).clickMenuItem(R.id.action_page_setting);
		r.run(300);
		((DialogFragment) v.getFragmentManager().findFragmentByTag("ReaderPopover")).getDialog().findViewById(R.id.big_font).performClick();
		for (int i = 0; i < 50 && v.getTotalPage() != 2; i++) r.run(200);
		Reading.waitPage(r, v);
		assertEquals("2", v.getCurrentFontSize());
		assertEquals(2, v.getTotalPage());
		assertEquals(colours[3], Reading.colour(v));
		assertFalse((Boolean) ReflectionHelpers.getField(v, "onAbort"));
	}

	/** The same link opened in a browser: the package manager hands it to the bookshelf, which takes it as the shop's. */
	@Test
	public void ebdlLinkFromTheBrowser() throws Exception {
		toShelf(id);
		String link = new EBIHttpClient(r.app, false).downloadEbdl(SettingsMain.get(r.app).getString("sessionID", null), id);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo found = r.app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		r.start(view.setClassName(found.packageName, found.name));
		assertNotNull(r.runUntil(BookViewActivity.class, 30000));
		until(id, null);
		assertEquals("0", row()[2]);
	}

	/** A book the shelf lists from the cloud (no file yet) through a trunk link in DownloadActivity: its file comes. */
	@Test
	public void listedCloudBookThroughATrunkLink() throws Exception {
		toShelf(id);
		assertNull(row()[0]);
		r.start(new Intent(r.app, DownloadActivity.class).setData(Uri.parse("ebdl://123400011223171225action://trunk_download?bookid=" + id + "&open=no&title=Cloud")));
		for (int i = 0; i < 50 && row()[0] == null; i++) r.run(200);
		assertTrue(new File(row()[0]).exists());
	}

	/** Three at once on a slow line: the one coming whole is cancelled alone; it stops unregistered and the next goes on. */
	@Test
	public void cancelTheOneDownloadingThenTheNextGoesOn() throws Exception {
		List<String> books = new ArrayList<String>(Arrays.asList(bigBook("First"), bigBook("Second"), bigBook("Third")));
		toShelf(books.toArray(new String[0]));
		server.setFileRate(100000);
		downloadSelected(books.toArray(new String[0]));
		List<String> shown = ids();
		shown.retainAll(books);
		books.remove(shown.get(0)); // the first shown opens, the others come whole
		String running = null;
		for (int i = 0; i < 150 && running == null; i++, r.run(200)) for (String b : books) if ("1".equals(row(b)[2])) running = b;
		books.remove(running);
		if (r.current() instanceof BookViewActivity) r.back(r.current());
		openDownloads();
		select();
		tap(1, running);
		panel(R.id.cancel);
		until(running, "3");
		server.setFileRate(0);
		until(books.get(0), null);
		assertNull(row(running)[0]);
		assertFalse(new File(jp.zensatec.ebireader.Build.BOOK_DIR, running + ".ebix").exists());
		assertEquals("0", row(books.get(0))[2]);
		assertTrue(new File(row(books.get(0))[0]).exists());
	}

	/** One tap: queued, header first (.part) and opened in the viewer, pages by Range, then done. */
	@Test
	public void readWhileDownloadingThenFinishedAtStartAndUploaded() throws Exception {
		toShelf(id);
		tap(1, id);
		BookViewActivity viewer = viewer();
		assertNotNull(viewer);
		String part = row()[0];
		assertTrue(part, part.endsWith(".part"));
		for (int i = 0; i < 50 && !"0".equals(row()[1]); i++) r.run(200);
		assertEquals("0", row()[2]);
		r.run(500);
		assertTrue(BookExtraDataManager.getInstance(r.app).isDownloadCompleted(part));

		// the next start joins header and pages into the book
		r.launch();
		r.runUntil(BookshelfActivity.class, 60000);
		String book = row()[0];
		assertEquals(part.substring(0, part.length() - ".part".length()), book);
		assertTrue(new File(book).exists());
		assertFalse(new File(part).exists());

		// upload from the book's info: the local copy goes, the book stays in the cloud
		shelf = (BookshelfActivity) r.current();
		shelf.uploadBooks(new String[] { id }, true);
		r.run(300);
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 50 && row()[0] != null; i++) r.run(200);
		assertNull(row()[0]);
		assertFalse(new File(book).exists());
	}
}
