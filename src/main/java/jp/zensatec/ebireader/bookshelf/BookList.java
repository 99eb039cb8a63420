/*
 * Shows the books of one folder in either a ListView or a GridView, with one BookListAdapter
 * attached to whichever view is active. The folder comes from the fragment arguments in
 * onActivityCreated, so the arguments must be set before the fragment is attached. Loader 101
 * fills the adapter through BookListLoader, and it is started after a short delay that is longer
 * for pages not shown to the user. A tap opens a drill-down list, a book, a download or a
 * purchase, and a double tap shows book info. A long press enters edit mode, where multi-choice
 * selections become book IDs for move, trash, upload, download or cancel actions; move and delete
 * run as loader 201 through BookOperation. Local broadcasts trigger a reload or a redraw, but only
 * between onResume and onPause.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.telledex.androidlib.ui.ImageLoader;
import com.telledex.androidlib.util.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.data.ECBookInfoLoader;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.db.EBookFilter;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.ui.ScrollableGridView;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;

/**
 * list of books and groups. list displays as list and grid
 */
public class BookList extends Fragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<ListItemBook>>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String LOG_TAG = "BookList";

    /**
     * View mode names compared with the stored preference from Bookshelf.getViewMode. MODE_LIST
     * uses the ListView and every other value uses the GridView. MODE_SCROOP also selects a narrow
     * column and its own background image.
     */
    public static final String MODE_LIST    = "list";
    public static final String MODE_COVER   = "cover";
    public static final String MODE_SCROOP  = "scroop";
    public static final String MODE_FREEBOOK = "freeBook";

    /**
     * Bundle keys under which onSaveInstanceState stores the scroll state of each view;
     * setViewMode restores them when that view gets the adapter again.
     */
    private static final String LIST_STATE = "listState";
    private static final String GRID_STATE = "gridState";

    /**
     * Cover column widths in dp. setColumnWidth multiplies them by the display density and rounds,
     * so 116 dp at density 2.0 gives (int)(232 + 0.5) = 232 px, and 114 dp at density 1.5 gives
     * (int)(171 + 0.5) = 171 px.
     */
    private static final float COVER_WIDTH_TABLET = 114f;
    private static final float COVER_WIDTH = 116f;
    private static final float COVER_WIDTH_FREEBOOK = 116f;
    private static final float COVER_WIDTH_FREEBOOK_TABLET = 136f;
    private static final float SCROOP_WIDTH = 32f;

    /**
     * Delay in milliseconds before loader 101 starts: LOADER_DELAY when this page is visible to
     * the user and LOADER_BACK_DELAY when it is not, so hidden pages load after the visible one.
     */
    private static final long LOADER_DELAY = 300L;
    private static final long LOADER_BACK_DELAY = 500L;

    private BookshelfActivity    mActivity;

    /**
     * Folder being shown, built from the arguments. Its id selects the edit panel, column width
     * and empty text, and its series or author fields select the title bar text when this list is
     * a drill-down. It is package-private because DeleteDialog reads mFolder.id.
     */
    ListItemFolder mFolder;
    ImageLoader mImageLoader;

    /**
     * List last handed to the adapter. onLoadFinished replaces it with a fresh copy of the loader
     * result, and ECBookLoaderCallbacks appends to it.
     */
    private List<ListItemBook> mBooks;

    private BookListAdapter   mListAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    private View              mTitleBar;
    private TextView          mTitleText;
    private View              mEmptyView;
    private View              mProgressView;
    private View              mOfflineWarning;
    private View              mDownloadEditPanel;
    private FrameLayout       mEditPanel;
    private View              mSelectPanel;
    /**
     * Boxed Boolean that is auto-unboxed wherever it is tested. setEditMode forces it to true for
     * the trash folder (id 5), and onActivityCreated sets it to true for that folder before any
     * view mode is applied.
     */
    private Boolean           isEditMode = false;

    /**
     * When true, onResume and setUserVisibleHint schedule no sync and no requery for this list.
     */
    protected boolean isStack = false;
    private ListView  mListView = null;
    private GridView  mGridView = null;

    protected boolean isOnDeadStack = false;

    /**
     * Bitmaps held for this fragment. onDestroyView recycles each one and empties the map, so no
     * entry may be used after the view is destroyed.
     */
    HashMap<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();

    /**
     * Current search text. It is passed to onFolderSelected on every drill-down, so a child list
     * opens with the same search.
     */
    protected String mSearchString = null;

    private String mViewMode = MODE_COVER;

    /**
     * The swipe spinner is stopped at once because progress is shown by the central progress view
     * through setRefreshing. No sync starts while in edit mode, so the current selection stays in
     * place.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setRefreshing(false);
            }
            if (!isEditMode) {
                refreshList();
            }
        }
    };

    /**
     * One listener is shared by the list and the grid; it enables pull-to-refresh only when the
     * active view is scrolled to its very top.
     */
    private AbsListView.OnScrollListener mListScrollListener = new MyScrollListener();
    /**
     * Scroll states from the last save or restore. They are re-applied each time setViewMode
     * attaches the adapter to the matching view.
     */
    private Parcelable mListState = null;
    private Parcelable mGridState = null;

    /**
     * Set by setUserVisibleHint. It decides whether a sync is scheduled in onResume and which
     * delay reloadBook and startLoader use.
     */
    public boolean mVisibleToUser = false;

    /**
     * observer for update request for group item
     */
    private BookListObserver    mObserver = new BookListObserver();


    /*
     * ========================================================================
     * == Android Lifecycle Task
     * ========================================================================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreateView");

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.bookshelf_book_list, container, false);

        mSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // The user must pull 180 units before a refresh fires; the listener then hands the work to
        // refreshList.
        mSwipeRefresh.setDistanceToTriggerSync(180);
        mSwipeRefresh.setOnRefreshListener(onSwipeRefreshListener);
        mSwipeRefresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);

        // Both views get the same click, long-click and scroll listeners, so tapping, editing and
        // pull-to-refresh behave the same in every view mode.
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setItemsCanFocus(false);
        mListView.setVerticalFadingEdgeEnabled(false);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(mListScrollListener);
        mListView.setOnItemLongClickListener(this);

        mGridView = (GridView) view.findViewById(R.id.grid);
        mGridView.setVerticalFadingEdgeEnabled(false);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(mListScrollListener);
        mGridView.setOnItemLongClickListener(this);
        ((ScrollableGridView)mGridView).setBackgroundImage(R.drawable.bookshelf_and_01);



        // The extra text line and the refresh button of the empty view start hidden.
        // onLoadFinished shows them for a locked folder, or when a folder has no books but a
        // positive trunkCount.
        mEmptyView = view.findViewById(R.id.empty);
        mEmptyView.findViewById(R.id.empty_text_add).setVisibility(View.GONE);
        mEmptyView.findViewById(R.id.empty_refresh).setVisibility(View.GONE);
        mEmptyView.findViewById(R.id.empty_refresh).setOnClickListener(this);

        mProgressView = view.findViewById(R.id.progress);
        mTitleBar = view.findViewById(R.id.title_bar);
        mTitleText = (TextView) view.findViewById(R.id.title_text);
        view.findViewById(R.id.back).setOnClickListener(this);
        mSelectPanel = view.findViewById(R.id.select_panel);
        view.findViewById(R.id.select_all).setOnClickListener(selectionListener);
        view.findViewById(R.id.deselect_all).setOnClickListener(selectionListener);
        view.findViewById(R.id.cancel_edit).setOnClickListener(selectionListener);
        mEditPanel = (FrameLayout) view.findViewById(R.id.op_panel);

        mOfflineWarning = view.findViewById(R.id.offline_warning);

        // Start state: only the progress view is visible. It stays visible until the first
        // onLoadFinished calls setRefreshing(false).
        mEmptyView.setVisibility(View.GONE);
        mTitleBar.setVisibility(View.GONE);
        mEditPanel.setVisibility(View.GONE);
        mSelectPanel.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);

        mOfflineWarning.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onDestroyView");
        super.onDestroyView();
        // Each cached bitmap is recycled before the map is cleared. Exceptions are ignored so that
        // teardown of the view always completes.
        try {
            if (mImageCache != null) {
                Collection<Bitmap> bitmaps = mImageCache.values();
                for (Bitmap bmap : bitmaps) {
                    bmap.recycle();
                }
                mImageCache.clear();
            }
        } catch(Exception e) {
        }
    }

    /**
     * Shows or hides the central progress view, and on false also stops the swipe spinner. Before
     * onCreateView, mProgressView is null and the call does nothing.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (mProgressView == null) {
            return;
        }
        if (isRefreshing) {
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onActivityCreated");

        // The host activity must be a BookshelfActivity; any other host fails this cast.
        mActivity = (BookshelfActivity)getActivity();

        // The arguments are required: mFolder is read right below without a null check. The
        // "unlocked" flag lets a list opened from an already unlocked folder skip the password
        // prompt.
        Bundle args = getArguments();
        if (args != null) {
            if (Build.VERBOSE) Log.v(LOG_TAG, args.toString());
            mFolder = new ListItemFolder(args);
            folderUnlocked = args.getBoolean("unlocked", false);
        }

        /*
         * set up edit panel
         */
        mEditPanel.removeAllViews();
        // The download folder gets the download panel, which is kept in mDownloadEditPanel for
        // updateDownloadPanel. The trash folder (id 5) gets the trash panel and starts in edit
        // mode. Every other folder gets the general edit panel. The panel stays hidden until edit
        // mode shows it.
        if (mFolder.id == EBookFilter.FILTER_DOWNLOAD) {
            // download folder
            mDownloadEditPanel = prepareDownloadPanel();
            mEditPanel.addView(mDownloadEditPanel);
        } else if (mFolder.id == 5) {
            // trash folder
            isEditMode = true;
            View panelView = prepareTrashPanel();
            mEditPanel.addView(panelView);
        } else {
            View panelView = prepareEditPanel();
            mEditPanel.addView(panelView);
        }
        mEditPanel.setVisibility(View.GONE);

        // A new ImageLoader is created for the current activity each time the activity is created.
        mImageLoader = new ImageLoader(mActivity);

        // The adapter is created only once and then kept when the view is recreated. It holds the
        // last data until the next load replaces it.
        if (mListAdapter == null) {
            mListAdapter = new BookListAdapter(mActivity, this);
        }

       // The restored states are only stored here. They are applied later, when setViewMode
       // attaches the adapter to the matching view.
       if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE);
            mGridState = savedInstanceState.getParcelable(GRID_STATE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onSaveInstanceState");

        super.onSaveInstanceState(outState);
        // Saves the live state of both views and also updates the fields, so a later setViewMode
        // on this instance restores the newest scroll position.
        if (mListView != null) {
            mListState = mListView.onSaveInstanceState();
            outState.putParcelable(LIST_STATE, mListState);
        }
        if (mGridView != null) {
            mGridState = mGridView.onSaveInstanceState();
            outState.putParcelable(GRID_STATE, mGridState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onPause: unregister BookListObserver");
        // Drops any pending single-tap runnable, any delayed loader start and the broadcast
        // receiver, so no delayed callback reaches the views while the fragment is paused.
        mDoubleTapHandler.removeCallbacksAndMessages(null);
        mClickedItem = null;
        mLoaderHandler.removeCallbacksAndMessages(null);
        mObserver.unregister();
    }

    @Override
    public void onResume() {
        if (Build.VERBOSE) {
            Log.i(LOG_TAG, "==> onResume: isEditMode=" + isEditMode + "  mVisibleToUser=" + mVisibleToUser + " " + ((mFolder != null)? mFolder.name: "null"));
        }
        super.onResume();

        /*
         * force reset refreshing state
         */
        setRefreshing(false);

        // A sub-task reload leaves edit mode, re-applies the view mode and starts loader 101 after
        // a delay rather than at once.
        reloadBook(true);

        // Only the page the user sees, and only when it is not a stacked child list, asks the
        // activity for a sync after 10 * 1000 = 10000 ms.
        if (mVisibleToUser && ! isStack) {
            mActivity.startDelayedSync(mFolder.id, 10*1000L);
        }


        if (Build.VERBOSE) Log.v(LOG_TAG, "onResume: register BookListObserver");
        mObserver.register();
    }

    /*
     * ========================================================================
     * == List and Grid View Control
     * ========================================================================
     */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (Build.VERBOSE) {
            Log.v(LOG_TAG, "setUserVisibleHint: isVisibleToUser=" + isVisibleToUser + " " + ((mFolder != null)? mFolder.name: "null"));
        }

        // This can be called before onActivityCreated, so mFolder is null-checked. mActivity is
        // assigned in onActivityCreated before mFolder, so a non-null mFolder also means mActivity
        // is set.
        this.mVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && mFolder != null && ! isStack) {
            mActivity.startDelayedSync(mFolder.id, 10*1000L);
            BookshelfActivity.requeryBookList(mActivity);
        }
    }

    /**
     * Reads the stored view mode and applies it. With isSubTask true the views are rebuilt even
     * when the mode has not changed.
     */
    private void redrawList(boolean isSubTask) {
        String newMode = Bookshelf.getViewMode(mActivity);
        if (BuildConfig.FREEBOOK) {
            // Reads the folder id when the FREEBOOK build flag is set; the value is not used
            // before setViewMode runs.
            int folderId = mFolder.id;
        }
        setViewMode(newMode, isSubTask);
    }






    /*
     * ========================================================================
     * == Mouse event handler
     * ========================================================================
     */
    private static final int MIN_CLICK_TIME = 500;
    /**
     * Set by onClickGuard and cleared by ResetClickGuard MIN_CLICK_TIME later. While it is set,
     * onClick ignores every button.
     */
    private boolean isGuarded = false;

    /**
     * Returns true when the click must be ignored. Example: a click at t = 0 passes and sets the
     * guard, a click at t = 300 ms is rejected, and a click after t = 500 ms passes again.
     */
    private boolean onClickGuard() {
        if (isGuarded) {
            return true;
        }

        isGuarded = true;
        clickTimer.postDelayed(new ResetClickGuard(), MIN_CLICK_TIME);

        return false;
    }

    @Override
    public void onClick(View v) {
        if (onClickGuard()) {
            return;
        }
        // back pops the drill-down stack in the activity, and empty_refresh starts the same sync
        // as a pull-to-refresh.
        switch (v.getId()) {
        case R.id.back:
            if (Build.VERBOSE) Log.d(LOG_TAG, "onClick: back from series");
            mActivity.popStack();
            break;
        case R.id.empty_refresh:
            refreshList();
            break;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        // In edit mode the view's multiple choice mode toggles the check on a tap, so no open or
        // double-tap handling runs here.
        if (isEditMode) {    // not normal list
            return;
        }
        if (mListAdapter == null) {
            return;
        }

        // The first tap stores its item and posts a runnable that fires after the system
        // double-tap timeout. A second tap on the same item before then clears mClickedItem, which
        // turns the posted runnable into a no-op, and runs the double-tap action instead. Both the
        // tap and the runnable synchronize on the adapter while reading and clearing mClickedItem.
        synchronized(mListAdapter) {
            if (mClickedItem != null && mClickedItem.equals(mListAdapter.getItem(position))) {
                mClickedItem = null;
                onItemDoubleClick(adapter, view, position, id);
            } else {
                mDoubleTapHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListAdapter == null) {
                            return;
                        }

                        synchronized(mListAdapter) {
                            if (mClickedItem != null) {
                                mClickedItem = null;
                                onItemClicked(adapter, view, position, id);
                            }
                        }
                    }
                }, ViewConfiguration.getDoubleTapTimeout());

                // Set after the runnable is posted. Both steps run on the same thread as the
                // handler, so the runnable cannot see the field before it is set.
                mClickedItem = mListAdapter.getItem(position);
            }
        }
    }

    /**
     * A double tap on a stacked item (several volumes, or grouping by author) does nothing. A
     * double tap on a book whose flag bit 1 is set also does nothing. Any other book opens the
     * info screen through the activity.
     */
    private void onItemDoubleClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onItemDoubleClick: id=" + id + " pos=" + position);

        ListItemBook item = mListAdapter.getItem(position);
        if (item == null) {
            return;
        }

        if (   (item.volumeCount > 1)
            || (item.authorVolumeCount > 1)
            || (item.authorSeriesCount > 1)) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "double tap on stack item");

        } else {
            // flag bit 1: downloading
            if ((item.flags & 1) != 0) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "double tap on downloading item");
                return;
            }

            mActivity.onShowInfo(item);
        }
    }

    /**
     * Chooses the action for a single tap; the order of the checks decides the result. Example:
     * authorSeriesCount 3 and authorVolumeCount 10 open the author's series list;
     * authorSeriesCount 1 and authorVolumeCount 5 open that series' books; authorSeriesCount 0 and
     * authorVolumeCount 4 open the author view; volumeCount 3 opens the series; anything else acts
     * on the single book.
     */
    private void onItemClicked(final AdapterView<?> adapter, final View view, final int position, final long id) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onListItemClick: id=" + id + " pos=" + position);

        ListItemBook book = null;
        try {
            // getItem may throw when the position no longer matches the data after a reload. That
            // case is treated the same as no item.
            book = mListAdapter.getItem(position);
        } catch (Exception e) { }

        if (book == null) {
            return;
        }

        // An item with no volumes and any flag set is ignored on a single tap.
        if (   (book.volumeCount == 0)
            && (book.flags != 0)) {
            return;
        }

        if (   (book.authorSeriesCount > 0)
            && (book.authorVolumeCount > 1)) {
            // by-author series view
            if (Build.VERBOSE) Log.d(LOG_TAG, "authorSeriesCount=" + book.authorSeriesCount);
            if (Build.VERBOSE) Log.d(LOG_TAG, "authorVolumeCount=" + book.authorVolumeCount);

            // Each drill-down copies the current folder and overwrites only the grouping fields,
            // so the folder id and all other settings pass on to the child list.
            ListItemFolder newFolder = new ListItemFolder(mFolder);
            if (book.authorSeriesCount > 1) {
                // all series view
                if (Build.VERBOSE) Log.d(LOG_TAG, "to Series list group by Author");
                newFolder.volumeTitle       = book.volumeTitle;
                newFolder.titleId           = book.titleId;
                newFolder.volumeCount       = book.volumeCount;
                newFolder.authorTitle       = book.authorTitle;
                newFolder.authorId          = book.authorId;
                newFolder.authorSeriesCount = book.authorSeriesCount;
                newFolder.authorVolumeCount = book.authorVolumeCount;
            } else {
                // to book list view
                if (Build.VERBOSE) Log.d(LOG_TAG, "to Book list group by Series and Author");
                newFolder.volumeTitle = book.volumeTitle;
                if (book.authorId < 0) {
                    // no author: pass the title id negated
                    newFolder.titleId    = -book.titleId;
                } else {
                    newFolder.titleId    = book.titleId;
                }
                newFolder.volumeCount = book.volumeCount;
            }
            mActivity.onFolderSelected(newFolder, true, false, mSearchString, folderUnlocked);
        } else if (book.authorVolumeCount > 1) {
            // author view
            if (Build.VERBOSE) Log.d(LOG_TAG, "authorVolumeCount=" + book.authorVolumeCount);
            ListItemFolder newFolder = new ListItemFolder(mFolder);

            newFolder.authorTitle       = book.authorTitle;
            newFolder.authorId          = book.authorId;
            newFolder.authorVolumeCount = book.authorVolumeCount;
            mActivity.onFolderSelected(newFolder, true, false, mSearchString, folderUnlocked);
        } else if (book.volumeCount > 1) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "volumeCount=" + book.volumeCount);
            ListItemFolder newFolder = new ListItemFolder(mFolder);
            newFolder.volumeTitle        = book.volumeTitle;
            newFolder.titleId            = book.titleId;
            newFolder.volumeCount        = book.volumeCount;
            newFolder.authorSeriesCount  = 0;
            newFolder.authorVolumeCount  = 0;
            // The third argument is true when the current list is itself an author series view,
            // that is when mFolder.authorSeriesCount is above 0.
            mActivity.onFolderSelected(newFolder, true, (mFolder.authorSeriesCount > 0), mSearchString, folderUnlocked);
        } else {
            // read, download, buy

            if (mFolder.id == 5) {
                // not supported from trash folder
                return;
            } else if ( ! book.purchase) {
                if (book.bookSKU == null || "null".equalsIgnoreCase(book.bookSKU)) {
                    // no SKU: nothing to buy
                } else {
                    // When no default shop is set, the shop dialog runs first and the purchase is
                    // confirmed in its callback. The book is copied into a final local so the
                    // anonymous callback can read it.
                    if(!ShopSelectDialog.useDefaultShop(getActivity())) {
                        final ListItemBook clickedBook = book;
                        ShopSelectDialog dialog = new ShopSelectDialog(getActivity());
                        dialog.show(new ShopSelectDialog.ShopSelectCallback() {
                            @Override
                            public void onSelected() {
                                ECBookInfo.confirmToBuy(getActivity(), clickedBook.bookSKU, clickedBook.bookID);
                            }
                        }, 1);
                    } else {
                        ECBookInfo.confirmToBuy(getActivity(), book.bookSKU, book.bookID);
                    }
                }
            } else if (book.isLocal) {
                if (mActivity != null) {
                    startReading(book);
                }
            } else {
                // A purchased book that is not on the device is queued for download, unless its
                // noDownload flag is set; then only a message is shown.
                if (book.noDownload) {
                    CustomAlert.showInfo(mActivity, R.string.non_supported_os, null);
                } else {
                    if (mActivity != null) {
                        mActivity.downloadBook(new String[] {book.bookID}, book.title, true, false);
                    }
                }
            }
        }

    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "onItemLongClick: id=" + id + " pos=" + position);
        // A long press toggles edit mode in either direction, but an event is logged only when
        // entering it. notifyDataSetChanged redraws the rows for the new mode.
        setEditMode(!isEditMode);
        if(isEditMode) FirebaseSupport.logEvent(mActivity, "bookshelf_a", "up_menu_arrange");
        mListAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    private void startReading(final ListItemBook book) {
        // When the book file is missing, the user is asked whether to download it again. On the
        // positive button the stored fileURI of that book row is cleared before the download is
        // queued, and errors in that step are ignored.
        if (!Support.isExistBook(mActivity, book.bookID)) {
            CustomAlert.confirmMessage(getActivity(),
                    R.drawable.ic_alert_warning, R.string.bookfile_not_found_title,
                    R.string.bookfile_not_found_msg, new CustomAlert.DialogListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (book.noDownload) {
                                    CustomAlert.showInfo(mActivity, R.string.non_supported_os, null);
                                } else {
                                    try {
                                        {
                                            // clear file URI
                                            ContentValues values = new ContentValues();
                                            values.put("fileURI", "");
                                            mActivity.getContentResolver().update(
                                                    EBookBook.CONTENT_URI,
                                                    values, "bookId =?",
                                                    new String[] { book.bookID });
                                            mActivity.downloadBook(new String[] {book.bookID}, book.title, true, false);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }



                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }

                    });
        } else {
            mActivity.startReading(book.bookID, false);
        }
    }

    /*
     * ========================================================================
     * == Bookshelf Facilities
     * ========================================================================
     */
    public boolean onBackPressed() {
        // Returns true only when the back press left edit mode; otherwise the activity handles it.
        // For the trash folder setEditMode keeps edit mode on, but this still returns true.
        if (Build.VERBOSE) Log.v(LOG_TAG, "onBackPressed: back from key");
        if (mActivity == null || mFolder == null) {
            return false;
        }
        if (isEditMode) {
            setEditMode(false);
            mListAdapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }


    /**
     * get current viewing mode
     *
     * @return view mode
     */
    public String getViewMode() {
        return mViewMode;
    }

    /**
     * Rebuilds the views when the mode changes or when isSubTask forces it. Only one view holds
     * the adapter at a time; the other is hidden and gets a null adapter. The first visible
     * position is kept only for a mode switch, and it is restored only when above 0, because
     * position 0 is already the top.
     */
    private void setViewMode(String newMode, boolean isSubTask) {
        if (isSubTask || ( ! newMode.equalsIgnoreCase(mViewMode))) {
            int position = -1;
            if ( ! isSubTask) {
                // save current position
                position = getCurrentPosition();
            }
            mViewMode = newMode;
            if (MODE_LIST.equals(mViewMode)) {
                mGridView.setVisibility(View.GONE);
                mGridView.setAdapter(null);
                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(mListAdapter);
                if (mListState != null) {
                    mListView.onRestoreInstanceState(mListState);
                }
            } else {
                // In both grid modes the background is either a shelf image or a plain color,
                // depending on the stored preference. Cover mode and scroop mode use different
                // images.
                boolean showBg = Bookshelf.isShowBackground(mActivity);
                if (MODE_COVER.equals(mViewMode)) {
                    if (showBg) {
                        if (mGridView != null) {
                            ((ScrollableGridView) mGridView).setBackgroundImage(R.drawable.bookshelf_and_01);
                        }
                    } else {
                        int bg = getResources().getColor(R.color.bookshelf_grid_background);
                        if (mGridView != null) {
                            ((ScrollableGridView) mGridView).setBackground(bg);
                        }
                    }
                } else if (MODE_SCROOP.equals(mViewMode)) {
                    if (showBg) {
                        if (mGridView != null) {
                            ((ScrollableGridView) mGridView).setBackgroundImage(R.drawable.bookshelf_se_and_01);
                        }
                    } else {
                        int bg = getResources().getColor(R.color.bookshelf_grid_background);
                        if (mGridView != null) {
                            ((ScrollableGridView) mGridView).setBackground(bg);
                        }
                    }
                }

                mListView.setVisibility(View.GONE);
                mListView.setAdapter(null);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setAdapter(mListAdapter);
                if (mGridState != null) {
                    mGridView.onRestoreInstanceState(mGridState);
                }

                setColumnWidth();
            }
            if (position > 0) {
                setCurrentPosition(position);
            }

            // The trash folder re-applies edit mode after each rebuild, so its panels and multiple
            // choice mode are set again.
            if (mFolder.id == 5) {
                setEditMode(true);
            }
        }
    }

    /**
     * Converts dp to pixels with the density and rounds half up. Example in scroop mode at density
     * 1.5: the column is (int)(48 + 0.5) = 48 px and the vertical spacing is (int)(12 + 0.5) = 12
     * px. On a tablet at density 2.0 the free-book folder gets (int)(272 + 0.5) = 272 px columns.
     */
    private void setColumnWidth() {
        if (mGridView == null) {
            return;
        }

        float scale = mActivity.getResources().getDisplayMetrics().density;
        int width;

        if (MODE_SCROOP.equals(mViewMode)) {
            width = (int)(SCROOP_WIDTH * scale + 0.5f);
            mGridView.setColumnWidth(width);
            if (Build.VERBOSE) Log.d(LOG_TAG, "setColumnWidth: " + width);

            mGridView.setHorizontalSpacing(0);
            mGridView.setVerticalSpacing((int)(8 * scale + 0.5f));
        } else {
            boolean isTablet = Support.isTablet(mActivity);
            if (Build.VERBOSE) Log.d(LOG_TAG, "setColumnWidth: isTablet=" + isTablet + " scale=" + scale);

            if (isTablet) {
                // On tablets the spacing between columns grows evenly while the column width stays
                // fixed.
                mGridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
                if (mFolder.id == EBookFilter.FILTER_FREEBOOK) {
                    width = (int)(COVER_WIDTH_FREEBOOK_TABLET * scale + 0.5f);
                } else {
                    width = (int)(COVER_WIDTH_TABLET * scale + 0.5f);
                }

                mGridView.setHorizontalSpacing((int)(4 * scale + 0.5f));
                mGridView.setVerticalSpacing((int)(6 * scale + 0.5f));
            } else {
                if (mFolder.id == EBookFilter.FILTER_FREEBOOK) {
                    width = (int)(COVER_WIDTH_FREEBOOK * scale + 0.5f);
                } else {
                    width = (int)(COVER_WIDTH * scale + 0.5f);
                }
                mGridView.setHorizontalSpacing((int)(2 * scale + 0.5f));
                mGridView.setVerticalSpacing((int)(6 * scale + 0.5f));
            }

            mGridView.setColumnWidth(width);
            if (Build.VERBOSE) Log.v(LOG_TAG, "setColumnWidth: " + width);
        }
    }


    /*
     * ========================================================================
     * == BookList Facilities for Editing
     * ========================================================================
     */

    public void toggleEditMode() {
        // Public toggle for the host activity. It redraws the adapter so the rows reflect the new
        // mode.
        setEditMode(! isEditMode);

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    public boolean getEditMode() {
        return isEditMode;
    }

    /**
     * Does nothing until onActivityCreated has set mActivity and mFolder. Both entering and
     * leaving edit mode clear the checks on both views, so an old selection never survives a mode
     * change. The log line prints the requested value, not the value after the trash-folder rule.
     */
    private void setEditMode(boolean editMode) {
        if (mActivity == null || mFolder == null) {
            return;
        }

        isEditMode = editMode;

        /*
         * trash folder always stays in edit mode
         */
        if (mFolder.id == 5) {
            isEditMode = true;
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "setEditMode: " + editMode);

        if (isEditMode) {
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mGridView.clearChoices();
            mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            mSelectPanel.setVisibility(View.VISIBLE);
            mEditPanel.setVisibility(View.VISIBLE);
        } else {
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mGridView.clearChoices();
            mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            mSelectPanel.setVisibility(View.GONE);
            mEditPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The text is stored even before the fragment is ready. Once the folder is known, the list
     * reloads at once instead of through the delayed sub-task path.
     */
    public void setSearchString(final String searchString) {
        mSearchString = searchString;
        if (mActivity == null || mFolder == null) {
            return;
        }

        reloadBook(false);
    }

    /*
     * ========================================================================
     * == Implement for Loader
     * ========================================================================
     */

    private void reloadBook(boolean isSubTask) {
        // Always leaves edit mode first. Example of the delays: a hidden page waits 500 ms here,
        // then startLoader(true) sees it is still hidden and waits another 500 ms, so it loads
        // after 1000 ms; a visible page loads after 300 ms. A direct reload of a hidden page still
        // waits 500 ms.
        if (Build.VERBOSE) Log.d(LOG_TAG, "reloadBook: start background loader");
        setEditMode(false);
        redrawList(isSubTask);
        if (isSubTask) {
            // Cancels any load already waiting, so reloads requested in quick succession start the
            // loader only once.
            mLoaderHandler.removeCallbacksAndMessages(null);
            mLoaderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoader(true);
                }
            }, mVisibleToUser? LOADER_DELAY: LOADER_BACK_DELAY);
        } else {
            startLoader(true);
        }
    }

    /**
     * With isSubTask true, a hidden page reschedules itself with isSubTask false, so the second
     * attempt loads even if the page is still hidden. initLoader is used for a missing or reset
     * loader 101, and restartLoader is used otherwise to force a fresh load. Exceptions from the
     * loader manager are only logged.
     */
    private void startLoader(boolean isSubTask) {
        if (isSubTask && ! mVisibleToUser) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "startLoader: delayed loading");
            mLoaderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoader(false);
                }
            }, LOADER_BACK_DELAY);
            return;
        }
        if (mFolder == null) {
            return;
        }
        if (isAdded()) {
            try {
                Loader<List<ListItemBook>> loader = getLoaderManager().getLoader(101);
                if (loader == null || loader.isReset()) {
                    getLoaderManager().initLoader(101, null, this);
                } else {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "restartLoader");
                    getLoaderManager().restartLoader(101, null, this);
                }
            } catch (Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first visible position of the active view. setViewMode reads it before switching
     * views.
     */
    private int getCurrentPosition() {
        int position = 0;
        if (MODE_LIST.equals(mViewMode)) {
            position = mListView.getFirstVisiblePosition();
            if (Build.VERBOSE) Log.d(LOG_TAG, "getCurrentPosition list position: " + position);
        } else {
            position = mGridView.getFirstVisiblePosition();
            if (Build.VERBOSE) Log.d(LOG_TAG, "getCurrentPosition grid position: " + position);
        }
        return position;
    }

    /**
     * Negative positions are ignored, and failures from setSelection are swallowed.
     */
    private void setCurrentPosition(int position) {
        if (position < 0) {
            return;
        }
        try {
            if (Build.VERBOSE) Log.d(LOG_TAG, "setCurrentPosition: " + position);
            if (MODE_LIST.equals(mViewMode)) {
                mListView.setSelection(position);
            } else {
                mGridView.setSelection(position);
            }
        } catch (Exception e) {
        }
    }

    /*
     * Callbacks for loader
     */

    @Override
    public Loader<List<ListItemBook>> onCreateLoader(int id, Bundle args) {
        // Runs on every init or restart of loader 101. The progress view is shown at once. The
        // title bar shows the author for an author view, the series title for a series view, and
        // is hidden otherwise.
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onCreateLoader " + mFolder.name);
        setRefreshing(true);

        if (mFolder.authorVolumeCount > 1) {
            /*
             * set subtitle to author display
             */
            if (Build.VERBOSE) Log.v(LOG_TAG, "mFolder.authorSeriesCount[" + mFolder.authorSeriesCount + "]");
            mTitleText.setText(mFolder.authorTitle);
            mTitleBar.setVisibility(View.VISIBLE);
        } else if (mFolder.volumeCount > 1) {
            /*
             * set subtitle to series display
             */
            mTitleText.setText(mFolder.volumeTitle);
            mTitleBar.setVisibility(View.VISIBLE);
        } else {
            mTitleText.setText(mFolder.name);
            mTitleBar.setVisibility(View.GONE);
        }
        // Each load gets a new BookListLoader that is given this fragment.
        return new BookListLoader(mActivity, this);
    }

    @Override
    public void onLoadFinished(Loader<List<ListItemBook>> loader, List<ListItemBook> books) {
        // Hides the progress and shows the offline warning according to the current offline mode.
        // The locked-folder check comes before the empty check, so a locked folder shows the lock
        // message and no books, whatever the loader returned.
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onLoadFinished: " + (books != null? books.size(): 0));

        setRefreshing(false);

        boolean isOffline = Bookshelf.isOfflineMode(mActivity);
        if (isOffline) {
            mOfflineWarning.setVisibility(View.VISIBLE);
        } else {
            mOfflineWarning.setVisibility(View.GONE);
        }

        /*
         * return if locked folder without flag set
         */
        if (Bookshelf.isFolderLockFlag(mActivity, mFolder.id) && ! folderUnlocked) {
            // maybe locked folder
            if (Build.VERBOSE) Log.d(LOG_TAG, "Locked folder");
            ((TextView)mEmptyView.findViewById(R.id.empty_text)).setText(R.string.folder_locked);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.empty_refresh).setVisibility(View.VISIBLE);
            mListAdapter.setData(null);
            mEditPanel.setVisibility(View.GONE);
            mSwipeRefresh.setEnabled(true);
            return;
        }

        // A null or empty result clears the adapter. When the folder has a positive trunkCount, a
        // second line is shown, and its text depends on the offline mode. The free-book folder in
        // a FREEBOOK build uses its own text when online.
        if (books == null || books.size() == 0) {
            // no book found in the folder
            if (Build.VERBOSE) Log.d(LOG_TAG, "No books found in folder. trunk=" + mFolder.trunkCount);
            int emptyText = R.string.no_book_in_the_folder;
            if (mFolder.trunkCount > 0) {
                if (isOffline) {
                    ((TextView)mEmptyView.findViewById(R.id.empty_text_add)).setText(R.string.no_book_offline);
                } else {
                    ((TextView)mEmptyView.findViewById(R.id.empty_text_add)).setText(R.string.no_book_but_trunk_has);
                }

                (mEmptyView.findViewById(R.id.empty_text_add)).setVisibility(View.VISIBLE);
            } else {
                (mEmptyView.findViewById(R.id.empty_text_add)).setVisibility(View.GONE);
            }

            if (BuildConfig.FREEBOOK && mFolder.id == EBookFilter.FILTER_FREEBOOK && (! isOffline)) {
                emptyText = R.string.free_book_nobook;
            }

            ((TextView)mEmptyView.findViewById(R.id.empty_text)).setText(emptyText);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.empty_refresh).setVisibility(View.GONE);
            mListAdapter.setData(null);
            mEditPanel.setVisibility(View.GONE);
            mSwipeRefresh.setEnabled(true);
            return;
        }

        /*
         * update book list
         */
        mEmptyView.setVisibility(View.GONE);

        // The edit panel is shown again after a load only when edit mode is on, or for the trash
        // folder.
        if (isEditMode || mFolder.id == 5) {
            mEditPanel.setVisibility(View.VISIBLE);
        }

        // In the trash folder every item starts checked after each load.
        if (mFolder.id == 5) {
            selectAllItem(true);
        }

        if (mFolder.id == EBookFilter.FILTER_DOWNLOAD) {
            updateDownloadPanel();
        }

        // The loader result is copied into a new list, so later appends to mBooks do not change
        // the list the loader delivered.
        mBooks = new ArrayList<>();
        for(ListItemBook item: books) {
            mBooks.add(item);
        }
        mListAdapter.setData(mBooks);

        if (Bookshelf.isShowECBook(mActivity) && mFolder.volumeCount > 0) {
            int authorSeriesCount = mFolder.authorSeriesCount;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ListItemBook>> loader) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "==> onLoaderReset");
    }

    /**
     * Does nothing before the fragment is ready. A locked folder that has not been unlocked first
     * asks for its password. A result of 0 marks the folder unlocked and starts the sync. Any
     * other result shows a message, leaves the dialog open and keeps the folder locked.
     */
    public void refreshList() {
        if (mActivity == null || mFolder == null) {
            return;
        }

        if (Bookshelf.isFolderLockFlag(mActivity, mFolder.id) && ! folderUnlocked) {
            mActivity.createDialogFolderLockInput(new DialogFolderLockInput.Listener() {
                @Override
                public void cancel(DialogFragment dialog) {
                    setRefreshing(false);
                    dialog.dismiss();
                }

                @Override
                public void ok(DialogFragment dialog, int result) {
                    // 0: password accepted
                    if (result == 0) {
                        setRefreshing(true);
                        folderUnlocked = true;
                        mActivity.syncFolder(mFolder.id);
                        dialog.dismiss();
                    } else {
                        setRefreshing(false);
                        mActivity.createToast(R.string.folder_lock_message_invalid_password);
                    }
                }
            }, R.string.folder_lock_input_check_folder);
            return;
        }

        setRefreshing(true);
        // The progress view stays visible until the resulting reload ends in onLoadFinished.
        mActivity.syncFolder(mFolder.id);
    }

    /*
     * ========================================================================
     * == Implement for Edit Panel
     * ========================================================================
     */

    private View prepareEditPanel() {
        // The panel is inflated with mEditPanel as its parent for layout params but is not
        // attached; onActivityCreated adds it. In a FREEBOOK build the free-book folder hides
        // download, upload and move. Folder id 4 keeps those buttons visible but disables upload
        // and move.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bookshelf_list_edit_pop, mEditPanel, false);
        view.findViewById(R.id.move_folder).setOnClickListener(editPanelListener);
        view.findViewById(R.id.move_trash).setOnClickListener(editPanelListener);
        view.findViewById(R.id.upload).setOnClickListener(editPanelListener);
        view.findViewById(R.id.download).setOnClickListener(editPanelListener);

        if(BuildConfig.FREEBOOK && mFolder.id == EBookFilter.FILTER_FREEBOOK) {
            view.findViewById(R.id.download).setVisibility(View.GONE);
            view.findViewById(R.id.upload).setVisibility(View.GONE);
            view.findViewById(R.id.move_folder).setVisibility(View.GONE);
        } else {
            if(mFolder.id == 4) {
                view.findViewById(R.id.upload).setEnabled(false);
                view.findViewById(R.id.move_folder).setEnabled(false);
            } else {
                view.findViewById(R.id.upload).setEnabled(true);
                view.findViewById(R.id.move_folder).setEnabled(true);

            }
        }
        return view;
    }

    private View prepareTrashPanel() {
        // The trash panel wires only its move and delete buttons; they go to the same listener as
        // the general edit panel.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bookshelf_trash_pop, mEditPanel, false);
        view.findViewById(R.id.move_folder).setOnClickListener(editPanelListener);
        view.findViewById(R.id.move_trash).setOnClickListener(editPanelListener);

        return view;
    }

    /**
     * Enables the cancel button only while at least one item is checked. Below API 11 the
     * checked-item count is not available, so the count is set to 1 and cancel always stays
     * enabled.
     */
    private void updateDownloadPanel() {
        if (mFolder.id != EBookFilter.FILTER_DOWNLOAD) {
            return;
        }

        int count = 0;
        if (Support.getAPIVersion() < 11) { // HoneyComb
            count = 1;
        } else if (MODE_LIST.equals(mViewMode)) {
            count = mListView.getCheckedItemCount();
        } else if (mGridView != null) {
            count = mGridView.getCheckedItemCount();
        }
        if (Build.VERBOSE) Log.d(LOG_TAG, "EditCheckListener: " + count);
        if (count > 0) {
            mDownloadEditPanel.findViewById(R.id.cancel).setEnabled(true);
        } else {
            mDownloadEditPanel.findViewById(R.id.cancel).setEnabled(false);
        }
    }

    private View prepareDownloadPanel() {
        // The resume and cancel-all buttons need no selection. Cancel starts disabled on API 11
        // and above until updateDownloadPanel sees a checked item.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bookshelf_download_edit_pop, mEditPanel, false);
        view.findViewById(R.id.resume).setOnClickListener(downloadPanelListener);
        view.findViewById(R.id.cancel_all).setOnClickListener(downloadPanelListener);
        view.findViewById(R.id.cancel).setOnClickListener(downloadPanelListener);
        if (Support.getAPIVersion() >= 11) {
            view.findViewById(R.id.cancel).setEnabled(false);
        }
        return view;
    }


    /**
     * An empty adapter returns early and leaves pull-to-refresh as it was; onLoadFinished enables
     * it for empty folders. Example: first visible position 0 with its top at 0 enables refresh;
     * scrolled by even one pixel, the pull scrolls the list instead.
     */
    private class MyScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0) {
                return;
            }

            /*
             * enable swipe only when top reached
             */
            boolean topReached = false;
            if (view != null && view.getChildCount() > 0) {
                boolean firstItemVisible = (view.getFirstVisiblePosition() == 0);
                boolean topOfFirstItemVisible = (view.getChildAt(0).getTop() == 0);
                topReached = firstItemVisible && topOfFirstItemVisible;
            }

            if (mSwipeRefresh != null) {
                mSwipeRefresh.setEnabled(topReached);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
     }

    /*
     * Click listener
     */

    private SelectionListener selectionListener = new SelectionListener();
    /**
     * All three listeners are created with the fragment, so they already exist when onCreateView
     * and the panel builders attach them.
     */
    private EditPanelListener editPanelListener = new EditPanelListener();
    private DownloadPanelListener downloadPanelListener = new DownloadPanelListener();

    private class SelectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mActivity == null) {
                return;
            }
            // select_all and deselect_all change every check in the active view. cancel_edit
            // leaves edit mode, which for the trash folder has no effect.
            switch (v.getId()) {
            case R.id.select_all:
                selectAllItem(true);
                break;
            case R.id.deselect_all:
                selectAllItem(false);
                break;
            case R.id.cancel_edit:
                setEditMode(false);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Title for a multi-book download: the first checked item's title followed by the "et al"
     * string. It is reset before each edit action and filled by getSelectedIDs.
     */
    private String selectedTitle = null;

    private class EditPanelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mActivity == null) {
                return;
            }

            // The title is cleared before getSelectedIDs refills it, so a title from an earlier
            // selection is not reused.
            selectedTitle = null;
            String[] bookIDs = getSelectedIDs();
            // Stops with a message when nothing is selected or when the selection is too large; no
            // action below runs then.
            if (checkBooks(bookIDs)) {
                return;
            }

            switch (v.getId()) {
            case R.id.move_trash:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "arrange_delete");
                moveToTrash(bookIDs);
                break;
            case R.id.move_folder:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "arrange_move");
                moveToFolder(bookIDs);
                break;
            case R.id.upload:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "arrange_upload");
                // Upload and download clear the selection once queued. Move and trash clear it
                // later, when their task starts.
                mActivity.uploadBooks(bookIDs, true);
                selectAllItem(false);
                break;
            case R.id.download:
                FirebaseSupport.logEvent(mActivity, "bookshelf_a", "arrange_download");
                mActivity.downloadBook(bookIDs, selectedTitle, true, false);
                selectAllItem(false);
                break;
            }
        }
    }

    private class DownloadPanelListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mActivity == null) {
                return;
            }

            switch (v.getId()) {
            case R.id.resume:
                mActivity.startDownload();
                break;
            case R.id.cancel_all:
                mActivity.cancelAllDownload();
                break;
            // Cancel needs a selection, stops those downloads and leaves edit mode.
            case R.id.cancel:
            {
                String[] bookIDs = getSelectedIDs();
                if (checkBooks(bookIDs)) {
                    return;
                }
                mActivity.cancelDownload(bookIDs);
                setEditMode(false);
            }
                break;
            }
        }
    }

    /**
     * Returns true when the action must stop. Example: 991 IDs are rejected and 990 pass. One
     * checked series item can expand to many IDs, so the limit counts books, not rows.
     */
    private boolean checkBooks(String[] books) {
        if (books == null || books.length == 0) {
            CustomAlert.showInfo(mActivity, R.string.no_book_selected, null);
            return true;
        }
        if (books.length > 990) {
            CustomAlert.showInfo(mActivity, R.string.too_many_books, null);
            return true;
        }
        return false;
    }

    /**
     * Checks or unchecks every adapter position in the active view only. Unchecking also calls
     * clearChoices so that no stale entries stay behind. The download panel is updated at the end,
     * because its cancel button depends on the count.
     */
    private void selectAllItem(boolean select) {
        if (mListAdapter == null || mListView == null || mGridView == null) {
            return;
        }

        int count = mListAdapter.getCount();
        if (MODE_LIST.equals(mViewMode)) {
            for (int i = 0; i < count; i++) {
                mListView.setItemChecked(i, select);
            }
            if (! select) {
                mListView.clearChoices();
            }
        } else {
            for (int i = 0; i < count; i++) {
                mGridView.setItemChecked(i, select);
            }
            if (! select) {
                mGridView.clearChoices();
            }
        }
        updateDownloadPanel();
    }

    /**
     * getCheckedItemPositions can keep entries whose value is false, so only true values are used.
     * A row with a seriesID adds each ID from its comma list, so "a,b,c" adds three IDs; other
     * rows add their bookID. Returns null when nothing usable is checked, which checkBooks treats
     * as an empty selection.
     */
    private String[] getSelectedIDs() {
        SparseBooleanArray checked = null;
        if (MODE_LIST.equals(mViewMode)) {
            checked = mListView.getCheckedItemPositions();
        } else {
            checked = mGridView.getCheckedItemPositions();
        }
        if (checked == null || checked.size() == 0) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "no checked item");
            return null;
        }

        if (Build.VERBOSE) Log.v(LOG_TAG, "getSelectedBooks: size=" + checked.size());
        ArrayList<String> selectedBook = new ArrayList<String>();
        String title = null;

        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                try {
                    int position = checked.keyAt(i);
                    ListItemBook item = mListAdapter.getItem(position);
                    if (item != null) {
                        if (title == null) {
                            title = item.title;
                        }
                        if (item.seriesID != null) {
                            selectedBook.addAll(Arrays.asList(item.seriesID.split(",")));
                        } else {
                            selectedBook.add(item.bookID);
                        }
                    }
                } catch (Exception e) {
                    if (Build.VERBOSE) e.printStackTrace();
                }
            }
        }

        if (selectedBook.size() == 0) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "no selected books");
            return null;
        }
        // The array is sized to the list, so toArray fills and returns this same array.
        String[] bookIDs = new String[selectedBook.size()];

        if (title != null) {
            selectedTitle = title + " " + mActivity.getString(R.string.et_al);
        }

        return selectedBook.toArray(bookIDs);
    }

    /**
     * Two queries are made. The first collects the locked folders when locked folders are hidden,
     * and adds " AND folders._id <> N" for each of them. Because AND binds tighter than OR, the
     * second query reads as "attrib = 0 AND _id <> 7 OR _id = 2", so folder 2 is listed even when
     * it is locked.
     */
    private void moveToFolder(final String[] bookIDs) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "moveToFolder");

        Cursor cursor = null;
        String selection = "folders.attrib = 0 OR folders._id = 2";
        String loockNotDisplay = "";

        try {
            cursor = mActivity.getContentResolver().query(EBookFolder.CONTENT_URI,
                    new String[] { "_id", "folderName" },
                    selection, null, null);
            if (!Bookshelf.isLockedFolderDisplay(mActivity)) {
                // The cursor is null-checked in the loop, so a failed query leaves the exclusion
                // string empty.
                while (cursor != null && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (Bookshelf.isFolderLockFlag(mActivity, id)) {
                        loockNotDisplay += " AND folders._id <> " + id;
                    }
                }
            }
        } finally {
            Utils.close(cursor);
        }

        // query again without the locked folders that are hidden
        final Cursor folderCursor = mActivity.getContentResolver().query(EBookFolder.CONTENT_URI,
                new String[] { "_id", "folderName" },
                "folders.attrib = 0" + loockNotDisplay + " OR folders._id = 2", null, null);

        SimpleCursorAdapter moveFolderListAdapter = new MoveFolderListSimpleCursorAdapter(
                mActivity, android.R.layout.simple_spinner_item, folderCursor,
                new String[] { "folderName" }, new int[] { R.id.text1 });
        moveFolderListAdapter.setDropDownViewResource(R.layout.dropdown_item);

        // SimpleCursorAdapter uses the _id column as the item id, so the selected item id of the
        // spinner is the folder's _id.
        final Spinner dest_folder = new Spinner(mActivity);
        dest_folder.setAdapter(moveFolderListAdapter);
        dest_folder.setPadding(20, 50, 20, 20);
        dest_folder.setMinimumWidth(400);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.destination_folder).setView(dest_folder);

            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A locked destination needs its password first. Only result 0 starts the
                    // move, and a wrong password leaves the lock dialog open.
                    final int folderId = (int)dest_folder.getSelectedItemId();

                    if (Bookshelf.isFolderLockFlag(mActivity, folderId)) {
                        mActivity.createDialogFolderLockInput(new DialogFolderLockInput.Listener() {
                            @Override
                            public void cancel(DialogFragment dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void ok(DialogFragment dialog, int result) {
                                // 0: password accepted
                                if (result == 0) {
                                    startMoveTask(bookIDs, folderId);
                                    dialog.dismiss();
                                    mActivity.createToast(R.string.folder_lock_message_success_lock);
                                } else {
                                    mActivity.createToast(R.string.folder_lock_message_invalid_password);
                                }
                            }
                        }, R.string.folder_lock_input_check_folder);
                    } else {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "moveToFolder: id=" + folderId);
                        startMoveTask(bookIDs, folderId);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            // The second cursor stays open while the spinner uses it and is closed only when the
            // dialog is dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Utils.close(folderCursor);
                }
            });
            dialog.show();

        } catch (Exception e) {
        }
    }

    /**
     * Handles loader 201 for both moving and deleting, so only one such operation runs at a time.
     */
    private BookOperationCallback mOperationCallback = new BookOperationCallback();

    /**
     * Clears the selection, then passes the IDs and the target folder id in the args bundle given
     * to BookOperation. restartLoader replaces any earlier operation under id 201.
     */
    private void startMoveTask(final String[] bookIDs, final int folderId) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "startMoveTask: " + folderId);
        selectAllItem(false);
        Bundle loaderArgs = new Bundle();
        loaderArgs.putStringArray("move_book", bookIDs);
        loaderArgs.putInt("folder_id", folderId);

        if (isAdded()) {
            try {
                getLoaderManager().restartLoader(201, loaderArgs, mOperationCallback);
            } catch(Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }
    }

    /**
     * newView inflates the dropdown layout for both the closed spinner and its list, whatever
     * layout was given to the constructor.
     */
    private class MoveFolderListSimpleCursorAdapter extends SimpleCursorAdapter {

        public MoveFolderListSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.dropdown_item, null);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView imageView = (ImageView) view.findViewById(R.id.icon1);
            TextView textView = (TextView)view.findViewById(R.id.text1);

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Each bind checks the lock flag of the row's folder id. An INVISIBLE icon keeps its
            // space, so folder names stay aligned.
            if (Bookshelf.isFolderLockFlag(mActivity, id)) {
                // lock icon for locked folders
                imageView.setVisibility(View.VISIBLE);
            } else {
                // keep the space so names stay aligned
                imageView.setVisibility(View.INVISIBLE);
            }
            textView.setText(cursor.getString(cursor.getColumnIndex("folderName")));
        }
    }

    /**
     * A confirmation must be accepted before deleteBooks runs, and errors while showing the dialog
     * are ignored.
     */
    private void moveToTrash(final String[] books) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "moveToTrash");

        try {
            CustomAlert.confirmMessage(mActivity,
                    R.drawable.ic_alert_warning,
                    R.string.delete_books,
                    -1,
                    new CustomAlert.DialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteBooks(books);
                            }
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

        } catch (Exception e) {
        }
    }

    /**
     * In a FREEBOOK build the free-book folder deletes without the checkbox dialog and passes
     * confirm as false. Other folders show DeleteDialog, which calls startDeleteTask with true.
     */
    private void deleteBooks(String[] books) {
        // free book folder: delete from the bookshelf only, without asking
        if (BuildConfig.FREEBOOK && mFolder.id == EBookFilter.FILTER_FREEBOOK) {
            startDeleteTask(books, false);
        } else {
            DeleteDialog deleteDialog = new DeleteDialog();
            deleteDialog.setBookList(this);
            deleteDialog.setBookIDs(books);
            try {
                deleteDialog.show(getFragmentManager(), "dialog");
            } catch(Exception e) {
            }
        }
    }

    /**
     * Clears the selection before starting. With confirm true the args also carry "delete_trunk",
     * and the task runs as loader 201 like a move.
     */
    private void startDeleteTask(final String[] bookIDs, boolean confirm) {
        selectAllItem(false);
        Bundle loaderArgs = new Bundle();
        loaderArgs.putStringArray("delete_book", bookIDs);
        if (confirm) {
            loaderArgs.putBoolean("delete_trunk", true);
        }

        if (isAdded()) {
            try {
                getLoaderManager().restartLoader(201, loaderArgs, mOperationCallback);
            } catch(Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }
    }


    /**
     * Listens on the local broadcast manager for three actions in the "ebireader_bookshelf"
     * category. reload_book reloads the data, refresh_book only re-applies the view mode, and
     * redraw_book re-reads the icon setting and redraws the rows.
     */
    private class BookListObserver extends BroadcastReceiver {
        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("reload_book");
            intentFilter.addAction("refresh_book");
            intentFilter.addAction("redraw_book");
            intentFilter.addCategory("ebireader_bookshelf");
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(this, intentFilter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "+++ BookListObserver.onReceive  +++ " + mFolder.name);
            // Every request is skipped while the activity's mEditFolderList is set.
            if (mActivity.mEditFolderList != null) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "skip broadcast reload request");
                return;
            }
            // The action is null-checked before equalsIgnoreCase is called on it.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase("reload_book")) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "RELOAD_BOOK");
                reloadBook(false);
            } else if (intent.getAction().equalsIgnoreCase("refresh_book")) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "REFRESH_BOOK");
                redrawList(false);
            } else if (intent.getAction().equalsIgnoreCase("redraw_book")) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "REDRAW_BOOK");
                if (mListAdapter != null) {
                    mListAdapter.isDisplayIcon = Bookshelf.isDisplayIcon(mActivity);
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The id to load is read from the args under ARG_ECBOOK_ID, and forceLoad starts the loader at
     * once. mBooks must already hold a loaded list, because the results are appended to it before
     * the adapter gets it again.
     */
    private class ECBookLoaderCallbacks implements LoaderManager.LoaderCallbacks<ECBookInfoLoader.NextBookInfo> {

        public static final String ARG_ECBOOK_ID = "ecBookId";

        @Override
        public Loader<ECBookInfoLoader.NextBookInfo> onCreateLoader(int id, Bundle args) {
            if (Build.VERBOSE)
                Log.i(LOG_TAG, "ECBookLoaderCallbacks#onCreateLoader(" + id + ", " + args + ")");
            ECBookInfoLoader loader = new ECBookInfoLoader(mActivity, args.getString(ARG_ECBOOK_ID));
            loader.forceLoad();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ECBookInfoLoader.NextBookInfo> loader, ECBookInfoLoader.NextBookInfo data) {
            if (Build.VERBOSE)
                Log.d(LOG_TAG, "ECBookLoaderCallbacks#onLoadFinished(" + loader + ", " + data + ")");

            // A null result, or one with no series books, leaves the list unchanged.
            if (data == null || data.seriesBooks == null || data.seriesBooks.size() == 0)
                return;

            for (ECBookInfoLoader.ECBook ecBook : data.seriesBooks) {
                ListItemBook item = convertECBookToListItemBook(ecBook);
                if (item != null) {
                    mBooks.add(item);
                }
            }
            mListAdapter.setData(mBooks);
        }

        @Override
        public void onLoaderReset(Loader<ECBookInfoLoader.NextBookInfo> loader) {
        }

    }

    /**
     * Returns null for books that are purchased or deleted, and the caller skips those. The cover
     * URL is derived from mThumbUrl, which must be non-null: ".../images-s/x.jpg" becomes
     * ".../images-b/x.jpg". A URL with neither marker leaves spineURL unset.
     */
    private ListItemBook convertECBookToListItemBook(ECBookInfoLoader.ECBook book) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "convertECBookToListItemBook(" + book +")");
        }

        // pass through purchased/deleted book
        if (book.mBookPurchased) {
            return null;
        }
        if (book.mBookDeleted) {
            return null;
        }

        ListItemBook item = new ListItemBook();

        item.bookID = book.mBookID;
        item.title = book.mTitle;
        item.author = book.mAuthor;
        item.thumbnail = book.mThumbUrl;
        // large image URL derived from the thumbnail URL
        if (book.mThumbUrl.contains("images-s")) {
            item.spineURL = book.mThumbUrl.replace("images-s", "images-b");
        } else if (book.mThumbUrl.contains("images-m")) {
            item.spineURL = book.mThumbUrl.replace("images-m", "images-b");
        }



        // Marked as not purchased, so a tap on it goes to the purchase path in onItemClicked.
        item.purchase = false;

        item.bookSKU = book.mBookSKU;
        item.sampleSKU = book.mSampleSKU;

        return item;
    }

    /**
     * The book ids and the owning list are passed by setters, so both must be set before show().
     * They are kept in the arguments and as the target fragment, so a dialog made anew after the
     * activity is recreated still has them.
     */
    public static class DeleteDialog extends DialogFragment
            implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * mActivity is set between onAttach and onDetach, and onCreateDialog uses it only when it
         * is not null.
         */
        private BookshelfActivity mActivity;
        String[] mBookIDs;

        private BookList mBookList;

        /**
         * Stored as the target fragment and not in a field, so the fragment manager can restore it
         * when the dialog is recreated.
         */
        public void setBookList(BookList bookList) {
            setTargetFragment(bookList, 0);
        }

        /**
         * Replaces the arguments with a bundle holding the IDs. This must happen before show,
         * because the arguments of an active fragment cannot be set.
         */
        public void setBookIDs(String[] bookIDs) {
            Bundle args = new Bundle();
            args.putStringArray(".bookIDs", bookIDs);
            setArguments(args);
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (BookshelfActivity) activity;
        }


        @Override
        public void onDetach() {
            super.onDetach();
            mActivity = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (Build.VERBOSE) {
                Log.i(LOG_TAG, "onCreateDialog(" + savedInstanceState + ")");
            }

            // Both values are read again each time the dialog is built, so a recreated dialog gets
            // the same list and IDs. Without an attached activity, null is returned.
            mBookList = (BookList) getTargetFragment();
            mBookIDs = getArguments().getStringArray(".bookIDs");
            if (mActivity != null) {
                View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_delete_book, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setIcon(R.drawable.ic_alert_warning)
                       .setTitle(R.string.delete_books);
                builder.setView(view);
                builder.setPositiveButton(R.string.delete, this);
                builder.setNegativeButton(R.string.cancel, null);

                // message depends on the folder
                if (mBookList.mFolder.id == 4) {
                    ((TextView)view.findViewById(R.id.message)).setText(R.string.select_delete_hontsuku);
                } else {
                    ((TextView)view.findViewById(R.id.message)).setText(R.string.select_delete);
                }

                // positive button is enabled only while the check box is checked
                ((CheckBox)view.findViewById(R.id.confirm)).setOnCheckedChangeListener(this);

                AlertDialog alertDialog = builder.create();
                // The buttons exist only once the dialog is shown, so the positive button is
                // disabled here. onCheckedChanged enables it when the box is checked and disables
                // it when the box is unchecked again.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        final AlertDialog alertDialog = (AlertDialog)dialog;
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setEnabled(false);
                    }
                });

                return alertDialog;
            }
            return null;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button starts the delete, and it passes confirm as true.
            if (which == Dialog.BUTTON_POSITIVE) {
                mBookList.startDeleteTask(mBookIDs, true);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The dialog is re-fetched on each change, and a dialog that is not an AlertDialog is
            // ignored.
            Dialog dialog = getDialog();
            if (dialog != null && dialog instanceof AlertDialog) {
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        }
    }

    private class BookOperationCallback implements LoaderManager.LoaderCallbacks<TaskResult> {

        private static final String LOG_TAG = "BookOperationCallback";

        /**
         * The progress view is shown while a move or delete runs. It is hidden again by the reload
         * that follows, or on error.
         */
        @Override
        public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
            if (Build.VERBOSE) {
                Log.i(LOG_TAG, "onCreateLoader: id="+ id);
            }
            setRefreshing(true);
            return new BookOperation(mActivity, args);
        }

        @Override
        public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
            if (Build.VERBOSE) Log.i(LOG_TAG, "onLoadFinished");
            if (isAdded()) {
                try {
                    // The finished loader is destroyed, so its result is not delivered again and
                    // the next restart of id 201 begins fresh.
                    getLoaderManager().destroyLoader(201);
                } catch (Exception e) {
                    if (Build.VERBOSE) e.printStackTrace();
                }

                if (data != null && data.error != null) {
                    // Any error stops here after showing it. The error must be an
                    // EBITrunkException for this cast.
                    CustomAlert.displayTrunkError(mActivity, (EBITrunkException) data.error);
                    setRefreshing(false);
                    return;
                }
                if (Build.VERBOSE) Log.i(LOG_TAG, "tell loader content changed");

                // On success the activity reloads, and the lists pick up the change through that
                // reload.
                if (mActivity != null) {
                    mActivity.reload();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {
            if (Build.VERBOSE) Log.i(LOG_TAG, "onLoaderReset");
        }

    }

    /*
     * ========================================================================
     * == Callbacks for Click Guard
     * ========================================================================
     */

    private class ResetClickGuard implements Runnable {
        @Override
        public void run() {
            // Lets onClick accept clicks again.
            isGuarded = false;
        }
    }

    /**
     * Item from a first tap that is waiting for a possible second tap, or null when none is
     * waiting. It is read and cleared inside synchronized(mListAdapter), and onPause sets it to
     * null.
     */
    private Object mClickedItem;

    /**
     * Each Handler is bound to the looper of the thread that constructs the fragment. The
     * double-tap, loader-delay and click-guard runnables therefore run on that thread. onPause
     * clears the first two handlers.
     */
    private Handler mDoubleTapHandler = new Handler();
    private Handler mLoaderHandler = new Handler();
    private Handler clickTimer = new Handler();

    /**
     * True once the folder was opened unlocked or its password was accepted in refreshList.
     * onLoadFinished and refreshList check it, and it is passed on to every child list.
     */
    private boolean folderUnlocked = false;

}
