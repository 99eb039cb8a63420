/*
 * Reconciles the book list held on the trunk server with the local EBookBook table and reports the
 * agreed states back. SyncTask connects, fetches the trunk entries with synchronizeBegin, deletes
 * or re-labels each entry against the local rows, then sends the re-labelled entries with
 * synchronizeCommit. After a 1001 or 1002 error code it reconnects and retries a server step once.
 * Both start points check mCurrentTask, so only one task runs at a time.
 */
package jp.zensatec.ebireader.prefs;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBIHttpException;

/**
 * トランクとローカルの状態とを同期するための画面
 *
 */
public class SyncTrunk extends ActivityBase implements View.OnClickListener {
	private static final String[] PROJECTION = {
			"_id",
			"fileName",
			"bookId"
		};
	/** タスクの多重実行防止用変数 */
	AsyncTaskBase<Void, Void, Integer> mCurrentTask = null;
	private Handler hFinishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(this, savedInstanceState);

		setContentView(R.layout.prefs_sync_trunk);

		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		// auto_syncが指定されていれば自動的に実行
		Intent intent = getIntent();
		boolean auto_sync = intent.getBooleanExtra("auto_sync", false);
		if(auto_sync && mCurrentTask == null) {
			mCurrentTask = new SyncTask();
			mCurrentTask.execute();
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}

