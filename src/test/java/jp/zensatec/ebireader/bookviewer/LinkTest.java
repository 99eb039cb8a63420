package jp.zensatec.ebireader.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EBookJump;

/** In-page links: tap, confirm, jump; the overlay's link return goes back. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/** page 1 (index 0) links to index 3 from the image rectangle (100,100)-(200,200) */
	private static final String JUMPS = "0:3@100,100,100,100";

	@Test
	public void linkAndReturn() throws Exception {
		Reading r = new Reading();
		BookViewActivity v = r.open(r.book("link.ebi", r.envID, 4, "jumps", JUMPS), false);
		// the point on screen that shows image pixel (150,150)
		Object renderer = ReflectionHelpers.getField(Reading.view(v), "mRenderer");
		int x = 0, y = 0;
		for (int sx = 0; sx < 720; sx += 8) {
			for (int sy = 0; sy < 1280; sy += 8) {
				PointF p = ((BookImageRenderer) renderer).getPointInImage(0, sx, sy);
				if (p != null && Math.abs(p.x - 150) < 5 && Math.abs(p.y - 150) < 5) { x = sx; y = sy; }
			}
		}
		r.tap(v, x, y);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("jump confirmation", confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		r.waitPage(v);
		assertEquals(3, v.getCurrentPage());
		assertEquals(1, v.mLinkReturnPage.size());
		r.tap(v, 360, 500);
		r.runner.click(v, R.id.link_return);
		r.waitPage(v);
		assertEquals(0, v.getCurrentPage());
		assertTrue(v.mLinkReturnPage.isEmpty());
		assertTrue(r.runner.crashes.isEmpty());
	}

	/** A .part book's jump records (in its .page file) give the same rectangle as the native getJump. */
	@Test
	public void partJumpRecords() throws Exception {
		Reading r = new Reading();
		r.book("whole.ebi", r.envID, 2, "jumps", JUMPS);
		File whole = new File(Build.BOOK_DIR, "whole.ebi");
		byte[] b = Files.readAllBytes(whole.toPath());
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int chpt = bb.getInt(100);
		int page = chpt + 32 + bb.getInt(chpt + 32);
		int end = page + 8 + bb.getInt(page + 4);
		// the .part is the file cut at the end of the PAGE block, the .page the whole file
		File part = new File(Build.BOOK_DIR, "whole.part");
		try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
			f.write(b, 0, end);
		}
		Files.copy(whole.toPath(), new File(Build.BOOK_DIR, "whole.page").toPath());

		EBook ebi = new EBook(r.runner.app, whole.getPath(), r.envID, 0, false, false);
		EBook partial = new EBook(r.runner.app, part.getPath(), r.envID, 1, false, false);
		assertTrue(partial.isPartial());
		assertNotNull(partial.getPageImage(0, 1));
		// as the viewer reopens it after the environment check
		partial.reopen(r.runner.app, r.envID);
		assertNotNull(partial.getPageImage(0, 1));
		EBookJump a = ebi.getPageJump(0)[0], p = partial.getPageJump(0)[0];
		assertEquals(a.toString(), p.toString());
		assertEquals(100, p.mTop);
		assertEquals(200, p.mRight);
		assertEquals(3, p.mNumber);
	}
}
