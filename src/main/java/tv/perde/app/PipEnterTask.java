package tv.perde.app;

/**
 * Posted task that enters picture-in-picture. Destroyed activities are skipped, and a
 * RuntimeException from the platform is swallowed.
 */
public final class PipEnterTask implements Runnable {
    public final MainActivity.Bridge bridge;

    public PipEnterTask(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        if (activity.destroyed) {
            return;
        }
        try {
            activity.enterPictureInPictureMode(PipParams.build(activity.pipAuto));
        } catch (RuntimeException ignored) {
        }
    }
}
