/*
 * Parses the server's key map into one of two results: the ButtonMappings bean for a map without a
 * version, or a keyCode-to-PointCoord table for a versioned map. The views read either result
 * through the getters after initButtonMappings has run. Neither form clears what an earlier call
 * left behind, so the table only grows across calls.
 */
package com.privilin.hmcp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.PointCoord;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The gamepad key map the server sends (meta info key_map_content_tv), in one of two forms:
 * <ul>
 * <li>without "version", a ButtonMappings object: {"buttonA": {"x": 0.8, "y": 0.7}, "trackBallL": {...},
 * "buttonFn": 100, ...};</li>
 * <li>with "version", a list of mapped keys, each a PointCoord under its keyCode:
 * {"version": "2", "keys": [{"keyCode": 96, "x": 0.8, "y": 0.7}, {"keyCode": 999, "x": 0.2, "y": 0.7, "rx": 0.1},
 * {"keyCode": 100, "isFn": true}, {"keyCode": 100096, "x": 0.5, "y": 0.5, "pointList": [...]}]}.
 * Key codes are Android's, plus 999 left stick, 998 right stick, 993 d-pad, 994..997 d-pad
 * right, left, down, up, and fnKeyCode * 1000 + keyCode for a key pressed with an Fn key.</li>
 * </ul>
 * A map that does not parse leaves the version empty and no mapping.
 */
public class ButtonMappingUtil {
    private static final String TAG = "ButtonMappingUtil";
    private String mVersion = "";
    private ButtonMappings mButtonMapping;
    private final ConcurrentHashMap<Integer, PointCoord> mMappingEventMap = new ConcurrentHashMap<>();

    public void initButtonMappings(String json) {
        try {
            // A text that yields no object makes parseObject return null. That case is logged and
            // changes nothing.
            JSONObject object = JSON.parseObject(json);
            if (object == null) {
                LogUtils.e(TAG, "no key map: " + json);
                return;
            }
            String version = object.getString("version");
            if (version == null || version.isEmpty()) {
                // The ButtonMappings form leaves mVersion and the keyed table as they were.
                mButtonMapping = object.toJavaObject(ButtonMappings.class);
                return;
            }
            JSONArray keys = object.getJSONArray("keys");
            if (keys != null) {
                // Null entries in the list are skipped, and when two entries share one keyCode the
                // later one replaces the earlier.
                for (PointCoord key : keys.toJavaList(PointCoord.class)) {
                    if (key != null) {
                        mMappingEventMap.put(key.keyCode, key);
                    }
                }
            }
            // Set only after the keys are in the table, so a JSONException thrown while converting
            // them leaves the version unchanged. A versioned map without "keys" still sets the
            // version and adds no entries.
            mVersion = version;
        } catch (JSONException e) {
            LogUtils.e(TAG, "key map does not parse: " + json, e);
        }
    }

    /** The map's version; "" for the ButtonMappings form. */
    public String getVersion() {
        return mVersion;
    }

    public ButtonMappings getButtonMapping() {
        return mButtonMapping;
    }

    /**
     * Returns the live table the parser fills, not a copy, so changes made by a caller show up in
     * it.
     */
    public ConcurrentHashMap<Integer, PointCoord> getMappingEventMap() {
        return mMappingEventMap;
    }
}
