/*
 * Serves the app's book library from one SQLite database through content URIs: a static UriMatcher
 * turns each URI into a code, and query, insert, bulkInsert, update and delete switch on that code
 * to pick a table and a where clause. The inner DBHelper creates the schema, rebuilds it on a
 * version change by copying the columns shared by the old and new tables, and re-inserts five
 * fixed system folders on each writable open. Deleting a book also removes its local files, while
 * books whose file name contains "preinstall" are only flagged with download=1, and non-FREEBOOK
 * book queries hide flagged rows whose fileURI also contains "preinstall". applyBatch runs a batch
 * in one transaction and sets stopNotify, so book and folder changes in the batch send a single
 * notification at the end instead of one per operation.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.androidlib.util.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.util.ExceptionCatcher;
import jp.zensatec.ebireader.util.Support;

/**
 * Content provider for the books, folders, ecbooks and shoplist tables.
 */
public class EBookProviderHB extends ContentProvider {

	private static final String LOG_TAG = "EBookProvider";

	/**
	 * Passed to SQLiteOpenHelper; any change to it makes the next open run onUpgrade, which
	 * rebuilds books, folders and shoplist and drops downloads.
	 */
	public static final int DB_VERSION = 26;
	public static final String DB_NAME = "ebook.db";
	
	/**
	 * True only while applyBatch runs; the books and folders branches of insert, update and delete
	 * skip notifyChange while it is set, but the ecbooks, shoplist and downloads branches notify
	 * regardless.
	 */
	private boolean stopNotify = false;

	/**
	 * Created with IF NOT EXISTS in both onCreate and onUpgrade, so running it against an existing
	 * table does nothing.
	 */
	private static final String CREATE_ECBOOK_TABLE = "CREATE TABLE IF NOT EXISTS ecbooks("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "bookID TEXT,"
			+ "contents TEXT,"
			+ "time INTEGER DEFAULT 0)";

	/**
	 * Set in onCreate from the package version; pkgRelease is derived from it and drives the Build
	 * flags.
	 */
	private String pkgVersion = null;
	private int pkgRelease = 0;

	/**
	 * Built once in the static block; a URI matching no pattern gives NO_MATCH, which query,
	 * insert, update and delete reject with IllegalArgumentException.
	 */
	private static UriMatcher sUriMatcher;

	/**
	 * Match codes registered with sUriMatcher and switched on by every CRUD method; only their
	 * distinctness matters.
	 */
	private static final int BOOKS = 1;
	private static final int BOOK_ID = 2;
	private static final int FOLDERS = 3;
	private static final int DATABASE = 8;
	private static final int PREINSTALL = 9;
	private static final int SETTINGS = 10;
	private static final int ECBOOK = 11;
	private static final int BULK_UPSERT = 12;
	private static final int FILTERS = 13;
	private static final int BOOK_INDEX = 14;
	private static final int SHOPLIST = 15;
	private static final int FOLDER_SPECIAL = 17;
	/** the EBDL/trunk download queue of DownloadActivity and EBIDownloadService (EBookDownload) */
	private static final int DOWNLOADS = 18;
	private static final int DOWNLOAD_ID = 19;

	/**
	 * Not part of onCreate: onOpen and reset create it, so after onUpgrade drops it, the onOpen
	 * that follows recreates it empty.
	 */
	private static final String CREATE_DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " title TEXT, bookId TEXT, langId TEXT, ebiFilename TEXT, downloadURL TEXT, status INTEGER DEFAULT 0)";

