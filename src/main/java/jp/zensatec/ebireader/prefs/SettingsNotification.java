package jp.zensatec.ebireader.prefs;

import android.content.Context;

/** Settings for push notifications */
public class SettingsNotification extends SettingsBase {

	private SettingsNotification(Context c) {
		super(c);
	}

	/** Get notification setting */
	public static SettingsNotification get(Context c) {
		return new SettingsNotification(c);
	}
}
