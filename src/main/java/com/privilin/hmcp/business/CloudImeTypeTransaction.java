/*
 * One Runnable on a main-looper Handler sends the request and then reposts itself. start resets
 * the counter and runs the first ask at once. onAnswer and cancelGetCloudImeTypeTask only remove
 * the pending repost.
 */
package com.privilin.hmcp.business;

import android.os.Handler;
import android.os.Looper;

import com.privilin.hmcp.utils.LogUtils;

/**
 * Asks the instance for its IMEs and the one in use ({"type": "imeList"}) on the ws-server link
 * until it answers: every RETRY_INTERVAL, at most MAX_TRIES times. Runs on the main thread.
 */
public class CloudImeTypeTransaction {
    private static final String TAG = "CloudImeTypeTransaction";
    static final long RETRY_INTERVAL = 1000;
    static final int MAX_TRIES = 5;

    private final IWebSocket mWebSocket;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mTries;
    private final Runnable mAsk = new Runnable() {
        @Override
        public void run() {
            // Post-increment: asks go out while mTries is 0 to 4, so exactly MAX_TRIES requests
            // are sent, and the sixth run only logs and stops reposting.
            if (mTries++ >= MAX_TRIES) {
                LogUtils.e(TAG, "no IME list after " + MAX_TRIES + " asks");
                return;
            }
            mWebSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, "{\"type\":\"imeList\"}");
            mHandler.postDelayed(this, RETRY_INTERVAL);
        }
    };

    public CloudImeTypeTransaction(IWebSocket webSocket) {
        mWebSocket = webSocket;
    }

    public void start() {
        mTries = 0;
        // Removes any pending ask first, so a restart never leaves two chains running.
        mHandler.removeCallbacks(mAsk);
        mAsk.run();
    }

    /** The instance answered: no more asks. */
    public void onAnswer() {
        mHandler.removeCallbacks(mAsk);
    }

    public void cancelGetCloudImeTypeTask(String reason) {
        mHandler.removeCallbacks(mAsk);
        LogUtils.d(TAG, "IME list asks cancelled: " + reason);
    }
}
