package tv.perde.app;

import android.app.PictureInPictureParams;
import android.os.Build;

/**
 * Builds the picture-in-picture params; automatic entry and seamless resize need API 31.
 */
public final class PipParams {

    public static PictureInPictureParams build(boolean autoEnter) {
        PictureInPictureParams.Builder builder = CompatHelper.newPipBuilder();
        if (Build.VERSION.SDK_INT >= 31) {
            PipHelper.setAutoEnter(builder, autoEnter);
            PipHelper.enableSeamlessResize(builder);
        }
        return builder.build();
    }
}
