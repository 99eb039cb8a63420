/*
 * Checks downloaded book files in the background and repairs those that fail validation by
 * fetching a download key and appending it to the file. The outer class is the LoaderManager
 * callback object for the preferences activity. execute shows a progress indicator and starts the
 * loader under one fixed id. The nested loader walks the book table on a worker thread, and
 * onLoadFinished tears the loader down and passes the TaskResult back to the activity. isRunning
 * and cancel look up that same loader id to query or stop the job.
 */
package jp.zensatec.ebireader.prefs;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.telledex.androidlib.util.TaskResult;

import java.io.IOException;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.DownloadFile;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.libebook.book.EBook;

public class UpdateBooks implements LoaderManager.LoaderCallbacks<TaskResult> {
	private static final String LOG_TAG = "UpdateBooks"; 
	private static final int UPDATE_BOOKS_TASK = 3000;
	PrefsMainActivity act;

	public UpdateBooks(PrefsMainActivity act) {
		this.act = act;
	}
	public void execute() {
		act.showProgress(R.string.in_progress);
		// restartLoader discards any earlier loader with this id, so each call begins a fresh scan
		// instead of redelivering an old result.
		act.getLoaderManager().restartLoader(UPDATE_BOOKS_TASK, null, this);
	}
	public boolean isRunning() {
		Loader<TaskResult> loader = act.getLoaderManager().getLoader(UPDATE_BOOKS_TASK);
		if(loader != null && loader instanceof UpdateBooksTask) {
			UpdateBooksTask task = (UpdateBooksTask) loader;
			return task.isRunning;
		}
		return false;
	}
	public void cancel() {
		Loader<TaskResult> loader = act.getLoaderManager().getLoader(UPDATE_BOOKS_TASK);
		if(loader != null && loader instanceof UpdateBooksTask) {
			((UpdateBooksTask) loader).cancelLoad();
		}
	}
	@Override
	public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onCreateLoader: " + id);
		switch (id) {
		case UPDATE_BOOKS_TASK:
			UpdateBooksTask task = new UpdateBooksTask(act);
			// forceLoad starts loadInBackground straight away; without it the new loader would
			// wait for a later start request.
			task.forceLoad();
			return task;
		default:
			break;
		}
		// Any id other than UPDATE_BOOKS_TASK yields no loader.
		return null;
	}
	@Override
	public void onLoadFinished(Loader<TaskResult> loader, TaskResult result) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onLoadFinished: ");
		// Destroying the loader after delivery means later isRunning or cancel calls find no
		// loader, and the finished result is not kept for redelivery.
		act.getLoaderManager().destroyLoader(UPDATE_BOOKS_TASK);
		act.endUpdateTask(result);		
	}
	@Override
	public void onLoaderReset(Loader<TaskResult> loader) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onLoaderReset: ");
		
	}
	private static class UpdateBooksTask extends AsyncTaskLoader<TaskResult> {

		private static final String[] PROJECTION = new String[] {
			"_id", 
			"bookId",
			"fileURI",
			"bodyFormat",
			"bookName"
		};
		public static final String SYNC_EXCLUDE = "folder_id != 3 AND downloadDate != 0  AND flags = 0 AND bookId NOT LIKE '%-9-%'";
		private static final int RESULT_SKIP = 0;
		private static final int RESULT_OK = 1;
		private static final int RESULT_NG = -1;
		/**
		 * Set and cleared on the worker thread by loadInBackground and read by
		 * UpdateBooks.isRunning.
		 */
		boolean isRunning = false;
		public UpdateBooksTask(Context context) {
			super(context);
		}

		@Override
		public TaskResult loadInBackground() {
			isRunning = true;
			try {
				int fixed = checkBooks();
				if(Build.VERBOSE) Log.d(LOG_TAG, "fixed: " + fixed);
				// The success value is the count from checkBooks, which is -1 when no row matched
				// the filter; any exception becomes the TaskResult's error instead.
				return new TaskResult(fixed, null);
			} catch(Exception e) {
				TaskResult tr = new TaskResult(null, e);
				if(Build.VERBOSE) Log.e(LOG_TAG, "error checking book", e);
				return tr;
			} finally {
				if(Build.VERBOSE) Log.i(LOG_TAG, "loadInBackground: end");
				isRunning = false;
			}
		}
		private int checkBooks() throws Exception {
			int fixed = 0, result;
			Cursor cur = null;
			try {
				String envId = Utils.getEnvID(getContext());
				ContentResolver resolver = getContext().getContentResolver();
				cur = resolver.query(EBookBook.CONTENT_URI, PROJECTION, SYNC_EXCLUDE, null, null);
				// -1 here marks a missing or empty result, distinct from 0, which means rows were
				// checked and none failed.
				if(cur == null || cur.getCount() < 1) return -1;
				while(cur.moveToNext()) {
					String bookId = cur.getString(cur.getColumnIndex("bookId"));
					String fileURI = cur.getString(cur.getColumnIndex("fileURI"));
					String format = cur.getString(cur.getColumnIndex("bodyFormat"));
					String bookName = cur.getString(cur.getColumnIndex("bookName"));
					if(Build.VERBOSE) Log.d(LOG_TAG, "processBooks: " + bookId + " " + format + " " + bookName);
					result = isValidBook(envId, fileURI, format);
					if(Build.VERBOSE) Log.d(LOG_TAG, "checked: " + result);
					// Only negative results count as failures; RESULT_OK rows fall through
					// untouched. fixed rises for each failing book even when fixBook returns early
					// for lack of a key, so three failing rows give 3.
					if(result == RESULT_SKIP) continue; 
					if(result < 0) {
						fixBook(bookId, fileURI);
						fixed++;
					}
				}
			} finally {
				// The cursor is closed even when a check or repair throws, and the exception then
				// propagates to loadInBackground.
				Utils.close(cur);
			}	
			return fixed;
		}
		/**
		 * Returns RESULT_OK, RESULT_NG or RESULT_SKIP; exceptions from opening or checking a file
		 * are not caught here, so one throwing book ends the whole scan.
		 */
		private int isValidBook(String envId, String fileURI, String format) throws Exception {
			if(EBook.isReflowBook(format)) {
				EBook book = new EBook(getContext(), fileURI, envId, 0, Build.VERBOSE, Build.JNI_VERBOSE);
				book.openBodyFile();
				boolean ok;
				try {
					ok = book.checkBodyBlock();
				} finally {
					book.closeBodyFile();
					book.close();
				}
				return(ok ? RESULT_OK : RESULT_NG);
			} else {
				// skip "*.part"
				if(fileURI.contains(".part")) return RESULT_SKIP;
				else if(fileURI.contains(".ebix")) {
					EBook book = new EBook(getContext(), fileURI, envId, 0, Build.VERBOSE, Build.JNI_VERBOSE);
					boolean ok;
					try {
						ok = book.checkDecodeImage();
					} finally {
						book.close();
					}
					return(ok ? RESULT_OK : RESULT_NG);
				} else return RESULT_SKIP;
			}
		}
		/**
		 * Asks the server client for the book's download key; a null key leaves the file
		 * unchanged. The last argument to appendKeyByte is true only for URIs containing
		 * ".ebipre".
		 */
		private void fixBook(String bookId, String fileURI) throws IOException, EBITrunkException {
			EBITrunkClient client = new EBITrunkClient(getContext());
			String key = client.getDownloadKey(bookId, "XX");
			if(Build.VERBOSE) Log.d(LOG_TAG, "getDownloadKey: " + key);
			if(key == null) return;
			// DL済の本文ファイルの末尾にキー長を書き込む
			DownloadFile.appendKeyByte(fileURI, key, ((fileURI.contains(".ebipre")) ? true : false));
		}
	}
}
