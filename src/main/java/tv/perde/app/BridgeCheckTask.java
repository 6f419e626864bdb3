/*
 * Runnable that, when run, follows the bridge to its activity and touches billing only if billing
 * is set and the activity is not destroyed.
 */
package tv.perde.app;

public final class BridgeCheckTask implements Runnable {
    public final MainActivity.Bridge bridge;

    public BridgeCheckTask(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        if (bridge.activity.billing != null) {
            MainActivity activity = bridge.activity;
            if (!activity.destroyed) {
                // Only touches billing while the activity is still alive
                activity.billing.getClass();
            }
        }
    }
}
