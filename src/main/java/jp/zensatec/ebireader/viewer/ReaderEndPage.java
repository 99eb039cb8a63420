/*
 * Runs the reader's end page, shown after the last page, and wires its buttons to the host
 * ViewerBase activity: finish reading, start over, mark as read, upload to the bookshelf, visit
 * the shop, share, and open the next book or series info. onCreateView inflates the layout and
 * registers listeners, and onActivityCreated hides panes according to the book ID and dealer. Each
 * onResume restarts a loader whose result fills in the next-book and series panes. mReader is set
 * in onActivityCreated and onResume and cleared in onStop, so the click and check handlers do
 * nothing between stop and the next resume.
 */
package jp.zensatec.ebireader.viewer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.LogPrinter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telledex.androidlib.ui.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookshelf.ECBookInfo;
import jp.zensatec.ebireader.data.ECBookInfoLoader;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.prefs.SettingsViewer;
import jp.zensatec.ebireader.shop.ShopLauncher;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.shop.UrlManager;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.ui.GroupButton;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;

public class ReaderEndPage extends Fragment implements View.OnClickListener,
        GroupButton.GroupButtonCallback, CompoundButton.OnCheckedChangeListener,
        LoaderManager.LoaderCallbacks<ECBookInfoLoader.NextBookInfo> {
    private static final String LOG_TAG = "ReaderEndPage";
    /**
     * Identifies the next-book loader passed to restartLoader in onResume; it is the only loader
     * this fragment starts.
     */
    private static final int LOADER_ID  = 1;
    /**
     * Mirrors the last value given to setVisibility; it is public so the host can read whether the
     * end page is showing.
     */
    public boolean  isVisibility = false;
    private View    endPageView;
    private Switch  finishStamp;
    /**
     * Hidden in onActivityCreated for book IDs starting with "JPN-PHB-".
     */
    View    readmarkPane;
    /**
     * Host activity, set in onActivityCreated and onResume and nulled in onStop; click, group and
     * check handlers return early while it is null.
     */
    private ViewerBase mReader;
    private View    seriesTitlePane;

    /*
     * シリーズの次の本を開く
     */
    private View    nextBookButton;
    /**
     * Starts GONE and is made visible only by onLoadFinished, when a next book with a non-null
     * title arrives.
     */
    private View    nextBookPane;
    private View    visitShop;
    private View    uploadBookPane;
    private View    shareButton;
    /**
     * Stands in for the action bar; changeTitleBarPosition moves its top margin, and its click
     * listener sends taps to onClick, where no case matches its id.
     */
    private View    dummy_actionbar;

    /*
     * 本のタイトルをタップすると作品紹介を表示
     */
    private ECBookInfo ecBook = null;

    /**
     * Created in onActivityCreated and used by onLoadFinished to fetch the next book's thumbnail.
     */
    private ImageLoader imageLoader = null;
    /**
     * Filled by onLoadFinished; openNextBook does nothing while it is still null.
     */
    private ECBookInfoLoader.ECBook mNextBookInfo = null;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "onCreateView()");
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.reader_end_page, container,
                false);

        readmarkPane = view.findViewById(R.id.readmark_pane);
        finishStamp = (Switch) view.findViewById(R.id.finish_stamp);
        // setChecked in onActivityCreated and setVisibility also reaches this listener, so every
        // programmatic change is written back through setReadMark.
        finishStamp.setOnCheckedChangeListener(this);

        // 読み終る
        View button = view.findViewById(R.id.end_read);
        setBackground(button);
        button.setOnClickListener(this);

        // 最初に戻る
        button = view.findViewById(R.id.start_over);
        setBackground(button);
        button.setOnClickListener(this);

        /* 次の本を読む */
        nextBookPane = view.findViewById(R.id.next_book_pane);
        setBackground(nextBookPane);
        nextBookPane.setOnClickListener(this);

        // Kept hidden until the loader reports a next book.
        nextBookPane.setVisibility(View.GONE);

        /* 次の本を購入 */
        nextBookButton = view.findViewById(R.id.next_book_button);
        // Shares the next_book_pane case in onClick, so the button and the pane both open the next
        // book.
        nextBookButton.setOnClickListener(this);

        // 本棚へアップロード
        uploadBookPane = view.findViewById(R.id.upload_book_pane);
        setBackground(uploadBookPane);
        uploadBookPane.setOnClickListener(this);

        seriesTitlePane = view.findViewById(R.id.series_title_pane);
        setBackground(seriesTitlePane);
        seriesTitlePane.setOnClickListener(this);

        // Kept hidden until the loader returns a non-empty series list.
        seriesTitlePane.setVisibility(View.GONE);

        // ショップへ行く
        visitShop = view.findViewById(R.id.visit_shop);
        setBackground(visitShop);
        visitShop.setOnClickListener(this);
        
        // 無料会員の場合はショップへ行くボタンを非表示にする
        String iconsetting = SettingsMain.get(getActivity()
                .getApplicationContext()).getString("user_status", "1");
        // A missing "user_status" setting counts as "1", so the shop button stays visible unless
        // the stored value is exactly "2".
        if (iconsetting.equals("2")) {
        	// 無料会員
        	visitShop.setVisibility(View.GONE);
        }

        // 友達にすすめる
        shareButton = view.findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        dummy_actionbar = view.findViewById(R.id.dummy_actionbar);
        dummy_actionbar.setOnClickListener(this);

        // Kept so changeMenuPosition can adjust the padding of the whole end page later.
        endPageView = view;
        return view;
    }

    /*
     * 背景をタップしたときの色を設定
     */
    private void setBackground(final View button) {
        // Padding is read first because setting a drawable as background can replace the view's
        // padding with the drawable's own padding.
        int b1 = button.getPaddingBottom();
        int b2 = button.getPaddingTop();
        int b3 = button.getPaddingRight();
        int b4 = button.getPaddingLeft();

        // A throwaway ListView is created only to borrow its themed selector drawable, so these
        // panes get the same pressed feedback as list rows.
        ListView lv = new ListView(ReaderEndPage.this.getActivity());
        Drawable selector = lv.getSelector();

        button.setBackgroundDrawable(selector);

        // setPadding takes left, top, right, bottom, so passing b4, b2, b3, b1 restores the
        // padding saved above.
        button.setPadding(b4, b2, b3, b1);
    }

    @Override
    public void onActivityCreated(
            final android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) {
            return;
        }
        // Only a ViewerBase host is stored; the rest of this method then reads the book ID from
        // it.
        if (getActivity() instanceof ViewerBase) {
            mReader = (ViewerBase) getActivity();
        }

        String bookID = mReader.getBookID();
        if (bookID == null) {
            // A null book ID leaves every pane at its layout default and skips setting the switch
            // and creating imageLoader.
            return;
        }

        // 作品サンプルのときはアップロードを無効にする
        if (bookID.contains("-9-")) {
            uploadBookPane.setVisibility(View.GONE);
        } else {
            uploadBookPane.setVisibility(View.VISIBLE);
        }

        // 作品が無料ダウンロードの場合、アップロードは無効
        if (BuildConfig.FREEBOOK) {
            // Checked only in FREEBOOK builds.
            if (bookID.endsWith("-G-0")) {
                uploadBookPane.setVisibility(View.GONE);
            }
        }

        // These books lose upload, share, shop and read-mark controls, and onResume also skips the
        // next-book loader for them.
        if (bookID.startsWith("JPN-PHB-")) {
            // HONTSUKU BOOK
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "HONTSUKU disable share button");
            }
            uploadBookPane.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            visitShop.setVisibility(View.GONE);
            readmarkPane.setVisibility(View.GONE);
        }

        // Sharing stays available only while the current dealer ID equals "1000"; any other value,
        // including a differently selected shop, hides it.
        if (!"1000".equalsIgnoreCase(
                ShopSelectDialog.getCurrentDealerID(getActivity()))) {
            // 友達にすすめるを無効にする
            shareButton.setVisibility(View.GONE);
        }

        // Loads the stored read state into the switch; this fires onCheckedChanged, which writes
        // the same value back through setReadMark.
        finishStamp.setChecked(mReader.isReadFinished());
        imageLoader = new ImageLoader(mReader);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null) {
            return;
        }

        // Re-fetched here because onStop cleared mReader.
        if (getActivity() instanceof ViewerBase) {
            mReader = (ViewerBase) getActivity();
        }

        String bookID = mReader.getBookID();
        if (bookID == null) {
            return;
        }
        // Returning early here means the next-book and series panes stay hidden for these books.
        if (bookID.startsWith("JPN-PHB-")) {
            // HONTSUKU book, do not use seriesBooks
            return;
        }

        // restartLoader drops any earlier loader with this ID and builds a new one through
        // onCreateLoader, so the next-book data is reloaded on every resume; failures are
        // swallowed.
        if (this.isAdded()) {
            try {
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            } catch (Exception e) {
                if (Build.VERBOSE) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropped on stop so dialogs and callbacks that fire later see null and back out.
        mReader = null;
    }

    /*
     * 既読マークのグループボタン
     */
    @Override
    public void onGroupClicked(final int group, final int button) {

        if (mReader == null) {
            return;
        }

        // Any button other than on_text clears the read mark.
        if (button == R.id.on_text) {
            mReader.setReadMark(true);
        } else {
            mReader.setReadMark(false);
        }
    }

    /*
     * View.onClick interface
     */
    @Override
    public void onClick(final View v) {

        if (Build.VERBOSE_READER) {
            Log.d(LOG_TAG, "onClick");
        }

        if (mReader == null) {
            return;
        }

        ViewerBase reader = null;

        switch (v.getId()) {
        case R.id.finish_stamp:
            FirebaseSupport.logEvent(mReader, "bookview_a",
                    "end_finish_stamp");
            // Flipping the switch already runs onCheckedChanged, which calls setReadMark; the next
            // line then writes the same value a second time.
            finishStamp.setChecked(!finishStamp.isChecked());
            mReader.setReadMark(finishStamp.isChecked());
            break;
        case R.id.end_read:
            FirebaseSupport.logEvent(mReader, "bookview_a",
                    "end_shelf_back");
            if (mReader != null) {
                mReader.finishReader();
            }
            break;
        case R.id.share:
            FirebaseSupport.logEvent(mReader, "bookview_a", "end_share");

            // Without a default shop, the selection dialog is shown first and share runs from its
            // callback once a shop is picked.
            if (!ShopSelectDialog.useDefaultShop(getActivity())) {
                ShopSelectDialog dialog = new ShopSelectDialog(
                        getActivity());
                dialog.show(new ShopSelectDialog.ShopSelectCallback() {
                    @Override
                    public void onSelected() {
                        share();
                    }
                }, 2);
            } else {
                share();
            }
            break;

        case R.id.start_over:
            FirebaseSupport.logEvent(mReader, "bookview_a",
                    "end_start_over");
            if (mReader != null) {
                // Jumps to page 0 before hiding the end page, so the reader reappears at the start
                // of the book.
                mReader.jumpToPage(0, false);
                mReader.hideEndPage(true);
            }
            break;

        case R.id.series_title_pane:
            FirebaseSupport.logEvent(mReader, "bookview_a",
                    "end_series_title");
            openECBookInfo();
            break;

        case R.id.next_book_button:
        case R.id.next_book_pane:
            FirebaseSupport.logEvent(mReader, "bookview_a",
                    "end_series_next");
            openNextBook();
            break;
        case R.id.upload_book_pane:
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "onClick: upload");
            }
            FirebaseSupport.logEvent(mReader, "bookview_a", "end_upload");
            try {
                final Intent intent = new Intent(getActivity(),
                        BookshelfActivity.class);
                // CLEAR_TOP brings an existing bookshelf activity forward and closes the
                // activities above it; the extra tells it which book to upload.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("intent.arg.UPLOAD",
                        mReader.getBookID());
                startActivity(intent);
            } catch (Exception e) {
                if (Build.VERBOSE) {
                    e.printStackTrace();
                }
            }
            // The reader is finished even when starting the bookshelf failed, since that exception
            // is caught above.
            reader = mReader;
            if (reader != null) {
                mReader.finishReader();
            }
            break;

        case R.id.visit_shop:
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "onClick: shop");
            }
            if (!ShopSelectDialog.useDefaultShop(getActivity())) {
                ShopSelectDialog dialog = new ShopSelectDialog(
                        getActivity());
                dialog.show(new ShopSelectDialog.ShopSelectCallback() {
                    @Override
                    public void onSelected() {
                        try {
                            // mReader is read again inside the callback because onStop may have
                            // nulled it while the dialog was open, in which case a null parameter
                            // is passed.
                            final ShopLauncher.Parameter sp = (mReader != null) ? mReader.getShopParam() : null;
                            ShopLauncher.goShopUrl(getActivity(), sp, true, false);
                        } catch (Exception e) {
                            if (Build.VERBOSE) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1);
            } else {
                try {
                    final ShopLauncher.Parameter sp = (mReader != null) ? mReader.getShopParam() : null;
                    ShopLauncher.goShopUrl(getActivity(), sp, true);
                } catch (Exception e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    /*
     * Social to：友達にすすめる
     */
    private void share() {
        // A probe intent used to find every activity that accepts plain-text sends.
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        // Returning when nothing matches ensures targetIntents has at least one entry for the
        // remove(0) below.
        if (infos.isEmpty()) {
            return;
        }

        String dealerID = ShopSelectDialog.getCurrentDealerID(getActivity());
        String shopName = ShopSelectDialog.getCurrentShopName(getActivity());
        // The "30301" dealer is shared as dealer "1000", with the app's company string as the shop
        // name.
        if ("30301".equals(dealerID)) {
            dealerID = "1000";
            shopName = getString(R.string.company);
        }
        String body = UrlManager.getShareURL(dealerID, shopName,
                mReader.getBookTitle(), mReader.getBookID());
        String bodyFB = UrlManager.getShareURLFB(dealerID,
                mReader.getBookTitle(),
                mReader.getBookID());
        String pkg;
        List<Intent> targetIntents = new ArrayList<Intent>();
        Intent tIntent;
        Set<String> blackList = new HashSet<String>();
        for (ResolveInfo info : infos) {
            if (Build.DEBUG) {
                info.dump(new LogPrinter(Log.DEBUG, "LOG"), "--");
            }

            // Each target gets its own clone so per-package text and component settings don't leak
            // between entries.
            tIntent = (Intent) intent.clone();
            // The lowercased name is used only for the package comparison; the package name is set
            // unchanged on the intent.
            pkg = info.activityInfo.packageName.toLowerCase(Locale.US);
            if (pkg.equals("com.facebook.katana")) {
                tIntent.putExtra(Intent.EXTRA_TEXT, bodyFB);
            } else {
                tIntent.putExtra(Intent.EXTRA_TEXT, body);
            }

            if (Build.DEBUG) {
                Log.d(LOG_TAG, "pkg=" + info.activityInfo.packageName);
            }

            // 同じパッケージは一度だけ候補に加える
            if (!blackList.contains(info.activityInfo.packageName)) {
                tIntent.setPackage(info.activityInfo.packageName);
                tIntent.setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);
                targetIntents.add(tIntent);
                blackList.add(info.activityInfo.packageName);
            }
        }

        // The first target becomes the chooser's main intent and the rest go in
        // EXTRA_INITIAL_INTENTS, so the chooser lists exactly these explicit intents; the title is
        // null.
        Intent chooser = Intent.createChooser(targetIntents.remove(0),
                null);

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetIntents.toArray(new Parcelable[0]));
        startActivity(chooser);
    }

    /*
     * 表示/非表示を切り替える
     */
    public void setVisibility(final boolean isVisibility) {

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "setVisibility(" + isVisibility + ")");
        }

        try {
            // If the fragment is not attached, this fails before isVisibility changes, and the
            // catch below swallows the error.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            this.isVisibility = isVisibility;

            if (isVisibility) {
                // With "auto_finish_stamp" on (the default), showing the end page while on the
                // last page, e.g. page 99 of 100 (index totalPage - 1), marks the book read and
                // syncs the switch.
                boolean autoFinishStamp = SettingsViewer.get(mReader)
                        .getBoolean(
                                "auto_finish_stamp",
                                true);
                if (autoFinishStamp
                        && mReader.getCurrentPage() == (mReader
                        .getTotalPage()
                        - 1)) {
                    mReader.setReadMark(true);
                    finishStamp.setChecked(mReader.isReadFinished());
                }
                ft.show(this);
            } else {
                ft.hide(this);
            }

            // commitAllowingStateLoss lets this run after the activity has saved its state without
            // throwing, though the show or hide may then be lost on restore.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            if (Build.VERBOSE) {
                Log.e(LOG_TAG, "UI ERROR", e);
            }
        }
    }

    private void openNextBook() {
        if (mNextBookInfo == null) {
            return;
        }
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "openNextBook");
        }

        AlertDialog dialog = null;
        // Checked in priority order: a local copy opens directly, a deleted book shows a notice, a
        // purchased book goes to the bookshelf to download, a local sample opens, and otherwise
        // the shop path is used.
        if (mNextBookInfo.mBookDBID > 0) {
            readBook(mNextBookInfo.mBookID);
        } else if (mNextBookInfo.mBookDeleted) {
            String title = getActivity().getString(
                    R.string.books_deleted_message);
            title = String.format(title, mNextBookInfo.mTitle);
            dialog = CustomAlert.showInfo(getActivity(), title, null);
        } else if (mNextBookInfo.mBookPurchased) {
            final Intent intent = new Intent(getActivity(),
                    BookshelfActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TOP returns to an existing bookshelf activity, and the extra names the book it
            // should download before this reader closes.
            intent.putExtra("intent.arg.DOWNLOAD_BOOK",
                    mNextBookInfo.mBookID);
            startActivity(intent);
            mReader.finishReader();
        } else if (mNextBookInfo.mSampleDBID > 0) {
            readBook(mNextBookInfo.mSampleID);
        } else {
            // Without a default shop only a toast is shown; with one, the shop dialog follows.
            if (!ShopSelectDialog.useDefaultShop(getActivity())) {
                Toast vt = Toast.makeText(
                        getActivity().getApplicationContext(),
                        getString(R.string.shelf_no_book), Toast.LENGTH_LONG);
                vt.show();
            } else {
                getNextBookDialog();
            }

        }
        if (dialog != null) {
            ViewerBase reader = (ViewerBase) getActivity();
        }
    }

    private void readBook(final String bookID) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "readBook request: " + bookID);
        }
        // When no reader intent can be built for the ID, nothing happens and the current reader
        // stays open.
        Intent intent = Support.getReaderIntent(getActivity(), bookID);
        if (intent != null) {
            // A WARN_FORMAT extra marks a format the reader can't open, so a warning is shown
            // instead and the current reader stays open.
            String fileFormat =
                    intent.getStringExtra("intent.arg.WARN_FORMAT");
            if (fileFormat != null) {
                CustomAlert.showDialog(getActivity(),
                        R.drawable.ic_alert_warning,
                        fileFormat,
                        R.string.cannot_read_unsupported_format,
                        null);
                return;
            }
            startActivity(intent);
            // The current reader is finished only after the next book's activity is started.
            mReader.finishReader();
        }
    }

    private void getNextBookDialog() {
        final String dealerID = ShopSelectDialog.getCurrentDealerID(mReader);
        // 特定の販売店の場合、ダイアログなしで購入ページへ遷移
        if ("30301".equals(dealerID)) {
            // This dealer goes straight to a buy URL from getShopBuyUrl, while the dialog path
            // below uses getBookURL.
            final Uri url = UrlManager.getShopBuyUrl(dealerID,
                    null, mNextBookInfo.mBookID);
            UrlManager.jumpToUrl(getActivity(), url, true, dealerID);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                mReader);

        // The message template is filled with the current shop's name.
        String itemMessage = String.format(
                getActivity().getString(R.string.endpage_shop_msg),
                ShopSelectDialog.getCurrentShopName(getActivity()));

        builder.setTitle(R.string.shop_title)
                .setIcon(R.drawable.ic_action_info)
                .setMessage(itemMessage);

        builder.setNeutralButton(R.string.open_shop_page,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        try {
                            final Uri url = UrlManager.getBookURL(dealerID,
                                    mNextBookInfo.mBookID);
                            final Intent intent = new Intent(
                                    Intent.ACTION_VIEW, url);
                            // The reader finishes only if the VIEW intent starts; if it throws,
                            // the reader stays open.
                            startActivity(intent);
                            mReader.finishReader();
                        } catch (Exception e) {
                            if (Build.VERBOSE) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /*
     * 本のタイトルをタップしたとき、作品紹介を表示
     */
    private void openECBookInfo() {
        try {
            ViewerBase reader = (ViewerBase) getActivity();
            // The container's margins are set to the status bar height and navigation bar height
            // so the info fragment sits between the system bars; its layout params must be
            // LinearLayout params for the cast.
            ViewGroup filterLayout = (ViewGroup) reader
                    .findViewById(R.id.entire_page2);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) filterLayout
                    .getLayoutParams();
            p.topMargin = reader.getStatusBarHeight();
            p.bottomMargin = reader.getNavigationBarSize().y;
            filterLayout.setLayoutParams(p);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = new ECBookInfo();

            Bundle args = new Bundle();
            String bookID = mReader.getBookID();
            args.putString("bookID", bookID);
            // readNormal is false for IDs containing "-9-", the sample marker used in
            // onActivityCreated.
            args.putBoolean("readNormal",
                    bookID.contains("-9-") ? false : true);

            args.putBoolean("fromReaderEnd", true);
            fragment.setArguments(args);
            // replace removes whatever fragment the container held; plain commit throws if the
            // host state is already saved, and that is caught below.
            ft.replace(R.id.entire_page2, fragment).commit();
            // Set only when the transaction was built without error, so isECBookInfo stays false
            // after a failure.
            ecBook = (ECBookInfo) fragment;
        } catch (Exception e) {
            if (Build.VERBOSE) {
                e.printStackTrace();
            }
        }
        // Outside the try so the options menu is rebuilt whether or not opening succeeded.
        getActivity().invalidateOptionsMenu();
    }

    public void closeECBookInfo() {
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "closeECBookInfo()");
        if (ecBook != null) {
            ecBook.close();
            // Cleared after closing so a second call does nothing.
            ecBook = null;
        }
    }

    public boolean isECBookInfo() {
        if (Build.VERBOSE)
            Log.d(LOG_TAG, "isECBookInfo()");
        return (ecBook != null);
    }

    /*
     * ローダーコールバック
     */
    @Override
    public Loader<ECBookInfoLoader.NextBookInfo> onCreateLoader(final int id,
            final Bundle args) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "onCreateLoader");
        }
        // Built from the host and its book ID; forceLoad starts loading at once instead of waiting
        // for the loader to be started.
        Loader<ECBookInfoLoader.NextBookInfo> loader = new ECBookInfoLoader(
                mReader, mReader.getBookID());
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(
            final Loader<ECBookInfoLoader.NextBookInfo> loader,
            final ECBookInfoLoader.NextBookInfo data) {
        // A null result leaves the panes as they were.
        if (data == null) {
            return;
        }
        if (data.nextBook != null) {
            mNextBookInfo = data.nextBook;
            // mNextBookInfo is stored even when its title is null, but the pane is shown only when
            // a title is present.
            if (mNextBookInfo != null && mNextBookInfo.mTitle != null) {
                TextView textView = (TextView) nextBookPane
                        .findViewById(R.id.next_book_title);
                textView.setText(mNextBookInfo.mTitle);

                nextBookPane.setVisibility(View.VISIBLE);

                ImageView imageView = (ImageView) nextBookPane
                        .findViewById(R.id.next_book_thumbnail);
                // The thumbnail is requested only while the host is attached and a URL exists,
                // with the gray cover as placeholder; otherwise the image is hidden and the title
                // stays.
                if (mReader != null && mNextBookInfo.mThumbUrl != null) {
                    imageLoader.DisplayImage(mNextBookInfo.mThumbUrl,
                            imageView,
                            R.drawable.cover_gray_ebooklogo,
                            88,
                            128);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        // The series pane is only ever shown here, never hidden again, so it stays visible for the
        // life of this view.
        if (data.seriesBooks != null && data.seriesBooks.size() > 0) {
            seriesTitlePane.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is released here; mNextBookInfo keeps the last result.
     */
    @Override
    public void onLoaderReset(
            final Loader<ECBookInfoLoader.NextBookInfo> loader) {
    }

    /*
     * 操作パネルの表示位置を変更する
     */
    public void changeTitleBarPosition(final int statusbarHeight) {

        // ActionBarに代わるダミーViewの場合
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) dummy_actionbar
                .getLayoutParams();
        p.setMargins(p.leftMargin, statusbarHeight, p.rightMargin,
                p.bottomMargin);

        dummy_actionbar.setLayoutParams(p);
    }

    public void changeMenuPosition(final Point barCurrentSize) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "changeMenuPosition(" + barCurrentSize + ")");
        }
        // Right and bottom padding take the bar size, so for example a bottom navigation bar of
        // (0, 96) gives 96 bottom padding and 0 right padding.
        endPageView.setPadding(endPageView.getPaddingLeft(),
                endPageView.getPaddingTop(),
                barCurrentSize.x,
                barCurrentSize.y);
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "padding right[" + endPageView.getPaddingRight() +
                    "] bottom[" + endPageView.getPaddingBottom() +
                    "]");
        }
    }

    @Override
    public void onCheckedChanged(
            final CompoundButton buttonView,
            final boolean isChecked) {
        // During onActivityCreated's setChecked, mReader is already set, so the initial state is
        // written back too.
        if (mReader == null) {
            return;
        }
        // The switch already holds isChecked here, and CompoundButton does not notify again for an
        // unchanged value, so this cannot recurse.
        finishStamp.setChecked(isChecked);
        mReader.setReadMark(isChecked);
    }
}
