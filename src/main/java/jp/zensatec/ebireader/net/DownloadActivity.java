/*
 * Handles an EBDL link by decoding it, turning it into rows of the download table, and asking a
 * bound download service to fetch them, while showing progress in a list. A background thread
 * decodes the link, which is either inline or fetched over HTTP and may have an XOR-encoded body.
 * The decoded text is either an action to run or a list URL whose entries are inserted as download
 * rows. Service callbacks arrive on binder threads and are forwarded as messages to handlers on
 * the main thread, which update the flags mDownloading, mDownloadError, mLaunchReader and
 * mErrorProcess and then refresh the buttons. A download started before the service is bound is
 * deferred through mPendingStart until onServiceConnected runs.
 */
package jp.zensatec.ebireader.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telledex.androidlib.crypt.Digest;
import com.telledex.androidlib.net.SimpleHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.EnvID;
import jp.zensatec.ebireader.ListActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.TrunkroomActivity;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookDownload;
import jp.zensatec.ebireader.prefs.SyncTrunk;

import org.apache.http.client.HttpResponseException;

/**
 * Download activity, communicates to service via AIDL
 */
public class DownloadActivity extends ListActivityBase implements View.OnClickListener {

	/** Failure of building the download list */
	private static final int DOWNLOAD_ERROR = 1;
	/** Download int from service **/
	private static final int START_DOWNLOAD = 1000;
	private static final int DOWNLOAD_PROGRESS = 1001;
	private static final int DOWNLOAD_DONE = 1002;
	private static final int DOWNLOAD_CANCEL = 1003;
	private static final int PREPARE_DOWNLOAD = 1004;
	/**
	 * Sent with the service's failure reason in arg1: 0 shows the generic failure message, 1 the
	 * not-enough-space message, and any other value shows nothing.
	 */
	private static final int DOWNLOAD_FAILED = 2000;
	/**
	 * Also reused as the success code of hListHandler; the two handlers are separate, so it does
	 * not clash with DOWNLOAD_ERROR there.
	 */
	private static final int DOWNLOAD_SUCCESS = 0;
	
	/** EBI Download Service */
	IEBIDownload sEBIDownload = null;
	/** EBDL contains an action instead of a download list */
	private static final int EBDL_ACTION = 2;
	/**
	 * Each magic string is put in front of the 18-char header and hashed with MD5 to build the XOR
	 * key for EBDL versions 1 to 3.
	 */
	private static final String VER1_MAGIC = "NoActiveX";	// EBDL ver1
	private static final String VER2_MAGIC = "eBT4BenQ";	// EBDL ver2
	private static final String VER3_MAGIC = "TrunkAccess";	// EBDL ver3

	/**
	 * The list of download rows; DOWNLOAD_PROGRESS draws progress only into its first child view.
	 */
	ListView mListView = null;
	SimpleCursorAdapter mAdapter = null;

	private Button mBackButton;
	private View mCancelButtons;
	private View mDownloadButtons;
	
	/**
	 * When true, the book is opened in the reader when DOWNLOAD_DONE arrives, and the completion
	 * dialog is suppressed.
	 */
	boolean mLaunchReader = false;
	/**
	 * Set while the service is downloading; it hides the download buttons, shows cancel, and
	 * blocks deleting rows.
	 */
	boolean mDownloading = false;
	/**
	 * Once set, updateButtons hides both button groups for the rest of this activity's life.
	 */
	boolean mDownloadError = false;
	/**
	 * Only the Back button stays enabled then.
	 */
	Uri mLaunchUri = null;
	private EnvID mEnvID;
	/**
	 * True while a network-error dialog is shown; it suppresses the other result dialogs until
	 * that dialog closes and finishes the activity.
	 */
	boolean mErrorProcess;
	/**
	 * Records a start request made before the service was bound, so onServiceConnected can replay
	 * it.
	 */
	private boolean mPendingStart = false;
	/**
	 * Result of bindService; onDestroy unbinds only when the bind succeeded.
	 */
	private boolean mBound = false;

	/**
	 * Total size from START_DOWNLOAD; 0 means the total is unknown and makes the progress bar
	 * indeterminate.
	 */
	private int mTotal = 0;
	private ProgressBar	mProgressBar = null;
	private TextView mSizeText = null;

	/**
	 * Spinner dialog shared by list building and service preparation; every place that dismisses
	 * it also sets it to null.
	 */
	private ProgressDialog mProgress;

