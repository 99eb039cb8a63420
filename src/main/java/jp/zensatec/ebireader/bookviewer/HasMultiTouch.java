/*
 * Reports whether the device has a multitouch screen. On SDK level 7 or above, it calls
 * PackageManager.hasSystemFeature through reflection. Below that, or on any exception, it answers
 * false.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class HasMultiTouch {
	private static final int PINCHUSEVERSION = 7;
	public static boolean check(Context con){
		boolean mHasMultiTouch = false;
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		if(Integer.parseInt(Build.VERSION.SDK) >= PINCHUSEVERSION ) {
			try {
			    Method mHasSystemFeature = PackageManager.class.getMethod("hasSystemFeature",new Class[]{String.class});
				if (mHasSystemFeature != null)
					mHasMultiTouch = ((Boolean)mHasSystemFeature.invoke(con.getPackageManager(),
				    		new Object[]{PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH})).booleanValue();
			} catch (Exception e) {
			}
		}
		return mHasMultiTouch;
	}
}
