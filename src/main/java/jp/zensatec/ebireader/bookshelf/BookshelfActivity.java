/*
 * Bookshelf screen with three parts. A drawer holds the folder list; a pager shows one BookList
 * per folder; a second pager overlays an opened stack (author, series or search results), where
 * page 0 is a dummy and returning to it closes the stack. The screen talks to its lists through
 * local broadcasts in the bookshelf category. It runs DownloadOperation and DownloadStatus loaders
 * whose results start and bind the download service, runs uploads through UploadBook, and starts
 * CloudSync threads through a Handler-posted starter. The pending and force flags are changed
 * under a lock on mSyncStarter. stopBackgroundTask is volatile because the sync thread reads it.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telledex.androidlib.util.TaskResult;

import java.util.List;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.data.CloudSync;
import jp.zensatec.ebireader.net.EBDLDownloader;
import jp.zensatec.ebireader.net.IEBIDownloadCallback;
import jp.zensatec.ebireader.net.IEBIDownloadHB;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.task.UploadBook;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.ui.MenuBar;
import jp.zensatec.ebireader.util.Support;

/**
 * 本棚画面。左メニュー (FolderList) をドロワーに、フォルダごとの BookList をページャに、
 * 開いたスタック (作者・シリーズ) を重ねたページャに表示する。
 * ダウンロード・アップロード・クラウド同期の起動と、本棚の LocalBroadcast の送信を受け持つ。
 */
public class BookshelfActivity extends ActivityBase {

	/** 本棚の LocalBroadcast のカテゴリ (BookList, BookListLoader, CloudSync, CloudBook が受ける) */
	private static final String CATEGORY_BOOKSHELF = "ebireader_bookshelf";

	/**
	 * Fixed loader IDs: restartLoader with the same ID replaces an unfinished request, so only the
	 * latest download or cancel request is run.
	 */
	private static final int LOADER_DOWNLOAD = 300;
	private static final int LOADER_DOWNLOAD_STATUS = 301;

	/** 実行中の同期がある間に来た同期要求を遅らせる時間 */
	private static final long SYNC_RETRY_DELAY = 10 * 1000L;

	/** アカウントが登録済みのとき true (onResume で更新) */
	public boolean isAccountReady = false;

	/** true の間、同期スレッド (CloudSync) は次の区切りで止まる */
	public volatile boolean stopBackgroundTask = false;

	/** フォルダ編集中の左メニュー。編集中でなければ null (この間、書籍リストの再読込を止める) */
	public FolderList mEditFolderList = null;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private FolderList mFolderList;
	private ViewPager mBookPager;
	private BookListPagerAdapter mBookAdapter;
	private ViewPager mStackPager;
	private BookStackPagerAdapter mStackAdapter;
	/** 作者別シリーズ一覧から開いたシリーズのとき、戻り先の一覧の引数 */
	private Bundle mStackParent = null;
	private String mStackParentSearch = null;

	private BookInfoDialog mInfoDialog = null;

	/**
	 * Created while the activity is constructed on the main thread, so the posted sync starter
	 * runs there.
	 */
	private final Handler mSyncHandler = new Handler();
	private Thread mSyncThread = null;
	private int mSyncFolder;
	private boolean mSyncPending = false;
	/** 予約中の同期を強制で行うとき true */
	private boolean mSyncForce = false;

	private String mDownloadTitle = null;
	private IEBIDownloadHB mDownloadService = null;
	private boolean mServiceBound = false;
	/** サービス接続後に行う要求 (true: 開始, false: 停止, null: なし) */
	private Boolean mPendingServiceCall = null;

	private final LaunchReaderReceiver mLaunchReceiver = new LaunchReaderReceiver();
	private final DownloadCallbacks mDownloadCallbacks = new DownloadCallbacks();
	private final DownloadStatusCallbacks mDownloadStatusCallbacks = new DownloadStatusCallbacks();

