/*
 * Builds the bookshelf's virtual filter rows (recent buys, downloads, read or unread books and so
 * on) as an in-memory cursor instead of reading stored folder rows. queryFilters and
 * querySpecialFolder each pick an id list, and createCursor walks it in order. For each id,
 * createCursor asks getQueryString for a WHERE clause on the books table and asks createMap for
 * the row's fixed values. It then fills the caller's projection column by column with those
 * values, book counts, the clause text or a trunk count read from the folders table. Every row is
 * rebuilt on each call, so counts and time cutoffs reflect the moment of the query.
 */
package jp.zensatec.ebireader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;

public class EBookFilter {
    private static final String LOG_TAG = "EBookFilter"; //$NON-NLS-1$
    /**
     * Filter ids are both the switch keys of getQueryString and createMap and the _ID value that
     * createMap puts into each row.
     */
    public static final int FILTER_OFFLINE = -1000;
    public static final int FILTER_RECENT_DOWNLOAD = -1001;
    public static final int FILTER_RECENT_READ = -1002;
    public static final int FILTER_UNREAD = -1003;
    public static final int FILTER_READ = -1004;
    public static final int FILTER_SAMPLE = -1005;
    public static final int FILTER_DOWNLOAD = -1006;
    public static final int FILTER_RECENT_BUY = -1007;
    public static final int FILTER_HONTSUKU = -1008;
    public static final int FILTER_ALL = 1;
    public static final int FILTER_FREEBOOK = -100;
    public static final int FILTER_PREINSTALL = -101;
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, so the recent-read and recent-download filters
     * compare millisecond timestamps against now minus 30 days.
     */
    private static final long RECENT_DAYS = 2592000000L; // 30 days
    /**
     * The order of this array is the row order of the cursor from queryFilters. Each id listed
     * here must have a case in getQueryString, or its clause comes back null.
     */
    private static final int[] FILTER_ORDER = {
        FILTER_RECENT_BUY,
        FILTER_DOWNLOAD,
        FILTER_RECENT_DOWNLOAD,
        FILTER_RECENT_READ,
        FILTER_OFFLINE,
        FILTER_UNREAD,
        FILTER_READ,
        FILTER_SAMPLE,
    };
    private static final int[] FILTER_ORDER_BUNDLE = {
        FILTER_RECENT_BUY,
        FILTER_DOWNLOAD,
        FILTER_RECENT_DOWNLOAD,
        FILTER_RECENT_READ,
        FILTER_OFFLINE,
        FILTER_UNREAD,
        FILTER_READ,
        FILTER_SAMPLE,
    };
    /**
     * The single entry here yields one "all books" row from querySpecialFolder.
     */
    private static final int[] SPECIAL_FOLDER = {
        FILTER_ALL,
    };
    private static final int[] SPECIAL_FOLDER_BUNDLE = {
        FILTER_ALL,
    };
    /**
     * Compared against books.folder_id; the folder number comes from EBookFolder.
     */
    private static final String WHERE_NO_PREINSTALL = "folder_id <> " + EBookFolder.FOLDER_PREINSTALL; //$NON-NLS-1$
    /**
     * In non-FREEBOOK builds, this drops only books whose fileURI contains "preinstall" and whose
     * download is 1, and keeps the rest of the preinstall folder. IFNULL lets a NULL fileURI fail
     * the LIKE instead of making the whole test NULL.
     */
    private static final String WHERE_NO_DELETED_PREINSTALL =
        "(NOT ( IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1))"; //$NON-NLS-1$
    private static final String WHERE_NO_TRASH = "folder_id <> " + EBookFolder.FOLDER_TRASH; //$NON-NLS-1$
    private static final String WHERE_NO_HONTSUKU = "folder_id <> " + EBookFolder.FOLDER_HONTSUKU; //$NON-NLS-1$
    /**
     * Matches books with a non-empty file path; IFNULL makes a NULL path count as length 0.
     */
    private static final String WHERE_LOCAL_ONLY = "LENGTH( IFNULL(fileURI, '')) > 0"; //$NON-NLS-1$
    /**
     * Picks the special-folder list for the build flavour and delegates to createCursor with the
     * caller's arguments unchanged.
     */
    public static Cursor querySpecialFolder(Context context, SQLiteDatabase database,
            String[] projection, String selection, String[] selectionArgs) {
        return createCursor(context, database, projection, selection, selectionArgs, BuildConfig.FREEBOOK ? SPECIAL_FOLDER : SPECIAL_FOLDER_BUNDLE);
    }
    /**
     * Same as querySpecialFolder, but with the filter list, so one cursor row comes back per
     * filter id in FILTER_ORDER or FILTER_ORDER_BUNDLE.
     */
    public static Cursor queryFilters(Context context, SQLiteDatabase database,
            String[] projection, String selection, String[] selectionArgs) {
        return createCursor(context, database, projection, selection, selectionArgs, BuildConfig.FREEBOOK ? FILTER_ORDER : FILTER_ORDER_BUNDLE);
    }
    /**
     * projection decides both the cursor's columns and what each cell holds. selection, if given,
     * is ANDed onto every filter clause. selectionArgs are bound only in the count queries, so the
     * clause text is applied to every row with the same arguments.
     */
    private static Cursor createCursor(Context context, SQLiteDatabase database,
            String[] projection, String selection, String[] selectionArgs, int[] order) {
        final MatrixCursor matrixCursor = new MatrixCursor(projection);
        for (int filterId : order) {
            final String filterSql = EBookFilter.getQueryString(filterId);
            // concatenateWhere wraps both parts in parentheses, so an OR in the caller's selection
            // cannot escape the filter's conditions.
            String where = selection == null ? filterSql : DatabaseUtils.concatenateWhere(filterSql, selection);
            // This is built before the recent-buy date clause is added to where. For
            // FILTER_RECENT_BUY the same date clause is added to it below, so both counts
            // share the date limit.
            String whereLocal = DatabaseUtils.concatenateWhere(where, EBookFilter.WHERE_LOCAL_ONLY);
            // For FILTER_HONTSUKU this branch only logs, so that id never gets a cursor row.
            if (filterId == FILTER_HONTSUKU) {
                final String tag = "original"; //$NON-NLS-1$
                if (tag.equalsIgnoreCase("original")) { //$NON-NLS-1$
                    final long count = 0;
                    if (Build.VERBOSE) {
                        Log.v(LOG_TAG, "FILTER_HONTSUKU count=" + count); //$NON-NLS-1$
                    }
                }
            } else {
                if (filterId == FILTER_RECENT_BUY) {
                    // Condition recent buy
                    final String conf = SettingsBookshelf.get(context).getString("bookshelf_recent_buy_days", "7"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "recent_days[" + conf + "]"); //$NON-NLS-1$//$NON-NLS-2$
                    }
                    // Example: "7" gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The long
                    // literals keep the product in 64-bit arithmetic.
                    final long recentDuration = Long.parseLong(conf) * 24L * 60L * 60L * 1000L;
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "recent_time[" + recentDuration + "]"); //$NON-NLS-1$//$NON-NLS-2$
                    }

                    final Date recentDate = new Date(System.currentTimeMillis() - recentDuration);
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "recent_date[" + recentDate + "]"); //$NON-NLS-1$//$NON-NLS-2$
                    }
                    // Only the date is taken and the time is fixed at 00:00:00, so the cutoff
                    // falls to the start of that day. Locale.US keeps the digits ASCII whatever
                    // the device locale is.
                    final String recentDateTime = new SimpleDateFormat("yyyy'/'MM'/'dd' 00:00:00'", Locale.US).format(recentDate); //$NON-NLS-1$
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "recent_date_time[" + recentDateTime + "]"); //$NON-NLS-1$//$NON-NLS-2$
                    }
                    // bbDate is compared with a quoted string, so the test orders correctly only
                    // against values stored in the same zero-padded "yyyy/MM/dd HH:mm:ss" text
                    // layout.
                    final String schedule = "bbDate >= '" + recentDateTime + "'"; //$NON-NLS-1$//$NON-NLS-2$
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "additional[" + schedule + "]"); //$NON-NLS-1$//$NON-NLS-2$
                    }
                    // Update
                    where = DatabaseUtils.concatenateWhere(where, schedule);
                    // The local-only count gets the same date limit, so the offline count stays a
                    // subset of the book count for this row.
                    whereLocal = DatabaseUtils.concatenateWhere(whereLocal, schedule);
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "where[" + where + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                // Each filter adds exactly one row, and its cells are added in projection order.
                final MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                final Map<String, Object> mapValue = EBookFilter.createMap(context, filterId);
                for (String column : projection) {
                    // Column names are matched case-insensitively. Each count column runs its own
                    // COUNT query on books, so a row can cost up to two queries.
                    if (EBookFolder.BOOK_COUNT.equalsIgnoreCase(column)) {
                        rowBuilder.add(Long.valueOf(DatabaseUtils.queryNumEntries(database,
                                "books", where, selectionArgs))); //$NON-NLS-1$
                    } else if (EBookFolder.OFFLINE_COUNT.equalsIgnoreCase(column)) {
                        rowBuilder.add(Long.valueOf(DatabaseUtils.queryNumEntries(database,
                                "books", whereLocal, selectionArgs))); //$NON-NLS-1$
                    } else if (EBookFolder.SQL_WHERE.equalsIgnoreCase(column)) {
                        // The clause text is returned as built, with any '?' placeholders from
                        // selection still unbound.
                        rowBuilder.add(where);
                    } else if (EBookFolder.ATTRIB.equalsIgnoreCase(column)) {
                        // Every filter row is marked with the system attribute.
                        rowBuilder.add(Integer.valueOf(EBookFolder.FOLDER_SYSTEM));
                    } else if (EBookFolder.TRUNK_COUNT.equalsIgnoreCase(column)) {
                        // Read trunk count
                        if (mapValue.containsKey(EBookFolder.TRUNK_ID)) {
                            Cursor c = null;
                            int count = 0;
                            try {
                                // Only FILTER_ALL (-1) and FILTER_RECENT_BUY (-2) carry a
                                // TRUNK_ID, so only their rows look up a stored trunkCount in the
                                // folders table.
                                final int id = ((Integer) mapValue.get(EBookFolder.TRUNK_ID)).intValue();
                                c = database.rawQuery("select " + EBookFolder.TRUNK_COUNT //$NON-NLS-1$
                                    + " from " + EBookFolder.TABLE //$NON-NLS-1$
                                    + " where " + EBookFolder.TRUNK_ID + "=" + id, //$NON-NLS-1$ //$NON-NLS-2$
                                    null);
                                // If no folder row has that trunkID, or the query throws, the
                                // count stays 0.
                                if (c != null && c.moveToFirst()) {
                                    count = c.getInt(0);
                                }
                                if (Build.VERBOSE) {
                                    Log.v(LOG_TAG, "TRUNK_COUNT=" + count + " id=" + id);  //$NON-NLS-1$//$NON-NLS-2$
                                }
                            } catch (Exception e) {
                                // ignore
                            } finally {
                                Utils.close(c);
                            }
                            // Added as text, unlike the Long book counts.
                            rowBuilder.add(String.valueOf(count));

                        } else {
                            // Filters without a TRUNK_ID report null rather than 0.
                            rowBuilder.add(null);
                        }
                    } else if (mapValue.containsKey(column)) {
                        // Covers the fixed values from createMap, such as _ID, folderName, visible
                        // and analytics.
                        final Object o = mapValue.get(column);
                        rowBuilder.add(o);
                    } else {
                        // Any other requested column is null, so an unknown projection name never
                        // fails.
                        rowBuilder.add(null);
                    }
                }
            }
        }
        return matrixCursor;
    }

    /**
     * Builds each filter's condition by chaining AND terms, and almost every case excludes trash
     * and hontsuku books. Unknown ids leave the buffer empty and produce null.
     */
    private static final String getQueryString(int filterId) {
        final StringBuffer sb = new StringBuffer();
        // Each call takes its own "now", so the 30-day windows move with every query.
        final long now = new Date().getTime();
        final long recentTime = now - RECENT_DAYS;
        switch (filterId) {
            case FILTER_ALL:
                // In FREEBOOK builds, all books excludes the whole preinstall folder; in other
                // builds, it excludes only deleted preinstall files.
                sb.append(WHERE_NO_TRASH);
                if (BuildConfig.FREEBOOK) {
                    sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                } else {
                    sb.append(" AND " + WHERE_NO_DELETED_PREINSTALL); //$NON-NLS-1$
                }
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_SAMPLE:
                // Sample books are recognised only by "-9-" appearing inside bookId.
                sb.append("bookId LIKE '%-9-%'");  //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_HONTSUKU:
                sb.append("folder_id = " + EBookFolder.FOLDER_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_RECENT_BUY:
                // Holds only the exclusions; createCursor adds the purchase-date limit from the
                // preference.
                sb.append(WHERE_NO_TRASH);
                sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_READ:
                // A book counts as read if readDate is the text 'True' or any value longer than 6
                // characters.
                sb.append("(readDate = 'True' OR LENGTH( IFNULL(readDate, '')) > 6)"); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                if (BuildConfig.FREEBOOK) {
                    sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                } else {
                    sb.append(" AND " + WHERE_NO_DELETED_PREINSTALL); //$NON-NLS-1$
                }
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_UNREAD:
                // Only readDate equal to 0 or 'False' counts as unread, so a NULL readDate matches
                // neither read nor unread.
                sb.append("(readDate = 0 OR readDate = 'False')"); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_RECENT_READ:
                // touchDate must be within the last 30 days in milliseconds, and the book must
                // also have a local file.
                sb.append("touchDate >= " + recentTime); //$NON-NLS-1$
                sb.append(" AND " + EBookFilter.WHERE_LOCAL_ONLY); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                if (BuildConfig.FREEBOOK) {
                    sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                } else {
                    sb.append(" AND " + WHERE_NO_DELETED_PREINSTALL); //$NON-NLS-1$
                }
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_OFFLINE:
                // A book counts as offline if it has a file path or any bit set in flags.
                sb.append("(LENGTH( IFNULL(fileURI, '')) > 0 OR flags <> 0)");   //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_DOWNLOAD:
                // Tests only the lowest bit of flags.
                sb.append("((flags & 1) = 1)");   //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            case FILTER_RECENT_DOWNLOAD:
                // downloadDate is compared with the same 30-day millisecond cutoff as touchDate.
                sb.append("downloadDate >= " + recentTime); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_TRASH); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_PREINSTALL); //$NON-NLS-1$
                sb.append(" AND " + WHERE_NO_HONTSUKU); //$NON-NLS-1$
                break;
            default:
        }
        // An empty buffer means no case matched, and null tells the caller that the id has no
        // condition.
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }


    /**
     * Returns the fixed per-filter values keyed by column name: a localized name, a visibility
     * preference key, an analytics label and, for two filters, a trunk id.
     */
    private static Map<String, Object> createMap(Context context, int filterId) {
        final Map<String, Object> vals = new HashMap<String, Object>();
        // Every map gets _ID, even for ids with no case, so a row always carries its filter id.
        vals.put(EBookFolder._ID, Integer.valueOf(filterId));
        switch (filterId) {
            case FILTER_ALL:
                // The "all books" row has no visibility preference key, so its visible column
                // comes out null.
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.all_books));
                vals.put(EBookFolder.ANALYTICS, "filter_all"); //$NON-NLS-1$
                // -1 is the trunkID that createCursor looks up in the folders table for this row's
                // trunkCount.
                vals.put(EBookFolder.TRUNK_ID, Integer.valueOf(-1));
                break;
            case FILTER_RECENT_BUY:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.recent_buy));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_recent_buy"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_recent_buy"); //$NON-NLS-1$
                // -2 plays the same role as the -1 above, for the recent-buy row.
                vals.put(EBookFolder.TRUNK_ID, Integer.valueOf(-2));
                break;
            case FILTER_HONTSUKU:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.hontsuku));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_hontsuku"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_hontsuku"); //$NON-NLS-1$
                vals.put(EBookFolder.TRUNK_ID, Integer.valueOf(-3));
                break;
            case FILTER_RECENT_DOWNLOAD:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.new_download));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_recent_download"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_new_DL"); //$NON-NLS-1$
                break;
            case FILTER_RECENT_READ:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.recent_read));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_recent_read"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_recent_read"); //$NON-NLS-1$
                break;
            case FILTER_READ:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.read_book));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_read"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_read_book"); //$NON-NLS-1$
                break;
            case FILTER_UNREAD:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.unread_book));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_unread"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_unread_book"); //$NON-NLS-1$
                break;
            case FILTER_OFFLINE:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.downloaded_books));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_offline"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_downloaded_books"); //$NON-NLS-1$
                break;
            case FILTER_SAMPLE:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.sample_book));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_sample"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_sample_book"); //$NON-NLS-1$
                break;
            case FILTER_DOWNLOAD:
                vals.put(EBookFolder.FOLDER_NAME, context.getString(R.string.download_ready));
                vals.put(EBookFolder.VISIBLE_PREF, "bookshelf_filter_download"); //$NON-NLS-1$
                vals.put(EBookFolder.ANALYTICS, "filter_download_ready"); //$NON-NLS-1$
                break;
            default:
                break;
        }
        return vals;
    }
}
