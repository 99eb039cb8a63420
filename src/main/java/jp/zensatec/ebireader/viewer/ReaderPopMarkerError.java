/*
 * Shows a marker-creation error message with a single OK button that closes it. The host activity
 * is looked up on each resume and kept for onDismiss, which ends marker editing and restores full
 * screen however the dialog is closed. If the host is not an XmdfViewerActivity, closing the
 * dialog resets nothing on the activity.
 */
package jp.zensatec.ebireader.viewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

/**
 * マーカー作成エラーのメーセージ出力
 */
public class ReaderPopMarkerError extends SubMenuDialog implements OnClickListener {
	
	private static final String LOG_TAG = "ReaderPopMarkerError";
	
	private View buttonOk = null;
	
	private XmdfViewerActivity xmdfViewerActivity = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_marker_error);
		
		buttonOk = root.findViewById(R.id.ok);
		buttonOk.setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		hideSystemUI();
		xmdfViewerActivity = getXmdfActivity();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Null when the dialog is dismissed before onResume ran or the host is another activity
		// type; in that case marker editing is left as it was.
		if (xmdfViewerActivity != null) {
			xmdfViewerActivity.endMarkerEdit();
			xmdfViewerActivity.setFullScreen(true);
		}
	}
	
	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			dismiss();
			break;
			
		default:
			break;
		}
	}
	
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