	/**
	 * ボタン操作
	 */
	public void onClick(View v) {
		int id = v.getId();
		if(mVerbose) {
			Log.d(LOG_TAG, "onClick:id=" + id);
		}
		switch(id) {
		case R.id.button_ok:
			if(mCurrentTask == null) {
				mCurrentTask = new SyncTask();
				mCurrentTask.execute();
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * トランクとローカルの状態とを同期するためのクラス
	 *
	 */
	private class SyncTask extends AsyncTaskBase<Void, Void, Integer> {
		/**
		 * 前実行処理
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute(this, SyncTrunk.this, getString(R.string.now_syncing), true, mVerbose);
		}

		/**
		 * バックグラウンド処理
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			String session = null;
			EBIHttpClient client = new EBIHttpClient(getApplication(), mVerbose);
			
			// コード1001、1002の場合はエラーとせず処理を継続する
			try {
				// A 1001 or 1002 error from connect(false) is ignored and session stays null;
				// other codes end the task through handleError with the connect status.
				session = client.connect(false);
			} catch(EBIHttpException ex) {
				if(ex.code != 1001 &&
						ex.code != 1002) {
					return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
				}
			}
			List<Map<String, String>> synchronize;
			try {
				synchronize = client.synchronizeBegin(session);
			} catch(EBIHttpException ex) {
				if(ex.code != 1001 &&
						ex.code != 1002) {
					return handleError(ex.code, EBIHttpClient.mSynchronizeBeginStatus);
				}
				// 再接続して再試行
				try {
					// On 1001 or 1002 from synchronizeBegin, this reconnects with connect(true)
					// and tries once more; a second failure of either call ends the task whatever
					// its code.
					session = client.connect(true);
				} catch(EBIHttpException ex1) {
					return handleError(ex1.code, EBIHttpClient.mTrunkConnectStatus);
				}
				try {
					synchronize = client.synchronizeBegin(session);
				} catch(EBIHttpException ex1) {
					return handleError(ex1.code, EBIHttpClient.mSynchronizeBeginStatus);
				}
			}
			ArrayList<Map<String, String>> sync = new ArrayList<Map<String, String>>();
			String trunk_status, bookid;
			int trunk_status_int;
			int local_id;
			Uri local_uri;

			// A null list skips all local changes and returns -1, which onPostExecute reports
			// through displayError().
			if(synchronize != null) {
				for(Map<String, String> map:synchronize) {
					trunk_status = map.get("status");
					bookid = map.get("bookid");
					if(mVerbose) {
						Log.d(LOG_TAG, "trunk: status=" + trunk_status + ",bookid=" + bookid);
					}
					// Statuses other than 0 to 3 match no case, so that entry is neither applied
					// locally nor sent back.
					trunk_status_int = Integer.parseInt(trunk_status);
					Cursor c = getContentResolver().query(
							EBookBook.CONTENT_URI,
							PROJECTION,
							"bookId=?",
							new String[]{bookid},
							null
						);
					// The getCount() checks below ensure that getInt(0), the _id column, is read
					// only when a local row with this bookId exists.
					c.moveToFirst();
					switch(trunk_status_int) {
					// Status 0 deletes the local copy if there is one and sends nothing back.
					case 0:
						if(c.getCount() != 0) {
							// 存在→ローカル削除
							local_id = c.getInt(0);
							if(mVerbose) {
								Log.d(LOG_TAG, "found and delete local book=" + local_id);
							}
							local_uri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, local_id);
							getContentResolver().delete(
									local_uri,
									null,	// selection
									null	// selectionArgs
								);
						}
						break;
					// Status 1 is sent back as 2 only when the book exists locally.
					case 1:
						if(c.getCount() != 0) {
							// 存在→状態2として同期
							if(mVerbose) {
								Log.d(LOG_TAG, "found and change status=2");
							}
							map.put("status", "2");
							sync.add(map);
						}
						break;
					// Status 2 is always sent back: as 0 when the book exists locally, otherwise
					// as 1.
					case 2:
						if(c.getCount() != 0) {
							// 存在→状態0として同期
							if(mVerbose) {
								Log.d(LOG_TAG, "found and change status=0");
							}
							map.put("status", "0");
							sync.add(map);
						} else {
							// 存在しない→状態1として同期
							if(mVerbose) {
								Log.d(LOG_TAG, "not found and change status=1");
							}
							map.put("status", "1");
							sync.add(map);
						}
						break;
					// Status 3 deletes any local copy and is sent back as 1 in both cases.
					case 3:
						if(c.getCount() != 0) {
							// 存在→ローカル削除
							local_id = c.getInt(0);
							if(mVerbose) {
								Log.d(LOG_TAG, "found and delete local book=" + local_id);
							}
							local_uri = ContentUris.withAppendedId(EBookBook.CONTENT_URI, local_id);
							getContentResolver().delete(
									local_uri,
									null,	// selection
									null	// selectionArgs
								);
						}
						// 状態1として同期
						map.put("status", "1");
						sync.add(map);
						break;
					}
					c.close();
				}
				StringBuffer bookids = new StringBuffer();
				StringBuffer langids = new StringBuffer();
				StringBuffer status = new StringBuffer();
				// Joins the queued entries into three tab-separated strings in the same order; for
				// example, book A found locally with status 2 and book B absent with status 3 give
				// bookids A and B and statuses 0 and 1, each pair joined by a tab.
				for(int i = 0; i < sync.size(); i++) {
					Map<String, String> map = sync.get(i);
					if(i != 0) {
						bookids.append("\t");
						langids.append("\t");
						status.append("\t");
					}
					bookids.append(map.get("bookid"));
					langids.append(map.get("langid"));
					status.append(map.get("status"));
				}
				if(mVerbose) {
					Log.d(LOG_TAG, "bookid=" + bookids);
					Log.d(LOG_TAG, "langid=" + langids);
					Log.d(LOG_TAG, "status=" + status);
				}
				// Stays 0 when nothing was queued, so an empty list is reported as success without
				// a commit call.
				int commited = 0;
				if(sync.size() != 0) {
					try {
						// If this reconnect fails with 1001 or 1002, the session from the earlier
						// steps is kept and used for the commit.
						session = client.connect(false);
					} catch(EBIHttpException ex) {
						if(ex.code != 1001 &&
								ex.code != 1002) {
							return handleError(ex.code, EBIHttpClient.mTrunkConnectStatus);
						}
					}
					try {
						commited = client.synchronizeCommit(session, sync.size(), bookids.toString(), langids.toString(), status.toString());
					} catch(EBIHttpException ex) {
						if(ex.code != 1001 &&
								ex.code != 1002) {
							return handleError(ex.code, EBIHttpClient.mSynchronizeCommitStatus);
						}
						// 再接続して再試行
						String session1;
						try {
							session1 = client.connect(true);
						} catch(EBIHttpException ex1) {
							return handleError(ex1.code, EBIHttpClient.mTrunkConnectStatus);
						}
						try {
							commited = client.synchronizeCommit(session1, sync.size(), bookids.toString(), langids.toString(), status.toString());
						} catch(EBIHttpException ex1) {
							return handleError(ex1.code, EBIHttpClient.mSynchronizeCommitStatus);
						}
					}
				}
				// onPostExecute treats this value as follows: 0 is success, below 0 is an error
				// and above 1 is a sync failure.
				return commited;
			} else {
				return -1;
			}
		}
		/**
		 * 中断時処理
		 */
		@Override
		protected void onCancelled() {
			mCurrentTask = null;
		}

		/**
		 * 後実行処理
		 */
		@Override
		protected void onPostExecute(Integer params) {
			super.onPostExecute(params);
			mCurrentTask = null;
			// A result of exactly 1 matches no branch, so nothing is shown; only the success
			// dialog gets hFinishHandler and so closes the screen.
			if(params.intValue() == 0) {
				Utils.displayInfo(SyncTrunk.this, R.string.success_to_sync, hFinishHandler);
			} else if(params.intValue() < 0) {
				displayError();
			} else if(params.intValue() > 1) {
				Utils.displayError(SyncTrunk.this, R.string.failed_to_sync);
			}
		}
	}
}
