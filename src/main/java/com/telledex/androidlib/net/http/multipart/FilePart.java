/*
 * Streams a file as one multipart field. Its declared length is the file's size at the time
 * getLengthOfParts runs, so the file must not change between that call and sendParts, or the sent
 * body will not match the Content-Length.
 */
package com.telledex.androidlib.net.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field of a multipart body (application/octet-stream).
 */
public class FilePart extends Part {
	private final File mFile;

	public FilePart(String name, File file) throws FileNotFoundException {
		super(name);
		// Fails at construction for directories and unreadable paths, rather than partway through
		// writing the request body.
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException(file.getPath());
		}
		mFile = file;
	}

	@Override
	protected String getHeaders() {
		return "; filename=\"" + mFile.getName() + "\""
				+ "\r\nContent-Type: application/octet-stream";
	}

	@Override
	protected long lengthOfData() {
		return mFile.length();
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(mFile);
		try {
			byte[] buff = new byte[8192];
			int cnt;
			// The loop ends at end of stream (-1); with a non-empty buffer, read never returns 0.
			while ((cnt = in.read(buff)) > 0) {
				out.write(buff, 0, cnt);
			}
		} finally {
			in.close();
		}
	}
}
