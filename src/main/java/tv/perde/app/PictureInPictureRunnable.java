package tv.perde.app;

/**
 * Posted task that applies picture-in-picture params built from the flag. Destroyed activities are
 * skipped, and a RuntimeException from the platform is swallowed.
 */
public final class PictureInPictureRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean enabled;

    public PictureInPictureRunnable(MainActivity.Bridge bridge, boolean v) {
        this.bridge = bridge;
        this.enabled = v;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        if (activity.destroyed) {
            return;
        }
        try {
            activity.setPictureInPictureParams(android.support.v4.media.session.a_2.a(enabled));
        } catch (RuntimeException ignored) {
        }
    }
}
