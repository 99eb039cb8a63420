package jp.zensatec.ebireader.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which shop links open in the in-app shop (allow list minus deny list) and which ask to leave the app. */
@RunWith(RobolectricTestRunner.class)
public class UrlManagerTest {

	/** "in-app" when the link opens ShopActivity, "browser?" when the leave-the-app dialog is shown. */
	private static String route(String url, String dealer) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		boolean asked = UrlManager.jumpToUrl(a, Uri.parse(url), true, true, false, dealer) != null;
		Intent next = shadowOf(a).getNextStartedActivity();
		if (next != null && ShopActivity.class.getName().equals(next.getComponent().getClassName())) {
			assertEquals(dealer, next.getStringExtra(ShopActivity.SHOP_DEALER_ID));
			return asked ? "both" : "in-app";
		}
		return asked ? "browser?" : "none";
	}

	@Test
	public void allowList() {
		assertEquals("in-app", route(UrlManager.getInappShopUrl().toString(), "30301"));
		assertEquals("in-app", route("https://www.store.example/reader/index.asp", "30301"));
		assertEquals("in-app", route("https://fes.rakuten-bank.co.jp/pay", "30301"));
		// payment hosts listed with "^http?://": https is allowed as well as http
		assertEquals("in-app", route("https://id.dev.whitecloud.jp/login", "30301"));
		assertEquals("in-app", route("http://203.0.113.1/pay", "30301"));
		assertEquals("in-app", route("https://203.0.113.1/pay", "30301"));
		// not listed, or a host that only looks like a listed one
		assertEquals("browser?", route("https://www.example.org/", "30301"));
		assertEquals("browser?", route("https://wwwXstore.example/", "30301"));
		assertEquals("browser?", route("https://fes.rakuten-bank.co.jp.example.org/", "30301"));
		// the web-store dealer never uses the in-app shop
		assertEquals("browser?", route("https://www.store.example/reader/index.asp", "1000"));
	}

	/** scheme and authority of the web store (the stand-in server's when ebireader.server is set) */
	private static String store() {
		Uri u = UrlManager.getShopURL();
		return u.getScheme() + "://" + u.getEncodedAuthority();
	}

	@Test
	public void denyList() {
		Uri inapp = UrlManager.getInappShopUrl();
		assertEquals("browser?", route(inapp.getScheme() + "://" + inapp.getEncodedAuthority() + "/ebj/tachiyomi/additem.asp", "30301"));
		assertEquals("browser?", route("https://br.store.example/br?x=1", "30301"));
		assertEquals("browser?", route(store() + "/ebj/faq/faq_item.asp?id=153", "30301"));
		assertEquals("browser?", route(store() + "/ebj/12/volume3/", "30301"));
		assertEquals("browser?", route(store() + "/ebj/welcome.html", "30301"));
		// a dot or "?" in a deny pattern matches only itself
		assertEquals("in-app", route(store() + "/ebj/user/user_card_referenceXasp", "30301"));
		assertEquals("in-app", route(store() + "/ebj/faq/faq_item.asp?id=154", "30301"));
	}
}
