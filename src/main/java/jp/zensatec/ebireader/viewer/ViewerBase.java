/*
 * Hosts a book reader activity that subclasses extend with the actual page rendering. In onCreate
 * it loads one book row from the content URI in the intent: reading position, bookmark, tags, text
 * markers and read date. It then picks the key used to decode the file. While reading, it
 * coordinates the overlay, the end page, the jump-list drawer, the system bars and an idle timer
 * that hides the overlay. In onPause it writes the state back to the same row, and onStop pushes
 * it to the server when syncing is on. Helpers check decryptability with fallback keys, draw the
 * sample-book end page and keep the tag list sorted by page.
 */
package jp.zensatec.ebireader.viewer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.EBookBook;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.net.BookCondition;
import jp.zensatec.ebireader.net.DownloadFile;
import jp.zensatec.ebireader.net.EBIHttpClient;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.shop.ShopLauncher;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.task.UpdateCondition;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.DeviceFunction;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.util.UniqueID;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;
import jp.zensatec.libebook.book.EBook;
import jp.zensatec.libebook.book.EBookException;
import jp.zensatec.libebook.book.EBookJump;
import jp.zensatec.libebook.book.EbiPre;
import jp.zensatec.libebook.book.EnvID;

/**
 * Most page-level hooks (getTotalPage, jumpToPage, character and layout settings, chapters,
 * thumbnails) have defaults here that return -1, 0, null or do nothing. Bookmark, end-of-book and
 * link checks only give meaningful results once a subclass overrides getTotalPage and
 * getCurrentPage.
 */
public abstract class ViewerBase extends ActivityBase {
    // display modes
    public static final int ZOOM_LANDSCAPE_PAGE = 10;
    public static final int ZOOM_LANDSCAPE_2PAGE = 11;
    /**
     * Binding-side values reported by getStich; the base getStich always reports STICH_UNKNOWN.
     */
    public static final int STICH_UNKNOWN = 0;
    public static final int STICH_RIGHT = 1;
    public static final int STICH_LEFT = 2;
    public static final int STICH_FIXED = -1;
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    /**
     * Result codes of checkEnvironment and checkPreEnvironment. OK means readable as is, RETRY
     * means a downloaded key was appended to the file and it should be reopened, NOCRYPT means the
     * library reported a nonzero decode status, REPLACE means another key worked and was stored in
     * mEnvID, and FAIL means no key worked.
     */
    public static final int CHECK_OK = 0;
    public static final int CHECK_RETRY = 1;
    public static final int CHECK_NOCRYPT = 2;
    public static final int CHECK_REPLACE = 3;
    public static final int CHECK_FAIL = -1;

    /**
     * Upper bound checked by isAddBookTag; addBookTagInfo itself appends without looking at it, so
     * callers must ask isAddBookTag first.
     */
    public static final int BOOK_TAG_MAX = 8;

    /**
     * Columns read in onCreate and checkDatabase; onPause, saveBookTagInfo and saveMarkerInfo
     * write back under the same column names.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "bookName",
            "fileURI",
            "bookId",
            "currentPage",
            "bookMark",
            "readDate",
            "bodyFormat",
            "downloadURI",
            "fontSize",
            "currentP2B",
            "bmP2B",
            "linkReturn",
            "touchDate",
            "downloadDate",
            "markers",
            "textMarkers",
    };

    /**
     * Arguments for displayActionBar: Overlay and EndPage both show the bar, and any other string,
     * including Hide, closes the drawer and hides it.
     */
    protected static final String ACTION_BAR_TYPE_OVERLAY = "Overlay";
    protected static final String ACTION_BAR_TYPE_END_PAGE = "EndPage";
    protected static final String ACTION_BAR_TYPE_HIDE = "Hide";

    // page move modes
    public static final int PAGE_MOVE_TAP = 0;
    public static final int PAGE_MOVE_FLICK = 1;

    /**
     * Fragment tags given to the three fragments in the single transaction of onCreate.
     */
    public static final String FRAG_PAGE = "entire_page";
    public static final String FRAG_LIST = "jump_list";
    private static final String FRAG_OVERLAY = "overlay";
    /**
     * Created in onCreate before the intent URI is checked, so they exist even when the activity
     * finishes early; later methods such as onKeyUp and onConfigurationChanged read their
     * isVisibility flags directly.
     */
    public ReaderOverlay uiOverlay;
    public ReaderEndPage uiEndPage;
    private ReaderJumpList mJumpList;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Row URI of the open book; while it is null, onPause saves nothing and checkDatabase reports
     * false.
     */
    protected Uri mUri = null;
    public String mFileName = null;
    public String mEnvID;
    private String mBookID = null;
    /**
     * Fixed-layout books track position in mCurrentPage, which is kept at 0 or above, plus an
     * optional position string from the currentP2B column. Reflow books keep only the opaque
     * string from the currentPage column.
     */
    public int mCurrentPage = 0;
    /**
     * -1 means no bookmark; getBookMarkChapt and setBookMark rely on this value.
     */
    public int mBookmarkPage = -1;
    public String mBookmarkString = null;
    public String mCurrentPageString = null;
    /**
     * Date the book was marked as read, or null when unread; onPause stores null as 0, and
     * onCreate turns 0 or False back into null.
     */
    public String mCompleteDate = null;
    /**
     * Chooses which columns onCreate reads, onPause writes and getBookCondition merges; it is
     * derived from the bodyFormat column.
     */
    public boolean isReflowBook;
    private String mBookName = null;
    protected String mDownloadURI = null;
    protected String mFontSize = null;
    /**
     * Milliseconds since the epoch of the last local save; every write to the row refreshes it,
     * and getBookCondition sends it to the server as a formatted time.
     */
    public long mTouchDate = 0;
    /**
     * updateBookCondition only uploads when this is above 0.
     */
    public long mDownloadDate = 0;
    public String mLinkReturnStr = null;
    /**
     * Stack of pages for returning from links; getLinkReturn reads the last element as the current
     * return target.
     */
    public ArrayList<Integer> mLinkReturnPage = new ArrayList<Integer>();
    /**
     * Refreshed from settings on each onResume, like pageTapMode, mEnableThumbnailDisplay and
     * isSyncCondition below.
     */
    protected boolean mEnableVolumeKey = true;
    public int pageTapMode = PAGE_MOVE_TAP;
    public boolean mEnableThumbnailDisplay = true;
    public boolean isSyncCondition = true;
    protected boolean mDebugDisplay = false;
    /**
     * Cached top of the visible display frame, set on focus gain; 0 means not yet measured, and
     * getStatusBarHeight measures lazily in that case.
     */
    private int mStatusBarHeight = 0;
    /**
     * Empty arrays rather than null, so length checks and loops work before any parse and after a
     * failed parse.
     */
    public BookTagInfo[] tagInfos = new BookTagInfo[0];
    public MarkerInfo[] markerInfos = new MarkerInfo[0];
    public boolean hideStatusBar = false;

