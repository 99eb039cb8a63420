/*
 * Runs bookshelf jobs on a full app start driven by AppRunner. @Before goes to the shelf, closes
 * the guidance screen if it is on top, inserts three rows into the EBookBook provider and reloads.
 * The helpers read what the user sees: list prefers an open stack over the pager's page, shown
 * picks the grid or the list by visibility, and titles waits for items before rendering each stack
 * as "title+count". menu, tap and openFolder act as the user would, then run the looper so the
 * following reload can finish.
 */
package jp.zensatec.ebireader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.prefs.PrefsBookshelfActivity;
import jp.zensatec.ebireader.prefs.PrefsTest;

/** Bookshelf jobs, each from the app's start: the launcher, the EULA, then the user's taps. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
	AppRunner r;
	BookshelfActivity shelf;

	/** To the bookshelf (guidance closed) with three cloud books: two volumes of Ann's series, one of Bob's. */
	@Before
	public void toShelf() {
		// The server must be running before AppRunner builds the app.
		AppRunner.server();
		r = new AppRunner();
		shelf = (BookshelfActivity) r.toShelf();
		// On a first start the guidance screen can cover the shelf; back closes it so the shelf is
		// current again.
		if (r.current() instanceof GuidanceActivity) r.back(r.current());
		// Beta's bbDate is today, so Beta alone falls in Recent purchases, as
		// folderFromLeftMenuAndFilters checks.
		String today = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		// The Alpha rows share titleID 100 and authorID 7, so they show as one stack. Only Alpha 2
		// has a real readDate, so Alpha 1 and Beta are the unread ones.
		book("JPN-A-1", "Alpha 1", "Ann", 2, 100, 1, 7, "False", "2020/01/01 10:00:00");
		book("JPN-A-2", "Alpha 2", "Ann", 2, 100, 2, 7, "2024/05/05 10:00:00", "2020/01/02 10:00:00");
		book("JPN-B-1", "Beta", "Bob", 2, 200, 1, 8, "False", today);
		// The rows went straight into the provider, so the shelf must reload to show them.
		shelf.reload();
		r.run(1500);
	}

	void book(String id, String name, String writer, int folder, int title, int vol, int author, String read, String bbDate) {
		ContentValues cv = new ContentValues();
		cv.put("bookId", id);
		cv.put("bookName", name);
		cv.put("bookNameK", name);
		cv.put("writer", writer);
		cv.put("writerK", writer);
		cv.put("folder_id", folder);
		cv.put("titleID", title);
		cv.put("volumeIndex", vol);
		cv.put("authorID", author);
		// volumeTitle is the first word of the name; for example, "Alpha 1" gives "Alpha".
		cv.put("volumeTitle", name.split(" ")[0]);
		cv.put("readDate", read);
		cv.put("bbDate", bbDate);
		shelf.getContentResolver().insert(EBookBook.CONTENT_URI, cv);
	}

	BookList list() {
		return list(shelf);
	}

	/** The list the user sees: the open stack, or the page of the pager. */
	static BookList list(BookshelfActivity shelf) {
		BookList stack = ((BookStackPagerAdapter) ((ViewPager) shelf.findViewById(R.id.stack_pager)).getAdapter()).getBookList();
		// The stack adapter's list is null while no stack is open, and then the pager's current
		// page is used.
		return stack != null ? stack : ((BookListPagerAdapter) ((ViewPager) shelf.findViewById(R.id.book_pager)).getAdapter()).getCurrentItem();
	}

	AbsListView shown() {
		return shown(shelf);
	}

	static AbsListView shown(BookshelfActivity shelf) {
		View grid = list(shelf).getView().findViewById(R.id.grid);
		// The grid is visible in cover mode; otherwise the list view is the one shown.
		return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : list(shelf).getView().findViewById(R.id.list));
	}

	List<String> titles() {
		return titles(r, shelf);
	}

	/** Titles shown, a stack as "title+count" (volumes of a series, or of an author). */
	static List<String> titles(AppRunner r, BookshelfActivity shelf) {
		List<String> t = new ArrayList<String>();
		// Waits up to 50 runs of 100 ms while the page, its view or its adapter is missing or
		// still empty.
		for (int i = 0; i < 50 && (list(shelf) == null || list(shelf).getView() == null || shown(shelf).getAdapter() == null
				|| shown(shelf).getAdapter().isEmpty()); i++) r.run(100);
		ListAdapter a = shown(shelf).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			ListItemBook b = (ListItemBook) a.getItem(i);
			// The count is the larger of the series and author volume counts; Alpha's two volumes
			// give "+2", and a single volume gets no suffix.
			int n = Math.max(b.volumeCount, b.authorVolumeCount);
			t.add(b.title + (n > 1 ? "+" + n : ""));
		}
		return t;
	}

	void menu(int id) {
		shadowOf(shelf).clickMenuItem(id);
		r.run(1200);
	}

	/** A tap (or two quick taps) on the item of that title. */
	void tap(String title, int times) {
		int pos = titles().indexOf(title);
		AbsListView v = shown();
		// pos doubles as the child index, so the item must be among the children laid out; two
		// taps in one run count as a quick double tap.
		for (int i = 0; i < times; i++) v.performItemClick(v.getChildAt(pos), pos, pos);
		r.run(1200);
	}

	/** The left menu: the folder of that name. */
	void openFolder(String name) {
		FolderList fl = (FolderList) shelf.getFragmentManager().findFragmentById(R.id.folder_list_container);
		ExpandableListView lv = fl.mListView;
		FolderListAdapter a = (FolderListAdapter) lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (!name.equals(a.getChildFolder(g, c).name)) continue;
				// performItemClick on an ExpandableListView takes a flat position, so the group
				// and child are packed and then flattened.
				int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				lv.performItemClick(a.getChildView(g, c, false, null, lv), flat, c);
				r.run(1500);
				return;
			}
		}
		// Reached only when no child of any group carries that name.
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void viewModesAndSorts() {
		// A fresh shelf opens on the All books folder.
		assertEquals("All books", shelf.getTitle());
		menu(R.id.menu_bookshelf_view_list);
		assertEquals(View.VISIBLE, list().getView().findViewById(R.id.list).getVisibility());
		assertEquals(3, titles().size());
		// Sort by date, then reverse the order.
		menu(R.id.menu_bookshelf_sort_date);
		menu(R.id.menu_bookshelf_sort_reverse);
		// newest first; a stack goes by its latest volume
		assertEquals(Arrays.asList("Beta", "ebiReader Sample", "Alpha 2+2"), titles());
		r.screenshot(shelf.getWindow().getDecorView(), "shelf-list");
		menu(R.id.menu_bookshelf_view_cover);
		assertEquals(View.VISIBLE, list().getView().findViewById(R.id.grid).getVisibility());
		assertEquals(3, titles().size());
		r.screenshot(shelf.getWindow().getDecorView(), "shelf-cover");
	}

	@Test
	public void folderFromLeftMenuAndFilters() {
		openFolder("Library");
		assertEquals("Library", shelf.getTitle());
		// Library lists the three rows with folder_id 2, Alpha as a stack, but not the
		// preinstalled sample.
		assertEquals(Arrays.asList("Alpha 1+2", "Beta"), titles());
		r.click(shelf, R.id.edit_folder);
		r.run(800);
		// Unread is picked once while folder editing is on; only the pick after edit_finish is
		// checked.
		openFolder("Unread");
		r.click(shelf, R.id.edit_finish);
		r.run(1500);
		openFolder("Unread");
		// Only rows whose readDate is "False" are listed, so Alpha 1 shows alone, without its
		// stack.
		assertEquals(Arrays.asList("Alpha 1", "Beta"), titles());
		openFolder("Recent purchases");
		assertEquals(Arrays.asList("Beta"), titles());
		openFolder("All books");
		assertEquals(3, titles().size());
	}

	/**
	 * Settings, bookshelf settings: with author grouping off, two volumes of a title whose books
	 * have no author id show as a stack; the download folder, turned on, shows
	 * in the left menu.
	 */
	@Test
	public void bookshelfSettings() {
		// authorID -1 with a shared titleID 300: two volumes of one title that have no author id.
		book("JPN-C-1", "Gamma 1", "Cid", 2, 300, 1, -1, "False", "2020/01/03 10:00:00");
		book("JPN-C-2", "Gamma 2", "Cid", 2, 300, 2, -1, "False", "2020/01/04 10:00:00");
		shelf.reload();
		r.run(1500);
		// Before the settings change, Gamma 1 shows alone, not as a stack.
		assertTrue(titles().contains("Gamma 1"));
		PrefsBookshelfActivity prefs = PrefsTest.toBookshelfSettings(r, shelf);
		// Each click flips one setting: author grouping, and the download folder in the left menu.
		PrefsTest.clickPreference(r, prefs, "bookshelf_author_mode");
		PrefsTest.clickPreference(r, prefs, "bookshelf_filter_download");
		// Back out of the settings screen and the screen beneath it, returning to the shelf.
		r.back(prefs);
		r.back(r.current());
		r.run(1500);
		assertTrue(titles().toString(), titles().contains("Gamma 1+2"));
		openFolder(shelf.getString(R.string.download_ready));
		assertEquals(shelf.getString(R.string.download_ready), shelf.getTitle());
	}

	@Test
	public void stackOpensAndBacksOut() {
		// Tapping a stack opens its volumes in the stack pager.
		tap("Alpha 1+2", 1);
		assertEquals(Arrays.asList("Alpha 1", "Alpha 2"), titles());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.stack_pager).getVisibility());
		// Back closes the open stack and shows the pager page again.
		shelf.onBackPressed();
		r.run(500);
		assertEquals(View.GONE, shelf.findViewById(R.id.stack_pager).getVisibility());
		assertEquals(3, titles().size());
	}

	@Test
	public void search() {
		menu(R.id.menu_bookshelf_search);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_text)).setText("bob");
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		r.run(1200);
		assertEquals(Arrays.asList("Beta"), titles());
		shelf.onBackPressed();
		r.run(500);
		assertEquals(3, titles().size());
	}

	@Test
	public void bookInfoDialog() {
		// A double tap opens the book_info dialog. For the inserted Beta row the trunk operations
		// show, while for the preinstalled sample the local ones do.
		tap("Beta", 2);
		DialogFragment info = (DialogFragment) shelf.getFragmentManager().findFragmentByTag("book_info");
		View v = info.getDialog().findViewById(R.id.trunk_op);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(View.GONE, info.getDialog().findViewById(R.id.local_op).getVisibility());
		r.screenshot(info.getDialog().getWindow().getDecorView(), "book-info");
		info.dismiss();
		r.run(300);
		tap("ebiReader Sample", 2);
		info = (DialogFragment) shelf.getFragmentManager().findFragmentByTag("book_info");
		assertEquals(View.VISIBLE, info.getDialog().findViewById(R.id.local_op).getVisibility());
	}

	@Test
	public void guidanceAndSeriesInfo() {
		shelf.startActivity(new Intent(shelf, GuidanceActivity.class));
		Activity g = r.runUntil(GuidanceActivity.class, 5000);
		// Taps next up to five times; the screen must have finished by then.
		for (int i = 0; i < 5 && !g.isFinishing(); i++) r.click(g, R.id.next);
		assertTrue(g.isFinishing());
		// The screen is given one book's ID through the intent.arg.BOOK_ID extra.
		shelf.startActivity(new Intent(shelf, ECBookInfoActivity.class).putExtra("intent.arg.BOOK_ID", "JPN-A-1"));
		Activity ec = r.runUntil(ECBookInfoActivity.class, 5000);
		r.run(2000);
		r.screenshot(ec.getWindow().getDecorView(), "ecbookinfo");
	}
}
