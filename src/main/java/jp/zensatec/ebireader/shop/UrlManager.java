/*
 * Builds the store URLs the reader opens, such as the shop start page, registration, support,
 * book, purchase and login endpoints, and decides where a link is shown. A single private instance
 * is built once at class load and holds two UrlFilter objects. The allow filter takes fixed
 * patterns plus the in-app shop host. The deny filter takes fixed patterns plus path patterns
 * filled in with the in-app and store hosts. jumpToUrl adds affil and deviceid parameters, then
 * opens the link in ShopActivity when in-app web applies, the dealer is 30301 and the filters
 * agree; otherwise it returns nothing for noUi or asks in a dialog before handing the link to an
 * external browser.
 */
package jp.zensatec.ebireader.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;

public final class UrlManager {
	private static final String LOG_TAG = "UrlManager";

	/**
	 * Allow patterns; a URL must pass this filter to open inside the app. Only the constructor
	 * adds to it.
	 */
	private UrlFilter whiteList;
	/**
	 * Deny patterns, checked alongside the allow filter; a URL matching both goes to the
	 * external-browser path.
	 */
	private UrlFilter blackList;

	// end of the host part of a URL (port, path, query, fragment or end of string)
	private static final String HOST_END = "(?:[/:?#]|$)";

	private static final String[] whiteListUrls = {
		"about:blank",
		"^https?://www\\.partner\\.catalog\\.example" + HOST_END,
		"^https?://www\\.catalog\\.example" + HOST_END,
		"^https?://www\\.store\\.example/",
		"^https?://haishin\\.store\\.example" + HOST_END,
		"^https?://pia-web-dev\\.store-corp\\.example/",
		"^https?://pia-web-stg\\.store-corp\\.example/",
		"^https?://app-www-dev\\.store-corp\\.example/",
		"^https?://app-www-stg\\.store-corp\\.example/",
		// self domain
		"^https?://cache3\\.store\\.example/contents/ebix/",
		"^https?://haishin\\.store\\.example/contents/ebix/",
		"^https?://cache3\\.store\\.example/contents/ebipre/",
		"^https?://haishin\\.store\\.example/contents/ebipre/",
		"^https?://classic\\.store\\.example/",
		"^https?://fep\\.sps-system\\.com/",
		"^https?://stbfep\\.sps-system\\.com/",
		"^https?://fes\\.rakuten-bank\\.co\\.jp" + HOST_END,
		//ニフティ決済用
		"^https?://logingw\\.sso\\.biglobe\\.ne\\.jp/",
		"^https?://contents\\.nifty\\.com/member/service/g-way/ebj/paysystem/nifty",
		"^https?://sso\\.nifty\\.com/",
		"^https?://www\\.so-net\\.ne\\.jp/zensatec/",
		"^https?://www\\.webmoney\\.ne\\.jp/cgibin/cinu",
		"^https?://www\\.webmoney\\.ne\\.jp/prepaidSettle/spd\\.jsp",
		"^https?://www\\.webmoney\\.ne\\.jp/walletSettle/spd\\.jsp",
		// OCN 決済用
		"^https?://payon\\.svc\\.ocn\\.ne\\.jp/ocnebooks/",   // OCNアクセス簡単支払い
		"^https?://appli-sup\\.svc\\.ocn\\.ne\\.jp/payon/",   // OCNアクセス簡単支払い
		"^https?://login\\.ocn\\.ne\\.jp/s2007/sp/",    	// OCNログイン
		// au 接続用
		"^https?://connect\\.auone\\.jp/net/id/hny_rt_net/",   // auログイン
		"^https?://connect\\.auone\\.jp/net/vwc/cca_lg_eu_nets/login",  // auログイン
		"^https?://connect\\.auone\\.jp" + HOST_END,   // auログイン 本番環境
		"^https?://st\\.connect\\.auone\\.jp" + HOST_END,   // auログイン 開発環境
		"^https?://nw\\.ip\\.connect\\.auone\\.jp/net/itf/hny_ipdb_rt_api/cca",   // auログイン ip鍵管理
		"^https?://po\\.id\\.dev\\.whitecloud\\.jp" + HOST_END,
		"^https?://id\\.dev\\.whitecloud\\.jp" + HOST_END,
		"^https?://203\\.0\\.113\\.1" + HOST_END,
		"^https?://sbps\\.dev\\.whitecloud\\.jp" + HOST_END,
		// SoftBank決算/ログイン用
		"^https?://spp4\\.mb\\.softbank\\.jp" + HOST_END,
		"^https?://login\\.yahoo\\.co\\.jp" + HOST_END,
		"^https?://id\\.my\\.softbank\\.jp" + HOST_END,
		"^https?://spp1\\.mb\\.softbank\\.jp" + HOST_END,
		"^https?://spp2\\.mb\\.softbank\\.jp" + HOST_END,
		"^https?://spp3\\.mb\\.softbank\\.jp" + HOST_END,
		// ドコモ認証/決済用
		"^https?://cfg\\.smt\\.docomo\\.ne\\.jp" + HOST_END,
		"^https?://i\\.mydocomo\\.com" + HOST_END,
		"^https?://payment1\\.smt\\.docomo\\.ne\\.jp" + HOST_END,
		"^https?://i\\.mydocomo\\.com/oid/auth",
		"^https?://cfg\\.smt\\.docomo\\.ne\\.jp/auth/",
		"^https?://cfg\\.smt\\.docomo\\.ne\\.jp/authx/",
		"^https?://i\\.mydocomo\\.com/oid/lg/login",
		"^https?://payment1\\.smt\\.docomo\\.ne\\.jp" + HOST_END,
		//ソフトバンク
		"^https?://id\\.my\\.softbank\\.jp/",
		"^https?://spp3\\.mb\\.softbank\\.jp/purchase/purchase/request",
		"^https?://auth\\.login\\.yahoo\\.co\\.jp/yconnect/v1/authorization",
		"^https?://login\\.yahoo\\.co\\.jp/config/login_verify2",
		"^https?://entitlement\\.l\\.softbank\\.ne\\.jp/ChkMsn/validate\\.do",

	};

