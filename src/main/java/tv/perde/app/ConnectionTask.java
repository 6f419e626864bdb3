/*
 * Serves one local HTTP connection or runs the pairing accept loop, picked by kind. For any kind
 * other than 0 or 1, it reads one request from a proxy socket and applies method, Host and
 * same-origin checks. It then routes the request to ProxyServer's pair API, health, settings,
 * probe, stream or asset handling, and closes the socket afterwards. Kind 0 accepts pairing
 * sockets, keeps loopback peers or IPv4 peers that PairServer.isPrivateIpv4 accepts, allows at
 * most 8 at once, and hands each to the shared pool as kind 1. Kind 1 runs
 * PairServer.handleConnection and then frees the slot that kind 0 took in requestCount.
 */
package tv.perde.app;

import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import tv.perde.app.Http.HttpRequest;

public final class ConnectionTask
        implements Runnable {
    public final int kind;
    public final Object owner;
    public final Closeable connection;

    public ConnectionTask(
            Object owner,
            Closeable connection,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.connection = connection;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                ProxyServer proxyServer = (ProxyServer) owner;
                Socket socket = (Socket) connection;
                try {
                    // A 30 s read timeout limits how long a silent client can hold this thread
                    // while the request is parsed.
                    socket.setSoTimeout(30000);
                    BufferedInputStream in =
                            new BufferedInputStream(socket.getInputStream(), 8192);
                    OutputStream out = socket.getOutputStream();
                    HttpRequest req = ProxyServer.parseRequest(in);
                    // A null parse result means nothing usable arrived. The break leaves the
                    // switch, and the finally block still closes the socket, as it does for every
                    // break below.
                    if (req == null) {
                        break;
                    }
                    // HEAD is routed like GET; the flag only reaches handleStream and serveAsset.
                    boolean head = "HEAD".equals(
                            req.method
                    );
                    // Besides GET and HEAD, only POSTs to /api/pair/ are accepted.
                    boolean pairPost =
                            "POST".equals(req.method) && req.path.startsWith("/api/pair/");

                    // Any other method, such as PUT, gets 405 before the Host check.
                    if (!"GET".equals(req.method) && !head && !pairPost) {
                        ProxyServer.writeText(out, 405, "Method Not Allowed",
                                "Yalnızca GET desteklenir.");
                        break;
                    }
                    if (!ProxyServer.isLocalHostHeader(req)) {
                        // Refuse requests made through an address other than the local one.
                        ProxyServer.writeText(out, 403, "Forbidden",
                                "Bu adres üzerinden erişime izin verilmiyor.");
                        break;
                    }
                    // Pair route: only a same-origin POST. When token is non-null, x-perde-key
                    // must equal it; when it is null, no key is checked.
                    if (req.path.startsWith("/api/pair/")) {
                        String key = proxyServer.token;
                        // This also rejects a GET or HEAD to /api/pair/, because pairPost is false
                        // for them.
                        if (!pairPost || !ProxyServer.isSameOriginRequest(req)
                                || (key != null && !key.equals(
                                        req.header("x-perde-key")))) {
                            ProxyServer.writeText(out, 403, "Forbidden",
                                    "Başka sitelerden gelen istekler engellendi.");
                        } else {
                            // When readBody returns null, nothing is routed to handleApi.
                            byte[] body = ProxyServer.readBody(req, in, out);
                            if (body != null) {
                                proxyServer.router.handleApi(req, body, out);
                            }
                        }
                        break;
                    }
                    // Streams may stay idle for long; no read timeout from here on.
                    socket.setSoTimeout(0);
                    // Health needs neither the key nor the same-origin check, and returns the same
                    // JSON as the settings route.
                    if ("/api/health".equals(req.path)) {
                        ProxyServer.writeJson(out, 200, "OK", proxyServer.describeJson());
                    } else if ("/api/settings".equals(req.path)) {
                        // Same key and site check as the pair route, with the key in the query.
                        String key = proxyServer.token;
                        // A null token disables the key check. Otherwise query t must equal token
                        // exactly, and a missing t fails because equals(null) is false.
                        if (ProxyServer.isSameOriginRequest(req)
                                && (key == null || key.equals(req.query("t")))) {
                            String v = req.query("insecure");
                            // Only the exact values 0 and 1 change the flag. Any other or missing
                            // value leaves it unchanged, and the JSON reports the current state.
                            if ("0".equals(v) || "1".equals(v)) {
                                // preferences.value must be SharedPreferences or the cast throws.
                                // apply writes in the background.
                                proxyServer.insecure = "1".equals(v);
                                // Persist the choice.
                                if (proxyServer.preferences != null) {
                                    ((SharedPreferences) proxyServer.preferences.value).edit()
                                            .putBoolean("insecure", proxyServer.insecure).apply();
                                }
                            }
                            // The reply reflects the new value when one was set.
                            ProxyServer.writeJson(out, 200, "OK", proxyServer.describeJson());
                        } else {
                            ProxyServer.writeText(out, 403, "Forbidden",
                                    "Başka sitelerden gelen istekler engellendi.");
                        }
                    } else if ("/proxy".equals(req.path) || "/probe".equals(req.path)) {
                        // Only pages served here may use the proxy and probe.
                        if (!ProxyServer.isSameOriginRequest(req)) {
                            ProxyServer.writeText(out, 403, "Forbidden",
                                    "Başka sitelerden gelen istekler engellendi.");
                            break;
                        }
                        if ("/probe".equals(req.path)) {
                            proxyServer.handleProbe(req, out);
                            break;
                        }
                        proxyServer.handleStream(req, out, head);
                    } else {
                        // Every other path, including /api/ paths not matched above, goes to
                        // serveAsset.
                        proxyServer.serveAsset(req.path, out, head);
                    }
                } catch (Throwable ignored) {
                    // Connection closed or malformed request; move on.
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // Already closing; nothing to do.
                    }
                }
                return;
            }
            case 1: {
                PairServer pairServer = (PairServer) owner;
                // The counter is fetched before handling, so the finally block frees the slot even
                // if handleConnection throws.
                AtomicInteger requestCount = pairServer.requestCount;
                try {
                    PairServer.handleConnection(pairServer, (Socket) connection);
                } finally {
                    requestCount.decrementAndGet();
                }
                return;
            }
            case 0: {
                PairServer pairServer = (PairServer) owner;
                ServerSocket serverSocket = (ServerSocket) connection;
                // The loop runs until serverSocket is closed. Closing it makes a blocked accept
                // throw, and the IOException branch then breaks out.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        InetAddress inet = socket.getInetAddress();
                        // Non-loopback IPv6 peers are refused, because the private-address check
                        // runs only for Inet4Address.
                        boolean allowed = inet != null
                                && (inet.isLoopbackAddress()
                                || (inet instanceof Inet4Address
                                && PairServer.isPrivateIpv4(inet.getHostAddress())));
                        if (!allowed) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                                // Nothing to do.
                            }
                            continue;
                        }
                        // Limit parallel connections.
                        if (pairServer.requestCount.incrementAndGet() > 8) {
                            pairServer.requestCount.decrementAndGet();
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                                // Nothing to do.
                            }
                            continue;
                        }
                        try {
                            // From here, the kind 1 task owns the slot and frees it when it
                            // finishes.
                            pairServer.http.threadPool.execute(new ConnectionTask(pairServer, socket, 1));
                        } catch (RuntimeException e) {
                            // The pool refused the task: give the slot back, close and stop.
                            pairServer.requestCount.decrementAndGet();
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                                // Nothing to do.
                            }
                            return;
                        } catch (Throwable e) {
                            // Any other failure: give the slot back and retry shortly.
                            pairServer.requestCount.decrementAndGet();
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                                // Nothing to do.
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException interrupted) {
                                return;
                            }
                        }
                    } catch (SocketTimeoutException timeout) {
                        // Only the socket still stored in pairServer.server calls currentSession.
                        // The lock keeps that check and the call together against a concurrent
                        // swap.
                        synchronized (pairServer) {
                            if (pairServer.server == serverSocket) {
                                pairServer.currentSession();
                            }
                        }
                    } catch (IOException e) {
                        // An IOException on a closed socket ends the loop. Otherwise the loop
                        // waits 50 ms and accepts again, and an interrupt during the wait ends it.
                        if (serverSocket.isClosed()) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException interrupted) {
                            break;
                        }
                    }
                }
                return;
            }
        }
    }
}
