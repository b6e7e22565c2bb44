/*
 * Thin wrapper that reads and writes long values in the SDK's private preferences file.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values, in its own SharedPreferences file.
 */
public class DataUtils {
    private static final String PREFERENCES_NAME = "hmcp_sdk_data";
    private final SharedPreferences mPreferences;

    private DataUtils(Context context) {
        // Uses the application context, so the wrapper does not keep an Activity alive.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The values of the SDK's SharedPreferences file, which Android keeps one of per app. */
    public static DataUtils getSharedInstance(Context context) {
        // Builds a new wrapper on every call. All of them share one file and its values.
        return new DataUtils(context);
    }

    public long getPreferences(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putPreferences(String key, long value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // process crash right after the call can lose the write.
        mPreferences.edit().putLong(key, value).apply();
    }
}