	/*
	 * ========================================================================
	 * == Android Lifecycle
	 * ========================================================================
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.folder, R.string.close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		// After a restore, the FragmentManager recreates the old stack pages. They are removed one
		// at a time with commitNow so that the next lookup sees the removal. The stack pager saves
		// no state, and a stack is always rebuilt by openStack.
		if (savedInstanceState != null) {
			// 復元されたスタックのページは使わない (スタックは開き直す)
			Fragment stale;
			while ((stale = getFragmentManager().findFragmentById(R.id.stack_pager)) != null) {
				getFragmentManager().beginTransaction().remove(stale).commitNowAllowingStateLoss();
			}
		}

		mBookPager = (ViewPager) findViewById(R.id.book_pager);
		mBookAdapter = new BookListPagerAdapter(getFragmentManager());
		mBookPager.setAdapter(mBookAdapter);
		mBookPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				ListItemFolder folder = mBookAdapter.getListItem(position);
				if (Build.VERBOSE) Log.d(LOG_TAG, "onPageSelected: " + position);
				// The drawer selection follows the page only while the folder list is not being
				// edited.
				if (folder != null && mFolderList != null && mEditFolderList == null) {
					mFolderList.setSelected(folder);
				}
				updateTitle();
			}
		});

		mStackPager = (ViewPager) findViewById(R.id.stack_pager);
		mStackPager.setSaveEnabled(false);
		mStackAdapter = new BookStackPagerAdapter(getFragmentManager());
		mStackPager.setAdapter(mStackAdapter);
		mStackPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// ダミーの 0 ページに戻したらスタックを閉じる (ページャの処理が終わってから)
				if (position == 0 && mStackAdapter.getBookList() != null) {
					mStackPager.post(new Runnable() {
						@Override
						public void run() {
							if (mStackPager.getCurrentItem() == 0 && mStackAdapter.getBookList() != null) {
								popStack();
							}
						}
					});
				}
			}
		});

		mFolderList = (FolderList) getFragmentManager().findFragmentById(R.id.folder_list_container);
		MenuBar menuBar = (MenuBar) getFragmentManager().findFragmentByTag(MenuBar.TAG_MENU_BAR);
		// After recreation the existing fragments are reused; otherwise both are created together
		// in one transaction.
		if (mFolderList == null || menuBar == null) {
			mFolderList = new FolderList();
			menuBar = new MenuBar();
			getFragmentManager().beginTransaction()
					.replace(R.id.folder_list_container, mFolderList)
					.replace(R.id.menu_bar_container, menuBar, MenuBar.TAG_MENU_BAR)
					.commit();
		}
		menuBar.setCurrentMode(MenuBar.MENU_BOOKSHELF);

		// The launch intent is handled only on first creation, so recreation does not repeat a
		// download or upload. Later intents arrive through onNewIntent.
		if (savedInstanceState == null) {
			// 起動画面から来たときは、不要にされるまでガイダンスを出す
			if (getIntent().hasExtra("intent.arg.CALLER")
					&& !SettingsBookshelf.get(this).getBoolean("skip_guidance", false)) {
				startActivity(new Intent(this, GuidanceActivity.class));
			}
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Build.VERBOSE) Log.i(LOG_TAG, "==> onNewIntent: " + intent);
		// setIntent keeps getIntent pointing at the newest request.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the drawer indicator match whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookshelf, menu);
		return true;
	}

	/** 検索・書籍の選択 (編集)・表示モード・並び順 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Actions apply to the open stack if there is one, otherwise to the current folder page.
		// View and sort choices are saved and then fall through to reload, which broadcasts
		// reload_book to the lists.
		BookList current = mStackAdapter.getBookList() != null ? mStackAdapter.getBookList() : mBookAdapter.getCurrentItem();
		switch (item.getItemId()) {
		case R.id.menu_bookshelf_search:
			showSearchDialog();
			return true;
		case R.id.menu_bookshelf_edit:
			if (current != null) current.toggleEditMode();
			return true;
		case R.id.menu_bookshelf_view_list:
			Bookshelf.saveViewMode(this, BookList.MODE_LIST);
			break;
		case R.id.menu_bookshelf_view_cover:
			Bookshelf.saveViewMode(this, BookList.MODE_COVER);
			break;
		case R.id.menu_bookshelf_view_spines:
			Bookshelf.saveViewMode(this, BookList.MODE_SCROOP);
			break;
		case R.id.menu_bookshelf_sort_title:
			Bookshelf.saveSortKey(this, 0);
			break;
		case R.id.menu_bookshelf_sort_author:
			Bookshelf.saveSortKey(this, 1);
			break;
		case R.id.menu_bookshelf_sort_date:
			Bookshelf.saveSortKey(this, 2);
			break;
		case R.id.menu_bookshelf_sort_reverse:
			Bookshelf.saveSortOrder(this, !Bookshelf.getSortOrder(this));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		reload();
		return true;
	}

	/** 検索語を入力させ、表示中のフォルダの上に検索結果をスタックとして開く (戻ると閉じる) */
	private void showSearchDialog() {
		final View view = getLayoutInflater().inflate(R.layout.dialog_input_text, null, false);
		final EditText text = (EditText) view.findViewById(R.id.input_text);
		text.setFilters(Utils.noLinebreakFilter);
		view.findViewById(R.id.message).setVisibility(View.GONE);
		new AlertDialog.Builder(this).setTitle(R.string.menu_bookshelf_search).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListItemFolder folder = mBookAdapter.getListItem(mBookPager.getCurrentItem());
						String search = text.getText().toString().trim();
						// An empty trimmed search, or no current folder, does nothing. Otherwise
						// the search opens as a stack over the current folder, not from an author
						// list and not unlocked.
						if (folder != null && search.length() > 0) {
							onFolderSelected(folder, true, false, search, false);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 設定画面などで変わったアイコン表示を書籍リストに反映する
		notifyBookshelf(this, "redraw_book");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the account state and clears the stop flag so syncs may start again. The
		// launch receiver is registered only while resumed, so launch_reader broadcasts sent while
		// paused are dropped.
		isAccountReady = SettingsMain.checkAccount(this);
		stopBackgroundTask = false;
		IntentFilter filter = new IntentFilter("launch_reader");
		filter.addCategory(CATEGORY_BOOKSHELF);
		LocalBroadcastManager.getInstance(this).registerReceiver(mLaunchReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLaunchReceiver);
		// 画面を離れたら同期を止める (戻ると表示中の BookList が同期を予約し直す)
		stopBackgroundTask = true;
		// Cancels any queued sync starter under the same lock the starter uses, so a cancelled
		// request cannot start after the screen is left.
		synchronized (mSyncStarter) {
			mSyncHandler.removeCallbacks(mSyncStarter);
			mSyncPending = false;
		}
		notifyBookshelf(this, "task_abort");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is unregistered before unbinding. The service was started with
		// startService, so unbinding does not stop downloads.
		if (mServiceBound) {
			try {
				if (mDownloadService != null) mDownloadService.unregisterCallback(mDownloadListener);
			} catch (RemoteException e) {
				if (Build.VERBOSE) Log.e(LOG_TAG, "download service", e);
			}
			unbindService(mServiceConnection);
			mServiceBound = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in order: an open drawer (the folder list may consume the press), then
		// an open stack (its list may consume it, otherwise the stack pops), then the current
		// page, and finally the default behaviour.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			if (mFolderList == null || !mFolderList.onBackPressed()) {
				mDrawerLayout.closeDrawers();
			}
			return;
		}
		BookList stack = mStackAdapter.getBookList();
		if (stack != null) {
			if (!stack.onBackPressed()) {
				popStack();
			}
			return;
		}
		BookList current = mBookAdapter.getCurrentItem();
		if (current != null && current.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * intent の要求を処理する: intent.arg.DOWNLOAD_BOOK (書籍ID) はダウンロード、
	 * intent.arg.UPLOAD (書籍ID) はアップロード、ebdl: の data はダウンロードリストの取得。
	 */
	private void handleIntent(Intent intent) {
		// Download, upload and ebdl data are checked independently, so one intent can trigger more
		// than one of them.
		String download = intent.getStringExtra("intent.arg.DOWNLOAD_BOOK");
		if (download != null) {
			// 購入直後の本は DB にまだ無いので、書籍情報を更新してからダウンロードする
			downloadBook(new String[] { download }, null, true, true);
		}
		String upload = intent.getStringExtra("intent.arg.UPLOAD");
		if (upload != null) {
			uploadBooks(new String[] { upload }, true);
		}
		Uri data = intent.getData();
		// Any scheme that starts with "ebdl" matches.
		if (data != null && data.getScheme() != null && data.getScheme().startsWith("ebdl")) {
			downloadEbdl(data);
		}
	}

	/*
	 * ========================================================================
	 * == Folders and pages
	 * ========================================================================
	 */

	/**
	 * フォルダを表示する。
	 * @param folder 表示するフォルダ
	 * @param asStack true のときスタック (作者・シリーズ) として本棚の上に重ねて開く
	 * @param fromAuthorSeries true のとき作者別シリーズ一覧から開いたシリーズ (戻るとその一覧に戻る)
	 * @param search スタック内で使う検索文字列
	 * @param unlocked ロックフォルダのパスワードが入力済みのとき true
	 */
	public void onFolderSelected(ListItemFolder folder, boolean asStack, boolean fromAuthorSeries,
			String search, boolean unlocked) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onFolderSelected: " + folder.name + " stack=" + asStack);
		if (asStack) {
			BookList parent = mStackAdapter.getBookList();
			// The parent's arguments are remembered only when a series is opened from an author
			// list while a stack is showing; popStack then reopens that list. mStackParentSearch
			// takes the new search in every case.
			mStackParent = (fromAuthorSeries && parent != null) ? parent.getArguments() : null;
			mStackParentSearch = search;
			Bundle args = folder.toBundle();
			args.putBoolean("unlocked", unlocked);
			openStack(args, search);
			return;
		}
		mStackParent = null;
		if (mStackAdapter.getBookList() != null) {
			popStack();
		}
		mDrawerLayout.closeDrawers();
		// 左メニューにも選択を持たせる (持たないと、フォルダ一覧の再読込のたびに選択し直してメニューが閉じる)
		if (mFolderList != null && mEditFolderList == null) mFolderList.setSelected(folder);
		// An unknown folder ID gives -1 and leaves the page unchanged; moving to a known one is
		// not animated.
		int position = findPage(folder.id);
		if (position >= 0 && position != mBookPager.getCurrentItem()) {
			mBookPager.setCurrentItem(position, false);
		}
	}

	private void openStack(Bundle args, String search) {
		BookList list = new BookList();
		list.setArguments(args);
		list.isStack = true;
		list.setSearchString(search);
		// Replaces any earlier stack list. Page 1 holds the list because page 0 is the dummy, so
		// landing on 1 never triggers the close check.
		mStackAdapter.set(list);
		mStackPager.setVisibility(View.VISIBLE);
		mStackPager.setCurrentItem(1, false);
	}

	/** 開いているスタックを閉じる。作者別シリーズ一覧から開いたシリーズならその一覧に戻る */
	public void popStack() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "popStack: parent=" + (mStackParent != null));
		Bundle parent = mStackParent;
		// Cleared before the parent is reopened, so closing the reopened list closes the stack
		// instead of returning to it again.
		mStackParent = null;
		mStackAdapter.clear();
		if (parent != null) {
			openStack(parent, mStackParentSearch);
		} else {
			mStackPager.setVisibility(View.GONE);
		}
	}

	/**
	 * 左メニューのフォルダ一覧 (特殊フォルダ・フィルタ・フォルダ) をページャに設定する。
	 * @param selected 選択中のフォルダ (null 可)
	 */
	public void setFolderData(List<List<ListItemFolder>> data, ListItemFolder selected) {
		// Pages are rebuilt first and then moved to the selected folder. The title is refreshed
		// even when nothing is selected.
		mBookAdapter.setData(data);
		int position = (selected != null) ? findPage(selected.id) : -1;
		if (position >= 0 && position != mBookPager.getCurrentItem()) {
			mBookPager.setCurrentItem(position, false);
		}
		updateTitle();
	}

	private int findPage(int folderId) {
		for (int i = 0; i < mBookAdapter.getCount(); i++) {
			// Linear scan; the first page with the ID wins.
			if (mBookAdapter.getListItem(i).id == folderId) {
				return i;
			}
		}
		return -1;
	}

	private void updateTitle() {
		ListItemFolder folder = mBookAdapter.getListItem(mBookPager.getCurrentItem());
		setTitle(folder != null ? folder.name : getString(R.string.bookshelf));
	}

	/**
	 * 左メニューを編集モード (edit=true) または通常モードで作り直す。
	 * FolderListAdapter のモードは作成時に決まるため、フラグメントごと置き換える。
	 */
	public void expandFolderView(boolean edit) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "expandFolderView: " + edit);
		// A non-null mEditFolderList means editing: page changes stop moving the drawer selection
		// while it is set. Leaving edit mode triggers a reload.
		FolderList list = new FolderList();
		list.isEditMode = edit;
		mFolderList = list;
		mEditFolderList = edit ? list : null;
		getFragmentManager().beginTransaction().replace(R.id.folder_list_container, list).commit();
		if (!edit) {
			// 編集中に止めていた書籍リストの再読込
			reload();
		}
	}

	/** 表示中の書籍リストを再読込する */
	public void reload() {
		notifyBookshelf(this, "reload_book");
	}

	/** 書籍リストのローダー (BookListLoader) に DB の再検索を要求する */
	public static void requeryBookList(Context context) {
		notifyBookshelf(context, "requery_book");
	}

	/**
	 * A local broadcast stays inside the process. Receivers filter on the bookshelf category plus
	 * the action name.
	 */
	private static void notifyBookshelf(Context context, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(CATEGORY_BOOKSHELF);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/*
	 * ========================================================================
	 * == Dialogs
	 * ========================================================================
	 */

	/** 書籍情報ダイアログを表示する (表示中は重ねて開かない) */
	public void onShowInfo(ListItemBook item) {
		// Only one info dialog at a time. infoDialogDismissed must clear the field, or no further
		// info dialog can open.
		if (mInfoDialog != null) {
			return;
		}
		Bundle args = new Bundle();
		args.putBundle(BookInfoDialog.ARG_BOOK, item.toBundle());
		mInfoDialog = new BookInfoDialog();
		mInfoDialog.setArguments(args);
		mInfoDialog.show(getFragmentManager(), "book_info");
	}

	public void infoDialogDismissed() {
		mInfoDialog = null;
	}

	/** フォルダロックのパスワード入力ダイアログ */
	public void createDialogFolderLockInput(DialogFolderLockInput.Listener listener, int message) {
		DialogFolderLockInput dialog = new DialogFolderLockInput();
		dialog.setListener(listener);
		dialog.setMessage(getString(message));
		dialog.show(getFragmentManager(), "folder_lock_input");
	}

	/** フォルダロックのメニュー (ロック / 解除) ダイアログ */
	public void createDialogFolderLockMenu(DialogFolderLockMenu.Listener listener, boolean lockEnabled,
			boolean unlockEnabled) {
		DialogFolderLockMenu dialog = new DialogFolderLockMenu();
		dialog.setListener(listener);
		dialog.setLockUnlockEnable(lockEnabled, unlockEnabled);
		dialog.show(getFragmentManager(), "folder_lock_menu");
	}

	public void createToast(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/*
	 * ========================================================================
	 * == Reading, downloads and uploads
	 * ========================================================================
	 */

	/**
	 * ローカルの書籍をリーダーで開く。
	 * @param fromStart true のとき最初から読む
	 */
	public void startReading(String bookID, boolean fromStart) {
		Intent intent = Support.getReaderIntent(this, bookID);
		// A null intent means no local copy exists; the call just returns.
		if (intent == null) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "startReading: no local book " + bookID);
			return;
		}
		String warn = intent.getStringExtra("intent.arg.WARN_FORMAT");
		// A format warning shows the unsupported-format dialog instead of opening the reader.
		if (warn != null) {
			CustomAlert.showDialog(this, R.drawable.ic_alert_warning, warn,
					R.string.cannot_read_unsupported_format, null);
			return;
		}
		intent.putExtra("intent.arg.READ_ANEW", fromStart);
		startActivity(intent);
	}

	/**
	 * 書籍をダウンロード待ちにしてダウンロードを始める (DownloadOperation)。
	 * @param title 受付時に表示する題名 (null 可)
	 * @param launchReader true のとき最初の一冊をリーダーで開く
	 * @param updateCache true のとき先にクラウドの書籍情報を取り込む
	 */
	public void downloadBook(String[] bookIDs, String title, boolean launchReader, boolean updateCache) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "downloadBook: " + bookIDs.length + " " + title);
		// The title is kept in a field, so a second request before the first finishes changes the
		// title shown in the toast. launchReader is passed to the loader as the int 1 or 0.
		mDownloadTitle = title;
		Bundle args = new Bundle();
		args.putStringArray(DownloadOperation.ARG_DOWNLOADS, bookIDs);
		args.putInt(DownloadOperation.ARG_LAUNCH_READER, launchReader ? 1 : 0);
		args.putBoolean(DownloadOperation.ARG_UPDATE_CACHE, updateCache);
		getLoaderManager().restartLoader(LOADER_DOWNLOAD, args, mDownloadCallbacks);
	}

	/** 指定の書籍のダウンロードを取り消す */
	public void cancelDownload(String[] bookIDs) {
		Bundle args = new Bundle();
		args.putStringArray(DownloadOperation.ARG_CANCEL_DOWNLOAD, bookIDs);
		// Cancelling uses the same loader ID, so it replaces an unfinished download request.
		getLoaderManager().restartLoader(LOADER_DOWNLOAD, args, mDownloadCallbacks);
	}

	/** すべてのダウンロードを取り消す */
	public void cancelAllDownload() {
		// "all" is the book ID list that asks DownloadOperation to cancel everything, answered by
		// RESULT_ALL_CANCELED.
		cancelDownload(new String[] { "all" });
	}

	/** ダウンロード待ちの書籍があればダウンロードサービスに開始を要求する (DownloadStatus) */
	public void startDownload() {
		getLoaderManager().restartLoader(LOADER_DOWNLOAD_STATUS, null, mDownloadStatusCallbacks);
	}

	/**
	 * 書籍をクラウドにアップロードする (task.UploadBook)。端末の書籍は削除される。
	 * @param confirm true のとき確認してから行う
	 */
	public void uploadBooks(final String[] bookIDs, boolean confirm) {
		if (!confirm) {
			startUpload(bookIDs);
			return;
		}
		CustomAlert.confirmMessage(this, R.drawable.ic_action_info, R.string.menu_context_book_upload,
				R.string.are_you_sure_to_upload_this, new CustomAlert.DialogListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startUpload(bookIDs);
						}
					}

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	}

	private void startUpload(String[] bookIDs) {
		Bundle args = new Bundle();
		args.putStringArray(UploadBook.ARG_UPLOADS, bookIDs);
		// Progress is shown on the list in view. Only a successful upload reloads the lists.
		UploadBook.getInstance().start(this, args, new UploadBook.UploadTaskCallback() {
			@Override
			public void showProgress() {
				setRefreshing(true);
			}

			@Override
			public void hideProgress() {
				setRefreshing(false);
			}

			@Override
			public void onEndUpload(boolean succeed) {
				if (succeed) {
					reload();
				}
			}
		});
	}

	/** 表示中の書籍リストの処理中表示 */
	private void setRefreshing(boolean refreshing) {
		// The open stack takes precedence over the folder page.
		BookList list = mStackAdapter.getBookList();
		if (list == null) {
			list = mBookAdapter.getCurrentItem();
		}
		if (list != null) {
			list.setRefreshing(refreshing);
		}
	}

	/** ebdl: の URI からダウンロードリストを取得し、その書籍をダウンロードする */
	private void downloadEbdl(final Uri uri) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "downloadEbdl: " + uri);
		// Decoding and building the download list run off the UI thread. Any exception leaves book
		// null, which shows the download-failed error; the isFinishing check avoids dialogs on a
		// closing screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EBDLDownloader.ViewBook book = null;
				try {
					String list = EBDLDownloader.decodeEBDL(uri);
					if (list != null) {
						book = EBDLDownloader.createDLList(BookshelfActivity.this,
								Utils.getEnvID(BookshelfActivity.this), list);
					}
				} catch (Exception e) {
					if (Build.VERBOSE) Log.e(LOG_TAG, "downloadEbdl", e);
				}
				final EBDLDownloader.ViewBook result = book;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result == null) {
							CustomAlert.showError(BookshelfActivity.this, R.string.failed_to_download_book, null);
						} else if (result.launchNow) {
							// 登録済みの本: 端末にあれば開き、なければダウンロードする
							downloadBook(new String[] { result.bookID }, result.bookName, true, false);
						} else {
							// 新しい本はダウンロード待ちとして登録済み
							requeryBookList(BookshelfActivity.this);
							startDownload();
						}
					}
				});
			}
		}).start();
	}

	/** ダウンロードサービス (net.EBIDownloadServiceHB) に開始 (true) または停止 (false) を要求する */
	private void callDownloadService(boolean start) {
		// Until the service connects, only the latest request is kept. The service is started
		// before binding so downloads continue after this screen closes. If bindService fails,
		// mServiceBound stays false and the next call tries again.
		if (mDownloadService == null) {
			mPendingServiceCall = start;
			if (!mServiceBound) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(this, "jp.zensatec.ebireader.net.EBIDownloadServiceHB"));
				// 画面を閉じてもダウンロードが続くよう、開始してから接続する
				startService(intent);
				mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			}
			return;
		}
		try {
			if (start) {
				mDownloadService.startDownload();
			} else {
				mDownloadService.cancelDownload();
			}
		} catch (RemoteException e) {
			if (Build.VERBOSE) Log.e(LOG_TAG, "download service", e);
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (Build.VERBOSE) Log.d(LOG_TAG, "download service connected");
			mDownloadService = IEBIDownloadHB.Stub.asInterface(service);
			try {
				// The callback is registered first, so the replayed request's progress is
				// reported.
				mDownloadService.registerCallback(mDownloadListener);
			} catch (RemoteException e) {
				if (Build.VERBOSE) Log.e(LOG_TAG, "download service", e);
			}
			Boolean pending = mPendingServiceCall;
			mPendingServiceCall = null;
			if (pending != null) {
				callDownloadService(pending);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mServiceBound stays true, so no new bind is attempted. Requests wait in
			// mPendingServiceCall until onServiceConnected runs again.
			mDownloadService = null;
		}
	};

	/** ダウンロードが終わるたびに表示中の書籍リストを再検索する */
	private final IEBIDownloadCallback mDownloadListener = new IEBIDownloadCallback.Stub() {
		@Override
		public void downloadEnd(String filePath, int errorCode) {
			// Called on a binder thread; it only sends a local broadcast, which the lists receive
			// on the main thread.
			requeryBookList(BookshelfActivity.this);
		}

		@Override
		public void completed() {
			requeryBookList(BookshelfActivity.this);
		}
	};

	/** DownloadOperation の結果 */
	private class DownloadCallbacks implements LoaderManager.LoaderCallbacks<TaskResult> {
		@Override
		public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
			return new DownloadOperation(BookshelfActivity.this, args);
		}

		@Override
		public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
			// 終わった要求を onStart で繰り返さないよう破棄する
			getLoaderManager().destroyLoader(LOADER_DOWNLOAD);
			if (data == null || !(data.result instanceof Integer)) {
				return;
			}
			int result = (Integer) data.result;
			if (Build.VERBOSE) Log.d(LOG_TAG, "DownloadOperation: " + result);
			switch (result) {
			case DownloadOperation.RESULT_OK:
			case DownloadOperation.RESULT_PARTIAL:
				// OK and partial results show the queued toast, refresh the lists and start the
				// download. Cancelling everything also stops the service.
				if (mDownloadTitle != null) {
					Toast.makeText(BookshelfActivity.this, mDownloadTitle + "\n" + getString(R.string.download_ready),
							Toast.LENGTH_SHORT).show();
				}
				requeryBookList(BookshelfActivity.this);
				startDownload();
				break;
			case DownloadOperation.RESULT_NO_BOOK:
				CustomAlert.showInfo(BookshelfActivity.this, R.string.failed_to_download_book, null);
				break;
			case DownloadOperation.RESULT_NEED_LOGIN:
				CustomAlert.showInfo(BookshelfActivity.this, R.string.need_account, null);
				break;
			case DownloadOperation.RESULT_ALL_CANCELED:
				callDownloadService(false);
				reload();
				break;
			case DownloadOperation.RESULT_CANCELED:
				reload();
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
		}
	}

	/** DownloadStatus の結果: ダウンロード待ちがあればサービスに開始を要求する */
	private class DownloadStatusCallbacks implements LoaderManager.LoaderCallbacks<TaskResult> {
		@SuppressWarnings("unchecked")
		@Override
		public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
			return new DownloadStatus(BookshelfActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
			getLoaderManager().destroyLoader(LOADER_DOWNLOAD_STATUS);
			// A DownloadItem result means at least one book is waiting; any other result leaves
			// the service alone.
			if (data != null && data.result instanceof DownloadStatus.DownloadItem) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "start download: " + ((DownloadStatus.DownloadItem) data.result).title);
				callDownloadService(true);
			}
		}

		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
		}
	}

	/** DownloadOperation が送る launch_reader (書籍ID): 端末にある本をリーダーで開く */
	private class LaunchReaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String bookID = intent.getStringExtra("launch_reader");
			if (bookID != null) {
				startReading(bookID, false);
			}
		}
	}

	/*
	 * ========================================================================
	 * == Cloud sync
	 * ========================================================================
	 */

	private final Runnable mSyncStarter = new Runnable() {
		@Override
		public void run() {
			boolean force;
			// Inside the runnable, this is mSyncStarter itself, the same lock the scheduling
			// methods hold. The force flag is read and cleared under it, and the sync starts
			// outside the lock.
			synchronized (this) {
				mSyncPending = false;
				force = mSyncForce;
				mSyncForce = false;
			}
			startSync(mSyncFolder, force);
		}
	};

	/**
	 * delay ミリ秒後にフォルダの同期 (CloudSync) を始める。前の予約は取り消す。
	 * 同期スレッドが終わりに行う再予約 (1時間後) は、その間に入った予約を上書きしない。
	 */
	public void startDelayedSync(int folder, long delay) {
		synchronized (mSyncStarter) {
			// Only a request made from the sync thread itself is skipped while one is already
			// pending. Otherwise each call cancels the previous starter: a pending folder-3 sync
			// in 10 s followed by a folder-5 request with delay 0 starts folder 5 now.
			if (Thread.currentThread() == mSyncThread && mSyncPending) {
				return;
			}
			if (Build.VERBOSE) Log.d(LOG_TAG, "startDelayedSync: folder=" + folder + " delay=" + delay);
			mSyncHandler.removeCallbacks(mSyncStarter);
			mSyncFolder = folder;
			mSyncPending = true;
			mSyncHandler.postDelayed(mSyncStarter, delay);
		}
	}

	/** フォルダをすぐに同期する (引き下げ更新) */
	public void syncFolder(int folder) {
		synchronized (mSyncStarter) {
			// Drops any queued request and starts a forced sync now. If a sync is already running,
			// startSync defers this one.
			mSyncHandler.removeCallbacks(mSyncStarter);
			mSyncPending = false;
		}
		startSync(folder, true);
	}

	private void startSync(int folder, boolean force) {
		// Set in onPause, so no sync starts while the screen is not showing.
		if (stopBackgroundTask) {
			return;
		}
		if (mSyncThread != null && mSyncThread.isAlive()) {
			// 実行中の同期が終わると書籍リストは再検索される。この要求はその後に行う
			startDelayedSync(folder, SYNC_RETRY_DELAY);
			if (force) {
				synchronized (mSyncStarter) {
					mSyncForce = true;
				}
			}
			return;
		}
		if (Build.VERBOSE) Log.d(LOG_TAG, "startSync: folder=" + folder + " force=" + force);
		// Each sync gets a new thread; mSyncThread lets later requests detect a running one.
		mSyncThread = new Thread(new CloudSync(this, folder, false, force, false), "CloudSync");
		mSyncThread.start();
	}

	/** 同期が更新なしで終わった (同期スレッドから呼ばれる): 処理中表示を消す */
	public void onBackgroundFinished() {
		// Called from the sync thread, so the list update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setRefreshing(false);
			}
		});
	}
}
