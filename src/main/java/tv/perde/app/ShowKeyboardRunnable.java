/*
 * Moves focus to the activity's WebView and asks the input method manager to show the soft
 * keyboard for it. Nothing happens when the WebView is null.
 */
package tv.perde.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ShowKeyboardRunnable implements Runnable {
    public final MainActivity.Bridge bridge;

    public ShowKeyboardRunnable(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        View webView = bridge.activity.webView;
        if (webView != null) {
            // Focus is set first because showSoftInput acts on the view that has input focus.
            webView.requestFocus();
            InputMethodManager imm = (InputMethodManager) bridge.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flags of 0 ask for the keyboard with no implicit or forced option.
                imm.showSoftInput(bridge.activity.webView, 0);
            }
        }
    }
}
