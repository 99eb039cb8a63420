package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.R;

/**
 * Jump to a page: the slider takes UI page numbers, the jump list lists the chapters, the
 * thumbnail strip (long press on the slider) takes page indexes.
 */
@RunWith(RobolectricTestRunner.class)
public class JumpTest {

	@Test
	public void sliderChaptersAndThumbnails() throws Exception {
		Reading r = new Reading();
		// two unnumbered front pages: index i shows UI page i - 1 from index 2 on
		String id = r.book("jump.ebi", r.envID, 6, "ui", "0,0,1,2,3,4", "chapters", "Front@0|Two@3|Three@5");
		BookViewActivity v = r.open(id, false);

		// the overlay's slider (right binding: the reversed one), let go at UI page 3
		r.tap(v, 360, 500);
		assertTrue(v.uiOverlay.isVisibility);
		SeekBar seek = (SeekBar) v.findViewById(R.id.page_seek_rev);
		seek.setProgress(4 - 3);
		v.uiOverlay.onStopTrackingTouch(seek);
		r.waitPage(v);
		assertEquals(4, v.getCurrentPage());
		assertEquals("3 / 4", ((TextView) v.findViewById(R.id.pageguide_text)).getText().toString());

		// the jump list in the drawer: chapters with their UI page numbers
		shadowOf(v).clickMenuItem(R.id.action_move);
		r.later(500);
		ListView list = (ListView) v.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Two", ((TextView) row.findViewById(R.id.chapter)).getText().toString());
		list.performItemClick(row, 1, 1);
		r.waitPage(v);
		assertEquals(3, v.getCurrentPage());
		assertEquals(Reading.COLORS[3], Reading.colour(v));

		// a long press on the slider opens the thumbnail strip; its leftmost thumbnail is the last
		// page of a right-bound book
		r.tap(v, 360, 500);
		v.uiOverlay.onTouch(seek, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		r.later(1000);
		BookThumbnailView strip = (BookThumbnailView) v.findViewById(R.id.thumbnail_view);
		assertTrue(strip.isShow());
		strip.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 720, 200);
		strip.findViewHolderForAdapterPosition(0).itemView.performClick();
		r.waitPage(v);
		assertEquals(5, v.getCurrentPage());
		assertTrue(r.runner.crashes.isEmpty());
	}
}
