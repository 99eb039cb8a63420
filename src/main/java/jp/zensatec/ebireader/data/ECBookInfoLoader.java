/*
 * Finds, for one book, its series list and the volume that follows it. With a network,
 * loadInBackground uses a cached server response under an hour old from the EBookECBook provider,
 * or fetches and caches a new one. It then parses the series entries, links them to local book
 * rows that have a file, and picks the entry after the current book. With no network, or on any
 * exception, getLocalECInfo infers the next volume from the local books table instead.
 * clearECBookTime invalidates cached entries, including the one for the most recently constructed
 * loader held in the static lastBookID.
 */
package jp.zensatec.ebireader.data;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookECBook;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 現在の書籍の次の書籍とシリーズの書籍情報を取得する AsyncTaskLoader
 *
 */
public class ECBookInfoLoader extends AsyncTaskLoader<ECBookInfoLoader.NextBookInfo> {

    /**
     * The COLUMN_* indices below follow this array's order, so the two must change together.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "bookID",
        "contents",
        "time",
    };

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_BOOK_ID = 1;
    private static final int COLUMN_CONTENTS = 2;
    private static final int COLUMN_TIME = 3;

    /**
     * The LOCAL_COLUMN_* indices below follow this array's order.
     */
    private static final String[] LOCAL_PROJECTION = new String[] {
        "_id",
        "bookName",
        "bookId",
        "volumeIndex",
    };

    private static final int LOCAL_COLUMN_ID = 0;
    private static final int LOCAL_COLUMN_TITLE = 1;
    private static final int LOCAL_COLUMN_BOOK_ID = 2;
    private static final int LOCAL_COLUMN_VOLUME = 3;

    private static final String LOG_TAG = "ECBookInfoLoader";
    /**
     * 3,600,000 ms; a cache row counts as fresh only if its time is later than now minus this.
     */
    private static final int ONE_HOUR = (1 * 60 * 60) * 1000;

    private static final String JSON_THIS_BOOK = "thisBook";

    private static final String JSON_SERIES_BOOKS = "titleBooks";
    private static final String JSON_SERIES_BOOK_ARRAY = "titleBook";

    private static final String JSON_BOOK_NAME = "titleBookName";
    private static final String JSON_BOOK_ID = "titleBookBookID";
    private static final String JSON_SAMPLE_ID = "titleBookTachiyomiBookID";
    private static final String JSON_BOOK_SKU = "titleBookSKU";
    private static final String JSON_SAMPLE_SKU = "titleBookTachiyomiSKU";
    private static final String JSON_BOUGHT_FLAG = "titleBookBought";
    private static final String JSON_DELETED_FLAG = "titleBookTrunkDeleteFlag";
    private static final String JSON_SPECIAL_FLAG = "titleBookBrowserSpecialFlag";
    private static final String JSON_AUTHOR = "titleBookAuthorName";
    private static final String JSON_THUMB_URL = "titleBookThumb";

    private String bookID;
    /**
     * Static, so it holds the ID given to the most recently constructed loader across all
     * instances; clearECBookTime reads it.
     */
    private static String lastBookID;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param bookID 構造取得する書籍ID
     */
    public ECBookInfoLoader(Context context, String bookID) {
        super(context);
        this.bookID = bookID;
        lastBookID = bookID;
    }

