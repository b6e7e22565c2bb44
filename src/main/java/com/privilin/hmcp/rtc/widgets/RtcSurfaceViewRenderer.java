/*
 * Each frame passes through onFrame. It is drawn by the base renderer, kept as lastFrame while the
 * screenshot flag is on, and then handed to the frame proxy when one is set. Panda mode is refused
 * here.
 */
package com.privilin.hmcp.rtc.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import org.hmwebrtc.SurfaceViewRenderer;
import org.hmwebrtc.VideoSink;

/**
 * The SurfaceView render of a WebRTC stream.
 */
public class RtcSurfaceViewRenderer extends SurfaceViewRenderer implements IRenderView {
    private VideoSink frameProxy;
    private boolean lastFrameCallBack;
    /**
     * Volatile, so a getLastFrame caller on another thread sees the latest frame that onFrame
     * wrote.
     */
    private volatile Bitmap lastFrame;

    public RtcSurfaceViewRenderer(Context context) {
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
        if (lastFrameCallBack) {
            lastFrame = frame;
        }
        // Read once into a local, so a setFrameProxy(null) between the check and the call cannot
        // leave a null proxy to be called.
        VideoSink proxy = frameProxy;
        if (proxy != null) {
            proxy.onFrame(frame);
        }
    }

    /** Whether the last frame is kept for screenshots: a SurfaceView's drawing cannot be read back. */
    public void setLastFrameCallBack(boolean enable) {
        lastFrameCallBack = enable;
        if (!enable) {
            lastFrame = null;
        }
    }

    /** The last frame, kept while setLastFrameCallBack(true) holds; null otherwise. */
    public Bitmap getLastFrame() {
        return lastFrame;
    }

    // A surface's frames bypass the view's drawing, so no colour filter reaches them: only the normal mode works.
    @Override
    public boolean enablePandaMode(boolean enable) {
        return !enable;
    }
}
