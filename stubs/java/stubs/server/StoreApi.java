// Stand-in server for tests and runs, not the maker's: the store login, shop pages, purchase stand-in, campaigns and coupons.
package stubs.server;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zensatec.ebireader.campaign.CampaignUtil;
import stubs.server.StandInServer.Account;
import stubs.server.StandInServer.Book;

/**
 * Everything outside /trunk_mobile/:
 * <ul>
 * <li>POST /ebj/api/EbiService.svc/service/3/user/login (JSON email, password hash): {"userId"} and
 * a session cookie, or the store's ErrorResponseMessage.</li>
 * <li>GET /bundle: with shopid, the base-URL API (Base64 of RC4 JSON, CampaignUtil's key);
 * without, the campaign page the CampaignActivity WebView shows.</li>
 * <li>POST /ebi_coupon/coupon_connect.asp, check_bundle_campaign.asp, get_bundle_coupon.asp.</li>
 * <li>HTML shop pages: / and /reader/index.asp (top; jump=6000 registration, 6002 support;
 * bookid: a book), /ebj/book/bookid/ID/, /ebj/additem.asp?sku=, /help/guide-inapp/,
 * /reader/update.html, /bundle/campaign.asp; POST /reader/regist.asp makes an account and
 * /ebj/purchase.asp is the billing stand-in, which always answers unpaid.</li>
 * </ul>
 */
final class StoreApi {

	private static final String COOKIE = "ebisession";

	private final StandInServer s;

	StoreApi(StandInServer s) {
		this.s = s;
	}

	void handle(Exchange x) throws Exception {
		String p = x.path;
		if (p.equals("/ebj/api/EbiService.svc/service/3/user/login")) {
			userLogin(x);
		} else if (p.equals("/bundle")) {
			if (x.get("shopid") != null) {
				String json = "{\"ResultSet\":[{\"storeapi\":" + TrunkApi.q(s.base()) + ",\"shop\":"
						+ TrunkApi.q(s.base() + "reader/index.asp") + ",\"jump\":" + TrunkApi.q(s.base() + "reader/index.asp") + "}]}";
				x.text(Base64.getEncoder().encodeToString(CampaignUtil.encryptWithRC4(json.getBytes("UTF-8"))));
			} else {
				StringBuilder b = new StringBuilder();
				for (String id : s.campaigns.keySet()) {
					b.append("<p><a href=\"bundle/campaign.asp?id=").append(Exchange.esc(id)).append("\">Campaign ")
							.append(Exchange.esc(id)).append("</a></p>");
				}
				x.html("Campaigns", b.length() == 0 ? "<p>No campaign is running.</p>" : b.toString());
			}
		} else if (p.startsWith("/ebi_coupon/")) {
			coupons(x, p.substring("/ebi_coupon/".length()));
		} else {
			pages(x);
		}
	}

	private void userLogin(Exchange x) {
		Account a = s.accounts.get(String.valueOf(field(x.body, "email")).toLowerCase());
		if (a == null || !StandInServer.passwordMatches(a, field(x.body, "password"))) {
			x.json("{\"Signature\":\"EbiCommon.ErrorResponseMessage\",\"ErrorList\":[{\"Code\":" + (a == null ? 5002 : 5001)
					+ ",\"Message\":\"" + (a == null ? "no such account" : "wrong e-mail address or password") + "\"}]}");
			return;
		}
		String t = s.token();
		s.storeSessions.put(t, a.email);
		x.setHeader("Set-Cookie", COOKIE + "=" + t + "; Path=/");
		x.json("{\"userId\":" + TrunkApi.q(a.userId) + ",\"email\":" + TrunkApi.q(a.email) + "}");
	}

	private void coupons(Exchange x, String name) throws Exception {
		switch (name) {
		case "coupon_connect.asp": {
			try {
				x.need("check");
				x.need("envid");
				Account a = s.accounts.get(x.need("email").toLowerCase());
				if (a == null) {
					throw new Exchange.Fail(1004, "not a member");
				}
				if (!StandInServer.passwordMatches(a, x.need("passwd"))) {
					throw new Exchange.Fail(1003, "wrong password");
				}
				String t = s.token();
				s.storeSessions.put(t, a.email);
				x.lines(0, "OK", t);
			} catch (Exchange.Fail f) {
				x.lines(f.code, f.getMessage());
			}
			return;
		}
		case "check_bundle_campaign.asp": {
			String today = TrunkApi.fmt("yyyy/MM/dd", System.currentTimeMillis());
			for (java.util.Map.Entry<String, String[]> c : s.campaigns.entrySet()) {
				if (c.getValue()[1].compareTo(today) >= 0) {
					x.json("{\"status\":{\"statusCode\":\"0000\",\"statusName\":\"OK\"},\"ResultSet\":{\"id\":" + TrunkApi.q(c.getKey())
							+ ",\"url\":" + TrunkApi.q(s.base() + "bundle/campaign.asp?id=" + c.getKey()) + "}}");
					return;
				}
			}
			x.json("{\"status\":{\"statusCode\":\"1005\",\"statusName\":\"no campaign\"},\"ResultSet\":{\"id\":null,\"url\":null}}");
			return;
		}
		case "get_bundle_coupon.asp": {
			String email = s.storeSessions.get(x.get("sessionid"));
			String[] c = s.campaigns.get(x.get("bundle_id"));
			if (email == null || !email.equalsIgnoreCase(x.get("mail_address"))) {
				x.json("{\"status\":{\"statusCode\":\"1001\",\"statusName\":\"not logged in\"},\"ResultSet\":[]}");
			} else if (c == null) {
				x.json("{\"status\":{\"statusCode\":\"1005\",\"statusName\":\"no campaign\"},\"ResultSet\":[]}");
			} else {
				String key = x.get("bundle_id") + "\t" + email.toLowerCase();
				if (!s.coupons.containsKey(key)) {
					s.coupons.put(key, new String[] { s.token().substring(0, 16).toUpperCase(), "0" });
				}
				String[] coupon = s.coupons.get(key);
				x.json("{\"status\":{\"statusCode\":\"0000\",\"statusName\":\"OK\"},\"ResultSet\":[{\"id\":" + TrunkApi.q(coupon[0])
						+ ",\"price\":" + TrunkApi.q(c[0]) + ",\"status\":" + TrunkApi.q(coupon[1]) + ",\"valid_end_date\":"
						+ TrunkApi.q(c[1]) + "}]}");
			}
			return;
		}
		default:
			x.status(404);
		}
	}