    /**
     * Returns null when nothing could be determined. On the network path seriesBooks is set and
     * nextBook may be null; on the local fallback only nextBook is set.
     */
    @Override
    public NextBookInfo loadInBackground() {
        /// ネットワーク接続の有無を先にチェックする
        /// ネットワークOFFの場合にはローカルの情報を参照する
        if (!EBIHttpClient.isConnected(getContext())) {
            ECBook book = getLocalECInfo();
            if (book != null) {
                NextBookInfo next = new NextBookInfo();
                next.nextBook = book;
                return next;
            }
            return null;
        }

        try {
            // Example: abc-9-B is looked up as abc-0-0. queryID is the cache key, the server query
            // and the fallback anchor for the next-book search, while getLocalECInfo still uses
            // the unchanged bookID.
            String queryID = bookID;
            /// クエリに利用するbookIDの-9-Bを-0-0に置き換える
            if (bookID.contains("-9-B")) {
                queryID = bookID.replace("-9-B", "-0-0");
            }

            /// ec.book のcacheを調べる
            /// 直近一時間以内の情報の場合、これをそのまま使用する
            JSONObject jsonBookInfo = null;
            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(EBookECBook.CONTENT_URI, PROJECTION,
                        "bookID=?", new String[] { queryID }, null);
                if (cursor != null) {
                    String bookInfo = null;
                    // Only the first matching row is read, which is why a fresh fetch deletes old
                    // rows before inserting.
                    if (cursor.moveToNext()) {
                        long time = cursor.getLong(COLUMN_TIME);
                        long now = (new Date()).getTime();
                        if (Build.VERBOSE) Log.d(LOG_TAG, "time="+time+" now="+now);
                        // Example: with now = 10,000,000 the limit is 6,400,000, so a row time of
                        // 6,500,000 is used; a time of 0 written by clearECBookTime fails this
                        // test.
                        if (time > (now - ONE_HOUR)) {
                            bookInfo = cursor.getString(COLUMN_CONTENTS);
                        }
                    }
                    if (bookInfo != null) {
                        // The whole response was cached, so titleData is extracted again here;
                        // rows are stored only after their status check passed, so the check is
                        // not repeated.
                        jsonBookInfo = new JSONObject(bookInfo);
                        jsonBookInfo = jsonBookInfo.getJSONObject("titleData");
                    }
                }
            } finally {
                Utils.close(cursor);
            }

            if (jsonBookInfo == null) {
                /// 有効なキャッシュが無い場合、ネットで取得する
                EBITrunkClient client = new EBITrunkClient(getContext());
                // A null response ends the load with null rather than falling back to local data.
                String bookInfo = client.getECBookInfo(queryID, "1000", "XX");
                if (Build.VERBOSE) Log.d(LOG_TAG, "bookInfo: " + bookInfo);

                if (bookInfo == null) {
                    return null;
                }
                jsonBookInfo = new JSONObject(bookInfo);
                jsonBookInfo = jsonBookInfo.getJSONObject("titleData");
                JSONObject status = jsonBookInfo.getJSONObject("status");
                String statusCode = status.getString("statusCode");
                if (Build.VERBOSE) Log.d(LOG_TAG, "statusCode: " + statusCode);

                // Any other status returns null without writing the cache.
                if (!"0000".equals(statusCode)) {
                    return null;
                }

                // The raw response is stored with the current time, and any earlier row for
                // queryID is deleted first, so the single-row read above finds this one.
                ContentValues values = new ContentValues();
                values.put("bookID", queryID);
                values.put("contents", bookInfo);
                values.put("time", (new Date()).getTime());

                /// 既にキャッシュが存在する場合には削除する
                getContext().getContentResolver().delete(EBookECBook.CONTENT_URI,
                        "bookID=?", new String[] { queryID });
                getContext().getContentResolver().insert(EBookECBook.CONTENT_URI, values);
            }

            if (jsonBookInfo == null) {
                return null;
            }

            JSONObject titleBook = jsonBookInfo.getJSONObject(JSON_THIS_BOOK);
            String directNext = null;
            // If thisBook carries no book ID, queryID itself becomes the anchor for the next-book
            // search.
            if (titleBook != null && titleBook.has(JSON_BOOK_ID)) {
                directNext = titleBook.getString(JSON_BOOK_ID);
            }
            if (directNext == null) {
                directNext = queryID;
            }

            /// 続刊情報からnextブックを取得
            JSONObject jsonSeriesBooks = jsonBookInfo.getJSONObject(JSON_SERIES_BOOKS);
            JSONArray seriesArray = jsonSeriesBooks.getJSONArray(JSON_SERIES_BOOK_ARRAY);

            List<ECBook> seriesBooks = new ArrayList<ECBook>();
            // Entries are parsed one by one, and a JSONException abandons only the rest of that
            // entry. The name, IDs and SKUs must all be present before the entry can be listed;
            // the bought and deleted flags stay false when absent.
            for (int n=0; n < seriesArray.length(); n++) {
                JSONObject series = seriesArray.getJSONObject(n);
                ECBook book = new ECBook();
                try {
                    book.mTitle = series.getString(JSON_BOOK_NAME);
                    book.mBookID = series.getString(JSON_BOOK_ID);
                    book.mSampleID = series.getString(JSON_SAMPLE_ID);
                    book.mBookSKU = series.getString(JSON_BOOK_SKU);
                    book.mSampleSKU = series.getString(JSON_SAMPLE_SKU);
                    if (series.has(JSON_BOUGHT_FLAG) && "true".equalsIgnoreCase(series.getString(JSON_BOUGHT_FLAG))) {
                        book.mBookPurchased = true;
                    }
                    if (series.has(JSON_DELETED_FLAG) && "true".equalsIgnoreCase(series.getString(JSON_DELETED_FLAG))) {
                        book.mBookDeleted = true;
                    }
                    /// 特殊モードのBOOKは表示しない
                    if (series.has(JSON_SPECIAL_FLAG) && "false".equalsIgnoreCase(series.getString(JSON_SPECIAL_FLAG))) {
                        // Reached only when the special flag is present and equals false in any
                        // case, so an entry without the flag is left out. The list keeps server
                        // order, which the next-book search relies on.
                        seriesBooks.add(book);
                        if (Build.VERBOSE) Log.d(LOG_TAG, book.toString());
                    }
                    // Set after the add, but the list holds the same object, so these values still
                    // show; if either key is missing the book stays listed with these fields null.
                    book.mAuthor = series.getString(JSON_AUTHOR);
                    book.mThumbUrl = series.getString(JSON_THUMB_URL);
                } catch (JSONException e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }

            /// bookTableを参照して該当する書籍の内容を確認し、ローカルのIDを取得する
            Cursor mainCursor = null;
            try {
                // Only rows with a non-empty fileURI count, so mBookDBID and mSampleDBID stay 0
                // for series entries with no local file.
                mainCursor = getContext().getContentResolver().query(EBookBook.CONTENT_URI,
                        new String[] { "_id", "bookId" }, "LENGTH(IFNULL(fileURI, '')) > 0", null, null);
                if (mainCursor != null) {
                    while (mainCursor.moveToNext()) {
                        String mainBookID = mainCursor.getString(1);

                        for (ECBook series : seriesBooks) {
                            // The full-book ID is tested first; a row is recorded as the sample
                            // only when it does not match the book ID.
                            if (mainBookID.equals(series.mBookID)) {
                                series.mBookDBID = mainCursor.getInt(0);
                                if (Build.VERBOSE) Log.d(LOG_TAG, "matchID: "+mainBookID);
                            } else if (mainBookID.equals(series.mSampleID)) {
                                series.mSampleDBID = mainCursor.getInt(0);
                                if (Build.VERBOSE) Log.d(LOG_TAG, "matchSample: "+mainBookID);
                            }
                        }
                    }
                }
            } finally {
                Utils.close(mainCursor);
            }

            NextBookInfo next = new NextBookInfo();
            next.seriesBooks = seriesBooks;

            /// 無料版では-G-0を強制的に-0-0とする
            if (BuildConfig.FREEBOOK && directNext != null && directNext.endsWith("-G-0")) {
                // Reached only in FREEBOOK builds when the ID ends in -G-0; for example, abc-G-0
                // becomes abc-0-0 before matching.
                directNext = directNext.replace("-G-0", "-0-0");
            }

            // The next book is the entry right after the first entry that matches directNext by
            // book or sample ID, ignoring case, and has a successor. Example: series A, B, C with
            // directNext B gives C; with C, or with no match, nextBook stays null.
            for (int m=0; m < seriesBooks.size(); m++) {
                ECBook book = seriesBooks.get(m);
                if (directNext.equalsIgnoreCase(book.mBookID) || directNext.equalsIgnoreCase(book.mSampleID)) {
                    /// 有効なnextBookが存在する場合にはここで指定する
                    if (m < seriesBooks.size()-1) {
                        next.nextBook = seriesBooks.get(m+1);
                        if (Build.VERBOSE) Log.d(LOG_TAG, "nextBook: " + next.nextBook.mTitle);
                        break;
                    }
                }
            }
            return next;
        } catch (Exception e) {
            // Any failure on the network path, such as a missing JSON key or a provider error,
            // falls through to the local inference below.
            if (Build.VERBOSE) {
                e.printStackTrace();
            }

            /// 取得に失敗した場合、local bookの情報をもとに取得を試みる
            ECBook book = getLocalECInfo();
            if (book != null) {
                NextBookInfo next = new NextBookInfo();
                next.nextBook = book;
                return next;
            }
        }

        return null;
    }

