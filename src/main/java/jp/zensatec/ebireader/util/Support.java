/*
 * Static helpers for reader startup and device checks. checkTestMode enables a test mode from
 * files under Build.TEST_BOOK_DIR. The version methods derive a release number and an affiliation
 * ID from the package versionName. getReaderIntent and isExistBook look up a book's provider row,
 * both falling back to the "current_book_id" preference when no ID is given. The remaining helpers
 * classify the screen and measure free storage. checkTestMode and getPackageVersion change shared
 * state: static fields of Build and the "affil_id" preference.
 */
package jp.zensatec.ebireader.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.telledex.androidlib.util.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

public class Support {
  /**
   * API levels compared with getAPIVersion(); isTablet uses 11 and 13 to bound the Honeycomb
   * range.
   */
  public static final int HONEYCOMB = 11;
  public static final int HONEYCOMB_MR2 = 13;
  public static final int KITKAT = 19;
  public static final int LOLLIPOP = 21;
  private static final String LOG_TAG = "Support";
  /**
   * Columns for getReaderIntent. Each is found with getColumnIndex by name, so their order does
   * not matter.
   */
  private static final String[] READER_PROJECTION = {
      "_id",
      "fileURI",
      "bodyFormat",
      "flags",
      "bookName"};
  /**
   * Matches the platform's screen-size value for XLARGE, compared after masking in
   * isScreenSizeXLarge.
   */
  private static final int SCREENLAYOUT_SIZE_XLARGE = 4;

