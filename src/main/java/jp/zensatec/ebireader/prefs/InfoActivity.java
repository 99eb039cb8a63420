/*
 * Settings screen that shows app information and entries for help, support and a web transfer
 * page, loaded from the info preference XML. onCreate registers this activity as click listener
 * and hides the transfer entry for some user states. onStart fills in the version, and
 * onPreferenceClick decides per key whether to act itself or leave the click to default handling.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.NewWebTransferDialogFragment;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.shop.UrlManager;
import jp.zensatec.ebireader.util.FirebaseSupport;

/**
 * アプリケーションの情報表示＆関連処理を行うアクティビティ。
 */
public class InfoActivity extends PreferenceActivityBase implements Preference.OnPreferenceClickListener {

    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_HELP = "info_help";
    private static final String KEY_INFO_SUPPORT = "info_support";
    private static final String KEY_INFO_TRANSFER = "transfer_web_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.info);

        setupLayout();

        // ヘルプ&サポートの設定。
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        findPreference(KEY_HELP).setOnPreferenceClickListener(this);
        findPreference(KEY_APP_VERSION).setOnPreferenceClickListener(this);

        findPreference(KEY_INFO_SUPPORT).setOnPreferenceClickListener(this);
        // user_status defaults to "1" when unset; for "0" or "2" the transfer entry is removed
        // from the screen, so no listener is set on it.
        CharSequence userstatus = SettingsMain.get(this).getString("user_status", "1");
        if (userstatus.equals("0") || userstatus.equals("2")) {
            // remove
            preferenceScreen.removePreference(findPreference(KEY_INFO_TRANSFER));
        } else {
            findPreference(KEY_INFO_TRANSFER).setOnPreferenceClickListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // バージョン情報の設定。

        String versionName = null;

        // The version summary is set only when the application is ebiReaderApp and reports a
        // non-null version; otherwise the summary from the XML stays.
        if (getApplication() instanceof ebiReaderApp) {
            versionName = ((ebiReaderApp) getApplication()).getVersion();
        }
        if (versionName != null) {
            Preference version = findPreference(KEY_APP_VERSION);
            version.setSummary(versionName);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String key = preference.getKey();

        if (Build.VERBOSE)
            Log.d(LOG_TAG, "onPreferenceClick: " + key);

        // Returning false leaves the click to the default preference handling; only the support
        // branch returns true, after opening the support URL itself.
        if (KEY_APP_VERSION.equalsIgnoreCase(key)) {
            return false;
        }

        if (KEY_INFO_SUPPORT.equalsIgnoreCase(key)) {
            FirebaseSupport.logEvent(this, "help_a", "support");
            UrlManager.jumpToUrl(this, UrlManager.getSupportURL(), false, "1000");
            return true;
        }

        // Help only logs an analytics event and returns false, so any action the preference itself
        // defines still runs.
        if (KEY_HELP.equalsIgnoreCase(key)) {
            FirebaseSupport.logEvent(this, "help_a", "ebreader_help");
        } else if(KEY_INFO_TRANSFER.equalsIgnoreCase(key)){
            if(Build.VERBOSE) Log.d(LOG_TAG, "onPreferenceClick: mTransferWebPage");
            // The dialog is shown with a fixed fragment tag, and the method still returns false
            // afterwards.
            new NewWebTransferDialogFragment().show(getFragmentManager(), "\u65b0\u3057\u3044\u30b5\u30fc\u30d3\u30b9\u306e\u7d39\u4ecb");
        }
        return false;
    }
}
