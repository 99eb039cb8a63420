package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.telledex.androidlib.crypt.Digest;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBITrunkClient;
import stubs.server.StandInServer;

/** Account and device jobs from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	AppRunner runner;
	StandInServer server;
	static int sAccounts;
	String email;

	@Before
	public void setUp() {
		server = AppRunner.server();
		runner = new AppRunner();
		email = "acct" + (++sAccounts) + "@example.com";
		server.addAccount(email, "Secret1");
	}

	/** The account a login left (RegisterAccount stores it so). */
	void storedAccount() throws Exception {
		SettingsMain.updateAccountInfo(runner.app, email, Digest.hash("secret1", "SHA"), 7, null);
		SettingsMain.edit(runner.app).putInt("login_type", 1).apply();
	}

	/** Types the address and password and taps Login; returns the message shown. */
	String login(RegisterAccount acc, String password) {
		((EditText) acc.findViewById(R.id.pref_account_name)).setText(email);
		((EditText) acc.findViewById(R.id.pref_account_passwd)).setText(password);
		runner.click(acc, R.id.login);
		runner.run(3000);
		return message();
	}

	/** The message of the alert shown last (a progress dialog may be on top of it). */
	static String message() {
		android.widget.TextView t = (android.widget.TextView) alert().findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	static android.app.AlertDialog alert() {
		List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof android.app.AlertDialog) return (android.app.AlertDialog) shown.get(i);
		}
		return null;
	}

	/** The user's OK in the alert shown last. */
	void ok() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.run(200);
	}

	List<Map<String, String>> devices() throws Exception {
		List<Map<String, String>> d = new EBITrunkClient(runner.app).getDeviceList();
		System.out.println("devices: " + d);
		return d;
	}

	/** A wrong password is refused and nothing is stored; the right one logs in and registers this device; logout clears the synced books. */
	@Test
	public void loginAndLogout() throws Exception {
		PrefsMainActivity prefs = PrefsTest.toSettings(runner);
		PrefsTest.clickPreference(runner, prefs, "register_account");
		RegisterAccount acc = runner.runUntil(RegisterAccount.class, 5000);
		assertEquals(runner.app.getString(R.string.trunk_connect_status_1003), login(acc, "wrong"));
		assertNull(SettingsMain.getAccountInfo(runner.app));
		ok();

		assertEquals(runner.app.getString(R.string.account_register_complete), login(acc, "Secret1"));
		assertEquals(email, SettingsMain.getAccountInfo(runner.app).account);
		assertEquals("self", devices().get(0).get("category"));
		ok();
		assertTrue(acc.isFinishing());

		ContentValues cv = new ContentValues();
		cv.put("bookId", "JPN-SYNCED-1");
		cv.put("folder_id", 2);
		cv.put("downloadDate", System.currentTimeMillis());
		runner.app.getContentResolver().insert(EBookBook.CONTENT_URI, cv);
		PrefsTest.clickPreference(runner, prefs, "register_account");
		acc = runner.runUntil(RegisterAccount.class, 5000);
		runner.click(acc, R.id.logout);
		runner.run(3000);
		assertEquals(runner.app.getString(R.string.account_register_logout), message());
		assertNull(SettingsMain.getAccountInfo(runner.app));
		try (android.database.Cursor c = runner.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "bookId" }, "bookId='JPN-SYNCED-1'", null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	/** Settings, device: this device is listed as itself; the user renames it, then removes it. */
	@Test
	public void renameAndRemoveDevice() throws Exception {
		storedAccount();
		PrefsMainActivity prefs = PrefsTest.toSettings(runner);
		PrefsTest.clickPreference(runner, prefs, "register_device");
		RegisterDevice dev = runner.runUntil(RegisterDevice.class, 5000);
		runner.run(2000);
		runner.screenshot(dev.getWindow().getDecorView(), "RegisterDevice-listed");
		assertEquals(1, dev.getListView().getAdapter().getCount());

		((EditText) dev.findViewById(R.id.edittext01)).setText("Reading tablet");
		runner.click(dev, R.id.button_ok);
		runner.run(2000);
		assertEquals(runner.app.getString(R.string.device_entry_complete), message());
		assertEquals("Reading tablet", devices().get(0).get("name"));
		assertEquals("Reading tablet", SettingsMain.get(runner.app).getString("my_device", null));
		ok();

		ListView list = dev.getListView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.button1).performClick();
		runner.run(200);
		ok();
		runner.run(2000);
		assertEquals(runner.app.getString(R.string.device_unregister_complete), message());
		assertNull(devices());
		assertNull(SettingsMain.get(runner.app).getString("my_device", null));
	}

	/** The session ran out while the app was open: the device list logs in again by itself and shows. */
	@Test
	public void expiredSessionLogsInAgain() throws Exception {
		storedAccount();
		PrefsMainActivity prefs = PrefsTest.toSettings(runner);
		String before = SettingsMain.get(runner.app).getString("sessionID", null);
		server.expireSessions();
		PrefsTest.clickPreference(runner, prefs, "register_device");
		RegisterDevice dev = runner.runUntil(RegisterDevice.class, 5000);
		runner.run(2000);
		assertEquals(1, dev.getListView().getAdapter().getCount());
		assertTrue(!before.equals(SettingsMain.get(runner.app).getString("sessionID", null)));
	}
}
