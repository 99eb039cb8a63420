package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.ListPreference;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import stubs.BookMaker;

/** The viewer settings: from a book's reader popup to PrefsAdvActivity and back to the reader. */
@RunWith(RobolectricTestRunner.class)
public class PrefsAdvTest {

	final AppRunner runner;

	public PrefsAdvTest() {
		AppRunner.server();
		runner = new AppRunner();
	}

	/** A book of this device in the book directory, registered as a download registers it. */
	static File makeBook(AppRunner runner, String id, String file) throws Exception {
		return makeBook(runner, id, file, Utils.getEnvID(runner.app));
	}

	/** The same, a copy issued for the device envID. */
	static File makeBook(AppRunner runner, String id, String file, String envID) throws Exception {
		Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.RED);
		File page = new File(runner.app.getCacheDir(), "p.png");
		try (FileOutputStream os = new FileOutputStream(page)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		Map<String, String> m = new HashMap<String, String>();
		m.put("bookId", id);
		m.put("name", "Settings book");
		new File(Build.BOOK_DIR).mkdirs();
		BookMaker.make(new File(Build.BOOK_DIR, file), envID, Collections.nCopies(4, page), m);
		assertNotNull(Utils.registerBook(runner.app, Build.BOOK_DIR, envID, file, 0, null, null, null, true));
		return new File(Build.BOOK_DIR, file);
	}

	/** The bookshelf, a book of this device on it, opened, its popup's "settings". */
	PrefsAdvActivity fromReader() throws Exception {
		BookshelfActivity shelf = (BookshelfActivity) runner.toShelf();
		makeBook(runner, "JPN-BK-prefs-1", "prefs.ebi");
		shelf.startReading("JPN-BK-prefs-1", true);
		BookViewActivity viewer = runner.runUntil(BookViewActivity.class, 30000);
		runner.run(1000);
		shadowOf(viewer).clickMenuItem(R.id.action_reader_setting);
		runner.run(300);
		System.out.println("click jump_setting in the reader's settings popup");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.jump_setting).performClick();
		return runner.runUntil(PrefsAdvActivity.class, 5000);
	}

	/**
	 * Viewer settings changed on the screen reach the reader when it comes back: volume key off,
	 * tap area "tap", page cache chosen after the reader shrank it; the bookmark icon chosen.
	 */
	@Test
	public void settingsReachTheReader() throws Exception {
		SettingsViewer.edit(runner.app).putString("page_cache_prefs", "3"); // the reader shrank it (low memory)
		PrefsAdvActivity adv = fromReader();
		runner.screenshot(adv.getWindow().getDecorView(), "PrefsAdv");
		ListPreference cache = (ListPreference) adv.findPreference("page_cache_prefs");
		assertEquals("3", cache.getValue());

		PrefsTest.clickPreference(runner, adv, "volume_key");
		PrefsTest.clickPreference(runner, adv, "tap_area");
		runner.run(200);
		runner.screenshot(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tap-area");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tapLinearLayout).performClick();
		PrefsTest.clickPreference(runner, adv, "page_cache_prefs");
		runner.run(200);
		android.app.AlertDialog list = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		list.getListView().performItemClick(null, 1, 1); // "4"
		runner.run(200);
		assertEquals("4", cache.getValue());

		PrefsTest.clickPreference(runner, adv, "select_bookmark");
		SelectBookmark sb = runner.runUntil(SelectBookmark.class, 5000);
		GridView grid = (GridView) sb.findViewById(R.id.image_grid);
		grid.performItemClick(null, 2, 2);
		runner.run(200);
		assertEquals(R.drawable.bookmark_03, SettingsViewer.get(runner.app).getInt("bookmark_rsrc", 0));

		runner.back(adv);
		BookViewActivity viewer = (BookViewActivity) runner.current();
		assertFalse((Boolean) ReflectionHelpers.getField(viewer, "mEnableVolumeKey"));
		assertEquals((int) ReflectionHelpers.<Integer>getStaticField(jp.zensatec.ebireader.viewer.ViewerBase.class, "PAGE_MOVE_TAP"),
				(int) ReflectionHelpers.<Integer>getField(viewer, "pageTapMode"));
		assertEquals("4", SettingsViewer.get(runner.app).getString("page_cache_prefs", null));
	}

	/** The page cache is clamped to 3..6 when the screen starts, and the entry shows the clamped value. */
	@Test
	public void pageCacheClamped() {
		runner.toShelf();
		for (String[] c : new String[][] { { "2", "3" }, { "9", "6" }, { "5", "5" } }) {
			SettingsViewer.edit(runner.app).putString("page_cache_prefs", c[0]);
			Activity adv = runner.start(new android.content.Intent(runner.app, PrefsAdvActivity.class));
			assertEquals(c[1], SettingsViewer.get(runner.app).getString("page_cache_prefs", null));
			assertEquals(c[1], ((ListPreference) ((PrefsAdvActivity) adv).findPreference("page_cache_prefs")).getValue());
			runner.back(adv);
		}
	}
}
