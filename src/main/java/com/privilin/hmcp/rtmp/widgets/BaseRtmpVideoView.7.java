package com.privilin.hmcp.rtmp.widgets;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CommonPayload;
import com.privilin.hmcp.beans.KeepAlivePayload;
import com.privilin.hmcp.beans.PauseServicePayload;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportSaasWSMessage;
import com.privilin.hmcp.beans.StateChangePayload;
import com.privilin.hmcp.beans.StopServicePayload;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TimeUtil;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Handles websocket operation messages for the RTMP player and receives frame-delay callbacks from
 * CcallJava.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {
    private static final String TAG = BaseRtmpVideoView.class.getSimpleName();
    protected boolean isGetCloudServiceSuccess; // 请求云手机实例是否成功
    protected String mVideoUrl;
    private HmcpManager mHmcpManager;

    private int currentNetType;

    private long startPlayTime;

    private boolean isExchangeControl;// 是否正在抢占在玩

    private boolean SASS_SERVER_MAINTENANCE;//saas服务器是否为维护状态

    private String promptMsg;

    private OnContronListener mOnContronListener;

    private OnLivingListener mOnLivingListener;

    /**
     * process websocket
     *
     * @param message message
     */
    @Override
    public void handleMessage(final String message) {
        if (TextUtils.isEmpty(message)) {
            // An empty message is reported with code -1000, the same code used for parse failures
            // in the catch below.
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", "empty")));
            return;
        }

        // Multi-connect messages are also handed to handleLinkMessage first. There is no return
        // here, so the same message still goes through the normal parsing below.
        if (Constants.OPEN_MULTI_CONNECT > 0) {
            handleLinkMessage(message);
        }


        try {
            com.privilin.hmcp.beans.Message msg = JSON.parseObject(message, com.privilin.hmcp.beans.Message.class);

            LogUtils.e(TAG, "handleMessage: " + message);

            // 非操作类消息直接转给应用层
            if (msg.type != 2) {
                // The payload is Base64-encoded for the event report and then handed on unchanged.
                // Only type 2 messages reach the operation switch.
                CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("1", "", StringUtils.encodeToBase64String(msg.payload))));
                forwardMessageToApplication(msg);
                return;
            }

            String payload = msg.payload;
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(payload);
            // A payload without "operation" is dropped with no event recorded. Event 12054 below
            // is only recorded for messages that get past this check.
            if (!jsonObject.containsKey("operation"))
                return;
            Integer operation = jsonObject.getInteger("operation");
            // "msg" is only passed to the success path of operation 55. Every other case uses
            // "errorMsg".
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("msg");
            String errorMsg2 = jsonObject.getString("errorMsg");
            // The raw "data" field as a string. Only case 3 forwards it, as callback 48, and only
            // when it is not empty.
            String mKQIInfoList = jsonObject.getString("data");
            LogUtils.e(TAG, "error code: " + errorCode + "  msg: " + errorMsg2);

            CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("" + msg.type, "" + operation, StringUtils.encodeToBase64String(msg.payload))));

            // The value is unboxed here. If the "operation" key is present with no number, the
            // exception is caught below and reported as event 12230. Nothing follows the switch,
            // so return and break end the method the same way.
            switch (operation) {
                case 1:
                    SendSceneState.startWait(getContext(), mListener);
                    CommonPayload commonPayload = JSON.parseObject(payload, CommonPayload.class);
                    if (commonPayload != null && commonPayload.data != null) {
                        String message1 = getIntervalTimePrompt(commonPayload, errorMsg2);
                        // The state and scene are only changed when the payload has data.
                        // SendSceneState.startWait above runs in every case.
                        mPlayerState = -3;
                        addScene(1L);
                        cleanTimer();
                        object = new JSONObject();
                        object.put("time", commonPayload.data.time);
                        object.put("index", commonPayload.data.index);
                        object.put("message", message1);
                        object.put("waitTotalNum", commonPayload.data.waitTotalNum);
                        object.put("timeStr", commonPayload.data.timeStr);
                        // "queues" holds a JSON string when present, but a JSON array when absent.
                        // Readers of callback 13 must accept both forms.
                        if (commonPayload.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(commonPayload.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_INTERVAL_TIME:" + object.toString());
                        UiMessageSend(StatusCallbackUtil.getCallbackData(13, object.toString()));
                    }
                    return;//此处不做其他处理直接返回
                case 7:
                    //排队失败，直接退出
                    removeScene(1L);
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    CommonPayload waitErrorPayload = JSON.parseObject(payload, CommonPayload.class);
                    String message2 = chooseMsg(errorMsg2, getMetaInfoByKey("toast_wait_tooMany"));
                    object = new JSONObject();
                    object.put("message", message2);
                    if (waitErrorPayload.data != null && waitErrorPayload.data.queues != null) {
                        object.putOpt("queues", JSON.toJSONString(waitErrorPayload.data.queues));
                    } else {
                        object.putOpt("queues", new ArrayList<>());
                    }
                    UiMessageSend(StatusCallbackUtil.getCallbackData(10, object.toString()));
                    disconnectWebSocket();
                    return;
                case 6:
                    //排队情况
                    SendSceneState.needWait(getContext(), mListener);
                    removeScene(1L);
                    // mPlayerState is set to 0 first and becomes -2 only when the payload has
                    // data. Without data the state stays 0 and no callback 7 is sent.
                    mPlayerState = 0;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    CommonPayload commonPayload1 = JSON.parseObject(payload, CommonPayload.class);
                    if (commonPayload1 != null && commonPayload1.data != null) {
                        String message1 = getQueuePrompt(commonPayload1);
                        object = new JSONObject();
                        object.put("message", message1);
                        object.put("time", commonPayload1.data.time);
                        object.put("index", commonPayload1.data.index);
                        object.put("waitTotalNum", commonPayload1.data.waitTotalNum);
                        if (commonPayload1.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(commonPayload1.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_QUEUE:" + object.toString());
                        UiMessageSend(StatusCallbackUtil.getCallbackData(7, object.toString()));
                        mPlayerState = -2;
                    }
                    return;//此处不做其他处理直接返回
                case 8:
                    // The cloud state is published as 2 and the stoken refresh is cancelled before
                    // play stops.
                    curCloudServiceState = 2;
                    CloudStateSend(2);
                    cancelRefreshStokenTask();
                    stopPlay();
                    break;
                case 9:
                    //重新申请
                    addScene(1L);
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("toast_instance_apply"));
                    mPlayerState = 4;
                    UiMessageSend(StatusCallbackUtil.getCallbackData(16, promptMsg));
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    // The current resolution is cleared for operations 9, 10 and 11 alike.
                    mCurResolution = null;
                    break;
                case 10:
                    LogUtils.d(TAG, "timeframe--OPERATION_INSTANCE_INITIATING---10");
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;
                case 11:
                    mPlayerState = 0;
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;
                case 4:
                    //云机即将下线，提示用户尽快结束游戏
                    PlayStreamPayload warnPayload = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class);
                    PlayStreamPayloadData warnData = warnPayload.data;
                    if (warnData != null) {
                        promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("prompt_game_over"));

                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        object.put("finishByServer", warnData.finishByServer);
                        object.put("finishTip", warnData.finishTip);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(15, object.toString()));

                        // The callback 15 above was sent before "status" and "errorCode" were
                        // added to this object. Only the release call receives those two extra
                        // fields.
                        if (warnData.finishByServer) {
                            //会话超时 finishByServer=true; 直接结束流程
                            mPlayerState = 5;
                            object.put("status", 15);
                            object.put("errorCode", errorCode);
                            release(object.toString());
                            // Elapsed play time in whole seconds. For example, 125400 ms since
                            // startPlayTime gives 125.
                            sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_time_limit));
                        } else {
                            sendSceneTimeoutMessage((System.currentTimeMillis() - startPlayTime) / 1000);
                        }
                    }
                    break;
                // Only operation 5 sets isOperationStreamUrlReceived, and case 62 checks it. Once
                // a 5 has arrived, every later 62 is ignored. A 55 shares the handling below but
                // does not set the flag.
                case 5:
                    LogUtils.d(TAG, "=OperationStream==receive op5");
                    isOperationStreamUrlReceived = true;
                    // 与 op55 共用后续处理
                case 55:
                    mPlayerState = 0;
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    cleanTimer();

                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);

                    PlayStreamPayload playStreamPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    if (playStreamPayload != null && playStreamPayload.data != null) {
                        CountlyUtil.recordEvent("12242", "receive op5, reconnectStream = " + playStreamPayload.data.reconnectStream);
                        // The rePreparation for reconnectStream runs before the op55 result and
                        // the video turn-on below.
                        if (playStreamPayload.data.reconnectStream) {
                            LogUtils.d(TAG, "reconnectStream call rePreparation() =OperationStream");
                            rePreparation();
                        }

                        if (operation == 55) {
                            boolean isSuccess = true;
                            // The "code" field is unboxed as well, so a missing code throws and
                            // lands in the catch. Only code 0 counts as success. On failure the
                            // pin-code error text replaces the server's "msg".
                            if (jsonObject.getInteger("code") == 0) {
                                isSuccess = true;
                            } else {
                                isSuccess = false;
                            }
                            if (isSuccess) {
                                CountlyUtil.recordEvent("13313");
                                getContronResult(isSuccess, errorMsg);
                            } else {
                                CountlyUtil.recordEvent("13314", errorCode);
                                getContronResult(isSuccess, getString(R.string.pin_code_error));
                            }
                            curCloudServiceState = 2;
                            CloudStateSend(curCloudServiceState);
                            if (playStreamPayload.data != null && playStreamPayload.data.resolutionInfo != null) {
                                // currenteResolutionID is only updated for a 55. Case 57 reloads
                                // the resolution list without touching it.
                                currenteResolutionID = playStreamPayload.data.resolutionInfo.id;
                                setResolutionList(mHmcpManager.getResolutionDatas(), playStreamPayload.data.resolutionInfo.id, false);
                            }
                        }

                        // The turn-on runs once, because currentApkType moves from 1 to 2. If the
                        // first frame already arrived before this operation, the first-frame scene
                        // and callback 102 are sent here instead.
                        if (currentApkType == 1) {
                            LogUtils.d(TAG, "=OperationStream==turn on Video and Sound");
                            if (!isAudioMute) {
                                turnOnSound();
                            }
                            turnOnVideo();
                            CountlyUtil.recordEvent("13063", "receive op5, turn on video");
                            currentApkType = 2;

                            if (isFirstFrameArrived) {
                                LogUtils.d(TAG, "=OperationStream==isFirstFrameArrived is true, firstFrameArrival");
                                CountlyUtil.recordEvent("12045");
                                SendSceneState.firstFrameArrival(getContext(), mListener);
                                UiMessageSend(StatusCallbackUtil.getCallbackData(102, ""));
                            }
                        }

                        LogUtils.e(TAG, "OperationStream--OPERATION_STREAM_URL---5===" + curConnectState + "  " + currentApkType);
                        // Preparation with mode 2 runs only while curConnectState is 0. In any
                        // other connect state the stream data is not used for preparation, but
                        // callback 14 is still sent.
                        if (playStreamPayload != null && playStreamPayload.data != null && curConnectState == 0) {
                            playPreparation(2, playStreamPayload.data);
                        }
                        // The object was filled before currentApkType was changed above. So when
                        // that value was 1, this callback still reports 1, although the field is
                        // now 2.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(14, object.toString()));
                        if (playStreamPayload != null && playStreamPayload.data != null && !TextUtils.isEmpty(playStreamPayload.data.kqiInfoList)) {
                            UiMessageSend(48, playStreamPayload.data.kqiInfoList);
                            LogUtils.d(TAG, "OP-5,KQIInfoList = " + playStreamPayload.data.kqiInfoList);
                        }
                    }
                    break;

                //用户即将停止，提示用户尽快结束游戏
                case 14:
                    PauseServicePayload pauseServicePayload = JSON.parseObject(payload, PauseServicePayload.class);
                    String stopTimeStr = "";
                    if (pauseServicePayload != null && pauseServicePayload.data != null) {
                        stopTimeStr = pauseServicePayload.data.timeStr;
                    }
                    object = new JSONObject();
                    // When mPlayerState is already 3, the ready-to-stop text is filled with the
                    // server's time string and the state is kept. In every other state the state
                    // is moved to 4.
                    if (mPlayerState == 3) {
                        String paramValue = getMetaInfoByKey("toast_saas_ready_to_stop", stopTimeStr);
                        object.put("errorMessage", paramValue);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(17, object.toString()));
                    } else {
                        promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("tips_saas_to_stop"));
                        object.put("errorMessage", promptMsg);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(17, object.toString()));
                        mPlayerState = 4;
                    }
                    sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));
                    break;
                case 15:
                    //saas即将开始维护，提示用户
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("tips_saas_to_stop"));

                    object = new JSONObject();
                    object.put("errorMessage", promptMsg);
                    UiMessageSend(StatusCallbackUtil.getCallbackData(18, object.toString()));
                    // Callback 18 is always sent. The state change to 4 and the scene message are
                    // skipped when the state is 3.
                    if (mPlayerState != 3) {
                        mPlayerState = 4;
                        sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));

                    }
                    break;
                case 16:
                    //saas服务器进入维护倒计时，自动断开流程
                    SASS_SERVER_MAINTENANCE = true;
                    StopServicePayload stopServicePayload = JSON.parseObject(payload, StopServicePayload.class);
                    if (stopServicePayload != null && stopServicePayload.data != null) {
                        promptMsg = chooseMsg(errorMsg2, StringUtils.replaceString(getMetaInfoByKey("tips_saas_already_stopped"), stopServicePayload.data.endTimeText));
                        mPlayerState = 4;

                        UiMessageSend(StatusCallbackUtil.getCallbackData(19, promptMsg));
                        stopPlay();
                    }
                    sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_start));
                    break;
                case 13:
                    LogUtils.i(TAG, "===================OPERATION_RESUME_SAAS_SERVER===============");
                    break;
                case 2:
                    //最终失败
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", errorMsg2), 11);
                    release(object.toString());
                    // The states are reset only after release has received the error object.
                    resetState();//还原各状态
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_no_operation));
                    break;
                case 22:
                    //强制离线
                    mPlayerState = 5;
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("tips_forced_offline_action"));
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", promptMsg), 24);

                    release(object.toString());
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_token_expire));
                    break;
                case 21:
                    //多实例
                    mPlayerState = 5;
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("toast_open_same_game"));

                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", promptMsg), 27);
                    release(object.toString());
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_multi_inst));
                    break;
                case 12:
                    LogUtils.e(TAG, "timeframe===================OPERATION_SWITCHING_RESOLUTION===============");
                    //分辨率转换
                    break;
                case 62:
                    LogUtils.d(TAG, "=OperationStream==receive op4.5");
                    CountlyUtil.recordEvent("12241", "receive op4.5");
                    // A 62 that comes after an operation 5 is dropped with only a log and event
                    // 12054. Otherwise it marks the pre-received state and prepares with mode 1.
                    // It also starts a timer tagged 3, "wait operation five", whether or not the
                    // payload had data.
                    if (isOperationStreamUrlReceived) {
                        LogUtils.d(TAG, "already receive op5, this op4.5 is untreated");
                        CountlyUtil.recordEvent("12054", "already receive op5, this op4.5 is untreated");
                        return;
                    } else {
                        isOperationStreamUrlPreReceived = true;
                    }

                    PlayStreamPayload restartPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    if (restartPayload != null && restartPayload.data != null) {
                        rePreparation();
                        playPreparation(1, restartPayload.data);
                    }
                    startTimer(Constants.FIRST_FRAME_TIMEOUT, Constants.FIRST_FRAME_TIMEOUT, 3, "wait operation five");

                    break;
                //运营商检测推送的消息
                case 45:
                    // Trace-route targets mVideoUrl, so nothing is done without it. The ping uses
                    // the payload host instead. With no payload data it runs with an empty host
                    // and zero count, size and times.
                    if (TextUtils.isEmpty(mVideoUrl)) {
                        return;
                    }

                    PlayStreamPayload ipPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    String ipStr = "";
                    int times = 0;
                    int count = 0;
                    int size = 0;
                    if (ipPayload != null && ipPayload.data != null) {
                        times = ipPayload.data.traceTimes;
                        ipStr = ipPayload.data.host;
                        count = ipPayload.data.pingTimes;
                        size = ipPayload.data.pingSize;
                    }

                    HmcpManager.getInstance().doNetPing(ipStr, count, size, null);
                    HmcpManager.getInstance().doTraceRoute(mAppContext, mVideoUrl, times, null);
                    break;
                case 3://hmcp异常错误
                    LogUtils.d(TAG, "==OPERATION_HMCP_ERROR===");
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg2);

                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    if (!TextUtils.isEmpty(mKQIInfoList)) {
                        UiMessageSend(48, mKQIInfoList);
                        LogUtils.d(TAG, "OP-3,KQIInfoList = " + mKQIInfoList);
                    }
                    break;
                case 32://hmcp异常错误,游戏存档异常
                    LogUtils.d(TAG, "==OPERATION_GAME_ARCHIVING===");
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg2);
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    break;
                case 18:
                    LogUtils.d(TAG, "==OPERATION_GAME_CRASH===");
                    sendSceneGameRestart();
                    break;
                case 19:
                    LogUtils.d(TAG, "==OPERATION_GAME_RESTART===");
                    sendSceneGameRestart();
                    break;
                case 100:
                    LogUtils.e(TAG, "===================OPERATION_DEBUG_SWITCH===============");
                    break;
                case 58:
                    StateChangePayload stateChangePayload = JSON.parseObject(payload, StateChangePayload.class);
                    String stateChangeReason = "";
                    if (stateChangePayload.data != null) {
                        stateChangeReason = stateChangePayload.data.stateChangeReason;
                    }

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("errorCode", errorCode);
                    jsonObj.put("errorMsg", errorMsg2);
                    jsonObj.put("stateChangeReason", stateChangeReason);
                    doStateChangeReason(jsonObj.toString());
                    break;
                case 57:
                    //切流（断开视频流）
                    mPlayerState = 0;
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);
                    PlayStreamPayload stopPlayPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    if (isRtmpValidate(stopPlayPayload)) {
                        // restore false means control was taken, so isExchangeControl becomes
                        // true. restore true means control came back, so isExchangeControl is
                        // cleared and the state returns to 3.
                        if (!stopPlayPayload.data.restore) {
                            isExchangeControl = true;
                            CountlyUtil.recordEvent("13321");
                            SendSceneState.exchangeControlSuccess(getContext(), mListener);
                        } else {
                            isExchangeControl = false;
                            CountlyUtil.recordEvent("13323");
                            SendSceneState.exchangeControlRestoreSuccess(getContext(), mListener);
                            mPlayerState = 3;
                        }

                        curCloudServiceState = 2;
                        CloudStateSend(curCloudServiceState);
                        if (stopPlayPayload.data != null && stopPlayPayload.data.resolutionInfo != null) {
                            setResolutionList(mHmcpManager.getResolutionDatas(), stopPlayPayload.data.resolutionInfo.id, false);//重载此次的列表信息
                        }

                        if (stopPlayPayload != null && stopPlayPayload.data != null) {
                            // The old stream is released and the socket.io connection is closed
                            // before playPreparation runs with the new data. Doing it the other
                            // way would leave two streams open at once.
                            release(true);
                            disconnectSocketIo(true, true, true);
                            playPreparation(2, stopPlayPayload.data);
                        }
                        UiMessageSend(StatusCallbackUtil.getCallbackData(14, object.toString()));
                    } else {
                        if (stopPlayPayload != null && stopPlayPayload.data != null) {
                            if (!stopPlayPayload.data.restore) {
                                CountlyUtil.recordEvent("13322");
                                //当前请求的连接信息失败
                                SendSceneState.exchangeControlFail(getContext(), mListener);
                            } else {
                                CountlyUtil.recordEvent("13324");
                                SendSceneState.exchangeControlRestoreFail(getContext(), mListener);
                            }
                        } else {
                            CountlyUtil.recordEvent("13317");
                            //其他异常
                            SendSceneState.exchangeControlOtherFail(getContext(), mListener);
                        }
                        mPlayerState = 3;
                    }
                    return;
                //运营商返回，保活请求
                case 41:
                    KeepAlivePayload requestAliveMessage = com.alibaba.fastjson.JSONObject.parseObject(payload).getObject("data", KeepAlivePayload.class);
                    // With no listener the result is only recorded as an event, and
                    // mRequestAliveTimer is left scheduled.
                    if (mRequestKeepAliveListener == null) {
                        CountlyUtil.recordEvent("13319", "mRequestKeepAliveListener = null");
                        return;
                    }
                    if (requestAliveMessage == null) {
                        mRequestKeepAliveListener.onRequestAliveResult(false, "saas msg must be wrong");
                        return;
                    }

                    // The failure text is only filled when flag is false. A success reports an
                    // empty string. The pending timer is removed only after a result has been
                    // delivered.
                    mRequestKeepAliveListener.onRequestAliveResult(requestAliveMessage.flag, !requestAliveMessage.flag ? "request keepAlive failed" : "");
                    if (mRequestAliveTimer != null) {
                        removeCallbacks(mRequestAliveTimer);
                    }

                    if (!requestAliveMessage.flag){
                        CountlyUtil.recordEvent("13319", "keep-alive flag is false");
                    }

                    break;
                //运营商返回，停止保活请求
                case 43:
                    KeepAlivePayload stopAliveMessage = com.alibaba.fastjson.JSONObject.parseObject(payload).getObject("data", KeepAlivePayload.class);
                    // Same order as case 41: check the listener, then the data, report the result,
                    // then cancel mStopAliveTimer.
                    if (mRequestKeepAliveListener == null) {
                        CountlyUtil.recordEvent("13326", "mRequestKeepAliveListener = null");
                        return;
                    }
                    if (stopAliveMessage == null) {
                        mRequestKeepAliveListener.onStopAliveResult(false, "saas msg must be wrong");
                        return;
                    }
                    mRequestKeepAliveListener.onStopAliveResult(stopAliveMessage.flag, !stopAliveMessage.flag ? "stop keepAlive failed" : "");
                    if (mStopAliveTimer != null) {
                        removeCallbacks(mStopAliveTimer);
                    }

                    if (!stopAliveMessage.flag){
                        CountlyUtil.recordEvent("13326", "stop-alive flag is false");
                    }
                    break;
                //保活时长推送
                case 42:
                    CountlyUtil.recordEvent("13327");
                    if (mRequestKeepAliveListener != null){
                        mRequestKeepAliveListener.onKeepAliveTimeUp();
                    }
                    break;
                //pin码分配结果
                case 52:

                    boolean srcCancel111 = false;
                    // Only code 0 is success. masterId and pin are read only then. On failure the
                    // listener gets empty strings for both.
                    if (jsonObject.getInteger("code") == 0) {
                        srcCancel111 = true;
                    } else {
                        srcCancel111 = false;
                    }

                    String master_id111 = "";
                    String pinCode = "";
                    if (srcCancel111) {
                        CountlyUtil.recordEvent("13308");
                        PlayStreamPayloadData playStreamPayloadData = JSON.parseObject(payload, PlayStreamPayload.class).data;
                        master_id111 = playStreamPayloadData.masterId;
                        pinCode = playStreamPayloadData.pin;

                    } else {
                        CountlyUtil.recordEvent("13309",errorCode);
                    }

                    if (mOnContronListener != null) {
                        mOnContronListener.pinCodeResult(srcCancel111, master_id111, pinCode, errorMsg2);
                    }

                    break;
                //开始直播
                case 51:


                    boolean srcCancel = false;
                    // Code 0 means the live start succeeded. The listener is called either way,
                    // with the server errorMsg text.
                    if (jsonObject.getInteger("code") == 0) {
                        srcCancel = true;
                    } else {
                        srcCancel = false;
                    }

                    if (srcCancel) {
                        CountlyUtil.recordEvent("13302");
                    } else {
                        CountlyUtil.recordEvent("13303",errorCode);
                    }

                    if (mOnLivingListener != null) {
                        mOnLivingListener.start(srcCancel, errorMsg2);
                    }

                    break;
                //结束直播
                case 53:
                    boolean srcCancel1 = false;
                    if (jsonObject.getInteger("code") == 0) {
                        srcCancel1 = true;
                    } else {
                        srcCancel1 = false;
                    }

                    if (srcCancel1) {
                        CountlyUtil.recordEvent("13305");
                    } else {
                        CountlyUtil.recordEvent("13306",errorCode);
                    }

                    if (mOnLivingListener != null) {
                        mOnLivingListener.stop(srcCancel1, errorMsg2);
                    }
                    break;
                //控制权被收回
                case 54:
                    CountlyUtil.recordEvent("13315");
                    PlayStreamPayload userControlLostPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    controlLost(userControlLostPayload);
                    break;
                case 35:
                    PlayStreamPayloadData countDownData = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class).data;
                    if (countDownData != null) {
                        object = new JSONObject();
                        object.put("ahead", countDownData.ahead);
                        object.put("countDown", countDownData.countDown);
                        object.put("formatter", countDownData.formatter);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(30, object.toString()));
                    }
                    break;
                case 36:
                    PlayStreamPayloadData tipData = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class).data;
                    // A tip is forwarded only when it is not empty.
                    if (tipData != null && !TextUtils.isEmpty(tipData.tip)) {
                        object = new JSONObject();
                        object.put("tip", tipData.tip);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(31, object.toString()));
                    }
                    break;
                case 37:
                    // Playing time is forwarded only while isShowTime is set. Otherwise the
                    // message is read but ignored.
                    if (isShowTime) {
                        PlayStreamPayloadData playingTimeData = JSON.parseObject(payload, PlayStreamPayload.class).data;
                        if (playingTimeData != null) {
                            object = new JSONObject();
                            object.put("playingTime", playingTimeData.playingTime);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(32, object.toString()));
                        }
                    }
                    break;
                case 40:
                    PlayStreamPayloadData preventLockScreenData = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class).data;
                    if (preventLockScreenData != null) {
                        object = new JSONObject();
                        object.put("noInputRemainingTime", preventLockScreenData.ahead);
                        // The same "ahead" value is sent as the remaining time and also inserted
                        // into the reminder text.
                        String paramValue = StringUtils.replaceString(getMetaInfoByKey("toast_reminder_no_input"), "" + preventLockScreenData.ahead);
                        object.put("message", paramValue);
                    }
                    UiMessageSend(StatusCallbackUtil.getCallbackData(36, object.toString()));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getLocalizedMessage());
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", e.getMessage())));
        }
    }

}
