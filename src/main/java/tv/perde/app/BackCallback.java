/*
 * Back-gesture callback that forwards to one of two activities chosen by kind: kind 0 calls
 * MainActivity.handleBack, and any other kind calls NativePlayerActivity.toggleControls.
 */
package tv.perde.app;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

public final class BackCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Activity activity;

    public BackCallback(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public void onBackInvoked() {
        switch (kind) {
            default:
                // The cast throws ClassCastException unless activity is a NativePlayerActivity, so
                // each kind must be constructed with the matching activity.
                NativePlayerActivity playerActivity = (NativePlayerActivity) activity;
                playerActivity.toggleControls();
                return;
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.handleBack();
        }
    }
}
