/*
 * Callback carrying a JSON object whenever the connection's IP changes.
 */
package com.privilin.hmcp.listeners;

import org.json.JSONObject;

public interface HmStreamerIPCallback {

    void onConnectionIPChanged(JSONObject json);
}
