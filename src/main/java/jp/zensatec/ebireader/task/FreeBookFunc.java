/*
 * Keeps the free-book catalogue in the book database up to date and checks whether an opened free
 * book's key has expired. updateFreeBookList() fetches the list from the server in blocks of 100
 * and upserts each block. It then deletes free-folder rows with no local file and an updateDate
 * older than this run. checkExpireTime() compares the book's expiry with server time, or local
 * time when the server time is unavailable. When it has server time and the book has expired, it
 * calls replaceBookKey(), which fetches a new key and appends it to the book file.
 */
package jp.zensatec.ebireader.task;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.DownloadFile;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.net.FreeBookHttpClient;
import jp.zensatec.ebireader.net.FreeBookTrunkClient;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.viewer.ViewerBase;
import jp.zensatec.libebook.book.EBook;

public class FreeBookFunc {

	private static final String LOG_TAG = "FreeBookFunc"; //$NON-NLS-1$

    /**
     * checkExpireTime returns CHECK_SKIP for book IDs without this suffix.
     */
    public static final String FREEBOOK_ID_SUFIX = "-G-0";
    /**
     * The loop requests windows starting at 1, 101, up to 1901, each covering 100 items, so it
     * makes at most 20 requests covering items 1 to 2000.
     */
    private static final int MAX_FREE_BOOK = 2000;
    private static final int FREE_BOOK_FETCH_LEN = 100;

    /**
     * Returned only by replaceBookKey, where checkExpireTime treats them as expiry.
     */
    private static final int RESULT_ERROR = -9999;
    private static final int RESULT_NO_NETWORK = -1000;

	/**
	 * フリーブックを取得
	 */
	public static int updateFreeBookList(Context context) throws EBITrunkException {
		if(Build.VERBOSE) Log.d(LOG_TAG, "+++ updateFreeBookList: START +++");
		int totalCount = 0;
		SettingsMain.AccInfo ai = SettingsMain.getAccountInfo(context);
		String envID = null;
		// envID is sent only when no account is set; with an account it stays null.
		if( ai == null || ai.account == null || ai.account.length() == 0 ) envID = Utils.getEnvID(context);
		FreeBookTrunkClient client = new FreeBookTrunkClient(context);
		List<ContentValues> freebookList;
		// Sent with every request, and also the cutoff for the delete below.
		long startTime = (new Date()).getTime();

		int result;
		for(int i=1; i<MAX_FREE_BOOK; i+=FREE_BOOK_FETCH_LEN) {
			freebookList = client.getFreeBookList(i, i+FREE_BOOK_FETCH_LEN-1, envID, startTime);
			if(freebookList == null || freebookList.size() == 0 ) break;
			ContentValues[] args = freebookList.toArray(new ContentValues[freebookList.size()]);
			if(Build.VERBOSE) Log.d(LOG_TAG, "bulkInsert: " + args.length);
			// totalCount counts the rows sent, not the rows bulkInsert reports.
			totalCount += args.length;
			result = context.getContentResolver().bulkInsert(EBookBook.BULK_UPSERT_URI, args);
			// if the booklist is less than FREE_BOOK_FETCH_LEN, it seems to be the end of list. Break;
			if(freebookList.size() < FREE_BOOK_FETCH_LEN) break;
		}

		// delete remain (expired books. updateDate != startTime)
		String where = "folder_id = 3 AND "
			+ "LENGTH(IFNULL(fileURI, '')) < 1 AND "
			+ "updateDate < " +  startTime;
		// Only folder 3 rows without a downloaded file are removed, so downloaded free books stay.
		result = context.getContentResolver().delete(EBookBook.CONTENT_URI, where, null);
		if(Build.VERBOSE) Log.d(LOG_TAG, "maintenance delete: " + result);

        BookshelfActivity.requeryBookList(context);
        return totalCount;
	}


