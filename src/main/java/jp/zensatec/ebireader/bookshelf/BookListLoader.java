/*
 * Loads the bookshelf's book list for one folder on the loader's background thread, turning rows
 * from the book content provider into ListItemBook objects. Each load first runs setupQuery, which
 * reads the sort, series/author, offline and search settings and stores the projection, selection,
 * sort order and stack type in fields. loadInBackground then queries with those fields, and
 * mapCursorToListItem reads only the columns that the chosen stack type put in the projection. A
 * folder that is itself a stack is read in one query; any other folder is counted first and then
 * paged in blocks of MAX_BOOK_QUERY rows. A local broadcast receiver, registered on start and
 * removed on reset, asks for a reload while the list is visible and no folder is being edited.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telledex.androidlib.util.TaskLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFilter;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;

/**
 * 本棚の書籍一覧をロードするローダー
 */
public class BookListLoader extends TaskLoader<List<ListItemBook>> {

    private static final String LOG_TAG = "BookListLoader";

    /**
     * Page size for the non-stack path: each query asks for at most this many rows via LIMIT
     * offset,count, so 9500 matching books take three queries at offsets 0, 4000 and 8000.
     */
    private final int MAX_BOOK_QUERY = 4000;

    /**
     * Source of the sort preferences and of the folder-editing state that is checked before a
     * broadcast triggers a reload.
     */
    private BookshelfActivity mActivity;

    /**
     * Rebuilt by setupQuery on every load as a copy of one PROJECTION_* array, whose last entry
     * may be overwritten for grouped rows.
     */
    private String[] mProjection;
    /**
     * SQL WHERE text built by setupQuery, or null when no condition applies.
     */
    private String mSelection;
    /**
     * ORDER BY text; the paged path appends " LIMIT offset,count" to it, passing the limit through
     * the sort-order argument of the query.
     */
    private String mSortKey;

    /**
     * Chosen in setupQuery and read by mapCursorToListItem to decide which extra columns the
     * cursor has, so setupQuery must run before any row is mapped.
     */
    private int mStackType;

    /**
     * A non-empty value makes setupQuery replace the folder selection with a title and author
     * search.
     */
    private String searchText;

    // 本棚フォルダ定義
    private ListItemFolder mFolder;

    /**
     * Owning list; its isOnDeadStack and mVisibleToUser flags are read at load time and on each
     * broadcast, so their current values apply.
     */
    private BookList mBookList;

    /**
     * Created once with the loader and reused for every register and unregister call.
     */
    private BookObserver mObserver = new BookObserver();

    /**
     * mFolder and searchText are copied from the list here, so assigning new values to the list's
     * fields later does not change what this loader queries.
     */
    public BookListLoader(BookshelfActivity context, BookList list) {
        super(context);
        mActivity = context;
        mBookList = list;
        mFolder = list.mFolder;
        searchText=list.mSearchString;
    }

    /**
     * Sqlカラム名定義
     */
    private static final String[] PROJECTION = {
            "_id",
            "bookName",
            "writer",
            "image",
            "bookMark",
            "readDate",
            "flags",
            "spineURL",
            "bookId",
            "publisher",
            "isLocal",
            "downloadable",
            // 追加項目
            "authorGroupID",
            "fileURI",
            "expireTime",
    };

    /**
     * シリーズモードのSqlカラム名定義
     */
    private static final String[] PROJECTION_SERIES = {
            "_id",
            "bookName",
            "writer",
            "image",
            "bookMark",
            "readDate",
            "flags",
            "spineURL",
            "bookId",
            "publisher",
            "isLocal",
            "downloadable",
            // OTHER
            "volumeTitle",
            "titleID",
            "volumeCount",
            "seriesID",
            "localCount",
            // 追加
            "authorGroupID",
            "fileURI",
            "minVolumeIndex",
    };

    /**
     * 作者モードのSqlカラム名定義
     */
    private static final String[] PROJECTION_AUTHOR = {
            "_id",
            "bookName",
            "writer",
            "image",
            "bookMark",
            "readDate",
            "flags",
            "spineURL",
            "bookId",
            "publisher",
            "isLocal",
            "downloadable",
            // OTHER
            "titleID",
            "seriesID",
            "localCount",
            "authorID",
            "authorVolumeCount",
            // 追加
            "authorGroupID",
            "fileURI",
            "minVolumeIndex",
    };

