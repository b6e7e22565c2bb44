package com.privilin.hmcp.rtc.widgets;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.beans.ReportScreenUrl;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.websocket.WebSocketConnection;

import java.net.URLEncoder;
import java.util.Locale;

public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG = BaseRtcVideoView.class.getSimpleName();

    public boolean isNetworkOk;
    protected boolean isGetCloudServiceSuccess;

    private String promptMsg;
    /** 流媒体连接地址 */
    protected String screenUrl;
    /** 维护标志位 */
    private boolean SASS_SERVER_MAINTENANCE;
    private long startPlayTime;
    private FileDownloadUtil mFileDownloadUtil;
    private TransferHelper mTransferHelper;
    protected String mVInputUrl;
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler;
    private boolean isBackground;
    private boolean sendStopIMEOneShot;
    /* 客户端时间和服务端时间的差值 */
    private int mClockDiffUse;

    /**
     * 连接InstanceWS Server
     */
    public void connectWsServer(String url) {
        LogUtils.i(TAG, "====connectWsServer====");
        // Returns without recording any event when the instance WS server is already connected.
        if (mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER)) {
            LogUtils.i(TAG, "====start2Play====already connect start play==");
            return;
        }
        // An empty url records 12400 and does not connect.
        if (TextUtils.isEmpty(url)) {
            CountlyUtil.recordEvent("12400");
            return;
        }
        CountlyUtil.recordEvent("12401",
                JsonUtil.toJsonString(new ReportScreenUrl(URLEncoder.encode(url))));
        LogUtils.e(WebSocketConnection.TAG, "start connect2InstanceWsServer, screenUrl=" + url);
        mWebSocketManager.connect2InstanceWsServer(url, simpleInstanceWsServerConnectionHandler);

    }

    private void connectTransferServer() {
        LogUtils.i(TAG, "==== connect Transfer Server ====");
        if (mWebSocketManager != null && !TextUtils.isEmpty(screenUrl)) {
            if (mTransferHelper == null) {
                getTransferDelegate();
            }
            mWebSocketManager.connect2Transfer(screenUrl, mTransferHelper);
        }
    }


    /**
     * 连接Instance Server
     */
    private void connect2Instance(final String inputUrl) {
        if (mWebSocketManager != null) {
            // Already connected: returns without recording 12085 or starting a new connection.
            if (mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
                LogUtils.i(TAG, "====start2Play====already connect start play==");
                return;
            }
            LogUtils.i(TAG, "====start2Play====start connect instance==");
            CountlyUtil.recordEvent("12085",
                    JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(inputUrl))));
            // One timestamp per attempt; the success report, the failure report and the 10021
            // elapsed time all measure from it.
            final long time = System.currentTimeMillis();
            if (mRequestManager != null) {
                mRequestManager.setStartNetData("input", inputUrl, time);
            }
            LogUtils.e(WebSocketConnection.TAG, "start connect2Instance, retryTimes=" + mInstanceReconnectCount + ", inputUrl=" + inputUrl);
            // The socket opens on mVInputUrl, while logs and reports use inputUrl; the delayed
            // retry below also re-reads mVInputUrl.
            mWebSocketManager.connect2Instance(mVInputUrl, new WebSocketManager.SimpleInstanceConnectionHandler() {
                @Override
                public void onMessage(byte[] binary, boolean isBinary) {

                }

                @Override
                public void onTextMessage(String information) {
                    instanceTextMessage(information);
                }

                @Override
                public void onFirstDiffClockSuccess(long mClientDiffClock) {
                    LogUtils.i(TAG, "==start2Play first diff clock success");
                }

                @Override
                public void onClockDiffChange(long mClientDiffClock, int mClockDiffUse) {
                    // Keeps the latest difference between client and server clock reported by the
                    // instance connection.
                    BaseRtcVideoView.this.mClockDiffUse = mClockDiffUse;
                }

                @Override
                public void onHeartBeatSuccess() {

                }

                @Override
                public void onConnect(boolean b) {
                    LogUtils.e(WebSocketConnection.TAG, "onConnect connect2Instance, inputUrl=" + inputUrl);
                    instanceConnect(time);
                }

                @Override
                public void onDisconnect(final int code, String reason, boolean b) {
                    LogUtils.e(WebSocketConnection.TAG, "onDisconnect connect2Instance, inputUrl=" + inputUrl);
                    LogUtils.i(TAG, "====start2Play===onDisconnect===");
                    // While in the background, a disconnect is neither reported nor retried.
                    if (isBackground) {
                        return;
                    }

                    reason = StringUtils.replaceSpecialStr(reason);
                    if (mRequestManager != null) {
                        mRequestManager.setResultNetData("input", "fail", code + ":" + reason, time);
                    }

                    // Evaluated before reporting; the result decides later whether to refresh the
                    // stoken or just reconnect.
                    final boolean userId = isNeedRefreshStoken(0);
                    // Empty on the first failure. For example, after one retry has failed the
                    // count is 1 and the tip reads "第 1 次重连失败".
                    String tip = mInstanceReconnectCount > 0 ? String.format(Locale.getDefault(), "第 %s 次重连失败", mInstanceReconnectCount) : "";
                    ReportBaseError reportBaseError = new ReportBaseError(code + "", reason + "," + tip);
                    CountlyUtil.recordEvent("10022", JsonUtil.toJsonString(reportBaseError));
                    CountlyUtil.recordEvent("12049", JsonUtil.toJsonString(reportBaseError));
                    // With the network down, the loss is reported but no refresh or reconnect is
                    // attempted.
                    if (!isNetworkOk) {
                        LogUtils.d(TAG, "isNetworkOk=" + isNetworkOk + ",onDisconnect(), not refresh stoken");
                        return;
                    }
                    // Recovery runs only outside maintenance and when neither mPlayerState nor
                    // curConnectState equals 5.
                    if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5 && curConnectState != 5) {
                        if (userId) {
                            LogUtils.d(TAG, "start2Play disconnect and refreshStoken");
                            resetState();
                            CountlyUtil.recordErrorEvent("input disconnected and refresh stoken ,retry max time:" + Constants.WS_RETRY_MAX_TIMES);
                            disconnectSocketIo(true, false, false);
                            refreshStoken(0, "InstanceSocket connect lost", false);
                        } else {
                            // Incremented before the retry, so the next failure's tip names this
                            // attempt.
                            mInstanceReconnectCount += 1;
                            disconnectSocketIo(true, false, false);
                            // The old sockets are torn down first, then the reconnect is posted 30
                            // ms later on mHandler rather than run inline from this callback.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connect2Instance(mVInputUrl);
                                }
                            }, 30);
                        }
                    }
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("connect2Instance " +
                    "mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
        }

    }


    public void setmClockDiffUse(int mClockDiffUse) {
        this.mClockDiffUse = mClockDiffUse;
        LogUtils.d(TAG, "setmClockDiffUse:" + mClockDiffUse);
    }


    public void instanceConnect(long time) {
        LogUtils.i(TAG, "====start2Play====onConnect==Success");
        mBaseConnectInputTime = SystemClock.elapsedRealtime();
        // The flag is cleared before sending, so the stop-IME message goes out once per time the
        // flag is set.
        if (sendStopIMEOneShot) {
            sendStopIMEOneShot = false;
            sendStopIME();
        }
        mHmIMEManager.hideInput();
        if (mRequestManager != null) {
            mRequestManager.setResultNetData("input", "success", "", time);
        }
        onInstanceConnected();
        CountlyUtil.recordEvent("10021",
                "" + (System.currentTimeMillis() - time));
        // A successful connect clears the maintenance flag, which re-enables automatic recovery on
        // later disconnects.
        SASS_SERVER_MAINTENANCE = false;
    }

    /**
     * The external listener sees the message before this view's own handler.
     */
    public void instanceTextMessage(String information) {
        if (mListener != null) {
            mListener.onInputMessage(information);
        }
        onInputMessage(information);
    }

    @Override
    public void showRetryPrompt(String gameStopReason, String errorCode, String errorMsg) {
        LogUtils.i(TAG, "====showRetryPrompt===mOrientation = " + mOrientation + "; errorCode=" + errorCode + "; errorMsg=" + errorMsg);
        mEntryQueue = false;
        // The state is set before teardown, so the steps below run with the player already marked
        // as state 4.
        mPlayerState = 4;
        if (mFileDownloadUtil != null) {
            mFileDownloadUtil.stopSpeedTest();
        }
        CountlyUtil.recordEvent("12053", 2 + " ; " + currentStatusInfo());

        cleanTimer();
        // 释放资源
        resetState();
        stopPlay();
        disconnectWebSocket();

        isNeedShowSwitchSuccess = false;
        isGetCloudServiceSuccess = false;

        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }
        // The frame callback is detached before the proxy is reset.
        mFrameDataProxy.setHmFrameCallback(null);
        mFrameDataProxy.reset();
        // Empty or null errorMsg falls back to the meta prompt "prompt_hmcp_error".
        if (TextUtils.isEmpty(errorMsg)) {
            promptMsg = getMetaInfoByKey("prompt_hmcp_error");
        } else {
            promptMsg = errorMsg;
        }
        callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", promptMsg), 29);
        recordStopGameError(errorCode, 0);
        // Whole seconds by long division: 12,900 ms since startPlayTime gives 12.
        sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_request_err));
    }

}
