package jp.zensatec.ebireader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.ViewEULA;

/**
 * The start command (README): runs the app from its launcher to the bookshelf as a first-time
 * user who grants the permissions and agrees to the EULA, then stays a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		System.out.println("stand-in server at " + AppRunner.server().base());
		AppRunner runner = new AppRunner();
		runner.launch();
		ViewEULA eula = runner.runUntil(ViewEULA.class, 60000);
		if (eula != null) runner.clickWhenShown(eula, R.id.button_ok, 10000);
		BookshelfActivity shelf = runner.runUntil(BookshelfActivity.class, 60000);
		runner.run(3000);
		if (shelf != null) runner.screenshot(shelf.getWindow().getDecorView(), "BookshelfActivity");
		System.out.println(shelf == null ? "the bookshelf was not reached" : "the bookshelf is shown");
	}
}
