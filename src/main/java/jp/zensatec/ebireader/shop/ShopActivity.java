/*
 * Shows the in-app shop in a WebView and keeps navigation within what UrlManager allows. onCreate
 * picks the dealer ID and builds the spinner dialog, then sets up the WebView through
 * setupWebView. It then either loads the intent URI directly or, for the shop host with stored
 * credentials, starts a UserAuthTask instead. The WebViewClient sends ebdl links to
 * BookshelfActivity and passes other links to UrlManager.jumpToUrl, stopping any load it returns a
 * dialog for; pDialog is shown when an http page starts and dismissed when a page finishes. Pages
 * that open new windows are loaded into the main WebView, and onLoginFailed and loadStartPage
 * reload the launch URI.
 */
package jp.zensatec.ebireader.shop;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.SettingsMain;

/**
 * InApp Shop
 *
 */
public class ShopActivity extends ActivityBase implements View.OnClickListener {
    private static final String LOG_TAG = ShopActivity.class.getSimpleName();

    /** Intent extra shop dealer */
    public static final String SHOP_DEALER_ID = "intent.shop.dealer";

    /**
     * Token added to the WebView user agent in setupWebView; the contains check there stops it
     * from being appended a second time.
     */
    private static final String UA_STRING = "ebiReaderAndroid";

    /** Url dealer id */
    String mDealerID;

    /** webView */
    WebView webView;

    /** progress dialog */
    ProgressDialog pDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The intent data URI is the page to open; both load branches below call toString on it,
        // so the activity must be started with data.
        Uri uri = intent.getData();
        // A non-null extra takes priority; otherwise ShopSelectDialog supplies the saved dealer
        // ID, which is then passed to every UrlManager.jumpToUrl check.
        String s = intent.getStringExtra(SHOP_DEALER_ID);
        if (s != null) {
            mDealerID = s;
        } else {
            mDealerID = ShopSelectDialog.getCurrentDealerID(this);
        }


        if (Build.VERBOSE) Log.v(LOG_TAG, "intent URI: " + uri + " " + mDealerID);

        setContentView(R.layout.shop_main);

        // One dialog is built here and reused for every page: onPageStarted shows it and
        // onPageFinished dismisses it. FLAG_DIM_BEHIND is cleared so the page behind is not
        // dimmed.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(String.format(getResources().getString(R.string.loading)));
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        webView = (WebView) findViewById(R.id.webview);
        // setupWebView must run before any loadUrl so the client, user agent and JavaScript
        // settings apply to the first page.
        setupWebView();

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted so the shop's session cookies are kept between pages.
        cookieManager.setAcceptCookie(true);

        // Verbose builds only: when both test properties are set, WebView traffic goes through
        // that proxy; a port that is not a number makes parseInt throw here.
        if (Build.VERBOSE) {
            String proxyHost = Build.getTestProperty("test.http.proxy.host");
            String proxyPortStr = Build.getTestProperty("test.http.proxy.port");
            if (proxyHost != null && proxyPortStr != null) {
                int proxyPort = Integer.parseInt(proxyPortStr);
                setWebViewProxy(getApplicationContext(), proxyHost, proxyPort);
            }
        }

        // Auto login is tried only when the build flag is on and the URI host equals the in-app
        // shop host (see needShopLogin).
        if (BuildConfig.ECSHOP_LOGIN && needShopLogin(uri)) {
            if (Build.VERBOSE) Log.v(LOG_TAG, "auto login");
            SettingsMain.AccInfo info = SettingsMain.getAccountInfo(this);
            // Without stored credentials the page loads without login.
            if (info == null || info.account == null || info.secret == null) {
                webView.loadUrl(uri.toString());
            } else {
                // No page is loaded in this branch; the task gets this activity plus the stored
                // account and secret.
                UserAuthTask login = new UserAuthTask(this, info.account, info.secret);
                login.execute();
            }
        } else {
            webView.loadUrl(uri.toString());
        }

