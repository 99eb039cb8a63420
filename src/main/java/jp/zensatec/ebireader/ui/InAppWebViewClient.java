/*
 * Keeps link navigation inside the app's WebView, showing a spinner while a page loads and hiding
 * it when loading finishes. On a negative WebView error code the failed page is replaced with a
 * generated HTML message. For connection-type failures, a hint to check the connection is added.
 */
package jp.zensatec.ebireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

/**
 * アプリ内部のwebのリンクをロードするクライアント<br>
 * リンク読み込み時にdialogを表示し、ページ読み込み完了時に非表示にする。
 */
public class InAppWebViewClient extends WebViewClient {
	private static final String LOG_TAG = "InAppWebViewClient";
	
	Context context;
	ProgressDialog pDialog;
	
	public InAppWebViewClient(Context context) {
		this.context = context;
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(String.format(context.getString(R.string.loading)));
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Clearing dim-behind keeps the page visible under the spinner.
		pDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		if (!pDialog.isShowing())
			pDialog.show();
        return true;
    }
	
	@Override
	public void onPageFinished(WebView view, String url) {
		System.out.println("on finish");
		// Dismiss failures are ignored, e.g. when the window has already gone away.
		try {
			if(pDialog.isShowing())
				pDialog.dismiss();
		} catch (Exception e) {}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if ( Build.VERBOSE ) Log.e(LOG_TAG, "webview onReceivedError : "+failingUrl + " " + errorCode);
		// Only negative codes, the WebViewClient ERROR_* values, replace the page.
		if ( errorCode >= 0 ) return;

		String html = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head><body>"
					+"<p><b>" + context.getString(R.string.webview_error_title) + "</b>"
					+"<p>" + description;
		
		// 接続系のエラーでは接続確認の案内を追加
		if ( errorCode == -2 || errorCode == -8 || errorCode == -6 || errorCode == -5 ) {
			html += "<p>" + context.getString(R.string.webview_error_check_connection);
		} 
		html += "</body></html>";

		view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
