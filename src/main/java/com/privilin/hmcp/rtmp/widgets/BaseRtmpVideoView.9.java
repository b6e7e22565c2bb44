package com.privilin.hmcp.rtmp.widgets;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.RequestPreCheck;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.dns.DnsManager;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnEnableHighBitrateListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.rtmp.widgets.beans.RtmpVideoDelayInfo;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云游戏操控view类
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {
    private static final String TAG;
    private CcallJava ccallJava;

    private long startPlayTime;//计时用，启动播放时间戳
    public boolean isNetworkOk;

    protected String mVideoUrl;
    protected String mAudioUrl;
    //==============================play 传递参数begin========================================
    private long mHPlayTime;
    private int mPriority;
    private int mAppId;
    public String mAppName;
    private String mExtraId;
    protected String mToken;//token
    //==============================play 传递参数end==========================================
    private TimeOutTask mTimeOutTask;//排队超时
    private WaitOperationFive mWaitOperationFive;//等待OperationStream超时
    private ReconnectAccess mReconnectAccess;//重连请求接入
    private RefreshStokenTask mRefreshStokenTask; //定时刷新stoken
    protected int mFPSPeriod;//fps统计周期数
    protected int mBandWidthPeriod;//带宽统计周期数
    private HmcpManager mHmcpManager;

    protected String encryption;
    protected String screenUrl;
    protected String screenResolution;
    protected String mVInputUrl;

    private boolean isExchangeControl;

    private void forwardMessageToApplication(com.privilin.hmcp.beans.Message message) {
        LogUtils.i(TAG, "forwardMessageToApplication==ack==> " + message.ack);
        // An ack of 0 goes to the listener; any other value is taken as the server's reply to a
        // message this client sent, and the only action is dropping that message from the resend
        // queue.
        if (message.ack == 0) {
            LogUtils.i(TAG, "notify application");
            if (mListener != null) {
                mListener.onMessage(message); // 透传功能，此处保留
            }
            // The listener already has the message before the payload is parsed, so a payload that
            // is not valid JSON is only logged. Only a status of 200 leads to sendInputDevice(4,
            // 3).
            if(!TextUtils.isEmpty(message.payload)){
                try {
                    JSONObject jsonObject= new JSONObject(message.payload);
                    if(jsonObject.optInt("status",0) == 200){
                        //键鼠ok
                        sendInputDevice(4, 3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.i(TAG, "this message is send by server, remove message from resend list");
            if (mMessageManager != null) {
                mMessageManager.removeSendMessage(true, message); // 客户端发的消息，服务端有响应，从重发队列里删除消息
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected FPoint calculatePoint(MotionEvent event, int index) {
        float x = MotionEventCompat.getX(event, index);
        float y = MotionEventCompat.getY(event, index);

        float x1;
        float y1;
        // Any orientation other than PORTRAIT uses the landscape mapping.
        if (mOrientation == ScreenOrientation.PORTRAIT) {
            x1 = mRenderView.getPortaitX(x, y);
            y1 = mRenderView.getPortaitY(x, y);
        } else {
            x1 = mRenderView.getLandscapeX(x, y);
            y1 = mRenderView.getLandscapeY(x, y);
        }

        LogUtils.d(TAG, x + ", " + y + ", " + x1 + ", " + y1);
        FPoint fPoint = new FPoint();
        fPoint.x = formatValue(x1);
        fPoint.y = formatValue(y1);
        // The timestamp is relative to mBaseConnectInputTime on the elapsedRealtime clock, so
        // wall-clock changes do not move it. For example, a base of 10000 ms and a touch at 12500
        // ms give ts = 2500.
        fPoint.ts = SystemClock.elapsedRealtime() - mBaseConnectInputTime;
        return fPoint;
    }

    /**
     * This does nothing while isNetworkOk is true. The flag is only refreshed by
     * getCurrentNetType(), so call that first.
     */
    private void notifyNetworkChanged() {
        if (!isNetworkOk) {// 没网
            String networkOffMsg = getMetaInfoByKey("prompt_network_unavailable");
            LogUtils.i(TAG, "===notifyNetworkChanged  showNetworkErrorPrompt  = " + networkOffMsg);
            // The cloud id is appended when present. For example, a cloud id of 42 gives
            // "100099011-42", and the message ends in "[100099011-42]".
            String cid = (mRequestManager == null || TextUtils.isEmpty(mRequestManager.getCloudId()))?"100099011":
                "100099011-" + mRequestManager.getCloudId();
            String errorMsg = ResourceManager.getString(R.string.privilin_hmcp_net_timeout) + "[" + cid + "]";
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011").put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)).put("errorMsg", errorMsg), 6);
            if (mListener != null) {
                mListener.onPlayerError(errorMsg, ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
            }
            if (null != mCloudFileManager) {
                mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
            } // 停止下载，停止播放

            // Teardown order: cancel the download, stop playback, reset state, stop the stoken
            // refresh, then report the scene stop and set the player state.
            stopPlay(false, true);

            resetState();
            cancelRefreshStokenTask();
            // Play time is sent in whole seconds; for example, 95400 ms gives 95.
            sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_network_off));
            mPlayerState = 4;
        }
    }

    private void showVideoDialog() {
        LogUtils.i(TAG, "timeframe==showVideoDialog = ");
        SendSceneState.startPlayingTitles(getContext(), mListener);
    }

    /**
     * Returns the ConnectivityManager network type, or -1 when there is no active network or it is
     * unavailable. It also updates isNetworkOk as a side effect.
     */
    protected int getCurrentNetType() {
        Context context = getContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            isNetworkOk = true;
            return info.getType();
        }
        isNetworkOk = false;
        return -1;
    }

    /**
     * 启动传输视频流及拉流
     */
    public void syncSpeedVsPlay() {
        // The cloud service state is recorded as 3 before the guards below, so it is set even when
        // playback does not start.
        CloudStateSend(3);
        curCloudServiceState = 3;
        LogUtils.i(TAG, mIsFirstGetCloudService + ":" + mPlayerState + "--------------- = syncSpeedVsPlay = " + mBitRate + "=curConnectState=" + curConnectState);
        // This only proceeds from connect state 1. Afterwards the state is 3, so a repeated call
        // returns early.
        if (curConnectState != 1) {
            return;
        }

        if (mPlayerState == 5) {
            return;
        }
        // In the async path start2Play() runs from the callback after conversion, possibly after
        // curConnectState is already 3. In the sync path conversion and playback both run on the
        // calling thread.
        if (DnsManager.getInstance().mOpenAsyncParser) {
            LogUtils.d(TAG, "convertVideoAndAudioPathASync start");
            convertVideoAndAudioPathASync(mVideoUrl, mAudioUrl, () -> start2Play());
        } else {
            LogUtils.d(TAG, "convertVideoAndAudioPathSync start");
            convertVideoAndAudioPathSync(mVideoUrl, mAudioUrl);
            start2Play();
        }
        curConnectState = 3;
    }

    @Override
    public void reconnection() {
        recordLifeCycleEvent("reconnection");
        LogUtils.e(TAG, "===reconnection ====" + curConnectState);
        setSupportLiving(-1);
        rePlay();
    }

    @Override
    public boolean onSwitchResolution(int requestType, ResolutionInfo resolutionInfo, int switchAuto) {
        recordLifeCycleEvent("onSwitchResolution_level");
        /*等待op5期间取消切换*/
        if (isWaitStreamUrlPre()){
            LogUtils.d(TAG, "onSwitchResolution cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "onSwitchResolution cancel because pooled restart receive op4.5 but not receive op5");
            return false;
        }

        if (isExchangeControl) {
            LogUtils.e(TAG, "exchange control, can not switch resolution!");
            onSwitchResolutionError();
            return false;
        }

        if (mRequestManager == null) {
            callbackSwitchResolutionFailed();
            CountlyUtil.recordErrorEvent("onSwitchResolution() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
            return false;
        }
        RequestPreCheck hmcpPreCheck = mRequestManager.preCheck(201);
        if (!hmcpPreCheck.requestAllow) {
            callbackSwitchResolutionFailed();
            CountlyUtil.recordErrorEvent("onSwitchResolution() failed, cause: quest pre check " + hmcpPreCheck);
            return false;
        }
        // A null resolutionInfo returns false without a failure callback, unlike the branches
        // above.
        if (resolutionInfo != null) {
            setSupportLiving(-1);
            // Local state is reset and the socket is disconnected before the switch request is
            // sent.
            resetState();
            mSetResolution = resolutionInfo;
            checkAccessState();
            disconnectSocketIo(true, true, true);
            isNeedShowSwitchSuccess = true;
            mRequestManager.switchResolution(resolutionInfo.id, switchAuto);
            // The source bitrate is empty when there is no current resolution.
            String srcPeakBitRate = "";
            if (mCurResolution != null) {
                srcPeakBitRate = mCurResolution.peakBitRate;
            }
            com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
            data.put(ResourceManager.getString(R.string.privilin_hmcp_scene_source), srcPeakBitRate);

            String desPeakBitRate = resolutionInfo.peakBitRate;
            data.put(ResourceManager.getString(R.string.privilin_hmcp_scene_des), desPeakBitRate);
            data.put(ResourceManager.getString(R.string.privilin_hmcp_scene_method), mSwitchAuto ? 1 : 0);

            sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_crst), data.toJSONString());
            // mSwitchAuto is read for the scene data first and cleared last. The next switch
            // counts as manual unless the flag is set again.
            if (!mSwitchAuto) {
                mBitRate = getCurrentBitRate();
            }
            mSwitchAuto = false;
            return true;
        }
        return false;
    }

    @Override
    public void enableHighBitrate(boolean enable, OnEnableHighBitrateListener listener) {
        recordLifeCycleEvent("enableHighBitrate_level");
        LogUtils.d(TAG, "rtmp not support");
        // This always fails with "201-rtmp not support"; a null listener is allowed.
        if(null != listener){
            listener.onFail("201-rtmp not support");
        }
    }

    @Override
    public boolean isSwitchAuto() {
        return this.mSwitchAuto;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 设置云服务器播放窗口的宽
     * @param screenWidth
     */
    @Override
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * 设置云服务器播放窗口的高
     * @param screenHeight
     */
    @Override
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * 播放视频
     */
    @Override
    public void play() {
        recordLifeCycleEvent("play");
        playInternal();
    }

    @Override
    public void startPlay() {
        recordLifeCycleEvent("startPlay");
        UiMessageSend(StatusCallbackUtil.getCallbackData(8, "")); //消息发送

        // A negative type means no usable network, so the error is reported and init is never
        // reached.
        if (getCurrentNetType() < 0) {
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011").put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)), 6);
            return;
        }

        if (null == mRequestManager) {
            initManager();
        }

        mHmcpManager = HmcpManager.getInstance();
        mHmcpManager.init(getContext(), new OnInitCallBackListener() {
            @Override
            public void success() {
                // The field is cleared before play() runs, so the call receives the earlier app
                // name while the field starts out empty.
                String mAppName = BaseRtmpVideoView.this.mAppName; //保留play appName, 可能为空
                BaseRtmpVideoView.this.mAppName = "";
                setChangeStreamStatus(false);
                play(mOrientation, mHPlayTime, mPriority, mAppId, mAppName, mToken, mExtraId, -1f);
            }

            @Override
            public void fail(String errorMsg) {
                // An init failure is only logged; no error callback is sent.
                LogUtils.i(TAG, "HmcpManager.init fail " + errorMsg);
            }
        });
    }

    private boolean mIsAhead;

    @Override
    public void startPlay(boolean isAhead) {
        this.mIsAhead = isAhead;
        // With an existing request manager the session restarts through rePlay(); otherwise the
        // full startPlay() path runs.
        if (mRequestManager != null) {
            mRequestManager.setIsAhead(isAhead);
            rePlay();
        } else {
            startPlay();
        }
    }

    @Override
    public void updateGameUID(Bundle bundle, OnUpdataGameUIDListener listener) {
        if (mRequestManager != null) {
            mRequestManager.updateGameUID(bundle, new OnUpdataGameUIDListener() {
                @Override
                public void success(boolean firstUpdate) {
                    if (listener != null) {
                        listener.success(firstUpdate);
                    }
                    // The token is replaced only after a successful update and only by a non-empty
                    // cToken.
                    if (!TextUtils.isEmpty(bundle.getString("cToken"))) {
                        mToken = bundle.getString("cToken");
                    }
                }

                @Override
                public void fail(String errorMsg) {
                    if (listener != null) {
                        listener.fail(errorMsg);
                    }
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("updateGameUID() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 获取二维码信息
     */
    @Override
    public String getQRCodeData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Screenshot URL, resolution and input URL are included only when the flag is set,
            // while encryption and orientation are always written. Orientation is 0 for LANDSCAPE
            // and 1 otherwise, and org.json omits keys whose value is null.
            if (Constants.GET_QR_CODE_DATA){
                jsonObject.put("screenShotUrl", screenUrl);
                jsonObject.put("screenResolution", screenResolution);
                jsonObject.put("inputUrl", mVInputUrl);
            }
            jsonObject.put("encryption", encryption);
            jsonObject.put("orientation", mOrientation == ScreenOrientation.LANDSCAPE ? 0 : 1);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getLocalizedMessage());
        }
        return jsonObject.toString();
    }

    /**
     * 获取输入参数
     */
    @Override
    public String getInputUrl() {
        // Returns null unless Constants.GET_INPUT is set.
        if (Constants.GET_INPUT){
            return mVInputUrl;
        } else {
            return null;
        }
    }

    /**
     * 进入排队
     */
    @Override
    public void entryQueue() {
        if (mRequestManager != null) {
            RequestPreCheck hmcpPreCheck = mRequestManager.preCheck(201);
            if (hmcpPreCheck.requestAllow) {
                this.mEntryQueue = true;
                mRequestManager.getCloudService(1, 0); // 排队
                CountlyUtil.recordEvent("12019");
            } else {
                // The cloud id is appended when present; for example, a cid of 7 gives
                // "100201005-7".
                String cid = getCid();
                String cidInfo = "100201005";
                if (!TextUtils.isEmpty(cid)) {
                    cidInfo = "100201005-" + cid;
                }
                String errorMsg = cidInfo + "[enryQueue failed, cause: " + hmcpPreCheck.msg + "]";
                callbackHmcpError(new ErrorInfo().put("errorCode", cidInfo).put("errorMessage", errorMsg), 29);
                CountlyUtil.recordErrorEvent(errorMsg);
                LogUtils.e(TAG, cidInfo);
            }
        } else {
            CountlyUtil.recordErrorEvent("entryQueue() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 主动退出排队的接口
     */
    @Override
    public void exitQueue() {
        CountlyUtil.recordEvent("10039");
    }

    /**
     * 游戏上云概要信息的接口
     */
    @Override
    public CloudPlayInfo getCloudPlayInfo() {
        return this.cloudPlayInfo;
    }

    /**
     * 根据不同参数启动不同定时器
     * @param timeMillsInFuture 毫秒
     * @param countDownInterval 毫秒
     * @param which 定时器类型
     * @param params 排队超时定时器的参数
     */
    public void startTimer(long timeMillsInFuture, long countDownInterval, int which, String params) {
        // which selects the timer: 0 refreshes the stoken, 1 reconnects, 2 is the queue timeout,
        // and 3 waits for OperationStream. Other values start nothing, and params is only used by
        // type 2. Each case cancels the previous timer of the same type first, so at most one of
        // each type runs.
        switch (which) {
            case 0: // 刷新stoken

                cancelTimer(mRefreshStokenTask);
                mRefreshStokenTask = new RefreshStokenTask(timeMillsInFuture, countDownInterval);
                mRefreshStokenTask.start();
                break;
            case 2: // 排队超时
                cancelTimer(mTimeOutTask);
                mTimeOutTask = new TimeOutTask(timeMillsInFuture, countDownInterval, params);
                mTimeOutTask.start();
                break;
            case 3: // 等待OperationStream
                cancelTimer(mWaitOperationFive);
                mWaitOperationFive = new WaitOperationFive(timeMillsInFuture, countDownInterval);
                mWaitOperationFive.start();
                break;

            case 1:// 重连请求接入
                cancelTimer(mReconnectAccess);
                mReconnectAccess = new ReconnectAccess(timeMillsInFuture, countDownInterval);
                mReconnectAccess.start();
                break;
        }
    }

    /**
     * 取消用户定时器
     * @param countDownTimer
     */
    public void cancelTimer(CountDownTimer countDownTimer) {
        if (null == countDownTimer) {
            return;
        }
        // Cancelling this timer also clears both stream URL flags, so restarting type 3 starts
        // from a clean state.
        if (countDownTimer instanceof WaitOperationFive) {
            isOperationStreamUrlReceived = false;
            isOperationStreamUrlPreReceived = false;
        }
        countDownTimer.cancel();
    }

    @Override
    public void sendKeyboardEvent(String key, int state) {
        if(mWebSocketManager != null){
            // The event is sent as "key:state", for example "A:1". It is dropped when there is no
            // socket manager.
            String keyboardEvent = key + ":" + state;
            LogUtils.d(TAG, "sendKeyboardEvent---" + keyboardEvent);
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE,keyboardEvent);
        }
    }

    @Override
    public ArrayList getNetText(){
        return mRequestManager != null ? mRequestManager.getNetText():null;
    }

    @Override
    public VideoDelayInfo getClockDiffVideoLatencyInfo() {
        // Returns null until a request manager exists and a non-zero clock difference has been
        // measured.
        if (mRequestManager != null && 0 != FrameNetDelayInfo.getInstance().getClockDiffTime()) {
            FrameDelayInfo localFrameDelayInfo = ccallJava.getFrameDelayInfoNow();
            LogUtils.d(TAG, "frameDelayInfo :" + localFrameDelayInfo);
            RtmpVideoDelayInfo rtmpVideoDelayInfo = new RtmpVideoDelayInfo(localFrameDelayInfo);
            // Averages over the counted periods; for example, mPlayerFPS = 300 over 10 periods
            // gives 30. A zero period count leaves the value unset.
            if (mFPSPeriod > 0) {
                rtmpVideoDelayInfo.setVideoFps(mPlayerFPS / mFPSPeriod);
            }
            if (mBandWidthPeriod > 0) {
                rtmpVideoDelayInfo.setBitRate(mPlayerBitRate / mBandWidthPeriod);
            }
            if (null != rtmpVideoDelayInfo && rtmpVideoDelayInfo instanceof RtmpVideoDelayInfo) {
                RtmpVideoDelayInfo rtmpDelayInfo = (RtmpVideoDelayInfo) rtmpVideoDelayInfo;
                rtmpDelayInfo.setDecodeType(decodeType);
            }
            return rtmpVideoDelayInfo;
        }

        return null;
    }

    @Override
    public VideoDelayInfo getReportDelayInfo() {
        return videoViewDelayReportManager == null ? null : videoViewDelayReportManager.getReportDelayInfo();
    }

    //////////////////////////////////////////////////////////////////
    @Override
    public boolean isTurnOffVideo(){
        return turnOffVideo;
    }

    @Override
    public HmcpPlayerListener getHmcpPlayerListener(){
        return mListener;
    }

    @Override
    public ScreenOrientation getScreenOrientation(){
        return mOrientation;
    }

    @Override
    public void setScreenOrientation(ScreenOrientation orientation){
        this.mOrientation = orientation;
    }

    @Override
    public int getBitRate(){
        return mBitRate;
    }

    @Override
    public ResolutionInfo getCurResolution(){
        return mCurResolution;
    }

    @Override
    public ResolutionInfo getSetResolution(){
        return mSetResolution;
    }

    @Override
    public ResolutionInfo getResolutionInfo(){
        return resolutionInfo;
    }

    @Override
    public HashMap<String, String> getMetaInfos(){
        return mMetaInfos;
    }

    @Override
    public List<TipsInfo> getTipsInfo(){
        return mTipsInfo;
    }

    @Override
    public IntroImageInfo getIntroImageInfo(){
        return mIntroImageInfo;
    }

    @Override
    public List<ResolutionInfo> getResolutionList(){
        return mResolutionList;
    }

    @Override
    public String getAppName(){
        return mAppName;
    }

    @Override
    public boolean isLoadingShow(){
        return mLodingShow;
    }

    @Override
    public void setLoadingShow(boolean loadingShow){
        this.mLodingShow = loadingShow;
    }

    @Override
    public void setPlayerState(int playerState){
        this.mPlayerState = playerState;
    }

    class WaitOperationFive extends CountDownTimer {

        public WaitOperationFive(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Nothing is re-requested once the player state is 5.
            if (mPlayerState == 5) {
                LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
                return;
            }
            // If control is still not granted when the wait ends, the cloud service is requested
            // again.
            if (!isGetContron) {// 超时仍未获得控制权，重新申请
                LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
                mRequestManager.getReCloudServiceRequestV2();
            }
        }
    }

    class ReconnectAccess extends CountDownTimer {

        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Reconnection starts only when the full countdown elapses; ticks do nothing.
            beginReconnect();
        }
    }

}
