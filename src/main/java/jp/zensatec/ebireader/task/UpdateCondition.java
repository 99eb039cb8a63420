/*
 * Background task that sends one book's reading state to the server, given its book id as the only
 * parameter. It reads the book's row from the EBookBook provider and uses BookCondition to encode
 * up to five kinds of state, each with a type code: 1 reading position, 2 bookmark, 3 markers, 4
 * text markers, 5 read-end. The codes and payloads go into two parallel tab-separated lists, which
 * EBITrunkClient.updateCondition sends with a timestamp. If the reply holds moddate, that time is
 * stored as the row's touchDate. The task returns without sending when the id is empty, there is
 * no network, the row is missing, the book has a zero downloadDate, or nothing could be encoded.
 */
package jp.zensatec.ebireader.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.BookCondition;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkClient;

/**
 * 状態をサーバに送るタスクを提供する
 */
public class UpdateCondition extends AsyncTask<String, Void, Void> {
    // ログ用
    private static final String LOG_TAG = "UploadCondition";
    /**
     * Columns are looked up by name with getColumnIndex, so their order here does not matter.
     */
    private static final String[] PROJECTION = { "_id",
            "fileName", "bookId",
            "currentPage", "readDate",
            "bookMark", "fontSize",
            "currentP2B", "bmP2B",
            "downloadDate", "markers",
            "textMarkers" };
    /**
     * Used for the network check, the content resolver and the trunk client.
     */
    private Context context = null;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public UpdateCondition(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "doInBackground start");
        }
        long start = SystemClock.elapsedRealtime();
        // params is passed whole as selection arguments for the single "bookId =?" placeholder, so
        // it is expected to hold just the book id.
        if (params == null || params.length < 1 || params[0].length() < 1) {
            return null;
        }
        if (!EBIHttpClient.isConnected(context)) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "no network connection!");
            }
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EBookBook.CONTENT_URI,
                    PROJECTION, "bookId =?", params, null);
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToNext()) {
                long dlTime = cursor.getLong(cursor.getColumnIndex("downloadDate"));
                // Rows with a zero downloadDate are treated as not obtained from the trunk server,
                // so their state is not synchronised.
                if (dlTime == 0L) {
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "book is not downloaded from trunk");
                    }
                    return null;
                }
                // サーバに送信するデータ項目を準備する
                StringBuffer types = new StringBuffer();
                StringBuffer infos = new StringBuffer();
                String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                // 読書位置情報
                String page = cursor.getString(cursor.getColumnIndex("currentPage"));
                String pageByte = cursor.getString(cursor.getColumnIndex("currentP2B"));
                String fontSize = cursor.getString(cursor.getColumnIndex("fontSize"));
                // The check is a substring match on the file name; any name without ".ebipre"
                // sends only the page for position 1.
                if (!fileName.contains(".ebipre")) {
                    // .ebipre 以外では位置バイトとフォントサイズを送らない
                    pageByte = null;
                    fontSize = null;
                }
                // A null from BookCondition leaves that type out entirely; types and infos always
                // grow together so the Nth code matches the Nth payload.
                String str = BookCondition.createReadInfo(page, pageByte, fontSize);
                if (str != null) {
                    types.append("1");
                    infos.append(str);
                }
                page = cursor.getString(cursor.getColumnIndex("bookMark"));
                pageByte = cursor.getString(cursor.getColumnIndex("bmP2B"));
                if (!fileName.contains(".ebipre")) {
                    // .ebipre 以外では位置バイトを送らない
                    pageByte = null;
                }
                str = BookCondition.createBookmark(page, pageByte);
                if (str != null) {
                    // A tab goes in front of an item only when something precedes it. For example,
                    // position, markers and read-end give types "1\t3\t5" and three tab-joined
                    // payloads in the same order.
                    if (types.length() > 0) {
                        types.append("\t");
                    }
                    if (types.length() > 0) {
                        infos.append("\t");
                    }
                    types.append("2");
                    infos.append(str);
                }
                str = BookCondition.createMarker(cursor.getString(cursor.getColumnIndex("markers")));
                if (str != null) {
                    if (types.length() > 0) {
                        types.append("\t");
                    }
                    if (types.length() > 0) {
                        infos.append("\t");
                    }
                    types.append("3");
                    infos.append(str);
                }
                str = BookCondition.createTextMarker(cursor.getString(cursor.getColumnIndex("textMarkers")));
                if (str != null) {
                    if (types.length() > 0) {
                        types.append("\t");
                    }
                    if (types.length() > 0) {
                        infos.append("\t");
                    }
                    types.append("4");
                    infos.append(str);
                }
                // 既読
                page = cursor.getString(cursor.getColumnIndex("readDate"));
                // readDate counts as unread when it is null, "0", "false" in any case, or at most
                // five characters; any longer value is sent as the read date.
                if (page == null || "0".equals(page) || "false".equalsIgnoreCase(page) || page.length() <= 5) {
                    str = BookCondition.createReadEnd("false", null);
                } else {
                    // 既読日時
                    str = BookCondition.createReadEnd("true", page);
                }
                if (str != null) {
                    if (types.length() > 0) {
                        types.append("\t");
                    }
                    if (types.length() > 0) {
                        infos.append("\t");
                    }
                    types.append("5");
                    infos.append(str);
                }
                BookCondition.createLastAccess();
                // With nothing encoded, no request is made.
                if (types.length() == 0 || infos.length() == 0){
                    // 読書情報エラー
                    return null;
                }
                // サーバに状態を送る
                String bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                // 送信日時
                String date =null;
                // 日時フォーマットを作成
                SimpleDateFormat trunkFormat = new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss",
                        Locale.US);
                if (!"original".equalsIgnoreCase("original")) {
                    trunkFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // The timestamp uses the pattern "yyyy/MM/dd HH:mm:ss" in Locale.US; the same
                // formatter later parses moddate, so sent and received times use the same pattern
                // and zone.
                date = trunkFormat.format(new Date().getTime());

                EBITrunkClient trunk = new EBITrunkClient(context);
                Map<String, String> result = trunk.updateCondition(
                        bookId, null, types.toString(), infos.toString(),
                        date);
                if (result.containsKey("moddate")) {
                    // ローカルの最終アクセス日を更新
                    String serverDate = result.get("moddate");
                    try {
                        // A moddate that does not match the pattern only prints the stack trace;
                        // other failures in the update reach the outer catch.
                        Date d = trunkFormat.parse(serverDate);
                        ContentValues values = new ContentValues();
                        values.put("touchDate", d.getTime());
                        // The same params array selects the row again, so only rows with this book
                        // id get the new touchDate.
                        context.getContentResolver().update(EBookBook.CONTENT_URI,
                                values, "bookId =?", params);
                    } catch (ParseException e) {
                        if (Build.VERBOSE) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "no book in database!");
                }
            }
        } catch (Exception e) {
            if (Build.VERBOSE) {
                e.printStackTrace();
            }
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            Utils.close(cursor);
        }
        if (Build.VERBOSE) {
            Log.d(LOG_TAG,
                    "doInBackground end in " + (SystemClock.elapsedRealtime() - start) + "ms");
        }
        return null;
    }
}
