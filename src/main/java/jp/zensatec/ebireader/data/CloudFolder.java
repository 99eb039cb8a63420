/*
 * Reconciles the local folder table with the server's folder list by building one batch of
 * content-provider operations. syncFolders fetches the remote list and then walks every local
 * folder. System folders are matched through a fixed local-to-trunk ID table; others are matched
 * first by trunk ID and then by name, and each match is removed from the remote list so it cannot
 * be used twice. Local folders with no match are deleted after their books move to folder 2, and
 * the remaining remote folders with non-negative trunk IDs are inserted. The batch runs only if
 * not cancelled, and observers of the folder URI are notified only after it succeeds.
 */
package jp.zensatec.ebireader.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.telledex.androidlib.util.TaskResult;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.bookshelf.Bookshelf;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.prefs.SettingsMain;

/**
 * フォルダ情報をWeb側とローカルで同期するクラス
 */
public class CloudFolder {
    private static final String LOG_TAG = "CloudFolder";

    /**
     * 成功ステータス
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * 失敗ステータス: オフラインモードの場合
     */
    public static final int RESULT_OFFLINE = 1;
    /**
     * 失敗ステータス: アカウントがない場合、またはネットワーク未接続の場合
     */
    public static final int RESULT_NO_NETWORK = 2;

    /**
     * キャンセルされた場合
     */
    public static final int RESULT_CANCELLED = 11;

    public static final int RESULT_DB_ERROR = -9001;

    private static final String[] PROJECTION_FOLDER = new String[] {
        "_id", "folderName", "attrib", "trunkID"
    };

    private Context context = null;
    /**
     * Not volatile; it is checked once, after every operation is built and before the batch runs.
     */
    public boolean cancelLoading = false;

