/*
 * Calls startServerAsync(true) on the activity unless the activity has been destroyed.
 * RetryRunnable makes the same call with false.
 */
package tv.perde.app;

public final class NewPortRunnable implements Runnable {
    public final MainActivity.Bridge bridge;

    public NewPortRunnable(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        if (!activity.destroyed) {
            activity.startServerAsync(true);
        }
    }
}