    /**
     * シリーズ・作者モードのSqlカラム名定義
     */
    private static final String[] PROJECTION_SERIES_AND_AUTHOR = {
            "_id",
            "bookName",
            "writer",
            "image",
            "bookMark",
            "readDate",
            "flags",
            "spineURL",
            "bookId",
            "publisher",
            "isLocal",
            "downloadable",
            // OTHER
            "volumeTitle",
            "titleID",
            "volumeCount",
            "seriesID",
            "localCount",
            "authorID",
            "authorVolumeCount",
            "authorSeriesCount",
            // 追加
            "authorGroupID",
            "fileURI",
            "minVolumeIndex",
    };
    
    /**
     * シリーズ(連載)モードのSqlカラム名定義
     */
    private static final String[] PROJECTION_SERIES_BY_AUTHOR = {
            "_id",
            "bookName",
            "writer",
            "image",
            "bookMark",
            "readDate",
            "flags",
            "spineURL",
            "bookId",
            "publisher",
            "isLocal",
            "downloadable",
            // OTHER
            "volumeTitle",
            "titleID",
            "volumeCount",
            "seriesID",
            "localCount",
            // 追加
            "authorGroupID",
            "fileURI",
            "minVolumeIndex",
    };

    
    
    /**
     * Kind of rows the query returns: 0 gives one row per book, 1 to 3 follow the series and
     * author modes, and 4 is set only inside a folder whose authorSeriesCount is above 1.
     */
    private static final int STACK_TYPE_ALL              = 0;
    private static final int STACK_TYPE_SERIES           = 1;
    private static final int STACK_TYPE_AUTHOR           = 2;
    private static final int STACK_TYPE_SERIES_AND_AUTHOR= 3;
    private static final int STACK_TYPE_SERIES_BY_AUTHOR = 4;

    /**
     * オフライン選択時の条件
     * ファイルURIがある書籍、またはフラグ付きの書籍
     */
    public static final String OFFLINE = "(LENGTH(IFNULL(fileURI, '')) > 0 OR flags != 0)";

