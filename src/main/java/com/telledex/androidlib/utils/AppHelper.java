/*
 * Builds a two-line text report of Java heap and native heap memory, each figure converted from
 * bytes to kilobytes by integer division, so 1535 bytes shows as 1kb.
 */
package com.telledex.androidlib.utils;

import android.os.Debug;

public class AppHelper {
	private static Runtime rt = Runtime.getRuntime();

	// メモリ状態取得
	public static String memInfo() {
		String ret;

		ret	= "Java: "
			+ "Free=" + Long.toString( rt.freeMemory() / 1024 ) + "kb, "
			+ "Total=" + Long.toString( rt.totalMemory() / 1024 ) + "kb";
		ret += "\n";

		ret	+= "Native: "
			+ "Free=" + Long.toString( Debug.getNativeHeapFreeSize() / 1024 ) + "kb, "
			+ "Allocated=" + Long.toString( Debug.getNativeHeapAllocatedSize() / 1024 ) + "kb, "
			+ "Size=" + Long.toString( Debug.getNativeHeapSize() / 1024 ) + "kb";

		return ret;
	}
}
