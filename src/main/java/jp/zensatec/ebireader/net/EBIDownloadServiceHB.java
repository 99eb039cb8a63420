package jp.zensatec.ebireader.net;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.libebook.book.EBook;

/**
 * Bound through IEBIDownloadHB by component name (no action needed). startDownload runs a Worker
 * over the books queued in the books table ((flags & 1) = 1, in downloadOrder). A book to be
 * opened at once (launchReader = 1) is saved as its header only (".part"), registered, handed to
 * the bookshelf to open, and then filled page by page by HTTP Range into ".page" (PageData, with
 * ".pmag" for resume). The page file of a pre-rendered book (.ebipre) is fetched the same way
 * after requestPreHeader. The lifecycle, login and logging setup come from EBIDownloadService;
 * events reach the registered callbacks through a MessageBroadcaster.
 */
public class EBIDownloadServiceHB extends EBIDownloadService {

	/**
	 * Message codes for MessageBroadcaster. DownloadFile sends 1000 and 1001 itself.
	 */
	private static final int START_DOWNLOAD = 1000;
	private static final int DOWNLOAD_PROGRESS = 1001;
	private static final int DOWNLOAD_DONE = 1002;
	private static final int DOWNLOAD_CANCEL = 1003;
	private static final int PREPARE_DOWNLOAD = 1004;
	private static final int PARTIAL_PROGRESS = 1005;
	private static final int PARTIAL_DONE = 1006;
	private static final int DOWNLOAD_FAILED = 2000;
	private static final int NETWORK_ERROR = 3000;

	/** pmag is saved and page progress reported every PAGE_INTERVAL pages */
	private static final int PAGE_INTERVAL = 10;

	private static final String QUEUE = "(flags & 1) = 1 AND folder_id != 5 AND downloadStatus >= 0";
	private static final String[] PROJECTION = {
		"_id", "bookId", "bookName", // 0, 1, 2
		"downloadURI", "ebiFilename", "launchReader", // 3, 4, 5
		"fileURI", "folder_id" // 6, 7
	};

	private final RemoteCallbackList<IEBIDownloadCallback> mHBCallbacks = new RemoteCallbackList<IEBIDownloadCallback>();
	private final Object mBroadcastLock = new Object();
	private MessageBroadcaster mBroadcaster;
	private String mEnvID;

	private Thread mWorker;
	private Thread mPreLoader;
	/** the .part book of the Worker; kept after its pages are complete so readPage still answers */
	private volatile PartialBook mPartial;
	/** the page file opened by requestPreHeader */
	private volatile PartialBook mPre;

