// Stand-in for org.videolan.libvlc.util.VLCVideoLayout (libvlc-all 3.6.0): an empty FrameLayout
// where the real one holds the video surfaces.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
