package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * dbtable
 */
public class EBookDownload implements BaseColumns {
    public static final String AUTHORITY = "jp.zensatec.ebireader";
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/downloads");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zensatec.download";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zensatec.download";

    /**
     * The table for downloads.
     */
    public static final String TABLE = "downloads";

    /**
     * Book title column name
     */
    public static final String TITLE = "title";
    /**
     * Book ID column name
     */
    public static final String BOOK_ID = "bookId";
    /**
     * Language ID column name
     */
    public static final String LANG_ID = "langId";
    /**
     * EBI file name column name
     */
    public static final String EBI_FILE = "ebiFilename";
    /**
     * URL column name
     */
    public static final String URL = "downloadURL";
    /**
     * Download status column name
     */
    public static final String STATUS = "status";
    
    /**
     * Download status type
     */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CANCELED = 3;
}
