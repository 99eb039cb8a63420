package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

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
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import stubs.server.StandInServer;

/** Account and device jobs from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	AppRunner runner;
	StandInServer server;

	@Before
	public void setUp() {
		server = AppRunner.server();
		runner = new AppRunner();
	}

	static String dump(android.content.Context c, Uri uri, String... cols) {
		StringBuilder sb = new StringBuilder();
		try (Cursor cu = c.getContentResolver().query(uri, cols, null, null, null)) {
			while (cu != null && cu.moveToNext()) {
				for (int i = 0; i < cols.length; i++) sb.append(cu.getString(i)).append(i < cols.length - 1 ? "|" : "\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void loginAndLogout() throws Exception {
		server.addAccount("ann@example.com", "Secret1");
		File page = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("name", "Cloud Book");
		meta.put("writer", "Writer");
		server.addCloudBook("ann@example.com", "Novels", meta, page, page);
		PrefsMainActivity prefs = PrefsTest.toSettings(runner);
		PrefsTest.login(runner, prefs, "ann@example.com", "Secret1");
		runner.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		System.out.println("current " + runner.current());
		runner.back(runner.current());
		System.out.println("current " + runner.current() + " my_device=" + SettingsMain.get(runner.app).getString("my_device", null));
		runner.back(runner.current());
		System.out.println("current " + runner.current());
		runner.run(14000);
		System.out.println("BOOKS\n" + dump(runner.app, EBookBook.CONTENT_URI, "bookId", "bookName", "folder_id", "trunkID", "fileURI"));
		System.out.println("FOLDERS\n" + dump(runner.app, EBookFolder.CONTENT_URI, "_id", "folderName", "trunkID", "trunkCount", "attrib"));
		runner.screenshot(runner.current().getWindow().getDecorView(), "shelf-after-login");
	}
}
