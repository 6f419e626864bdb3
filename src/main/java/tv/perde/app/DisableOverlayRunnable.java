package tv.perde.app;

public final class DisableOverlayRunnable implements Runnable {
    public final MainActivity.Bridge bridge;

    public DisableOverlayRunnable(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        if (!activity.destroyed) {
            // Passes false. The call is skipped once the activity is destroyed.
            activity.startServerAsync(false);
        }
    }
}
