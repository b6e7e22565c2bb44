/*
 * Holds the SDK-wide settings as static fields: the final ones are fixed timeouts, retry counts
 * and limits, and the rest are process-wide switches that any code may read or reassign at run
 * time. HmcpManager sends SDK_VERSION in its init request and returns it from getSDKVersion.
 */
package com.privilin.hmcp;

import android.graphics.Color;

/**
 * The SDK's settings. Times are in milliseconds unless a name says otherwise; the fields without
 * final are switches that the app or the views set at run time.
 */
public class Constants {
    /** The SaaS server that HmcpManager and HmcpRequestManager ask; an app points it at its own. */
    public static String SAAS_URL = "https://saas.cloudplay.example/";
    /**
     * Sent as sdkVersion in the body of HmcpManager.init and returned by getSDKVersion, so the
     * server and the app see the same value.
     */
    public static final String SDK_VERSION = "5.2.0";

    /**
     * Static and not final, so one assignment changes it for every later reader in the process.
     */
    public static boolean IS_RTC_LOG_ENABLE = false;
    public static final long webrtcSignalTimeout = 10000;
    public static final long webrtcSignalReconnectionDelayMax = 5000;
    public static final int webrtcSignalReconnectionAttempts = 3;
    public static final long wertcConnectTimeout = 15000;
    public static final long FIRST_FRAME_TIMEOUT = 15000;
    public static final int CONFIG_RTC_RETRY_COUNT = 3;
    public static boolean CONFIG_RTC_CONNECT_FAILURE_TO_RTMP_SWITCH = false;
    public static boolean CONFIG_ACC_CONNECT_ENABLE = true;
    public static boolean CONFIG_FORCE_H264 = false;
    /** The IME in use: 0 the system's, CONFIG_IME_TYPE_NATIVE the SDK's own. */
    public static int CONFIG_IME_TYPE = 0;
    /**
     * The value CONFIG_IME_TYPE takes for the SDK's own IME; compare against this constant rather
     * than the literal 1.
     */
    public static final int CONFIG_IME_TYPE_NATIVE = 1;
    public static boolean CONFIG_INPUT_TRANS_DEVICE = false;
    public static boolean CONFIG_IS_COMPATIBLE_IPV6 = true;
    /** How long a cloud id is kept for a replay; 0 keeps none. */
    public static final long DEFAULT_CID_CACHE_INTERVAL = 0;
    /**
     * No initializer, so this starts null and the two ints below start at 0 until something
     * assigns them.
     */
    public static String DEMO_TEST_C_ID;
    public static int DEMO_TEST_INTERFACE_ID;
    public static int DEMO_TEST_INSTANCE_ID;
    /** Whether getInputUrl and getQRCodeData hand out the instance's addresses. */
    public static boolean GET_INPUT = false;
    public static boolean GET_QR_CODE_DATA = false;
    /**
     * An opaque ARGB colour int from Color, not a resource id.
     */
    public static final int LOADING_BG = Color.BLACK;
    /** The data of onResponse(102, ...) when the network is below the game's lowest bit rate. */
    public static final String MINIMUM_BITRATE = "minimum_bitrate";
    public static final int OPEN_MULTI_CONNECT = 0;
    /** True until a play starts. */
    public static boolean PLAY_PREPARE = true;
    /** Seconds before the stream token is refreshed after an error. */
    public static final int REFRESH_STOKEN_DELAY = 2;
    public static final int REFRESH_STOKEN_MAX_TIMES = 3;
    /** The brightness the views give the screen, in (0, 1]; any other value leaves it alone. */
    public static float SCREEN_BRIGHTNESS = -1f;
    public static final long TRACK_BALL_TASK_TIMER = 100;
    /** Seconds to wait for the stream addresses after a cloud service. */
    public static final int VIDEO_URL_TIMER_INTVAL = 20;
    public static final int WS_RETRY_MAX_TIMES = 3;
}
