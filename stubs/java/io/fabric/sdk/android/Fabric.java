// Stand-in for Fabric, the kit loader of Crashlytics, which is not to be had here: starting kits is a no-op.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Fabric starts nothing: the stand-in kits need no setup.
 */
public class Fabric {
	private static final String LOG_TAG = "Fabric";

	/**
	 * Starts the given kits for the app. The stand-in kits have nothing to start.
	 */
	public static void with(Context context, Object... kits) {
		Log.d(LOG_TAG, "with: " + kits.length + " kit(s), nothing to start");
	}
}
