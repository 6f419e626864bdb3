/*
 * Applies system bar settings through a WindowInsetsController. Hidden bars reappear briefly on a
 * swipe, and the light-bar appearance is taken from flags.
 */
package tv.perde.app;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {

    public static void applyBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void applyBarsAppearance(
            WindowInsetsController c,
            int flags
    ) {
        // The mask limits the change to light status and navigation bars, so flags 0 clears both.
        c.setSystemBarsAppearance(flags,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
