/*
 * Uncaught-exception handler that writes a crash report to the app-private file log.txt and then
 * hands the exception to the handler that was the default when it was built. The report has the
 * date, a blank line, the optional notice, the exception text, a blank line and the stack trace.
 * It is built in memory, passed with LOG_KEY through DES.encryptDotNet, and the returned bytes are
 * written to the file.
 */
package jp.zensatec.ebireader.util;

import android.content.Context;
import android.util.Log;

import com.telledex.androidlib.crypt.DES;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;

public class ExceptionCatcher implements Thread.UncaughtExceptionHandler {
	private static final String LOG_TAG = "ExceptionCatcher";//$NON-NLS-1$
	private static final String LOG_KEY = "YOUR_LOG_KEY";//$NON-NLS-1$

	public static final String LOG_FILE = "log.txt";//$NON-NLS-1$

	private Context context;
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String extraNotice;

	public ExceptionCatcher(String extraNotice, Context context) {
		// Captured once at construction, so later changes to the default handler are not followed.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.extraNotice = extraNotice;
		this.context = context;
	}

	private static final String NEW_LINE = "\n";//$NON-NLS-1$

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		if (Build.VERBOSE) {
		Log.d(LOG_TAG, "uncaughtException");//$NON-NLS-1$
		}
		FileOutputStream output = null;
		try {
			// Stack Trace String
			output = context.openFileOutput(LOG_FILE, Context.MODE_PRIVATE);

			if (output != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(32*1024);
				PrintWriter printer = new PrintWriter(baos);
				printer.write(new Date().toString());
				printer.write(NEW_LINE);
				printer.write(NEW_LINE);
				if (extraNotice != null) {
					printer.write(extraNotice);
					printer.write(NEW_LINE);
				}
				printer.write(e.toString());
				printer.write(NEW_LINE);
				printer.write(NEW_LINE);
				e.printStackTrace(printer);
				// Closing flushes the writer's buffer into baos; reading the bytes before this
				// could leave them incomplete.
				printer.close();
				byte[] buffer = baos.toByteArray();
				baos.close();
				byte[] encrypted = DES.encryptDotNet(buffer, LOG_KEY);
				output.write(encrypted);
			}

			if (Build.VERBOSE) {
			e.printStackTrace();
			}
		} catch (Exception ne) {
			if (Build.VERBOSE) {
			ne.printStackTrace();
			}
		} finally {
			Utils.close(output);
		}

		// Called after the file is closed, on both success and failure.
		defaultUEH.uncaughtException(thread, e);
	}
}
