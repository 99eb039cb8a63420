package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.prefs.SettingsViewer;

/** Next and previous page by tap, flick and the volume keys on a right-bound book. */
@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {

	@Test
	public void tapFlickAndVolumeKeys() throws Exception {
		Reading r = new Reading();
		// edge taps turn pages (the phone default "flick" sends every edge tap forward)
		SettingsViewer.edit(r.runner.app).putString("tap_area", "tap").commit();
		BookViewActivity v = r.open(r.book("turn.ebi", r.envID, 4), false);
		// right binding: the left edge is forward
		r.tap(v, 50, 300);
		assertEquals(1, v.getCurrentPage());
		assertEquals(Reading.COLORS[1], Reading.colour(v));
		r.tap(v, 680, 300);
		assertEquals(0, v.getCurrentPage());
		// a swipe to the right shows the next page of a right-bound book
		r.flick(v, 100, 600);
		assertEquals(1, v.getCurrentPage());
		r.flick(v, 600, 100);
		assertEquals(0, v.getCurrentPage());
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		r.waitPage(v);
		assertEquals(1, v.getCurrentPage());
		assertEquals(Reading.COLORS[1], Reading.colour(v));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		r.waitPage(v);
		assertEquals(0, v.getCurrentPage());
		assertTrue(r.runner.crashes.isEmpty());
	}
}
