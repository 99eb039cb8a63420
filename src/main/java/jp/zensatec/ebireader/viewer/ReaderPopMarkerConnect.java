/*
 * Asks how a marker that touches neighbouring markers should be joined, then applies the answer
 * through the XmdfViewerActivity behind mReader. The caller supplies the overlap flags with
 * setConnectFlag. onClick turns the tapped button into an action code, passes it to setMarker for
 * a new marker or to connectMarker for an existing one, and dismisses. onDismiss ends the marker
 * edit, restores full screen and, for a new marker that was never confirmed, applies the
 * not-connected action.
 */
package jp.zensatec.ebireader.viewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.MojiPageView;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

public class ReaderPopMarkerConnect extends SubMenuDialog
	implements View.OnClickListener
{
	private static final String	LOG_TAG = "ReaderPopMarkerConnect";

	private View connect2Pane;
	private View buttonConnect;
	private View buttonNotConnect;
	private View connect3Pane;
	private View buttonBefore;
	private View buttonAll;
	private View buttonAfter;

	private XmdfViewerActivity xmdfViewerActivity;
	/**
	 * Set only by setConnectFlag; all start false, so without that call the connect button does
	 * nothing.
	 */
	private boolean isBefore = false;
	private boolean isAfter = false;
	private boolean isNew = false;
	private boolean isMarge = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_marker_connect);

		connect2Pane = view.findViewById(R.id.connect2_pane);
		buttonConnect = view.findViewById(R.id.connect);
		buttonConnect.setOnClickListener(this);
		buttonNotConnect = view.findViewById(R.id.not_connect);
		buttonNotConnect.setOnClickListener(this);

		connect3Pane = view.findViewById(R.id.connect3_pane);
		connect3Pane.setVisibility(View.GONE);
		buttonBefore = view.findViewById(R.id.connect_before);
		buttonBefore.setOnClickListener(this);
		buttonAll = view.findViewById(R.id.connect_all);
		buttonAll.setOnClickListener(this);
		buttonAfter = view.findViewById(R.id.connect_after);
		buttonAfter.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		hideSystemUI();

		// Fetched on each resume; until then, or when mReader is not an XmdfViewerActivity, clicks
		// are ignored.
		xmdfViewerActivity = getXmdfActivity();
	}

	/**
	 * ダイアログ消去時に発生するイベント
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		/* マーカー編集を終了する */
		if (xmdfViewerActivity != null) {
			// 確定しなかった場合の処理
			if (isNew) {
				// The same code the not-connect button picks: the divide constant when merging,
				// otherwise 0.
				xmdfViewerActivity.setMarker(isMarge ? MojiPageView.V_DEF_DIVID_OVERLAPMARKER : 0);
			}
			xmdfViewerActivity.endMarkerEdit();
			xmdfViewerActivity.setFullScreen(true);
		}
	}

	/**
	 * クリックイベント
	 */
	@Override
	public void onClick(View v) {
		if (xmdfViewerActivity == null) {
			return;
		}

		int action = -1;

		switch (v.getId()) {
			case R.id.connect: {
				// Merge takes precedence over the before and after flags.
				if (isMarge) {
					action = MojiPageView.V_DEF_MERGE_OVERLAPMARKER;
				} else if (isBefore && isAfter) {
					// 前後両方に重なっている場合は接続方法を選択させる
					connect2Pane.setVisibility(View.GONE);
					// The action stays -1 here, so the dialog stays open and shows the before, all
					// and after buttons, which give 1, 3 and 2.
					connect3Pane.setVisibility(View.VISIBLE);
				} else if (isBefore) {
					action = 1;
				} else if (isAfter) {
					action = 2;
				}
				// With none of the flags set, the action stays -1 and the tap has no effect.
				break;
			}
			case R.id.not_connect: {
				if (isNew) {
					action = isMarge ? MojiPageView.V_DEF_DIVID_OVERLAPMARKER : 0;
				}
				else {
					dismiss();
				}
				break;
			}
			case R.id.connect_before:{
				action = 1;
				break;
			}
			case R.id.connect_all: {
				action = 3;
				break;
			}
			case R.id.connect_after: {
				action = 2;
				break;
			}
		}

		// An action of 0 still counts, since only -1 means no choice. isNew is cleared before
		// dismiss so that onDismiss does not call setMarker a second time.
		if (action != -1) {
			if (isNew) {
				xmdfViewerActivity.setMarker(action);
				isNew = false;
			} else {
				xmdfViewerActivity.connectMarker(action);
			}
			dismiss();
		}
	}

	private XmdfViewerActivity getXmdfActivity() {
		if (mReader == null) {
			return null;
		}

		if (mReader instanceof XmdfViewerActivity) {
			return (XmdfViewerActivity)mReader;
		}
		return null;
	}

	/**
	 * Must be called before the user taps a button; the flags are not reset after use.
	 */
	public void setConnectFlag(boolean isBefore, boolean isAfter, boolean isNew, boolean isMarge) {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "setConnectFlag(" + isBefore + ", " + isAfter + ", " + isNew + ", " + isMarge + ")");
		}
		this.isBefore = isBefore;
		this.isAfter = isAfter;
		this.isNew = isNew;
		this.isMarge = isMarge;
	}

}
