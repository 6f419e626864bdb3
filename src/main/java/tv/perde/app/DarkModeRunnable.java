/*
 * Applies a dark-mode choice to the activity. It does nothing if the activity is destroyed or the
 * value has not changed. Otherwise it stores the value in the "perde" preferences under "dark" and
 * reapplies the window decor.
 */
package tv.perde.app;

import android.content.Context;

public final class DarkModeRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean enabled;

    public DarkModeRunnable(MainActivity.Bridge bridge, boolean enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        // The equality check makes a repeated call with the same value a no-op, so preferences and
        // decor change only on a real change.
        if (activity.destroyed || activity.darkMode == enabled) {
            return;
        }
        activity.darkMode = enabled;
        activity.getSharedPreferences("perde", Context.MODE_PRIVATE).edit().putBoolean("dark", enabled).apply();
        bridge.activity.applyEdgeDecorView();
    }
}