    public CloudFolder(Context context) {
        this.context = context;
    }
    //-----------------------------------
	// syncFolder
	//-----------------------------------
	public TaskResult syncFolders(final boolean ignoreOfflineMode) {
	    // Returns a status code, or a TaskResult holding the EBITrunkException when the server
	    // call fails.
	    if (Build.VERBOSE) Log.d(LOG_TAG, "syncFolders START: ignoreOffline=" + ignoreOfflineMode);

		final long startTim = SystemClock.elapsedRealtime();

		// A missing account is reported as RESULT_NO_NETWORK, as its doc says; offline mode is
		// checked last and can be bypassed by the caller.
		if (!SettingsMain.checkAccount(context)) {
			if (Build.VERBOSE) Log.v(LOG_TAG, "NO ACCOUNT skip syncFolder");
			return new TaskResult<Integer>(RESULT_NO_NETWORK);
		}
		if (!EBIHttpClient.isConnected(context)) {
			if (Build.VERBOSE) Log.v(LOG_TAG, "NO NETWORK skip syncFolder");
			return new TaskResult<Integer>(RESULT_NO_NETWORK);
		}
		if (Bookshelf.isOfflineMode(this.context) && !ignoreOfflineMode) {
			if (Build.VERBOSE) Log.v(LOG_TAG, "OFFLINE skip syncFolder");
			return new TaskResult<Integer>(RESULT_OFFLINE);
		}

		Cursor cursor = null;

		try {
			EBITrunkClient client = new EBITrunkClient(this.context);
			List<ContentValues> trunkFolders;
			if (!"original".equalsIgnoreCase("original")) {
			    trunkFolders = client.getFolderList("0");
			} else {
                trunkFolders = client.getFolderList("2");
			}


			// Closed in the outer finally on every path, including the early returns inside the
			// try.
			cursor = this.context.getContentResolver().query(
					EBookFolder.CONTENT_URI, PROJECTION_FOLDER, null, null, null);
			if (cursor == null)
				return new TaskResult<Integer>(RESULT_DB_ERROR);

			if (Build.VERBOSE) Log.d(LOG_TAG, "check database: folder count="+cursor.getCount());

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			while (cursor.moveToNext()) {

			    int id = cursor.getInt(cursor.getColumnIndex("_id"));
			    String folderName = cursor.getString(cursor.getColumnIndex("folderName"));
			    int attribute = cursor.getInt(cursor.getColumnIndex("attrib"));
			    int trunkID = cursor.getInt(cursor.getColumnIndex("trunkID"));

			    if (Build.DEBUG) Log.v(LOG_TAG, "check: "+folderName+" ,attr="+attribute);

				// attrib 1 marks a system folder; system folders are matched only through the
				// fixed ID table and are never renamed, deleted or overwritten with the full set
				// of remote values.
				if (attribute == 1) {
				    // システムフォルダのローカルIDに対応するtrunk ID
				    int requiredTrunkID = 0;
				    // Example: local folder 5 requires trunk 9999 and local folder 4 requires
				    // trunk -3; any other system folder is skipped untouched.
				    if (id == 1) {
				        requiredTrunkID = -1;
				    } else if (id == 2) {
				        requiredTrunkID = 0;
				    } else if (id == 5) {
				        requiredTrunkID = 9999;
				    } else if (id == 4) {
				        requiredTrunkID = -3;
				    } else {
				        continue; // no system folder
				    }

					// System folder
					ContentValues remote = findSameTrunkID(trunkFolders, requiredTrunkID);
					if (remote != null) {
						if (Build.VERBOSE) Log.v(LOG_TAG, "system folder exist: trunk=" + remote.get("trunkID") + " " + remote.get("folderName"));

						// Only trunkCount is copied and bookCount is reset to 0; the remote name
						// and other columns are ignored.
						ops.add(ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
								.withValue("trunkCount",
										remote.getAsString("trunkCount"))
								.withValue("bookCount", 0)
								.withSelection("_id" + "=" + id, null).build());
						continue;
					}
					else if (requiredTrunkID == -3) {
						// trunkにない場合は、件数を0にしておく
						ops.add(ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
								.withValue("trunkCount", 0)
								.withValue("bookCount", 0)
								.withSelection("_id" + "=" + id, null).build());
					}

					// System folderが存在しない
					if (Build.VERBOSE) Log.v(LOG_TAG, "HONTSUKU not in trunk: " + folderName);
					// With no remote match the system folder is kept; only the one requiring trunk
					// -3 also has its counts zeroed.
					continue;
				}
				else if (trunkID > 0) {
					// A positive trunk ID is matched exactly first, and a match overwrites the
					// local row with all of its remote columns.
					ContentValues remote = findSameTrunkID(trunkFolders, trunkID);
					if (remote != null) {
						if (Build.DEBUG) Log.v(LOG_TAG, "update folder: trunk=" + remote.get("trunkID") + " " + remote.get("folderName"));

						ops.add(ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
								.withValues(remote).withSelection("_id" + "=" + id, null).build());
						continue;
					}
				}

				// 同じほんだなIDが存在しない場合は、同じ名前のフォルダで改めて確認
				ContentValues remote = findSameName(trunkFolders, folderName);
				// This fallback catches folders whose trunk ID is 0 or absent from the server; a
				// null or empty name never matches.
				if (remote != null) {
					if (Build.DEBUG) Log.v(LOG_TAG, "update folder: " + remote.get("trunkID") + " " + remote.get("folderName"));

					ops.add(ContentProviderOperation.newUpdate(EBookFolder.CONTENT_URI)
							.withValues(remote).withSelection("_id" + "=" + id, null).build());
					continue;
				}

				// No match either way, so the folder is removed. The book reassignment to folder 2
				// is queued before the folder delete, and the operations run in list order.
				if (Build.VERBOSE) Log.d(LOG_TAG, "DELETE local only folder: id=" + id + " " + folderName);

				// 書籍フォルダー紐付けを直す
				ops.add(ContentProviderOperation.newUpdate(EBookBook.CONTENT_URI)
						.withValue("folder_id", 2)
						.withSelection("folder_id" + "=" + id, null).build());
				// フォルダーを削除する
				ops.add(ContentProviderOperation.newDelete(EBookFolder.CONTENT_URI)
						.withSelection("_id" + "=" + id, null).build());
			}

			// 残ったtrunkを追加する
			if (trunkFolders != null && trunkFolders.size() > 0) {
				for (ContentValues v : trunkFolders) {
					// Remote entries matched above were removed from the list, so only unmatched
					// ones reach this point; negative IDs are system folders and are never
					// inserted.
					if (v.getAsInteger("trunkID") < 0) {
						// trunk IDがマイナス値の場合はシステムフォルダーなので追加しない
						if (Build.VERBOSE) Log.v(LOG_TAG, "skip create system folder" + ": " + v.getAsString("folderName"));
						continue;
					}

					if (Build.DEBUG) Log.v(LOG_TAG, "createFolder" + ": " + v.getAsString("folderName"));
					ops.add(ContentProviderOperation.newInsert(EBookFolder.CONTENT_URI)
							.withValues(v).build());
				}
			}

			// A cancel seen here drops every operation already built, so nothing is written.
			if (this.cancelLoading) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "CANCEL loading");
				return new TaskResult<Integer>(RESULT_CANCELLED);
			}
            try {
                // A batch failure is reported as RESULT_DB_ERROR and observers are not notified.
                this.context.getContentResolver().applyBatch("jp.zensatec.ebireader", ops);
            } catch (Exception e) {
                // 一括更新の失敗はDBエラーとして返す
                if (Build.VERBOSE) e.printStackTrace();
                return new TaskResult<Integer>(RESULT_DB_ERROR);
            }
        } catch (EBITrunkException e) {
            if (Build.VERBOSE) e.printStackTrace();
            // A server failure returns no status code, only the exception; the cursor is still
            // closed by the finally block.
            return new TaskResult<Integer>(null, e);
        } finally {
            Utils.close(cursor);
        }

        // Reached only after the batch has applied, so observers see a consistent folder table.
        this.context.getContentResolver()
            .notifyChange(EBookFolder.CONTENT_URI, null);

        final long elapsed = SystemClock.elapsedRealtime() - startTim;
        if (Build.VERBOSE) Log.d(LOG_TAG, "syncFolders END in " + elapsed + "ms");
        return new TaskResult<Integer>(RESULT_SUCCESS);
    }

    /**
     * Returns the first remote folder with this trunk ID and removes it from the list, so later
     * lookups and the insert loop skip it. The removal happens inside the for-each but is followed
     * immediately by return, so iteration never continues over the changed list.
     */
    private static ContentValues findSameTrunkID(List<ContentValues> trunks, int trunkID) {
        for (ContentValues v : trunks) {
            int tid = v.getAsInteger("trunkID");
            if (tid == trunkID) {
                trunks.remove(v);
                return v;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive name match; like findSameTrunkID, it removes the hit from the list
     * before returning it.
     */
    private static ContentValues findSameName(List<ContentValues> trunks, String name) {
        if (name == null || name.length() == 0)
            return null;

        for (ContentValues v : trunks) {
            if (name.equals(v.getAsString("folderName"))) {
                trunks.remove(v);
                return v;
            }
        }

        return null;
	}

}
