/*
 * Viewer settings screen. It loads the prefs_adv layout, sends clicks on its entries to a single
 * handler, and calls restore in onResume and save in onPause over the same keys. onStart clamps
 * the page cache value before those restores run. The tap area entry is handled entirely here
 * through a custom radio dialog that writes the choice and closes itself. Other clicks at most log
 * an analytics event and then let the preference's default behaviour continue.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;

/**
 * プレビューと閲覧の設定情報を表します。
 */
public class PrefsAdvActivity extends PreferenceActivityBase implements Preference.OnPreferenceClickListener {
	/**
	 * Dialog opened for the tap area choice. It is held in a field so the click listeners created
	 * after show() can dismiss it.
	 */
	private AlertDialog mDialog = null;

	/* (非 Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_adv);
		setupLayout();
		// Every key registered here goes to onPreferenceClick. tap_area and select_bookmark are
		// listened to but are not among the keys restored and saved below.
		findPreference("menu_display_time").setOnPreferenceClickListener(this);
		findPreference("auto_forward_time").setOnPreferenceClickListener(this);
		findPreference("select_bookmark").setOnPreferenceClickListener(this);
		findPreference("volume_key").setOnPreferenceClickListener(this);
		findPreference("tap_area").setOnPreferenceClickListener(this);
		findPreference("tap_mode_change").setOnPreferenceClickListener(this);
		findPreference("thumbnail_display").setOnPreferenceClickListener(this);
		findPreference("viewer_wakelock").setOnPreferenceClickListener(this);
		findPreference("hide_status_bar").setOnPreferenceClickListener(this);
		findPreference("sync_condition").setOnPreferenceClickListener(this);
		findPreference("page_cache_prefs").setOnPreferenceClickListener(this);
		findPreference("image_view").setOnPreferenceClickListener(this);
		findPreference("use_filter").setOnPreferenceClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the page cache setting within 3 to 6, using "4" when nothing is stored. For
		// example, a stored "8" is rewritten as "6" and a stored "2" as "3". Only the stored
		// string changes, not size. A stored value that is not an integer makes parseInt throw
		// NumberFormatException. onStart runs before onResume, so this happens before
		// restoreString("page_cache_prefs") is called.
		int size = Integer.parseInt(SettingsViewer.get(this).getString("page_cache_prefs", "4"));
		if (size < 3) {
			SettingsViewer.edit(this).putString("page_cache_prefs", "3").apply();
		}
		if (size > 6) {
			SettingsViewer.edit(this).putString("page_cache_prefs", "6").apply();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// These restores and the saves in onPause cover the same twelve keys with the same
		// String/boolean split, so adding a setting means adding it to both lists.
		restoreString("menu_display_time");
		restoreString("auto_forward_time");
		restoreBoolean("volume_key");
		restoreBoolean("tap_mode_change");
		restoreBoolean("thumbnail_display");
		restoreBoolean("viewer_wakelock");
		restoreBoolean("hide_status_bar");
		restoreBoolean("sync_condition");
		restoreBoolean("auto_finish_stamp");
		restoreString("page_cache_prefs");
		restoreBoolean("image_view");
		restoreBoolean("use_filter");
	}
	@Override
	protected void onPause() {
		super.onPause();
		saveString("menu_display_time");
		saveString("auto_forward_time");
		saveBoolean("volume_key");
		saveBoolean("tap_mode_change");
		saveBoolean("thumbnail_display");
		saveBoolean("viewer_wakelock");
		saveBoolean("hide_status_bar");
		saveBoolean("sync_condition");
		saveBoolean("auto_finish_stamp");
		saveString("page_cache_prefs");
		saveBoolean("image_view");
		saveBoolean("use_filter");
	}

	/* (非 Javadoc)
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String prefKey = preference.getKey();
		// Matched case-insensitively. This branch consumes the click and builds its own dialog
		// instead of using any default preference UI.
		if ("tap_area".equalsIgnoreCase(prefKey)) {
			//Tag
			FirebaseSupport.logEvent(this, "Setting_a", "page_turning");

			// When nothing is stored, the default is "tap" on tablets and "flick" otherwise. Any
			// stored value other than "tap" checks the flick button.
			String defaultTapArea = Support.isTablet(this) ? "tap" : "flick";
			String selectedTabArea = SettingsViewer.get(this).getString("tap_area", defaultTapArea);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tap_area);

			View view = getLayoutInflater().inflate(R.layout.dialog_tap_area, null, false);
			builder.setView(view);

			final RadioButton tap = (RadioButton)view.findViewById(R.id.tap);
			final RadioButton flick = (RadioButton)view.findViewById(R.id.flick);
			LinearLayout tapLinearLayout = (LinearLayout)view.findViewById(R.id.tapLinearLayout);
			LinearLayout flickLinearLayout = (LinearLayout)view.findViewById(R.id.flickLinearLayout);

			if ("tap".equals(selectedTabArea)) {
				tap.setChecked(true);
			} else {
				flick.setChecked(true);
			}

			builder.setNegativeButton(R.string.cancel, null);
			// show() returns the dialog before any listener below can fire, so mDialog is already
			// set when a click calls dismiss(). Cancel is the only button; a choice is made by
			// tapping a row or a radio button.
			mDialog = builder.show();
			// The row and the radio button for each option do the same thing: write the value
			// through SettingsViewer and close the dialog.
			tapLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingsViewer.edit(PrefsAdvActivity.this).putString("tap_area", "tap").apply();
					mDialog.dismiss();
				}
			});
			flickLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingsViewer.edit(PrefsAdvActivity.this).putString("tap_area", "flick").apply();
					mDialog.dismiss();
				}
			});
			tap.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingsViewer.edit(PrefsAdvActivity.this).putString("tap_area", "tap").apply();
					mDialog.dismiss();
				}
			});
			flick.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingsViewer.edit(PrefsAdvActivity.this).putString("tap_area", "flick").apply();
					mDialog.dismiss();
				}
			});
			// Returning true marks the click as handled.
			return true;
		}
		// Other keys only log an analytics event under "Setting_a". thumbnail_display and keys not
		// listed here log nothing.
		if (prefKey != null && !prefKey.isEmpty()) {
			//Tag
			if ("menu_display_time".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a","menu_view_time");
			} else if ("auto_forward_time".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "auto_forward_setting");
			} else if ("select_bookmark".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "bookmark_change");
			} else if ("volume_key".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "vol_page_forward");
			} else if ("tap_mode_change".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "double_tap_mode");
			} else if ("thumbnail_display".equalsIgnoreCase(prefKey)) {
				// no event is logged for the thumbnail setting
			} else if ("viewer_wakelock".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "bookview_sleep");
			} else if ("hide_status_bar".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "hide_status_bar");
			} else if ("sync_condition".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "condition");
			} else if ("page_cache_prefs".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "page_cache");
			} else if ("image_view".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "image_view");
			} else if ("use_filter".equalsIgnoreCase(prefKey)) {
				FirebaseSupport.logEvent(this,"Setting_a", "software_filter");
			}
		}
		// Returning false lets the preference run its default action, such as toggling a checkbox
		// or opening its list.
		return false;
	}
}
