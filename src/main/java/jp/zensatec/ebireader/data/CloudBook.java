/*
 * Pulls a folder's book list from the trunk server page by page and upserts it into the local book
 * table, mapping each book's server folder ID to a local folder ID on the way. syncBooks is the
 * entry point: it checks cancellation, network and offline state, and routes some special folder
 * IDs to the free-book or recent-purchase paths. Otherwise it reads every local folder row to
 * build the trunk-to-local map and to find the target folder's trunk ID, stored count and last
 * update time. A full fetch also deletes stale non-local books, and every completed pass stamps
 * rows with one shared updateTime, rebuilds the index and refreshes the shelf. A local broadcast
 * receiver, registered only while syncBooks runs, sets cancelLoading so the page loop stops
 * between pages.
 */
package jp.zensatec.ebireader.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.telledex.androidlib.util.TaskResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.Bookshelf;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.task.FreeBookFunc;

public class CloudBook {
	private static final String LOG_TAG = "CloudBook";

    /**
     * Status codes carried in the returned TaskResult; RESULT_CANCELLED and RESULT_DB_ERROR use
     * the same values as in CloudFolder.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NO_NETWORK = 1;
    public static final int RESULT_OFFLINE_MODE = 2;

    public static final int RESULT_CANCELLED = 11;

    public static final int RESULT_DB_ERROR = -9001;

    /**
     * _id and trunkID are read for every folder row to build the map; trunkCount and updateDate
     * are read only for the target folder.
     */
    private static final String[] PROJECTION_FOLDER = new String[] {
        "_id", "trunkID", "trunkCount", "updateDate"
    };

    /**
     * Package-private; here it lists stale books, where _id drives the deletion and bookName is
     * only logged.
     */
    final static String[] PROJECTION_BOOK = new String[] {
        "_id", "bookId", "bookName", "isLocal", "updateDate"
    };

    /**
     * Page size for getBookList; ranges are 1-based and inclusive, so pages are 1-200, 201-400 and
     * so on.
     */
    private static final int FETCH_LEN = 200;

    /**
     * Created once per instance; syncBooks pairs register and unregister in try/finally, so the
     * receiver listens only during a sync.
     */
    private TaskObserver mObserver = new TaskObserver();

    /**
     * Written by TaskObserver on the broadcast thread and read by the sync loop, hence volatile.
     * Nothing here resets it, so once it is set, every later syncBooks call on this instance
     * returns RESULT_CANCELLED early.
     */
    public volatile boolean cancelLoading = false;

    /**
     * Serves as the Context for content resolver calls, network and offline checks, and broadcast
     * registration.
     */
    Activity mActivity = null;

    public CloudBook(Activity activity) {
        mActivity = activity;
    }

    //-----------------------------------
    // syncBooks
    //-----------------------------------
    public TaskResult<Integer> syncBooks(int mFolderId, final boolean ignoreNewCheck, boolean ignoreOfflineMode) {
        // Returns RESULT_SUCCESS, another status code, a TaskResult holding an EBITrunkException,
        // or null for skipped folder IDs and the -1007 route. force is a local copy so that the
        // -1008 case can override it.
        boolean force = ignoreNewCheck;
        int myFolderId = mFolderId;

        if (Build.VERBOSE) Log.i(LOG_TAG, "++ syncBooks: target=" + myFolderId + " force=" + force);

        // Stays -1 unless a local folder row has _id equal to myFolderId; the later check turns
        // that into RESULT_DB_ERROR.
        int myFolder = -1;
        SparseIntArray folderTrunkMap = new SparseIntArray();
        final long startTime = SystemClock.elapsedRealtime();
        // Wall-clock stamp written into every upserted book and into folder rows; after a full
        // fetch, books in the folder still older than this stamp count as removed on the server.
        final long updateTime = new Date().getTime();

        try {
            // Registered before the first cancel check, so an abort broadcast sent at any point
            // during the sync is seen.
            if (this.mObserver != null) this.mObserver.register();

            if (this.cancelLoading) {
                return new TaskResult<Integer>(RESULT_CANCELLED);
            }

            if (!EBIHttpClient.isConnected(mActivity)) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "NO NETWORK skip syncFolder");
                return new TaskResult<Integer>(RESULT_NO_NETWORK);
            }

