package tv.perde.app;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pairing session's LAN server: it listens on all interfaces, takes one POST per connection
 * with the session token in x-perde-key, and keeps the last payload for the page to poll.
 */
public final class PairServer {
    /** A session ends by itself after 10 minutes. */
    public static final long LIFETIME_MS = 600000L;

    public final ProxyServer http;
    public final ServerSocket server;
    public final AtomicInteger requestCount = new AtomicInteger();
    public final String token;
    public final long startedAt = SystemClock.elapsedRealtime();
    /** What a peer sent last; handed out once by take. */
    public CacheRecord received;

    public PairServer(ProxyServer http) throws IOException {
        this.http = http;
        this.token = MainActivity.newToken();
        this.server = new ServerSocket(0);
        // The accept timeout lets the loop check the session's lifetime about once a second.
        this.server.setSoTimeout(1000);
        http.threadPool.execute(new ConnectionTask(this, server, 0));
    }

    /** Strict dotted quad in 10/8, 172.16/12 or 192.168/16. */
    public static boolean isPrivateIpv4(String address) {
        if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        String[] parts = address.split("\\.");
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) {
                return false;
            }
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    /** Reads one request, checks the token and size, keeps the payload, answers and closes. */
    public static void handleConnection(PairServer pair, Socket socket) {
        try {
            socket.setSoTimeout(30000);
            BufferedInputStream in = new BufferedInputStream(new TimeoutInputStream(socket.getInputStream()), 8192);
            OutputStream out = socket.getOutputStream();
            Http.HttpRequest req = ProxyServer.parseRequest(in);
            if (req == null) {
                return;
            }
            String session = pair.currentSession();
            if (session == null || !session.equals(req.header("x-perde-key"))) {
                ProxyServer.writeJson(out, 403, "Forbidden", "{\"ok\":false,\"error\":\"Eşitleme anahtarı geçersiz.\"}");
                return;
            }
            byte[] body = ProxyServer.readBody(req, in, out);
            if (body == null) {
                return;
            }
            CacheRecord record = new CacheRecord();
            record.key = socket.getInetAddress().getHostAddress();
            record.data = new String(body, ProxyServer.utf8);
            record.timestamp = System.currentTimeMillis();
            synchronized (pair) {
                pair.received = record;
            }
            ProxyServer.writeJson(out, 200, "OK", "{\"ok\":true}");
        } catch (IOException ignored) {
            // The peer went away or was too slow; nothing is kept.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The live session's token, or null once it is closed; past its lifetime it is closed here. */
    public synchronized String currentSession() {
        if (!server.isClosed() && SystemClock.elapsedRealtime() - startedAt > LIFETIME_MS) {
            close();
        }
        return server.isClosed() ? null : token;
    }

    /** Hands out what a peer sent, once. */
    public synchronized CacheRecord take() {
        CacheRecord record = received;
        received = null;
        return record;
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
