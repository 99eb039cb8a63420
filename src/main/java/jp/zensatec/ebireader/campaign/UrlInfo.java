/*
 * Carries the three campaign URLs between activities as a Serializable intent extra under
 * INTENT_KEY.
 */
package jp.zensatec.ebireader.campaign;

import java.io.Serializable;

public class UrlInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String INTENT_KEY = "UrlInfo";

	private String mStoreApi     = null;
	private String mShopSite     = null;
	private String mUserRegistSite   = null;

	public void setUrl(String storeApi, String shopSite, String userRegistSite,  String partner) {
		mStoreApi   = storeApi;
		mShopSite   = shopSite;
		// For a base of "R" and a partner of "P", the result is "R?jump=6000&deviceid=07&affil=P",
		// so the base is expected to have no query string.
		mUserRegistSite = userRegistSite + "?jump=6000&deviceid=07&affil=" + partner;
	}

	public String getStoreApi() {
		return mStoreApi;
	}
	public String getShopSite() {
		return mShopSite;
	}
	public String getUserRegistSite() {
		return mUserRegistSite;
	}
}
