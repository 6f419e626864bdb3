package tv.perde.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared test helper: launches MainActivity as the system does and talks HTTP to its server. */
final class Apps {
    private Apps() {
    }

    /** Stops the process-wide server that an earlier test left, as a new process would have none. */
    static void reset() {
        synchronized (MainActivity.LOCK) {
            ProxyServer old = MainActivity.server;
            if (old != null) {
                old.router.stopPairing();
                try {
                    old.serverSocket.close();
                } catch (IOException ignored) {
                }
                old.threadPool.shutdownNow();
            }
            MainActivity.server = null;
            MainActivity.activeCount = 0;
        }
    }

    /** Launches MainActivity (create, start, resume) and idles the main looper until the server's result lands. */
    static ActivityController<MainActivity> launch() {
        reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> controller.get().baseUrl != null);
        return controller;
    }

    /** Idles the main looper until the condition holds, while the server starts on its own thread. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("condition never held");
        }
    }

    static int port(MainActivity activity) {
        return Integer.parseInt(activity.baseUrl.substring(activity.baseUrl.lastIndexOf(':') + 1));
    }

    /** Sends a raw HTTP request (lines joined by CRLF, blank line added) and returns the whole answer. */
    static String http(int port, String... lines) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(20000);
            StringBuilder request = new StringBuilder();
            for (String line : lines) {
                request.append(line).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                answer.write(chunk, 0, n);
            }
            return answer.toString(StandardCharsets.UTF_8);
        }
    }

    /** A GET with a local Host header, as the page sends it. */
    static String get(int port, String target, String... headers) throws IOException {
        String[] lines = new String[headers.length + 2];
        lines[0] = "GET " + target + " HTTP/1.1";
        lines[1] = "Host: 127.0.0.1:" + port;
        System.arraycopy(headers, 0, lines, 2, headers.length);
        return http(port, lines);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
