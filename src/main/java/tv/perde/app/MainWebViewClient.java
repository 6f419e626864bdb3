/*
 * Handles navigation, load errors and renderer crashes for the activity's WebView, reading and
 * changing MainActivity fields directly. App URLs load inside the WebView. Main-frame http, https
 * and mailto links go to an external app through a browsable view intent, and every other URL is
 * blocked. Connection-class errors on app pages are reported through MainActivity.showError. When
 * the renderer dies, the client tears down fullscreen video and the WebView, records the crash
 * time in the activity's ring buffer and rebuilds the WebView, then reloads the base URL, defers
 * that load until the activity has started, or reports a crash loop.
 */
package tv.perde.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public final class MainWebViewClient extends WebViewClient {
    /**
     * The owning activity; every callback reads and writes its fields, so this client serves that
     * one MainActivity only.
     */
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the four connection-level codes tested below can lead to a message; any other error
     * code is ignored here.
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        int errorCode = error.getErrorCode();
        
        // Only main-frame failures on app pages show an error, and subresource failures are
        // ignored.
        if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_IO || errorCode == ERROR_HOST_LOOKUP) {
        	if (request.isForMainFrame() && activity.isAppUrl(request.getUrl().toString())) {
                // String.valueOf turns a null description into the text "null" rather than
                // throwing.
                String desc = String.valueOf(error.getDescription());
                MainActivity.showError(activity, desc);
            }
        }
    }

    /**
     * Returning false lets the WebView load app URLs itself; every other URL returns true, so the
     * WebView never navigates to it, whether or not an external app is launched.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        
        if (activity.isAppUrl(uri.toString())) {
            return false;
        }
        
        // A URI with no scheme becomes the empty string, which matches none of the allowed
        // schemes; Locale.ROOT keeps lowercasing free of locale rules such as the Turkish dotless
        // i.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        
        // Subframe navigations and any other scheme are dropped silently.
        if (request.isForMainFrame() && ("http".equals(scheme) || "https".equals(scheme) || "mailto".equals(scheme))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits the target to activities that accept links opened from a
            // browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                activity.toast(MainActivity.localize( "Bağlantıyı açacak bir uygulama bulunamadı.", "No app found to open this link."));
            }
        }
        return true;
    }

    /**
     * Returning true tells the framework the crash was handled so the app process is not killed;
     * every path here returns true.
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A crash of some other WebView is acknowledged without touching the activity's state.
        if (view != activity.webView) {
            return true;
        }
        
        // Any fullscreen custom view is dismissed and its callback dropped, and normal window mode
        // is restored; the orientation lock is released only outside TV mode.
        if (activity.customView != null) {
            activity.fullscreenLayout.removeAllViews();
            activity.fullscreenLayout.setVisibility(View.GONE);
            activity.customView = null;
            activity.customViewCallback = null;
            activity.applyFullscreen(false);
            if (!activity.tvMode) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        
        // The dead WebView is removed and destroyed before a new one is built, and webView stays
        // null until createWebView succeeds.
        activity.contentLayout.removeView(activity.webView);
        activity.webView.destroy();
        activity.webView = null;
        
        // Once the activity is destroyed, no replacement WebView is built.
        if (activity.destroyed) {
            return true;
        }
        
        // Ring buffer of recent crash times: a full ring within two minutes means repeated crashes.
        long now = SystemClock.elapsedRealtime();
        // The next slot holds the oldest crash time that stays in the ring once this one is written.
        long oldest = activity.crashTimes[(activity.crashCount + 1) % activity.crashTimes.length];
        
        activity.crashTimes[activity.crashCount % activity.crashTimes.length] = now;
        activity.crashCount++;
        
        // Example with a three-slot ring: crashes at 0 s, 50 s and 100 s give crashCount 3 and
        // oldest 0, and 100000 < 120000 flags a loop; a fourth crash at 200 s compares with 50 s
        // and does not. The count check keeps the ring's initial zeros out of the comparison.
        boolean loopDetected = activity.crashCount >= activity.crashTimes.length && now - oldest < 120000L;
        
        try {
            // createWebView reassigns activity.webView; if it throws, the activity is left without
            // a WebView and only a message is shown.
            activity.createWebView();
        } catch (Throwable throwable) {
            activity.showMessage(MainActivity.localize("Görüntüleme bileşeni yeniden başlatılamadı. Perde'yi kapatıp yeniden aç.","The display component couldn't be restarted. Close Perde and open it again."));
            return true;
        }
        
        // A detected loop shows an error instead of reloading, so the page is not loaded yet
        // again.
        if (loopDetected) {
            MainActivity.showError(activity, MainActivity.localize("görüntüleme bileşeni art arda kapandı; Android System WebView'ı güncellemeyi dene", "the display component kept crashing; try updating Android System WebView"));
            return true;
        }
        
        // With no base URL nothing loads; while the activity is not started, pendingLoad records
        // that the base page still has to be loaded.
        if (activity.baseUrl != null) {
            if (activity.started) {
                activity.webView.loadUrl(activity.baseUrl + "/");
            } else {
                activity.pendingLoad = true;
            }
        }
        
        return true;
    }
}
