/*
 * Exposes the e-book SQLite data (books, folders, downloads) through a content provider. A static
 * UriMatcher turns each authority path into an integer tag, and query, getType, insert, delete and
 * update switch on that tag to pick the table, projection map and id filter. DBHelper owns the
 * database file, creates the three tables plus three default folders, and can drop and rebuild
 * everything on request. Writes notify the changed URI and, for every book change, also the folder
 * URI so the computed book counts are re-queried. The static mVerbose flag, set in onCreate, gates
 * all logging.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.util.ExceptionCatcher;

/**
 * Content provider for the ebook manager.
 */
public class EBookProvider extends ContentProvider {

    /**
     * File name handed to SQLiteOpenHelper by DBHelper; the database lives under this name in the
     * app's database directory.
     */
    public static final String DB_NAME = "ebook.db";
    private static final String LOG_TAG = "EBookProvider";

    // URI tags
    private static final int BOOKS = 1;
    private static final int BOOK_ID = 2;
    private static final int FOLDERS = 3;
    private static final int FOLDER_ID = 4;
    private static final int DOWNLOADS = 5;
    private static final int DOWNLOAD_ID = 6;
    private static final int LIVE_FOLDER_BOOKS = 7;
    private static final int DATABASE = 8;
    
    
    /**
     * Passed to SQLiteOpenHelper; since onUpgrade only logs, raising this value would leave
     * existing tables and data untouched.
     */
    private static final int DB_VERSION = 1;
    
    /**
     * match() returns NO_MATCH for any URI not added below, and every switch in this class sends
     * that to its default branch, which throws IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Each map turns a column name a caller asks for into the SQL expression actually selected;
     * with a null projection SQLiteQueryBuilder selects every value in the map.
     */
    private static HashMap<String, String> sBooksProjectionMap;
    private static HashMap<String, String> sFoldersProjectionMap;
    private static HashMap<String, String> sDownloadsProjectionMap;
    private static HashMap<String, String> sLiveFolderProjectionMap;

