/*
 * Loads the bookshelf's folder list in the background as three lists from the content provider:
 * special folders, filters and ordinary folders, in that order. loadInBackground snapshots the
 * offline and edit-mode flags into isOffline and isEditMode, and getFilter, getFolder,
 * mapCursorToItem and DataObserver then read those fields. onStartLoading registers a DataObserver
 * on folder data, and also on book data outside edit mode. A change then triggers a reload through
 * onContentChanged, and onReset unregisters the observer.
 */
package jp.zensatec.ebireader.bookshelf;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.telledex.androidlib.util.TaskLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;

public class FolderListLoader extends TaskLoader<List<List<ListItemFolder>>> {
	private static final String LOG_TAG = "FolderListLoader";
	/**
	 * Columns for ordinary folders; getFolder appends offlineCount in offline mode.
	 */
	private static final List<String> FOLDER_PROJECTION = Arrays.asList(new String[] { "_id", "bookCount",
			"folderName", "trunkID", "trunkCount" });
	/**
	 * Columns for special and filter rows; getFilter appends bookCount outside edit mode, and
	 * offlineCount too when also offline.
	 */
	private static final List<String> FILTER_PROJECTION = Arrays.asList(new String[] { "_id", "folderName",
			"trunkID", "trunkCount", "visible", "analytics", "sqlWhere" });
	private BookshelfActivity mActivity;
	private FolderList mList;
	/**
	 * Both flags are overwritten at the start of every load and are also read by the observer, so
	 * they reflect the most recent load.
	 */
	public boolean isOffline;
	public boolean isEditMode;
	private DataObserver mDataObserver;

	public FolderListLoader(BookshelfActivity activity, FolderList list) {
		super(activity);
		mActivity = activity;
		mList = list;
	}

	@Override
	public List<List<ListItemFolder>> loadInBackground() {
		long start = SystemClock.elapsedRealtime();
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "==> loadInBackground: " + Thread.currentThread().getName() + " id=" + getId());

		// Both flags are captured once, before the three queries, so every list in one result is
		// built with the same values.
		isOffline = Bookshelf.isOfflineMode(getContext());
		isEditMode = mList.isEditMode;

		// Slot 0 holds special folders, slot 1 filters and slot 2 folders. A slot is empty when
		// its query finds no rows.
		List<List<ListItemFolder>> mDataList = new ArrayList<List<ListItemFolder>>();
		List<ListItemFolder> item;

		// Special Folder
		item = getFilter(EBookFolder.SPECIAL_CONTENT_URI);
		mDataList.add(item);

		// Filter
		item = getFilter(EBookFolder.FILTER_CONTENT_URI);
		mDataList.add(item);

		// Folder
		item = getFolder();
		mDataList.add(item);