	private void pages(Exchange x) {
		String p = x.path;
		Account a = s.accounts.get(String.valueOf(s.storeSessions.get(x.cookie(COOKIE))).toLowerCase());
		Matcher book = Pattern.compile("/ebj/book/bookid/([^/]+)/?").matcher(p);
		if (book.matches()) {
			bookPage(x, a, s.catalog.get(book.group(1)));
		} else if (p.equals("/ebj/additem.asp")) {
			Book found = null;
			for (Book b : s.catalog.values()) {
				if (String.valueOf(x.get("sku")).equals(b.meta.get("sku")) || String.valueOf(x.get("sku")).equals(b.id)) {
					found = b;
				}
			}
			bookPage(x, a, found);
		} else if (p.equals("/ebj/purchase.asp")) {
			// billing stand-in: no payment is taken, so nothing is ever bought
			x.html("Payment not completed", "<p>The purchase of " + Exchange.esc(x.get("bookid"))
					+ " is unpaid: no payment service is connected.</p>");
		} else if (p.equals("/reader/regist.asp")) {
			String email = x.get("email");
			String pw = x.get("password");
			if (email == null || !email.contains("@") || pw == null || pw.length() < 4) {
				x.html("Registration", "<p>Enter an e-mail address and a password of 4 or more characters.</p>" + registration());
			} else if (s.accounts.containsKey(email.toLowerCase())) {
				x.html("Registration", "<p>This e-mail address is already registered.</p>" + registration());
			} else {
				s.addAccount(email, pw);
				x.html("Registered", "<p>" + Exchange.esc(email) + " is registered. Log in from the reader's account settings.</p>");
			}
		} else if (p.equals("/help/guide-inapp/")) {
			x.html("Shopping in the reader", "<p>Open a book's page, buy it, and it appears in your cloud shelf.</p>");
		} else if (p.equals("/reader/update.html")) {
			x.html("Reader update", "<p>The latest reader is " + Exchange.esc(s.latest) + ".</p>");
		} else if (p.equals("/bundle/campaign.asp") && s.campaigns.containsKey(x.get("id"))) {
			String[] c = s.campaigns.get(x.get("id"));
			x.html("Campaign " + x.get("id"), "<p>Coupons worth " + Exchange.esc(c[0]) + " until " + Exchange.esc(c[1]) + ".</p>");
		} else if (p.equals("/") || p.equals("/reader/index.asp")) {
			if ("6000".equals(x.get("jump"))) {
				x.html("Registration", registration());
			} else if ("6002".equals(x.get("jump"))) {
				x.html("Support", "<p>Questions about the reader and the store are answered here.</p>");
			} else if (x.get("bookid") != null) {
				bookPage(x, a, s.catalog.get(x.get("bookid")));
			} else {
				StringBuilder b = new StringBuilder(a == null ? "<p><a href=\"/reader/index.asp?jump=6000\">Register</a></p>"
						: "<p>Logged in as " + Exchange.esc(a.email) + "</p>");
				for (Book k : s.catalog.values()) {
					b.append("<p><a href=\"/ebj/book/bookid/").append(Exchange.esc(k.id)).append("/\">")
							.append(Exchange.esc(k.meta.get("name"))).append("</a></p>");
				}
				x.html("Store", b.toString());
			}
		} else {
			x.status(404);
		}
	}

	/** a book: an ebdl: download link if the logged-in account has it, else the purchase form */
	private void bookPage(Exchange x, Account a, Book b) {
		if (b == null) {
			x.status(404);
			return;
		}
		String body = "<p>" + Exchange.esc(b.meta.get("writer")) + "</p>";
		if (a != null && a.books.containsKey(b.id)) {
			String key = s.token();
			s.ebdl.put(key, new String[] { a.email, b.id });
			body += "<p><a href=\"ebdl://000000" + TrunkApi.fmt("ssmmHHddMMyy", System.currentTimeMillis()) + s.base()
					+ "trunk_mobile/ebdl_list.asp?key=" + key + "\">Download</a></p>";
		} else {
			body += "<form method=\"post\" action=\"/ebj/purchase.asp\"><input type=\"hidden\" name=\"bookid\" value=\""
					+ Exchange.esc(b.id) + "\"><input type=\"submit\" value=\"Buy\"></form>";
		}
		x.html(b.meta.get("name"), body);
	}

	private static String registration() {
		return "<form method=\"post\" action=\"/reader/regist.asp\"><p>E-mail <input name=\"email\" type=\"email\"></p>"
				+ "<p>Password <input name=\"password\" type=\"password\"></p><input type=\"submit\" value=\"Register\"></form>";
	}

	/** a string field of a flat JSON object */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
