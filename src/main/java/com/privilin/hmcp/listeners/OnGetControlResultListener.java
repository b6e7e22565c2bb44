/*
 * Callback for a control query, delivering its ContronResult object.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.ContronResult;

public interface OnGetControlResultListener {

    /** result is null when the request failed. */
    void getControlResult(ContronResult result);
}
