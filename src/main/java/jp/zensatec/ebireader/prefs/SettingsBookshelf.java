package jp.zensatec.ebireader.prefs;

import android.content.Context;

/** Settings for the bookshelf (view modes, sort, filters, folder locks) */
public class SettingsBookshelf extends SettingsBase {

	private SettingsBookshelf(Context c) {
		super(c);
	}

	/** Get bookshelf setting */
	public static SettingsBookshelf get(Context c) {
		return new SettingsBookshelf(c);
	}
}
