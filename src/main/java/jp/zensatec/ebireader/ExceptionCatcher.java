/*
 * Uncaught exception handler that writes a crash report to a log file in a directory on external
 * storage. The report holds the date, the optional extra notice, the exception text and the stack
 * trace. It then passes the exception to whatever default handler was set when this object was
 * built. With conversion on, the report is built in memory and the file holds only the
 * DES-encrypted bytes; with it off, plain text goes straight to the file.
 */
package jp.zensatec.ebireader;

import android.os.Environment;

import com.telledex.androidlib.crypt.DES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class ExceptionCatcher implements Thread.UncaughtExceptionHandler {
	private static final String LOG_TAG = "ExceptionCatcher"; // ログタグ
	private static final boolean mVerbose = true;

	private static final String OUR_DIR = "jp.zensatec";

	private static final String LOG_FILE = "log.txt"; // ログファイル名
	private static final String LOG_KEY = "<LOG_KEY>"; // ログ暗号化用キー

	private boolean mConv = true; // ログ内容変換有無

	private String extraNotice; // 付加情報

	/**
	 * Captured in every constructor, so it is the default handler at construction time, and it
	 * receives each exception after the log is written.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	public ExceptionCatcher() {
		mConv = true;
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	// コンストラクタ
	public ExceptionCatcher( String extraNotice ) {
		mConv = true;
		this.extraNotice = extraNotice;
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	// コンストラクタ
	public ExceptionCatcher( boolean convert, String extraNotice ) {
		mConv = convert;
		this.extraNotice = extraNotice;

		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException( Thread thread, Throwable ex ) {
		try {
			String sdcard = Environment.getExternalStorageDirectory().getPath();

			// ディレクトリ生成
			String dir_path = sdcard + File.separator + OUR_DIR;
			File dir = new File( dir_path );
			// mkdir creates only the last directory level; if that fails, the file creation below
			// throws into the catch block.
			if( !dir.exists() )
				dir.mkdir();

			// ログファイル
			String path = dir_path + File.separator + LOG_FILE;
			File outFile = new File( path );
			outFile.createNewFile();

			if( outFile != null ) {
				PrintWriter writer;
				ByteArrayOutputStream bout = null;
	            if( mConv ) {
					// 32 KB is only the starting capacity; the stream grows as large as the report
					// needs.
					bout = new ByteArrayOutputStream( 32 * 1024 );
	            	writer = new PrintWriter( bout );
	            }
	            else
		            writer = new PrintWriter( new FileOutputStream(outFile) );

				// 生成日時
				Date nowDate = new Date();
				writer.write( nowDate.toString() );
				writer.write( "\n\n" );

				// 付加情報
				if( extraNotice != null ) {
					writer.write( extraNotice );
					writer.write( "\n" );
				}

				// エラーメッセージ
				writer.write( ex.toString() );
				writer.write( "\n\n" );

				// スタックトレース
				ex.printStackTrace( writer );
				writer.close();

				// 変換
				if( mConv ) {
					byte[] array = bout.toByteArray();
					bout.close();
					// The whole report is encrypted in one call and then replaces the file's
					// contents, so the plain text never reaches disk in this mode.
					byte[] out = DES.encryptDotNet( array, LOG_KEY );

					// 書き出し
			        FileOutputStream fout = new FileOutputStream( outFile );
			    	fout.write( out );
	                fout.close();
				}
			}

			ex.printStackTrace();
		} catch( Exception e ) {
			e.printStackTrace();
		}

		// Runs even when writing the log threw an Exception, so a logging problem does not stop
		// the chained crash handling.
		if( defaultUEH != null )
			defaultUEH.uncaughtException(thread, ex);
	}
}
