package jp.zensatec.ebireader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Properties;

import jp.zensatec.ebireader.util.Support;

/**
 * ビルド・実行時設定。デバッグフラグ、保存先、テスト設定、サーバURLを保持する。
 * 各フィールドは起動処理(ebiReaderActivity, InitTaskHandler, Support.checkTestMode 等)が書き換える。
 */
public class Build {

	/** 詳細ログ (release 99 で有効) */
	public static boolean VERBOSE = false;
	/** デバッグログ (test.properties の debug=1) */
	public static boolean DEBUG = false;
	/** 通信の詳細ログ */
	public static boolean VERBOSE_NET = false;
	/** ビューアの詳細ログ */
	public static boolean VERBOSE_READER = false;
	/** ネイティブライブラリの詳細ログ */
	public static boolean JNI_VERBOSE = false;
	/** テストモード (TEST_BOOK_DIR/envID.txt が一致した場合) */
	public static boolean TEST_MODE = false;

	/** 書籍の保存先。InitTaskHandler.checkBookDir が保存先設定から置き換える。 */
	public static String BOOK_DIR =
			Environment.getExternalStorageDirectory().getPath() + File.separator + "jp.zensatec";
	/** アプリのデータディレクトリ ("/files/" 等を付けて使う) */
	public static String DATA_DIR =
			Environment.getDataDirectory().getPath() + File.separator + "data" + File.separator + "jp.zensatec.ebireader";
	/** テスト用書籍・envID.txt・test.properties の置き場所 */
	public static String TEST_BOOK_DIR =
			Environment.getExternalStorageDirectory().getPath() + File.separator + "jp.zensatec_test";
	/** テストモード時の EnvID (envID.txt の内容) */
	public static String TEST_ENV_ID = null;

	/** test.properties の内容。テストモードでなければ null */
	public static Properties testProperties = null;

	/** サービス接続待ちのポーリング間隔 (ms) */
	public static long SERVICE_WAIT = 200;
	/** 同期できなかった場合にローカルのダウンロード書籍を削除するまでの秒数 (test.sync.timeout で変更) */
	public static int SYNC_TIMEOUT = 30 * 24 * 60 * 60;

	/** アフィリエイトID (release 1..29) */
	public static int affilId = 0;

	/** Base of the real hosts; the system property "ebireader.server" (e.g. http://127.0.0.1:8080/) replaces it for runs and tests. */
	private static final String SERVER = "http://www.trunk-service.example/";

	/** Azure Mobile Services のアプリケーションキー */
	private static final String ZUMO_APPLICATION = "YOUR_ZUMO_APPLICATION_KEY";

	private static String server() {
		return System.getProperty("ebireader.server", SERVER);
	}

	/**
	 * A URL the code names, with its scheme and host (and port) replaced by the base in the system
	 * property "ebireader.server" when that is set; the path and query stay.
	 */
	public static String server(String url) {
		String base = System.getProperty("ebireader.server");
		if (base == null) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return base.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
	}

	/** トランクAPIのベースURL ("/"で終わる) */
	public static String getTrunkServer() {
		return server() + "trunk_mobile/";
	}

	/** ログ送信サーバのベースURL ("/"で終わる) */
	public static String getLogServer() {
		return server();
	}

	/** SNS(Yahoo!)ログイン画面のURL */
	public static String getOauth2URL() {
		return getTrunkServer() + "snslogin.asp";
	}

	/** プッシュ通知ハブの X-ZUMO-APPLICATION ヘッダ値 */
	public static String getZumoApplication() {
		return ZUMO_APPLICATION;
	}

	/** test.properties の値。テストモードでない、または未定義なら null */
	public static String getTestProperty(String key) {
		Properties p = testProperties;
		return (p == null) ? null : p.getProperty(key);
	}

	/** getTestProperty と同じ */
	public static String getTestProperties(String key) {
		return getTestProperty(key);
	}

	/** versionName (affil 置換済み, Support.getPackageVersion) */
	public static String getPackageVersion(Context context) {
		return Support.getPackageVersion(context);
	}

	/** versionName の最後の数字 (例 "3.5.0.99" → 99) */
	public static int getPackageRelease(Context context) {
		return Support.getPackageRelease(Support.getPackageVersion(context));
	}
}
