/*
 * Lists the user's trunk folders fetched from the server and opens TrunkFolderActivity for the
 * tapped folder. A ListGetterTask loads mFolders in the background, reconnecting and retrying once
 * on codes 1001 or 1002. onPostExecute then binds each folder's name and book count to the list.
 * When the launching intent carries an auto_folder ID, the first folder whose folderid matches it
 * is opened after a load, and only once.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.ListActivityBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;

/**
 * 
 * フォルダーリストのLIST表示Activity実装
 */
public class TrunkroomActivity extends ListActivityBase implements View.OnClickListener {
	/**
	 * Folder ID from the auto_folder extra. It is set to null once that folder has been opened, so
	 * later reloads do not open it again.
	 */
	String mAutoFolder;
	List<Map<String, String>> mFolders;
	/**
	 * Non-null while a fetch runs. The checks in onStart and refresh use it to keep fetches from
	 * overlapping.
	 */
	AsyncTaskBase<Void, Void, Integer> mCurrentTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(this, savedInstanceState);

		setContentView(R.layout.trunk_main);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);

		Intent it = getIntent();
		mAutoFolder = it.getStringExtra("auto_folder");
		if (mVerbose) {
			Log.d(LOG_TAG, "auto_folder="+mAutoFolder);
		}
		super.prepareMenu(16);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start with no fetch under way, so returning from a folder reloads the
		// list.
		if (mCurrentTask == null) {
			mCurrentTask = new ListGetterTask();
			mCurrentTask.execute();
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


	/*
	 *  (非 Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		if (mVerbose) {
			Log.d(LOG_TAG, "onListItem:"+id);
		}

		Intent it = null;
		// child class launch
		Map<String, String>item = mFolders.get((int)id);
		if (mVerbose) {
			Log.d(LOG_TAG, "id="+item.get("folderid") + ", " + item.get("folder_name"));
		}

		it = new Intent(this, TrunkFolderActivity.class);
		TextView tv = (TextView)v.findViewById(R.id.text1);
		// The name and ID are passed as strings. TrunkFolderActivity parses the ID and uses 0 if
		// it is missing.
		it.putExtra(".FolderName", item.get("folder_name"));
		it.putExtra(".FolderID", item.get("folderid"));

		if (mVerbose) {
			Log.d(LOG_TAG, "launchChild:name="+tv.getText() +",id="+id);
		}
		startActivity(it);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			// フォルダー一覧を再取得
			if (mCurrentTask == null) {
				mCurrentTask = new ListGetterTask();
				mCurrentTask.execute();
			}

			break;
		case R.id.back:
			finish();
			break;

		}
	}

	// サーバーからフォルダー一覧を取得するスレッド実装
	private class ListGetterTask extends AsyncTaskBase<Void, Void, Integer> {

		protected void onPreExecute() {
			// clear listView
			setListAdapter(null);
			super.onPreExecute(this, TrunkroomActivity.this, getString(R.string.in_connection), true, mVerbose);
		}

		protected Integer doInBackground(Void... params) {
			mFolders = null;
			EBIHttpClient ebiClient = new EBIHttpClient(getApplication(), mVerbose);
			String cid = null;
			try {
				cid = ebiClient.connect(false);
			} catch (EBIHttpException ex) {
				// Codes 1001 and 1002 at connect are not fatal, and the folder request is still
				// tried with whatever cid holds.
				switch (ex.code) {
				case 1001:
				case 1002:
					break;
				default:
					return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
				}

			}
			try {
				mFolders = ebiClient.getFolderList(cid);

			} catch (EBIHttpException ex) {
				// On 1001 or 1002 the task reconnects with connect(true) and requests the list
				// once more. Any other code, or any failure in the retry, ends the task with
				// handleError's result.
				switch (ex.code) {
				case 1001:
				case 1002:
					break;
				default:
					return handleError(ex.code, EBIHttpClient.mGetFolderlistStatus);
				}
				try {
					// relogin & try again
					cid = ebiClient.connect(true);
				} catch (EBIHttpException ex2) {
					return handleError(ex2.code, EBIHttpClient.mTrunkConnectStatus);
				}
				try {
					mFolders = ebiClient.getFolderList(cid);
				} catch (EBIHttpException ex3) {
					return handleError(ex3.code, EBIHttpClient.mGetFolderlistStatus);
				}

			}
			return 0; // return success
		}

		/**
		 * Clears mCurrentTask so that a new fetch can start later.
		 */
		protected void onCancelled() {

			((TextView)findViewById(android.R.id.empty)).setText(R.string.no_bookshelf_folder_found);
			setListAdapter(null);
			mCurrentTask = null;
		}

		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			if (mVerbose) {
				Log.d(LOG_TAG, "folder="+mFolders);
			}

			// An error is reported, but mFolders is still shown whenever it is non-null.
			if (res != 0) {
				displayError();
			}

			if (mFolders != null) {
				// show folder list
				SimpleAdapter adapter = new SimpleAdapter(
						TrunkroomActivity.this, 
						mFolders, 
						R.layout.folder_list_item, 
						new String[] { "folder_name", "book_cnt" }, 
						new int[] { R.id.text1, R.id.text2 });
				setListAdapter(adapter);
			} else {
				((TextView)findViewById(android.R.id.empty)).setText(R.string.no_bookshelf_folder_found);
				setListAdapter(null);
			}
			mCurrentTask = null;
			// For example, auto_folder "7" opens the first folder whose folderid is "7". If no
			// folder matches, nothing is opened and the ID is kept.
			if (mAutoFolder != null && mFolders != null) {
				// フォルダー指定がある場合は該当フォルダーを開く
				Iterator<Map<String, String>> it = mFolders.iterator();
				while (it.hasNext()) {
					Map<String, String> item = it.next();
					String folderid = item.get("folderid");
					if (mAutoFolder.equals(folderid)) {
						// 一致したフォルダーを開く
						Intent it2 = new Intent(
								TrunkroomActivity.this, 
								TrunkFolderActivity.class);
						it2.putExtra(".FolderName", item.get("folder_name"));
						it2.putExtra(".FolderID", item.get("folderid"));
						startActivity(it2);
						// Cleared so that the reload in onStart, when the user comes back, does
						// not open the folder again.
						mAutoFolder = null;
						break;
					}

				}
			}
		}
	}	// terminate class ListGetterTask
}
