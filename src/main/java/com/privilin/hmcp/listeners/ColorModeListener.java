/*
 * Callback for one colour mode change: success, or failure with its reason.
 */
package com.privilin.hmcp.listeners;

public interface ColorModeListener {

    /** reason is null on success. */
    void onColorModeResult(boolean success, String reason);
}
