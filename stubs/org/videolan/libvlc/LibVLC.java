// Stand-in for org.videolan.libvlc.LibVLC (libvlc-all 3.6.0), which exits the process when
// Android's native libraries are missing, as on every JVM. It only keeps its options.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public final List<String> options;
    public boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
