/*
 * Stores every delay sample for readers and throttles the analytics event. sendDelayInfo always
 * replaces the latest sample, but records a "videoDelay" event only when REPORT_PERIOD has passed
 * since the last recorded one.
 */
package com.privilin.hmcp.business;

import android.os.SystemClock;

import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.utils.JsonUtil;

/**
 * Keeps the stream's latest video delay info and reports it to the analytics at most once every
 * REPORT_PERIOD.
 */
public class VideoDelayReportManager {
    static final long REPORT_PERIOD = 5000;
    private volatile VideoDelayInfo mLatest;
    /**
     * Starting at -REPORT_PERIOD makes the first sample report at once, even while elapsedRealtime
     * is still below 5000.
     */
    private long mReportedAt = -REPORT_PERIOD;

    public synchronized void sendDelayInfo(VideoDelayInfo info) {
        mLatest = info;
        long now = SystemClock.elapsedRealtime();
        if (now - mReportedAt >= REPORT_PERIOD) {
            mReportedAt = now;
            CountlyUtil.recordEvent("videoDelay", JsonUtil.toJsonString(info));
        }
    }

    public VideoDelayInfo getReportDelayInfo() {
        return mLatest;
    }
}
