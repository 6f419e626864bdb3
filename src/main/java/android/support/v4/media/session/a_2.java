package android.support.v4.media.session;

import android.app.PictureInPictureParams;
import android.os.Build;

import tv.perde.app.CompatHelper;
import tv.perde.app.PipHelper;

/**
 * Builds the picture-in-picture params; automatic entry and seamless resize need API 31.
 */
public final class a_2 {

    public static PictureInPictureParams a(boolean autoEnter) {
        PictureInPictureParams.Builder builder = CompatHelper.newPipBuilder();
        if (Build.VERSION.SDK_INT >= 31) {
            PipHelper.setAutoEnter(builder, autoEnter);
            PipHelper.enableSeamlessResize(builder);
        }
        return builder.build();
    }
}