		if (Build.VERBOSE)
			Log.d(LOG_TAG, "loadInBackground END in " + (SystemClock.elapsedRealtime() - start) + " ms");
		return mDataList;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "onStartLoading: register FolderObserver: " + Thread.currentThread().getName());
		// The single observer is re-registered rather than left in place because register chooses
		// its URIs from isEditMode, which may have changed since the last start. Before any load
		// isEditMode is false, so book data is watched too.
		if (mDataObserver == null)
			mDataObserver = new DataObserver(new Handler());
		else
			mDataObserver.unregister();
		mDataObserver.register();
	}

	@Override
	protected void onReset() {
		super.onReset();
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "onReset: unregister FolderObserver");
		if (mDataObserver != null)
			mDataObserver.unregister();
	}

	private List<ListItemFolder> getFilter(Uri uri) {
		List<ListItemFolder> list = new ArrayList<ListItemFolder>();
		Cursor c = null;

		ArrayList<String> projection = new ArrayList<String>(FILTER_PROJECTION);
		// Edit mode drops the counts. For example, when not editing and offline, the seven base
		// columns grow to nine.
		if (!isEditMode) {
			projection.add("bookCount");
			if (isOffline)
				projection.add("offlineCount");
		}

		try {
			// Rows come sorted by dispOrder. A null cursor or zero rows yields an empty list,
			// which loadInBackground still adds as its slot.
			c = getContext().getContentResolver().query(uri, projection.toArray(new String[projection.size()]), null, null, "dispOrder");
			if (c == null || c.getCount() < 1)
				return list;
			while (c.moveToNext()) {
				ListItemFolder item = mapCursorToItem(c, 1);
				// A row whose visible column names a setting is shown only if that Bookshelf
				// setting (default true) is on. A null name counts as visible, and edit mode shows
				// every row regardless.
				boolean pref = true;
				if (item.prefName != null)
					pref = SettingsBookshelf.get(getContext()).getBoolean(item.prefName, true);
				if (item != null && (isEditMode || pref))
					list.add(item);
			}
		} finally {
			// The finally block closes the cursor on every path, including the early return for an
			// empty result.
			Utils.close(c);
		}
		return list;
	}

	private List<ListItemFolder> getFolder() {
		List<ListItemFolder> list = new ArrayList<ListItemFolder>();
		Cursor c = null;

		ArrayList<String> projection = new ArrayList<String>(FOLDER_PROJECTION);
		if (isOffline)
			projection.add("offlineCount");
		// Read once per load, then applied to every locked folder in the loop.
		boolean isLockDisp = Bookshelf.isLockedFolderDisplay(getContext());
		try {
			// Selects rows with attrib 0 plus the row whose _id is 2, ordered by dispOrder.
			c = getContext().getContentResolver().query(EBookFolder.CONTENT_URI,
					projection.toArray(new String[projection.size()]), "attrib = 0 OR _id = 2",
					null, "dispOrder");
			if (c == null || c.getCount() < 1)
				return list;
			while (c.moveToNext()) {
				ListItemFolder item = mapCursorToItem(c, 0);
				// A locked folder is flagged and shown with kind LIST_KIND_LOCK when locked
				// display is on. Otherwise continue drops it from the list.
				if (Bookshelf.isFolderLockFlag(getContext(), item.id)) {
					item.isLocked = true;
					if (isLockDisp)
						item.kind = ListItemFolder.LIST_KIND_LOCK;
					else
						continue;
				}
				if (item != null)
					list.add(item);
			}
		} finally {
			Utils.close(c);
		}
		return list;
	}

	private ListItemFolder mapCursorToItem(Cursor c, int type) {
		ListItemFolder item = new ListItemFolder(type);
		item.id = c.getInt(c.getColumnIndex("_id"));
		// The row with id 2 gets type 1 even when it comes from getFolder with type 0.
		if (item.id == 2)
			item.type = 1;
		item.name = c.getString(c.getColumnIndex("folderName"));
		item.trunkID = c.getInt(c.getColumnIndex("trunkID"));
		// getColumnIndex returns -1 for a column the projection left out, so such counts keep
		// their default of 0.
		if (c.getColumnIndex("bookCount") >= 0)
			item.count = c.getInt(c.getColumnIndex("bookCount"));
		if (c.getColumnIndex("offlineCount") >= 0)
			item.offlineCount = c.getInt(c.getColumnIndex("offlineCount"));
		item.trunkCount = c.getInt(c.getColumnIndex("trunkCount"));
		// This tests the type argument, not item.type. The id-2 row from getFolder therefore skips
		// these columns, which its projection lacks anyway.
		if (type == 1) {
			item.queryString = c.getString(c.getColumnIndex("sqlWhere"));
			item.prefName = c.getString(c.getColumnIndex("visible"));
			item.analytics = c.getString(c.getColumnIndex("analytics"));
		}
		item.isOffline = isOffline;
		return item;
	}

	private class DataObserver extends ContentObserver {

		public DataObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Forwards to the two-argument form so both callback variants apply the same rule.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "+++ DataObserver.onChange  +++");
			// While not in edit mode, a change is ignored whenever the activity's mEditFolderList
			// is set. In every other case onContentChanged asks the loader to reload.
			if (!isEditMode && mActivity.mEditFolderList != null) {
				if (Build.VERBOSE)
					Log.v(LOG_TAG, "skip broadcast reload request");
			} else {
				onContentChanged();
			}
		}

		void register() {
			// Passing true also reports changes on URIs beneath the folder URI.
			getContext().getContentResolver().registerContentObserver(EBookFolder.CONTENT_URI, true, this);
			if (!isEditMode)
				getContext().getContentResolver().registerContentObserver(EBookBook.CONTENT_URI, true, this);
		}

		void unregister() {
			// One call removes the observer from both URIs it may have been registered on.
			getContext().getContentResolver().unregisterContentObserver(this);
		}
	}
}
