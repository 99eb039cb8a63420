/*
 * Shows one thumbnail per book page in a RecyclerView and reports taps as page indexes. When
 * reading order is reversed, adapter positions map onto pages from the end. Each bind shows a
 * placeholder first, then asks the loader for the page bitmap. The loader replies through a
 * callback, and the result is posted back to the thread that built the adapter. The bitmap is
 * applied only if the holder still shows that page.
 */
package jp.zensatec.ebireader.bookviewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.viewer.ViewerBase;

class BookThumbnailAdapter extends RecyclerView.Adapter<BookThumbnailAdapter.BookThumbnailViewHolder> {

	private static final String LOG_TAG = BookThumbnailAdapter.class.getSimpleName();
	private LayoutInflater mLayoutInflater;
    private BookThumbnailView.OnClickItemListener mClickItemListener;
	private int mTotalPage;
	private boolean mReverse;
	private ViewerBase mLoader;
	/**
	 * Static counter, reset by each constructor, that gives every holder created afterwards its
	 * own id for thumbnail requests.
	 */
	private static int uniqueHolderId = 1;

	/**
	 * Created on the constructing thread, so posted work runs on that thread's looper.
	 */
	private Handler handler = new Handler();

	public BookThumbnailAdapter(LayoutInflater layoutInflater, ViewerBase loader, boolean reverse, int totalPage,
                                BookThumbnailView.OnClickItemListener clickItemListener) {
		uniqueHolderId = 1;
		mLayoutInflater = layoutInflater;
		mLoader = loader;
		mReverse = reverse;
		mTotalPage = totalPage;
        mClickItemListener = clickItemListener;
	}

	// ViewHolderオブジェクトが不足している時に呼ばれる
	@Override
	public BookThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateViewHolder(" + parent + ", " + viewType + ")");
		View view = mLayoutInflater.inflate(R.layout.thumbnail_item, parent, false);
		return new BookThumbnailViewHolder(uniqueHolderId++, view);
	}

	// ViewHolderの内容更新がある時に呼ばれる
	@Override
	public void onBindViewHolder(final BookThumbnailViewHolder holder, int position) {
		if (Build.VERBOSE) Log.d(LOG_TAG, "onBindViewHolder(" + holder + ", " + position + ")");
		// The placeholder goes in first so a recycled holder doesn't show its previous page while
		// the new bitmap loads.
		holder.imageView.setImageResource(R.drawable.cover_gray_ebooklogo);
		if (mReverse) {
			// With 10 pages, adapter position 0 becomes page 9 and position 9 becomes page 0.
			position = mTotalPage - 1 - position;
		}
		if (position >= 0 && position < mTotalPage) {
			holder.page = position;
			mLoader.getThumbnailBitmap(position, holder.holderId, new ViewerBase.ThumbnailListener() {
				@Override
				public void onReadEnd(final int page, final Bitmap bmp) {
					if (Build.VERBOSE) Log.d(LOG_TAG, "onReadEnd(" + page + ", " + bmp + ")");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The holder may have been rebound to another page before the bitmap
							// arrived, so a late result is dropped.
							if (holder.page == page) {
								holder.imageView.setImageBitmap(bmp);
							}
						}
					});
				}
			});
		}
		holder.imageView.setClickable(false);

		// The click reports the mapped page index, not the adapter position.
		final int page = position;
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERBOSE) Log.d(LOG_TAG, "onClick(" + view + ") position[" + page + "]");
                if (mClickItemListener != null) {
                    mClickItemListener.onClickItem(view, page);
                }
			}
		});

		// The label is one less than the page index, except page 0: pages 0 and 1 both show "0",
		// and page 5 shows "4".
		int textPos = 0;
		if (position > 0) {
			textPos = position - 1;
		}
		holder.textView.setText(Integer.toString(textPos));
	}

	@Override
	public int getItemCount() {
		return mTotalPage;
	}

	public static class BookThumbnailViewHolder extends RecyclerView.ViewHolder {

		public int holderId;
		public ImageView imageView;
		public TextView textView;
		public int page;

		public BookThumbnailViewHolder(int id, View view) {
			super(view);
			holderId = id;
			page = 0;
			imageView = (ImageView)view.findViewById(R.id.thumbnail_image);
			textView = (TextView)view.findViewById(R.id.thumbnail_page);
		}
	}

}