	/**
	 * Any URL these match is kept out of the in-app browser even when the allow list accepts it.
	 */
	private static final String[] blackListUrls = {
		// inapp browser redirect URL
		"https://br\\.store\\.example/br",
		//「SBメルペイ」ご利用ガイド
		"^https?://developer\\.sbpayment\\.jp/index/index/TS/",
		//パスワード紛失
		"^https?://id\\.dev\\.whitecloud\\.jp/pw/reissue\\.php",
		//モバイルSoftBank
		"^https?://mb\\.softbank\\.jp/mb/index_i\\.html",
		//モバイルSoftBankログイン用URL
		"^https?://mb\\.softbank\\.jp/mb/mysoftbank/",
		//ヘルプセンター
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/sp/l/new_privacy_policy/RV=1/RU=",
		//パスワード紛失
		"^https?://id\\.my\\.softbank\\.jp/pw/reissue\\.php",
		//パスワード紛失 （キャリア決算用）
		"^https?://my\\.softbank\\.jp/msb/d/webLink/doSend/MSB020003",
		// キャリア判定
		"^https?://po\\.id\\.my\\.softbank\\.jp/static/authagency_mob\\.html",
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/notice/sp/l/mailhandle/RV=1/RU=,",
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/sp/l/ar/RV=1/RU=",
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/sp/l/newaccount/RV=1/RU=",
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/sp/l/ytoplogo/RV=1/RU=",
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/sp/v/ar/RV=1/RU=",
		"^https?://rdsig\\.yahoo\\.co\\.jp/login/sp/v/changeid/oauth/RV=1/RU=",
		"^https?://st\\.my\\.softbank\\.jp/msb/d/top",
		"^https?://st\\.my\\.softbank\\.jp/msb/d/webLink/doSend/MSB020003",
		"^https?://po\\.id\\.dev\\.whitecloud\\.jp/static/authagency_mob\\.html",
		// ドコモ認証用
		"^https?://id\\.smt\\.docomo\\.ne\\.jp",
		// ドコモ決済用
		"^https?://www\\.nttdocomo\\.co\\.jp/",
		"^https?://application\\.ald\\.smt\\.docomo\\.ne\\.jp/VIEW_ESITE/est/sc/main\\.jsp",
		"^https?://payment2\\.smt\\.docomo\\.ne\\.jp/smph/html/maintenance_kb_M01\\.html",
		"^https?://payment2\\.smt\\.docomo\\.ne\\.jp/smph/html/terms_of_use_sp_01\\.html",
		"^https?://mb-pr\\.kddi\\.com/au_point/",
		// auログイン
		"^https?://id\\.auone\\.jp/id/assign/index\\.html",
		// auログイン
		"^https?://id\\.auone\\.jp/id/assign/reminder\\.html",
		// auワンタイムパスワード
		"^https?://id\\.auone\\.jp/id/sp/assigned/2stepauth_sms\\.html",
		// 場所ログイン(IPアドレス鍵)認証
		"^https?://id\\.auone\\.jp/id/sp/content/note/devauth/index\\.html",
		// 場所ログイン(IPアドレス鍵)認証
		"^https?://id\\.auone\\.jp/id/sp/content/note/devauth/trouble\\.html",
		// auかんたんログイン設定
		"^https?://id\\.auone\\.jp/id/sp/content/note/pass/init/index\\.html",
		//auかんたん決済登録画面
		"^https?://id\\.auone\\.jp/payment/limitchange/credit_set\\.html",
		//auかんたん決済登録画面
		"^https?://id\\.auone\\.jp/payment/terms\\.html",
		// auかんたんログイン設定
		"^https?://st\\.id\\.auone\\.jp/id/sp/content/note/pass/init/index\\.html",
		//auかんたん決済登録画面
		"^https?://st\\.id\\.auone\\.jp/payment/terms\\.html",
		"^https?://connect\\.auone\\.jp/net/vw/cca_eu_net/cca",
	};

