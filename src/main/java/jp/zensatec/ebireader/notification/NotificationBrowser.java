/*
 * Shows one URL, passed in the ARG_URL extra, inside a WebView. Any other page the WebView starts
 * is sent to an external app, and this screen then closes. The main WebViewClient and the popup
 * WebView created in onCreateWindow both compare each starting URL with the start URL, ignoring
 * case and a single trailing slash. Popups are caught in a short-lived WebView that is destroyed
 * at its first page start. After that, the URL either opens externally or is loaded into the main
 * WebView.
 */
package jp.zensatec.ebireader.notification;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

/**
 * 開始urlのみアプリ内WebViewで表示し、それ以外のurlは外部ブラウザで開く
 */
public class NotificationBrowser extends Activity {
  /**
   * This is the intent extra key for the start URL; without it the activity finishes at once.
   */
  public static final String ARG_URL = "ARG_URL";

  private static final String LOG_TAG = "NotificationBrowser";

  /**
   * This token is appended, after a space, to the WebView's default user agent string.
   */
  private static final String UA_STRING = "ebiReaderAndroid";

  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification_browser);

    // ActionBar表示
    ActionBar bar = getActionBar();
    if (bar != null) {
      bar.setHomeButtonEnabled(true);
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setDisplayShowTitleEnabled(true);
      bar.setTitle(R.string.company);
    }

    // urlの指定なしで起動された場合は終了
    String url = getIntent().getStringExtra(ARG_URL);
    if (url == null) {
      finish();
      return;
    }

    webView = (WebView)findViewById(R.id.web_view);
    // Clients and settings are applied before loadUrl, so the first navigation already goes
    // through the start-URL check and uses the extended user agent.
    setupWebView(url);
    webView.loadUrl(url);
  }

  @Override
  public void onDestroy() {
    // webView stays null when onCreate finished early for a missing URL, and teardown is skipped
    // in that case.
    if (webView != null) {
      webView.stopLoading();
      webView.clearHistory();
      webView.clearMatches();
      // Detaching the clients before destroy keeps their callbacks, which call startActivity and
      // finish, from running during teardown.
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

  private void setupWebView(String startUrl) {
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onPageStarted: " + url);

        // Example: with the start URL "x/page", both "X/PAGE" and "x/page/" stay in the WebView,
        // while "x/other" goes to startBrowser. Any redirect or link away from the start page
        // therefore leaves this screen.
        if (!url.equalsIgnoreCase(startUrl)) {
          // urlの終わりが/の場合は/の無いものと比較する
          if (url.endsWith("/") && url.substring(0, url.length() -1).equalsIgnoreCase(startUrl)) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "trailing slash !");
          } else {
            // 開始urlと異なるので別画面で開く
            startBrowser(url);
          }
        }
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateWindow Dialog=" + isDialog);

        // ポップアップ用のWebViewを作成
        WebView newWebView = new WebView(NotificationBrowser.this);
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageStarted(WebView newWebView, String url, Bitmap favicon) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "newWebView: onPageStarted: " + url);

            if (!url.equalsIgnoreCase(startUrl)) {
              // urlの終わりが/の場合は/の無いものと比較する
              if (url.endsWith("/") && url.substring(0, url.length() -1).equalsIgnoreCase(startUrl)) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "trailing slash !");
              } else {
                // 開始urlと異なるので別画面で開く
                newWebView.stopLoading();
                newWebView.destroy();
                startBrowser(url);
                return;
              }
            }

            // ポップアップWebViewの接続先が開始urlと一致したのでポップアップ側を終了してwebViewを開始urlに移す
            newWebView.stopLoading();
            newWebView.destroy();
            webView.loadUrl(url);
          }
        });
        // The message's obj carries the transport, and sendToTarget hands newWebView back to
        // WebView. Without this the popup navigation never starts.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
      }
    });

    String userAgent = webView.getSettings().getUserAgentString();
    // The contains check keeps the token from being appended twice to a user agent that already
    // has it.
    if (userAgent != null && !userAgent.contains(UA_STRING)) {
      userAgent = userAgent + " " + UA_STRING;
      if (Build.VERBOSE) Log.d(LOG_TAG, "UserAgent: " + userAgent);
      webView.getSettings().setUserAgentString(userAgent);
    }
    webView.getSettings().setAppCacheEnabled(false);
    webView.getSettings().setBuiltInZoomControls(false);                  // 拡大縮小無効
    webView.getSettings().setJavaScriptEnabled(true);                     // JavaScript実行許可
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // JavaScriptによるWindow.openを許可
    webView.getSettings().setDomStorageEnabled(true);                     // DOM Storageを使用
    webView.getSettings().setSupportMultipleWindows(true);                // マルチウィンドウ許可
    webView.getSettings().setSaveFormData(false);
    webView.getSettings().setSavePassword(false);
  }

  /**
   * Opens the URL in whatever app handles ACTION_VIEW, in a new task, and then finishes this
   * screen, so leaving the start URL ends the in-app view.
   */
  private void startBrowser(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }

}
