/*
 * UI-side callbacks: scene changes, the player status JSON and the cloud service state.
 */
package com.privilin.hmcp.listeners;

public interface HmcpUIListener {

    void onSceneChanged(String sceneMessage);

    /** data is the JSON that StatusCallbackUtil.getCallbackData makes. */
    void HmcpPlayerStatus(String data);

    void CloudServiceState(int state);
}
