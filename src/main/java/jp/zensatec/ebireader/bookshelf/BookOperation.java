/*
 * Runs a book move or delete once on a worker thread as a loader, choosing the job by which key
 * the argument Bundle holds, with a move taking precedence if both are present. onStartLoading
 * starts the work only on the first start, and deliverResult stores the outcome and marks the
 * loader done, so later starts replay it. moveBook tells the server the new folder before changing
 * local rows. deleteBook changes local rows and files first and tells the server afterwards in one
 * batch. A server failure comes back as an EBITrunkException wrapped in the result, while success
 * delivers null.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.androidlib.util.TaskResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;

/**
 * 本の移動・削除をバックグラウンドで行い、サーバにも反映する。
 */
public class BookOperation extends AsyncTaskLoader<TaskResult> {
    private static final String LOG_TAG = BookOperation.class.getSimpleName();

    public static final String ARG_MOVE_BOOK = "move_book";
    public static final String ARG_DELETE_BOOK = "delete_book";
    public static final String ARG_DELETE_TRUNK = "delete_trunk";
    public static final String ARG_FOLDER_ID = "folder_id";

    private static final String[] DELETE_PROJECTION = new String[]{
        "_id",
        "bookId",
        "fileURI",
        "image",
        "spineURL",
        "isLocal",
        "folder_id"
    };

    private Bundle arguments;
    /**
     * started stops forceLoad from running twice; completed and result hold the outcome for
     * replay.
     */
    private boolean started;
    private boolean completed;
    private TaskResult result;

    public BookOperation(Context ctx, Bundle arguments) {
        super(ctx);
        this.arguments = arguments;
    }

    @Override
    public void onStartLoading() {
        if (Build.VERBOSE) Log.i(LOG_TAG, "onStartLoading: " + this.arguments);
        // The move or delete runs once; later starts deliver the kept result.
        if (completed) {
            deliverResult(result);
        } else if (!started) {
            started = true;
            forceLoad();
        }
    }

