/*
 * Outcome of initialisation: success, or failure with a reason text.
 */
package com.privilin.hmcp.listeners;

public interface OnInitCallBackListener {

    void success();

    void fail(String reason);
}
