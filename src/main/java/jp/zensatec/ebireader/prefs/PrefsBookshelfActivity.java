/*
 * Bookshelf settings screen. It loads prefs_bookshelf, restores its fourteen keys in onResume and
 * saves the same keys in onPause. It also logs analytics for clicks and for changes to the
 * recent-buy days value. While resumed, it is registered as a shared-preference listener, so
 * picking a new list value produces an event that carries that value. The clear-cache entry opens
 * a confirmation dialog, and only its positive button starts a ClearCache task.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.FirebaseSupport;

/**
 * 本棚の設定情報を表します。
 */
public class PrefsBookshelfActivity extends PreferenceActivityBase
	implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Kept so that onPreferenceClick can match these two entries by reference rather than by key.
	 */
	private ListPreference mRecentBuyDays;
	private Preference mClearCache;
	/**
	 * Confirmation dialog for clearing the cache. It is assigned when shown and reset to null on
	 * dismiss.
	 */
	AlertDialog alert;

	/* (非 Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_bookshelf);
		setupLayout();
		mRecentBuyDays = (ListPreference)findPreference("bookshelf_recent_buy_days");
		mRecentBuyDays.setOnPreferenceClickListener(this);
		mClearCache = findPreference("clear_cache");
		mClearCache.setOnPreferenceClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so change events are reported only while
		// the screen is resumed.
		getPreferenceManager().getSharedPreferences().
			registerOnSharedPreferenceChangeListener(this);
		restoreString("bookshelf_recent_buy_days");
		restoreBoolean("bookshelf_locked_folder_display");
		restoreBoolean("bookshelf_show_background");
		restoreBoolean("bookshelf_series_mode");
		restoreBoolean("bookshelf_author_mode");
		restoreBoolean("bookshelf_display_icon");
		restoreBoolean("bookshelf_filter_recent_buy");
		restoreBoolean("bookshelf_filter_download");
		restoreBoolean("bookshelf_filter_recent_download");
		restoreBoolean("bookshelf_filter_recent_read");
		restoreBoolean("bookshelf_filter_offline");
		restoreBoolean("bookshelf_filter_unread");
		restoreBoolean("bookshelf_filter_read");
		restoreBoolean("bookshelf_filter_sample");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().
			unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
		saveString("bookshelf_recent_buy_days");
		saveBoolean("bookshelf_locked_folder_display");
		saveBoolean("bookshelf_show_background");
		saveBoolean("bookshelf_series_mode");
		saveBoolean("bookshelf_author_mode");
		saveBoolean("bookshelf_display_icon");
		saveBoolean("bookshelf_filter_recent_buy");
		saveBoolean("bookshelf_filter_download");
		saveBoolean("bookshelf_filter_recent_download");
		saveBoolean("bookshelf_filter_recent_read");
		saveBoolean("bookshelf_filter_offline");
		saveBoolean("bookshelf_filter_unread");
		saveBoolean("bookshelf_filter_read");
		saveBoolean("bookshelf_filter_sample");
	}

	/* (非 Javadoc)
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A recent-buy click falls through to return false, so its list dialog still opens. Clear
		// cache returns true because it shows its own dialog.
		if (preference==mRecentBuyDays) {
			//Tag
			FirebaseSupport.logEvent(this,"Setting_a", "recent_buy_setting");
		} else if (preference==mClearCache) {
			//Tag
			FirebaseSupport.logEvent(this,"Setting_a", "cache_clear");
			clearCacheClick();
			return true;
		} else {
			// For any other entry, the key selects which event to log. Entries not matched below,
			// and entries with no key, log nothing.
			String itemName = preference.getKey();
			if (itemName != null && !itemName.isEmpty()) {
				if ("bookshelf_series_mode".equalsIgnoreCase(itemName)) {
					FirebaseSupport.logEvent(this,"Setting_a", "setting_menu_series_mode");
				} else if ("bookshelf_display_icon".equalsIgnoreCase(itemName)) {
					FirebaseSupport.logEvent(this,"Setting_a", "icon_view");
				} else if ("bookshelf_show_background".equalsIgnoreCase(itemName)) {
					// The background toggle logs under a different category, "bookshelf_a".
					FirebaseSupport.logEvent(this,"bookshelf_a", "bookshelf_skin");
				}
			}
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key change reaches this method, but only the recent-buy days key is logged, with
		// its value appended. For example, "7" gives "recent_buy_setting_7". A missing value logs
		// nothing.
		if (key.equals("bookshelf_recent_buy_days")) {
			String value = sharedPreferences.getString(key, null);
			if (value != null) {
				FirebaseSupport.logEvent(this,"Setting_a","recent_buy_setting_" + value);
			}
		}
	}

	/**
	 * 本文キャッシュを空にします。
	 */
	private void clearCacheClick() {
		alert = CustomAlert.confirmMessage(this, R.drawable.ic_action_info, R.string.clear_cache,
			R.string.confirm_clear_cache, new CustomAlert.DialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button starts clearing. Other buttons and cancel do
					// nothing.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							if (Build.VERBOSE) {
								Log.d(LOG_TAG, "clearCacheClick: START");
							}
							// The work is handed to a ClearCache instance created with this
							// activity, not done in this handler.
							new ClearCache(PrefsBookshelfActivity.this).execute();
							break;
					}
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		// Drops the reference once the dialog closes, however it was closed.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				alert=null;
			}
		});
	}
}
