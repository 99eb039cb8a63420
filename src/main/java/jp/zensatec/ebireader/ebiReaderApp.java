/*
 * Application object that parses the package version and release once at process start and holds
 * state shared across screens: a byte buffer, a usage-stats value and a reflow flag.
 * ebiReaderActivity reads getRelease to pick debug or affiliate behaviour.
 */
package jp.zensatec.ebireader;

import android.app.Application;
import android.util.Log;

import jp.zensatec.ebireader.util.Support;

/**
 * ebiReaderアプリケーション。パッケージ情報や画面間で共有するデータを保持する。
 *
 */
public class ebiReaderApp extends Application {

	private static final String LOG_TAG = "ebiReaderApp";

	/**
	 * A release equal to this turns on verbose logging and test mode in ebiReaderActivity.
	 */
	public static final int DEBUG_RELEASE  = 99; 	// デバッグ用リリースナンバー
	
	/**
	 * Releases from 1 up to one below this value are treated as affiliate IDs.
	 */
	public static final int OEM_RELEASE = 30;     // OEM用リリースナンバーの上限
	public static int STATS_NONE;
	
	public static int STATS_PICVIEW = 1;
	
	/** bitmap data  */
	private byte[] bmpData = null;
	
	// パッケージ情報 version/release
	private String pkgVersion = null; 
	private int pkgRelease = 0;
	
	public boolean isCampaignAvailable = false;


    /**
     * 使用動作解析
     */
	private int stats = STATS_NONE;
	
	/** ページ開き直しの有無フラグ*/
	private boolean reflow = false;
	
	public void onCreate() {
		super.onCreate();
		// Set before any activity starts, so code reading Build.DATA_DIR can rely on it.
		Build.DATA_DIR = getApplicationInfo().dataDir;

		pkgVersion = Support.getPackageVersion(this);
		// The release number is derived from the version string; ebiReaderActivity treats 0 as no
		// special release.
		pkgRelease = Support.getPackageRelease(pkgVersion);
	}

	
	public String getVersion() {
		return pkgVersion;
	}
	
	public int getRelease() {
		return pkgRelease;
	}
	
	public void setBmpData(byte[] data) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setBmpData: "+data.length);
		// Only the reference is stored; the buffer stays in memory until clearBmpData or the next
		// setBmpData.
		bmpData = data; 
	}
	
	public byte[] getBmpData() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "getBmpData: "+((bmpData == null)? "null" : bmpData.length));
		return bmpData;
	}
	
	public void clearBmpData() {
		bmpData = null;
	}
	
	
	public void setStats(int type) {
		stats = type;
	}
	
	public int getStats() {
		return stats;
	}

	public void setNeedReflow(boolean reflow) {
		this.reflow = reflow;
	}

	public boolean isNeedReflow() {
		return this.reflow;
	}
	
}
