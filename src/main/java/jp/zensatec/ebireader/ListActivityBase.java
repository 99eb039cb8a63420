/*
 * A ListActivity that applies the same setup, forced orientation and locale as ActivityBase when
 * created, and reapplies the locale on every resume. onCreate(Bundle) routes through the
 * two-argument overload, which works on this and never reads its activity parameter.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;

/**
 * リスト画面の基底クラス。ActivityBase と同じ初期設定を行う。
 */
public class ListActivityBase extends ListActivity {

	protected String LOG_TAG = "ListActivityBase";

	protected boolean mVerbose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(this, savedInstanceState);
	}

	/** 旧画面用 (super.onCreate(this, savedInstanceState))。onCreate(Bundle) と同じ */
	protected void onCreate(Activity activity, Bundle savedInstanceState) {
		ActivityBase.setup(this);
		super.onCreate(savedInstanceState);
		// Replaced after creation with the subclass name, so later logs name the concrete screen.
		LOG_TAG = this.getClass().getSimpleName();
		mVerbose = Build.VERBOSE;
		if (Build.VERBOSE) Log.i(LOG_TAG, "=====  " + LOG_TAG + " onCreate =====");
		ActivityBase.forceOrientation(this);
		ActivityBase.fixLocale(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERBOSE) Log.i(LOG_TAG, "===> onResume");
		ActivityBase.fixLocale(this);
	}

	/**
	 * 旧メニューバーのボタンを無効にする (ActivityBase.prepareMenu と同じ)。
	 */
	protected void prepareMenu(int mask) {
		ActivityBase.prepareMenu(this, mask);
	}
}