    /**
     * 表示中のフォルダの書籍一覧をDBから読み込む
     */
    @Override
    public List<ListItemBook> loadInBackground() {

        // Start time used only by the verbose timing log at the end of the paged path.
        final long startTime = SystemClock.elapsedRealtime();
        //-------------------------------------------
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "loadInBackground "+Thread.currentThread().getName()+" isVisible="+mBookList.mVisibleToUser+" "+mFolder.name);
        }

        List<ListItemBook> list = new ArrayList<ListItemBook>();

        // A list marked isOnDeadStack gets an empty list without touching the database.
        if (mBookList.isOnDeadStack==true) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "loadInBackground isOnDeadStack return");
            }
            return list;
        }
        
        // Fills mProjection, mSelection, mSortKey and mStackType, which every query below uses.
        setupQuery();

        // スタック使用の場合はLIMITを使わない
        if (mFolder.volumeCount > 1 || mFolder.authorVolumeCount > 1 || mFolder.authorSeriesCount > 1) {
            // A folder that is itself a stack (more than one volume, author volume or author
            // series) is read in a single unpaged query; if that query gives no cursor or no rows,
            // null is returned instead of an empty list.
            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(EBookBook.CONTENT_URI,
                        mProjection, mSelection, null, mSortKey);
                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                while (cursor.moveToNext()) {
                    ListItemBook item = mapCursorToListItem(cursor);
                    if (item != null) {
                        list.add(item);
                    }
                }

                if (Build.VERBOSE) {
                    Log.v(LOG_TAG, "stack processed: " + list.size());
                }
            } finally {
                // Closed in finally, so the cursor is released on the early null return and if
                // mapping throws.
                Utils.close(cursor);
            }
            return list;
        }

        // スタックを使わない場合はLIMITを使う

        // 全レコード件数を取得
        int bookNum = 0;
        Cursor cursor = null;
        try {
            // Count query: the projection holds only "count" and the first column of the first row
            // is taken as the number of matching books; bookNum stays 0 when no cursor or row
            // comes back.
            cursor = getContext().getContentResolver().query(EBookBook.CONTENT_URI,
                    new String[]{"count"}, mSelection, null, mSortKey);
            if (cursor != null && cursor.moveToNext()) {
                bookNum = cursor.getInt(0);
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "DB count=" + bookNum);
                }
            }
        } finally {
            Utils.close(cursor);
        }

        // No matches, or a failed count, ends the load with an empty list, unlike the null
        // returned for an empty stack.
        if (bookNum <= 0) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "loadInBackground END bookNum=0");
            }
            return list;
        }

        // Pages through the result; bookNum 4000 gives exactly one page at offset 0, and 4001
        // gives a second page at offset 4000.
        for (int offset = 0; offset < bookNum; offset += MAX_BOOK_QUERY) {
            // Cancellation is checked only between pages, so a page already being mapped finishes
            // and the books loaded so far are still returned.
            if (isLoadInBackgroundCanceled()) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "--- isLoadInBackgroundCanceled");
                }
                break;
            }

            Cursor c = null;
            try {
                // LIMIT キーワードを指定してSQL発行
                String sqlKey = mSortKey + " LIMIT " + offset + "," + MAX_BOOK_QUERY;
                // The second page, for example, sends the sort key followed by " LIMIT 4000,4000";
                // if fewer rows exist than were counted, an empty page stops the loop.
                c = getContext().getContentResolver().query(EBookBook.CONTENT_URI,
                        mProjection, mSelection, null, sqlKey);
                if (c == null || c.getCount() == 0) {
                    break;
                }

                if (Build.VERBOSE) {
                    Log.v(LOG_TAG, "LIMIT count=" + c.getCount());
                }

                while (c.moveToNext()) {
                    ListItemBook item = mapCursorToListItem(c);
                    if (item != null) {
                        list.add(item);
                    }
                }

                if (Build.VERBOSE) {
                    Log.v(LOG_TAG, "LIMIT processed: " + list.size());
                }
            } finally {
                Utils.close(c);
            }
        } // for

        if (Build.VERBOSE) {
            final long endTime = SystemClock.elapsedRealtime();
            Log.d(LOG_TAG, "loadInBackground END in " + (endTime - startTime) + " ms");
        }

        return list;
    }

    /**
     * Builds the query for the current folder and settings in a fixed order: the base selection,
     * then the recent-purchase date patched into it, then a search that discards all of that, then
     * group and offline conditions, and finally a projection chosen from the final mStackType.
     */
    private void setupQuery() {

        // sort_type indexes EBookBook.SORT_KEYS and is also compared with 0 and 2 below;
        // sort_order true means descending.
        int sort_type = Bookshelf.getSortKey(mActivity);
        boolean sort_order = Bookshelf.getSortOrder(mActivity);

        // シリーズ・作者のグループ設定
        final int folderId = mFolder.id;
        final String queryString = mFolder.queryString;
        // Each group id is -1 unless the folder is a stack of that kind; a folder with volumeCount
        // 3 and titleId 12 gives seriesId 12, and "titleID=12" is added below.
        final int seriesId = mFolder.volumeCount > 1 ? mFolder.titleId : -1;
        final int authorId = mFolder.authorVolumeCount > 1 ? mFolder.authorId : -1;
        final int authorSeriesId = mFolder.authorSeriesCount > 1 ? mFolder.authorId : -1;
        
        if (Build.VERBOSE) {
            Log.v(LOG_TAG, "seriesID[" + seriesId + "] authorID[" + authorId +
                    "] seriesAuthorID[" + authorSeriesId + "]");
        }

        StringBuffer sel = new StringBuffer();

        // Type-1 folders other than the library use their stored query text plus exclusions for
        // locked folders; every other folder matches on folder_id. makeBookFolderUnlockSelection
        // gets true when text is already present so that it starts with " AND ".
        if (mFolder.type == 1 && folderId != EBookFolder.FOLDER_LIBRARY) {
            // フォルダのクエリ条件を使う
            if (queryString != null) {
                sel.append(queryString);
            }
            // ロックされているフォルダ以外を対象とするSQL
            sel.append(makeBookFolderUnlockSelection(sel.length() > 0));
        } else {
            // フォルダIDで絞り込む
            sel.append("folder_id = " + folderId);
        }

        // シリーズモードチェック
        boolean isSeries = Bookshelf.isSeriesMode(getContext());
        boolean isAuthor = Bookshelf.isAuthorMode(getContext());

        if (Build.VERBOSE) {
            Log.v(LOG_TAG, "isSeries=" + isSeries + " isAuthor=" + isAuthor);
        }

        // スタックタイプ
        mStackType = STACK_TYPE_ALL;
        
        // Both modes on give the combined projection; with neither, STACK_TYPE_ALL is kept.
        if(isSeries && isAuthor)
            mStackType = STACK_TYPE_SERIES_AND_AUTHOR;
        else if (isSeries)
            mStackType = STACK_TYPE_SERIES;
        else if (isAuthor)
            mStackType = STACK_TYPE_AUTHOR;

        // スタックなし
        if (folderId == EBookFolder.FOLDER_TRASH ||
                folderId == EBookFilter.FILTER_DOWNLOAD ||
                folderId == EBookFilter.FILTER_HONTSUKU) {
            // Trash, the download filter and the HONTSUKU filter are listed as single books here,
            // whatever the modes say.
            mStackType = STACK_TYPE_ALL;
        }

        if (BuildConfig.FREEBOOK && (folderId == EBookFilter.FILTER_FREEBOOK)) {
            // In FREEBOOK builds the free-book filter is also unstacked, and its sort key is
            // replaced by apiOrder further down.
            mStackType = STACK_TYPE_ALL;
        }
        
        // 最近買ったタブ
        if (folderId == EBookFilter.FILTER_RECENT_BUY) {
            // Number of days, kept as a string preference with default "7"; Long.parseLong throws
            // NumberFormatException if the value is not a whole number.
            String recent_days = SettingsBookshelf.get(getContext())
                    .getString("bookshelf_recent_buy_days", "7");

            if (Build.VERBOSE) Log.d(LOG_TAG, "recent_days[" + recent_days + "]");

            long recent = Long.parseLong(recent_days);

            // Days to milliseconds: 7 days gives 7 × 86,400,000 = 604,800,000 ms. The factor is an
            // int, but the product is long because recent is long.
            recent *= (1000 * 60 * 60 * 24);
            if (Build.VERBOSE) Log.d(LOG_TAG, "recent_time[" + recent + "]");

            // Cutoff instant is now minus that span; SimpleDateFormat then formats it in the
            // device's default time zone.
            recent = System.currentTimeMillis() - recent;

            Date d = new Date(recent);
            if (Build.VERBOSE) Log.d(LOG_TAG, "recent_date[" + d + "]");

            // Only the day survives formatting, and the literal 00:00:00 (zero-padded like bbDate) is appended, so the cutoff
            // is the start of that day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 00:00:00'", Locale.US);
            String recent_time = sdf.format(d);
            if (Build.VERBOSE) Log.d(LOG_TAG, "recent_date_time[" + recent_time + "]");

            // If the selection already has a bbDate condition, the text between the first two
            // single quotes after it is replaced, so bbDate >= '<old value>' keeps its operator
            // and gets the cutoff; otherwise a new bbDate >= '<cutoff>' condition is ANDed on.
            int index = sel.indexOf("bbDate");
            if (index >= 0) {
                int head = sel.indexOf("'", index) + 1;
                int tail = sel.indexOf("'", head);
                if (Build.VERBOSE)
                    Log.d(LOG_TAG, "index[" + index + "] head[" + head + "] tail[" + tail + "]");
                sel.replace(head, tail, recent_time);
            } else {
                String selectRecent = "bbDate >= '" + recent_time + "'";
                if (Build.VERBOSE) Log.d(LOG_TAG, "additional[" + selectRecent + "]");
                if (sel.length() >0)
                    sel.append(" AND ");
                sel.append(selectRecent);
            }
            if (Build.VERBOSE) Log.d(LOG_TAG, "selection[" + sel + "]");

        }

        // A search replaces the whole selection built so far, folder, lock and recent-purchase
        // conditions included; group and offline conditions below are still appended. %, _ and '
        // are removed so the term is matched literally inside the quoted LIKE pattern: "a_b%"
        // becomes "ab".
        if (searchText != null && searchText.length() > 0) {
            String upstr = "";
            upstr = searchText.replaceAll("%", "");
            upstr = upstr.replaceAll("_", "");
            upstr = upstr.replaceAll("'", "");

            sel = new StringBuffer();

            // FREEBOOK builds drop folder 3 entirely; other builds drop only folder-3 rows whose
            // download column is non-zero. Folder 5 is excluded in both.
            if (BuildConfig.FREEBOOK) {
                sel.append("((folder_id != 3)");
            } else {
                // ダウンロード済みのフォルダ3の書籍は無効
                sel.append("(NOT (folder_id = 3 AND download <> 0)");
            }

            // Inside the HONTSUKU folder the search is narrowed to bookIds starting with
            // "JPN-PHB-"; the parenthesis opened above is closed in both branches.
            if (folderId != EBookFolder.FOLDER_HONTSUKU) {
                sel.append(" AND (folder_id <> 5))");
            } else {
                sel.append(" AND (folder_id <> 5) AND (bookId LIKE 'JPN-PHB-%'))");
            }

            // Finds the term anywhere in bookName, bookNameK, writer or writerK; the four ORs are
            // parenthesised so they combine as one condition with the folder conditions.
            sel.append(" AND (bookName LIKE '%" + upstr + "%'");
            sel.append(" OR bookNameK LIKE '%" + upstr + "%'");
            sel.append(" OR writer LIKE '%" + upstr + "%'");
            sel.append(" OR writerK LIKE '%" + upstr + "%' )");
        }
        
        // 作者別のシリーズ
        if (authorSeriesId >= 0) {
            mStackType = STACK_TYPE_SERIES_BY_AUTHOR;
            if (sel.length() > 0)
                sel.append(" AND ");
            sel.append("authorGroupID=" + authorSeriesId);
        }
        // 作者別のスタック
        else if (authorId >= 0) {
            mStackType = STACK_TYPE_ALL;
            if (sel.length() > 0)
                sel.append(" AND ");
            sel.append("authorGroupID=" + authorId);
        }
        // シリーズのスタック
        else if (seriesId >= 0) {
            mStackType = STACK_TYPE_ALL;
            if (sel.length() > 0)
                sel.append(" AND ");
            sel.append("titleID=" + seriesId);
        }

        // オフライン表示設定
        if (Bookshelf.isOfflineMode(getContext())) {
            if (sel.length() > 0)
                sel.append(" AND ");
            sel.append(OFFLINE);
        }

        // An empty buffer yields a null selection, not an empty string.
        if (sel.length() > 0) {
            mSelection = sel.toString();
        }
        else {
            mSelection = null;
        }


        // ソート条件の指定をする
        StringBuffer orderbyBuffer = new StringBuffer();
        // Example: sort_type 2, descending, outside a series stack gives SORT_KEYS[2] + " DESC,
        // bookNameK ASC, bookId ASC"; sort_type 0 ascending gives SORT_KEYS[0] + " ASC, bookId
        // ASC".
        orderbyBuffer.append(EBookBook.SORT_KEYS[sort_type]);

        if (sort_order) {
            orderbyBuffer.append(" DESC");
        } else {
            orderbyBuffer.append(" ASC");
        }

        // ソートキー0以外の場合は第２ソートキーを設定
        if (sort_type != 0) {
            orderbyBuffer.append(", bookNameK ASC");
        }

        // Inside a series stack the chosen key and bookNameK are discarded and volumes are ordered
        // by volumeIndex in the chosen direction, still followed by bookId ASC.
        if (seriesId >= 0) {
            orderbyBuffer = new StringBuffer();
            orderbyBuffer.append("volumeIndex ");

            if(sort_order)
                orderbyBuffer.append("DESC");
            else
                orderbyBuffer.append("ASC");
        }

        // 共通部分
        orderbyBuffer.append(", bookId");
        orderbyBuffer.append(" ASC");

        // bookId ASC is the final tie-breaker for rows with equal keys.
        mSortKey = orderbyBuffer.toString();

        if (BuildConfig.FREEBOOK && (folderId == EBookFilter.FILTER_FREEBOOK)) {
            // The free-book filter uses apiOrder alone, without direction or tie-breaker; the
            // paged path still appends LIMIT to it.
            mSortKey = "apiOrder";
        }
        
        // フィールド指定を変更
        switch (mStackType) {
            case STACK_TYPE_SERIES:
                // The arrays are copied so the last-entry overwrite below changes only this
                // loader's projection, not the shared static arrays.
                mProjection = new String[PROJECTION_SERIES.length];
                System.arraycopy(PROJECTION_SERIES, 0, mProjection, 0, PROJECTION_SERIES.length);
                break;
            case STACK_TYPE_AUTHOR:
                mProjection = new String[PROJECTION_AUTHOR.length];
                System.arraycopy(PROJECTION_AUTHOR, 0, mProjection, 0, PROJECTION_AUTHOR.length);
                break;
            case STACK_TYPE_SERIES_AND_AUTHOR:
                mProjection = new String[PROJECTION_SERIES_AND_AUTHOR.length];
                System.arraycopy(PROJECTION_SERIES_AND_AUTHOR, 0, mProjection, 0, PROJECTION_SERIES_AND_AUTHOR.length);
                break;
            case STACK_TYPE_SERIES_BY_AUTHOR:
                mProjection = new String[PROJECTION_SERIES_BY_AUTHOR.length];
                System.arraycopy(PROJECTION_SERIES_BY_AUTHOR, 0, mProjection, 0, PROJECTION_SERIES_BY_AUTHOR.length);
                break;
            default:
                mProjection = new String[PROJECTION.length];
                System.arraycopy(PROJECTION, 0, mProjection, 0, PROJECTION.length);
                break;
        }
        // スタック用
        if (mStackType != STACK_TYPE_ALL) {
            // For grouped rows the last column is swapped: maxBBDate when sort_type is 2,
            // otherwise minVolumeIndex, which is already the last entry of every grouped array.
            // STACK_TYPE_ALL keeps expireTime last, and mapCursorToListItem reads it only for that
            // type.
            if (sort_type == 2) {
                // 最大購入日: 最後のカラム
                mProjection[mProjection.length - 1] = "maxBBDate";
            } else {
                // 最小巻数: 最後のカラム
                mProjection[mProjection.length - 1] = "minVolumeIndex";
            }
        }
    } // setupQuery()

    /**
     * Cursor から ListItemBook にパースする
     */
    private ListItemBook mapCursorToListItem(Cursor cursor) {
        // Columns are looked up by name, so the cursor must carry every column read for the
        // current mStackType; setupQuery's projection supplies them. A new item is returned for
        // every row, never null.
        ListItemBook item = new ListItemBook();

        item.title = cursor.getString(cursor.getColumnIndex("bookName"));
        item.author = cursor.getString(cursor.getColumnIndex("writer"));
        
        // 背表紙の画像URL
        String thumb = cursor.getString(cursor.getColumnIndex("image"));
		String bg_url = cursor.getString(cursor.getColumnIndex("spineURL"));
		// The spine image falls back to the cover when spineURL is empty or the cover is not an
		// http URL: "cover.png" becomes "cover_s.png", and every ".png" in the string is replaced.
		// With a null or empty cover the spine takes that same value.
		if (bg_url == null || bg_url.length() == 0 || (thumb != null && !thumb.startsWith("http"))) {
			if (thumb != null && thumb.length() > 0) {
				bg_url = thumb.replace(".png", "_s.png");
			} else {
				bg_url = thumb;
			}
		}
        item.thumbnail = thumb;
        item.spineURL = bg_url;

        // しおり（bookMarkが - で始まらない場合はしおりあり）
        String bookmark = cursor.getString(cursor.getColumnIndex("bookMark"));

        // Bookmarked only when the column is non-null and does not start with "-".
        item.bookmark = false;
        if (bookmark != null) {
            if (!bookmark.startsWith("-")) {
                item.bookmark = true;
            }
        }

        //既読ステータス
        String readdate = cursor.getString(cursor.getColumnIndex("readDate"));

        // Read when readDate is non-null and neither "0" nor "false" in any letter case; any other
        // text counts as read.
        if (readdate != null
                && !"0".equals(readdate)
                && !"false".equalsIgnoreCase(readdate)) {
            item.readDone = true;
        }

        item.flags = cursor.getInt(cursor.getColumnIndex("flags"));
        item.bookID = cursor.getString(cursor.getColumnIndex("bookId"));

        item.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
        
        // ローカルにある書籍
        final int is_local = cursor.getInt(cursor.getColumnIndex("isLocal"));
        // Only isLocal values above 1 are checked further: isLocal then comes from whether the
        // file at fileURI has finished downloading, and a URI containing "preinstall" puts the
        // item in folder 3.
        if (is_local > 1) {
            // ダウンロード完了チェック
            final String uri = cursor.getString(cursor.getColumnIndex("fileURI"));
            
            item.isLocal = BookExtraDataManager.getInstance(getContext()).isDownloadCompleted(uri);
            if (uri != null && uri.contains("preinstall")) {
                item.folder = 3;
            }
        }
        
        // 配信の有無
        String str = cursor.getString(cursor.getColumnIndex("downloadable"));
        // "ng" in any letter case marks the book as not downloadable; null or other values leave
        // the flag untouched.
        if (str != null && str.equalsIgnoreCase("ng")) {
            item.noDownload = true;
        }

        // 有効期限
        if (mStackType == STACK_TYPE_ALL) {
            // expireTime is in the projection only for STACK_TYPE_ALL; in other types
            // getColumnIndex would return -1.
            item.expireTime = cursor.getString(cursor.getColumnIndex("expireTime"));
        }
        
        // デバッグ情報
        if (Build.DEBUG)
            Log.d(LOG_TAG, "book: " + item.title + " " + item.bookID + " " + item.flags);

        // 値をセット
        switch (mStackType) {
            // Each case reads only columns in the matching PROJECTION_* array; STACK_TYPE_AUTHOR,
            // for example, reads no volumeTitle or volumeCount.
            case STACK_TYPE_SERIES:
                // シリーズ
                item.volumeTitle = cursor.getString(cursor.getColumnIndex("volumeTitle"));
                item.titleId = cursor.getInt(cursor.getColumnIndex("titleID"));
                item.volumeCount = cursor.getInt(cursor.getColumnIndex("volumeCount"));
                item.seriesID = cursor.getString(cursor.getColumnIndex("seriesID"));
                item.localCount = cursor.getInt(cursor.getColumnIndex("localCount"));
                break;

            case STACK_TYPE_AUTHOR:
                // 作者
                item.titleId = cursor.getInt(cursor.getColumnIndex("titleID"));
                item.seriesID = cursor.getString(cursor.getColumnIndex("seriesID"));
                item.localCount = cursor.getInt(cursor.getColumnIndex("localCount"));
                // 作者情報
                item.authorTitle = cursor.getString(cursor.getColumnIndex("writer"));
                item.authorId = cursor.getInt(cursor.getColumnIndex("authorGroupID"));
                // An authorGroupID below 0 means the book belongs to no author group, so its
                // titleId is used as its authorId, making it a group of one.
                if(item.authorId < 0) {
                    // どれにも属さない巻の場合 = 作者1冊と見なす
                    item.authorId = item.titleId;
                }
                item.authorVolumeCount = cursor.getInt(cursor.getColumnIndex("authorVolumeCount"));
                if (Build.DEBUG)
                    Log.d(LOG_TAG, "item.authorId[" + item.authorId +"]");
                break;

            case STACK_TYPE_SERIES_AND_AUTHOR:
                // シリーズ
                item.volumeTitle = cursor.getString(cursor.getColumnIndex("volumeTitle"));
                item.titleId = cursor.getInt(cursor.getColumnIndex("titleID"));
                item.volumeCount = cursor.getInt(cursor.getColumnIndex("volumeCount"));
                item.seriesID = cursor.getString(cursor.getColumnIndex("seriesID"));
                item.localCount = cursor.getInt(cursor.getColumnIndex("localCount"));
                // 作者情報
                item.authorTitle = cursor.getString(cursor.getColumnIndex("writer"));
                item.authorId = cursor.getInt(cursor.getColumnIndex("authorGroupID"));
                if(item.authorId < 0) {
                    // どれにも属さない巻の場合 = 作者1冊と見なす
                    item.authorId = item.titleId;
                }
                // Only the combined series-and-author projection has authorSeriesCount.
                item.authorSeriesCount = cursor.getInt(cursor.getColumnIndex("authorSeriesCount"));
                item.authorVolumeCount = cursor.getInt(cursor.getColumnIndex("authorVolumeCount"));
                if (Build.DEBUG)
                    Log.d(LOG_TAG, "item.authorId[" + item.authorId +"]");
                break;

            // Used inside an author-series folder; authorTitle and authorVolumeCount are not read
            // in this case.
            case STACK_TYPE_SERIES_BY_AUTHOR:
                //　シリーズ
                item.volumeTitle = cursor.getString(cursor.getColumnIndex("volumeTitle"));
                item.titleId = cursor.getInt(cursor.getColumnIndex("titleID"));
                item.volumeCount = cursor.getInt(cursor.getColumnIndex("volumeCount"));
                item.seriesID = cursor.getString(cursor.getColumnIndex("seriesID"));
                item.localCount = cursor.getInt(cursor.getColumnIndex("localCount"));
                // 作者情報
                item.authorId = cursor.getInt(cursor.getColumnIndex("authorGroupID"));
                if(item.authorId < 0) {
                    // どれにも属さない巻の場合 = 作者1冊と見なす
                    item.authorId = item.titleId;
                }
                break;

            default:
                // None
                break;
        }

        return item;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (Build.VERBOSE) {
            Log.i(LOG_TAG, "onStartLoading: register BookObserver "+Thread.currentThread().getName());
        }

        // Registration here is paired with unregistration in onReset; a start after a stop
        // drops the earlier registration first.
        mObserver.unregister();
        mObserver.register();
    }

    @Override
    protected void onReset() {
        super.onReset();

        if (Build.VERBOSE) {
            Log.i(LOG_TAG, "onReset: unregister BookObserver");
        }

        // Removing the receiver here stops later broadcasts from calling onContentChanged on a
        // reset loader.
        mObserver.unregister();
    }

    /**
     * 書籍更新通知のレシーバ
     */
    private class BookObserver extends BroadcastReceiver {
        public void register() {
            // Matches intents whose action is "requery_book"; under IntentFilter rules an intent
            // with no categories also matches, and one with categories matches only if all of them
            // are in this filter.
            IntentFilter f = new IntentFilter("requery_book");
            f.addCategory("ebireader_bookshelf");
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(this, f);
        }

        public void unregister() {
            // LocalBroadcastManager ignores a receiver that is not registered, which lets
            // onStartLoading unregister before registering.
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "+++ BookObserver.onReceive  +++");
            }

            //
            // フォルダ編集中でなく、いま表示されてる時だけ onContentChanged() を呼ぶ
            //

            if (mActivity.mEditFolderList == null) {
                if (Build.VERBOSE) {
                    Log.v(LOG_TAG, "onContentChanged: isVisible = "+mBookList.mVisibleToUser);
                }
                // A broadcast received while folders are being edited or while the list is hidden
                // is dropped, not queued; onContentChanged reloads a started loader or marks a
                // stopped one as changed.
                if (mBookList.mVisibleToUser) {
                    onContentChanged();
                }
            }
            else {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "skip broadcast reload request");
                }
            }
        }
    }

    /**
     * フォルダロックを加味したクエリを作成する
     */
    private String makeBookFolderUnlockSelection(boolean isContainStatement) {
        // Queries folders with attrib = 0 and adds "folder_id <> id" for each one Bookshelf
        // reports as locked, joined by AND. With isContainStatement true and locked folders 4 and
        // 7 the result is " AND folder_id <> 4 AND folder_id <> 7"; with false it starts without "
        // AND ". No rows or no locked folders give an empty string.
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "makeBookFolderUnlockSelection(" + isContainStatement + ")");
        String selection = "";

        // フォルダ定義をクエリ
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(EBookFolder.CONTENT_URI,
                    new String[] { "_id" }, "attrib = 0",
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int folder_id =
                            cursor.getInt(cursor.getColumnIndex("_id"));

                    // ロックされているフォルダは除外する
                    boolean lock = Bookshelf.isFolderLockFlag(getContext(), folder_id);

                    if (lock) {
                        if (isContainStatement) {
                            selection += " AND ";
                        }

                        selection += "folder_id <> " + folder_id;
                        // After the first exclusion every later one needs a leading AND.
                        isContainStatement = true;
                    }
                } while (cursor.moveToNext());
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "selection[" + selection + "]");
                }
                return selection;
            }
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "selection[]");
            }

        } finally {
            Utils.close(cursor);
        }

        // Reached only when the folder query returned no cursor or no rows.
        return "";
    }
}
