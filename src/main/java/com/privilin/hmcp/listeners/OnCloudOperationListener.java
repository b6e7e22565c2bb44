/*
 * A single callback pairs the transfer direction with a state string, so one listener serves both
 * uploads and downloads.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.enums.CloudOperation;

/**
 * The app's listener for the cloud instance's file transfers: each change of an upload's or a
 * download's state ("start", "end", "cancel").
 */
public interface OnCloudOperationListener {
    void onCloudOperation(CloudOperation operation, String state);
}
