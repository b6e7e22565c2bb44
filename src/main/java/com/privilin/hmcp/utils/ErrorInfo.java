/*
 * A JSONObject whose String put returns ErrorInfo, so an error can be built in one chain such as
 * new ErrorInfo().put("errorCode", code).put("errorMessage", msg).
 */
package com.privilin.hmcp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error the views report to the app (errorCode, errorMessage, errorMsg, rootCause): a JSON
 * object whose put of a text chains and throws nothing.
 */
public class ErrorInfo extends JSONObject {
    private static final String TAG = "ErrorInfo";

    public ErrorInfo put(String key, String value) {
        try {
            // Here JSONObject throws only for a null key. The failure is logged and the object is
            // returned unchanged. Puts of other value types still throw the checked exception.
            super.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "put " + key, e);
        }
        return this;
    }
}
