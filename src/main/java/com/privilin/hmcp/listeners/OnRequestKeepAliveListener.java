/*
 * The request and stop answers each carry a success flag and a message; onKeepAliveTimeUp carries
 * nothing.
 */
package com.privilin.hmcp.listeners;

/**
 * The app's listener for keeping the instance alive while the app is away: the answers to a keep-alive
 * request and to its stop, and the end of the kept time.
 */
public interface OnRequestKeepAliveListener {
    void onRequestAliveResult(boolean success, String msg);

    void onStopAliveResult(boolean success, String msg);

    void onKeepAliveTimeUp();
}
