/*
 * Applies the boolean "rotate_lock" setting to an activity. When it is set, the activity keeps the
 * orientation it currently shows, while the sensor may still flip it to the opposite side of that
 * orientation. When it is not set, the system chooses again.
 */
package jp.zensatec.ebireader.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.prefs.SettingsViewer;

public final class DeviceFunction {
	private static final String LOG_TAG = "DeviceFunction";//$NON-NLS-1$

	/**
	 * Only static members; no instances.
	 */
	private DeviceFunction() {
	}

	public static void setFixedOrientation(Activity activity) {
		final boolean lock = SettingsViewer.get(activity).getBoolean("rotate_lock", false);//$NON-NLS-1$
		if (Build.VERBOSE) {
		Log.d(LOG_TAG, "lock="+lock);//$NON-NLS-1$
		}
		if (lock) {

			// 一定の縦横画面の向きを維持する
			final Configuration config = activity.getResources().getConfiguration();
			// Any other orientation value leaves the current request unchanged.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else {

			// システムが決める画面の向き（デフォルト）
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
