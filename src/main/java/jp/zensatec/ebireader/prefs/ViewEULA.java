/*
 * Displays license text in a WebView in one of two modes chosen by the "intent.arg.FIRST_TIME"
 * extra. In first-time mode it loads the EULA and clears the Home-as-up option. It shows an agree
 * button once the page finishes loading, and pressing it returns RESULT_OK to the caller.
 * Otherwise it loads the license HTML and the button stays hidden. WebView state and the viewIntro
 * flag are kept across recreation through the saved-instance bundle.
 */
package jp.zensatec.ebireader.prefs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.util.Support;

public class ViewEULA extends ActivityBase implements View.OnClickListener {
	private WebView mWebView;
	private Button mAgree;
	private boolean mFirstTime;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// API level 19 and above gets a separate layout; both are expected to contain the
		// webview01, scroller and button_ok views looked up below.
		if (Support.getAPIVersion() >= 19) {
			setContentView(R.layout.prefs_view_eula_kitkat);
		} else {
			setContentView(R.layout.prefs_view_eula);
		}

		mWebView = (WebView) findViewById(R.id.webview01);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// mFirstTime and mAgree are assigned after this client is installed but before any
				// load starts, so both are set by the time this callback runs.
				if (mFirstTime)
					mAgree.setVisibility(View.VISIBLE);
				ScrollView sv = (ScrollView) findViewById(R.id.scroller);
				// Scrolls the outer scroller back to the top after each finished page load.
				sv.fullScroll(ScrollView.FOCUS_UP);

			}
		});

		mAgree = (Button) findViewById(R.id.button_ok);
		mAgree.setOnClickListener(this);
		mAgree.setVisibility(View.GONE);

		Intent intent = getIntent();
		mFirstTime = intent.getBooleanExtra("intent.arg.FIRST_TIME", false);
		if(Build.VERBOSE) Log.d(LOG_TAG, "mFirstTime=" + mFirstTime);

		if (savedInstanceState == null) {
			if(mFirstTime)
				mWebView.loadUrl(getString(R.string.EULA));
			else
				mWebView.loadUrl(getString(R.string.LICENSE_HTML));
		}
		// viewIntro is read back only in first-time mode; otherwise it keeps its default false.
		if (savedInstanceState != null && mFirstTime) {
			viewIntro = savedInstanceState.getBoolean(STATE_VIEW_INTRO);
			if(Build.VERBOSE) Log.d(LOG_TAG, "savedInstanceState=" + viewIntro);
		}

		if (mFirstTime) {
			ActionBar ab = getActionBar();
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			ab.setDisplayShowTitleEnabled(false);
			ab.setIcon(R.drawable.icon_01);
			// Passing 0 with the DISPLAY_HOME_AS_UP mask clears just that option and leaves the
			// other display options as they are.
			ab.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	private static final String STATE_VIEW_INTRO = "ViewIntro";
	boolean viewIntro = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
		outState.putBoolean(STATE_VIEW_INTRO, viewIntro);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
	}
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.button_ok) {
			// Outside first-time mode no result is set, so the caller receives the default
			// cancelled result.
			if(mFirstTime) setResult(RESULT_OK);
			finish();
		} else if(view.getId() == R.id.close) {
			finish();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home ボタンが押されたらActivity終了
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
