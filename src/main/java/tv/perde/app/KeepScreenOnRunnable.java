/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window according to enabled. It runs without
 * checking whether the activity is destroyed.
 */
package tv.perde.app;

import android.view.WindowManager;

public final class KeepScreenOnRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean enabled;

    public KeepScreenOnRunnable(MainActivity.Bridge bridge, boolean enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (enabled) {
            bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            bridge.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
