/*
 * Sends account, campaign and coupon requests to the coupon service through clients from the
 * parent EBIHttpClient, and turns HTTP and I/O failures into EBIHttpException codes. connect posts
 * credentials and reads a status line followed by a session id. getApiURL and both
 * checkBundleCampaign overloads go through getJSONResponse, which rejects non-200 responses and
 * decodes the body as Shift-JIS. A static block fills a shared map from status codes to string
 * resource ids, starting from getDefaultStatus and adding codes for the coupon connect API.
 */
package jp.zensatec.ebireader.net;

import android.content.Context;
import android.util.Log;

import com.telledex.androidlib.net.SimpleHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CampaignHttpClient extends EBIHttpClient {
    private static final String LOG_TAG             = "CampaignHttpClient";
    private static final String COUPON_CONNECT_API  = "ebi_coupon/coupon_connect.asp";
    private static final String GET_CAMPAIGN_API_NAME = "ebi_coupon/check_bundle_campaign.asp";
    private static final String GET_COUPON_API_NAME = "ebi_coupon/get_bundle_coupon.asp";

    /**
     * Public, static and mutable, so it is shared by every instance; the static block below fills
     * it once when the class loads.
     */
    public static Map<Integer, Integer> mCouponConnectStatus = null;

    public CampaignHttpClient(Context _context, boolean _verbose) {
        super(_context, _verbose);
    }

    /**
     * Empty or null credentials fail with code 9000 before any request is built, so nothing is
     * sent over the network in that case.
     */
    public String connect(String base_api_url, String mode, String mailaddress, String password, String envId, int packageRelease) throws EBIHttpException {
        if (mailaddress == null || mailaddress.length() == 0 || password == null || password.length() == 0) {
            throw new EBIHttpException(9000, "Account information invalid");
        }

        String url = null;
        String sessionid = "";

        SimpleHttpClient api = null;
        BufferedReader br = null;

        // The generated value is sent as the "check" parameter; in verbose mode it is also logged
        // together with its length.
        String check = genCheck();

        if (mVerbose) Log.d(LOG_TAG, "check=[" + check + "] (" + check.length() + ")");


        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", mailaddress));
        params.add(new BasicNameValuePair("passwd", password));

        // package release 30 identifies itself as a non-app client
        if (packageRelease == 30) {
            params.add(new BasicNameValuePair("cid", "androidnonapp"));
        } else {
            params.add(new BasicNameValuePair("cid", "android"));
        }

        params.add(new BasicNameValuePair("check", check));
        params.add(new BasicNameValuePair("envid", envId));
        params.add(new BasicNameValuePair("mode", mode));




        try {
            // The relative path is appended with no separator, so base_api_url needs its trailing
            // slash: a base ending in "/api/" yields "/api/ebi_coupon/coupon_connect.asp".
            url = base_api_url + COUPON_CONNECT_API;
            api = getClient(url, SimpleHttpClient.RequestType.POST, params);

            br = api.getResponseReader();
            // The body is read line by line: the first line is the status passed to checkStatus,
            // and the second is the session id. If only one line arrives, readLine returns null
            // and null is returned.
            String status = br.readLine();
            checkStatus(status);
            sessionid = br.readLine();
            if (mVerbose) Log.d(LOG_TAG, "sessionid received");

        } catch (HttpResponseException e) {
            if (mVerbose) Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            // The HTTP status is negated, so a 404 from the server surfaces as code -404.
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) Log.e(LOG_TAG, e.getMessage());
            // Every I/O failure, including a dropped connection while reading, collapses into the
            // single code -4000.
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            // Runs on success and on every exception: the reader is closed first, then the client.
            Utils.close(br);
            if (api != null) api.close();
        }

        return sessionid;

    }

    /**
     * affil is sent as "affil" and shopId as "shopid" in a GET request.
     */
    public String getApiURL(String url, String affil, String shopId) throws EBIHttpException {
        // Unlike the other requests, this one uses the caller's complete url as is and sends it
        // with GET.
        if (mVerbose) Log.d(LOG_TAG, "getApiURL: " + url );

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("affil", affil));
        params.add(new BasicNameValuePair("shopid", shopId));

        return getJSONResponse(url, SimpleHttpClient.RequestType.GET, params);
    }

    /**
     * This overload posts the environment id and affiliate key to the campaign check path.
     */
    public String checkBundleCampaign(String base_api_url, String da_envid, String affil_key) throws EBIHttpException {
        if (mVerbose) Log.d(LOG_TAG, "checkBundleCampaign: " + base_api_url );

        String url = base_api_url + GET_CAMPAIGN_API_NAME;

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("envid", da_envid));
        params.add(new BasicNameValuePair("affil", affil_key));

        return getJSONResponse(url, SimpleHttpClient.RequestType.POST, params);
    }

    /**
     * Despite sharing the name, this overload posts to the bundle coupon path with five
     * parameters, including the session id.
     */
    public String checkBundleCampaign(String base_api_url, String bundle_id, String mail_address, String da_envid, String deviceInfo, String sessionid) throws EBIHttpException {
        if (mVerbose) Log.d(LOG_TAG, "checkBundleCampaign: " + base_api_url );

        String url = base_api_url + GET_COUPON_API_NAME;

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("bundle_id", bundle_id));
        params.add(new BasicNameValuePair("mail_address", mail_address));
        params.add(new BasicNameValuePair("envid", da_envid));
        params.add(new BasicNameValuePair("device_info", deviceInfo));
        params.add(new BasicNameValuePair("sessionid", sessionid));

        return getJSONResponse(url, SimpleHttpClient.RequestType.POST, params);
    }

    private String getJSONResponse(String Url, SimpleHttpClient.RequestType requestType, List<NameValuePair> params) throws EBIHttpException {
        String json = null;
        SimpleHttpClient api = null;
        try {
            api = getClient(Url, requestType, params);
            HttpResponse response = api.getResponse();

            int status = response.getStatusLine().getStatusCode();
            // Only 200 is accepted; a 204 or a redirect also ends up as an exception with a
            // negated code.
            if (status != HttpStatus.SC_OK) {
                String message = response.getStatusLine().getReasonPhrase();
                if (message != null) {
                    // The exception is caught by the handler just below and rethrown as
                    // EBIHttpException, with a fallback message when the reason phrase is null.
                    throw new HttpResponseException(status, message);
                } else {
                    throw new HttpResponseException(status, "HTTP Response Error");
                }
            }

            HttpEntity entity = response.getEntity();
            // A response without an entity returns null rather than an empty string, so callers
            // must handle null.
            if (entity == null) {
                return null;
            }

            // The body is decoded as Shift-JIS whatever charset the response declares.
            json = EntityUtils.toString(entity, "Shift-JIS");

        } catch (HttpResponseException e) {
            if (mVerbose) Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (mVerbose) Log.e(LOG_TAG, e.getMessage());
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            if (api != null) {
                api.close();
            }
        }
        return json;
    }

    static {
        // The field initializer runs before this block, so the check is true at class load and the
        // map is always built here.
        if (mCouponConnectStatus == null) {
            mCouponConnectStatus = getDefaultStatus();
            // put replaces any entry that getDefaultStatus already holds under the same code.
            mCouponConnectStatus.put(1, R.string.trunk_connect_status_0001);
            mCouponConnectStatus.put(2, R.string.trunk_connect_status_0002);

            // Coupon Connect API
            mCouponConnectStatus.put(1003, R.string.coupon_connect_status_1003);
            mCouponConnectStatus.put(1004, R.string.coupon_connect_status_1004);
            mCouponConnectStatus.put(1005, R.string.coupon_connect_status_1005);
            mCouponConnectStatus.put(1006, R.string.coupon_connect_status_1006);

            mCouponConnectStatus.put(2001, R.string.trunk_connect_status_2001);
            mCouponConnectStatus.put(9000, R.string.trunk_connect_status_9000);
            mCouponConnectStatus.put(9001, R.string.trunk_connect_status_9001);
        }

    }
}
