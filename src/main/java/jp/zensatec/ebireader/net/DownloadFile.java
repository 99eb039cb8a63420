/*
 * Downloads a book file over HTTP into a download directory. The data goes to a temporary file
 * first and is renamed to the final name once the stream ends, while progress is recorded through
 * BookExtraDataManager so a later run can resume with a Range request. ExtURLConnection wraps one
 * HttpURLConnection and checks its status, content type and headers; DownloadFile holds the state
 * for one book. Callers construct it, call open() or openPre() to connect and set localFile and
 * tmpFile, may then call checkStorageFree() or getDownloadSize(), and then call saveToFile(),
 * which needs those files set. In header-only mode saveHeader() copies just the EBI head, chapter
 * and page sections to a ".part" file, and appendKeyByte() writes key bytes at a fixed offset.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import com.telledex.androidlib.crypt.Digest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.libebook.book.EBook;

/**
 * State for downloading one book; open, openPre and saveToFile update its fields in place, and
 * later calls read what earlier ones set.
 */
public class DownloadFile {

	/**
	 * Holds one URL and the connection opened for it. open() may replace both, so getURL() returns
	 * the address actually used, and saveToFile reuses it for a resumed request.
	 */
	static public class ExtURLConnection {

		String httpURL;
		HttpURLConnection connection;
		public String contentType;
		public String contentFilename;
		/**
		 * Stays -1 until open() reads it, and stays -1 when the server sends no length; saveToFile
		 * adds the resume offset to it on a 206 answer.
		 */
		public int contentLength = -1;
		/**
		 * May be null, in which case appendLog skips every entry.
		 */
		StringBuffer logBuffer;

		/**
		 * Non-null only under the test conditions checked in the constructor; it also turns on the
		 * 404 retry in open().
		 */
		private Proxy debugProxy = null;

