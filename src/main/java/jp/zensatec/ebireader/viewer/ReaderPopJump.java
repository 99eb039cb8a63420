/*
 * Shows the reader's chapters in a list dialog and jumps to the chapter the user taps.
 * onCreateView builds the list and a table of chapter-name translations from a string array.
 * onActivityCreated sizes the window from the screen. onResume refills the list from mReader,
 * translating names when the device language is not Japanese. onItemClick hands the chosen chapter
 * to mReader.jumpToChapter and closes the dialog.
 */
package jp.zensatec.ebireader.viewer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.util.Support;

public class ReaderPopJump extends SubMenuDialog implements AdapterView.OnItemClickListener {
	
	private JumpAdapter	mAdapter;
	/**
	 * Maps a chapter name with its spaces removed to the text shown instead; filled in
	 * onCreateView and read in onResume.
	 */
	private Map<String, String> transMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_jump);

		ListView lv = (ListView)view.findViewById(R.id.jump);
		mAdapter = new JumpAdapter(getActivity(), R.layout.reader_pop_jump_item);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);

		String[] arrays = getResources().getStringArray(R.array.jumpTranslation);
		transMap = new HashMap<>();
		String[] temp;
		for (String item : arrays) {
			// Each array entry must hold a key, a pipe and a value, or temp[1] is out of range.
			// The limit of 2 keeps any further pipes inside the value. A repeated key keeps the
			// later value.
			temp = item.split("\\|", 2);
			transMap.put(temp[0], temp[1]);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog	dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics	dm = getResources().getDisplayMetrics();
		boolean	isTablet = Support.isTablet(getActivity());
		float	rateW = isTablet ? 0.65f : 0.85f;
		int	w;
		int	h;
		if (dm.widthPixels < dm.heightPixels) {
			// 縦画面の比率
			float	rate = isTablet ? 0.6f : 0.9f;
			w = (int)(dm.widthPixels * rate);
			h = (int)(dm.heightPixels * (isTablet ? 0.8f : 0.6f));
		} else {
			// 横画面の比率
			w = (int)(dm.widthPixels * rateW);
			h = (int)(dm.heightPixels * 0.65f);
		}
		// The width is only applied when the scaled width reaches 432 pixels; below that the
		// window keeps its layout width. For example, a 1080 by 1920 portrait phone gives 1080 *
		// 0.9 = 972, which is applied.
		if (w >= 432) {
			params.width = w;
		}

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onActivityCreated: " + w + " " + h + " " + params.width + " " + params.height);
		}

		dialog.getWindow().setAttributes(params);
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no reader the adapter keeps whatever it already held.
		if (mReader == null) {
			return;
		}

		BookChapter[] chapters = mReader.getChapter();
		mAdapter.clear();
		if (chapters != null) {
			for (BookChapter chapter: chapters) {
				// Chapters whose name is exactly this literal are left out of the list.
				if ("非表示".equals(chapter.getName())) {
					continue;
				}
				if (!Locale.getDefault().getLanguage().contains("ja")) {
					String tem = chapter.getName();
					// Full-width and ASCII spaces are both removed before the lookup, so "A B" and
					// "AB" find the same key. When no key matches, mName is left unchanged.
					tem = tem.replaceAll("[　 ]", "");
					tem = transMap.get(tem);
					if (tem != null) {
						chapter.mName = tem;
					}
				}
				mAdapter.add(chapter);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mReader == null) {
			return;
		}

		// ArrayAdapter uses the position as the item id, so id indexes the adapter directly.
		BookChapter chapter = mAdapter.getItem((int)id);
		if (chapter == null) {
			return;
		}
		mReader.jumpToChapter(chapter);

		dismiss();
	}

	private static class JumpAdapter extends ArrayAdapter<BookChapter> {
		private LayoutInflater	mInflater;
		private String		mPageFormat;
		private int			mLayout;

		public JumpAdapter(Context context,  @LayoutRes int resource) {
			super(context, resource);
			mLayout = resource;
			mInflater = LayoutInflater.from(context);
			mPageFormat = context.getString(R.string.page);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder	holder;
			// A recycled row reuses the ViewHolder kept in its tag instead of looking its views up
			// again.
			if (view == null) {
				view = mInflater.inflate(mLayout, parent, false);
				holder = new ViewHolder();
				holder.chapter = (TextView)view.findViewById(R.id.chapter);
				holder.page = (TextView)view.findViewById(R.id.page);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			BookChapter	chapter = getItem(position);
			holder.chapter.setText(chapter.getName());

			// Reset first because a recycled row may have been hidden for an earlier chapter.
			holder.page.setVisibility(View.VISIBLE);
			int	page = chapter.uiPage;
			// A negative uiPage hides the page text; INVISIBLE still keeps the view's space in the
			// row.
			if (page < 0) {
				holder.page.setVisibility(View.INVISIBLE);
			} else {
				holder.page.setText(String.format(mPageFormat, page));
			}

			return view;
		}

		private class ViewHolder {
			TextView	chapter;
			TextView	page;
		}
	}

}
