// Stand-in for the WebRTC library's SurfaceView renderer (org.hmwebrtc), which draws a stream's frames with EGL:
// here a plain SurfaceView that is a VideoSink.
package org.hmwebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    // Nothing is drawn here.
    @Override
    public void onFrame(Bitmap frame) {
    }

    // No EGL surface here.
    public void releaseEglSurface() {
    }
}
