package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.R;

/**
 * Bookmark from the overlay (not on the last page), a book tag with a memo from the menu, both
 * kept in the book's row and there again when the book is opened anew.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	@Test
	public void bookmarkAndBookTag() throws Exception {
		Reading r = new Reading();
		String id = r.book("mark.ebi", r.envID, 4);
		BookViewActivity v = r.open(id, false);
		r.forward(v, 2);
		r.tap(v, 360, 500);
		r.runner.click(v, R.id.add_bookmark);
		assertEquals(2, v.mBookmarkPage);
		assertTrue(v.findViewById(R.id.add_bookmark).isSelected());
		// the last page takes no bookmark: the one on page 3 (index 2) stays
		r.forward(v, 1);
		v.setBookMark(true);
		assertEquals(2, v.mBookmarkPage);

		// a tag with a memo on the last page
		shadowOf(v).clickMenuItem(R.id.action_book_tag);
		r.later(300);
		View pop = Reading.popover(v);
		pop.findViewById(R.id.btn_add).performClick();
		((EditText) pop.findViewById(R.id.book_tag_edit)).setText("a memo");
		pop.findViewById(R.id.btn_save).performClick();
		r.later(300);
		assertEquals(1, v.tagInfos.length);
		assertEquals(3, v.tagInfos[0].getIndex());
		assertTrue(r.column(id, "markers").contains("a memo"));
		// listed with the page number the overlay shows
		ListView list = (ListView) pop.findViewById(R.id.book_tag_list);
		TextView page = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.page);
		assertEquals(String.format(v.getString(R.string.page), v.getCurrentUIPage()), page.getText().toString());

		// leave (the viewer finishes) and open again: both are read back from the row
		r.runner.screenshot(v.getWindow().getDecorView(), "bookmarked");
		v.finish();
		r.runner.run(300);
		assertEquals("2", r.column(id, "bookMark"));
		BookViewActivity again = r.open(id, false);
		assertEquals(2, again.mBookmarkPage);
		assertEquals(1, again.tagInfos.length);
		assertEquals("a memo", again.tagInfos[0].getComment());
		assertTrue(r.runner.crashes.isEmpty());
	}
}
