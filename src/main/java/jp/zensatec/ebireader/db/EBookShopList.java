/*
 * Defines the shoplist table that is reached through CONTENT_URI, and reads and refreshes the
 * shops stored in it. The static block builds both the CREATE TABLE statement and an identity
 * projection map from COLUMNS, so a column added there appears in both. getShopInfo queries the
 * rows in _ID order and may append entries from getDefaultShop, or a dealer "30301" entry,
 * depending on a stored passcode and BuildConfig.INAPP_WEB. isDefaultExists is built on that
 * result. updateShopInfo replaces the table contents with the list fetched by EBITrunkClient and
 * tags each refresh with one timestamp.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.prefs.SettingsShop;

public class EBookShopList implements BaseColumns {
    public static final String TABLE = "shoplist";
    public static final String CONTENT_PATH = TABLE;
    public static final Uri CONTENT_URI = Uri.parse("content://jp.zensatec.ebireader/" + CONTENT_PATH);

    public static final String SHOPS = "shops"; // shop name
    public static final String DEALERID = "dealerID";
    public static final String UPSERT = "upsert";

    public static class ShopInfo {
        public String shopName;
        public String dealerID;
    }

    /**
     * Each row is {column name, SQL type}. DEALERID is UNIQUE, so at most one row can hold a given
     * dealer ID. UPSERT holds the timestamp of the refresh that last wrote the row and defaults to
     * 0.
     */
    public static final String[][] COLUMNS = {
            {BaseColumns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {SHOPS, "TEXT"},
            {DEALERID, "TEXT UNIQUE"},
            {UPSERT, "INTEGER DEFAULT 0"},
    };

    /**
     * Maps each column name to itself, for example "shops" to "shops", so a projection can name
     * only these four columns.
     */
    static final HashMap<String, String> sProjectionMap;
    static final String CREATE_TABLE;
    static {
        sProjectionMap = new HashMap<String, String>();

        String[] columnDef = new String[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            sProjectionMap.put(COLUMNS[i][0], COLUMNS[i][0]);
            columnDef[i] = COLUMNS[i][0] + " " + COLUMNS[i][1];
        }
        // With the current COLUMNS this yields "CREATE TABLE IF NOT EXISTS shoplist (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT,shops TEXT,dealerID TEXT UNIQUE,upsert INTEGER DEFAULT 0)".
        CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + TextUtils.join(",", columnDef) + ")";
    }

    private static final String LOG_TAG = "EBookShopList";

    private static final String[] SHOP_PROJECTION = {SHOPS, DEALERID};

    /**
     * Returns null when the query gives no cursor or no rows, before the passcode and in-app steps
     * run. An empty table therefore yields null rather than the default shops.
     */
    public static ShopInfo[] getShopInfo(final Context context) {
        ArrayList<ShopInfo> l = new ArrayList<ShopInfo>();
        final ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        boolean existDefaultShop = false;
        try {
            c = cr.query(CONTENT_URI, SHOP_PROJECTION, null, null, _ID);
            if (c == null || c.getCount() == 0) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "query failed or no record");
                return null;
            }
            while (c.moveToNext()) {
                ShopInfo sh = new ShopInfo();
                sh.shopName = c.getString(c.getColumnIndexOrThrow(SHOPS));
                sh.dealerID = c.getString(c.getColumnIndexOrThrow(DEALERID));
                if (Build.VERBOSE) Log.d(LOG_TAG, "shopName=" + sh.shopName + " dealerID=" + sh.dealerID);
                // Records whether the table already holds dealer "1000", so that the passcode step
                // below does not add it a second time.
                if ("1000".equalsIgnoreCase(sh.dealerID)) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "Found default shop");
                    existDefaultShop = true;
                }
                l.add(sh);
            }
            //隠しコードが入力済みのとき標準ストア追加
            if (!existDefaultShop) {
                String shop_passcode = SettingsShop.get(context).getString("shop_passcode", null);
                // The getDefaultShop entries are added only when the stored shop_passcode equals
                // "1129", ignoring case. In an INAPP_WEB build that list also begins with a
                // "30301" entry.
                if ("1129".equalsIgnoreCase(shop_passcode)) {
                    l.addAll(getDefaultShop(context));
                }
            }

            if (BuildConfig.INAPP_WEB) {
                //DEFAULTストアが存在して且つアプリ内ストアが存在しない場合に追加
                existDefaultShop = false;
                boolean existInappShop = false;
                for (ShopInfo shop:l) {
                    if ("1000".equalsIgnoreCase(shop.dealerID)) {
                        existDefaultShop = true;
                        break;
                    }
                }
                if (existDefaultShop) {
                    for (ShopInfo shop:l) {
                        if ("30301".equalsIgnoreCase(shop.dealerID)) {
                            existInappShop = true;
                            break;
                        }
                    }
                    // For example, an INAPP_WEB build whose rows have dealer IDs 1000 and 500
                    // gains a third entry, 30301, named from R.string.company_inapp. Rows with 500
                    // alone gain nothing, because no 1000 is present.
                    if (!existInappShop) {
                        ShopInfo shop = new ShopInfo();
                        shop.shopName = context.getString(R.string.company_inapp);
                        shop.dealerID = "30301";
                        l.add(shop);
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including the early null return.
            if (c != null) c.close();
        }
        if (l.size() == 0) return null;
        return l.toArray(new ShopInfo[l.size()]);
    }

    //デフォルトストアの存在を検証
    public static boolean isDefaultExists(final Context context) {
        ShopInfo[] shops = getShopInfo(context);
        // An empty or failed shop list counts as the default being present, so the method returns
        // false only when shops exist and none of them has dealer ID "1000".
        if (shops == null || shops.length < 1) return true;
        for (ShopInfo s:shops) {
            if ("1000".equalsIgnoreCase(s.dealerID)) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "found default shop");
                return true;
            }
        }
        if (Build.VERBOSE) Log.d(LOG_TAG, "No default shop exists");
        return false;
    }

    //デフォルトストアの取得
    public static List<ShopInfo> getDefaultShop(Context context) {
        List<ShopInfo> l = new ArrayList<>();
        // Under INAPP_WEB the in-app entry comes first, so the result is [30301, 1000] in that
        // build and [1000] otherwise.
        if (BuildConfig.INAPP_WEB) {
            ShopInfo sh = new ShopInfo();
            sh.shopName = context.getString(R.string.company_inapp);
            sh.dealerID = "30301";
            l.add(sh);
        }

        ShopInfo sh = new ShopInfo();
        sh.shopName = context.getString(R.string.company_browser);
        sh.dealerID = "1000";
        l.add(sh);
        return l;
    }

    public static void updateShopInfo(Context context) {
        final EBITrunkClient ec = new EBITrunkClient(context);
        // Any exception from the fetch, the insert or the delete is caught and ignored, so callers
        // get no signal about whether the refresh happened.
        try {
            List<ContentValues> cv = ec.getShopList();
            // Returning early on a null or empty fetch keeps the delete below from clearing the
            // table.
            if (cv == null || cv.size() < 1) return;
            // Every row from this fetch gets the same millisecond timestamp, so rows written by
            // earlier refreshes are exactly those whose UPSERT differs from it.
            long upsert = new Date().getTime();
            for (ContentValues c:cv) {
                c.put(UPSERT, upsert);
            }

            context.getContentResolver().bulkInsert(CONTENT_URI, cv.toArray(new ContentValues[cv.size()]));
            // delete old ones
            int deleted = context.getContentResolver().delete( CONTENT_URI, UPSERT + " != " + upsert, null);
            if (Build.VERBOSE) Log.d(LOG_TAG, "updateShopInfo: deleted="+deleted);
        } catch (Exception e) {
        }
    }
}
