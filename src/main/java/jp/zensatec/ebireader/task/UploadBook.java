/*
 * Uploads locally stored books to a remote trunk service in a background loader and turns the
 * outcome into alerts and a caller callback. A single shared UploadBook registers the loader with
 * id 10002 on an activity's LoaderManager. The loader binds a download service, queries the book
 * content provider and sends each eligible row through the trunk client. After a successful upload
 * the row's file columns are cleared, the local file is deleted and the trunk is notified with the
 * returned procid. The loader's TaskResult holds either an integer code or an exception;
 * onLoadFinished maps it to a message and then destroys the loader.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.telledex.androidlib.util.TaskResult;

import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.net.EBIXMLBookInfo;
import jp.zensatec.ebireader.net.IEBIDownloadHB;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.ui.CustomAlert;

public class UploadBook extends BackgroundTask implements
        LoaderManager.LoaderCallbacks<TaskResult> {

    /**
     * Implemented by the caller of start. showProgress runs when the loader is created.
     * hideProgress runs when the loader finishes, or on resume while nothing runs. onEndUpload is
     * called only for the three non-negative result codes.
     */
    public interface UploadTaskCallback {
        public void showProgress();

        public void hideProgress();

        public void onEndUpload(boolean succeed);
    }

    private static final String LOG_TAG = "UploadBooks";

    /**
     * Negative codes are failures that displayResult turns into error alerts; the non-negative
     * codes below are outcomes counted from the book query.
     */
    private static final int RESULT_UNKNOWN = -9999;
    private static final int RESULT_NO_ACCOUNT = -9001;
    private static final int RESULT_NO_NETWORK = -9002;
    private static final int RESULT_NO_UPLOAD_FOLDER = -9003;

    private static final int RESULT_OK = 0;
    private static final int RESULT_PARTIAL = 1;
    private static final int RESULT_NO_BOOK = 2;

    /**
     * Bundle key for a String array of bookId values; if the key or the whole bundle is missing,
     * every eligible book is uploaded.
     */
    public static final String ARG_UPLOADS = "uploads";

    private static UploadBook instance = null;

    /**
     * Created lazily on first call, so the same instance holds the activity and callback across
     * start, onResume and the loader callbacks.
     */
    public static UploadBook getInstance() {
        if (instance == null) {
            instance = new UploadBook();
        }
        return instance;
    }

    private UploadBook() {
        super();
    }

    private UploadTaskCallback callback = null;

    /**
     * Ignored while an earlier upload loader still runs, so that earlier activity and callback are
     * kept. restartLoader replaces any finished loader under 10002 and calls onCreateLoader.
     */
    public void start(Activity act, Bundle args, UploadTaskCallback listener) {
        if (!isTaskRunning()) {
            super.setActivity(act);
            this.callback = listener;
            // Activity and callback are set before this call because onCreateLoader uses both to
            // show progress and build the task.
            act.getLoaderManager().restartLoader(10002, args, this);
        }
    }

    @Override
    public void reset() {
        // Also clears the callback; onLoaderReset calls this, so the callback is gone once the
        // loader is destroyed.
        super.reset();
        this.callback = null;
    }

    /**
     * Hides progress only when no upload loader is running, so an indicator left on after an
     * upload ended is cleared.
     */
    public void onResume() {
        if (!isTaskRunning()) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "onResume: hide progress");
            }
            if (callback != null) {
                callback.hideProgress();
            }
        }
    }

    /**
     * Reads the isRunning flag of the loader under 10002. Returns false with no activity, no
     * loader or a loader of another type. The flag is set only inside loadInBackground, so a
     * loader not yet on its worker thread counts as not running.
     */
    private boolean isTaskRunning() {
        if (this.activity == null) {
            return false;
        }

        LoaderManager lm = this.activity.getLoaderManager();
        Loader<TaskResult> l = lm.getLoader(10002);
        return ((l != null && l instanceof UploadTask && ((UploadTask) l).isRunning));
    }

    @Override
    public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
        if (Build.VERBOSE) {
            Log.i(LOG_TAG, "onCreateLoader: " + id);
        }

        Loader<TaskResult> l = null;
        // Other ids return null. forceLoad starts loadInBackground at once, since UploadTask does
        // not override onStartLoading.
        if (id == 10002) {
            if (callback != null) {
                callback.showProgress();
            }

            l = new UploadTask(activity, args);
            l.forceLoad();
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<TaskResult> l, TaskResult data) {
        if (Build.VERBOSE) {
            Log.i(LOG_TAG, "onLoadFinished");
        }

        // Progress is hidden first, so it closes even if showing an alert below throws.
        if (callback != null) {
            callback.hideProgress();
        }

        if (!(l instanceof UploadTask)) {
            return;
        }

        try {
            // display result
            if (data != null) {
                // An exception takes precedence over a code: trunk exceptions get the trunk alert,
                // any other gets the generic retry message.
                if (data.error != null) {
                    if (data.error instanceof EBITrunkException) {
                        CustomAlert.displayTrunkError(activity,
                                (EBITrunkException) data.error);
                    } else {
                        displayResult(RESULT_UNKNOWN);
                    }
                } else if (data.result != null) {
                    // Codes 0 and 1 both report success to the callback, 2 reports failure, and
                    // any other code, such as RESULT_UNKNOWN, only shows an error alert with no
                    // onEndUpload call.
                    int error_code = (Integer) (data.result);

                    if (error_code == RESULT_OK) {
                        CustomAlert.showInfo(activity,
                                R.string.success_to_upload, null);
                        if (callback != null) {
                            callback.onEndUpload(true);
                        }
                    } else if (error_code == RESULT_PARTIAL) {
                        CustomAlert.showInfo(activity,
                                R.string.partial_upload, null);
                        if (callback != null) {
                            callback.onEndUpload(true);
                        }
                    } else if (error_code == RESULT_NO_BOOK) {
                        CustomAlert.showInfo(activity,
                                R.string.no_book_for_upload, null);
                        if (callback != null) {
                            callback.onEndUpload(false);
                        }
                    } else {
                        displayResult(error_code);
                    }
                }
            }

            // Destroying the loader stops LoaderManager from delivering the same result again and
            // triggers onLoaderReset, which clears the callback. If an alert throws first, this is
            // skipped and the loader stays registered.
            activity.getLoaderManager().destroyLoader(l.getId());
        } catch (Exception e) {
            if (Build.VERBOSE) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResult> l) {
        reset();
    }

    /**
     * Maps -9002 to the network message and -9001 to the account message. Every other code,
     * including RESULT_UNKNOWN, maps to try_again. Failures while showing the alert are swallowed.
     */
    private void displayResult(int error_code) {
        int res_id = R.string.try_again;

        switch (error_code) {
            case RESULT_NO_NETWORK:
                res_id = R.string.no_network_connection;
                break;

            case RESULT_NO_ACCOUNT:
                res_id = R.string.need_account;
                break;

            default:
                res_id = R.string.try_again;
        }

        try {
            CustomAlert.showError(activity, res_id, null);
        } catch (Exception e) {
            if (Build.VERBOSE) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static nested loader, so it holds no reference to UploadBook; its context is the one Loader
     * keeps from the activity passed in.
     */
    private static class UploadTask extends AsyncTaskLoader<TaskResult> {
        private static final String LOG_TAG = "UploadTask";

        /**
         * Every column that uploadTrunk reads through getColumnIndex must be listed here; a
         * missing one makes getColumnIndex return -1.
         */
        private static final String[] PROJECTION = new String[] {
                "_id", "bookName",
                "fileName", "bookId",
                "bbDate", "condition",
                "currentPage", "readDate",
                "bookMark", "folder_id",
                "downloadDate", "fontSize",
                "currentP2B", "bmP2B",
                "flags", "fileURI",
                "image", "spineURL",
                "markers", "textMarkers"
        };

        public Bundle arguments;
        /**
         * Set and cleared by OurServiceConnection on the main thread and polled from the worker
         * thread by waitForService.
         */
        private IEBIDownloadHB sEBIDownload = null;
        private OurServiceConnection mServiceConnection = null;
        /**
         * True from the start of loadInBackground until its finally block; isTaskRunning reads it
         * from the main thread.
         */
        public boolean isRunning = false;

        public UploadTask(Context context, Bundle args) {
            super(context);
            this.arguments = args;
        }

        /**
         * The service is started before binding, so it keeps running after the unbind at the end
         * of loadInBackground. The bind result is only logged; the binder arrives later through
         * OurServiceConnection.
         */
        private void connectService() {
            mServiceConnection = new OurServiceConnection();
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(
                    "jp.zensatec.ebireader",
                    "jp.zensatec.ebireader.net.EBIDownloadServiceHB");
            intent.setComponent(componentName);
            getContext().startService(intent);
            boolean res = getContext().bindService(intent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "Binding background downloader: " + res);
            }
        }

        /**
         * Sleeps in steps of Build.SERVICE_WAIT until the connection sets sEBIDownload. There is
         * no time limit, and an interrupt is logged and the wait goes on.
         */
        private void waitForService() {
            if (sEBIDownload != null) {
                return;
            }
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "waiting sEBIDownload... ");
            }
            while (sEBIDownload == null) {
                try {
                    Thread.sleep(Build.SERVICE_WAIT);
                } catch (InterruptedException e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "sEBIDownload connected");
            }
        }

        /**
         * Early returns inside the try still run the finally block, which closes the cursor,
         * unbinds and clears isRunning.
         */
        @Override
        public TaskResult loadInBackground() {
            isRunning = true;

            TaskResult result = null;
            Cursor cursor = null;

            try {
                connectService();
                waitForService();

                String[] data = null;
                if (arguments != null) {
                    data = arguments.getStringArray(ARG_UPLOADS);
                }

                int uploaded = 0;
                int tried = 0;
                if (data == null) {
                    // upload all books
                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "upload all books");
                    }

                    // Matches books outside folder 3 that have been downloaded (downloadDate not
                    // 0) and have flags 0. bookIds containing "-9-" or starting with "JPN-PHB-"
                    // are excluded. uploadTrunk repeats part of this check.
                    String selection = "(folder_id != 3 AND " //
                            + "downloadDate <> 0 " //
                            + " AND flags"
                            + " = 0 AND bookId"
                            + " NOT LIKE '%-9-%' AND "
                            + "bookId"
                            + " NOT LIKE 'JPN-PHB-%')";

                    cursor = getContext().getContentResolver().query(
                            EBookBook.CONTENT_URI,
                            PROJECTION,
                            selection,
                            null, null);

                    if (cursor != null && cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            // Every book is sent with folder id "-1".
                            if (uploadTrunk(cursor, "-1") == 0) {
                                uploaded += 1;
                            }
                        }

                        // If no matching book was uploaded, the result is RESULT_NO_BOOK.
                        if (uploaded == 0) {
                            result = new TaskResult<Integer>(RESULT_NO_BOOK);
                            return result;
                        }
                        // Counted against all matched rows: with 5 rows, 3 uploaded gives
                        // RESULT_PARTIAL, 5 uploaded gives RESULT_OK, and 0 returned
                        // RESULT_NO_BOOK above.
                        result = new TaskResult<Integer>(
                                uploaded < cursor.getCount() ? RESULT_PARTIAL : RESULT_OK);
                        return result;
                    } else {
                        if (Build.VERBOSE) {
                            Log.d(LOG_TAG, "no books to upload");
                        }
                        result = new TaskResult<Integer>(RESULT_NO_BOOK);
                        return result;
                    }
                } else {
                    // upload specific books
                    for (String id : data) {
                        // Same filter as the all-books query plus an exact bookId match bound as
                        // an argument. An id with no eligible row is not counted in tried, so it
                        // does not lower the result.
                        String where = "("
                                + "folder_id"
                                + " != "
                                + "3"
                                + " AND "
                                + "downloadDate"
                                + " <> 0 "
                                + " AND "
                                + "flags"
                                + " = 0 AND "
                                + "bookId"
                                + " NOT LIKE '%-9-%' AND "
                                + "bookId"
                                + " NOT LIKE 'JPN-PHB-%') AND "
                                + "bookId" + " =?";

                        cursor = getContext().getContentResolver().query(
                                EBookBook.CONTENT_URI,
                                PROJECTION,
                                where,
                                new String[] {
                                    id
                                }, null);

                        if (cursor != null && cursor.moveToNext()) {
                            tried += 1;
                            int r = uploadTrunk(cursor, "-1");
                            if (r == 0) {
                                uploaded += 1;
                            }
                        }

                        // Closed on each pass because the next query overwrites cursor; the
                        // finally block only closes the last one.
                        if (cursor != null) {
                            cursor.close();
                        }
                        cursor = null;
                    }

                    if (Build.VERBOSE) {
                        Log.d(LOG_TAG, "uploaded: " + uploaded + " of "
                                + data.length);
                    }

                    if (uploaded == 0) {
                        result = new TaskResult<Integer>(RESULT_NO_BOOK);
                        return result;
                    }
                    // With 4 ids of which 3 match and 2 upload, tried is 3, so the result is
                    // RESULT_PARTIAL. If 2 match and both upload, it is RESULT_OK even though 2
                    // ids were not found. This path falls through to the return after finally.
                    result = new TaskResult<Integer>(
                            uploaded < tried ? RESULT_PARTIAL : RESULT_OK);
                }
            } catch (EBITrunkException e) {
                // A trunk failure stops the remaining books, and books already uploaded stay
                // uploaded. The exception travels in the result with no code, so onLoadFinished
                // shows the trunk alert.
                result = new TaskResult<Integer>(null, e);
            } catch (Exception e) {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "error on background task", e);
                }
                // Any other failure, from the provider, the service or a null column, becomes
                // RESULT_UNKNOWN, shown as the try_again alert.
                result = new TaskResult<Integer>(RESULT_UNKNOWN);
                return result;
            } finally {
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "loadInBackground: END");
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                // Unbinds only while a binder is held; an exception before connection or a
                // disconnect leaves sEBIDownload null and skips this.
                if (sEBIDownload != null) {
                    getContext().unbindService(mServiceConnection);
                }

                // Cleared on the worker thread before the result reaches onLoadFinished, so
                // isTaskRunning can already return false while delivery is pending.
                this.isRunning = false;
            }

            return result;
        }

        /**
         * Callbacks run on the main thread. After a disconnect the binder is null, so
         * cancelPreDownload throws inside its own try block and the upload goes on.
         */
        private class OurServiceConnection implements ServiceConnection {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sEBIDownload = IEBIDownloadHB.Stub.asInterface(service);
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "sEBIDownload onServiceConnected");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sEBIDownload = null;
            }
        }

        /**
         * The cursor must sit on a row with the PROJECTION columns. Returns 0 only when the trunk
         * reply contains a procid; an excluded row or a reply without procid returns -1.
         * EBITrunkException propagates to loadInBackground.
         */
        private int uploadTrunk(Cursor cursor, String folderId)
                throws EBITrunkException {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "uploadTrunk(" + cursor + ")");
            }

            int result = -1;

            String book_id = cursor.getString(cursor
                    .getColumnIndex("bookId"));
            int fld_id = cursor.getInt(cursor
                    .getColumnIndex("folder_id"));
            int flags = cursor.getInt(cursor
                    .getColumnIndex("flags"));

            // Rechecks the row itself: a "-9-" bookId, folder 3 or a set lowest flag bit skips it
            // without contacting the trunk.
            if (book_id.contains("-9-") || fld_id == 3
                    || (flags & 1) != 0) {
                // book is excluded from upload
                return result;
            }

            String book_name = cursor.getString(cursor
                    .getColumnIndex("bookName"));
            String ebi_file = cursor.getString(cursor
                    .getColumnIndex("fileName"));
            // The order of replacements matters: "x.ebija" becomes "x.ebi", and "x.ebix.part"
            // becomes "x.ebix" and then "x.ebi". Replacing ".ebix" first would leave "x.ebi.part".
            ebi_file = ebi_file.replace(".ebija", ".ebi");
            ebi_file = ebi_file.replace(".ebix.part", ".ebix");
            ebi_file = ebi_file.replace(".ebix", ".ebi");

            String buy_date = cursor.getString(cursor
                    .getColumnIndex("bbDate"));
            String is_completed = cursor.getString(cursor
                    .getColumnIndex("condition"));
            String read_date = cursor.getString(cursor
                    .getColumnIndex("readDate"));
            String current_page = cursor.getString(cursor
                    .getColumnIndex("currentPage"));
            String book_mark = cursor.getString(cursor
                    .getColumnIndex("bookMark"));
            String font_size = cursor.getString(cursor
                    .getColumnIndex("fontSize"));
            String current_p2b = cursor.getString(cursor
                    .getColumnIndex("currentP2B"));
            String bm_p2b = cursor.getString(cursor
                    .getColumnIndex("bmP2B"));
            String marker = cursor.getString(cursor
                    .getColumnIndex("markers"));
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "marker=" + marker);
            }
            String textMarker = cursor.getString(cursor
                    .getColumnIndex("textMarkers"));
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "textMarker=" + textMarker);
            }

            // Read from the app settings, with 0 when unset, and passed into the serialized
            // reading state.
            int completeNum = SettingsViewer.get(getContext()).getInt(
                    "complete_num", 0);

            // ".ebipre" names pass the replacements unchanged, since they contain neither ".ebija"
            // nor ".ebix".
            boolean isP2B = (ebi_file.endsWith(".ebipre")) ? true : false;
            // Packs completion, page, bookmark, font size, markers and the settings value into the
            // book_data string sent with the upload.
            String book_data = EBIXMLBookInfo.changeBookData(is_completed,
                    current_page, book_mark, read_date, completeNum, font_size,
                    current_p2b, bm_p2b, marker,
                    textMarker, isP2B, Build.DEBUG);

            int down_date = cursor.getInt(cursor
                    .getColumnIndex("downloadDate"));

            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "Uploading: bookId=" + book_id + " ebi=" + ebi_file);
            }

            // cancel a pending pre-download of this book
            try {
                if (ebi_file.contains(".ebipre")) {
                    // For "abc.ebipre" the pending pre-download named "abc" is cancelled. Any
                    // failure here is ignored so the upload still proceeds.
                    String pre_name = ebi_file.substring(0, ebi_file.lastIndexOf("."));
                    sEBIDownload.cancelPreDownload(pre_name);
                }
            } catch (Exception e) {
                if (Build.VERBOSE) {
                    e.printStackTrace();
                }
            }

            EBITrunkClient trunk = new EBITrunkClient(getContext());
            Map<String, String> map = trunk.uploadBook(book_id, book_name,
                    ebi_file, buy_date, null, book_data, folderId, down_date);

            // A null reply or one without procid leaves the local row and file untouched and
            // returns -1.
            if (map != null && map.get("procid") != null) {
                String procid = map.get("procid");

                // clean uploaded book
                Uri item_uri = ContentUris.withAppendedId(
                        EBookBook.CONTENT_URI,
                        cursor.getInt(cursor.getColumnIndex("_id")));
                // The row is kept but marked not downloaded. downloadDate 0 keeps it out of later
                // upload queries.
                ContentValues newValues = new ContentValues();
                newValues.putNull("fileURI");
                newValues.putNull("fileName");
                newValues.putNull("downloadURI");
                newValues.put("downloadDate", 0);
                newValues.put("touchDate", 0);
                getContext().getContentResolver().update(item_uri, newValues,
                        null, null);

                // delete local file
                String path = cursor.getString(cursor
                        .getColumnIndex("fileURI"));
                Utils.deleteLocalFile(getContext(), path, null, null);

                // Runs after the local cleanup, so if this notify throws, the file is already
                // deleted and the remaining books are skipped.
                trunk.uploadBookNotify(procid);
                result = 0;
            }

            return result;
        }
    }
}