	/** AIDL callback interface */
	private IEBIDownloadCallback mListener = new IEBIDownloadCallback.Stub() {
		/**
		 * Show network error reported by the service
		 * @param nStatus status code
		 * @param sMessage error message
		 */
		@Override
		public void networkListener(final int nStatus, final String sMessage)
		throws RemoteException {
			// The status code becomes msg.what, which hServiceHandler only logs; the message text
			// is what the user sees.
			hServiceHandler.sendMessage(hServiceHandler.obtainMessage(nStatus, sMessage));
		}

		@Override
		public void downloadError(int reason) throws RemoteException {
			// The reason travels in arg1 and selects which error text DOWNLOAD_FAILED shows.
			hDownloadHandler.sendMessage(hDownloadHandler.obtainMessage(
					DOWNLOAD_FAILED, reason, 0));
		}

		@Override
		public void startDownload(int utotal, int nowtotal) throws RemoteException {
			// Here utotal is logged as the id and nowtotal as the size; only nowtotal (arg2) is
			// used, and it becomes mTotal.
			if (mVerbose) Log.d(LOG_TAG, "Download started id=" + utotal + ",size=" + nowtotal);
			hDownloadHandler.sendMessage(hDownloadHandler.obtainMessage(
					START_DOWNLOAD, utotal, nowtotal));
		}

		@Override
		public void prepareDownload(int displayID) throws RemoteException {
			if (mVerbose) Log.d(LOG_TAG, "Prepare Download id=" + displayID);
			hDownloadHandler.sendMessage(hDownloadHandler.obtainMessage(
					PREPARE_DOWNLOAD, displayID));
		}

		// Sends nothing, so the DOWNLOAD_CANCEL case of hDownloadHandler is not reached from this
		// listener.
		@Override
		public void downloadCanceled() throws RemoteException {
		}

		@Override
		public void notifyProgress(int utotal, int nowtotal) throws RemoteException {
			// Only arg2, the current byte count, is read by the handler; the total comes from the
			// earlier START_DOWNLOAD.
			hDownloadHandler.sendMessage(hDownloadHandler.obtainMessage(
					DOWNLOAD_PROGRESS, utotal, nowtotal));
		}

		@Override
		public void completed() throws RemoteException {
			hDownloadHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
		}

		@Override
		public void endDownload(String uri) throws RemoteException {
			if (mVerbose) Log.d(LOG_TAG, "Download end uri=" + uri);
			// The handler parses this string as the reader's data URI when mLaunchReader is set.
			hDownloadHandler.sendMessage(hDownloadHandler.obtainMessage(
					DOWNLOAD_DONE, uri));
		}
	};

	/**
	 * Download Result Handler
	 */
	Handler hDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				if (mVerbose) Log.e(LOG_TAG, "**** DOWNLOAD COMPLETE ****");
				// No completion dialog is shown while a network error is on screen or when the
				// reader will be opened instead.
				if (!mErrorProcess && !mLaunchReader) {
					Utils.displayInfo(DownloadActivity.this, R.string.complete_to_download, hFinishHandler);
				}
				mDownloading = false;
				updateButtons();
				break;

			case DOWNLOAD_CANCEL:
				if (mVerbose) Log.e(LOG_TAG, "**** DOWNLOAD CANCEL ****");
				if (!mErrorProcess) {
					Utils.displayError(DownloadActivity.this, R.string.terminated_download, hFinishHandler);
				}
				mDownloading = false;
				mDownloadError = true;
				updateButtons();
				break;

