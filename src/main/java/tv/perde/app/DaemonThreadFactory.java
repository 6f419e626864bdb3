package tv.perde.app;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so the server's pool never keeps the process alive.
 */
public final class DaemonThreadFactory implements ThreadFactory {
    public int kind;

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "perde-" + kind);
        thread.setDaemon(true);
        return thread;
    }
}
