/*
 * Starts MainActivity under Robolectric and checks what its WebView is given in four situations.
 * When launch succeeds, the page is served by the app's own server on 127.0.0.1. When the saved
 * port is taken, an error page offers retry and new-port actions. When server start fails, the
 * error page shows escaped text, and when the WebView's Chrome version is too old, a plain message
 * appears instead of a WebView. Activities come either from Apps.launch() or from building
 * MainActivity directly after setting preferences or the user agent, and tearDown calls
 * Apps.reset() after every test.
 */
package tv.perde.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        Apps.reset();
    }

    @Test
    public void launchLoadsThePageFromTheLocalServer() throws Exception {
        MainActivity activity = Apps.launch().get();
        int port = Apps.port(activity);
        // The port is read back from the running activity, so the test does not depend on which
        // port the server picked.
        assertEquals("http://127.0.0.1:" + port + "/", shadowOf(activity.webView).getLastLoadedUrl());
        String page = Apps.get(port, "/");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK") && page.contains("text/html") && page.contains("PerdeAndroid"));
        String health = Apps.get(port, "/api/health");
        assertTrue(health, health.contains("application/json") && health.contains("\"app\":\"perde\""));
    }

    @Test
    public void savedPortHeldElsewhereOffersRetryAndNewPort() throws Exception {
        Apps.reset();
        // Binding port 0 lets the system choose a free port. Keeping the socket open for the whole
        // test keeps that port unavailable to the app, and saving it under "port" in the "perde"
        // preferences makes the activity try it.
        try (ServerSocket holder = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int held = holder.getLocalPort();
            RuntimeEnvironment.getApplication().getSharedPreferences("perde", 0).edit().putInt("port", held).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Server start completes asynchronously, so the test waits until the WebView has
            // received inline HTML before reading it.
            Apps.await(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
            Object shown = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
            String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("127.0.0.1:" + held) && page.contains("PerdeAndroid.retry()") && page.contains("PerdeAndroid.newPort()"));

            activity.new Bridge().retry();
            // With the port still held, retry yields a new error page with the same text, so the
            // wait compares against the earlier object rather than its contents.
            Apps.await(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != shown);
            assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("127.0.0.1:" + held));

            // newPort abandons the held port; the new server's port must be above it, and the
            // WebView then loads its root URL.
            activity.new Bridge().newPort();
            Apps.await(() -> activity.baseUrl != null);
            assertTrue(Apps.port(activity) > held);
            assertEquals(activity.baseUrl + "/", shadowOf(activity.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void serverFailureShowsTheErrorPage() {
        MainActivity activity = Apps.launch().get();
        // Running the result runnable directly with -1 ports and a message containing angle
        // brackets checks that the error text is HTML-escaped on the page.
        new ServerStartResultRunnable(new ServerStartTask(activity, activity, false), -1, -1, "bind <failed>").run();
        String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("(bind &lt;failed&gt;)") && page.contains("PerdeAndroid.retry()"));
    }

    @Test
    public void oldWebViewShowsTheMessageInsteadOfThePage() {
        Apps.reset();
        // A user agent reporting Chrome 60 makes the activity show a TextView message instead of
        // creating a WebView, and no server is started.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 8.0) Chrome/60.0.3112.107 Mobile");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.webView);
        String message = ((TextView) activity.contentLayout.getChildAt(0)).getText().toString();
        assertTrue(message, message.contains("(version 60) is too old"));
        assertNull(MainActivity.server);
    }
}
