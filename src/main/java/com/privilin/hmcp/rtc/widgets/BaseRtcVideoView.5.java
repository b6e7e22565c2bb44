package com.privilin.hmcp.rtc.widgets;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.PlayTestData;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SdkStreamPayloadData;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.WsMessageManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.dns.DnsManager;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.enums.WsMessageType;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.listeners.OnSendWsMessageListener;
import com.privilin.hmcp.rtc.widgets.beans.RtcVideoDelayInfo;
import com.privilin.hmcp.utils.DevDebugManager;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.ping.PingManager;
import com.privilin.hmcp.websocket.WebSocketConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.HmDataChannelDeviceSwitch;
import org.webrtc.haima.HmFrameDelayInfo;

/**
 * RTC video view that handles replay, stoken refresh with a retry limit, access reconnects, socket
 * teardown, and message sending over the access and ws-server sockets.
 */
public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG;
    private Handler mHmcpHandler;
    private RefreshStokenTask mRefreshStokenTask;
    protected String mResfreshStokenReasons;
    protected String mSignalV2Url;
    protected String mSignalUrl;
    protected String mCoTurnUrl;
    protected String mInstanceIP;
    protected String mRoomId;
    private boolean SASS_SERVER_MAINTENANCE;
    public boolean isNetworkOk;
    protected boolean isGetCloudServiceSuccess;
    protected int mWsReconnectCount;
    private String mUid;
    public String mAppName;
    protected String mVInputUrl;
    protected String screenUrl;
    protected String screenResolution;
    private FileDownloadUtil mFileDownloadUtil;
    private int streamWidth;
    private int streamHeight;
    private TransferHelper mTransferHelper;
    private boolean isBackground;
    private int mClockDiffUse;
    private ReconnectAccess mReconnectAccess;
    private long startPlayTime;

    @Override
    protected void rePlay() {
        LogUtils.e(TAG, "==rePlay ====");
        // This runs before any guard, so the scene is removed even when the replay is cancelled.
        removeScene(1L);
        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            return;
        }
        if (this.mRequestManager != null && this.mRequestManager.isGetCloudServiceRequestV2Requesting()) {
            LogUtils.d(TAG, "replay cancel because last 211 not response");
            return;
        } else if (getCurrentNetType() < 0) {
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011").put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)), 6);
            CountlyUtil.recordEvent("13506", "100099011,rePlay");
            return;
        } else if (TextUtils.isEmpty(this.mAppName)) {
            LogUtils.e(TAG, "==rePlay mAppName==null ==");
        } else if (this.mWebSocketManager != null) {
            LogUtils.e(TAG, "==rePlay mWebSocketManager====" + this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS) + ":" + this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE) + ":" + this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));
            // State is reset and all sockets and RTC are closed before any new cloud service
            // request is issued.
            resetState();
            this.mPlayerState = 0;
            this.isNeedShowSwitchSuccess = false;
            disconnectSocketIo(true, true, true);
            disconnectRtc(false);
            CountlyUtil.recordEvent("13232", "rePlay");
            if (this.mRequestManager != null) {
                // With control held, cloud service is re-requested and access is reconnected only
                // if its socket is down. Otherwise the V2 re-request path is used.
                if (this.isGetContron) {
                    this.mRequestManager.getCloudService(0, 1);
                    if (!this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
                        this.mRequestManager.connect2Access(1, false);
                    }
                } else {
                    this.mRequestManager.getReCloudServiceRequestV2();
                }
            }
        }
    }

    protected void refreshStoken(int delaySeconds, String rootCause) {
        // The short form always stops a started game.
        refreshStoken(delaySeconds, rootCause, true);
    }

    @Override
    protected void refreshStoken(int delaySeconds, String rootCause, boolean stopGame) {
        LogUtils.e(WebSocketConnection.TAG, "refresh Stoken, rootCause=" + rootCause);
        LogUtils.i(TAG, "===start refresh stoken====");
        cleanTimerNoAccess();
        cancelConnectTimeOutTimer();
        cancelFirstFrameTimer();
        if (this.isBackground || (this.mRequestManager != null && this.mRequestManager.isStopPlay)) {
            return;
        }
        if (this.isGameStart && stopGame) {
            stopPlay();
        }
        if (this.mPlayerState == 5 || this.curConnectState == 5) {
            LogUtils.e(TAG, "===game over no refresh ====");
        } else if (this.mRefreshStokenCount >= Constants.REFRESH_STOKEN_MAX_TIMES) {
            // The cloud id is appended only when it is non-empty. For example, cloud id "abc"
            // gives "100099010-abc".
            String code = "100099010";
            if (this.mRequestManager != null && !TextUtils.isEmpty(this.mRequestManager.getCloudId())) {
                code = code + "-" + this.mRequestManager.getCloudId();
            }
            ErrorInfo errorInfo = new ErrorInfo().put("errorCode", code).put("rootCause", this.mResfreshStokenReasons).put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_refresh_stoken_over_max));
            release(callbackHmcpError(errorInfo, 23).toString());
            this.mPlayerState = 4;
        } else {
            // Each attempt appends "(count:cause)". For example, attempt 0 with cause "x" appends
            // "(0:x)". The history is reported in the over-limit error and is cleared in
            // onFirstFrameArrival.
            this.mResfreshStokenReasons += "(" + this.mRefreshStokenCount + ":" + rootCause + ")";
            this.mRefreshStokenCount++;
            setSupportLiving(-1);
            // The same value is passed as both delay and period, with timer type 0.
            // reconnectAccess uses type 1 instead.
            startTimer((long) delaySeconds, (long) delaySeconds, 0, rootCause);
        }
    }

    /**
     * Cancels both the stoken refresh timer and the access reconnect timer.
     */
    protected void cancelRefreshStokenTask() {
        LogUtils.i(TAG, "===cancelRefreshStokenTask====");
        cancelTimer(this.mRefreshStokenTask);
        cancelTimer(this.mReconnectAccess);
    }

    @Override
    public void onDelayInfoNeedSend(HmFrameDelayInfo hmFrameDelayInfo) {
        // Delay info is dropped when there is no request manager or no frame info. Send exceptions
        // are caught, so reporting never propagates to the caller.
        if (this.mRequestManager != null) {
            if (hmFrameDelayInfo == null) {
                return;
            }
            LogUtils.d(TAG, "hmFrameDelayInfo :" + hmFrameDelayInfo);
            // The stored clock difference is applied to every report.
            RtcVideoDelayInfo rtcVideoDelayInfo = new RtcVideoDelayInfo(hmFrameDelayInfo, this.mClockDiffUse, true);
            rtcVideoDelayInfo.setBoardType(this.boardType);
            try {
                if (this.videoViewDelayReportManager != null) {
                    this.videoViewDelayReportManager.sendDelayInfo(rtcVideoDelayInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void reconnectAccess(String rootCause) {
        // Only the first IPv4-first retry runs with no delay. Clearing the flag sends later calls
        // down the 2000 delayed path.
        if (DnsManager.mIsIpv4FirstUse && !DnsManager.mIsUsedIpv6) {
            LogUtils.e(TAG, "===reconnectAccess immediately====");
            DnsManager.mIsIpv4FirstUse = false;
            CountlyUtil.recordErrorEventRaw("access ipv6 fail,IVP4 first reconnect,no delay");
            beginReconnect();
            return;
        }
        LogUtils.e(TAG, "===reconnectAccess after2s====");
        startTimer(2000, 2000, 1, rootCause);
    }

    private void beginReconnect() {
        if (this.mPlayerState == 5) {
            LogUtils.e(TAG, "===game over no ReconnectAccess ====");
            return;
        }
        LogUtils.e(TAG, "===ReconnectAccess  run====");
        // State 5 is kept so a finished session is not reopened by a reconnect.
        if (this.curConnectState != 5) {
            this.curConnectState = 0;
        }
        // Tells connect2Access whether cloud service was obtained: 1 if it was, 0 if not.
        int isGetCloudServiceSuccess2 = this.isGetCloudServiceSuccess ? 1 : 0;
        this.mWsReconnectCount++;
        if (this.mRequestManager != null) {
            this.mRequestManager.connect2Access(isGetCloudServiceSuccess2, true);
        }
    }

    @Override
    public void onSwitchResolution(String resId) {
        recordLifeCycleEvent("onSwitchResolution_resId");
        // Switching needs cloud service or connect state 3 and player state 3, which
        // onFirstFrameArrival sets. Any other state answers with sendSceneCredError.
        if (this.curCloudServiceState == 3 || this.curConnectState == 3) {
            if (this.mPlayerState != 3) {
                sendSceneCredError();
                LogUtils.i(TAG, "onSwitchResolution playState not playing");
                return;
            }
            switchResolutionId(resId, true);
            return;
        }
        sendSceneCredError();
        LogUtils.i(TAG, "onSwitchResolution ConnectState not playing");
    }

    protected void switchResolutionId(String resId, boolean switchResolution) {
        // Passing a null list makes setResolutionList reuse the stored list.
        setResolutionList(null, resId, switchResolution);
    }

    /**
     * A null or empty list keeps the previous mResolutionList. The selection is always recomputed
     * from the stored list. The "resolutionList" flag only records whether a non-null list was
     * passed.
     */
    protected void setResolutionList(List<ResolutionInfo> resolutionList, String defaultChoiceId, boolean switchResolution) {
        if (resolutionList != null && resolutionList.size() > 0) {
            this.mResolutionList = resolutionList;
        }
        this.mSetResolution = getResolution(this.mResolutionList, null, defaultChoiceId);
        JSONObject object = new JSONObject();
        try {
            object.put("switchResolution", switchResolution);
            object.put("defaultChoiceId", defaultChoiceId);
            object.put("resolutionList", resolutionList != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(20, object.toString());
    }

    /**
     * Each flag independently closes one socket. Closing the ws server also stops the sensor.
     * Nothing happens without a socket manager.
     */
    protected void disconnectSocketIo(boolean instance, boolean wsServer, boolean transfer) {
        if (this.mWebSocketManager != null) {
            if (instance) {
                this.mWebSocketManager.disconnect2Instance();
            }
            if (wsServer) {
                this.mWebSocketManager.disconnect2InstanceWsServer();
                stopSensor();
            }
            if (transfer) {
                this.mWebSocketManager.disconnect2Transfer();
            }
        }
    }

    @Override
    public void refreshTransferToken() {
        // No refresh happens while in the background.
        if (this.isBackground) {
            return;
        }
        if (!this.isNetworkOk) {
            LogUtils.d(TAG, "isNetworkOk=" + this.isNetworkOk + ",refreshTransferToken(), not refresh stoken");
        } else if (!this.SASS_SERVER_MAINTENANCE && this.mPlayerState != 5 && this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
            resetState();
            disconnectSocketIo(false, false, true);
            refreshStoken(0, "Transfer Socket connect lost");
            LogUtils.d(TAG, "refresh token");
        }
    }

    @Override
    public TransferHelper getTransferDelegate() {
        // The helper is created once, and only when transfer is open. Until then this returns
        // null.
        if (this.mTransferHelper == null && this.mRequestManager != null && this.mRequestManager.getTransferOpen()) {
            this.mTransferHelper = new TransferHelper(this.mAppContext);
            this.mTransferHelper.setVideoView(this);
        }
        return this.mTransferHelper;
    }

    private void setTransferBack(boolean isBackground2) {
        if (this.mTransferHelper != null) {
            this.mTransferHelper.setBackground(isBackground2);
        }
    }

    @Override
    public void onExitGame() {
        recordLifeCycleEvent("onExitGame");
        if (this.mListener != null) {
            // Exit is reported as message type 4, code 100, with the user id. It is sent only when
            // a listener is set.
            com.privilin.hmcp.beans.Message messageInfo = new com.privilin.hmcp.beans.Message();
            messageInfo.type = 4;
            MessagePayload payload = new MessagePayload();
            payload.code = 100;
            payload.uid = this.mUid;
            payload.description = "Exit Privilin cloud";
            messageInfo.payload = payload.toString();
            this.mListener.onMessage(messageInfo);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        int width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.mOrientation == ScreenOrientation.PORTRAIT && !TextUtils.isEmpty(this.screenResolution)) {
            LogUtils.i(TAG, "setMeasuredDimension : " + this.screenResolution);
            int selfHeight = getMeasuredHeight();
            int selfWidth = getMeasuredWidth();
            // Fit the width to the stream's aspect ratio, never wider than the view itself
            if (this.streamWidth == 0 || this.streamHeight == 0) {
                width = Math.min((selfHeight * selfHeight) / selfWidth, selfWidth);
            } else {
                // Integer division truncates. For example, a 1920x1080 stream in a 1200x2000 view
                // gives 1080*2000/1920 = 1125, which is below 1200, so the measured width is 1125.
                width = Math.min((this.streamHeight * selfHeight) / this.streamWidth, selfWidth);
            }
            setMeasuredDimension(width, selfHeight);
        }
    }

    @Override
    public void playForTesting(PlayTestData testData) {
        initManager();
        UiMessageSend(34, "");
        this.mSignalUrl = testData.signal;
        this.mCoTurnUrl = testData.coturn;
        this.mInstanceIP = "";
        this.mRoomId = testData.roomId;
        if (!testData.dataChannelInput) {
            this.mVInputUrl = testData.inputUrl;
            this.screenUrl = testData.screenUrl;
        } else {
            HmDataChannelDeviceSwitch.getInstance().setCloudId(String.valueOf(System.currentTimeMillis()));
            HmDataChannelDeviceSwitch.getInstance().setEnablePara("100");
        }
        setOrientationInit(testData.orientation);
        // Cleared before start2Play, which is given no stream payload.
        Constants.PLAY_PREPARE = false;
        start2Play(null);
    }

    /**
     * statusCode is added only when cloudPlayInfo exists. If a put fails, whatever was built so
     * far is still recorded.
     */
    private void recordStopGameError(String lifeCycle, int type) {
        JSONObject errorData = new JSONObject();
        try {
            errorData.put("eventDataVer", "1.0");
            errorData.put("version", "1.0");
            if (this.cloudPlayInfo != null) {
                errorData.put("statusCode", this.cloudPlayInfo.reportStatusCode);
            }
            errorData.put("stopByApp", type);
            errorData.put("errorCode", lifeCycle);
            LogUtils.i(TAG, errorData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CountlyUtil.recordEvent("13053", errorData.toString());
    }

    @Override
    protected void quitManager() {
        LogUtils.i(TAG, "====quitManager======");
        if (this.mRequestManager != null) {
            LogUtils.i(TAG, "====quitHmcpRequestManager==");
            this.mRequestManager.stopCloudService();
            this.mRequestManager.clearNetText();
            this.mRequestManager = null;
        }
        if (this.mMessageManager != null) {
            LogUtils.i(TAG, "====quitMessageManager==");
            this.mMessageManager.stopRetrySendMessage();
            this.mMessageManager = null;
        }
        if (this.mWsMessageManager != null) {
            LogUtils.i(TAG, "====quitWsMessageManager==");
            this.mWsMessageManager.stopRetrySendWsMessage();
            this.mWsMessageManager = null;
        }
        disconnectWebSocket();
    }

    @Override
    public boolean sendMessage(String message, MessageType type, OnSendMessageListener onSendMessageListener) {
        LogUtils.i(TAG, "====sendMessage=====");
        // Sending requires the message manager and a connected access socket. Otherwise the
        // listener gets (false, "") and an error event with the stack is recorded.
        if (this.mMessageManager == null || this.mWebSocketManager == null || !this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
            CountlyUtil.recordErrorEvent("sendMessage() mMessageManager == null; " + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (onSendMessageListener != null) {
                onSendMessageListener.result(false, "");
            }
            return false;
        }
        // The cloud id falls back to "" when the request manager is gone.
        this.mMessageManager.sendMessage(message, this.mRequestManager != null ? this.mRequestManager.getCloudId() : "", this.mUid, type, onSendMessageListener);
        return true;
    }

    @Override
    public boolean sendWsMessage(String message, WsMessageType type, OnSendWsMessageListener onSendMessageListener) {
        // WS messages need the ws-server socket plus the request and ws message managers, because
        // the cloud id and access key come from the request manager.
        if (this.mWebSocketManager == null || !this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER) || this.mRequestManager == null || this.mWsMessageManager == null) {
            CountlyUtil.recordErrorEvent("sendWsMessage() mWsMessageManager == null or wsServer is not connect" + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (onSendMessageListener != null) {
                onSendMessageListener.sendWsMessageFail(getMessage("wsServer is not connect, please retry"));
            }
            return false;
        }
        this.mWsMessageManager.sendWsMessage(obtainWsMessage(type, this.mRequestManager.getCloudId(), this.mRequestManager.getAccessKeyId(), message), type, onSendMessageListener);
        return true;
    }

    @Override
    public void backToGame() {
        LogUtils.i(TAG, "====backToGame=====");
        bringForeground(this.mAppName);
    }

    /**
     * Each manager is created only when missing, so repeated calls reuse them. initConfigInfo
     * still runs every time. The socket manager is created first because the other managers are
     * handed it.
     */
    private void requestPrepare() {
        if (this.mWebSocketManager == null) {
            this.mWebSocketManager = new WebSocketManager(getContext());
            this.mWebSocketManager.addObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, this.mCloudFileManager);
        }
        if (this.mRequestManager == null) {
            this.mRequestManager = HmcpRequest.getInstance(getContext());
            this.mRequestManager.setHmcpSaasRequestListener(this);
            this.mRequestManager.setWebSocketManager(this.mWebSocketManager);
            this.mRequestManager.setHmcpPlayerListener(this.mListener);
        }
        this.mRequestManager.initConfigInfo();
        if (this.mMessageManager == null) {
            this.mMessageManager = new MessageManager(getContext(), this.mWebSocketManager);
        }
        if (this.mWsMessageManager == null) {
            this.mWsMessageManager = new WsMessageManager(getContext(), this.mWebSocketManager);
        }
        if (this.cloudPlayInfo != null) {
            this.cloudPlayInfo.setWebSocketManager((WebSocketManager) this.mWebSocketManager);
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't setWebSocketManager");
        }
    }

    private void bringForeground(String appName) {
        LogUtils.i(TAG, "====bringForeground=====");
        // For example, app name "com.x" gives udcmd:"call=startapp&pkgname=com.x".
        String cmd = "udcmd:\"call=startapp&pkgname=" + appName + "\"";
        HmInputTransDevice.getInstance().sendInputDataToInstance(this.mWebSocketManager, cmd);
    }

    @Override
    public void onFirstFrameArrival() {
        LogUtils.d(TAG, "=OperationStream==HmcpRtcVideoView onFirstFrameArrival");
        this.mHmcpHandler.sendEmptyMessage(10);
        cleanTimerNoAccess();
        PingManager.getInstance().start();
        this.mPlayerState = 3;
        // Only apk type 1 marks the first frame as arrived.
        if (this.currentApkType == 1) {
            this.isFirstFrameArrived = true;
        }
        if (this.isReconnectStream || this.currentApkType == 2) {
            LogUtils.d(TAG, "=OperationStream==turn on Video and Sound");
            this.mHmcpHandler.sendEmptyMessage(11);
        }
        this.mResfreshStokenReasons = "";
        ((WebSocketManager) this.mWebSocketManager).sendPing2();
        sendScreenBrightness();
        this.mHmcpHandler.sendEmptyMessage(7);
        super.onFirstFrameArrival();
        startReportClockDiffLatency();
    }

    /**
     * With no socket manager, nothing is started and only an error event is recorded.
     */
    private void start2Play(SdkStreamPayloadData sdkStreamPayloadData) {
        LogUtils.i(TAG, "====start2Play=====");
        if (this.mWebSocketManager != null) {
            startPlay(this.mSignalUrl, this.mCoTurnUrl, this.mSignalV2Url, this.mRoomId, this.mInstanceIP, sdkStreamPayloadData);
            // The start time is taken only on the first cloud-service acquisition, so replays do
            // not reset it.
            if (this.mIsFirstGetCloudService) {
                this.startPlayTime = System.currentTimeMillis();
            }
            if (this.mListener != null) {
                this.mListener.onSuccess();
            }
            this.isGameStart = true;
            boolean isTransDeviceEnable = HmInputTransDevice.getInstance().isTransDeviceEnable(getCid());
            boolean isDataChannelEnable = HmDataChannelDeviceSwitch.getInstance().isDataChannelEnable();
            LogUtils.d(TAG, "isDataChannelEnable:" + isDataChannelEnable + ":isTransDeviceEnable:" + isTransDeviceEnable);
            // For RTC streams the instance input socket is used only when neither trans-device nor
            // data-channel input is enabled. Other streams always connect it.
            if (HmcpManager.getInstance().isRtcStream()) {
                if (!isTransDeviceEnable && !isDataChannelEnable) {
                    connect2Instance(this.mVInputUrl);
                }
            } else {
                connect2Instance(this.mVInputUrl);
            }
            // Debug config can skip the ws-server connection or post it after a delay.
            if (!DevDebugManager.getInstance().getDevDebugConfig().isNotConnectWsService()) {
                if (DevDebugManager.getInstance().getDevDebugConfig().isDelayConnectWsService()) {
                    this.mHmcpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseRtcVideoView.this.connectWsServer(BaseRtcVideoView.this.screenUrl);
                        }
                    }, (long) DevDebugManager.getInstance().getDevDebugConfig().getDelayConnectWsServiceTime());
                } else {
                    connectWsServer(this.screenUrl);
                }
            }
            connectTransferServer();
            return;
        }
        CountlyUtil.recordErrorEvent("start2Play() mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
    }

    /**
     * The app name is cleared and access connecting is disabled before playback stops and the
     * managers are quit.
     */
    private void stop() {
        LogUtils.i(TAG, "timeframe====stop======");
        this.mAppName = null;
        CountlyUtil.recordEvent("12053", "0 ; " + currentStatusInfo());
        recordStopGameError("", 1);
        if (this.mRequestManager != null) {
            this.mRequestManager.isAllowConnect2Access(false);
        }
        if (this.mFileDownloadUtil != null) {
            this.mFileDownloadUtil.stopSpeedTest();
            JSONObject object = new JSONObject();
            try {
                object.put("status", "stop");
                object.put("stopByApp", "0");
                object.put("msg", "internal stop called");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CountlyUtil.recordEvent("13704", object.toString());
        }
        unregisterReceiver();
        stopPlay();
        stopRomRecord();
        if (getTransferDelegate() != null) {
            getTransferDelegate().disconnect();
        }
        quitManager();
        // A pending IME switch is answered with result 0 and code "1003" so its callback still
        // fires.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = 0;
            result.code = "1003";
            result.message = "stop cloud game";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }
        if (this.mGetCloudImeTransaction != null) {
            this.mGetCloudImeTransaction.cancelGetCloudImeTypeTask("stop cloud game");
        }
        if (this.mHandler != null) {
            this.mHandler.removeCallbacks(null);
        }
        if (this.mCloudFileManager != null) {
            this.mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
        }
    }


}
