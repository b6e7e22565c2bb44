/*
 * Called only on failure; WsMessageManager never signals a successful send.
 */
package com.privilin.hmcp.listeners;

public interface OnSendWsMessageListener {

    void sendWsMessageFail(String msg);
}
