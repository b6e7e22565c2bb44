/*
 * Outcome of a high-bitrate request: success, or failure with a message.
 */
package com.privilin.hmcp.listeners;

public interface OnEnableHighBitrateListener {

    void onSuccess();

    void onFail(String msg);
}
