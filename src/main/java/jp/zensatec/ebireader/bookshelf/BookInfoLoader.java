/*
 * Loads extra details for one book on a background thread and returns the updated ListItemBook in
 * a TaskResult. Local books are read from the first book row whose bookId matches; other books are
 * fetched with EBITrunkClient, and a trunk failure comes back as the result's error with no book.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.telledex.androidlib.util.TaskLoader;
import com.telledex.androidlib.util.TaskResult;

import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;

public class BookInfoLoader extends TaskLoader {

	private static final String LOG_TAG = "BookInfoLoader";
	private static final String[] PROJECTION = new String[] {
		"_id",
		"bookInfo",
		"bodyFormat",
		"currentPage",
		"totalPage"
	};

	/**
	 * Built from the args bundle; it stays null when the key is missing.
	 */
	private ListItemBook mBook;

	public BookInfoLoader(Context context, Bundle args) {
		super(context);
		if (args.containsKey(BookInfoDialog.ARG_BOOK)) {
			mBook = new ListItemBook(args.getBundle(BookInfoDialog.ARG_BOOK));
		}
	}


	@Override
	public TaskResult loadInBackground() {
		if (Build.VERBOSE) Log.i(LOG_TAG, "==> loadInBackground: " + Thread.currentThread().getName());
		if (mBook.isLocal) {
			Cursor cur = null;
			try {
				cur = getContext().getContentResolver().query(EBookBook.CONTENT_URI,
						PROJECTION, "bookId=?", new String[] {mBook.bookID}, null);
				// Only the first matching row is read; with no row, the fields keep their values
				// from the arguments.
				if (cur != null && cur.moveToFirst()) {
					mBook.bookInfo = cur.getString(cur.getColumnIndex("bookInfo"));
					byte[] CRLF = new byte[] {0x0d, 0x0A};
					if (mBook.bookInfo != null && mBook.bookInfo.length() > 0) {
						// Removes every CR LF pair from the description; a lone CR or LF is kept.
						mBook.bookInfo = mBook.bookInfo.replaceAll(new String(CRLF), "");
					}
					String format = cur.getString(cur.getColumnIndex("bodyFormat"));
					mBook.currentPage = cur.getInt(cur.getColumnIndex("currentPage"));
					// these formats report no current page
					if(format!= null &&(format.startsWith("zbf")||format.startsWith("lvf")||format.startsWith("book"))) {
						mBook.currentPage = -1;
					}
					mBook.totalPage = cur.getInt(cur.getColumnIndex("totalPage"));
				}
			} finally {
				Utils.close(cur);
			}
			return new TaskResult<ListItemBook>(mBook);
		} else {
			try {
				EBITrunkClient trunkClient = new EBITrunkClient(getContext());
				Map<String, String> bookInfo = trunkClient.getBookInfo(mBook.bookID, null);
				// A null map leaves the description empty; the page count is set only for prefixed
				// IDs whose map has a "pages" entry.
				mBook.bookInfo = (bookInfo != null) ? bookInfo.get("info") : "";
				if(bookInfo != null && mBook.bookID.startsWith("JPN-PHB-") && bookInfo.get("pages")!=null) {
					mBook.totalPage = Integer.parseInt(bookInfo.get("pages"));
				}
			} catch (EBITrunkException e) {
				// The error result carries no book, so the dialog keeps the book it built from its
				// own arguments.
				return new TaskResult<ListItemBook>(null, e);
			}
			return new TaskResult<ListItemBook>(mBook);
		}
	}

}
