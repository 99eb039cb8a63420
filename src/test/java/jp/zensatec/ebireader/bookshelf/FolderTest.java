package jp.zensatec.ebireader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.telledex.androidlib.crypt.Digest;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.DownloadTest;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.prefs.FolderLock;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.ui.SortableListView;

/** Folder jobs of the left menu, from the app's start, logged in to the cloud (stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	AppRunner r;
	BookshelfActivity shelf;
	String email;

	@Before
	public void login() throws Exception {
		AppRunner.server();
		r = new AppRunner();
		email = "folders" + System.nanoTime() + "@example.com";
		AppRunner.server().addAccount(email, "secret1");
		SettingsMain.updateAccountInfo(r.app, email, Digest.hash("secret1", "SHA"), 7, null);
	}

	/** Logged in, with these books in the cloud: from the start to the bookshelf, then the left menu. */
	void start(String... cloudBooks) throws Exception {
		for (String b : cloudBooks) DownloadTest.cloudBook(AppRunner.server(), email, b);
		shelf = (BookshelfActivity) r.toShelf();
		if (r.current() instanceof GuidanceActivity) r.back(r.current());
		// until the cloud sync has brought the books
		for (int i = 0; i < 50 && (i < 10 || cloudBooks.length > 0 && folderOf(cloudBooks[0]) == null); i++) r.run(100);
		// the user opens the left menu
		org.robolectric.Shadows.shadowOf(shelf).clickMenuItem(android.R.id.home);
		for (int i = 0; i < 50 && !drawer().isDrawerOpen(GravityCompat.START); i++) {
			r.run(50);
			drawer().computeScroll(); // the slide goes on as frames are drawn
		}
	}

	DrawerLayout drawer() {
		return (DrawerLayout) shelf.findViewById(R.id.drawer_layout);
	}

	FolderList menu() {
		return (FolderList) shelf.getFragmentManager().findFragmentById(R.id.folder_list_container);
	}

	/** The user folders the left menu shows. */
	List<String> folders() {
		r.run(1500);
		FolderListAdapter a = (FolderListAdapter) menu().mListView.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < a.getChildrenCount(2); c++) {
			if (a.getChildFolder(2, c).type == 0) names.add(a.getChildFolder(2, c).name);
		}
		return names;
	}

	/** Cloud folder names on the server. */
	List<String> cloud() throws Exception {
		List<ContentValues> list = new EBITrunkClient(r.app).getFolderList("2");
		list.sort((x, y) -> x.getAsInteger("dispOrder") - y.getAsInteger("dispOrder"));
		List<String> names = new ArrayList<String>();
		for (ContentValues v : list) {
			if (v.getAsInteger("trunkID") > 0 && v.getAsInteger("trunkID") != 9999) names.add(v.getAsString("folderName"));
		}
		return names;
	}

	/** Types a name into the shown text dialog and taps OK. */
	void enter(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_text)).setText(text);
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	void newFolder(String name) {
		r.click(shelf, R.id.create_new_folder);
		enter(name);
		r.run(600);
	}

	ListItemFolder item(String name) {
		FolderListAdapter a = (FolderListAdapter) menu().mListView.getExpandableListAdapter();
		for (int c = 0; c < a.getChildrenCount(2); c++) {
			if (name.equals(a.getChildFolder(2, c).name)) return a.getChildFolder(2, c);
		}
		throw new AssertionError("no folder " + name);
	}

	/** The row of a folder in the edit-mode menu. */
	View row(String name) {
		ExpandableListView lv = menu().mListView;
		FolderListAdapter a = (FolderListAdapter) lv.getExpandableListAdapter();
		for (int c = 0; c < a.getChildrenCount(2); c++) {
			if (name.equals(a.getChildFolder(2, c).name)) {
				int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, c));
				if (flat < lv.getFirstVisiblePosition() || flat > lv.getLastVisiblePosition()) {
					lv.setSelection(flat); // scrolled to by the user
					r.run(300);
				}
				return lv.getChildAt(flat - lv.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void createRenameDeleteFolder() throws Exception {
		start();
		newFolder("Comics");
		assertEquals(Arrays.asList("Comics"), folders());
		assertEquals(Arrays.asList("Comics"), cloud());
		assertTrue(drawer().isDrawerOpen(GravityCompat.START)); // the menu stays open

		r.click(shelf, R.id.edit_folder);
		r.run(1500);
		row("Comics").findViewById(R.id.rename).performClick();
		enter("Manga");
		r.screenshot(shelf.getWindow().getDecorView(), "folder-renamed");
		assertEquals(Arrays.asList("Manga"), folders());
		assertEquals(Arrays.asList("Manga"), cloud());

		r.run(600);
		row("Manga").findViewById(R.id.delete).performClick();
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), folders());
		assertEquals(Arrays.asList(), cloud());
	}

	/** The shelf goes to the background while the server makes a new folder: it is made once, and shown on return. */
	@Test
	public void newFolderWhileShelfAway() throws Exception {
		start();
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		Thread busy = new Thread(() -> {
			synchronized (AppRunner.server()) { // the server answers once this lets go
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		busy.start();
		held.await();
		r.click(shelf, R.id.create_new_folder);
		enter("Comics");
		r.away(shelf, () -> {
			release.countDown();
			r.run(1000);
		});
		r.run(1000);
		assertEquals(Arrays.asList("Comics"), cloud());
		assertEquals(Arrays.asList("Comics"), folders());
	}

	void touch(int action, View at) {
		SortableListView lv = menu().mListView;
		long t = SystemClock.uptimeMillis();
		int[] l = new int[2], a = new int[2];
		lv.getLocationOnScreen(l);
		at.getLocationOnScreen(a);
		MotionEvent e = MotionEvent.obtain(t, t, action, a[0] - l[0] + at.getWidth() / 2f, a[1] - l[1] + at.getHeight() / 2f, 0);
		lv.dispatchTouchEvent(e);
		r.run(100);
	}

	/** Drag by the handle (drag-sort in edit mode): Cat goes up to the top, then the cloud keeps the new order. */
	@Test
	public void reorderFolders() throws Exception {
		start();
		for (String n : new String[] { "Ant", "Bee", "Cat" }) newFolder(n);
		assertEquals(Arrays.asList("Ant", "Bee", "Cat"), folders());
		r.click(shelf, R.id.edit_folder);
		r.run(1500);
		View ant = row("Ant"), handle = row("Cat").findViewById(R.id.item_sort);
		touch(MotionEvent.ACTION_DOWN, handle);
		touch(MotionEvent.ACTION_MOVE, ant);
		touch(MotionEvent.ACTION_UP, ant);
		r.run(1500);
		assertEquals(Arrays.asList("Cat", "Ant", "Bee"), cloud());
		r.click(shelf, R.id.edit_finish);
		assertEquals(Arrays.asList("Cat", "Ant", "Bee"), folders());
	}

	/** A tap on a button of the folder-lock dialog shown under that tag. */
	void lockDialog(String tag, int button, String pin) {
		View v = ((android.app.DialogFragment) shelf.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
		if (pin != null) ((EditText) v.findViewById(R.id.input)).setText(pin);
		v.findViewById(button).performClick();
		r.run(500);
	}

	/** In edit mode, the lock box of a folder, then the lock button: the lock menu. */
	void markForLock(String name) {
		r.click(shelf, R.id.edit_folder);
		r.run(1500);
		row(name).findViewById(R.id.item_lock).performClick();
		r.click(shelf, R.id.folder_lock);
		r.run(500);
	}

	/** Lock with no PIN yet: FolderLock sets the PIN and locks; unlock asks the PIN (a wrong one is refused). */
	@Test
	public void lockAndUnlockFolder() throws Exception {
		start();
		newFolder("Diary");
		int id = item("Diary").id;
		markForLock("Diary");
		lockDialog("folder_lock_menu", R.id.lock, null);
		FolderLock lock = (FolderLock) r.current();
		((EditText) lock.findViewById(R.id.new_password)).setText("2468");
		((EditText) lock.findViewById(R.id.again_password)).setText("2468");
		r.click(lock, R.id.ok);
		r.back(lock);
		assertTrue(Bookshelf.isFolderLockFlag(r.app, id));
		r.click(shelf, R.id.edit_finish);
		folders();
		assertTrue(item("Diary").isLocked);

		markForLock("Diary");
		lockDialog("folder_lock_menu", R.id.unlock, null);
		lockDialog("folder_lock_input", R.id.ok, "1111");
		assertEquals(shelf.getString(R.string.folder_lock_message_invalid_password), ShadowToast.getTextOfLatestToast());
		assertTrue(Bookshelf.isFolderLockFlag(r.app, id));
		lockDialog("folder_lock_input", R.id.ok, "2468");
		assertEquals(shelf.getString(R.string.folder_lock_message_success_unlock), ShadowToast.getTextOfLatestToast());
		assertTrue(!Bookshelf.isFolderLockFlag(r.app, id));
	}

	/** The book list shown, in edit mode (the menu's Select), with the book of that title ticked. */
	BookList select(String title) {
		org.robolectric.Shadows.shadowOf(shelf).clickMenuItem(android.R.id.home); // closes the left menu
		BookList list = null;
		AbsListView v = null;
		for (int i = 0; i < 50 && (v == null || v.getAdapter() == null || v.getAdapter().getCount() < 2); i++) {
			r.run(100);
			list = ((BookListPagerAdapter) ((ViewPager) shelf.findViewById(R.id.book_pager)).getAdapter()).getCurrentItem();
			View g = list == null || list.getView() == null ? null : list.getView().findViewById(R.id.grid);
			if (g != null) v = (AbsListView) (g.getVisibility() == View.VISIBLE ? g : list.getView().findViewById(R.id.list));
		}
		org.robolectric.Shadows.shadowOf(shelf).clickMenuItem(R.id.menu_bookshelf_edit);
		r.run(500);
		View grid = list.getView().findViewById(R.id.grid);
		v = (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : list.getView().findViewById(R.id.list));
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			if (title.equals(((ListItemBook) v.getAdapter().getItem(i)).title)) v.performItemClick(v.getChildAt(i), i, i);
		}
		return list;
	}

	/** folder_id of the book of that title (null: gone from the shelf). */
	Integer folderOf(String title) {
		Cursor c = r.app.getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "folder_id" }, "bookName=?", new String[] { title }, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : null;
		} finally {
			c.close();
		}
	}

	/** Books counted in the cloud folder of that name. */
	int cloudCount(String folder) throws Exception {
		for (ContentValues v : new EBITrunkClient(r.app).getFolderList("2")) {
			if (folder.equals(v.getAsString("folderName"))) return v.getAsInteger("trunkCount");
		}
		throw new AssertionError("no cloud folder " + folder);
	}

	/** Edit panel, Move: the destination folder from the drop-down; the book moves here and in the cloud. */
	@Test
	public void moveBook() throws Exception {
		start("Moby");
		newFolder("Sea");
		BookList list = select("Moby");
		list.getView().findViewById(R.id.move_folder).performClick();
		r.run(300);
		Spinner to = (Spinner) org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		for (int i = 0; i < to.getCount(); i++) {
			Cursor c = (Cursor) to.getItemAtPosition(i);
			if ("Sea".equals(c.getString(c.getColumnIndex("folderName")))) to.setSelection(i);
		}
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		r.run(1500);
		assertEquals(item("Sea").id, (int) folderOf("Moby"));
		assertEquals(1, cloudCount("Sea"));
	}

	/** Edit panel, Trash: confirm, then the delete dialog (Delete only once its box is ticked, also after a turn); gone here and in the cloud. */
	@Test
	public void deleteBook() throws Exception {
		start("Moby", "Dick");
		BookList list = select("Moby");
		list.getView().findViewById(R.id.move_trash).performClick();
		r.run(300);
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		shelf = (BookshelfActivity) r.recreate(shelf); // the device is turned
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(!d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		r.screenshot(d.getWindow().getDecorView(), "delete-book");
		((CheckBox) d.findViewById(R.id.confirm)).performClick();
		r.clickDialog(DialogInterface.BUTTON_POSITIVE);
		r.run(1500);
		assertEquals(null, folderOf("Moby"));
		assertEquals(2, (int) folderOf("Dick"));
		assertEquals(1, cloudCount("All"));
	}
}
