/*
 * Binds ListItemBook entries into bookshelf rows whose layout depends on BookList's view mode
 * ("cover", "scroop" or list), building each row once in newView with a ViewHolder tag and
 * rebinding it in getView on reuse. setData should run before binding: it loads the current book
 * ID, the icon setting and the cover background that getView and newView read, then replaces the
 * items. getView resets every overlay, picks badges from the author, series and volume counts,
 * hides marks based on folder and settings, then hands the image path to setThumbnailImage. That
 * method passes remote URLs to BookList's image loader or decodes local files through BookList's
 * bitmap cache and fits them with getScaledBitmap. Rows implement Checkable for edit-mode
 * selection, and the adapter handles info-button clicks by forwarding them to the activity.
 */
package jp.zensatec.ebireader.bookshelf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookFilter;
import jp.zensatec.ebireader.db.EBookFolder;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.ebireader.util.FirebaseSupport;
import jp.zensatec.ebireader.util.Support;

/**
 * Also acts as the click listener for the info button of every row built in newView.
 */
public class BookListAdapter extends ArrayAdapter<ListItemBook>
implements View.OnClickListener {
	private static final String LOG_TAG = "BookListAdapter";

	/**
	 * Image kinds passed to setThumbnailImage; each one picks a placeholder drawable and the dip
	 * box that the bitmap is fitted into.
	 */
	private static final int TYPE_COVER = 0;
	private static final int TYPE_LIST = 1;
	private static final int TYPE_SPINE = 2;
	private static final int TYPE_FREEBOOK_SPINE = 3;
	private static final int TYPE_FREEBOOK = 4;
	private BookshelfActivity mActivity;
	private final LayoutInflater mInflater;
	/**
	 * Screen density in pixels per dip, used by getScaledBitmap to turn the dip size constants
	 * into pixels.
	 */
	private final float dip;
	// スパインサイズ制約
	private static final int SPINE_WIDTH_DIP = 32;
	private static final int SPINE_HEIGHT_DIP = 304;
	// スパインサイズ制約
	private static final int FEEBOOK_SPINE_TABLET_WIDTH_DIP = 18;
	private static final int FEEBOOK_SPINE_TABLET_HEIGHT_DIP = 153;
	private static final int FEEBOOK_SPINE_WIDTH_DIP = 15;
	private static final int FEEBOOK_SPINE_HEIGHT_DIP = 135;

	// サムネールサイズ制約
	private static final int THUMBNAIL_WIDTH_DIP = 88;
	private static final int THUMBNAIL_HEIGHT_DIP = 128;
	private static final int THUMBNAIL_TABLET_WIDTH_DIP = 97;
	private static final int THUMBNAIL_TABLET_HEIGHT_DIP = 141;
	// サムネールサイズ制約
	private static final int THUMBNAIL_FREEBOOK_TABLET_WIDTH_DIP = 106;
	private static final int THUMBNAIL_FREEBOOK_TABLET_HEIGHT_DIP = 153;
	private static final int THUMBNAIL_FREEBOOK_WIDTH_DIP = 93;
	private static final int THUMBNAIL_FREEBOOK_HEIGHT_DIP = 135;
	// リストのサムネールサイズ制約
	private static final int LIST_THUMBNAIL_WIDTH_DIP = 44;
	private static final int LIST_THUMBNAIL_HEIGHT_DIP = 64;

	// 現在のbook ID
	private String mCurrentBookID;
	/**
	 * Supplies the view mode, edit mode, current folder, and the image loader and cache used while
	 * binding.
	 */
	private BookList mBookList;

	// 帯表示
	public boolean isDisplayIcon = true;
	// 本棚背景色
	public int mCoverBackgroundColor = Color.TRANSPARENT;

	/**
	 * The layout id given to super is not used for inflation, because getView is overridden and
	 * builds rows through newView.
	 */
	public BookListAdapter(BookshelfActivity activity, BookList list) {
		super(activity, R.layout.book_list_item);
		mActivity = activity;
		mBookList = list;
		mInflater = LayoutInflater.from(mActivity);
		final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		dip = dm.density;
	}

	/**
	 * Refreshes the per-bind settings before replacing the contents; clear and addAll notify
	 * observers, so the list redraws. A null list leaves the adapter empty. newView applies
	 * mCoverBackgroundColor only when it builds a row, so rows built earlier keep their old
	 * background.
	 */
	public void setData(List<ListItemBook> list) {
		mCurrentBookID = SettingsMain.get(mActivity).getString(
				"current_book_id", null);
		isDisplayIcon = Bookshelf.isDisplayIcon(mActivity);
		// When the shelf background is shown, covers sit on a transparent frame; otherwise they
		// get the solid color from resources.
		if (Bookshelf.isShowBackground(mActivity)) {
			mCoverBackgroundColor = Color.TRANSPARENT;
		} else {
			mCoverBackgroundColor = mActivity.getResources().getColor(
					R.color.book_cover_normal_bg);
		}
		if (Build.VERBOSE)
			Log.v(LOG_TAG, "mCurrentBookID=" + mCurrentBookID + " isDisplayIcon="
					+ isDisplayIcon);

		clear();
		if (list != null) {
			addAll(list);
		}
	}

	/**
	 * Child views found once per built row and stored as the row's tag, so recycled rows skip
	 * findViewById; a field stays null when the layout lacks that id.
	 */
	private class ViewHolder {
		TextView itemName;
		ImageView thumbnail;
		View bookmark;
		View readmark;
		View currentBook;
		ImageView cloud;
		TextView expireTime;
		TextView authorName;
		CheckBox check;
		TextView volumeCount;
		TextView seriesCount;
		View stackDummy;
		ImageView spineImage;
		View thumbnailMask;
		ImageView cart;
		ImageView bookCover;
		View noEnter;
		View downloadCover;
		public View selected;
		ImageView info;
	}

	/**
	 * アイテム選択の状態を持となるので、インナークラス
	 */
	private class BookListItem extends FrameLayout implements Checkable {
		private View mSelectedItem;
		private boolean checked;
		private CheckBox mCheckBox;

		/**
		 * Inflates the layout without a parent and adds it as the only child, so the row itself is
		 * the Checkable that the list drives; the checkbox starts hidden, and getView shows it in
		 * edit mode.
		 */
		public BookListItem(int layout) {
			super(mActivity);
			View v = mInflater.inflate(layout, null);
			mSelectedItem = v.findViewById(R.id.selected_item);
			mCheckBox = (CheckBox) v.findViewById(R.id.check);
			v.findViewById(R.id.check).setVisibility(View.GONE);
			addView(v);
		}

		@Override
		public boolean isChecked() {
			return checked;
		}

		/**
		 * Stores the state and mirrors it into the checkbox; the selected overlay changes only in
		 * edit mode, so outside edit mode a checked row looks the same. refreshDrawableState lets
		 * state-dependent drawables update.
		 */
		@Override
		public void setChecked(boolean z) {
			checked = z;
			if (mBookList.getEditMode()) {
				if (z) {
					mSelectedItem.setVisibility(View.VISIBLE);
				} else {
					mSelectedItem.setVisibility(View.INVISIBLE);
				}
			}
			mCheckBox.setChecked(z);
			refreshDrawableState();
		}

		@Override
		public void toggle() {
			setChecked(!isChecked());
		}
	}

	/**
	 * Builds a row for the current view mode: "cover" and "scroop" get their own layouts, and any
	 * other mode gets the list layout. In cover mode the frame takes the background color in
	 * effect at build time.
	 */
	private View newView() {

		final String orientation = mBookList.getViewMode();
		final ViewHolder vh = new ViewHolder();
		View v;
		if ("cover".equals(orientation)) {
			v = new BookListItem(R.layout.book_cover);
			v.findViewById(R.id.frame).setBackgroundColor(mCoverBackgroundColor);
		} else if ("scroop".equals(orientation)) {
			v = new BookListItem(R.layout.book_scroop);
		} else {
			v = new BookListItem(R.layout.book_list_item);
		}
		vh.itemName = (TextView) v.findViewById(R.id.book_title);
		vh.authorName = (TextView) v.findViewById(R.id.author);
		vh.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
		vh.thumbnailMask = v.findViewById(R.id.thumbnail_mask);
		vh.bookCover = (ImageView) v.findViewById(R.id.book_cover);
		vh.bookmark = v.findViewById(R.id.bookmark);
		vh.readmark = v.findViewById(R.id.read_done);
		vh.currentBook = v.findViewById(R.id.current_book);
		vh.cloud = (ImageView) v.findViewById(R.id.cloud);
		vh.cart = (ImageView) v.findViewById(R.id.cart);
		vh.check = (CheckBox) v.findViewById(R.id.check);
		vh.check.setVisibility(View.GONE);
		vh.noEnter = v.findViewById(R.id.no_enter);
		vh.downloadCover = v.findViewById(R.id.download_cover);
		vh.stackDummy = v.findViewById(R.id.stack_dummy);
		vh.volumeCount = (TextView) v.findViewById(R.id.volume);
		vh.seriesCount = (TextView) v.findViewById(R.id.series_count);
		vh.selected = v.findViewById(R.id.selected_item);
		vh.info = (ImageView) v.findViewById(R.id.book_info);
		// This adapter serves every row's info button; it finds the book through the button's tag,
		// which getView sets.
		vh.info.setOnClickListener(this);

		v.setTag(vh);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it carries a ViewHolder tag; otherwise a new row is
		// built.
		View v = (convertView != null && convertView.getTag() != null) //
				? convertView //
				: newView();
		ViewHolder vh = (ViewHolder) v.getTag();
		if (mBookList.getEditMode()) {
			vh.check.setVisibility(View.VISIBLE);
		} else {
			vh.check.setVisibility(View.GONE);
		}
		// Rows are recycled, so every overlay and badge is reset here before the branches below
		// turn on only what this book needs. The cloud image is reset as well, because later
		// branches may swap it.
		vh.volumeCount.setVisibility(View.INVISIBLE);
		vh.seriesCount.setVisibility(View.INVISIBLE);
		vh.thumbnailMask.setVisibility(View.INVISIBLE);
		vh.bookCover.setVisibility(View.INVISIBLE);
		vh.bookmark.setVisibility(View.INVISIBLE);
		vh.readmark.setVisibility(View.INVISIBLE);
		vh.currentBook.setVisibility(View.INVISIBLE);
		vh.cloud.setVisibility(View.INVISIBLE);
		vh.cloud.setImageResource(R.drawable.list_cloud_big);
		vh.cart.setVisibility(View.INVISIBLE);
		vh.noEnter.setVisibility(View.INVISIBLE);
		vh.downloadCover.setVisibility(View.INVISIBLE);
		vh.itemName.setSelected(false);
		vh.info.setVisibility(View.INVISIBLE);
		vh.info.setTag(null);

		vh.bookmark.setVisibility(View.INVISIBLE);
		vh.readmark.setVisibility(View.INVISIBLE);
		vh.stackDummy.setVisibility(View.INVISIBLE);
		if (vh.selected != null) {
			vh.selected.setVisibility(View.INVISIBLE);
		}

		final String orientation = mBookList.getViewMode();

		// The branches pick one display: an author group (authorSeriesCount above 0 and more than
		// one volume), an author stack, a multi-volume series, or a single book. Only the single
		// book gets marks, the info button and overlays.
		final ListItemBook book = getItem(position);
		if ((book.authorSeriesCount > 0) && (book.authorVolumeCount > 1)) {
			String t = book.volumeTitle;
			if (book.authorSeriesCount > 1)
				t = book.title + ' ' + mActivity.getString(R.string.et_al);
			vh.itemName.setText(t);
			if (book.authorSeriesCount > 1) {
				vh.seriesCount.setVisibility(View.VISIBLE);
				String s = String.format(
						mActivity.getString(R.string.author_series_books_scroop),
						book.authorSeriesCount);
				// When every volume is its own series, the badge shows just the number, e.g. 5,
				// instead of the formatted text.
				if (book.authorSeriesCount == book.authorVolumeCount)
					s = Integer.toString(book.authorSeriesCount);
				// The digit count sets the text size: 9 gives log10 0.95, so 1 digit and 14sp; 12
				// gives 1.08, so 2 digits and 12sp.
				final int digi = (int) Math.log10(book.authorSeriesCount) + 1;
				vh.seriesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						(digi <= 1) ? 14 : 12);
				vh.seriesCount.setText(s);

			} else {
				vh.volumeCount.setVisibility(View.VISIBLE);
				vh.volumeCount.setText(Integer.toString(book.authorVolumeCount));
				final int digi = (int) Math.log10(book.authorVolumeCount) + 1;
				vh.volumeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						(digi <= 1) ? 14 : 12);
			}
			vh.stackDummy.setVisibility(View.VISIBLE);

			// The cloud marks volumes not on the device: the full icon when none are local, the
			// half icon when some are, and no icon once localCount reaches volumeCount.
			if (book.localCount < book.volumeCount) {

				vh.cloud.setVisibility(View.VISIBLE);
				if (book.localCount != 0) {
					vh.cloud.setImageResource(R.drawable.list_cloudhalf_big);
				}
			}
		} else if (book.authorVolumeCount > 1) {
			final String s = book.title + ' ' + mActivity.getString(R.string.et_al);
			vh.itemName.setText(s);
			vh.stackDummy.setVisibility(View.VISIBLE);
			vh.seriesCount.setVisibility(View.VISIBLE);
			vh.seriesCount.setText(Integer.toString(book.authorVolumeCount));

			final int digi = (int) Math.log10(book.authorVolumeCount) + 1;
			vh.seriesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, (digi <= 1) ? 14 : 12);
			if (book.localCount < book.authorVolumeCount) {
				vh.cloud.setVisibility(View.VISIBLE);
				if (book.localCount != 0) {
					vh.cloud.setImageResource(R.drawable.list_cloudhalf_big);
				}
			}

		} else if (book.volumeCount > 1) {
			vh.itemName.setText(book.volumeTitle);
			vh.stackDummy.setVisibility(View.VISIBLE);
			vh.volumeCount.setVisibility(View.VISIBLE);
			vh.volumeCount.setText(Integer.toString(book.volumeCount));

			final int digi = (int) Math.log10(book.volumeCount) + 1;
			vh.volumeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, (digi <= 1) ? 14 : 12);
			if (book.localCount < book.volumeCount) {
				vh.cloud.setVisibility(View.VISIBLE);
				if (book.localCount != 0) {
					vh.cloud.setImageResource(R.drawable.list_cloudhalf_big);
				}
			}
		} else {
			vh.info.setVisibility(View.VISIBLE);
			vh.info.setTag(book);
			if (Build.VERBOSE)
				Log.v(LOG_TAG, "title=" + book.title);
			vh.itemName.setText(book.title);
			// 現在の本に印を付ける
			if ((book.bookID != null) && book.bookID.equalsIgnoreCase(mCurrentBookID)) {
				if (book.isLocal) {
					vh.currentBook.setVisibility(View.VISIBLE);
				}
			}
			if (book.bookmark) {
				vh.bookmark.setVisibility(View.VISIBLE);
			}
			if (book.readDone) {
				vh.readmark.setVisibility(View.VISIBLE);
			}

			// Overlay images for the pre-installed and ID-marked cases, chosen per view mode; list
			// mode keeps the defaults.
			int trial = R.drawable.book_trial_list;
			int free = R.drawable.book_preinstall_list;
			if ("cover".equals(orientation)) {
				trial = R.drawable.book_trial_sam;
				free = R.drawable.book_preinstall_sam;
			} else if ("scroop".equals(orientation)) {
				trial = R.drawable.book_trial_cover;
				free = R.drawable.book_preinstall_cover;
			}

			if (vh.bookCover != null) {
				// Books in the pre-installed folder take the free overlay, except in the FREEBOOK
				// build; otherwise an ID containing "-9-" takes the trial overlay.
				if (!BuildConfig.FREEBOOK && book.folder == EBookFolder.FOLDER_PREINSTALL) {
					vh.bookCover.setImageResource(free);
					vh.bookCover.setVisibility(View.VISIBLE);
				} else {

					if ((book.bookID != null) && book.bookID.contains("-9-")) {
						vh.bookCover.setImageResource(trial);
						vh.bookCover.setVisibility(View.VISIBLE);

					}
				}
			}
			// Books not on the device show the cloud. In the FREEBOOK build, local books in the
			// free-book filter show the deadline image in the same slot instead.
			if (book.isLocal == false) {
				vh.cloud.setVisibility(View.VISIBLE);

			} else {
				if (BuildConfig.FREEBOOK) {
					if (mBookList.mFolder.id == EBookFilter.FILTER_FREEBOOK) {
						vh.cloud.setVisibility(View.VISIBLE);
						vh.cloud.setImageResource(R.drawable.deadline);
					}
				}
			}
			if (book.noDownload) {
				// Only the list layout uses the two no-entry images; the edit variant is shown
				// while edit mode is on.
				if ("list".equals(orientation)) {
					if (mBookList.getEditMode()) {
						vh.noEnter.findViewById(R.id.no_enter_image).setVisibility(View.INVISIBLE);
						vh.noEnter.findViewById(R.id.no_enter_image_edit).setVisibility(View.VISIBLE);

					} else {
						vh.noEnter.findViewById(R.id.no_enter_image).setVisibility(View.VISIBLE);
						vh.noEnter.findViewById(R.id.no_enter_image_edit).setVisibility(View.INVISIBLE);
					}
				}
				vh.noEnter.setVisibility(View.VISIBLE);
			}
			// When bit 0 of flags is set, the download cover is shown; onClick also ignores info
			// taps for such books.
			if ((book.flags & 1) != 0) {
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "DOWNLOAD: " + book.title);
				vh.downloadCover.setVisibility(View.VISIBLE);
			}
		}

		// Runs after the branches, so turning icons off wins in cover and scroop modes; list mode
		// always shows them.
		if ((!isDisplayIcon) && !"list".equals(orientation)) {
			vh.bookmark.setVisibility(View.INVISIBLE);
			vh.readmark.setVisibility(View.INVISIBLE);
			vh.cloud.setVisibility(View.INVISIBLE);
			vh.volumeCount.setVisibility(View.INVISIBLE);
			vh.seriesCount.setVisibility(View.INVISIBLE);
			vh.info.setVisibility(View.INVISIBLE);
		}
		if ("cover".equals(orientation)) {
			if (isDisplayIcon) {
				vh.itemName.setVisibility(View.VISIBLE);
			} else {
				vh.itemName.setVisibility(View.GONE);
			}
		}
		// These folder checks come after the icon setting, so they hide marks even when icons are
		// on.
		if (mBookList.mFolder.id == 4) {
			vh.bookmark.setVisibility(View.INVISIBLE);
			vh.readmark.setVisibility(View.INVISIBLE);
		}
		if (BuildConfig.FREEBOOK && mBookList.mFolder.id == EBookFilter.FILTER_FREEBOOK) {
			vh.bookmark.setVisibility(View.INVISIBLE);
			vh.readmark.setVisibility(View.INVISIBLE);
			vh.info.setVisibility(View.INVISIBLE);
		}
		vh.authorName.setText(book.author);

		// Scroop mode loads the spine image and other modes load the thumbnail; the type picks the
		// size box and the placeholder.
		String f;
		int type = TYPE_COVER;
		if ("scroop".equals(orientation)) {
			f = book.spineURL;
			type = TYPE_SPINE;
		} else if ("list".equals(orientation)) {
			f = book.thumbnail;
			type = TYPE_LIST;
		} else {
			f = book.thumbnail;
			type = TYPE_COVER;
		}
		setThumbnailImage(f, vh.thumbnail, type);

		// Runs last, so an unpurchased book always shows the mask and cart, and any cloud chosen
		// above is hidden.
		if (!book.purchase) {
			vh.thumbnailMask.setVisibility(View.VISIBLE);
			vh.cloud.setVisibility(View.INVISIBLE);
			vh.cart.setVisibility(View.VISIBLE);
		}
		return v;
	}

	/**
	 * Remote URLs (starting with "http") go to the image loader. Any other path is read as an
	 * app-private file through openFileInput, decoded once into mImageCache and scaled on each
	 * bind. If reading fails with an IO error or runs out of memory, the bitmap stays null and the
	 * placeholder is shown.
	 */
	private void setThumbnailImage(String url, ImageView view, int type) {
		// With a null view there is nothing to set; a null url falls through to the default image.
		if (view == null)
			return;
		// DisplayImage below records the view again; any other path drops an older URL
		mBookList.mImageLoader.cancelDisplay(view);

		final boolean isTablet = Support.isTablet(mActivity);
		int defaultImageId = R.drawable.cover_gray_ebooklogo;
		if (type == TYPE_FREEBOOK && isTablet) {
			defaultImageId = R.drawable.freebooks_cover_ebooklogo;
		} else if (type == TYPE_SPINE) {
			defaultImageId = R.drawable.gray_ebooklogo_se_a;
		} else if (type == TYPE_FREEBOOK_SPINE) {
			if (isTablet) {
				defaultImageId = R.drawable.gray_ebooklogo_se_f_tab;
			} else {
				defaultImageId = R.drawable.gray_ebooklogo_se_f;
			}
		}
		// The default box is 88x128 dip, or 97x141 on tablets. For a non-null url the type below
		// may replace it; for example, list thumbnails use 44x64.
		int width = THUMBNAIL_WIDTH_DIP;
		int height = THUMBNAIL_HEIGHT_DIP;
		if (isTablet) {
			width = THUMBNAIL_TABLET_WIDTH_DIP;
			height = THUMBNAIL_TABLET_HEIGHT_DIP;
		}
		if (url != null) {
			if (type == TYPE_LIST) {
				width = LIST_THUMBNAIL_WIDTH_DIP;
				height = LIST_THUMBNAIL_HEIGHT_DIP;
			} else if (type == TYPE_FREEBOOK) {
				if (!isTablet) {
					width = THUMBNAIL_FREEBOOK_WIDTH_DIP;
					height = THUMBNAIL_FREEBOOK_HEIGHT_DIP;
				} else {
					width = THUMBNAIL_FREEBOOK_TABLET_WIDTH_DIP;
					height = THUMBNAIL_FREEBOOK_TABLET_HEIGHT_DIP;
				}
			} else if (type == TYPE_FREEBOOK_SPINE) {
				if (!isTablet) {
					width = FEEBOOK_SPINE_WIDTH_DIP;
					height = FEEBOOK_SPINE_HEIGHT_DIP;
				} else {
					width = FEEBOOK_SPINE_TABLET_WIDTH_DIP;
					height = FEEBOOK_SPINE_TABLET_HEIGHT_DIP;
				}
			} else if (type == TYPE_SPINE) {
				width = SPINE_WIDTH_DIP;
				height = SPINE_HEIGHT_DIP;
			}

			if (url.startsWith("http")) {
				mBookList.mImageLoader.DisplayImage(url, view, defaultImageId, width, height);
			} else {
				// ローカルファイルはキャッシュ経由で読み込む
				Bitmap b = mBookList.mImageCache.get(url);
				if (b == null) {
					FileInputStream is = null;
					try {
						is = mActivity.openFileInput(url);
						b = BitmapFactory.decodeStream(is);
						mBookList.mImageCache.put(url, b);
					} catch (IOException e) {
						if (Build.VERBOSE)
							e.printStackTrace();
					} catch (OutOfMemoryError e) {
						if (Build.VERBOSE)
							e.printStackTrace();
					} finally {
						Utils.close(is);
					}
				}
				// The cache holds the unscaled bitmap, so each bind scales it again to the current
				// box.
				b = getScaledBitmap(b, width, height);
				if (b != null) {
					view.setImageBitmap(b);
				} else {
					view.setImageResource(defaultImageId);
				}
			}
		} else {
			view.setImageResource(defaultImageId);
		}

	}

	/**
	 * スケールしてBitmapを返す.
	 */
	private Bitmap getScaledBitmap(final Bitmap bmp,
			final int _width, final int _height) {
		if (bmp == null) {
			// 取得できてないときはnullを返す.
			return null;
		}
		if (Build.DEBUG) {
			Log.d(LOG_TAG, "bmp size: " + bmp.getWidth() + " x " + bmp.getHeight()
					+ " @ " + dip);
		}
		/* 拡大率の計算 */
		final float xscale = (float) _width * dip / (float) bmp.getWidth();
		final float yscale = (float) _height * dip / (float) bmp.getHeight();

		// The smaller ratio keeps the aspect ratio and fits both sides. For example, a 200x300
		// bitmap fitted into 88x128 dip at density 2 gives xscale 0.88 and yscale 0.853, so the
		// scale is 0.853 and the result is 170x256. A small source is enlarged the same way.
		float scale = Math.min(xscale, yscale);

		/* サイズ決定 */
		int source_width = (int) (bmp.getWidth() * scale);
		int source_height = (int) (bmp.getHeight() * scale);

		if (Build.DEBUG) {
			Log.d(LOG_TAG, "bmp scale: " + source_width + " x " + source_height
					+ " @ " + scale);
		}

		return Bitmap.createScaledBitmap(bmp, source_width, source_height, true);
	}

	/**
	 * Handles only the info button. Its tag holds the book bound in getView, and a null tag, as on
	 * multi-volume rows, means nothing happens. Otherwise the method records an event through
	 * FirebaseSupport and asks the activity to show the book's info.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.book_info:
			final Object obj = v.getTag();
			if (obj != null && obj instanceof ListItemBook) {
				final ListItemBook b = (ListItemBook) obj;
				if (Build.VERBOSE)
					Log.d(LOG_TAG, "ShowInfoListener: " + b.title);
				if ((b.flags & 1) != 0) {
					break;
				}

				if (mActivity != null) {
					FirebaseSupport.logEvent(mActivity, "bookshelf_a", "bookshelf_view_info");
					mActivity.onShowInfo(b);
				}
			}

			break;
		default:
			break;
		}
	}

	public int getListItemBookPos(String bookId) {
		return -1;
	}

}