  /**
   * envID.txtの内容を確認し、一致すればテストモードを有効にする
   *
   * @return TRUE: テストモードを有効化
   */
  public static boolean checkTestMode() {
    final File f = new File(Build.TEST_BOOK_DIR + File.separator + "envID.txt");
    if (Build.DEBUG) {
      Log.d(LOG_TAG, "checkTestMode: file=" + f.getPath());
    }
    FileReader r = null;
    try {
      if (f.exists()) {
        r = new FileReader(f);
        final char buf[] = new char[512];
        // This is a single read of at most 512 chars. An empty file returns -1, so the String
        // constructor below throws and the outer catch leads to returning false.
        final int len = r.read(buf);
        if (Build.DEBUG) {
          Log.d(LOG_TAG, "envID read=" + len);
        }
        r.close();
        r = null;

        // TEST_ENV_ID stays set only if the text matches the literal exactly. Every failing path,
        // including exceptions, falls through to the reset to null at the end.
        Build.TEST_ENV_ID = new String(buf, 0, len);
        if ("5f666f725f4d49445f323030395f4542490000486962691f696e74656c5f4d6f626c696e5f4c696e75785f44656d6f1f4c696e75782d65626930390000000000000000312e30301f6562692e7578426f6f6b52656164657200f0f0f0f0f0f01f".equals(
                Build.TEST_ENV_ID)) {
          if (Build.VERBOSE) {
            Log.d(LOG_TAG, "*** TEST MODE ACTIVATED ***");
          }
          Build.testProperties = new Properties();
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(Build.TEST_BOOK_DIR + File.separator + "test.properties");
            // A failure while loading test.properties does not undo test mode: the method still
            // returns true with whatever properties were read.
            Build.testProperties.load(fis);

            Log.d(LOG_TAG, "loaded test.properties: " + Build.testProperties.size());
            Build.testProperties.list(System.err);

            // Only the exact value "1" switches a flag on. The flags are only ever set to true
            // here, so "0" does not clear one that is already on.
            if ("1".equals(Build.testProperties.get("verbose.net"))) {
              Build.VERBOSE_NET = true;
            }
            if ("1".equals(Build.testProperties.get("verbose.reader"))) {
              Build.VERBOSE_READER = true;
            }
            if ("1".equals(Build.testProperties.get("verbose.jni"))) {
              Build.JNI_VERBOSE = true;
            }
            if ("1".equals(Build.testProperties.get("debug"))) {
              Log.e(LOG_TAG, "Set DEBUG mode");
              Build.DEBUG = true;
            }
          } catch (Exception e) {
            if (Build.VERBOSE) {
              e.printStackTrace();
            }
          } finally {
            Utils.close(fis);
          }
          return true;
        } else {
          if (Build.DEBUG) {
            Log.d(LOG_TAG, "*** TEST CEHCK FAILURE ***");
          }
        }
      } else {
        if (Build.DEBUG) {
          Log.d(LOG_TAG, "NO TEST FILE FOUND");
        }
      }
    } catch (Exception e) {
      if (Build.VERBOSE) {
        e.printStackTrace();
      }
    }
    Build.TEST_ENV_ID = null;
    return false;
  }

  /**
   * Takes the number after the last dot of versionName. If it is 0 and an affil_id is stored, that
   * part is replaced with the ID padded to two digits: "3.2.0" with affil_id 7 gives "3.2.07". A
   * value of 1 to 29 is stored instead: "3.2.5" saves 5 and returns "3.2.5". On an exception, such
   * as a non-numeric last part, the unchanged name (or null) is returned.
   */
  public static String getPackageVersion(final Context context) {
    String ret = null;
    try {
      PackageInfo packageInfo;
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      ret = packageInfo.versionName;
      final int n = Integer.parseInt(ret.substring(ret.lastIndexOf('.') + 1));
      if (n == 0) {
        final SharedPreferences prefs = SettingsMain.get(context);
        int affil = prefs.getInt("affil_id", 0);
        if (Build.VERBOSE) {
          Log.d(LOG_TAG, "stored affil=" + affil);
        }
        if (affil != 0) {
          ret = ret.substring(0, ret.lastIndexOf('.') + 1);
          ret += String.format("%02d", affil);
        }
      } else if (n > 0 && n < 30) {
        final SharedPreferences.Editor ed = SettingsMain.edit(context);
        ed.putInt("affil_id", n).apply();
      }
      if (Build.VERBOSE) {
        Log.d(LOG_TAG, "getPackageVersion: " + ret);
      }
    } catch (Exception e) {
      if (Build.VERBOSE) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Parses the number after the last dot, so "3.2.15" gives 15. Null, a name without a dot, or a
   * non-numeric part all give 0.
   */
  public static int getPackageRelease(final String versionName) {
    int ret = 0;
    if (versionName == null || !versionName.contains(".")) return 0;
    try {
      ret = Integer.parseInt(versionName.substring(versionName.lastIndexOf('.') + 1));
    } catch (Exception e) {
      if (Build.VERBOSE) {
        e.printStackTrace();
      }
    }
    return ret;
  }


  /**
   * 書籍IDを指定して閲覧Intentを取得する
   *
   * @param bookID
   *          null: currentBookID
   * @return null if 参照中ファイルが無い
   */
  public static Intent getReaderIntent(final Context context, String bookID) {
    // Returns null when there is no ID, no row, or a null fileURI. A "book" format yields a bare
    // Intent with only the title under intent.arg.WARN_FORMAT. The cursor is closed in finally,
    // but exceptions are not caught and reach the caller.
    if (Build.VERBOSE) {
      Log.d(LOG_TAG, "getReaderIntent: " + bookID);
    }
    final String[] projection = READER_PROJECTION;
    Intent ret = null;
    Cursor cursor = null;
    try {
      // An empty ID falls back to the preference just as null does. If the preference is unset
      // too, no query runs and cursor stays null.
      if (bookID == null || bookID.isEmpty()) {
        bookID = SettingsMain.get(context).getString("current_book_id", null);
      }
      if (bookID != null && !bookID.isEmpty()) {
        cursor = context.getContentResolver().query(EBookBook.CONTENT_URI,
            projection,
            "bookId =?",
            new String[]{bookID}, null);
      }
      if (Build.VERBOSE) {
        Log.v(LOG_TAG, "query: " + bookID);
      }
      if (cursor == null || cursor.getCount() < 1) { // no book
        if (Build.VERBOSE) {
          Log.d(LOG_TAG, "no book in db");
        }
      } else {
        cursor.moveToFirst();
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // The Intent data is the row's content URI built from _id (for example, _id 42 appends
        // "/42"); the file path is only checked for null.
        final Uri uri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, id);
        final String format = cursor.getString(cursor.getColumnIndex("bodyFormat"));
        final int flags = cursor.getInt(cursor.getColumnIndex("flags"));
        if (Build.VERBOSE) {
          Log.d(LOG_TAG, "format: " + format + " flags=" + flags);
        }
        final String path = cursor.getString(cursor.getColumnIndex("fileURI"));
        if (path == null) { // no local book
          if (Build.VERBOSE) {
            Log.d(LOG_TAG, "no local book");
          }
        } else {
          final String title = cursor.getString(cursor.getColumnIndex("bookName"));
          // Matching is by case-sensitive prefix. "zbf" and "lvf" go to XmdfViewerActivity, "book"
          // gets the warning Intent, and anything else, including a null format, goes to
          // BookViewActivity.
          if (format != null && (format.startsWith("zbf") || format.startsWith("lvf"))) {
            ret = new Intent(context, XmdfViewerActivity.class);
            if (!"original".equalsIgnoreCase("original")) {
              if (Build.VERBOSE) {
                Log.w(LOG_TAG, "WARN_FORMAT: XMDF not supported");
              }
              ret.putExtra("intent.arg.WARN_FORMAT", title);
            } else {
              // NEW_TASK lets a non-activity context start the viewer. CLEAR_TOP closes any
              // activities above an existing viewer instance.
              ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              ret.setData(uri);
              if (Build.VERBOSE) {
                Log.d(LOG_TAG, "launching XMDF: " + path + " " + uri);
              }
            }
          } else if (format != null && (format.startsWith("book"))) {
            if (Build.VERBOSE) {
              Log.w(LOG_TAG, "WARN_FORMAT: DOTBOOK not supported");
            }
            ret = new Intent();
            ret.putExtra("intent.arg.WARN_FORMAT", title);
          } else {
            ret = new Intent(context, BookViewActivity.class);
            ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ret.setData(uri);
            if (Build.VERBOSE) {
              Log.d(LOG_TAG, "launching EBI: " + path + " " + uri);
            }
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  /**
   * 書籍IDを指定してDBに本があるか、及び本自体が存在しているかを返す
   *
   * @param bookID
   *          null: currentBookID
   *
   * @return TRUE: book is exists.(in DB and File). FALSE: other.
   */
  public static boolean isExistBook(final Context context, String bookID) {
    // Uses the same lookup and fallback as getReaderIntent. It returns true for a null fileURI, a
    // path under /assets/preinstall/, or an existing regular file. No row, a missing file, a
    // directory, or any exception gives false.
    final String[] projection =
        {
            "fileURI"
        };
    Cursor cursor = null;
    boolean ret = false;
    try {
      if (bookID == null || bookID.length() < 1) {
        bookID = SettingsMain.get(context).getString("current_book_id", null);
      }
      if (bookID != null && bookID.length() > 0) {
        cursor = context.getContentResolver().query(EBookBook.CONTENT_URI,
            projection,
            "bookId =?",
            new String[]{bookID}, null);
      }
      if (Build.VERBOSE) {
        Log.v(LOG_TAG, "query: " + bookID);
      }
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();

        String path = null;
        path = cursor.getString(cursor.getColumnIndex("fileURI"));
        File f = null;
        if (path == null || path.contains("/assets/preinstall/")) { // プリインストール本はファイル確認しない
          ret = true;
        } else {
          f = new File(path);
          ret = (f.exists() && f.isFile());
        }
      }
    } catch (Exception e) {
      if (Build.VERBOSE) {
        e.printStackTrace();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  /**
   * タブレットかどうか判定する。<br>
   * (ディスプレイサイズがXLARGE、HONEYCOMB端末、または6.4インチ以上の場合にタブレットとみなす)
   */
  public static boolean isTablet(final Context context) {
    // Below API 11 it returns false. Otherwise any one of three tests suffices: an XLARGE layout,
    // API 11 to 13, or a diagonal of 6.4 inches or more. The non-short-circuit | evaluates all
    // three.
    if (getAPIVersion() < HONEYCOMB) {
      return false;
    }
    boolean ret;
    ret = isScreenSizeXLarge(context) // XLARGE
        | (getAPIVersion() >= HONEYCOMB && getAPIVersion() <= HONEYCOMB_MR2) // HONEYCOMB
        | (calcDisplayInch(context) >= 6.4); // 6.4インチ以上
    if (Build.DEBUG) {
      Log.d(LOG_TAG, "isTablet: " + ret);
    }
    return ret;
  }

  /**
   * 6.4インチ未満かつdpiが400以上の端末かどうか
   */
  public static boolean isOverFullHd(final Context context) {
    // Only the first element of the dpi array is compared; for example, 5.5 inches at 420 dpi
    // gives true.
    return (calcDisplayInch(context) < 6.4 &
        DeviceInfo.getDpi(context, Build.DEBUG)[0] >= 400);
  }

  /**
   * ディスプレイサイズがXLARGEかどうかを判定する
   */
  public static boolean isScreenSizeXLarge(final Context context) {
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        == SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * 画面サイズをインチで計算する
   */
  public static double calcDisplayInch(final Context context) {
    DisplayMetrics metrics = null;
    double x = 0.0d;
    double y = 0.0d;
    final Display display =
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Pixels divided by dpi give each side in inches. For example, 1080×1920 at 480 dpi gives 2.25
    // and 4.0, and sqrt(2.25² + 4²) ≈ 4.59.
    x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
    y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
    return Math.sqrt(x + y);
  }

  public static int getAPIVersion() {
    int ver;
    ver = android.os.Build.VERSION.SDK_INT;
    return ver;
  }

  /**
   * 指定パスの空き容量(byte)を取得する
   */
  public static long getStorageFree(String path) {
    // Free bytes equal block size times available blocks, both held as long so the product does
    // not overflow int. A failing StatFs leaves 0.
    long ret = 0;
    try {
      final StatFs stat_fs = new StatFs(path);
      final long block_size = stat_fs.getBlockSize();
      final long avail_block = stat_fs.getAvailableBlocks();
      ret = block_size * avail_block;
      if (Build.VERBOSE) {
        Log.d(LOG_TAG, "path=" + path + ",free space=" + ret / 1024 + "kb");
      }
    } catch (Exception e) {
      if (Build.VERBOSE) {
        e.printStackTrace();
      }
    }
    // TEST
    if (Build.getTestProperty("test.free_space") != null) {
      // A test.free_space property replaces the measured value. It is parsed outside the try, so a
      // non-numeric value throws to the caller.
      ret = Long.parseLong(Build.getTestProperty("test.free_space"));
      Log.d(LOG_TAG, "test to set free space=" + ret / 1024 + "kb");
    }
    return ret;
  }
}