	// @SHOP@ / @ECSHOP@ are replaced with the in-app shop host / shop host
	private static final String[] blackListPaths = {
		// inapp browser redirect URL   
		"^https?://@SHOP@/ebj/tachiyomi/download_br\\.asp",
		"^https?://@SHOP@/ebj/user/br_authenticate\\.asp",
		"^https?://@SHOP@/ebj/tachiyomi/additem\\.asp",

		"^https?://@ECSHOP@/ebj/guide/account-transfer/",
			"^https?://@ECSHOP@/ebj/faq/faq_item\\.asp\\?id=153",
			"^https?://@ECSHOP@/ebj/user/user_card_reference\\.asp",
			"^https?://@ECSHOP@/ebj/login/reset_password",
			"^https?://@ECSHOP@/ebj/support/renewal/index\\.asp",
			"^https?://@ECSHOP@/ebj/\\d+/volume\\d+/",
			"^https?://@ECSHOP@/ebj/support/renewal/privacy_agreement\\.asp",
			"^https?://@ECSHOP@/ebj/user/user_cancel_form\\.asp",
			"^https?://@ECSHOP@/ebj/welcome\\.html",

	};

	/**
	 * Created during class initialisation, so the constructor and its host lookups run once, on
	 * first use of any static method.
	 */
	private static final UrlManager singleton = new UrlManager();

	private UrlManager() 
	{
		whiteList = new UrlFilter(whiteListUrls);
		// In test mode an extra allow entry comes from the test.shop.url property, added without
		// the dot escaping that the host entry below gets.
		if (Build.TEST_MODE && Build.getTestProperty("test.shop.url") != null) {
			whiteList.add(Build.getTestProperty("test.shop.url"));
		}

		blackList = new UrlFilter(blackListUrls);

		String host = null;
		String hostEC = null;
		try {
			// The authority (host, and port if any, as the stand-in server has) is null for a URL
			// with no host. In that case neither the base-host allow entry nor the path deny
			// entries are added.
			host   = getInappShopUrl().getEncodedAuthority();
			hostEC = getShopURL().getEncodedAuthority();
			if (host != null) {
				// Dots are escaped so the host is matched literally: host app.store.example adds
				// ^https?://app\.store\.example(?:[/:?#]|$).
				whiteList.add("^https?://" + host.replace(".", "\\.") + HOST_END);
				if (Build.VERBOSE) Log.d(LOG_TAG, "Allowing base URL: " + host);

				for (String blpath : blackListPaths) {
					if (blpath.contains("@SHOP@")) {
						blpath = blpath.replace("@SHOP@", host.replace(".", "\\."));
					} else if (blpath.contains("@ECSHOP@")) {
						blpath = blpath.replace("@ECSHOP@", hostEC.replace(".", "\\."));
					}
					blackList.add(blpath);
					if (Build.VERBOSE) Log.d(LOG_TAG, "blackList URL: " + blpath);
				}
			}
		} catch (Exception e) {
			// A failure during setup is swallowed, leaving whichever entries were added before it.
			if (Build.VERBOSE) e.printStackTrace();
		}
	}