    static {
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "books", BOOKS);
        // The # wildcard only matches a numeric segment, so getPathSegments().get(1) in the id
        // cases is always a number when it is concatenated into a where clause.
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "books/#", BOOK_ID);
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "folders", FOLDERS);
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "folders/#", FOLDER_ID);
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "downloads", DOWNLOADS);
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "downloads/#", DOWNLOAD_ID);
        // Only delete() handles this tag, by resetting all tables; query, insert and update reject
        // it as an unknown URI.
        sUriMatcher.addURI(EBookDownload.AUTHORITY, "database", DATABASE);

        // all books
        sBooksProjectionMap = new HashMap<String, String>();
        sBooksProjectionMap.put("_id", "_id");
        sBooksProjectionMap.put("bookName", "bookName");
        sBooksProjectionMap.put("bookNameK", "bookNameK");
        sBooksProjectionMap.put("writer", "writer");
        sBooksProjectionMap.put("writerK", "writerK");
        sBooksProjectionMap.put("bookInfo", "bookInfo");
        sBooksProjectionMap.put("totalPage", "totalPage");
        sBooksProjectionMap.put("stich", "stich");
        sBooksProjectionMap.put("fileName", "fileName");
        sBooksProjectionMap.put("bookId", "bookId");
        sBooksProjectionMap.put("fileURI", "fileURI");
        sBooksProjectionMap.put("folder_id", "folder_id");
        sBooksProjectionMap.put("download", "download");
        sBooksProjectionMap.put("bookMark", "bookMark");
        sBooksProjectionMap.put("currentPage", "currentPage");
        sBooksProjectionMap.put("readMark", "readMark");
        sBooksProjectionMap.put("readDate", "readDate");
        sBooksProjectionMap.put("bbDate", "bbDate");
        sBooksProjectionMap.put("condition", "condition");
        sBooksProjectionMap.put("image", "image");
        sBooksProjectionMap.put("rsrv1", "rsrv1");

        // all folders
        sFoldersProjectionMap = new HashMap<String, String>();
        // Folder columns are qualified with "folders." because the folder query joins books, which
        // has its own _id column.
        sFoldersProjectionMap.put("_id", "folders._id as _id");
        sFoldersProjectionMap.put("folderName",
                "folders.folderName as folderName");

        // Computed per folder row after grouping: folder 1 counts every book except hidden ones
        // (folder_id 3 with download 1), folder 3 counts only its books with download 0, and any
        // other folder counts its joined books. For an empty folder the outer join yields one row
        // with a null books._id, so count() gives 0.
        sFoldersProjectionMap.put("bookCount", 
                "case when folders._id=1 then  (select count(*) from books where not (folder_id=3 and download= 1))"+
                " when folders._id=3 then  (select count(*) from books where books.folder_id = 3 and books.download = 0 )"+
                "else count(books._id) end as bookCount");

        sFoldersProjectionMap.put("attrib", "folders.attrib as attrib");

        // all downloads
        sDownloadsProjectionMap = new HashMap<String, String>();
        sDownloadsProjectionMap.put(EBookDownload._ID, EBookDownload._ID);
        sDownloadsProjectionMap.put(EBookDownload.TITLE, EBookDownload.TITLE);
        sDownloadsProjectionMap.put(EBookDownload.BOOK_ID, EBookDownload.BOOK_ID);
        sDownloadsProjectionMap.put(EBookDownload.LANG_ID, EBookDownload.LANG_ID);
        sDownloadsProjectionMap.put(EBookDownload.EBI_FILE, EBookDownload.EBI_FILE);
        sDownloadsProjectionMap.put(EBookDownload.URL, EBookDownload.URL);
        sDownloadsProjectionMap.put(EBookDownload.STATUS, EBookDownload.STATUS);

        // books for a live folder
        sLiveFolderProjectionMap = new HashMap<String, String>();
        // Renames bookName to name so the cursor exposes just an id and a name column.
        sLiveFolderProjectionMap.put("_id", "_id AS _id");
        sLiveFolderProjectionMap.put("name", "bookName AS name");
    }

    /**
     * Column names must match the keys of sBooksProjectionMap, since queries go through that map.
     */
    private static final String CREATE_BOOK_TABLE = "create table books(_id integer primary key autoincrement, "+
            "bookName text,bookNameK text,writer text,writerK text,bookInfo text,totalPage integer,"+
            "stich boolean,fileName text,bookId text,fileURI text,folder_id integer,download integer,"+
            "bookMark integer,currentPage integer,readMark integer,readDate text,bbDate text,"+
            "condition text,rsrv1 text,image text );";

    /**
     * bookCount is stored as 0 on insert but never read back by query, which replaces it with the
     * computed expression in sFoldersProjectionMap.
     */
    private static final String CREATE_FOLDER_TABLE = "create table folders(_id integer primary key autoincrement, "+
            "folderName text,bookCount integer,attrib integer)";

    /**
     * Column names equal the EBookDownload constants, which double as keys of
     * sDownloadsProjectionMap.
     */
    private static final String CREATE_DOWNLOAD_TABLE = "create table downloads (_id integer primary key autoincrement, "+
            "title text,bookId text,langId text,ebiFilename text,downloadURL text,status integer)";

    /**
     * Static, so it is shared with DBHelper and every provider instance; false until onCreate
     * reads the preference.
     */
    private static boolean mVerbose = false;

    /**
     * Created in onCreate; SQLiteOpenHelper only opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DBHelper mHelper;

    @Override
    public boolean onCreate() {
        // Installs ExceptionCatcher on the thread that runs this onCreate, labelled with the
        // package version.
        Thread.currentThread().setUncaughtExceptionHandler(
                new ExceptionCatcher("Verion: " + Build.getPackageVersion(getContext()), getContext()));

        // Verbose logging defaults on when the package release number is above 90 (for example 91
        // gives true, 90 gives false); an explicit "verbose" preference overrides that default.
        int rel=Build.getPackageRelease(getContext());
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getContext());
        mVerbose = pref.getBoolean("verbose", rel>90 ? true: false);
        if (mVerbose) {
            Log.d(LOG_TAG, "*** EBookProvider: mVerbose="+mVerbose);
        }

        mHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (mVerbose) {
            Log.d(LOG_TAG, "query: "+uri);
        }

        // Each case below sets the table and projection map; defaultSortOrder and groupBy stay
        // null unless a case sets them.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSortOrder = null;
        String groupBy = null;

        // Tags without a case here, such as folders/# and database, reach default and throw.
        switch (sUriMatcher.match(uri)) {
        case BOOKS:
            qb.setTables("books");
            qb.setProjectionMap(sBooksProjectionMap);
            defaultSortOrder = "bookNameK";
            break;
        case BOOK_ID:
            qb.setTables("books");
            qb.setProjectionMap(sBooksProjectionMap);
            // Successive appendWhere calls are concatenated, so books/5 yields "_id=5 AND NOT
            // (folder_id=3 AND download=1)", hiding rows that delete() only flagged.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            qb.appendWhere(" AND NOT (folder_id=3 AND download=1)");
            break;
        case FOLDERS:
            // The outer join keeps folders with no books, and together with groupBy one row per
            // folder is returned with the aggregated bookCount.
            qb.setTables("folders LEFT OUTER JOIN books ON (folders._id=books.folder_id)");
            qb.setProjectionMap(sFoldersProjectionMap);
            defaultSortOrder = "folders._id";
            groupBy = "folders._id";
            break;
        case LIVE_FOLDER_BOOKS:
            qb.setTables("books");
            qb.setProjectionMap(sLiveFolderProjectionMap);
            break;
        case DOWNLOADS:
            qb.setTables(EBookDownload.TABLE);
            qb.setProjectionMap(sDownloadsProjectionMap);
            defaultSortOrder = EBookDownload._ID;
            break;
            case DOWNLOAD_ID:
            qb.setTables(EBookDownload.TABLE);
            qb.setProjectionMap(sDownloadsProjectionMap);
            qb.appendWhere(EBookDownload._ID + "=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Mulformed URI: "+uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // A null or empty caller sort falls back to the per-table default, for example books
        // sorted by bookNameK; id lookups have no default and stay unordered.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSortOrder;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mHelper.getReadableDatabase();

        // Builds the same SQL that qb.query runs, only to log it.
        if (mVerbose) {
            Log.d(LOG_TAG, "qeury: "+
                        qb.buildQuery(projection, selection, selectionArgs,
                                groupBy,null, orderBy, null));
        }

        // The caller's selection and selectionArgs are ANDed with any appendWhere clause by the
        // builder; having is always null.
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, 
                null, orderBy);

        // Lets the cursor observe notifyChange on this URI and its child URIs, so the insert,
        // delete and update notifications below refresh open cursors.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Download types equal EBookDownload.CONTENT_TYPE and CONTENT_ITEM_TYPE; book and folder
        // types are only written here.
        String ret;
        switch (sUriMatcher.match(uri)) {
        case BOOKS:
        case LIVE_FOLDER_BOOKS:
            ret="vnd.android.cursor.dir/vnd.zensatec.book";
            break;
        case BOOK_ID:
            ret="vnd.android.cursor.item/vnd.zensatec.book";
            break;
        case FOLDERS:
            ret="vnd.android.cursor.dir/vnd.zensatec.folder";
            break;
        case FOLDER_ID:
            ret="vnd.android.cursor.item/vnd.zensatec.folder";
            break;
        case DOWNLOADS:
            ret="vnd.android.cursor.dir/vnd.zensatec.download";
            break;
        case DOWNLOAD_ID:
            ret="vnd.android.cursor.item/vnd.zensatec.download";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI "+ uri);
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;

        // Works on a copy so the status and bookCount values forced below never alter the caller's
        // object; a null argument becomes an empty row.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Uri insertedUri = null;
        long rowId;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Only the collection URIs books, folders and downloads accept inserts; an id URI throws.
        switch (sUriMatcher.match(uri)) {
        case BOOKS:
            // SQLiteDatabase.insert returns -1 on failure, so the rowId > 0 test leaves
            // insertedUri null and sends no notification; bookName is the null-column hack that
            // lets an empty row be inserted.
            rowId = db.insert("books", "bookName", values);
            if (rowId > 0) {
                insertedUri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                // A new book changes the computed book counts, so folder cursors are told to
                // re-query.
                getContext().getContentResolver().notifyChange(EBookFolder.CONTENT_URI, null);
                if (mVerbose) {
                    Log.d(LOG_TAG, "db book inserted:"+values.get("bookName")+
                            ":"+insertedUri);
                        }
            }
            break;
        case FOLDERS:
            // Overrides any caller value, keeping the stored count at 0 as DBHelper.insertFolder
            // does.
            values.put("bookCount", 0);
            rowId = db.insert("folders", "folderName", values);
            if (rowId > 0) {
                insertedUri = ContentUris.withAppendedId(EBookFolder.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                if (mVerbose) {
                    Log.d(LOG_TAG, "db folder inserted:"+values.get("folderName")+
                            ":"+insertedUri);
                        }
            }
            break;
            case DOWNLOADS:
            // Every new download starts at status 0, which differs from STATUS_DOWNLOADING,
            // STATUS_FAILED and STATUS_CANCELED (1 to 3).
            values.put("status", 0);
            rowId = db.insert(EBookDownload.TABLE, EBookDownload.TITLE, values);
            if (rowId > 0) {
                insertedUri = ContentUris.withAppendedId(EBookDownload.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                if (mVerbose) {
                    Log.d(LOG_TAG, "db download inserted:"+values.get(EBookDownload.TITLE)+
                            ":"+insertedUri);
                        }
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI "+ uri);
        }
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        String whereClause;
        switch (sUriMatcher.match(uri)) {
        case BOOKS:
            // Deletes with only the caller's where clause; a null where removes every book row and
            // touches no files.
            count = db.delete("books", where, whereArgs);
            if (mVerbose) {
                Log.d(LOG_TAG, "**** DELETE books TABLE ****: Something wrong ?");
            }
            break;
        case BOOK_ID:
            String rowId = uri.getPathSegments().get(1);
            // Reads file name, path and folder first, because they are needed to remove files and
            // choose between deleting and flagging the row.
            Cursor c = db.query("books",
                    new String[] { "fileName", "fileURI", "folder_id"},
                    "_id=" + rowId, null, null, null, null);
            String ebkName;
            String filePath;
            int folderId;
            try {
                // An unknown id returns 0 before any file work or notification.
                if (!c.moveToFirst()) {
                    return 0;
                }
                ebkName = c.getString(0);
                filePath = c.getString(1);
                folderId = c.getInt(2);
            } finally {
                c.close();
            }
            if (mVerbose) {
                Log.d(LOG_TAG, "delete:file="+ebkName+",path="+filePath);
            }

            // Books in folder 3 keep their files and their row; all others lose the book file, the
            // thumbnail and the row.
            if (folderId != 3) {
                // delete the book file and its thumbnail
                File file = new File(filePath);
                // Thumbnail name comes from the book file name with ".ebija" replaced by ".png":
                // "abc.ebija" maps to DATA_DIR/files/abc.png.
                File thum = new File(Build.DATA_DIR+"/files/"+(ebkName.replace(".ebija", ".png")));
                try {
                    // A path containing "test" or "assets" keeps its book file, though the
                    // thumbnail is still deleted; failures are only logged.
                    if (!filePath.contains("test") && !filePath.contains("assets")) {
                        if (!file.delete()) {
                            if (mVerbose) {
                                Log.w(LOG_TAG, "unable to delete file="+file);
                            }
                        }
                    }
                    if (folderId != 3) {
                        if (!thum.delete() && mVerbose) {
                            Log.w(LOG_TAG, "unable to delete thumb="+thum);
                        }
                    }
                } catch (Exception e) {
                    if (mVerbose) {
                        e.printStackTrace();
                    }
                }
            }

            // The caller's where is ANDed in parentheses so it cannot widen the match beyond this
            // row.
            if (folderId != 3) { // delete row info
                whereClause = "_id=" + rowId;
                if (!TextUtils.isEmpty(where)) {
                    whereClause += " AND (" + where + ")"; // add user specified arguements
                }
                count = db.delete("books", whereClause, whereArgs);
            } else {  // keep the row, only flag it in the download column
                whereClause = "_id=" + rowId;
                if (!TextUtils.isEmpty(where)) {
                    whereClause += " AND (" + where + ")";
                }
                // download=1 makes the row disappear from books/# queries and from the folder 1
                // and folder 3 counts without removing it.
                ContentValues values = new ContentValues();
                values.put("download", 1);
                count = db.update("books", values, whereClause, whereArgs);
            }
            break;
        case FOLDER_ID:
            // Holds the folder id from the URI despite its name.
            String bookId = uri.getPathSegments().get(1);
            // move the folder's books to folder 2 before deleting it
            ContentValues values = new ContentValues();
            values.put("folder_id", 2);
            // Books of the deleted folder are moved to folder 2 first, so none keep a folder_id
            // that no longer exists; this runs even when the extra where clause then matches no
            // folder.
            db.update("books", values, "folder_id=?",new String[] {bookId});
            whereClause = "_id=" + bookId;
            if (!TextUtils.isEmpty(where)) {
                whereClause += " AND (" + where +")";
            }
            count = db.delete("folders", whereClause, whereArgs);
            if (mVerbose) {
                Log.d(LOG_TAG, "db folder delete: id="+bookId+",count="+count);
            }
            break;
            case DOWNLOAD_ID:
            String downloadId = uri.getPathSegments().get(1);
            whereClause = EBookDownload._ID + "=" + downloadId;
            if (!TextUtils.isEmpty(where)) {
                whereClause += " AND (" + where +")";
            }
            count = db.delete(EBookDownload.TABLE, whereClause, whereArgs);
            if (mVerbose) {
                Log.d(LOG_TAG, "db download delete: id="+downloadId+",count="+count);
            }
            break;
            // Drops and recreates all tables, losing every book, folder and download row; book
            // files on disk are not touched.
            case DATABASE:
            if (mVerbose) {
                Log.d(LOG_TAG, "**** Force to reset database *****");
            }
            mHelper.reset();
            // Returns 0 without any change notification.
            return 0;
        default:
            throw new IllegalArgumentException("Unknown URI "+ uri);
        }
        // Download deletes leave folder counts alone; every other handled case refreshes the
        // folder URI.
        if (sUriMatcher.match(uri) != DOWNLOAD_ID) {
            getContext().getContentResolver().notifyChange(EBookFolder.CONTENT_URI, null);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        String whereClause;
        if (mVerbose) {
            Log.d(LOG_TAG, "update db:uri="+uri+",values="+values);
        }
        // Updates are allowed on the books and folders collections and on single book, folder and
        // download rows; the downloads collection and other URIs throw.
        switch (sUriMatcher.match(uri)) {
        case BOOKS:
            // Applies the caller's where clause unchanged; a null where updates every row.
            count = db.update("books", values, where, whereArgs);
            break;
        case BOOK_ID:
            String bookId = uri.getPathSegments().get(1);
            whereClause = "_id=" + bookId;
            if (!TextUtils.isEmpty(where)) {
                whereClause += " AND (" + where +")";
            }
            count = db.update("books", values, whereClause, whereArgs);
            break;
        case FOLDERS:
            count = db.update("folders", values, where, whereArgs);
            break;
        case FOLDER_ID:
            String folderId = uri.getPathSegments().get(1);
            whereClause = "_id=" + folderId;
            if (!TextUtils.isEmpty(where)) {
                whereClause += " AND (" +where +")";
            }
            count = db.update("folders", values, whereClause, whereArgs);
            break;
            case DOWNLOAD_ID:
            String downloadId = uri.getPathSegments().get(1);
            whereClause = EBookDownload._ID + "=" + downloadId;
            if (!TextUtils.isEmpty(where)) {
                whereClause += " AND (" + where +")";
            }
            count = db.update(EBookDownload.TABLE, values, whereClause, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI "+ uri);
        }

        // Book changes and single-folder changes can alter the folder list or its counts, so
        // folder cursors are notified; download and bulk folder updates skip it.
        if ((sUriMatcher.match(uri) == BOOKS) || (sUriMatcher.match(uri) == BOOK_ID) ||
                (sUriMatcher.match(uri) == FOLDER_ID)) {
            getContext().getContentResolver().notifyChange(
                    EBookFolder.CONTENT_URI, null);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * SQlite dbopen / close
     */

    class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            // No cursor factory; DB_VERSION drives the onCreate and onUpgrade callbacks.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (mVerbose) {
                Log.d(LOG_TAG, "create database");
            }
                // Runs only when the database file has no schema yet, and again from reset().
                db.execSQL(CREATE_BOOK_TABLE);
                db.execSQL(CREATE_FOLDER_TABLE);
                db.execSQL(CREATE_DOWNLOAD_TABLE);
                // On a freshly created table AUTOINCREMENT gives these three folders _id 1, 2 and
                // 3, the ids hard-coded in bookCount, the book queries and delete().
                long rowId = insertFolder(db, getContext().getString(R.string.all),
                        1);
                if (mVerbose) {
                    Log.d(LOG_TAG, "insert folder: all="+rowId);
                }
                rowId = insertFolder(db, getContext().getString(R.string.library),
                        1);
               if (mVerbose) {
                   Log.d(LOG_TAG, "insert folder: library="+rowId);
               }
                rowId = insertFolder(db, getContext().getString(R.string.preinstall),
                        1);
               if (mVerbose) {
                   Log.d(LOG_TAG, "insert folder: preinstall="+rowId);
               }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            if (mVerbose) {
                Log.d(LOG_TAG, "database upgrade requested");
            }
        }

        /**
         * Writes bookCount 0 and the given attrib; returns the new row id, or -1 if the insert
         * fails.
         */
        private long insertFolder(SQLiteDatabase db, String name, int attrib) {
            ContentValues values = new ContentValues();
            values.put("folderName", name);
            values.put("bookCount", 0);
            values.put("attrib", attrib);
            return db.insert("folders", "folderName", values);
        }

        /**
         * Called from delete() on the database URI; opens the writable database if it is not open
         * yet.
         */
        public void reset() {
            if (mVerbose) {
                Log.d(LOG_TAG, "database force reset requested");
            }
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS books");
            db.execSQL("DROP TABLE IF EXISTS folders");
            db.execSQL("DROP TABLE IF EXISTS downloads");
            // Recreates the tables and default folders so the provider stays usable after the
            // drop.
            onCreate(db);
        }
    }
}
