/*
 * Reads the default display's pixel size and DPI through the window manager and combines them into
 * a physical size in millimetres; each method logs its values only when verbose is true.
 */
package com.telledex.androidlib.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DeviceInfo {
	private static final String LOG_TAG = "DeviceInfo";

	//解像度を取得
	public static int[] getScreenSize( Context context, boolean verbose ) {
		WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();

		if( verbose )
			Log.d( LOG_TAG, "width=" + width + ",height=" + height );

		return new int[] { width, height };
	}

	//DPIを取得
	public static float[] getDpi( Context context, boolean verbose ) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();

		disp.getMetrics(metrics);

		if( verbose )
			Log.d( LOG_TAG, "xdpi=" + metrics.xdpi + ",ydpi=" + metrics.ydpi );

		return new float[] { metrics.xdpi, metrics.ydpi };
	}

	//物理的な大きさを取得
	public static float[] getPhyicalSize( Context context, boolean verbose ) {
		// Calls the two readers separately, so with verbose set the pixel and DPI lines are logged
		// before the mm line.
		int[] size = getScreenSize( context, verbose );
		float[] dpi = getDpi( context, verbose );

		// Pixels divided by dots per inch gives inches, and times 25.4 gives mm: 1080 px at 400
		// dpi is 2.7 in, about 68.6 mm. The division is done in double and the result narrowed to
		// float.
		float xmm = (float) ( ((double) size[0] / (double ) dpi[0]) * 25.4 );
		float ymm = (float) ( ((double) size[1] / (double ) dpi[1]) * 25.4 );

		if( verbose )
			Log.d( LOG_TAG, "xmm=" + xmm + ",ymm=" + ymm );

		return new float[] { xmm, ymm };
	}
}
