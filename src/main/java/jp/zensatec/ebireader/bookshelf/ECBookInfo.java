/*
 * Shows the other books of the same series as the given book, loaded in the background by
 * ECBookInfoLoader from the book ID argument, with one row per book offering read, download, or
 * sample and buy actions. Each onResume restarts the loader, and onLoadFinished either installs a
 * new ECBookAdapter or shows the empty view. Row buttons share one click handler that finds its
 * book from the row position stored in the button's tag. It then opens the reader, asks
 * BookshelfActivity to download, fetches a sample link through DownloadEBDLTask, or goes through
 * shop selection to confirmToBuy. selfBookID, set in onResume, is read by getView to disable the
 * row of the book already open.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.data.ECBookInfoLoader;
import jp.zensatec.ebireader.net.EBITrunkClient;
import jp.zensatec.ebireader.net.EBITrunkException;
import jp.zensatec.ebireader.shop.ShopSelectDialog;
import jp.zensatec.ebireader.shop.UrlManager;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;
import jp.zensatec.ebireader.viewer.ViewerBase;

/**
 * Display same series books list fragment as overlay book shelf activity.<br/>
 * This fragment is displayed by overlay.
 */
public class ECBookInfo extends ListFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<ECBookInfoLoader.NextBookInfo> {
    private static final String LOG_TAG = "ECBookInfo";

    /**
     * Argument keys read from getArguments(); ECBookInfoActivity supplies bookID and
     * finishAtClose.
     */
    public static final String ARG_BOOK_ID = "bookID";
    public static final String ARG_READ_NORMAL = "readNormal";
    public static final String ARG_FINISH_AT_CLOSE = "finishAtClose";
    public static final String ARG_FROM_READER_END = "fromReaderEnd";
    private static final int LOADER_ID = 1;

