/*
 * Shows a full-screen picture whose bytes are held by the application object, and closes when the
 * close button is pressed. With no picture data it finishes at once; that path and onStop both set
 * the application's stats to STATS_NONE and ask for a reflow.
 */
package jp.zensatec.ebireader.xmdf.pictureview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ebiReaderApp;

public class PictureActivity extends Activity implements View.OnClickListener {

	private static final String	LOG_TAG	= "PictureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERBOSE)
			Log.d (LOG_TAG, "*** onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_view);
		byte bmp[] = null;
		// ピクチャデータを取得
		if (getApplication() instanceof ebiReaderApp)
			bmp = ((ebiReaderApp)getApplication()).getBmpData();
		// The array stays null when the application is not an ebiReaderApp or getBmpData returns
		// null, and the view is only built from real bytes.
		if (bmp != null) {
			if (Build.VERBOSE)
				Log.d (LOG_TAG, "bmp: " + bmp.length);
			PictureView v = new PictureView (PictureActivity.this, bmp);
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			((ViewGroup)findViewById(R.id.image_frame)).addView(v);
			// The close button gets its listener only on this path, since the early-finish branch
			// never shows it.
			findViewById(R.id.close).setOnClickListener(this);
		} else {
			if (getApplication() instanceof ebiReaderApp) {
				((ebiReaderApp)getApplication()).setStats (ebiReaderApp.STATS_NONE);
				((ebiReaderApp)getApplication()).setNeedReflow (true);
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getApplication() instanceof ebiReaderApp) {
			((ebiReaderApp)getApplication()).setStats (ebiReaderApp.STATS_NONE);
			((ebiReaderApp)getApplication()).setNeedReflow (true);
		}
	}

}
