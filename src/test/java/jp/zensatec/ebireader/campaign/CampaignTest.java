package jp.zensatec.ebireader.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import jp.zensatec.ebireader.AppRunner;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.prefs.ViewEULA;
import stubs.server.StandInServer;

/** The bundle campaign at startup on a device that camp_device lists, and its coupons. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	AppRunner runner;
	StandInServer server;

	@Before
	public void setUp() {
		server = AppRunner.server();
		runner = new AppRunner();
		// the stand-in bundle device of R.xml.camp_device
		ShadowBuild.setManufacturer("zensatec");
		ShadowBuild.setModel("EBI-BUNDLE-TEST");
	}

	/** The bookshelf was reached after index from (the runner starts it as soon as the app does). */
	private boolean shelfAfter(int from) {
		runner.run(1000);
		for (Activity a : runner.reached.subList(from, runner.reached.size())) if (a instanceof BookshelfActivity) return true;
		return false;
	}

	private CampaignActivity toCampaign() {
		runner.launch();
		ViewEULA eula = runner.runUntil(ViewEULA.class, 60000);
		if (eula != null) runner.clickWhenShown(eula, R.id.button_ok, 10000);
		return runner.runUntil(CampaignActivity.class, 60000);
	}

	/** The campaign page; "do not show again" and skip go on to the bookshelf, and the next start has no campaign. */
	@Test
	public void campaignSkip() {
		CampaignActivity campaign = toCampaign();
		assertNotNull(campaign);
		WebView web = (WebView) campaign.findViewById(R.id.campaignWebView);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(CampaignActivity.GET_URL_API + "?device_info="));
		runner.run(200);
		AlertDialog skip = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) skip.findViewById(R.id.skip)).setChecked(true);
		int at = runner.reached.size();
		runner.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(campaign.isFinishing());
		assertTrue(shelfAfter(at));

		int before = runner.reached.size();
		runner.launch();
		assertNotNull(runner.runUntil(BookshelfActivity.class, 30000));
		for (Activity a : runner.reached.subList(before, runner.reached.size())) assertFalse(a instanceof CampaignActivity);
	}

	/** Continue, then close (x) and confirm, also after a turn: on to the bookshelf. */
	@Test
	public void campaignClose() {
		CampaignActivity campaign = toCampaign();
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		runner.click(campaign, R.id.campaign_header_close);
		runner.run(200);
		campaign = (CampaignActivity) runner.recreate(campaign); // the device is turned
		AlertDialog close = (AlertDialog) ((CampaignDialog) campaign.getFragmentManager()
				.findFragmentByTag(String.valueOf(CampaignDialog.TYPE_CLOSE))).getDialog();
		assertEquals(campaign.getString(R.string.campaign_dlg_close_message), shadowOf(close).getMessage().toString());
		int at = runner.reached.size();
		close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shelfAfter(at));
	}

	/** The coupon login, as CampaignActivity's login result handling implies (nothing starts it). */
	private LoginActivity toLogin(CampaignActivity campaign, String campaignId) {
		UrlInfo info = new UrlInfo();
		info.setUrl(server.base(), server.base() + "reader/index.asp", server.base() + "reader/index.asp", "");
		campaign.startActivityForResult(new Intent(campaign, LoginActivity.class)
				.putExtra(UrlInfo.INTENT_KEY, info).putExtra(CampaignActivity.INTENT_KEY_CAMPAIGN_ID, campaignId), 0);
		return runner.runUntil(LoginActivity.class, 10000);
	}

	private void login(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.campaign_edit_login_mail)).setText(email);
		((EditText) login.findViewById(R.id.campaign_edit_login_pass)).setText(password);
		runner.click(login, R.id.campaign_button_login_login);
	}

	/** Login, the coupon list; copy a code; open the store (asks to leave the app); start the reader. */
	@Test
	public void coupons() {
		server.addAccount("coupon.reader@example.com", "secret1");
		server.addCampaign("CP1", 500, "2099/12/31");
		CampaignActivity campaign = toCampaign();
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		LoginActivity login = toLogin(campaign, "CP1");
		login(login, "coupon.reader@example.com", "Secret1");
		CouponActivity coupons = runner.runUntil(CouponActivity.class, 10000);
		assertNotNull(coupons);
		LinearLayout list = (LinearLayout) coupons.findViewById(R.id.campaign_linear_coupon);
		LinearLayout row = (LinearLayout) list.getChildAt(1);
		String code = ((TextView) row.getChildAt(0)).getText().toString();
		assertEquals(16, code.length());
		row.getChildAt(1).performClick();
		ClipboardManager cm = (ClipboardManager) runner.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());

		runner.click(coupons, R.id.campaign_button_open_site);
		runner.run(200);
		assertEquals(coupons.getString(R.string.menu_jump_url_msg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		runner.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		runner.click(coupons, R.id.campaign_button_start_reader);
		assertNotNull(runner.runUntil(BookshelfActivity.class, 30000));
		assertTrue(login.isFinishing() && campaign.isFinishing());
	}

	/** A coupon with no end date: the list shows it with no date line. */
	@Test
	public void couponWithoutEndDate() {
		server.addAccount("coupon.nodate@example.com", "secret1");
		server.addCampaign("CP2", 500, "");
		CampaignActivity campaign = toCampaign();
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		login(toLogin(campaign, "CP2"), "coupon.nodate@example.com", "Secret1");
		CouponActivity coupons = runner.runUntil(CouponActivity.class, 10000);
		assertNotNull(coupons);
		LinearLayout row = (LinearLayout) ((LinearLayout) coupons.findViewById(R.id.campaign_linear_coupon)).getChildAt(1);
		assertEquals(16, ((TextView) row.getChildAt(0)).getText().length());
		assertTrue(runner.crashes.isEmpty());
	}

	/** An e-mail address the store does not know: the not-a-member message, the login screen stays. */
	@Test
	public void couponUnknownAccount() {
		CampaignActivity campaign = toCampaign();
		runner.run(200);
		runner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		LoginActivity login = toLogin(campaign, "CP1");
		login(login, "nobody@example.com", "secret1");
		runner.run(2000);
		assertEquals(login.getString(R.string.campaign_dlg_not_user_message),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(login.isFinishing());
	}

	/** Coupon state: a used coupon (reader chosen after the used-coupon notice) means no campaign at start. */
	@Test
	public void usedCouponNoCampaign() {
		CampaignActivity campaign = toCampaign();
		CampaignUtil.setShowedUsedCouponDialog(campaign);
		campaign.finish();
		runner.run(1000);
		int before = runner.reached.size();
		runner.launch();
		assertNotNull(runner.runUntil(BookshelfActivity.class, 30000));
		for (Activity a : runner.reached.subList(before, runner.reached.size())) assertFalse(a instanceof CampaignActivity);
	}
}
