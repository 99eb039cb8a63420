/*
 * Finds the first book by _id that has flag bit 1 set, has a folder_id other than 5 and has a
 * downloadStatus of at least 0. It returns that book's name and status as a DownloadItem wrapped
 * in a TaskResult, or a TaskResult holding null when no row matches.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telledex.androidlib.util.TaskLoader;
import com.telledex.androidlib.util.TaskResult;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;

public class DownloadStatus extends TaskLoader {
	private static final String LOG_TAG = "DownloadStatus";

	private static final String[] PROJECTION = { "_id", // 0
			"bookName", // 1
			"downloadStatus", // 2
	};
	private static final String NO_TRASH = " AND folder_id != 5";

	/**
	 * Holds the two values read from the matched row; as an inner class, each instance is tied to
	 * the loader that created it.
	 */
	public class DownloadItem {
		String title;
		int status;
	}

	public DownloadStatus(Context context) {
		super(context);
	}

	@Override
	public TaskResult loadInBackground() {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "==> loadInBackground: " + Thread.currentThread().getName());
		}
		Cursor cursor = null;
		try {
			cursor = getContext().getContentResolver().query(
					EBookBook.CONTENT_URI,
					PROJECTION,
					"(flags & 1) = 1" + NO_TRASH + " AND " +
							"downloadStatus >= 0",
					null,
					"_id");
			// Only the first matching row is read.
			if (cursor != null && cursor.moveToFirst()) {
				DownloadItem item = new DownloadItem();
				item.title = cursor.getString(cursor.getColumnIndex("bookName"));
				item.status = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "Downloading: " + item.title);
				}
				return new TaskResult(item);
			}
		} finally {
			Utils.close(cursor);
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "No dowload found in database");
		}
		return new TaskResult(null);
	}
}
