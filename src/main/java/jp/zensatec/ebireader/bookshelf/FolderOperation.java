/*
 * Runs one folder action against the server through EBITrunkClient in the background, then brings
 * local folder data in line. The first matching argument key picks the action: create, rename,
 * delete, then move. started, completed and result make the loader run only once and replay its
 * outcome to later starts. On success or a skipped action the result is null; an EBITrunkException
 * comes back wrapped in a TaskResult.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.telledex.androidlib.util.TaskResult;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.data.CloudFolder;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;

public class FolderOperation extends AsyncTaskLoader<TaskResult> {
	private static final String LOG_TAG = "FolderOperation";
	/**
	 * Keys of the arguments Bundle. The presence of a key selects the action, and its value
	 * carries the data.
	 */
	public static final String ARG_NEW_FOLDER = "new_folder";
	public static final String ARG_RENAME_ID = "rename_id";
	public static final String ARG_RENAME_FOLDER = "rename_folder";
	public static final String ARG_DELETE_FOLDER = "delete_folder";
	public static final String ARG_MOVE_FROM_ID = "move_from_id";
	public static final String ARG_MOVE_TO_ID_LIST = "move_to_id_list";

	private Bundle arguments;
	/**
	 * started prevents a second forceLoad; completed and result allow the stored outcome to be
	 * replayed.
	 */
	private boolean started;
	private boolean completed;
	private TaskResult result;

	public FolderOperation(Context context, Bundle arguments) {
		super(context);
		this.arguments = arguments;
	}

	@Override
	public void onStartLoading() {
		if (Build.VERBOSE)
			Log.i(LOG_TAG, "onStartLoading: " + arguments);
		// The operation runs once; later starts deliver the kept result.
		if (completed)
			deliverResult(result);
		else if (!started) {
			started = true;
			forceLoad();
		}
	}

	@Override
	public void deliverResult(TaskResult data) {
		result = data;
		completed = true;
		// A result that arrives while stopped is kept and delivered at the next start.
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	public TaskResult loadInBackground() {
		try {
			// Only the first matching key acts, so a bundle holding both new_folder and
			// rename_folder only creates a folder. A move needs both of its keys.
			if (arguments.containsKey(ARG_NEW_FOLDER))
				createNewFolder();
			else if (arguments.containsKey(ARG_RENAME_FOLDER))
				renameFolder();
			else if (arguments.containsKey(ARG_DELETE_FOLDER))
				deleteFolder();
			else if (arguments.containsKey(ARG_MOVE_FROM_ID) && arguments.containsKey(ARG_MOVE_TO_ID_LIST))
				moveFolder();
		} catch (EBITrunkException e) {
			// Any server failure ends the action at once, so the local update or sync that would
			// follow it does not run.
			return new TaskResult<>(null, e);
		}
		return null;
	}

	private void createNewFolder() throws EBITrunkException {
		String folderName = arguments.getString(ARG_NEW_FOLDER);
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "newFolder: " + folderName);
		new EBITrunkClient(getContext()).createFolder(folderName);
		// Creation does not write a local row directly; syncFolders(true) is called after the
		// server call succeeds.
		new CloudFolder(getContext()).syncFolders(true);
	}

	private void renameFolder() throws EBITrunkException {
		String folderName = arguments.getString(ARG_RENAME_FOLDER);
		int trunkId = arguments.getInt(ARG_RENAME_ID);

		// A missing key reads as 0 and is treated like an invalid id, making the call a no-op.
		if (trunkId <= 0)
			return;
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "renameFolder: trunk id=" + trunkId + " " + folderName);
		new EBITrunkClient(getContext()).renameFolder(trunkId, folderName);
		ContentValues values = new ContentValues();
		values.put("folderName", folderName);
		// The local name changes only after the server rename returns without throwing, and it
		// updates every row with that trunkID.
		getContext().getContentResolver().update(EBookFolder.CONTENT_URI, values, "trunkID = " + trunkId, null);
	}

	private void deleteFolder() throws EBITrunkException {
		int trunkId = arguments.getInt(ARG_DELETE_FOLDER);

		if (trunkId <= 0)
			return;
		if (Build.VERBOSE)
			Log.d(LOG_TAG, "deleteFolder: " + trunkId);
		new EBITrunkClient(getContext()).deleteFolder(trunkId);
		// The local rows are removed only after the server delete returns normally.
		getContext().getContentResolver().delete(EBookFolder.CONTENT_URI, "trunkID = " + trunkId, null);
	}

	private void moveFolder() throws EBITrunkException {
		int from = arguments.getInt(ARG_MOVE_FROM_ID);
		int[] to = arguments.getIntArray(ARG_MOVE_TO_ID_LIST);

		if (from <= 0)
			return;
		// A null or empty target array skips the move entirely.
		if (to == null || to.length <= 0)
			return;

		if (Build.VERBOSE)
			Log.d(LOG_TAG, "moveFolder: trunk id=" + from + " -> " + to[0]);

		EBITrunkClient client = new EBITrunkClient(getContext());
		// One server call is made per target id. An exception partway through leaves the remaining
		// moves and the sync undone.
		for (int id : to)
			client.moveFolder(from, id);
		new CloudFolder(getContext()).syncFolders(true);
	}

}
