package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBITrunkClient;
import stubs.BookMaker;
import stubs.server.StandInServer;

/** Restore books (BookScanner) from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookScannerTest {

	/** A 4-page book in the book folder, issued for envID. */
	static File bookFile(String bookId, String name, String envID) throws Exception {
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("bookId", bookId);
		meta.put("name", name);
		File f = new File(Build.BOOK_DIR, bookId + ".ebix");
		BookMaker.make(f, envID, Collections.nCopies(4, page()), meta);
		return f;
	}

	static String shelf(AppRunner runner) {
		try (android.database.Cursor c = runner.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "bookName" }, "bookId='JPN-RST-1'", null, null)) {
			return c.moveToNext() ? c.getString(0) : "";
		}
	}

	static File page() throws Exception {
		File page = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		return page;
	}

	/**
	 * Logged in; the book folder holds a book deleted from the cloud, a free book (-9-B), a book on
	 * the shelf and a copy for another device. The scan lists only the first; Restore puts it back
	 * into the account's cloud (the bookshelf's sync then lists it) and removes the free book's file.
	 */
	@Test
	public void scanAndRestore() throws Exception {
		StandInServer server = AppRunner.server();
		AppRunner runner = new AppRunner();
		server.addAccount("restore@example.com", "Secret1");
		runner.click(runner.toShelf(), R.id.menu_setting);
		PrefsMainActivity prefs = runner.runUntil(PrefsMainActivity.class, 10000);
		PrefsTest.login(runner, prefs, "restore@example.com", "Secret1");
		String envID = Utils.getEnvID(runner.app);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("bookId", "JPN-RST-1");
		meta.put("name", "Lost book");
		server.addCloudBook("restore@example.com", null, meta, page());
		new EBITrunkClient(runner.app).deleteBooks("JPN-RST-1", "XX", 1, 1, false);
		bookFile("JPN-RST-1", "Lost book", envID);
		File free = bookFile("JPN-RST-9-B", "Free book", envID);
		bookFile("JPN-RST-2", "Shelf book", envID);
		ContentValues cv = new ContentValues();
		cv.put("bookId", "JPN-RST-2");
		cv.put("folder_id", 2);
		runner.app.getContentResolver().insert(EBookBook.CONTENT_URI, cv);
		File other = bookFile("JPN-RST-3", "Other device's book", "OTHER-DEVICE-ID");

		PrefsTest.clickPreference(runner, prefs, "book_scanner");
		BookScanner scan = runner.runUntil(BookScanner.class, 5000);
		runner.click(scan, R.id.Button01);
		runner.run(3000);
		assertEquals(runner.app.getString(R.string.recover_book) + "Lost book\n",
				((TextView) scan.findViewById(R.id.TextView01)).getText().toString());
		runner.click(scan, R.id.Button01);
		runner.run(3000);
		assertEquals(runner.app.getString(R.string.recover_done), PrefsTest.message());
		assertFalse(free.exists());
		assertTrue(other.exists());
		runner.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(scan.isFinishing());
		runner.back(runner.current());
		for (int i = 0; i < 30 && shelf(runner).isEmpty(); i++) runner.run(500);
		assertEquals("Lost book", shelf(runner));
	}
}
