/*
 * Holds downloaded autograph images in a process-wide LruCache keyed by book id, each entry being
 * a 4-byte big-endian page index followed by the decoded image bytes. startDownload first asks
 * getAutographedStatus. A positive autographedStatus in the EBookBook row stops it, and a cached
 * entry makes it call the listener at once. Otherwise a background thread fetches the data through
 * EBITrunkClient, caches it and notifies the listener. The readers create the cache lazily, and
 * clearAutographed drops it so the next access starts empty. Server error code 1 marks the book's
 * row so that later calls no longer download it.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.telledex.androidlib.crypt.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;

public class EBIAutographed {
    private static final String LOG_TAG = "EBIAutographed";

    private static final String KEY_PAGE_INDEX = "pageIndex";

    /**
     * Shared static cache; null at start and after clearAutographed, and recreated on demand by
     * every accessor in this class except the download runnable.
     */
    private static LruCache<String, byte[]> autographedCache;
    /**
     * Budget of 6 MiB, counted in the units returned by sizeOf below.
     */
    private static final int CACHE_MEMORY_SIZE = 6 * 1024 * 1024;

    private static final String KEY_CONTENT_TYPE = "contentType";
    private static final String KEY_BASE_64_IMAGE = "base64Image";

    /**
     * Status codes returned by getAutographedStatus and switched on in startDownload.
     */
    public static final int AUTOGRAPHED_STATUS_NONE = 0;
    public static final int AUTOGRAPHED_STATUS_EXIST = 1;
    public static final int AUTOGRAPHED_STATUS_INCOMPATIBLE = 2;

    /**
     * Called on the download thread after a fetch, or on the caller's thread when the entry was
     * already cached.
     */
    public interface AutographedDownloadListener {
        void onFinished(String bookId);
    }

    /**
     * Fetches one book's autograph and stores it in the cache; a failure leaves the cache
     * unchanged and the listener uncalled.
     */
    private static class AutographedDownloadRunnable implements Runnable {
        private static final String LOG_TAG = "AutographedDownloadRun";

        private Context downloadContext;
        private String downloadBookId;
        private AutographedDownloadListener downloadListener;

        public AutographedDownloadRunnable(Context context, String bookId, AutographedDownloadListener listener) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "AutographedDownloadRunnable(" + context + ", " + bookId + ", " + listener + ")");

            this.downloadContext = null;
            this.downloadBookId = null;
            this.downloadListener = null;

            this.downloadContext = context;
            this.downloadBookId = bookId;
            this.downloadListener = listener;
        }

        public void run() {
            if (Build.VERBOSE) Log.d(LOG_TAG, "run()");

            try {
                EBITrunkClient apiClient = new EBITrunkClient(downloadContext);
                Map<String, String> resultMap = apiClient.getAutographed(downloadBookId);

                // A missing or non-numeric pageIndex throws NumberFormatException, caught by the
                // general handler below, so nothing is cached.
                int pageIndex = Integer.parseInt(resultMap.get(KEY_PAGE_INDEX));
                if (Build.VERBOSE) Log.d(LOG_TAG, "pageIndex[" + pageIndex + "]");

                String contentType = resultMap.get(KEY_CONTENT_TYPE);
                if (Build.VERBOSE) Log.d(LOG_TAG, "contentType[" + contentType + "]");

                String base64Image = resultMap.get(KEY_BASE_64_IMAGE);
                byte[] byteArray = Base64.decode(base64Image);
                if (Build.VERBOSE) Log.d(LOG_TAG, "base64Image size[" + base64Image.getBytes().length + "] -> decode size[" + byteArray.length + "]");

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Entry layout: Integer.SIZE / Byte.SIZE = 32 / 8 = 4 bytes of page index in
                // ByteBuffer's default big-endian order, then the image; page 5 begins 00 00 00
                // 05. The readers below depend on this offset.
                outputStream.write(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(pageIndex).array());
                outputStream.write(byteArray);

                autographedCache.put(downloadBookId, outputStream.toByteArray());
                if (Build.VERBOSE) Log.d(LOG_TAG, "byteArray size[" + outputStream.size() +"]");
                if (Build.VERBOSE) Log.d(LOG_TAG, "autographedCache size[" + autographedCache.size() + "]");

                // Reached only after the entry is cached, so the listener can read it right away.
                if (downloadListener != null) {
                    downloadListener.onFinished(downloadBookId);
                }
            } catch (EBITrunkException e) {
                if (Build.VERBOSE) e.printStackTrace();
                if (Build.VERBOSE) Log.d(LOG_TAG, "e.code[" + e.code + "]");
                // Code 1 sets the book's autographedStatus to 1, which getAutographedStatus then
                // reports as INCOMPATIBLE, so startDownload never retries it; any other code
                // leaves no mark and the next call downloads again.
                if (e.code == 1) {
                    ContentValues values = new ContentValues();
                    values.put("autographedStatus", Integer.valueOf(1));

                    downloadContext.getContentResolver().update(EBookBook.CONTENT_URI, values, "bookId =?", new String[]{downloadBookId});
                }
            } catch (Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }
    }

    private static void createAutographedCache() {
        autographedCache = new LruCache<String, byte[]>(CACHE_MEMORY_SIZE) {
            // Rounds length + 11 down to a multiple of 16 and adds 16; for example 1000 bytes
            // gives 1011 & ~15 = 1008, plus 16 = 1024.
            protected int sizeOf(String key, byte[] value) {
                return ((value.length + 12 - 1) & (~(16 - 1))) + 16;
            }
        };
    }

    /**
     * The next accessor creates a fresh, empty cache.
     */
    public static void clearAutographed() {
        autographedCache = null;
    }

    /**
     * The database is checked first, so a positive autographedStatus wins even if an image is
     * cached; no row or a status of 0 falls through to the cache check.
     */
    private static int getAutographedStatus(Context context, String bookId) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "getAutographedStatus(" + bookId + ")");

        Cursor cursor = null;
        try {
            // Check DB
            cursor = context.getContentResolver().query(EBookBook.CONTENT_URI, new String[]{"bookId", "autographedStatus"}, "bookId =?", new String[]{bookId}, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                int status = cursor.getInt(cursor.getColumnIndex("autographedStatus"));
                if (status > 0) {
                    return AUTOGRAPHED_STATUS_INCOMPATIBLE;
                }
            }

            // Check Memory
            if (autographedCache == null) {
                createAutographedCache();
            }

            byte[] byteArray = autographedCache.get(bookId);
            if (byteArray != null) {
                return AUTOGRAPHED_STATUS_EXIST;
            }
        } finally {
            Utils.close(cursor);
        }
        return AUTOGRAPHED_STATUS_NONE;
    }

    /**
     * Returns -1 when the book is not cached; otherwise the first 4 bytes of the entry, read
     * big-endian.
     */
    public static int getAutographedPage(String bookId) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "getAutographedPage(" + bookId + ")");

        int pageIndex = -1;

        if (autographedCache == null) {
            createAutographedCache();
        }

        byte[] byteArray = autographedCache.get(bookId);
        if (byteArray == null) {
            return pageIndex;
        }

        try {
            pageIndex = ByteBuffer.wrap(byteArray, 0, Integer.SIZE / Byte.SIZE).getInt();
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        }
        return pageIndex;
    }

    /**
     * Copies the entry without its 4-byte page-index prefix; null when the book is not cached.
     */
    private static byte[] getAutographedImageBuffer(String bookId) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "getAutographedImageBuffer(" + bookId + ")");

        byte[] returnValue = null;

        if (autographedCache == null) {
            createAutographedCache();
        }

        byte[] byteArray = autographedCache.get(bookId);
        if (byteArray == null) {
            return returnValue;
        }

        try {
            returnValue = Arrays.copyOfRange(byteArray, Integer.SIZE / Byte.SIZE, byteArray.length);
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Decodes the image starting after the 4-byte prefix; null when the book is not cached or the
     * bytes do not form a decodable image.
     */
    public static Bitmap getAutographedBitmap(String bookId) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "getAutographedBitmap(" + bookId + ")");

        if (autographedCache == null) {
            createAutographedCache();
        }

        byte[] byteArray = autographedCache.get(bookId);
        if (byteArray == null) {
            return null;
        }

        Bitmap returnValue = null;
        try {
            returnValue = BitmapFactory.decodeByteArray(byteArray, Integer.SIZE / Byte.SIZE, byteArray.length - (Integer.SIZE / Byte.SIZE));
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Each call that finds status NONE starts its own thread, even if an earlier download for the
     * same book has not finished.
     */
    public static void startDownload(Context context, String bookId, AutographedDownloadListener listener) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "startDownload(" + context + ", " + bookId + ", " + listener + ")");

        int autographedStatus = getAutographedStatus(context, bookId);
        switch (autographedStatus) {
        case AUTOGRAPHED_STATUS_NONE:
            if (Build.VERBOSE) Log.d(LOG_TAG, "status[AUTOGRAPHED_STATUS_NONE]");

            new Thread(new AutographedDownloadRunnable(context, bookId, listener)).start();
            break;
        case AUTOGRAPHED_STATUS_EXIST:
            if (Build.VERBOSE) Log.d(LOG_TAG, "status[AUTOGRAPHED_STATUS_EXIST]");

            if (listener != null) {
                // Notified synchronously on the caller's thread, since the data is already in
                // memory.
                listener.onFinished(bookId);
            }
            break;
        case AUTOGRAPHED_STATUS_INCOMPATIBLE:
            if (Build.VERBOSE) Log.d(LOG_TAG, "status[AUTOGRAPHED_STATUS_INCOMPATIBLE]");

            // A book marked incompatible never triggers the listener.
            break;
        default:
            if (Build.VERBOSE) Log.d(LOG_TAG, "unknown status[" + autographedStatus + "]");

            break;
        }
    }
}
