// Stand-in for Crashlytics, whose crash-report servers are not to be had here: non-fatal reports go to the log only.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crashlytics kit handed to {@link io.fabric.sdk.android.Fabric#with}. Reports are written to the
 * device log instead of being sent anywhere.
 */
public class Crashlytics {
	private static final String LOG_TAG = "Crashlytics";

	/**
	 * Records a caught exception as a non-fatal report: here, a warning with its stack trace.
	 */
	public static void logException(Throwable throwable) {
		Log.w(LOG_TAG, "non-fatal", throwable);
	}
}
