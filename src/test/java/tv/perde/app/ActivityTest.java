/*
 * Drives MainActivity under Robolectric through its shadow WebView, its chrome and web view
 * clients, and its lifecycle controller. Each test launches a fresh activity with a running local
 * server and resets the process-wide server state afterwards. The tests check outcomes through
 * shadows: the last evaluated script, started intents, loaded URLs and toasts.
 */
package tv.perde.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own behaviour: back, fullscreen video, files, links, crashes and its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // launch resets any server an earlier test left, then waits until the new server has
        // reported its base URL.
        controller = Apps.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        Apps.reset();
    }

    String lastJs() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Only the URL and the main-frame flag vary. The rest report a GET with a gesture, no redirect
     * and null headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void backAsksThePageThenClosesTheCustomViewThenGoesBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(lastJs().contains("window.PerdeBack"));
        JsBackCallback answer = (JsBackCallback) shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        shadowOf(activity.webView).setCanGoBack(true);
        // A "true" answer from the page means it handled back, so no goBack happens although the
        // WebView could go back.
        answer.onReceiveValue("true");
        new MainChromeClient(activity).onShowCustomView(new View(activity), null);
        // With a custom view showing, a "null" answer closes that view first and does not
        // navigate.
        answer.onReceiveValue("null");
        assertNull(activity.customView);
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        // With no custom view, a "null" answer goes back once.
        answer.onReceiveValue("null");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        // A "false" answer also leaves the history untouched.
        answer.onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        activity.webView.loadUrl("https://example.org/");
        activity.evalJs("marker");
        // The evalJs marker shows that this callback's onBackInvoked evaluates no script.
        new BackCallback(activity, 0).onBackInvoked();
        assertEquals("marker", lastJs());
    }

    @Test
    public void fullscreenVideoShowsOneCustomViewAtATime() {
        MainChromeClient chrome = (MainChromeClient) shadowOf(activity.webView).getWebChromeClient();
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        assertSame(video, activity.fullscreenLayout.getChildAt(0));
        assertEquals(View.VISIBLE, activity.fullscreenLayout.getVisibility());
        // 6 and -1 are the platform's sensor-landscape and unspecified orientations: fullscreen
        // video locks to landscape, and hiding releases the lock.
        assertEquals(6, activity.getRequestedOrientation());
        // While one view is showing, a second is refused and its hide callback runs at once.
        chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
        assertEquals("[second]", hidden.toString());
        // Hiding runs the first view's callback and empties the container.
        chrome.onHideCustomView();
        assertEquals("[second, first]", hidden.toString());
        assertEquals(View.GONE, activity.fullscreenLayout.getVisibility());
        assertEquals(0, activity.fullscreenLayout.getChildCount());
        assertEquals(-1, activity.getRequestedOrientation());
    }

    @Test
    public void fileChooserAsksForContentAndAnswersOnDestroy() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = uris -> answers.add(uris == null ? "null" : uris[0].toString());
        chrome.onShowFileChooser(activity.webView, callback, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A second chooser while one is pending cancels the first with null and starts a new
        // picker, with request code 41.
        chrome.onShowFileChooser(activity.webView, callback, null);
        assertEquals(41, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("[null]", answers.toString());

        // Robolectric now makes starting an unresolvable activity fail, as on a device with no
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(activity.webView, callback, null);
        // Two nulls: one cancels the pending chooser, one answers the new chooser that could not
        // start, and a toast explains why.
        assertEquals("[null, null, null]", answers.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This device has no file picker."));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        chrome.onShowFileChooser(activity.webView, callback, null);
        // Destroying the activity answers the still-pending chooser with null.
        controller.pause().stop().destroy();
        assertEquals("[null, null, null, null]", answers.toString());
    }

    @Test
    public void appLinksStayOtherLinksLeaveOrAreCancelled() {
        MainWebViewClient client = (MainWebViewClient) shadowOf(activity.webView).getWebViewClient();
        // Links under the app's own base URL load in the WebView, so the client returns false.
        assertTrue(!client.shouldOverrideUrlLoading(activity.webView, request(activity.baseUrl + "/x.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/", view.getDataString());
        // intent: links and a non-main-frame mailto: are cancelled without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://x", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.c", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A main-frame load error replaces the page with an error page that shows the description
        // in parentheses.
        client.onReceivedError(activity.webView, request(activity.baseUrl + "/", true), new WebResourceError() {
            public int getErrorCode() {
                return -6;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("(net::ERR_CONNECTION_REFUSED)"));
    }

    @Test
    public void rendererCrashReloadsUntilTheThirdWithinTwoMinutes() {
        for (int crash = 1; crash <= 3; crash++) {
            WebView dead = activity.webView;
            // Each crash is reported as handled and swaps in a new WebView.
            assertTrue(((MainWebViewClient) shadowOf(dead).getWebViewClient()).onRenderProcessGone(dead, null));
            assertNotSame(dead, activity.webView);
            if (crash < 3) {
                assertEquals(activity.baseUrl + "/", shadowOf(activity.webView).getLastLoadedUrl());
            }
        }
        // The third crash in quick succession loads no URL and shows a crash page instead.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("kept crashing"));
    }

    @Test
    public void lifecycleIsReportedToThePage() throws Exception {
        // Constructing the PairServer opens a real socket, so stopping the activity must close it.
        MainActivity.server.router.pairServer = new PairServer(MainActivity.server);
        controller.pause().stop();
        // Going to the background tells the page it is hidden, pauses media and ends pairing.
        assertTrue(lastJs().contains("PerdeLifecycle('hidden')") && lastJs().contains("m.pause()"));
        assertNull(MainActivity.server.router.pairServer);
        controller.start();
        assertEquals("window.PerdeLifecycle&&PerdeLifecycle('visible')", lastJs());
        controller.resume();
        assertEquals("window.PerdeResumed&&PerdeResumed()", lastJs());
        controller.pause().stop();
        // A load marked pending while stopped runs again when the activity starts, reloading the
        // base URL.
        activity.pendingLoad = true;
        activity.webView.loadUrl("about:blank");
        controller.start();
        assertEquals(activity.baseUrl + "/", shadowOf(activity.webView).getLastLoadedUrl());

        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        activity.onConfigurationChanged(night);
        assertEquals("window.PerdeTheme&&PerdeTheme()", lastJs());
    }

    @Test
    public void onlyTheLastFinishingInstanceStopsTheServer() {
        ProxyServer server = MainActivity.server;
        // recreate keeps the same process-wide server, because another instance is still counted
        // as active.
        controller.recreate();
        Apps.await(() -> controller.get().baseUrl != null);
        assertSame(server, MainActivity.server);
        // Only a finishing, destroyed last instance clears the static server and closes its
        // socket.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(MainActivity.server);
        assertTrue(server.serverSocket.isClosed());
    }
}
