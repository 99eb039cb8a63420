/*
 * Returns the running app's own versionName from the PackageManager, or null when the lookup
 * throws. Config.VERBOSE controls both the log line and the stack trace.
 */
package com.telledex.androidlib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telledex.androidlib.Config;

public class PackageUtil {
	public static final String LOG_TAG = "PackageUtil";
	
	public static String getPackageVersion(Context ctx) {
		String verName = null;
		
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(ctx.getPackageName(),
					0);
			// The name read here can itself be null when the package declares none.
			verName = info.versionName;
			if (Config.VERBOSE) {
				Log.d(LOG_TAG, "package ver: " + verName);
			}
		} catch (Exception e) {
			if (Config.VERBOSE)
				e.printStackTrace();
		}
		
		return verName;
	}
}