	/**
	 * フリーブックの有効期限切れを判定
	 */
	public static final int CHECK_BOOK_EXPIRED = -1;
	/**
	 * These are the return values of checkExpireTime. CHECK_FILE_CHANGED means a fresh key was
	 * appended to the book file.
	 */
	public static final int CHECK_FILE_CHANGED = 1000;
	public static final int CHECK_OK = 0;
	public static final int CHECK_SKIP = 1;
	public static int checkExpireTime(ViewerBase viewer, EBook bk) {
		String bookID = viewer.getBookID();
		if(bookID == null || bookID.isEmpty()) return CHECK_SKIP;
		if(!bookID.endsWith(FreeBookFunc.FREEBOOK_ID_SUFIX)) return CHECK_SKIP;
		long current = 0L;
		long bookTime = 0L;
		if(Build.VERBOSE) Log.d(LOG_TAG, "expireTime: " + bk.getBookExpireTime());
		// The book expiry uses "yyyyMMddHHmm" and the server time uses "yyyy/MM/dd HH:mm:ss". Both
		// are parsed in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		SimpleDateFormat sdfSv = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		if(EBIHttpClient.isConnected(viewer)) {
			try {
				FreeBookHttpClient client = new FreeBookHttpClient(viewer, Build.VERBOSE_NET);
				String svTime = client.getCurrentServerTime();
				if(svTime != null) {
					current = sdfSv.parse(svTime).getTime();
				}
			} catch (Exception e) {
				// fail to get server time. skip the expire time check.
			}
		}

		try {
			if(bk.getBookExpireTime() != null) {
				bookTime = sdf.parse(bk.getBookExpireTime()).getTime();
			}
		} catch (Exception e) {
			// fail to get book expired time, skip the expire time check.
		}
		if(Build.VERBOSE) Log.d(LOG_TAG, "serverTime=" + current + " bookTime=" + bookTime);

		// current stays 0 when there is no network, when the server time is null, or when parsing
		// fails. bookTime stays 0 when the expiry is missing or cannot be parsed, so with server
		// time such a book always goes to replaceBookKey.
		if(current > 0L) {
			if(bookTime >= current) return CHECK_OK;
			// Book might be expired. Check with Server
			int result = replaceBookKey(viewer, bk);
			if(Build.VERBOSE) Log.d(LOG_TAG, "replaceBookKey=" + result);
			// Every other result, including CHECK_OK for an empty key, RESULT_NO_NETWORK and
			// RESULT_ERROR, becomes CHECK_BOOK_EXPIRED.
			if(result == CHECK_FILE_CHANGED) {
				// book key is NOT REVOKED, replace key succeeded.
				return result;
			}
			// opps, key is revoked (book expired.)
			return CHECK_BOOK_EXPIRED;

		} else {
			// CAN NOT GET SERVER TIME, use local time
			current = (new Date()).getTime();
			if(Build.VERBOSE) Log.d(LOG_TAG, "local= " + current +" dowload= " + viewer.mDownloadDate);
			// && binds tighter than ||. The book has expired when its expiry is earlier than the
			// local clock, or when mDownloadDate is set and the clock reads earlier than it. With
			// bookTime 0 the first test is always true.
			if(bookTime < current || viewer.mDownloadDate != 0 && current < viewer.mDownloadDate) {
				return CHECK_BOOK_EXPIRED;
			}
		}
		return CHECK_OK;
	}

	/**
	 * 無料期間が延長された新しいKEYに更新する
	 */
	private static int replaceBookKey(ViewerBase activity, EBook book) {
		try {
		    // Fetches the key without checking any expiry time.
		    if(!EBIHttpClient.isConnected(activity)) return RESULT_NO_NETWORK;

			String bookID = activity.getBookID();
			SettingsMain.AccInfo ai = SettingsMain.getAccountInfo(activity);
			String envID = null;
			// Follows the same envID rule as the list fetch, but takes the viewer's mEnvID.
			if( ai == null || ai.account == null || ai.account.length() == 0 ) envID = activity.mEnvID;
			FreeBookTrunkClient client = new FreeBookTrunkClient(activity);
			String key = client.getFreeBookKey(envID, bookID);
			if(Build.VERBOSE) Log.d(LOG_TAG, "getFreeBookKey: " + key);
			if(key == null || key.isEmpty()) {
				return CHECK_OK;
			}
			if(book != null) {
				// CHECK_FILE_CHANGED is returned only after this append comes back without
				// throwing.
				DownloadFile.appendKeyByte(book.mPath, key, false);
				return CHECK_FILE_CHANGED;
			} else {
				return CHECK_OK;
			}
		} catch (Exception e) {
			// Any exception, including one from the append, yields RESULT_ERROR.
			return RESULT_ERROR;
		}
	}
}
