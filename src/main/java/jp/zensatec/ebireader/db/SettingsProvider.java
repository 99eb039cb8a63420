/*
 * A content provider backed by a single key/value settings table in its own SQLite database.
 * onCreate installs an uncaught-exception handler and creates the DBHelper. query, insert and
 * delete all work on the settings table whatever URI is passed, while getType and update throw.
 * Values are written through insert, which uses replace so that a key's row is overwritten rather
 * than duplicated.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.telledex.androidlib.util.AppHelper;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.util.ExceptionCatcher;

public class SettingsProvider extends ContentProvider {
    static final String AUTHORITY = "jp.zensatec.ebireader.settings";

    private DBHelper mHelper;

    public static final int DB_VERSION = 1;
    private static final String DB_NAME = "ebook_settings.db";
    private static final String TABLE = "settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    private static final String LOG_TAG = "SettingsProvider";

    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    /**
     * Because key is the primary key, each key has at most one row. That is what lets insert's
     * replace act as an upsert.
     */
    private static final String CREATE_SETTING_TABLE =
            "CREATE TABLE IF NOT EXISTS  " + TABLE + " (" + COLUMN_KEY + " TEXT primary key not null unique," + COLUMN_VALUE + " TEXT)";

    @Override
    public boolean onCreate() {
        // The handler is installed on the thread that runs onCreate, which for a content provider
        // is the application's main thread.
        Thread.currentThread().setUncaughtExceptionHandler(new ExceptionCatcher("Version: 2.5.21.0", getContext()));
        if (Build.VERBOSE) Log.d(LOG_TAG, "=====  " + LOG_TAG + "  =====");
        if (Build.VERBOSE) Log.d(LOG_TAG, AppHelper.memInfo());
        // SQLiteOpenHelper opens or creates the database file only on the first
        // getReadableDatabase or getWritableDatabase call, so onCreate does no disk work.
        mHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "query " + uri + " thread=" + Thread.currentThread().getName());

        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(TABLE);
        // The URI is ignored. Each query reads the settings table with the caller's projection,
        // selection and arguments, with no grouping or ordering, so a selection of "key=?" with a
        // key as its argument returns at most that one row.
        return qb.query(db, projection, selection, selectionArgs, null, null, null);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType is not implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // replace removes any row with the same key before inserting. Inserting key "x" twice
        // therefore leaves one row holding the later value. The returned rowid is -1 on failure,
        // and it is still appended to the URI.
        long id = db.replace(TABLE, null, values);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "update db: uri=" + uri
                + ", values:[" + values + "] where: " + where);
        // After logging, every call throws, so a value can only be changed through insert.
        throw new UnsupportedOperationException("update is not implemented");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (Build.VERBOSE) Log.v(LOG_TAG, "delete db: uri=" + uri + " where: " + where);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Returns the number of rows removed. A null where removes every setting.
        return db.delete(TABLE, where, whereArgs);
    }

    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "create database");
            db.execSQL(CREATE_SETTING_TABLE);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "open database: readonly=" + db.isReadOnly());
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "database upgrade requested: "
                    + oldVersion + " => " + newVersion);
        }
    }
}
