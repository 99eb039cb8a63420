/*
 * Finishes book downloads whose data has all arrived, then removes stray temporary files.
 * updateBook() reads each book row with a non-empty fileURI and flags 0. For a path containing
 * ".part" it loads the pmag record through EBook and PageData. When that record reports the
 * download done, it copies the .part file to a .page file and renames that copy to the path
 * without ".part". It then points the row's fileName and fileURI at the new name and deletes the
 * .part and pmag files. cleanLocalFiles() then deletes .page and .pmag files in BOOK_DIR that no
 * longer have a matching .part file. Errors are caught per book, so one failing book does not stop
 * the rest.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.PageData;
import jp.zensatec.libebook.book.EBook;

public class FixBookFunc {
	private final static String LOG_TAG = "FixBookFunc";
	/**
	 * These columns are read by name in the loop below.
	 */
	private static final String[] PROJECTION = { "_id",
			"bookName", "fileName", "fileURI", };

	public static void updateBook(Activity act) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = act.getContentResolver();
			cursor = resolver.query(EBookBook.CONTENT_URI, PROJECTION,
					"LENGTH(IFNULL(fileURI, '')) > 0 AND flags =0", null, null);
			if (null == cursor || cursor.getCount() < 1) {
				if(Build.VERBOSE) Log.d(LOG_TAG, "UpdateDatabase: no book found");
				return;
			}
			final String envID = Utils.getEnvID(act);

			// A 512 KB buffer, shared by the copy of every book.
			byte[] data = new byte[1024 * 512];
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String bn = cursor.getString(cursor
						.getColumnIndex("bookName"));
				String fname = cursor.getString(cursor
						.getColumnIndex("fileName"));
				String furi = cursor.getString(cursor
						.getColumnIndex("fileURI"));
				if(Build.VERBOSE) Log.d(LOG_TAG, bn + " " + furi);
				try {
					// A substring test, while the renaming below drops the last five characters,
					// so the path is expected to end in ".part".
					if (furi.contains(".part")) {
						EBook bk = new EBook(act, furi, envID,
								1, Build.VERBOSE, Build.JNI_VERBOSE);
						PageData pMag = null;
						try {
						pMag = new PageData(bk, null, true);
						pMag.readPmag(furi);
						// bk is closed and set to null here so that the finally block does not
						// close it again. pMag stays open until finally.
						bk.close();
						bk = null;
						if (pMag.isDownloadDone()) {
							if(Build.VERBOSE) Log.d(LOG_TAG, "DOWNLOAD completed");
							InputStream in = new BufferedInputStream(
									new FileInputStream(furi));
							// Example for "book.ebix.part": targetDataPath is "book.ebix.page" and
							// newPath is "book.ebix". The pmag deleted below is "book.ebix.pmag",
							// and epmag is "book.pmag.part".
							final String targetDataPath = furi.replace(".part",
									".page");
							// Mode "rws" writes content and metadata synchronously. The seek makes
							// the copy start at offset 0.
							RandomAccessFile out = new RandomAccessFile(
									targetDataPath, "rws"); //$NON-NLS-1$
							out.seek(0L);
							int size;
							while ((size = in.read(data)) >= 0) {
								out.write(data, 0, size);
							}
							out.close();
							in.close();
							final String newPath = furi.substring(0, furi
									.length() - ".part".length());
							File dataPart = new File(targetDataPath);
							File dataSaved = new File(newPath);
							// RENAME the TEMPORARY file
							dataPart.renameTo(dataSaved);
							ContentValues values = new ContentValues();
							// fileName is cut by five characters in the same way as the path.
							values.put("fileName",
									fname.substring(0, fname.length()
											- ".part".length()));
							values.put("fileURI", newPath);
							act.getContentResolver().update(
									EBookBook.CONTENT_URI, values,
									"_id=" + id, null);

							// delete the partial file
							File ebix = new File(furi);
							ebix.delete();

							// delete pmag
							String pmag = furi.substring(0, furi.lastIndexOf(".")) + ".pmag";
							File fpmag = new File(pmag);
							fpmag.delete();

							String epmag = furi.replace(".ebix", ".pmag");
							File fepmag = new File(epmag);
							fepmag.delete();
						}
						} finally {
							if (bk != null) bk.close();
							if (pMag != null) pMag.close();
						}
					}
				} catch (Exception e) {
					if(Build.VERBOSE) e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if(Build.VERBOSE) e.printStackTrace();
		} finally {
			Utils.close(cursor);
		}

		// Runs after rows were processed or an exception was caught. The early return for no books
		// skips it.
		cleanLocalFiles();
	}

	private static void cleanLocalFiles() {
		try {
			if(Build.VERBOSE) Log.d(LOG_TAG, "cleanLocalFiles");
			File dir = new File(Build.BOOK_DIR);
			// listFiles gives null when the directory is missing, and the outer catch handles that
			// case.
			File[] files = dir.listFiles();
			for (File f : files) {
				// A .page file with no .part next to it is left over from an earlier finished or
				// stopped copy.
				if (f.getPath().contains(".page")) {
					File part = new File(f.getPath().replace(".page", ".part"));
					if (!part.exists())
						f.delete();
				}
				// CLEANUP old files
				if (f.getPath().contains(".pmag")) {
					File part = new File(f.getPath().replace(".pmag", ".part"));
					if (!part.exists())
						f.delete();
				}
			}
		}
		catch (Exception e) {
			if(Build.VERBOSE) e.printStackTrace();
		}
	}
}
