/*
 * The player's callback set: play status codes with a value and extra text, scene changes,
 * messages, acceleration-proxy state, connection switches, errors and input events.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.Message;

public interface HmcpPlayerListener {

    void onPlayStatus(int type, long value, String extra);

    void onSceneChanged(String sceneMessage);

    void onMessage(Message message);

    void onAccProxyConnectStateChange(int state);

    void onSwitchConnectionCallback(int oldType, int newType);

    void onPlayerError(String code, String msg);

    void onSuccess();

    void onInputMessage(String msg);

    void onInputDevice(int device, int operationType);
}
