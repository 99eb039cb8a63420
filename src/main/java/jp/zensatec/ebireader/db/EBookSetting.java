/*
 * Moves account details from the old settings table into the app's preferences. convertAccInfo
 * reads the first row through the content resolver and hands it to SettingsMain. Only then does it
 * delete the table's rows, so a row that fails to convert stays in place.
 */
package jp.zensatec.ebireader.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.prefs.SettingsMain;

public class EBookSetting implements BaseColumns {
    private static final String LOG_TAG = "EBookSetting"; //$NON-NLS-1$
    public static final String TABLE = "settings"; //$NON-NLS-1$
    public static final String ACCOUNT = "account"; //$NON-NLS-1$
    public static final String SECRET = "secret"; //$NON-NLS-1$
    public static final String NICK_NAME = "nick_name"; //$NON-NLS-1$
    public static final String SECRET_LEN = "secret_len"; //$NON-NLS-1$
    public static final Uri CONTENT_URI = Uri.parse("content://" //$NON-NLS-1$
            + "jp.zensatec.ebireader" + "/" + TABLE); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * These four columns are read by name from the first cursor row.
     */
    private static final String[] ACCOUNT_PROJECTION =
    { ACCOUNT, SECRET, SECRET_LEN, NICK_NAME };
    /**
     * 旧テーブルのアカウント情報を読み出して設定に移行する
     *
     * @param context
     */
    public static void convertAccInfo(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CONTENT_URI, ACCOUNT_PROJECTION, null, null,
                    null);
            // Only the first row is read; with no row, only a verbose log is written.
            if (c != null && c.moveToFirst()) {
                final String account = c.getString(c.getColumnIndex(ACCOUNT));
                final String secret = c.getString(c.getColumnIndex(SECRET));
                final int secretLength = c.getInt(c.getColumnIndex(SECRET_LEN));
                final String nickname = c.getString(c.getColumnIndex(NICK_NAME));
                // Missing or empty account or secret values end the method early, which skips the
                // copy and leaves the old row in place.
                if (account == null || account.length() == 0 || secret == null
                        || secret.length() == 0) {
                    return;
                }
                // The copy comes before the delete, so if updateAccountInfo throws, the catch
                // skips the delete and the old data remains for a later attempt.
                SettingsMain.updateAccountInfo(context, account, secret, secretLength, nickname);
                //レコードを削除
                context.getContentResolver().delete(CONTENT_URI, null, null);
            } else {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "No old account record"); //$NON-NLS-1$
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Runs on every path, including the early return and swallowed exceptions, so the
            // cursor is always released.
            Utils.close(c);
        }
    }
}
