/*
 * Holds one row of the bookshelf folder list as public fields. FolderListLoader builds one from
 * each cursor row with type 0 for folders and 1 for special and filter rows, and fills in counts,
 * lock state and filter data. Items also round-trip through a Bundle, and the copy constructor
 * uses that path, so isOffline and isLocked, which no key carries, come back false in a copy.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Bundle;

public class ListItemFolder {
	private static final String ARG_NEED_SYNC = "needSync";
	private static final String ARG_DISP_ORDER = "dispOrder";
	private static final String ARG_TRUNK_COUNT = "trunkCount";
	private static final String ARG_TRUNK_ID = "trunkID";
	private static final String ARG_AUTHOR_VOLUME_COUNT = "authorVolumeCount";
	private static final String ARG_AUTHOR_SERIES_COUNT = "authorSeriesCount";
	private static final String ARG_AUTHOR_ID = "authorId";
	private static final String ARG_AUTHOR_TITLE = "authorTitle";
	private static final String ARG_VOLUME_COUNT = "volumeCount";
	private static final String ARG_TITLE_ID = "titleId";
	private static final String ARG_VOLUME_TITLE = "volumeTitle";
	private static final String ARG_ANALYTICS = "analytics";
	private static final String ARG_PREF = "pref";
	private static final String ARG_TYPE = "type";
	private static final String ARG_COUNT = "count";
	private static final String ARG_NAME = "name";
	private static final String ARG_KIND = "kind";
	private static final String ARG_ID = "id";
	private static final String ARG_QUERY = "query";
	private static final String ARG_OFFLINE_COUNT = "offlineCount";

	/**
	 * Set from the constructor argument. The loader also forces it to 1 for the folder whose id is
	 * 2.
	 */
	public int type;
	/**
	 * 0 unless the loader marks a displayed locked folder with LIST_KIND_LOCK.
	 */
	public int kind = 0;
	public int id;
	public String name;
	public int count;
	/**
	 * Filled only when the loader queried in offline mode; otherwise it stays 0.
	 */
	public int offlineCount;
	public String volumeTitle;
	public int titleId;
	public int volumeCount;
	public String authorTitle;
	public int authorId;
	public int authorSeriesCount;
	public int authorVolumeCount;
	public int trunkID;
	public int trunkCount;
	public int dispOrder;
	/**
	 * The sqlWhere column, read only for rows mapped with type 1.
	 */
	public String queryString;

	/**
	 * Neither field has a Bundle key, so both reset to false when an item is rebuilt from a
	 * Bundle.
	 */
	public boolean isOffline = false;
	public boolean isLocked = false;
	/**
	 * Names a Bookshelf setting that controls whether a filter row is shown outside edit mode;
	 * null means the row is always shown.
	 */
	public String prefName = null;
	public boolean needSync = false;
	public String analytics = null;

	/**
	 * A kind value the loader assigns to locked folders when they are displayed.
	 */
	public static final int LIST_KIND_LOCK = 99;

	public ListItemFolder(int type) {
		this.type = type;
	}

	/**
	 * Missing keys give 0, null or false, so a Bundle without a kind key yields kind 0.
	 */
	public ListItemFolder(Bundle bundle) {
		id = bundle.getInt(ARG_ID);
		kind = bundle.getInt(ARG_KIND);
		name = bundle.getString(ARG_NAME);
		count = bundle.getInt(ARG_COUNT);
		type = bundle.getInt(ARG_TYPE);
		prefName = bundle.getString(ARG_PREF);
		volumeTitle = bundle.getString(ARG_VOLUME_TITLE);
		titleId = bundle.getInt(ARG_TITLE_ID);
		volumeCount = bundle.getInt(ARG_VOLUME_COUNT);
		authorTitle = bundle.getString(ARG_AUTHOR_TITLE);
		authorId = bundle.getInt(ARG_AUTHOR_ID);
		authorSeriesCount = bundle.getInt(ARG_AUTHOR_SERIES_COUNT);
		authorVolumeCount = bundle.getInt(ARG_AUTHOR_VOLUME_COUNT);
		trunkID = bundle.getInt(ARG_TRUNK_ID);
		trunkCount = bundle.getInt(ARG_TRUNK_COUNT);
		dispOrder = bundle.getInt(ARG_DISP_ORDER);
		queryString = bundle.getString(ARG_QUERY);
		needSync = bundle.getBoolean(ARG_NEED_SYNC);
		analytics = bundle.getString(ARG_ANALYTICS);
		offlineCount = bundle.getInt(ARG_OFFLINE_COUNT);
	}

	/**
	 * Copies by writing the source to a Bundle and reading it back, so only the keyed fields carry
	 * over.
	 */
	public ListItemFolder(ListItemFolder item) {
		this(item.toBundle());
	}

	/**
	 * Package-private. It writes the same keys the Bundle constructor reads, covering every field
	 * except isOffline and isLocked.
	 */
	Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_ID, id);
		bundle.putInt(ARG_KIND, kind);
		bundle.putString(ARG_NAME, name);
		bundle.putInt(ARG_COUNT, count);
		bundle.putInt(ARG_TYPE, type);
		bundle.putString(ARG_PREF, prefName);
		bundle.putString(ARG_VOLUME_TITLE, volumeTitle);
		bundle.putInt(ARG_TITLE_ID, titleId);
		bundle.putInt(ARG_VOLUME_COUNT, volumeCount);
		bundle.putString(ARG_AUTHOR_TITLE, authorTitle);
		bundle.putInt(ARG_AUTHOR_ID, authorId);
		bundle.putInt(ARG_AUTHOR_SERIES_COUNT, authorSeriesCount);
		bundle.putInt(ARG_AUTHOR_VOLUME_COUNT, authorVolumeCount);
		bundle.putInt(ARG_TRUNK_ID, trunkID);
		bundle.putInt(ARG_TRUNK_COUNT, trunkCount);
		bundle.putInt(ARG_DISP_ORDER, dispOrder);
		bundle.putString(ARG_QUERY, queryString);
		bundle.putBoolean(ARG_NEED_SYNC, needSync);
		bundle.putString(ARG_ANALYTICS, analytics);
		bundle.putInt(ARG_OFFLINE_COUNT, offlineCount);
		return bundle;
	}
}
