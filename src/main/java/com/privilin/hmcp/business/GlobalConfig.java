/*
 * Keeps the raw meta-info map and derives the screenshot flag once, in setConfigs; the IME helpers
 * instead read whatever map they are given.
 */
package com.privilin.hmcp.business;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's configuration, from its meta infos: the IME the server chooses ("ime_type", 0 the
 * system's), whether the client's IME type may apply ("client_ime_type_enable") and whether the
 * surface renderer keeps its last frame for screenshots ("rtc_surface_screenshot_enable").
 */
public class GlobalConfig {
    public HashMap<String, String> configs = new HashMap<>();
    public boolean rtcSurfaceRendererScreenShotEnable;

    public void setConfigs(HashMap<String, String> metaInfos) {
        // A null map becomes an empty one, so later get calls never hit null.
        configs = metaInfos != null ? metaInfos : new HashMap<String, String>();
        rtcSurfaceRendererScreenShotEnable = isOn(configs.get("rtc_surface_screenshot_enable"));
    }

    public int getServerImeType(Map<String, String> configs) {
        try {
            // A missing or non-numeric ime_type falls back to 0, and spaces are trimmed, so " 2 "
            // gives 2.
            return configs != null && configs.get("ime_type") != null ? Integer.parseInt(configs.get("ime_type").trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean parseClientImeTypeEnable(Map<String, String> configs) {
        return configs != null && isOn(configs.get("client_ime_type_enable"));
    }

    private static boolean isOn(String value) {
        // Only "1" or "true" in any case counts as on; null, "0" or "yes" are off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
