/*
 * Static, process-wide timestamps of one stream start-up. Other code sets them, and logString
 * turns them into a log line of the gaps between the steps.
 */
package com.privilin.hmcp.utils;

/**
 * The times (System.currentTimeMillis) of the start-up steps of a stream: stream URL received,
 * decoder created, first frame shown.
 */
public class TimeUtil {
    public static long StreamUrl;
    public static long MediaCodecCreate;
    public static long FirstFrameArrival;

    /** The time from each step to the next, and in all, in ms. */
    public static String logString() {
        // Each gap is a plain subtraction. For example, StreamUrl 1000, MediaCodecCreate 1300 and
        // FirstFrameArrival 1800 give 300, 500 and 800 ms.
        return "StreamUrl->MediaCodecCreate: " + (MediaCodecCreate - StreamUrl)
                + " ms, MediaCodecCreate->FirstFrameArrival: " + (FirstFrameArrival - MediaCodecCreate)
                + " ms, StreamUrl->FirstFrameArrival: " + (FirstFrameArrival - StreamUrl) + " ms";
    }
}