    @Override
    public void deliverResult(TaskResult data) {
        result = data;
        completed = true;
        // A result that arrives while stopped is kept and delivered at the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /* Runs on a worker thread */
    @Override
    public TaskResult loadInBackground() {
        // Success returns null, so a receiver sees a non-null TaskResult only when the server call
        // failed.
        try {
            if (this.arguments.containsKey(ARG_MOVE_BOOK)) {
                moveBook();
            } else if (this.arguments.containsKey(ARG_DELETE_BOOK)) {
                deleteBook();
            }
        } catch (EBITrunkException e) {
            return new TaskResult(null, e);
        }
        return null;
    }

    /**
     * 本の移動をAPIでサーバに通知し、ローカルDBのフォルダを更新する。
     */
    private void moveBook() throws EBITrunkException {
        if (Build.VERBOSE) Log.d(LOG_TAG, "moveBook");
        String[] moveIds = this.arguments.getStringArray(ARG_MOVE_BOOK);
        int folderId = this.arguments.getInt(ARG_FOLDER_ID);
        if (moveIds == null || moveIds.length < 1) {
            return;
        }
        Cursor c = null;
        try {
            // The folder's trunkID is the id sent to the server; if the folder row is missing,
            // nothing is moved locally or remotely.
            c = getContext().getContentResolver().query(EBookFolder.CONTENT_URI, new String[]{"_id", "trunkID"}, "_id = " + folderId, null, null);
            if (c != null && c.moveToFirst()) {
                int trunkId = c.getInt(c.getColumnIndex("trunkID"));
                List<String> sl = new ArrayList<>();
                for (String id: moveIds) {
                    // Ids containing "-9-" are kept out of the server request but still move in
                    // the local table below.
                    if (!id.contains("-9-")) {
                        sl.add(id);
                    }
                }
                if (sl.size() > 0) {
                    String[] askIds = sl.toArray(new String[sl.size()]);
                    EBITrunkClient client = new EBITrunkClient(getContext());
                    // Runs before the local update, so if it throws, no local row changes.
                    client.moveBooks(askIds, Integer.toString(trunkId));
                }
                ContentValues values = new ContentValues();
                values.put("folder_id", folderId);
                // One "?" per id, e.g. three ids give "bookId IN (?,?,?)"; rows whose folder_id is
                // 3 are left where they are.
                getContext().getContentResolver().update(EBookBook.CONTENT_URI, values, "bookId IN (" + TextUtils.join(",", Collections.nCopies(moveIds.length, "?")) + ") AND folder_id != 3", moveIds);
            }
        } finally {
            Utils.close(c);
        }
    }

    /**
     * サーバからの本の削除を試みる。
     */
    private void deleteBook() throws EBITrunkException {
        if (Build.VERBOSE) Log.d(LOG_TAG, "deleteBook");
        String[] deleteIds = this.arguments.getStringArray(ARG_DELETE_BOOK);
        if (deleteIds == null || deleteIds.length < 1) {
            return;
        }
        // With ARG_DELETE_TRUNK, rows are removed and the server is asked to delete them; without
        // it, rows stay but their download fields are reset by values1.
        boolean isDeleteBooks = this.arguments.containsKey(ARG_DELETE_TRUNK);
        List<String> bookList = new ArrayList<>();
        List<String> langIds = new ArrayList<>();
        ContentValues values1 = new ContentValues();
        values1.putNull("fileURI");
        values1.putNull("downloadURI");
        values1.put("flags", 0);
        values1.put("downloadDate", 0);
        values1.put("downloadStatus", 0);
        boolean containsPhotobook = false;
        for (String bookId: deleteIds) {
            Cursor c = null;
            try {
                c = getContext().getContentResolver().query(EBookBook.CONTENT_URI, DELETE_PROJECTION, "bookId =? ", new String[]{bookId}, null);
                // An id with no row is skipped without any change.
                if (c != null && c.moveToFirst()) {
                    int folderId = c.getInt(c.getColumnIndex("folder_id"));
                    // Such preinstalled books are only flagged with download = 1 and keep their
                    // files and rows.
                    if (!BuildConfig.FREEBOOK && folderId == EBookFolder.FOLDER_PREINSTALL) {
                        ContentValues values2 = new ContentValues();
                        values2.put("download", 1);
                        getContext().getContentResolver().update(EBookBook.CONTENT_URI, values2, "bookId=?", new String[]{bookId});
                        continue;
                    }
                    if (folderId == EBookFolder.FOLDER_HONTSUKU) {
                        containsPhotobook = true;
                    }
                    // Only rows whose isLocal is above 1 have a local file removed.
                    if (c.getInt(c.getColumnIndex("isLocal")) > 1) {
                        String fileURI = c.getString(c.getColumnIndex("fileURI"));
                        Utils.deleteLocalFile(getContext(), fileURI, null, null);
                    }
                    // Ids containing "-9-" are removed locally in either mode and never sent to
                    // the server.
                    if (bookId.contains("-9-")) {
                        getContext().getContentResolver().delete(EBookBook.CONTENT_URI, "bookId=?", new String[]{bookId});
                    } else {
                        if (isDeleteBooks) {
                            getContext().getContentResolver().delete(EBookBook.CONTENT_URI, "bookId=?", new String[]{bookId});
                            bookList.add(bookId);
                            langIds.add("XX");
                        } else {
                            getContext().getContentResolver().update(EBookBook.CONTENT_URI, values1, "bookId=?", new String[]{bookId});
                        }
                    }
                }
            } finally {
                Utils.close(c);
            }
        }
        // Ids and language codes are sent tab-joined, e.g. ids a and b give "a\tb" and "XX\tXX"
        // with a count of 2. Local rows are already gone by then, so a failure here leaves them
        // deleted.
        if (isDeleteBooks && bookList.size() > 0) {
            EBITrunkClient client = new EBITrunkClient(getContext());
            client.deleteBooks(TextUtils.join("\t", bookList), TextUtils.join("\t", langIds), bookList.size(), 1, containsPhotobook);
        }
    }
}
