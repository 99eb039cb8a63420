package com.telledex.androidlib.io;

import java.nio.ByteBuffer;

/** The same code as jp.zensatec.libebook.book.ByteBufferInputStream. */
public class ByteBufferInputStream extends jp.zensatec.libebook.book.ByteBufferInputStream {

	public ByteBufferInputStream(ByteBuffer buffer) {
		super(buffer);
	}
}
