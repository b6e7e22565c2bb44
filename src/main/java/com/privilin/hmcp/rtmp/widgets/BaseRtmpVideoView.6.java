package com.privilin.hmcp.rtmp.widgets;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.beans.ReportScreenUrl;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.WsMessageManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.rtmp.widgets.beans.RtmpVideoDelayInfo;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StringUtils;

import java.net.URLEncoder;
import java.util.Locale;

public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {
    private static final String TAG;

    protected int mFPSPeriod;
    protected int mBandWidthPeriod;
    protected int mBandWidthPeak;
    protected int mDecodeTimePeriod;
    public boolean isNetworkOk;

    private String mUid;
    private FileDownloadUtil mFileDownloadUtil;
    protected boolean isGetCloudServiceSuccess;
    private String promptMsg;
    private long startPlayTime;

    /**
     * 用户刷新storken的原因
     */
    protected String mResfreshStokenReasons;
    protected String mAudioUrl;
    protected String mVideoUrl;
    private boolean SASS_SERVER_MAINTENANCE;
    protected String mVInputUrl;
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler;
    private TransferHelper mTransferHelper;
    private boolean isBackground;
    protected String screenUrl;
    private Handler mHmcpHandler;

    /**
     * 请求资源
     */
    private void requestPrepare() {
        // The observer is only added when the manager is created here, so repeated calls do not
        // register it twice.
        if (mWebSocketManager == null) {
            mWebSocketManager = new WebSocketManager(getContext());
            mWebSocketManager.addObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, mCloudFileManager);
        }

        if (mRequestManager == null) {
            mRequestManager = HmcpRequest.getInstance(getContext());
            mRequestManager.setHmcpSaasRequestListener(this);
            mRequestManager.setWebSocketManager(mWebSocketManager);
        }
        // Config and listener are reapplied on every call, even when the request manager already
        // exists.
        mRequestManager.initConfigInfo();
        mRequestManager.setHmcpPlayerListener(mListener);

        if (mMessageManager == null) {
            mMessageManager = new MessageManager(getContext(), mWebSocketManager);
        }
        ((MessageManager) mMessageManager).setHmcpPlayerListener(mListener);
        if (mWsMessageManager == null) {
            mWsMessageManager = new WsMessageManager(getContext(), mWebSocketManager);
        }
        if (null != cloudPlayInfo) {
            cloudPlayInfo.setWebSocketManager((WebSocketManager) mWebSocketManager);
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't setWebSocketManager");
        }
    }

    /**
     * 将云端应用切到前台
     *
     * @param TopActList 云端应用包名
     */
    private void bringForeground(final String TopActList) {
        LogUtils.i(TAG, "====bringForeground=====");
        if (mWebSocketManager != null) {
            String message = "udcmd:\"call=startapp&pkgname=" + TopActList + "\"";
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, message);
        } else {
            CountlyUtil.recordErrorEvent("bringForeground() mWebSocketManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 云手机首帧回调
     */
    @Override
    public void onFirstFrameArrival() {
        LogUtils.d(TAG, "=OperationStream==HmcpRtcVideoView onFirstFrameArrival");
        mHmcpHandler.sendEmptyMessage(10);

        if (null != cloudPlayInfo) {
            cloudPlayInfo.disable();
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't disable and reset");
        }
        cleanTimer();
        mPlayerState = 3;
        if (currentApkType == 1) {
            isFirstFrameArrived = true;
        }
        // The refresh reason is cleared once video arrives, so a later refresh starts with an
        // empty reason.
        mResfreshStokenReasons = "";
        startStastics(mFPSPeriod, mBandWidthPeriod, mBandWidthPeak, mDecodeTimePeriod);

        ((WebSocketManager) mWebSocketManager).sendPing2();
        sendScreenBrightness();
        mHmcpHandler.sendEmptyMessage(7);
        // The parent runs last, after local state and statistics are set up.
        super.onFirstFrameArrival();
    }

    @Override
    public void notifyRtmpFrameDelayInfo(FrameDelayInfo frameDelayInfo) {
        if (mRequestManager == null || frameDelayInfo == null) return;
        // Delay reports are dropped while the clock difference reads zero, so none go out before a
        // nonzero difference has been stored.
        if (FrameNetDelayInfo.getInstance().getClockDiffTime() == 0) return;
        RtmpVideoDelayInfo rtmpVideoDelayInfo = new RtmpVideoDelayInfo(frameDelayInfo);
        // Both rates are only set when their period is positive, which avoids a division by zero.
        // For example, an FPS total of 300 over a period of 5 gives 60.
        if (mFPSPeriod > 0) {
            rtmpVideoDelayInfo.setVideoFps(mPlayerFPS / mFPSPeriod);
        }
        if (mBandWidthPeriod > 0) {
            rtmpVideoDelayInfo.setBitRate(mPlayerBitRate / mBandWidthPeriod);
        }
        if (rtmpVideoDelayInfo instanceof RtmpVideoDelayInfo) {
            rtmpVideoDelayInfo.setDecodeType(decodeType);
        }
        // Exceptions from the report manager are caught here, so a failed send never reaches the
        // caller of this listener.
        try {
            if (videoViewDelayReportManager != null) {
                videoViewDelayReportManager.sendDelayInfo(rtmpVideoDelayInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接各种服务，开始游戏
     */
    private void start2Play() {
        LogUtils.i(TAG, "==== start2Play =====");
        // The whole start sequence needs the socket manager. Without it, only an error event is
        // recorded and the listener is never told of success.
        if (mWebSocketManager != null) {
            startPlay(mVideoUrl, mAudioUrl);
            // The start time is only taken on the first cloud service acquisition. Later restarts
            // keep it, so showRetryPrompt measures elapsed time from that first start.
            if (mIsFirstGetCloudService) {
                startPlayTime = System.currentTimeMillis();
            }
            mListener.onSuccess();
            isGameStart = true;
            // Connections open in this order: input instance, then the screen ws server, then
            // transfer.
            connect2Instance(mVInputUrl);
            connectWsServer(screenUrl);
            //连接Transfer服务器
            connectTransferServer();
        } else {
            CountlyUtil.recordErrorEvent("start2Play() mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
        }
    }


    /**
     * 发送消息给云游戏
     */
    @Override
    public boolean sendMessage(String message, MessageType messageType, OnSendMessageListener onSendMessageListener) {
        LogUtils.i(TAG, "====sendMessage=====");
        // Fails fast unless the access socket is connected. The listener then gets false with an
        // empty string.
        if (mMessageManager == null
                || mWebSocketManager == null
                || !mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {

            CountlyUtil.recordErrorEvent("sendMessage() mMessageManager == null; " + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (null != onSendMessageListener) {
                onSendMessageListener.result(false, "");
            }
            return false;
        }
        // Without a request manager, the message is sent with an empty cloud id.
        String cloudId = mRequestManager != null ? mRequestManager.getCloudId() : "";
        mMessageManager.sendMessage(message, cloudId, mUid, messageType, onSendMessageListener);
        return true;
    }

    /**
     * 连接instancewebsocket服务
     *
     * @param screenUrl
     */
    private void connectWsServer(final String screenUrl) {
        LogUtils.i(TAG, "==== start2Play > connectWsServer==== " + screenUrl);
        // A manager created here uses the app context and lacks the observer registration that
        // requestPrepare adds.
        if (mWebSocketManager == null) {
            mWebSocketManager = new WebSocketManager(mAppContext);
        }
        boolean isConnect = mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER);
        // Returns when already connected, so a repeated start does not open a second connection.
        if (isConnect) {
            LogUtils.i(TAG, "==== start2Play ==== already connect start play== !");
            return;
        }
        // An empty screen URL only records an event and opens no connection.
        if (TextUtils.isEmpty(screenUrl)) {
            CountlyUtil.recordEvent("12400");
        } else {
            CountlyUtil.recordEvent("12401", JsonUtil.toJsonString(new ReportScreenUrl(URLEncoder.encode(screenUrl))));
            LogUtils.e(TAG, "start connect2InstanceWsServer, retryTimes=" + mInstanceWsReconnectCount + ", screenUrl=" + screenUrl);
            mWebSocketManager.connect2InstanceWsServer(screenUrl, simpleInstanceWsServerConnectionHandler);
        }


    }

    private void connectTransferServer() {
        LogUtils.i(TAG, "==== connect Transfer Server ====");
        // There is no transfer connection without a socket manager and a screen URL.
        if (mWebSocketManager == null || TextUtils.isEmpty(screenUrl)) {
            return;
        }
        if (mTransferHelper == null) {
            getTransferDelegate();
        }
        mWebSocketManager.connect2Transfer(screenUrl, mTransferHelper);

    }

    private void connect2Instance(final String inputUrl) {
        boolean isConnect = mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE);
        if (isConnect) {
            LogUtils.i(TAG, "====start2Play====already connect start play==");
            return;
        }
        LogUtils.i(TAG, "====start2Play====start connect instance==");
        CountlyUtil.recordEvent("12085", JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(inputUrl))));
        // One timestamp per attempt. It is shared by the success and failure results and by the
        // connect-duration event.
        final long time = System.currentTimeMillis();
        if (mRequestManager != null) {
            mRequestManager.setStartNetData("input", inputUrl, time);
        }
        LogUtils.e(TAG, "start connect2Instance, retryTimes=" + mInstanceReconnectCount + ", inputUrl=" + inputUrl);
        mWebSocketManager.connect2Instance(inputUrl, new WebSocketManager.SimpleInstanceConnectionHandler() {

            @Override
            public void onTextMessage(String message) {
                if (mListener != null) {
                    mListener.onInputMessage(message);
                }
                // The external listener sees the message before this view's own handler does.
                BaseRtmpVideoView.this.onInputMessage(message);
            }

            @Override
            public void onHeartBeatSuccess() {

            }

            @Override
            public void onFirstDiffClockSuccess(long diffTime) {
                startReportClockDiffLatency();
            }

            @Override
            public void onConnect(boolean success) {
                LogUtils.i(TAG, "====start2Play====onConnect==Success");
                mBaseConnectInputTime = SystemClock.elapsedRealtime();
                mHmIMEManager.hideInput();
                if (mRequestManager != null) {
                    mRequestManager.setResultNetData("input", "success", "", time);
                }
                onInstanceConnected();
                CountlyUtil.recordEvent("10021", "" + (System.currentTimeMillis() - time));
                // A successful connect clears the maintenance flag, which otherwise stops
                // onDisconnect from recovering.
                SASS_SERVER_MAINTENANCE = false;
            }

            @Override
            public void onDisconnect(final int code, final String reason, boolean remote) {
                LogUtils.i(TAG, "====start2Play===onDisconnect===");
                // Disconnects while in the background are ignored entirely: no report, no refresh,
                // no reconnect.
                if (isBackground) {
                    return;
                }
                String msg = StringUtils.replaceSpecialStr(reason);
                if (mRequestManager != null) {
                    mRequestManager.setResultNetData("input",
                            "fail",
                            code + ":" + msg,
                            time);
                }
                // Evaluated before the reports and the early returns below.
                boolean isNeedRefresh = isNeedRefreshStoken(0);
                // The retry text is only added after at least one reconnect attempt.
                String retryCountMSg = mInstanceReconnectCount > 0 ? String.format(Locale.getDefault(),
                        "第 %s 次重连失败", mInstanceReconnectCount) : "";
                ReportBaseError reportBaseError = new ReportBaseError("" + code,
                        msg + "," + retryCountMSg);
                CountlyUtil.recordEvent("10022", JsonUtil.toJsonString(reportBaseError));
                CountlyUtil.recordEvent("12049", JsonUtil.toJsonString(reportBaseError));

                // Without network the loss is still reported, but no refresh or reconnect is
                // tried.
                if (!isNetworkOk) {
                    LogUtils.d(TAG, "isNetworkOk=" + isNetworkOk + ",onDisconnect(), not refresh stoken");
                    return;
                }

                if (SASS_SERVER_MAINTENANCE || mPlayerState == 5) {
                    return;
                }

                // The refresh path resets state and refreshes the token instead of reconnecting.
                // Otherwise the counter grows and a reconnect runs after 30 ms.
                if (isNeedRefresh) {
                    LogUtils.d(TAG, "start2Play disconnect and refreshStoken");
                    resetState();
                    CountlyUtil.recordErrorEvent("input disconnected and refresh stoken");
                    disconnectSocketIo(true, false, false);
                    refreshStoken(0, "InstanceSocket connect lost", false);
                } else {
                    disconnectSocketIo(true, false, false);
                    mInstanceReconnectCount++;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reconnects use the current mVInputUrl field, not the URL this
                            // attempt started with.
                            connect2Instance(mVInputUrl);
                        }
                    }, 30);
                }
            }

            @Override
            public void onMessage(final byte[] bytes, boolean binary) {

            }

            @Override
            public void onClockDiffChange(final long serverTime, final int diffTime) {

            }
        });
    }

    @Override
    public void showRetryPrompt(String errorTitle, String errorCode, String promptMsg) {
        LogUtils.i(TAG, "====showRetryPrompt===mOrientation = " + mOrientation);
        // Timers, state, playback and sockets are torn down before the error callback, so
        // listeners see a stopped session.
        mEntryQueue = false;
        mPlayerState = 4;
        if (this.mFileDownloadUtil != null) {
            this.mFileDownloadUtil.stopSpeedTest();
        }
        CountlyUtil.recordEvent("12053", "2 ; " + currentStatusInfo());
        cleanTimer();
        resetState();
        stopPlay();
        disconnectWebSocket();
        isNeedShowSwitchSuccess = false;
        isGetCloudServiceSuccess = false;
        if (null != cloudPlayInfo) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }

        // An empty prompt falls back to the prompt_hmcp_error meta value.
        if (TextUtils.isEmpty(promptMsg)) {
            this.promptMsg = getMetaInfoByKey("prompt_hmcp_error");
        } else {
            this.promptMsg = promptMsg;
        }

        callbackHmcpError(new ErrorInfo()
                .put("errorCode", errorCode)
                .put("errorMessage", this.promptMsg), 29);
        recordStopGameError(errorCode, 0);
        // Duration is reported in whole seconds; for example, 95400 ms becomes 95.
        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000L,
                ResourceManager.getString(R.string.privilin_hmcp_scene_request_err));
    }

}
