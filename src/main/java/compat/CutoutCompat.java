package compat;

import android.view.WindowManager;

/**
 * layoutInDisplayCutoutMode needs API 28, so callers check the version first.
 */
public abstract class CutoutCompat {

    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
