/*
 * Shows a popup that explains marker editing, with OK and cancel buttons. The host reader is
 * resolved as an XmdfViewerActivity on each resume, so a click before the first resume, or with
 * any other host, does nothing. OK starts marker editing on the activity and closes the popup.
 * Cancel asks the activity to show the marker edit menu but does not dismiss this popup itself.
 */
package jp.zensatec.ebireader.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

/**
 * マーカー編集の説明を表示する画面。<br>
 */
public class ReaderPopMarkerEditManual extends SubMenuDialog implements OnClickListener {
	
	private static final String LOG_TAG = "ReaderPopMarkerEditManual";
	
	private View buttonOk = null;
	private View buttonCancel = null;
	
	private XmdfViewerActivity xmdfActivity = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_marker_edit_manual);
		
		buttonOk = root.findViewById(R.id.ok);
		buttonOk.setOnClickListener(this);
		buttonCancel = root.findViewById(R.id.cancel);
		buttonCancel.setOnClickListener(this);
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		hideSystemUI();
		xmdfActivity = getXmdfActivity();
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (xmdfActivity == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.ok:
			xmdfActivity.startMarkerEdit();
			dismiss();
			break;
			
		case R.id.cancel:
			xmdfActivity.showMarkerEditMenu();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Returns the reader only when it is an XmdfViewerActivity and null otherwise; a null result
	 * makes onClick ignore every button.
	 */
	private XmdfViewerActivity getXmdfActivity() {
		if (mReader == null) {
			return null;
		}
		if (mReader instanceof XmdfViewerActivity) {
			return (XmdfViewerActivity) mReader;
		}
		return null;
	}
}
