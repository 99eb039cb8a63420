/*
 * Looks up where an installed package's APK file sits on disk and lists the names of bundled
 * assets under a path. Both methods print the stack trace on failure and return null, so callers
 * must check for null.
 */
package com.telledex.androidlib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

public class AccessApk {
	// 指定パッケージの APKファイルパスを取得
	// 例) "/data/app/jp.zensatec.ebireader-1.apk"
	public static String getApkPath( Context context, String pkgName ) {
		PackageManager pm = context.getPackageManager();
		String ret = null;

		try {
			// Flags 0 asks for no extra metadata; an unknown package name throws
			// NameNotFoundException, which leaves ret null.
			ApplicationInfo ai = pm.getApplicationInfo( pkgName, 0 );
			ret = ai.sourceDir;
		}
		catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}

		return ret;
	}

	// 埋め込み資源の一覧取得
	public static String[] getAssetFiles( Context context, String path ) {
		String[] res = null;

		try {
			AssetManager as = context.getAssets();
			res = as.list( path );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return res;
	}
}