    /**
     * <pre>
     * activity create
     * load extra data
     * setup overlay & jumpList
     * </pre>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action-bar overlay feature must be requested before setContentView further down;
        // Android rejects window features requested after content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // The application's release number controls global flags: 1 to 29 becomes the affiliate
        // id, 99 enables verbose logging and the test-mode check, and any other value turns
        // verbose logging off.
        int pkgVersion = 0;
        if(getApplication() instanceof ebiReaderApp){
            pkgVersion = ((ebiReaderApp)getApplication()).getRelease();
        }
        if(0<pkgVersion && pkgVersion<30) {
            Build.affilId = pkgVersion;
        }

        if (pkgVersion == 99) {
            Build.VERBOSE = true;
            Build.TEST_MODE = Support.checkTestMode();
            if(Build.VERBOSE)Log.v(LOG_TAG, "pkgVersion: "
                    + ((ebiReaderApp) getApplication()).getVersion());
        } else {
            Build.VERBOSE = false;
        }

        if(Build.VERBOSE) Log.i(LOG_TAG, "===> onCreate <===");

        // Test builds can force the orientation from a test property; only the exact strings
        // landscape and portrait have an effect.
        if (Build.TEST_MODE) {
            final String prop = Build.getTestProperty("test.force.orientation");
            if(Build.VERBOSE) Log.d(LOG_TAG, "test.force.orientation=" + prop);
            if ("landscape".equals(prop)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if ("portrait".equals(prop)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Below API 16 the full-screen window flags are set before the layout is inflated; from
        // API 16 on, onResume calls hideOverlay, which applies full screen through system UI
        // flags.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setFullScreen(true);
        }
        setContentView(R.layout.reader_main);
        setupDrawer();

        // All three fragments are placed in one committed transaction, so the overlay, the end
        // page and the jump list appear together.
        uiOverlay = new ReaderOverlay();
        uiEndPage = new ReaderEndPage();
        mJumpList = new ReaderJumpList();

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.overlay, uiOverlay, FRAG_OVERLAY);
        ft.replace(R.id.entire_page, uiEndPage, FRAG_PAGE);
        ft.replace(R.id.navigation_drawer, mJumpList, FRAG_LIST);
        ft.commit();

        final Intent i = getIntent();
        if(Build.VERBOSE) Log.d(LOG_TAG, "intent uri=" + i.getData());
        mUri = i.getData();
        // Without a data URI there is no row to read or save, so the activity just finishes and
        // the fields keep their defaults.
        if (mUri == null) {
            finish();
            return;
        }

        Cursor cursor = null;
        try {
            // A null cursor or an empty result shows the abort dialog via noBookFound; the finally
            // block still closes the cursor on that early return.
            cursor = getContentResolver().query(mUri, PROJECTION, null, null, null);

            if(Build.VERBOSE) Log.d(LOG_TAG, "onCreate() getContentResolver().query(" + mUri + ") cursor[" + cursor + "]");
            if ((cursor == null) || !cursor.moveToFirst()) {
                noBookFound();
                return;
            }

            // read book info from cursor
            mFileName = cursor.getString(cursor.getColumnIndex("fileURI"));
            mBookID = cursor.getString(cursor.getColumnIndex("bookId"));
            final String bodyFormat = cursor.getString(cursor.getColumnIndex("bodyFormat"));
            isReflowBook = EBook.isReflowBook(bodyFormat);
            if(Build.VERBOSE) Log.d(LOG_TAG, "bodyFormat: " + bodyFormat + " " + isReflowBook);

            // Reflow books store an opaque position string in the currentPage column. READ_ANEW
            // discards it so reading starts from the beginning, but the bookmark is still loaded.
            if(isReflowBook){
                if (i.getBooleanExtra("intent.arg.READ_ANEW", false)) {
                    mCurrentPageString = null;
                } else {
                    mCurrentPageString = cursor.getString(cursor.getColumnIndex("currentPage"));
                }
                mBookmarkString = cursor.getString(cursor.getColumnIndex("bookMark"));

                // Tag and marker XML are parsed separately, so a bad marker column does not
                // discard valid tags; a failure leaves the empty array from the field initializer.
                try {
                    tagInfos = BookCondition.parseBookTagFromXml(
                            cursor.getString(cursor.getColumnIndex("markers")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    markerInfos = BookCondition.parseMarkerInfoFromXml(
                            cursor.getString(cursor.getColumnIndex("textMarkers")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Fixed-layout books keep an integer page here, plus optional position strings in
                // the P2B columns.
                mCurrentPage = cursor.getInt(cursor.getColumnIndex("currentPage"));
                // A negative stored page is clamped to 0. A bookmark of -1 (or none stored) means
                // no bookmark.
                if (mCurrentPage < 0)
                    mCurrentPage = 0;
                // isNull is checked because getInt would return 0 for a NULL column, which would
                // look like a bookmark on the first page.
                final int bm = cursor.getColumnIndex("bookMark");
                mBookmarkPage = cursor.isNull(bm) ? -1 : cursor.getInt(bm);
                mCurrentPageString = cursor.getString(cursor.getColumnIndex("currentP2B"));
                mBookmarkString = cursor.getString(cursor.getColumnIndex("bmP2B"));

                // READ_ANEW resets the position after it is loaded, but it keeps the bookmark and
                // the bookmark string.
                if (i.getBooleanExtra("intent.arg.READ_ANEW", false)) {
                    mCurrentPage = 0;
                    mCurrentPageString = null;
                }

                try {
                    tagInfos = BookCondition.parseBookTagFromXml(
                            cursor.getString(cursor.getColumnIndex("markers")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stored values 0 and False in any letter case mean unread and are normalized to null;
            // any other string, such as a yyyy/MM/dd date written by setReadMark, is kept.
            mCompleteDate = cursor.getString(cursor.getColumnIndex("readDate"));
            if (mCompleteDate != null &&
                    ("0".equals(mCompleteDate) || "False".equalsIgnoreCase(mCompleteDate))) {
                mCompleteDate = null;
            }
            mBookName = cursor.getString(cursor.getColumnIndex("bookName"));
            mDownloadURI = cursor.getString(cursor.getColumnIndex("downloadURI"));
            mFontSize = cursor.getString(cursor.getColumnIndex("fontSize"));
            mLinkReturnStr = cursor.getString(cursor.getColumnIndex("linkReturn"));
            mTouchDate = cursor.getLong(cursor.getColumnIndex("touchDate"));
            mDownloadDate = cursor.getLong(cursor.getColumnIndex("downloadDate"));

            if(Build.VERBOSE) Log.d(LOG_TAG, "file_name: " + mFileName + ",page=" + mCurrentPage);
            if(Build.VERBOSE) Log.d(LOG_TAG, "mCurrentPage=" + mCurrentPage + " PageStr="
                    + mCurrentPageString);
            if(Build.VERBOSE) Log.d(LOG_TAG, "mBookmarkPage=" + mBookmarkPage + " bookmarkString="
                    + mBookmarkString);
            if(Build.VERBOSE) Log.d(LOG_TAG, "Complete date="
                    + mCompleteDate + " linkReturn=" + mLinkReturnStr);
            if(Build.VERBOSE) Log.d(LOG_TAG, "downloadURI: " + mDownloadURI);

        } finally {
            // Closing in finally also covers the early return from noBookFound above.
            Utils.close(cursor);
            cursor = null;
        }

        // A row without a file path cannot be opened, so the same abort dialog is shown.
        if (mFileName == null) {
            noBookFound();
            return;
        }

        // make EnvID
        if(mFileName.contains("test")
                || ("1".equals(Build.getTestProperty("test.ebix.fakeid"))
                    && mFileName.endsWith(".ebix"))) {
            // A fixed test key is used when the file name contains test, or when the fakeid test
            // property is 1 and the file ends in .ebix; otherwise the device key comes from
            // Utils.getEnvID. checkEnvironment may later replace mEnvID with another key.
            mEnvID = Build.TEST_ENV_ID;
        } else {
            mEnvID = Utils.getEnvID(this);
        }
        // Records the open book in the main settings; setDefaultAndExit removes the entry when the
        // reader aborts.
        SettingsMain.edit(this).putString("current_book_id", getBookID()).apply();
    }

    /**
     * The drawer holds the jump list; it is locked closed, so it cannot be swiped open, and the
     * action_move menu item opens it with openDrawer.
     */
    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.open_page_list,
                R.string.close_page_list) {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "onDrawerClosed(" + drawerView +")");
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "onDrawerOpened(" + drawerView +")");
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "onDrawerStateChanged(" + newState +")");
                // When the drawer starts settling while the end page is visible, the end page is
                // dismissed with fromButton false and super is skipped. Otherwise the jump list is
                // reloaded before the drawer finishes moving.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (isEndPageDisplayed()) {
                        hideEndPage(false);
                        return;
                    } else {
                        loadJumpList();
                    }
                }
                super.onDrawerStateChanged(newState);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void setupActionBar() {
        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setTitle(R.string.close);
    }

    /**
     * The overlay and the end page both need the action bar; every other type also closes the
     * drawer, so the drawer never stays open with the bar hidden.
     */
    protected void displayActionBar(String type) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "displayActionBar(" + type + ")");
        final ActionBar actionBar = getActionBar();
        if (ACTION_BAR_TYPE_OVERLAY.equals(type)) {
            actionBar.show();
        } else if (ACTION_BAR_TYPE_END_PAGE.equals(type)) {
            actionBar.show(); // keep visibility
        } else {
            mDrawerLayout.closeDrawers();
            actionBar.hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(Build.VERBOSE)Log.d(LOG_TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.viewerbase, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(Build.VERBOSE)Log.d(LOG_TAG, "onPrepareOptionsMenu");
        // The menu has four layouts: end page, XMDF viewer, EbiPre book view and the default. On
        // the end page only shop, shelf and settings can appear, and all three are hidden while
        // the end page shows EC book info. The bookmark item is hidden in every branch.
        if (isEndPageDisplayed()) {
            final boolean fromExposureApp = uiEndPage.isECBookInfo();
            menu.findItem(R.id.action_shop).setVisible(! fromExposureApp);
            menu.findItem(R.id.action_shelf).setVisible(! fromExposureApp);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_book_tag).setVisible(false);
            menu.findItem(R.id.action_layout_setting).setVisible(false);
            menu.findItem(R.id.action_page_setting).setVisible(false);
            menu.findItem(R.id.action_text_search).setVisible(false);
            menu.findItem(R.id.action_book_marker).setVisible(false);
            menu.findItem(R.id.action_move).setVisible(false);
            menu.findItem(R.id.action_reader_setting).setVisible(false);
            menu.findItem(R.id.action_setting).setVisible(! fromExposureApp);
            menu.findItem(R.id.action_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (this instanceof XmdfViewerActivity) {
            menu.findItem(R.id.action_shop).setVisible(true);
            menu.findItem(R.id.action_shelf).setVisible(true);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_book_tag).setVisible(true);
            menu.findItem(R.id.action_layout_setting).setVisible(false);
            menu.findItem(R.id.action_page_setting).setVisible(true);
            menu.findItem(R.id.action_text_search).setVisible(true);
            menu.findItem(R.id.action_book_marker).setVisible(true);
            menu.findItem(R.id.action_move).setVisible(true);
            menu.findItem(R.id.action_reader_setting).setVisible(true);
            menu.findItem(R.id.action_setting).setVisible(true);
            menu.findItem(R.id.action_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else if (this instanceof BookViewActivity
                && ((BookViewActivity) this).isEbiPre()) {
            // EbiPre books get the page-setting popup instead of the layout setting.
            menu.findItem(R.id.action_shop).setVisible(true);
            menu.findItem(R.id.action_shelf).setVisible(true);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_book_tag).setVisible(true);
            menu.findItem(R.id.action_layout_setting).setVisible(false);
            menu.findItem(R.id.action_page_setting).setVisible(true);
            menu.findItem(R.id.action_text_search).setVisible(false);
            menu.findItem(R.id.action_book_marker).setVisible(false);
            menu.findItem(R.id.action_move).setVisible(true);
            menu.findItem(R.id.action_reader_setting).setVisible(true);
            menu.findItem(R.id.action_setting).setVisible(true);
            menu.findItem(R.id.action_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            // Default for any other viewer: layout setting instead of page setting, with no search
            // or markers.
            menu.findItem(R.id.action_shop).setVisible(true);
            menu.findItem(R.id.action_shelf).setVisible(true);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_book_tag).setVisible(true);
            menu.findItem(R.id.action_layout_setting).setVisible(true);
            menu.findItem(R.id.action_page_setting).setVisible(false);
            menu.findItem(R.id.action_text_search).setVisible(false);
            menu.findItem(R.id.action_book_marker).setVisible(false);
            menu.findItem(R.id.action_move).setVisible(true);
            menu.findItem(R.id.action_reader_setting).setVisible(true);
            menu.findItem(R.id.action_setting).setVisible(true);
            menu.findItem(R.id.action_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onOptionsItemSelected: " + item.getItemId());

        // The drawer toggle handles the home button first; if it consumes the event, no menu
        // action runs.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        final int id = item.getItemId();

        if (id == R.id.action_shop) {
            mDrawerLayout.closeDrawers();
            if(Build.VERBOSE)Log.d(LOG_TAG, "action_shop");

            // With a default shop configured, the shop opens directly; otherwise the chooser
            // dialog opens it after a selection. The base getShopParam returns null unless a
            // subclass overrides it.
            if (ShopSelectDialog.useDefaultShop(this)) {
                ShopLauncher.goShopUrl(this, getShopParam(), true);
            } else {
                new ShopSelectDialog(this).show(
                        new ShopSelectDialog.ShopSelectCallback() {
                            @Override
                            public void onSelected() {
                                ShopLauncher.goShopUrl(ViewerBase.this, getShopParam(), true, false);
                            }
                        }, 1
                );
            }
        } else if (id == R.id.action_shelf) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "action_shelf");
            final Intent i = new Intent(this, BookshelfActivity.class);
            // CLEAR_TOP brings an existing shelf activity forward and finishes the activities
            // above it, this reader included.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.action_bookmark) {
            mDrawerLayout.closeDrawers();
            // Each popup gets uiOverlay as its target fragment and is shown through
            // uiOverlay.popOver, so its results go back to the overlay.
            final ReaderPopBookmark sub = new ReaderPopBookmark();
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_book_tag) {
            mDrawerLayout.closeDrawers();
            FirebaseSupport.logEvent(this, "bookview_a", "submenu_book_tag");
            final SubMenuDialog sub = new ReaderPopBookTag();
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_layout_setting) {
            mDrawerLayout.closeDrawers();
            FirebaseSupport.logEvent(this, "bookview_a", "submenu_view_mode");
            final SubMenuDialog sub = new ReaderPopEBI();
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_page_setting) {
            mDrawerLayout.closeDrawers();
            FirebaseSupport.logEvent(this, "bookview_a", "submenu_page_setting");
            final SubMenuDialog sub;
            // Page settings open the character popup for XMDF and the EBI popup for everything
            // else.
            if (this instanceof XmdfViewerActivity) {
                sub = new ReaderPopChar();
            } else {
                sub = new ReaderPopEBI();
            }
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_text_search) {
            mDrawerLayout.closeDrawers();
            FirebaseSupport.logEvent(this, "bookview_a", "submenu_body_search");
            final SubMenuDialog sub = new ReaderPopSearchInBook();
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_book_marker) {
            mDrawerLayout.closeDrawers();
            FirebaseSupport.logEvent(this, "bookview_a", "submenu_marker");
            final SubMenuDialog sub = new ReaderPopMarker();
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_move) {
            // openDrawer still works while the drawer is locked closed.
            if (! mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        } else if (id == R.id.action_reader_setting) {
            mDrawerLayout.closeDrawers();
            FirebaseSupport.logEvent(this, "bookview_a", "submenu_book_setting");
            final ReaderPopSetting sub = new ReaderPopSetting();
            sub.setTargetFragment(uiOverlay, 0);
            uiOverlay.popOver(sub);
        } else if (id == R.id.action_setting) {
            mDrawerLayout.closeDrawers();
            if (Build.VERBOSE) Log.d(LOG_TAG, "onOptionsItemSelected: setting");
            final Intent i = new Intent(this, PrefsMainActivity.class);
            // SINGLE_TOP together with CLEAR_TOP reuses an existing settings activity instead of
            // stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // super is called even after an item was handled, so the returned value is whatever the
        // superclass reports.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * <pre>
     * activity resume
     * setup default viewer parameters
     * </pre>
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Settings are read again on every resume, so changes made in the settings screen take
        // effect when the user returns.
        DeviceFunction.setFixedOrientation(this);
        if (SettingsViewer.get(this).getBoolean("viewer_wakelock", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The pause flag is cleared here, so the hideOverlay call below does not restart
        // auto-forward after a pause.
        mEnableVolumeKey = SettingsViewer.get(this).getBoolean("volume_key", true);
        mPauseAutoForward = false;

        mEnableThumbnailDisplay = SettingsViewer.get(this).getBoolean("thumbnail_display", true);
        // The XMDF viewer never shows thumbnails, whatever the setting says.
        if (this instanceof XmdfViewerActivity) {
            mEnableThumbnailDisplay = false;
        }
        isSyncCondition = SettingsViewer.get(this).getBoolean("sync_condition", true);

        // The tap-area default depends on the device: tap on tablets, flick elsewhere. Any stored
        // value other than flick selects tap mode.
        final String defaultTapArea = Support.isTablet(this) ?
                "tap" : "flick";
        final String tapArea = SettingsViewer.get(this).getString("tap_area", defaultTapArea);
        if( "flick".equals(tapArea) ) {
            pageTapMode = PAGE_MOVE_FLICK;
        } else {
            pageTapMode = PAGE_MOVE_TAP;
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "mEnableVolumeKey=" + mEnableVolumeKey + " isSyncCondition=" + isSyncCondition + " pageTapMode=" + pageTapMode);
        // Every resume starts with the page uncovered: the overlay and the end page are hidden,
        // and both calls set full screen again.
        if (uiOverlay != null) hideOverlay();
        if (Build.VERBOSE) Log.d(LOG_TAG, "uiEndPage.isVisibility[" + uiEndPage.isVisibility + "]");
        if (uiEndPage != null) hideEndPage(true);

        // FLAG_SECURE is added only in builds that enable SECURE_WINDOW.
        if (BuildConfig.SECURE_WINDOW) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "window flags=0x"
                + Integer.toHexString(getWindow().getAttributes().flags));
        // for multi-window focus
        isFront = true;
    }

    /**
     * hide_status_bar is read on every call. At API 16 and below, window flags are used; above it,
     * system UI flags are used and a listener recomputes overlay offsets on visibility changes.
     * API 16 itself takes the first branch because of the less-or-equal test.
     */
    public void setFullScreen(Boolean onFullScreen) {
        hideStatusBar = SettingsViewer.get(this).getBoolean("hide_status_bar", true);
        if(Build.VERBOSE) Log.d(LOG_TAG, "hideStatusBar: " + hideStatusBar + " onFullScreen: " + onFullScreen);
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (onFullScreen) {

            }
            if (hideStatusBar) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
            if (uiOverlay != null) {
                uiOverlay.changeTitleBarPosition(getStatusBarHeight());
            }
            if (uiEndPage != null) {
                uiEndPage.changeTitleBarPosition(getStatusBarHeight());
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Example: with hideStatusBar on, a navigation bar present, API 21 and onFullScreen
            // true, the flags are STABLE, LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION, FULLSCREEN,
            // HIDE_NAVIGATION and IMMERSIVE_STICKY. Without a navigation bar, only STABLE,
            // LAYOUT_FULLSCREEN and FULLSCREEN remain.
            int flags = 0;
            final boolean existNavigationBar = existNavigationBarSize();

            if (hideStatusBar) {
                if (! existNavigationBar || Support.getAPIVersion() < 19) {
                    flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                } else {
                    flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                }

                if (onFullScreen) {
                    flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    if (existNavigationBar && Support.getAPIVersion() >= 19) {
                        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }
                }
            } else {
                // With bar hiding turned off the flags stay 0, the bars stay visible and the
                // content is not laid out under them, so the title bar and menu offsets go back to
                // zero.
                uiOverlay.changeTitleBarPosition(0);
                uiOverlay.changeMenuPosition(new Point(0, 0));
                uiEndPage.changeTitleBarPosition(0);
                uiEndPage.changeMenuPosition(new Point(0, 0));
            }

            final View v = getWindow().getDecorView();
            if (v != null) {
                // The listener is set again on each call and replaces the previous one. Each
                // change re-measures the status and navigation bars and moves the jump list, end
                // page and overlay; any exception is swallowed so a layout race cannot crash the
                // reader.
                v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "onSystemUiVisibilityChange: visibility=" + visibility);

                        try {
                        final int statusHeight = getStatusBarHeight();
                        final Point navigationHeight = getNavigationBarSize();
                        if (mJumpList != null) {
                            mJumpList.setStatusBarHeight(statusHeight);
                        }
                        if (uiEndPage != null) {
                            uiEndPage.changeTitleBarPosition(statusHeight);
                            uiEndPage.changeMenuPosition(navigationHeight);
                        }
                        if (uiOverlay != null) {
                            uiOverlay.changeTitleBarPosition(statusHeight);
                            uiOverlay.changeMenuPosition(navigationHeight);
                        }
                        } catch (Exception e) {
                            if (Build.VERBOSE) e.printStackTrace();
                        }
                    }
                });
                v.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * The navigation bar size is the difference between the real display size and the usable size.
     * Example: real 1080x1920 and usable 1080x1794 give (0,126). It is non-zero only when bar
     * hiding is on, the API is 19 or higher and FULLSCREEN is not set in the current decor flags.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Point getNavigationBarSize() {
        int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        boolean isHideEnable = hideStatusBar && Support.getAPIVersion() >= 19;
        boolean isShowNavigationBar = (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        if (Build.VERBOSE) Log.d(LOG_TAG, "isHideEnable[" + isHideEnable + "] isShowNavigationBar[" + isShowNavigationBar + "]");

        final Point ret = new Point(0, 0);

        if (isHideEnable && isShowNavigationBar) {
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display disp = wm.getDefaultDisplay();
            final Point real = new Point();
            final Point screen = new Point();

            disp.getRealSize(real);
            disp.getSize(screen);
            if (Build.VERBOSE) Log.v(LOG_TAG, "getNavigationHeight: real=" + real + " screen=" + screen);

            ret.x = real.x - screen.x;
            ret.y = real.y - screen.y;
        }
        if (Build.VERBOSE) Log.v(LOG_TAG, "ret[" + ret + "]");

        return ret;
    }

    /**
     * Reports a navigation bar when the real and usable display sizes differ in either dimension;
     * equal sizes give false. setFullScreen uses the result to decide whether to add the
     * hide-navigation flags.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean existNavigationBarSize() {
        if(Build.VERBOSE)Log.d(LOG_TAG, "existNavigationBarSize()");
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        final Point real = new Point();
        final Point screen = new Point();

        disp.getRealSize(real);
        disp.getSize(screen);
        if (Build.DEBUG) Log.v(LOG_TAG,
                "getNavigationHeight: real=" + real + " screen=" + screen);

        return real.x != screen.x || real.y != screen.y;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // for multi-window focus
        isFront = false;
        // Losing the foreground stops the idle timer; isFront false also stops a queued remover
        // from hiding the overlay in the background.
        resetOverlayRemover();

        // Marks auto-forward as paused; hideOverlay and hideEndPage resume it when this flag is
        // still set.
        mPauseAutoForward = true;

        if (mUri == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            if(Build.VERBOSE) Log.i(LOG_TAG, "ViewerBase#onPause()");
            if(Build.VERBOSE) Log.i(LOG_TAG, "isReflowBook[" + isReflowBook + "]");
            if(Build.VERBOSE) Log.i(LOG_TAG, "mCurrentPageString[" + mCurrentPageString + "]");
            // Reflow books save their position strings plus tag and marker XML. Fixed-layout books
            // save integer pages and write the P2B strings only for .ebipre files, where
            // currentP2B is written only when it is non-null so an existing value is not erased.
            if(isReflowBook){
                values.put("currentPage", mCurrentPageString);
                values.put("bookMark", mBookmarkString);
                values.put("markers", BookCondition.convertBookTagInfoToXml(tagInfos));
                values.put("textMarkers", BookCondition.convertMarkerInfoToXml(markerInfos));
            }else{
                values.put("currentPage", mCurrentPage);
                values.put("bookMark", mBookmarkPage);

                if (mFileName.endsWith(".ebipre")) {
                    if (mCurrentPageString != null) {
                        values.put("currentP2B", mCurrentPageString);
                    }
                    values.put("bmP2B", mBookmarkString);
                }
                values.put("markers", BookCondition.convertBookTagInfoToXml(tagInfos));
            }
            values.put("linkReturn", mLinkReturnStr);
            // null is stored as 0, which onCreate maps back to null on the next open.
            if (mCompleteDate == null) {
                values.put("readDate", 0);
            } else {
                values.put("readDate", mCompleteDate);
            }
            // An empty or null font size leaves the stored value untouched.
            if (mFontSize != null && mFontSize.length() > 0) {
                values.put("fontSize", mFontSize);
            }
            // Set by finishReader at the end of the book: the stored position is cleared even
            // though the integer page was put into values above.
            if (finishRewind) {
                // set NULL
                values.putNull("currentPage");
                values.putNull("currentP2B");
            }

            // Every save refreshes touchDate; getBookCondition later sends it to the server.
            mTouchDate = new Date().getTime();
            values.put("touchDate", mTouchDate);

            getContentResolver().update(mUri, values, null, null);
            if(Build.VERBOSE) Log.i(LOG_TAG, "onPause() getContentResolver().update(" + mUri + ")");

        } catch (Exception e) {
            // Update failures are only logged in verbose builds, so a failed save is not visible
            // to the user.
            if (Build.VERBOSE) Log.i(LOG_TAG, "error update db", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // After the local save in onPause, the same state is uploaded in the background when
        // syncing is allowed.
        updateBookCondition();
    }

    /**
     * Reports whether the book row still exists: a null cursor or zero rows give false, and the
     * cursor is closed in every case.
     */
    public boolean checkDatabase() {
        if (mUri == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if(Build.VERBOSE) Log.e(LOG_TAG, "checkDatabase() getContentResolver().query(" + mUri + ")");
            if (cursor == null) {
                return false;
            }
            if (cursor.getCount() < 1) {
                return false;
            }
        } finally {
            Utils.close(cursor);
            cursor = null;
        }
        return true;
    }

    /**
     * <pre>
     * called when press key
     * only menu key
     * </pre>
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onKeyUp: " + keyCode);

        // The menu key opens the overlay only while it is hidden; when it is already visible the
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU
            && !uiOverlay.isVisibility) {
            toggleOverlay();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            final Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The top of the visible frame equals the status bar height while the bar is shown;
            // getStatusBarHeight reuses this cached value.
            mStatusBarHeight = r.top;
            if (Build.VERBOSE) Log.d(LOG_TAG, "mStatusBarHeight[" + mStatusBarHeight + "]");
        }
    }

    public int getStatusBarHeight() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "getStatusBarHeight()");
        // Below API 16 setFullScreen uses window flags and never offsets the overlays, so the
        // height is reported as 0.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return 0;
        }
        View decorView = getWindow().getDecorView();
        int uiVisibility = decorView.getSystemUiVisibility();

        boolean isHideEnable = hideStatusBar;
        boolean isShowStatusBar = (uiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        if (Build.VERBOSE) Log.d(LOG_TAG, "isHideEnable[" + isHideEnable + "] isShowStatusBar[" + isShowStatusBar + "]");

        // Only returns a height when bar hiding is on and the bar is currently shown, because only
        // then does content lie under the bar. When the cache is still 0 it is filled from the
        // current visible frame.
        if (isHideEnable && isShowStatusBar) {
            if (mStatusBarHeight == 0) {
                final Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                mStatusBarHeight = r.top;
            }
            if (Build.VERBOSE) Log.d(LOG_TAG, "ret[" + mStatusBarHeight + "]");
            return mStatusBarHeight;
        } else {
            if (Build.VERBOSE) Log.d(LOG_TAG, "ret[0]");
            return 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onConfigurationChanged: " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        if (Build.VERBOSE) Log.d(LOG_TAG, "isVisible overlay[" + uiOverlay.isVisibility + "] end_page[" + uiEndPage.isVisibility + "]");
        // After rotation the action bar and offsets are re-applied for whichever layer is visible,
        // with the overlay checked first; when neither is visible both are hidden, which restores
        // full screen.
        if (uiOverlay.isVisibility) {
            displayActionBar(ACTION_BAR_TYPE_OVERLAY);
            setFullScreen(false);
            uiOverlay.changeTitleBarPosition(getStatusBarHeight());
            uiOverlay.changeMenuPosition(getNavigationBarSize());
        } else if (uiEndPage.isVisibility) {
            displayActionBar(ACTION_BAR_TYPE_END_PAGE);
            setFullScreen(false);
            uiEndPage.changeTitleBarPosition(getStatusBarHeight());
            uiEndPage.changeMenuPosition(getNavigationBarSize());
        } else {
            hideOverlay();
            hideEndPage(true);
        }
    }

    /**
     * <pre>
     * called when press hard key
     * finishReader() at end page
     * default: exitReader() * onBackPress
     * </pre>
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "dispatchKeyEvent: " + event.getKeyCode());
        if (event == null) {
            return super.dispatchKeyEvent(event);
        }

        final int action = event.getAction();
        // Only the BACK key-down is handled here; every other key and action, BACK key-up
        // included, goes to the default dispatch.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK
            || action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // Back acts in steps: on the end page it finishes the reader, with the drawer open it
        // closes the drawer, otherwise it shows the end page. Returning true means the activity is
        // never finished directly by back.
        if(isEndPageDisplayed()) {
	        if (Build.VERBOSE) Log.d(LOG_TAG, "dispatchKeyEvent: BACK key @ ReaderEndPage");
            finishReader();
        } else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            displayEndPage();
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (Build.DEBUG) Log.d(LOG_TAG, "dispatchTouchEvent:");
        // Every touch stamps lastEventTime before delivery, and the overlay remover measures idle
        // time from this stamp.
        lastEventTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    // for dispatch Event
    public long lastEventTime;

    /**
     * Clears the remembered book before finishing, so the stored current_book_id no longer points
     * at a book that could not be opened.
     */
    protected void setDefaultAndExit() {
        SettingsMain.edit(this).remove("current_book_id").apply();
        finish();
    }

    /**
     * Re-posted to the UI thread when called elsewhere; the posted call runs this same method
     * again on the main thread.
     */
    public final void noBookFound() {
        // PrepareBook calls this from its background thread: the dialog belongs to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() { public void run() { noBookFound(); } });
            return;
        }
        if (Build.VERBOSE) Log.d(LOG_TAG, "noBookFound: " + errShown);
        // errShown keeps a second error from stacking another dialog; both noBookFound and
        // bookExpired set and check it.
        if (errShown) return;

        // Either button ends the reader through setDefaultAndExit.
        CustomAlert.showDialog(this,
                R.drawable.ic_alert_warning,
                R.string.bookview_abort_title,
                R.string.bookview_abort_reboot,
                new CustomAlert.Callback() {
                    @Override
                    public void onClick(boolean positive) {
                        setDefaultAndExit();
                    }
                }
        );
        errShown = true;
    }

    protected boolean errShown = false;

    public final void bookExpired() {
        // PrepareBook calls this from its background thread: the dialog belongs to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() { public void run() { bookExpired(); } });
            return;
        }
        if (Build.VERBOSE) Log.d(LOG_TAG, "BookExpired: " + errShown);

        // Every row with this book id is deleted from the book table before errShown is checked,
        // so the deletion happens even when a dialog is already showing. A null or empty id skips
        // the delete.
        final String bid = getBookID();
        if (bid != null && ! bid.isEmpty()) {
            getContentResolver().delete(
                    EBookBook.CONTENT_URI, "bookId=?", new String[] {bid}
            );
        }

        if (errShown) return;

        CustomAlert.showDialog(this,
                R.drawable.ic_alert_warning,
                R.string.bookview_abort_title,
                R.string.delete_expired_book,
                new CustomAlert.Callback() {
                    @Override
                    public void onClick(boolean positive) {
                        setDefaultAndExit();
                    }
                }
        );
        errShown = true;
    }

    /**
     * <pre>
     * Overlay / visibility management
     * </pre>
     */

    // for multi-window focus
    protected boolean isFront = false;

    // check overlay is visible
    public final boolean isOverlayDisplayed() {
        // True only when the overlay exists and its isVisibility flag is set.
        return uiOverlay != null && uiOverlay.isVisibility;
    }

    // toggle overlay
    public final void toggleOverlay() {
        if(Build.VERBOSE_READER) Log.d(LOG_TAG, "toggleOverlay");
        // The overlay cannot be toggled while the end page is showing.
        if (uiEndPage.isVisibility) return;
        // Uses isVisible() rather than the isVisibility flag that the other methods read.
        if (uiOverlay.isVisible()) {
            hideOverlay();
        } else {
            showOverlay();
        }
    }

    // show overlay
    public final void showOverlay() {
        if(Build.VERBOSE) Log.d(LOG_TAG, "showOverlay");
        // Showing the overlay starts the idle timer, rebuilds the menu for the current state and
        // leaves full screen so the bars are visible.
        if (uiOverlay != null) uiOverlay.setVisibility(true);
        setOverlayRemover();

        invalidateOptionsMenu();
        displayActionBar(ACTION_BAR_TYPE_OVERLAY);
        setFullScreen(false);
    }

    public final void hideOverlay() {
        if(Build.VERBOSE) Log.d(LOG_TAG, "hideOverlay");
        // When auto-forward was paused, for example by onPause or showProgress, hiding the overlay
        // switches it back on and clears the pause.
        if (mPauseAutoForward) {
            setAutoForward(true);
            mPauseAutoForward = false;
        }
        resetOverlayRemover();
        if(uiOverlay != null) {
            uiOverlay.setVisibility(false);
        }
        displayActionBar(ACTION_BAR_TYPE_HIDE);
        setFullScreen(true);
    }

    /**
     * Created when the activity is constructed on the UI thread, so posted runnables run on that
     * thread.
     */
    private final Handler hOverlayRemover = new Handler();

    /**
     * The setting holds seconds as a string and is converted to milliseconds. Example: 5 gives
     * 5000 and -1 gives -1000, which disables hiding because callers skip negative values. Text
     * that does not parse gives 0.
     */
    private long getMenuResetTime() {
        final String delay = SettingsViewer.get(this).getString(
                "menu_display_time", "5");
        if (Build.DEBUG) Log.d(LOG_TAG, "getMenuResetTime: delay=" + delay);
        long sec = 0;
        if (delay != null) {
            final int num;
            try {
                num = Integer.parseInt(delay);
            } catch (Exception e) {
                if (Build.VERBOSE) Log.e(LOG_TAG, "error parse time", e);
                return sec;
            }

            sec = num * 1000;
        }
        return sec;
    }

    /**
     * Hides the overlay after the configured idle time. If it runs early, it re-posts itself for
     * the remaining time.
     */
    private Runnable mOverlayRemoverRunnable = new Runnable() {
        @Override
        public void run() {
            // for multi-window focus
            if (!isFront) return;

            // When the activity is in the background the runnable simply stops without re-posting;
            // the next showOverlay starts it again.
            final long curr = System.currentTimeMillis();
            final long reset = getMenuResetTime();

            if (reset < 0) {
                return;
            }
            // While a progress dialog is showing, the idle clock is reset, so the overlay stays up
            // until loading ends.
            if (progress != null) {
                lastEventTime = System.currentTimeMillis();
            }
            if (Build.DEBUG) Log.d(LOG_TAG,
                    "overlayRemove: now=" + curr + " last=" + lastEventTime);
            // remain is the configured time minus the idle time. Example: a 5000 ms setting with
            // the last touch 3000 ms ago gives 2000, so it checks again in 2 s; after 5200 ms idle
            // it gives -200 and the overlay is hidden.
            final long remain = reset - (curr - lastEventTime);
            if (remain < 0) {
                hideOverlay();
            } else {
                if (Build.DEBUG) Log.d(LOG_TAG,
                        "overlayRemove: remain=" + remain);
                hOverlayRemover.postDelayed(this, remain);
            }
        }
    };

    /**
     * Stamps the current time as the last event and schedules the first check after the full
     * delay; a negative delay schedules nothing.
     */
    public void setOverlayRemover() {
        final long reset = getMenuResetTime();
        if (reset >= 0) {
            lastEventTime = System.currentTimeMillis();
            hOverlayRemover.postDelayed(mOverlayRemoverRunnable, reset);
        }
    }

    public void resetOverlayRemover() {
        // Removes every callback and message on this handler; the handler is used only for the
        // overlay remover.
        hOverlayRemover.removeCallbacksAndMessages(null);
    }

    /**
     * <pre>
     * reader class method for activity
     * </pre>
     */

    // control flag to reset current page when close activity
    private boolean finishRewind = false;

    /**
     * The end of the book depends on the format: reflow books compare current against total
     * directly, while fixed-layout pages are zero-based, so the last page is total minus 1.
     * Example: with 200 pages, finishing on page 199 clears the position. The base getTotalPage
     * returns -1, so without an override any page 0 or above counts as finished.
     */
    public void finishReader() {
        if ((isReflowBook && getCurrentPage() >= getTotalPage()) ||
                (!isReflowBook && getCurrentPage() >= getTotalPage() - 1)) {
            try {
                final ContentValues values = new ContentValues();
                values.putNull("currentPage");
                values.putNull("currentP2B");
                getContentResolver().update(mUri, values, null, null);
                if(Build.VERBOSE) {
                    Log.e(LOG_TAG, "finishReader() getContentResolver().update(" + mUri + ")");
                }
            } catch (Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
            // The stored position is cleared right away, and the flag makes the upcoming onPause
            // write nulls again instead of the in-memory page.
            finishRewind = true;
        }
        finish();
    }

    /**
     * Leaving the reader goes through the end page; it finishes only from there, through
     * finishReader.
     */
    public void exitReader() {
        displayEndPage();
    }

    /**
     * Page info is refreshed only while the overlay is visible.
     */
    public void updateDisplay() {
        if (uiOverlay != null && uiOverlay.isVisible()) {
            uiOverlay.updatePageDisplay();
        }
    }

    /**
     * <pre>
     * display progress
     * </pre>
     */
    private Dialog progress = null;
    /**
     * Returns to full screen only when the reader is in front and neither the overlay nor the end
     * page is showing, so dismissing a dialog never hides bars that one of them needs.
     */
    public DialogInterface.OnDismissListener onDismissDialog = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            if(Build.VERBOSE_READER)Log.d(LOG_TAG, "onDismissDialog: " + isFront);

            if (isFront && !uiOverlay.isVisibility && !isEndPageDisplayed()) {
                setFullScreen(true);
            }
            // Clearing the reference lets showProgress create a new dialog next time.
            progress = null;
        }
    };

    public void showProgress() {
        if(Build.VERBOSE_READER) Log.d(LOG_TAG, "showProgress");
        // for multi-window focus
        if (!isFront) return;
        // At most one progress dialog exists; repeated calls while it is showing, or while the
        // activity is in the background, do nothing.
        if (progress != null) {
            return;
        }
        progress = new Dialog(this, R.style.dialog_transparent);
        progress.setContentView(R.layout.progress_dialog);
        progress.setOnDismissListener(onDismissDialog);
        progress.show();

        // Auto-forward is marked paused while loading; hideProgress clears the mark.
        mPauseAutoForward = true;
    }

    public void hideProgress() {
        if(Build.VERBOSE_READER) Log.d(LOG_TAG, "hideProgress");
        try {
            if(progress != null && progress.isShowing()){
                progress.dismiss();
            }
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        } finally {
            // The reference is cleared in finally, so a failing dismiss still allows a new dialog
            // later.
            progress = null;
        }

        mPauseAutoForward = false;
    }

    /**
     * <pre>
     * End Page
     * isVisible ... same as isVisibility
     * displayEndPage ... only call from entry
     * showEndPage ... only call internal
     * hideEndPage ... call from entry / internal
     * </pre>
     */
    public final boolean isEndPageDisplayed() {
        return uiEndPage != null && uiEndPage.isVisibility;
    }

    /**
     * Entry point for showing the end page. By reflection it clears the action bar's private
     * mHiddenBySystem flag before the bar is shown; when that field does not exist, the exception
     * is swallowed and the end page is shown anyway.
     */
    public final void displayEndPage() {
        if(Build.VERBOSE) Log.d(LOG_TAG, "displayEndPage()");

        try {
            final ActionBar ab = getActionBar();
            final Field f = ab.getClass().getDeclaredField("mHiddenBySystem");
            f.setAccessible(true);
            f.set(ab, false);
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        }

        // Auto-forward is switched off without refreshing the overlay, which showEndPage hides
        // anyway.
        stopAutoForward();
        showEndPage();
    }

    private final void showEndPage() {
        if(Build.VERBOSE) Log.d(LOG_TAG, "showEndPage()");

        // A pending pause is resolved by turning auto-forward off, unlike hideOverlay, which turns
        // it back on.
        if (mPauseAutoForward) {
            setAutoForward(false);
            mPauseAutoForward = false;
        }
        resetOverlayRemover();
        if(uiOverlay != null) {
            uiOverlay.setVisibility(false);
        }
        if(uiEndPage != null) {
            uiEndPage.setVisibility(true);
        }

        // Rebuilding the menu selects the end-page branch of onPrepareOptionsMenu.
        invalidateOptionsMenu();
        displayActionBar(ACTION_BAR_TYPE_END_PAGE);
        setFullScreen(false);
    }

    /**
     * fromButton is false when the drawer starts settling and true from onResume and other
     * callers.
     */
    public final void hideEndPage(boolean fromButton) {
        if(Build.VERBOSE) Log.d(LOG_TAG, "hideEndPage(" + fromButton + ")");

        // When the end page shows EC book info, that view is closed first. From the drawer the
        // method stops there and keeps the end page; otherwise it goes on to hide the end page as
        // well.
        if (uiEndPage.isECBookInfo()) {
            uiEndPage.closeECBookInfo();
            invalidateOptionsMenu();
            mDrawerLayout.closeDrawers();
            if (! fromButton) {
                return;
            }
        }
        // A pause recorded earlier is resolved by resuming auto-forward when the page becomes
        // visible again.
        if (mPauseAutoForward) {
            setAutoForward(true);
            mPauseAutoForward = false;
        }
        if(uiEndPage != null) {
            uiEndPage.setVisibility(false);
        }

        displayActionBar(ACTION_BAR_TYPE_HIDE);
        setFullScreen(true);
    }

    /**
     * <pre>
     * auto forward
     * </pre>
     */
    protected boolean mAutoForward = false;

    /**
     * Remembers that auto-forward was interrupted by onPause, a progress dialog or the overlay
     * flow; the hide methods consume and clear it.
     */
    public boolean mPauseAutoForward = false;

    public boolean getAutoForward() {
        return mAutoForward;
    }

    /**
     * Refreshes the overlay so its display reflects the new state.
     */
    public void setAutoForward(boolean on) {
        if(Build.VERBOSE) Log.d(LOG_TAG, "setAutoForward: " + on);

        mAutoForward = on;
        updateDisplay();
    }

    public void stopAutoForward() {
        mAutoForward = false;
    }

    /**
     * Seconds between automatic page turns from the auto_forward_time setting. Example: 10 gives
     * 10, while -1 or text that does not parse falls back to 5.
     */
    public int getAutoForwardTime() {
        final String duration = SettingsViewer.get(this).getString(
                "auto_forward_time", "5");
        if(Build.VERBOSE) Log.d(LOG_TAG, "Auto Forward: " + duration);
        if (duration != null) {
            try {
                final int sec = Integer.parseInt(duration);
                if (sec != -1) {
                    return sec;
                }
            } catch (Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }
        return 5;
    }

    /**
     * <pre>
     * orientation lock
     * </pre>
     */
    public final boolean getOrientationLock() {
        return SettingsViewer.get(this).getBoolean("rotate_lock", false);
    }

    /**
     * Saves the lock first and then re-applies it, so the orientation changes immediately.
     */
    public final void setOrientationLock(boolean lock) {
        SettingsViewer.edit(this).putBoolean("rotate_lock", lock).apply();
        DeviceFunction.setFixedOrientation(this);
    }


    /**
     * <pre>
     * getter/setter
     * </pre>
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    // default use jumpToPage
    public void scrollToPage(int page) {
        // Without an override, scrolling is the same as a jump without smooth scrolling.
        jumpToPage(page, false);
    }

    // for get current book id
    public final String getBookID() {
        return mBookID;
    }

    public final String getBookTitle() {
        return mBookName;
    }

    /**
     * <pre>
     * Bookmark / ReadMark /LinkReturn / ChapterJump
     * </pre>
     */
    // default page length
    public int getMaxUIPage() {
        return getTotalPage();
    }
    public int getMinUIPage() {
        return 0;
    }

    // default page
    public int getCurrentUIPage() {
        return getCurrentPage();
    }

    /**
     * Builds a drawer entry for the bookmark; with no bookmark (-1) it returns null and no entry
     * is shown.
     */
    public BookChapter getBookMarkChapt() {
        int pg = getBookMark();
        if (pg >= 0) {
            return new BookChapter(getString(R.string.bookmark), pg);
        } else {
            return null;
        }
    }

    /**
     * Reloads the drawer list; called when the drawer starts to settle and after bookmark changes.
     */
    public void loadJumpList() {
        if(Build.VERBOSE) Log.d(LOG_TAG, "loadJumpList()");
        mJumpList.load();
    }

    public int getBookMark() {
        return mBookmarkPage;
    }

    public void setBookMark(boolean mark) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "setBookMark: " + mark);
        if (mark) {
            // The last page cannot be bookmarked. Example: with 100 pages, page 98 can be marked
            // and page 99 is skipped. With the base total of -1 the test never passes, so a
            // subclass must report a total for bookmarks to work.
            if (getCurrentPage() < getTotalPage() - 1) {
                mBookmarkPage = getCurrentPage();
            } else {
                if (Build.VERBOSE) Log.d(LOG_TAG, "Skip bookmark on last page: " +
                        getCurrentPage() + " " + getTotalPage());
            }
        } else {
            // Unmarking always clears to -1, whatever the current page.
            mBookmarkPage = -1;
        }
        // Both the overlay and the drawer list are refreshed, so the bookmark indicator and the
        // list entry change together.
        updateDisplay();
        mJumpList.load();
    }

    /**
     * With no bookmark (-1) this is false on any page 0 or above.
     */
    public boolean isCurrentPageBookmark() {
        return getBookMark() == getCurrentPage();
    }

    /**
     * A date counts as finished only when it is non-null, is not false or 0, and is at least 6
     * characters long. Example: a 10-character yyyy/MM/dd date gives true, and 0 gives false.
     */
    public boolean isReadFinished() {
        return (mCompleteDate == null
                || "false".equalsIgnoreCase(mCompleteDate)
                || "0".equals(mCompleteDate)
                || mCompleteDate.length() < 6) ? false : true;
    }

    public void setReadMark(boolean mark) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "setReadMark: " + mark);
        if (mark) {
            // An existing date longer than 5 characters is kept, so marking again does not move
            // the completion date; otherwise today's date is written as yyyy/MM/dd.
            if (mCompleteDate == null || mCompleteDate.length() <= 5) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",  Locale.US);
                if (! "original".equalsIgnoreCase("original")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                mCompleteDate = sdf.format(new Date());
            }
        } else {
            mCompleteDate = null;
        }
    }

    /**
     * The drawer entry for the most recent link return is flagged isLinkReturn; with an empty
     * stack it returns null.
     */
    public BookChapter getLinkReturnChapt() {
        if (getLinkReturn() == -1) {
            return null;
        } else {
            BookChapter chapt = new BookChapter(
                    getString(R.string.link_return), getLinkReturn()
            );
            chapt.isLinkReturn = true;
            return chapt;
        }
    }

    /**
     * An empty list gives -1, which getLinkReturnChapt treats as no entry; otherwise the last
     * element pushed is returned.
     */
    public int getLinkReturn() {
        if (mLinkReturnPage == null || mLinkReturnPage.isEmpty()) {
            return -1;
        } else {
            return mLinkReturnPage.get(mLinkReturnPage.size() - 1);
        }
    }

    /**
     * Defaults that subclasses with a shop flow override; null means no parameters are passed to
     * the shop.
     */
    public ShopLauncher.Parameter getShopParam() { return null; }
    public void jumpToShop(int page) {}

    /**
     * Sample books are recognized only by -9- inside the book id; a null id is not a sample.
     */
    public final boolean isSampleBook() {
        String bid = getBookID();
        return bid != null && bid.contains("-9-");
    }

    // check ebi link
    public boolean isLinkExternal(int page) {
        // A page counts as an external link only when it lies beyond the book's own page count and
        // inside one of the two numeric ranges below. Example: with 250 pages, 3005 is external
        // and 100 is not. With the base total of -1 only the range test matters.
        final int base = getTotalPage();
        if (page < base) {
            return false;
        }
        return (3000 <= page && page < 6000) || (53000 <= page && page < 56000);
    }

    // chapters
    public BookChapter[] getChapter() {
        // Chapter navigation is off by default: no chapters, jump disabled and jumpToChapter does
        // nothing.
        return null;
    }
    public boolean isJumpChapter() {
        return false;
    }
    public void jumpToChapter(BookChapter chapt) {}

    // check Navigation Mode
    public boolean isNavigation() {
        return false;
    }

    public final boolean getDebugDisplay() {
        return mDebugDisplay;
    }
    public final void setDebugDisplay(boolean force) {
        mDebugDisplay = force;
    }

    // total page of book
    public int getTotalPage() {
        // -1 marks an unknown total; finishReader, setBookMark, isLinkExternal and getMaxUIPage
        // all depend on the override.
        return -1;
    }
    public String getLibVer() {
        return null;
    }

    // current page was visible
    public boolean isPageVisible() {
        return true;
    }

    public boolean isTitleVisible() {
        return true;
    }

    // reader method
    public void jumpToPage(int page, boolean smoothScroll) {}
    public void setDisplayPage(boolean visible) {}
    public void setDisplayTitle(boolean visible) {}

    /*
    ユーザーインターフェースのチェックONOFF
     */
    public boolean isForceBinding(){
        return false;
    }

    // get/set character size
    public void setCharSize(int size) {}
    public int getCharSize() {
        return 0;
    }

    // get/set character space
    public void setCharSpace(int space) {}
    public int getCharSpace() { return -1; }

    // get/set line space
    public void setLineSpace(int space) {}
    public int getLineSpace() { return -1; }

    // get/set page margin
    public void setPageMargin(int margin) {}
    public int getPageMargin() { return -1; }

    // get/set character color
    public void setTextColor(int color) {}
    public int getTextColor() { return -1; }
    public boolean isTextColorChangeable() {
        return false;
    }

    // get/set stich Mode
    public void setStich(int stich) {}
    /**
     * Unless overridden, the binding side is never known.
     */
    public int getStich() {
        return STICH_UNKNOWN;
    }

    // get/set display mode
    public void setDisplayMode(int mode) {}
    public int getDisplayMode() {
        return 0;
    }
    public int getOrientation() {
        return ORIENTATION_PORTRAIT;
    }

    /**
     * <pre>
     * Thumbnail Render
     * override it on real reader extends it!!
     * <pre>
     */
    public interface ThumbnailListener {
        /**
         * Receives the page number and the rendered bitmap; the base getThumbnailBitmap methods
         * never call it.
         */
        void onReadEnd(int pageNo, Bitmap bmp);
    }

    public void getThumbnailBitmap(int pageNo, ThumbnailListener listener) {}

    public void getThumbnailBitmap(int pageNo, int pos, ThumbnailListener listener) {}

    /**
     * <pre>
     * for check bookcondition
     * </pre>
     */
    public void getBookCondition() {
    	if(Build.VERBOSE) Log.d(LOG_TAG, "getBookCondition START");

        // Returns without doing anything when syncing is off or there is no network connection.
        if (!isSyncCondition) {
            return;
        }

        try {
            if (!EBIHttpClient.isConnected(this)) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "getBookCondition: no network connection!");
                return;
            }
            EBITrunkClient client = new EBITrunkClient(this);
            String touchDate = null;
            // The last local touch time is sent as yyyy/MM/dd HH:mm:ss; with no touch yet, null is
            // sent instead.
            if (mTouchDate > 0) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                if (! "original".equalsIgnoreCase("original")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                touchDate = sdf.format(new Date(mTouchDate));
            }
            final Map data = client.getCondition(mBookID, null, touchDate);
            final ContentValues values = new ContentValues();
            if (data != null) {
                final String count = (String) data.get("count");
                // The reply carries a count and numbered nodes; each node from 1 to 5 goes to its
                // own parser, which fills values with the same column names as the local row. A
                // count that is not a number throws and ends the merge.
                final int num = (count != null ? Integer.parseInt(count) : 0);
                if (num > 0) {
                    for (int i = 1; i <= 6; i++) {
                        final String node = (String) data.get("node" + i);
                        if (node != null && node.length() > 0) {
                            // read info
                            if (i == 1) {
                                BookCondition.parseReadInfo(node, values);
                            }
                            // bookmark
                            if (i == 2) {
                                BookCondition.parseBookmark(node, values);
                            }
                            // marker
                            if (i == 3) {
                                BookCondition.parseMarker(node, values);
                            }
                            // text marker
                            if (i == 4) {
                                BookCondition.parseTextMarker(node, values);
                            }
                            // read end
                            if (i == 5) {
                                BookCondition.parseReadEnd(node, values);
                            }
                        }
                    }
                }
            }

            // Remote values only replace the in-memory state; onPause writes them to the row
            // later. READ_ANEW keeps a remote position from overriding the fresh start, while
            // bookmarks, tags, markers and read date are always taken.
            boolean readAnew = getIntent().getBooleanExtra("intent.arg.READ_ANEW", false);
            if(isReflowBook){
                if (!readAnew && values.containsKey("currentPage")) {
                    mCurrentPageString = values.getAsString("currentPage");
                }

                if (values.containsKey("bookMark")) {
                    mBookmarkString = values.getAsString("bookMark");
                }

                if (values.containsKey("markers")) {
                    tagInfos = BookCondition.parseBookTagFromXml(
                            values.getAsString("markers"));
                }

                if (values.containsKey("textMarkers")) {
                    markerInfos = BookCondition.parseMarkerInfoFromXml(
                            values.getAsString("textMarkers"));
                }

            } else {
                // For fixed-layout books the page number and the P2B string are both skipped under
                // READ_ANEW.
                if (!readAnew) {
                    if (values.containsKey("currentPage")) {
                        mCurrentPage = values.getAsInteger("currentPage");
                    }

                    if (values.containsKey("currentP2B")) {
                        mCurrentPageString = values.getAsString("currentP2B");
                    }
                }

                if (values.containsKey("bookMark")) {
                    mBookmarkPage = values.getAsInteger("bookMark");
                }

                if (values.containsKey("bmP2B")) {
                    mBookmarkString = values.getAsString("bmP2B");
                }

                if (values.containsKey("markers")) {
                    tagInfos = BookCondition.parseBookTagFromXml(
                            values.getAsString("markers"));
                }

                // A negative remote page is clamped the same way onCreate clamps the stored one.
                if (mCurrentPage < 0) mCurrentPage = 0;
            }

            if (values.containsKey("readDate")) {
                mCompleteDate = values.getAsString("readDate");
            }
        } catch (Exception e) {
            // An exception stops the merge part way: fields assigned before it keep their new
            // values, the rest keep the old ones.
            if (Build.VERBOSE) e.printStackTrace();
        }
    }

	/**
	 * Uploads only for a book with an id, with syncing on and a recorded download date; the upload
	 * runs in UpdateCondition with the book id.
	 */
	public void updateBookCondition() {
        if (getBookID() == null) return;

        if (! isSyncCondition) {
            return;
        }
    	if (mDownloadDate > 0) {
    		new UpdateCondition(this).execute(mBookID);
    	} else {
    		if (Build.VERBOSE) Log.d(LOG_TAG, "skip update condition");
    	}
    }

    /**
     * Checks in order, stopping at the first hit: feature flag off, a .part file, a preinstalled
     * asset, the current key decodes, a nonzero library status, a key fetched from the server, the
     * key history, and finally a key rebuilt from device data. Only the history and rebuilt-key
     * steps change mEnvID.
     */
    public int checkEnvironment(final EBook book, final String path) {
        if (! BuildConfig.USE_NEW_ENV) {
            return CHECK_OK;
        }

        if (path.endsWith(".part")) {
            return CHECK_OK;
        }

        if (path.contains("/assets/preinstall/")) {
            return CHECK_OK;
        }

        // isDecodable fills nvCheckDecode, so the status must be read after the call.
        final boolean isDecodable = book.isDecodable(mEnvID);
        final int result = book.nvCheckDecode;
        if (Build.VERBOSE) Log.d(LOG_TAG, "checkEnvironment: isDecodable=" +
                isDecodable + " " + result);

        if (isDecodable) {
            return CHECK_OK;
        } else if (result != 0) {
            return CHECK_NOCRYPT;
        }

        // Online, the server is asked whether the book is registered; when confirmed (1), a
        // download key is fetched and appended to the file, and RETRY tells the caller to reopen
        // it. Network errors fall through to the local keys.
        if (EBIHttpClient.isConnected(this)) {
            try {
                final EBITrunkClient client = new EBITrunkClient(this);
                final int conf = client.getRegistBookConfirm(mBookID, "XX");
                if (Build.VERBOSE) Log.d(LOG_TAG, "checkEnvironment: getRegistBookConfirm=" + conf);
                if (conf == 1) {
                    final String key = client.getDownloadKey(mBookID, "XX");
                    if (Build.VERBOSE) Log.d(LOG_TAG, "getDownloadKey: " + key);
                    if (key != null && path != null) {
                        final boolean isPre = path.contains(".ebipre");
                        DownloadFile.appendKeyByte(path, key, isPre);
                        return CHECK_RETRY;
                    }
                } else {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "NO registBook");
                }
            } catch (Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }

        // try previously used keys
        final String[] keyHistory = EnvID2.getKeyHistory(this);
        // The first history key that decodes becomes mEnvID. An empty history array tries nothing
        // and goes straight to FAIL, because the rebuilt key is tried only when the history is
        // null.
        if (keyHistory != null) {
            for (String key : keyHistory) {
                if (book.isDecodable(key)) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "readable key: " + key);
                    mEnvID = key;
                    return CHECK_REPLACE;
                }
            }
        } else {
            // Rebuilds a key from the device id (only when it is valid), the Wi-Fi MAC and the
            // package version, for files encoded with that key.
            if (Build.VERBOSE) Log.d(LOG_TAG, "check old EnvID");
            final UniqueID uid = new UniqueID(this);
            final String did = uid.getDeviceID();
            final String mac = uid.getWifiMac();
            final String ver = Support.getPackageVersion(this);
            EnvID envid = new EnvID(UniqueID.isValidDeviceID(did) ? did : null, mac, ver);
            final String key = envid.getEnvID();
            if (book.isDecodable(key)) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "readable old key: " + key);
                mEnvID = key;
                return CHECK_REPLACE;
            }
        }

        return CHECK_FAIL;
    }

    /**
     * Same flow for .ebipre files, without a first decode test or the rebuilt device key.
     * Connectivity is checked on this activity, while the client and the key history use ctx.
     */
    protected int checkPreEnvironment(final Context ctx, final String path) {
        if (! BuildConfig.USE_NEW_ENV) {
            return CHECK_OK;
        }

        if (Build.VERBOSE) Log.d(LOG_TAG, "checkPreEnvironment");

        if (path.contains("/assets/preinstall/")) {
            return CHECK_OK;
        }

        if (EBIHttpClient.isConnected(this)) {
            try {
                final EBITrunkClient client = new EBITrunkClient(ctx);
                final int conf = client.getRegistBookConfirm(mBookID, "XX");
                if (Build.VERBOSE) Log.d(LOG_TAG, "checkEnvironment: getRegistBookConfirm=" + conf);
                if (conf == 1) {
                    final String key = client.getDownloadKey(mBookID, "XX");
                    if (Build.VERBOSE) Log.d(LOG_TAG, "getDownloadKey: " + key);
                    if (key != null && path != null) {
                        DownloadFile.appendKeyByte(path, key, true);
                        return CHECK_RETRY;
                    }
                } else {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "NO registBook");
                }
            } catch (Exception e) {
                if (Build.VERBOSE) e.printStackTrace();
            }
        }

        // try previously used keys
        final String[] keyHistory = EnvID2.getKeyHistory(ctx);
        if (keyHistory != null) {
            for (String key : keyHistory) {
                EbiPre book = null;
                try {
                    // A key is accepted when the EbiPre opens without throwing; it is closed at
                    // once because this only tests the key. Any exception moves on to the next
                    // key.
                    book = new EbiPre(ctx, path, key, Build.VERBOSE, Build.JNI_VERBOSE);
                    book.close();
                    mEnvID = key;
                    if (Build.VERBOSE) Log.d(LOG_TAG, "ebipre replace key: " + key);
                    return CHECK_REPLACE;
                } catch (EBookException e) {
                    final int state = e.status;
                } catch (Exception e) {
                    // nop;
                }
            }
        }

        return CHECK_FAIL;
    }

    /**
     * Replaces the rendered link page of a sample book with a same-size white page showing the
     * cover, title, author, an end-of-sample heading and a buy button. The source bitmap is
     * recycled, and jumps[0] is rewritten to the new tap area, so jumps must be non-empty.
     */
    public Bitmap alternateLinkJump(EBook book, Bitmap source, EBookJump[] jumps) {
        final int w = source.getWidth();
        final int h = source.getHeight();
        if(Build.VERBOSE) Log.d(LOG_TAG, "@@@@@@ SAMPLE LINK PAGE @@@@@ " + w + " " + h);

        final Bitmap alter = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(alter);
        canvas.drawColor(Color.WHITE);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final Bitmap cover = book.getThumbnail();
        // The cover is drawn at twice its size inside a panel that is 80% of the page width and
        // 120 px taller than the scaled cover, centered on the page.
        final Rect coverSrc = new Rect(0, 0, cover.getWidth(), cover.getHeight());
        final RectF coverRect = new RectF(0, 0, coverSrc.width() * 2.0f,
                coverSrc.height() * 2.0f);
        final RectF shelfRect = new RectF(0, 0, w * 0.8f, coverRect.height() + 120);

        shelfRect.offset((w - shelfRect.width()) / 2.0f, (h - shelfRect.height()) / 2.0f);
        // The cover sits 30 px from the panel's left edge and 60 px below its top.
        coverRect.offset(shelfRect.left + 30, shelfRect.top + 60);

        // shelf background and frame
        paint.setColor(0xFFFAF4EB);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(shelfRect, 8, 8, paint);
        paint.setStrokeWidth(2);
        paint.setColor(0xFFD0AFAF);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(shelfRect, 8, 8, paint);

        canvas.drawBitmap(cover, coverSrc, coverRect, paint);

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface gothic = Typeface.SANS_SERIF;

        textPaint.setTypeface(gothic);
        textPaint.setColor(Color.BLACK);
        // Text wraps in the space right of the cover minus 150 px and never goes below 0. Example:
        // a 800 px panel and a 300 px cover give 350 px.
        final float textWidth = Math.max(0f, shelfRect.width() - coverRect.width() - 150);
        final String title = book.tcBookName;
        TextPaint tp;

        textPaint.setTextSize(32);
        tp = new TextPaint(textPaint);
        canvas.save();
        canvas.translate(coverRect.right + 30, coverRect.top + 30);
        StaticLayout sl = new StaticLayout(
                title, tp, (int)textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        );
        sl.draw(canvas);
        canvas.restore();

        final String author = book.tcWriterName;
        textPaint.setTextSize(28);
        tp = new TextPaint(textPaint);
        canvas.save();
        // The author line starts halfway down the cover, slightly further right than the title.
        canvas.translate(coverRect.right + 40, coverRect.top + coverRect.height() / 2 + 30);
        sl = new StaticLayout(
                author, tp, (int)textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        );
        sl.draw(canvas);
        canvas.restore();

        Rect bounds = new Rect();
        String header = getString(R.string.end_sample);
        int fontSize = 40;
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds(header, 0, header.length(), bounds);
        // The heading starts at 40 px and shrinks to fit 60% of the width. Example: w 1000 and
        // text 750 wide give a 0.8 factor, and 40 becomes 32; the int compound assignment
        // truncates the result.
        if (bounds.width() > w * 0.6f) {
            final float satu = w * 0.6f / bounds.width();
            fontSize *= satu;
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(header, 0, header.length(), bounds);
        }
        RectF head = new RectF(bounds);

        // The heading is centered horizontally and placed 100 px above the panel, drawn from its
        // bottom edge as the baseline.
        head.offset((w - bounds.width()) / 2.0f, shelfRect.top - head.height() - 100);
        canvas.drawText(header, head.left, head.bottom, textPaint);

        RectF bounds1 = new RectF();
        header = getString(R.string.buy_this_book);
        fontSize = 28;
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds(header, 0, header.length(), bounds);
        // The button text gets a 2 px margin before the width test; it shrinks to fit 40% of the
        // width.
        bounds.inset(-2, -2);
        if (bounds.width() > w * 0.4f) {
            final float satu = w * 0.4f / bounds.width();
            fontSize *= satu;
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(header, 0, header.length(), bounds);
        }
        bounds1.set(bounds);

        // The button label is centered and placed below the panel; the red rounded button extends
        // 80 px sideways and 30 px vertically around it and is shifted 5 px down.
        bounds1.offset((w - bounds.width()) / 2.0f, shelfRect.bottom + bounds1.height() + 100);
        final RectF button = new RectF(bounds1);
        button.inset(-80, -30);
        button.offset(0, 5);
        textPaint.setColor(Color.RED);
        canvas.drawRoundRect(button, 8, 8, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(header, bounds1.left, bounds1.bottom, textPaint);

        // The source bitmap is recycled here, so the caller must use only the returned bitmap.
        source.recycle();

        // The new tap area runs from the panel's top-left to its right edge and down to the button
        // text bottom, passed as top, left, bottom, right, and keeps the original jump number.
        jumps[0] = new EBookJump((int)shelfRect.top, (int)shelfRect.left,
                (int)bounds1.bottom, (int)shelfRect.right, jumps[0].mNumber);
        return alter;
    }

    /**
     * <pre>
     * book markers
     * </pre>
     */

    public boolean isSettingBookmark() {
        // Page 0 cannot take a bookmark setting.
        return getCurrentPage() != 0;
    }

    public boolean isAddBookTag() {
        // Allows a new tag while fewer than 8 exist.
        return (tagInfos.length < BOOK_TAG_MAX);
    }

    public void updateBookTagInfo() {}

    public void setBookTagColor(int color) {
        // The tag colour is a global viewer setting, not stored per book; the default is 0.
        SettingsViewer.edit(this).putInt("tag_color", color).apply();
    }

    public int getBookTagColor() {
        return SettingsViewer.get(this).getInt("tag_color", 0);
    }

    /**
     * Writes only the tag XML and a fresh touch date to the book row immediately; errors are
     * logged in verbose builds only.
     */
    private void saveBookTagInfo() {
        if(Build.VERBOSE)
            Log.d(LOG_TAG, "saveBookTagInfo()");

        try {
            ContentValues values = new ContentValues();
            values.put("markers", BookCondition.convertBookTagInfoToXml(tagInfos));

            mTouchDate = new Date().getTime();
            values.put("touchDate", mTouchDate);

            getContentResolver().update(mUri, values, null, null);
        } catch (Exception e) {
            if(Build.VERBOSE)
                Log.e(LOG_TAG, "saveBookTagInfo() error :: " + e);
        }
    }

    /**
     * Builds a new sorted array instead of changing the old one, so an array obtained earlier from
     * getBookTagInfo keeps its contents. Duplicates and the BOOK_TAG_MAX limit are not checked
     * here.
     */
    public void addBookTagInfo(BookTagInfo tagInfo){
        ArrayList<BookTagInfo> bookTagList = new ArrayList<BookTagInfo>();
        for(BookTagInfo tag : tagInfos){
            bookTagList.add(bookTagList.size(), tag);
        }

        bookTagList.add(tagInfo);
        // Collections.sort is stable, so a new tag on a page that already has tags ends up after
        // them.
        sortBookTagInfo(bookTagList);

        tagInfos = bookTagList.toArray(new BookTagInfo[0]);

        saveBookTagInfo();
    }

    /**
     * Orders tags by ascending page index; equal indexes compare as 0 and keep their relative
     * order.
     */
    public void sortBookTagInfo(ArrayList<BookTagInfo> bookTagList){
        Collections.sort(bookTagList, new Comparator<BookTagInfo>() {
            @Override
            public int compare(BookTagInfo left, BookTagInfo right) {
                if(left.getOriginalIndex() == right.getOriginalIndex())
                    return 0;
                else
                    return (left.getOriginalIndex() < right.getOriginalIndex()) ? -1 : 1;
            }
        });
    }

    public void removeBookTagInfo(BookTagInfo tagInfo){
        ArrayList<BookTagInfo> bookTagList = new ArrayList<BookTagInfo>();
        for(BookTagInfo tag : tagInfos){
            bookTagList.add(bookTagList.size(), tag);
        }
        // ArrayList.remove drops only the first element equal to the argument; when none matches,
        // the unchanged list is saved anyway.
        bookTagList.remove(tagInfo);

        tagInfos = bookTagList.toArray(new BookTagInfo[0]);

        saveBookTagInfo();
    }

    public BookTagInfo[] getBookTagInfo() {
        return tagInfos;
    }

    /**
     * Returns the tags on the current page, or an empty array when there are none; the stored
     * array is not changed.
     */
    public BookTagInfo[] getCurrentBookTagInfo() {
        ArrayList<BookTagInfo> bookTagList = new ArrayList<BookTagInfo>();
        final int cur = getCurrentPage();

        for(BookTagInfo tag : tagInfos) {
            if (tag.getOriginalIndex() == cur) {
                bookTagList.add(tag);
            }
        }
        return bookTagList.toArray(new BookTagInfo[0]);
    }

    /**
     * Writes only the text-marker XML and a fresh touch date to the book row; errors are logged in
     * verbose builds only.
     */
    protected void saveMarkerInfo() {
        if (Build.VERBOSE) Log.d(LOG_TAG, "saveMarkerInfo()");

        try {
            final ContentValues values = new ContentValues();
            values.put("textMarkers", BookCondition.convertMarkerInfoToXml(markerInfos));

            mTouchDate = new Date().getTime();
            values.put("touchDate", mTouchDate);

            getContentResolver().update(mUri, values, null, null);
        } catch (Exception e) {
            if (Build.VERBOSE) Log.e(LOG_TAG, "saveMarkerInfo() error :: " + e);
        }
    }
}
