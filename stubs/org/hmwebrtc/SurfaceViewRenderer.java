// Stand-in for the WebRTC library's SurfaceView renderer (org.hmwebrtc), which draws a stream's frames with EGL:
// here a plain SurfaceView that is a VideoSink.
package org.hmwebrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    // No EGL surface here.
    public void releaseEglSurface() {
    }
}
