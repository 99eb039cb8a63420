package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.viewer.ViewerBase;
import jp.zensatec.libebook.book.EBook;

/** The licence: a book issued for another device, and the order of the key fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void otherDeviceIsRefused() throws Exception {
		Reading r = new Reading();
		String id = r.book("other.ebi", "ANOTHER-DEVICE-ID", 2);
		r.shelf.startReading(id, false);
		BookViewActivity v = r.runner.runUntil(BookViewActivity.class, 30000);
		r.runner.run(3000);
		// the key server refuses, no older key opens it: the app's abort dialog, no page
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(v.getString(R.string.bookview_abort_reboot),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
		assertNull(Reading.image(v));
		assertTrue(r.runner.crashes.isEmpty());
	}

	@Test
	public void fallbackOrder() throws Exception {
		Reading r = new Reading();
		BookViewActivity v = r.open(r.book("mine.ebi", r.envID, 1), false);
		assertEquals(ViewerBase.CHECK_OK, check(r, v, "a.ebi", r.envID));
		assertEquals(ViewerBase.CHECK_NOCRYPT, check(r, v, "b.ebi", null));
		// another device's: the server refuses, no key in the history, the old EnvID does not open it
		assertEquals(ViewerBase.CHECK_FAIL, check(r, v, "d.ebi", "ANOTHER-DEVICE-ID"));
		// .part books are not checked here
		assertEquals(ViewerBase.CHECK_OK, v.checkEnvironment(new EBook(v, new File(Build.BOOK_DIR, "d.ebi").getPath(),
				r.envID, 0, false, false), "d.part"));
		assertTrue(r.runner.crashes.isEmpty());
	}

	private static int check(Reading r, BookViewActivity v, String file, String issuedFor) throws Exception {
		r.book(file, issuedFor, 1);
		String path = new File(Build.BOOK_DIR, file).getPath();
		return v.checkEnvironment(new EBook(v, path, v.mEnvID, 0, false, false), path);
	}
}
