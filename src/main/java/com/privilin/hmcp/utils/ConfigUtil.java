/*
 * Builds the DeviceInfo the SDK reports from Build fields and the real display size. It also keeps
 * a text form of the active network in a static field, which updateNetInfo rewrites on each
 * connectivity change. The screen helpers each query the display afresh, so their values follow
 * rotation.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

import com.privilin.hmcp.beans.DeviceInfo;

/**
 * The phone's description, its screen size and its current network.
 */
public class ConfigUtil {
    private static final String TAG = "ConfigUtil";
    /** The current network, e.g. "WIFI" or "MOBILE LTE"; "NONE" without one. */
    private static volatile String sNetInfo = "NONE";

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.brand = Build.BRAND;
        deviceInfo.model = Build.MODEL;
        Point size = new Point();
        getScreenSize(context, size);
        deviceInfo.screenInfo = new DeviceInfo.ScreenInfo();
        // Width by height in the current rotation: for example 1080x2340 in portrait becomes
        // 2340x1080 in landscape.
        deviceInfo.screenInfo.resolution = size.x + "x" + size.y;
        return deviceInfo;
    }

    public static int getScreenWidth(Context context) {
        Point size = new Point();
        getScreenSize(context, size);
        return size.x;
    }

    public static int getScreenHeight(Context context) {
        Point size = new Point();
        getScreenSize(context, size);
        return size.y;
    }

    /** The whole display in pixels, system bars included, in its current rotation. */
    public static void getScreenSize(Context context, Point out) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(out);
    }

    /** Reads the active network again after a connectivity change. */
    public static void updateNetInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as no network, the same as a
        // network that is not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            sNetInfo = "NONE";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Only mobile networks get the subtype appended after a space. Every other connected
            // type is its type name alone.
            sNetInfo = info.getTypeName() + " " + info.getSubtypeName();
        } else {
            sNetInfo = info.getTypeName();
        }
        LogUtils.i(TAG, "net info: " + sNetInfo);
    }
}
