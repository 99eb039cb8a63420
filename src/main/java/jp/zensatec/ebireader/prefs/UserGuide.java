/*
 * Shows the user guide in a WebView with JavaScript on and the app cache off; its address comes
 * from a string resource. When the address is a web URL, a client subclass replaces failed page
 * loads with a localized connection-error page; otherwise a plain WebViewClient is used. The
 * WebView state is saved with the activity and restored on recreation, so the guide is loaded only
 * on first creation. The Home button closes the activity.
 */
package jp.zensatec.ebireader.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.ui.InAppWebViewClient;

public class UserGuide extends ActivityBase {
	protected String LOG_TAG = "UserGuide";
	WebView webview;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.prefs_webview);
			String home = getString(R.string.USER_GUIDE);

			webview = (WebView) findViewById(R.id.webview);

			WebViewClient webViewClient = null;
			// The "http" prefix also matches "https", so both web schemes get the error-handling
			// client.
			if (home.startsWith("http")) {
				webViewClient = new AppWebViewClient(UserGuide.this);
			} else {
				webViewClient = new WebViewClient();
			}
			webview.setWebViewClient(webViewClient);
			webview.getSettings().setAppCacheEnabled(false);
			webview.getSettings().setJavaScriptEnabled(true);

			// On recreation the page comes back through onRestoreInstanceState instead, and
			// loading here would replace the restored history.
			if (savedInstanceState == null) {
				webview.loadUrl(home);
			}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		webview.saveState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(Build.VERBOSE) Log.i(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		webview.restoreState(savedInstanceState);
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
	// エラーがあった場合はエラーをユーザーに通知
	private class AppWebViewClient extends InAppWebViewClient {

		public AppWebViewClient(Context context) {
			super(context);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "webview onReceivedError : " + failingUrl + " " + errorCode);
			// Negative codes are the WebViewClient ERROR_ constants for load failures; for other
			// codes the page is left as it is.
			if (errorCode < 0) {
				String context =
						"<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head>" +
								"<body><br><b>" +
								UserGuide.this.getString(R.string.webview_error_check_connection) +
								"</b><p>";
				String	postcontext = "</body></html>";
				// No base URL or history URL is given; the message string is the only content.
				view.loadDataWithBaseURL(null, context + postcontext, "text/html", "UTF-8",null);

			}
		}
	}


}
