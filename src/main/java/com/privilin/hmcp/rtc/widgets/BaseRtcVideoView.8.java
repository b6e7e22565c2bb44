package com.privilin.hmcp.rtc.widgets;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ReportGetStreamSuc;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ExitQueueInBGCancelType;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StringUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于WebRTC的所有RTC都要继承BaseRtcVideoView
 */
public class BaseRtcVideoView extends IjkVideoView {
  private static final String TAG;

  protected String encryption;
  protected boolean isGetCloudServiceSuccess;
  public String mAppName;
  protected String mCoTurnUrl;
  private HmcpManager mHmcpManager;
  protected String mInstanceIP;
  private ReconnectAccess mReconnectAccess;
  private RefreshStokenTask mRefreshStokenTask;
  protected String mRoomId;
  protected String mSignalUrl;
  protected String mSignalV2Url;
  private TimeOutTask mTimeOutTask;
  protected String mVInputUrl;
  private WaitOperationFive mWaitOperationFive;
  private String promptMsg;
  protected String screenResolution;
  protected String screenUrl;
  private long startPlayTime;
  protected int mWsReconnectCount;
  private int streamWidth;
  private int streamHeight;
  private ELivingCapabilityStatus mLivingCapabilityStatus;
  private boolean isBackground;

  /**
   * 服务端通知状态变更原因：回调给应用并释放
   */
  private void doStateChangeReason(String payload) throws JSONException {
    com.alibaba.fastjson.JSONObject reasonObject = com.alibaba.fastjson.JSONObject.parseObject(payload);
    this.object = new JSONObject();
    this.object.put("status", 42);
    this.object.put("stateChangeReason", reasonObject.getString("stateChangeReason"));
    promptMsg = chooseMsg(reasonObject.getString("errorMsg"), getMetaInfoByKey("prompt_game_over"));
    this.object.put("errorMsg", promptMsg);
    UiMessageSend(42, this.object.toString());
    // The errorCode is added only after the status 42 message has gone to the app, so that message
    // carries status, stateChangeReason and errorMsg, while the release payload also carries
    // errorCode, which release(String) reads back.
    this.object.put("errorCode", reasonObject.getString("errorCode"));
    release(this.object.toString());
    // Player state 5 is set after release; onResponse(-1) only reconnects while mPlayerState is 3
    // or lower, so an access disconnect after this point does not start a reconnect.
    mPlayerState = 5;
    // The interval is whole seconds, truncated: 125400 ms of play gives 125.
    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000L,
        ResourceManager.getString(R.string.privilin_hmcp_scene_open_api_release_instance));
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

  private void setSupportLiving(int supportLiving) {
    // 0 and 1 map to unsupported and supported, and every other value maps to unknown.
    switch (supportLiving) {
      case 0:
        mLivingCapabilityStatus = ELivingCapabilityStatus.UNSUPPORTED;
        break;
      case 1:
        mLivingCapabilityStatus = ELivingCapabilityStatus.SUPPORTED;
        break;
      default:
        mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    }
  }

