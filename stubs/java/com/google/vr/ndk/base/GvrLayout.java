// Stand-in for the Google VR SDK's GvrLayout (the SDK is not served): only the external surface
// listener that SurfaceTextureManager names.
package com.google.vr.ndk.base;

import android.view.Surface;

public class GvrLayout {
    public interface ExternalSurfaceListener {
        void onSurfaceAvailable(Surface surface);

        void onFrameAvailable();
    }
}
