package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.File;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import stubs.server.StandInServer;

/** The settings screens, each reached from the app's start as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	AppRunner runner;
	StandInServer server;

	@Before
	public void setUp() {
		server = AppRunner.server();
		runner = new AppRunner();
	}

	/** Bookshelf, bottom menu "Settings". */
	static PrefsMainActivity toSettings(AppRunner runner) {
		android.app.Activity shelf = runner.toShelf();
		runner.click(shelf, R.id.menu_setting);
		return runner.runUntil(PrefsMainActivity.class, 10000);
	}

	/** Bookshelf, bottom menu "Settings", then "Bookshelf settings". */
	public static PrefsBookshelfActivity toBookshelfSettings(AppRunner runner, Activity shelf) {
		runner.click(shelf, R.id.menu_setting);
		clickPreference(runner, runner.runUntil(PrefsMainActivity.class, 10000), "bookshelf_settings");
		return runner.runUntil(PrefsBookshelfActivity.class, 5000);
	}

	/** A user's tap on the entry with that key in a settings screen (null when it is not shown). */
	public static Preference clickPreference(AppRunner runner, PreferenceActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object item = ad.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				System.out.println("click preference " + key + " in " + a.getClass().getSimpleName());
				list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
				return (Preference) item;
			}
		}
		return null;
	}

	/** The message of the dialog shown last, or null. */
	static String message() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		android.widget.TextView t = d == null ? null : (android.widget.TextView) d.findViewById(android.R.id.message);
		String m = t == null ? null : t.getText().toString();
		System.out.println("dialog says: " + m);
		return m;
	}

	/** The keys of the entries shown, in order. */
	static String shown(PreferenceActivity a) {
		StringBuilder sb = new StringBuilder();
		ListAdapter ad = a.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object item = ad.getItem(i);
			if (item instanceof Preference) sb.append(((Preference) item).getKey()).append(' ');
		}
		return sb.toString().trim();
	}

	/** Logged out: account, device, storage, wakelock only; the wakelock choice reaches the download service's file and the store. */
	@Test
	public void settingsLoggedOut() {
		PrefsMainActivity prefs = toSettings(runner);
		runner.run(1000);
		runner.screenshot(prefs.getWindow().getDecorView(), "PrefsMain-loggedout");
		assertEquals("register_account register_device book_scanner bookshelf_settings select_savedevice wakelock", shown(prefs));
		assertEquals(prefs.getString(R.string.summary_trunk_login_parameter), prefs.findPreference("register_account").getSummary());

		clickPreference(runner, prefs, "wakelock");
		runner.run(200);
		runner.back(prefs);
		assertFalse(SettingsMain.get(runner.app).getBoolean("wakelock", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(runner.app).getBoolean("wakelock", true));
	}

	/** Logs in from the settings screen as a user does: account entry, e-mail and password, login. */
	static void login(AppRunner runner, PrefsMainActivity prefs, String email, String password) {
		clickPreference(runner, prefs, "register_account");
		RegisterAccount acc = runner.runUntil(RegisterAccount.class, 5000);
		((android.widget.EditText) acc.findViewById(R.id.pref_account_name)).setText(email);
		((android.widget.EditText) acc.findViewById(R.id.pref_account_passwd)).setText(password);
		runner.click(acc, R.id.login);
		runner.run(5000);
		assertEquals(acc.getString(R.string.account_register_complete), message());
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.back(acc);
	}

	/** Logged in: the trunk entries appear; network status, manual sync (twice), download log, update and upload run against the server. */
	@Test
	public void settingsLoggedIn() {
		server.addAccount("reader@example.com", "secret");
		PrefsMainActivity prefs = toSettings(runner);
		login(runner, prefs, "reader@example.com", "secret");
		runner.screenshot(prefs.getWindow().getDecorView(), "PrefsMain-loggedin");
		assertEquals("confirm_account_title register_account register_device sync_trunk_title sync_trunk upload_all update_books"
				+ " book_scanner bookshelf_settings select_savedevice wakelock notification_setting notification_help download_log network_status help", shown(prefs));
		assertEquals("reader", prefs.findPreference("register_account").getSummary());
		System.out.println("device: " + prefs.findPreference("register_device").getSummary());

		server.setMaintenance(false, "2030/01/01 02:00");
		clickPreference(runner, prefs, "network_status");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(2000);
		System.out.println("network status: " + prefs.findPreference("network_status").getSummary());

		for (int i = 0; i < 2; i++) {
			clickPreference(runner, prefs, "sync_trunk");
			runner.run(200);
			runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
			runner.run(3000);
			assertEquals(prefs.getString(R.string.success_to_sync), message());
		}
		byte[] sent = server.lastLog();
		clickPreference(runner, prefs, "download_log");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		assertTrue(sent == server.lastLog()); // no download log yet: nothing sent
		clickPreference(runner, prefs, "update_books");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no downloaded book: the spinner goes, no notice
		clickPreference(runner, prefs, "upload_all");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		assertEquals(prefs.getString(R.string.no_book_for_upload), message());
	}

	/** A download through a link (the download service logs it); back on the screen it was started from. @return the book id */
	String download(String email, String name) throws Exception {
		String id = jp.zensatec.ebireader.net.DownloadTest.cloudBook(server, email, name);
		runner.start(new android.content.Intent(runner.app, jp.zensatec.ebireader.net.DownloadActivity.class)
				.setData(android.net.Uri.parse("ebdl://123400011223171225action://trunk_download?bookid=" + id + "&open=no&title=" + name)));
		runner.run(4000);
		runner.back(runner.current());
		return id;
	}

	/** The last log the server received, decrypted (the send key is the placeholder this copy has). */
	String lastLog() throws Exception {
		byte[] sent = java.util.Base64.getMimeDecoder().decode(server.lastLog());
		String log = new String(com.telledex.androidlib.crypt.DES.decryptDotNet(sent, "YOUR_LOG_SEND_KEY"), "UTF-8");
		System.out.println("log sent: " + log);
		return log;
	}

	/**
	 * After a download, "send download log" in Settings sends that log to the server (and removes
	 * it); so does the legacy SendLog screen after the next download.
	 */
	@Test
	public void downloadLogSent() throws Exception {
		server.addAccount("log@example.com", "secret");
		PrefsMainActivity prefs = toSettings(runner);
		login(runner, prefs, "log@example.com", "secret");
		download("log@example.com", "Logged");
		clickPreference(runner, prefs, "download_log");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		String log = lastLog();
		assertTrue(log.contains("<errkind>Download log</errkind>") && log.contains("<email>log@example.com</email>") && log.contains("commit to trunk"));
		assertFalse(runner.app.getFileStreamPath("download.txt").exists());

		String id = download("log@example.com", "Logged again");
		SendLog send = (SendLog) runner.start(new android.content.Intent(runner.app, SendLog.class));
		runner.click(send, R.id.button_ok);
		runner.run(3000);
		assertEquals(prefs.getString(R.string.success_to_send), message());
		log = lastLog();
		assertTrue(log.contains("<errkind>ebiReader Download log</errkind>") && log.contains("bookid=" + id));
	}

	/**
	 * Update books: a downloaded book of this device decodes (the done notice); a copy issued for
	 * another device does not, so its key is asked for again, which the server refuses (an error).
	 */
	@Test
	public void updateBooks() throws Exception {
		server.addAccount("update@example.com", "secret");
		PrefsMainActivity prefs = toSettings(runner);
		login(runner, prefs, "update@example.com", "secret");
		for (String env : new String[] { Utils.getEnvID(runner.app), "ANOTHER-DEVICE-ENVID" }) {
			PrefsAdvTest.makeBook(runner, "JPN-BK-upd-" + env.hashCode(), env.hashCode() + ".ebix", env);
			clickPreference(runner, prefs, "update_books");
			runner.run(200);
			runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
			runner.run(3000);
			assertEquals(env.equals(Utils.getEnvID(runner.app)) ? prefs.getString(R.string.after_update_books)
					: prefs.getString(R.string.trunk_error_status_9999), message());
			runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
	}

	/**
	 * On the campaign's device, after "do not show again", Settings offers the campaign info; it
	 * clears the skip, so the next start shows the campaign again.
	 */
	@Test
	public void campaignInfo() {
		org.robolectric.shadows.ShadowBuild.setManufacturer("zensatec");
		org.robolectric.shadows.ShadowBuild.setModel("EBI-BUNDLE-TEST");
		runner.launch();
		runner.clickWhenShown(runner.runUntil(ViewEULA.class, 60000), R.id.button_ok, 10000);
		runner.runUntil(jp.zensatec.ebireader.campaign.CampaignActivity.class, 60000);
		runner.run(200);
		((android.widget.CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.skip)).setChecked(true);
		runner.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		runner.run(1000);
		Activity shelf = null;
		for (Activity a : runner.reached) if (a instanceof BookshelfActivity) shelf = a;
		runner.click(shelf, R.id.menu_setting);
		PrefsMainActivity prefs = runner.runUntil(PrefsMainActivity.class, 10000);
		assertEquals("register_account register_device book_scanner bookshelf_settings select_savedevice wakelock campaign_info", shown(prefs));
		assertTrue(jp.zensatec.ebireader.campaign.CampaignUtil.getSkipCouponTime(prefs) > 0);
		clickPreference(runner, prefs, "campaign_info");
		runner.run(200);
		assertEquals(prefs.getString(R.string.campaign_info_summary), message());
		assertEquals(0, jp.zensatec.ebireader.campaign.CampaignUtil.getSkipCouponTime(prefs));
		runner.launch();
		assertNotNull(runner.runUntil(jp.zensatec.ebireader.campaign.CampaignActivity.class, 30000));
	}

	/** Opened with AUTO_SYNC while logged in, the screen syncs once; the sync entry still syncs afterwards. */
	@Test
	public void autoSyncThenManualSync() {
		server.addAccount("auto@example.com", "secret");
		PrefsMainActivity first = toSettings(runner);
		login(runner, first, "auto@example.com", "secret");
		PrefsMainActivity prefs = (PrefsMainActivity) runner.start(new android.content.Intent(runner.app, PrefsMainActivity.class)
				.putExtra("intent.arg.AUTO_SYNC", true));
		runner.run(3000);
		assertEquals(prefs.getString(R.string.success_to_sync), message());
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		clickPreference(runner, prefs, "sync_trunk");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		assertEquals(prefs.getString(R.string.success_to_sync), message());
	}

	/**
	 * Storage: with an SD card, the books move from built-in storage to it (files copied, rows
	 * repointed, sources removed); a move whose files need more than the card's free space is refused.
	 */
	@Test
	public void storageMoveAndRefusal() throws Exception {
		File sd = new File(runner.app.getCacheDir().getParentFile(), "sdcard1");
		sd.mkdirs();
		android.os.storage.StorageManager sm = (android.os.storage.StorageManager) runner.app.getSystemService(android.content.Context.STORAGE_SERVICE);
		org.robolectric.Shadows.shadowOf(sm).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("sd", sd, "SD card",
				android.os.Process.myUserHandle(), "mounted").setIsRemovable(true).build());
		PrefsMainActivity prefs = toSettings(runner);
		File book = PrefsAdvTest.makeBook(runner, "JPN-BK-move-1", "move.ebi");
		// A companion file of the book that does not fit on the card (sparse: it takes no disk).
		File big = new File(book.getParent(), "move.dat");
		try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(big, "rw")) {
			r.setLength(sd.getUsableSpace());
		}
		clickPreference(runner, prefs, "select_savedevice");
		runner.run(200);
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		runner.screenshot(pick.getWindow().getDecorView(), "select-savedevice");
		pick.getListView().performItemClick(null, 1, 1); // the SD card
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE); // copy the books
		assertEquals(prefs.getString(R.string.savedevice_capanotenough), message());
		assertTrue(book.exists());

		big.delete();
		clickPreference(runner, prefs, "select_savedevice");
		runner.run(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(5000);
		String path = SettingsMain.get(runner.app).getString("current_savedevice_path", null);
		System.out.println("now on " + path + " summary " + prefs.findPreference("select_savedevice").getSummary());
		assertTrue(path.startsWith(sd.getPath()));
		assertTrue(new File(path + "/jp.zensatec/move.ebi").exists());
		assertFalse(book.exists());
		android.database.Cursor c = runner.app.getContentResolver().query(jp.zensatec.ebireader.db.EBookBook.CONTENT_URI,
				new String[] { "fileURI" }, "fileName = ?", new String[] { "move.ebi" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(path + "/jp.zensatec/move.ebi", c.getString(0));
		c.close();
	}
}
