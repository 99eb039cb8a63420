/*
 * Holds two process-wide static flags, debug and tablet. Any caller can set or read them, and both
 * start false.
 */
package jp.co.welrirel.base.ebook;

public class Viewer {
	/** デバック. */
	private static boolean mDebug = false;
	private static boolean mTablet = false;

	public static boolean isDebug() {
		return mDebug;
	}

    public static void setDebug(boolean debug) {
    	mDebug = debug;
    }

    public static void setTablet(boolean isTablet) {
    	mTablet = isTablet;
    }

    public static boolean isTablet() {
		return mTablet;
	}
}
