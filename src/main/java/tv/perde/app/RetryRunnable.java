/*
 * Calls startServerAsync(false) on the activity unless the activity has been destroyed.
 * NewPortRunnable makes the same call with true.
 */
package tv.perde.app;

public final class RetryRunnable implements Runnable {
    public final MainActivity.Bridge bridge;

    public RetryRunnable(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        if (!activity.destroyed) {
            activity.startServerAsync(false);
        }
    }
}