		/**
		 * Only stores the URL, and no network access happens until open(). A debug proxy is
		 * created only when Build.VERBOSE is on, the test proxy host property exists and the URL
		 * names one of the four staging hosts; the port property is parsed as an int.
		 */
		ExtURLConnection(final String url, final StringBuffer logBuffer) {
			this.httpURL = url;
			this.logBuffer = logBuffer;

			if (Build.VERBOSE) {
				if (Build.getTestProperty("test.http.proxy.host") != null && (url.contains("staging-a.example") || url.contains("staging-b.example") ||
						url.contains("staging-c.example") ||
						url.contains("staging-d.example"))) {
					if (Build.VERBOSE) {
						Log.d(LOG_TAG, "TEST: create debug proxy");
					}
					this.debugProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Build.getTestProperty("test.http.proxy.host"), Integer.parseInt(Build.getTestProperty("test.http.proxy.port"))));
				}
			}
		}

		/**
		 * Connects and asks for bytes from offset onward. It throws IOException for any status
		 * outside 200–299 or for a text/html content type, so a 206 answer to a Range request
		 * passes. On success, contentLength, contentType and contentFilename describe this
		 * response.
		 */
		public void open(final int offset) throws IOException {
			openURL(offset);
			int responseCode = this.connection.getResponseCode();

			// retry through the mirror host when the debug proxy returns 404
			if (debugProxy != null && responseCode == 404) {
				this.connection.disconnect();

				// Only the first two staging hosts are rewritten to the mirror; for the others the
				// same URL is requested a second time.
				if (httpURL.contains("staging-a.example")) {
					httpURL = httpURL.replace("staging-a.example", "mirror.example");
				} else if (httpURL.contains("staging-b.example")) {
					httpURL = httpURL.replace("staging-b.example", "mirror.example");
				}

				openURL(offset);
				responseCode = this.connection.getResponseCode();
			}

			// Integer division keeps only the status class: 206 / 100 == 2 passes, while 304 / 100
			// == 3 and 404 / 100 == 4 fail.
			if (responseCode / 100 != 2) {
				appendLog(logBuffer, "Bad HTTP response: " + responseCode + " " + httpURL);
				throw new IOException("Bad HTTP response: " + responseCode + " " + httpURL);
			}

			// debug
			final Map<String, List<String>> map = this.connection.getHeaderFields();
			appendLog(logBuffer, "header: " + map);

			this.contentLength = this.connection.getContentLength();
			this.contentType = this.connection.getContentType();
			final String dispositionField = this.connection.getHeaderField("Content-Disposition");
			// The name is the text after the first '=' up to any next '=', kept as it is:
			// "attachment; filename=book.ebi" gives "book.ebi", and surrounding quotes would stay
			// in the value.
			if (dispositionField != null && dispositionField.indexOf("=") != -1) {
				final String[] token = dispositionField.split("=");
				this.contentFilename = token[1];
			} else {
				this.contentFilename = null;
			}

			appendLog(logBuffer, "open: " + this.connection + " length=[" + this.contentLength + "] type=[" + this.contentType + "] name=[" + this.contentFilename + "]");

			// Rejected even with a 2xx status; the exact string is compared, so "text/html;
			// charset=UTF-8" does not match.
			if ("text/html".equals(this.contentType)) {
				appendLog(logBuffer, "invalid ContentType");
				throw new IOException("invalid ContentType");
			}
		}

		public String getURL() {
			return this.httpURL;
		}

		/**
		 * Returns null before open(); saveToFile passes the result straight into a
		 * BufferedInputStream.
		 */
		public InputStream getInputStream() throws IOException {
			if (this.connection == null) {
				return null;
			}
			return this.connection.getInputStream();
		}

		public void disconnect() {
			if (this.connection != null) {
				this.connection.disconnect();
			}
		}

		/**
		 * Replaces connection without disconnecting the old one, which is why open() disconnects
		 * before calling this a second time. A Range header is sent only for a positive offset:
		 * offset 1000 sends "bytes=1000-", that is, from byte 1000 to the end.
		 */
		private void openURL(final int offset) throws IOException {
			final URL url = new URL(httpURL);
			appendLog(logBuffer, "open: " + url);

			if (this.debugProxy != null) {
				this.connection = (HttpURLConnection) url.openConnection(this.debugProxy);
			} else {
				this.connection = (HttpURLConnection) url.openConnection();
			}

			if (offset > 0) {
				this.connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}

			// Connecting may take up to 10 s and each read up to 5 s; a stalled read surfaces as
			// an IOException inside saveToFile.
			this.connection.setConnectTimeout(CONNECTION_TIMEOUT);
			this.connection.setReadTimeout(READ_TIMEOUT);
			this.connection.connect();
		}
	}

	/** tag for adb logging **/
	private static final String LOG_TAG = "DownloadFile";

	/** debug logging **/
	private static final String LOG_TIME = "yyyy-MM-dd hh:mm:ss";

	/**
	 * Sizes of the fixed parts that saveHeader reads exactly: the 128-byte file head, the 36-byte
	 * chapter block and the 8-byte page block.
	 */
	private static final int EBIX_FILEHEAD_LEN = 128;
	private static final int EBIX_CHPT_BLK_LEN = 36;
	private static final int EBIX_PAGE_BLOCK_LEN = 8;

	private static final String SUFFIX_LOCAL_TMP = ".tmp";

	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 5000;

	/**
	 * NETWORK_BUFFER_LEN sizes the copy buffer in saveHeader. NETWORK_BUFFER is the
	 * BufferedInputStream size and the mark limit, and it is also the unit for the 512 KiB save
	 * buffer and the 2 MiB write-queue limit.
	 */
	private static final int NETWORK_BUFFER_LEN = 1024 * 4;
	private static final int NETWORK_BUFFER = 1024 * 16;

	/**
	 * Negative result of saveHeader when the head lacks the "ebi" marker; saveToFile answers it by
	 * rewinding the stream and downloading the whole file.
	 */
	private static final int READ_NO_EBI = -999;

	/**
	 * Byte offsets where appendKeyByte writes the key: one for .ebi files and one for ebipre
	 * files.
	 */
	private static final int KEY_OFFSET = 128;
	private static final int KEY_OFFSET_EBIPRE = 104;

	private Context context;

	private String envID;
	private String bookURL;
	private String downloadDir;
	private String ebiFilename;
	private String title;

	private StringBuffer logBuffer;

	/**
	 * Set by open() or openPre() and replaced when saveToFile resumes. getDownloadSize,
	 * checkStorageFree and saveToFile all dereference it, so they must come after one of those
	 * calls.
	 */
	private ExtURLConnection urlConnection;

	/**
	 * tmpFile receives the download and is renamed to localFile only after the stream ends without
	 * error; localFilename is the name that registerDatabase records.
	 */
	private File tmpFile;
	private File localFile;
	private String localFilename;

	public DownloadFile(final Context context, final String env_id, final String bookURL, final String downloadDir, final String filename, final String title, StringBuffer logBuffer) {
		this.context = context;
		this.envID = env_id;
		this.bookURL = bookURL;
		this.downloadDir = downloadDir;
		this.ebiFilename = filename;
		this.title = title;
		this.logBuffer = logBuffer;
	}

	/**
	 * Returns -1 when the server gave no length. After a resumed 206 download it is the full file
	 * size, not just the remaining part.
	 */
	public int getDownloadSize() {
		return this.urlConnection.contentLength;
	}

	public String getFilePath() {
		return this.localFile.getAbsolutePath();
	}

	/**
	 * Connects from byte 0 and then sets localFile and tmpFile from the response through
	 * guessFilename().
	 */
	public void open() throws IOException {
		if (this.bookURL == null) {
			logMessage("download bookURL == null");
			throw new IOException("download bookURL == null");
		}
		this.urlConnection = new ExtURLConnection(this.bookURL, logBuffer);
		this.urlConnection.open(0);
		guessFilename();
	}

	public void close() {
		if (this.urlConnection != null) {
			this.urlConnection.disconnect();
		}
	}

	/**
	 * Set from isResume by saveToFile and cleared there when the data is not EBI; registerDatabase
	 * reads it to choose the stored URL and the last flag.
	 */
	public boolean partialDownload = false;
	/***
	 * Download file
	 * 
	 * @param isResume
	 *            try to save only the header section first
	 * @param progresser
	 *            receives start and progress messages
	 * @throws Exception
	 */
	public int saveToFile(boolean isResume, EBIDownloadServiceHB.MessageBroadcaster progresser) throws Exception {
		// A 512 KiB buffer (16 KiB × 32), filled 2 KiB per read and written to the file only when
		// it is full.
		final byte[] buffer = new byte[NETWORK_BUFFER * 32];
		
		int sum = 0;
		int n = 0;
		int l = 0;

		this.partialDownload = isResume;

		BufferedInputStream in = new BufferedInputStream(this.urlConnection.getInputStream(), NETWORK_BUFFER);

		logMessage("saveToFile: " + this.tmpFile.getAbsolutePath() + " partial=" + partialDownload + " tmpFile.length=" + tmpFile.length());

		reportStart(progresser);
		BookExtraDataManager.getInstance(context).recordDownload(this.urlConnection.getURL(), tmpFile.getAbsolutePath(), urlConnection.contentLength, sum);
		
		if (this.partialDownload) {
			// The 16 KiB mark limit covers the 128 head bytes saveHeader reads before it can
			// return READ_NO_EBI, so reset() below can rewind to byte 0.
			in.mark(NETWORK_BUFFER);
			// save header section
			File tmpPartFile = new File(this.tmpFile.getAbsolutePath() + ".part");
			AsyncFileOutputStream ofs = new AsyncFileOutputStream(new FileOutputStream(tmpPartFile));
			int headerLength;
			try {
				headerLength = saveHeader(in, ofs, logBuffer);
			} catch (IOException e) {
				ofs.close();
				throw e;
			}
			if (headerLength > 0) {
				if (Thread.currentThread().isInterrupted()) {
					ofs.close();
					throw new InterruptedException();
				}
				
				reportProgress(progresser, headerLength);
				ofs.close();
				// localFilename and localFile now carry the ".part" name, so registerDatabase
				// records the header file; tmpFile keeps its own name.
				this.localFilename += ".part";
				this.localFile = new File(this.downloadDir + File.separator + this.localFilename);
				tmpPartFile.renameTo(this.localFile);
				return headerLength;
			} else {
				ofs.close();
				// Only the non-EBI result rewinds the stream; the whole file is then downloaded as
				// if isResume had been false.
				if (headerLength < 0) {
					in.reset();
				}
				this.partialDownload = false;
			}
		}

		// check 復帰
		int resume = 0;

		resume = BookExtraDataManager.getInstance(context).hasDownload(urlConnection.getURL(), tmpFile.getAbsolutePath(), urlConnection.contentLength);

		AsyncFileOutputStream ofs;
		// A positive resume value is the byte count already in tmpFile for this URL, path and
		// length. The first connection is dropped, and a new one asks for the rest with a Range
		// header. On a 206 answer the file is opened for appending, and sum starts at resume so
		// progress covers the whole file; otherwise the file is rewritten from the start.
		if (resume > 0) {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "resume file: " + resume);
			}

			sum = resume;
			this.urlConnection.disconnect();
			// The new connection uses getURL() of the old one, which may already be the mirror
			// address.
			this.urlConnection = new ExtURLConnection(this.urlConnection.getURL(), this.logBuffer);
			this.urlConnection.open(sum);
			in = new BufferedInputStream(this.urlConnection.getInputStream(), NETWORK_BUFFER);
			
			if (this.urlConnection.connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				if (this.urlConnection.contentLength >= 0) {
					// contentLength becomes the full size: 40,000 remaining bytes after a resume
					// at 60,000 give 100,000, which matches sum for progress reports.
					this.urlConnection.contentLength += sum;
				}
				ofs = new AsyncFileOutputStream(new FileOutputStream(this.tmpFile, true));
			} else {
				// Any other 2xx answer is taken as the whole file, so counting restarts at 0 and
				// the temp file is overwritten.
				sum = 0;
				ofs = new AsyncFileOutputStream(new FileOutputStream(this.tmpFile));
			}
		} else {
			ofs = new AsyncFileOutputStream(new FileOutputStream(this.tmpFile));
		}

		int cnt = 0;
		long s2 = System.currentTimeMillis();
		long start = System.currentTimeMillis();
		
		double s = 0;
		int c = 0;
		try {
			while (true) {
				// read small blocks from n/w, then move to local disk buffer
				// (large), then to file block by block
				l = in.read(buffer, n, Math.min(buffer.length - n, 1024 * 2));
				// A read of 0 or -1 ends the loop as end of stream; the n bytes still in the
				// buffer are written after the loop.
				if (l <= 0) {
					break;
				}
				// This check runs before l is added, so the bytes from this read are dropped and
				// left out of sum. The earlier bytes still in the buffer are flushed, so the file
				// and the recorded sum match for a later resume.
				if (Thread.currentThread().isInterrupted()) {
					if (n > 0) {
						ofs.write(buffer, 0, n);
					}
					BookExtraDataManager.getInstance(context).recordDownload(this.urlConnection.getURL(), null, 0, sum);
					throw new InterruptedException();
				}

				n += l;
				sum += l;
				cnt++;

				// Progress goes out on every 10th read, which is at most every 20 KiB.
				if (cnt % 10 == 0) {
					reportProgress(progresser, sum);
				}

				if (n == buffer.length) {
					// Speed of the last full buffer. With 512 KiB the factor 1 MiB / buffer length
					// is 2, so a buffer that takes 0.5 s gives 1 / (0.5 × 2) × 8 = 8. The average
					// covers every full buffer so far.
					if (Build.DEBUG) {
						long ms = System.currentTimeMillis();
						double ds = (double)(ms - s2) / 1000;
						double speed = 1 / (ds * (1024.0*1024.0 / buffer.length)) * 8;
						s += speed;
						c++;
						Log.d(LOG_TAG, String.format("DownloadBuffer speed = %.2f MBps Avg(%.2f MBps)", speed, s / (double)c));
						s2 = System.currentTimeMillis();
					}
					
					long start_time = System.currentTimeMillis();
					
					ofs.write(buffer);
					n = 0;
					
					long ms = System.currentTimeMillis() - start_time;
					if (ms > 500 && Build.VERBOSE) {
						Log.d(LOG_TAG, String.format("DownloadBuffer clone[%d ms]", ms));
					}
					
					// wait until the queued write buffer drains
					boolean flushed = false;
					long ms1 = System.currentTimeMillis();
					// Waits in 1 ms steps while more than 2 MiB (16 KiB × 128) is still queued in
					// ofs, which bounds the data held ahead of the disk. An interrupt during the
					// wait records sum and stops the download.
					while (ofs.getQueueBufferBytes() > NETWORK_BUFFER * 128L) {
						ofs.throwPengingExceptionIfNeeded();
						Utils.sleep(1);
						flushed = true;

						if (Thread.currentThread().isInterrupted()) {
							BookExtraDataManager.getInstance(context).recordDownload(this.urlConnection.getURL(), null, 0, sum);
							throw new InterruptedException();
						}
					}

					if (flushed && Build.VERBOSE) {
						long ms2 = System.currentTimeMillis();
						long ms_sec = ms2 - ms1;
						float sec = (float) ms_sec / 1000.0f;
						Log.d(LOG_TAG, "Flush DownloadBuffer :: " + sec + " sec");
					}
				}
			}
		} catch (IOException e) {
			// Only a failure after some data has arrived flushes the buffer and records sum, which
			// leaves a resumable temp file. Both streams are closed before the exception is
			// rethrown.
			if (Build.VERBOSE) {
				e.printStackTrace();
			}
			if (sum > 0) {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "IOException at: " + sum + " " + n);
				}
				if (n > 0) {
					ofs.write(buffer, 0, n);
				}

				BookExtraDataManager.getInstance(context).recordDownload(this.urlConnection.getURL(), null, 0, sum);
			}
			ofs.close();
			in.close();
			throw e;
		} catch (InterruptedException e) {
			ofs.close();
			in.close();
			throw e;
		}

		// n may be 0 here; this writes the last, partly filled buffer into the file.
		ofs.write(buffer, 0, n);
		reportProgress(progresser, sum);

		long d = System.currentTimeMillis() - start;
		double ds = (double)d / 1000;
		// Megabits per second over the whole call: 10 MiB in 4 s gives 10 × 8 / 4 = 20. Because
		// sum includes resumed bytes, a resumed run counts them too.
		double speed = (sum/1024.0/1024.0 * 8) / ds;

		logMessage(String.format("saveToFile speed: %.2f Mbps (%.1f sec) %d bytes", speed, ds, sum));

		in.close();
		ofs.close();

		// The final record stores the completed byte count before the rename.
		BookExtraDataManager.getInstance(context).recordDownload(this.urlConnection.getURL(), null, 0, sum);
		
		this.tmpFile.renameTo(this.localFile);
		return sum;
	}

	/**
	 * Check free space in storage (SDcard etc)
	 * 
	 * @return
	 */
	public boolean checkStorageFree() {
		// Needs twice the download size free: a 50,000,000-byte book requires 100,000,000 free
		// bytes. With no known length (-1 or 0) the check is skipped and true is returned. Sizes
		// are logged in units of 1000 bytes.
		if (this.urlConnection.contentLength > 0) {
			final long free = Support.getStorageFree(this.downloadDir);
			logMessage("checkFree: size=" + this.urlConnection.contentLength / 1000 + "k free=" + free / 1000 + "k");
			if (free < this.urlConnection.contentLength * 2L) {
				logMessage("Not enough free space. abort downloading");
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes both the temp file and the final file. The log line reads localFile before the null
	 * checks, so localFile must be set when Build.VERBOSE is on.
	 */
	public void deleteLocalFile() {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "deleting failed book file=" + localFile.getAbsolutePath());
		}
		if (this.tmpFile != null) {
			this.tmpFile.delete();
		}
		if (this.localFile != null) {
			this.localFile.delete();
		}
	}

	public Uri registerDatabase(final int category, final int kind, final String name, final String author, final String isbn, ContentValues values, boolean isNew) throws Exception {
		logMessage("prepare to update db");
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "file=" + this.localFilename + " " + new File(this.downloadDir + "/" + this.localFilename).length());
		}

		// The book URL is passed only for ebipre files or header-only downloads. The last number
		// is 0 for a header-only download and 4 otherwise, and in the header-only case
		// localFilename already ends in ".part".
		Uri uri = Utils.registerBook(context, category, this.downloadDir, this.envID, this.localFilename, kind, name, author, isbn, isNew, (this.isEbipre || this.partialDownload) ? this.bookURL
				: null, values, this.partialDownload ? 0 : 4, logBuffer);

		return uri;
	}

	public void openPre(final String bookCode, ContentValues value, final String name) throws Exception {
		Utils.registerBook(context, -1, this.downloadDir, this.envID, bookCode, 0, null, name, null, true, null, value, 0, logBuffer);

		// / 再開用ファイル処理
		String ebixFileName = value.getAsString("pageEbixFile");
		String localPath = value.getAsString("pageEbixPath");
		String altURL = value.getAsString("altEbixURL");

		String param = "";
		if (this.bookURL.contains("?")) {
			param = this.bookURL.substring(this.bookURL.indexOf("?"));
		}

		String ebix_uri = this.bookURL.substring(0, this.bookURL.lastIndexOf("/") + 1) + ebixFileName + param;
		
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "EBIPRE: PRERENDER EBIX download");
			Log.d(LOG_TAG, "EBIX_URI=" + ebix_uri);
			Log.d(LOG_TAG, "EBIX_FILE_NAME=" + ebixFileName);
			Log.d(LOG_TAG, "ALT_URL=" + altURL);
		}

		// Creates the parent folders of pageEbixPath so that the temp file and the final file can
		// be written there.
		String prerenderPath = localPath.substring(0, localPath.lastIndexOf("/") + 1);
		File prerenderFile = new File(prerenderPath);
		prerenderFile.mkdirs();

		// setup phase - check if downloadable, or check for alternative URL
		try {
			this.urlConnection = new ExtURLConnection(ebix_uri, this.logBuffer);
			this.urlConnection.open(0);
		} catch (IOException e) {
			if (this.urlConnection != null) {
				this.urlConnection.disconnect();
			}

			this.urlConnection = new ExtURLConnection(altURL, this.logBuffer);
			this.urlConnection.open(0);
		}

		// The temp name replaces the extension: "/d/x/page.ebix" gives "/d/x/page.tmp". localPath
		// must contain a '.', or substring throws.
		String tmpPath = localPath.substring(0, localPath.lastIndexOf(".")) + SUFFIX_LOCAL_TMP;

		this.tmpFile = new File(tmpPath);
		this.localFile = new File(localPath);
	}

	/**
	 * Report the start of the download
	 * 
	 * @param progresser
	 */
	private void reportStart(EBIDownloadServiceHB.MessageBroadcaster progresser) {
		if (this.urlConnection == null) {
			return;
		}
		// Message 1000 carries the expected length in arg1, 0 in arg2 and the title as its object.
		progresser.sendMessage(progresser.obtainMessage(1000, urlConnection.contentLength, 0, this.title));
	}

	private void reportProgress(EBIDownloadServiceHB.MessageBroadcaster progresser, int currentSum) {
		if (this.urlConnection == null) {
			return;
		}
		// Message 1001 carries the same length and title, with the current byte count in arg2.
		progresser.sendMessage(progresser.obtainMessage(1001, urlConnection.contentLength, currentSum, this.title));
	}

	/**
	 * guess file name from ebi filename, content-disposition header or URL path
	 */
	private void guessFilename() {
		if (this.urlConnection == null) {
			return;
		}

		// guess the filename from various info
		if (this.ebiFilename != null && this.ebiFilename.length() > 0) {
			this.localFilename = this.ebiFilename;
			if (this.ebiFilename.endsWith(".ebi") && this.bookURL.contains(".ebix")) {
				this.localFilename = this.ebiFilename.replace(".ebi", ".ebix");
			}
		} else if (this.urlConnection.contentFilename != null && this.urlConnection.contentFilename.length() > 0) {
			this.localFilename = baseName(this.urlConnection.contentFilename);
		} else {
			this.localFilename = null;
		}

		// A URL path ending in '/' yields an empty name, and a malformed URL leaves localFilename
		// as it was.
		if (this.localFilename == null || this.localFilename.length() < 1) {
			try {
				final URL url = new URL(this.bookURL);
				final String path = url.getPath();
				this.localFilename = baseName(path.substring(path.lastIndexOf("/") + 1));
			} catch (Exception e) {
				if (Build.VERBOSE) {
					e.printStackTrace();
				}
			}
		}

		// A name without a dot gets ".ebix", so "12345" becomes "12345.ebix", and lastIndexOf('.')
		// below finds a dot.
		if (!this.localFilename.contains(".")) {
			this.localFilename += ".ebix";
		}
		// isEbipre is set to true only here; it decides which URL registerDatabase stores.
		if (this.localFilename.contains(".ebipre")) {
			this.isEbipre = true;
		}

		this.localFile = new File(this.downloadDir + File.separator + this.localFilename);
		// The temp name drops everything from the last dot, so "book.ebix" and "book.ebi" both map
		// to "book.tmp" in the same folder.
		final String tmpFilename = this.localFilename.substring(0, this.localFilename.lastIndexOf(".")) + DownloadFile.SUFFIX_LOCAL_TMP;
		this.tmpFile = new File(this.downloadDir + File.separator + tmpFilename);

		logMessage("guessFilename=[" + this.localFilename + "] tmp=[" + tmpFilename + "]");
	}

	/**
	 * last path segment of a file name, or an empty string for "." and ".."
	 */
	private static String baseName(final String name) {
		// Cuts after the later of the last '/' and the last '\\': "a/b\\c.ebi" gives "c.ebi". With
		// neither present the max is -1 and the whole name is kept.
		final String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/***
	 * partial download. loading header and some data part only 入力ストリームからヘッダー部分を読み込み、すべてストリームに吐き出す
	 * 
	 * @param in
	 *            input stream provided already
	 * @param ofs
	 *            output stream (to file)
	 * @param logBuffer
	 * @return
	 * @throws IOException
	 */
	public static int saveHeader(final InputStream in, final OutputStream ofs, StringBuffer logBuffer) throws IOException {
		// Copies the EBI head, the bytes up to the body, the chapter section and the page section
		// from in to ofs, and returns their total length. It returns READ_NO_EBI, with nothing
		// written, when bytes 0x4c–0x4e of the head are not "ebi"; a short stream or a bad section
		// length throws IOException.
		final byte[] buffer = new byte[NETWORK_BUFFER_LEN];

		int n = 0;
		int sum = 0;

		// read may return fewer bytes than asked, so the loop keeps filling at offset n until the
		// 128-byte head is complete.
		do {
			int l = in.read(buffer, n, EBIX_FILEHEAD_LEN - n);
			if (l <= 0) {
				break;
			}
			n += l;
			sum += l;
		} while (n < EBIX_FILEHEAD_LEN);

		if (n < EBIX_FILEHEAD_LEN) {
			appendLog(logBuffer, "error on read header from network");
			throw new IOException("error on read header from network");
		}

		// is EBI format? check 'ebi' string
		if (!(buffer[0x4c] == 'e' && buffer[0x4d] == 'b' && buffer[0x4e] == 'i')) {
			appendLog(logBuffer, "not EBI format");
			return READ_NO_EBI;
		}

		// has BODY, has CHPT, has PAGE
		final ByteBuffer head = ByteBuffer.wrap(buffer, 0, EBIX_FILEHEAD_LEN);
		head.order(null);
		// bodyOfs is an absolute file offset; everything between the 128-byte head and it is
		// copied next.
		final int bodyOfs = EBook.getBodyBlkOfs(head, Build.DEBUG);
		if (bodyOfs <= 0) {
			appendLog(logBuffer, "malformed ebix file: body");
			throw new IOException("malformed ebix file: body");
		}
		ofs.write(buffer, 0, EBIX_FILEHEAD_LEN);

		int bodyRemains = bodyOfs - EBIX_FILEHEAD_LEN;

		while (bodyRemains > 0) {
			int r = in.read(buffer, 0, buffer.length < bodyRemains ? buffer.length : bodyRemains);
			if (r < 0) {
				break;
			}
			ofs.write(buffer, 0, r);
			bodyRemains -= r;
			sum += r;
		}

		if (bodyRemains > 0) {
			appendLog(logBuffer, "error while skiping to body");
			throw new IOException("error while skiping to body: remains=" + bodyRemains);
		}

		// chpt length
		n = 0;
		do {
			int l = in.read(buffer, n, EBIX_CHPT_BLK_LEN - n);
			if (l <= 0) {
				break;
			}
			n += l;
		} while (n < EBIX_CHPT_BLK_LEN);

		final ByteBuffer chptBuff = ByteBuffer.wrap(buffer, 0, EBIX_CHPT_BLK_LEN);
		chptBuff.order(null);

		// Only chptLen - 4 further bytes are copied after the 36-byte block, so the check requires
		// a length greater than 4.
		final int chptLen = EBook.getChaptLen(chptBuff, Build.DEBUG);
		if (chptLen <= 4) {
			appendLog(logBuffer, "Malformed ebix file: CHPT");
			throw new IOException("Malformed ebix file: CHPT");
		}
		ofs.write(buffer, 0, EBIX_CHPT_BLK_LEN);

		sum += EBIX_CHPT_BLK_LEN;

		int chptRemains = chptLen - 4;
		while (chptRemains > 0) {
			int l = in.read(buffer, 0, buffer.length < chptRemains ? buffer.length : chptRemains);
			if (l < 0) {
				break;
			}
			ofs.write(buffer, 0, l);
			chptRemains -= l;
			sum += l;
		}

		if (chptRemains > 0) {
			appendLog(logBuffer, "error while skiping to CHPT");
			throw new IOException("error while skiping to CHPT: remains=" + chptRemains);
		}

		// page ofs length
		n = 0;
		do {
			int l = in.read(buffer, n, EBIX_PAGE_BLOCK_LEN - n);
			if (l <= 0) {
				break;
			}
			n += l;
		} while (n < EBIX_CHPT_BLK_LEN);

		final ByteBuffer pageBuff = ByteBuffer.wrap(buffer, 0, EBIX_PAGE_BLOCK_LEN);
		pageBuff.order(null);

		// pageOfs is used as the count of bytes that follow the 8-byte page block.
		final int pageOfs = EBook.getPageInfoLen(pageBuff, Build.DEBUG);
		if (pageOfs <= 0) {
			appendLog(logBuffer, "Malformed ebix file: PAGE");
			throw new IOException("Malformed ebix file: PAGE");
		}
		ofs.write(buffer, 0, EBIX_PAGE_BLOCK_LEN);
		sum += EBIX_PAGE_BLOCK_LEN;

		int pageRemains = pageOfs;
		while (pageRemains > 0) {
			int l = in.read(buffer, 0, buffer.length < pageRemains ? buffer.length : pageRemains);
			if (l < 0) {
				break;
			}
			ofs.write(buffer, 0, l);
			pageRemains -= l;
			sum += l;
		}

		if (pageRemains > 0) {
			appendLog(logBuffer, "error while skiping to PAGE");
			throw new IOException("error while skiping to PAGE: remains=" + pageRemains);
		}

		// EBI file total length
		final int ebiTotalLength = bodyOfs + chptLen + 32 + pageOfs + 8;

		// debug searched data for integrity
		if (Build.VERBOSE_NET) {
			Log.d(LOG_TAG, "bodyBlkOfs: " + bodyOfs);
		}
		if (Build.VERBOSE_NET) {
			Log.d(LOG_TAG, "chapLen: " + chptLen);
		}
		if (Build.VERBOSE_NET) {
			Log.d(LOG_TAG, "pageOfs: " + pageOfs);
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "saveHeader: " + ebiTotalLength + " out=" + sum);
		}

		// sum counts every section copied, so it equals the formula once each loop has finished.
		// With bodyOfs 512, chptLen 100 and pageOfs 40, the copy writes 128 + 384 + 36 + 96 + 8 +
		// 40 = 692, and the formula gives 512 + 100 + 32 + 40 + 8 = 692.
		if (sum == ebiTotalLength) {
			return sum;
		}

		appendLog(logBuffer, "Malformed ebix file: wrong header length=" + ebiTotalLength + " ,wrote=" + sum);
		throw new IOException("Malformed ebix file: wrong header length=" + ebiTotalLength + " ,wrote=" + sum);
	}

	/**
	 * output some debug log
	 * 
	 * @param message
	 */
	private void logMessage(String message) {
		appendLog(logBuffer, message);
	}

	/**
	 * Each entry is a formatted timestamp, a space, and the message with a newline. A null buffer
	 * skips everything, including the logcat line.
	 */
	private static void appendLog(StringBuffer logbuffer, String message) {
		if (logbuffer == null) {
			return;
		}

		final Date now = new Date();
		logbuffer.append(DateFormat.format(LOG_TIME, now));
		logbuffer.append(" ");
		logbuffer.append(message + "\n");

		if (Build.VERBOSE) {
			Log.i(LOG_TAG, "LOG: " + message);
		}
	}

	public boolean isEbipre = false;

	/**
	 * write the key bytes into the downloaded file 拡張ファイルに鍵を追記する
	 * 
	 * @param path
	 * @param keySt
	 * @param isEbiPre
	 * @throws IOException
	 */
	public static void appendKeyByte(String path, String keySt, boolean isEbiPre) throws IOException {
		// A null path or key returns without opening the file.
		if (path == null || keySt == null) {
			return;
		}

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "appendKeyByte: " + path + " " + keySt.length() + " " + isEbiPre);
		}

		RandomAccessFile raf = null;
		try {
			// In "rws" mode each write reaches the device, content and metadata, before it
			// returns. seek plus write overwrites bytes in place, and the file grows only if the
			// key runs past its end.
			raf = new RandomAccessFile(path, "rws");
			if (isEbiPre) {
				// ebipre: key at offset 104
				raf.seek(KEY_OFFSET_EBIPRE);
			} else {
				// ebi: key at offset 128
				raf.seek(KEY_OFFSET);
			}

			// output key entry
			raf.write(Digest.Str2Bin(keySt));
		} finally {
			Utils.close(raf);
		}
	}
}