			case DOWNLOAD_FAILED: {
				if (mVerbose) Log.e(LOG_TAG, "**** DOWNLOAD ERROR ****");
				int fail_reason = msg.arg1;
				// Any preparing spinner is closed first, so a failure during preparation doesn't
				// leave it on screen.
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
				}
				if (!mErrorProcess) {
					if (fail_reason == 0) {
						Utils.displayError(DownloadActivity.this, R.string.failed_to_download_book);
					} else if (fail_reason == 1) {
						Utils.displayError(DownloadActivity.this, R.string.not_enough_space_to_download_pre);
					}
				}
				mDownloading = false;
				mDownloadError = true;
				updateButtons();
				break;
			}
			case PREPARE_DOWNLOAD:
				try {
					// Creating and showing the dialog is guarded because the activity may already
					// be gone; on failure mProgress stays null.
					mProgress = new ProgressDialog(DownloadActivity.this);
					mProgress.setMessage(getString(R.string.prepare_for_download));
					mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgress.setCancelable(false);
					mProgress.show();
				} catch (Exception ex) {
					if (mVerbose) ex.printStackTrace();
					mProgress = null;
				}
				break;

			case START_DOWNLOAD:
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
				}
				// Stores the total for the following progress messages; arg1 is ignored here.
				mTotal = msg.arg2;
				break;

			case DOWNLOAD_PROGRESS:
				// Progress is drawn only into child 0, so it is skipped when the list is scrolled
				// past its first row.
				if (mListView.getFirstVisiblePosition() > 0)
					break;

				int now = msg.arg2;
				View v = mListView.getChildAt(0);
				if (v == null)
					break;
				// This searches the whole activity and hides the first status text it finds, which
				// lies in the first row shown.
				findViewById(R.id.text2).setVisibility(View.GONE); // Status Text
				mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
				mSizeText = (TextView)v.findViewById(R.id.download_size);
				mProgressBar.setVisibility(View.VISIBLE);
				mSizeText.setVisibility(View.VISIBLE);
				// With total 2000 and now 500 the label reads "500 / 2000" and the bar is a
				// quarter full; with total 0 only "500" is shown and the bar turns indeterminate.
				if (mTotal != 0) {
					mSizeText.setText(now + " / " + mTotal);
					mProgressBar.setProgress(now);			
					mProgressBar.setMax(mTotal);
				} else {
					mSizeText.setText(Integer.toString(now));
					mProgressBar.setIndeterminate(true);
				}

				break;

			case DOWNLOAD_DONE:
				// The cached row views are dropped because the adapter may recycle those views for
				// other rows.
				mProgressBar = null;
				mSizeText = null;
				if (mLaunchReader) {
					Intent intent = new Intent(DownloadActivity.this,
							BookViewActivity.class);
					intent.setData(Uri.parse((String)msg.obj));
					startActivity(intent);
					finish();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * AIDL Connection : This is called when service is available.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			sEBIDownload = IEBIDownload.Stub.asInterface(binder);
			try {
				// If the service is already busy, for example after this activity was recreated,
				// the UI switches to the downloading state through a handler message.
				if (sEBIDownload.inDownload()) {
					if (mVerbose) Log.d(LOG_TAG, "DOWNLOAD IN PROGRESS");
					hInDownloadHanlder.sendEmptyMessage(0);
				}
				// Registering here covers the first bind; later onResume calls register again
				// while the service stays bound.
				sEBIDownload.registerCallback(mListener);
				if (mVerbose) Log.d(LOG_TAG, "Service bound");
			} catch (RemoteException e) {
				if (mVerbose) e.printStackTrace();
			}
			updateButtons();
			// Replays a start requested before the binding completed.
			if (mPendingStart) {
				mPendingStart = false;
				startDownload();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// Later calls skip the remote calls while this is null, and startDownload defers
			// again.
			sEBIDownload = null;
		}
	};
    Cursor mDownloadCursor;

	private Handler hInDownloadHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so the flag and the buttons change on the UI thread.
			mDownloading = true;
			updateButtons();
		}
	};

	/**
	 * Service Handler : show error message via handler
	 */
	private Handler hServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mVerbose) Log.d(LOG_TAG, "handler=" + msg.what);
			// Set before the dialog opens so that result messages arriving meanwhile add no second
			// dialog.
			mErrorProcess = true;
			// When the user closes the dialog, hMessageEnd clears the flag and finishes the
			// activity.
			Utils.displayMessage(DownloadActivity.this, android.R.drawable.ic_dialog_alert, R.string.network_error, (String)msg.obj, hMessageEnd, 0);
		}
	};

	private Handler hMessageEnd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mErrorProcess = false;
			finish();
		}
	};

	AsyncTaskBase<Void, Void, Integer> mListGetter;
	List<Map<String, String>> mBooks;

	Thread tCreateList;
	Handler hListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each outcome of list building first closes the spinner that onStart opened.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				// A list built from an EBDL link opens the reader once the download ends.
				mLaunchReader = true;
				startDownload();
				break;
			case DOWNLOAD_ERROR:
				Utils.displayError(DownloadActivity.this, R.string.failed_to_download_book);
				updateButtons();
				break;
			case EBDL_ACTION:
				String ebdlURL = (String) msg.obj;
				String action = ebdlURL.substring("action://".length());
				doAction(action);
				break;
			default:
				break;
			}
		}
	};

	Handler hFinishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(this, savedInstanceState);
		// Bind to AIDL service
		Intent bind = new Intent(this, EBIDownloadService.class);
		// Starting the service as well as binding it lets it keep running after this activity
		// unbinds.
		startService(bind);
		// The service answers the action only; it is named too (an implicit intent cannot bind).
		Intent fire = new Intent(IEBIDownload.class.getName()).setClass(this, EBIDownloadService.class);
		mBound = bindService(fire, conn, Context.BIND_AUTO_CREATE);

		setContentView(R.layout.downloader);

		mBackButton = (Button)findViewById(R.id.back);
		mBackButton.setOnClickListener(this);

		mCancelButtons = findViewById(R.id.cancel_buttons);
		mDownloadButtons = findViewById(R.id.download_buttons);
		mCancelButtons.setVisibility(View.GONE);
		mDownloadButtons.setVisibility(View.GONE);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.download).setOnClickListener(this);
		findViewById(R.id.read).setOnClickListener(this);

		String[] from = { "title", "status" };
		int[] to = { R.id.text1, R.id.text2 };
		// The column order _id, title, status is what DownloadAdapter relies on when it reads
		// columns 1 and 2 by index; negative statuses are left out of the list.
		mDownloadCursor = managedQuery(EBookDownload.CONTENT_URI,
				new String[] { "_id",
							   "title",
							   "status" },
				"status>=0", null, null);
		SimpleCursorAdapter adapter = new DownloadAdapter(this,
				R.layout.download_item, mDownloadCursor, from, to);

		setListAdapter(adapter);
		mListView = getListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		mEnvID = new EnvID(getApplication());

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (mVerbose) Log.d(LOG_TAG, "intent:url=" + uri);
		// The tCreateList check keeps onStart from starting a second list-building thread when the
		// activity returns to the foreground.
		if (uri != null && tCreateList == null) {
			mProgress = new ProgressDialog(this);
			mProgress.setMessage(getString(R.string.prepare_for_download));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setCancelable(false);
			mProgress.show();
			tCreateList = new EBDLDownloader(uri);
			tCreateList.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.read:
			// Falls through on purpose: Read is Download with the reader opened afterwards.
			mLaunchReader = true;
		case R.id.download:
			startDownload();
			break;

		case R.id.cancel:
			cancelDownload();
			break;
		}
	}

	private void startDownload() {
		if (mVerbose)
			Log.d(LOG_TAG, "Downloading");

		// Without a service, the start is only remembered; onServiceConnected calls this method
		// again.
		if (sEBIDownload == null) {
			mPendingStart = true;
			return;
		}
		try {
			waitForBound();
			// The flag is set before the remote call so updateButtons shows the cancel buttons
			// even if the call throws.
			mDownloading = true;
			if (sEBIDownload != null) {
				sEBIDownload.startDownload();
			}
		} catch (RemoteException e) {
			if (mVerbose) e.printStackTrace();
		}
		updateButtons();
	}

	/**
	 * Blocks the calling thread, waking every Build.SERVICE_WAIT milliseconds until the service
	 * field is non-null; an interrupt is logged and the wait continues.
	 */
	private void waitForBound() {
		Object lock = new Object();
		while (sEBIDownload == null) {
			try {
				synchronized (lock) {
					lock.wait(Build.SERVICE_WAIT);
				}
			} catch (InterruptedException e) {
				if (mVerbose) Log.w(LOG_TAG, e.toString());
			}
		}
	}

	private void cancelDownload() {

		// 1 - Prepare Dialog for button select
		DialogInterface.OnClickListener doneButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming stops the service download if bound and closes the activity; on a
				// RemoteException it stays open.
				try {
					if (sEBIDownload != null) {
						sEBIDownload.cancelDownload();
					}
					finish();
				} catch (RemoteException e) {
					if (mVerbose) e.printStackTrace();
				}
			}
		};
		DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
			   .setCancelable(true)
			   .setMessage(getString(R.string.cancel_downloading));
		builder.setPositiveButton(R.string.done, doneButton);
		builder.setNegativeButton(R.string.cancel, cancelButton);
		builder.show();
	}
	
	@Override
	public void onResume() {
		if (mVerbose) Log.d(LOG_TAG, "onResume");
		super.onResume();
		
		// Callbacks are registered only while in the foreground; onPause removes them, so progress
		// sent while paused is not shown.
		if (sEBIDownload != null) {
			try {
				sEBIDownload.registerCallback(mListener);
			} catch (RemoteException e) {
				if (mVerbose) e.printStackTrace();
			}
		}
		updateButtons();
	}
	
	@Override
	public void onPause() {
		if (mVerbose) Log.d(LOG_TAG, "onPause");
		// The dialog is closed here so it does not outlive the paused window.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
		if (sEBIDownload != null) {
			try {
				sEBIDownload.unregisterCallback(mListener);
			} catch (RemoteException e) {
				if (mVerbose) e.printStackTrace();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (mVerbose) Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		// Unbind from the service
		if (mBound) {
			unbindService(conn);
		}
	}

	void updateButtons() {
		if (mVerbose) Log.d(LOG_TAG, "Buttons:error=" + mDownloadError);
		// An empty list or an earlier error shows no download or cancel buttons; otherwise
		// mDownloading chooses between the cancel and the download group.
		if (mDownloadCursor.getCount() == 0 || mDownloadError) {
			mBackButton.setEnabled(true);
			mCancelButtons.setVisibility(View.GONE);
			mDownloadButtons.setVisibility(View.GONE);
		} else if (mDownloading) {
			mBackButton.setEnabled(false);
			mCancelButtons.setVisibility(View.VISIBLE);
			mDownloadButtons.setVisibility(View.GONE);
		} else {
			mBackButton.setEnabled(true);
			mCancelButtons.setVisibility(View.GONE);
			mDownloadButtons.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, final long id) {
		// Rows can be deleted only when no download is running.
		if (!mDownloading) {
			if (mVerbose) Log.d(LOG_TAG, "onListItem:" + id);
			DialogInterface.OnClickListener doneButton = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri bookUri = ContentUris.withAppendedId(
							EBookDownload.CONTENT_URI, id);
					if (mVerbose) Log.d(LOG_TAG, "deleting download:URI="+bookUri);
					// The row is removed by its _id, and requery refreshes the list and the count
					// that updateButtons checks.
					getContentResolver().delete(bookUri, null, null);
					mDownloadCursor.requery();
					updateButtons();
				}
			};
			DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
				   .setTitle(((TextView)v.findViewById(R.id.text1)).getText())
				   .setCancelable(true)
				   .setMessage(R.string.are_you_sure_to_delete_download);
			builder.setPositiveButton(R.string.done, doneButton);
			builder.setNegativeButton(R.string.cancel, cancelButton);
			builder.show();
		}
	}

	void doAction(String action) {
		Log.d(LOG_TAG, "action=" + action);
		// The three prefixes differ in their sixth letter, so at most one of these branches runs
		// for an action.
		if (action.startsWith("trunk_download")) {
			// The first group is greedy, so with several "bookid=" parts the last one is used; the
			// title group is matched but not used.
			Pattern p = Pattern.compile(".*bookid=(.*)&open=(.*)&title=(.*)$");
			Matcher m = p.matcher(action);
			if (m.matches()) {
				String bkid = m.group(1);
				String open = m.group(2);

				// At most one list task runs at a time; the task clears mListGetter when it ends
				// or is cancelled.
				if (mListGetter == null) {
					mListGetter = new ListGetterTask(bkid, open);
					mListGetter.execute();
				}
			} else {
				if (mVerbose) Log.e(LOG_TAG, "Unable to match action");
			}
		}
		if (action.startsWith("trunk_folder")) {
			// Everything after the first '=' is the folder, e.g. "trunk_folder=abc" gives "abc".
			String folder = action.substring(action.indexOf("=") + 1);
			Log.d(LOG_TAG, "folder=" + folder);
			Intent intent = new Intent(this, TrunkroomActivity.class);
			intent.putExtra("auto_folder", folder);
			startActivity(intent);
			finish();
		}

		if (action.startsWith("trunk_sync")) {
			Intent intent = new Intent(this, SyncTrunk.class);
			intent.putExtra("auto_sync", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Returns the number of rows inserted into the download table, and 0 when any I/O error
	 * occurs.
	 */
	private int createDLList(String dllist) {
		String dlurl = dllist;
		BufferedReader br = null;
		SimpleHttpClient client = null;

		try {
			// The device id is added with '&' when the URL already has a query and with '?'
			// otherwise.
			if (dllist.contains("?")) {
				dlurl += "&id=" + mEnvID.getEnvID();
			} else {
				dlurl += "?id=" + mEnvID.getEnvID();
			}
			client = new SimpleHttpClient(dlurl,
					SimpleHttpClient.DEFAULT, null, mVerbose);
			InputStreamReader ins = new InputStreamReader(
					client.getResponseInputStream(), "Shift_JIS");
			br = new BufferedReader(ins);
			String line;
			int books = 0;

			// The list is read in groups of three lines: title, hex-encoded book id, and download
			// command.
			while ((line = br.readLine()) != null) {
				ContentValues values = new ContentValues();
				// A line containing "Error" ends reading; rows inserted before it stay in the
				// table and are counted.
				if (line.contains("Error")) {
					if (mVerbose) Log.d(LOG_TAG, "EBDL contains Error:" + line);
					break;
				}
				values.put("title", line);
				String idLine = br.readLine();
				if (idLine == null) {
					break;
				}
				// The id line is hex text that is turned into bytes, read as ASCII and trimmed of
				// padding.
				byte[] bin = Digest.Str2Bin(idLine);
				String bookId = new String(bin, "ASCII");
				bookId = bookId.trim();
				values.put("bookId", bookId);

				line = br.readLine();
				// The command must begin with http, xerr or xhttp, in any case; any other line, or
				// end of input, stops reading.
				if (line != null && (line.toLowerCase().startsWith("http")
						|| line.toLowerCase().startsWith("xerr")
						|| line.toLowerCase().startsWith("xhttp"))) {
					String downloadURL = line;
					values.put("downloadURL", downloadURL);
				} else {
					if (mVerbose) Log.d(LOG_TAG, "EBDL no valid command");
					break;
				}

				if (mVerbose) Log.d(LOG_TAG, "download values=" +values);
				Uri uri = getContentResolver().insert(
						EBookDownload.CONTENT_URI, values);
				// Only inserts the provider accepts are counted.
				if (uri != null) {
					books++;
				}
			}
			return books;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpResponseException e) {
			// This catch must come before the IOException one, because Apache's
			// HttpResponseException is an IOException; it sends the status code and message to the
			// network-error dialog.
			hServiceHandler.sendMessage(hServiceHandler.obtainMessage(e.getStatusCode(),
					String.format("%s (%d)", e.getMessage(), e.getStatusCode())));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (mVerbose) e.printStackTrace();
				}
			}
			if (client != null) {
				client.close();
			}
		}

		return 0;

	}

	/**
	 * Decodes hex pairs in str XORed with hex pairs of pwd, reusing pwd from its start once used
	 * up; str "4142" with pwd "0102" gives 0x41^0x01 and 0x42^0x02, i.e. "@@". The input needs an
	 * even length.
	 */
	private String stringXOR(String str, String pwd) {
		StringBuffer sbuf = new StringBuffer();
		int sidx;
		int cnt = 0;

		for (sidx = 0; sidx < str.length(); sidx += 2) {
			int tx = Integer.parseInt(str.substring(sidx, sidx + 2), 16);
			int ki = Integer.parseInt(pwd.substring(cnt, cnt + 2), 16);
			sbuf.append(Character.toChars(tx ^ ki));
			cnt += 2;
			// Wraps the key index so a key shorter than the text is repeated.
			if (cnt >= pwd.length())
				cnt = 0;
		}
		return sbuf.toString();
	}

	/**
	 * Detect EBDL type and protocol from Uri
	 * 
	 * @param data EBDL uri, either inline (ebdl scheme) or fetched over http
	 * @return decoded EBDL body, or null
	 */
	private String decodeEBDL(Uri data) {
		String line = null;
		String scheme;
		String date;

		if (data == null) {
			return null;
		}
		scheme = data.getScheme();
		if ( scheme.startsWith("ebdl")) {
			date = data.toString();
			line = date.substring(date.indexOf(':') + 3);
		} else {
			try {
				SimpleHttpClient client = new SimpleHttpClient(data.toString(),
						SimpleHttpClient.DEFAULT, null, mVerbose);
				line = client.getResponseString();
			} catch (HttpResponseException e) {
				hServiceHandler.sendMessage(hServiceHandler.obtainMessage(e.getStatusCode(), e.getMessage()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mVerbose) Log.d(LOG_TAG, "decodeEBDL=" + line);
		// The body must hold at least one character after the 18-char header.
		if (line == null || line.length() <= 18)
			return null;

		// 18 byte header: 4 random chars, 2 version digits, 12 time digits
		String header = line.substring(0, 18);

		String dhash;
		String emsg = null;
		String fileName;

		int yy, mm, dd, hh, mi, ss;
		String sRand, sTime;
		String headerInfo;
		int nVersion;

		try {
			sRand = header.substring(0, 4);
			// The two version digits select the decoding; "00" means the body is plain text.
			nVersion = Integer.parseInt(header.substring(4, 6));
			sTime = header.substring(6, 18);

			// time digits are ordered second, year, minute, month, hour, day
			ss = Integer.parseInt(sTime.substring(0, 2));
			yy = Integer.parseInt(sTime.substring(2, 4));
			mi = Integer.parseInt(sTime.substring(4, 6));
			mm = Integer.parseInt(sTime.substring(6, 8));
			hh = Integer.parseInt(sTime.substring(8, 10));
			dd = Integer.parseInt(sTime.substring(10, 12));
		} catch (NumberFormatException ex) {
			if (mVerbose) ex.printStackTrace();
			return null;
		}

		try {
			switch (nVersion) {
			case 0:
				emsg = line.substring(18);
				break;
			case 1:
				fileName = VER1_MAGIC + header;
				// The key is the hex form of the MD5 of magic plus the full 18-char header, so
				// each header gives its own key.
				dhash = Digest.HexBin(Digest.hash(fileName, "MD5"));
				emsg = stringXOR(line.substring(18), dhash);
				break;
			case 2:
				fileName = VER2_MAGIC + header;
				dhash = Digest.HexBin(Digest.hash(fileName, "MD5"));
				emsg = stringXOR(line.substring(18), dhash);
				break;
			case 3:
				fileName = VER3_MAGIC + header;
				dhash = Digest.HexBin(Digest.hash(fileName, "MD5"));
				emsg = stringXOR(line.substring(18), dhash);
				break;
			// An unknown version leaves emsg null, so the caller treats the link as an error.
			default:
				break;
			}

			headerInfo = String.format("RAND[%4s] VER[%2s] TIME[%02d-%02d-%02d %02d:%02d:%02d]",
					sRand, nVersion, yy, mm, dd, hh, mi, ss);

			if (mVerbose) Log.d(LOG_TAG, "EBDL Header=" + headerInfo);
			if (mVerbose) Log.d(LOG_TAG, "decoded=" + emsg);
		} catch (NoSuchAlgorithmException ex) {
			// If MD5 is unavailable, emsg is still null and null is returned.
			if (mVerbose) ex.printStackTrace();
		} catch (NumberFormatException ex) {
			// a body that is not hex (stringXOR)
			if (mVerbose) ex.printStackTrace();
			return null;
		}

		return emsg;
	}

	/**
	 * Fetches the user's book list from the server and queues the requested books, starting the
	 * download if any were new.
	 */
	private class ListGetterTask extends AsyncTaskBase<Void, Void, Integer> {
		String downloadBook;
		String openBook;

		public ListGetterTask(String book, String openbook) {
			downloadBook = book;
			openBook = openbook;
		}

		/**
		 * Prepare a progress dialog message
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute(this, DownloadActivity.this,
					getString(R.string.in_connection), true, mVerbose);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Cleared first so onPostExecute sees null when every fetch failed.
			mBooks = null;
			EBIHttpClient client = new EBIHttpClient(getApplication(), mVerbose);
			String sessionId = null;
			try {
				sessionId = client.connect(false);
			} catch (EBIHttpException ex) {
				// Connect failures with codes 1001 or 1002 are not fatal; sessionId stays null and
				// the list request is tried anyway.
				if ((ex.code != 1001) && (ex.code != 1002)) {
					return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
				}
			}

			try {
				mBooks = client.getBookList(sessionId, 0);
			} catch (EBIHttpException ex) {
				if ((ex.code != 1001) && (ex.code != 1002)) {
					return handleError(ex.code, EBIHttpClient.mGetBooklistStatus);
				}

				// retry if session expired.
				try {
					// The retry passes true to connect and is tried only once; a second failure
					// ends the task through handleError.
					sessionId = client.connect(true);
				} catch (EBIHttpException ex1) {
					return handleError(ex1.code, EBIHttpClient.mTrunkConnectStatus);
				}

				// Obtain book list
				try {
					mBooks = client.getBookList(sessionId, 0);
				} catch (EBIHttpException ex1) {
					return handleError(ex1.code, EBIHttpClient.mGetBooklistStatus);
				}
			}
			return 0;
		}

		@Override
		protected void onCancelled() {
			// Shows the empty-folder text and removes the adapter, so the download list
			// disappears.
			TextView empty = (TextView)findViewById(android.R.id.empty);
			empty.setText(R.string.no_book_in_folder);
			setListAdapter(null);
			mListGetter = null;

		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			if (result != 0) {
				// The first argument to displayError is true only when the stored error code is
				// 9000.
				if (mErrorCode == 9000) {
					displayError(null, true);
				} else {
					displayError(null, false);
				}
			} else {
				if (mBooks != null) {
					boolean start = false;
					// The bookid text may hold several ids joined by the literal text "%09".
					String[] books = downloadBook.split("%09");
					for (String book : books) {
						if (mVerbose) Log.d(LOG_TAG, "matching book=" + book);

						for (Map<String, String> item : mBooks ) {
							String bookid = item.get("bookid");
							// Only the first entry with the same bookid is handled; the inner loop
							// breaks after it.
							if (!bookid.equals(book)) {
								continue;
							}
							Cursor cBook = getContentResolver().query(
									EBookDownload.CONTENT_URI,
									new String[] { "_id", "bookId" },
									"bookId=?",
									new String[] {bookid},
									null);
							Cursor tBook = getContentResolver().query(
									EBookBook.CONTENT_URI,
									new String[] { "_id", "bookId" },
									"bookId=? AND fileURI<>?",
									new String[] {bookid, ""},
									null);
							// A book is queued only if it is neither in the download table nor
							// already stored as a book with a non-empty fileURI.
							if ((cBook == null || cBook.getCount() == 0) &&
								(tBook == null || tBook.getCount() == 0)) {
								cBook.close();
								tBook.close();	
								ContentValues values = new ContentValues();
								values.put("title", item.get("title"));
								values.put("bookId", item.get("bookid"));
								values.put("langId", item.get("langid"));
								values.put("ebiFilename", item.get("ebifilename"));
								getContentResolver().insert(EBookDownload.CONTENT_URI, values);
								start = true;
							} else {
								if (mVerbose) Log.d(LOG_TAG, "book already exist");
								cBook.close();
								tBook.close();
							}
							break;
						}
					}
					// Set before startDownload so a deferred start still opens the reader.
					if ("yes".equals(openBook)) {
						mLaunchReader = true;
					}
					// The download is started only if at least one new row was inserted.
					if (start) {
						startDownload();
					}
				}
			}
			mListGetter = null;
		}

	}

	/**
	 * Decodes the link and builds the download list off the main thread, then reports the outcome
	 * to hListHandler.
	 */
	private class EBDLDownloader extends Thread {
		Uri mUri;

		EBDLDownloader(Uri uri) {
			mUri = uri;
		}

		@Override
		public void run() {
			String ebdlURL = decodeEBDL(mUri);
			if (ebdlURL == null) {
				hListHandler.sendEmptyMessage(DOWNLOAD_ERROR);
			} else if (ebdlURL.startsWith("action:")) {
				hListHandler.sendMessage(hListHandler.obtainMessage(EBDL_ACTION, ebdlURL));
			} else {
				int count = createDLList(ebdlURL);
				Log.d(LOG_TAG, "Download=" + count);
				// An empty list is reported as an error as well.
				if (count > 0) {
					hListHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				} else {
					hListHandler.sendEmptyMessage(DOWNLOAD_ERROR);
				}
			}
		}
	}

	/**
	 * This is the Adapter being used to display the list's data.
	 */
	private class DownloadAdapter extends SimpleCursorAdapter {

		int mLayout;
		Cursor mCursor;

		public DownloadAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mLayout = layout;
			mCursor = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(mLayout, parent, false);
			} else {
				v = convertView;
			}

			// Columns are read by position, so they must match the projection order set up in
			// onCreate.
			mCursor.moveToPosition(position);
			String title = mCursor.getString(1);
			((TextView)v.findViewById(R.id.text1)).setText(title);
			TextView tv = (TextView)v.findViewById(R.id.text2);
			int status = mCursor.getInt(2);
			// Status values 0 to 3 map to waiting, in progress, error and canceled; other values
			// leave the text as it was.
			switch (status) {
			case 0:
				tv.setText(R.string.wait_for_download);
				break;
			case 1:
				tv.setText(R.string.download_progress);
				break;
			case 2:
				tv.setText(R.string.error_on_download);
				break;
			case 3:
				tv.setText(R.string.download_canceled);
				break;
			default:
				break;
			}

			// Status is shown and progress hidden on every row because DOWNLOAD_PROGRESS changes
			// these views and recycled views would keep those changes.
			v.findViewById(R.id.text2).setVisibility(View.VISIBLE); // Status Text
			v.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			v.findViewById(R.id.download_size).setVisibility(View.GONE);
			return v;
		}

	}

}
