package com.privilin.hmcp.rtc.widgets;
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
import com.privilin.hmcp.beans.RequestPreCheck;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SdkStreamPayloadData;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnEnableHighBitrateListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.rtc.widgets.beans.RtcVideoDelayInfo;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.HmFrameDelayInfo;

/**
 * RTC video view built on IjkVideoView. It holds the queue and stream URLs and four countdown
 * timers (token refresh, reconnect, address timeout, Operation 5 wait), and it forwards control,
 * resolution and living requests to mRequestManager.
 */
public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG = BaseRtcVideoView.class.getSimpleName();
    public boolean isNetworkOk = false;
    /**
     * 队列
     */
    protected String screenUrl;
    protected String screenResolution;
    protected String mVInputUrl;
    protected String encryption;

    /**
     * control
     */
    private boolean isBackground = false;
    /**
     * 先直接设置为1
     */
    private int mClockDiffUse = 1;

    public String mAppName;
    private int mPriority;

    private int mAppId;
    protected String mToken;
    private String mExtraId;
    private boolean mIsAhead;
    private long mHPlayTime;
    private WaitOperationFive mWaitOperationFive;
    private ReconnectAccess mReconnectAccess;
    private RefreshStokenTask mRefreshStokenTask;
    private TimeOutTask mTimeOutTask;
    private boolean isExchangeControl;
    /**
     * 开播
     */
    private OnLivingListener mOnLivingListener;
    private OnContronListener mOnContronListener;
    private long startPlayTime;
    private HmcpManager mHmcpManager;

    /**
     * Started by startTimer with operate 3. Ticks are ignored; only expiry matters.
     */
    class WaitOperationFive extends CountDownTimer {
        public WaitOperationFive(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Once mPlayerState is 5, expiry does nothing, so no new cloud service request is
            // made.
            if (mPlayerState == 5) {
                LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
                return;
            }
            // If control was not obtained before expiry, state is rebuilt and the cloud service is
            // requested again.
            if (!isGetContron) {
                LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
                rePreparation();
                if (mRequestManager != null) {
                    mRequestManager.getReCloudServiceRequestV2();
                }
            }
        }
    }

    /**
     * Started by startTimer with operate 1. Ticks are ignored; expiry begins the reconnect.
     */
    class ReconnectAccess extends CountDownTimer {
        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            beginReconnect();
        }
    }

    @Override
    protected FPoint calculatePoint(MotionEvent event, int index) {
        final float touchX = MotionEventCompat.getX(event, index);
        final float touchY = MotionEventCompat.getY(event, index);

        float x = 0;
        float y = 0;
        if (mOrientation == ScreenOrientation.PORTRAIT) {
            x = mRenderView.getPortaitX(touchX, touchY);
            y = mRenderView.getPortaitY(touchX, touchY);
        } else {
            x = mRenderView.getLandscapeX(touchX, touchY);
            y = mRenderView.getLandscapeY(touchX, touchY);
        }
        FPoint point = new FPoint();
        point.x = formatValue(x);
        point.y = formatValue(y);
        point.ts = SystemClock.elapsedRealtime() - mBaseConnectInputTime;
        return point;
    }

    /**
     * 网络改变
     */
    private void notifyNetworkChanged() {
        if (!isNetworkOk) {
            LogUtils.i(TAG, "===notifyNetworkChanged  showNetworkErrorPrompt  = " + getMetaInfoByKey("prompt_network_unavailable"));
            String cloudId = "";
            // The reported code becomes "100099011-<cloudId>" when the request manager has a
            // non-empty cloud id, and the bare code otherwise.
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                final String id = mRequestManager.getCloudId();
                cloudId = "100099011" + "-" + id;
            } else {
                cloudId = "100099011";
            }
            String errorMsg = ResourceManager.getString(R.string.privilin_hmcp_net_timeout) + "[" + cloudId + "]";
            callbackHmcpError(new ErrorInfo()
                    .put("errorCode", "100099011")
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout))
                    .put("errorMsg", errorMsg), 6);
            CountlyUtil.recordEvent("13506", errorMsg + ",notifyNetworkChanged");
            if (mListener != null) {
                mListener.onPlayerError(errorMsg,ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
            }
            if (mCloudFileManager != null) {
                mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
            }
            stopPlay(false, true);
            resetState();
            cancelRefreshStokenTask();
            //发送结束子场景
            long playDuration = (System.currentTimeMillis() - startPlayTime) / 1000;
            sendSceneStopMessage(playDuration, ResourceManager.getString(R.string.privilin_hmcp_scene_network_off));
            mPlayerState = 4;
        }
    }

    private void showVideoDialog() {
        LogUtils.i(TAG, "timeframe==showVideoDialog = ");
        SendSceneState.startPlayingTitles(getContext(), mListener);
    }

    /**
     * Returns the active network type, or -1 when there is no available network. As a side effect
     * it updates isNetworkOk and, when offline, reports NO_NETWORK. startPlay treats any negative
     * value as offline.
     */
    protected int getCurrentNetType() {
        int type = -1;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            type = info.getType();
            LogUtils.d(TAG, "==isNetworkOk is ture by getCurrentNetType");
            isNetworkOk = true;
        } else {
            LogUtils.d(TAG, "==isNetworkOk is false by getCurrentNetType");
            isNetworkOk = false;
            SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
        }
        return type;
    }

    /**
     * The cloud service state is always recorded as 3. Playback starts only when curConnectState
     * is 1 and mPlayerState is not 5.
     */
    public void syncSpeedVsPlay(SdkStreamPayloadData payloadData) {
        CloudStateSend(3);
        curCloudServiceState = 3;
        LogUtils.i(TAG, mIsFirstGetCloudService + ":" + mPlayerState + "--------------- = syncSpeedVsPlay = " + mBitRate + "=curConnectState=" + curConnectState);
        if (curConnectState != 1) {
            return;
        }
        if (mPlayerState == 5) {
            return;
        }
        start2Play(payloadData);
        //更新curConnectState
        curConnectState = 3;
    }

    @Override
    public String chooseMsg(String cloudID, String defaultMsg) {
        // A null or empty cloudID falls back to defaultMsg.
        return TextUtils.isEmpty(cloudID) ? defaultMsg : cloudID;
    }

    /**
     * 网络重连
     */
    @Override
    public void reconnection() {
        recordLifeCycleEvent("reconnection");
        LogUtils.e(TAG, "===reconnection ====" + curConnectState);
        setSupportLiving(-1);
        rePlay();
    }

    @Override
    public boolean onSwitchResolution(int reason, ResolutionInfo resolution, int frameRate) {
        recordLifeCycleEvent("onSwitchResolution_level");
        if (isWaitStreamUrlPre()) {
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
        // 预请求检查
        RequestPreCheck check = mRequestManager.preCheck(201);
        if (!check.requestAllow) {
            callbackSwitchResolutionFailed();
            CountlyUtil.recordErrorEvent("onSwitchResolution() failed, cause: quest pre check " + check);
            return false;
        }
        // State is reset and the socket is disconnected only after every check has passed.
        if (resolution != null) {
            setSupportLiving(-1);
            resetState();
            mSetResolution = resolution;
            checkAccessState();
            disconnectSocketIo(true, true, true);
            isNeedShowSwitchSuccess = true;
            mRequestManager.switchResolution(resolution.id, frameRate);
            // The source values stay empty strings when there is no current resolution.
            String srcBitRate = "", srcId = "", srcPeakBitRate = "";
            if (mCurResolution != null) {
                srcBitRate = mCurResolution.bitRate;
                srcId = mCurResolution.id;
                srcPeakBitRate = mCurResolution.peakBitRate;
            }
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
            json.put(ResourceManager.getString(R.string.privilin_hmcp_scene_source), srcPeakBitRate);
            json.put(ResourceManager.getString(R.string.privilin_hmcp_scene_des), resolution.peakBitRate);
            json.put(ResourceManager.getString(R.string.privilin_hmcp_scene_method), mSwitchAuto ? 1 : 0);
            sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_crst), json.toJSONString());
            // mBitRate is refreshed only for manual switches. mSwitchAuto is then cleared, so the
            // next switch counts as manual unless it is set again.
            if (!mSwitchAuto) {
                mBitRate = getCurrentBitRate();
            }
            mSwitchAuto = false;
            return true;
        }
        return false;
    }

    @Override
	public void enableHighBitrate(final boolean enable, final OnEnableHighBitrateListener listener) {
        recordLifeCycleEvent("enableHighBitrate_level");
        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "enable high bitrate-> " + "enable high bitrate cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "enable high bitrate cancel because pooled restart receive op4.5 but not receive op5");
            if (listener != null) {
                listener.onFail("201-wait op 4.5");
            }
            return;
        }
        if (isExchangeControl) {
            LogUtils.e(TAG, "enable high bitrate-> exchange control, can not enable high bitrate!");
            if (listener != null) {
                listener.onFail("201-is exchange control");
            }
            return;
        }
        if (mRequestManager == null) {
            LogUtils.e(TAG, "enable high bitrate-> mRequestManager == null!");
            CountlyUtil.recordErrorEvent("enableHighBitrate() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
            if (listener != null) {
                listener.onFail("-1001-Request Manager is null");
            }
            return;
        }
        // 预请求检查
        RequestPreCheck check = mRequestManager.preCheck(201);
        if (!check.requestAllow) {
            LogUtils.e(TAG, "enable high bitrate-> quest pre check " + check);
            CountlyUtil.recordErrorEvent("enableHighBitrate() failed, cause: quest pre check " + check);
            if (listener != null) {
                listener.onFail("201-" + check.msg);
            }
            return;
        }
        if (enableHighBitrateRequesting) {
            LogUtils.e(TAG, "enable high bitrate-> mCurResolution == null");
            if (listener != null) {
                listener.onFail("201-current resolution is null");
            }
            return;
        }
        // Set before the request and cleared in both callbacks. enableHighBitrate changes only on
        // success.
        enableHighBitrateRequesting = true;
        mRequestManager.enableHighBitrate(enable, new OnEnableHighBitrateListener() {
            @Override
            public void onSuccess() {
                enableHighBitrateRequesting = false;
                enableHighBitrate = enable;
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFail(String msg) {
                enableHighBitrateRequesting = false;
                // Puts the request manager back to the last confirmed value after a failed toggle.
                mRequestManager.setHighBitrateEnable(enableHighBitrate);
                if (listener != null) {
                    listener.onFail(msg);
                }
            }
        });
    }

    @Override
    public boolean isSwitchAuto() {
        return mSwitchAuto;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    @Override
    public void setScreenHeight(int height){
        this.screenHeight = height;
    }

    @Override
    public void play() {
        recordLifeCycleEvent("play");
        playInternal();
    }

    @Override
    public void startPlay() {
        recordLifeCycleEvent("startPlay");
        UiMessageSend(8, "");
        //2.判断当前网络状发
        int netType = getCurrentNetType();
        if (netType < 0) {
            callbackHmcpError(new ErrorInfo()
                    .put("errorCode", "100099011")
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)), 6);
            CountlyUtil.recordEvent("13506", "100099011" + ",startPlay");
            return;
        }
        if (mRequestManager == null) {
            initManager();
        }
        //3.HMCPManager.Initialize request
        mHmcpManager = HmcpManager.getInstance();
        mHmcpManager.init(getContext(), new OnInitCallBackListener() {
            @Override
            public void success() {
                // The name is captured and the field cleared before play, so only this start
                // receives it.
                final String appName = mAppName;
                mAppName = "";
                setChangeStreamStatus(false);
                play(mOrientation, mHPlayTime, mPriority, mAppId, appName, mToken, mExtraId, -1.0F);
            }

            @Override
            public void fail(String reason) {
                LogUtils.i(TAG, "HmcpManager.init fail " + reason);
            }
        });
    }

    @Override
    public void startPlay(boolean isAhead) {
        mIsAhead = isAhead;
        if (null != mRequestManager) {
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
                public void success(boolean enableUserGiftFunction) {
                    if (listener != null) {
                        listener.success(enableUserGiftFunction);
                    }
                    // mToken is replaced only on success and only by a non-empty cToken, after the
                    // listener has been told.
                    if (!TextUtils.isEmpty(bundle.getString("cToken"))) {
                        mToken = bundle.getString("cToken");
                    }
                }

                @Override
                public void fail(String msg) {
                    if (listener != null) {
                        listener.fail(msg);
                    }
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("updateGameUID() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    @Override
    public String getQRCodeData() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (Constants.GET_QR_CODE_DATA) {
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

    @Override
    public String getInputUrl() {
        // Returns null unless Constants.GET_INPUT is set.
        if (Constants.GET_INPUT) {
            return mVInputUrl;
        }
        return null;
    }

    @Override
	public void entryQueue() {
        if (mRequestManager != null) {
            RequestPreCheck check = mRequestManager.preCheck(201);
            if (check.requestAllow) {
                mEntryQueue = true;
                mRequestManager.getCloudService(1, 0);
                CountlyUtil.recordEvent("12019");
            } else {
                String errCode = "100201005";
                String cloudId = getCid();
                if (!TextUtils.isEmpty(cloudId)) {
                    errCode += ("-" + cloudId);
                }
                String msg = errCode + "[entryQueue failed, cause: " + check.msg + "]";
                callbackHmcpError(
                        new ErrorInfo()
                                .put("errorCode", errCode)
                                .put("errorMessage", msg),
                        29);
                CountlyUtil.recordErrorEvent(msg);
                LogUtils.e(TAG, errCode);
            }
        } else {
            CountlyUtil.recordErrorEvent("entryQueue() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    @Override
    public void exitQueue() {
        CountlyUtil.recordEvent("10039");
    }

    @Override
    public CloudPlayInfo getCloudPlayInfo() {
        return cloudPlayInfo;
    }

    /**
     * The operate value picks the timer: 0 for token refresh, 1 for reconnect, 2 for the address
     * timeout, 3 for the Operation 5 wait. Any other value starts nothing. The previous timer of
     * the same kind is cancelled first, so at most one of each runs. peakBitRate is used only for
     * operate 2.
     */
    public void startTimer(long millisInFuture, long countDownInterval, int operate, String peakBitRate) {
        switch (operate) {
            case 0:   // 刷新时间
                cancelTimer(mRefreshStokenTask);
                mRefreshStokenTask = new RefreshStokenTask(millisInFuture, countDownInterval);
                mRefreshStokenTask.start();
                break;
            case 1:   // 延迟建立连接，触发重连
                cancelTimer(mReconnectAccess);
                mReconnectAccess = new ReconnectAccess(millisInFuture, countDownInterval);
                mReconnectAccess.start();
                break;
            case 2:    // 获取连接地址超时
                cancelTimer(mTimeOutTask);
                mTimeOutTask = new TimeOutTask(millisInFuture, countDownInterval, peakBitRate);
                mTimeOutTask.start();
                break;
            case 3:   // Operation 5 获取内容计时器
                cancelTimer(mWaitOperationFive);
                mWaitOperationFive = new WaitOperationFive(millisInFuture, countDownInterval);
                mWaitOperationFive.start();
                break;
            default:
                break;
        }
    }

    /**
     * A null timer is ignored. Cancelling a WaitOperationFive also clears both stream URL received
     * flags, so a restarted wait begins from "not received".
     */
    public void cancelTimer(CountDownTimer countDownTimer) {
        if (countDownTimer == null)
            return;
        if (countDownTimer instanceof WaitOperationFive) {
            isOperationStreamUrlReceived = false;
            isOperationStreamUrlPreReceived = false;
        }
        countDownTimer.cancel();
    }

    @Override
    public ArrayList getNetText() {
        return mRequestManager != null ? mRequestManager.getNetText() : null;
    }

    @Override
    public VideoDelayInfo getClockDiffVideoLatencyInfo() {
        RtcVideoDelayInfo fpsInfo = null;
        if (mRequestManager != null) {
            HmFrameDelayInfo hmFrameDelayInfo = mHmRtcAdapter.getFrameDelayInfo();
            if (hmFrameDelayInfo == null) {
                return null;
            }
            LogUtils.d(TAG, "hmFrameDelayInfo :" + hmFrameDelayInfo);
            fpsInfo = new RtcVideoDelayInfo(hmFrameDelayInfo, mClockDiffUse, false);

            // 设备类型
            fpsInfo.setBoardType(boardType);

            // The float fps is truncated: 59.9 becomes 59.
            fpsInfo.setGameRealFps((int) fpsInfo.getVideoFps());

            //传递真实的解码帧率和输出帧率
            fpsInfo.setRealFrameRateDecode(fpsInfo.getFrameRateDecode());
            fpsInfo.setRealFrameRateOutput(fpsInfo.getFrameRateOutput());
        }
        return fpsInfo;
    }

    @Override
    public boolean isNetworkOk() {
        return isNetworkOk;
    }

    @Override
    public VideoDelayInfo getReportDelayInfo() {
        if (videoViewDelayReportManager == null) {
            return null;
        }
        return videoViewDelayReportManager.getReportDelayInfo();
    }

    @Override
    public void startLiving(String livingPlayerId, String liveRoomId, OnLivingListener onLivingListener) {
        if (isBackground) {
            return;
        }
        mOnLivingListener = onLivingListener;
        requestPrepare();
        String sData = HmcpManager.getInstance().getCloudId();
        if (mRequestManager != null) {
            mRequestManager.requestStartLiving(sData, livingPlayerId, liveRoomId, onLivingListener);
        }
    }

    @Override
    public void stopLiving(String livingPlayerId, OnLivingListener onLivingListener) {
        if (isBackground) {
            return;
        }
        mOnLivingListener = onLivingListener;
        requestPrepare();
        String sData = HmcpManager.getInstance().getCloudId();
        if (mRequestManager != null) {
            mRequestManager.requestStopLiving(sData, livingPlayerId, onLivingListener);
        }
    }

    @Override
    public void getPinCode(OnContronListener onContronListener) {
        if (isBackground) {
            return;
        }
        mOnContronListener = onContronListener;
        requestPrepare();
        if (mRequestManager != null) {
            mRequestManager.requestPinCode(HmcpManager.getInstance().getCloudId(), onContronListener);
        }
    }
}
