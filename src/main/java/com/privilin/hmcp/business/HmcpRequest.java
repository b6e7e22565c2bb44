/*
 * Lazily creates one shared manager that holds the application context. A later call fills in a
 * context that was null before, but never replaces one already set.
 */
package com.privilin.hmcp.business;

import android.content.Context;

/**
 * The SDK's one request manager: every view of the app plays through it.
 */
public class HmcpRequest extends HmcpRequestManager {
    private static HmcpRequest sInstance;

    private HmcpRequest(Context context) {
        super(context);
    }

    public static synchronized HmcpRequest getInstance(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        if (sInstance == null) {
            sInstance = new HmcpRequest(app);
        } else if (sInstance.mContext == null) {
            sInstance.mContext = app;
        }
        return sInstance;
    }
}
