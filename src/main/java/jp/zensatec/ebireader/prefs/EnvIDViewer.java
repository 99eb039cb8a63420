/*
 * Shows a diagnostic report made of device and app identifiers, library versions, server settings,
 * screen metrics and a storage scan. The report can also be written to a text file at the root of
 * external storage. onStart builds the text into deviceInfo, and the save button writes that same
 * field, so the file matches what is shown. Cancel and OK close the activity with the matching
 * result code.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.telledex.androidlib.util.AndroidInfo;
import com.telledex.androidlib.util.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.shop.UrlManager;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.util.UniqueID;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EbiPre;
import jp.zensatec.libebook.book.EnvID;

public class EnvIDViewer extends ActivityBase implements View.OnClickListener {

	private static final String ENVID_FILE = "ebiReader_env.txt";
	private String deviceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.envid_main);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		UniqueID uid = new UniqueID(this);

		// A device ID that fails UniqueID's validity check is passed on as null rather than as its
		// raw value.
		String testid = uid.getDeviceID();
		if (!UniqueID.isValidDeviceID(testid)) {
			testid = null;
		}
		String androidid = Settings.Secure.getString(getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		
		String envid;
		// The build flag picks the ID scheme shown. The newer scheme prints the secret with its
		// length, then a numbered list of IDs with their lengths; the older one prints exactly
		// four IDs.
		if (BuildConfig.USE_NEW_ENV) {
			String suid = EnvID2.genSecret(this);
			EnvID2 envid2 = new EnvID2(suid, testid, uid.getWifiMac(), androidid, Support.getPackageVersion(this));
			String[] data = envid2.getEnvIDs();
			// genSecret gives null when the secret cannot be saved; EnvID2 then has no IDs (null)
			envid = "UID:[" + suid + "] " + (suid == null ? 0 : suid.length()) + "\n";
			for (int i = 0; data != null && i < data.length; i++) {
				envid += "\nEnvID2#" + (i + 1) + "[" + data[i] + "] " + data[i].length();
			}
		} else {
			EnvID envid2 = new EnvID(testid, uid.getWifiMac(), Support.getPackageVersion(this));
			String[] data = envid2.getEnvIDs();
			// Indexes 0 to 3 are read without a length check, so this relies on getEnvIDs
			// returning at least four non-null entries.
			envid = "EnvID#1[" + data[0] + "] " + data[0].length()
					+ "\nEnvID#2[" + data[1] + "] " + data[1].length()
					+ "\nEnvID#3[" + data[2] + "] " + data[2].length()
					+ "\nEnvID#4[" + data[3] + "] " + data[3].length();
		}
		
		TextView tv = (TextView)findViewById(R.id.TextView);

		// Each DeviceInfo call returns a pair, which the report prints as first x second.
		int[] size = DeviceInfo.getScreenSize(this, false);
		float[] dpi = DeviceInfo.getDpi(this, false);
		float[] pSize = DeviceInfo.getPhyicalSize(this, false);
		
		deviceInfo = uid.toString()
				+ "\n"
				+ AndroidInfo.getDeviceInfo()
				+ "\n\n"
				+ "Version:["
				+ Support.getPackageVersion(this)
				+ "]\n"
				+ "CEbookBookJA\uff1a["
				+ EBook.getLibraryVersion() + "]\n"
				+ "CEbookBookEbiPre\uff1a["
				+ EbiPre.getLibraryVersion() + "]\n\n"
				+ "Book Storage:["
				+ Build.BOOK_DIR
				+ "]\n" 
				+ "Server:["
				+ Build.getTrunkServer() 
				+ "]\n" 
				+ "ECShop:["
				+ UrlManager.getShopURL()
				+ "]\n\n" 
				+ envid
				+ "\n\n"
				+ "ScreenResolution:["
				+ size[0] + "x" + size[1]
				+ "]\n"
				+ "ScreenDPI:["
				+ dpi[0] + "x" + dpi[1]
				+ "]\n"
				+ "ScreenSize(mm):["
				+ pSize[0] + "x" + pSize[1]
				+ "]\n\n"
				+ "CPU:["
				+ android.os.Build.CPU_ABI
				+ "]\n"
				+ "BOARD:["
				+ android.os.Build.BOARD
				+ "]";
		// The storage scan text is appended last, after the board name, and is included in the
		// saved file as well.
		deviceInfo += SaveDevice.debugScan(this);
		tv.setText(deviceInfo);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.ok:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.save:
			saveToFile();
			break;
		default:
			break;
		}
	}

	private void saveToFile() {
		PrintWriter pw = null;
		try {
			// The FileOutputStream overwrites any earlier report with the same name at the
			// external storage root.
			String env_file = Environment.getExternalStorageDirectory().getPath() + File.separator + ENVID_FILE;
			File env_file_data = new File(env_file);
			pw = new PrintWriter(new FileOutputStream(env_file_data));
			pw.write(deviceInfo);
			// Closing here flushes the text before the success alert. On any exception, its text
			// is shown instead, and the finally block closes the writer again through Utils.close.
			pw.close();
			CustomAlert.showInfo(this, getString(R.string.envid_save_done) + "\n" + env_file, null);
		} catch(Exception e) {
			e.printStackTrace();
			CustomAlert.showInfo(this, e.toString(), null);
		} finally {
			Utils.close(pw);
		}
	}

}
