/*
 * Shows an about page in a WebView, loading the address held in a string resource. Only an address
 * starting with http gets a client that swaps a failed page for a localized connection-check
 * message. The home button closes the activity.
 */
package jp.zensatec.ebireader.prefs;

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

public class AboutEBI extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_webview);

		String url = getString(R.string.ABOUT_HTML);

		WebView mWebView = (WebView) findViewById(R.id.webview);
		// The test is a plain prefix check, so both http and https addresses take the
		// error-handling client, while any other address keeps a plain WebViewClient.
		mWebView.setWebViewClient(url.startsWith("http")
				? new AppWebViewClient(this)
				: new WebViewClient());

		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class AppWebViewClient extends InAppWebViewClient {

		public AppWebViewClient(Context context) {
			super(context);
		}
		
		@Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			if (Build.VERBOSE) {
				Log.d(AboutEBI.this.LOG_TAG, "webview onReceivedError : " + failingUrl + " " + errorCode);
			}
			// Only negative codes are handled; these are the WebViewClient ERROR_ constants such
			// as lookup or timeout failures. The failed page is replaced by inline HTML with no
			// base URL.
			if (errorCode < 0) {
				String html = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head><body>";
				html += "<br><b>" + AboutEBI.this.getString(R.string.webview_error_check_connection) + "</b><p>";
				html += "</body></html>";
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
		
	}

}
