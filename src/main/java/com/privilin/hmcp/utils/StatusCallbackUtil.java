/*
 * Builds the JSON status string that the views pass to the UI listener. A null data text is
 * written as an empty string. A JSONException is only logged, and whatever was put before it is
 * still returned.
 */
package com.privilin.hmcp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status message the views give to HmcpUIListener.HmcpPlayerStatus: {"status": n, "data": "..."}.
 */
public class StatusCallbackUtil {
    private static final String TAG = "StatusCallbackUtil";

    public static String getCallbackData(int status, String data) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", status);
            object.put("data", data == null ? "" : data);
        } catch (JSONException e) {
            LogUtils.e(TAG, "getCallbackData " + status, e);
        }
        return object.toString();
    }
}
