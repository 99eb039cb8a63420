package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.Bookshelf;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.util.ExceptionCatcher;

/**
 * The screens besides the main and viewer settings. Those that no code opens are started by
 * their manifest entry (or the intent the code builds for them), after the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsScreensTest {

	final AppRunner runner;
	final Activity shelf;

	public PrefsScreensTest() {
		AppRunner.server();
		runner = new AppRunner();
		shelf = runner.toShelf();
	}

	<T extends Activity> T open(Class<T> cls) {
		return cls.cast(runner.start(new Intent(runner.app, cls)));
	}

	/** Bookshelf settings: the shown states are the bookshelf's; recent-buy days, background and clear cache reach it. */
	@Test
	public void bookshelfSettings() throws Exception {
		Bookshelf.saveLockedFolderDisplay(runner.app, false); // turned off on the bookshelf
		File thumb = new File(runner.app.getCacheDir(), "remote_thumbnail/t1.png");
		thumb.getParentFile().mkdirs();
		thumb.createNewFile();
		PrefsBookshelfActivity prefs = PrefsTest.toBookshelfSettings(runner, shelf);
		assertFalse(((CheckBoxPreference) prefs.findPreference("bookshelf_locked_folder_display")).isChecked());

		PrefsTest.clickPreference(runner, prefs, "bookshelf_show_background");
		PrefsTest.clickPreference(runner, prefs, "bookshelf_recent_buy_days");
		runner.run(200);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		PrefsTest.clickPreference(runner, prefs, "clear_cache");
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.run(1000);
		runner.screenshot(prefs.getWindow().getDecorView(), "PrefsBookshelf");
		runner.back(prefs);
		assertFalse(thumb.exists());
		assertFalse(Bookshelf.isShowBackground(runner.app));
		assertFalse(Bookshelf.isLockedFolderDisplay(runner.app));
		String[] days = runner.app.getResources().getStringArray(R.array.pref_recent_buy_days_values);
		assertEquals(days[0], SettingsBookshelf.get(runner.app).getString("bookshelf_recent_buy_days", null));
	}

	/** Info from the bottom menu: version, help (UserGuide), about (AboutEBI), support page, transfer dialog. */
	@Test
	public void info() {
		runner.click(shelf, R.id.menu_info);
		InfoActivity info = runner.runUntil(InfoActivity.class, 5000);
		assertEquals(((ebiReaderApp) runner.app).getVersion(), info.findPreference("app_version").getSummary());
		PrefsTest.clickPreference(runner, info, "info_help");
		UserGuide guide = runner.runUntil(UserGuide.class, 5000);
		assertEquals(runner.app.getString(R.string.USER_GUIDE), shadowOf((android.webkit.WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
		runner.back(guide);
		PrefsTest.clickPreference(runner, info, "app_version");
		AboutEBI about = runner.runUntil(AboutEBI.class, 5000);
		assertEquals(runner.app.getString(R.string.ABOUT_HTML), shadowOf((android.webkit.WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
		runner.back(about);
		PrefsTest.clickPreference(runner, info, "info_support");
		runner.run(500);
		PrefsTest.clickPreference(runner, info, "transfer_web_page");
		runner.run(500);
		assertNotNull(info.getFragmentManager().findFragmentByTag("\u65b0\u3057\u3044\u30b5\u30fc\u30d3\u30b9\u306e\u7d39\u4ecb"));
		runner.screenshot(info.getWindow().getDecorView(), "InfoActivity");
	}

	FolderLock enterPin(Intent intent, String now, String pin, String again) {
		FolderLock lock = (FolderLock) runner.start(intent);
		((EditText) lock.findViewById(R.id.already_password)).setText(now);
		((EditText) lock.findViewById(R.id.new_password)).setText(pin);
		((EditText) lock.findViewById(R.id.again_password)).setText(again);
		runner.click(lock, R.id.ok);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		return lock;
	}

	/** Folder lock: the PIN set while locking a folder (as the folder list opens it), a wrong PIN refused, then changed; the PIN rule. */
	@Test
	public void folderLock() throws Exception {
		Intent lockIntent = new Intent(runner.app, FolderLock.class).putExtra("intent.arg.ARG_LOCK_FOLDER_ID_LIST", new int[] { 7 });
		assertFalse(enterPin(lockIntent, "", "12a4", "12a4").isFinishing()); // not 4 digits
		assertTrue(enterPin(lockIntent, "", "1234", "1234").isFinishing());
		assertTrue(Bookshelf.isFolderLockFlag(runner.app, 7));
		assertEquals("1234", FolderLock.loadPassword(runner.app));

		Intent change = new Intent(runner.app, FolderLock.class);
		FolderLock wrong = enterPin(change, "9999", "5678", "5678");
		assertEquals(runner.app.getString(R.string.shelf_setting_folder_lock_illegal_now), ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());
		assertEquals("1234", FolderLock.loadPassword(runner.app));
		assertFalse(enterPin(change, "1234", "5678", "5679").isFinishing()); // again differs
		assertTrue(enterPin(change, "1234", "5678", "5678").isFinishing());
		assertEquals("5678", FolderLock.loadPassword(runner.app));

		Intent unlock = new Intent(runner.app, FolderLock.class).putExtra("intent.arg.ARG_UNLOCK_FOLDER_ID_LIST", new int[] { 7 });
		assertTrue(enterPin(unlock, "5678", "5678", "5678").isFinishing());
		assertFalse(Bookshelf.isFolderLockFlag(runner.app, 7));

		assertTrue(FolderLock.checkPasswordRule("0000"));
		assertFalse(FolderLock.checkPasswordRule("123"));
		assertFalse(FolderLock.checkPasswordRule("12345"));
		assertFalse(FolderLock.checkPasswordRule("abcd"));
		assertFalse(FolderLock.checkPasswordRule(null));
	}

	/** The licence (not first time): LICENSE_HTML, no agree step; OK closes. */
	@Test
	public void licence() {
		ViewEULA eula = open(ViewEULA.class);
		assertEquals(runner.app.getString(R.string.LICENSE_HTML), shadowOf((android.webkit.WebView) eula.findViewById(R.id.webview01)).getLastLoadedUrl());
		assertEquals(android.view.View.GONE, eula.findViewById(R.id.button_ok).getVisibility());
	}

	/** A crash is logged where the log screens read it: LogViewer shows it, DebugFileList lists it; SendLog has no download log to send. */
	@Test
	public void logScreens() {
		new ExceptionCatcher("Version: test", runner.app).uncaughtException(Thread.currentThread(), new IllegalStateException("settings test crash"));
		LogViewer log = open(LogViewer.class);
		String text = ((TextView) log.findViewById(R.id.text1)).getText().toString();
		System.out.println("LogViewer: " + text.substring(0, Math.min(200, text.length())));
		assertTrue(text.contains("settings test crash"));
		DebugFileList files = open(DebugFileList.class);
		assertTrue(((TextView) files.findViewById(R.id.text1)).getText().toString().contains("log.txt\t"));
		DownloadLogViewer dl = open(DownloadLogViewer.class);
		System.out.println("DownloadLogViewer: " + ((TextView) dl.findViewById(R.id.text1)).getText());
		SendLog send = open(SendLog.class);
		runner.click(send, R.id.button_ok);
		runner.run(3000);
		assertEquals(runner.app.getString(R.string.fail_to_send), PrefsTest.message()); // no download log yet
	}

	/**
	 * Fonts for text books through the stand-in server: a font left broken on disk fails its MD5
	 * check and is removed while the fonts fetched before it stay; the retry fetches it, and each
	 * font decrypts to the MD5 the server lists.
	 */
	@Test
	public void fontDownload() throws Exception {
		File data = runner.app.getFilesDir().getParentFile();
		File broken = new File(data, "HANAZONO_EXTERNAL.ttf");
		java.nio.file.Files.write(broken.toPath(), new byte[2048]);
		FontDownload fonts = open(FontDownload.class);
		runner.click(fonts, R.id.download);
		runner.run(5000);
		assertEquals(runner.app.getString(R.string.failed_to_download_font), PrefsTest.message());
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(broken.exists());
		String done = runner.app.getString(R.string.downloaded);
		assertEquals(done, ((TextView) fonts.findViewById(R.id.font2)).getText().toString());
		assertFalse(done.equals(((TextView) fonts.findViewById(R.id.font3)).getText().toString()));

		runner.click(fonts, R.id.download);
		runner.run(5000);
		assertEquals(runner.app.getString(R.string.font_downloaded), PrefsTest.message());
		assertEquals(done, ((TextView) fonts.findViewById(R.id.font3)).getText().toString());
		runner.screenshot(fonts.getWindow().getDecorView(), "FontDownload");
		String[] digest = new String(new java.net.URL(AppRunner.server().base() + "ebifx/dlfont.digest").openStream().readAllBytes()).split("\n");
		assertEquals(5, digest.length);
		for (int i = 1; i < digest.length; i++) {
			String[] f = digest[i].split(",");
			byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(new File(data, f[0]).toPath()));
			assertEquals(f[0], f[1], com.telledex.androidlib.crypt.Digest.byte2HexString(md5).toLowerCase());
		}
		assertEquals(0, data.list((d, n) -> n.endsWith(".ebifx")).length);
	}

	/**
	 * EnvIDViewer shows this device's IDs and saves them to external storage. In this copy the
	 * EnvID2 secret cannot be saved (its file name and hash are hidden strings), so it shows none.
	 */
	@Test
	public void envIdViewer() throws Exception {
		EnvIDViewer v = open(EnvIDViewer.class);
		String text = ((TextView) v.findViewById(R.id.TextView)).getText().toString();
		System.out.println("EnvIDViewer: " + text);
		assertTrue(text.contains("UID:[null] 0\n") && text.contains("Server:[" + jp.zensatec.ebireader.Build.getTrunkServer() + "]"));
		runner.click(v, R.id.save);
		runner.run(500);
		File f = new File(android.os.Environment.getExternalStorageDirectory(), "ebiReader_env.txt");
		assertEquals(text, new String(java.nio.file.Files.readAllBytes(f.toPath())));
		runner.screenshot(v.getWindow().getDecorView(), "EnvIDViewer");
	}

	/** SyncTrunk opened as the download screen opens it (auto_sync). */
	@Test
	public void syncTrunk() {
		SyncTrunk sync = (SyncTrunk) runner.start(new Intent(runner.app, SyncTrunk.class).putExtra("auto_sync", true));
		runner.run(3000);
		PrefsTest.message();
		runner.screenshot(sync.getWindow().getDecorView(), "SyncTrunk");
	}
}
