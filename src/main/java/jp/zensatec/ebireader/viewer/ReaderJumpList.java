/*
 * Shows a book's chapters as a tappable jump list inside the reader and moves the reader to the
 * chapter picked. onCreateView builds the list and the translation table, onActivityCreated binds
 * the hosting ViewerBase, and only then can load() fill the adapter from the reader's chapters.
 * The adapter draws each row and, on the image layout, asks the reader for thumbnails, caching
 * them in thumbMap by chapter name and then chapter index. Tapping a row logs an analytics event
 * and calls jumpToChapter; setStatusBarHeight shifts the placeholder bar below the status bar.
 */
package jp.zensatec.ebireader.viewer;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

public class ReaderJumpList extends Fragment implements OnItemClickListener {
    private ViewerBase mReader;
    private View mDummyActionBar;
    private ListView mListView;
    private JumpAdapter mAdapter;
    /**
     * Localized bookmark label; a row whose chapter name equals it shows the bookmark icon.
     */
    private String mBookmarkString;
    /**
     * Maps a chapter name with spaces removed to the name shown when the device language is not
     * Japanese.
     */
    private Map<String,String> transMap;
    // "title","page"
    private Map<String,Map<Integer, Bitmap>> thumbMap;

    private final static String LOG_TAG = ReaderJumpList.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Build.VERBOSE){
            Log.i(LOG_TAG, "==> onCreateView");
        }
        View v = inflater.inflate(R.layout.reader_jump_list, container, false);
        mDummyActionBar = v.findViewById(R.id.dummy_actionbar);
        mListView = (ListView)v.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setVerticalFadingEdgeEnabled(false);

        String[] transString = getResources().getStringArray(R.array.jumpTranslation);

        transMap = new HashMap<>();
        for (String transEntry : transString) {
            // The limit of 2 splits only at the first '|', so "A|B|C" gives key "A" and value
            // "B|C"; an entry with no '|' makes arr[1] throw ArrayIndexOutOfBoundsException.
            String[] arr = transEntry.split("\\|", 2);
            transMap.put(arr[0], arr[1]);
        }

        thumbMap = new HashMap<>();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(Build.VERBOSE){
            Log.i(LOG_TAG, "==> onActivityCreated");
        }
        // The host activity must be a ViewerBase, or this cast throws ClassCastException; load()
        // and onItemClick do nothing until this has run.
        mReader = (ViewerBase)getActivity();
        mBookmarkString = mReader.getString(R.string.bookmark);
    }

    @Override
    public void onResume() {
        super.onResume();        
        if(Build.VERBOSE){
            Log.i(LOG_TAG, "onResume()");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mReader == null){
            return;
        }
        // ArrayAdapter reports each row's position as its id, so the id indexes the adapter
        // directly.
        BookChapter ch = mAdapter.getItem((int)id);
        if(ch == null){
            return;
        }
        FirebaseSupport.logEvent(mReader, "bookview_a", "submenu_page_move");
        mReader.jumpToChapter(ch);
    }

    public void load() {
        if(Build.VERBOSE){
            Log.i(LOG_TAG, "load()");
        }
        if(mReader == null){
            return;
        }
        if (mAdapter == null) {
            // XmdfViewerActivity gets the text-only row layout; every other reader gets the layout
            // with thumbnail and bookmark views.
            int resource = (mReader instanceof XmdfViewerActivity) ? R.layout.reader_jump_item_moji : R.layout.reader_jump_item_image;
            mAdapter = new JumpAdapter(mReader, resource);
        }
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        }
        BookChapter[] chapter = mReader.getChapter();
        // Clearing first makes repeated load() calls replace the rows instead of appending
        // duplicates.
        mAdapter.clear();
        if (chapter != null) {
            for (BookChapter ch : chapter) {
                // Chapters carrying this fixed marker name are left out of the list.
                if ("\u975e\u8868\u793a".equals(ch.getName())) continue;

                if (!Locale.getDefault().getLanguage().contains("ja")) {
                    String name = transMap.get(ch.getName().replaceAll("[\u3000 ]", ""));
                    if (name != null) {
                        // This renames the BookChapter object itself, so the reader sees the
                        // translated name as well.
                        ch.mName = name;
                    }
                }
                mAdapter.add(ch);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setStatusBarHeight(int height) {
        LayoutParams params = mDummyActionBar.getLayoutParams();
        // The placeholder's parent must give it MarginLayoutParams, or this cast fails.
        MarginLayoutParams targetParams = (MarginLayoutParams)params;
        targetParams.setMargins(targetParams.leftMargin, height, targetParams.rightMargin, targetParams.bottomMargin);

        ActionBar actionBar = getActivity().getActionBar();
        int actionBarHeight = actionBar.getHeight();
        // The height is copied only when the action bar has been measured (height above zero) and
        // differs, so an unmeasured bar leaves the placeholder's height alone.
        if(actionBarHeight > 0 && mDummyActionBar.getHeight() != actionBarHeight){
            params.height = actionBarHeight;
        }

        // params and targetParams are the same object, so reapplying it commits both the top
        // margin and any height change.
        mDummyActionBar.setLayoutParams(targetParams);
    }

    class JumpAdapter extends ArrayAdapter<BookChapter>{
        private LayoutInflater mInflater;
        private int mLayout;
        private String mPageFormat;

        private class ViewHolder{
            ImageView thumb;
            ImageView bookmark;
            TextView  chapter;
            TextView  page;
        }

        public JumpAdapter(Context context, @LayoutRes int resource) {
            super(context, resource);

            if(Build.VERBOSE){
                Log.i(LOG_TAG, "JumpAdapter("+resource+")");
            }

            mLayout = resource;
            mInflater = LayoutInflater.from(context);
            mPageFormat = context.getString(R.string.page);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
                holder = new ViewHolder();
                // Only the image layout's root carries this id; for the text layout thumb and
                // bookmark stay null and the checks below skip them.
                if (convertView.getId() == R.id.reader_jump_item_image) {
                    holder.thumb = (ImageView)convertView.findViewById(R.id.thumb);
                    holder.bookmark = (ImageView)convertView.findViewById(R.id.bookmark);
                }
                holder.chapter = (TextView)convertView.findViewById(R.id.chapter);
                holder.page = (TextView)convertView.findViewById(R.id.page);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            BookChapter chapter = getItem(position);

            // サムネイル
            if (holder.thumb != null) {
                // A miss shows the gray placeholder and starts a load; the bitmap appears on a
                // later getView for this row once the callback has stored it.
                Bitmap bmp = getThumb(chapter);
                if (bmp != null) {
                    if(Build.VERBOSE){
                        Log.i(LOG_TAG, "thumb("+bmp.getWidth()+", "+bmp.getHeight()+")");
                    }
                    holder.thumb.setImageBitmap(bmp);
                }
                else {
                    holder.thumb.setImageResource(R.drawable.cover_gray_ebooklogo);
                }
            }
            // ブックマーク
            if (holder.bookmark != null) {
                holder.bookmark.setVisibility(mBookmarkString.equals(chapter.getName())?View.VISIBLE:View.GONE);
            }
            // タイトル
            holder.chapter.setText(chapter.getName());
            // ページ
            holder.page.setVisibility(View.VISIBLE);
            // Visibility is reset to VISIBLE first because recycled rows may have been hidden; a
            // negative page hides the text but keeps its space with INVISIBLE.
            if (chapter.uiPage < 0) {
                // ページ消す
                holder.page.setVisibility(View.INVISIBLE);
            }
            else {
                // ページ数を設定
                holder.page.setText(String.format(mPageFormat, chapter.uiPage));
            }

            return convertView;
        }

        /**
         * サムネイルを取得する.このメソッドでは読み込み処理は発行するだけ.
         * @param chapter 対象チャプタ
         * @return Bitmap
         */
        private Bitmap getThumb(BookChapter chapter){
            // チャプタに設定されたサムネイルがviewerにあるか確認する
            Map<Integer,Bitmap> page_bmp = null;
            Bitmap bmp = null;
            // Thumbnails are grouped by chapter name, then by chapter index, so chapters sharing a
            // name share one inner map.
            if(thumbMap.containsKey(chapter.getName())){
                page_bmp = thumbMap.get(chapter.getName());
            }

            if(Build.VERBOSE){
                Log.i(LOG_TAG, "title["+chapter.getName()+"] page_bmp["+page_bmp+"]");
            }

            // An empty inner map records that this name has been seen but holds no bitmap yet.
            if(page_bmp == null){
                page_bmp = new HashMap<Integer,Bitmap>();
                // ページ情報が読み込まれていないという印をつける
                thumbMap.put(chapter.getName(), page_bmp);
            }
            else{
                // ページが読み込まれているか確認する
                if(page_bmp.containsKey(chapter.mIndex)) {
                    bmp = page_bmp.get(chapter.mIndex);
                }
                if(Build.VERBOSE){
                    Log.i(LOG_TAG, "page["+chapter.mIndex+"] bmp["+bmp+"]");
                }
            }

            if(bmp == null){
                // ページが無い状態なので読み込み処理を発行
                page_bmp.remove(chapter.mIndex);
                final Map<Integer,Bitmap> pb = page_bmp;
                // The callback stores the thumbnail under the page number the reader reports, in
                // the same inner map this lookup reads.
                mReader.getThumbnailBitmap(chapter.mIndex, new ViewerBase.ThumbnailListener() {
                    @Override
                    public void onReadEnd(int page, Bitmap thumbnail) {
                        if(Build.VERBOSE){
                            Log.i(LOG_TAG, "onReadEnd("+page+", "+thumbnail+")");
                        }
                        if(thumbnail != null){
                            // A null thumbnail is not stored, leaving the index absent so the next
                            // getView requests it again.
                            pb.put(page, thumbnail);
                        }
                    }
                });
            }

            return bmp;
        }
    }
}
