package com.privilin.hmcp.rtmp.widgets;
import android.text.TextUtils;
import android.util.Log;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.BaseWsMessage;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.PlayTestData;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.dns.DnsManager;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.enums.WsMessageType;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetControlResultListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSendWsMessageListener;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

    private static final String TAG = BaseRtmpVideoView.class.getSimpleName();
    protected           boolean isGetCloudServiceSuccess;

    private int streamWidth;
    private int streamHeight;

    protected String screenUrl;

    //Api接口参数变量
    protected String       screenResolution;
    protected String       mVideoUrl;
    protected String       mAudioUrl;
    protected String       mVInputUrl;
    public    String       mAppName;
    private   OnContronListener   mOnContronListener;                                              //获取pinCode
    private   OnLivingListener mOnLivingListener;
    public  boolean isNetworkOk;
    protected int     mWsReconnectCount;        //重连次数

    //for web socket info
    protected String     mResfreshStokenReasons;


    protected UserInfo mUserInfo;
    private   String   mUid;

    //log info
    protected int mFPSPeriod;
    protected int mBandWidthPeriod;
    protected int mBandWidthPeak;
    protected int mDecodeTimePeriod;

    private RefreshStokenTask  mRefreshStokenTask;
    private ReconnectAccess    mReconnectAccess;

    private FileDownloadUtil mFileDownloadUtil;

    private TransferHelper mTransferHelper;

    private boolean                   SASS_SERVER_MAINTENANCE; //SASS服务器是否维护中
    private ELivingCapabilityStatus   mLivingCapabilityStatus; //SASS是否支持直播


    private boolean isBackground;


    /**
     * Replays are skipped while a pooled restart waits for its stream address, or while an earlier
     * V2 cloud-service request is still pending. Starting another request then would run two
     * sessions at once.
     */
    @Override
    protected void rePlay() {
        LogUtils.e(TAG, "===rePlay ====");
        removeScene(1L);

        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            return;
        }

        if (mRequestManager != null && mRequestManager.isGetCloudServiceRequestV2Requesting()){
            LogUtils.d(TAG, "replay cancel because last 211 not response");
            return;
        }

        // A negative net type means no usable network. It is reported as error 100099011 with
        // callback code 6, and nothing is torn down.
        int netCode = getCurrentNetType();
        if (netCode < 0) {
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011")
                            .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)),
                    6);
            return;
        }

        // stop() clears mAppName, so a replay after stop ends here.
        if (TextUtils.isEmpty(mAppName)) {
            LogUtils.e(TAG, "===rePlay mAppName==null ==");
            return;
        }
        if (mWebSocketManager != null) {
            LogUtils.e(TAG, "===rePlay mWebSocketManager====" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)
                    + ":" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)
                    + ":" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));

            // Every socket is dropped and mPlayerState goes back to 0 before a new cloud-service
            // request. This way the old session's state does not leak into the new one.
            resetState();
            mPlayerState = 0;
            isNeedShowSwitchSuccess = false;
            disconnectSocketIo(true, true, true);
            if (mRequestManager != null) {
                // A session started through controlInternal (isGetContron) asks again with
                // getCloudService(0, 1). It also reopens the access socket only if that socket is
                // down. Other sessions use the V2 re-request.
                if (isGetContron) {
                    mRequestManager.getCloudService(0, 1);
                    // 未连接接入服时重新连接
                    if (!mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
                        mRequestManager.connect2Access(1, false);
                    }
                } else {
                    mRequestManager.getReCloudServiceRequestV2();
                }
            }
        }
    }

    protected void refreshStoken(int afterMillis, String cmdReason) {
        refreshStoken(afterMillis, cmdReason, true);
    }

    @Override
    protected void refreshStoken(int afterMillis, String cmdReason, boolean needStopPlay) {
        refreshStoken(afterMillis, cmdReason, needStopPlay, true);
    }

    //  afterMillis 为延迟时间，cmdReason 为刷新token的原因
    private void refreshStoken(int afterMillis, String cmdReason, boolean needStopPlay, boolean needGiveSceneCred) {
        LogUtils.i(TAG, "===start refresh stoken====");
        if (isBackground || (mRequestManager != null && mRequestManager.isStopPlay)) {
            //播放终止后不在执行重连等操作
            return;
        }

        if (isGameStart && needStopPlay) {
            //刷token 需要重开
            stopPlay(needGiveSceneCred, true);
        }

        if (mPlayerState == 5 || curConnectState == 5) {
            LogUtils.e(TAG, "===game over no refresh ====");
            cleanTimer();
            return;
        }

        // At REFRESH_STOKEN_MAX_TIMES the session is released and mPlayerState becomes 4. The
        // error code gets the cloud id appended when there is one, for example
        // "100099010-<cloudId>". Callback code 23.
        if (mRefreshStokenCount >= Constants.REFRESH_STOKEN_MAX_TIMES) {

            String errorCode = "100099010";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                errorCode = errorCode + "-" + mRequestManager.getCloudId();
            }
            ErrorInfo errorInfo = callbackHmcpError(new ErrorInfo()
                    .put("errorCode", errorCode)
                    .put("rootCause", mResfreshStokenReasons)
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_refresh_stoken_over_max)),
                    23);
            release(errorInfo.toString());
            mPlayerState = 4;
            return;
        } else {
            // Each attempt adds "(count:reason)" to the reasons text. After two attempts it ends
            // in "(0:a)(1:b)". The whole text is reported as rootCause when the limit is hit.
            mResfreshStokenReasons = mResfreshStokenReasons + "(" + mRefreshStokenCount + ":" + cmdReason + ")";
            mRefreshStokenCount++;
            setSupportLiving(-1);
        }
        // Timer kind 0 is the token refresh; reconnectAccess uses kind 1. cancelRefreshStokenTask
        // cancels both tasks.
        startTimer(afterMillis, afterMillis, 0, cmdReason);
    }

    protected void cancelRefreshStokenTask() {
        LogUtils.i(TAG, "===cancelRefreshStokenTask====");
        cancelTimer(mRefreshStokenTask);
        cancelTimer(mReconnectAccess);
    }

    /**
     * Does nothing once the player reached state 5. A connect state of 5 is kept, and any other
     * connect state is reset to 0. controlFrom is 1 only after a successful cloud-service call.
     */
    private void beginReconnect() {
        if (mPlayerState == 5) {
            LogUtils.e(TAG, "===game over no ReconnectAccess ====");
            return;
        }
        LogUtils.e(TAG, "===ReconnectAccess  run====");
        if (curConnectState != 5) {
            curConnectState = 0;
        }
        int controlFrom = isGetCloudServiceSuccess ? 1 : 0;
        mWsReconnectCount++;
        if (mRequestManager != null) {
            mRequestManager.connect2Access(controlFrom, true);
        }
    }

    /**
     * @param cmdReason 重连原因
     * @desc IPv4优先且未使用IPv6时立即重连接入服，否则2s后重连接入服
     */
    protected void reconnectAccess(String cmdReason) {

        // The immediate reconnect happens at most once, because the IPv4-first flag is cleared
        // here. Later calls wait 2000 ms on the timer.
        if (DnsManager.mIsIpv4FirstUse && !DnsManager.mIsUsedIpv6) {
            LogUtils.e(TAG, "===reconnectAccess immediately====");
            DnsManager.mIsIpv4FirstUse = false;
            CountlyUtil.recordErrorEventRaw("access ipv6 fail,IVP4 first reconnect,no delay");
            beginReconnect();
        } else {
            LogUtils.e(TAG, "===reconnectAccess after2s====");
            startTimer(2000L, 2000L, 1, cmdReason);
        }

    }

    /**
     * 切换清晰度（调整码率）
     *
     * @param resolutionId
     */
    @Override
    public void onSwitchResolution(String resolutionId) {
        recordLifeCycleEvent("onSwitchResolution_resId");
        // Switching is allowed only while the player is in state 3 and either the cloud-service or
        // the connect state is 3. Otherwise a scene-cred error is sent instead.
        if (curCloudServiceState != 3 && curConnectState != 3) {
            sendSceneCredError();
            LogUtils.i(TAG, "onSwitchResolution ConnectState not playing");
            return;
        }
        if (mPlayerState != 3) {
            sendSceneCredError();
            LogUtils.i(TAG, "onSwitchResolution playState not playing");
            return;
        }
        switchResolutionId(resolutionId, true);
    }

    protected void switchResolutionId(String resolutionId, boolean switchResolutionOp) {
        setResolutionList(null, resolutionId, switchResolutionOp);
    }

    /**
     * A null or empty list keeps the previous mResolutionList. The "resolutionList" field reports
     * only whether a list was passed, not its contents. Callback code 20.
     */
    protected void setResolutionList(List<ResolutionInfo> resolutionList, String resolutionId, boolean switchResolutionOp) {
        if (resolutionList != null && resolutionList.size() > 0) {
            mResolutionList = resolutionList;
        }
        mSetResolution = getResolution(mResolutionList, null, resolutionId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("switchResolution", switchResolutionOp);
            jsonObject.put("defaultChoiceId", resolutionId);
            jsonObject.put("resolutionList", resolutionList != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = StatusCallbackUtil.getCallbackData(20, jsonObject.toString());
        UiMessageSend(data);
    }


    protected void disconnectSocketIo(boolean disconnectInstanceWebSocket, boolean disconnectWsServerWebSocket, boolean disconnectTransferWebSocket) {
        if (mWebSocketManager != null) {
            if (disconnectInstanceWebSocket) {
                mWebSocketManager.disconnect2Instance();
            }

            // The sensor is stopped together with the ws-server socket.
            if (disconnectWsServerWebSocket) {
                mWebSocketManager.disconnect2InstanceWsServer();
                stopSensor();
            }

            if (disconnectTransferWebSocket) {
                mWebSocketManager.disconnect2Transfer();
            }
        }
    }


    /**
     * transfer链接断开时刷新token重新链接
     */
    @Override
    public void refreshTransferToken() {
        if (isBackground) {
            return;
        }
        // 网络异常无需刷新token
        if (!isNetworkOk) {
            LogUtils.d(TAG, "isNetworkOk=" + isNetworkOk + ",refreshTransferToken(), not refresh stoken");
            return;
        }
        // Only the transfer socket is dropped. This happens only while the instance socket is
        // connected, the server is not in maintenance and the game is not over. refreshStoken(0,
        // ...) then stops a running game before retrying at once.
        if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5 && mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
            resetState();
            //只刷transfer链接
            disconnectSocketIo(false, false, true);
            refreshStoken(0, "Transfer Socket connect lost");
            LogUtils.d(TAG, "refresh token");
        }
    }

    /**
     * Created lazily, and only when the request manager reports transfer as open. It may return
     * null. Once created, the helper is kept.
     */
    @Override
    public TransferHelper getTransferDelegate() {
        if (mTransferHelper == null && mRequestManager != null && mRequestManager.getTransferOpen()) {
            mTransferHelper = new TransferHelper(mAppContext);
            mTransferHelper.setVideoView(this);
        }
        return mTransferHelper;
    }

    private void setTransferBack(boolean isBack) {
        if (mTransferHelper != null) {
            mTransferHelper.setBackground(isBack);
        }
    }

    @Override
    public void onExitGame() {
        recordLifeCycleEvent("onExitGame");
        // Sends message type 4 with payload code 100 to the listener. Nothing is sent when no
        // listener is set.
        if (mListener != null) {
            com.privilin.hmcp.beans.Message mRequestMessage = new com.privilin.hmcp.beans.Message();
            mRequestMessage.type = 4;
            MessagePayload payload = new MessagePayload();
            payload.code = 100;
            payload.uid = mUid;
            payload.description = "Exit Acme cloud";
            mRequestMessage.payload = payload.toString();
            mListener.onMessage(mRequestMessage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In portrait the width is cut down to keep the stream aspect ratio. For a 1280x720 stream
        // and a height of 1920: 720*1920/1280 = 1080. Integer division truncates. The result never
        // exceeds the measured width.
        if (mOrientation == ScreenOrientation.PORTRAIT && !TextUtils.isEmpty(screenResolution)) {
            LogUtils.i(TAG, "setMeasuredDimension : " + screenResolution);
            //设置为等比缩放显示
            int defaultHeight = getMeasuredHeight();
            int defaultWidth = getMeasuredWidth();
            int dWidth;
            if (streamWidth != 0 && streamHeight != 0) {
                dWidth = streamHeight * defaultHeight / streamWidth;
            } else {
                dWidth = defaultHeight * defaultHeight / defaultWidth;
            }
            setMeasuredDimension(Math.min(dWidth, defaultWidth), defaultHeight);
        }
    }

    @Override
    public void playForTesting(PlayTestData playTestData) {
        LogUtils.i(TAG, "===playForTesting====");
        initManager();
        UiMessageSend(StatusCallbackUtil.getCallbackData(34, ""));
        // The URLs are stored before the async conversion, which starts play once it completes.
        this.mVideoUrl = playTestData.videoUrl;
        this.mAudioUrl = playTestData.audioUrl;
        this.mVInputUrl = playTestData.inputUrl;
        this.screenUrl = playTestData.screenUrl;
        setOrientationInit(playTestData.orientation);
        Constants.PLAY_PREPARE = false;
        convertVideoAndAudioPathASync(mVideoUrl, mAudioUrl, () -> start2Play());
    }

    private void recordStopGameError(String reason, int stopByApp) {
        JSONObject statistics = new JSONObject();
        try {
            statistics.put("eventDataVer", "1.0");
            statistics.put("version", "1.0");
            if (cloudPlayInfo != null) {
                statistics.put("statusCode", cloudPlayInfo.reportStatusCode);
            }
            statistics.put("stopByApp", stopByApp);
            statistics.put("errorCode", reason); // 错误码-关闭的原因
            LogUtils.i(TAG, statistics.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CountlyUtil.recordEvent("13053", statistics.toString());
    }


    /**
     * Nothing starts if any of the first three values is negative. period3 is passed through as
     * given.
     */
    public void startStastics(int period1, int period2, int peak, int period3){
        if (period1 >= 0 && period2 >= 0 && peak >= 0) {
            IjkMediaPlayer.native_startStastics(period1, period2, peak, period3);
        }
    }

    /**
     * 停止FPS和带宽统计
     */
    public void stopStastics() {
        mFPSPeriod = 0;
        mBandWidthPeriod = 0;
        mBandWidthPeak = 0;
        mDecodeTimePeriod = 0;
        IjkMediaPlayer.native_startStastics(0,0,0,0);
    }

    @Override
    protected void quitManager() {
        LogUtils.i(TAG, "====quitManager======");
        if (mRequestManager != null) {
            LogUtils.i(TAG, "====quitHmcpRequestManager==");
            //端管云请求
            mRequestManager.stopCloudService();
            mRequestManager.clearNetText();
            // Managers are nulled after being stopped. Later null checks, such as in
            // sendWsMessage, then treat the session as closed.
            mRequestManager = null;
        }

        if (mMessageManager != null) {
            // 释放http消息重发机制
            LogUtils.i(TAG, "====quitMessageManager==");
            mMessageManager.stopRetrySendMessage();
            mMessageManager = null;
        }

        if (mWsMessageManager != null) {
            // 释放ws消息重发机制
            LogUtils.i(TAG, "====quitWsMessageManager==");
            mWsMessageManager.stopRetrySendWsMessage();
            mWsMessageManager = null;
        }
        disconnectWebSocket();
    }

    private void stop() {
        LogUtils.i(TAG, "timeframe====stop======");
        // Clearing mAppName makes any later rePlay return early.
        mAppName = null;
        String Reason = currentStatusInfo();
        CountlyUtil.recordEvent("12053", "0 ; " + Reason);
        recordStopGameError("", 1);

        if (mRequestManager != null) {
            //不再允许连接接入服
            mRequestManager.isAllowConnect2Access(false);
        }
        if (mFileDownloadUtil != null) {
            mFileDownloadUtil.stopSpeedTest();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "stop");
                jsonObject.put("stopByApp", "0");
                jsonObject.put("msg", "internal stop called");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CountlyUtil.recordEvent("13704", jsonObject.toString());
        }

        unregisterReceiver();
        stopPlay();
        // 停止录屏

        stopRomRecord();
        if (getTransferDelegate() != null) {
            getTransferDelegate().disconnect();
        }
        quitManager();

        // A pending IME switch is answered with result 0 and code 1003, so its caller is not left
        // waiting.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = 0;
            result.code = "1003";
            result.message = "stop cloud game";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }

        if (mGetCloudImeTransaction != null) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("stop cloud game");
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(null);
        }
        if (mCloudFileManager != null) {
            mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
        }

    }

    /**
     * 客户端主动发送自定义消息。
     */
    @Override
    public boolean sendWsMessage(String message, WsMessageType messageType, OnSendWsMessageListener listener) {
        // A false return means the message was not queued, and the listener is told to retry. A
        // true return means it was only handed to the ws message manager.
        if (mWebSocketManager == null || !mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER) || mRequestManager == null || mWsMessageManager == null) {
            CountlyUtil.recordErrorEvent("sendWsMessage() mWsMessageManager == null or wsServer is not connect" + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (listener != null) {
                listener.sendWsMessageFail(getMessage("wsServer is not connect, please retry"));
            }
            return false;
        }

        BaseWsMessage wsMessage = obtainWsMessage(messageType, mRequestManager.getCloudId(), mRequestManager.getAccessKeyId(), message);
        mWsMessageManager.sendWsMessage(wsMessage, messageType, listener);
        return true;
    }

    @Override
    public long getLastUserOperationTimestamp() {
        return super.getLastUserOperationTimestamp();
    }

    @Override
    public int resetInputTimer(boolean resetInputTime) {
        return super.resetInputTimer(resetInputTime);
    }

    @Override
    public int resetInputTimer() {
        return super.resetInputTimer();
    }

    @Override
    public void backToGame() {
        LogUtils.i(TAG, "====backToGame=====");
        bringForeground(mAppName);
    }


    /**
     * 开始直播
     *
     * @param userId
     * @param roomId
     */
    @Override
    public void startLiving(String userId, String roomId, OnLivingListener listener) {
        // In the background the request is dropped, and the listener is not called.
        if (isBackground) {
            return;
        }
        mOnLivingListener = listener;
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestStartLiving(cloudId, userId, roomId, listener);
    }


    /**
     * 结束直播
     *
     * @param userId
     */
    @Override
    public void stopLiving(String userId, OnLivingListener listener) {
        if (isBackground) {
            return;
        }
        mOnLivingListener = listener;
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestStopLiving(cloudId, userId, listener);
    }


    /**
     * 获取 pinCode
     */
    @Override
    public void getPinCode(OnContronListener listener) {
        if (isBackground) {
            return;
        }
        mOnContronListener = listener;
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestPinCode(cloudId, listener);
    }

    @Override
    protected void controlInternal(Control control, final OnContronListener listener) {
        if (isBackground) {
            return;
        }
        // Before SDK init, or with a null control, the listener gets false. No state is changed in
        // either case.
        if (!HmcpManager.getInstance().INIT_SUCCESS) {
            if (listener != null) {
                listener.contronResult(false, ResourceManager.getString(R.string.Error_000003));
            }
            return;
        }
        if (control == null) {
            if (listener != null) {
                listener.contronResult(false, "Control parameters is null");
            }
            CountlyUtil.recordErrorEvent("Control parameters is null");
            return;
        }
        resetState();

        // This flag makes rePlay re-request through getCloudService(0, 1) instead of the V2
        // re-request.
        isGetContron = true;
        mOnContronListener = listener;
        initManager();
        setErrorListener();
        mRequestManager.setUserInfo(mUserInfo);
        // These fields are static, so the latest control call sets them for every
        // HmcpRequestManager.
        HmcpRequestManager.clientISP = control.clientISP;
        HmcpRequestManager.clientProvince = control.clientProvince;
        HmcpRequestManager.clientCity = control.clientCity;
        boolean isIPV6 = false;
        if(!TextUtils.isEmpty("https://auth.example/getIp") && control.isIPV6){
            isIPV6 = true;
        }
        mRequestManager.requestControl(control.cid, control.pinCode, control.accessKeyID, isIPV6, control.enableHighBitRate, listener, new OnGetControlResultListener() {
            @Override
            public void getControlResult(ContronResult result) {
                // The package name from the control result becomes mAppName, which rePlay
                // requires.
                if (result != null) {
                    mAppName = result.pkgName;
                }
            }
        });
    }

    @Override
    public ELivingCapabilityStatus getLivingCapabilityStatus() {
        return mLivingCapabilityStatus;
    }
}
