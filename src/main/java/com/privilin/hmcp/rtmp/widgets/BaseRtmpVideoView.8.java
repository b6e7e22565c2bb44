package com.privilin.hmcp.rtmp.widgets;

import android.text.TextUtils;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ReportGetStreamSuc;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ExitQueueInBGCancelType;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rtmp 播放器 view
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

    private static final String TAG;
    protected String mVideoUrl;
    protected String mAudioUrl;
    protected String mVInputUrl;
    protected String screenUrl;
    protected String screenResolution;
    protected String encryption;
    protected boolean isGetCloudServiceSuccess;

    public String mAppName;

    protected int mWsReconnectCount;

    private ELivingCapabilityStatus mLivingCapabilityStatus;

    private HmcpManager mHmcpManager;

    private boolean isBackground; // 标记当前在前台还是后台
    private TimeOutTask mTimeOutTask;
    private WaitOperationFive mWaitOperationFive;
    private long startPlayTime;
    private String promptMsg;
    private int streamWidth, streamHeight;

    /**
     * rtmp 播放前准备
     */
    @Override
    public void playPreparation(int apkType, PlayStreamPayloadData playStreamPayloadData) {
        removeScene(1L);
        mEntryQueue = false;
        cancelExitQueueInBGTimer(ExitQueueInBGCancelType.QUEUE_COMPLETE);
        // A null payload only marks the stream URL as failed. The reconnect counters and stored
        // URLs stay as they were.
        if (playStreamPayloadData == null) {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isGetStreamUrlSuccess = false;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess false");
            }
            return;
        } else {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isGetStreamUrlSuccess = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess true");
            }
        }
        LogUtils.i(TAG, "reset mRefreshStokenCount: " + mRefreshStokenCount + " -> 0" +
                "reset mInstanceReconnectCount: " + mInstanceReconnectCount + " -> 0" +
                "reset mInstanceWsReconnectCount: " + mInstanceWsReconnectCount + " -> 0");
        mRefreshStokenCount = 0;
        mInstanceReconnectCount = 0;
        mInstanceWsReconnectCount = 0;
        // The match is exact and case-sensitive. Any other type goes to changeStreamType, and none
        // of the URL fields below are overwritten.
        boolean isMatchStream = "RTMP".equals(playStreamPayloadData.streamType);
        if (cloudPlayInfo != null) {
            cloudPlayInfo.isMatchStreamType = isMatchStream;
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't set isMatchStreamType " + isMatchStream);
        }
        if (!isMatchStream) {
            changeStreamType(apkType, playStreamPayloadData);
            return;
        }
        currentApkType = apkType;
        mVideoUrl = playStreamPayloadData.videoUrl;
        mAudioUrl = playStreamPayloadData.audioUrl;
        mVInputUrl = playStreamPayloadData.inputUrl;
        screenUrl = playStreamPayloadData.screenUrl;

        callbackSdkDisplayInfo(playStreamPayloadData);
        markWebSocketUrlTimeStamp();
        checkHangUpTask();

        setSupportLiving(playStreamPayloadData.supportLiving);
        // The size is set only when the value splits into exactly two parts on "x". For example,
        // "1280x720" gives width 1280 and height 720. Otherwise the previous size is kept.
        screenResolution = playStreamPayloadData.resolutionInfo == null ? "" : playStreamPayloadData.resolutionInfo.resolution;
        if (!TextUtils.isEmpty(screenResolution)) {
            String[] tempResolution = screenResolution.split("x");
            if (tempResolution.length == 2) {
                streamHeight = Integer.parseInt(tempResolution[1]);
                streamWidth = Integer.parseInt(tempResolution[0]);
            }
        }
        encryption = playStreamPayloadData.encryption;
        String videoEncodingUrl = URLEncoder.encode(mVideoUrl);
        // The video URL is URL-encoded and then Base64-encoded before it goes into the report.
        CountlyUtil.recordEvent("12044", JsonUtil.toJsonString(new ReportGetStreamSuc("videoUrl=" + StringUtils.encodeToBase64String(videoEncodingUrl) + "; apkType = " + apkType + "; " + currentStatusInfo(), "rtmp")));
        // Connect state 5 is left as it is, and every other state becomes 1. resetState keeps the
        // same exception.
        if (curConnectState != 5) {
            curConnectState = 1;
        }
        LogUtils.e(TAG, "=OperationStream==playPreparation() curCloudServiceState : " + curCloudServiceState + " apkType : " + apkType);
        // This is one of two paths to syncSpeedVsPlay. If the cloud service answered first (state
        // 2), sync happens here. If the stream URL came first (connect state 1),
        // onGetCloudServiceSuccess syncs instead.
        if (curCloudServiceState == 2) {
            syncSpeedVsPlay();
        }
        // apkType 1 silences the stream and covers the screen. Any other type cancels the URL wait
        // timers instead.
        if (apkType == 1) {
            LogUtils.d(TAG, "=OperationStream==turn off Video and Sound");
            turnOffSound();
            turnOffVideo();
            CountlyUtil.recordEvent("13062", "turn off video, add cover");
        } else {
            cleanTimer();
        }
    }

    @Override
    public void waitStreamUrl(String tag) {
        // Both received flags are cleared even in the background, so a stale URL is never taken as
        // fresh. The wait timer only starts in the foreground.
        isOperationStreamUrlReceived = false;
        isOperationStreamUrlPreReceived = false;
        if (this.isBackground) {
            return;
        } else {
            createTimer(tag);
        }
    }

    /**
     * The turnOffVideo flag and the screen cover are changed together so they stay in step.
     */
    protected void turnOffVideo() {
        turnOffVideo = true;
        showScreenCover();
    }

    protected void turnOnVideo() {
        turnOffVideo = false;
        hideScreenCover();
    }

    @Override
    protected void onPlayerRelease() {
        super.onPlayerRelease();
        stopReportClockDiffLatency();
    }

    @Override
    protected void onPlayerStop() {
        super.onPlayerStop();
    }

    /**
     * 0 and 1 map to unsupported and supported. Every other value becomes unknown.
     */
    private void setSupportLiving(int supportLiving) {
        switch (supportLiving) {
            case 0:
                mLivingCapabilityStatus = ELivingCapabilityStatus.UNSUPPORTED;
                break;
            case 1:
                mLivingCapabilityStatus = ELivingCapabilityStatus.SUPPORTED;
                break;
            default:
                mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
                break;
        }
    }

    private void sendSceneMaitMessage(String progress) {
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_progress), progress);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_mait), sceneMessage.toJSONString());
    }

    private void sendSceneGameRestart() {
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_game_restart), "");
    }

    @Override
    public void sendSceneStopMessage(long interval, String reason) {
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_reason), reason);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_stop), sceneMessage.toJSONString());
    }

    private void sendSceneTimeoutMessage(long interval) {
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_timeout), sceneMessage.toJSONString());
    }

    private void sendSceneCredError() {
        String currentPeakBitrate = mCurResolution != null ? mCurResolution.peakBitRate : "";
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), 0);
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution != null ? mSetResolution.id : "");
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), currentPeakBitrate);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_cred), sceneMessage.toJSONString());
    }

    private void rePreparation() {
        LogUtils.d(TAG, "rePreparation");
        cleanTimer();
        stopPlay(true, false);
        disconnectSocketIo(true, true, true);
        curConnectState = 0;
        curCloudServiceState = 2;
    }

    /**
     * The UI callback is sent before errorCode is added, so only the JSON handed to release
     * carries errorCode, and release reads it back from there. The interval is whole seconds, e.g.
     * 90500 ms gives 90.
     */
    private void doStateChangeReason(String state) throws JSONException {
        com.alibaba.fastjson.JSONObject jsonAliObj = com.alibaba.fastjson.JSONObject.parseObject(state);
        object = new JSONObject();
        object.put("status", 42);
        object.put("stateChangeReason", jsonAliObj.getString("stateChangeReason"));
        promptMsg = chooseMsg(jsonAliObj.getString("errorMsg"), getMetaInfoByKey("prompt_game_over"));
        object.put("errorMsg", promptMsg);
        UiMessageSend(StatusCallbackUtil.getCallbackData(42, object.toString()));
        object.put("errorCode", jsonAliObj.getString("errorCode"));
        release(object.toString());
        mPlayerState = 5;
        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_open_api_release_instance));
    }

    /**
     * connect2Access 回调
     */
    @Override
    public void onResponse(int responseCode, String msg) {
        switch (responseCode) {
            case 2:
                LogUtils.e(TAG, "--------------connect2Access---------heartBeatSuccess--");
                // 心跳成功，重连次数清零
                mWsReconnectCount = 0;
                break;
            case 0:
                LogUtils.e(TAG, "--------------connect2Access---------refreshStoken--");
                refreshStoken(0, "connect2Access Success type OPTYPE_REFRESH");
                break;
            case 201:
                onSwitchResolutionError();
                break;
            case 102:
                if (msg.equals(Constants.MINIMUM_BITRATE)) {
                    UiMessageSend(StatusCallbackUtil.getCallbackData(26, getMetaInfoByKey("toast_speed_lower_bitrate")));
                    sendSceneStopMessage(0, ResourceManager.getString(R.string.privilin_hmcp_scene_start_less_minimum));
                }

                break;
            case -1:
                // In the background a dropped connection is not retried, and no error prompt is
                // shown either.
                if (isBackground) // 进入后台后不进行掉线重连
                    return;
                // Reconnect is attempted only while the counter is below 5 and the player state is
                // 3 or lower. A heartbeat success (case 2) resets the counter to 0.
                if (mWsReconnectCount < 5) {
                    LogUtils.e(TAG, "--------------connect2Access---------refresh after 1s--" + mPlayerState + " mWsReconnectCount = " + mWsReconnectCount);
                    if (mPlayerState <= 3) {
                        reconnectAccess("access disconnect " + msg);
                    }
                } else {
                    // The cloud id is appended when known, giving "100099001-" followed by the id.
                    String waveCode = "100099001";
                    if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                        waveCode += "-" + mRequestManager.getCloudId();
                    }
                    if (isGetContron) {
                        getContronResult(false, waveCode);
                    } else {
                        showRetryPrompt("prompt_hmcp_error", waveCode, ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
                    }
                    CountlyUtil.recordEvent("12050");

                }
                break;
            case 1:
                if (!isGameStart)
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));

                break;

            case 3:
                try {
                    doStateChangeReason(msg);
                } catch (JSONException e) {
                    LogUtils.e(TAG, e.getLocalizedMessage());
                }
                break;

            case 4:
                doSwitchStreamType();
                break;
            case 5:
                int type = HmcpManager.getInstance().getVideoViewType();
                setRender(type);
                break;
            case 6: {
                //轮询结果使用传入的ime类型
                if (isGetContron) {
                    int serverImeType = mGlobalConfig.getServerImeType(mGlobalConfig.configs);
                    if (serverImeType == Constants.CONFIG_IME_TYPE_NATIVE) {
                        mClientImeType.imeType = Constants.CONFIG_IME_TYPE_NATIVE;
                    } else {
                        mClientImeType.imeType = -1;
                    }
                    break;
                }
                boolean isReply = "1".equals(msg);
                LogUtils.d(TAG, "client_ime_type->apply instance status: " + (isReply ? "replay" : "new"));
                //replay:使用当前ime(接口返回的ime)
                if (isReply) {
                    break;
                }
                // A server-side native IME overrides any client choice, so the client type is
                // cleared to -1.
                boolean isSetIME = mGlobalConfig.configs != null && !mGlobalConfig.configs.isEmpty()
                        && mGlobalConfig.getServerImeType(mGlobalConfig.configs) == Constants.CONFIG_IME_TYPE_NATIVE;
                if (isSetIME){
                    mClientImeType.imeType = -1;
                    break;
                }
                //new:
                // 1.服务器未下发使用7682
                // 2.app未设置ime
                // 3.app设置开关打开
                boolean setAndOpenClientIme = mGlobalConfig.configs != null && !mGlobalConfig.configs.isEmpty()
                        && mGlobalConfig.parseClientImeTypeEnable(mGlobalConfig.configs)
                        && mClientImeType.imeTypeSource != -1;
                if (setAndOpenClientIme) {
                    //停止游戏切换ime 1->-1,-1 ime类型不处理
                    if (mClientImeType.imeTypeSource == Constants.CONFIG_IME_TYPE_NATIVE) {
                        mClientImeType.imeType = mClientImeType.imeTypeSource;
                        LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected switch ime to 1, cause client ime type is 1");
                    }
                }  else {
                    mClientImeType.imeType = -1;
                    LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected nothing to do, cause client ime disable");
                }
                break;
            }
            default:
                break;
        }
    }

    private void doSwitchStreamType() {
        // A switch needs both the switch data and its play payload. Without them nothing is
        // reconnected.
        if (switchStreamTypeData == null || switchStreamTypeData.playData == null) {
            return;

        }
        // The flag tells the access connection whether cloud service info was already obtained. 1
        // means yes.
        int isCard = isGetCloudServiceSuccess ? 1 : 0;
        if (mRequestManager != null) {
            mRequestManager.connect2Access(isCard, false);
        }
        PlayStreamPayloadData playData = switchStreamTypeData.playData;
        // Setting the cloud service state to 2 before playPreparation makes that call run
        // syncSpeedVsPlay for the new stream.
        curCloudServiceState = 2;
        playPreparation(currentApkType, playData);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("switchResolutionList", true);
            // defaultChoiceId is sent only when the new payload carries resolution info.
            if (playData.resolutionInfo != null) {
                jsonObject.put("defaultChoiceId", playData.resolutionInfo.id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(43, jsonObject.toString()));
    }

    private void onSwitchResolutionError() {
        CloudStateSend(3);
        // The list is rebuilt around the last confirmed resolution id, so the UI falls back to it.
        setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
        callbackSwitchResolutionFailed();
    }

    private void callbackSwitchResolutionFailed() {
        sendSceneCredError();
        UiMessageSend(StatusCallbackUtil.getCallbackData(21, ""));
    }

    /**
     * 处理服务器返回的云服务信息
     */
    @Override
    public void onGetCloudServiceSuccess(final String mCloudServiceInfo, final boolean mIsFirstGetCloudService, String currenteResolutionID, int curConnectRetryCount) {
        LogUtils.i(TAG, curConnectState + "==onGetCloudServiceSuccess===" + mCloudServiceInfo + "====isNeedShowToast===" + mIsFirstGetCloudService + " ===mBitRate = " + mBitRate + "=OperationStream=");
        isGetCloudServiceSuccess = true;
        // Each new cloud service answer waits for a fresh first frame.
        isFirstFrameArrived = false;
        this.mIsFirstGetCloudService = mIsFirstGetCloudService;
        // Connect state 1 means playPreparation already ran, so sync now. Otherwise mark the
        // service ready (2) so a later playPreparation syncs.
        if (curConnectState == 1) {
            syncSpeedVsPlay();
        } else {
            curCloudServiceState = 2;
            CloudStateSend(2);
        }
        // An empty id keeps the current resolution and list.
        if (!TextUtils.isEmpty(currenteResolutionID)) {
            this.currenteResolutionID = currenteResolutionID;
            CountlyUtil.mResolutionID = currenteResolutionID;
            setResolutionList(mHmcpManager.getResolutionDatas(), this.currenteResolutionID, false);
        }
    }

    @Override
    public void onReceiveMetaInfos(int code, HashMap<String, String> metaInfos, List<TipsInfo> tipsInfo, Map<String, List<ResolutionInfo>> resolutionList,
                                   List<IntroImageInfo> introImages) {
        LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mAppName);
        super.onReceiveMetaInfos(code, metaInfos, tipsInfo, resolutionList, introImages);
        // Metadata is applied only for this result code. Other codes stop after the base class has
        // handled them.
        if (code != -16711936) {
            return;
        }
        // Without switch data that carries a client IME type, metadata is stored directly.
        // Otherwise the IME configuration is rebuilt first.
        if (switchStreamTypeData == null || switchStreamTypeData.clientImeType == null) {
            this.mMetaInfos = metaInfos;
            this.mTipsInfo = tipsInfo;
            // This is null when the map has no "RTMP" entry.
            mResolutionList = resolutionList.get("RTMP");
            // Only the first intro image is kept.
            if (introImages != null && introImages.size() > 0) {
                mIntroImageInfo = introImages.get(0);
            }
            UiMessageSend(StatusCallbackUtil.getCallbackData(33, ""));
            String mapContentTV = getMetaInfoByKey("key_map_content_tv");
            LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mapContentTV);
            initButtonMappings(mapContentTV);
            return;
        }
        mClientImeType = switchStreamTypeData.clientImeType;
        int serverImeType = mGlobalConfig.getServerImeType(metaInfos);
        boolean isClientImeEnable = mGlobalConfig.parseClientImeTypeEnable(metaInfos);
        // The client IME type wins only when enabled in the metadata and its source is not -1. In
        // every other case the server type is used.
        boolean canApplyClientIme = isClientImeEnable && mClientImeType.imeTypeSource != -1;
        if (canApplyClientIme) {
            Constants.CONFIG_IME_TYPE = mClientImeType.imeTypeSource;
            mIMEConfig.setClientImeType(mClientImeType.imeTypeSource);
        } else {
            Constants.CONFIG_IME_TYPE = serverImeType;
            mIMEConfig.setClientImeType(-1);
        }
        LogUtils.d(TAG, "client_ime_type-> after switch to rtmp, Constants.CONFIG_IME_TYPE=" + Constants.CONFIG_IME_TYPE);
        mIMEConfig.parseConfig(metaInfos);
        mIMEConfig.setCurrentIMEType(Constants.CONFIG_IME_TYPE);
        this.mMetaInfos = metaInfos;
        this.mTipsInfo = tipsInfo;
        mResolutionList = resolutionList.get("RTMP");
        if (introImages != null && introImages.size() > 0) {
            mIntroImageInfo = introImages.get(0);
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(33, ""));
        String mapContentTV = getMetaInfoByKey("key_map_content_tv");
        LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mapContentTV);
        initButtonMappings(mapContentTV);
    }

    /**
     * 释放播放器资源
     */
    @Override
    public void release() {
        // The literal "null" is not a JSON object, so release(String) catches the parse error,
        // keeps errorCode as "" and records the stop with flag 1 instead of 0.
        release("null");
    }

    /**
     * 释放播放器资源
     */
    @Override
    public void release(String stateChangeReason) {
        removeScene(1L);
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        recordLifeCycleEvent("release: " + stateChangeReason);
        LogUtils.i(TAG, "==release===");
        CountlyUtil.recordEvent("12053", "1 ; " + currentStatusInfo());
        String errorCode = "";
        try {
            JSONObject jsonObject = new JSONObject(stateChangeReason);
            errorCode = jsonObject.getString("errorCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordStopGameError(errorCode, "null".equals(stateChangeReason) ? 1 : 0);
        unregisterReceiver();
        cancelRefreshStokenTask();
        stopRomRecord();
        disconnectWebSocket();
        // A pending IME switch is answered with failure code 1003 before teardown, so its callback
        // always gets a result.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = 0;
            result.code = "1003";
            result.message = "release";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }
        // Timer references are nulled after removal, so a second release skips them.
        if (mRequestAliveTimer != null) {
            removeCallbacks(mRequestAliveTimer);
            mRequestAliveTimer = null;
        }
        if (mStopAliveTimer != null) {
            removeCallbacks(mStopAliveTimer);
            mStopAliveTimer = null;
        }

        if (mGetCloudImeTransaction != null) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("release");
        }
        if (mCloudFileManager != null) {
            mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
        }
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }
        cleanTimer();
        stopPlay();
        //退出游戏，恢复云服务默认状态
        resetState();
        unregisterScreenMonitor();
    }


    protected void cleanTimer() {
        // Both the URL timeout task and the follow-up wait task are cancelled together.
        cancelTimer(mTimeOutTask);
        cancelTimer(mWaitOperationFive);
        LogUtils.e("mTimeOutTask", "cleanTimer");
    }

    protected void createTimer(String path) {
        // 开启定时器
        LogUtils.e("mTimeOutTask", "schedule");
        // Delay and period are equal, and the constant is in seconds. For example, 10 gives a
        // first run after 10000 ms and then every 10000 ms.
        startTimer(Constants.VIDEO_URL_TIMER_INTVAL * 1000, Constants.VIDEO_URL_TIMER_INTVAL * 1000, 2, path);
    }

    /**
     * 重置云服务状态
     */
    protected void resetState() {
        LogUtils.i(TAG, "==resetState===");
        curCloudServiceState = 0;
        CloudStateSend(0);
        if (curConnectState != 5) {
            curConnectState = 0;
        }
    }

}
