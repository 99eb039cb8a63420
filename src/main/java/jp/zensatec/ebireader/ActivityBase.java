/*
 * Base screen whose creation runs in a fixed order. The crash handler is installed before the
 * framework's onCreate. Next the log tag is taken from the subclass name, the orientation is fixed
 * from a test property, and any language other than Japanese, Indonesian or Chinese is replaced by
 * English. Last, the Firebase Analytics and Remote Config instances are stored for subclasses. The
 * locale is applied again on every resume.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Locale;

import jp.zensatec.ebireader.util.ExceptionCatcher;

/**
 * 画面の基底クラス。クラッシュハンドラ、言語 (ja/in/zh 以外は英語)、test.force.orientation を
 * prefs.PreferenceActivityBase と同じく設定し、Firebase のインスタンスを保持する。
 */
public class ActivityBase extends Activity {

	protected String LOG_TAG = "ActivityBase";

	protected boolean mVerbose;

	public FirebaseAnalytics mFirebaseAnalytics;

	public FirebaseRemoteConfig mFirebaseRemoteConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both entry points run the same setup. The activity argument of the overload is ignored,
		// and this is used throughout.
		onCreate(this, savedInstanceState);
	}

	/** 旧画面用 (super.onCreate(this, savedInstanceState))。onCreate(Bundle) と同じ */
	protected void onCreate(Activity activity, Bundle savedInstanceState) {
		// Runs before super.onCreate so that exceptions thrown during the framework's creation
		// already reach the handler.
		setup(this);
		super.onCreate(savedInstanceState);
		LOG_TAG = this.getClass().getSimpleName();
		mVerbose = Build.VERBOSE;
		if (Build.VERBOSE) Log.i(LOG_TAG, "=====  " + LOG_TAG + " onCreate =====");
		forceOrientation(this);
		fixLocale(this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERBOSE) Log.i(LOG_TAG, "===> onResume");
		// Applied again on each resume, not only at creation, so a language changed while the
		// screen was paused is overridden before it shows.
		fixLocale(this);
	}

	/**
	 * 旧画面の prepareMenu(16/32) は旧メニューバー (ルートの MenuBar) のボタンを無効にしていた。
	 * 旧メニューバーはビルドから外れ、今のレイアウトにもないので、ログだけ残す。
	 * @param mask 旧 MenuBar.MENUBUTTON_* (16: トランク, 32: ローカル)
	 */
	protected void prepareMenu(int mask) {
		prepareMenu(this, mask);
	}

	static void prepareMenu(Activity activity, int mask) {
		if (Build.VERBOSE) Log.d("ActivityBase", "prepareMenu: mask=" + mask + " (no legacy menu bar)");
	}

	/** super.onCreate の前に呼ぶ: このスレッドの例外を ExceptionCatcher で記録する */
	static void setup(Activity activity) {
		// Uses the app's own version when the Application is an ebiReaderApp; otherwise the
		// version is read from the package.
		String version = (activity.getApplication() instanceof ebiReaderApp)
				? ((ebiReaderApp) activity.getApplication()).getVersion()
				: Build.getPackageVersion(activity);
		// Replaces the handler of the calling thread only, the main thread for onCreate, so
		// exceptions on other threads are not recorded by it.
		Thread.currentThread().setUncaughtExceptionHandler(
				new ExceptionCatcher("Version: " + version, activity.getApplicationContext()));
	}

	/** test.force.orientation が landscape/portrait なら向きを固定する */
	static void forceOrientation(Activity activity) {
		String strf = Build.getTestProperty("test.force.orientation");
		if ("landscape".equals(strf)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(strf)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** 日本語・インドネシア語・中国語以外は英語にする */
	static void fixLocale(Activity activity) {
		String lang = Locale.getDefault().getLanguage();
		// Example: "fr" becomes English, while "in", the code Locale reports for Indonesian, is
		// kept.
		if (!lang.equals("ja") && !lang.equals("in") && !lang.equals("zh")) {
			Locale.setDefault(Locale.ENGLISH);
			Resources res = activity.getResources();
			// Works on a copy so the configuration owned by the resources is not modified before
			// updateConfiguration applies the change.
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = Locale.ENGLISH;
			res.updateConfiguration(config, null);
		}
	}
}
