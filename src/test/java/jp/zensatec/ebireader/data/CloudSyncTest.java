package jp.zensatec.ebireader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import com.telledex.androidlib.crypt.Digest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;
import jp.zensatec.ebireader.prefs.SettingsMain;
import stubs.server.StandInServer;

/** The cloud on the bookshelf: folders and books, the startup and manual syncs, the free-book list. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	AppRunner runner;
	StandInServer server;
	static int sAccounts;
	String email;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		runner = new AppRunner();
		email = "cloud" + (++sAccounts) + "@example.com";
		server.addAccount(email, "Secret1");
	}

	/** The account a login left (RegisterAccount stores it so). */
	static void storedAccount(Context c, String email, String password) throws Exception {
		SettingsMain.updateAccountInfo(c, email, Digest.hash(password.toLowerCase(), "SHA"), password.length(), null);
		SettingsMain.edit(c).putInt("login_type", 1).apply();
	}

	/** A catalog book of two blank pages in the account's cloud folder. */
	String cloudBook(String folder, String name) throws Exception {
		File page = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("name", name);
		meta.put("writer", "Writer");
		return server.addCloudBook(email, folder, meta, page, page);
	}

	/** The book downloaded to this device earlier (the row the download service leaves). */
	void downloaded(String bookId) {
		ContentValues cv = new ContentValues();
		cv.put("downloadDate", System.currentTimeMillis());
		cv.put("fileName", bookId + ".ebija");
		cv.put("fileURI", "/sdcard/" + bookId + ".ebija");
		if (runner.app.getContentResolver().update(EBookBook.CONTENT_URI, cv, "bookId=?", new String[] { bookId }) == 0) {
			cv.put("bookId", bookId);
			cv.put("folder_id", 2);
			runner.app.getContentResolver().insert(EBookBook.CONTENT_URI, cv);
		}
	}

	static String column(Context c, Uri uri, String col, String where) {
		StringBuilder sb = new StringBuilder();
		try (Cursor cu = c.getContentResolver().query(uri, new String[] { col }, where, null, col)) {
			while (cu.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(cu.getString(0));
		}
		return sb.toString();
	}

	/** The cloud's folders and books appear on the bookshelf after the start and the shelf's sync. */
	@Test
	public void cloudFoldersAndBooksOnShelf() throws Exception {
		String novel = cloudBook("Novels", "A Novel");
		String comic = cloudBook("Comics", "A Comic");
		storedAccount(runner.app, email, "Secret1");
		BookshelfActivity shelf = (BookshelfActivity) runner.toShelf();
		assertTrue(column(runner.app, EBookFolder.CONTENT_URI, "folderName", "attrib <> 1").contains("Comics,Novels"));
		runner.run(12000);
		runner.screenshot(shelf.getWindow().getDecorView(), "shelf-cloud-books");
		assertEquals("A Comic,A Novel", column(runner.app, EBookBook.CONTENT_URI, "bookName", "bookId in ('" + novel + "','" + comic + "')"));
	}

	/** At the start, a downloaded book that was deleted from the cloud (on another device) goes from the shelf. */
	@Test
	public void startupSyncDropsBookDeletedInCloud() throws Exception {
		String kept = cloudBook(null, "Kept");
		String gone = cloudBook(null, "Gone");
		storedAccount(runner.app, email, "Secret1");
		downloaded(kept);
		downloaded(gone);
		new EBITrunkClient(runner.app).deleteBooks(gone, "XX", 1, 1, false);
		assertNotNull(runner.toShelf());
		assertEquals(kept, column(runner.app, EBookBook.CONTENT_URI, "bookId", "downloadDate <> 0"));
	}

	/** Settings, "Sync now": the same for a book deleted in the cloud while the app runs; the user is told it worked. */
	@Test
	public void manualSync() throws Exception {
		String gone = cloudBook(null, "Gone");
		storedAccount(runner.app, email, "Secret1");
		BookshelfActivity shelf = (BookshelfActivity) runner.toShelf();
		downloaded(gone);
		new EBITrunkClient(runner.app).deleteBooks(gone, "XX", 1, 1, false);
		runner.click(shelf, R.id.menu_setting);
		PrefsMainActivity prefs = runner.runUntil(PrefsMainActivity.class, 10000);
		clickPreference(prefs, "sync_trunk");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		assertEquals(runner.app.getString(R.string.success_to_sync), message());
		assertEquals("", column(runner.app, EBookBook.CONTENT_URI, "bookId", "downloadDate <> 0"));
	}

	/** The free-book flavour: a guest's bookshelf lists the books given away now (folder 3), not expired ones. */
	@Test
	public void freeBookList() throws Exception {
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("name", "Free Now");
		File page = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		String free = server.addFreeBook(meta, page);
		meta.put("name", "Was Free");
		meta.put("expire", "200001010000");
		server.addFreeBook(meta, page);
		BuildConfig.FREEBOOK = Boolean.TRUE;
		try {
			assertNotNull(runner.toShelf());
			runner.run(2000);
		} finally {
			BuildConfig.FREEBOOK = Boolean.FALSE;
		}
		String shown = column(runner.app, EBookBook.CONTENT_URI, "bookName", "folder_id = 3");
		System.out.println("free books: " + shown);
		assertTrue(shown.contains("Free Now") && !shown.contains("Was Free"));
	}

	/** A user's tap on the settings entry with that key. */
	void clickPreference(PrefsMainActivity a, String key) {
		android.widget.ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError(key + " not shown");
	}

	static String message() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.TextView t = d == null ? null : (android.widget.TextView) d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}
}
