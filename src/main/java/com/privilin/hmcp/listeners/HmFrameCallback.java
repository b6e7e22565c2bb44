package com.privilin.hmcp.listeners;

import android.graphics.Bitmap;

/** Receives the video frames that FrameDataProxy hands on. */
public interface HmFrameCallback {

    /** A rendered frame, on FrameDataProxy's thread. */
    void onFrame(Bitmap frame);
}
