/*
 * Shows the bookmark icons in a grid, highlights the saved choice, and on tap saves the chosen
 * drawable resource id under "bookmark_rsrc" in the viewer settings and closes. The icons are
 * decoded once in onCreate into mBitmaps, which the adapter indexes by grid position.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

/**
 * BookmarkComment: ブックマークアイコンの選択画面
 * 
 */
public class SelectBookmark extends ActivityBase implements AdapterView.OnItemClickListener {
	/**
	 * The array order sets the grid positions; what is saved is the resource id, not the position.
	 */
	private static final int[] bookmarkRes = new int[] {
		R.drawable.bookmark_01,
		R.drawable.bookmark_02,
		R.drawable.bookmark_03,
		R.drawable.bookmark_04,
		R.drawable.bookmark_05,
		R.drawable.bookmark_06,
		R.drawable.bookmark_07,
		R.drawable.bookmark_08,
		R.drawable.bookmark_09,
		R.drawable.bookmark_10,
		R.drawable.bookmark_11,
		R.drawable.bookmark_ebi_01,
	};
	
	private Bitmap[] mBitmaps;
	private int mSelectedRes;

	/**
	 * Any saved id that is not in bookmarkRes falls back to bookmark_11, so the highlight always
	 * lands on a listed icon.
	 */
	private int getBookmark(Context context) {
		int resID = SettingsViewer.get(context).getInt("bookmark_rsrc", R.drawable.bookmark_11);
		for (int bid : bookmarkRes) {
			if (bid == resID) {
				return resID;
			}
		}
		return R.drawable.bookmark_11;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Decoded before the adapter is attached, because getView reads mBitmaps by position.
		mBitmaps = new Bitmap[bookmarkRes.length];
		for (int i=0; i<bookmarkRes.length; i++) {
			mBitmaps[i] = BitmapFactory.decodeResource(getResources(), bookmarkRes[i], null);
		}

		setContentView(R.layout.prefs_select_bookmark);
		
		GridView gridView = (GridView) findViewById(R.id.image_grid);
		gridView.setAdapter(new ImageAdapter(this));
		gridView.setOnItemClickListener(this);

		mSelectedRes = getBookmark(this);
		for (int i = 0; i < bookmarkRes.length; i++) {
			if (bookmarkRes[i] == mSelectedRes) {
				if (Build.VERBOSE)  Log.d(LOG_TAG, "selected="+ i);
				// setSelection only moves the grid to the item; the highlight itself comes from
				// getView comparing against mSelectedRes.
				gridView.setSelection(i);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the boxed resource id, which is unboxed here.
		int resID = (Integer) parent.getAdapter().getItem(position);
		if (Build.VERBOSE)  Log.d(LOG_TAG, "selected bookmark resID: "+ resID);
		
		SettingsViewer.edit(this).putInt("bookmark_rsrc", resID).apply();

		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public ImageAdapter(Activity c) {
			mContext = c;
			mLayoutInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return bookmarkRes.length;
		}

		public Object getItem(int position) {
			return bookmarkRes[position];
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.prefs_bookmark_item, null);
			}
			
			imageView = (ImageView) convertView.findViewById(R.id.imageView);
			imageView.setImageBitmap(mBitmaps[position]);
			// Recycled views may still have an old highlight, so the background is set on both
			// branches; 0x00000000 is fully transparent.
			if (bookmarkRes[position] == mSelectedRes) {
				if (Build.VERBOSE)  Log.d(LOG_TAG, "selected="+ position);
				convertView.setBackgroundColor(0x8033b5e5);
			} else {
				convertView.setBackgroundColor(0x00000000);
			}
			
			return convertView;
		}
	}
}
