package jp.zensatec.ebireader.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.telledex.androidlib.crypt.Digest;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookDownload;
import jp.zensatec.ebireader.prefs.DownloadLogViewer;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.SyncTrunk;
import stubs.server.StandInServer;

/**
 * Downloads through net.EBIDownloadService (DownloadActivity's list: EBDL and trunk links), each
 * from the app's start against the stand-in server, logged in with a registered device.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final String PASSWORD = "secret1";

	StandInServer server;
	AppRunner runner;
	String email;
	Activity shelf;

	@Before
	public void toShelf() throws Exception {
		server = AppRunner.server();
		runner = new AppRunner();
		email = "dl" + System.nanoTime() + "@example.com";
		server.addAccount(email, PASSWORD);
		SettingsMain.updateAccountInfo(runner.app, email, Digest.hash(PASSWORD, "SHA"), PASSWORD.length(), null);
		EBIHttpClient c = new EBIHttpClient(runner.app, false);
		c.registDevice(c.connect(true), "Phone");
		shelf = runner.toShelf();
	}

	/** A cloud book of two pages, in no folder (the trunk's folder 0) and with an sku. */
	public static String cloudBook(StandInServer server, String email, String name, String... moreMeta) throws Exception {
		return cloudBookIn(server, email, null, name, moreMeta);
	}

	/** The same in the cloud folder of that name (null: none). */
	static String cloudBookIn(StandInServer server, String email, String folder, String name, String... moreMeta) throws Exception {
		File page = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		java.util.Map<String, String> meta = new java.util.HashMap<String, String>();
		meta.put("name", name);
		meta.put("writer", "Writer of " + name); // an author of its own: no author stacks
		meta.put("sku", "SKU-" + name.hashCode());
		for (int i = 0; i < moreMeta.length; i += 2) meta.put(moreMeta[i], moreMeta[i + 1]);
		return server.addCloudBook(email, folder, meta, page, page);
	}

	/** The link as the shop hands it out: "ebdl://" + random, version 00, time, then the body. */
	static Uri ebdl(String body) {
		return Uri.parse("ebdl://123400" + "011223171225" + body);
	}

	/** DownloadActivity opened with a link, as the old shelves open it, run until cls is reached. */
	<T extends Activity> T follow(Uri link, Class<T> cls) {
		runner.start(new Intent(runner.app, DownloadActivity.class).setData(link));
		if (cls != null) return runner.runUntil(cls, 20000);
		runner.run(4000);
		return null;
	}

	String[] book(String bookId) {
		Cursor c = runner.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "fileURI", "fileName" }, "bookId=?",
				new String[] { bookId }, null);
		try {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		} finally {
			c.close();
		}
	}

	String log() {
		Activity v = runner.start(new Intent(runner.app, DownloadLogViewer.class));
		return ((TextView) v.findViewById(R.id.text1)).getText().toString();
	}

	/** EBDL list: the book is fetched (name from the redirect), registered, opened, noticed and logged. */
	@Test
	public void ebdlLinkDownloadsAndOpens() throws Exception {
		String id = cloudBook(server, email, "Linked");
		String link = new EBIHttpClient(runner.app, false).downloadEbdl(SettingsMain.get(runner.app).getString("sessionID", null), "SKU-" + "Linked".hashCode());
		BookViewActivity viewer = follow(Uri.parse(link), BookViewActivity.class);
		assertNotNull(viewer);
		String[] row = book(id);
		assertEquals(id + ".ebix", row[1]);
		assertEquals(new File(Build.BOOK_DIR, id + ".ebix").getPath(), row[0]);
		assertTrue(new File(row[0]).length() > 0);
		assertTrue(BookExtraDataManager.getInstance(runner.app).isDownloadCompleted(row[0]));
		Cursor q = runner.app.getContentResolver().query(EBookDownload.CONTENT_URI, null, null, null, null);
		assertEquals(0, q.getCount());
		q.close();
		NotificationManager nm = (NotificationManager) runner.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		String log = log();
		assertTrue(log, log.contains("prepare ebdl=") && log.contains("insert to book db complete"));
	}

	/**
	 * action://trunk_download: download_book, download_ebija, then commit; the name comes from the
	 * row. A book in one of the account's cloud folders comes the same way.
	 */
	@Test
	public void trunkActionCommits() throws Exception {
		for (String id : new String[] { cloudBook(server, email, "Trunk"), cloudBookIn(server, email, "Novels", "Filed") }) {
			follow(ebdl("action://trunk_download?bookid=" + id + "&open=no&title=Trunk"), null);
			String[] row = book(id);
			assertEquals(id + ".ebija", row[1]);
			assertTrue(new File(row[0]).exists());
		}
		assertTrue(log().contains("commit to trunk"));
	}

	/** action://trunk_sync with one, then two of the cloud's books on the device: each sync ends in "success". */
	@Test
	public void trunkSyncLinkEndsInSuccess() throws Exception {
		for (String name : new String[] { "First", "Second" }) {
			String id = cloudBook(server, email, name);
			follow(ebdl("action://trunk_download?bookid=" + id + "&open=no&title=" + name), null);
			follow(ebdl("action://trunk_sync"), SyncTrunk.class);
			runner.run(3000);
			TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			assertEquals(runner.app.getString(R.string.success_to_sync), message.getText().toString());
		}
	}

	/** A trunk book listed without its file name (no redirect either): the name comes from Content-Type ("name=ID.ebi"). */
	@Test
	public void fileNameFromContentType() throws Exception {
		String id = cloudBook(server, email, "Nameless", "ebiFilename", "");
		follow(ebdl("action://trunk_download?bookid=" + id + "&open=no&title=Nameless"), null);
		assertEquals(id + ".ebija", book(id)[1]);
	}

	/** A server error (500): rolled back, the book stays in the cloud only; from the failure notice the user downloads again. */
	@Test
	public void serverErrorRollsBackThenRetryFromTheNotice() throws Exception {
		String id = cloudBook(server, email, "Refused");
		server.failNextFile(false);
		follow(ebdl("action://trunk_download?bookid=" + id + "&open=no&title=Refused"), null);
		assertNull(book(id));
		assertTrue(log().contains("rollback to trunk"));
		NotificationManager nm = (NotificationManager) runner.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Activity list = runner.start(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
		runner.click(list, R.id.download);
		runner.run(4000);
		assertTrue(new File(book(id)[0]).exists());
		assertTrue(log().contains("commit to trunk"));
	}

	/** Settings, "upload all": the downloaded book goes to the cloud, its local copy is removed, the cloud keeps it. */
	@Test
	public void uploadAllFromSettings() throws Exception {
		String id = cloudBook(server, email, "Uploaded");
		follow(ebdl("action://trunk_download?bookid=" + id + "&open=no&title=Uploaded"), null);
		String file = book(id)[0];
		runner.click(shelf, R.id.menu_setting);
		android.preference.PreferenceActivity prefs = runner.runUntil(jp.zensatec.ebireader.prefs.PrefsMainActivity.class, 10000);
		android.widget.ListView lv = prefs.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && "upload_all".equals(((android.preference.Preference) item).getKey())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			}
		}
		runner.run(200);
		runner.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 50 && book(id)[0] != null; i++) runner.run(200);
		assertNull(book(id)[0]);
		assertFalse(new File(file).exists());
		EBIHttpClient c = new EBIHttpClient(runner.app, false);
		assertTrue(c.getBookList(c.connect(false), 0).toString().contains(id));
	}

	/** A transfer broken off: rolled back, no local book, the row kept as failed, the error shown. */
	@Test
	public void shortBodyRollsBack() throws Exception {
		String id = cloudBook(server, email, "Broken");
		server.failNextFile(true);
		follow(ebdl("action://trunk_download?bookid=" + id + "&open=no&title=Broken"), null);
		assertNull(book(id));
		assertFalse(new File(Build.BOOK_DIR, id + ".ebija").exists());
		Cursor q = runner.app.getContentResolver().query(EBookDownload.CONTENT_URI, new String[] { "status" }, null, null, null);
		assertTrue(q.moveToFirst());
		assertEquals(2, q.getInt(0));
		q.close();
		assertTrue(log().contains("rollback to trunk"));
	}
}
