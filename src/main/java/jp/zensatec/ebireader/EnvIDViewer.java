/*
 * Activity that gathers identity, version, storage, server, environment ID and screen details into
 * one text block and shows it. It lets the user save that text to external storage, or close with
 * an OK or a cancel result. onStart rebuilds mResult each time the activity becomes visible, and
 * saveToFile writes whatever onStart last built.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.telledex.androidlib.utils.AndroidInfo;
import com.telledex.androidlib.utils.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class EnvIDViewer extends Activity implements View.OnClickListener {
	private static final String ENVID_FILE = "ebiReader_env.txt";

	/**
	 * Filled by onStart and written by saveToFile; it is null until onStart has run.
	 */
	String mResult;

	// アクティビティ開始処理
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView(R.layout.envid_main);

		findViewById(R.id.Button01).setOnClickListener(this);
		findViewById(R.id.Button02).setOnClickListener(this);
		findViewById(R.id.Button03).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		UniqueID uid = new UniqueID( this, true );
		String[] envID = new EnvID( getApplication() ).getEnvIDs();

 		TextView tv = (TextView) findViewById( R.id.TextView );

		int[] size = DeviceInfo.getScreenSize( this, false );
		float[] dpi = DeviceInfo.getDpi( this, false );
		float[] mm = DeviceInfo.getPhyicalSize( this, false );
		// Indexes envID 0 to 3 and calls length() on each, so getEnvIDs must return at least four
		// non-null strings or this line throws.
		mResult = uid.toString()
				+ "\n" + AndroidInfo.getDeviceInfo()
				+ "\n\nVersion:[" + Build.getPackageVersion( this ) + "]"
				+ "\n\nBook Storage:[" + Build.BOOK_DIR + "]"
				+ "\nServer:[" + Build.getTrunkServer()
				+ "\n\nEnvID#1[" + envID[0] + "] " + envID[0].length()
				+ "\nEnvID#2[" + envID[1] + "] " + envID[1].length()
				+ "\nEnvID#3[" + envID[2] + "] " + envID[2].length()
				+ "\nEnvID#4[" + envID[3] + "] " + envID[3].length()
				+ "\n\nScreenResolution:[" + size[0] + "x" + size[1] + "]"
				+ "\nScreenDPI:[" + dpi[0] + "x" + dpi[1] + "]"
				+ "\nScreenSize(mm):[" + mm[0] + "x" + mm[1] + "]";
		tv.setText(mResult);
	}

	private void saveToFile() {
		try {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			String fname = sdcard + File.separator + ENVID_FILE;
			File outFile = new File( fname );

			// FileOutputStream replaces any existing file of the same name, and PrintWriter
			// encodes the text with the platform default charset.
			PrintWriter writer = new PrintWriter( new FileOutputStream(outFile) );
			writer.write( mResult );
			writer.close();

			// The saved path is appended to the localized done message; any failure, including
			// unavailable storage, is shown to the user as the exception text instead.
			Utils.displayInfoMessage( this, getString( R.string.envid_save_done ) + fname );
		}
		catch( Exception e ) {
			e.printStackTrace();
			Utils.displayInfoMessage( this, e.toString() );
		}
	}

	@Override
	public void onClick( View v ) {
		switch (v.getId()) {
		case R.id.Button01: // 戻る
			setResult( Activity.RESULT_OK );
			finish();
			break;

		case R.id.Button03: // 戻る
			setResult( Activity.RESULT_CANCELED );
			finish();
			break;

		case R.id.Button02: // save to file
			saveToFile();
			break;
		}
	}
}
