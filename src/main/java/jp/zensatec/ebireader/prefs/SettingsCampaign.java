package jp.zensatec.ebireader.prefs;

import android.content.Context;

/** Settings for campaigns (used and skipped coupons, login e-mail) */
public class SettingsCampaign extends SettingsBase {

	private SettingsCampaign(Context c) {
		super(c);
	}

	/** Get campaign setting */
	public static SettingsCampaign get(Context c) {
		return new SettingsCampaign(c);
	}
}
