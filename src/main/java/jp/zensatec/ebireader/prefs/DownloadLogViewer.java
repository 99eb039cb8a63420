/*
 * Reads the encrypted download.txt from the app's files directory each time the screen starts. It
 * decrypts the file with DES.decryptDotNet and LOG_KEY and shows the text in the text1 view; a
 * missing file shows "No Log File" and any other failure shows the exception text.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.telledex.androidlib.crypt.DES;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

/**
 * ダウンロードログを表示するためのクラス
 */
public class DownloadLogViewer extends ActivityBase {
	/** ログファイル名 */
	private static final String LOG_FILE = "download.txt";
	/** ログファイルの暗号化キー */
	private static final String LOG_KEY = "YOUR_LOG_KEY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(this, savedInstanceState);
		
		setContentView(R.layout.debug_file_list);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		StringBuilder data = new StringBuilder();
		try {
			String dir_path = getFilesDir().getPath() + File.separator;
			String path = dir_path + LOG_FILE;
			File file = null;
			FileInputStream fin = null;
			FileChannel ch = null;
			ByteBuffer bb = null;
			byte[] bytes = null;
			
			file = new File(path);
			fin = new FileInputStream(file);
			ch = fin.getChannel();
			bb = ByteBuffer.allocate((int)ch.size());
			ch.read(bb);
			// After read() the position sits at the end of the buffer; clear() moves it back to 0
			// so that get() copies the bytes from the start instead of underflowing.
			bb.clear();
			bytes = new byte[bb.capacity()];
			Log.d("LOG_TAG", "log size=" + bb.capacity());
			bb.get(bytes);
			ch.close();
			data.append(new String(DES.decryptDotNet(bytes, LOG_KEY)));
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of the general Exception handler, so an absent
			// log shows a short notice rather than an error.
			data.append("No Log File");
		} catch (Exception e) {
			Log.e("LOG_TAG", "log read failed", e);
			data.append("Log read error: " + e);
		}
		
		((TextView)findViewById(R.id.text1)).setText(data.toString());
	}

}
