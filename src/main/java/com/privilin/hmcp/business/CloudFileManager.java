package com.privilin.hmcp.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.listeners.OnCloudOperationListener;
import com.privilin.hmcp.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

/**
 * The cloud instance's file transfers, watched on the ws-server link: the instance reports each as
 * text {"cloudFile": "UPLOAD"|"DOWNLOAD", "state": "start"|"end"}, and cancel asks it to stop one
 * ({"cloudFile": ..., "state": "cancel"}). Transfers end with the link. Each change goes to the
 * listener. Runs on the main thread.
 */
public class CloudFileManager implements WebSocketManager.SimpleInstanceConnectionHandler {
    private static final String TAG = "CloudFileManager";
    /**
     * An EnumSet holds each operation at most once, so a repeated start report keeps a single
     * entry.
     */
    private final Set<CloudOperation> mRunning = EnumSet.noneOf(CloudOperation.class);
    private final OnCloudOperationListener mListener;
    private IWebSocket mWebSocket;

    public CloudFileManager(OnCloudOperationListener listener) {
        mListener = listener;
    }

    public void setWebSocket(IWebSocket webSocket) {
        mWebSocket = webSocket;
    }

    public void cancel(CloudOperation operation) {
        // remove returns false when the operation was not running, so cancelling twice sends and
        // reports only once.
        if (!mRunning.remove(operation)) {
            return;
        }
        if (mWebSocket != null) {
            JSONObject cancel = new JSONObject();
            cancel.put("cloudFile", operation.name());
            cancel.put("state", "cancel");
            mWebSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, cancel.toJSONString());
        }
        mListener.onCloudOperation(operation, "cancel");
    }

    @Override
    public void onTextMessage(String message) {
        // A cheap filter before parsing: only JSON-object text that names cloudFile is handled,
        // and other ws-server messages pass silently.
        if (message == null || !message.startsWith("{") || !message.contains("cloudFile")) {
            return;
        }
        try {
            JSONObject report = JSON.parseObject(message);
            CloudOperation operation = CloudOperation.valueOf(report.getString("cloudFile"));
            String state = report.getString("state");
            if ("start".equals(state)) {
                mRunning.add(operation);
            } else {
                mRunning.remove(operation);
            }
            mListener.onCloudOperation(operation, state);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "bad cloud file report " + message);
        }
    }

    @Override
    public void onDisconnect(int code, String reason, boolean wasConnected) {
        // Iterates over a copy because entries are removed from mRunning inside the loop.
        for (CloudOperation operation : new ArrayList<>(mRunning)) {
            mRunning.remove(operation);
            mListener.onCloudOperation(operation, "end");
        }
    }

    @Override
    public void onMessage(byte[] data, boolean isBinary) {
    }

    @Override
    public void onConnect(boolean isReconnect) {
    }
}
