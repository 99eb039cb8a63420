/*
 * Shows the books in one trunk folder fetched from the server and lets the user queue selected
 * books for download. A ListGetterTask loads the list into mBooks in the background.
 * TrunkBookAdapter draws that same list object, and onListItemClick, createIdList and
 * downloadBooks all index it by position, so sorting reverses it in place. mEditing switches taps
 * between opening TrunkBookActivity and multi-selecting rows whose checkboxes mirror the
 * ListView's checked positions. Checked books that are not already in the EBookDownload provider
 * and not flagged "NG" are inserted there, and then DownloadActivity is opened.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.ListActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookDownload;
import jp.zensatec.ebireader.net.DownloadActivity;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;

public class TrunkFolderActivity extends ListActivityBase implements View.OnClickListener {
	/**
	 * Button labels indexed by mSortOrder: 0 after each fetch, 1 once the list has been reversed
	 * an odd number of times.
	 */
	private final static int[] SORT_LABEL = {R.string.ascent, R.string.descent};
	/**
	 * When true, rows show checkboxes and onListItemClick does nothing. When false, a tap opens
	 * the book's detail screen.
	 */
	boolean mEditing = false;
	SimpleAdapter mAdapter;
	List<Map<String, String>> mBooks;
	Map<String, String> mDownloadItem;
	Button mDownloadButton;
	Button mEditButton;
	int mFolderID;
	/**
	 * Adapter item ids of the rows checked when download was pressed. SimpleAdapter returns the
	 * position as the id, so these are indices into mBooks in its current order.
	 */
	Long [] mTargetBooks;
	/**
	 * Non-null while a fetch is running. The null checks in onStart and onClick keep fetches from
	 * overlapping, and the task clears it when it finishes or is cancelled.
	 */
	AsyncTaskBase<Void, Void, Integer> mCurrentTask;
	private int mSortOrder = 0;
	ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(this, savedInstanceState);
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		String foldername = bundle.getString(".FolderName");
		String fid = bundle.getString(".FolderID");
		// The folder ID arrives as a string extra and is parsed here. When it is absent the ID
		// defaults to 0.
		if (fid != null) {
			mFolderID = Integer.parseInt(fid);
		} else {
			mFolderID = 0;
		}

		setContentView(R.layout.trunk_folder);

		TextView textView = (TextView)findViewById(R.id.folder_title);
		textView.setText(foldername);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sort).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mEditButton = (Button)findViewById(R.id.edit);
		mDownloadButton = (Button)findViewById(R.id.download);
		mEditButton.setOnClickListener(this);
		mDownloadButton.setOnClickListener(this);
		mListView = this.getListView();
		// Multiple choice makes the ListView track checked positions, which BookItem rows reflect
		// and createIdList reads.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows are not focusable, so a tap reaches the list's item-click and choice handling.
		mListView.setItemsCanFocus(false);

		super.prepareMenu(16);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts a fetch only when none is running, so each return to the foreground reloads the
		// list.
		if (mCurrentTask == null) {
			mCurrentTask = new ListGetterTask();
			mCurrentTask.execute();
		}
		updateButtons();
	}

	@Override
	public void onResume() {
		super.onResume();

		// ボタン状態の更新
		updateButtons();
		if (mListView != null) {
			// Checks are dropped on resume, for example after returning from DownloadActivity. The
			// redraw lets getView update every checkbox to match.
			mListView.clearChoices();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}

	// 編集ボタンとダウンロードボタンの状態の切り替え
	private void updateButtons() {
		if(mEditing) {
			mEditButton.setText(R.string.cancel);
			mDownloadButton.setEnabled(true);
		}
		else {
			mEditButton.setText(R.string.select_books);
			mDownloadButton.setEnabled(false);
		}
	}
	/*
	 *  (非 Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		if (mVerbose) {
			Log.d(LOG_TAG, "onListItem:"+id);
		}

		if (!mEditing) {
			Intent it = null;
			// child class launch
			try {

				// With SimpleAdapter the id equals the row position, so it indexes mBooks
				// directly, including after a sort has reversed the list.
				Map<String, String>item = mBooks.get((int)id);
				if (mVerbose) {
					Log.d(LOG_TAG, "id="+item.get("bookid") + ", " + item.get("langid"));
				}

				it = new Intent(this, TrunkBookActivity.class);
				TextView tv = (TextView)v.findViewById(R.id.text1);
				it.putExtra(".bookID", item.get("bookid"));
				it.putExtra(".langID", item.get("langid"));
				it.putExtra(".ebifilename", item.get("ebifilename"));
				it.putExtra(".title", item.get("title"));
				it.putExtra(".author", item.get("author"));
				it.putExtra(".imgUrl", item.get("img_url"));
				it.putExtra(".downloadable", item.get("downloadable_flg"));

				if (mVerbose) {
					Log.d(LOG_TAG, "launchChild:name="+tv.getText() +",id="+id);
				}
				startActivity(it);

			} catch (Exception ex) {
				// Any failure while building or starting the intent is swallowed and only printed
				// in verbose mode.
				if (mVerbose) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// ブックリスト再取得
		case R.id.refresh:
			if (mCurrentTask == null) {
				mCurrentTask = new ListGetterTask();
				mCurrentTask.execute();
			}

			break;
		// 戻る
		case R.id.back:
			finish();
			break;
		// 選択した本をダウンロードリストへ登録
		case R.id.download:
			// Reads the checked positions before clearChoices below empties them.
			mTargetBooks = createIdList(mListView.getCheckedItemPositions());
			downloadBooks();
			mEditing = false;
			// 選択済みアイテムをクリアしてボタン表示を元に戻す
			mListView.clearChoices();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			break;
		// ソート
		case R.id.sort:
			// メンバ・ソートを反転
			if (mSortOrder == 1) {
				// Toggles between 0 and 1 so that SORT_LABEL shows the current direction.
				mSortOrder = 0;
			} else {
				mSortOrder = 1;
			}

			if(mBooks != null) {
				// 昇順／降順に変更
				Collections.reverse(mBooks);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				
			}

			// チェックをクリア
			mListView.clearChoices();
			
			((Button)findViewById(R.id.sort)).setText(SORT_LABEL[mSortOrder]);
			// 編集モードを解除
			if (mEditing) {

				mEditing = false;
			}
			updateButtons();
			break;
		// 編集開始
		case R.id.edit:
			// Flips edit mode. Clearing the checks makes each mode start with no selection, and
			// the redraw lets getView show or hide the checkboxes.
			mEditing = mEditing?false:true;
			updateButtons();
			
			mListView.clearChoices();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	// 本をダウンロードリストへ登録
	private void downloadBooks() {
		for (long pos : mTargetBooks) {
			// Each target position is looked up in mBooks in its current sort order.
			Map<String, String> item = mBooks.get((int)pos);
			ContentResolver cr = getContentResolver();
			// すでにDL済かチェック
			String [] cols = {"_id", "bookId"};
			Cursor c = cr.query(EBookDownload.CONTENT_URI, cols, "bookId=?",
					new String [] { item.get("bookid") }, null);
			// A book already in the download provider is skipped, so it is never queued twice.
			if (c.getCount() > 0) {
				// すでに登録済
				c.close();
			} else {
				c.close();
				// Books flagged "NG" are not inserted. These are the same rows whose checkbox
				// getView hides.
				if (!"NG".equals(item.get("downloadable_flg"))) {
					// ダウンロードリストに無い場合は新規挿入
					ContentValues cv = new ContentValues();
					cv.put("title", item.get("title"));
					cv.put("bookId", item.get("bookid"));
					cv.put("langId", item.get("langid"));
					cv.put("ebiFilename", item.get("ebifilename"));
					cr.insert(EBookDownload.CONTENT_URI, cv);
				}
			}
		}
		// ダウンロードアクティビティへ移行
		Intent it = new Intent(this, DownloadActivity.class);
		// DownloadActivity opens even when nothing new was inserted, for example when every
		// selected book was already queued.
		startActivity(it);
	}

	/**
	 * The checked-position array can keep entries set to false for rows that were unchecked again,
	 * so only true entries are kept. For example, {0: true, 2: false, 3: true} yields [0, 3].
	 */
	Long [] createIdList(SparseBooleanArray sel) {
		int size = sel.size();
		ArrayList<Long> arl = new ArrayList<Long>(); 
		for (int i=0; i<size; i++) {
			if (sel.valueAt(i)) {
				arl.add(Long.valueOf(mAdapter.getItemId(sel.keyAt(i))));
			}
		}
		return arl.toArray(new Long[0]);
	}

	// チェック可能なリスト行
	class BookItem extends FrameLayout implements Checkable {
		/**
		 * Row container that a multiple-choice ListView can check directly. It adds the inflated
		 * layout as a child and mirrors its checked flag into that layout's check1 box.
		 */
		public BookItem(Context cxt, int layout) {
			super(cxt);
			LayoutInflater inflater = ((Activity)cxt).getLayoutInflater();
			View v = inflater.inflate(layout, this, false);
			mCheckBox = (CheckBox)v.findViewById(R.id.check1);
			addView(v);
		}
		
		@Override
		public boolean isChecked() {
			return checked;
		}
		@Override
		public void setChecked(boolean isCheck) {
			checked = isCheck;
			mCheckBox.setChecked(isCheck);
			// Recomputes the drawable state so any state-dependent drawables follow the new check.
			refreshDrawableState();
		}
		@Override
		public void toggle() {
			setChecked(!isChecked());
		}
			
		private CheckBox mCheckBox;
		private boolean checked;
	}

	/**
	 * Draws rows from the shared mBooks list: the title, a no-entry or placeholder icon depending
	 * on the NG flag, and a checkbox shown only in edit mode for downloadable books.
	 */
	private class TrunkBookAdapter extends SimpleAdapter {
		List<Map<String, String>> mList;
		int mLayout;
		Context mCnxt;
		/**
		 * Caches a row's child views in its tag so that recycled rows skip the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			TextView text;
			CheckBox check;
			ImageView no_enter;
			ImageView dummy_enter;
		}
		public TrunkBookAdapter(Context context,
				List<Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mCnxt = context;
			mList = data;
			mLayout = resource;
		}
		/* (non-Javadoc)
		 * @see android.widget.SimpleAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Only new rows are built as BookItem. Recycled rows reuse the holder stored in their
			// tag.
			if(view == null) {
				// row item生成
				view = new BookItem(mCnxt, mLayout);
				holder = new ViewHolder();
				holder.text = (TextView)view.findViewById(R.id.text1);
				holder.check = (CheckBox)view.findViewById(R.id.check1);
				holder.no_enter = (ImageView)view.findViewById(R.id.no_enter);
				holder.dummy_enter = (ImageView)view.findViewById(R.id.dummy_enter);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			Map<String, String> item = mList.get(position);
			
			holder.text.setText(item.get("title"));
			if ("NG".equals(item.get("downloadable_flg"))) {
				holder.no_enter.setVisibility(View.VISIBLE);
				holder.dummy_enter.setVisibility(View.GONE);

			} else {
				holder.no_enter.setVisibility(View.GONE);
				holder.dummy_enter.setVisibility(View.VISIBLE);

			}
			if (mEditing) {
				if ("NG".equals(item.get("downloadable_flg"))) {
					holder.check.setVisibility(View.GONE);
				} else {
					holder.check.setVisibility(View.VISIBLE);
				}
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// The check comes from the ListView's checked positions rather than from the row, so a
			// recycled row shows the state of its new position.
			boolean selected = mListView.isItemChecked(position);
			holder.check.setChecked(selected);
			return view;
		}
		
	}
	// サーバーからフォルダー内のブック一覧を取得するスレッド実装
	private class ListGetterTask extends AsyncTaskBase<Void, Void, Integer> {
		/**
		 * Removes the old rows and disables edit before fetching, so stale rows cannot be selected
		 * while the load runs.
		 */
		protected void onPreExecute() {
			// clear listView
			setListAdapter(null);
			super.onPreExecute(this, TrunkFolderActivity.this, getString(R.string.in_connection), true, mVerbose);
			mEditButton.setEnabled(false);
		}

		protected Integer doInBackground(Void... params) {
			// Reset first, so a failed fetch leaves null and onPostExecute shows the empty-folder
			// text.
			mBooks = null;
			EBIHttpClient ebiClient = new EBIHttpClient(getApplication(), mVerbose);
			String cid = null;
			try {
				cid = ebiClient.connect(false);
			} catch (EBIHttpException ex) {
				// Codes 1001 and 1002 from the first connect do not stop the task, and the list
				// request still runs with whatever cid holds. Any other code ends the task with
				// handleError's result.
				switch (ex.code) {
				case 1001:
				case 1002:
					break;
				default:
					return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
				}
			}
			try {
				mBooks = ebiClient.getBookList(cid, mFolderID);

			} catch (EBIHttpException ex) {
				// On 1001 or 1002 the task reconnects with connect(true) and retries the list
				// once. Any error in that retry, or any other code here, ends the task with
				// handleError's result.
				switch (ex.code) {
				case 1001:
				case 1002:
					break;
				default:
					return handleError(ex.code, EBIHttpClient.mGetBooklistStatus);
				}
				try {
					// relogin & try again
					cid = ebiClient.connect(true);
				} catch (EBIHttpException ex2) {
					return handleError(ex2.code, EBIHttpClient.mTrunkConnectStatus);
				}
				try {
					mBooks = ebiClient.getBookList(cid, mFolderID);
				} catch (EBIHttpException ex3) {
					return handleError(ex3.code, EBIHttpClient.mGetBooklistStatus);
				}
			}
			return 0;
		}

		/**
		 * Shows the empty-folder text and clears mCurrentTask so that onStart or refresh can start
		 * a new fetch.
		 */
		protected void onCancelled() {
			((TextView)findViewById(android.R.id.empty)).setText(R.string.no_book_in_folder);
			setListAdapter(null);
			mCurrentTask = null;
		}

		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);

			// A nonzero result is reported, but a list that did load is still shown below.
			if (res != 0) {
				displayError();
			}

			if (mBooks != null) {

				// ブックリスト表示
				mAdapter = new TrunkBookAdapter(
						TrunkFolderActivity.this, 
						mBooks, 
						R.layout.trunk_book_list_item, new String[] {"title"}, new int[] {R.id.text1});
				setListAdapter(mAdapter);

				// A freshly fetched list is in server order, so the sort state and its label go
				// back to index 0.
				mSortOrder = 0;
				((Button)findViewById(R.id.sort)).setText(SORT_LABEL[mSortOrder]);
				mEditButton.setEnabled(true);
			} else {
				// no book
				mAdapter = null;
				setListAdapter(mAdapter);

				((TextView)findViewById(android.R.id.empty)).setText(R.string.no_book_in_folder);
			}
			mCurrentTask = null;
		}
	}	// terminate class ListGetterTask
}
