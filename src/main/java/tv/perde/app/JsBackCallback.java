package tv.perde.app;

import android.webkit.ValueCallback;

// Receives the page's answer to a back press. "true" means the page
    // handled it itself; in that case we don't follow the Android back.
    public final class JsBackCallback
            implements ValueCallback<String> {
        public final MainActivity activity;

        public JsBackCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceiveValue(String value)
        {
            if ("true".equals(value)) {
                return;
            }
            // An open custom view is closed before any page navigation.
            if (activity.customView != null) {
                MainActivity.hideCustomView(activity);
                return;
            }
            // "false" skips the WebView history; otherwise go back in it first.
            if (!"false".equals(value)
                    && activity.webView != null
                    && activity.webView.canGoBack()) {
                activity.webView.goBack();
                return;
            }
            // Nothing to go back to: move the app to the background, and
            // finish if that fails.
            if (!activity.moveTaskToBack(true)) {
                activity.finish();
            }
        }
    }
