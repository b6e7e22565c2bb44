/*
 * Callbacks for control requests: their result, losing control, and PIN results.
 */
package com.privilin.hmcp.listeners;

public interface OnContronListener {

    void contronResult(boolean success, String msg);

    void contronLost();

    void pinCodeResult(boolean success, String masterId, String pin, String errorMsg);
}
