/*
 * An OutputStream that hands each write to a single background thread so the caller does not block
 * on file I/O. Each write copies the bytes, adds their length to queueBytes and queues a task. The
 * task writes the bytes to the FileOutputStream and then subtracts their length. An IOException in
 * a task is stored and makes later tasks skip their write. It reaches the caller only through
 * throwPengingExceptionIfNeeded, flush or close.
 */
package jp.zensatec.ebireader.net;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jp.zensatec.ebireader.Utils;

public class AsyncFileOutputStream extends OutputStream {
    FileOutputStream fos;
    IOException pendingException;
    AtomicLong queueBytes = new AtomicLong(0);
    final Executor executor;

    public AsyncFileOutputStream(FileOutputStream fos) {
        this.fos = fos;
        // One core thread, one maximum thread and an unbounded queue run the tasks one at a time
        // in submission order, so bytes reach the file in write order.
        executor = new ThreadPoolExecutor(1, 1,
                15, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void write(int i) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = (byte) i;
        write(buf, 0, 1);
    }

    byte[] cloneBuffer(byte[] a, int offset, int len) {
        byte[] b = new byte[len];
        System.arraycopy(a, offset, b, 0, len);
        return b;
    }

    @Override
    public void write(final byte[] bytes, final int off, final int len) throws IOException {
        // The copy lets the caller reuse its buffer as soon as write returns, before the queued
        // task has run.
        final byte[] writeTarget = cloneBuffer(bytes, off, len);
        queueBytes.addAndGet(writeTarget.length);
        executor.execute(new Runnable() {
            public void run() {
                try {
                    if (pendingException != null) return;
                    try {
                        fos.write(writeTarget);
                    } catch (IOException e) {
                        pendingException = e;
                    }
                } finally {
                    // The subtraction is in finally so that flush's wait ends even when a task
                    // skips or fails.
                    queueBytes.addAndGet(-(writeTarget.length));
                }
            }
        });
    }

    public void throwPengingExceptionIfNeeded() throws IOException {
        if (pendingException != null) throw pendingException;
    }

    public long getQueueBufferBytes() {
        return queueBytes.longValue();
    }

    @Override
    public void flush() throws IOException {
        // Polls in 1 ms steps. For example, with 8192 bytes queued, flush stays here until the
        // task holding them finishes.
        while (getQueueBufferBytes() > 0) {
            Utils.sleep(1);
        }
        throwPengingExceptionIfNeeded();
        fos.flush();
    }

    @Override
    public void close() throws IOException {
        if (fos != null) {
            try {
                flush();
            } finally {
                ((ThreadPoolExecutor) executor).shutdown();
                fos.close();
                fos = null;
            }
        }
    }
}
