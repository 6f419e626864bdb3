package tv.perde.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local server's routes, run as the page or curl would, against an upstream on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * The key URI and seg1.ts are relative, and seg2.ts is absolute on another loopback address.
     * Rewriting therefore has to resolve the first two against the playlist's URL and keep the
     * third's host.
     */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n\nseg1.ts\nhttp://127.0.0.9/seg2.ts\n";

    HttpServer upstream;
    /**
     * Written on the upstream server's thread and read on the test thread, hence volatile.
     */
    volatile Headers seen;
    int port;
    String origin;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the backlog of 8 limits queued connections.
        upstream = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        upstream.createContext("/", this::serveUpstream);
        upstream.start();
        origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
        port = Apps.port(Apps.launch().get());
    }

    @After
    public void tearDown() {
        upstream.stop(0);
        Apps.reset();
    }

    void serveUpstream(HttpExchange exchange) throws IOException {
        seen = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.endsWith(".m3u8")) {
            body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/gz")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(PLAYLIST.getBytes(StandardCharsets.UTF_8));
            }
            body = packed.toByteArray();
            if (path.equals("/gz-encoded")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
        } else if (path.endsWith(".ts")) {
            // A 376-byte segment with set bytes at 0, 188 and 5. With a Range header it answers
            // 206 with bytes 4 to 7 only, so the test can see the range reached upstream.
            body = new byte[376];
            body[0] = 0x47;
            body[188] = 0x47;
            body[5] = 5;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                status = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes 4-7/376");
                body = Arrays.copyOfRange(body, 4, 8);
            }
        } else if (path.endsWith(".mp4")) {
            body = "\0\0\0\u0018ftypisom".getBytes(StandardCharsets.ISO_8859_1);
        } else if (path.equals("/moved")) {
            // A relative Location, which the proxy and probe must resolve against the upstream
            // origin.
            exchange.getResponseHeaders().add("Location", "/live/index.m3u8");
            status = 302;
            body = new byte[0];
        } else {
            status = 404;
            body = "gone".getBytes(StandardCharsets.UTF_8);
        }
        // HttpExchange treats -1 as no body and 0 as chunked, so an empty body must be announced
        // as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The url parameter is fully URL-encoded; extra is appended as given and must start with &
     * when not empty.
     */
    String proxy(String route, String path, String extra, String... headers) throws IOException {
        return Apps.get(port, route + "?url=" + URLEncoder.encode(origin + path, "UTF-8") + extra, headers);
    }

    @Test
    public void servesAppFilesWithTypesAndRefusesMissingOrEscapingPaths() throws IOException {
        String page = Apps.get(port, "/");
        assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("Content-Type: text/html; charset=utf-8"));
        assertTrue(Apps.get(port, "/nothing.js").startsWith("HTTP/1.1 404"));
        // An encoded .. segment does not escape the app's files and gets 404, like a missing file.
        assertTrue(Apps.get(port, "/%2e%2e/AndroidManifest.xml").startsWith("HTTP/1.1 404"));
        String head = Apps.http(port, "HEAD /index.html HTTP/1.1", "Host: localhost:" + port);
        // HEAD returns the file's headers and no body, so the response ends with the blank line.
        assertTrue(head.startsWith("HTTP/1.1 200 OK") && head.endsWith("\r\n\r\n"));
    }

    @Test
    public void settingsNeedTheTokenAndArePersisted() throws IOException {
        // MainActivity's token allows the change, which is stored in the perde preferences and
        // shown by /api/health; a wrong token gets 403.
        String on = Apps.get(port, "/api/settings?t=" + MainActivity.token + "&insecure=1");
        assertTrue(on, on.contains("\"insecure\":true"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("perde", 0).getBoolean("insecure", false));
        assertTrue(Apps.get(port, "/api/health").contains("\"insecure\":true"));
        Apps.get(port, "/api/settings?t=" + MainActivity.token + "&insecure=0");
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("perde", 0).getBoolean("insecure", true));
        assertTrue(Apps.get(port, "/api/settings?t=wrong&insecure=1").startsWith("HTTP/1.1 403"));
    }

    @Test
    public void proxyRewritesPlaylistsAndForwardsHeaders() throws IOException {
        // Fetching /moved follows the 302, so relative entries resolve against /live/. Each
        // rewritten entry points back to /proxy with the absolute upstream URL encoded and the ua
        // and ref parameters repeated, and those values reach upstream as User-Agent and Referer.
        String list = proxy("/proxy", "/moved", "&ua=Perde%20Test&ref=http%3A%2F%2Fsite%2F");
        String forward = "&ua=Perde%20Test&ref=http%3A%2F%2Fsite%2F";
        String base = URLEncoder.encode(origin, "UTF-8") + "%2Flive%2F";
        assertTrue(list, list.contains("application/vnd.apple.mpegurl"));
        assertTrue(list, list.contains("URI=\"/proxy?url=" + base + "key.bin" + forward + "\""));
        assertTrue(list, list.contains("\n/proxy?url=" + base + "seg1.ts" + forward + "\n"));
        assertTrue(list, list.contains("\n/proxy?url=http%3A%2F%2F127.0.0.9%2Fseg2.ts" + forward + "\n"));
        assertEquals("Perde Test", seen.getFirst("User-Agent"));
        assertEquals("http://site/", seen.getFirst("Referer"));
        // mode=raw returns the playlist unchanged.
        assertTrue(proxy("/proxy", "/a.m3u8", "&mode=raw").endsWith(PLAYLIST));
    }

    @Test
    public void proxyPassesBytesWithRangesAndOpensGzip() throws IOException {
        // The Range header is forwarded, and the 206 status, Content-Range and length come back
        // with video/mp2t as the type for the .ts path.
        String part = proxy("/proxy", "/seg.ts", "", "Range: bytes=4-7");
        assertTrue(part, part.startsWith("HTTP/1.1 206 Partial Content") && part.contains("Content-Range: bytes 4-7/376")
                && part.contains("Content-Length: 4") && part.contains("Content-Type: video/mp2t"));
        assertEquals("bytes=4-7", seen.getFirst("Range"));
        // A gzipped playlist is rewritten only when unpacked, either because of Content-Encoding
        // or because of gunzip=1; with neither, no /proxy?url= entries appear.
        assertTrue(proxy("/proxy", "/gz-encoded", "").contains("/proxy?url="));
        assertTrue(proxy("/proxy", "/gz-plain", "&gunzip=1").contains("/proxy?url="));
        assertFalse(proxy("/proxy", "/gz-plain", "").contains("/proxy?url="));
    }

    @Test
    public void proxyReportsUpstreamErrorsAsJson() throws IOException {
        String missing = proxy("/proxy", "/missing", "");
        assertTrue(missing, missing.startsWith("HTTP/1.1 404") && missing.contains("\"status\":404"));
        int closed;
        // Binding and then closing a socket yields a port with nothing listening, so the proxy's
        // connection is refused and reported as 502 with a JSON error.
        try (ServerSocket spare = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = spare.getLocalPort();
        }
        String refused = Apps.get(port, "/proxy?url=http://127.0.0.1:" + closed + "/x.ts");
        assertTrue(refused, refused.startsWith("HTTP/1.1 502 Connection Refused") && refused.contains("{\"error\":"));
        // A url that points at the app's own port is refused with 400.
        assertTrue(Apps.get(port, "/proxy?url=http://127.0.0.1:" + port + "/").startsWith("HTTP/1.1 400 Invalid URL"));
    }

    @Test
    public void probeTellsTheKindOrWhyNot() throws IOException {
        // Probing follows the redirect, reports the final URL and names the kind from the content.
        // Upstream failures and refused connections come back as ok:false with a status and
        // reason.
        String hls = proxy("/probe", "/moved", "");
        assertTrue(hls, hls.contains("\"kind\":\"hls\"") && hls.contains("\"finalUrl\":\"" + origin + "/live/index.m3u8\""));
        assertTrue(proxy("/probe", "/seg.ts", "").contains("\"kind\":\"ts\""));
        assertTrue(proxy("/probe", "/movie.mp4", "").contains("\"kind\":\"mp4\""));
        assertTrue(proxy("/probe", "/missing", "").contains("{\"ok\":false,\"status\":404"));
        String refused = Apps.get(port, "/probe?url=http://127.0.0.1:1/");
        assertTrue(refused, refused.contains("\"ok\":false,\"status\":502,\"reason\":\"Connection Refused\""));
    }

    @Test
    public void guardsRefuseOtherMethodsHostsAndSites() throws IOException {
        // PUT on a page and POST on /api/health get 405, and a foreign Host gets 403. A request
        // marked cross-site by Sec-Fetch-Site, or one carrying a foreign Origin, also gets 403
        // even though its url would be invalid anyway.
        assertTrue(Apps.http(port, "PUT / HTTP/1.1", "Host: 127.0.0.1").startsWith("HTTP/1.1 405"));
        assertTrue(Apps.http(port, "POST /api/health HTTP/1.1", "Host: 127.0.0.1").startsWith("HTTP/1.1 405"));
        assertTrue(Apps.http(port, "GET / HTTP/1.1", "Host: evil.example:" + port).startsWith("HTTP/1.1 403"));
        assertTrue(Apps.get(port, "/probe?url=x", "Sec-Fetch-Site: cross-site").startsWith("HTTP/1.1 403"));
        assertTrue(Apps.get(port, "/proxy?url=x", "Origin: http://evil.example").startsWith("HTTP/1.1 403"));
    }
}
