/*
 * One result per sent message: a success flag and a message text.
 */
package com.privilin.hmcp.listeners;

public interface OnSendMessageListener {

    void result(boolean success, String msg);
}
