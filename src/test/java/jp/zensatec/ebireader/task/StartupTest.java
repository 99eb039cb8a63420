package jp.zensatec.ebireader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.DES;
import com.telledex.androidlib.crypt.Digest;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.ViewEULA;
import jp.zensatec.ebireader.util.ExceptionCatcher;
import stubs.server.StandInServer;

/** What the app asks the server at its start: version, maintenance, a crash log, this device. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	AppRunner runner;
	StandInServer server;

	@Before
	public void setUp() {
		server = AppRunner.server();
		runner = new AppRunner();
	}

	@After
	public void tearDown() {
		server.setReaderVersion("1.0.0", "1.0.0");
		server.setMaintenance(false, null);
	}

	/** The message of the dialog shown last. */
	static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	/** Runs the start until a dialog is shown (or the bookshelf is reached). */
	Dialog dialogAtStart() {
		runner.launch();
		for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++) {
			if (runner.current() instanceof BookshelfActivity) return null;
			runner.run(100);
		}
		System.out.println("dialog at start: " + message());
		return ShadowDialog.getLatestDialog();
	}

	/** After a dialog at the start: the EULA agreed, then the bookshelf. */
	BookshelfActivity onToShelf() {
		android.app.Activity eula = runner.current() instanceof ViewEULA ? runner.current() : runner.runUntil(ViewEULA.class, 30000);
		if (eula != null) runner.clickWhenShown(eula, R.id.button_ok, 10000);
		return runner.runUntil(BookshelfActivity.class, 30000);
	}

	/** The account a login left (RegisterAccount stores it so). */
	static void storedAccount(android.content.Context c, String email, String password) throws Exception {
		SettingsMain.updateAccountInfo(c, email, Digest.hash(password.toLowerCase(), "SHA"), password.length(), null);
		SettingsMain.edit(c).putInt("login_type", 1).apply();
	}

	/** A newer reader is offered at the start, again after a turn; the user declines and reaches the bookshelf. A too old reader must be updated. */
	@Test
	public void versionCheck() {
		server.setReaderVersion("99.0.0", "1.0.0");
		Dialog first = dialogAtStart();
		runner.recreate(runner.current()); // the device is turned: the start runs again and asks again
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == first; i++) runner.run(100);
		assertEquals(runner.app.getString(R.string.new_version_exists), message());
		runner.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(onToShelf());

		server.setReaderVersion("99.0.0", "98.0.0");
		assertEquals(CheckVersionFunc.RESULT_VERSION_ERROR, CheckVersionFunc.check(runner.app).status);
	}

	/** The cloud is under maintenance: the notice is shown at the start, again after a turn, and Retry goes on to the bookshelf. */
	@Test
	public void maintenanceNotice() {
		server.setMaintenance(true, null);
		Dialog first = dialogAtStart();
		runner.recreate(runner.current()); // the device is turned: the start runs again and asks again, once
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == first; i++) runner.run(100);
		runner.run(1000);
		int showing = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) showing += d.isShowing() ? 1 : 0;
		assertEquals(1, showing);
		assertEquals(runner.app.getString(R.string.trunkroom_in_maintainance), message());
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(onToShelf());
	}

	/** The app crashed last time: at the start it offers to send the log; the user gives an address and sends it. */
	@Test
	public void crashLogSent() throws Exception {
		new ExceptionCatcher("Version: test", runner.app).uncaughtException(Thread.currentThread(), new IllegalStateException("page cache broken"));
		assertTrue(runner.app.getFileStreamPath(ExceptionCatcher.LOG_FILE).exists());
		Dialog d = dialogAtStart();
		((android.widget.EditText) d.findViewById(R.id.emailText)).setText("ann@example.com");
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(2000);
		String sent = new String(DES.decryptDotNet(Base64.decode(new String(server.lastLog(), "US-ASCII")), "YOUR_LOG_SEND_KEY"), "UTF-8");
		System.out.println(sent);
		assertTrue(sent.contains("page cache broken") && sent.contains("<email>ann@example.com</email>"));
		assertTrue(!runner.app.getFileStreamPath(ExceptionCatcher.LOG_FILE).exists());
		assertNotNull(onToShelf());
	}

	/** Logged in before but this device is not registered (CheckEnvFunc): the start registers it under its name. */
	@Test
	public void deviceRegisteredAtStart() throws Exception {
		server.addAccount("dev@example.com", "Secret1");
		storedAccount(runner.app, "dev@example.com", "Secret1");
		SettingsMain.edit(runner.app).putString("my_device", "Ann's tablet").apply();
		assertNotNull(runner.toShelf());
		List<Map<String, String>> devices = new EBITrunkClient(runner.app).getDeviceList();
		System.out.println("devices: " + devices);
		assertEquals(1, devices.size());
		assertEquals("Ann's tablet", devices.get(0).get("name"));
		assertEquals("self", devices.get(0).get("category"));
	}
}
