/*
 * Small wrappers that turn on seamless resizing and set auto-enter on a picture-in-picture params
 * builder; both builder methods exist from API 31.
 */
package tv.perde.app;

import android.app.PictureInPictureParams;

public abstract class PipHelper {

    public static void enableSeamlessResize(PictureInPictureParams.Builder b) {
        b.setSeamlessResizeEnabled(true);
    }

    public static void setAutoEnter(PictureInPictureParams.Builder b, boolean on) {
        b.setAutoEnterEnabled(on);
    }
}
