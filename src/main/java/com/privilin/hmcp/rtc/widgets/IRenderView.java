/*
 * The default methods work through getView alone, so an implementation supplies only the view, the
 * frame proxy and panda mode. Sizing, rotation and touch mapping all act on that view's layout
 * params, rotation and bounds.
 */
package com.privilin.hmcp.rtc.widgets;

import android.view.View;
import android.view.ViewGroup;

import org.hmwebrtc.VideoSink;

/**
 * A view the WebRTC stream is rendered into. It is laid out at the video size it is given, in the stream's own
 * orientation, and turned by the video rotation about its centre: 90 (portrait) shows a landscape stream upright
 * on a portrait screen. The mapping methods turn a touch in the parent's coordinates into the stream's
 * coordinates, 0 to 1 from its top left corner.
 */
public interface IRenderView {

    View getView();

    void requestLayout();

    /** The frame callback of the SDK's FrameDataProxy; null detaches it. */
    void setFrameProxy(VideoSink frameProxy);

    /** Panda mode shows the video in black and white; returns whether the mode could be set. */
    boolean enablePandaMode(boolean enable);

    default void setVideoRotation(int degree) {
        getView().setRotation(degree);
    }

    default void setVideoSize(int width, int height) {
        View view = getView();
        // Assumes the view already has layout params, as it does once it has been added to a
        // parent.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    default float getLandscapeX(float x, float y) {
        View view = getView();
        // Example: left 100, width 800 and x 500 give 0.5.
        return (x - view.getLeft()) / view.getWidth();
    }

    default float getLandscapeY(float x, float y) {
        View view = getView();
        return (y - view.getTop()) / view.getHeight();
    }

    // Turned by 90 degrees clockwise, the stream's x runs down the screen and its y from right to left.
    default float getPortaitX(float x, float y) {
        View view = getView();
        float centreY = view.getTop() + view.getHeight() / 2f;
        // Example: with top 0, height 900 and width 1600, centreY is 450. A touch at y 1250, the
        // bottom edge of the turned view, maps to 800 / 1600 + 0.5 = 1.0.
        return (y - centreY) / view.getWidth() + 0.5f;
    }

    default float getPortaitY(float x, float y) {
        View view = getView();
        float centreX = view.getLeft() + view.getWidth() / 2f;
        return 0.5f - (x - centreX) / view.getHeight();
    }
}
