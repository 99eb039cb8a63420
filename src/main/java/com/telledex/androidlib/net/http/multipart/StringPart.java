/*
 * Sends a string as one multipart text field. The value is encoded to UTF-8 once, in the
 * constructor, so lengthOfData and sendData agree on the byte count.
 */
package com.telledex.androidlib.net.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A text field of a multipart body (UTF-8).
 */
public class StringPart extends Part {
	private final byte[] mData;

	public StringPart(String name, String value) {
		super(name);
		mData = value.getBytes(Charset.forName("UTF-8"));
	}

	@Override
	protected String getHeaders() {
		return "\r\nContent-Type: text/plain; charset=UTF-8";
	}

	@Override
	protected long lengthOfData() {
		// Counts bytes, not characters: "日本" is 6 bytes.
		return mData.length;
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		out.write(mData);
	}
}
