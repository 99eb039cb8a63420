package jp.zensatec.ebireader.prefs;

import android.content.Context;

/** Settings for the shop (selected shop and dealer, guidance, passcode) */
public class SettingsShop extends SettingsBase {

	private SettingsShop(Context c) {
		super(c);
	}

	/** Get shop setting */
	public static SettingsShop get(Context c) {
		return new SettingsShop(c);
	}
}
