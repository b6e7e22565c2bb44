/*
 * Called by BaseRtmpCustomVideoView: onPrepared, then onFirstFrame, with onError and onStop
 * whenever they happen.
 */
package com.privilin.hmcp.rtmp.widgets;

/**
 * What an IHmcpIJKVideoView tells the app about the URL it plays.
 */
public interface HmcpIJKVideoViewListener {
    void onPrepared();

    void onFirstFrame();

    void onError(int what, int extra);

    void onStop();
}
