/*
 * Runs a book-library synchronisation off the UI thread in one of two modes and reports back
 * through Callback. Manual mode stops any download on a PrefsMainActivity, runs
 * TrunkSyncFunc.synchronize and shows a success or error dialog. Init mode runs doRunSync, which
 * refreshes free books, checks the server status and the account, then sends the local book and
 * photo-book lists to the server and applies the returned lists. When the server could not be
 * used, doRunSync sets needCheckLocal, and onPostExecute then checks downloaded books and may
 * delete them. For certain init error codes, doInBackground wipes the account, stored books,
 * categories and local files before returning.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.net.FreeBookHttpClient;
import jp.zensatec.ebireader.net.TrunkSyncFunc;
import jp.zensatec.ebireader.ui.CustomAlert;

public class SyncTrunkTask extends AsyncTaskBase<Void, Void, Integer> {
	private Activity mActivity;
	private Callback mCallback;
	private int mSyncMode;
	/**
	 * These are the values for mSyncMode. Any other value makes doInBackground return 0 and
	 * onPostExecute do nothing beyond the base call.
	 */
	public static final int MODE_MANUAL = 0;
	public static final int MODE_INIT = 1;
	/**
	 * Set by doRunSync on exits where the server sync did not complete: no account, or a connect
	 * or sync failure. It is read only in onPostExecute for init mode.
	 */
	private boolean needCheckLocal = false;
	
	/**
	 * Receives 0 on every completion path, including after an error dialog is dismissed, and 1
	 * only when the task is cancelled.
	 */
	public interface Callback {
		void onTaskResult(int result);
	}
	
	public SyncTrunkTask(Activity activity, Callback callback, int mode) {
		mActivity = activity;
		mCallback = callback;
		mSyncMode = mode;
		
		//for testing
		if(jp.zensatec.ebireader.Build.getTestProperty("test.sync.timeout") != null){
			// This overwrites a static field, so the override applies to every later sync in the
			// process, not just this task. A non-numeric property makes Integer.parseInt throw
			// NumberFormatException from the constructor.
			jp.zensatec.ebireader.Build.SYNC_TIMEOUT = Integer.parseInt(jp.zensatec.ebireader.Build.getTestProperty("test.sync.timeout"));
		}
	}

	@Override
	protected void onPreExecute() {
		// Manual mode passes the now_syncing string, and init mode passes 0 in its place.
		super.onPreExecute(mActivity, mSyncMode == MODE_MANUAL? R.string.now_syncing : 0,
				true);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		switch (mSyncMode) {
		case MODE_MANUAL:
			return doManualSync();
		case MODE_INIT:
			int errorCode = doRunSync();
			// The reset below runs only when doRunSync gave a negative result and mErrorCode is
			// one of the five listed codes. Other codes still return the negative result
			// unchanged.
			if (errorCode < 0 && mErrorCode != 0) {
				switch (mErrorCode) {
				case 1005:
				case 1006:
				case 1007:
				case 1010:
				case 1011:
					// reset login type
					SettingsMain.edit(mActivity)
						.putInt("login_type", 0)
						.apply();
					// clear account information
					SettingsMain.updateAccountInfo(mActivity, null, null,
							0, null);

					// remove all data
					ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
					// The five operations run as one batch. They zero trunkCount on folder rows 1,
					// 2 and 5, delete every folder whose attrib is not 1, and delete every book
					// row.
					ContentProviderOperation op = null;
					// reset trunk folder params
					op = ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
						.withValue("trunkCount", 0)
						.withSelection("_id=1", null)
						.build();
					list.add(op);
					op = ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
						.withValue("trunkCount", 0)
						.withSelection("_id=2", null)
						.build();
					list.add(op);
					op = ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
						.withValue("trunkCount", 0)
						.withSelection("_id=5", null)
						.build();
					list.add(op);
					// delete all categories except for default
					op = ContentProviderOperation.newDelete(EBookFolder.CONTENT_URI)
						.withSelection("attrib <> 1", null)
						.build();
					list.add(op);
					// remove all books
					op = ContentProviderOperation.newDelete(EBookBook.CONTENT_URI).build();
					list.add(op);
					// A failing batch is swallowed, which also skips both notifyChange calls.
					// cleanLocalFiles below still runs either way.
					try {
						mActivity.getContentResolver().applyBatch("jp.zensatec.ebireader", list);
						mActivity.getContentResolver().notifyChange(EBookFolder.CONTENT_URI, null);
						mActivity.getContentResolver().notifyChange(EBookBook.CONTENT_URI, null);
					} catch (Exception e) {
					}
					// clean up local files
					TrunkSyncFunc clearTrunkSyncFunc = new TrunkSyncFunc(mActivity);
					clearTrunkSyncFunc.cleanLocalFiles();
					break;
				default:
					break;
				}
			}
			return errorCode;
		default:
			return 0;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		if (mSyncMode == MODE_MANUAL) {
			// Result 0 reports success, negatives go to displayError, and values above 1 show the
			// failure message. A result of exactly 1 shows no dialog, and the callback gets 0 in
			// all four cases.
			if (result == 0) {				
				CustomAlert.showInfo(mActivity, R.string.success_to_sync, null);
			} else if (result < 0) {
				displayError();
			} else if (result > 1) {
				CustomAlert.showError(mActivity, R.string.failed_to_sync, null);
			}
			if (mCallback != null) mCallback.onTaskResult(0);
		} else if (mSyncMode == MODE_INIT) {
			// Init errors show mErrorMessage and hold back the callback until DialogCallback sees
			// the dialog closed.
			if (result < 0 && mErrorCode != 0) {
				if (Build.DEBUG) Log.d(LOG_TAG, "displayError: errorCode=" + mErrorCode);
				CustomAlert.showError(mActivity, mErrorMessage, new DialogCallback());
				return;
			}

			// check local books when the sync could not be done
			if (needCheckLocal) {
				// Only a positive count of deleted books shows the notice, and then the callback
				// waits for the dialog. Otherwise the callback fires immediately below.
				int deleteRet = TrunkSyncFunc.checkAndDeleteAllLocal(mActivity);
				if (deleteRet > 0) {
					// 1冊以上あるダウンロードした書籍を削除した場合
					CustomAlert.showError(mActivity, R.string.delete_old_books, new DialogCallback());
					return;
				}
			}
			
			if (mCallback != null) mCallback.onTaskResult(0);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mCallback != null) mCallback.onTaskResult(1);
	}
	
	/**
	 * Completes the callback with 0 once the user closes either init-mode dialog, whichever button
	 * is pressed.
	 */
	private class DialogCallback implements CustomAlert.Callback {		
		@Override
		public void onClick(boolean ok) {
			if (mCallback != null) mCallback.onTaskResult(0);
		}
	}

	/** sync trunk book */
	private int doManualSync() {
		// Stops a running download before syncing, but only when the task was started from
		// PrefsMainActivity.
		if(mActivity instanceof PrefsMainActivity) {
			((PrefsMainActivity)mActivity).stopDownload();
		}
		try {
			TrunkSyncFunc trunkSyncFunc = new TrunkSyncFunc(mActivity);
			trunkSyncFunc.synchronize(true);
		} catch (EBITrunkException e) {
			// EBITrunkException becomes an error result. Other exceptions are reported as a
			// failure (2).
			return handleTrunkError(e.code, e.errResID);
		} catch (Exception e) {
			if (Build.VERBOSE) {
				e.printStackTrace();
			}
			return 2;
		}
		
		return 0;
	}

	/** runsync */
	private int doRunSync() {
		// Every exit returns 0 except the two connect failures with a code outside 1001 to 1003,
		// which return whatever handleError gives. doInBackground tests that value for a negative
		// result.
		List<String> localBookIds = null;
		List<String> localStatuses = null;
		List<String> localTrunkIds = null;
		List<String> localFlags = null;
		String session = null;
		List<Map<String,String>> books = null;
		List<Map<String,String>> books_related = null;

		EBIHttpClient client = new EBIHttpClient(mActivity, Build.VERBOSE_NET);
		// Free-book handling runs only when BuildConfig.FREEBOOK is set, and it runs before the
		// status check. As a result, checkFreeBooks runs even when the device is offline or the
		// account check later fails.
		if (BuildConfig.FREEBOOK == true) {
			String serverTime = null;
			
			// free book sync
			if (EBIHttpClient.isConnected(mActivity) == true) {
				// create request book info list using setting DB
				List<String> bookIds = TrunkSyncFunc.getLocalFreeBooks(mActivity);
				
				// sync free book
				FreeBookHttpClient fbClient = new FreeBookHttpClient(mActivity, Build.VERBOSE_NET);
				if (bookIds != null) {
					int bookCount = bookIds.size();
					// Ids are tab-joined and sent with a separate count; e.g. ids a and b give
					// "a\tb" with count 2.
					String bookParam = TextUtils.join("\t", bookIds);
					try {
						List<Map<String,String>> freeBooks = fbClient.synchronizeFreeBook(bookCount, bookParam);
						// otherwise, update local book info
						if (freeBooks != null) {
							TrunkSyncFunc.syncLocalBook(mActivity, freeBooks);
						}
					} catch (EBIHttpException e) {
						// ignore network errors
					}
				}

				// get server time
				try {
					// The server time is fetched even when there are no local free books. A
					// failure, or no connection, leaves serverTime null, and checkFreeBooks then
					// uses the device clock.
					serverTime = fbClient.getCurrentServerTime();
				} catch (EBIHttpException e) {
					serverTime = null;
				}
			}

			// check and remove free books in folder 3
			checkFreeBooks(serverTime);
		}
		
		EBITrunkClient trunkClient = new EBITrunkClient(mActivity);
		String serverStatus = null;
		// check status
		// request parameter "run" to get status of all service.
		if (EBIHttpClient.isConnected(mActivity) == true) {
			serverStatus = trunkClient.getSynchronizeStatus("run");
			if(Build.VERBOSE){
				Log.d(LOG_TAG, "checkStatus: " + serverStatus);
			}
		} else {
			serverStatus = null;
		}
		// Anything but exactly "OK", including null when offline, ends the sync here with 0.
		// needCheckLocal is not set, so no local check follows.
		if (!"OK".equals(serverStatus)) {
			return 0;
		}
		// Without an account the server lists are not fetched, but needCheckLocal makes
		// onPostExecute check downloaded books.
		if (!SettingsMain.checkAccount(mActivity)) {
			needCheckLocal = true;
			return 0;
		}

		// Index order is book ids, statuses, trunk ids, flags. The server call below takes them as
		// book ids, trunk ids, statuses, flags, and cnt counts book ids only.
		List<String>[] idList = TrunkSyncFunc.getLocalBooks(mActivity);
		if(idList != null) {
			localBookIds = idList[0];
			localStatuses = idList[1];
			localTrunkIds = idList[2];
			localFlags = idList[3];

			// get server book list
			int cnt = localBookIds.size();
			String bookIds = TextUtils.join("\t", localBookIds);
			String flags = TextUtils.join("\t", localFlags);
			String statuses = TextUtils.join("\t", localStatuses);
			String trunkIds = TextUtils.join("\t", localTrunkIds);

			try {
				// Code 1003 gives up with 0. Codes 1001 and 1002 fall through with a null session,
				// so the request below can reach its retry. Any other code goes to handleError.
				session = client.connect(true);
			} catch (EBIHttpException e) {
				if (e.code == 1003) {
					needCheckLocal = true;
					return 0;
				} else if (e.code != 1001 && e.code != 1002) {
					needCheckLocal = true;
					return handleError(e.code, EBIHttpClient.mTrunkConnectStatus);
				}
				session = null;
			}
			try {
				books = client.synchronizeIntegration(session, cnt,
						bookIds, trunkIds, statuses, flags, null);
			} catch (EBIHttpException httpErr) {
				// 1001 and 1002 are retried once after reconnecting
				if (httpErr.code == 1001 || httpErr.code == 1002) {
					try {
						session = client.connect(true);
					} catch (EBIHttpException e) {
						needCheckLocal = true;
						return 0;
					}
					try {
						books = client.synchronizeIntegration(session, cnt,
								bookIds, trunkIds, statuses, flags, null);
					} catch (EBIHttpException e) {
						needCheckLocal = true;
						return 0;
					}
				} else {
					needCheckLocal = true;
					return 0;
				}
			}
		}

		// sync local photo books
		localBookIds = TrunkSyncFunc.getLocalPhotoBooks(mActivity);
		if (localBookIds != null) {
			// get server book list
			int cnt = localBookIds.size();
			String bookIds = TextUtils.join("\t", localBookIds);
			try {
				session = client.connect(true);
			} catch (EBIHttpException e) {
				// Unlike the first connect, a 1001 or 1002 failure here leaves session at its
				// value from the earlier block, or null if that block was skipped.
				if (e.code == 1003) {
					needCheckLocal = true;
					return 0;
				} else if (e.code != 1001 && e.code != 1002) {
					needCheckLocal = true;
					return handleError(e.code, EBIHttpClient.mTrunkConnectStatus);
				}
			}
			try {
				books_related = client.synchronizePhotobookLocal(session, cnt, bookIds);
			} catch (EBIHttpException httpErr) {
				if (httpErr.code == 1001 || httpErr.code == 1002) {
					try {
						session = client.connect(true);
					} catch (EBIHttpException e) {
						needCheckLocal = true;
						return 0;
					}
					try {
						books_related = client.synchronizePhotobookLocal(session, cnt, bookIds);
					} catch (EBIHttpException e) {
						needCheckLocal = true;
						return 0;
					}
				} else {
					needCheckLocal = true;
					return 0;
				}
			}
		}
		
		// initialize sync time
		TrunkSyncFunc.updateSyncTime(mActivity, 0);

		// sync local books
		if (books != null) {
			// The book list is applied before the photo-book list, and each only when its request
			// ran.
			TrunkSyncFunc.syncLocalBook(mActivity, books);
		}
		if (books_related != null) {
			TrunkSyncFunc.syncLocalBook(mActivity,
					books_related);
		}

		return 0;
	}

	/** check free books and remove it when expired or downloaded */
	private int checkFreeBooks(String serverTime) {
		int deleted = 0;
		int count = 0;
		Cursor cur = null;
		SimpleDateFormat sdfDB;
		// Only books in folder 3 are examined.
		final String CLAUSE = "folder_id = 3";
		
		// get expire time of the book
		sdfDB = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try {
			// when time is unknown, use the current time.
			long syncTime = 0l;
			// A null or empty server time uses the device clock, while an unparseable one leaves
			// syncTime at 0.
			if(serverTime == null || serverTime.isEmpty()){
				syncTime = new Date().getTime();				
			} else {
				try {
					syncTime = sdfDB.parse(serverTime).getTime();
				} catch (Exception e) {
					syncTime = 0l;
				}
			}
			
			cur = mActivity.getContentResolver().query(EBookBook.CONTENT_URI, PROJECTION, CLAUSE, null, null);
			if (cur == null) return 0;

			while(cur.moveToNext()) {
				long expireDate = 0l;
				String expireStr = cur.getString(cur.getColumnIndex("expireTime"));
				// A null or unparseable expireTime leaves expireDate at 0.
				if (expireStr != null) {
					try {
						expireDate = sdfDB.parse(expireStr).getTime();
					} catch (Exception e) {
						expireDate = 0l;
					}
				}
				long downloadDate = cur.getLong(cur.getColumnIndex("downloadDate"));
				
				// A book is deleted when it expired before syncTime or was downloaded after it.
				// For example, with syncTime 1000, a row with expireDate 900 is deleted, and so is
				// one with expireDate 5000 but downloadDate 1200.
				if (expireDate < syncTime || syncTime < downloadDate) {
					// remove downloaded and expired free book
					int id = cur.getInt(cur.getColumnIndex("_id"));
					
					Uri bookUri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, id);
					if (Build.VERBOSE) Log.d(LOG_TAG, "checkFreeBooks: delete=" + bookUri);
					// Deletes by row _id. deleted sums the row counts the provider returns, while
					// count tallies every row examined.
					deleted += mActivity.getContentResolver().delete(bookUri, null, null);
				}
				++count;
			}
		} catch (Exception e) {
			// Any failure in the query or loop ends the scan. Deletions already made stay and are
			// counted in the returned total.
			if (Build.VERBOSE) e.printStackTrace();
		} finally {
			if (cur != null) cur.close();
		}		
		if (Build.VERBOSE) Log.d(LOG_TAG, "checkFreeBooks: deleted=" + deleted + " of " + count);
		return deleted;
	}

	/**
	 * These are the columns checkFreeBooks looks up by name through getColumnIndex.
	 */
	private static final String[] PROJECTION = {
		"_id",
		"bookId",
		"downloadDate",
		"expireTime"
	};
}
