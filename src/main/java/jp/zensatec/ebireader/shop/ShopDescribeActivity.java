/*
 * Shows a guide page from UrlManager.getInappDescribeUrl and lets the user open the shop either
 * through the browser button or through the in-app button. startShopDescribe packs a
 * ShopLauncher.Parameter and a book-button flag into the intent and starts this activity for a
 * result; onCreate reads both values back into public fields. Both buttons set shop_guided (the
 * in-app one only when the fixed dealer is in the shop list), and the in-app button also selects
 * that dealer. Each then calls ShopLauncher.goShopUrl with the same arguments and finishes with
 * RESULT_OK, while the home item and a back press with no history finish with RESULT_CANCELED.
 */
package jp.zensatec.ebireader.shop;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.db.EBookShopList;
import jp.zensatec.ebireader.prefs.SettingsBase;
import jp.zensatec.ebireader.prefs.SettingsShop;

public class ShopDescribeActivity extends ActivityBase {
    private static final String LOG_TAG = ShopDescribeActivity.class.getSimpleName();

    private static final String ARG_PARAMETER = "ARG_PARAMETER";
    private static final String ARG_NEED_BOOK_BUTTON = "ARG_NEED_BOOK_BUTTON";
    /**
     * Request code that startShopDescribe uses; the caller matches it in onActivityResult, where
     * RESULT_OK means a button opened the shop and RESULT_CANCELED means the user left without
     * choosing.
     */
    public static int REQUEST_CODE_GOTO_SHOP = 2000;

    private static final String UA_STRING = "ebiReaderAndroid";

    private WebView webView;
    /**
     * Both fields are set once in onCreate and passed unchanged to goShopUrl by each button.
     */
    public ShopLauncher.Parameter param = null;
    public boolean needBookButton = false;

    public static void startShopDescribe(Activity activity, ShopLauncher.Parameter param, boolean needBookButton) {
        if (Build.VERBOSE) Log.d(LOG_TAG, "startShopDescribe(" + activity + ", " + param + ", " + needBookButton + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // param must be Serializable, because onCreate reads it back with getSerializableExtra and
        // casts it.
        intent.putExtra(ARG_PARAMETER, param);
        intent.putExtra(ARG_NEED_BOOK_BUTTON, needBookButton);
        intent.setClass(activity, ShopDescribeActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_GOTO_SHOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra leaves param null and needBookButton false.
        this.param = (ShopLauncher.Parameter) getIntent().getSerializableExtra(ARG_PARAMETER);
        this.needBookButton = getIntent().getBooleanExtra(ARG_NEED_BOOK_BUTTON, false);
        setContentView(R.layout.shop_describe);

        {
            View btn = findViewById(R.id.btn_browser);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "OnClickListener.onClick(" + view + ") btn_browser");
                    // The browser path sets only shop_guided and leaves the dealer selection as it
                    // was.
                    SettingsBase.Editor editor = SettingsShop.edit(ShopDescribeActivity.this);
                    editor.putBoolean("shop_guided", true);
                    editor.apply();

                    ShopLauncher.goShopUrl(ShopDescribeActivity.this, param, needBookButton, false);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }

        {
            View btn = findViewById(R.id.btn_in_app);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERBOSE) Log.d(LOG_TAG, "OnClickListener.onClick(" + view + ") btn_in_app");
                    // The stored shop list is used, falling back to the default list when it is
                    // null or empty.
                    EBookShopList.ShopInfo[] info = EBookShopList.getShopInfo(ShopDescribeActivity.this);
                    if (info == null || info.length == 0) {
                        List<EBookShopList.ShopInfo> infoList = EBookShopList.getDefaultShop(ShopDescribeActivity.this);
                        info = infoList.toArray(new EBookShopList.ShopInfo[infoList.size()]);
                    }

                    // Each entry whose dealerID equals 30301 (ignoring case) is saved as the
                    // selected and default shop; if several match, the last one wins, and if none
                    // match no setting is written, not even shop_guided.
                    for (EBookShopList.ShopInfo itemInfo : info) {
                        if (Build.VERBOSE) Log.d(LOG_TAG, "shopName[" + itemInfo.shopName + "] dealerID[" + itemInfo.dealerID + "]");
                        if (itemInfo.dealerID.equalsIgnoreCase("30301")) {
                            SettingsBase.Editor editor = SettingsShop.edit(ShopDescribeActivity.this);
                            editor.putString("shop_select", itemInfo.shopName);
                            editor.putString("dealerid_select", itemInfo.dealerID);
                            editor.putBoolean("default_shop", true);
                            editor.putBoolean("shop_guided", true);
                            editor.apply();
                        }
                    }

                    // The arguments are the same as the browser button's, so the two paths differ
                    // only in the settings written above.
                    ShopLauncher.goShopUrl(ShopDescribeActivity.this, param, needBookButton, false);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }

        webView = (WebView) findViewById(R.id.web_view);
        setupWebView();
        // The guide page loads only after setupWebView; the action bar gets a title but is then
        // hidden.
        webView.loadUrl(UrlManager.getInappDescribeUrl());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.shop_describe_title);
            actionBar.hide();
        }
    }

    /** set up WebView */
    private void setupWebView() {
        // Pages that open a new window get a temporary WebView that is handed back through
        // resultMsg; its first navigation is loaded into the main webView instead.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateWindow Dialog=" + isDialog);

                WebView newWebView = new WebView(ShopDescribeActivity.this);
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
                        // The temporary view is stopped and destroyed, then its URL is loaded in
                        // the main WebView.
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
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                // sendToTarget returns the new view to the opening page; returning true reports
                // that a window was created.
                resultMsg.sendToTarget();

                return true;
            }
        };

        webView.setWebChromeClient(webChromeClient);

        // add ebiReaderAndroid to UserAgent
        String userAgent = webView.getSettings().getUserAgentString();
        if (userAgent != null && !userAgent.contains(UA_STRING)) {
            userAgent += " " + UA_STRING;
            if (Build.VERBOSE) Log.d(LOG_TAG, "UserAgent: " + userAgent);
            webView.getSettings().setUserAgentString(userAgent);
        }

        // Unlike the shop view, app cache is off here and no WebViewClient is installed.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);

        // enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);

        // Needed together with the window-opening setting above for onCreateWindow to be called.
        webView.getSettings().setSupportMultipleWindows(true);

        // save password
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped, history cleared and both clients detached, then the field is
        // dropped.
        webView.stopLoading();
        webView.clearHistory();
        webView.clearMatches();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home cancels without writing any shop settings.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no history left does it finish
        // with RESULT_CANCELED.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                if (Build.VERBOSE) Log.d(LOG_TAG, "KEYCODE_BACK: " + webView.getUrl());
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
