/*
 * Background task that reads the encrypted crash log, decrypts it and cleans its control
 * characters. It wraps the text with a reason and an email into a report, encrypts and
 * Base64-encodes that into a temporary file, uploads it and deletes both files. doInBackground
 * returns 0 only when the upload returns without throwing, and -1 otherwise. The finally block
 * removes the crash log on every path.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.util.Log;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.DES;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.zensatec.ebireader.net.EBIHttpClient;

// ログ送信
public class LogSender extends AsyncTaskBase<Void, Void, Integer> {
	private static final String LOG_KEY = "YOUR_LOG_KEY"; // ログ用キー
	private static final String LOG_SEND_KEY = "<LOG_SEND_KEY>"; // ログ送信用キー

	private String logPath;
	private String logReason;
    private Boolean mVerbose;
    private String mEmail;

	private Activity activity;

    public LogSender( Activity act, String path, String reason, String email, boolean verbose ) {
		activity = act;
		logPath = path;
		logReason = reason;
		mVerbose = verbose;
		mEmail = email;
    }

	// タスク実行前処理
	@Override
	protected void onPreExecute() {
		super.onPreExecute( this, activity, activity.getString( R.string.in_sending ), true, mVerbose.booleanValue() );
	}

	// バックグラウンド処理
	@Override
	protected Integer doInBackground( Void... voids ) {
		Integer res = -1;

		File logFile = new File( logPath );
		try {
			// ログを読み込み
			String logDataString = "TEST LOG DATA";
			// Without a log file the task stops with -1, unless the test property test.log.send is
			// "1", in which case the literal test text is sent instead.
			if( logFile.exists() ) {
				FileInputStream is = new FileInputStream( logFile );
				FileChannel fc = is.getChannel();

		        ByteBuffer bb = ByteBuffer.allocate( (int) fc.size() );
		        fc.read( bb );
		        ((Buffer) bb).clear();

		        // The clear() call above moved the position back to 0, so get(buff) copies the
		        // bytes from the start of the file.
		        byte[] buff = new byte[bb.capacity()];
		        if( mVerbose )
		        	Log.d( "LOG_TAG", "log size=" + bb.capacity() );
		        bb.get(buff);
		        fc.close(); // 開いたら必ず閉じる！

		        // 復号化する
				byte[] data = DES.decryptDotNet( buff, LOG_KEY );

				logDataString = new String( data );

	    		// 制御コードを除いてログデータ(文字列)を取得する
	    		logDataString = logDataString.replaceAll( "[[\\p{C}]&&[^\\e\\f\\n\\r\\t]]", "?" );

				logFile.delete();
			}
			else if( !"1".equals( Build.getTestProperties( "test.log.send" ) ) ) {
	            if( mVerbose )
	            	Log.d( LOG_TAG, "no log file");

	            return res;
			}

			// ログ作成
			String log = Utils.formatLog( activity.getApplication(), logReason, logDataString, mEmail, mVerbose );
        	if( mVerbose )
        		Log.d( LOG_TAG, log );

			// ログ送信(ファイル)
        	File oFile = new File( Build.DATA_DIR + File.separator + "sendLog.txt" );
            FileOutputStream fout = new FileOutputStream( oFile );
            try {
        	// Both comparisons are of constants, so only the encrypt-and-Base64 branch runs.
        	if( "01".equals( "02" ) ) // 非暗号
        		fout.write( log.getBytes() );
        	else if( "02".equals( "02" ) ) { // 暗号化してBASE64変換
				byte[] e = DES.encryptDotNet( log.getBytes(), LOG_SEND_KEY );
                byte[] out = Base64.encodeBytes(e).getBytes();

            	fout.write( out );
        	}
            } finally {
            fout.close();
            }

			// 送信
			EBIHttpClient httpClient = new EBIHttpClient( activity.getApplication(), mVerbose );
            httpClient.sendLog( oFile );

        	// The temporary file is removed and 0 returned only after sendLog returns without an
        	// exception.
        	oFile.delete();
        	res = 0;
		}
	    catch( Exception e ) {
	    	if( mVerbose )
	    		e.printStackTrace();
	    }
	    finally {
			// ログ消去
			if( logFile.exists() )
				logFile.delete();
	    }

		return res;
	}
}
