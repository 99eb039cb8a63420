package com.telledex.androidlib.net;

import android.util.Log;

import com.telledex.androidlib.net.http.multipart.Part;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Simple HTTP client over Apache HttpClient 4.
 * 
 * The request is sent on the first call of getResponse() (or the reader/stream/string getters),
 * so the redirect handler can still be changed after construction. Redirects are followed.
 * Form data is sent in Shift_JIS; a reply without a charset is read as Shift_JIS.
 */
@SuppressWarnings("deprecation")
public class SimpleHttpClient {
	private static final String LOG_TAG = "SimpleHttpClient";
	/**
	 * charset of form data and default charset of replies.
	 */
	private static final Charset CHARSET = Charset.forName("Shift_JIS");

	/**
	 * HTTP method.
	 */
	public enum RequestType {
		GET, POST
	}

	/**
	 * method for a plain URL (with its query).
	 */
	public static final RequestType DEFAULT = RequestType.GET;

	private final DefaultHttpClient mClient = new DefaultHttpClient();
	private final HttpRequestBase mRequest;
	private final boolean mVerbose;
	private HttpResponse mResponse;

	/**
	 * @param url request URL; GET adds params to its query.
	 * @param type GET or POST.
	 * @param params form parameters, or null.
	 * @param verbose flag for verbose logging.
	 */
	public SimpleHttpClient(String url, RequestType type, List<NameValuePair> params, boolean verbose) {
		this(url, type, params, null, verbose);
	}

	/**
	 * @param headers request headers, or null.
	 */
	public SimpleHttpClient(String url, RequestType type, List<NameValuePair> params,
			List<NameValuePair> headers, boolean verbose) {
		mVerbose = verbose;
		if (type == RequestType.POST) {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
			}
			mRequest = post;
		} else {
			if (params != null && params.size() > 0) {
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, CHARSET);
			}
			mRequest = new HttpGet(url);
		}
		if (headers != null) {
			for (NameValuePair h : headers) {
				mRequest.addHeader(h.getName(), h.getValue());
			}
		}
	}

	/**
	 * multipart/form-data POST.
	 */
	public SimpleHttpClient(String url, final Part[] parts, boolean verbose) {
		mVerbose = verbose;
		final String boundary = UUID.randomUUID().toString().replace("-", "");
		final byte[] bbytes = boundary.getBytes(Charset.forName("US-ASCII"));
		AbstractHttpEntity entity = new AbstractHttpEntity() {
			public boolean isRepeatable() {
				return true;
			}
			public long getContentLength() {
				return Part.getLengthOfParts(parts, bbytes);
			}
			public InputStream getContent() throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeTo(out);
				return new ByteArrayInputStream(out.toByteArray());
			}
			public void writeTo(OutputStream out) throws IOException {
				Part.sendParts(out, parts, bbytes);
			}
			public boolean isStreaming() {
				return false;
			}
		};
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		mRequest = post;
	}

	/**
	 * send the request (once) and return the response, whatever its status.
	 */
	public HttpResponse getResponse() throws IOException {
		if (mResponse == null) {
			mResponse = mClient.execute(mRequest);
			if (mVerbose)
				Log.d(LOG_TAG, mRequest.getMethod() + " " + mRequest.getURI() + " -> " + mResponse.getStatusLine());
		}
		return mResponse;
	}

	/**
	 * @return the response entity.
	 * @throws HttpResponseException status is not 2xx.
	 */
	private HttpEntity getEntity() throws IOException {
		HttpResponse response = getResponse();
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		return response.getEntity();
	}

	public InputStream getResponseInputStream() throws IOException {
		HttpEntity entity = getEntity();
		return (entity != null) ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
	}

	public BufferedReader getResponseReader() throws IOException {
		HttpEntity entity = getEntity();
		Charset cs = null;
		if (entity != null) {
			ContentType ct = ContentType.get(entity);
			if (ct != null) {
				cs = ct.getCharset();
			}
		}
		InputStream in = (entity != null) ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
		return new BufferedReader(new InputStreamReader(in, (cs != null) ? cs : CHARSET));
	}

	public String getResponseString() throws IOException {
		HttpEntity entity = getEntity();
		return (entity != null) ? EntityUtils.toString(entity, CHARSET) : "";
	}

	public RedirectHandler getRedirectHandler() {
		return mClient.getRedirectHandler();
	}

	public void setRedirectHandler(RedirectHandler handler) {
		mClient.setRedirectHandler(handler);
	}

	/**
	 * @return the underlying client (for proxy settings).
	 */
	public DefaultHttpClient getHttpClient() {
		return mClient;
	}

	/**
	 * release the connection.
	 */
	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
