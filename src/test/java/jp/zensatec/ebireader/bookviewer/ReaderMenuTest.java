package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.PrefsAdvActivity;
import jp.zensatec.ebireader.prefs.SettingsViewer;

/** The viewer's menus: display modes and zoom, viewer settings, the end page. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

	private static double zoom(BookViewActivity v, String field) {
		return ReflectionHelpers.getField(Reading.view(v), field);
	}

	/** Display settings: single page to 4-step; pinch zooms, a double tap resets the zoom. */
	@Test
	public void displayModesAndZoom() throws Exception {
		Reading r = new Reading();
		BookViewActivity v = r.open(r.book("mode.ebi", r.envID, 3), false);
		shadowOf(v).clickMenuItem(R.id.action_layout_setting);
		r.later(300);
		View pop = Reading.popover(v);
		assertEquals(View.VISIBLE, pop.findViewById(R.id.orientation_mode).getVisibility());
		pop.findViewById(R.id.zoom_mode).findViewById(R.id.off_text).performClick();
		r.waitPage(v);
		assertEquals(4, v.getDisplayMode());
		assertEquals(View.VISIBLE, pop.findViewById(R.id.flow_mode).getVisibility());
		pop.findViewById(R.id.zoom_mode).findViewById(R.id.on_text).performClick();
		r.waitPage(v);
		assertEquals(0, v.getDisplayMode());
		pop.findViewById(R.id.close).performClick();
		r.later(300);

		r.pinch(v, 200, 500);
		assertTrue(zoom(v, "mZoomPortraitNormal") > 0);
		r.doubleTap(v, 360, 640);
		assertEquals(0, zoom(v, "mZoomPortraitNormal"), 0);
		// a double tap changes the mode only with the setting tap_mode_change (off by default)
		r.doubleTap(v, 360, 640);
		assertEquals(0, v.getDisplayMode());
		assertEquals(Reading.COLORS[0], Reading.colour(v));
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** Reader settings: rotation lock, the settings screen (volume keys off), auto-forward. */
	@Test
	public void viewerSettings() throws Exception {
		Reading r = new Reading();
		BookViewActivity v = r.open(r.book("set.ebi", r.envID, 3), false);
		shadowOf(v).clickMenuItem(R.id.action_reader_setting);
		r.later(300);
		View pop = Reading.popover(v);
		((CompoundButton) pop.findViewById(R.id.lock_rotation)).setChecked(true);
		assertTrue(SettingsViewer.get(v).getBoolean("rotate_lock", false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, v.getRequestedOrientation());

		// the settings screen: volume keys off, back to the book
		pop.findViewById(R.id.jump_setting).performClick();
		PrefsAdvActivity adv = r.runner.runUntil(PrefsAdvActivity.class, 5000);
		android.widget.ListView list = adv.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && "volume_key".equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		r.runner.back(adv);
		r.waitPage(v);
		assertFalse(SettingsViewer.get(v).getBoolean("volume_key", true));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		r.waitPage(v);
		assertEquals(0, v.getCurrentPage());

		// auto-forward: the next page after auto_forward_time (5 s)
		shadowOf(v).clickMenuItem(R.id.action_reader_setting);
		r.later(300);
		pop = Reading.popover(v);
		((CompoundButton) pop.findViewById(R.id.auto_forward)).setChecked(true);
		pop.findViewById(R.id.close).performClick();
		r.later(5100);
		r.waitPage(v);
		assertEquals(1, v.getCurrentPage());
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** The end page: back key, finish stamp, start over, end reading (rewinds), upload. */
	@Test
	public void endPage() throws Exception {
		Reading r = new Reading();
		String id = r.book("end.ebi", r.envID, 2);
		BookViewActivity v = r.open(id, false);
		r.forward(v, 1);
		// past the last page: the end page, stamped as finished
		r.flick(v, 100, 600);
		assertTrue(v.isEndPageDisplayed());
		assertTrue(v.isReadFinished());
		r.runner.screenshot(v.getWindow().getDecorView(), "endpage");
		r.runner.click(v, R.id.start_over);
		r.waitPage(v);
		assertFalse(v.isEndPageDisplayed());
		assertEquals(0, v.getCurrentPage());
		// the back key shows it too; "end reading" on the last page rewinds the book
		r.forward(v, 1);
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		r.later(300);
		assertTrue(v.isEndPageDisplayed());
		r.runner.click(v, R.id.end_read);
		r.runner.run(500);
		assertTrue(v.isFinishing());
		assertNull(r.column(id, "currentPage"));
		assertTrue(r.column(id, "readDate").length() > 5);

		// the upload pane: to the bookshelf with the book to upload
		v = r.open(id, false);
		assertEquals(0, v.getCurrentPage());
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		r.later(300);
		r.runner.click(v, R.id.upload_book_pane);
		BookshelfActivity shelf = r.runner.runUntil(BookshelfActivity.class, 5000);
		assertEquals(id, shelf.getIntent().getStringExtra("intent.arg.UPLOAD"));
		assertTrue(v.isFinishing());
		assertTrue(r.runner.crashes.isEmpty());
	}
}
