/*
 * Runnable holding a bridge to MainActivity; when run, it checks the activity's billing field and
 * destroyed flag before touching billing.
 */
package tv.perde.app;

public final class BridgeCheckRunnable implements Runnable {
    public final MainActivity.Bridge bridge;

    public BridgeCheckRunnable(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // A null bridge or null activity throws NullPointerException here.
        if (bridge.activity.billing != null) {
            MainActivity activity = bridge.activity;
            if (!activity.destroyed) {
                // Only touches billing while the activity is still alive
                activity.billing.getClass();
            }
        }
    }
}
