/*
 * Applies an edge-to-edge choice to the activity. It does nothing if the activity is destroyed or
 * the value has not changed. Otherwise it stores the value in the "perde" preferences under "edge"
 * and reapplies the window decor.
 */
package tv.perde.app;

import android.content.Context;

public final class EdgeModeRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean enabled;

    public EdgeModeRunnable(MainActivity.Bridge bridge, boolean enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        // The equality check makes a repeated call with the same value a no-op, so preferences and
        // decor change only on a real change.
        if (activity.destroyed || activity.edgeToEdge == enabled) {
            return;
        }
        activity.edgeToEdge = enabled;
        activity.getSharedPreferences("perde", Context.MODE_PRIVATE).edit().putBoolean("edge", enabled).apply();
        bridge.activity.applyEdgeDecorView();
    }
}
