/*
 * Offers edit and delete for the marker being edited, in a dialog near the top of the screen.
 * onClick either hands over to the activity's manual marker editing or deletes the marker at the
 * edit start point. onDismiss ends the marker edit unless editing was chosen, and restores full
 * screen.
 */
package jp.zensatec.ebireader.viewer;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.xmdf.XmdfViewerActivity;

public class ReaderPopMarkerEdit extends SubMenuDialog
	implements View.OnClickListener
{
	private static final String	LOG_TAG = "ReaderPopMarkerEdit";

	private View buttonEdit;
	private View buttonDelete;
	private XmdfViewerActivity xmdfViewerActivity;
	private boolean isMarkerEdit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window is placed before the content view is built. It is centered horizontally with
		// its top a quarter of the display height down, so a 1920-pixel-tall display gives y =
		// 480.
		getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		Point size = new Point();
		getDialog().getWindow().getWindowManager().getDefaultDisplay().getSize(size);

		WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
		attr.y = size.y/4;
		getDialog().getWindow().setAttributes(attr);

		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.reader_pop_marker_edit);

		buttonEdit = view.findViewById(R.id.edit);
		buttonEdit.setOnClickListener(this);
		buttonDelete = view.findViewById(R.id.delete);
		buttonDelete.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		hideSystemUI();

		xmdfViewerActivity = getXmdfActivity();
		// Reset on each resume so that an earlier edit choice does not stop onDismiss from ending
		// the edit.
		isMarkerEdit = false;
	}

	/**
	 * ダイアログ消去時に発生するイベント
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		/* マーカー編集を終了する */
		if (xmdfViewerActivity != null) {
			if (!isMarkerEdit) {
				xmdfViewerActivity.endMarkerEdit();
			}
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

		switch (v.getId()) {
			case R.id.edit: {
				isMarkerEdit = true;
				// The dialog stays open here, and isMarkerEdit makes the later dismissal leave the
				// edit session running.
				xmdfViewerActivity.showMarkerEditManual();

				break;
			}
			case R.id.delete: {
				// The dismissal that follows runs onDismiss, which ends the marker edit because
				// isMarkerEdit is still false.
				xmdfViewerActivity.deleteMarker(xmdfViewerActivity.getMarkerEditStartPoint());

				dismiss();
				break;
			}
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

}
