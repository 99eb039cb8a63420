package com.telledex.androidlib.net.http.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * One part of a multipart/form-data body.
 */
public abstract class Part {
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final byte[] CRLF = "\r\n".getBytes(ASCII);
	private static final byte[] DASHES = "--".getBytes(ASCII);

	/**
	 * name of the form field.
	 */
	protected final String mName;

	protected Part(String name) {
		mName = name;
	}

	/**
	 * @return the header lines of this part, after Content-Disposition's name.
	 */
	protected abstract String getHeaders();

	/**
	 * @return the length of the data in bytes.
	 */
	protected abstract long lengthOfData();

	/**
	 * write the data of this part.
	 */
	protected abstract void sendData(OutputStream out) throws IOException;

	private byte[] header(byte[] boundary) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(DASHES, 0, DASHES.length);
		out.write(boundary, 0, boundary.length);
		byte[] h = ("\r\nContent-Disposition: form-data; name=\"" + mName + "\""
				+ getHeaders() + "\r\n\r\n").getBytes(Charset.forName("UTF-8"));
		out.write(h, 0, h.length);
		return out.toByteArray();
	}

	/**
	 * write all parts and the closing boundary.
	 */
	public static void sendParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException {
		for (Part part : parts) {
			out.write(part.header(boundary));
			part.sendData(out);
			out.write(CRLF);
		}
		out.write(DASHES);
		out.write(boundary);
		out.write(DASHES);
		out.write(CRLF);
	}

	/**
	 * @return the length of the body written by sendParts.
	 */
	public static long getLengthOfParts(Part[] parts, byte[] boundary) {
		long total = 0;
		for (Part part : parts) {
			total += part.header(boundary).length + part.lengthOfData() + CRLF.length;
		}
		return total + DASHES.length * 2 + boundary.length + CRLF.length;
	}
}
