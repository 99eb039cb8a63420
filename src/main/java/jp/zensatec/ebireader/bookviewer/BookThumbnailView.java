/*
 * A horizontal thumbnail strip that is shown and hidden over a book viewer. It reads the binding
 * direction, page count and current page from the loader. show() builds the adapter on first use,
 * scrolls to the current page, then attaches the adapter and layout manager. hide() detaches the
 * adapter, which makes resetPosition() do nothing until the next show().
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.viewer.ViewerBase;

public class BookThumbnailView extends RecyclerView {

	private static final String LOG_TAG = BookThumbnailView.class.getSimpleName();
	private LayoutInflater mLayoutInflater = null;
	private BookThumbnailAdapter mBookThumbnailAdapter;
	private LinearLayoutManager mLinearLayoutManager;
	/**
	 * Filled once in init and used for the scroll offset of half the screen width.
	 */
	private Point mScreenSize;

	public interface OnClickItemListener {
		public void onClickItem(View view, int position);
	}

	public BookThumbnailView(Context context) {
		super(context);
		init(context);
	}

	public BookThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BookThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	//
	// サムネイル用の内部初期化処理
	//
	private void init(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		// getSize writes into this point, so it must exist before the call.
		mScreenSize = new Point(0, 0);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getSize(mScreenSize);
		mLinearLayoutManager = new LinearLayoutManager(context);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
	}

	//
	// 表示処理のセットアップ
	//
	private void setup(ViewerBase loader, OnClickItemListener listener) {
		boolean reverse = false;
		// When the binding value is 1, the strip runs in reverse.
		int stich = loader.getStich();
		// 綴じ方向が 1 の場合は逆順に並べる
		if (stich == 1) {
			reverse = true;
		}
		int totalPage = loader.getTotalPage();
		int currentPage = loader.getCurrentPage();

		// The adapter is built only once. Later calls keep the first loader, direction, page count
		// and listener.
		if (mBookThumbnailAdapter == null) {
			mBookThumbnailAdapter = new BookThumbnailAdapter(mLayoutInflater, loader, reverse, totalPage, listener);
		}

		if (reverse) {
			// The offset puts the thumbnail's left edge at mid-screen: on a 1080-pixel-wide screen
			// it lands at 540. Reversed, page 2 of 10 becomes position 7.
			mLinearLayoutManager.scrollToPositionWithOffset(totalPage - 1 - currentPage, mScreenSize.x / 2);
		} else {
			mLinearLayoutManager.scrollToPositionWithOffset(currentPage, mScreenSize.x / 2);
		}
	}

	//
	// サムネイルを表示する
	//
	public void show(ViewerBase loader, OnClickItemListener listener) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "show(" + loader + ", " + listener + ")");
		// setup must come first so that setAdapter receives the adapter it creates.
		setup(loader, listener);
		setAdapter(mBookThumbnailAdapter);
		setLayoutManager(mLinearLayoutManager);
		setVisibility(VISIBLE);
	}

	//
	// サムネイルを非表示にする
	//
	public void hide() {
		if (Build.VERBOSE) Log.d(LOG_TAG, "hide()");
		// Removing the adapter lets resetPosition tell that the strip is hidden.
		setAdapter(null);
		setVisibility(GONE);
	}

	//
	// サムネイルが表示されているか
	//
	public boolean isShow() {
		return getVisibility() == VISIBLE;
	}

	//
	// サムネイルの表示を開いたときのページの位置にセット(位置の補正)
	//
	public void resetPosition(ViewerBase loader) {

		if (getAdapter() == null) {
			return;
		}

		int currentPage = loader.getCurrentPage();
		int stich = loader.getStich();
		if (stich == 1) {
			// Same reverse mapping as the adapter: with 10 pages, page 0 becomes position 9.
			currentPage = loader.getTotalPage() - 1 - currentPage;
		}
		// Keeps the target at zero or above and no higher than the item count.
		if (currentPage < 0)
			currentPage = 0;
		else if (currentPage > mBookThumbnailAdapter.getItemCount())
			currentPage = mBookThumbnailAdapter.getItemCount();
		mLinearLayoutManager.scrollToPositionWithOffset(currentPage, mScreenSize.x / 2);
		setLayoutManager(mLinearLayoutManager);
	}
}