            /*
             * 無料本リストは、通常本リストとは別扱い
             */
            if (BuildConfig.FREEBOOK && myFolderId == -100) {
                // Free books skip the folder logic and the offline check, but still require a
                // network connection.
                return this.syncFreeBook();
            }

            final int ALL_BOOK_FOLDER_ID = 4;
            // Example: -1008 becomes folder 4 with force=true, so modifiedFrom stays null and the
            // whole list is fetched and reconciled.
            if (myFolderId == -1008) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "syncBooks: HONTSUKU");
                // 「本づく」は「全データをローカルにキャッシュ」(folderId=4)に書き換え、
                // 強制的に更新する
                myFolderId = ALL_BOOK_FOLDER_ID;
                force = true;
            }

            // Negative IDs other than -1007, and folder 3, are not synced; the method returns null
            // rather than a status code.
            if ((myFolderId < 0
                    && myFolderId != -1007)
                    || myFolderId == 3) {
                // HACK: 本づくは除外しない
                if (Build.VERBOSE) Log.d(LOG_TAG, "skip sync for filter");
                return null;
            }

            // 明示的にオフラインチェックがオフな場合以外は、オフラインフラグをチェックして
            // スキップする
            if (!ignoreOfflineMode && Bookshelf.isOfflineMode(mActivity)) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "OFFLINE skip syncBooks");
                return new TaskResult<Integer>(RESULT_OFFLINE_MODE);
            }

            /*
    		 * synchronize books in the folder
    		 */
            EBITrunkClient client = new EBITrunkClient(mActivity);

            int folderTrunkID = 0, folderBookCount = 0;
            long lastUpdateTime = 0;

            Cursor cursor = null;

            try {
                cursor = mActivity.getContentResolver().query(
                        EBookFolder.CONTENT_URI, PROJECTION_FOLDER, null, null, null);
                if (cursor == null) {
                    return new TaskResult<Integer>(RESULT_DB_ERROR);
                }
                while (cursor.moveToNext()) {
                    int localFolderId = cursor.getInt(cursor
                            .getColumnIndex("_id"));
                    int trunkFolderId = cursor.getInt(cursor
                            .getColumnIndex("trunkID"));
                    // Every folder is mapped, not only the target, because fetched books carry
                    // their own server folder_id, which may belong to another local folder.
                    folderTrunkMap.put(trunkFolderId, localFolderId);

                    if (localFolderId == myFolderId) {
                        myFolder = localFolderId;
                        folderTrunkID = trunkFolderId;
                        folderBookCount = cursor.getInt(cursor
                                .getColumnIndex("trunkCount"));
                        lastUpdateTime = cursor.getLong(cursor
                                .getColumnIndex("updateDate"));
                    }
                }
            } finally {
                Utils.close(cursor);
            }
            // These fixed entries are added after the query, so they replace any row mapping for
            // trunk 0 or 9999: trunk 0 goes to local folder 2 and trunk 9999 to local folder 5.
            folderTrunkMap.put(0, 2);
            folderTrunkMap.put(9999, 5);

            // The -1007 route needs only the folder map, so it returns before the target-folder
            // check and never updates any folder's updateDate.
            if (myFolderId == -1007) {
                syncRecentlyBought(mActivity, folderTrunkMap, updateTime);
                return null;
            }

            if (myFolder < 0) {
                return new TaskResult<Integer>(RESULT_DB_ERROR);
            }

            if (cancelLoading) {
                return new TaskResult<Integer>(RESULT_CANCELLED);
            }

            String modifiedFrom = null;
            // An incremental fetch is used only when not forced and the folder has been synced
            // before; modifiedFrom is the last update time formatted as yyyy/MM/dd HH:mm.
            if (!force && lastUpdateTime > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                if (!"original".equalsIgnoreCase("original")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                modifiedFrom = format.format(Long.valueOf(lastUpdateTime));
            }
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "sync book: folder=" + myFolder + " last=" + modifiedFrom);


            if (modifiedFrom != null) {
                // When this returns 0, the page loop, the stale-book deletion and the index
                // rebuild are all skipped; only recent purchases are refreshed, and the folder's
                // updateDate is left unchanged.
                int count = client.synchronizeFolder(folderTrunkID, folderBookCount, modifiedFrom);
                if (count == 0) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "synchronizeFolder returns no book");
                    syncRecentlyBought(mActivity, folderTrunkMap, updateTime);
                    return new TaskResult<Integer>(RESULT_SUCCESS);
                }
            }

            // The bound is the stored trunkCount, not a fresh server count; for example, a count
            // of 450 requests 1-200, 201-400 and 401-450, and a count of 0 requests nothing.
            for (int start = 1; start <= folderBookCount; start += FETCH_LEN) {
                // On cancel the index is still rebuilt, so pages already upserted are reflected
                // before returning.
                if (this.cancelLoading) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "CANCEL loading");

                    // update local index table
                    this.mActivity.getContentResolver().insert(
                            EBookBook.CONTENT_INDEX_URI, null);

                    return new TaskResult<Integer>(RESULT_CANCELLED);
                }

                int end = start + FETCH_LEN - 1;
                // The end is clamped to folderBookCount; in incremental mode, modifiedFrom limits
                // each page to books changed since then.
                List<ContentValues> books = client.getBookList(folderTrunkID, 0, start, end > folderBookCount ? folderBookCount : end, null, modifiedFrom);
                if (books == null || books.size() == 0) {
                    break;
                }
                // folder.idをローカルフォルダIDに変更
                for (ContentValues v : books) {
                    int localFolderId;
                    if (v.getAsInteger("folder_id") != null) {
                        // SparseIntArray.get returns 0 for an unmapped trunk ID, which then goes
                        // to folder 2; books with no folder_id go to the target folder.
                        localFolderId = folderTrunkMap.get(v.getAsInteger("folder_id").intValue());
                        if (localFolderId == 0)
                            localFolderId = 2; // 書棚外はローカル本フォルダ
                    } else {
                        localFolderId = myFolder;
                    }
                    v.put("folder_id", localFolderId);

                    // This shared stamp is what the later stale-book query compares against.
                    v.put("updateDate", updateTime);
                }

                if (books.size() > 0) {
                    ContentValues[] array = books.toArray(new ContentValues[books.size()]);
                    if (Build.VERBOSE) Log.d(LOG_TAG, "bulkInsert: " + array.length);
                    // insert ContentValues which has local(android) folder id
                    mActivity.getContentResolver().bulkInsert(
                            EBookBook.BULK_UPSERT_URI, array);
                }

                // A page shorter than FETCH_LEN ends paging, so ranges beyond the server's actual
                // list are not requested.
                if (books.size() < FETCH_LEN) {
                    break;
                }
            }

            // 全件取得した場合は、今回更新されなかったローカルだけの本を削除する
            if (myFolderId != 1 && modifiedFrom == null) {
                if (Build.VERBOSE) Log.v(LOG_TAG, "checking deleted book");
                Cursor localCursor = null;
                try {
                    final String where = "folder_id = " + myFolder
                            + " AND isLocal < 1 AND updateDate < " + updateTime;
                    localCursor = mActivity.getContentResolver().query(
                        EBookBook.CONTENT_URI, PROJECTION_BOOK,
                        where, null, null);
                    if (localCursor != null) {
                        while (localCursor.moveToNext()) {
                            if (Build.VERBOSE) Log.d(LOG_TAG, "delete local book: " + localCursor.getString(localCursor.getColumnIndex("bookName")));
                            int eraseId = localCursor.getInt(localCursor.getColumnIndex("_id"));
                            Uri deleteUri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, eraseId);
                            mActivity.getContentResolver().delete(deleteUri, null, null);
                        }
                    }
                } finally {
                    Utils.close(localCursor);
                }
            }

            // update local index table
            mActivity.getContentResolver().insert(
                    EBookBook.CONTENT_INDEX_URI, null);

            // Stamping the target folder makes the next non-forced sync incremental from this
            // time.
            ContentValues cv = new ContentValues();
            cv.put("updateDate", updateTime);
            mActivity.getContentResolver().update(EBookFolder.CONTENT_URI, cv,
                    "_id = " + myFolder, null);

            // Except for folder 1, recent purchases are refreshed and then every folder with an
            // older updateDate gets the same stamp. If syncRecentlyBought throws, the target
            // folder is already stamped but the other folders are not.
            if (myFolderId != 1) {
                /*
                 * 最近購入した本をローカルフォルダに入れる
                 */
                syncRecentlyBought(mActivity, folderTrunkMap, updateTime);

                mActivity.getContentResolver().update(EBookFolder.CONTENT_URI, cv,
                		"updateDate < " + updateTime, null);
            }

            /* 書棚更新 */
            BookshelfActivity.requeryBookList(this.mActivity);
        } catch (EBITrunkException e) {
            if (Build.VERBOSE) Log.e(LOG_TAG, "get book list error", e);

            // A trunk failure returns no status code, only the exception; the finally block still
            // unregisters the receiver.
            return new TaskResult<Integer>(null, e);
        } finally {
            if (this.mObserver != null) this.mObserver.unregister();
        }

        if (Build.VERBOSE) {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            Log.d(LOG_TAG, "syncBook END in " + elapsed + " ms");
        }

        return new TaskResult<Integer>(RESULT_SUCCESS);
    }

    /**
     * 無料本リストを同期する
     */
    public TaskResult<Integer> syncFreeBook() {
    	try {
    		// Delegates entirely to FreeBookFunc; the count is only logged, and success is
    		// reported whatever its value.
    		int count = FreeBookFunc.updateFreeBookList(mActivity);

    		if (Build.VERBOSE) Log.d(LOG_TAG, "syncFreeBook: count="+count);
    	} catch (EBITrunkException e) {
    		if (Build.VERBOSE) Log.e(LOG_TAG, "get free book list error", e);

    		return new TaskResult<Integer>(null, e);
    	}

    	return new TaskResult<Integer>(RESULT_SUCCESS);
    }

    /**
     * 最近購入した本をローカルフォルダに入れる
     *
     * @throws EBITrunkException
     */
    private static void syncRecentlyBought(Context context, SparseIntArray folderTrunkMap, long updateTime) throws EBITrunkException {
    	if (Build.VERBOSE) Log.d(LOG_TAG, "+++ syncRecentlyBought: START +++");

        EBITrunkClient client = new EBITrunkClient(context);
        {
            // Every existing recentBuy mark is cleared before fetching, so if the fetch returns
            // nothing or throws, no book stays marked.
            ContentValues cvError = new ContentValues();
            cvError.put("recentBuy", 0);
            int rows = context.getContentResolver().update(
            		EBookBook.CONTENT_URI, cvError, "recentBuy != 0", null);
            if (Build.VERBOSE) Log.d(LOG_TAG, "old recently bought count=" + rows);
        }

        // Requests range 0-999 of the recent-purchase trunk folder with no modification filter,
        // unlike the paged folder fetch.
        List<ContentValues> books =
        	client.getBookList(EBITrunkClient.TRUNK_FOLDER_RECENT_BUY, 0, 0, 999, null, null);
        if (books == null || books.size() == 0) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "no recent buy books");
            return;
        }
        // folder.idをローカルフォルダIDに変更
        for (ContentValues v : books) {
        	// The default 2 covers books without folder_id; unmapped trunk IDs also become 2
        	// because the map returns 0 for them.
        	int localFolderId = 2;
        	if (v.getAsInteger("folder_id") != null) {
        		localFolderId = folderTrunkMap.get(v.getAsInteger("folder_id").intValue());
        		if (localFolderId == 0)
        			localFolderId = 2; // 書棚外はローカル本フォルダ
        	}
        	v.put("folder_id", localFolderId);

        	v.put("updateDate", updateTime);
        	// recentBuy holds this pass's stamp, so any nonzero value marks a book from the latest
        	// refresh.
        	v.put("recentBuy", updateTime);
        }

    	if (books.size() > 0) {
    		ContentValues[] array = books.toArray(new ContentValues[books.size()]);
    		if (Build.VERBOSE) Log.d(LOG_TAG, "syncRecentlyBought bulkInsert: " + array.length);
    		// insert ContentValues which has local(android) folder id
    		context.getContentResolver().bulkInsert(
    		        EBookBook.BULK_UPSERT_URI, array);
    	}
    }

    //-----------------------------------
    // TaskObserver for task cancel
    //-----------------------------------
    private class TaskObserver extends BroadcastReceiver {
        /**
         * Registers with LocalBroadcastManager for action task_abort in category
         * ebireader_bookshelf; the broadcast stays inside the app process.
         */
        public void register() {
            IntentFilter filter = new IntentFilter("task_abort");
            filter.addCategory("ebireader_bookshelf");
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(this, filter);
        }
        public void unregister() {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "+++ TaskObserver.onReceive  +++");
            // Only sets the flag; the running sync notices it at its next check, at the latest
            // before the next page.
            CloudBook.this.cancelLoading = true;
        }
    }
}
