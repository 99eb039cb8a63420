/*
 * Re-registers books whose database rows predate version 26. It first inserts into the index URI,
 * then selects rows with a non-empty fileURI, flags 0 and dbVer below 26. Each row is passed to
 * Utils.registerBook with its id, the environment id and, unless its URI mentions "preinstall",
 * the book directory. Runs synchronously on the caller's thread.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;

/**
 * 古いDBレコードを更新するためのクラス
 */
public class UpdateDBFunc {
    private static final String LOG_TAG = "UpdateDBFunc";
    /* 以下の項目のみ必要 */
    private static final String[] PROJECTION = { "_id",
            "bookName", "fileName", "fileURI" };

    /**
     * These indexes match the order of PROJECTION; changing one requires changing the other.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_NAME = 1;
    private static final int COLUMN_FILE_NAME = 2;
    private static final int COLUMN_FILE_URI = 3;

    /**
     * DBバージョン(26)よりも古いレコードを登録し直す
     *
     * @param activity Activity
     */
    public static void updateDB(Activity activity) {
        // This insert runs before the query, whether or not any rows match.
        activity.getContentResolver().insert(EBookBook.CONTENT_INDEX_URI, null);

        Cursor c = null;
        String servId = null;
        // The environment id is fetched once and shared by every row.
        servId = Utils.getEnvID(activity);
        try {
            String where = "LENGTH(IFNULL(fileURI, '')) > 0 AND flags =0 AND dbVer < 26";
            c = activity.getContentResolver().query(EBookBook.CONTENT_URI,
                    PROJECTION, where, null, null);
            if (c == null || c.getCount() == 0) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "UpdateDatabase: no book found");
                }
                return;
            }

            while (c.moveToNext()) {
                int id = c.getInt(COLUMN_ID);
                String bookName = c.getString(COLUMN_NAME);
                String bookFilePath = c.getString(COLUMN_FILE_NAME);
                String uri = c.getString(COLUMN_FILE_URI);
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, bookName + " " + uri);
                }
                // Rows lacking a file name or URI are skipped.
                if (bookFilePath == null || uri == null) {
                    continue;
                }
                String bookSubPath = null;
                // Preinstalled books get a null subpath; all others use Build.BOOK_DIR.
                if (!uri.contains("preinstall")) {
                    bookSubPath = Build.BOOK_DIR;
                }
                try {
                    Utils.registerBook(activity, id, bookSubPath, servId,
                            bookFilePath, 0, null, null, null, false, null,
                            null, 1);
                } catch (Exception e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            Utils.close(c);
        }
    }
}
