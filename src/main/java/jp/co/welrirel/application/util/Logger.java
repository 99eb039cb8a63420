package jp.co.welrirel.application.util;

import android.util.Log;

/**
 * Loggerを制御します。
 */
public class Logger {

    /**
     * CONSTANT: ログ出力用タグ.
     */
    public static final String TAG = "XmdfFixedLib";

    /** ログ出力可否. */
    private static final boolean OUTPUT_LOG = false;

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void e(String tag, String msg) {
        // Error logs are always written; OUTPUT_LOG does not gate this method or its overload.
        Log.e(tag, msg);
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    /**
     * デバッグモードかをチェックする。
     * @return デバッグログを表示する場合はtrue
     */
    public static boolean getLogMode() {
        // OUTPUT_LOG is a compile-time constant false, so this returns false and every d, w and i
        // call below writes nothing.
        return OUTPUT_LOG;
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void d(String tag, String msg) {
        // Only error output bypasses this flag. Turning OUTPUT_LOG on enables debug, warning and
        // info output in every method at once.
        if (OUTPUT_LOG) {
            Log.d(tag, msg);
        }
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void d(String tag, String msg, Throwable throwable) {
        if (OUTPUT_LOG) {
            Log.d(tag, msg, throwable);
        }
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void w(String tag, String msg) {
        if (OUTPUT_LOG) {
            Log.w(tag, msg);
        }
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void w(String tag, String msg, Throwable throwable) {
        if (OUTPUT_LOG) {
            Log.w(tag, msg ,throwable);
        }
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param throwable 例外
     */
    public static void w(String tag, Throwable throwable) {
        if (OUTPUT_LOG) {
            Log.w(tag, throwable);
        }
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void i(String tag, String msg) {
        if (OUTPUT_LOG) {
            Log.i(tag, msg);
        }
    }

    /**
     * 引数のログを表示する。
     * @param tag logタグ
     * @param msg logメッセージ
     */
    public static void i(String tag, String msg, Throwable throwable) {
        if (OUTPUT_LOG) {
            Log.i(tag, msg ,throwable);
        }
    }
}
