/*
 * Lets the user set marker edit mode, marker display and marker color, and lists the existing
 * markers so one can be jumped to or deleted. All of this goes through the XmdfViewerActivity
 * behind mReader and its Renderer, both fetched in onCreateView. When mReader is not that
 * activity, the switches, color buttons and buttons do nothing and the list is never filled.
 * onResume and each deletion rebuild the list with makeMarkerList, which also clears the
 * selection. Tapping a row stores selectIndex, jumps to that marker and enables delete, which
 * removes the marker at that index.
 */
package jp.zensatec.ebireader.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.co.welrirel.base.ebook.renderer.Renderer;
import jp.co.welrirel.base.ebook.renderer.RendererException;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

public class ReaderPopMarker extends SubMenuDialog
	implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener
{
	private static final String	LOG_TAG = "ReaderPopMarker";

	private View dialogMain;
	private Switch modeSwitch;
	private Switch displaySwitch;
	private RadioGroup colorGroup;
	private RadioButton colorRed;
	private RadioButton colorBlue;
	private RadioButton colorYellow;
	private View listPane;
	private ListView listView;
	private View buttonDelete;
	private View buttonOk;
	private MarkerAdapter mAdapter;

	private Renderer mRenderer;
	private XmdfViewerActivity xmdfViewerActivity;
	/**
	 * Index of the tapped row in mAdapter, or -1 when nothing is selected; makeMarkerList resets
	 * it.
	 */
	private int selectIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_marker);

		/* ダイアログ自体 */
		dialogMain = view.findViewById(R.id.dialog_main);
		// A tap on the dialog area closes the dialog, the same as the OK button.
		dialogMain.setOnClickListener(this);

		/* 各コントロール系 */
		modeSwitch = (Switch) view.findViewById(R.id.mode_switch);
		modeSwitch.setOnCheckedChangeListener(this);

		displaySwitch = (Switch) view.findViewById(R.id.display_switch);
		displaySwitch.setOnCheckedChangeListener(this);

		colorGroup = (RadioGroup) view.findViewById(R.id.color_group);
		colorGroup.setOnCheckedChangeListener(this);
		colorRed = (RadioButton) view.findViewById(R.id.color_red);
		colorBlue = (RadioButton) view.findViewById(R.id.color_blue);
		colorYellow = (RadioButton) view.findViewById(R.id.color_yellow);

		listPane = view.findViewById(R.id.list_pane);
		// Hidden until makeMarkerList finds at least one marker.
		listPane.setVisibility(View.GONE);
		listView = (ListView)view.findViewById(R.id.list);
		mAdapter = new MarkerAdapter(getActivity(), R.layout.reader_pop_marker_item);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		buttonDelete = view.findViewById(R.id.delete);
		buttonDelete.setOnClickListener(this);
		// Stays disabled until a row is tapped.
		buttonDelete.setEnabled(false);

		buttonOk = view.findViewById(R.id.ok);
		buttonOk.setOnClickListener(this);

		/* マーカーモードの現在設定を反映させる */
		xmdfViewerActivity = getXmdfViewerActivity();
		if (xmdfViewerActivity != null) {
			mRenderer = xmdfViewerActivity.getRenderer();
			modeSwitch.setChecked(xmdfViewerActivity.getMarkerEditFlag());
			displaySwitch.setChecked(xmdfViewerActivity.getMarkerDisplayFlag());

			int color = xmdfViewerActivity.getMarkerARBG();
			// These three values must match the ones set in onCheckedChanged; any other stored
			// color leaves no button checked.
			if (color == 0x7FFF5A5A) {
				colorRed.setChecked(true);
			} else if (color == 0x7F5AC3FF) {
				colorBlue.setChecked(true);
			} else if (color == 0x7FDDFF00) {
				colorYellow.setChecked(true);
			}

		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume so the list follows the renderer's current markers.
		makeMarkerList();
	}

	/**
	 * クリックイベント
	 */
	@Override
	public void onClick(View v) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onClick(" + v + ")");
		}

		if (xmdfViewerActivity == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.delete: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "buttonDelete");
				}

				// The bounds check guards against a stale index. After a deletion, makeMarkerList
				// reloads and resets selectIndex to -1, which disables delete again.
				if (selectIndex >= 0 && selectIndex < mAdapter.getCount()) {
					MarkerInfo markerInfo = mAdapter.getItem(selectIndex);
					xmdfViewerActivity.deleteMarker(markerInfo);
					makeMarkerList();
				}
				break;
			}
			case R.id.ok: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "buttonOk");
				}

				dismiss();
				break;
			}
			case R.id.dialog_main: {
				dismiss();
				break;
			}
		}
	}

	/**
	 * チェックイベント
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onCheckedChanged(" + group + ", " + checkedId + ")");
		}

		if (xmdfViewerActivity == null || mRenderer == null) {
			if (Build.VERBOSE) {
				Log.e(LOG_TAG, "xmdfViewerActivity[" + xmdfViewerActivity + "] or mRenderer[" + mRenderer + "] is null");
			}
			return;
		}

		int color;
		// Any other id, such as -1 when the group is cleared, changes nothing.
		switch (checkedId) {
			case R.id.color_red: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "color_red");
				}
				color = 0x7FFF5A5A;
				break;
			}
			case R.id.color_blue: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "color_blue");
				}
				color = 0x7F5AC3FF;
				break;
			}
			case R.id.color_yellow: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "color_yellow");
				}
				color = 0x7FDDFF00;
				break;
			}
			default: {
				return;
			}
		}
		// The activity stores the new color before the renderer call, so it keeps that value even
		// when setMarkerColor throws.
		xmdfViewerActivity.setMarkerARGB(color);
		try {
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, String.format("color[%08x]", color));
			}
			mRenderer.setMarkerColor(color);
		} catch (RendererException e) {
			e.printStackTrace();
		}

	}

	/**
	 * チェックイベント
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onCheckedChanged(" + buttonView + ", " + isChecked + ")");
		}

		if (xmdfViewerActivity == null) {
			return;
		}

		switch (buttonView.getId()) {
			case R.id.mode_switch: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "modeSwitch");
				}
				xmdfViewerActivity.setMarkerEditFlag(isChecked);
				break;
			}
			case R.id.display_switch: {
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "displaySwitch");
				}
				xmdfViewerActivity.setMarkerDisplayFlag(isChecked);
				break;
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "onItemClick(" + parent + ", " + view + ", " + position + ", " + id + ")");
		}

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "selectIndex[" + selectIndex + "]");
		}
		// ArrayAdapter uses the position as the id, so this is the row index.
		selectIndex = (int) id;

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "selectIndex[" + selectIndex + "]");
		}

		if (selectIndex >= 0) {
			MarkerInfo markerInfo = mAdapter.getItem(selectIndex);
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "uniqueKey:" + markerInfo.getUniqueKey());
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "inputDate:" + markerInfo.getInputDate());
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "comment:" + markerInfo.getComment());
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "color:" + markerInfo.getColor());
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "startPos:" + markerInfo.getStartPos());
			}
			if (Build.VERBOSE) {
				Log.d(LOG_TAG, "endPos:" + markerInfo.getEndPos());
			}
			// A tap both selects the row and moves the reader to that marker.
			xmdfViewerActivity.jumpToMarker(markerInfo);
		}

		buttonDelete.setEnabled((selectIndex >= 0));
	}

	/* 設定されているマーカーのリストを表示する */
	private void makeMarkerList() {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "makeMarkerList()");
		}

		// Without a renderer the list and the selection stay as they were.
		if (mRenderer == null) {
			if (Build.VERBOSE) {
				Log.e(LOG_TAG, "mRenderer is null");
			}
			return;
		}
		/* 選択状態の解除 */
		selectIndex = -1;
		listView.setItemChecked(-1, true);

		// Clearing the selection before reloading keeps delete from acting on an index that may
		// now point at a different marker.
		buttonDelete.setEnabled(false);

		MarkerInfo[] markerList;
		try {
			markerList = mRenderer.getMarkerList();
			// An empty result only hides the pane, and the adapter is refilled only when markers
			// exist. A RendererException leaves the list as it was, apart from the cleared
			// selection.
			if (markerList.length <= 0) {
				listPane.setVisibility(View.GONE);
			} else {
				mAdapter.clear();
				for (MarkerInfo markerInfo : markerList) {
					mAdapter.add(markerInfo);
				}
				mAdapter.notifyDataSetChanged();
				listPane.setVisibility(View.VISIBLE);
			}
		} catch (RendererException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MarkerInfo の表示用アダプタークラスです。
	 */
	private class MarkerAdapter extends ArrayAdapter<MarkerInfo> {
		private LayoutInflater mInflater;
		private String mPageFormat;
		private int mResId;

		/**
		 * An inner class rather than a static one, since getView reads the enclosing dialog's
		 * mRenderer.
		 */
		public MarkerAdapter(Context context, @LayoutRes int resource) {
			super(context, resource);
			mInflater = LayoutInflater.from(context);
			mPageFormat = context.getString(R.string.page);
			mResId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(mResId, parent, false);
				holder = new ViewHolder();
				holder.color = (ImageView) view.findViewById(R.id.color);
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.page = (TextView) view.findViewById(R.id.page);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			MarkerInfo markerInfo = this.getItem(position);
			// Keeps the marker's RGB bits and forces full opacity, so 0x7FFF5A5A is drawn as
			// 0xFFFF5A5A.
			holder.color.setBackgroundColor(0xFF000000 | (markerInfo.getColor() & 0x00FFFFFF));
			holder.text.setText(markerInfo.getComment());

			try {
				// Each row converts the marker's character offset to a page number. On a
				// RendererException the page text is cleared.
				long charIndex = mRenderer.getPageOffsetMarkerNoPrepaging(markerInfo);
				long nombre = mRenderer.getBookMarkNombre(charIndex);
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "charIndex[" + charIndex + "] nombre[" + nombre + "]");
				}
				holder.page.setText(String.format(mPageFormat, nombre));
			} catch (RendererException e) {
				holder.page.setText("");
				e.printStackTrace();
			}

			return view;
		}

		private class ViewHolder {
			ImageView color;
			TextView text;
			TextView page;
		}
	}

	/**
	 * Returns null unless mReader is an XmdfViewerActivity; the callers then skip their work.
	 */
	private XmdfViewerActivity getXmdfViewerActivity() {
		if (mReader == null) {
			return null;
		}

		if (mReader instanceof XmdfViewerActivity) {
			return (XmdfViewerActivity)mReader;
		}
		return null;
	}
}
