package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;

/** A free book (ID ending -G-0) past its expiry is refused and its row deleted (free-book flavour). */
@RunWith(RobolectricTestRunner.class)
public class ExpiredTest {

	@After
	public void flavour() {
		BuildConfig.FREEBOOK = Boolean.FALSE;
	}

	@Test
	public void expiredFreeBookIsRefused() throws Exception {
		BuildConfig.FREEBOOK = Boolean.TRUE;
		Reading r = new Reading();
		String id = r.book("free.ebi", r.envID, 2, "bookId", "JPN-BK-free-G-0", "expire", "201001010000");
		r.shelf.startReading(id, false);
		BookViewActivity v = r.runner.runUntil(BookViewActivity.class, 30000);
		r.runner.run(3000);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(v.getString(R.string.delete_expired_book),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
		// shown by the UI thread, though PrepareBook finds the expiry on its own thread
		assertEquals(Looper.getMainLooper(), ((Handler) ReflectionHelpers.getField(d, "mHandler")).getLooper());
		assertNull(r.column(id, "bookId"));
		assertTrue(r.runner.crashes.isEmpty());
	}
}
