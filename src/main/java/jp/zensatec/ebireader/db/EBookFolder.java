/*
 * Defines the folders table: its column names, the numeric folder and attribute codes stored in
 * books.folder_id and attrib, and content URIs under the app's authority. A static block turns
 * COLUMNS into the CREATE TABLE statement and fills sProjectionMap. That map passes each stored
 * column through by name and replaces bookCount and offlineCount with subqueries that count
 * matching books per folder. EBookFilter reuses these column names and folder codes for the
 * virtual filter rows.
 */
package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Folders
 */
public class EBookFolder implements BaseColumns {
	/**
	 * Table name used in CREATE_TABLE and in EBookFilter's trunkCount lookup.
	 */
	public static final String TABLE = "folders"; //$NON-NLS-1$
	public static final String FOLDER_NAME = "folderName"; //$NON-NLS-1$
	public static final String BOOK_COUNT = "bookCount"; //$NON-NLS-1$
	public static final String TRUNK_ID = "trunkID"; //$NON-NLS-1$
	public static final String TRUNK_COUNT = "trunkCount"; //$NON-NLS-1$
	public static final String DISP_ORDER = "dispOrder"; //$NON-NLS-1$
	public static final String ATTRIB = "attrib"; //$NON-NLS-1$
	public static final String UPDATE = "updateDate"; //$NON-NLS-1$

	/**
	 * Name of the cell that holds a preference key, which EBookFilter fills per filter.
	 */
	public static final String VISIBLE_PREF = "visible"; //$NON-NLS-1$
	/** 
	 * ANALYTICSトラッキング用
	 */
	public static final String ANALYTICS = "analytics"; //$NON-NLS-1$

	/**
	 * 事前インストールフォルダ
	 */
	public static final int FOLDER_PREINSTALL = 3;
	/**
	 * Folder codes are compared with books.folder_id in EBookFilter's WHERE clauses, for example
	 * "folder_id <> 5" for trash.
	 */
	public static final int FOLDER_HONTSUKU = 4;
	/**
	 * all books
	 */
	public static final int FOLDER_ALL = 1;
	/**
	 * ユーザー書棚
	 */
	public static final int FOLDER_USER = 0;
	public static final int FOLDER_TRASH = 5;
	public static final int FOLDER_LIBRARY = 2;
	/**
	 * A value for the attrib column, not a folder id, even though it equals FOLDER_ALL.
	 */
	public static final int FOLDER_SYSTEM = 1;

	public static final int ORDER_TRASH = -1;
	public static final int ORDER_HONTSUKU = -2;
	public static final int ORDER_PREINSTALL = -3;
	public static final int ORDER_LIBRARY = -4;
	public static final int ORDER_ALL = -5;

	public static final String SQL_WHERE = "sqlWhere"; //$NON-NLS-1$
	public static final String OFFLINE_COUNT = "offlineCount"; //$NON-NLS-1$
	/**
	 * Maps requested column names to SQL expressions; plain columns map to themselves.
	 */
	static final HashMap<String, String> sProjectionMap = new HashMap<String, String>();
	public static final String FOLDER_PATH = "folders"; //$NON-NLS-1$
	public static final String FILTER_PATH = "filters"; //$NON-NLS-1$
	public static final String SPECIAL_FOLDER = "specialFolders"; //$NON-NLS-1$
	public static final Uri CONTENT_URI = Uri.parse("content://" + //$NON-NLS-1$
			"jp.zensatec.ebireader" + "/" + FOLDER_PATH); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Uri FILTER_CONTENT_URI = Uri.parse("content://" + //$NON-NLS-1$
			"jp.zensatec.ebireader" + "/" + FILTER_PATH); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Uri SPECIAL_CONTENT_URI = Uri.parse("content://" + //$NON-NLS-1$
			"jp.zensatec.ebireader" + "/" + SPECIAL_FOLDER); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Each entry is {name, SQL type and default}; the order here is the column order of
	 * CREATE_TABLE.
	 */
	public static final String[][] COLUMNS = {
			{ _ID, "INTEGER PRIMARY KEY AUTOINCREMENT" }, //$NON-NLS-1$
			{ FOLDER_NAME, "TEXT" }, //$NON-NLS-1$
			{ BOOK_COUNT, "INTEGER DEFAULT 0" }, // 所属する本の数 //$NON-NLS-1$
			{ TRUNK_ID, "INTEGER DEFAULT 0" }, // folder //$NON-NLS-1$
			{ TRUNK_COUNT, "INTEGER DEFAULT 0" }, // 所属する本の数 //$NON-NLS-1$
			{ DISP_ORDER, "INTEGER DEFAULT 0" }, // 表示順 //$NON-NLS-1$
			{ ATTRIB, "INTEGER DEFAULT 0" }, //$NON-NLS-1$
			{ UPDATE, "INTEGER DEFAULT 0" } //$NON-NLS-1$
	};

	static final String CREATE_TABLE;
	static {
		final String[] columns = new String[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++) {
			// The identity mappings are added first, so the bookCount entry made here is replaced
			// by the subquery below.
			sProjectionMap.put(COLUMNS[i][0], COLUMNS[i][0]);
			columns[i] = COLUMNS[i][0] + " " + COLUMNS[i][1]; //$NON-NLS-1$
		}
		// Example start: "CREATE TABLE IF NOT EXISTS folders (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT,folderName TEXT,...)". IF NOT EXISTS lets the statement run again without
		// error.
		CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" //$NON-NLS-1$ //$NON-NLS-2$
				+ TextUtils.join(",", columns) + ")"; //$NON-NLS-1$
		// bookCount is computed live from books that have this folder's _id, so the stored
		// bookCount column is not what a mapped query returns.
		sProjectionMap.put(
				BOOK_COUNT,
				"(SELECT COUNT(*) FROM books" //$NON-NLS-1$
						+ " WHERE folders._id = books.folder_id" //$NON-NLS-1$
						+ ") AS " + BOOK_COUNT); //$NON-NLS-1$
		// The same count limited to books with a non-empty fileURI, the same test as EBookFilter's
		// WHERE_LOCAL_ONLY.
		sProjectionMap.put(OFFLINE_COUNT,
				"(SELECT COUNT(*) FROM books" //$NON-NLS-1$
						+ " WHERE folders._id = books.folder_id" //$NON-NLS-1$
						+ " AND LENGTH( IFNULL(books.fileURI, '')) > 0" //$NON-NLS-1$
						+ ") AS " + OFFLINE_COUNT); //$NON-NLS-1$

	}
}
