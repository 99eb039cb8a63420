/*
 * Backs the folder screen's expandable list: group rows show plain strings and child rows show
 * ListItemFolder entries with a name and a book count. The edit-mode flag, fixed at construction,
 * picks the child layout; in edit mode each row carries delete, rename, lock and sort controls
 * plus a filter checkbox whose state is stored in SettingsBookshelf under the folder's prefName.
 * Button and checkbox handlers act on the owning FolderList: its lock and unlock ID lists, its
 * lock button, its list view and its folder operations. As SortableListView drag callbacks,
 * onStartDrag records the dragged folder, onDuringDrag moves it through mChildData, and onStopDrag
 * turns the drop into the trunk IDs passed over, then clears the drag.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.prefs.SettingsBookshelf;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.ui.SortableListView;

/**
 * フォルダ一覧画面で取り扱うデータをリスト表示するアダプタ。
 * 
 */
public class FolderListAdapter extends BaseExpandableListAdapter
		implements SortableListView.DragListener {
	private static final String LOG_TAG = "FolderListAdapter";

	/**
	 * mFolderList supplies resources, the list view, the pending lock lists and the folder
	 * operations that the handlers below call.
	 */
	private Context context;
	private FolderList mFolderList;
	private List<String> mGroupData;
	private List<List<ListItemFolder>> mChildData;
	/**
	 * Set only by the constructor, so every recycled row has the layout that matches this mode.
	 */
	private boolean isEditMode;
	private LayoutInflater mInflater;
	/**
	 * Selected child as a group/child pair; -1 means nothing is selected, and getSelected checks
	 * for it.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;

	/**
	 * Stores a filter checkbox's state under the preference name kept in the box's tag;
	 * bindChildView sets that tag before attaching this listener.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckChangeListener =
			new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			Object obj = view.getTag();
			if (obj != null && obj instanceof String) {
				String name = (String)obj;
				if (Build.VERBOSE) {
					Log.d(LOG_TAG,
							"FilterCheckListener: " + name + " " + isChecked);
				}
				SettingsBookshelf.edit(context).putBoolean(name, isChecked)
				.apply();
			}
		}
	};

	/**
	 * Caches a child row's views in the row's tag. The edit-only fields (delete, rename, lock,
	 * sort, check) and the normal-only itemIcon stay null in the other layout.
	 */
	private class ViewHolder {
		TextView name;
		TextView count;
		Button delete;
		Button rename;
		CheckBox check;
		CheckBox lock;
		View sort;
		ImageView itemIcon;
	}

	//コンストラクタ
	public FolderListAdapter(Context context, FolderList fragement
			, List<String> groupData, List<List<ListItemFolder>> childData
			, boolean isEditMode) {
		this.context = context;
		this.mFolderList = fragement;
		this.mGroupData = groupData;
		this.mChildData = childData;
		this.isEditMode = isEditMode;
		this.mInflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the children with shallow copies of the given inner lists, so later changes to
	 * newData's inner lists don't reach the adapter; null leaves no children. The outer list
	 * object itself stays the same.
	 */
	public void setChildData(List<List<ListItemFolder>> newData) {
		mChildData.clear();
		if (newData != null) {
			for (List<ListItemFolder> child : newData) {
				mChildData.add(new ArrayList<ListItemFolder>(child));
			}
		}
		notifyDataSetChanged();
	}

	//子にフォルダの情報を保持させた
	public ListItemFolder getChildFolder(int groupPosition,
			int childPosition) {
		// getChild returns null for out-of-range positions, so this returns null both for bad
		// positions and for non-folder data.
		Object child = getChild(groupPosition, childPosition);
		if (child != null && child instanceof ListItemFolder) {
			return (ListItemFolder)child;
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "getChildView: invalid data: " + groupPosition + " "
					+ childPosition);
		}
		return null;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded
			, View convertView, ViewGroup parent) {
		// Groups always use the folder_group layout, so any recycled view can be rebound directly.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.folder_group, parent
					, false);
		}
		Object obj = getGroup(groupPosition);
		if (obj != null) {
			bindGroupView(convertView, obj);
		}
		else {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "getChildView: invalid data: " + groupPosition);
			}
		}
		return convertView;
	}

	private void bindGroupView(View view, Object data) {
		if (data == null || !(data instanceof String)) {
			return;
		}
		TextView nameText = (TextView)view.findViewById(R.id.text); // フォルダ名
		nameText.setText((String)data);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition
			, boolean isLastChild, View convertView, ViewGroup parent) {
		// A ViewHolder is built only when a row is first inflated; recycled rows reuse the holder
		// in their tag.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			View view;
			if (isEditMode) {
				view = mInflater.inflate(R.layout.folder_item_edit, parent
						, false);
				holder.delete = (Button)view.findViewById(R.id.delete);
				holder.delete.setOnClickListener(mDeleteListner);
				holder.rename = (Button)view.findViewById(R.id.rename);
				holder.rename.setOnClickListener(mRenameListener);
				holder.lock = (CheckBox)view.findViewById(R.id.item_lock);
				holder.lock.setOnClickListener(folderLockListener);
				holder.sort = view.findViewById(R.id.item_sort);
				holder.sort.setOnTouchListener(folderSortListener);
				holder.check = (CheckBox)view.findViewById(R.id.check);
			}
			else {
				view = mInflater.inflate(R.layout.folder_item, parent, false);
				holder.itemIcon = (ImageView)view.findViewById(R.id.item_kind);
			}
			holder.name = (TextView)view.findViewById(R.id.item_name);
			holder.count = (TextView)view.findViewById(R.id.item_num);
			view.setTag(holder);
			convertView = view;
		}
		Object obj = getChild(groupPosition, childPosition);
		if (obj != null) {
			bindChildView(convertView, obj);
		}
		else {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "getChildView: invalid data: " + groupPosition
						+ " " + childPosition);
			}
		}

		// 反転表示
		if (isEditMode || !isSelectedChild(groupPosition, childPosition)) {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			convertView.setBackgroundColor(
					mFolderList.getResources()
					.getColor(R.color.bookshelf_selected_folder));
		}
		return convertView;
	}

	private void bindChildView(View view, Object data) {
		if (data == null || !(data instanceof ListItemFolder)) {
			return;
		}
		ViewHolder holder = (ViewHolder)view.getTag();
		if (holder == null) {
			return;
		}
		ListItemFolder folder = (ListItemFolder)data;
		holder.name.setText(folder.name);
		// Offline folders show offlineCount instead of count.
		if (folder.isOffline) {
			holder.count.setText(String.valueOf(folder.offlineCount));
		}
		else {
			holder.count.setText(String.valueOf(folder.count));
		}
		if (isEditMode) {
			boolean lockedFolderDisplay = Bookshelf.isLockedFolderDisplay(context);
			boolean isLocked = Bookshelf.isFolderLockFlag(context, folder.id);
			// type 1 のフォルダは削除・名前変更・ロック・並べ替え不可
			if (folder.type == 1) {
				holder.delete.setVisibility(View.GONE);
				holder.rename.setVisibility(View.GONE);
				holder.lock.setVisibility(View.GONE);
				holder.sort.setVisibility(View.GONE);
			}
			else {
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setTag(folder);
				holder.rename.setVisibility(View.VISIBLE);
				holder.rename.setTag(folder);
				holder.sort.setVisibility(View.VISIBLE);
				holder.lock.setVisibility(View.VISIBLE);
				holder.lock.setTag(folder);
				// For a folder that is already locked, the box is checked when the folder is
				// pending unlock. For an unlocked folder, it is checked when the folder is pending
				// lock. This matches the list folderLockListener edits.
				if (isLocked) {
					holder.lock.setButtonDrawable(R.drawable.folder_lock_enable);
					holder.lock.setChecked(mFolderList.unlockFolderIdList
							.contains(new Integer(folder.id)));
				}
				else {
					holder.lock.setButtonDrawable(R.drawable.folder_lock_disable);
					holder.lock.setChecked(mFolderList.lockFolderIdList
							.contains(new Integer(folder.id)));
				}
			}
			if (folder.prefName != null) {
				// The filter defaults to true when the preference has never been written.
				boolean checked = SettingsBookshelf.get(context)
						.getBoolean(folder.prefName, true);
				holder.check.setVisibility(View.VISIBLE);
				holder.check.setTag(folder.prefName);
				holder.check.setChecked(checked);
				holder.check.setOnCheckedChangeListener(mCheckChangeListener);
			}
			else {
				holder.check.setVisibility(View.GONE);
				holder.check.setOnCheckedChangeListener(null);
			}
			// ドラッグ中のフォルダは非表示
			if (folder.equals(draggingFolder)) {
				view.setVisibility(View.INVISIBLE);
			}
			else {
				view.setVisibility(View.VISIBLE);
			}
			// ロックフォルダを表示しない設定ならロック中のフォルダは非表示
			if (!lockedFolderDisplay && isLocked) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		else if (folder.kind == 0) {
			holder.itemIcon.setVisibility(View.GONE);
		}
		else {
			holder.itemIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * OnClickListener: フォルダ削除ボタン
	 */
	private View.OnClickListener mDeleteListner = new View.OnClickListener() {
		public void onClick(View view) {
			// When onClickGuard returns true, the click is dropped.
			if (mFolderList.onClickGuard()) {
				return;
			}

			Object obj = view.getTag();
			if (obj == null || !(obj instanceof ListItemFolder)) {
				return;
			}

			// 通信エラーの場合はフォルダの処理無し
			if (!EBIHttpClient.isConnected(context)) {
				CustomAlert.showInfo(context, R.string.offline_no_edit
						, null);
				return;
			}
			
			final ListItemFolder item = (ListItemFolder)obj;
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "deleteFolder: " + item.id);
			}

			// フォルダの削除

			// 空でないフォルダは削除しない
			if ((item.count > 0 || item.offlineCount > 0 || item.trunkCount > 0)
					&& !BuildConfig.FREEBOOK.booleanValue()
					&& item.id != 3
					) {
				CustomAlert.showInfo(context, R.string.cannot_delete_folder
						, null);
				return;
			}

			// プリインストール書籍専用フォルダ
			final int resultID;
			// Folder id 3 in a non-FREEBOOK build gets its own confirmation text; every other
			// deletable folder gets the generic one.
			if (!BuildConfig.FREEBOOK.booleanValue()
					&& item.id == 3) {
				// フリーブックでなくプリインストール書籍フォルダの場合
				resultID = R.string.are_you_sure_to_delete_preinstall;
			}
			else {
				resultID = R.string.are_you_sure_to_delete_folder;
			}
			String message = context.getString(resultID);

			CustomAlert.confirmMessage(context
					, 0, item.name, message
					, new CustomAlert.DialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button deletes, and it passes trunkID rather than id to
					// deleteFolder.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						mFolderList.deleteFolder(item.trunkID);
					}
				}
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
		}
	};

	/**
	 * OnClickListener: フォルダ名変更ボタン
	 */
	private View.OnClickListener mRenameListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mFolderList.onClickGuard()) {
				return;
			}

			Object obj = view.getTag();
			if (obj == null || !(obj instanceof ListItemFolder)) {
				return;
			}

			final ListItemFolder item = (ListItemFolder)obj;
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "renameFolder: id=" + item.trunkID);
			}

			//フォルダ名の変更
			if (item.trunkID > 0) {
				mFolderList.createOrRenameFolder(item.trunkID, item.name);
			}
		}};

	/** フォルダロックボタンが押された */
	private View.OnClickListener folderLockListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "folderLockListener.onClick(" + view + ")");
			}
			Object obj = view.getTag();
			if (obj != null && obj instanceof ListItemFolder) {
				final ListItemFolder item = (ListItemFolder)obj;

				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "vid[" + item.id + "]");
				}
				
				if (!(view instanceof CheckBox)) {
					if (Build.VERBOSE) {
						Log.d(LOG_TAG, "return because view not instanceof CheckBox");
					}
					
					return;
				}

				CheckBox cb = (CheckBox) view;
				Integer fId = new Integer(item.id);
				List<Integer> unlockFolderIdList;

				//ロックされているフォルダ
				if (Bookshelf.isFolderLockFlag(context, item.id)) {
					unlockFolderIdList = mFolderList.unlockFolderIdList;
				}
				else {
					unlockFolderIdList = mFolderList.lockFolderIdList;
				}

				// Checks before adding or removing keep each ID in a list at most once.
				if (cb.isChecked()) {
					if (!unlockFolderIdList.contains(fId)) {
						unlockFolderIdList.add(fId);
					}
				}
				else {
					if (unlockFolderIdList.contains(fId)) {
						unlockFolderIdList.remove(fId);
					}
				}

				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "lockFolderIdList.size[" + mFolderList.lockFolderIdList.size() + "]");
					Log.d(LOG_TAG, "unlockFolderIdList.size[" + mFolderList.unlockFolderIdList.size() + "]");
				}

				//フォルダロックボタンのvisible設定
				mFolderList.mFolderLockButton.setVisibility((mFolderList.lockFolderIdList.size() > 0
						|| mFolderList.unlockFolderIdList.size() > 0) ? View.VISIBLE : View.GONE);
			}
		}
	};

	/** 並べ替え可能な場合、タッチ開始でD&Dを開始する */
	private View.OnTouchListener folderSortListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "folderSortListener.onTouch(" + v + ", " + event + ")");
			}

			// Dragging starts on ACTION_DOWN only while the list is sortable. Returning false
			// leaves the touch event unconsumed.
			if (mFolderList.mListView.getSortable() == true
					&& event.getAction() == MotionEvent.ACTION_DOWN) {
				mFolderList.mListView.startDrag();
			}
			return false;
		}
	};

	// ************************************************************

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Out-of-range positions in either dimension give null instead of an exception.
		try {
			return mChildData.get(groupPosition).get(childPosition);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child's ID is its position within its group, so it changes when children are
		// reordered.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// FolderList.onGroupClick reads id 0 as the bookshelf group.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return mGroupData.size();
	}

	/**
	 * positionに対応する子要素を取得する。
	 * 
	 * positionは子要素を通しで数えた場合のインデクス値なので、
	 * グループをまたいだ計算を行う。
	 * 
	 * @param position 0から始まる、子要素全体の中で何番目の値か
	 * @return インデクス値に対応する子要素
	 */
	public ListItemFolder getItem(int position) {
		for (int i = 0; i < getGroupCount(); i ++) {
			if (position <= 0) {
				return null;
			}
			position--;
			// At this point position is an index into group i. If the group has more children than
			// that, the child is found; otherwise the group's size is skipped.
			int size = getChildrenCount(i);;
			if (size > position) {
				return mChildData.get(i).get(position);
			}
			position -= size;
		}
		return null;
	}

	/**
	 * positionに対応する位置に子要素を挿入する。
	 * 
	 * positionは子要素を通しで数えた場合のインデクス値なので、
	 * グループをまたいだ計算を行う。
	 * 
	 * @param folder 挿入したい子要素
	 * @param position 0から始まる、子要素全体の中で何番目の値か
	 */
	private void insert(ListItemFolder folder, int position) {
		if (folder == null) {
			return;
		}
		for (int i = 0; i < getGroupCount(); i ++) {
			if (position <= 0) {
				return;
			}
			position--;
			int size = getChildrenCount(i);
			if (size >= position) {
				mChildData.get(i).add(position, folder);
				return;
			}
			else {
				position -= size;
			}
		}
	}

	/**
	 * Matches by reference (==), not by equals or id, so only the exact object that was stored is
	 * removed.
	 */
	private void remove(ListItemFolder folder) {
		if (folder == null) {
			return;
		}
		for (int i = 0; i < getGroupCount(); i ++) {
			for (int j = 0; j < getChildrenCount(i); j ++) {
				ListItemFolder listItem = mChildData.get(i).get(j);
				if (listItem == folder) {
					mChildData.get(i).remove(j);
				}
			}
		}
	}

	/**
	 * フォルダ一覧で選択されている行を指定する。
	 * 
	 * @param selected 選択すべきフォルダ
	 */
	public void setSelected(ListItemFolder selected) {
		if (selected == null) {
			return;
		}
		for (int i = 0; i < getGroupCount(); i ++) {
			for (int j = 0; j < getChildrenCount(i); j ++) {
				ListItemFolder folder = mChildData.get(i).get(j);
				if (folder.id == selected.id) {
					setSelected(i, j);
					return;
				}
			}
		}
		return;
	}

	public void setSelected(int groupPosition, int childPosition) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "setSelected: " + groupPosition + " "
					+ childPosition);
		}
		selectedGroup = groupPosition;
		selectedChild = childPosition;
		// Also selects and scrolls to the row in the list view when one exists.
		// notifyDataSetChanged then redraws the highlight in getChildView.
		if (mFolderList != null && mFolderList.mListView != null) {
			mFolderList.mListView.setSelectedChild(groupPosition, childPosition, true);
			long pos = SortableListView.getPackedPositionForChild(groupPosition, childPosition);
			int flatPos = mFolderList.mListView.getFlatListPosition(pos);
			mFolderList.mListView.smoothScrollToPosition(flatPos);
		}
		notifyDataSetChanged();
	}

	private boolean isSelectedChild(int groupPosition, int childPosition) {
		return groupPosition == selectedGroup && childPosition == selectedChild;
	}

	public ListItemFolder getSelected() {
		// Returns null when nothing is selected, or when the stored pair no longer points at a
		// child after the data changed.
		if (selectedGroup < 0 || selectedChild < 0) {
			return null;
		}
		Object obj = getChild(selectedGroup, selectedChild);
		if (obj != null && obj instanceof ListItemFolder) {
			return (ListItemFolder)obj;
		}
		return null;
	}

	/**
	 * Linear search by folder id over all groups; returns the first match or null.
	 */
	public ListItemFolder findItem(int id) {
		for (int i = 0; i < getGroupCount(); i ++) {
			for (int j = 0; j < getChildrenCount(i); j ++) {
				ListItemFolder folder = mChildData.get(i).get(j);
				if (folder.id == id) {
					return folder;
				}
			}
		}
		return null;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/** ドラッグ中のフォルダ */
	private ListItemFolder draggingFolder = null;

	@Override
	public int onStartDrag(int position) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onStartDrag(" + position + ")");
		}
		// A negative position is returned unchanged and no drag is recorded.
		if (position < 0) {
			return position;
		}
		draggingFolder = getItem(position);
		// invalidateViews rebinds the visible rows so the dragged folder's row turns invisible.
		mFolderList.mListView.invalidateViews();
		return position;
	}

	@Override
	public int onDuringDrag(int position, int duringPosition) {
		if (Build.VERBOSE) {
			Log.v(LOG_TAG, "onDuringDrag(" + position + ", " + duringPosition + ")");
		}
		// Each call removes the dragged folder and reinserts it at the hovered flat position, so
		// the gap follows the pointer; the start position is returned unchanged.
		if (position < 0 || duringPosition < 0) {
			return position;
		}
		if (draggingFolder != null) {
			remove(draggingFolder);
			insert(draggingFolder, duringPosition);
			mFolderList.mListView.invalidateViews();
		}
		return position;
	}

	/**
	 * 手動フォルダ並べ替えを終了して、移動結果を反映する。
	 * 
	 * @param position 開始時の選択済み子要素の通し番号
	 * @param droppedPosition 終了時の選択済み子要素の通し番号
	 */
	@Override
	public boolean onStopDrag(int position, int droppedPosition) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onStopDrag(" + position + ", " + droppedPosition + ")");
		}
		// An invalid position cancels the drag: the row is shown again and nothing moves.
		if (position < 0 || droppedPosition < 0) {
			draggingFolder = null;
			mFolderList.mListView.invalidateViews();
			return false;
		}
		// Dragged downward. end is the trunkID of the folder now just after the dropped one, or 0
		// when it lands on the last sortable slot. The walk collects the trunkIDs strictly between
		// start and end in mUserFolderList order. With A,B,C,D,E and B dropped between D and E,
		// passedTrunkIds is [C, D].
		if (position < droppedPosition) {
			int start = draggingFolder.trunkID;
			int end = 0;
			// At the last sortable slot no row follows, so end stays 0 and the walk runs to the
			// end of mUserFolderList.
			if (droppedPosition < mFolderList.mListView.getSortableMaxPosition()) {
				int pos = droppedPosition +1;
				end = getItem(pos).trunkID;
			}
			List<Integer> list = new ArrayList<Integer>();
			boolean isFound = false;
			for (int i = 0; i < mFolderList.mUserFolderList.size(); i ++) {
				ListItemFolder folder = mFolderList.mUserFolderList.get(i);
				if (Build.VERBOSE) {
					Log.v(LOG_TAG, "start[" + start + "] end[" + end + "] cur["
							+ folder.trunkID + "]");
				}
				// end is tested before start, and start is marked only after the add step. So the
				// dragged folder itself is never collected, and the walk stops just before end.
				if (folder.trunkID == end) {
					break;
				}
				if (isFound) {
					list.add(new Integer(folder.trunkID));
				}
				if (folder.trunkID == start) {
					isFound = true;
				}
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "move times[" + list.size() + "]");
			}
			int[] passedTrunkIds = new int[list.size()];
			for (int i = 0; i < passedTrunkIds.length; i ++) {
				passedTrunkIds[i] = list.get(i).intValue();
			}
			mFolderList.moveFolder(draggingFolder.trunkID, passedTrunkIds);
		}
		else if (position > droppedPosition) {
			int start = draggingFolder.trunkID;
			int end = 0;
			// Dragged upward: end is the trunkID of the row now just above the dropped one, or 0
			// at the first sortable slot. The walk runs backward over mUserFolderList. With
			// A,B,C,D,E and D dropped between A and B, the IDs collected are [C, B], nearest
			// first.
			if (droppedPosition > mFolderList.mListView.getSortableMinPosition()) {
				int pos = droppedPosition -1;
				end = getItem(pos).trunkID;
			}
			List<Integer> list = new ArrayList<Integer>();
			boolean isFound = false;
			for (int i = mFolderList.mUserFolderList.size() -1; i >= 0;
					i --) {
				ListItemFolder folder = mFolderList.mUserFolderList.get(i);
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "start[" + start + "] end[" + end + "] cur["
							+ folder.trunkID + "]");
				}
				if (folder.trunkID == end) {
					break;
				}
				if (isFound) {
					list.add(new Integer(folder.trunkID));
				}
				if (folder.trunkID == start) {
					isFound = true;
				}
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "move times[" + list.size() + "]");
			}
			int[] passedTrunkIds = new int[list.size()];
			for (int i = 0; i < passedTrunkIds.length; i ++) {
				passedTrunkIds[i] = list.get(i).intValue();
			}
			mFolderList.moveFolder(draggingFolder.trunkID, passedTrunkIds);
		}
		// Both move directions and an unchanged position end here. The result is true only when
		// the drop position differs from the start.
		draggingFolder = null;
		mFolderList.mListView.invalidateViews();
		return (position != droppedPosition);
	}
}
