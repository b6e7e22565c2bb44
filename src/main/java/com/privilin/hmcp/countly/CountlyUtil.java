/*
 * Formats analytics events as log lines. The public static session fields and the app name and
 * channel from setAppInfo are read through session() at each call, so an event logs whatever
 * values they hold at that moment, with unset fields printed as null. recordErrorEventRaw alone
 * leaves the session block out.
 */
package com.privilin.hmcp.countly;

import com.privilin.hmcp.utils.LogUtils;

/**
 * The SDK's analytics events. Each event is recorded to the log with the session it belongs to:
 * the user, device, cloud id, extra id, resolution and the event's sequence number.
 */
public class CountlyUtil {
    private static final String TAG = "CountlyUtil";
    /** The event key of an error event. */
    private static final String ERROR_EVENT = "error";

    public static String mUID;
    public static String mDeviceID;
    public static String mCloudID;
    public static String mLastCloudID;
    public static String mExtraId;
    public static String mResolutionID;
    /**
     * Printed as seq=; no method here advances it.
     */
    public static int mSEQ;
    private static String mAppName;
    private static String mAppChannel;

    public static void setAppInfo(String appName, String appChannel) {
        mAppName = appName;
        mAppChannel = appChannel;
    }

    public static void recordEvent(String key) {
        // An empty segmentation still leaves a trailing space after the session block.
        recordEvent(key, "");
    }

    public static void recordEvent(String key, String segmentation) {
        LogUtils.i(TAG, "event " + key + " " + session() + " " + segmentation);
    }

    /** An error event with the session it happened in. */
    public static void recordErrorEvent(String error) {
        LogUtils.e(TAG, ERROR_EVENT + " " + session() + " " + error);
    }

    /** An error event with the message alone. */
    public static void recordErrorEventRaw(String error) {
        LogUtils.e(TAG, ERROR_EVENT + " " + error);
    }

    /**
     * Builds one brace-wrapped key=value block, in a fixed order, from the current static fields.
     */
    private static String session() {
        return "{app=" + mAppName + ", channel=" + mAppChannel + ", uid=" + mUID + ", device=" + mDeviceID
                + ", cloudId=" + mCloudID + ", lastCloudId=" + mLastCloudID + ", extraId=" + mExtraId
                + ", resolution=" + mResolutionID + ", seq=" + mSEQ + "}";
    }
}
