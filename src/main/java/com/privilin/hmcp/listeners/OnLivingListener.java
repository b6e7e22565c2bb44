/*
 * Outcomes of starting and stopping living, each with an error message.
 */
package com.privilin.hmcp.listeners;

public interface OnLivingListener {

    void start(boolean success, String errorMsg);

    void stop(boolean success, String errorMsg);
}
