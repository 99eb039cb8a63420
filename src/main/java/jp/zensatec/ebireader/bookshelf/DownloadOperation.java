/*
 * Runs one bookshelf request on a background thread as a loader and hands back a TaskResult code.
 * The request either queues books for download or clears their download marks, depending on which
 * argument key the Bundle holds. For queueing, checkDownlodable reads each book's provider row and
 * classifies it. A ready local book may trigger a local broadcast that opens the reader, and a
 * downloadable one is marked by updating flags, launchReader and downloadOrder. The started and
 * completed fields make the work run once per loader and keep its result for later starts.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.androidlib.util.TaskResult;

import java.util.Collections;
import java.util.Date;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.data.CloudBook;
import jp.zensatec.ebireader.data.CloudFolder;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFilter;
import jp.zensatec.ebireader.prefs.SettingsMain;

public class DownloadOperation extends AsyncTaskLoader<TaskResult> {
	private static final String LOG_TAG = "DownloadOperation";

	/**
	 * checkDownlodable looks each of these columns up by name with getColumnIndex.
	 */
	private static final String[] CHECK_PROJECTION = { "_id", // 0
			"flags", // 1
			"isLocal", // 2
			"downloadable", // 3
			"fileURI", // 4
			"expireTime", // 5
			"loginFlag", // 6
	};
	private static final int NO_BOOK = -1;
	private static final int NO_DOWNLOAD = -2;
	private static final int NEED_LOGIN = -3;
	private static final int IS_LOCAL = 1;
	private static final int DOWNLOADING = 2;
	private static final int DOWNLOAD_OK = 0;

	private BookshelfActivity mActivity;
	private Bundle arguments;
	private boolean started;
	private boolean completed;
	private TaskResult result;

	public static final String ARG_DOWNLOADS = "download_book";
	public static final String ARG_CANCEL_DOWNLOAD = "cancel_download";
	public static final String ARG_LAUNCH_READER = "launch_reader";
	public static final String ARG_UPDATE_CACHE = "update_cache";

	public static final int RESULT_OK = 0;
	public static final int RESULT_PARTIAL = 1;
	public static final int RESULT_NO_BOOK = 2;
	public static final int RESULT_CANCELED = 3;
	public static final int RESULT_ALL_CANCELED = 4;
	/**
	 * Shares the value -3 with the internal NEED_LOGIN code.
	 */
	public static final int RESULT_NEED_LOGIN = -3;

	public static final int TASK_SUCCESS = 0;
	public static final int TASK_DOWNLOADING = 1;
	public static final int TASK_CANCELED = 2;

	public DownloadOperation(BookshelfActivity activity, Bundle arguments) {
		super(activity);
		mActivity = activity;
		this.arguments = arguments;
	}

	/**
	 * Dispatches on the argument key: ARG_DOWNLOADS wins if both keys are present, and a Bundle
	 * with neither yields a null result.
	 */
	@Override
	public TaskResult loadInBackground() {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "==> loadInBackground: " + Thread.currentThread().getName());
		}
		TaskResult r = null;
		if (arguments.containsKey(ARG_DOWNLOADS)) {
			r = downloadBook();
		} else if (arguments.containsKey(ARG_CANCEL_DOWNLOAD)) {
			r = cancelDownload();
		}
		return r;
	}

	@Override
	public void onStartLoading() {
		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "onStartLoading: " + arguments);
		}
		// The request runs once; later starts deliver the kept result.
		if (completed) {
			deliverResult(result);
		} else if (!started) {
			started = true;
			forceLoad();
		}
	}

	@Override
	public void deliverResult(TaskResult data) {
		result = data;
		completed = true;
		// A result that arrives while stopped is kept and delivered at the next start.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	/**
	 * Returns RESULT_OK when every id counted as a success, RESULT_PARTIAL when only some did, and
	 * RESULT_NO_BOOK when none did or the array is empty. Example: three ids, one already
	 * downloading and two downloadable, give success 2 and so RESULT_PARTIAL.
	 */
	private TaskResult downloadBook() {
		String[] bookIds = arguments.getStringArray(ARG_DOWNLOADS);
		if (bookIds == null || bookIds.length == 0) {
			return new TaskResult(RESULT_NO_BOOK);
		}
		int launchFlag = arguments.getInt(ARG_LAUNCH_READER);
		boolean updateCache = arguments.getBoolean(ARG_UPDATE_CACHE);
		// When asked, folders and recently bought books are synced first, so the rows checked
		// below reflect that sync.
		if (updateCache) {
			new CloudFolder(mActivity).syncFolders(true);
			new CloudBook(mActivity).syncBooks(EBookFilter.FILTER_RECENT_BUY, true, true);
		}
		if (BuildConfig.FREEBOOK) {
			// Freebook
			// Check if account set
			SettingsMain.AccInfo acc = SettingsMain.getAccountInfo(mActivity);
			// The account counts as missing when the info, its account string, or that string's
			// content is absent.
			boolean notSubscribed = (((acc == null) || (acc.account == null)) || (acc.account.length() == 0)) ? true
					: false;
			if (notSubscribed) {
				// Check All books we want to download are freebook
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "check downloading freebooks");
				}
				// Pre-pass with checkFreeBook true: one book whose loginFlag is "true" aborts the
				// whole request with RESULT_NEED_LOGIN before any download mark is written.
				for (int i = 0; i < bookIds.length; i++) {
					int ret = checkDownlodable(mActivity, bookIds[i], true);
					if (ret == NEED_LOGIN) {
						if (Build.VERBOSE) {
							Log.d(LOG_TAG, "login required: " + bookIds[i]);
						}
						return new TaskResult(RESULT_NEED_LOGIN);
					}
				}
			}
		}
		int success = 0;
		for (int i = 0; i < bookIds.length; i++) {
			int ret = checkDownlodable(mActivity, bookIds[i], false);
			if (ret == IS_LOCAL) {
				// Only the first success, and only when ARG_LAUNCH_READER is 1, launches the
				// reader. A local book otherwise adds nothing to success, so two local books with
				// launchFlag 1 give success 1 and RESULT_PARTIAL.
				if (success == 0 && launchFlag == 1) {
					Intent intent = new Intent("launch_reader").addCategory("ebireader_bookshelf");
					intent.putExtra("launch_reader", bookIds[i]);
					LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
					success++;
				}
			} else if (ret == DOWNLOAD_OK) {
				// update downloadOrder
				ContentValues cv = new ContentValues();
				// Same first-success rule: only the book that becomes the first success, with
				// launchFlag 1, gets launchReader 1.
				if (success == 0 && launchFlag == 1) {
					// lanchReader flag for launching Reader
					cv.put("launchReader", 1);
				} else {
					cv.put("launchReader", 0);
				}
				cv.put("flags", 1); // mark for download
				cv.put("autographedStatus", 0); // show no
												// autographed
												// flag
				Date date = new Date();
				// Milliseconds since the epoch, so books queued later get larger downloadOrder
				// values.
				cv.put("downloadOrder", Long.valueOf(date.getTime())); // current
																		// date
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "addToDownload: " + bookIds[i] + " " + cv);
				}
				ContentResolver cr = mActivity.getContentResolver();
				cr.update(EBookBook.CONTENT_URI, cv, "bookId=?", new String[] { bookIds[i] });
				// Counted whatever number of rows the update reports.
				success++;
			}
		}
		if (success == 0) {
			return new TaskResult(RESULT_NO_BOOK);
		}
		if (success < bookIds.length) {
			return new TaskResult(RESULT_PARTIAL);
		}
		return new TaskResult(RESULT_OK);
	}

	/**
	 * Classifies one book row in a fixed order: missing row, local, already flagged, login
	 * required (only when checkFreeBook is set), marked "ng", otherwise DOWNLOAD_OK. Because of
	 * this order, a local or already flagged book never reaches the login check.
	 */
	private int checkDownlodable(Context context, String bookId, boolean checkFreeBook) {
		Cursor cursor = null;
		try {
			if (Build.VERBOSE) {
				Log.v(LOG_TAG, "checkDownlodable: " + bookId);
			}
			cursor = context.getContentResolver().query(EBookBook.CONTENT_URI, CHECK_PROJECTION, "bookId=?",
					new String[] { bookId }, null);
			if (cursor == null || !cursor.moveToFirst()) {
				// no book db entry
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "no book db entry");
				}
				return NO_BOOK;
			}
			// A local book whose file is not fully downloaded is reported as DOWNLOAD_OK, so
			// downloadBook queues it again.
			if (cursor.getInt(cursor.getColumnIndex("isLocal")) > 1) {
				// already in the local
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "already in local");
				}
				// check if the download is complete
				String fileUri = cursor.getString(cursor.getColumnIndex("fileURI"));
				boolean isReady = BookExtraDataManager.getInstance(context).isDownloadCompleted(fileUri);
				return isReady ? IS_LOCAL : DOWNLOAD_OK;
			}
			// Any non-zero flags value counts as downloading; downloadBook writes 1 here and
			// cancelDownload writes 0.
			if (cursor.getInt(cursor.getColumnIndex("flags")) != 0) {
				// already downloading
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "already downloading");
				}
				return DOWNLOADING;
			}
			if (checkFreeBook) {
				// Check logged in book
				String loginFlag = cursor.getString(cursor.getColumnIndex("loginFlag"));
				// Compared without regard to case; a null loginFlag means no login is needed.
				if (loginFlag != null && "true".equalsIgnoreCase(loginFlag)) {
					return NEED_LOGIN;
				}
			}
			String downloadable = cursor.getString(cursor.getColumnIndex("downloadable"));
			// ng: not downloadable
			if (downloadable != null && downloadable.equalsIgnoreCase("ng")) {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "trunk book is NOT downloadable");
				}
				return NO_DOWNLOAD;
			}
			return DOWNLOAD_OK;
		} finally {
			// Reached on every return path, including the early returns above.
			Utils.close(cursor);
		}
	}

	/**
	 * Resets flags to 0 for every flagged row when the only id is "all" in any case, or else for
	 * the listed ids. Returns RESULT_ALL_CANCELED or RESULT_CANCELED when at least one row
	 * changed, RESULT_NO_BOOK for an empty array, and null when no row changed.
	 */
	private TaskResult cancelDownload() {
		String[] bookIds = arguments.getStringArray(ARG_CANCEL_DOWNLOAD);
		if (bookIds == null || bookIds.length == 0) {
			return new TaskResult(RESULT_NO_BOOK);
		}
		ContentValues cv = new ContentValues();
		cv.put("flags", 0);
		int cnt = 0;
		if (bookIds.length == 1 && bookIds[0].equalsIgnoreCase("all")) {
			cnt = getContext().getContentResolver().update(EBookBook.CONTENT_URI, cv,
					"flags != 0",
					null);
			if (cnt > 0) {
				return new TaskResult(RESULT_ALL_CANCELED);
			}
		} else {
			int len = bookIds.length;
			// One placeholder per id, e.g. three ids give "?,?,?", so the ids are bound as
			// selection arguments.
			String questionMarks = TextUtils.join(",", Collections.nCopies(bookIds.length, "?"));
			cnt = getContext().getContentResolver().update(EBookBook.CONTENT_URI, cv,
					"bookId IN (" + questionMarks + ")", bookIds);
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "cancelDownload count=" + cnt);
		}
		if (cnt > 0) {
			return new TaskResult(RESULT_CANCELED);
		}
		return null;
	}
}
