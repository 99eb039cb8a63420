/*
 * Exercises EBIHttpClient's status-line rules and the trunk calls of EBIHttpClient and
 * EBITrunkClient against the server that AppRunner.server() returns. setUp creates an account and
 * one two-page cloud book in a folder named Novels, keeping its ID in bookId. It then stores the
 * account in settings with no session ID, so each test begins logged out. Failures are compared by
 * code: the code helper runs a call and returns the EBIHttpException code, or throws
 * AssertionError when the call succeeds.
 */
package jp.zensatec.ebireader.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;

import com.telledex.androidlib.crypt.Digest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.EnvID;
import jp.zensatec.ebireader.prefs.SettingsMain;
import stubs.server.StandInServer;

/**
 * The status-line and error-code rules of EBIHttpClient, and the app's trunk clients against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EBIHttpClientTest {

	private static final String EMAIL = "reader@example.com";
	private static final String PASSWORD = "secret1";

	private StandInServer server;
	private Application app;
	private EBIHttpClient client;
	private String bookId;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		server.addAccount(EMAIL, PASSWORD);
		File page = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("name", "Cloud Book");
		meta.put("writer", "Writer");
		bookId = server.addCloudBook(EMAIL, "Novels", meta, page, page);
		app = RuntimeEnvironment.getApplication();
		// Stores the SHA digest of the password and its length, 7, the same way the login path
		// stores them.
		SettingsMain.updateAccountInfo(app, EMAIL, Digest.hash(PASSWORD, "SHA"), PASSWORD.length(), null);
		// Without a stored session, the first trunk call must log in.
		SettingsMain.edit(app).remove("sessionID").apply();
		client = new EBIHttpClient(app, true);
	}

	/** Line 1 "code TAB message": 0-999 pass, below 0 and from 1000 throw, and an unreadable line is -9999. */
	@Test
	public void statusLine() throws Exception {
		client.checkStatus("0\tOK");
		client.checkStatus("999\tinfo");
		assertEquals(999, client.mStatus);
		assertEquals("info", client.mStatusString);
		// None of these lines may pass. A line with a leading number throws with that number
		// ("-1\tbad" gives -1, "1000\tbad" gives 1000), while "OK" and null, which carry no code,
		// give -9999.
		for (String line : new String[] { "1000\tbad", "-1\tbad", "OK", null }) {
			try {
				client.checkStatus(line);
				fail(line);
			} catch (EBIHttpException e) {
				assertEquals(line, line == null || line.equals("OK") ? -9999 : Integer.parseInt(line.split("\t")[0]), e.code);
			}
		}
	}

	/** A login reads the session, e-mail and nickname lines; the server's refusals become their codes. */
	@Test
	public void loginAndServerCodes() throws Exception {
		String session = client.trunkConnect("login", EMAIL, Digest.hash(PASSWORD, "SHA"), "ENV-A", "1.0", 1);
		assertEquals(EMAIL, client.mEmail);
		assertEquals("reader", client.mNickname);
		// The server's refusals arrive as codes: 1003 for a wrong password and 1004 for an unknown
		// address.
		assertEquals(1003, code(() -> client.trunkConnect("login", EMAIL, Digest.hash("wrong", "SHA"), "ENV-A", "1.0", 1)));
		assertEquals(1004, code(() -> client.trunkConnect("login", "nobody@example.com", "x", "ENV-A", "1.0", 1)));
		// no account: refused by the client before any request
		assertEquals(9000, code(() -> client.trunkConnect("login", "", "", "ENV-A", "1.0", 1)));
		// 1001 is an unknown session, and 1002 below is a session replaced by a later login of the
		// same device.
		assertEquals(1001, code(() -> client.getFolderList("no-such-session", "2")));
		// a newer login of the same device takes the session over
		client.trunkConnect("login", EMAIL, Digest.hash(PASSWORD, "SHA"), "ENV-A", "1.0", 1);
		assertEquals(1002, code(() -> client.getFolderList(session, "2")));
		// status 1 passes checkStatus but is an error for get_autographed
		String fresh = client.trunkConnect("login", EMAIL, Digest.hash(PASSWORD, "SHA"), "ENV-A", "1.0", 1);
		assertEquals(1, code(() -> client.getAutographed(fresh, bookId)));
	}

	/** A non-2xx HTTP status is its negative, and an I/O failure is -4000. */
	@Test
	public void httpAndIoErrors() throws Exception {
		// The base URL is read from a system property for each new client. It is restored in
		// finally so that the last call, and later tests, reach the server again.
		String base = System.getProperty("ebireader.server");
		try {
			// An unknown path gets HTTP 404, which is reported as -404.
			System.setProperty("ebireader.server", base + "nothing/");
			assertEquals(-404, code(() -> new EBIHttpClient(app, false).getReaderVersion("android", null)));
			// No connection succeeds at this loopback address, so the request fails with an I/O
			// error, reported as -4000.
			System.setProperty("ebireader.server", "http://127.0.0.1:9/");
			assertEquals(-4000, code(() -> new EBIHttpClient(app, false).getReaderVersion("android", null)));
		} finally {
			System.setProperty("ebireader.server", base);
		}
		assertEquals("1.0.0", client.getReaderVersion("android", null).get("minimum"));
	}

	/** EBITrunkClient logs in with the stored account, and after an expired session logs in once more. */
	@Test
	public void trunkClientLogsInAgainAfterExpiry() throws Exception {
		EBITrunkClient trunk = new EBITrunkClient(app);
		assertTrue(names(trunk.getFolderList("2")).contains("Novels"));
		// EBITrunkClient logged in by itself and saved its session under sessionID. After
		// expireSessions, createFolder must log in again, and the saved ID then differs.
		String first = SettingsMain.get(app).getString("sessionID", null);
		server.expireSessions();
		trunk.createFolder("Comics");
		assertTrue(names(trunk.getFolderList("2")).contains("Comics"));
		assertNotEquals(first, SettingsMain.get(app).getString("sessionID", null));
	}

	/** Folders, books, devices, reading state and sync round-trip through the app's trunk client. */
	@Test
	public void trunkClientRoundTrips() throws Exception {
		EBITrunkClient trunk = new EBITrunkClient(app);
		trunk.createFolder("Comics");
		// The folder list gives the ID that renameFolder and moveBooks take; moveBooks wants it as
		// a string.
		int comics = trunkId(trunk.getFolderList("2"), "Comics");
		trunk.renameFolder(comics, "Manga");
		trunk.moveBooks(new String[] { bookId }, Integer.toString(comics));
		List<ContentValues> books = trunk.getBookList(comics, 0, 1, 10, null, null);
		assertEquals(bookId, books.get(0).getAsString("bookId"));
		assertEquals("Cloud Book", books.get(0).getAsString("bookName"));
		// The renamed folder's trunkCount is 1 after the move.
		assertEquals(1, trunkCount(trunk.getFolderList("2"), "Manga"));

		// this device, registered and marked "self"
		trunk.registDevice("Phone");
		Map<String, String> self = trunk.getDeviceList().get(0);
		assertEquals("self", self.get("category"));
		trunk.renameDevice(self.get("pcid"), "Tablet");
		assertEquals("Tablet", trunk.getDeviceList().get(0).get("name"));

		// reading state
		trunk.updateCondition(bookId, null, "1\t2", "page\tmark", "2026/01/02 03:04:05");
		Map<String, String> state = trunk.getCondition(bookId, null, null);
		assertEquals("page", state.get("node1"));
		assertEquals("mark", state.get("node2"));
		// Asking for changes since the same timestamp gives count 0.
		assertEquals("0", trunk.getCondition(bookId, null, "2026/01/02 03:04:05").get("count"));

		// the book file, issued for this device; its key is never issued
		Map<String, String> info = trunk.downloadEbix(bookId);
		assertEquals("", info.get("key"));
		HttpURLConnection c = (HttpURLConnection) new URL(info.get("url")).openConnection();
		c.setRequestProperty("Range", "bytes=128-");
		assertEquals(206, c.getResponseCode());
		byte[] head = new byte[8];
		try (InputStream in = c.getInputStream()) {
			in.read(head);
		}
		assertEquals(new EnvID(app).getEnvID().substring(0, 8), new String(head, "US-ASCII"));
		try {
			trunk.getDownloadKey(bookId, "XX");
			fail();
		} catch (EBITrunkException e) {
			assertEquals(1004, e.code);
		}

		// deleted from the cloud: the next sync tells other copies to delete it
		trunk.deleteBooks(bookId, "XX", 1, 1, false);
		// The two tab-separated entries are the deleted book and a book absent from the cloud.
		// Only the first comes back with mode "del".
		List<Map<String, String>> sync = trunk.synchronizeIntegration(2, bookId + "\tJPN-OTHER", "0\t0", "XX\tXX", "0\t0", null);
		assertEquals("del", sync.get(0).get("mode"));
		assertNotEquals("del", sync.get(1).get("mode"));
		assertNull(trunk.getBookList(-1, 0, 1, 10, null, null));
		assertEquals("OK", trunk.getSynchronizeStatus("account"));
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed to code.
	 */
	private interface Call {
		void run() throws Exception;
	}

	private static int code(Call call) throws Exception {
		try {
			call.run();
		} catch (EBIHttpException e) {
			return e.code;
		}
		throw new AssertionError("no error");
	}

	/**
	 * Keeps the list's order, so an index found here addresses the same entry in folders.
	 */
	private static List<String> names(List<ContentValues> folders) {
		List<String> r = new java.util.ArrayList<String>();
		for (ContentValues v : folders) {
			r.add(v.getAsString("folderName"));
		}
		return r;
	}

	/**
	 * A missing name gives indexOf -1, and get then throws IndexOutOfBoundsException.
	 */
	private static int trunkId(List<ContentValues> folders, String name) {
		return folders.get(names(folders).indexOf(name)).getAsInteger("trunkID");
	}

	private static int trunkCount(List<ContentValues> folders, String name) {
		return folders.get(names(folders).indexOf(name)).getAsInteger("trunkCount");
	}
}
