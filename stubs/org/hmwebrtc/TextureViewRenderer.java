// Stand-in for the WebRTC library's TextureView renderer (org.hmwebrtc), which draws a stream's frames with EGL:
// here a plain TextureView that is a VideoSink.
package org.hmwebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView implements VideoSink {

    public TextureViewRenderer(Context context) {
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
