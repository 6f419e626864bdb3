package tv.perde.app;

public final class KeepScreenOnRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean enabled;

    public KeepScreenOnRunnable(MainActivity.Bridge bridge, boolean enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (enabled) {
            bridge.activity.getWindow().addFlags(128);
        } else {
            bridge.activity.getWindow().clearFlags(128);
        }
    }
}
