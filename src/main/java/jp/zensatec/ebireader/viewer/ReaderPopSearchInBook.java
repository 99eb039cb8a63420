/*
 * Runs a full-text search of the open book in a popup and lists each hit with its surrounding text
 * and page number. A search runs on a low-priority worker thread that walks the renderer's start,
 * next and end calls. Every hit becomes an item posted through mHandler and added to the adapter
 * on the handler's thread, while mRunnable records the posts still pending so stopSearch can
 * withdraw them. Tapping a row or the prev and next buttons moves selectIndex and asks the host
 * activity to jump to that hit. A keyword given before the renderer is known is kept in
 * reserveText and searched once the view is created.
 */
package jp.zensatec.ebireader.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.base.ebook.data.SearchResult;
import jp.co.welrirel.base.ebook.renderer.Renderer;
import jp.co.welrirel.base.ebook.renderer.RendererException;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

/*
 * ポップアップ画面 / 本文検索
 */
public class ReaderPopSearchInBook extends SubMenuDialog implements OnClickListener,
		OnEditorActionListener, OnItemClickListener {
	
	// ログ表示用タグ
	private static final String LOG_TAG = "ReaderPopSearchInBook";
	
	private static final String SEARCH_THREAD_NAME = "Internal_Search_Thread";
	/**
	 * Passed as toIndex to mean no end limit, so searchToIndex keeps going until the renderer
	 * returns no further hit.
	 */
	private static final long SEARCH_TO_LAST = -1;

	private ListView listView = null;
	private InternalSearchListAdapter mAdapter = null;

	private View dialogMain = null;
	private View searchLupe = null;
	private View searchView = null;
	private EditText searchText = null;
	private View searchClear = null;
	private View buttonPrev = null;
	private View buttonNext = null;
	private View buttonOk = null;
	private View listPane = null;
	private View listNone = null;

	// 開く時に設定するキーワード
	private String reserveText = null;
	
	// 選択インデックス設定
	private int selectIndex = -1;
	
	// Activity から渡されたり決められたり
	private XmdfViewerActivity xmdfViewerActivity = null;
	/**
	 * Taken from the activity in onCreateView; while it is null, searchText only stores the
	 * keyword in reserveText and returns.
	 */
	private Renderer mRenderer = null;
	
	// スレッド管理関係
	private Thread mSearchThread = null;
	/**
	 * Set by stopSearch and read by the worker before the search and between hits; volatile so the
	 * worker sees the change without locking.
	 */
	private volatile boolean mSearchCancel = false;
	/**
	 * Bound to the looper of the thread that creates this object; the worker posts adapter updates
	 * through it so they never touch the adapter from the search thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Search callbacks posted but not yet run, kept so stopSearch can remove them from the
	 * Handler. Each callback removes itself when it runs.
	 */
	private List<Runnable> mRunnable = null;

	// 検索を開始する場所
	private long mDispCharaIndex = 0;
	
	// 最後の検索文字
	private String mSearchText = null;

	/**
	 * Prev and next start disabled and both list panes start hidden until a search produces state
	 * for them. The renderer is fetched here, and only after that can a keyword reserved by an
	 * earlier searchText call actually be searched.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_search_in_book);
		
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onCreateView()");
		}
		
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "root.getId() [" + root.getId() + "]");
		}
		
		dialogMain = root.findViewById(R.id.dialog_main);
		dialogMain.setOnClickListener(this);
		searchLupe = root.findViewById(R.id.search_lupe);
		searchLupe.setOnClickListener(this);
		searchView = root.findViewById(R.id.search);
		searchText = (EditText) root.findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(this);
		searchClear = root.findViewById(R.id.search_clear);
		searchClear.setOnClickListener(this);
		
		buttonPrev = root.findViewById(R.id.prev);
		buttonPrev.setOnClickListener(this);
		buttonPrev.setEnabled(false);
		buttonNext = root.findViewById(R.id.next);
		buttonNext.setOnClickListener(this);
		buttonNext.setEnabled(false);
		
		listPane = root.findViewById(R.id.list_pane);
		listPane.setVisibility(View.GONE);
		listNone = root.findViewById(R.id.none);
		listNone.setVisibility(View.GONE);
		
		listView = (ListView) root.findViewById(R.id.list);
		mAdapter = new InternalSearchListAdapter(getActivity(), R.layout.reader_pop_search_in_book_item);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		buttonOk = root.findViewById(R.id.ok);
		buttonOk.setOnClickListener(this);
		
		xmdfViewerActivity = getXmdfViewerActivity();
		if (xmdfViewerActivity != null) {
			mRenderer = xmdfViewerActivity.getRenderer();
		}
		
		// Synchronized because the worker adds callbacks, each callback removes itself on the
		// handler's thread, and stopSearch walks and clears the list.
		mRunnable = Collections.synchronizedList(new ArrayList<Runnable>()); // (before the search thread below posts its hits)
		// 前文呼び出しを呼ぶ
		if (reserveText != null) {
			// A preset keyword is searched right away, so the soft keyboard is kept hidden instead
			// of popping up over the results.
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			searchText(reserveText);
		}

		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The system UI is hidden only in the preset-keyword case; the same reserveText check
		// makes onDismiss restore full screen.
		if (reserveText != null) {
			hideSystemUI();
		}
	}
	
	@Override
	public void onStop() {
		// stopSearch blocks until the worker returns, then drops its pending posts, so no hit
		// reaches the adapter after the dialog stops.
		super.onStop();
		
		// スレッドを殺す
		stopSearch();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "reserveText[" + reserveText + "] xmdfViewerActivity[" + xmdfViewerActivity + "]");
		}
		// 開いたのがこちらからなら全画面にする
		if (xmdfViewerActivity != null
				&& reserveText != null) {
			xmdfViewerActivity.setFullScreen(true);
		}
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onClick(" + v + ")");
		}
		switch (v.getId()) {
		// マスク処理
		case R.id.dialog_main:
			dismiss();
			break;
		// 検索処理
		case R.id.search_lupe:
			searchText(searchText.getText().toString());
			break;
		// 次の検索結果へ
		case R.id.next:
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "buttonNext");
			}
			// jumpToIndex ignores an index at or past the adapter count, so on the last hit
			// nothing moves; e.g. with 3 hits and selectIndex 2, jumpToIndex(3) returns and row 2
			// is checked again.
			if (selectIndex < mAdapter.getCount()) {
				jumpToIndex(selectIndex + 1);
				listView.setItemChecked(selectIndex, true);
				listView.setSelection(selectIndex);
			}
			break;
		// 前の検索結果へ
		case R.id.prev:
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "buttonPrev");
			}
			
			// Moves back only when a hit before the current one exists; at index 0 jumpToIndex has
			// already disabled this button.
			if (selectIndex > 0) {
				jumpToIndex(selectIndex - 1);
				listView.setItemChecked(selectIndex, true);
				listView.setSelection(selectIndex);
			}
			break;
			
		case R.id.search_clear:
			// Only empties the field; the listed results and mSearchText stay until the next call
			// to searchText.
			searchText.getText().clear();
			break;
			
		case R.id.ok:
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "buttonOk");
			}
			dismiss();
			break;
			
		default:
			break;
		}
	}

	/**
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onEditorAction(" + v + ", " + actionId + ", " + event + ")");
		}
		
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "IME_ACTION_SEARCH");
			}
			
			searchText(searchText.getText().toString());
			break;
		default:
			break;
		}
		
		// Returns true for every action id, so the editor treats all actions as handled, not just
		// search.
		return true;
	}
	
	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onItemClick(" + parent + ", " + view + ", " + position + ", " + id + ")");
		}
		
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "selectIndex[" + selectIndex + "]");
		}
		
		// ArrayAdapter reports each row's position as its id, so id is used directly as the
		// adapter index.
		mAdapter.notifyDataSetChanged();
		
		jumpToIndex((int) id);
	}
	
	private void jumpToIndex(int index) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "jumpToIndex[" + index + "]");
		}
		if (xmdfViewerActivity == null) {
			return;
		}
		
		if (index < 0
				|| index >= mAdapter.getCount()) {
			return;
		}
		
		// Selecting the current hit again does nothing. Otherwise prev is enabled after the first
		// hit and next before the last; e.g. with 5 hits and index 4, prev is on and next is off.
		if (selectIndex != index) {
			selectIndex = index;
			buttonPrev.setEnabled(selectIndex > 0);
			buttonNext.setEnabled(selectIndex < mAdapter.getCount() - 1);
			
			InternalSearchListItem item = mAdapter.getItem(index);
			xmdfViewerActivity.jumpToSearch(item.mResult);
		}
	}
	
	/**
	 * 文字列で本文を検索
	 * <ol>
	 * <li>検索</li>
	 * <li>検索結果からリスト作成</li>
	 * <li>リスト表示</li>
	 * </ol>
	 */
	public void searchText(String text) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "searchText(" + text + ")");
		}
		// Without a renderer the keyword is kept in reserveText, and onCreateView calls this
		// method again once the renderer is set.
		if (mRenderer == null) {
			reserveText = text;
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "reserveText[" + reserveText + "]");
			}
			return;
		}
		
		// ""も見る
		if (text == null) {
			text = "";
		}
		// 文字列なし
		if (text.length() <= 0) {
			// Empty text resets everything: both panes are hidden, any running search is stopped,
			// the list is emptied and the selection and buttons are cleared.
			listPane.setVisibility(View.GONE);
			listNone.setVisibility(View.GONE);
			
			mSearchText = text;
			// サーチを殺す
			stopSearch();
			// リストを空に
			mAdapter.clear();
			listView.setItemChecked(ListView.INVALID_POSITION, true);
			selectIndex = -1;
			buttonPrev.setEnabled(false);
			buttonNext.setEnabled(false);
		}
		// 文字列あり
		else {
			// 前回と同じ場合は何もしない
			if (text.equalsIgnoreCase(mSearchText)) {
			}
			else {
				// A keyword that differs from the last one, compared ignoring case, shows the list
				// pane and restarts the search; the same keyword leaves the current results as
				// they are.
				listPane.setVisibility(View.VISIBLE);
				listNone.setVisibility(View.GONE);
				
				// 検索文字列を設定して検索
				searchText.setText(text);
				// 最後に移動
				searchText.setSelection(searchText.getText().length());
				startSearch(text);
				
				// The selection is cleared after startSearch because the new hits only arrive
				// later through the handler, into an adapter startSearch has just emptied.
				listView.setItemChecked(ListView.INVALID_POSITION, true);
				selectIndex = -1;
				buttonPrev.setEnabled(false);
				buttonNext.setEnabled(false);
			}
		}
	}
	
	/**
	 * 検索の総入り口
	 * @param text 検索文字列
	 */
	private void startSearch(String text) {
		if (mRenderer == null) {
			// error
			return;
		}
		
		InputMethodManager imm = (InputMethodManager) mReader.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// mSearchText is set before the worker starts, so searchText treats a repeat of this
		// keyword as already searched even while this search is still running.
		mSearchText = text;
		// サーチを殺す
		stopSearch();
		// リストを空に
		mAdapter.clear();
		// 新しいスレッドで検索
		mSearchThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// If the search loop throws, getSearchResultEnd is still called so the renderer's
				// search is closed; a RendererException from that call is only printed.
				try {
					searchToIndex(mDispCharaIndex, SEARCH_TO_LAST, text);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						mRenderer.getSearchResultEnd();
					} catch (RendererException e1) {
						e1.printStackTrace();
					}
				}
				finally {
					Log.d(SEARCH_THREAD_NAME, "finish InternalSearchRunnable#run");
				}
			}
		});
		// Lowest thread priority, so the search yields CPU time to the other threads of the app.
		mSearchThread.setPriority(Thread.MIN_PRIORITY);
		mSearchThread.setName(SEARCH_THREAD_NAME);
		mSearchThread.start();
	}
	
	/**
	 * 検索実行<br>
	 * 指定インデックスから検索して結果をリストに表示する<br>
	 * 指定インデックスのページより手前で終了<br>
	 * @param fromIndex Veiwerでの最初のインデックス
	 * @param toIndex	Veiwerでの最後のインデックス
	 * @param text 検索文字列
	 * @throws RendererException
	 */
	private void searchToIndex(long fromIndex, long toIndex, String text) throws RendererException {
	
		// スレッド停止
		if (mSearchCancel) {
			// A cancel that arrives before the worker gets here skips opening a renderer search at
			// all.
			return;
		}
		
		text = new String(text);
		
		/////////////////////////////////////////////////////
		// 開始位置の情報を取得します。
		SearchResult result = mRenderer.getSearchResultStart(true, fromIndex, text);
		// A null start result means there are no hits; the none label is then shown through the
		// handler, since this code runs on the worker.
		if (result == null) {
			Runnable noneRunnable = new Runnable() {

				@Override
				public void run() {
					listNone.setVisibility(View.VISIBLE);
					mRunnable.remove(this);
				}
			};
			mRunnable.add(noneRunnable);
			mHandler.post(noneRunnable);
		}
		
		while(result != null) {
			// 停止
			if (mSearchCancel) {
				break;
			}
			// 終了条件リミットを指定していればそのリミットまで走る
			if (toIndex != SEARCH_TO_LAST
					&& mRenderer.getPageIndexAtCharacterIndex(toIndex) <= mRenderer.getPageIndexAtCharacterIndex(result.getHitCharIndex())) {
				// With a limit, the loop stops at the first hit whose page is at or past the
				// limit's page, e.g. a limit on page 10 and a hit on page 10 ends it. startSearch
				// passes SEARCH_TO_LAST, so on that path this check never applies.
				break;
			}
			// 新しいデータを作成
			final InternalSearchListItem item = new InternalSearchListItem();
			// Each string is copied into a new object, and the result object is kept so that a
			// later row tap can pass it to jumpToSearch.
			item.mBeforeText = new String(result.getHitBeforeString());
			item.mText = new String(result.getHitString());
			item.mAfterText = new String(result.getHitAfterString());
			// The hit's character index is turned into the page number shown in the row, narrowed
			// to int.
			item.mPage = (int) mRenderer.getBookMarkNombre(result.getHitCharIndex());
			item.mResult = result;
			
			// データを追加
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					mAdapter.add(item);
					// Runs on the handler's thread after the item is added, and drops its own
					// entry so stopSearch does not try to remove a callback that has already run.
					int index = mRunnable.indexOf(this);
					if (index != -1) {
						mRunnable.remove(index);
					}
				}
			};
			// Registered before posting, so a callback still waiting in the queue is always in the
			// list when stopSearch removes them.
			mRunnable.add(runnable);
			mHandler.post(runnable);
			
			// /////////////////////////////////////////////
			// 次の情報を取得します。
			result.getHitEndCharIndex();
			result = mRenderer.getSearchResultNext();
		}
		
		// Reached both when the hits run out and after a cancel break, so the renderer's search is
		// closed either way.
		mRenderer.getSearchResultEnd();
	}
	
	/**
	 * 検索スレッドを停止する
	 */
	private void stopSearch() {
		// Does nothing if no search was started. Otherwise it sets the cancel flag and waits for
		// the worker, which stops at its next check between hits. It then removes every hit
		// callback still queued, so no stale item reaches the cleared adapter.
		if (mSearchThread != null) {
			// サーチ・スレッド奴の動きを止める
			try {
				mSearchCancel = true;
				
				mSearchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				for (int i = 0; i < mRunnable.size(); i++) {
					mHandler.removeCallbacks(mRunnable.get(i));
				}
				mRunnable.clear();
				mSearchThread = null;
				
				// The flag is reset only after join returned, so the old worker cannot miss the
				// cancel and the next worker starts uncancelled.
				mSearchCancel = false;
			}
		}
	}
	
	/**
	 * Null when there is no reader or it is another activity type; jumpToIndex then does nothing
	 * and searches cannot start because mRenderer stays null.
	 */
	private XmdfViewerActivity getXmdfViewerActivity() {
		if (mReader == null) {
			return null;
		}
		if (mReader instanceof XmdfViewerActivity) {
			return (XmdfViewerActivity) mReader;
		}
		return null;
	}
	
	////////////////////////////////////////////////////////////////
	// Package or Public classes, interfaces, enums, and inner classes
	public class InternalSearchListItem {
		/**
		 * One list row: the text before, at and after the hit, its display page, and the renderer
		 * result used to jump there.
		 */
		public SearchResult mResult = null;
		public String mBeforeText = null;
		public String mText = null;
		public String mAfterText = null;
		/**
		 * Stays -1 only until searchToIndex fills it from the renderer.
		 */
		public int mPage = -1;
	}
	
	public class InternalSearchListAdapter extends ArrayAdapter<InternalSearchListItem> {
		/**
		 * The most characters of context kept on each side of the hit text in a row.
		 */
		private static final int DISPLAY_MAX_TEXT_SIZE = 15;
		private int mResId = 0;
		private LayoutInflater mInflater = null;
		private String mPageFormat = null;
		
		public InternalSearchListAdapter(
				Context context,
				int layoutId) {
			super(context, layoutId);
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Read from resources once and filled with the item's page number in getView.
			mPageFormat = context.getString(R.string.page);
			
			mResId = layoutId;
		}
		
		/**
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows handed back for reuse carry their ViewHolder as a tag, so views are inflated
			// and looked up only when there is no row to reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(mResId, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.page = (TextView) convertView.findViewById(R.id.page);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InternalSearchListItem item = getItem(position);
			
			String text = "";
			int before = item.mBeforeText == null ? 0 : item.mBeforeText.length();
			int after = item.mAfterText == null ? 0 : item.mAfterText.length();
			int beforeStart = 0;
			int afterEnd = after;
			
			// Keeps the last 15 characters before the hit and the first 15 after it; e.g. before
			// text of 20 characters gives beforeStart 5, so characters 5 to 19 stay, and after
			// text of 8 characters is kept whole. Null context adds nothing.
			if (before > DISPLAY_MAX_TEXT_SIZE) {
				beforeStart = item.mBeforeText.length() - DISPLAY_MAX_TEXT_SIZE;
			}
			
			if (after > DISPLAY_MAX_TEXT_SIZE) {
				afterEnd = DISPLAY_MAX_TEXT_SIZE;
			}
			
			if (item.mBeforeText != null) {
				text += item.mBeforeText.substring(beforeStart, item.mBeforeText.length());
			}
			text += item.mText;
			if (item.mAfterText != null) {
				text += item.mAfterText.substring(0, afterEnd);
			}
			
			holder.text.setText(text);
			// The page format string is filled with the page number computed by searchToIndex.
			holder.page.setText(String.format(mPageFormat, item.mPage));
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView text;
			TextView page;
		}
	}
}
