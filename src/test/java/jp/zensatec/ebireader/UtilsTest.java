/*
 * Checks two Utils rules under Robolectric, with the application as the context. The version test
 * compares dotted strings number by number. The registration test builds a two-page book file with
 * BookMaker in a private app directory. It registers that file through both registerBook
 * overloads, then reads the row back through the content resolver.
 */
package jp.zensatec.ebireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zensatec.ebireader.db.EBookBook;
import stubs.BookMaker;

/** Utils' rules that the startup, download and version-check jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void compareVersionComparesEachNumber() {
		// Parts are compared as numbers: 10 > 9, so "5.10.0" is greater, though a plain string
		// compare would put it lower.
		assertTrue(Utils.compareVersion("5.10.0", "5.9.3") > 0);
		assertTrue(Utils.compareVersion("5.3", "5.3.1") < 0);
		// A missing part counts as 0, so "5.3" equals "5.3.0" but is below "5.3.1".
		assertEquals(0, Utils.compareVersion("5.3", "5.3.0"));
		assertTrue(Utils.compareVersion(null, "1.0") < 0);
	}

	/** A book file is read through libebook and stored once per book ID; a download updates that row. */
	@Test
	public void registerBookInsertsThenUpdatesTheSameBook() throws Exception {
		File dir = mContext.getDir("books", Context.MODE_PRIVATE);
		File page = new File(dir, "page.jpg");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", page);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("bookId", "TEST-0001");
		meta.put("name", "A Book");
		meta.put("writer", "An Author");
		BookMaker.make(new File(dir, "a.ebi"), null, Arrays.asList(page, page), meta);

		// The first call inserts the row; the second, with the same file and book ID, must return
		// the same Uri.
		Uri first = Utils.registerBook(mContext, 0, dir.getPath(), "", "a.ebi", 0, null, null, null,
				true, null, null, 0);
		Uri again = Utils.registerBook(mContext, dir.getPath(), "", "a.ebi", 0, "2026/12/17", null,
				null, false);
		assertEquals(first, again);

		Cursor c = mContext.getContentResolver().query(first, new String[] { EBookBook.BOOK_NAME,
				EBookBook.WRITER, EBookBook.TOTAL_PAGE, EBookBook.FOLDER, EBookBook.DOWNLOAD_DATE }, null,
				null, null);
		assertTrue(c.moveToFirst());
		assertEquals("A Book", c.getString(0));
		assertEquals("An Author", c.getString(1));
		// TOTAL_PAGE is 2 because the file was made from two page images.
		assertEquals(2, c.getInt(2));
		assertEquals(2, c.getInt(3));
		// The second registration call leaves a download date greater than zero in the row.
		assertTrue(c.getLong(4) > 0);
		c.close();
	}
}