        // set actionBar
        ActionBar actionBar = getActionBar();
        // The title is hidden and the home icon enabled, so the icon acts as a button that
        // onOptionsItemSelected handles by finishing.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
    }

    /** set up WebView */
    private void setupWebView() {
        // shouldOverrideUrlLoading and onPageStarted share two fields. jumpToDialog holds the
        // dialog UrlManager showed for a blocked URL until that dialog is dismissed, and whether
        // it is non-null is passed to jumpToUrl on the next check. waitingForDialog guards
        // onPageStarted while a check is in progress or a dialog is open.
        WebViewClient client = new WebViewClient() {
            private boolean waitingForDialog = false;
            AlertDialog jumpToDialog = null;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri targetURI = Uri.parse(url);
                String scheme = targetURI.getScheme();

                if (Build.VERBOSE) Log.v(LOG_TAG, "shouldOverrideUrlLoading check URL: " + targetURI);

                // ebdl URIs are not loaded in the WebView but sent as ACTION_VIEW to
                // BookshelfActivity; returning true cancels the navigation.
                if ("ebdl".equals(scheme)) {
                    // book
                    if (Build.VERBOSE) Log.d(LOG_TAG, "got ebdl request");
                    final Intent intent = new Intent(Intent.ACTION_VIEW, targetURI);
                    intent.setClass(ShopActivity.this, BookshelfActivity.class);
                    ShopActivity.this.startActivity(intent);
                    return true;
                }

                // jumpToUrl returns a dialog when the URL may not be opened here, or null to let
                // it load; the fifth argument reports whether a dialog from an earlier check is
                // still open.
                jumpToDialog = UrlManager.jumpToUrl(ShopActivity.this, targetURI,
                        true, false, (jumpToDialog != null), mDealerID);

                if (jumpToDialog != null) {
                    // blocked
                    if (Build.VERBOSE) Log.d(LOG_TAG, "Url not allowed: " + targetURI);
                    // Clearing the field when the dialog closes makes the fifth jumpToUrl argument
                    // false again for later checks.
                    jumpToDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            jumpToDialog = null;
                        }
                    });
                    return true;
                }

                if (Build.VERBOSE) Log.d(LOG_TAG, "pass to system webView: " + targetURI);
                // The default returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "onPageStarted: " + url);

                Uri targetURI = Uri.parse(url);
                String scheme = targetURI.getScheme();
                // A page start that arrives while the guard is set is stopped outright, without a
                // new check.
                if (waitingForDialog) {
                    // ongoing
                    if (Build.VERBOSE)
                        Log.d(LOG_TAG, "onPageStarted: Check ongoing " + targetURI);
                    webView.stopLoading();
                    return;
                } else {
                    waitingForDialog = true;
                }

                // Only http and https loads are checked again here; this also covers loads begun
                // with loadUrl, which do not pass through shouldOverrideUrlLoading.
                if (scheme != null && scheme.startsWith("http")) {
                    jumpToDialog = UrlManager.jumpToUrl(ShopActivity.this, targetURI,
                            true, false, (jumpToDialog != null), mDealerID);

                    if (jumpToDialog != null) {
                        // Here the dismiss listener also clears waitingForDialog, so every page
                        // start is stopped until the user closes the dialog.
                        jumpToDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                jumpToDialog = null;
                                waitingForDialog = false;
                            }
                        });
                        if (Build.VERBOSE)
                            Log.d(LOG_TAG, "onPageStarted: blocked " + targetURI);
                        webView.stopLoading();
                        return;
                    }
                }
                // The URL is allowed, so the guard is released before the normal load continues.
                waitingForDialog = false;

                super.onPageStarted(view, url, favicon);

                // The spinner is shown only for http(s) pages; show and dismiss are wrapped in
                // try/catch, and failures are printed only on verbose builds.
                if (scheme != null && scheme.startsWith("http")) {
                    try {
                        if (pDialog != null) {
                            pDialog.show();
                        }
                    } catch (Exception e) {
                        if (Build.VERBOSE) e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Verbose builds only: logs the cookies for this URL and for two fixed hosts, to
                // check that the login session was stored.
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "onPageFinished: " + url);
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(url);
                    Log.d(LOG_TAG, "All the cookies in a string: " + cookie);
                    Log.d(LOG_TAG, "All the cookies in ebj: " + cookieManager.getCookie("bookstore.example"));
                    Log.d(LOG_TAG, "All the cookies in dev: " + cookieManager.getCookie("bookstore-dev.example"));
                }

                // Dismissed on every finished page, including pages that started without the
                // spinner.
                try {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (Build.VERBOSE) e.printStackTrace();
                }

                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (Build.VERBOSE) Log.e(LOG_TAG, "webview onReceivedError : " + failingUrl + " " + errorCode);
                // The WebViewClient ERROR_ constants are negative, so only those failures replace
                // the page with a local HTML error page built from string resources and the
                // WebView's description.
                if (errorCode < 0) {
                    String data = "<html>" +
                        "<head>" +
                        "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">" +
                        "</head>" +
                        "<body>" +
                        "<p><b>" + getString(R.string.webview_error_title) + "</b><p>" +
                            description;

                    // Host lookup, timeout, connect and proxy-auth failures add a hint to check
                    // the connection.
                    if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT ||
                        errorCode == ERROR_CONNECT || errorCode == ERROR_PROXY_AUTHENTICATION) {
                        data += "<p>" + getString(R.string.webview_error_check_connection);
                    }

                    // Counting from the error page loaded below, the reload button steps back one
                    // history entry and the back button steps back two.
                    data += "<p><button onclick=\'javascript:history.go(-1);\'>" + getString(R.string.webview_error_reload) + "</button>" +
                            "<button onclick=\'javascript:history.go(-2);\'>" + getString(R.string.webview_error_back) + "</button>" +
                            "</body>" +
                            "</html>";

                    // With a null base URL the HTML is loaded as data into this WebView, and the
                    // buttons' history calls then act on this WebView's history.
                    webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                }
            }
        };

        webView.setWebViewClient(client);

        // A page that opens a new window gets a temporary WebView; its first navigation is loaded
        // into the main webView and the temporary view is destroyed, so popup content ends up in
        // the single shop view.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateWindow Dialog=" + isDialog);

                WebView newWebView = new WebView(ShopActivity.this);
                WebViewClient client = new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Load in the main WebView. OK to destroy the temporary WebView.
                        if (Build.VERBOSE) Log.d(LOG_TAG, "newWebView: shouldOverrideUrlLoading: " + url);
                        webView.loadUrl(url);
                        view.destroy();
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "newWebView: onPageStarted: " + url);
                        // The temporary view is stopped and destroyed first, then its URL is
                        // loaded in the main webView; whichever callback sees the popup's URL
                        // first does the redirect.
                        view.stopLoading();
                        view.destroy();
                        webView.loadUrl(url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "newWebView: onPageFinished: " + url);
                    }
                };

                newWebView.setWebViewClient(client);
                // The transport in resultMsg receives the new WebView, and sendToTarget hands it
                // back to the page that opened it; returning true reports that a window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        };

        webView.setWebChromeClient(webChromeClient);

        // add ebiReaderAndroid to UserAgent
        String userAgent = webView.getSettings().getUserAgentString();
        // Skipped when the agent already contains the token, so running setup again does not
        // append it twice.
        if (userAgent != null && !userAgent.contains(UA_STRING)) {
            userAgent += " " + UA_STRING;
            if (Build.VERBOSE) Log.d(LOG_TAG, "UserAgent: " + userAgent);
            webView.getSettings().setUserAgentString(userAgent);
        }

        // The cache follows normal HTTP rules with app cache on; file access is turned off for the
        // shop pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setAllowFileAccess(false);

        // enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // Letting JavaScript open windows, together with multiple-window support below, is what
        // makes onCreateWindow above get called.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSupportMultipleWindows(true);

        // save password
        webView.getSettings().setSaveFormData(false);
        // The WebView stores neither form data nor passwords; login uses the credentials from
        // SettingsMain instead.
        webView.getSettings().setSavePassword(false);
    }

    /**
     * Decide to login or not
     *
     * @param uri a url
     */
    private boolean needShopLogin(Uri uri) {
        if (uri == null) return false;

        String shopHost = UrlManager.getInappShopUrl().getHost();
        String loaderHost = uri.getHost();
        return shopHost != null && shopHost.equals(loaderHost);
    }

    /** display InApp Shop top page */
    public void loadStartPage() {
        // Returns early once onDestroy has nulled webView. Otherwise it reloads the launch
        // intent's URI; any exception, such as missing data, is caught and printed only on verbose
        // builds.
        if (webView == null) return;

        try {
            Uri uri = getIntent().getData();
            if (Build.VERBOSE) Log.v(LOG_TAG, "loadStartPage: " + uri.toString());

            webView.loadUrl(uri.toString());
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped, the clients are detached and pDialog is dismissed before the WebView
        // is destroyed. webView is then nulled, so later calls to loadStartPage or onLoginFailed
        // return early.
        webView.stopLoading();
        webView.clearHistory();
        webView.clearMatches();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        webView.destroy();
        webView = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Any view that uses this activity as its click listener closes the shop.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and closes the activity only when there is none
        // left; returning true consumes the key either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "KEYCODE_BACK: " + webView.getUrl());
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.shop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "onOptionsItemSelected: " + item.getItemId());

        switch (item.getItemId()) {
        // The home icon and the shelf action both close the shop, returning to the activity below
        // it.
        case android.R.id.home:
        case R.id.action_shelf:
            if (Build.VERBOSE) Log.d(LOG_TAG, "onOptionsItemSelected: shelf");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onLoginFailed() {
        // Clears the page to about:blank, then shows an error dialog whose OK button calls
        // loadStartPage, which loads the launch URI without logging in; a failure to build the
        // dialog is only printed on verbose builds.
        if (webView == null) return;
        webView.loadUrl("about:blank");

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setIcon(R.drawable.ic_action_info)
                    .setMessage(R.string.webview_login_failed);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    loadStartPage();
                }
            });
            builder.show();
        } catch ( Exception e ) {
            if (Build.VERBOSE) e.printStackTrace();
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    public static void setWebViewProxy(Context applicationContext, String proxyHost, int proxyPort) {
        // The JVM proxy properties are set first. Reflection then reads the private
        // Application.mLoadedApk and LoadedApk.mReceivers fields. Each registered receiver whose
        // class name contains ProxyChangeListener has its onReceive called with a PROXY_CHANGE
        // intent so it picks up the new properties. Any reflection failure is caught and printed
        // only on verbose builds.
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", "" + proxyPort);
        System.setProperty("https.proxyHost", proxyHost);
        System.setProperty("https.proxyPort", "" + proxyPort);

        try {
            Class applicationClass = Class.forName("android.app.Application");
            Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(applicationContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mLoadedApk);
            // The outer map holds one receiver map per registering context, and the keys of each
            // inner map are the receiver objects.
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        onReceiveMethod.invoke(rec, applicationContext, intent);
                    }
                }
            }
        } catch (Exception e) {
            if (Build.VERBOSE) e.printStackTrace();
        }
    }
}
