/*
 * Cancels named countdowns posted on one shared main-looper Handler, using the name as the message
 * token. It can also zero the end time saved under that name.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Named countdowns: a countdown's steps run on the main looper under its name as the token, and
 * its end time is saved (DataUtils, under its name) so it outlives the process.
 */
public class CountDownUtil {
    private static final String TAG = "CountDownUtil";
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** Stops the named countdown: none of its pending steps runs. */
    public static void cancel(String name) {
        // Removes only the callbacks and messages posted with this token. A null name would make
        // Handler drop every pending message of HANDLER, whatever countdown it belongs to.
        HANDLER.removeCallbacksAndMessages(name);
        LogUtils.d(TAG, "cancel " + name);
    }

    /** Stops the named countdown and clears its saved end time. */
    public static void cancel(String name, Context context) {
        cancel(name);
        // 0 overwrites the saved end time rather than removing the key.
        DataUtils.getSharedInstance(context).putPreferences(name, 0L);
    }
}
