/*
 * Checks the book provider's own rules through the Robolectric application's ContentResolver. Each
 * test inserts rows with book and then counts what a content URI returns through rows. The
 * projection handed to rows decides which grouping the provider applies, so the same URI gives
 * different counts for different columns.
 */
package jp.zensatec.ebireader.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's rules: preinstalled rows, filters, stacks. */
@RunWith(RobolectricTestRunner.class)
public class EBookProviderHBTest {
	ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Inserts one book row whose bookName equals its ID and whose fileName and fileURI are both
	 * the given path. The row goes in folder 3 when the path contains "preinstall" and in folder 2
	 * otherwise, a null path included: "/assets/preinstall/a.ebi" gives 3, and null gives 2.
	 */
	void book(String id, int title, int author, String read, String bbDate, String file) {
		ContentValues cv = new ContentValues();
		cv.put("bookId", id);
		cv.put("bookName", id);
		cv.put("folder_id", file != null && file.contains("preinstall") ? 3 : 2);
		cv.put("titleID", title);
		cv.put("authorID", author);
		cv.put("readDate", read);
		cv.put("bbDate", bbDate);
		cv.put("fileName", file);
		cv.put("fileURI", file);
		cr.insert(EBookBook.CONTENT_URI, cv);
	}

	/**
	 * Counts the rows a query returns for the given columns, with no selection or sort. The cursor
	 * is closed in finally, even if getCount throws.
	 */
	int rows(Uri uri, String... projection) {
		Cursor c = cr.query(uri, projection, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** Deleting every book (logout) keeps a preinstalled row, hidden from the shelf, and ends. */
	@Test
	public void deleteKeepsPreinstalledRowsHidden() {
		book("P-1", -1, -1, null, null, "/assets/preinstall/a.ebi");
		book("C-1", -1, -1, null, null, null);
		book("C-2", -1, -1, null, null, null);
		// With a null selection, the delete covers every book row.
		cr.delete(EBookBook.CONTENT_URI, null, null);
		assertEquals(0, rows(EBookBook.CONTENT_URI, "_id"));
		// The shelf URI shows none of the three rows, while the preinstalled URI still returns
		// P-1.
		assertEquals(1, rows(EBookBook.PREIN_CONTENT_URI, "_id"));
	}

	/** Filter counts; recent purchases include the whole cutoff day (bbDate is zero-padded text). */
	@Test
	public void filtersCountTheirBooks() {
		// Gives 09:00 on the day seven days back, where 7 * 86400000 ms is 604,800,000 ms. The
		// zero-padded "yyyy/MM/dd HH:mm:ss" text sorts in time order, so a morning purchase on the
		// cutoff day must still count as recent.
		String cutoffMorning = new SimpleDateFormat("yyyy/MM/dd '09:00:00'")
				.format(new Date(System.currentTimeMillis() - 7 * 86400000L));
		// Unread is asserted as 2, so both "False" here and "0" on B-1 count as unread, and only
		// A-2, with a real readDate, counts as read.
		book("A-1", 1, 7, "False", cutoffMorning, null);
		book("A-2", 1, 7, "2024/05/05 10:00:00", "2020/01/01 10:00:00", null);
		book("B-1", 2, 8, "0", "2020/01/01 10:00:00", null);
		Map<Integer, Integer> count = new HashMap<Integer, Integer>();
		Cursor c = cr.query(EBookFolder.FILTER_CONTENT_URI, new String[] { "_id", "bookCount" }, null, null, null);
		while (c.moveToNext()) count.put(c.getInt(0), c.getInt(1));
		c.close();
		assertEquals(2, (int) count.get(EBookFilter.FILTER_UNREAD));
		assertEquals(1, (int) count.get(EBookFilter.FILTER_READ));
		assertEquals(1, (int) count.get(EBookFilter.FILTER_RECENT_BUY));
	}

	/** Asking for volumeCount groups by series; authorVolumeCount by author, each unknown author alone. */
	@Test
	public void stacksGroupBySeriesAndAuthor() {
		// Series (titleID) 1, 1, 3, 4 and 5 make four stacks. By author, the three books of author
		// 7 make one stack and each of the two authorID -1 books stands alone, giving 3.
		book("A-1", 1, 7, null, null, null);
		book("A-2", 1, 7, null, null, null);
		book("A-3", 3, 7, null, null, null);
		book("X-1", 4, -1, null, null, null);
		book("Y-1", 5, -1, null, null, null);
		assertEquals(4, rows(EBookBook.CONTENT_URI, "_id", "volumeCount"));
		assertEquals(3, rows(EBookBook.CONTENT_URI, "_id", "authorGroupID", "authorVolumeCount"));
	}
}
