/*
 * Runs a bound Android service that downloads queued books one at a time on a background thread
 * and reports each stage to remote observers. Clients bind with the IEBIDownload action, register
 * IEBIDownloadCallback objects and call startDownload, which starts a Worker. The Worker walks the
 * download table and fetches each book, either from the row's own URL or through a trunk session
 * (downloadBook, then a POST with the session and process ids). It writes each book to a .tmp
 * file, renames and registers it, and tells the trunk to commit or roll back through
 * downloadBookNotify. The Worker posts messages to hHandler, which broadcasts them to the
 * callbacks under mLock, shows status-bar notices and stops the service on failure, cancel or
 * completion.
 */
package jp.zensatec.ebireader.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.telledex.androidlib.crypt.DES;
import com.telledex.androidlib.net.SimpleHttpClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.EnvID;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.BookExtraDataManager;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookDownload;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class EBIDownloadService  extends Service {

	/**
	 * Message codes for hHandler. START_DOWNLOAD and DOWNLOAD_PROGRESS carry the download row id
	 * in arg1; arg2 holds the content length or the bytes written so far. DOWNLOAD_DONE carries a
	 * map in obj. The code 0, which has no constant, means the worker has left its loop.
	 */
	private static final int START_DOWNLOAD = 1000;
	private static final int DOWNLOAD_PROGRESS = 1001;
	private static final int DOWNLOAD_DONE = 1002;
	private static final int DOWNLOAD_CANCEL = 1003;
	private static final int PREPARE_DOWNLOAD = 1004;
	/**
	 * Failure codes. Both map to downloadError with a reason of 0 or 1, post the error notice and
	 * stop the service.
	 */
	private static final int DOWNLOAD_FAILED = 2000;
	private static final int NO_FREE_SPACE = 2001;
	/**
	 * Size limit for the existing log file: 32 × 1024 = 32768 bytes. saveLog discards a larger
	 * file before it writes.
	 */
	private static final int MAX_LOG_SIZE = (32 * 1024);
	private static final String LOG_FILE = "download.txt";
	/**
	 * Key passed to DES.encryptDotNet and DES.decryptDotNet when saveLog reads and writes the log
	 * file.
	 */
	private static final String LOG_KEY = "YOUR_LOG_KEY";

	/**
	 * Set in onCreate to the simple class name, so every log line of the service and the Worker
	 * uses that tag.
	 */
	protected String LOG_TAG;
	/**
	 * Gates almost all logging. onCreate sets it from the "verbose" preference, which defaults to
	 * true only when the package release is above 90.
	 */
	protected boolean mVerbose = false;

	/**
	 * Stays null when the "wakelock" preference is false. downloadAll acquires it and only
	 * stopMyService releases it.
	 */
	private PowerManager.WakeLock wakelock;
	/**
	 * Device environment id read in onCreate. It is appended as "&id=" to stored download URLs and
	 * passed to Utils.registerBook.
	 */
	private String mEnvID;

	/**
	 * Endpoint that receives the POST with sessionid and procid after downloadBook has obtained a
	 * process id from the trunk.
	 */
	private String DOWNLOAD_EBIJA_URI = Build.getTrunkServer()+"download_ebija.asp";

	/**
	 * Columns read from the download table. The constants below index this array; "status" (index
	 * 6) is only written, never read by index.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", "title", "bookId", // 0, 1, 2
		"langId", "downloadURL", "ebiFilename", // 3, 4, 5
		"status" // 6
		};
	private static final int COLUMN_ID        = 0;
	private static final int COLUMN_TITLE     = 1;
	private static final int COLUMN_BOOK_ID   = 2;
	private static final int COLUMN_LANG_ID   = 3;
	private static final int COLUMN_URL = 4;
	private static final int COLUMN_EBI_FILE = 5;

	Uri mLaunchUri = null;
	/**
	 * Remote observers. register and unregister come through the binder stub, and each broadcast
	 * loop walks this list.
	 */
	private final RemoteCallbackList<IEBIDownloadCallback> mCallbacks = new RemoteCallbackList<IEBIDownloadCallback>();

	/**
	 * Created lazily by connect on the first trunk request and kept for later ones.
	 */
	private EBIHttpClient mClient;
	/**
	 * Session id returned by the last successful connect. It is added to downloadBook results and
	 * passed to every trunk call; it is cleared before a retry.
	 */
	private String mSession = null;
	/**
	 * Set to true just before the single retry. connect passes it to EBIHttpClient.connect and
	 * clears it once the connect succeeds.
	 */
	private boolean mRetry = false;

	/**
	 * Monitor that keeps broadcasts from sendError, which runs on the worker thread, and from
	 * hHandler, which runs on the main thread, from overlapping on mCallbacks.
	 */
	private Object mLock = new ReentrantLock();

	/**
	 * Wraps the client's own redirect handler and leaves every redirect decision to it. It only
	 * records the last path segment of each Location header, so the Worker can name the file after
	 * the redirect target.
	 */
	private class ourRedirectHandler implements RedirectHandler {
		RedirectHandler mRedirector;
		String mRedirectedFile = null;
		public ourRedirectHandler(RedirectHandler orig) {
			mRedirector = orig;
		}
		/**
		 * Returns null when no redirect was followed, so the Worker falls back to the Content-Type
		 * name.
		 */
		public String getFileName() {
			return mRedirectedFile;
		}
		public URI getLocationURI(HttpResponse response,
				HttpContext context) throws ProtocolException {
			Header[] locations = response.getHeaders("Location");
			for (Header item : locations) {
				String loc = item.getValue();
				mRedirectedFile = loc.substring(loc.lastIndexOf('/') + 1);
				if (mVerbose) {
					Log.d(LOG_TAG, "Location="+loc+",ebija="+mRedirectedFile);
				}
			}
			return mRedirector.getLocationURI(response, context);
		}

		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			return mRedirector.isRedirectRequested(response, context);
		}
		
	}

	/**
	 * Called when the service is first created; sets up logging, the
	 * environment id and the optional wakelock
	 */
	@Override
	public void onCreate() {
		int pkgRelease;
		LOG_TAG = this.getClass().getSimpleName();
		pkgRelease = Build.getPackageRelease(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// An explicit "verbose" preference overrides the default. Otherwise a release of 91 or
		// more turns verbose logging on.
		mVerbose = prefs.getBoolean("verbose", pkgRelease > 90);
    	
    	// Release 99 loads test overrides from test.properties. A missing or unreadable file only
    	// prints a stack trace and leaves Build.testProperties empty or partly filled, so later
    	// lookups fall back to normal behaviour.
    	if (pkgRelease==99) {
    		Build.testProperties = new Properties();
    		try {
    			FileInputStream ins = new FileInputStream(Build.TEST_BOOK_DIR+File.separator+"test.properties");
    			try {
    				Build.testProperties.load(ins);
    			} finally {
    				ins.close();
    			}
    			if (mVerbose) { Log.d(LOG_TAG, "Loaded test.properties"); }
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}

		if (mVerbose) { Log.d(LOG_TAG, "*** "+LOG_TAG+": mVerbose="+mVerbose); }

		super.onCreate();
		EnvID eIDinst = new EnvID(getApplication());
		mEnvID = eIDinst.getEnvID();
		
		// The wake lock is only created here. The Worker acquires it when a run starts.
		boolean enableWakelock=prefs.getBoolean("wakelock", true);
		if (enableWakelock) {
			PowerManager pwrMgr = (PowerManager)getSystemService(POWER_SERVICE);
			wakelock = pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ebiReader");
			if (mVerbose) { Log.d(LOG_TAG, "Wakelock enabled"); }
		}
	}

	/**
	 * Called when something binds to us. Returns the download interface only
	 * when the action names IEBIDownload.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Any other action gets a null binder, so the bind yields no interface.
		return IEBIDownload.class.getName().equals(intent.getAction()) ? EBIServiceIf
				: null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (mVerbose) { Log.d(LOG_TAG, "===> onStart"); }
		super.onStart(intent, startId);
	}

	/**
	 * The running Worker, or null. inDownload reports whether it is set, and startDownload starts
	 * a new worker only while it is null.
	 */
	Thread tDownloader;
	/**
	 * The last worker passed to cancelDownload. The next worker joins it before touching the table
	 * or the files.
	 */
	Thread tCanceled;

	@Override
	public void onDestroy() {
		if (mVerbose) { Log.d(LOG_TAG, "*** "+LOG_TAG+" ===> onDestroy"); }
		super.onDestroy();
	}

	/**
	 * Asks the trunk to prepare a book and returns the client's result map with "sessionid" added,
	 * or null when connect fails or the request throws. Session errors 1001 and 1002 cause one
	 * retry with a fresh login. For example, the first call sees 1001, sets mRetry and recurses;
	 * the inner call captures retried as true, and connect(true) logs in again. If that call also
	 * fails with 1001, it does not retry, and sendError stays silent for that code.
	 */
	public Map<String,String> downloadBook(String bookid, String langid) {
		Map<String,String> result = null;
		int connect_status = -1;
		// a call made as the retry does not retry again
		boolean retried = mRetry;
		
		connect_status = connect();
		if (connect_status != 0) {
			return result;
		}
		try {
			if (mVerbose) { Log.d(LOG_TAG, "downloadBook:bookid="+bookid); }
			result = mClient.downloadBook(mSession, bookid, langid);
			if (result != null) {
				result.put("sessionid", mSession);
			}
		} catch (EBIHttpException ebie) {
			if (mVerbose) { Log.e(LOG_TAG, ebie.toString()); }
			// retry once with a fresh session
			if (retried == false && mRetry == false && (ebie.code==1001 || ebie.code==1002)) {
				mRetry = true;
				mSession = null;
				return downloadBook(bookid, langid);
			}
			// Other errors, and a second session error, go to the callbacks with messages from the
			// download-book status map.
			sendError(ebie, EBIHttpClient.mDownloadBookStatus);
		}
		return result;
	}

	/**
	 * Tells the trunk to "commit" or "rollback" the process id that downloadBook returned. It uses
	 * the same one-time session retry as downloadBook and reports errors with the notify status
	 * map.
	 */
	public void downloadBookNotify(String procid, String mode) {
		int connect_status = -1;
		// a call made as the retry does not retry again
		boolean retried = mRetry;

		connect_status = connect();
		if (connect_status != 0) {
			return;
		}
		try {
			if (mVerbose) { Log.d(LOG_TAG, "iDownloadBookNotify:procid="+procid); }
			mClient.downloadBookNotify(mSession, procid, mode);
		} catch (EBIHttpException ebie) {
			if (mVerbose) { Log.e(LOG_TAG, ebie.toString()); }
			// retry once with a fresh session
			if (retried == false && mRetry == false && (ebie.code==1001 || ebie.code==1002)) {
				mRetry = true;
				mSession = null;
				downloadBookNotify(procid, mode);
			}
			sendError(ebie, EBIHttpClient.mDownloadBookNotifyStatus);
		}
	}

	/**
	 * Returns 0 once mSession holds a session and -1 after a connect error, which has already been
	 * reported through sendError.
	 */
	protected int connect() {
		if (mClient==null) {
			mClient = new EBIHttpClient(this, mVerbose);
			if (mClient == null) { return -1; }
		}
		// The stored session id (settings) is used unless this is a retry, which logs in again with
		// the account that login stored; EBIHttpClient.connect keeps the new session id.
		try {
			mSession = mClient.connect(mRetry);
			mRetry = false;
		} catch (EBIHttpException ebie) {
			if (mVerbose) { Log.e(LOG_TAG, ebie.toString()); }
			sendError(ebie, EBIHttpClient.mTrunkConnectStatus);
			return -1;
		}
		return 0;
	}

	/**
	 * Turns an EBIHttpException into text and broadcasts it through networkListener. A negative
	 * code is an HTTP status negated: -404 formats HTTP_status_error with 404. Other codes are
	 * looked up in errMap, which must contain 9999 as its fallback.
	 */
	protected void sendError(EBIHttpException ebie, Map<Integer,Integer> errMap) {
		int resId;
		String errMsg;

		if (mVerbose) { Log.d(LOG_TAG, "sendError:code="+ebie.code); }
		
		if (ebie.code < 0) {
			errMsg = String.format(getString(R.string.HTTP_status_error), -ebie.code);
		} else {
			// An unmapped code, or one mapped to 0, takes the message of 9999.
			Integer mapped = errMap.get(ebie.code);
			resId = (mapped == null || mapped == 0) ? errMap.get(9999) : mapped;
			errMsg = getString(resId);
		}
		// Session errors are never broadcast, whether or not the caller's retry succeeds.
		if (ebie.code == 1001 || ebie.code == 1002) {
			return;
		}
		synchronized(mLock) {
			// RemoteCallbackList allows one broadcast at a time, and beginBroadcast must be paired
			// with finishBroadcast. mLock serialises this with the handler's broadcasts. A
			// callback that throws RemoteException is skipped; the others still get the event.
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).networkListener(
						ebie.code, errMsg);
				} catch (RemoteException e) {
					continue;
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Releases the wakelock if held and stops this service.
	 */
	public void stopMyService() {
		// Every path that ends a run (failure, no free space, cancel, completion) comes through
		// here, so the wake lock is not left held.
		if (wakelock != null && wakelock.isHeld()) {
			wakelock.release();
		}
		stopSelf();
	}

	/*
	 * Post notificate when download file failed 
	 */
	private void postErrorNotify() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The "download_notice" preference, default true, turns both the failure notice and the
		// success notice off.
		boolean downloadNotice = prefs.getBoolean("download_notice", true);
		if (downloadNotice == false) {
			return;
		}
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(this, DownloadActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		post(R.string.failed_to_download_book, android.R.drawable.stat_sys_warning, getText(R.string.download), contentIntent);
	}

	/** Shows a status-bar notice with the text of resId, under that id, on the app's channel. */
	private void post(int resId, int icon, CharSequence title, PendingIntent contentIntent) {
		// The notification id is the text's resource id, so a new failure notice replaces an older
		// one. Likewise, each completion notice replaces the previous completion notice.
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		String channel = getString(R.string.default_notification_channel_id);
		// Notification channels exist only from API 26, so older systems skip this call.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			mNM.createNotificationChannel(new NotificationChannel(channel, getText(R.string.download), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, channel).setSmallIcon(icon)
				.setTicker(getText(resId)).setContentTitle(title).setContentText(getText(resId))
				.setContentIntent(contentIntent).setAutoCancel(true).build();
		mNM.notify(resId, notification);
	}

	/*
	 * Post notificate when download file successed 
	 */
	private void postNotify(String title, Uri bookUri) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean downloadNotice = prefs.getBoolean("download_notice", true);
		if (downloadNotice == false) {
			return;
		}
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(this, BookViewActivity.class);
		notificationIntent.setData(bookUri);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		post(R.string.complete_to_download, android.R.drawable.stat_sys_download_done, title, contentIntent);
	}

	/**
	 * Relays events from the download thread to the registered callbacks
	 */
	Handler hHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id;
			switch (msg.what) {
			// arg2 is the running byte total, which counts up to the content length reported in
			// START_DOWNLOAD.
			case DOWNLOAD_PROGRESS:
				id = msg.arg1;
				int psize = msg.arg2;
				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).notifyProgress(id,
									psize);
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				break;
			case START_DOWNLOAD:
				id = msg.arg1;
				int size = msg.arg2;
				// The size shown here is the Content-Length cast to int; it is -1 when the server
				// sends no length.
				if (mVerbose) { Log.d(LOG_TAG, "start download:id="+id+",size="+size); }

				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).startDownload(id,
									size);
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				break;
			case PREPARE_DOWNLOAD:
				id = msg.arg1;
				if (mVerbose) { Log.d(LOG_TAG, "prepare download:id="+id); }

				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).prepareDownload(id);
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				break;
			case DOWNLOAD_FAILED:
				if (mVerbose) { Log.e(LOG_TAG, "**** DOWNLOAD ERROR ****"); }

				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							// Reason 0 means a general failure and 1 means no free space. Both
							// cases post the error notice and stop the service.
							mCallbacks.getBroadcastItem(i).downloadError(0);
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				postErrorNotify();
				stopMyService();
				break;
			case NO_FREE_SPACE:
				if (mVerbose) { Log.e(LOG_TAG, "**** NO FREE SPACE ****"); }

				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).downloadError(1);
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				postErrorNotify();
				stopMyService();
				break;
			case DOWNLOAD_DONE:
				// The map holds "uri" (the book's content URI) and "title". The service keeps
				// running, because the worker goes on to the next row.
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				Uri uri = (Uri) map.get("uri");
				String title = (String) map.get("title");
				if (mVerbose) { Log.d(LOG_TAG, "end download:uri="+uri); }

				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).endDownload(
									uri.toString());
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				postNotify(title, uri);
				break;
			case DOWNLOAD_CANCEL:
				if (mVerbose) { Log.e(LOG_TAG, "**** DOWNLOAD CANCEL ****"); }
				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).downloadCanceled();
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				// A cancel stops the service without posting any notice.
				stopMyService();
				break;
			// Sent by the worker after it leaves its loop normally, including the break after a
			// failed trunk request.
			case 0:
				if (mVerbose) { Log.e(LOG_TAG, "**** DOWNLOAD COMPLETE ****"); }
				synchronized (mLock) {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).completed();
						} catch (RemoteException e) {
							continue;
						}
					}
					mCallbacks.finishBroadcast();
				}
				stopMyService();
				break;
			default:
				break;
			}
		}
	};

	/*
	 * Implementation of IEBIDownload.aidl
	 */
	private IEBIDownload.Stub EBIServiceIf = new IEBIDownload.Stub() {

		// synchronized on the stub, so startDownload and cancelDownload cannot interleave when
		// updating tDownloader and tCanceled.
		@Override
		public synchronized int startDownload() throws RemoteException {
			// Only one Worker is started. A call while a worker is recorded returns 0 and starts
			// nothing. A new worker first waits for a cancelled one to finish.
			if (tDownloader == null) {
				tDownloader = new Worker(tCanceled);
				tDownloader.start();
			}
			return 0;
		}

		@Override
		public synchronized int cancelDownload() throws RemoteException {
			if (tDownloader != null) {
				Thread wasDL = tDownloader;
				tCanceled = wasDL;
				tDownloader = null;
				wasDL.interrupt();
				return 0;
			}
			return -1;
		}

		@Override
		public boolean inDownload() throws RemoteException {
			if (mVerbose) {
				Log.d(LOG_TAG, "Download=" + (tDownloader != null));
			}
			return (tDownloader == null) ? false : true;
		}

		/**
		 * Register a new client observer.
		 */
		@Override
		public void registerCallback(IEBIDownloadCallback cb) throws RemoteException {
			// RemoteCallbackList keeps the callbacks registered here and unregister removes them.
			// Broadcasts reach every callback registered at the moment beginBroadcast is called.
			mCallbacks.register(cb);
		}

		/**
		 * Unregister an existing client observer.
		 */
		@Override
		public 	void unregisterCallback(IEBIDownloadCallback cb)
				throws RemoteException {
			mCallbacks.unregister(cb);
		}
	};

	/**
	 * One thread per run. Each Worker collects its own log lines in downloadLog, and saveLog
	 * writes them when the run ends.
	 */
	private class Worker extends Thread {
		/** the cancelled worker this one waits for, or null */
		private final Thread mPrevious;

		Worker(Thread previous) {
			mPrevious = previous;
		}

		StringBuffer downloadLog = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");

		private String stamp() {
			return sdf.format(new Date())+": ";
		}

		private void closeQuietly(Closeable s) {
			if (s == null) return;
			try {
				s.close();
			} catch (IOException e) {
				// ignored
			}
		}

		/**
		 * Returns name unchanged once both the final name and its .tmp form resolve inside
		 * BOOK_DIR. For example, "../x.ebija" canonicalises to the parent directory and throws
		 * IOException, which the download loop handles as a failed book.
		 */
		private String bookFileName(String name) throws IOException {
			String base = new File(Build.BOOK_DIR).getCanonicalPath() + File.separator;
			String[] names = { name, name.replace(".ebija", ".tmp") };
			for (String n : names) {
				String target = new File(Build.BOOK_DIR + File.separator + n).getCanonicalPath();
				if (!target.startsWith(base)) {
					throw new IOException("invalid file name: " + name);
				}
			}
			return name;
		}

		@Override
		public void run() {
			try {
				if (mPrevious != null) {
					// Waits until a cancelled worker has deleted its temp file and written its row
					// status, so the two runs never share a row or a file.
					mPrevious.join();
				}
				downloadAll();
			} catch (InterruptedException e) {
				// cancelled while waiting: nothing was started
				if (mVerbose) { Log.d(LOG_TAG, "Interrupted"); }
			} finally {
				// done: the next startDownload (and inDownload) see no worker
				if (tDownloader == this) tDownloader = null;
			}
		}

		/**
		 * Processes every queued row in cursor order. A row is either already in the library,
		 * downloaded and registered, or turned into a failure, no-space or cancel event that ends
		 * the whole run.
		 */
		private void downloadAll() {
			if (wakelock != null) {
				if (mVerbose) { Log.d(LOG_TAG, "Wakelock aquired"); }
				wakelock.acquire();
			}

			// Selects rows with status 0 or above. This method writes status 1 (downloading), 2
			// (failed) and 3 (cancelled).
			Cursor c = getContentResolver().query(EBookDownload.CONTENT_URI, PROJECTION, "status>=0", null, null);

			String path;
			long length = 0;
			StatFs fs;
			// Free space is measured once per run. If StatFs throws, length stays 0, and any book
			// with a positive length then fails the space check.
			try {
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				fs = new StatFs(path);
				length = (long) fs.getBlockSize()
						* (long) fs.getAvailableBlocks();
				if (mVerbose) {
					Log.d(LOG_TAG, "path=" + path + ",free space="
						+ (length / 1024) + "kb");
				}
			} catch (Exception e) {
				if (mVerbose) {
					e.printStackTrace();
				}
			}
			// The test property "test.free_space", in bytes, replaces the measured value.
			String vFreeSpace = Build.getTestProperties("test.free_space");
			if (vFreeSpace != null) {
				length = Long.parseLong(vFreeSpace);
				Log.d(LOG_TAG, "test to set free space=" + (length / 1024)
						+ "kb");
			}

			while (c.moveToNext()) {
				String dlurl = c.getString(COLUMN_URL);
				if (mVerbose) { Log.d(LOG_TAG, "download:url="+dlurl); }

				InputStream fin = null;
				FileOutputStream fout = null;
				SimpleHttpClient hcl = null;
				File f;
				File f2 = null;
				String fname = null;
				int total = 0;
				Uri bookUri = null;
				Map<String, String> result = null;
				int _id = c.getInt(COLUMN_ID);
				if (mVerbose) { Log.d(LOG_TAG, "Worker:id="+_id); }

				Uri downloadUri = ContentUris
						.withAppendedId(EBookDownload.CONTENT_URI, _id);

				String book_id = c.getString(COLUMN_BOOK_ID);
				if (mVerbose) { Log.d(LOG_TAG, "checking duplicate:bookid="+book_id); }
				// If the book is already in the library with its file, the queued row is dropped
				// and DOWNLOAD_DONE reports the existing book. No network request is made.
				Cursor duplicate = getContentResolver().query(EBookBook.CONTENT_URI, new String[]{"_id", "bookName"}, "bookId=? AND fileURI<>?", new String[]{book_id, ""}, null);
				int dcount = duplicate.getCount();
				if (dcount > 0) {
					if (mVerbose) { Log.d(LOG_TAG, "Same book exists already: book_id="+book_id); }
					downloadLog.append("-----\n"+stamp()+"same book exists bookid="+book_id+"\n");
					getContentResolver().delete(downloadUri, null, null);
					duplicate.moveToFirst();
					Uri bkUri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, duplicate.getInt(0));
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", duplicate.getString(1));
					map.put("uri", bkUri);
					hHandler.sendMessage(hHandler.obtainMessage(
							DOWNLOAD_DONE, map));
					duplicate.close();
					continue;
				}

				duplicate.close();
				try {
					hHandler.sendMessage(hHandler.obtainMessage(PREPARE_DOWNLOAD, _id));
					// A row with its own URL is fetched directly with the env id appended. A row
					// without one goes through the trunk, which needs a session and a process id.
					if (dlurl != null) {
						downloadLog.append("-----\n"+stamp()+"prepare ebdl="+dlurl+"\n");
						hcl = new SimpleHttpClient(dlurl+"&id="+mEnvID, SimpleHttpClient.DEFAULT, null, mVerbose);
					} else {
						String langid = c.getString(COLUMN_LANG_ID);
						// An empty or missing language id is sent as "XX".
						if (langid == null || langid.length() < 1) {
							langid = "XX";
						}
						String bookid = c.getString(COLUMN_BOOK_ID);
						downloadLog.append(stamp()+"prepare trunk bookid="+bookid+"\n");
						result = downloadBook(bookid, langid);
						// No process id, so nothing can be fetched. The row is marked failed and
						// the loop ends; the code after the loop still saves the log and sends 0.
						if (result == null) {
							ContentValues values = new ContentValues();
							values.put("status", 2);
							getContentResolver().update(downloadUri, values, null, null);
							downloadLog.append(new Date()+": failed to start download\n");
							hHandler.sendEmptyMessage(DOWNLOAD_FAILED);
							break;
						}
						List<NameValuePair> nvp = new ArrayList<NameValuePair>();
						nvp.add(new BasicNameValuePair("sessionid", result.get("sessionid")));
						nvp.add(new BasicNameValuePair("procid", result.get("procid")));
						hcl = new SimpleHttpClient(DOWNLOAD_EBIJA_URI, SimpleHttpClient.RequestType.POST, nvp, mVerbose);
					}
					// The wrapper must be installed before getResponse so that it sees the
					// Location headers of the redirects it follows.
					ourRedirectHandler rh = new ourRedirectHandler(hcl.getRedirectHandler());
					hcl.setRedirectHandler(rh);
					HttpResponse res = hcl.getResponse();
					StatusLine status;
					HttpEntity entity;
					status = res.getStatusLine();
					entity = res.getEntity();
					long rlen = entity.getContentLength();
					Header ctype = entity.getContentType();
					if (mVerbose) { Log.d(LOG_TAG, "type=" + String.valueOf(entity.getContentType())); }
					// The file name comes from the row's ebiFilename, else from the redirect
					// target, else from the text after "name=" in Content-Type. For example,
					// "application/octet-stream; name=abc.ebi" gives "abc.ebi".
					String ebi_filename = c.getString(COLUMN_EBI_FILE);
					String candidate = null;
					if (ebi_filename != null && ebi_filename.length() > 0) {
						candidate = ebi_filename;
					} else {
						String rname = rh.getFileName();
						if (rname != null) {
							candidate = rname;
						} else {
							int ctypePos = ctype.getValue().indexOf("name=");
							if (ctypePos != -1) {
								ctypePos += 5;
								candidate = ctype.getValue().substring(ctypePos);
							}
						}
					}
					// The book is stored under the .ebija extension: "abc.ebi" becomes
					// "abc.ebija".
					if (candidate.endsWith(".ebi")) {
						candidate = candidate.replace(".ebi", ".ebija");
					}
					fname = bookFileName(candidate);
					if (mVerbose) { Log.d(LOG_TAG, "response="+status.getStatusCode()+",length="+rlen+",fname="+fname); }
					// check enough disk space
					if ((length - (rlen * 2)) < 0) {
						// Trunk downloads release the reserved process with a rollback before the
						// row is marked failed.
						if (dlurl == null) {
							downloadBookNotify(result.get("procid"), "rollback");
							downloadLog.append(stamp()+"download failed: rollback to trunk\n");
						}
						ContentValues values = new ContentValues();
						values.put("status", 2);
						getContentResolver().update(downloadUri, values, null, null);
						hHandler.sendEmptyMessage(NO_FREE_SPACE);
						downloadLog.append(stamp()+"not enough free space. abort download\n");
						// Rows after this one are not tried. The run ends with NO_FREE_SPACE and
						// its log is saved.
						c.close();
						saveLog();
						return;
					}
					hHandler.sendMessage(hHandler.obtainMessage(START_DOWNLOAD, _id, (int)rlen));
					{
						// Marks the row as downloading before any byte is written.
						ContentValues values = new ContentValues();
						values.put("status", 1);
						getContentResolver().update(downloadUri, values, null, null);
					}
					fin = entity.getContent();
					
					// Bytes go to a .tmp file first, so an interrupted copy never leaves a file
					// under the book name: "abc.ebija" is written to "abc.tmp".
					f = new File(Build.BOOK_DIR + File.separator
							+ fname.replace(".ebija", ".tmp"));
					downloadLog.append(stamp()+"downloading to file="+f.getAbsolutePath()+"\n");
					f.createNewFile();
					// BookExtraDataManager is told the final path. Every path after this point
					// reports either onDownloadFinished or onDownloadFailed.
					BookExtraDataManager.getInstance(EBIDownloadService.this).onDownloadStart(Build.BOOK_DIR + File.separator + fname);
					fout = new FileOutputStream(f);
					byte[] iobuff = new byte[65536];
					int len;
					total = 0;
					while ((len = fin.read(iobuff)) > 0) {
						total += len;
						fout.write(iobuff, 0, len);
						// The interrupt flag is checked after each chunk is written, so a cancel
						// takes effect after at most one more read of up to 64 KiB.
						if (currentThread().isInterrupted()) {
							throw new InterruptedException();
						}
						// One progress message per chunk. total is an int, so it counts bytes up
						// to 2^31 - 1.
						hHandler.sendMessage(hHandler.obtainMessage(DOWNLOAD_PROGRESS,
							_id, total));
					}
					fout.close();
					fin.close();
					if (mVerbose) { Log.d(LOG_TAG, "download="+total+" of "+rlen); }
					downloadLog.append(stamp()+"download complete size="+total+"\n");
					// Only a byte count that equals Content-Length is accepted. A response without
					// a length (-1) never matches and takes the failure branch below.
					if (total == rlen) {
						f2 = new File(Build.BOOK_DIR + File.separator + fname);
						f.renameTo(f2);
						CharSequence bbDate = DateFormat.format("yyyy/MM/dd",
								System.currentTimeMillis());
						downloadLog.append(stamp()+"file renamed: "+fname+"\n");
						String condition = null;
						if (result != null) {
							condition = result.get("condition");
							if (mVerbose) { Log.d(LOG_TAG, "condition=["+condition+"]"); }
						}
						downloadLog.append(stamp()+"prepare to update db\n");
						// registerBook adds the renamed file to the library and returns its
						// content URI, or null, which routes to the rollback branch. "condition"
						// is passed on only for trunk downloads.
						bookUri = Utils.registerBook(
								EBIDownloadService.this, Build.BOOK_DIR,
								mEnvID, fname,
								2, (String)bbDate,
								null, condition, mVerbose);
					}
					if (bookUri != null) {
						if (mVerbose) { Log.d(LOG_TAG, "Commit"); }
						BookExtraDataManager.getInstance(EBIDownloadService.this).onDownloadFinished(Build.BOOK_DIR + File.separator + fname);
						downloadLog.append(stamp()+"insert to book db complete !\n");
						if (dlurl==null) {
							downloadLog.append(stamp()+"commit to trunk\n");
							// The trunk process is committed only after the book is registered
							// locally.
							downloadBookNotify(result.get("procid"), "commit");
						}
						// delete from download db
						getContentResolver().delete(downloadUri, null, null);
						downloadLog.append(stamp()+"delete from download db\n");
						Map<String, Object> map = new HashMap<String, Object>();
						// The notice title comes from the download row, not from the registered
						// book.
						map.put("title", c.getString(COLUMN_TITLE));
						map.put("uri", bookUri);
						hHandler.sendMessage(hHandler.obtainMessage(DOWNLOAD_DONE, map));
					} else {
						if (mVerbose) { Log.d(LOG_TAG, "Rollingback"); }
						BookExtraDataManager.getInstance(EBIDownloadService.this).onDownloadFailed(Build.BOOK_DIR + File.separator + fname);
						if (dlurl==null) {
							downloadLog.append(stamp()+"db update failed: rollback to trunk\n");
							downloadBookNotify(result.get("procid"), "rollback");
						}
						// If the rename happened, the final file is deleted; otherwise the .tmp
						// file is deleted.
						File ebi = (f2 != null && f2.exists()) ? f2 : f;
						if (ebi  != null) {
							if (ebi.exists()) {
								if (mVerbose) { Log.d(LOG_TAG, "deleting failed book="+ebi.getAbsolutePath()); }
								// The test property "test.not_delete.file" = "1" keeps the file
								// for inspection.
								if ("1".equals(Build.getTestProperties("test.not_delete.file"))) {
									Log.d(LOG_TAG, "Not delete file="+ebi.getAbsolutePath());
								} else {
									ebi.delete();
								}
							}
						}
						
						ContentValues values = new ContentValues();
						values.put("status", 2);
						getContentResolver().update(downloadUri, values, null, null);
						
						hHandler.sendEmptyMessage(DOWNLOAD_FAILED);
						downloadLog.append(stamp()+"update download db. abort download\n");
						c.close();
						saveLog();
						return;
					}
				} catch (InterruptedException irre) {
					if (mVerbose) { Log.d(LOG_TAG, "Interrupted"); }
					closeQuietly(fout);
					// shut the connection down: closing fin would first read the rest of the body
					if (hcl != null) hcl.close();
					if (dlurl==null) {
						downloadBookNotify(result.get("procid"), "rollback");
						downloadLog.append(stamp()+"download interrupted: rollback to trunk\n");
					}

					File ebi = new File(Build.BOOK_DIR + File.separator + fname.replace(".ebija", ".tmp"));
					if (ebi != null) {
						if (ebi.exists()) {
							if (mVerbose) { Log.d(LOG_TAG, "deleting failed book="+ebi.getAbsolutePath()); }
							ebi.delete();
						}
					}

					ContentValues values = new ContentValues();
					values.put("status", 3);
					getContentResolver().update(downloadUri, values, null, null);
					
					hHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
					c.close();
					saveLog();
					return;
				} catch (Exception e) {
					closeQuietly(fout);
					// shut the connection down: closing fin would first read the rest of the body
					if (hcl != null) hcl.close();
					downloadLog.append(stamp()+"failed to download: "+e.getMessage()+"\n");
					if (fname != null) {
						BookExtraDataManager.getInstance(EBIDownloadService.this).onDownloadFailed(Build.BOOK_DIR + File.separator + fname);
					}
					if (mVerbose) {
						Log.d(LOG_TAG, "Exception happen");
						e.printStackTrace();
					}
					if (dlurl==null) {
						downloadBookNotify(result.get("procid"), "rollback");
						downloadLog.append(stamp()+"download failed: rollback to trunk\n");
					}
					File ebi = new File(Build.BOOK_DIR + File.separator
							+ fname);
					if (fname != null) {
						new File(Build.BOOK_DIR + File.separator + fname.replace(".ebija", ".tmp")).delete();
					}
					// delete failed book file
					if (ebi != null) {
						if (ebi.exists()) {
							if (mVerbose) { Log.d(LOG_TAG, "deleting failed book="+ebi.getAbsolutePath()); }
							ebi.delete();
						}
					}
							
					ContentValues values = new ContentValues();
					values.put("status", 2);
					getContentResolver().update(downloadUri, values, null, null);
					hHandler.sendMessage(hHandler.obtainMessage(DOWNLOAD_FAILED));
					c.close();
					saveLog();
					return;
				}
				// Re-runs the query so the next moveToNext sees the table after this row was
				// deleted or updated.
				c.requery();

			}
			// Reached when the queue is empty or after the break. The log is saved before message
			// 0 stops the service.
			c.close();
			saveLog();
			hHandler.sendEmptyMessage(0);
		}

		/**
		 * If the existing log is larger than MAX_LOG_SIZE (32 × 1024 = 32768 bytes), it is deleted
		 * before appending. The buffer is appended to the old text and the whole file is encrypted
		 * again, unless the test property turns encryption off.
		 */
		void saveLog() {
			String dir_path = getFilesDir().getPath();
			String fname = dir_path + File.separator + LOG_FILE;
			File logFile = new File(fname);
			try {
				// The file stays one encrypted message (the log readers decrypt it whole): the old
				// text is read back and written again with this run's lines after it.
				byte[] old = new byte[0];
				if (logFile.exists()) {
					FileInputStream fin = new FileInputStream(logFile);
					// available() stands in for the file size here. An oversized file is deleted,
					// and the run's lines start a new log.
					if (fin.available() > MAX_LOG_SIZE) {
						fin.close();
						logFile.delete();
					} else {
						old = new byte[fin.available()];
						new java.io.DataInputStream(fin).readFully(old);
						fin.close();
					}
				}
				boolean plain = "1".equals(Build.getTestProperties("test.log.noencypt"));
				try {
					// An old log that fails to decrypt is dropped, so the new file holds only this
					// run's lines.
					if (!plain && old.length > 0) old = DES.decryptDotNet(old, LOG_KEY);
				} catch (Exception e) {
					old = new byte[0];
				}
				// Bytes and text are converted with the platform default charset in both
				// directions.
				byte[] logData = (new String(old) + downloadLog).getBytes();
				if (!plain) {
					logData = DES.encryptDotNet(logData, LOG_KEY);
				}
				// The file is overwritten with the whole combined message, not appended to.
				FileOutputStream fout = new FileOutputStream(logFile);
				fout.write(logData);
				fout.close();
			} catch (Exception e) {
				if (mVerbose) { e.printStackTrace(); }
			}
		}
	};
}
