package jp.zensatec.ebireader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telledex.androidlib.crypt.Digest;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.DownloadTest;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import stubs.server.StandInServer;

/**
 * Cloud books downloaded from the bookshelf (DownloadOperation, EBIDownloadServiceHB): opened as a
 * .part while the pages come, finished at the next start (FixBookFunc), uploaded back to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfDownloadTest {
	AppRunner r;
	StandInServer server;
	String email;
	String id;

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
		Cursor c = r.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "fileURI", "flags", "downloadStatus" },
				"bookId=?", new String[] { id }, null);
		try {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		} finally {
			c.close();
		}
	}

	/** The shelf once the cloud sync has brought the book; the user taps it once. */
	BookshelfActivity tapCloudBook() {
		BookshelfActivity shelf = (BookshelfActivity) r.toShelf();
		if (r.current() instanceof GuidanceActivity) r.back(r.current());
		for (int i = 0; i < 50 && row() == null; i++) r.run(200);
		shelf.reload();
		r.run(1500);
		BookList list = ((BookListPagerAdapter) ((ViewPager) shelf.findViewById(R.id.book_pager)).getAdapter()).getCurrentItem();
		View grid = list.getView().findViewById(R.id.grid);
		AbsListView v = (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : list.getView().findViewById(R.id.list));
		ListAdapter a = v.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (id.equals(((ListItemBook) a.getItem(i)).bookID)) {
				assertFalse(((ListItemBook) a.getItem(i)).isLocal);
				v.performItemClick(v.getChildAt(i), i, i);
			}
		}
		return shelf;
	}

	/** One tap: queued, header first (.part) and opened in the viewer, pages by Range, then done. */
	@Test
	public void readWhileDownloadingThenFinishedAtStartAndUploaded() throws Exception {
		BookshelfActivity shelf = tapCloudBook();
		BookViewActivity viewer = r.runUntil(BookViewActivity.class, 20000);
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
