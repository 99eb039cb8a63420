/*
 * Serves as a base activity for settings screens. onCreate installs a crash handler on the current
 * thread, applies a test orientation, forces English unless the language is Japanese, Indonesian
 * or Chinese, and gets the analytics instance, and onResume repeats the locale rule. The restore
 * and save methods copy single entries between SettingsBase and the preferences file, in opposite
 * directions. restoreString and restoreBoolean also update the matching on-screen entry.
 */
package jp.zensatec.ebireader.prefs;

import android.content.pm.ActivityInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telledex.androidlib.util.AppHelper;

import java.util.Locale;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.util.ExceptionCatcher;

public class PreferenceActivityBase extends PreferenceActivity implements View.OnClickListener {

	/**
	 * Replaced by the subclass's simple name in onCreate, so log lines carry the name of the
	 * concrete screen.
	 */
	protected String LOG_TAG = "PreferenceActivityBase";

	public FirebaseAnalytics mFirebaseAnalytics;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so a crash during the rest of creation also reaches
		// ExceptionCatcher. The version text comes from the app when the Application is
		// ebiReaderApp, and a fixed string is used otherwise.
		if (this.getApplication() instanceof jp.zensatec.ebireader.ebiReaderApp) {
			Thread.currentThread().setUncaughtExceptionHandler(new ExceptionCatcher("Version: " + ((ebiReaderApp) this.getApplication()).getVersion(),this.getApplicationContext()));
		} else {
			Thread.currentThread().setUncaughtExceptionHandler(new ExceptionCatcher("Version: 2.5.21.0",this.getApplicationContext()));
		}

		super.onCreate(savedInstanceState);
		LOG_TAG = this.getClass().getSimpleName();
		if (Build.VERBOSE) Log.i(LOG_TAG,"=====  " + LOG_TAG + " onCreate =====");
		if (Build.VERBOSE) Log.v(LOG_TAG, AppHelper.memInfo());

		// Only landscape and portrait change the orientation. Null or any other value leaves it to
		// the system.
		String strf = Build.getTestProperty("test.force.orientation");
		if (strf != null) {
			if ("landscape".equals(strf))
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else if ("portrait".equals(strf))
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Locale deflt = Locale.getDefault();
		// Java reports Indonesian as in, so Japanese, Indonesian and Chinese keep their locale.
		// Any other language, for example fr, gets English both as the JVM default and in this
		// activity's resource configuration.
		if (!deflt.getLanguage().equals("ja") && !deflt.getLanguage().equals("in") && !deflt.getLanguage().equals("zh")) {
			Locale.setDefault(Locale.ENGLISH);
			Resources res = this.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = Locale.ENGLISH;
			res.updateConfiguration(config, null);
		}
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	protected void setupLayout() {
		this.getPreferenceScreen();



		this.setContentView(R.layout.prefs_main);

	}

	// ActionBar上のアイテムが選択されたときのイベント
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 戻るが選択された場合
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Build.VERBOSE) Log.i(LOG_TAG,"===> onStart");

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERBOSE) Log.i(LOG_TAG,"===> onResume");

		// Done again on every resume, so the English setting also holds when the activity returns,
		// not only at creation.
		Locale deflt = Locale.getDefault();
		if (!deflt.getLanguage().equals("ja") && !deflt.getLanguage().equals("in") && !deflt.getLanguage().equals("zh")) {
			Locale.setDefault(Locale.ENGLISH);
			Resources res = this.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = Locale.ENGLISH;
			res.updateConfiguration(config, null);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERBOSE) Log.i(LOG_TAG,"===> onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERBOSE) Log.i(LOG_TAG,"===> onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Build.VERBOSE) Log.d(LOG_TAG, AppHelper.memInfo());
		if (Build.VERBOSE) Log.i(LOG_TAG,"=====  " + LOG_TAG + " onDestroy =====");
	}

	@Override
	public void onClick(View v) {
		// Only the view with id close is handled; clicks from any other view do nothing.
		switch (v.getId()) {
			case R.id.close:
				finish();
				break;
		}
	}
	/**
	 * Copies only when SettingsBase has the key and its value is not null, then shows it. apply
	 * writes in the background. Unlike the int and boolean versions, this method catches no
	 * exception.
	 */
	protected void restoreString(String key) {
		if (SettingsBase.get(this).contains(key)) {
			String value = SettingsBase.get(this).getString(key, null);
			if (value != null) getSharedPreferences("jp.zensatec.ebireader_preferences", Context.MODE_MULTI_PROCESS).edit().putString(key, value).apply();
			if (value != null) show(key, value);
		}
	}
	/**
	 * The entries read the file when the screen was made, before the restore: the entry of that
	 * key shows the restored value too (else it shows, and a choice of, the old one).
	 */
	private void show(String key, Object value) {
		Preference p = findPreference(key);
		// A missing entry gives null, which matches neither type, so nothing happens. The value
		// must be a String for a list entry and a Boolean for a checkbox, as the restore methods
		// pass.
		if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
		else if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked((Boolean) value);
	}
	/**
	 * Copies the int only when SettingsBase has the key, and does not update the on-screen entry.
	 * Any exception, such as a value stored with another type, is swallowed and printed only when
	 * Build.VERBOSE is set.
	 */
	protected void restoreInt(String key) {
		try {
			if (SettingsBase.get(this).contains(key)) {
				int value = SettingsBase.get(this).getInt(key, 0);
				getSharedPreferences("jp.zensatec.ebireader_preferences", Context.MODE_MULTI_PROCESS).edit().putInt(key, value).apply();
			}
		} catch (Exception e) { if (Build.VERBOSE) e.printStackTrace(); }
	};
	protected void restoreBoolean(String key) {
		try {
			if (SettingsBase.get(this).contains(key)) {
				boolean value = SettingsBase.get(this).getBoolean(key, false);
				getSharedPreferences("jp.zensatec.ebireader_preferences", Context.MODE_MULTI_PROCESS).edit().putBoolean(key, value).apply();
				show(key, value);
			}
		} catch (Exception e) { if (Build.VERBOSE) e.printStackTrace(); }
	};
	protected void saveString(String key) {
		try {
			String value = getSharedPreferences("jp.zensatec.ebireader_preferences", Context.MODE_MULTI_PROCESS).getString(key, null);
			// This is the reverse of restoreString. An absent key reads as null and is skipped, so
			// SettingsBase keeps what it had.
			if (value != null) SettingsBase.edit(this).putString(key, value);
		} catch (Exception e) { if (Build.VERBOSE) e.printStackTrace(); }
	};
	protected void saveInt(String key) {
		try {
			// An absent key reads as 0 here, and as false in saveBoolean, and that default is
			// still written, so a never-set key ends up stored in SettingsBase as 0 or false.
			int value = getSharedPreferences("jp.zensatec.ebireader_preferences", Context.MODE_MULTI_PROCESS).getInt(key, 0);
			SettingsBase.edit(this).putInt(key, value);
		} catch (Exception e) { if (Build.VERBOSE) e.printStackTrace(); }
	};
	protected void saveBoolean(String key) {
		try {
			boolean value = getSharedPreferences("jp.zensatec.ebireader_preferences", Context.MODE_MULTI_PROCESS).getBoolean(key, false);
			SettingsBase.edit(this).putBoolean(key, value);
		} catch (Exception e) { if (Build.VERBOSE) e.printStackTrace(); }
	}
}
