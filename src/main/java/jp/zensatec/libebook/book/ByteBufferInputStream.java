/*
 * Exposes the remaining bytes of a ByteBuffer as an InputStream, reading from the buffer's
 * position and advancing it, so the buffer and this stream share one cursor.
 */
package jp.zensatec.libebook.book;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream Wrapper for {@link ByteBuffer}
 */
public class ByteBufferInputStream extends InputStream {

    /**
     * buffer for read
     */
    private ByteBuffer buffer;

    /**
     * 
     * @param buffer バッファ
     */
    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public void close() {
        buffer = null;
    }

    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() {
        if (buffer.hasRemaining() == false) {
            return -1;
        }
        // Masking with 0xff turns a signed byte such as -1 into 255, which keeps -1 free to mean
        // end of stream.
        return buffer.get() & 0xff;
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (buffer.hasRemaining() == false) {
            return -1;
        }

        // Clamps the request to what is left: asking for 100 bytes with 30 remaining copies 30 and
        // returns 30.
        len = Math.min(len, buffer.remaining());
        buffer.get(b, off, len);

        return len;
    }
}