	/**
	 * Private accessor through which jumpToUrl reaches the two filters.
	 */
	private static UrlManager getInstance() 
	{
		return singleton;
	}

	/**
	 * 登録URL取得
	 */
	public static Uri getRegistrationURL()
	{
		// buildUpon keeps the store URL's existing query, so jump=6000 is appended after any
		// parameters it already carries.
		Uri.Builder builder = getShopURL().buildUpon();
		builder.appendQueryParameter("jump", "6000");
		return builder.build();
	}

	/**
	 * サポートURL取得
	 */
	public static Uri getSupportURL()
	{
		Uri.Builder builder = getShopURL().buildUpon();
		builder.appendQueryParameter("jump", "6002");
		return builder.build();
	}

	// ストアURL取得
	public static Uri getShopURL()
	{
		String test = Build.server("https://www.store.example/reader/index.asp");

		// When Build.VERBOSE is set, the test.shop.url property replaces the default; if that
		// property is absent the default is computed again, giving the same result as the
		// non-verbose path.
		if (Build.VERBOSE) {
			test = Build.getTestProperty("test.shop.url");
			if (test == null) test = Build.server("https://www.store.example/reader/index.asp");
		}
		return Uri.parse(test);
	}

	public static Uri getInappShopUrl()
	{
		String  test = Build.server("https://app.store.example/");

		// Same override rule as getShopURL, using the test.inapp.shop.url property.
		if (Build.VERBOSE) {
			test = Build.getTestProperty("test.inapp.shop.url");
			if (test == null) test = Build.server("https://app.store.example/");
		}
		return Uri.parse(test);
	}

	/**
	 * ユーザー認証URL取得
	 */
	public static String getUserAuthUrl()
	{
		// Unlike the other getters, this test property is consulted whether or not Build.VERBOSE
		// is set.
		String test = Build.getTestProperty("test.inapp.auth.url");
		if (test == null) test = Build.server("https://api.store.example/ebj/api/EbiService.svc/service/3/user/login");

		return test;
	}

	// Order page or Download page of book.
	public static Uri getBookURL(String dealer, String bookid)
	{
		Uri.Builder builder = getShopURL().buildUpon();
		// A null argument simply leaves out its parameter, so getBookURL(null, null) returns the
		// store URL unchanged.
		if (bookid != null) {
			builder.appendQueryParameter("bookid", bookid);
		}

		// dealerid is added only in BtoB builds, and only when a dealer is given.
		if (BuildConfig.BtoB && dealer != null) {
			builder.appendQueryParameter("dealerid", dealer);
		}
		return builder.build();
	}

	// URL for purchasing this book.
	public static Uri getShopBuyUrl(String dealer, String sku, String bookid) 
	{
		String url = null;
		// Dealer 30301 with a book id uses the in-app book page, replacing @BOOKID@ in the
		// template, or in the test.inapp.buy.url override when verbose.
		if ("30301".equals(dealer) && bookid != null) {
			url = Build.server("https://app.store.example/ebj/book/bookid/@BOOKID@/?purchase=true");
			if (Build.VERBOSE) {
				String test = Build.getTestProperty("test.inapp.buy.url");
				if (test != null) url = test;
			}
			return Uri.parse(url.replaceAll("@BOOKID@", bookid));
		} else if ("1000".equalsIgnoreCase(dealer) && sku != null) {
			url = Build.server("https://www.store.example/ebj/additem.asp?sku=");
			if (Build.VERBOSE) {
				String test = Build.getTestProperty("test.buy.url");
				if (test != null) url = test;
			}

			return Uri.parse(url + sku);
		} else {
			return getBookURL(dealer, bookid);
		}
	}

	// Order page or Download page of book.
	public static String getShareURL(String dealer, String amznAssociateTag, String title, String bookid)
	{
		// The result is the title, a space and the book URL, plus " #" and the associate tag for
		// dealer 1000. For example, title Foo gives "Foo <book URL> #tag".
		StringBuffer builder = new StringBuffer();
		String url = getBookURL(dealer, bookid).toString();
		builder.append(title);
		builder.append(" ");
		builder.append(url);
		if ("1000".equalsIgnoreCase(dealer)) {
			builder.append(" #" + amznAssociateTag);
		}
		return builder.toString();
	}

