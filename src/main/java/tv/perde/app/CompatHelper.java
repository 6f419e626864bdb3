/*
 * Static wrappers for two platform calls: building a picture-in-picture params builder and turning
 * off a WebView's default focus highlight.
 */
package tv.perde.app;

import android.app.PictureInPictureParams;
import android.webkit.WebView;

public abstract class CompatHelper {
    public static PictureInPictureParams.Builder newPipBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void disableFocusHighlight(WebView webView) {
        webView.setDefaultFocusHighlightEnabled(false);
    }
}