    /**
     * ローカルの情報を元に擬似的にECBook情報を作成する
     * 取得した情報に基づいて、該当IDより一つあと側のECBookを返す
     *
     * @return 次の巻のECBook、見つからなければnull
     */
    private ECBook getLocalECInfo() {
        ECBook nextBook = null;
        Cursor cursor = null;

        try {
            /// 該当する書籍と、次の巻の情報を取得する
            /// 同じシリーズでvolumeの値が大きいものを、次の巻の書籍とみなす
            String where = "titleID IN (SELECT titleID FROM books WHERE bookId LIKE ?)";
            // Selects every book sharing a titleID with a book whose bookId matches bookID through
            // LIKE, ordered by volumeIndex so that later volumes come after the current one.
            cursor = getContext().getContentResolver().query(EBookBook.CONTENT_URI, LOCAL_PROJECTION,
                    where, new String[] { bookID }, "volumeIndex");
            // A null or empty cursor gives null; the finally block still closes the cursor.
            if (cursor == null || cursor.getCount() < 1) return null;

            /// 一致するBookIDかつ次の巻のBookIDを取得する
            boolean found = false;
            int foundVolume = 0;

            // The found test runs before the match test, so the matching row itself is never
            // returned, and rows before it are ignored. Example: volumes 1, 2 (current), 2, 3
            // yield the volume 3 row, because the other volume 2 row is skipped. Only mBookDBID,
            // mTitle and mBookID are filled.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(LOCAL_COLUMN_ID);
                String title = cursor.getString(LOCAL_COLUMN_TITLE);
                String gotBookID = cursor.getString(LOCAL_COLUMN_BOOK_ID);
                int volume = cursor.getInt(LOCAL_COLUMN_VOLUME);
                /// ** VERBOSE LOG **
                if (Build.VERBOSE_READER) {
                    Log.d(LOG_TAG, "checking ID=" + id + " title=" + title + " bookID=" + gotBookID + " volume=" + volume);
                }
                /// 一致なBookIDが見つかっていて、現在の対象と別volumeの書籍が見つかったらこれを次の書籍とする
                if (found && volume != foundVolume) {
                    nextBook = new ECBook();
                    nextBook.mBookDBID = cursor.getInt(LOCAL_COLUMN_ID);
                    nextBook.mTitle = cursor.getString(LOCAL_COLUMN_TITLE);
                    nextBook.mBookID = cursor.getString(LOCAL_COLUMN_BOOK_ID);
                    if (Build.VERBOSE) Log.d(LOG_TAG, "matched: " + nextBook.toString());
                    break;
                }

                if (gotBookID.equalsIgnoreCase(bookID)) {
                    if (Build.DEBUG) Log.d(LOG_TAG, "** found");
                    found = true;
                    foundVolume = volume;
                }
            }
        } catch (Exception e) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "error getting local ec info", e);
            nextBook = null;
        } finally {
            Utils.close(cursor);
        }
        return nextBook;
    }

    /**
     * ecBookInfoLoader用のbookIDをクリアするための呼び出し
     * キャッシュの時刻を0にすることで、キャッシュを参照しなくなる
     *
     * @param context コンテキスト
     * @param bookIdToClear 該当bookID（-9-Bは-0-0に置き換える）
     */
    public static void clearECBookTime(Context context, String bookIdToClear) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "clearECBookTime("+context+", "+bookIdToClear+")");

        // Applies the same -9-B to -0-0 rewrite as loadInBackground, so the update hits the key
        // the cache was stored under.
        if (bookIdToClear != null && bookIdToClear.contains("-9-B")) {
            bookIdToClear = bookIdToClear.replace("-9-B", "-0-0");
        }

        String lastQueryID = lastBookID;
        if (lastBookID != null && lastBookID.contains("-9-B")) {
            lastQueryID = lastBookID.replace("-9-B", "-0-0");
        }

        try {
            ContentValues values = new ContentValues();
            // The rows are kept, but a time of 0 fails the freshness test, so the next load
            // fetches again.
            values.put("time", 0);
            if (bookIdToClear != null) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "queryID["+bookIdToClear+"]");
                context.getContentResolver().update(EBookECBook.CONTENT_URI, values,
                        "bookID=?", new String[] { bookIdToClear });
            }
            // Also invalidates the most recently loaded book, even when bookIdToClear is another
            // book or null.
            if (lastQueryID != null) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "lastQueryID["+lastQueryID+"]");
                context.getContentResolver().update(EBookECBook.CONTENT_URI, values,
                        "bookID=?", new String[] { lastQueryID });
            }
        } catch (Exception e) {
            if (Build.VERBOSE) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-static inner class, so instances are created only through a loader instance. mBookDBID
     * and mSampleDBID stay 0 unless a local row was matched.
     */
    public class ECBook {
        public String mTitle;
        public String mBookID;      // 本編のbookID
        public String mSampleID;    // 立ち読みのbookID
        public String mBookSKU;
        public String mSampleSKU;
        public int mBookDBID;
        public int mSampleDBID;
        public boolean mBookPurchased;
        public boolean mBookDeleted;
        public String mAuthor;
        public String mThumbUrl;

        @Override
        public String toString() {
            return "mTitle=[" + mTitle + "] mBookID=" + mBookID + " mSampleID=" + mSampleID +
                    " mBookSKU=" + mBookSKU + " mSampleSKU=" + mSampleSKU + 
                    " mBookPurchased=" + mBookPurchased + " mBookDeleted=" + mBookDeleted +
                    " mAuthor=" + mAuthor + " mThumbUrl=" + mThumbUrl;
        }
    };

    /**
     * The loader's result; seriesBooks is null when it came from the local inference.
     */
    public static class NextBookInfo {
        public ECBook nextBook;
        public List<ECBook> seriesBooks;
    }
}
