package tv.perde.app;

import android.view.Window;

/**
 * setStatusBarContrastEnforced needs API 29, so callers check the version first.
 */
public abstract class StatusBarHelper {

    // Durum çubuğu kontrast zorlamasını kapatır; arkalık şeffaf kalır,
    // altındaki web içeriği görünmeye devam eder.
    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
