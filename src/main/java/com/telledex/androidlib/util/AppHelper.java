/*
 * Builds a two-line text report of Java heap and native heap sizes. Each byte count is divided by
 * 1024, which truncates it to whole kilobytes.
 */
package com.telledex.androidlib.util;

import android.os.Debug;

public class AppHelper {
	
	/**
	 * Fetched once when the class loads; every call to memInfo reads live figures from this one
	 * Runtime.
	 */
	private static Runtime rt=Runtime.getRuntime(); 
	
	public static String memInfo() {
		String info = "Java: " +
			"FreeMem=" + Long.toString(rt.freeMemory() / 1024) + "kb, " +
			"TotalMem=" + Long.toString(rt.totalMemory() / 1024) + "kb, " +
			"MaxMem=" + Long.toString(rt.maxMemory() / 1024) +"kb";

		info = info + "\nNative: " +
		      "FreeSize=" +
		      Long.toString(Debug.getNativeHeapFreeSize() / 1024)
		        + "kb, " + "AllocatedSize="
		        + Long.toString(Debug.getNativeHeapAllocatedSize() / 1024)
		        + "kb, " + "HeapSize="
		        + Long.toString(Debug.getNativeHeapSize() / 1024) + "kb";
		
		return info;
	}
}
