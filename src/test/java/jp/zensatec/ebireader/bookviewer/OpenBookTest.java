/*
 * Opens a three-page book through the Reading helper and checks that the viewer made page index 0,
 * shows the first test colour and logged no crash.
 */
package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open a downloaded book from the bookshelf: page 1 is made and shown. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

	@Test
	public void opensAtPageOne() throws Exception {
		Reading r = new Reading();
		String id = r.book("open.ebi", r.envID, 3);
		BookViewActivity v = r.open(id, false);
		// The screenshot is taken before the checks, so it is saved even when one of them fails.
		r.runner.screenshot(v.getWindow().getDecorView(), "open");
		assertTrue(r.runner.crashes.isEmpty());
		assertNotNull("page 1 made", Reading.image(v));
		assertEquals(0, v.getCurrentPage());
		assertEquals(Reading.COLORS[0], Reading.colour(v));
	}
}
