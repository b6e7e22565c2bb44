/*
 * Produces a Bitmap of what the stream's render view is showing, using the ScreenShotConfig.
 * setConfig must run before takeScreenShot can return anything. The config's renderer decides how
 * the frame is read, while its streamType only labels the log line.
 */
package com.privilin.hmcp.business;

import android.graphics.Bitmap;

import com.privilin.hmcp.rtc.widgets.IRenderView;
import com.privilin.hmcp.rtc.widgets.RtcSurfaceViewRenderer;
import com.privilin.hmcp.rtc.widgets.RtcTextureViewRenderer;
import com.privilin.hmcp.utils.LogUtils;

/**
 * Takes the render view's current frame as a screenshot, for the cover shown while the stream is
 * away: a texture renderer's drawing, or the last frame a surface renderer kept.
 */
public class ScreenShotManager {
    private static final String TAG = "ScreenShotManager";

    public static class ScreenShotConfig {
        /**
         * Appears only in the log line and has no effect on how the shot is taken.
         */
        String streamType;
        /**
         * The view the frame is read from. Any IRenderView other than the two renderer classes
         * yields no screenshot.
         */
        IRenderView rtcRender;

        public ScreenShotConfig setStreamType(String streamType) {
            this.streamType = streamType;
            return this;
        }

        public ScreenShotConfig setRtcRender(IRenderView rtcRender) {
            this.rtcRender = rtcRender;
            return this;
        }
    }

    private ScreenShotConfig mConfig;

    public void setConfig(ScreenShotConfig config) {
        mConfig = config;
    }

    /** The frame now shown, or null when the render view has none to give. */
    public Bitmap takeScreenShot() {
        // With no config or no renderer, render is null, both instanceof checks fail and the
        // method returns null.
        IRenderView render = mConfig != null ? mConfig.rtcRender : null;
        Bitmap shot = null;
        if (render instanceof RtcTextureViewRenderer) {
            shot = ((RtcTextureViewRenderer) render).getBitmap();
        } else if (render instanceof RtcSurfaceViewRenderer) {
            shot = ((RtcSurfaceViewRenderer) render).getLastFrame();
        }
        LogUtils.d(TAG, (mConfig != null ? mConfig.streamType : "no config") + " screenshot " + (shot != null ? "taken" : "unavailable"));
        return shot;
    }
}
