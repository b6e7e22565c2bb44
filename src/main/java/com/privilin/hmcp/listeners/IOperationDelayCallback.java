/*
 * Reports one measured operation delay, in milliseconds.
 */
package com.privilin.hmcp.listeners;

public interface IOperationDelayCallback {

    void onOperationDelayCallback(long delayMs);
}