	static final String AUTHORITY = "jp.zensatec.ebireader";

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "books", BOOKS);
		// "#" matches only a numeric segment, so path segment 1 of a BOOK_ID URI is always a row
		// id that can be concatenated into SQL.
		sUriMatcher.addURI(AUTHORITY, "books/#", BOOK_ID);
		sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
		sUriMatcher.addURI(AUTHORITY, "database", DATABASE);
		sUriMatcher.addURI(AUTHORITY, "preinstall", PREINSTALL);
		sUriMatcher.addURI(AUTHORITY, "settings", SETTINGS);
		sUriMatcher.addURI(AUTHORITY, "ecbooks", ECBOOK);
		sUriMatcher.addURI(AUTHORITY, "bulk_upsert", BULK_UPSERT);
		sUriMatcher.addURI(AUTHORITY, "filters", FILTERS);
		sUriMatcher.addURI(AUTHORITY, "book_index", BOOK_INDEX);
		sUriMatcher.addURI(AUTHORITY, "shoplist", SHOPLIST);
		sUriMatcher.addURI(AUTHORITY, "specialFolders", FOLDER_SPECIAL);
		sUriMatcher.addURI(AUTHORITY, "downloads", DOWNLOADS);
		sUriMatcher.addURI(AUTHORITY, "downloads/#", DOWNLOAD_ID);
	}

	/**
	 * Created in onCreate; the database is first opened, and created or upgraded, by the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	private DBHelper mHelper;

	/**
	 * Rebuilds a table to the schema in sql while keeping its rows: the first execSQL makes sure
	 * the table exists, then it is renamed to temp_<table>, recreated, filled with the columns
	 * both versions share, and the temp copy is dropped.
	 */
	private static void convertTable(SQLiteDatabase db, String table, String sql) {
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "convertOldTable: table=" + table);

		db.execSQL(sql);

		List<String> oldColumns = getColumns(db, table);
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "old: " + joinColumns(oldColumns, ","));
		// Removes a temp table left by an earlier interrupted run, so the rename below cannot
		// collide with it.
		db.execSQL("DROP TABLE IF EXISTS '" + ("temp_" + table) + "'");
		db.execSQL("ALTER TABLE " + table + " RENAME TO '" + ("temp_" + table) + "'");
		db.execSQL(sql);

		List<String> newColumns = getColumns(db, table);

		// Keeps the new table's column order but only the names the old table also had; for
		// example, old (_id, bookId, x) and new (_id, bookId, y) give "_id,bookId", so x is lost
		// and y takes its default.
		newColumns.retainAll(oldColumns);
		String moves = joinColumns(newColumns, ",");
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "moves: " + moves);

		// OR IGNORE skips any old row that breaks a constraint of the new schema instead of
		// aborting the whole copy.
		db.execSQL(String.format("INSERT OR IGNORE INTO %s (%s) SELECT %s from temp_%s", table,
				moves, moves, table));

		db.execSQL("DROP TABLE '" + ("temp_" + table) + "'");
	}

	private static List<String> getColumns(SQLiteDatabase db, String table) {
		List<String> ar = null;
		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			if (c != null && c.moveToFirst()) {
				ar = new ArrayList<String>();
				do {
					String name = c.getString(1);
					ar.add(name);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			if (Build.VERBOSE)
				e.printStackTrace();
		} finally {
			Utils.close(c);
		}
		return ar;
	}

	private static String joinColumns(List<String> columns, String delimiter) {
		StringBuilder sb = new StringBuilder();
		int size = columns.size();
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				sb.append(delimiter);
			}
			sb.append(columns.get(i));
		}
		return sb.toString();
	}

	private class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "create database");

			db.execSQL(EBookBook.CREATE_TABLE);
			db.execSQL(EBookFolder.CREATE_TABLE);
			db.execSQL(CREATE_ECBOOK_TABLE);
			db.execSQL(EBookShopList.CREATE_TABLE);
			checkSystemFolders(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "open database: readonly=" + db.isReadOnly());
			}

			try {
				// On each writable open, ensures folders and downloads exist and re-inserts the
				// system folders; existing system rows make createFolder's insert throw, which it
				// catches, so they stay unchanged, and any other failure here is swallowed.
				if (db.isReadOnly() == false) {
					db.execSQL(EBookFolder.CREATE_TABLE);
					db.execSQL(CREATE_DOWNLOAD_TABLE);
					checkSystemFolders(db);
				}
			} catch (Exception e) {
			}

			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "database upgrade requested: " + oldVersion + " => " + newVersion);
			}

			db.beginTransaction();
			try {
				// The indexes are dropped first because a renamed table keeps its indexes; left in
				// place, the IF NOT EXISTS creates below would be skipped and the indexes would
				// vanish with temp_books.
				db.execSQL("DROP INDEX  IF EXISTS books_bookID");
				db.execSQL("DROP INDEX  IF EXISTS books_folderID");
				db.execSQL("DROP INDEX  IF EXISTS books_titleID");
				db.execSQL("DROP INDEX  IF EXISTS books_authorID");

				convertTable(db, "books", EBookBook.CREATE_TABLE);

				db.execSQL("CREATE INDEX IF NOT EXISTS books_bookID ON books(bookId)");
				db.execSQL("CREATE INDEX IF NOT EXISTS books_folderID ON books(folder_id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS books_titleID ON books(titleID)");
				db.execSQL("CREATE INDEX IF NOT EXISTS books_authorID ON books(authorID)");

				convertFolderTable(db, "folders");

				// Dropped without conversion; onOpen recreates it empty after the upgrade.
				db.execSQL("DROP TABLE IF EXISTS downloads");

				try {
					// Clears sessionID and sets db_updated in the main settings; a failure here is
					// logged only in verbose mode and does not stop the upgrade.
					SettingsMain.edit(getContext()).remove("sessionID").apply();
					SettingsMain.edit(getContext()).putBoolean("db_updated", true).apply();
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "UPGRADE: removed session info");
				} catch (Exception e) {
					if (Build.VERBOSE)
						e.printStackTrace();
				}

				db.execSQL(CREATE_ECBOOK_TABLE);

				convertTable(db, "shoplist", EBookShopList.CREATE_TABLE);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Works like convertTable, but inserts the system folders into the new table before the
		 * copy and copies only rows with attrib=0, so the system folders (attrib 1) come fresh
		 * from the current string resources rather than from the old table.
		 */
		private void convertFolderTable(SQLiteDatabase db, String table) {
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "convertFolderTable: table=" + table);

			db.execSQL(EBookFolder.CREATE_TABLE);

			List<String> oldColumns = getColumns(db, table);
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "old: " + joinColumns(oldColumns, ","));
			db.execSQL("DROP TABLE IF EXISTS '" + ("temp_" + table) + "'");
			db.execSQL("ALTER TABLE " + table + " RENAME TO '" + ("temp_" + table) + "'");
			db.execSQL(EBookFolder.CREATE_TABLE);

			// Fills _id 1 to 5 before the copy, so INSERT OR IGNORE drops any old attrib=0 row
			// that reuses one of those ids.
			checkSystemFolders(db);

			List<String> newColumns = getColumns(db, table);

			newColumns.retainAll(oldColumns);
			String moves = joinColumns(newColumns, ",");
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "moves: " + moves);
			String sql = String.format(
				"INSERT OR IGNORE INTO %s (%s) SELECT %s from temp_%s where %s", table, moves,
				moves, table, "attrib=0");
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "sql: " + sql);
			db.execSQL(sql);

			db.execSQL("DROP TABLE 'temp_" + table + "'");
			try {
				// Non-FREEBOOK builds move books whose fileURI contains "preinstall" into system
				// folder 3.
				if (!BuildConfig.FREEBOOK)
					db.execSQL("UPDATE books SET folder_id = 3 WHERE fileURI like '%preinstall%'");
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "update: "
						+ "UPDATE books SET folder_id = 2 WHERE NOT EXISTS (SELECT * FROM folders WHERE folders._id = books.folder_id)");
				// Books pointing at a folder that no longer exists, for example one dropped by the
				// attrib=0 filter, move to system folder 2.
				db.execSQL("UPDATE books SET folder_id = 2 WHERE NOT EXISTS (SELECT * FROM folders WHERE folders._id = books.folder_id)");
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "update: " + "UPDATE books SET titleID = -1 WHERE titleID = 0");
				// Rewrites 0 to -1 for titleID and authorID; these fixups run after the folder
				// copy, and any exception in them is swallowed, leaving the folder conversion in
				// place.
				db.execSQL("UPDATE books SET titleID = -1 WHERE titleID = 0");
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "update: " + "UPDATE books SET authorID = -1 WHERE authorID = 0");
				db.execSQL("UPDATE books SET authorID = -1 WHERE authorID = 0");
			} catch (Exception e) {
			}
		}

		/**
		 * Inserts five fixed folders with _id 1 to 5 and attrib 1; their dispOrder runs from -5 to
		 * -1, so the dispOrder sort used by folder queries lists them in id order ahead of any
		 * folder with dispOrder of 0 or more.
		 */
		private void checkSystemFolders(SQLiteDatabase db) {
			// system folders: id, name, attrib, trunkID, dispOrder
			long row = createFolder(db, 1, getContext().getString(R.string.all), 1, -1,
				-5);
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "insert folder: all=" + row);

			row = createFolder(db, 2, getContext().getString(R.string.library), 1, 0,
				-4);
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "insert folder: library=" + row);

			row = createFolder(db, 3, getContext().getString(R.string.preinstall), 1, -9,
				-3);
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "insert folder: preinstall=" + row);

			row = createFolder(db, 4, getContext().getString(R.string.hontsuku), 1, -3,
				-2);
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "insert folder: hontsuku=" + row);

			row = createFolder(db, 5, getContext().getString(R.string.trash), 1, 9999,
				-1);
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "insert folder: trash=" + row);
		}

		/**
		 * Returns the new row id, or 0 when insertOrThrow fails, such as when the _id already
		 * exists.
		 */
		private long createFolder(SQLiteDatabase db, int id, String name, int attrib,
				int trunkId, int dispOrder) {
			long row = 0;
			ContentValues cv = new ContentValues();

			cv.put("_id", id);
			cv.put("folderName", name);
			cv.put("bookCount", 0);
			cv.put("attrib", attrib);
			cv.put("trunkID", trunkId);
			cv.put("dispOrder", dispOrder);
			try {
				row = db.insertOrThrow("folders", "folderName", cv);
			} catch (SQLException e) {
				if (Build.DEBUG) {
					e.printStackTrace();
				}
			}
			return row;
		}

		/**
		 * Drops all provider tables, including the settings table that onCreate does not
		 * recreate, then rebuilds the schema with the downloads table.
		 */
		public void reset(SQLiteDatabase db) {

			if (Build.VERBOSE)
				Log.d(LOG_TAG, "database force reset requested");

			db.execSQL("DROP TABLE IF EXISTS books");
			db.execSQL("DROP TABLE IF EXISTS folders");
			db.execSQL("DROP TABLE IF EXISTS downloads");
			db.execSQL("DROP TABLE IF EXISTS settings");
			db.execSQL("DROP TABLE IF EXISTS ecbooks");
			db.execSQL("DROP TABLE IF EXISTS shoplist");
			// onCreate runs before the downloads table is created, matching the order of a normal
			// first open.
			onCreate(db);
			db.execSQL(CREATE_DOWNLOAD_TABLE);
		}

		/**
		 * True when sqlite_master has any row whose tbl_name equals table; indexes carry their
		 * table's tbl_name too, which is why DISTINCT is used.
		 */
		private boolean isTableExist(SQLiteDatabase db, String table) {
			Cursor c = null;
			try {
				c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"
					+ table + "'", null);
				if (c != null) {
					if (c.getCount() > 0) {
						return true;
					}
				}
			} finally {
				Utils.close(c);
			}
			return false;
		}
	}

	@Override
	public boolean onCreate() {
		pkgVersion = Support.getPackageVersion(getContext());
		Thread.currentThread().setUncaughtExceptionHandler(
			new ExceptionCatcher("Version: " + pkgVersion, getContext()));

		pkgRelease = Support.getPackageRelease(pkgVersion);
		// A release number from 1 to 29 becomes Build.affilId; for example release 5 sets affilId
		// to 5, while 0 or 30 and above leave it unchanged.
		if (pkgRelease > 0 && pkgRelease < 30) {
			Build.affilId = pkgRelease;
		}

		// release 99 turns on verbose logging and the test mode check
		if (pkgRelease == 99) {
			Build.VERBOSE = true;
			if (Build.VERBOSE)
				Log.d(LOG_TAG, "pkgVersion: " + pkgVersion);
			Build.TEST_MODE = Support.checkTestMode();
		}

		if (Build.VERBOSE)
			Log.d(LOG_TAG, "=====  EBookProvider  =====");

		if (Build.VERBOSE)
			Log.d(LOG_TAG, AppHelper.memInfo());

		mHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "query " + uri + " thread=" + Thread.currentThread().getName());

		long start = SystemClock.elapsedRealtime();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;
		String groupBy = null;
		String limit = null;
		
		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			{
				boolean trunkID = false;
				// groupBy depends on the projection: volumeCount and seriesID group by titleID,
				// and authorVolumeCount groups by authorGroupID when it is 0 or more, otherwise by
				// a random value that keeps each such row in its own group; when several appear,
				// the last matching column wins.
				for (String proj : projection) {
					if ("volumeCount".equals(proj)) {
						groupBy = "titleID";
					}
					if ("authorVolumeCount".equals(proj)) {
						groupBy =
								"CASE WHEN authorGroupID >=0 THEN authorGroupID ELSE lower(hex(randomblob(16))) END";
					}
					if ("seriesID".equals(proj)) {
						groupBy = "titleID";
					}
					if ("trunkID".equals(proj)) {
						trunkID = true;
					}
				}
				// Requesting trunkID switches to a join with folders, so folder columns can be
				// selected through the join projection map.
				if (trunkID) {
					qb.setTables("books LEFT OUTER JOIN folders ON books.folder_id = folders._id");
					qb.setProjectionMap(EBookBook.sJoinProjectionMap);
				} else {
					qb.setTables("books");
					qb.setProjectionMap(EBookBook.sProjectionMap);
				}
				if (!BuildConfig.FREEBOOK) {
					// Hides rows whose fileURI contains "preinstall" and whose download is 1, the
					// flag that delete sets on preinstalled books instead of removing them.
					qb.appendWhere("NOT(IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1)");
				}
				orderBy = "bookId";
			}
			break;
		case BOOK_ID:
			{
				qb.setTables("books");
				qb.setProjectionMap(EBookBook.sProjectionMap);
				// appendWhere concatenates with no separator, so the preinstall filter below needs
				// its own " AND ".
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				if (!BuildConfig.FREEBOOK) {
					qb.appendWhere(" AND ");
					qb.appendWhere("NOT(IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1)");
				}
			}
			break;
		case FOLDERS:
			{
				qb.setTables("folders");
				qb.setProjectionMap(EBookFolder.sProjectionMap);
				orderBy = "dispOrder";
			}
			break;
		// Same table as BOOKS but without the preinstall filter, so flagged rows are returned too.
		case PREINSTALL:
			{
				qb.setTables("books");
				qb.setProjectionMap(EBookBook.sProjectionMap);
				orderBy = "bookId";
			}
			break;
		case SETTINGS:
			{
				// No projection map is set for settings, ecbooks, shoplist and downloads, so any
				// column name in the projection is passed through.
				qb.setTables("settings");
			}
			break;
		case ECBOOK:
			{
				qb.setTables("ecbooks");
			}
			break;
		case SHOPLIST:
			{
				qb.setTables("shoplist");
			}
			break;
		case DOWNLOADS:
		case DOWNLOAD_ID:
			qb.setTables("downloads");
			// Only a DOWNLOAD_ID URI has a second segment, the row id.
			if (uri.getPathSegments().size() > 1) {
				qb.appendWhere("_id=" + ContentUris.parseId(uri));
			}
			break;
		case FOLDER_SPECIAL:
			{
			    // The EBookFilter branches return directly and never use sortOrder.
			    return EBookFilter.querySpecialFolder(getContext(), mHelper.getReadableDatabase(), 
			    		projection, selection, selectionArgs);
			}
		case FILTERS:
			{
				return EBookFilter.queryFilters(getContext(), mHelper.getReadableDatabase(),
					projection, selection, selectionArgs);
			}
		default:
			throw new IllegalArgumentException("unsupported URI: " + uri);
		}

		// A caller's sortOrder replaces the per-URI default order completely.
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "query SQL: " +
					qb.buildQuery(projection, selection, selectionArgs, groupBy, null, orderBy, limit));
		}
		// limit stays null in every branch, so only the logged SQL includes it and no row cap
		// applies.
		Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
				groupBy, null, orderBy);
		if (Build.VERBOSE) {
			long end = SystemClock.elapsedRealtime();
			Log.d(LOG_TAG, "query takes " + (end - start) + " ms on " + uri);
		}

		return c;
	}

	/** where of a downloads URI: "downloads/#" narrows the caller's where to that row */
	private static String downloadWhere(Uri uri, String where) {
		if (uri.getPathSegments().size() < 2) {
			return where;
		}
		// For example "downloads/7" with where "status=?" gives "_id=7 AND (status=?)", and with
		// an empty where just "_id=7".
		return "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("getType is not implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues cv;

		if (values != null) {
			// Works on a copy, so the caller's ContentValues is never modified; null values become
			// an empty set.
			cv = new ContentValues(values);
		} else {
			cv = new ContentValues();
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			{
				// insert returns -1 on failure, which fails the row > 0 check and makes the method
				// return null; the bookName hack lets an empty set still insert a row.
				long row = db.insert("books", "bookName", cv);

				if (row > 0) {
					Uri insertUri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, row);
					if (stopNotify == false)
						getContext().getContentResolver().notifyChange(uri, null);
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "db BOOKS inserted:" + cv.get("bookName") + ":"
							+ insertUri);
					return insertUri;
				}
			}
			break;
		case BOOK_INDEX:
			{
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "db create book index");
				// Creating indexes through insert returns null; delete on the same URI drops these
				// four indexes.
				db.execSQL("CREATE INDEX IF NOT EXISTS books_bookID ON books(bookId)");
				db.execSQL("CREATE INDEX IF NOT EXISTS books_folderID ON books(folder_id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS books_titleID ON books(titleID)");
				db.execSQL("CREATE INDEX IF NOT EXISTS books_authorID ON books(authorID)");
			}
			break;
		case FOLDERS:
			{
				long row = db.insert("folders", "folderName", cv);

				if (row > 0) {
					Uri insertUri = ContentUris.withAppendedId(EBookFolder.CONTENT_URI, row);
					if (stopNotify == false)
						getContext().getContentResolver().notifyChange(uri, null);
					if (Build.VERBOSE)
						Log.d(LOG_TAG,
							"db FOLDERS inserted:" + cv.get("folderName") + ":" + insertUri);
					return insertUri;
				}
			}
			break;
		case SETTINGS:
			{
			}
			break;
		case ECBOOK:
			{
				long row = db.insert("ecbooks", null, cv);

				if (row > 0) {
					Uri insertUri = ContentUris.withAppendedId(EBookECBook.CONTENT_URI, row);
					// Notified even inside applyBatch, unlike books and folders.
					getContext().getContentResolver().notifyChange(uri, null);
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "db ECBOOK inserted:" + cv + ":" + insertUri);
					return insertUri;
				}
			}
			break;
		case DOWNLOADS:
			{
				long row = db.insert("downloads", "title", cv);
				if (row > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
					// Only the plain "downloads" URI reaches this branch; inserting on
					// "downloads/#" hits the default and throws.
					return ContentUris.withAppendedId(uri, row);
				}
			}
			break;
		case SHOPLIST:
			{
				long row = db.insert("shoplist", null, cv);

				if (row > 0) {
					Uri insertUri = ContentUris.withAppendedId(EBookShopList.CONTENT_URI, row);
					getContext().getContentResolver().notifyChange(uri, null);
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "db shoplist inserted:" + cv + ":" + insertUri);
					return insertUri;
				}
			}
			break;
		default:
			throw new IllegalArgumentException("unsupported URI: " + uri);
		}
		return null;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int row = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();

		final long start = SystemClock.elapsedRealtime();

		switch (sUriMatcher.match(uri)) {
		// Returns only the number of new rows, not updates; for example one new book, one existing
		// book without a file, and one local book with folder_id gives insert=1, update=2 and a
		// result of 1.
		case BULK_UPSERT:
			{
				// A null array leaves the result at 0 without opening a transaction.
				if (values == null) {
					break;
				}

				if (Build.VERBOSE)
					Log.d(LOG_TAG, "BULK_UPSERT: START length=" + values.length);

				int insert = 0;
				int update = 0;
				db.beginTransaction();
				try {
					int count = values.length;
					for (int i = 0; i < count; i++) {
						ContentValues cv = values[i];
						// When the insert adds no row, for example on a conflict, the book already
						// exists and one of the two updates below applies.
						long irow = db.insertWithOnConflict("books", "bookId", cv,
							SQLiteDatabase.CONFLICT_IGNORE);
						if (irow > 0) {
							insert++;
						} else {
							// existing book without a local file: update all values
							int urow = db.update("books", cv, "bookId =? AND "
								+ "LENGTH(IFNULL(fileURI, '')) < 1",
								new String[] { cv.getAsString("bookId") });
							if (urow > 0) {
								if (Build.VERBOSE)
									Log.v(LOG_TAG,
										"update: " + cv.getAsString("bookId"));
								update++;
							} else {
								// otherwise update only folder_id and recentBuy of the local book
								ContentValues pcv = new ContentValues();
								if (cv.containsKey("folder_id")) {
									pcv.put("folder_id", cv.getAsInteger("folder_id"));
								}
								if (cv.containsKey("recentBuy")) {
									pcv.put("recentBuy", cv.getAsLong("recentBuy"));
								}
								if (pcv.size() > 0) {
									urow = db.update("books", pcv, "bookId=?",
										new String[] { cv.getAsString("bookId") });
									if (Build.VERBOSE)
										Log.v(LOG_TAG, "update local book: "
											+ cv.getAsString("bookId"));
									if (urow > 0) {
										update++;
									}
								}
							}
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				row = insert;

				if (Build.VERBOSE)
					Log.d(LOG_TAG, "BULK_UPSERT: insert=" + insert + " update=" + update);

				// Books and folders are both notified once after the transaction, not per row.
				if (insert > 0 || update > 0) {
					getContext().getContentResolver().notifyChange(EBookBook.CONTENT_URI, null);
					getContext().getContentResolver().notifyChange(EBookFolder.CONTENT_URI, null);
				}
			}
			break;
		case SHOPLIST:
			{
				db.beginTransaction();
				try {
					int insert = 0;
					// Every element counts as inserted, since REPLACE either inserts the row or
					// replaces a conflicting one.
					int count = values.length;
					for (int i = 0; i < count; i++) {
						ContentValues cv = values[i];
						db.insertWithOnConflict("shoplist", null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
						insert++;
					}
					row = insert;
					if (Build.VERBOSE)
						Log.d(LOG_TAG, "bulkInsert SHOPLIST: insert=" + insert);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			break;
		default:
			// Other URIs fall back to the default bulkInsert, which calls insert once per element.
			return super.bulkInsert(uri, values);
		}

		final long end = SystemClock.elapsedRealtime();
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "bulkInsert takes " + (end - start) + " ms");

		return row;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		long start = SystemClock.elapsedRealtime();

		if (Build.VERBOSE)
			Log.d(LOG_TAG, "**** applyBatch *****");

		// An empty or null batch returns null without opening a transaction or notifying.
		if (operations == null || operations.size() < 1)
			return null;

		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentProviderResult[] result = null;

		db.beginTransaction();
		stopNotify = true;
		try {
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();

			if (Build.VERBOSE) {
				long end = SystemClock.elapsedRealtime();
				Log.d(LOG_TAG, "**** END applyBatch ***** " + (end - start) + " ms");
			}
		} finally {
			stopNotify = false;
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(EBookBook.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(EBookFolder.CONTENT_URI, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		String id;
		Cursor c = null;

		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			{
				// delete book file from storage on request, in chunks of rows
				final int limit = 300;
				// Kept rows (preinstalled books) still match where, so each pass starts after the
				// last _id seen.
				String[] args = (whereArgs == null) ? new String[1] : Arrays.copyOf(whereArgs, whereArgs.length + 1);
				args[args.length - 1] = "0";
				for (;;) {
					try {
						c = db.query("books",
							new String[] { "_id", "fileName", "fileURI", "image",
								"spineURL" }, (TextUtils.isEmpty(where) ? "" : "(" + where + ") AND ") + "_id > ?",
							args, null, null, "_id", "" + limit);
						if (c != null && c.getCount() != 0) {
							while (c.moveToNext()) {
								id = c.getString(c.getColumnIndexOrThrow("_id"));
								args[args.length - 1] = id;
								String fileName = c.getString(c
									.getColumnIndexOrThrow("fileName"));
								String uri2 = c.getString(c.getColumnIndexOrThrow("fileURI"));
								if (Build.VERBOSE)
									Log.v(LOG_TAG, "delete:file=" + fileName + ",path=" + uri2);
								// Rows with no fileURI or no fileName are deleted without touching
								// files; a fileName containing "preinstall" is only flagged
								// download=1 under the caller's where; any other row has its local
								// files removed before the row is deleted.
								if (uri2 == null || fileName == null
									|| fileName.contains("preinstall")) {
									if (fileName == null || !fileName.contains("preinstall")) {
										// count is the running total of rows deleted or
										// flagged.
										count += db.delete("books", "_id=" + id,
											null);
										continue;
									}
									if (Build.VERBOSE)
										Log.v(LOG_TAG, "delete preinstall: id=" + id);
									ContentValues values = new ContentValues();
									values.put("download", 1);
									String w = "_id=" + id;
									if (!TextUtils.isEmpty(where)) {
										w += " AND (" + where + ")";
									}
									count += db.update("books", values, w, whereArgs);
									continue;
								}
								String directory = c
									.getString(c.getColumnIndexOrThrow("image"));
								String spineUrl = c.getString(c
									.getColumnIndexOrThrow("spineURL"));
								Utils.deleteLocalFile(getContext(), uri2, directory, spineUrl);
								count += db.delete("books", "_id=" + id, null);
							}
						} else {
							break;
						}
					} finally {
						Utils.close(c);
					}
					// Clearing c prevents the finally block from closing the same cursor twice if
					// the next query throws.
					c = null;
				}

				if (stopNotify == false)
					getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case BOOK_ID:
			{
				// The caller's where only narrows which row is examined; the later update or
				// delete uses just the _id, and a missing row leaves count at 0 but still
				// notifies.
				id = uri.getPathSegments().get(1);
				try {
					String[] proj = new String[] {
							"fileName", "fileURI", "image", "spineURL"
					};
					String w = "_id=" + id;
					if (!TextUtils.isEmpty(where)) {
						w += " AND (" + where + ")";
					}
					c = db.query("books", proj, w, whereArgs, null, null, null);
					if (c != null && c.moveToFirst()) {
						String fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
						String uri2 = c.getString(c.getColumnIndexOrThrow("fileURI"));
						if (Build.VERBOSE)
							Log.v(LOG_TAG, "delete: file=" + fileName + " path=" + uri2);
						if (uri2 == null || fileName == null || fileName.contains("preinstall")) {
							if (fileName != null && fileName.contains("preinstall")) {
								if (Build.VERBOSE)
									Log.v(LOG_TAG, "delete preinstall: id=" + id);
								ContentValues values = new ContentValues();
								values.put("download", 1);
								w = "_id=" + id;
								count = db.update("books", values, w, null);
							} else {
								count = db.delete("books", "_id=" + id, null);
							}
						} else {
							String directory = c.getString(c.getColumnIndexOrThrow("image"));
							String spineUrl = c.getString(c.getColumnIndexOrThrow("spineURL"));
							Utils.deleteLocalFile(getContext(), uri2, directory, spineUrl);
							count = db.delete("books", "_id=" + id, null);
						}
					}
				} finally {
					Utils.close(c);
					c = null;
				}
				if (stopNotify == false)
					getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case FOLDERS:
			{
				// Books that point at a deleted folder are left unchanged here.
				count = db.delete("folders", where, whereArgs);
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "table folders deleted where: " + where);
				if (stopNotify == false)
					getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case DATABASE:
			{
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "**** Force to reset database *****");
				// Drops and recreates every table and returns 0 without sending any notification.
				mHelper.reset(db);
			}
			return 0;
		case PREINSTALL:
			{
				// Ignores the caller's where and deletes the preinstall rows outright, without
				// removing any files.
				String w = "fileName LIKE '%preinstall%' ";
				count = db.delete("books", w, null);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case SETTINGS:
			{
				count = db.delete("settings", where, whereArgs);
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "table settings deleted where: " + where);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case ECBOOK:
			{
				count = db.delete("ecbooks", where, whereArgs);
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "table ecbook deleted where: " + where);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case DOWNLOADS:
		case DOWNLOAD_ID:
			count = db.delete("downloads", downloadWhere(uri, where), whereArgs);
			// Notifies the downloads list URI even for a single-row URI, so list observers also
			// see changes made through "downloads/#".
			getContext().getContentResolver().notifyChange(EBookDownload.CONTENT_URI, null);
			break;
		case SHOPLIST:
			{
				count = db.delete("shoplist", where, whereArgs);
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "table shoplist deleted where: " + where);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case BOOK_INDEX:
			{
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "drop book index");
				// Reverses the index creation done by insert on this URI; the row count returned
				// is 0.
				db.execSQL("DROP INDEX  IF EXISTS books_bookID");
				db.execSQL("DROP INDEX  IF EXISTS books_folderID");
				db.execSQL("DROP INDEX  IF EXISTS books_titleID");
				db.execSQL("DROP INDEX  IF EXISTS books_authorID");
			}
			return 0;
		default:
			throw new IllegalArgumentException("unsupported URI: " + uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		String id;

		if (Build.VERBOSE)
			Log.v(LOG_TAG, "update db: uri=" + uri + ", values:[" + values + "] where: " + where);

		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			{
				count = db.update("books", values, where, whereArgs);
				if (stopNotify == false)
					getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case BOOK_ID:
			{
				id = uri.getPathSegments().get(1);
				String w = "_id=" + id;
				if (!TextUtils.isEmpty(where)) {
					w += " AND (" + where + ")";
				}
				count = db.update("books", values, w, whereArgs);
				if (stopNotify == false)
					getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case FOLDERS:
			{
				count = db.update("folders", values, where, whereArgs);
				if (stopNotify == false)
					getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case SETTINGS:
			{
			}
			break;
		case ECBOOK:
			{
				count = db.update("ecbooks", values, where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case DOWNLOADS:
		case DOWNLOAD_ID:
			count = db.update("downloads", values, downloadWhere(uri, where), whereArgs);
			getContext().getContentResolver().notifyChange(EBookDownload.CONTENT_URI, null);
			break;
		case SHOPLIST:
			{
				count = db.update("shoplist", values, where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("unsupported URI: " + uri);
		}
		return count;
	}
}
