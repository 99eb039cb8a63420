package jp.zensatec.ebireader.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookshelf.ECBookInfo;
import jp.zensatec.ebireader.prefs.SettingsMain;
import jp.zensatec.libebook.book.util.Digest;
import stubs.server.StandInServer;

/** The in-app shop, opened from the bottom menu and from a book to buy. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	AppRunner runner;
	StandInServer server;

	@Before
	public void setUp() {
		server = AppRunner.server();
		runner = new AppRunner();
	}

	private static WebView web(ShopActivity shop) {
		return (WebView) shop.findViewById(R.id.webview);
	}

	/** What the WebView does with a link the user taps in the page: true when the app takes it. */
	private static boolean tap(ShopActivity shop, String url) {
		WebViewClient c = shadowOf(web(shop)).getWebViewClient();
		return c.shouldOverrideUrlLoading(web(shop), url);
	}

	/** The page at url as the WebView would get it, with the shop's cookies. */
	private static String page(String url) throws Exception {
		java.net.URLConnection c = new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie("127.0.0.1");
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** An account stored as login stores it: e-mail, the SHA hex of the password (the store may no longer accept it). */
	private void loggedIn(String email, String password) throws Exception {
		SettingsMain.updateAccountInfo(runner.app, email, Digest.hash(password, "SHA"), password.length(), null);
	}

	/** Menu "shop" (not logged in): the shop top in-app; an outside link asks first; an ebdl: link goes to the bookshelf. */
	@Test
	public void shopFromMenu() {
		Activity shelf = runner.toShelf();
		runner.click(shelf, R.id.menu_shop);
		ShopActivity shop = runner.runUntil(ShopActivity.class, 10000);
		assertEquals(UrlManager.getInappShopUrl() + "?affil=&deviceid=07", shadowOf(web(shop)).getLastLoadedUrl());

		assertFalse(tap(shop, "https://fes.rakuten-bank.co.jp/pay"));
		assertTrue(tap(shop, "https://www.example.org/help"));
		runner.run(200);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent browser = shadowOf(runner.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("www.example.org", browser.getData().getHost());
		assertTrue(tap(shop, "ebdl://000000test"));
		BookshelfActivity handed = runner.runUntil(BookshelfActivity.class, 10000);
		assertEquals("ebdl://000000test", handed.getIntent().getDataString());
	}

	/** Logged in: the store login sets the session cookie, the shop shows the account, and its book's ebdl: link reaches the bookshelf. */
	@Test
	public void storeLoginAndEbdlLink() throws Exception {
		server.addAccount("shop.reader@example.com", "secret1");
		java.util.Map<String, String> meta = new java.util.HashMap<String, String>();
		meta.put("name", "Shop Book");
		meta.put("writer", "A. Writer");
		java.io.File text = java.io.File.createTempFile("shopbook", ".txt");
		java.nio.file.Files.write(text.toPath(), "A short book.".getBytes("UTF-8"));
		String bookId = server.addCloudBook("shop.reader@example.com", null, meta, text);
		Activity shelf = runner.toShelf();
		loggedIn("shop.reader@example.com", "secret1");
		runner.click(shelf, R.id.menu_shop);
		ShopActivity shop = runner.runUntil(ShopActivity.class, 10000);
		runner.run(2000);
		assertEquals(UrlManager.getInappShopUrl() + "?affil=&deviceid=07", shadowOf(web(shop)).getLastLoadedUrl());
		assertTrue(page(shadowOf(web(shop)).getLastLoadedUrl()).contains("Logged in as shop.reader@example.com"));

		Matcher m = Pattern.compile("href=\"(ebdl:[^\"]+)\"").matcher(page(UrlManager.getInappShopUrl() + "ebj/book/bookid/" + bookId + "/"));
		assertTrue(m.find());
		assertTrue(tap(shop, m.group(1).replace("&amp;", "&")));
		BookshelfActivity handed = runner.runUntil(BookshelfActivity.class, 10000);
		assertEquals("ebdl", handed.getIntent().getScheme());
	}

	/** A wrong stored store password: the login fails with a message, then the shop opens without login. */
	@Test
	public void storeLoginWrongPassword() throws Exception {
		server.addAccount("wrong.reader@example.com", "secret1");
		Activity shelf = runner.toShelf();
		loggedIn("wrong.reader@example.com", "oldsecret");
		runner.click(shelf, R.id.menu_shop);
		ShopActivity shop = runner.runUntil(ShopActivity.class, 10000);
		runner.run(2000);
		assertEquals("about:blank", shadowOf(web(shop)).getLastLoadedUrl());
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(shop.getString(R.string.webview_login_failed), shadowOf(d).getMessage().toString());
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(UrlManager.getInappShopUrl() + "?affil=&deviceid=07", shadowOf(web(shop)).getLastLoadedUrl());
	}

	/** Buy, as a book's info "buy" does (no live screen offers it, see the report): the in-app buy page opens. */
	@Test
	public void buyFromBookInfo() {
		Activity shelf = runner.toShelf();
		ECBookInfo.confirmToBuy(shelf, "SKU-1", "JPN-BUY1");
		ShopActivity shop = runner.runUntil(ShopActivity.class, 10000);
		String url = shadowOf(web(shop)).getLastLoadedUrl();
		assertEquals(UrlManager.getInappShopUrl() + "ebj/book/bookid/JPN-BUY1/?purchase=true&affil=&deviceid=07", url);
	}
}