    /**
     * ID of the book currently being read, non-null only when the readNormal argument is true;
     * getView disables the matching row.
     */
    private String selfBookID;
    /**
     * Held by reference because onCreateView may renumber this view, after which
     * android.R.id.empty no longer finds it.
     */
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "==> onCreateView: tag=" + getTag());
        View v = inflater.inflate(R.layout.ecbookinfo_list , container, false);
        int eid;

        emptyView = v.findViewById(android.R.id.empty);
        // getIdentifier returns 0 when the framework has no such name, so each renumbering is
        // skipped in that case; otherwise the empty, progress and list container views take the
        // framework's internal IDs so ListFragment's own lookups find them in this custom layout.
        eid = Resources.getSystem().getIdentifier("internalEmpty", "id", "android" );
        if (eid != 0) {
            if (Build.DEBUG) Log.d(LOG_TAG, "internalEmpty: " + eid);
            if (emptyView != null) {
                emptyView.setId(eid);
            }
        }

        eid = Resources.getSystem().getIdentifier("progressContainer", "id", "android" );
        if (eid != 0) {
            if (Build.DEBUG) Log.d(LOG_TAG, "progressContainer: " + eid);
            View e = v.findViewById(android.R.id.progress);
            if (e != null) {
                e.setId(eid);
            }
        }

        eid = Resources.getSystem().getIdentifier("listContainer", "id", "android" );
        ListView lv = (ListView)v.findViewById(android.R.id.list);
        // Rows are not focusable, so focus and clicks can reach the buttons inside each row.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setItemsCanFocus(false);
        if (eid != 0) {
            if (Build.DEBUG) Log.d(LOG_TAG, "listContainer: " + eid);
            // The list's direct parent is taken as the list container, so the layout must wrap the
            // list in its own container view.
            View e = (View)lv.getParent();
            if (e != null) {
                e.setId(eid);
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERBOSE) Log.d(LOG_TAG, "==> onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERBOSE) Log.d(LOG_TAG, "==> onResume");

        // Reset on every resume so that when readNormal is false no row stays disabled from an
        // earlier value.
        selfBookID = null;
        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_READ_NORMAL)) {
            selfBookID = args.getString(ARG_BOOK_ID);
        }

        if (isAdded()) {
            try {
                // restartLoader drops any earlier result and loads again each time the fragment
                // resumes; failures are only printed in verbose builds.
                getLoaderManager().restartLoader(LOADER_ID, getArguments(), this);
            } catch (Exception ex) {
                if (Build.VERBOSE) ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (Build.DEBUG) Log.d(LOG_TAG, "onClick");
    }

    public void close() {
        closeThis();
    }

    private void closeThis() {
        Bundle args = getArguments();
        // With finishAtClose set, the host activity is finished first; the fragment removal is
        // still attempted, and any exception from it is swallowed.
        if (args != null && args.getBoolean(ARG_FINISH_AT_CLOSE)) {
            getActivity().finish();
        }
        try {
            FragmentManager mgr = getFragmentManager();
            FragmentTransaction tr = mgr.beginTransaction();
            tr.remove(this);
            tr.commit();
        } catch (Exception ex) {
            if (Build.VERBOSE) ex.printStackTrace();
        }
    }

    @Override
    public Loader<ECBookInfoLoader.NextBookInfo> onCreateLoader(int id, Bundle args) {
        if (Build.VERBOSE) Log.i(LOG_TAG, "onCreateLoader: id=" + id);
        // args is the bundle given to restartLoader, which onResume takes from the fragment
        // arguments. forceLoad starts the background load at once instead of waiting for the
        // loader to be started.
        ECBookInfoLoader l = new ECBookInfoLoader(getActivity(), args.getString(ARG_BOOK_ID));
        l.forceLoad();
        return l;
    }

    @Override
    public void onLoadFinished(Loader<ECBookInfoLoader.NextBookInfo> loader, ECBookInfoLoader.NextBookInfo info) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onLoadFinished");

        // A null result or null seriesBooks shows the empty view; a non-null but empty list
        // installs an adapter with no rows and hides the empty view.
        if ((info != null) && (info.seriesBooks != null)) {
            emptyView.setVisibility(View.GONE);

            ECBookAdapter adapter =
                new ECBookAdapter(getActivity(), R.layout.ecbookinfo_item, info.seriesBooks);
            setListAdapter(adapter);
        } else {
            setListAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<ECBookInfoLoader.NextBookInfo> loader) {
        // The adapter is dropped so the list keeps no reference to the released result.
        setListAdapter(null);
    }

    /**
     * One listener serves every button in every row; the row position travels in the button's tag.
     */
    private class ECBookAdapter extends ArrayAdapter<ECBookInfoLoader.ECBook> implements View.OnClickListener {
        LayoutInflater mInflater;

        public ECBookAdapter(Context context, int resource, List<ECBookInfoLoader.ECBook> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only when its tag holds a ViewHolder; anything else is
            // inflated afresh.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = mInflater.inflate(R.layout.ecbookinfo_item, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.download = (Button)convertView.findViewById(R.id.download);
                holder.download.setOnClickListener(this);
                holder.storePane = convertView.findViewById(R.id.store);
                holder.sampleButton = (Button)convertView.findViewById(R.id.sample);
                holder.sampleButton.setOnClickListener(this);
                holder.buyButton = (Button)convertView.findViewById(R.id.buy);
                holder.buyButton.setOnClickListener(this);
                holder.readButton = (Button)convertView.findViewById(R.id.read);
                holder.readButton.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            ECBookInfoLoader.ECBook bookInfo = getItem(position);
            holder.title.setText(bookInfo.mTitle);

            // Sample and buy are hidden for every row here; only the store pane branch below
            // shows them again.
            holder.sampleButton.setVisibility(View.GONE);
            holder.buyButton.setVisibility(View.GONE);

            // The row of the open book is disabled and shows no action buttons.
            if (selfBookID != null && selfBookID.equals(bookInfo.mBookID)) {
                holder.title.setEnabled(false);
                holder.download.setVisibility(View.GONE);
                holder.storePane.setVisibility(View.GONE);
                holder.readButton.setVisibility(View.GONE);
            } else if (BuildConfig.FREEBOOK && bookInfo.mBookID != null && selfBookID != null
                    && bookInfo.mBookID.equals(selfBookID.replace("-G-0", "-0-0"))) {
                // フリー本（「-G-0」のDLC）に対応する電子本も、表示中の本と同じものとして扱う
                holder.title.setEnabled(false);
                holder.download.setVisibility(View.GONE);
                holder.storePane.setVisibility(View.GONE);
                holder.readButton.setVisibility(View.GONE);
            } else {
                holder.title.setEnabled(true);
                // Example: a book with mBookDBID 5 shows only Read; with mBookDBID 0 and purchased
                // it shows only Download; with mBookDBID 0 and not purchased it shows the store
                // pane with Sample and Buy. Each visible button gets this row's position as its
                // tag on every bind, because recycled rows carry stale positions.
                if (bookInfo.mBookDBID != 0) {
                    holder.download.setVisibility(View.GONE);
                    holder.storePane.setVisibility(View.GONE);
                    holder.readButton.setVisibility(View.VISIBLE);
                    holder.readButton.setTag(position);
                } else if (bookInfo.mBookPurchased) {
                    holder.download.setVisibility(View.VISIBLE);
                    holder.download.setTag(position);
                    holder.storePane.setVisibility(View.GONE);
                    holder.readButton.setVisibility(View.GONE);
                } else {
                    holder.download.setVisibility(View.GONE);
                    holder.storePane.setVisibility(View.VISIBLE);
                    holder.sampleButton.setVisibility(View.VISIBLE);
                    holder.sampleButton.setTag(position);
                    holder.buyButton.setVisibility(View.VISIBLE);
                    holder.buyButton.setTag(position);
                    holder.readButton.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The view ID picks the action; the tag is the Integer position written by getView for
            // the row now shown.
            final int id = v.getId();
            final ECBookInfoLoader.ECBook info = getItem((Integer)v.getTag());
            if (Build.VERBOSE) Log.d(LOG_TAG, "ECBookAdapter#onClick: " + info.mTitle);

            if (id == R.id.buy) {
                FirebaseSupport.logEvent(getActivity(), "viewshelf_a", "series_buy");
                // A null SKU or the literal string "null" ignores the tap; confirmToBuy repeats
                // the same check.
                if (info.mBookSKU == null || "null".equalsIgnoreCase(info.mBookSKU)) {
                    return;
                }
                final Activity activity = getActivity();
                // Without a default shop the selection dialog comes first and the purchase
                // confirmation starts only from its callback; the 1 is passed through unchanged.
                if (!ShopSelectDialog.useDefaultShop(activity)) {
                    ShopSelectDialog dlg = new ShopSelectDialog(activity);
                    dlg.show(new ShopSelectDialog.ShopSelectCallback() {
                        @Override
                        public void onSelected() {
                            // 書店選択ダイアログで書店が選ばれた後に購入確認へ進む
                            confirmToBuy(activity, info.mBookSKU, info.mBookID);
                        }
                    }, 1);
                } else {
                    confirmToBuy(activity, info.mBookSKU, info.mBookID);
                }
            } else if (id == R.id.sample) {
                FirebaseSupport.logEvent(getActivity(), "viewshelf_a", "series_sample_book");
                // mSampleDBID above 0 opens the sample by mSampleID. Otherwise the sample SKU must
                // be longer than one character and not "null" to be fetched through
                // DownloadEBDLTask; if neither holds, nothing happens.
                if (info.mSampleDBID > 0) {
                    readBook(info.mSampleID);
                } else if (info.mSampleSKU != null && info.mSampleSKU.length() > 1
                        && !"null".equalsIgnoreCase(info.mSampleSKU)) {
                    DownloadEBDLTask task = new DownloadEBDLTask(getActivity());
                    task.execute(info.mSampleSKU);
                }
            } else if (id == R.id.read) {
                FirebaseSupport.logEvent(getActivity(), "viewshelf_a", "series_reader");
                // The full book is preferred over the sample when both have a positive DB ID; with
                // neither, the tap does nothing.
                String bookID = null;
                if (info.mBookDBID > 0)
                    bookID = info.mBookID;
                else if (info.mSampleDBID > 0)
                    bookID = info.mSampleID;
                if (bookID != null)
                    readBook(bookID);
            } else if (id == R.id.download) {
                FirebaseSupport.logEvent(getActivity(), "viewshelf_a", "series_download");
                // A deleted book only gets an information dialog with its title in the message.
                // Otherwise BookshelfActivity is brought forward with CLEAR_TOP and the book ID as
                // a download request, and this activity finishes.
                if (info.mBookDeleted) {
                    CustomAlert.showInfo(getActivity(),
                            String.format(getActivity().getString(R.string.books_deleted_message), info.mTitle),
                            null);
                } else {
                    try {
                        Intent i = new Intent(getActivity(), BookshelfActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("intent.arg.DOWNLOAD_BOOK", info.mBookID);
                        startActivity(i);
                        getActivity().finish();
                    } catch (Exception ex) {
                        if (Build.VERBOSE) ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Opens the reader for a book ID. A null intent from Support.getReaderIntent does nothing,
         * and an intent with a WARN_FORMAT extra shows a warning instead of opening. After a
         * start, the current activity closes, through finishReader when it is a ViewerBase.
         */
        private void readBook(String id) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "readBook request: " + id);

            Intent i = Support.getReaderIntent(getActivity(), id);
            if (i != null) {
                if (i.getStringExtra("intent.arg.WARN_FORMAT") != null) {
                    CustomAlert.showDialog(getActivity(), R.drawable.ic_alert_warning,
                            i.getStringExtra("intent.arg.WARN_FORMAT"),
                            R.string.cannot_read_unsupported_format, null);
                    return;
                }
                startActivity(i);
                if (getActivity() instanceof ViewerBase) {
                    ((ViewerBase)getActivity()).finishReader();
                } else {
                    getActivity().finish();
                }
            }
        }

        private class ViewHolder {
            TextView title;
            Button download;
            View storePane;
            Button sampleButton;
            Button buyButton;
            Button readButton;
        }
    }

    /**
     * Fetches a download link for a SKU off the main thread, then hands it as the data URI to
     * BookshelfActivity; it relies on mContext from AsyncTaskBase, set in the constructor.
     */
    public static class DownloadEBDLTask extends AsyncTaskBase<String, Void, Integer> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards;
         * meaningful only when the result is 0.
         */
        private String ebdl;

        public DownloadEBDLTask(Context c) {
            mContext = c;
        }

        @Override
        protected void onPreExecute() {
            // Passes the in-connection message and a true flag to the base class's onPreExecute.
            super.onPreExecute(mContext, R.string.in_connection, true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Only the first parameter is used; the caller passes exactly one SKU.
            String bookSKU = params[0];

            try {
                EBITrunkClient client = new EBITrunkClient(mContext);

                ebdl = client.downloadEbdl(bookSKU);

                if (Build.VERBOSE) Log.d(LOG_TAG, "ebdl: " + ebdl);
            } catch (EBITrunkException e) {
                if (Build.VERBOSE) e.printStackTrace();
                // The value from handleTrunkError becomes the result; onPostExecute sends any
                // nonzero value to displayError.
                return handleTrunkError(e.code, e.errResID);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result != 0) {
                displayError();
            } else {
                Intent i = new Intent(mContext, BookshelfActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The fetched link is parsed as the intent's data URI, which BookshelfActivity
                // receives with CLEAR_TOP.
                i.setData(Uri.parse(ebdl));
                mContext.startActivity(i);
            }
        }
    }

    /**
     * Public static so the shop-selection callback and other callers can use it. A null or "null"
     * SKU returns at once. The dealer ID is read once and captured for the dialog button. One
     * dealer skips confirmation; every other dealer gets a dialog naming the current shop. Both
     * paths call clearECBookTime for the book, then jump to the shop purchase URL.
     */
    public static void confirmToBuy(final Activity activity, final String bookSKU, final String bookID) {

        if (bookSKU == null) return;
        if (bookSKU.equalsIgnoreCase("null")) return;

        final String dealerID = ShopSelectDialog.getCurrentDealerID(activity);

        // この書店の場合は確認ダイアログを出さず、すぐに購入画面へ遷移させる
        if ("30301".equals(dealerID)) {
            ECBookInfoLoader.clearECBookTime(activity.getApplicationContext(), bookID);

            // 直接購入画面へ遷移する
            Uri shopBuyUrl = UrlManager.getShopBuyUrl(dealerID, bookSKU, bookID);
            UrlManager.jumpToUrl(activity, shopBuyUrl, true, dealerID);
            return;
        }

        // The message template is filled with the current shop name.
        String msg = String.format(
                activity.getString(R.string.open_shop_message),
                ShopSelectDialog.getCurrentShopName(activity));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.shop_title).setIcon(R.drawable.ic_action_info)
            .setMessage(msg);
        builder.setPositiveButton(R.string.open_shop_cart, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from building or opening the URL is swallowed so a tap on the
                // dialog button cannot crash the activity.
                try {
                    ECBookInfoLoader.clearECBookTime(activity.getApplicationContext(), bookID);

                    Uri shopBuyUrl = UrlManager.getShopBuyUrl(dealerID, bookSKU, bookID);
                    UrlManager.jumpToUrl(activity, shopBuyUrl, true, dealerID);
                } catch (Exception ex) {
                    if (Build.VERBOSE) ex.printStackTrace();
                }
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
