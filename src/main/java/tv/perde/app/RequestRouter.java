/*
 * Routes the page's pairing calls to four actions that share the pairServer field. start finds the
 * first private IPv4 address among the network interfaces, replaces any running session with a new
 * PairServer and returns host:port and token. send posts the page's data to another device's
 * session. poll hands out, once, what the local session received, and stop closes the session.
 * start, stop and poll lock this router; send takes no lock and reads no shared state.
 */
package tv.perde.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's POSTs to /api/pair/: start and stop a pairing session, send data to another
 * device's session, and poll for what a peer sent.
 */
public final class RequestRouter {
    public final ProxyServer http;
    /**
     * The current session, or null. start replaces it and stopPairing clears it. A session that
     * outlives its lifetime closes itself but stays here until then, and poll reports it as
     * inactive.
     */
    public PairServer pairServer;

    public RequestRouter(ProxyServer http) {
        this.http = http;
    }

    /** Closes the pair server, if any, and forgets the session. */
    public synchronized void stopPairing() {
        if (pairServer != null) {
            pairServer.close();
            pairServer = null;
        }
    }

    /**
     * The body must already be read in full, and only the send path uses it, as UTF-8. Known paths
     * always answer 200, even when their JSON says ok:false, so the page reads the outcome from ok
     * and not from the status.
     */
    public final void handleApi(Http.HttpRequest request, byte[] body, OutputStream out) throws IOException {
        String json;
        if ("/api/pair/start".equals(request.path)) {
            json = start();
        } else if ("/api/pair/send".equals(request.path)) {
            json = send(new String(body, ProxyServer.utf8));
        } else if ("/api/pair/poll".equals(request.path)) {
            json = poll();
        } else if ("/api/pair/stop".equals(request.path)) {
            stopPairing();
            json = "{\"ok\":true}";
        } else {
            ProxyServer.writeJson(out, 404, "Not Found", "{\"ok\":false,\"error\":\"Bulunamadı\"}");
            return;
        }
        ProxyServer.writeJson(out, 200, "OK", json);
    }

    /** Restarts the session; nothing is opened when the device has no private IPv4. */
    public final synchronized String start() {
        String host = null;
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (host == null && address instanceof Inet4Address && PairServer.isPrivateIpv4(address.getHostAddress())) {
                        host = address.getHostAddress();
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // The old session is closed before the address check, so a start that fails still ends any
        // earlier session.
        stopPairing();
        if (host == null) {
            return "{\"ok\":false,\"error\":" + ProxyServer.toJsonString(MainActivity.localize(
                    "Cihaz bir Wi-Fi ağına bağlı değil.", "This device isn't on a Wi-Fi network.")) + "}";
        }
        // If binding fails, pairServer stays null after stopPairing. The page gets the exception's
        // message, or the text "null" when it has none.
        try {
            pairServer = new PairServer(http);
        } catch (IOException e) {
            return "{\"ok\":false,\"error\":" + ProxyServer.toJsonString(String.valueOf(e.getMessage())) + "}";
        }
        return "{\"ok\":true,\"host\":" + ProxyServer.toJsonString(host + ":" + pairServer.server.getLocalPort())
                + ",\"token\":" + ProxyServer.toJsonString(pairServer.token) + "}";
    }

    /** POSTs body's data to the PairServer at body's host with its token. */
    public final String send(String body) {
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject(body);
            Matcher matcher = MainActivity.hostPortPattern.matcher(request.optString("host", ""));
            if (!matcher.matches()) {
                return "{\"ok\":false,\"error\":\"Adres geçersiz.\"}";
            }
            Object data = request.opt("data");
            // A string is sent quoted as a JSON string. An object, array, number or boolean is
            // sent as its own text, and a missing data field becomes the literal null.
            String payload = data instanceof String ? JSONObject.quote((String) data) : String.valueOf(data);
            connection = (HttpURLConnection) new URL("http://" + matcher.group(0) + "/").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("x-perde-key", request.optString("token", ""));
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(ProxyServer.utf8));
            }
            int status = connection.getResponseCode();
            if (status == 200) {
                return "{\"ok\":true}";
            }
            InputStream answer = connection.getErrorStream();
            // PairServer answers 403 when the key does not match or its session has closed, so a
            // fixed message replaces the body. Any other status passes on the error body, read
            // with a 65536-byte limit, or "" when there is none.
            String why = status == 403 ? MainActivity.localize("Diğer cihaz isteği reddetti.", "The other device refused.")
                    : answer == null ? "" : new String(ProxyServer.readUpTo(answer, 65536), ProxyServer.utf8);
            return "{\"ok\":false,\"status\":" + status + ",\"error\":" + ProxyServer.toJsonString(why) + "}";
        } catch (JSONException e) {
            return "{\"ok\":false,\"error\":\"Veri geçersiz.\"}";
        } catch (IOException e) {
            return "{\"ok\":false,\"error\":" + ProxyServer.toJsonString(MainActivity.localize(
                    "Diğer cihaza ulaşılamadı.", "The other device is unreachable.")) + "}";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether a session is active, and what a peer sent, handed out once. */
    public final synchronized String poll() {
        // take runs before currentSession, so data that arrived just before expiry is still handed
        // out. If a peer sent {"a":1}, the answer is {"ok":true,"active":true,"data":{"a":1}}.
        PairServer pair = pairServer;
        CacheRecord record = pair == null ? null : pair.take();
        return "{\"ok\":true,\"active\":" + (pair != null && pair.currentSession() != null)
                + ",\"data\":" + (record == null ? "null" : record.data) + "}";
    }
}
