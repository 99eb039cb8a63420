/*
 * Reads the default display's pixel size and per-axis dpi through the WindowManager, then combines
 * them into an approximate physical screen size in millimetres. Each method logs its values under
 * one tag when showLog is true.
 */
package com.telledex.androidlib.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DeviceInfo {
	private static final String LOG_TAG = "DeviceInfo";
	
	/**
	 * Get screen realtime size in pixel.
	 * @param context Application reference.
	 * @param showLog Display values in log or not.
	 * @return Width x Height.
	 */
	public static int[] getScreenSize(Context context, boolean showLog) {
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (showLog) {
			Log.d(LOG_TAG, "width=" + width + ",height=" + height);
		}
		return new int[]{width, height};
	}
	
	public static float[] getDpi(Context context, boolean showLog) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		if (showLog) {
			Log.d(LOG_TAG, "xdpi=" + metrics.xdpi + ",ydpi=" + metrics.ydpi);
		}
		return new float[]{metrics.xdpi, metrics.ydpi};
	}
	
	public static float[] getPhyicalSize(Context context, boolean showLog) {
		// With showLog true, the two helper calls also log their own values, so one call writes
		// three log lines.
		int[] res = getScreenSize(context, showLog);
		float[] dpi = getDpi(context, showLog);
		// Pixels divided by dots per inch gives inches, and times 25.4 gives millimetres. For
		// example, 1080 px at 420 dpi is about 2.57 in, or 65.3 mm.
		float xmm = (float) ((double)res[0] / dpi[0] * 25.4);
		float ymm = (float) ((double)res[1] / dpi[1] * 25.4);
		if (showLog) {
			Log.d(LOG_TAG, "xmm=" + xmm + ",ymm=" + ymm);
		}
		return new float[]{xmm, ymm};
	}
}
