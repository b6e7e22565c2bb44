/*
 * Tracks the running speed-test download as an OkHttp Call and lets it be cancelled.
 */
package com.privilin.hmcp.utils;

import okhttp3.Call;

/**
 * The download that measures the network's speed.
 */
public class FileDownloadUtil {
    private static final String TAG = "FileDownloadUtil";
    /** The running speed-test download, null when none runs. */
    private volatile Call mSpeedTestCall;

    public boolean isSpeedTesting() {
        return mSpeedTestCall != null;
    }

    /** Cancels the running speed-test download, if any. */
    public void stopSpeedTest() {
        Call call = mSpeedTestCall;
        // Cleared before cancelling, so isSpeedTesting turns false at once, and a second stop
        // finds nothing and does not log.
        mSpeedTestCall = null;
        if (call != null) {
            call.cancel();
            LogUtils.i(TAG, "speed test stopped");
        }
    }
}
