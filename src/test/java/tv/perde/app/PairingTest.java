package tv.perde.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    MainActivity activity;
    ProxyServer other;

    @Before
    public void setUp() throws IOException {
        activity = Apps.launch().get();
        other = new ProxyServer(new ValueHolder(activity.getAssets()), false);
        // Sharing the token lets pair() authenticate against both servers with the same
        // x-perde-key header.
        other.token = MainActivity.token;
        other.bindLocalPort(19500, 100);
        other.router.pairServer = new PairServer(other);
    }

    @After
    public void tearDown() throws IOException {
        // Pairing is stopped and the peer's socket and threads released before Apps.reset(), so
        // the peer does not outlive the test.
        other.router.stopPairing();
        other.serverSocket.close();
        other.threadPool.shutdownNow();
        Apps.reset();
    }

    /**
     * Posts body to /api/pair/<route> and returns only the response body. Content-Length counts
     * UTF-8 bytes, not chars, and the non-greedy (?s) pattern strips everything up to the first
     * blank line, which ends the headers.
     */
    static String pair(int port, String route, String body) throws IOException {
        return Apps.http(port, "POST /api/pair/" + route + " HTTP/1.1", "Host: 127.0.0.1:" + port,
                "x-perde-key: " + MainActivity.token, "Content-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body)
                .replaceFirst("(?s)^.*?\r\n\r\n", "");
    }

    String send(String token) throws IOException {
        return pair(Apps.port(activity), "send", "{\"host\":\"127.0.0.1:" + other.router.pairServer.server.getLocalPort()
                + "\",\"token\":\"" + token + "\",\"data\":{\"list\":[1,2]}}");
    }

    @Test
    public void startAnswersWithAPrivateHostOrOpensNothing() throws IOException {
        // Whether start succeeds depends on the host having a private IPv4 address, so both
        // outcomes are accepted. On success the answer carries that address with the new
        // PairServer's port and token; on failure no PairServer is left behind.
        String answer = pair(Apps.port(activity), "start", "");
        PairServer started = MainActivity.server.router.pairServer;
        if (answer.startsWith("{\"ok\":true")) {
            String host = answer.replaceFirst(".*\"host\":\"([0-9.]+):(\\d+)\".*", "$1");
            assertTrue(answer, PairServer.isPrivateIpv4(host) && answer.contains(started.server.getLocalPort() + "\",\"token\":\"" + started.token));
        } else {
            assertTrue(answer, answer.startsWith("{\"ok\":false,\"error\":"));
            assertNull(started);
        }
        // An unknown route under /api/pair is refused.
        assertTrue(pair(Apps.port(activity), "other", "").startsWith("{\"ok\":false"));
    }

    @Test
    public void sentDataReachesThePeersPollOnce() throws IOException {
        assertEquals("{\"ok\":true}", send(other.router.pairServer.token));
        int port = other.port;
        // The first poll on the peer returns the data and the second returns null, so each
        // delivery is handed out once.
        assertEquals("{\"ok\":true,\"active\":true,\"data\":{\"list\":[1,2]}}", pair(port, "poll", ""));
        assertEquals("{\"ok\":true,\"active\":true,\"data\":null}", pair(port, "poll", ""));
    }

    @Test
    public void wrongTokenStoppedOrExpiredSessionsRefuse() throws IOException {
        // A wrong token is answered with status 403 and nothing is stored.
        assertTrue(send("beef").startsWith("{\"ok\":false,\"status\":403"));
        assertNull(other.router.pairServer.received);

        // Moving Robolectric's clock 11 minutes ahead expires the session: the send is refused and
        // the peer's poll reports it inactive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        assertTrue(send(other.router.pairServer.token).startsWith("{\"ok\":false"));
        assertEquals("{\"ok\":true,\"active\":false,\"data\":null}", pair(other.port, "poll", ""));

        other.router.pairServer = new PairServer(other);
        String token = other.router.pairServer.token;
        int pairPort = other.router.pairServer.server.getLocalPort();
        // A stopped session refuses sends even with its own token, and a host without address:port
        // form is refused too.
        assertEquals("{\"ok\":true}", pair(other.port, "stop", ""));
        assertTrue(pair(Apps.port(activity), "send", "{\"host\":\"127.0.0.1:" + pairPort + "\",\"token\":\"" + token
                + "\",\"data\":1}").startsWith("{\"ok\":false"));
        assertTrue(pair(Apps.port(activity), "send", "{\"host\":\"nowhere\"}").startsWith("{\"ok\":false"));
    }

    @Test
    public void pairLinkIsParkedOnceOrRefused() {
        // The - and ! are dropped from the token (ab-cd!EF becomes abcdEF). The link is parked for
        // takePendingPair, which hands it out once and then returns an empty string, and the page
        // is told through PerdePairIntent().
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("perde://pair?h=192.168.1.20:4100&t=ab-cd!EF")));
        MainActivity.Bridge bridge = activity.new Bridge();
        assertEquals("{\"host\":\"192.168.1.20:4100\",\"token\":\"abcdEF\"}", bridge.takePendingPair());
        assertEquals("", bridge.takePendingPair());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("PerdePairIntent()"));

        // A public host and a link with no host are each refused with a toast and leave nothing
        // parked.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("perde://pair?h=8.8.8.8:4100&t=ab")));
        assertEquals("Invalid sync link.", ShadowToast.getTextOfLatestToast());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("perde://pair?t=ab")));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", bridge.takePendingPair());
    }

    @Test
    public void privateIpv4RangesAndMalformedAddresses() {
        // The cases sit on each side of the 10/8, 172.16/12 and 192.168/16 boundaries. Loopback,
        // three or five parts, a part over 255, trailing letters, a leading space, empty and null
        // all count as not private.
        for (String yes : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1"}) {
            assertTrue(yes, PairServer.isPrivateIpv4(yes));
        }
        for (String no : new String[] {"172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1", "127.0.0.1",
                "10.0.0", "10.0.0.256", "10.0.0.1.2", "010.0.0.1x", " 10.0.0.1", "", null}) {
            assertFalse(no, PairServer.isPrivateIpv4(no));
        }
    }
}
