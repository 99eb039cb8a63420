/*
 * Looks up an installed package's APK file path and lists the asset entries under a path. Both
 * methods print the stack trace and return null instead of throwing when the lookup fails.
 */
package com.telledex.androidlib.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AccessApk {

	public static String getApkPath(Context ctx, String pkgName) {
		PackageManager pckMan = ctx.getPackageManager();
		String path = null;
		try {
			// Flags of 0 ask for no extra data, since only sourceDir is read.
			path = pckMan.getApplicationInfo(pkgName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	public static String [] getAssetFiles(Context ctx, String path) {
		String [] list = null;
		try {
			list = ctx.getAssets().list(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