	/**
	 * Relays messages to the registered callbacks on the main thread. DownloadFile sends 1000
	 * (arg1 = length, obj = title) and 1001 (arg1 = length, arg2 = bytes, obj = title).
	 */
	public class MessageBroadcaster extends Handler {
		MessageBroadcaster() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (mBroadcastLock) {
				final int N = mHBCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						deliver(mHBCallbacks.getBroadcastItem(i), msg);
					} catch (RemoteException e) {
						continue;
					}
				}
				mHBCallbacks.finishBroadcast();
			}
		}

		/**
		 * DownloadFile reports a whole-file transfer from the Worker: once that book has left the
		 * queue (DownloadOperation clears flags to cancel), the Worker is interrupted, at which
		 * DownloadFile stops as it does for cancel all.
		 */
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			Thread t = Thread.currentThread();
			if (msg.what == DOWNLOAD_PROGRESS && t instanceof Worker && !isQueued(((Worker) t).mRowId)) {
				t.interrupt();
			}
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		private void deliver(IEBIDownloadCallback cb, Message msg) throws RemoteException {
			switch (msg.what) {
			case PREPARE_DOWNLOAD:
				cb.prepareDownload((String) msg.obj);
				break;
			case START_DOWNLOAD:
				cb.startDownload((String) msg.obj, msg.arg1);
				break;
			case DOWNLOAD_PROGRESS:
				cb.notifyProgress((String) msg.obj, msg.arg2, msg.arg1);
				break;
			case PARTIAL_PROGRESS:
				String[] item = (String[]) msg.obj;
				cb.notifyPartialProgress(item[0], item[1], msg.arg1, msg.arg2);
				break;
			case PARTIAL_DONE:
				cb.endPartial();
				break;
			case DOWNLOAD_DONE:
				cb.downloadEnd((String) msg.obj, msg.arg1);
				break;
			case DOWNLOAD_FAILED:
				cb.downloadError(msg.arg1);
				break;
			case DOWNLOAD_CANCEL:
				cb.downloadCanceled();
				break;
			case NETWORK_ERROR:
				cb.networkListener(msg.arg1, (String) msg.obj);
				break;
			case 0:
				cb.completed();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A book whose pages are fetched on demand: the EBook gives the page offsets, PageData the
	 * flags and the ranged reads. All access is synchronized on the object.
	 */
	private static class PartialBook {
		final EBook book;
		final PageData pages;
		final String path;
		final String url;
		/** books row of the Worker's download, 0 for a page file */
		final long rowId;
		boolean closed = false;

		PartialBook(EBook book, PageData pages, String path, String url, long rowId) {
			this.book = book;
			this.pages = pages;
			this.path = path;
			this.url = url;
			this.rowId = rowId;
		}

		synchronized void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				pages.close();
			} catch (IOException e) {
				if (Build.VERBOSE) e.printStackTrace();
			}
			book.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mEnvID = Utils.getEnvID(this);
		mBroadcaster = new MessageBroadcaster();
	}

	/**
	 * Callers bind by component only, so every intent gets the interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopPreLoader();
		if (mPartial != null) {
			mPartial.close();
		}
		super.onDestroy();
	}

	/**
	 * Fetches one page unless it is there already.
	 * 
	 * @return 0 when the page is on disk, -1 otherwise
	 */
	private int fetchPage(PartialBook pb, int index) {
		if (pb == null) {
			return -1;
		}
		synchronized (pb) {
			if (pb.closed || index < 0 || index >= pb.book.totalPage) {
				return -1;
			}
			try {
				pb.pages.readPage(index);
			} catch (IOException e) {
				if (mVerbose) { Log.d(LOG_TAG, "fetchPage failed: " + index + " " + e); }
			}
			return pb.pages.isPageAvailable(index) ? 0 : -1;
		}
	}

	private void savePmag(PartialBook pb) {
		synchronized (pb) {
			if (pb.closed) {
				return;
			}
			try {
				pb.pages.writePmag(pb.path);
			} catch (IOException e) {
				if (mVerbose) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * Fetches every missing page in order, saving the pmag as it goes. It stops at the first page
	 * that cannot be fetched, and throws when the thread is interrupted, the book is closed or
	 * its books row has left the queue.
	 * 
	 * @return true when all pages are on disk
	 */
	private boolean loadPages(PartialBook pb) throws InterruptedException {
		final int total = pb.book.totalPage;
		int done = 0;
		for (int i = 0; i < total; i++) {
			if (Thread.currentThread().isInterrupted() || pb.closed) {
				savePmag(pb);
				throw new InterruptedException();
			}
			if (fetchPage(pb, i) < 0) {
				savePmag(pb);
				return false;
			}
			done++;
			if (done % PAGE_INTERVAL == 0) {
				savePmag(pb);
				mBroadcaster.sendMessage(mBroadcaster.obtainMessage(PARTIAL_PROGRESS, total, done, new String[] { pb.path, pb.url }));
				if (pb.rowId > 0 && !isQueued(pb.rowId)) {
					throw new InterruptedException();
				}
			}
		}
		savePmag(pb);
		mBroadcaster.sendMessage(mBroadcaster.obtainMessage(PARTIAL_PROGRESS, total, done, new String[] { pb.path, pb.url }));
		return pb.pages.isDownloadDone();
	}

	/** true while the books row is still marked for download (DownloadOperation clears flags to cancel) */
	private boolean isQueued(long id) {
		Cursor c = null;
		try {
			c = getContentResolver().query(EBookBook.CONTENT_URI, new String[] { "_id" }, "_id=? AND (flags & 1) = 1",
					new String[] { String.valueOf(id) }, null);
			return c != null && c.getCount() > 0;
		} finally {
			Utils.close(c);
		}
	}

	private void updateRow(long id, ContentValues values) {
		getContentResolver().update(ContentUris.withAppendedId(EBookBook.CONTENT_URI, id), values, null, null);
	}

	/**
	 * Asks the bookshelf to open the book, as DownloadOperation does for a local book, and
	 * clears the row's launchReader.
	 */
	private void launchReader(long id, String bookId) {
		ContentValues values = new ContentValues();
		values.put("launchReader", 0);
		updateRow(id, values);
		Intent intent = new Intent("launch_reader").addCategory("ebireader_bookshelf");
		intent.putExtra("launch_reader", bookId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** flags 0 takes the row out of the queue */
	private void endRow(long id, int status) {
		ContentValues values = new ContentValues();
		values.put("flags", 0);
		values.put("downloadStatus", status);
		if (status == 0) {
			values.put("downloadDate", System.currentTimeMillis());
		}
		updateRow(id, values);
	}

	/**
	 * Download information (title, key, url) from the trunk: free books (folder 3) by
	 * download_limited_free_book, as a guest with the envID when there is no account.
	 */
	private Map<String, String> downloadInfo(String bookId, String ebiFile, int folder) throws EBITrunkException {
		FreeBookTrunkClient client = new FreeBookTrunkClient(this);
		Map<String, String> info;
		boolean guest = SettingsMain.getAccountInfo(this) == null;
		if (guest || folder == 3) {
			info = client.downloadFreeBook(guest ? mEnvID : null, bookId);
		} else if (bookId.startsWith("JPN-PHB-")) {
			info = client.downloadPhotobook(bookId);
		} else if (ebiFile != null && ebiFile.endsWith(EBook.SUFFIX_EBIPRE)) {
			info = client.downloadEbipre(bookId);
		} else {
			info = client.downloadEbix(bookId);
		}
		if (info == null || info.get("url") == null || info.get("url").length() == 0) {
			throw new EBITrunkException(0, null, "no download url: " + bookId);
		}
		return info;
	}

	/**
	 * Saves the header section of url (or altUrl when url fails) as file.
	 * 
	 * @return 0, or -1 when the file is not an EBI book
	 */
	private int saveHeader(String url, String altUrl, File file) throws IOException {
		DownloadFile.ExtURLConnection conn = new DownloadFile.ExtURLConnection(url, null);
		try {
			conn.open(0);
		} catch (IOException e) {
			conn.disconnect();
			if (altUrl == null) {
				throw e;
			}
			conn = new DownloadFile.ExtURLConnection(altUrl, null);
			conn.open(0);
		}
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = null;
		int len;
		try {
			out = new FileOutputStream(tmp);
			len = DownloadFile.saveHeader(new BufferedInputStream(conn.getInputStream()), out, null);
		} finally {
			Utils.close(out);
			conn.disconnect();
		}
		if (len < 0 || !tmp.renameTo(file)) {
			tmp.delete();
			return -1;
		}
		return 0;
	}

	private void stopPreLoader() {
		Thread t = mPreLoader;
		mPreLoader = null;
		if (t != null) {
			t.interrupt();
		}
		PartialBook pb = mPre;
		mPre = null;
		if (pb != null) {
			pb.close();
		}
	}

	/*
	 * Implementation of IEBIDownloadHB
	 */
	private final IEBIDownloadHB.Stub mBinder = new IEBIDownloadHB.Stub() {

		@Override
		public boolean isDownloading() throws RemoteException {
			return mWorker != null;
		}

		@Override
		public int startDownload() throws RemoteException {
			// Only one Worker runs; it picks up rows queued later by itself.
			synchronized (this) {
				if (mWorker == null) {
					mWorker = new Worker();
					mWorker.start();
				}
			}
			return 0;
		}

		@Override
		public int cancelDownload() throws RemoteException {
			Thread wasDL = mWorker;
			if (wasDL != null) {
				mWorker = null;
				wasDL.interrupt();
				return 0;
			}
			return -1;
		}

		/** a page of the Worker's .part book; negative when it cannot be had */
		@Override
		public int readPage(int index) throws RemoteException {
			return fetchPage(mPartial, index);
		}

		/**
		 * Opens a page file of an .ebipre (BookViewActivity): saves its header unless the file
		 * exists, writes the key, and starts fetching the remaining pages in the background.
		 * 
		 * @param url page file URL
		 * @param path local page file
		 * @param key key bytes (hex) of the .ebipre
		 * @param altUrl alternate URL, or null
		 * @return 0, -1 when the page file is not a book, -2 when it cannot be downloaded
		 */
		@Override
		public int requestPreHeader(String url, String path, String key, String altUrl) throws RemoteException {
			if (mVerbose) { Log.d(LOG_TAG, "requestPreHeader: " + url + " " + path); }
			stopPreLoader();
			final PartialBook pb;
			try {
				File file = new File(path);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					if (saveHeader(url, altUrl, file) < 0) {
						return -1;
					}
				}
				DownloadFile.appendKeyByte(path, key, false);
				EBook eb = new EBook(EBIDownloadServiceHB.this, path, mEnvID, 0, Build.VERBOSE, Build.JNI_VERBOSE);
				PageData pd;
				try {
					pd = new PageData(eb, url, altUrl, false);
					pd.readPmag(path);
				} catch (Exception e) {
					eb.close();
					throw e;
				}
				pb = new PartialBook(eb, pd, path, url, 0);
			} catch (IOException e) {
				if (mVerbose) { e.printStackTrace(); }
				return -2;
			} catch (Exception e) {
				if (mVerbose) { e.printStackTrace(); }
				return -1;
			}
			mPre = pb;
			mPreLoader = new Thread("PreLoader") {
				@Override
				public void run() {
					try {
						if (loadPages(pb)) {
							mBroadcaster.sendEmptyMessage(PARTIAL_DONE);
						}
					} catch (InterruptedException e) {
						if (mVerbose) { Log.d(LOG_TAG, "pre-download stopped: " + pb.path); }
					}
				}
			};
			mPreLoader.start();
			return 0;
		}

		/** a page of the page file opened by requestPreHeader */
		@Override
		public int requestPrePage(int index) throws RemoteException {
			return fetchPage(mPre, index);
		}

		/**
		 * Stops the pre-download of the .ebipre named key (file name without extension), whose
		 * page files are in the directory of that name.
		 */
		@Override
		public void cancelPreDownload(String key) throws RemoteException {
			PartialBook pb = mPre;
			if (key != null && pb != null && pb.path.contains(File.separator + key + File.separator)) {
				stopPreLoader();
			}
		}

		@Override
		public void registerCallback(IEBIDownloadCallback cb) throws RemoteException {
			if (cb != null) {
				mHBCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(IEBIDownloadCallback cb) throws RemoteException {
			if (cb != null) {
				mHBCallbacks.unregister(cb);
			}
		}
	};

	private class Worker extends Thread {
		/** books row of the book being downloaded */
		private long mRowId;

		@Override
		public void run() {
			int result = 0;
			try {
				new File(Build.BOOK_DIR).mkdirs();
				while (true) {
					if (isInterrupted()) {
						throw new InterruptedException();
					}
					Cursor c = getContentResolver().query(EBookBook.CONTENT_URI, PROJECTION, QUEUE, null, "downloadOrder");
					try {
						if (c == null || !c.moveToFirst()) {
							break;
						}
						result = download(c);
					} finally {
						Utils.close(c);
					}
					if (result != 0) {
						break;
					}
				}
				if (result == 0) {
					mBroadcaster.sendEmptyMessage(0);
				} else {
					mBroadcaster.sendMessage(mBroadcaster.obtainMessage(DOWNLOAD_FAILED, result - 1, 0));
				}
			} catch (InterruptedException e) {
				if (mVerbose) { Log.d(LOG_TAG, "Interrupted"); }
				mBroadcaster.sendEmptyMessage(DOWNLOAD_CANCEL);
			} finally {
				if (mWorker == this) {
					mWorker = null;
				}
				stopMyService();
			}
		}

		/**
		 * Downloads the first queued row. A .part left by an earlier run continues with its pages.
		 * 
		 * @return 0 on success or when this book alone was cancelled, else the downloadError code
		 *         (0: failed, 1: no free space) + 1
		 */
		private int download(Cursor c) throws InterruptedException {
			final long id = c.getLong(0);
			mRowId = id;
			final String bookId = c.getString(1);
			final String title = c.getString(2);
			String url = c.getString(3);
			final String ebiFile = c.getString(4);
			final boolean launch = c.getInt(5) == 1;
			final String fileUri = c.getString(6);
			if (mVerbose) { Log.d(LOG_TAG, "download: bookId=" + bookId + " url=" + url); }

			ContentValues values = new ContentValues();
			values.put("downloadStatus", EBookBook.STATUS_DOWNLOADING);
			updateRow(id, values);
			mBroadcaster.sendMessage(mBroadcaster.obtainMessage(PREPARE_DOWNLOAD, title));

			DownloadFile df = null;
			// set while a saved file is not registered yet
			boolean unregistered = false;
			String path = null;
			try {
				if (fileUri != null && fileUri.endsWith(".part") && url != null && new File(fileUri).exists()) {
					path = fileUri;
				} else {
					String key = null;
					if (url == null || !url.startsWith("http")) {
						Map<String, String> info = downloadInfo(bookId, ebiFile, c.getInt(7));
						url = info.get("url");
						key = info.get("key");
					}
					df = new DownloadFile(EBIDownloadServiceHB.this, mEnvID, url, Build.BOOK_DIR, ebiFile, title, null);
					df.open();
					path = df.getFilePath();
					BookExtraDataManager.getInstance(EBIDownloadServiceHB.this).onDownloadStart(path);
					if (!df.checkStorageFree()) {
						df.close();
						endRow(id, EBookBook.STATUS_FAILED);
						return 2;
					}
					// A book opened at once is saved as its header first (.part).
					int total = df.getDownloadSize(); // whole file; a resumed (Range) reply is only the rest
					int size = df.saveToFile(launch, mBroadcaster);
					unregistered = true;
					df.close();
					if (!df.partialDownload && total > 0 && size != total) {
						throw new IOException("short body: " + size + " of " + total);
					}
					path = df.getFilePath();
					if (key != null && key.length() > 0) {
						DownloadFile.appendKeyByte(path, key, df.isEbipre);
					}
					if (df.registerDatabase(0, 0, title, null, null, null, false) == null) {
						throw new IOException("failed to register: " + path);
					}
					unregistered = false;
				}
				if (path.endsWith(".part")) {
					EBook eb = new EBook(EBIDownloadServiceHB.this, path, mEnvID, EBook.FLAG_PARTIAL, Build.VERBOSE, Build.JNI_VERBOSE);
					PageData pd;
					try {
						pd = new PageData(eb, url, true);
						pd.readPmag(path);
					} catch (IOException e) {
						eb.close();
						throw e;
					}
					if (mPartial != null) {
						mPartial.close();
					}
					PartialBook pb = new PartialBook(eb, pd, path, url, id);
					mPartial = pb;
					// The reader is opened once readPage can answer for this book.
					if (launch) {
						launchReader(id, bookId);
					}
					if (!loadPages(pb)) {
						throw new IOException("failed to download pages: " + path);
					}
					mBroadcaster.sendEmptyMessage(PARTIAL_DONE);
				} else if (launch) {
					launchReader(id, bookId);
				}
				endRow(id, 0);
				BookExtraDataManager.getInstance(EBIDownloadServiceHB.this).onDownloadFinished(path);
				mBroadcaster.sendMessage(mBroadcaster.obtainMessage(DOWNLOAD_DONE, 0, 0, path));
				return 0;
			} catch (InterruptedException e) {
				// Bytes received so far stay for resume (DownloadFile's record, or the pmag).
				endRow(id, EBookBook.STATUS_CANCELED);
				if (mWorker != this) {
					throw e; // cancel all
				}
				// this book cancelled alone: the next one goes on
				interrupted();
				return 0;
			} catch (EBITrunkException e) {
				if (mVerbose) { Log.e(LOG_TAG, "trunk error: " + e.code + " " + e.getMessage()); }
				String message = (e.errResID != 0) ? getString(e.errResID) : e.getMessage();
				mBroadcaster.sendMessage(mBroadcaster.obtainMessage(NETWORK_ERROR, e.code, 0, message));
			} catch (Exception e) {
				if (mVerbose) { e.printStackTrace(); }
				// A transfer broken in saveToFile keeps its .tmp for resume, a registered .part
				// its pages; a bad or unregistered file is removed.
				if (unregistered) {
					df.deleteLocalFile();
				}
			} finally {
				if (df != null) {
					df.close();
				}
			}
			endRow(id, EBookBook.STATUS_FAILED);
			if (path != null) {
				BookExtraDataManager.getInstance(EBIDownloadServiceHB.this).onDownloadFailed(path);
			}
			mBroadcaster.sendMessage(mBroadcaster.obtainMessage(DOWNLOAD_DONE, -1, 0, null));
			return 1;
		}
	}
}