	// Order page or Download page of book.
	public static String getShareURLFB(String dealer, String amznAssociateTag, String bookid)
	{
		// Returns just the book URL, without the title that getShareURL puts in front.
		return getBookURL(dealer, bookid).toString();
	}

	public static String getInappDescribeUrl()
	{
		String  test = Build.server("https://app.store.example/help/guide-inapp/");

		if (Build.VERBOSE) {
			test = Build.getTestProperty("test.inapp.describe.url");
			if (test == null) test = Build.server("https://app.store.example/help/guide-inapp/");
		}
		return test;
	}

	public static AlertDialog jumpToUrl(final Activity context, String url, boolean jump, String dealerId)
	{
		// A null string returns null before parsing; otherwise jump becomes the inapp flag, with
		// blank set to true and noUi to false.
		if (url == null) return null;

		return jumpToUrl(context, Uri.parse(url), jump, true, false, dealerId);
	}

	public static AlertDialog jumpToUrl(Activity context, Uri url, boolean jump, String dealerId)
	{
		return jumpToUrl(context, url, jump, true, false, dealerId);
	}

	/**
	 * Returns a dialog only on the external-browser path; null input, in-app opening and the noUi
	 * case all return null.
	 */
	public static AlertDialog jumpToUrl(final Activity context, Uri url, boolean inapp, boolean blank, boolean noUi, String dealerId)
	{
		if (url == null) return null;

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "jumpToUrl: " + url + " " + blank + " " + noUi);
		}
		// Existing affil or deviceid values are kept: each is appended only when absent, so
		// running the same URI through twice adds them once.
		if (url.getQueryParameter("affil") == null) {
			url = url.buildUpon().appendQueryParameter("affil", Utils.getAffil(context)).build();
		}
		// "deviceid" を付与
		if (url.getQueryParameter("deviceid") == null) {
			url = url.buildUpon().appendQueryParameter("deviceid","07").build(); // &deviceid=07 にする。
		}

		// A final copy is needed because the click listener below captures it.
		final Uri intentUri = url;
		// The in-app branch is considered only for inapp requests in builds with INAPP_WEB;
		// otherwise the dialog path follows directly.
		if (inapp && BuildConfig.INAPP_WEB) {
			// The allow filter must accept the URL and the deny filter must not, so a deny match
			// wins even on an allowed host.
			if ("30301".equalsIgnoreCase(dealerId) && getInstance().whiteList.accept(intentUri) && 
				!getInstance().blackList.accept(intentUri)) {
				// With blank false an accepted URL is not opened at all, yet null is still
				// returned.
				if (blank) {
					if (Build.VERBOSE) {
						Log.d(LOG_TAG, "Opening with internal browser : " + intentUri + " " + dealerId);
					}

					Intent viewIntent = new Intent("android.intent.action.VIEW", intentUri);
					if (dealerId != null) {
						viewIntent.putExtra("intent.shop.dealer", dealerId);
					}
					// setClass sends the VIEW intent to ShopActivity rather than letting the
					// system choose a browser.
					viewIntent.setClass(context, ShopActivity.class);
					context.startActivity(viewIntent);
				}
				return null;

			} else if (noUi) {
				return null;
			} // else go to next step
		}

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "Open in external browser : " + intentUri);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.jump_url_title)
		.setIcon(R.drawable.ic_action_info)
		.setMessage(R.string.menu_jump_url_msg);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				// A failed start, such as no app handling the URI, is caught so the dialog still
				// closes.
				try {
					final Intent viewIntent = new Intent(Intent.ACTION_VIEW, intentUri);
					context.startActivity(viewIntent);
				} catch (Exception e) {
					if (Build.VERBOSE) e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		// The dialog's buttons exist only after show, so the text-size changes must follow it.
		AlertDialog dialog = builder.show();
		/*
		 * ダイアログのボタンのフォントサイズを変更します。
		 */
		final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

		if (null != neutralButton) {
			neutralButton.setTextSize(13);
		}

		// BUTTON1 is the positive-button constant, so this shrinks the OK button as well.
		final Button okButton = dialog.getButton(AlertDialog.BUTTON1);

		if (null != okButton) {
			okButton.setTextSize(13);
		}
		return dialog;
	}
}
