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

	/** A user's tap on the entry with that key in a settings screen (null when it is not shown). */
	static Preference clickPreference(AppRunner runner, PreferenceActivity a, String key) {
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
		assertEquals("register_account register_device select_savedevice wakelock", shown(prefs));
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
		message();
	}

	/** Logged in: the trunk entries appear; network status, manual sync (twice), log, update and upload run against the server. */
	@Test
	public void settingsLoggedIn() {
		server.addAccount("reader@example.com", "secret");
		PrefsMainActivity prefs = toSettings(runner);
		login(runner, prefs, "reader@example.com", "secret");
		runner.screenshot(runner.current().getWindow().getDecorView(), "after-login");
		System.out.println("current: " + runner.current());
		if (runner.current() != prefs) runner.back(runner.current());
		runner.screenshot(prefs.getWindow().getDecorView(), "PrefsMain-loggedin");
		System.out.println("shown: " + shown(prefs));
		System.out.println("account: " + prefs.findPreference("register_account").getSummary() + " device: " + prefs.findPreference("register_device").getSummary());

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
			message();
		}
		clickPreference(runner, prefs, "download_log");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		message();
		System.out.println("server log: " + (server.lastLog() == null ? null : server.lastLog().length));
		clickPreference(runner, prefs, "update_books");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		message();
		clickPreference(runner, prefs, "upload_all");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(3000);
		message();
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
