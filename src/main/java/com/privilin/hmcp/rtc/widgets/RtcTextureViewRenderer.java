/*
 * Frames reach onFrame, are drawn by the base renderer and are then passed to the frame proxy if
 * one is set. Panda mode works through a layer paint whose colour filter applies to the texture's
 * drawing.
 */
package com.privilin.hmcp.rtc.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import org.hmwebrtc.TextureViewRenderer;
import org.hmwebrtc.VideoSink;

/**
 * The TextureView render of a WebRTC stream; getBitmap gives its current frame.
 */
public class RtcTextureViewRenderer extends TextureViewRenderer implements IRenderView {
    private VideoSink frameProxy;

    public RtcTextureViewRenderer(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setFrameProxy(VideoSink frameProxy) {
        this.frameProxy = frameProxy;
    }

    @Override
    public void onFrame(Bitmap frame) {
        super.onFrame(frame);
        // A local copy, so the null check and the call see the same proxy.
        VideoSink proxy = frameProxy;
        if (proxy != null) {
            proxy.onFrame(frame);
        }
    }

    @Override
    public boolean enablePandaMode(boolean enable) {
        Paint paint = null;
        if (enable) {
            ColorMatrix blackAndWhite = new ColorMatrix();
            // Saturation 0 maps every colour to its grey value.
            blackAndWhite.setSaturation(0);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(blackAndWhite));
        }
        // A null paint, set when disabling, removes the filter; this method always reports
        // success.
        setLayerPaint(paint);
        return true;
    }
}
