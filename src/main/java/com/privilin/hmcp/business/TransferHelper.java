/*
 * Reacts to the transfer link's state on behalf of the video view. A lost link triggers a token
 * refresh, a new connection re-arms that reaction, and setBackground and disconnect hold it off.
 * The view must be set with setVideoView before any refresh can happen. Text frames are only
 * logged and binary frames are ignored.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.widgets.AbsIjkVideoView;

/**
 * The transfer (central control) link's handler: when the link is lost it asks the view to refresh
 * the transfer token, unless the app is in the background or the play stopped (disconnect).
 */
public class TransferHelper implements WebSocketManager.SimpleInstanceConnectionHandler {
    private static final String TAG = "TransferHelper";
    private AbsIjkVideoView mView;
    /**
     * Set from outside as the app goes to the background or returns. While it is true, a loss of
     * the link is only logged.
     */
    private boolean mBackground;
    private boolean mDisconnected;

    public TransferHelper(Context context) {
    }

    public void setVideoView(AbsIjkVideoView view) {
        mView = view;
    }

    public void setBackground(boolean background) {
        mBackground = background;
    }

    /** The play stopped: a later loss of the link is no longer answered. */
    public void disconnect() {
        mDisconnected = true;
    }

    @Override
    public void onDisconnect(int code, String reason, boolean wasConnected) {
        LogUtils.e(TAG, "transfer link lost " + code + ":" + reason);
        // All three conditions must hold: the play has not stopped, the app is in the foreground
        // and a view is set. Otherwise the loss is only logged.
        if (!mDisconnected && !mBackground && mView != null) {
            mView.refreshTransferToken();
        }
    }

    @Override
    public void onConnect(boolean isReconnect) {
        // A new connection clears the stopped flag. Losses after a fresh connect are therefore
        // answered again, even if disconnect was called earlier.
        mDisconnected = false;
        LogUtils.d(TAG, "transfer link open, reconnect " + isReconnect);
    }

    @Override
    public void onTextMessage(String message) {
        LogUtils.d(TAG, "transfer text " + message);
    }

    @Override
    public void onMessage(byte[] data, boolean isBinary) {
    }
}
