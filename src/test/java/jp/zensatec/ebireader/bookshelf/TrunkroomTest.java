package jp.zensatec.ebireader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telledex.androidlib.crypt.Digest;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.net.DownloadActivity;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import stubs.server.StandInServer;

/** The older cloud screens, reached as the program reaches them: a shop link action://trunk_folder=ID. */
@RunWith(RobolectricTestRunner.class)
public class TrunkroomTest {

	/** The link opens Trunkroom with the account's cloud folders, which opens the linked folder with its book. */
	@Test
	public void trunkFolderLinkShowsCloudFolders() throws Exception {
		StandInServer server = AppRunner.server();
		AppRunner runner = new AppRunner();
		// The nanoTime suffix gives each run its own address, so addAccount always gets a fresh
		// account.
		String email = "trunkroom" + System.nanoTime() + "@example.com";
		server.addAccount(email, "secret1");
		File page = File.createTempFile("page", ".png");
		// A blank 60x80 PNG is the page image of every seeded book.
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", page);
		// One book per folder, named "<folder> 1", is why each folder's book_cnt is "1" and Novels
		// lists exactly "Novels 1".
		for (String folder : new String[] { "Comics", "Novels" }) {
			Map<String, String> meta = new HashMap<String, String>();
			meta.put("name", folder + " 1");
			meta.put("writer", "Writer");
			server.addCloudBook(email, folder, meta, page);
		}
		// Stores the password hashed with SHA so that connect logs in with the same secret that
		// addAccount was given.
		SettingsMain.updateAccountInfo(runner.app, email, Digest.hash("secret1", "SHA"), 7, null);
		EBIHttpClient c = new EBIHttpClient(runner.app, false);
		String session = c.connect(true);
		c.registDevice(session, "Phone");
		String novels = null;
		// Looks up the ID by folder name; if Novels is absent, novels stays null and the link ends
		// in "null".
		for (Map<String, String> f : c.getFolderList(session)) {
			if ("Novels".equals(f.get("folder_name"))) novels = f.get("folderid");
		}
		runner.toShelf();

		// the link as the shop hands it out (EBDL version 00: "ebdl://" + random, version, time, body)
		runner.start(new Intent(runner.app, DownloadActivity.class)
				.setData(Uri.parse("ebdl://123400011223171225action://trunk_folder=" + novels)));
		// Both screens must appear, Trunkroom first, each within 20000 ms.
		TrunkroomActivity room = runner.runUntil(TrunkroomActivity.class, 20000);
		assertNotNull(room);
		TrunkFolderActivity folder = runner.runUntil(TrunkFolderActivity.class, 20000);
		assertNotNull(folder);
		ListAdapter folders = room.getListAdapter();
		assertEquals(2, folders.getCount());
		assertEquals("Comics", ((Map<?, ?>) folders.getItem(0)).get("folder_name"));
		assertEquals("1", ((Map<?, ?>) folders.getItem(1)).get("book_cnt"));
		runner.screenshot(room.getWindow().getDecorView(), "Trunkroom-folders");

		// Gives the folder screen time to load its book list before it is read.
		runner.run(2000);
		assertEquals("Novels", ((TextView) folder.findViewById(R.id.folder_title)).getText().toString());
		assertEquals(1, folder.getListAdapter().getCount());
		assertEquals("Novels 1", ((Map<?, ?>) folder.getListAdapter().getItem(0)).get("title"));
		runner.screenshot(folder.getWindow().getDecorView(), "TrunkFolder-books");

		// the book's page: its info fails once (maintenance), then Refresh asks again and shows it
		server.setMaintenance(true, null);
		// Row 0 is the folder's only book.
		folder.getListView().performItemClick(folder.getListView().getChildAt(0), 0, 0);
		TrunkBookActivity book = runner.runUntil(TrunkBookActivity.class, 20000);
		runner.run(2000);
		server.setMaintenance(false, null);
		// Dismisses the error dialog left by the failed request, after maintenance is lifted, so
		// that Refresh can succeed.
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.click(book, R.id.refresh);
		runner.run(2000);
		String info = ((TextView) book.findViewById(R.id.book_info_info)).getText().toString();
		// The page-count label appears only once the book info has loaded.
		assertTrue(info, info.contains(runner.app.getString(R.string.number_of_pages)));
		assertTrue(runner.crashes.isEmpty());
	}
}
