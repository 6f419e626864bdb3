/*
 * Wraps a stream so every single-byte or array read first checks a deadline fixed at construction,
 * failing with SocketTimeoutException once it has passed.
 */
package tv.perde.app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * InputStream wrapper that throws SocketTimeoutException if total read time exceeds deadline.
 */
public final class TimeoutInputStream extends FilterInputStream {

    public final long deadlineNanos;

    public TimeoutInputStream(InputStream in) {
        super(in);
        // 60 seconds from creation
        this.deadlineNanos = System.nanoTime() + 60000000000L;
    }

    @Override
    public final int read() throws IOException {
        // The deadline is checked only before delegating, so a read that blocks past it is not cut
        // short; only the next read fails.
        checkDeadline();
        return super.read();
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        checkDeadline();
        return super.read(b, off, len);
    }

    private void checkDeadline() throws SocketTimeoutException {
        if (System.nanoTime() > deadlineNanos) {
            throw new SocketTimeoutException("istek çok uzun sürdü");
        }
    }
}
