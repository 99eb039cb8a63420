/*
 * Drives the app's start through AppRunner, beginning at the manifest's launcher. One test runs to
 * the bookshelf, then checks that the launcher activity has finished, that it carries the app's
 * icon and that the shelf lists one book. The other two make startup stop, one on a small display
 * and one on denied permissions. The shared stopsWith helper expects the error dialog within 500
 * ms of launch, and that tapping OK ends the app before any other activity starts.
 */
package jp.zensatec.ebireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.zensatec.ebireader.bookshelf.BookListPagerAdapter;
import jp.zensatec.ebireader.bookshelf.ListItemBook;

/** The start: splash, checks, init steps, EULA, bookshelf; and the two ways it stops. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** From the launcher to the shelf with the preinstalled book; the launcher entry has the app's own icon. */
	@Test
	public void startReachesShelfWithPreinstalledBook() throws Exception {
		// Started before the AppRunner is made, so the ebireader.server property is set before any
		// app class reads its URLs.
		AppRunner.server();
		AppRunner r = new AppRunner();
		Activity shelf = r.toShelf();
		r.run(1500);
		// reached.get(0) is the activity the launcher intent started; once the shelf is up it must
		// have finished itself.
		assertTrue(r.reached.get(0) instanceof ebiReaderActivity && r.reached.get(0).isFinishing());
		assertEquals(R.drawable.icon_01, r.app.getPackageManager().getActivityInfo(r.reached.get(0).getComponentName(), 0).getIconResource());
		BookListPagerAdapter pages = (BookListPagerAdapter) ((ViewPager) shelf.findViewById(R.id.book_pager)).getAdapter();
		GridView spines = (GridView) pages.getCurrentItem().getView().findViewById(R.id.grid);
		// On a fresh start the shelf's current grid page holds exactly one item, the preinstalled
		// book.
		assertEquals(1, spines.getAdapter().getCount());
		assertEquals("ebiReader Sample", ((ListItemBook) spines.getAdapter().getItem(0)).title);
	}

	/** ErrorDialog with its message; OK ends the app. */
	private void stopsWith(AppRunner r, int message) {
		Activity splash = r.launch();
		r.run(500);
		// The last dialog shown is the error dialog; the cast assumes it is an AlertDialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(message), shadowOf(d).getMessage().toString());
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		// A size of 1 proves no activity beyond the splash was started.
		assertEquals(1, r.reached.size());
	}

	/**
	 * The qualifiers give a 200x300 dp mdpi screen, which startup rejects with
	 * not_supported_display.
	 */
	@Test
	@Config(qualifiers = "w200dp-h300dp-mdpi")
	public void smallDisplayStops() {
		stopsWith(new AppRunner(), R.string.not_supported_display);
	}

	@Test
	public void deniedPermissionStops() {
		AppRunner r = new AppRunner();
		// Set before launch, so AppRunner answers the first permission request with -1 results.
		r.denyPermissions = true;
		stopsWith(r, R.string.explain_permission);
	}
}
