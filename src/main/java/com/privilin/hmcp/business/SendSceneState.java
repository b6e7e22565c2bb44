/*
 * Turns SDK events into scene JSON for HmcpPlayerListener.onSceneChanged. Each public method fixes
 * a sceneId, and the exchange-control and network methods add a small extraInfo JSON. All of them
 * go through send, which builds the object with key names read from string resources, so every
 * scene has the same two-key shape.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.R;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.listeners.HmcpPlayerListener;

/**
 * The scenes the SDK reports on its own to the app's listener, in the views' form
 * {"sceneId": ..., "extraInfo": ...}. A null listener hears nothing.
 */
public class SendSceneState {

    /**
     * The scenes without details pass a null extraInfo; send shows how that key is then written.
     */
    public static void startWait(Context context, HmcpPlayerListener listener) {
        send(listener, "interval_wait", null);
    }

    public static void needWait(Context context, HmcpPlayerListener listener) {
        send(listener, "queue", null);
    }

    public static void firstFrameArrival(Context context, HmcpPlayerListener listener) {
        send(listener, "first_frame", null);
    }

    public static void startPlayingTitles(Context context, HmcpPlayerListener listener) {
        send(listener, "titles", null);
    }

    public static void exchangeControlSuccess(Context context, HmcpPlayerListener listener) {
        exchangeControl(listener, "success");
    }

    public static void exchangeControlRestoreSuccess(Context context, HmcpPlayerListener listener) {
        exchangeControl(listener, "restore_success");
    }

    public static void exchangeControlFail(Context context, HmcpPlayerListener listener) {
        exchangeControl(listener, "fail");
    }

    public static void exchangeControlRestoreFail(Context context, HmcpPlayerListener listener) {
        exchangeControl(listener, "restore_fail");
    }

    public static void exchangeControlOtherFail(Context context, HmcpPlayerListener listener) {
        exchangeControl(listener, "other_fail");
    }

    /**
     * The state is reported by its enum constant name, inside an extraInfo string shaped like
     * {"state": name}.
     */
    public static void networkCuts(HmcpPlayerListener listener, NetWorkState state) {
        JSONObject extra = new JSONObject();
        extra.put("state", state.name());
        send(listener, "network", extra.toJSONString());
    }

    /**
     * The five exchange-control results share one sceneId and differ only in the result value.
     * extraInfo is itself a JSON string, so the scene nests it as text, not as an object.
     */
    private static void exchangeControl(HmcpPlayerListener listener, String result) {
        JSONObject extra = new JSONObject();
        extra.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), result);
        send(listener, "exchange_control", extra.toJSONString());
    }

    private static void send(HmcpPlayerListener listener, String sceneId, String extraInfo) {
        if (listener == null) {
            return;
        }
        JSONObject scene = new JSONObject();
        // The key names come from string resources through ResourceManager. Changing a key there
        // changes the JSON that every listener parses.
        scene.put(ResourceManager.getString(R.string.privilin_hmcp_scene_id), sceneId);
        // fastjson leaves null values out of toJSONString by default, so a scene without extra
        // info has no extraInfo key at all.
        scene.put(ResourceManager.getString(R.string.privilin_hmcp_scene_extra_info), extraInfo);
        listener.onSceneChanged(scene.toJSONString());
    }
}