  /**
   * mait 替换为进度展示状态
   *
   * @param progress 百分比
   */
  private void sendSceneMaitMessage(String progress) {
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_progress), progress);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_mait), object.toJSONString());
  }

  /**
   * 画面重播完毕 提示游戏继续开始
   */
  private void sendSceneGameRestart() {
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_game_restart), "");
  }

  /**
   * 状态机-stop的时候 会调用
   */
  @Override
  public void sendSceneStopMessage(long interval, String reason) {
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_reason), reason);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_stop), object.toJSONString());
  }

  /**
   * 状态机-timeout的时候会调用
   */
  private void sendSceneTimeoutMessage(long interval) {
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_timeout), object.toJSONString());
  }

  /**
   * 状态机-credError的时候会调用
   */
  private void sendSceneCredError() {
    String peakBitRate = "";
    // With no current resolution the peak bit rate is sent as empty, and with no set resolution
    // the id is sent as empty.
    if (mCurResolution != null) {
      peakBitRate = mCurResolution.peakBitRate;
    }
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), 0);
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution != null ? mSetResolution.id : "");
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), peakBitRate);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_cred), object.toJSONString());
  }

  protected void cleanTimer() {
    cancelTimer(mTimeOutTask);
    cancelTimer(mReconnectAccess);
    cancelTimer(mRefreshStokenTask);
    cancelTimer(mWaitOperationFive);
    LogUtils.e("mTimeOutTask", "cleanTimer");
  }

  /**
   * 仅清除超时与刷新stoken的timer，保留重连接入层的timer
   */
  protected void cleanTimerNoAccess() {
    cancelTimer(mTimeOutTask);
    cancelTimer(mRefreshStokenTask);
    LogUtils.e("mTimeOutTask", "cleanTimerNoAccess");
  }

  protected void createTimer(final String url) {
    LogUtils.e("mTimeOutTask", "==time out of timer is schedule");
    // The first delay and the period are the same number of seconds converted to ms, e.g. 10 gives
    // 10000 ms for both.
    startTimer(Constants.VIDEO_URL_TIMER_INTVAL * 1000, Constants.VIDEO_URL_TIMER_INTVAL * 1000, 2, url);
  }

  @Override
  public void waitStreamUrl(String url) {
    isOperationStreamUrlReceived = false;
    isOperationStreamUrlPreReceived = false;
    // In the background the stream URL flags are still cleared, but no timeout timer is scheduled.
    if (!isBackground) {
      createTimer(url);
    }
  }

  /**
   * WebRTC 点亮
   */
  @Override
  public void playPreparation(int apkType, PlayStreamPayloadData data) {
    removeScene(1L);
    mEntryQueue = false;
    cancelExitQueueInBGTimer(ExitQueueInBGCancelType.QUEUE_COMPLETE);
    // Null data only marks the stream URL as failed. It returns before the reconnect counters are
    // reset.
    if (data == null) {
      if (cloudPlayInfo != null) {
        cloudPlayInfo.isGetStreamUrlSuccess = false;
      } else {
        LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess false");
      }
      return;
    }

    if (cloudPlayInfo != null) {
      cloudPlayInfo.isGetStreamUrlSuccess = true;
    } else {
      LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess true");
    }

    LogUtils.i(TAG,
        "reset " + "mRefreshStokenCount: " + mRefreshStokenCount +
            " -> 0" + "reset mInstanceReconnectCount: " + mInstanceReconnectCount +
            " -> 0" + "reset mInstanceWsReconnectCount: " + mInstanceWsReconnectCount + " -> 0");
    mRefreshStokenCount = 0;
    mInstanceReconnectCount = 0;
    mInstanceWsReconnectCount = 0;

    boolean matchPlayStream = "WEBRTC".equals(data.streamType);
    if (cloudPlayInfo != null) {
      cloudPlayInfo.isMatchStreamType = matchPlayStream;
    } else {
      LogUtils.d(TAG, "cloudPlayInfo == null,can't set isMatchStreamType " + matchPlayStream);
    }
    // rtcVideoView方法中 用WEBRTC的方式播放，非WEBRTC不使用此view来播放
    if (!matchPlayStream) {
      changeStreamType(apkType, data);
      return;
    }
    currentApkType = apkType;

    mVInputUrl = data.inputUrl;
    parseBoardType(mVInputUrl);

    screenUrl = data.screenUrl;

    // 开启高码率时，不再回调
    if ((data.sdkStreamPayloadData != null) && (data.sdkStreamPayloadData.realTimeHighBitrateEnable != null)) {
      LogUtils.d(TAG, "enable high bitrate-> do not callback idc to app when enable high bitrate ");
    } else {
      callbackSdkDisplayInfo(data);
    }

    markWebSocketUrlTimeStamp();
    checkHangUpTask();
    // Without webRtcInfo, the signal, coturn, room and v2 URLs and the instance IP keep their
    // values from the previous call, and those values are what gets reported below.
    if (data.webRtcInfo != null) {
      mSignalUrl = data.webRtcInfo.signalUrl;
      mCoTurnUrl = data.webRtcInfo.coTurnUrl;
      mRoomId = data.webRtcInfo.roomId;
      mSignalV2Url = data.signalV2Url;
      mInstanceIP = "";
    }
    setSupportLiving(data.supportLiving);
    screenResolution = (data.resolutionInfo != null) ? data.resolutionInfo.resolution : "";
    // Only a value with exactly two "x"-separated parts is applied, e.g. "1920x1080" gives width
    // 1920 and height 1080. Any other shape leaves the previous size.
    if (!TextUtils.isEmpty(screenResolution)) {
      String[] temps = screenResolution.split("x");
      if (temps.length == 2) {
        streamHeight = Integer.parseInt(temps[1]);
        streamWidth = Integer.parseInt(temps[0]);
      }
    }

    encryption = data.encryption;

    String info = URLEncoder.encode(mSignalUrl + "," + mCoTurnUrl + "," + mRoomId);
    ReportGetStreamSuc reportGetStreamSuc = new ReportGetStreamSuc("SignalUrl,CoTurnUrl,mRoomId = " + StringUtils.encodeToBase64String(info) +
        "; apkType = " + apkType + "; " + currentStatusInfo(), "webrtc");

    CountlyUtil.recordEvent("12044", JsonUtil.toJsonString(reportGetStreamSuc));

    // Connect state 5 is never overwritten here; every other state becomes 1.
    if (curConnectState != 5) {
      curConnectState = 1;
    }

    LogUtils.e(TAG, "=OperationStream==playPreparation() curCloudServiceState : " + curCloudServiceState + " apkType : " + apkType);
    if (curCloudServiceState == 2) {
      syncSpeedVsPlay(data.sdkStreamPayloadData);
      updateRenderView();
    }
    // Type 1 keeps the stream silent and covered. Every other type clears the timeout and stoken
    // timers, but the reconnect-access timer keeps running.
    if (apkType == 1) {
      LogUtils.d(TAG, "=OperationStream==turn off Video and Sound");
      turnOffSound();
      turnOffVideo();
      CountlyUtil.recordEvent("13062", "turn off video, add cover");
    } else {
      cleanTimerNoAccess();
    }
  }

  protected void turnOffVideo() {
    turnOffVideo = true;
    showScreenCover();
  }

  protected void turnOnVideo() {
    turnOffVideo = false;
    hideScreenCover();
  }

  @Override
  public void onGetCloudServiceSuccess(String json, boolean isNeedShowToast, String resolutionID, int curApkType) {
    LogUtils.i(TAG, curConnectState + "==onGetCloudServiceSuccess===" + json + "====isNeedShowToast===" + isNeedShowToast + " ===mBitRate = " + mBitRate + "=OperationStream=");
    isGetCloudServiceSuccess = true;
    // For type 2 the first-frame flag is kept.
    if (curApkType != 2) {
      isFirstFrameArrived = false;
    }
    isReconnectStream = false;
    isStartPlayCallBack = false;
    mIsFirstGetCloudService = isNeedShowToast;
    // playPreparation sets connect state 1, so here the stream data has already arrived and
    // playback syncs at once. Otherwise cloud state 2 is recorded, and a later playPreparation
    // does the sync itself.
    if (curConnectState == 1) {
      syncSpeedVsPlay(null);
    } else {
      curCloudServiceState = 2;
      CloudStateSend(2);
    }
    // 开启高码率时，不再回调
    if (curApkType == 4) {
      LogUtils.d(TAG, "enable high bitrate-> do not callback status = 20 to app when enable high bitrate ");
    } else if (!TextUtils.isEmpty(resolutionID)) {
      currenteResolutionID = resolutionID;
      CountlyUtil.mResolutionID = resolutionID;
      setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
    }
  }

  @Override
  public void onReceiveMetaInfos(int metaStatus, HashMap<String, String> metaInfos, List<TipsInfo> tipinfos, Map<String, List<ResolutionInfo>> rMap, List<IntroImageInfo> introImageMode) {
    LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mAppName);
    super.onReceiveMetaInfos(metaStatus, metaInfos, tipinfos, rMap, introImageMode);
    // Only status 0xff00ff00 goes past the super call. Any other status returns and leaves the
    // stored meta infos, tips and resolution list unchanged.
    switch (metaStatus) {
      case 0xff00ff00:
        // 切换流类型后，需要对ime type重新赋值
        if ((switchStreamTypeData != null) && (switchStreamTypeData.clientImeType != null)) {
          mClientImeType = switchStreamTypeData.clientImeType;
          int serverImeType = mGlobalConfig.getServerImeType(metaInfos);
          // The client IME type wins only when the meta infos enable it and a source other than -1
          // was given. Otherwise the server type is used and the client type is reset to -1.
          // CONFIG_IME_TYPE is a shared static.
          boolean result = (mGlobalConfig.parseClientImeTypeEnable(metaInfos) && (mClientImeType.imeTypeSource != -1));
          if (result) {
            Constants.CONFIG_IME_TYPE = mClientImeType.imeTypeSource;
            mIMEConfig.setClientImeType(mClientImeType.imeTypeSource);
          } else {
            Constants.CONFIG_IME_TYPE = serverImeType;
            mIMEConfig.setClientImeType(-1);
          }
          LogUtils.d(TAG, "client_ime_type-> after switch to rtmp, Constants.CONFIG_IME_TYPE=" + Constants.CONFIG_IME_TYPE);
          mIMEConfig.parseConfig(metaInfos);
          mIMEConfig.setCurrentIMEType(Constants.CONFIG_IME_TYPE);
        }
        break;
      default:
        return;
    }
    this.mMetaInfos = metaInfos;
    this.mTipsInfo = tipinfos;
    // Only the WEBRTC resolution list is used here.
    mResolutionList = rMap.get("WEBRTC");
    if (mResolutionList != null && (currenteResolutionID != null)) {
      setResolutionList(mResolutionList, currenteResolutionID, false);
    }
    if ((introImageMode != null) && (introImageMode.size() > 0)) {
      // Only the first intro image is kept.
      mIntroImageInfo = introImageMode.get(0);
    }
    UiMessageSend(33, "");
    String mapInfo = getMetaInfoByKey("key_map_content_tv");
    LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mapInfo);
    initButtonMappings(mapInfo);
  }

  /**
   * 保存复位旧的分辨率信息
   */
  private void onSwitchResolutionError() {
    // Cloud state 3 is reported first, then the list is rebuilt around the unchanged current ID,
    // and only then is the caller told.
    CloudStateSend(3);
    setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
    callbackSwitchResolutionFailed();
  }

  /**
   * 通知调用者，切换分辨率失败
   */
  private void callbackSwitchResolutionFailed() {
    sendSceneCredError();
    UiMessageSend(21, "");
  }

  /**
   * 处理接入层业务逻辑回调
   *
   * @param code 回调类型
   * @param data 回调数据
   */
  @Override
  public void onResponse(int code, String data) {
    switch (code) {
      case 2: {
        LogUtils.e(TAG, "--------------connect2Access---------heartBeatSuccess--");
        // A heartbeat success resets the websocket reconnect budget to zero.
        mWsReconnectCount = 0;
        break;
      }
      case 5:
        setRender(HmcpManager.getInstance().getVideoViewType());
        break;
      // 切换分辨率失败
      case 201:
        onSwitchResolutionError();
        break;

      case -1:
        if (!isBackground) {
          // A disconnect in the background is ignored. In the foreground, a reconnect is tried
          // while fewer than 5 attempts have been counted. After that the error code is
          // "100099001", or "100099001-<cloudId>" when a cloud id is known.
          if (mWsReconnectCount < 5) {
            LogUtils.e(TAG, "--------------connect2Access---------refresh after 1s--" + mPlayerState + " mWsReconnectCount = " + mWsReconnectCount);
            if (mPlayerState <= 3) {
              reconnectAccess("access disconnect " + data);
            }
          } else {
            String error = "100099001";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
              error = "100099001-" + mRequestManager.getCloudId();
            }
            if (isGetContron) {
              getContronResult(false, error);
            } else {
              showRetryPrompt("prompt_hmcp_error", error, ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
            }
            CountlyUtil.recordEvent("12050");
          }
        }
        break;

      case 0:
        LogUtils.e(TAG, "--------------connect2Access---------refreshStoken--");
        refreshStoken(0, "connect2Access Success type OPTYPE_REFRESH");
        break;
      case 1:
        // Status 8 is only sent before the game has started.
        if (!isGameStart) {
          UiMessageSend(8, "");
        }
        break;
      case 3:
        try {
          doStateChangeReason(data);
        } catch (JSONException e) {
          LogUtils.e(TAG, e.getLocalizedMessage());
        }
        break;
      case 6: {
        // While control is being obtained, only imeType is adjusted, and the current IME type is
        // not applied.
        if (isGetContron) {
          if (mGlobalConfig.getServerImeType(mGlobalConfig.configs) == Constants.CONFIG_IME_TYPE_NATIVE) {
            // 说明是自研ime
            mClientImeType.imeType = Constants.CONFIG_IME_TYPE_NATIVE;
          } else {
            // 重置
            mClientImeType.imeType = -1;
          }
          break;
        }
        String isReplay = data;
        LogUtils.d(TAG, "client_ime_type->apply instance status: " + ("1".equals(isReplay) ? "replay" : "new"));
        // "1" marks a replayed instance, which keeps its current IME state.
        if ("1".equals(isReplay)) {
          break;
        }
        // 新的实例，服务端下发自研ime时还原
        boolean restore = (mGlobalConfig.configs != null) && !mGlobalConfig.configs.isEmpty() && mGlobalConfig.getServerImeType(mGlobalConfig.configs) == Constants.CONFIG_IME_TYPE_NATIVE;
        if (restore) {
          mClientImeType.imeType = -1;
        } else {
          boolean isClientEffective = (mGlobalConfig.configs != null) && !mGlobalConfig.configs.isEmpty() && mGlobalConfig.parseClientImeTypeEnable(mGlobalConfig.configs) && (mClientImeType.imeTypeSource != -1);
          if (isClientEffective) {
            // A client source other than native leaves imeType as it was.
            if (mClientImeType.imeTypeSource == Constants.CONFIG_IME_TYPE_NATIVE) {
              mClientImeType.imeType = mClientImeType.imeTypeSource;
              LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected switch ime to 1, cause client ime type is 1");
            }
          } else {
            // 不需要切换
            mClientImeType.imeType = -1;
            LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected nothing to do, cause client ime disable");
          }
        }
        // This applies the shared CONFIG_IME_TYPE, not mClientImeType.imeType.
        mIMEConfig.setCurrentIMEType(Constants.CONFIG_IME_TYPE);
        break;
      }
      case 4: {
        doSwitchStreamType();
        break;
      }
      case 102: {
        // Only the minimum-bitrate notice is acted on, and it is reported as a stop with interval
        // 0.
        if (Constants.MINIMUM_BITRATE.equals(data)) {
          UiMessageSend(26, getMetaInfoByKey("toast_speed_lower_bitrate"));
          sendSceneStopMessage(0, ResourceManager.getString(R.string.privilin_hmcp_scene_start_less_minimum));
        }
        break;
      }
      default:
        break;
    }
  }

  private void doSwitchStreamType() {
    if (switchStreamTypeData == null || switchStreamTypeData.playData == null) {
      return;
    }
    // 1 tells the access layer that cloud service was already obtained.
    int status = isGetCloudServiceSuccess ? 1 : 0;
    if (mRequestManager != null) {
      mRequestManager.connect2Access(status, false);
    }
    PlayStreamPayloadData playData = switchStreamTypeData.playData;
    // Cloud state is set to 2 before playPreparation runs, so that call always reaches
    // syncSpeedVsPlay and updateRenderView.
    curCloudServiceState = 2;
    playPreparation(currentApkType, playData);

    //发送分辨率
    JSONObject object = new JSONObject();
    try {
      object.put("switchResolutionList", true);
      if (playData.resolutionInfo != null && playData.resolutionInfo.id != null) {
        object.put("defaultChoiceId", playData.resolutionInfo.id);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    UiMessageSend(43, object.toString());
  }

  @Override
  public void release() {
    // The literal "null" makes recordStopGameError get 1, and any other payload gets 0. Parsing
    // "null" as a JSON object throws, so errorCode stays empty.
    release("null");
  }

  @Override
  public void release(String payload) {
    removeScene(1L);
    // The trace records the call path that led to this release.
    String traceInfo = StringUtils.replaceSpecialStr(Log.getStackTraceString(new Throwable()));
    // An empty or null payload is recorded as "error".
    String msg = TextUtils.isEmpty(payload) ? "error" : payload;
    CountlyUtil.recordErrorEvent("release(error) " + msg + "; " + traceInfo);
    if (cloudPlayInfo != null) {
      cloudPlayInfo.reset();
    } else {
      LogUtils.d(TAG, "cloudPlayInfo == null,can't reset ");
    }
    recordLifeCycleEvent("release: " + payload);
    LogUtils.i(TAG, "==release===");
    CountlyUtil.recordEvent("12053", "1 ; " + currentStatusInfo());
    String errorCode = "";
    try {
      JSONObject json = new JSONObject(payload);
      errorCode = json.getString("errorCode");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    recordStopGameError(errorCode, "null".equals(payload) ? 1 : 0);
    unregisterReceiver();
    cancelRefreshStokenTask();
    stopRomRecord();
    disconnectWebSocket();
    HmInputTransDevice.getInstance().stopSendPing();
    if (isSwitchIMETiming()) {
      cancelSwitchIMEAckTimer();
      IMESwitchCallbackResult result = new IMESwitchCallbackResult();
      // 切换失败
      result.result = 0;
      result.code = "1003";
      result.message = "release";
      result.reportMessage = result.message;
      switchIMECallback(result);
    }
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
    // Unlike cleanTimerNoAccess, this cancels the reconnect-access timer too.
    cleanTimer();
    stopPlay();
    resetState();
    mFrameDataProxy.setHmFrameCallback(null);
    mFrameDataProxy.reset();
    unregisterScreenMonitor();
  }

  protected void resetState() {
    LogUtils.i(TAG, "==resetState===");
    curCloudServiceState = 0;
    CloudStateSend(0);
    // As in playPreparation, connect state 5 survives a reset.
    if (curConnectState != 5) {
      curConnectState = 0;
    }
  }

  /**
   * 转发消息给应用
   *
   * @param message 如果是服务端发过来的ack 不再回调上层，直接删除消息队列中的数据
   */
  private void forwardMessageToApplication(final com.privilin.hmcp.beans.Message message) {
    LogUtils.i(TAG, "forwardMessageToApplication==ack==> " + message.ack);
    // Ack 0 means the message goes to the app. A payload with status 200 then also sends input
    // device (4, 3), and a payload that is not valid JSON is only logged. A nonzero ack is only
    // removed from the resend list and never reaches the listener.
    if (message.ack == 0) {
      LogUtils.i(TAG, "notify application");
      if (mListener != null) {
        mListener.onMessage(message);
      }
      if (!TextUtils.isEmpty(message.payload)) {
        try {
          JSONObject jsonObject = new JSONObject(message.payload);
          int status = jsonObject.optInt("status", 0);
          if (status == 200) {
            sendInputDevice(4, 3);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else {
      //如果ack不为0 只在消息队列删除该条数据
      LogUtils.i(TAG, "this message is send by server, remove message from resend list");
      if (mMessageManager != null) {
        mMessageManager.removeSendMessage(true, message);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    return super.onTouchEvent(motionEvent);
  }
}
