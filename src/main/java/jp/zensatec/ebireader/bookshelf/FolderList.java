/*
 * Shows the bookshelf side menu as an expandable list with three groups (bookshelf, filter,
 * folder), whose children come from a FolderListLoader run on loader id 100 and reloaded on every
 * resume. Folder changes (create, rename, delete, move) are sent as Bundle arguments to a
 * FolderOperation on loader id 200, and FolderOperationCallback destroys that loader when it
 * finishes and reports trunk errors. isEditMode is a public field that this class only reads;
 * setEditMode passes the switch to the activity's expandFolderView. In edit mode, a child click
 * toggles that row's checkbox and the drag-sort range is recomputed after each load. Otherwise a
 * child click selects the folder and saves its ID under "bookshelf_local_folder". The lock and
 * unlock ID lists feed the folder-lock menu and the password dialogs.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telledex.androidlib.util.TaskResult;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.prefs.FolderLock;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.ui.SortableListView;
import jp.zensatec.ebireader.util.FirebaseSupport;

/**
 * Acts as its own click listener, group and child click listener, and callback for the folder-list
 * loader on id 100; folder operations use the separate mOperationCallback.
 */
public class FolderList extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<List<ListItemFolder>>>, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	private static final String LOG_TAG = "FolderList";
	
	/**
	 * Assigned in onActivityCreated, so it is null until then; most handlers here dereference it
	 * without a check, and the host must be a BookshelfActivity.
	 */
	private BookshelfActivity mActivity;
	
	SortableListView mListView;
	
	private View mProgressView;
	
	/**
	 * Created only when it is still null, so a later onActivityCreated on the same instance reuses
	 * the adapter and its loaded data.
	 */
	private FolderListAdapter mAdapter;
	
	/** trueであるとき編集モード */
	public boolean isEditMode = false;
	
	/**
	 * Cleared and refilled on each edit-mode load with the type 0 entries of the folder group,
	 * whether locked or not.
	 */
	public List<ListItemFolder> mUserFolderList = new ArrayList<ListItemFolder>();
	
	/**
	 * Folder IDs waiting to be locked; a non-empty list enables the lock choice in the lock menu,
	 * and the list is cleared after any successful password entry.
	 */
	public ArrayList<Integer> lockFolderIdList = new ArrayList<Integer>();
	
	/**
	 * Folder IDs waiting to be unlocked; a non-empty list enables the unlock choice, and the list
	 * is cleared together with lockFolderIdList.
	 */
	public ArrayList<Integer> unlockFolderIdList = new ArrayList<Integer>();
	
	/** フォルダ項目のクリック判定節最小時間 */
	private static final int MIN_CLICK_TIME = 500;
	
	/** クリック間隔最小時間をあける目的のHandler */
	private Handler clickTimer = new Handler();
	
	/** クリックイベントに対して処理済みであるとき(MIN_CLICK_TIME後解除) */
	private boolean isGuarded = false;
	
	/** アプリ最終の前回選択ID */
	private int lastSelectedID = -1;
	
	private View mEditFolderButton;
	
	private View mEditFinishButton;
	
	public View mFolderLockButton;
	
	/** フォルダ名の最大文字数 */
	private static final int MAX_FOLDER_NAME = 30;
	
	/**
	 * One shared callback for every operation on loader id 200, so only one folder operation's
	 * result is delivered at a time.
	 */
	private FolderOperationCallback mOperationCallback = new FolderOperationCallback();
	
	/**
	 * Receives the outcome of create, rename, delete and move requests, whose kind is chosen by
	 * the keys of the Bundle passed to FolderOperation.
	 */
	private class FolderOperationCallback implements LoaderManager.LoaderCallbacks<TaskResult> {

		private static final String LOG_TAG = "FolderOperationCallback";
		
		@Override
		public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
			if (Build.VERBOSE) Log.i(LOG_TAG, "onCreateLoader: id="+id);
			
			// The progress view is shown only in edit mode; the shown code hides it here only when
			// an EBITrunkException comes back, and otherwise the next folder-list load hides it.
			if (isEditMode) mProgressView.setVisibility(View.VISIBLE);
			return new FolderOperation(mActivity,args);
		}
	
		@Override
		public void onLoadFinished(Loader<TaskResult> loader, TaskResult result) {
			if (Build.VERBOSE) Log.i(LOG_TAG, "onLoadFinished");
			
			
			// When the fragment is detached, getLoaderManager and the alert would not work, so the
			// result is only logged.
			if (isAdded()) {
				// Destroying id 200 drops the finished loader and its retained result, so the
				// LoaderManager does not hand the same result back later; any failure is only
				// printed in verbose builds.
				try {
					// loaderのdestroy
					// SUPPRESS CHECKSTYLE:OFF
					getLoaderManager().destroyLoader(200);
					// SUPPRESS CHECKSTYLE:ON
				} catch (Exception ignore) {
					// SUPPRESS CHECKSTYLE:OFF
					if (Build.VERBOSE)  ignore.printStackTrace();
					// SUPPRESS CHECKSTYLE:ON
				}
				
				// エラー処理
				if (result != null && result.error != null) {
					// Only trunk errors reach the user; any other error in the result is ignored
					// here.
					if (result.error instanceof EBITrunkException) {
						mProgressView.setVisibility(View.GONE);
						CustomAlert.displayTrunkError(mActivity, (EBITrunkException) result.error);
					}
				}
			} else {
				if (Build.VERBOSE) Log.d(LOG_TAG, "not attached fragment");
			}
		}
	
		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
			if (Build.VERBOSE) Log.i(LOG_TAG, "onLoaderReset");
		}
	
	}
	
	/**
	 * クリックガード解除
	 */
	private class ResetClickGuard implements Runnable {

		@Override
		public void run() {
			// Posted by onClickGuard with a delay of MIN_CLICK_TIME, so clicks are accepted again
			// 500 ms after the last accepted one.
			isGuarded = false;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Build.VERBOSE)  Log.i(LOG_TAG, "==> onCreateView");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.bookshelf_folder_list, container, false);

		mListView = (SortableListView) view.findViewById(R.id.list);
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);
		
		mListView.setVerticalFadingEdgeEnabled(false);

		mProgressView = view.findViewById(R.id.progress);
		
		// 新規フォルダ
        view.findViewById(R.id.create_new_folder).setOnClickListener(this);

        // 編集モードボタン
        mEditFolderButton = view.findViewById(R.id.edit_folder);
        mEditFolderButton.setOnClickListener(this);

        // 編集完了ボタン
        mEditFinishButton = view.findViewById(R.id.edit_finish);
        mEditFinishButton.setOnClickListener(this);
        
        //フォルダロックボタン
        mFolderLockButton = view.findViewById(R.id.folder_lock);
        mFolderLockButton.setOnClickListener(this);
        
		// Starting state: the list stays hidden behind the progress view until the first
		// onLoadFinished swaps them, and the finish and lock buttons stay hidden.
		mListView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		mEditFinishButton.setVisibility(View.GONE);
		mFolderLockButton.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (Build.VERBOSE) Log.i(LOG_TAG, "==> onActivityCreated: mEditMode="+isEditMode);

		mActivity = (BookshelfActivity) getActivity();

		// The adapter and drag listener are bound only when the list has none, so the list keeps
		// its binding if this runs again.
		if (mListView.getAdapter() == null) {
			if (mAdapter == null) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "create new adapter: mEditMode="+isEditMode);
				// Group order is fixed: 0 bookshelf, 1 filter, 2 folder; onGroupClick relies on id
				// 0, and onLoadFinished relies on index 2 for user folders and on indexes 0 and 1
				// for offsets.
				List<String> parentData = new ArrayList<String>();
				parentData.add(getString(R.string.bookshelf));
				parentData.add(getString(R.string.filter));
				parentData.add(getString(R.string.folder));
				// Each group starts with an empty child list until the loader supplies data
				// through setChildData.
				List<List<ListItemFolder>> childData = new ArrayList<List<ListItemFolder>>(parentData.size());
				for (int i=0; i<parentData.size(); i++) {
					childData.add(new ArrayList<ListItemFolder>());
				}
				mAdapter = new FolderListAdapter(mActivity, this, parentData, childData, isEditMode);
			}
			mListView.setAdapter(mAdapter);
			mListView.setDragListener(mAdapter);
		}

		// 各グループを開く
		for (int i=0; i<mAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
		
		// Edit mode shows only the finish button, normal mode only the edit button; the lock
		// button is hidden in both, and after a lock or unlock it is hidden again.
		if (isEditMode) {
			mEditFolderButton.setVisibility(View.GONE);
			mEditFinishButton.setVisibility(View.VISIBLE);
			mFolderLockButton.setVisibility(View.GONE);
		} else {
			mEditFolderButton.setVisibility(View.VISIBLE);
			mEditFinishButton.setVisibility(View.GONE);
			mFolderLockButton.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERBOSE) Log.i(LOG_TAG, "==> onResume: mEditMode="+isEditMode);
		
		// A ResetClickGuard posted before the pause could still be pending, so the guard is
		// cleared at once; restartLoader then reloads the folder list on each resume.
		isGuarded = false;
		restartLoader();
	}
	
	/**
	 * 誤動作防止<br>
	 * クリックイベントに対して一定時間のクリック不可処理フラグ
	 * 
	 * @return trueのときクリックガードされている
	 */
	public boolean onClickGuard() {
		// The first call arms the guard and returns false; any call within MIN_CLICK_TIME returns
		// true. Example: taps at 0 ms and 600 ms are handled, while a tap at 300 ms is dropped.
		if (isGuarded) {
			return true;
		}
		isGuarded = true;
		clickTimer.postDelayed(new ResetClickGuard(), MIN_CLICK_TIME);
		return false;
	}

	@Override
	public void onClick(View v) {
		// Double taps are dropped, for example so the create dialog or lock menu does not open
		// twice.
		if (onClickGuard()) return;
		
		int id = v.getId();
		if (Build.VERBOSE) Log.d(LOG_TAG, "onClick: id="+id);
		
		switch (id) {
		case R.id.create_new_folder:
			// 左メニュー画面の新規フォルダボタン押下時
			FirebaseSupport.logEvent(mActivity, "bookshelf_a", "left_menu_new_folder");
			// A workID of -1 selects create mode, so no old name is passed.
			createOrRenameFolder(-1, null);
			break;
		
		case R.id.edit_finish:
			// Edit mode is switched by the activity, not by this fragment.
			setEditMode(false);
			break;
			
		case R.id.edit_folder:
			setEditMode(true);
			break;
			
		// The two booleans passed after the listener tell the menu whether there is anything to
		// lock and anything to unlock.
		case R.id.folder_lock:
			/** フォルダロックメニュー ダイアログ */
			mActivity.createDialogFolderLockMenu(new DialogFolderLockMenu.Listener() {
				
				@Override
				public void cancel(DialogFragment dialog) {
					dialog.dismiss();
				}
				
				@Override
				public void unlock(DialogFragment dialog) {
					dialog.dismiss();
					
					//パスワード読込み
					String password = null;
					try {
						// If loading fails, password stays null and is handled by the rule check
						// that follows.
						password = FolderLock.loadPassword(getActivity());
					} catch (Exception e) {
						if (Build.VERBOSE) e.printStackTrace();
					}
					
					//パスワードが未設定なら、フォルダーロック画面を開く
					if (!FolderLock.checkPasswordRule(password)) {
						// When the stored password fails checkPasswordRule, the FolderLock screen
						// is opened with the pending IDs instead of asking for a password.
						Intent intent = new Intent(getActivity(), FolderLock.class);
						// Intent extras take a primitive int[], so the boxed list is copied
						// element by element.
						int[] unlockFolderIdArray = new int[unlockFolderIdList.size()];
						for (int i=0;i<unlockFolderIdArray.length;i++) unlockFolderIdArray[i] = unlockFolderIdList.get(i);
						intent.putExtra("intent.arg.ARG_UNLOCK_FOLDER_ID_LIST", unlockFolderIdArray);
						startActivity(intent);
						return;
					}
					
					//パスワード入力画面を表示する
					mActivity.createDialogFolderLockInput(new DialogFolderLockInput.Listener() {
											
						@Override
						public void cancel(DialogFragment dialog) {
							dialog.dismiss();
						}
						
						@Override
						public void ok(DialogFragment dialog, int result) {
							//誤ったパスワードならメッセージを表示する
							if (result != 0) {
								// A non-zero result means a wrong password; the input dialog is
								// not dismissed, so the user can try again.
								mActivity.createToast(R.string.folder_lock_message_invalid_password);
								return;
							}
							
							//フォルダーのロック解除フラグを変更する
							for (int folderId : unlockFolderIdList) {
								// Each pending folder is saved as unlocked; the lock list is
								// cleared as well, so no stale IDs stay in either list.
								Bookshelf.saveFolderLockFlag(getActivity(), folderId, false);
							}
							lockFolderIdList.clear();
							
							//リストをクリアしてフォルダロックボタンを非表示にする
							unlockFolderIdList.clear();
							mFolderLockButton.setVisibility(View.GONE);
							
							//ダイアログを閉じてトーストを表示する
							dialog.dismiss();
							mActivity.createToast(R.string.folder_lock_message_success_unlock);
						}
					}, R.string.folder_lock_input_unlock_folder);
					//パスワード入力画面を表示する終わり ---------------/
				}
				
				@Override
				public void lock(DialogFragment dialog) {
					dialog.dismiss();
					
					//パスワード読込み
					String password = null;
					try {
						password = FolderLock.loadPassword(getActivity());
					} catch (Exception e) {
						if (Build.VERBOSE) e.printStackTrace();
					}
					
					//パスワードが未設定なら、フォルダーロック画面を開く
					if (!FolderLock.checkPasswordRule(password)) {
						Intent intent = new Intent(getActivity(), FolderLock.class);
						int[] lockFolderIdArray = new int[lockFolderIdList.size()];
						for (int i=0;i<lockFolderIdArray.length;i++) lockFolderIdArray[i] = lockFolderIdList.get(i);
						intent.putExtra("intent.arg.ARG_LOCK_FOLDER_ID_LIST", lockFolderIdArray);
						startActivity(intent);
						return;
					}
					
					//パスワード入力画面を表示する
					mActivity.createDialogFolderLockInput(new DialogFolderLockInput.Listener() {
						
						@Override
						public void cancel(DialogFragment dialog) {
							dialog.dismiss();
						}
						
						@Override
						public void ok(DialogFragment dialog, int result) {
							//誤ったパスワードならメッセージを表示する
							if (result != 0) {
								// A wrong password leaves the dialog open with a toast, and
								// nothing is saved.
								mActivity.createToast(R.string.folder_lock_message_invalid_password);
								return;
							}
							
							//フォルダーのロックフラグを変更する
							for (int folderId : lockFolderIdList) {
								// Each pending folder is saved as locked, and then both lists are
								// emptied.
								Bookshelf.saveFolderLockFlag(getActivity(), folderId, true);
							}
							lockFolderIdList.clear();
							
							//リストをクリアしてフォルダロックボタンを非表示にする
							unlockFolderIdList.clear();
							mFolderLockButton.setVisibility(View.GONE);
							
							//ダイアログを閉じてトーストを表示する
							dialog.dismiss();
							mActivity.createToast(R.string.folder_lock_message_success_lock);
						}
					}, R.string.folder_lock_input_lock_folder);
				}
			}, lockFolderIdList.size() > 0, unlockFolderIdList.size() > 0);
			// Any other view ID falls through the switch and does nothing.
			break;
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onGroupClick: id="+id);
		
		// 本棚はクリック不可
		if (id == 0) return true;
		
		// Group id 0, the bookshelf header, returns true to consume the click so it cannot
		// collapse; the other groups keep the default expand and collapse.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onChildClick: group="+groupPosition + " child="+childPosition);
		
		// A null folder returns false and leaves the click to the list's default handling.
		ListItemFolder folder = mAdapter.getChildFolder(groupPosition, childPosition);
		if (folder != null ) {

			if (isEditMode) {
				CheckBox cb = null;
				// User folders (type 0) toggle their lock checkbox, other types toggle the check
				// box; performClick runs the checkbox's own listener as a tap would.
				if( folder.type == 0 ) {
					cb = (CheckBox) v.findViewById(R.id.item_lock);
				}else {
					cb = (CheckBox) v.findViewById(R.id.check);
				}
				
				if( null != cb) cb.performClick();
				
			} else {
				// 選択処理
				mAdapter.setSelected(groupPosition, childPosition);

				// 選択フォルダの保存
				SettingsBookshelf.edit(mActivity).putInt("bookshelf_local_folder", folder.id).apply();
				
				if (null != mActivity) {
					// Kept in step with the adapter selection, so a reload restores this folder
					// instead of the saved or intent value.
					lastSelectedID = folder.id; //lastSelectedIDの保存
					//対象フォルダの設定
					mActivity.onFolderSelected(folder, false, false, null, false);
					
					// GAで左メニューの選択ボタンを計測する
					if (folder.analytics != null) {
						// Only folders that have an analytics label log an event.
						FirebaseSupport.logEvent(mActivity, "bookshelf_a", folder.analytics);
					}
				}
				
			}

			// Returning true marks the click as handled in both modes.
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 選択項目の設定
	 * @param folder
	 */
	public void setSelected(ListItemFolder folder) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "setSelected: "+folder.name);
		// Until the adapter exists, nothing changes, including the saved folder ID.
		if (mAdapter != null) {
			mAdapter.setSelected(folder);
			lastSelectedID = folder.id; //lastSelectedIDの保存
			SettingsBookshelf.edit(mActivity).putInt("bookshelf_local_folder", folder.id).apply();
		}
	}

	/**
	 * Edit中のキーバックの扱い
	 * バックキーの動作を設定する
	 * @return trueのときこのイベントがハンドルされた
	 */
	public boolean onBackPressed() {
		if (Build.VERBOSE) Log.v(LOG_TAG, "onBackPressed: back from key");
		
		// Back is consumed only to leave edit mode; otherwise the activity handles it.
		if (this.isEditMode) {
			this.setEditMode(false);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * 編集モードへ変更(フォルダのグループ開閉)
	 * @param isEditMode trueで編集モード
	 */
	private void setEditMode(boolean isEditMode) {
		// The activity decides what edit mode means for the list, including whether groups are
		// expanded.
		mActivity.expandFolderView(isEditMode);
	}

	/**
	 * AsyncTaskLoader再開
	 */
	public void restartLoader() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "restartLoader");
		
		// initLoader alone would hand back the old result of a live loader, so an existing,
		// non-reset loader is restarted to force a fresh load; exceptions are swallowed.
		if (isAdded()) {
			try {
				Loader<List<List<ListItemFolder>>> tmpl = getLoaderManager().getLoader(100);
				
				// SUPPRESS CHECKSTYLE:OFF
				// ローダーが存在しリセットされていない場合restart、それ以外はinitLoader
				if (null != tmpl && !tmpl.isReset()) {
					if (Build.VERBOSE) Log.d(LOG_TAG, "restarting current loader");
					getLoaderManager().restartLoader(100, null, this);
				} else {
					if (Build.VERBOSE) Log.d(LOG_TAG, "initLoader");
					getLoaderManager().initLoader(100, null, this);
				}
				// SUPPRESS CHECKSTYLE:ON
			} catch (Exception ignore) {
				// SUPPRESS CHECKSTYLE:OFF
				if (Build.VERBOSE) ignore.printStackTrace();
				// SUPPRESS CHECKSTYLE:ON
			}
		}
	}
	

	@Override
	public Loader<List<List<ListItemFolder>>> onCreateLoader(int id, Bundle args) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateLoader: id="+id);

		// 編集モードの時は何もしない
		if( !isEditMode ) {
			// Outside edit mode, the adapter's current selection is recorded before reloading (-1
			// if none), so onLoadFinished can restore it; in edit mode the value is left as it
			// was.
			lastSelectedID = -1;
			ListItemFolder lastSelectedFolder = mAdapter.getSelected();
			if (null != lastSelectedFolder) {
				lastSelectedID = lastSelectedFolder.id;
			}
			if (Build.VERBOSE) Log.d(LOG_TAG, "lastSelectedFolder="+lastSelectedID);

		}

		// Stays visible until onLoadFinished hides it.
		mProgressView.setVisibility(View.VISIBLE);
		return new FolderListLoader(mActivity, this);
	}

	@Override
	public void onLoadFinished(Loader<List<List<ListItemFolder>>> loader, List<List<ListItemFolder>> data) {
		int loaderId = loader.getId();
		if (Build.VERBOSE) Log.d(LOG_TAG, "onLoadFinished() id=" + loaderId);
		
		mProgressView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		// The previous selection is taken before setChildData replaces the data, so a change can
		// be detected afterwards.
		int prevSelectedID = -1;
		ListItemFolder folder = null;
		if (null != mAdapter && null != (folder=mAdapter.getSelected())) {
			prevSelectedID = folder.id;
		}

		// A null result still swaps progress for the list, but it leaves the adapter data and the
		// selection untouched.
		if( mAdapter != null && data != null ) {
			mAdapter.setChildData(data);
			
			if( isEditMode ) {
				mUserFolderList.clear();
				List<ListItemFolder> sortableUserFolderList = new ArrayList<ListItemFolder>();
				int sortableFrom = 0;
				int sortableTo = 0;
				boolean isLockedFolderDisplay = Bookshelf.isLockedFolderDisplay(mActivity);
				
				// ドラッグソート可能な範囲設定
				int sortableSize = 0;
				// In group 2, a user folder (type 0) counts as sortable only when locked folders
				// are displayed or it is not locked; other types go into the list but are not
				// counted.
				for(ListItemFolder item : data.get(2)) {
					if( item.type == 0 ) {
						mUserFolderList.add(item);
						if( isLockedFolderDisplay || !Bookshelf.isFolderLockFlag(mActivity, item.id) ) {
							sortableUserFolderList.add(item);
							sortableSize++;
						}
					} else {
						sortableUserFolderList.add(item);
					}
				}

				// ユーザーフォルダ移動範囲
				sortableFrom = data.get(0).size() + data.get(1).size() + 3;
				
				// At least two sortable user folders are needed for a drag to reorder anything.
				if( isEditMode && sortableSize > 1 ) {
					sortableTo = sortableUserFolderList.size() - 1;
					mListView.setSortable(true);
					// 範囲がマークのためのグループ位置に対しアイテム数の指定が必要
					mListView.setSortableRange(sortableTo - (sortableSize - 1) + sortableFrom, sortableTo + sortableFrom);
				} else {
					mListView.setSortable(false);					
				}
			} else {
				
				/*
				 * 前回選択値がない場合はIntentまたは保存値から取得する
				 */
				ListItemFolder tmpSelected;
				// -1 means there is no known selection; the order is the VIEW_FOLDER extra
				// (default 1), then VIEW_TRUNK_FOLDER (default -2), then the saved ID (default 1).
				// The extras are removed so later reloads do not apply them again.
				if (lastSelectedID == -1) {
					// intentがNULLでなく フォルダIDを保持しているなら
					Intent in = mActivity.getIntent();
					if (in!=null && in.hasExtra("intent.arg.VIEW_FOLDER")) {
						lastSelectedID = in.getIntExtra("intent.arg.VIEW_FOLDER", 1);
						mActivity.getIntent().removeExtra("intent.arg.VIEW_FOLDER"); //フラグ消去
					} else if (in!=null && in.hasExtra("intent.arg.VIEW_TRUNK_FOLDER")) {
						lastSelectedID = in.getIntExtra("intent.arg.VIEW_TRUNK_FOLDER", -2);
						mActivity.getIntent().removeExtra("intent.arg.VIEW_TRUNK_FOLDER");
					} else {
						lastSelectedID = SettingsBookshelf.get(mActivity).getInt("bookshelf_local_folder", 1);
					}
					
				}
				
				if (Build.VERBOSE) Log.d(LOG_TAG, "lastSelected="+lastSelectedID+" prevSelected="+prevSelectedID);
				// findItem returns null when the ID no longer exists; then null is passed to
				// setFolderData and no folder is selected, so onFolderSelected runs only for a
				// different, existing folder.
				tmpSelected = mAdapter.findItem(lastSelectedID);

				// データを保存
				mActivity.setFolderData(data, tmpSelected);

				// 選択フォルダsが変更になった場合は表示更新
				if (tmpSelected != null && tmpSelected.id != prevSelectedID) {
					// 選択フォルダの保存
					SettingsBookshelf.edit(mActivity).putInt("bookshelf_local_folder", tmpSelected.id).apply();
					// 対象フォルダの設定
					mActivity.onFolderSelected(tmpSelected, false, false, null, false);
				}

			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<List<ListItemFolder>>> loader) {
		if (Build.VERBOSE) Log.i(LOG_TAG, "==> onLoaderReset");
	}
	
	/**
	 * The folder to delete is sent to FolderOperation through the "delete_folder" key;
	 * restartLoader on id 200 replaces any operation still running.
	 */
	public void deleteFolder(int trunkId) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "deleteFolder: folderID="+trunkId);
		
		if (isAdded()) {
			try {
				Bundle args = new Bundle();
				args.putInt("delete_folder", trunkId);
				getLoaderManager().restartLoader(200, args, mOperationCallback);
			} catch (Exception ignore) {
				// SUPPRESS CHECKSTYLE:OFF
				if (Build.VERBOSE) ignore.printStackTrace();
				// SUPPRESS CHECKSTYLE:ON
			}
		}
	}
	
	public void moveFolder(int trunkId, int[] destTrunkIds) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "moveFolder: folderID="+trunkId+"->"+destTrunkIds);
		
		// The arguments are built even when the fragment is detached, but they are sent only when
		// it is attached.
		Bundle args = new Bundle();
		args.putInt("move_from_id", trunkId);
		args.putIntArray("move_to_id_list", destTrunkIds);
		if (isAdded()) {
			try {
				getLoaderManager().restartLoader(200, args, mOperationCallback);
			} catch (Exception ignore) {
				// SUPPRESS CHECKSTYLE:OFF
				if (Build.VERBOSE) ignore.printStackTrace();
				// SUPPRESS CHECKSTYLE:ON
			}
		}
	}
	
	/**
	 * フォルダ名をチェックする<br>
	 * チェックに引っかかった場合はAlertを表示しnullを返す
	 * @param text フォルダ名
	 * @return チェック済みフォルダ名 / null
	 */
	private String checkFolderName(String text) {
				
		// Names containing an apostrophe or a percent sign are rejected before trimming.
		if (text.indexOf('\'') != -1 || text.indexOf('%') != -1) {
			CustomAlert.showError(mActivity, R.string.invalid_folder_name, null);
			return null;
		}
		
		//前後の空白を削除する
		text = text.replaceAll("\\s+$", "").replaceAll("^\\s+", "");
		
		// フォルダ名の入力チェック
		if(text.length() < 1 ){
			// タイトル未入力
			CustomAlert.showError(mActivity, R.string.folder_name_is_not_valid, null);
			// A name of only whitespace trims to an empty string and fails here.
			return null;
		}
		
		//30字を超える入力は30字以降を切り捨てる
		if(text.length() > MAX_FOLDER_NAME) {
			// Truncation runs after trimming. Example: a 35-character name keeps its first 30
			// characters.
			text = text.substring(0, MAX_FOLDER_NAME);
		}
		
		// 同じ名前のフォルダが存在している場合はエラー
		if (mAdapter != null) {
			// Exact, case-sensitive comparison against every child of all three groups, including
			// the folder being renamed.
			for(int i=0;i<mAdapter.getGroupCount();i++){
				for(int j=0;j<mAdapter.getChildrenCount(i);j++){
					ListItemFolder folder = (ListItemFolder) mAdapter.getChild(i, j);
					if (folder != null && folder.name.equals(text)) {
						String message = mActivity.getString(R.string.failed_to_create_folder) + "\n\n" + mActivity.getString(R.string.same_folder);
						CustomAlert.showError(mActivity, message, null);
						return null;
					}
				}
			}
		}
		
		// Returns the trimmed and possibly truncated name that was actually checked.
		return text;
	}
	
	private void createNewFolder(String newFolder) {

		// null means checkFolderName has already shown an alert, so nothing is sent.
		newFolder = checkFolderName(newFolder);
		if (newFolder == null) return;

		if (Build.VERBOSE) Log.d(LOG_TAG, "createFolder: folder_name=["+newFolder+"]");
		
		if (isAdded()) {
			try {
				Bundle args = new Bundle();
				args.putString("new_folder", newFolder);
				// Sent under "new_folder"; the result arrives in mOperationCallback.
				getLoaderManager().restartLoader(200, args, mOperationCallback);
			} catch (Exception ignore) {
				// SUPPRESS CHECKSTYLE:OFF
				if (Build.VERBOSE) ignore.printStackTrace();
				// SUPPRESS CHECKSTYLE:ON
			}
		}
	}

	private void renameFolder(int id, String newName) {
		// Same validation as creation; the folder ID goes under "rename_id" with the new name.
		newName = checkFolderName(newName);
		if (newName == null) return;

		if (Build.VERBOSE) Log.d(LOG_TAG, "renameFolder: folder_name=["+newName+"]");
		
		if (isAdded()) {
			try {
				Bundle args = new Bundle();
				args.putString("rename_folder", newName);
				args.putInt("rename_id", id);
				getLoaderManager().restartLoader(200, args, mOperationCallback);
			} catch (Exception ignore) {
				// SUPPRESS CHECKSTYLE:OFF
				if (Build.VERBOSE) ignore.printStackTrace();
				// SUPPRESS CHECKSTYLE:ON
			}
		}
	}

	/**
	 * フォルダ作成か名称変更
	 * 
	 * @param workID 新フォルダ作成:-1 名称変更=自身のトランクIDを設定しておく。
	 */
	@SuppressLint("InflateParams")
	public void createOrRenameFolder(final int workID, String oldFolderName) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "createOrRenameFolder: " + oldFolderName);
		
		// Creating and renaming need a ready account and a network connection; otherwise an info
		// alert is shown and no dialog opens.
		if(!mActivity.isAccountReady) {
			CustomAlert.showInfo(mActivity, R.string.need_login_to_create_folder, null);
			return;
		}

		if(!EBIHttpClient.isConnected(mActivity)) {
			CustomAlert.showInfo(mActivity, R.string.offline_no_edit, null);
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		// ダイアログの中身となるレイアウトを読み込む
		final View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_input_text, null, false);
		final TextView tvMessage = (TextView) contentView.findViewById(R.id.message);
		final EditText edittext = (EditText) contentView.findViewById(R.id.input_text);
		// Line breaks are filtered out, and the DONE action lets the keyboard submit through the
		// editor listener below.
		edittext.setFilters(Utils.noLinebreakFilter);
		edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// A negative workID is create mode; rename mode fills in the old name and puts the cursor
		// at its end.
		if (workID < 0) {
			builder.setTitle(R.string.create_new_folder);
			tvMessage.setText(R.string.create_folder_warning);
		}else {
			builder.setTitle(R.string.rename_folder);
			tvMessage.setText(R.string.rename_folder_warning);

			if (oldFolderName != null) {
				edittext.setText(oldFolderName);
				edittext.setSelection(oldFolderName.length());
			}
		}
		builder.setView(contentView);

		// The positive button's click already closes the AlertDialog, so this listener only
		// dispatches.
		DialogInterface.OnClickListener mOkClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = edittext.getText().toString();
				
				if (workID < 0) {
					createNewFolder(str);
				} else {
					renameFolder(workID, str);
				}
			}
		};

		builder.setPositiveButton(R.string.ok, mOkClickListener).setNegativeButton(R.string.cancel, null);

		final AlertDialog alertDialog = builder.create();
		// Submitting from the keyboard does not press the positive button, so this listener runs
		// the same dispatch and then dismisses the dialog itself.
		edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Accepts the SEARCH or DONE actions, or an Enter key-down event from hardware
					// keyboards.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						
						String str = edittext.getText().toString();
						if (workID < 0) {
							createNewFolder(str);
						} else {
							renameFolder(workID, str);
						}

						alertDialog.dismiss();
						return true;
					}
				} catch (Exception e) {
					// Any exception is logged only in verbose builds and leaves the dialog open,
					// since false is returned.
					if (Build.VERBOSE) Log.e(LOG_TAG, "ERROR ON INPUT TEXT", e);
				}

				return false;
			}
		});

		// The dialog is shown only after the editor listener is attached, so early Enter presses
		// are handled.
		alertDialog.show();
	}
}
