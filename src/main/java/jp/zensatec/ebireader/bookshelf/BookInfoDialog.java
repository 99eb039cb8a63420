/*
 * Shows a dialog with one bookshelf entry's details and actions, built from the bundle stored
 * under ARG_BOOK. onCreateView inflates the layout and sizes the window once after its first
 * layout pass. onActivityCreated then picks one of three button panels (not purchased, stored
 * locally, or on the server) and starts a loader, whose result onLoadFinished writes into the
 * views. A HandlerThread started in onCreate and stopped in onDestroy downloads http thumbnails
 * and posts each image back to the UI thread. Button clicks call the hosting BookshelfActivity and
 * dismiss the dialog.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.androidlib.util.TaskResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.util.FirebaseSupport;

public class BookInfoDialog extends DialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<TaskResult> {

    /**
     * Key of the book bundle in the arguments; BookInfoLoader reads the same key from the same
     * args, so both build their ListItemBook from one bundle.
     */
    public static final String ARG_BOOK = "book";


    private static final String LOG_TAG = "BookInfoDialog";
    /**
     * Rebuilt from the arguments in onActivityCreated, then replaced in onLoadFinished when the
     * loader returns a ListItemBook.
     */
    private ListItemBook mBook;
    /**
     * Set by casting getActivity(), so the host must be a BookshelfActivity or the cast throws
     * ClassCastException.
     */
    private BookshelfActivity mActivity;
    private ImageView mThumbImage;
    /**
     * Worker thread and handler used only by loadDrawable to fetch remote thumbnails off the UI
     * thread.
     */
    private HandlerThread bgLoader;
    private Handler imgHandler = null;
    private View rootView;
    /**
     * Series-title view of whichever panel was chosen; onLoadFinished disables it when the host
     * account is not ready.
     */
    private View seriesTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreate");
        bgLoader = new HandlerThread("bgLoader");
        // start() must come before getLooper(), which returns null for a thread that is not yet
        // alive.
        bgLoader.start();
        imgHandler = new Handler(bgLoader.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (imgHandler != null) {
                // Clears queued thumbnail loads before quit() stops the looper; a download already
                // running still finishes on its thread, and any exception here is ignored.
                imgHandler.removeCallbacksAndMessages(null);
            }
            if (bgLoader != null) {
                bgLoader.quit();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreateDialog");
        // Uses a theme without a title bar, and a tap outside closes the dialog, which also
        // reaches onDismiss.
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_notitle);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Build.VERBOSE)Log.i(LOG_TAG,"==> onCreateView");
        rootView = inflater.inflate(R.layout.bookshelf_book_info, container, false);
        mThumbImage = (ImageView) rootView.findViewById(R.id.thumbnail);
        // The decor view has no size until layout, so adjustDialog runs from the first global
        // layout callback, and the listener removes itself so later layout passes do not resize
        // the window again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        adjustDialog();
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this); //delete listener!
                    }
                });
        return rootView;
    }

    /**
     * Caps the dialog at 80% of the screen in each dimension and leaves smaller sizes alone. On a
     * 1080x1920 screen maxWidth is 864 and maxHeight 1536, so a 1000-pixel-wide, 900-pixel-tall
     * dialog gets width 864 while its height param is untouched.
     */
    private void adjustDialog() {
        // set width max of 80% screen
        // set height max of  80% screen
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        final int width = window.getDecorView().getWidth();
        final int height = window.getDecorView().getHeight();
        WindowManager.LayoutParams params = window.getAttributes();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int maxWidth = (int)(metrics.widthPixels * 0.8);
        final int maxHeight = (int)(metrics.heightPixels * 0.8);
        if (width > maxWidth) {
            params.width = maxWidth;
        }
        if (height > maxHeight) {
            params.height = maxHeight;
        }
        if (Build.VERBOSE)Log.d(LOG_TAG, "adjustDialog: " + params.width + " " + params.height + " " + width + " " + height + " " + metrics.widthPixels + " " + metrics.heightPixels);
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onActivityCreated: " + getArguments());
        super.onActivityCreated(savedInstanceState);
        mActivity = (BookshelfActivity)getActivity();
        final Bundle args = getArguments();
        if (args.containsKey(ARG_BOOK)) {
            mBook = new ListItemBook(args.getBundle(ARG_BOOK));
            if(mBook==null||mBook.bookID==null){
                // nothing to show without a book
                return;
            }
            // Exactly one panel is shown: not purchased (buy and series link), stored locally
            // (read, upload and series link), or on the server (download and series link); each
            // branch hides the other panels.
            if (!mBook.purchase) {
                rootView.findViewById(R.id.not_supported).setVisibility(View.GONE);
                rootView.findViewById(R.id.local_read).setVisibility(View.GONE);
                rootView.findViewById(R.id.local_op).setVisibility(View.GONE);
                rootView.findViewById(R.id.trunk_op).setVisibility(View.GONE);
                rootView.findViewById(R.id.not_purchase).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.buy).setOnClickListener(this);
                // Each branch binds seriesTitle to a different view id, which is why onClick
                // handles all three series ids alike.
                seriesTitle = rootView.findViewById(R.id.series_title_all);
                seriesTitle.setOnClickListener(this);
                // hidden for PHB
                if(mBook.bookID.startsWith("JPN-PHB-")){
                    seriesTitle.setVisibility(View.INVISIBLE);
                }
            }
            else if (mBook.isLocal) {
                rootView.findViewById(R.id.not_supported).setVisibility(View.GONE);
                rootView.findViewById(R.id.local_read).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.local_op).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.trunk_op).setVisibility(View.GONE);
                rootView.findViewById(R.id.not_purchase).setVisibility(View.GONE);
                rootView.findViewById(R.id.read_continue).setOnClickListener(this);
                rootView.findViewById(R.id.read_start).setOnClickListener(this);
                rootView.findViewById(R.id.upload).setOnClickListener(this);
                seriesTitle = rootView.findViewById(R.id.series_title);
                seriesTitle.setOnClickListener(this);
                // Hide upload for "-9-" books and for folder 3
                if((mBook.bookID != null && mBook.bookID.contains("-9-"))||mBook.folder == EBookFolder.FOLDER_PREINSTALL){
                    rootView.findViewById(R.id.upload).setVisibility(View.INVISIBLE);
                }
                // hidden for PHB
                if(mBook.bookID.startsWith("JPN-PHB-")){
                    seriesTitle.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.upload).setVisibility(View.INVISIBLE);
                }
            }
            else {
                rootView.findViewById(R.id.not_supported).setVisibility(View.GONE);
                rootView.findViewById(R.id.local_read).setVisibility(View.GONE);
                rootView.findViewById(R.id.local_op).setVisibility(View.GONE);
                rootView.findViewById(R.id.trunk_op).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.not_purchase).setVisibility(View.GONE);
                rootView.findViewById(R.id.download).setOnClickListener(this);
                // Server books flagged noDownload show the not-supported notice instead of the
                // download panel; onClick checks the same flag before downloading.
                if (mBook.noDownload) {
                    rootView.findViewById(R.id.not_supported).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.trunk_op).setVisibility(View.GONE);
                }
                seriesTitle = rootView.findViewById(R.id.series_title_trunk);
                seriesTitle.setOnClickListener(this);
                // hidden for PHB
                if(mBook.bookID.startsWith("JPN-PHB-")){
                    seriesTitle.setVisibility(View.INVISIBLE);
                }
            }

            if (isAdded()) {
                try {
                    // Loader id 102 gets the same args; if a loader with that id already exists,
                    // initLoader reuses it and delivers its last result instead of loading again.
                    // Failures are only printed in verbose builds.
                    getLoaderManager().initLoader(102, args, this);
                } catch (Exception e) {
                    if (Build.VERBOSE) e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onDismiss");
        // Tells the host the info dialog has closed, whichever way it was dismissed.
        if (mActivity != null) mActivity.infoDialogDismissed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (Build.VERBOSE) Log.d(LOG_TAG, "onClick: " + id);
        // Each action logs an analytics event, calls the host activity and then dismisses the
        // dialog.
        switch (id) {
            case R.id.download:
                if (!mBook.noDownload) {
                    FirebaseSupport.logEvent(mActivity, "bookshelf_a", "bookshelf_view_download");
                    // The host takes an array of IDs, so the single book is wrapped in a
                    // one-element array.
                    mActivity.downloadBook(new String[]{mBook.bookID}, mBook.title, true, false);
                    dismiss();
                }
                break;
            case R.id.upload:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "bookshelf_view_upload");
                mActivity.uploadBooks(new String[]{mBook.bookID}, true);
                dismiss();
                break;
            case R.id.read_continue:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "bookshelf_view_continued");
                if (mActivity != null) {
                    mActivity.startReading(mBook.bookID, false);
                }
                dismiss();
                break;
            case R.id.read_start:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "bookshelf_view_start");
                if (mActivity != null) {
                    mActivity.startReading(mBook.bookID, true);
                }
                dismiss();
                break;
            case R.id.series_title:
            case R.id.series_title_trunk:
            case R.id.series_title_all:
                // All three series links dismiss the dialog and open ECBookInfoActivity with the
                // book ID as its only extra.
                dismiss();
                Intent intent = new Intent(getActivity(), ECBookInfoActivity.class);
                intent.putExtra("intent.arg.BOOK_ID", mBook.bookID);
                startActivity(intent);
                break;
            case R.id.buy:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "bookshelf_view_buy");
                // A purchase goes ahead only when the SKU is non-null and not the text "null" in
                // any letter case; the dialog dismisses either way.
                if (mBook.bookSKU != null && !"null".equalsIgnoreCase(mBook.bookSKU)) {
                    // When useDefaultShop returns false, a ShopSelectDialog is shown and
                    // confirmToBuy runs only from its onSelected callback; otherwise confirmToBuy
                    // runs at once.
                    if(!ShopSelectDialog.useDefaultShop(mActivity)) {
                        ShopSelectDialog selectDialog = new ShopSelectDialog(mActivity);
                        selectDialog.show(new ShopSelectDialog.ShopSelectCallback() {
                            @Override
                            public void onSelected() {
                                ECBookInfo.confirmToBuy(mActivity, mBook.bookSKU, mBook.bookID);
                            }
                        }, 1);
                    } else {
                        ECBookInfo.confirmToBuy(mActivity, mBook.bookSKU, mBook.bookID);
                    }
                }
                dismiss();
                break;
        }
    }

    @Override
    public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "onCreateLoader: id=" + id);
        // The host activity is the loader's context, and args carry the same book bundle read
        // above.
        return new BookInfoLoader(mActivity, args);
    }

    @Override
    public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "onLoadFinished");
        // Network Error
        if (data.error instanceof EBITrunkException) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "Network Error");
        }
        if (data.result instanceof ListItemBook) {
            mBook = ((ListItemBook) data.result);
        }
        if (mBook!=null && mBook.title != null) {
            ((TextView) rootView.findViewById(R.id.title_text)).setText(mBook.title);
        }
        // if current book page is 0, continue reading is disabled.
        if (mBook!=null && mBook.currentPage == 0) {
            rootView.findViewById(R.id.read_continue).setEnabled(false);
        }

        // Collects author, publisher and page-count lines, and leaves the book_info view unchanged
        // when none apply. For an author "A", no publisher and 120 pages, the text is the author
        // label plus "A\n", followed by total_pages formatted with 120.
        StringBuffer descBuff = new StringBuffer();
        if (mBook!=null && mBook.author != null) {
            descBuff.append(getString(R.string.author_name) + mBook.author + "\n");
        }
        // No publisher for PHB
        if (mBook!=null && !mBook.bookID.startsWith("JPN-PHB-") && mBook.publisher != null) {
            descBuff.append(getString(R.string.publisher_name) + mBook.publisher + "\n");
        }
        if (mBook!=null && mBook.totalPage > 0) {
            descBuff.append(String.format(getString(R.string.total_pages), mBook.totalPage));
        }
        if(descBuff.length() > 0)
            ((TextView) rootView.findViewById(R.id.book_info)).setText(descBuff);

        if (mBook!=null && mBook.bookInfo != null) {
            ((TextView) rootView.findViewById(R.id.description)).setText(mBook.bookInfo);
        }
        if (mBook!=null && mBook.thumbnail != null) {
            // Thumbnails not starting with "http" are file names in the app's private files
            // directory and are decoded on the UI thread; the others are fetched in the background
            // by loadDrawable.
            if (!mBook.thumbnail.startsWith("http")) {
                Bitmap bmp = null;
                FileInputStream is = null;
                try {
                    is = getActivity().openFileInput(mBook.thumbnail);
                    bmp = BitmapFactory.decodeStream(is);
                } catch (FileNotFoundException e) {
                    // A missing file is only logged, and the image view keeps whatever the layout
                    // gave it.
                    if (Build.VERBOSE) Log.e(LOG_TAG, "Error on thumbnail load:" + e.toString());
                } finally {
                    Utils.close(is);
                }
                if (bmp != null) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "bmp: " + bmp.getWidth() + " " + bmp.getHeight());
                    mThumbImage.setImageBitmap(bmp);
                }
            } else {
                loadDrawable(mBook.thumbnail, mThumbImage);
            }
        }
        // The series link stays visible but cannot be clicked until the host's account is ready.
        if(!mActivity.isAccountReady) {
            seriesTitle.setEnabled(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResult> loader) {
    }

    /**
     * Runs on bgLoader: opens the URL content as a stream, decodes it into a Drawable, and posts
     * setImageDrawable to the UI thread only when decoding gives a non-null result. Any failure is
     * printed only in verbose builds, and the stream is closed quietly.
     */
    private void loadDrawable(final String imgUrl, final ImageView imageView) {
        imgHandler.post(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable;
                InputStream is = null;
                try {
                    is = (InputStream) new URL(imgUrl).getContent();
                    drawable = Drawable.createFromStream(is, "src");
                    if (drawable != null) {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "icon=" + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(drawable);
                            }
                        });
                    }
                }
                catch (Exception exception) {
                    if (Build.VERBOSE) exception.printStackTrace();
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }
}
