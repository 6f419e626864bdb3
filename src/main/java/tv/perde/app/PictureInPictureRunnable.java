/*
 * Rebuilds the activity's picture-in-picture parameters from enabled through PipParams.build. It
 * does nothing once the activity has been destroyed.
 */
package tv.perde.app;

public final class PictureInPictureRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean enabled;

    public PictureInPictureRunnable(MainActivity.Bridge bridge, boolean enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        if (activity.destroyed) {
            return;
        }
        try {
            // A RuntimeException from the system call is swallowed, so a failed update is silently
            // ignored.
            activity.setPictureInPictureParams(PipParams.build(enabled));
        } catch (RuntimeException ignored) {
        }
    }
}
