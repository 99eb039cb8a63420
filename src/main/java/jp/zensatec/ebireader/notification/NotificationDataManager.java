/*
 * Stores received notification messages in a local SQLite table and reads them back for the
 * notification list. saveMessage inserts one row stamped with the current time and trims older
 * rows so that about 32 remain. readMessage returns up to the 32 newest rows as NotificationData,
 * with the timestamp formatted as a date. Each call opens its own database through
 * MySQLiteOpenHelper, which creates or upgrades the schema, and closes it in finally.
 */
package jp.zensatec.ebireader.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.zensatec.ebireader.Build;

public class NotificationDataManager {

	// データベース定義
	static final int DB_VERSION = 2;
	static final String DATABASE_FILE_NAME   = "notification.db";
	static final String TABLE_NAME           = "gcm";

	// データベース作成
	static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "message TEXT, "
		+ "category TEXT, "
		+ "url TEXT, "
		+ "image_url TEXT, "				// DBバージョン2で追加
		+ "created INTEGER NOT NULL);";

	// テーブル変更 (DBバージョン2)
	static final String ALTER_TABLE_VERSION2 =
		"ALTER TABLE " + TABLE_NAME + " ADD COLUMN image_url TEXT";


	// 日付フォーマット
	static DateFormat yyyymmdd = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * This row cap drives the trim in saveMessage. The query limit in readMessage is the same
	 * number, written separately as "32".
	 */
	private Long notificationLimit = 32l;

	private Context mContext;

	public NotificationDataManager (Context context) {
		mContext = context;
	}

	public boolean saveMessage(String message, String category, String url, String imageUrl) {

		SQLiteDatabase db = null;
		try {
			// データベースオープン
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mContext, null, DB_VERSION);
			// getWritableDatabase is where onCreate or onUpgrade runs, so the table and its
			// image_url column exist before the insert.
			db = helper.getWritableDatabase();

			// GCMデータを保存
			ContentValues values = new ContentValues();
			values.put("message", message);
			values.put("category", category);
			values.put("url", url);
			values.put("image_url", imageUrl);
			// The time is stored as epoch milliseconds, and readMessage turns it into a yyyy/MM/dd
			// string in the default time zone.
			values.put("created", System.currentTimeMillis());
			long result = db.insert(TABLE_NAME, null, values);

			// insert reports failure by returning -1 instead of throwing.
			if (result < 0) {
				// データ追加に失敗した
				return false;
			}

			// 先頭から一定以上の件数は削除する
			if (result >= notificationLimit) {
				db.delete(TABLE_NAME, "_id <= ?", new String[] { Long.toString(result - notificationLimit) });
			}

			return true;

		} catch (Exception e) {
			// Database errors are reported only as false, and onMessageReceived does not look at
			// the result.
			if (Build.VERBOSE) e.printStackTrace();
			return false;

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public NotificationData[] readMessage() {

		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try {
			// データベースオープン
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mContext, null, DB_VERSION);
			db = helper.getWritableDatabase();

			String limit = "32";
			// Rows come newest first by _id, at most 32 of them, which matches the trim in
			// saveMessage.
			cursor = (SQLiteCursor)db.query(TABLE_NAME
														, new String[]{"_id", "message", "category", "url", "image_url", "created"}
														, null
														, null
														, null
														, null
														, "_id DESC"
														, limit);

			int count = cursor.getCount();
			// On an empty table count is 0, so the loop never reads the cursor and an empty array
			// is returned.
			cursor.moveToFirst();

			NotificationData[] dataList = new NotificationData[count];
			for (int i = 0; i < count; i++) {
				dataList[i] = new NotificationData();
				dataList[i].set_message(cursor.getString(cursor.getColumnIndex("message")));
				dataList[i].set_category(cursor.getString(cursor.getColumnIndex("category")));
				dataList[i].set_url(cursor.getString(cursor.getColumnIndex("url")));
				dataList[i].set_image_url(cursor.getString(cursor.getColumnIndex("image_url")));
				dataList[i].set_created(yyyymmdd.format(new Date(cursor.getLong(cursor.getColumnIndex("created")))));
				cursor.moveToNext();
			}

			return dataList;

		} catch (Exception e) {
			if (Build.VERBOSE) e.printStackTrace();
			// This returns null rather than an empty array, and PrefsNotificationActivity treats
			// both as no messages.
			return null;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

		private static final String LOG_TAG = "MySQLiteOpenHelper";

	    public MySQLiteOpenHelper(Context context
							    , SQLiteDatabase.CursorFactory factory
							    , int version) {

	        super(context, DATABASE_FILE_NAME, factory, version);
	        if (Build.VERBOSE) Log.d(LOG_TAG, "MySQLiteOpenHelper()");
	    }

		/**
		 * データベース初回存在しないときの処理
		 * @param db データベース
		 */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        if (Build.VERBOSE) Log.d(LOG_TAG, "onCreate()");
	        // A fresh install gets the full version-2 schema here, image_url included, so
	        // onUpgrade does not run for it.
	        db.execSQL(CREATE_TABLE);
	    }

		/**
		 * データベースバージョンアップ時の処理
		 * @param db データベース
		 * @param oldVersion 変更前のバージョン
		 * @param newVersion 変更後のバージョン
		 */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        if (Build.VERBOSE) Log.d(LOG_TAG, "onUpgrade()");
	        // Only databases older than version 2 lack the image_url column, so only they get the
	        // ALTER TABLE.
	        if (oldVersion < 2) {
	            db.execSQL(ALTER_TABLE_VERSION2);
	        }
	    }
	}

}
