package com.privilin.hmcp.rtc.widgets;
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
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TimeUtil;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Dispatches server JSON messages by operation code into player state changes, scene reports and
 * UI callbacks. mPlayerState values used here are -3, -2, 0, 3, 4 and 5.
 */
public class BaseRtcVideoView extends IjkVideoView {

    private static final String TAG = BaseRtcVideoView.class.getSimpleName();

    /**
     * Start of the session timer. Stop and timeout scenes report whole seconds elapsed since this
     * value.
     */
    private long startPlayTime;
    private HmcpManager mHmcpManager;
    private boolean isExchangeControl;
    private OnLivingListener mOnLivingListener;
    private OnContronListener mOnContronListener;


    protected boolean isGetCloudServiceSuccess;
    private String promptMsg;
    private boolean SASS_SERVER_MAINTENANCE;

    /**
     * Sent with the stream messages as "currentNetType" in cases 5, 55 and 57.
     */
    private int currentNetType;//网络类型

    @Override
    public void handleMessage(String json) {

        if (TextUtils.isEmpty(json)) {
            // Empty or null input is reported as an error event and goes no further.
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", "empty")));
            return;
        }

        // Multi-connect handling runs first, and the message is still parsed and dispatched below
        // as usual.
        if (Constants.OPEN_MULTI_CONNECT > 0) {
            handleLinkMessage(json);
        }
        try {
            com.privilin.hmcp.beans.Message message = JSON.parseObject(json, com.privilin.hmcp.beans.Message.class);
            LogUtils.e(TAG, "handleMessage: " + json);

            // Only type 2 messages carry an operation payload. Any other type is reported with tag
            // "1", forwarded to the application as is, and goes no further.
            if (message.type != 2) {
                CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("1", "", StringUtils.encodeToBase64String(message.payload))));
                forwardMessageToApplication(message);
                return;
            }

            String msg = message.payload;
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(msg);
            // Type 2 payloads without an "operation" key are dropped silently, after logging but
            // before the event report.
            if (!jsonObject.containsKey("operation"))
                return;
            Integer operation = jsonObject.getInteger("operation");
            String errorCode = jsonObject.getString("errorCode");
            String errorMessage = jsonObject.getString("msg");
            String errorMsg = jsonObject.getString("errorMsg");
            String kqiInfoList = jsonObject.getString("data");


            LogUtils.e(TAG, "error code: " + errorCode + "  msg: " + errorMsg);
            // The full payload is reported base64-encoded under tag "2" with its operation code,
            // before any case runs, so failing cases are still recorded.
            CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("2", operation + "", StringUtils.encodeToBase64String(msg))));

            CommonPayload tempMsg = null;
            // Operation is a boxed Integer, so a payload whose "operation" key holds null throws
            // while unboxing in the switch. The catch at the end logs and reports it like any
            // other parse failure.
            switch (operation) {
                case 1:
                    SendSceneState.startWait(getContext(), mListener);
                    tempMsg = JSON.parseObject(msg, CommonPayload.class);
                    if (tempMsg != null && tempMsg.data != null) {
                        errorMsg = getIntervalTimePrompt(tempMsg, errorMsg);

                        // State -3 marks the interval wait. Case 6 uses -2 for the queue and sets
                        // it only after the queue message has been sent.
                        mPlayerState = -3;
                        addScene(1L);
                        cleanTimer();
                        object = new JSONObject();
                        object.put("message", errorMsg);
                        object.put("time", tempMsg.data.time);
                        object.put("index", tempMsg.data.index);
                        object.put("waitTotalNum", tempMsg.data.waitTotalNum);
                        // "queues" holds the queue list serialized as JSON text when present.
                        // Otherwise it holds an empty list.
                        if (tempMsg.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(tempMsg.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_INTERVAL_TIME:" + object.toString());
                        UiMessageSend(13, object.toString());
                    }
                    break;

                case 6:
                    SendSceneState.needWait(getContext(), mListener);
                    removeScene(1L);
                    // The state is reset to 0 before parsing. If the payload has no data, it stays
                    // 0 instead of moving to the queue state -2.
                    mPlayerState = 0;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    tempMsg = JSON.parseObject(msg, CommonPayload.class);
                    if (tempMsg != null && tempMsg.data != null) {
                        errorMsg = getQueuePrompt(tempMsg);

                        object = new JSONObject();
                        object.put("message", errorMsg);
                        object.put("time", tempMsg.data.time);
                        object.put("index", tempMsg.data.index);
                        object.put("waitTotalNum", tempMsg.data.waitTotalNum);
                        if (tempMsg.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(tempMsg.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_QUEUE:" + object.toString());
                        UiMessageSend(7, object.toString());
                        mPlayerState = -2;
                    }
                    break;

                case 7:
                    removeScene(1L);
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    tempMsg = JSON.parseObject(msg, CommonPayload.class);
                    errorMsg = chooseMsg(errorMsg, getMetaInfoByKey("toast_wait_tooMany"));

                    object = new JSONObject();
                    object.put("message", errorMsg);
                    if (tempMsg.data != null && tempMsg.data.queues != null) {
                        object.putOpt("queues", JSON.toJSONString(tempMsg.data.queues));
                    } else {
                        object.putOpt("queues", new ArrayList<>());
                    }
                    UiMessageSend(10, object.toString());
                    // "Too many waiting" ends the session here: the UI is told first, then the
                    // socket is closed.
                    disconnectWebSocket();
                    break;

                case 8:
                    // The cloud state field and the callback are both set to 2, keeping them in
                    // step before play stops.
                    curCloudServiceState = 2;
                    CloudStateSend(2);

                    cancelRefreshStokenTask();
                    stopPlay();
                    break;

                case 10:
                    LogUtils.d(TAG, "timeframe--OPERATION_INSTANCE_INITIATING---10");
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    // Cases 10, 9 and 11 all clear the current resolution and send the same
                    // waiting scene.
                    mCurResolution = null;
                    break;

                case 9:
                    addScene(1L);
                    mPlayerState = 4;
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("toast_instance_apply"));
                    UiMessageSend(16, promptMsg);
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;

                case 11:
                    mPlayerState = 0;
                    UiMessageSend(8, "");
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;


                case 5:
                    LogUtils.d(TAG, "=OperationStream==receive op5");
                    if (cloudPlayInfo != null) {
                        cloudPlayInfo.isGetOperationFiveSuccess = true;
                    } else {
                        LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetOperationFiveSuccess");
                    }
                    isOperationStreamUrlReceived = true;
                    // op5 continues with the stream handling shared with op55
                case 55:
                    mPlayerState = 0;
                    // This stamps the time the stream URL arrived. Case 57 stamps it the same way.
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);

                    PlayStreamPayload temp = JSON.parseObject(msg, PlayStreamPayload.class);
                    if (temp != null && temp.data != null) {
                        CountlyUtil.recordEvent("12242", "receive op5, reconnectStream = " + temp.data.reconnectStream);
                        // A reconnect re-prepares the player first. Sound and video are then left
                        // off further down.
                        if (temp.data.reconnectStream) {
                            isReconnectStream = true;
                            LogUtils.d(TAG, "reconnectStream call rePreparation() =OperationStream");
                            rePreparation();
                        }

                        // The pending timer, such as the op62 "wait operation five" timer, is
                        // cleared only when the payload passes RTC validation. Otherwise it keeps
                        // running.
                        if (isRtcValidate(temp)) {
                            cleanTimer();//清理定时器
                        }

                        if (operation == 55) {
                            boolean result;
                            // getInteger returns null when "code" is absent, and comparing it to 0
                            // then throws while unboxing. The same applies in cases 52, 51 and 53.
                            if (jsonObject.getInteger("code") == 0) {
                                result = true;
                            } else {
                                result = false;
                            }
                            if (result) {
                                CountlyUtil.recordEvent("13313");
                                getContronResult(result, errorMessage);
                            } else {
                                CountlyUtil.recordEvent("13314", errorCode);
                                // On failure, the server's message is replaced by the local
                                // pin-code error string. Only the error code goes to the event
                                // report.
                                getContronResult(result, getString(R.string.pin_code_error));
                            }
                            curCloudServiceState = 2;
                            CloudStateSend(2);
                            // The resolution id is recorded and the list refreshed only for op55.
                            // Op5 takes its resolution elsewhere.
                            if (temp.data != null && temp.data.resolutionInfo != null) {
                                currenteResolutionID = temp.data.resolutionInfo.id;
                                setResolutionList(mHmcpManager.getResolutionDatas(), temp.data.resolutionInfo.id, false);
                            }
                        }

                        // temp.data is known to be non-null here because of the check above. A
                        // reconnect stream skips turning sound and video back on.
                        if (!temp.data.reconnectStream) {
                            LogUtils.d(TAG, "=OperationStream==turn on Video and Sound");
                            if (!isAudioMute) {
                                turnOnSound();
                            }//  恢复音频
                            CountlyUtil.recordEvent("13063", "receive op5, turn on video");
                            if (cloudPlayInfo != null) {
                                cloudPlayInfo.isTurnOnVideoSuccess = true;
                            } else {
                                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isTurnOnVideoSuccess");
                            }
                            turnOnVideo();//  恢复图像
                            currentApkType = 2;

                            // The start-play callback fires only once per session, however many
                            // op5 or op55 messages arrive.
                            if (!isStartPlayCallBack) {
                                UiMessageSend(2, "");
                                isStartPlayCallBack = true;
                            }

                            // The first-frame callback fires here only if the first frame arrived
                            // before op5. The play info is then disabled and reset, so the same
                            // flags are not reported twice.
                            if (isFirstFrameArrived) {
                                LogUtils.d(TAG, "=OperationStream==isFirstFrameArrived is true, firstFrameArrival");
                                CountlyUtil.recordEvent("12045");
                                SendSceneState.firstFrameArrival(getContext(), mListener);

                                UiMessageSend(102, "");//首帧到达回调

                                if (cloudPlayInfo != null) {
                                    cloudPlayInfo.disable();
                                    cloudPlayInfo.reset();
                                } else {
                                    LogUtils.d(TAG, "cloudPlayInfo == null,can't disable and reset");
                                }
                            }
                        }
                        LogUtils.e(TAG, "OperationStream--OPERATION_STREAM_URL---5===" + curConnectState + "  " + currentApkType);
                        if (temp != null) {
                            if (temp.data != null) {
                                // The stream is prepared only while the connection state is 0. A
                                // repeated op5 on a live connection still sends the UI message
                                // below.
                                if (curConnectState == 0) {
                                    playPreparation(2,temp.data);
                                }
                            }
                        }
                        UiMessageSend(14, object.toString());

                        // KQI data from op5 or op55 is forwarded only when non-empty. Op3 reads it
                        // from the top-level "data" string instead.
                        if (temp != null && temp.data != null && !TextUtils.isEmpty(temp.data.kqiInfoList)) {//返回KQI上报数据
                            UiMessageSend(48, temp.data.kqiInfoList);
                            LogUtils.d(TAG, "OP-5,KQIInfoList = " + temp.data.kqiInfoList);
                        }
                    }
                    break;

                case 2:
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage",
                            errorMsg), 11);
                    // Release and state reset happen before the stop scene is sent, so the scene
                    // reports on a player that is already released.
                    release(object.toString());
                    resetState();
                    // Durations are whole seconds since startPlayTime. For example, 90,500 ms
                    // gives 90. The other stop scenes below use the same formula.
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_no_operation));
                    break;

                case 3:
                    LogUtils.d(TAG, "==OPERATION_HMCP_ERROR===");
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg);
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    if (!TextUtils.isEmpty(kqiInfoList)) {
                        UiMessageSend(48, kqiInfoList);
                        LogUtils.d(TAG, "OP-3,KQIInfoList = " + kqiInfoList);
                    }
                    break;

                case 18:
                    LogUtils.d(TAG, "==OPERATION_GAME_CRASH===");
                    sendSceneGameRestart();
                    break;
                case 19:
                    LogUtils.d(TAG, "==OPERATION_GAME_RESTART===");
                    sendSceneGameRestart();
                    break;

                case 32:
                    LogUtils.d(TAG, "==OPERATION_GAME_ARCHIVING===");
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg);
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    break;

                case 21:
                    mPlayerState = 5;
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("toast_open_same_game"));
                    // Cases 21 and 22 use the same pattern: the server message is preferred over
                    // the local tip, and each uses its own callback code, 27 or 24.
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage",
                            promptMsg), 27);
                    release(object.toString());
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_multi_inst));
                    break;

                case 22:
                    mPlayerState = 5;
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("tips_forced_offline_action"));
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage",
                            promptMsg), 24);
                    release(object.toString());
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_token_expire));
                    break;


                case 62:
                    LogUtils.d(TAG, "=OperationStream==receive op4.5");
                    CountlyUtil.recordEvent("12241", "receive op4.5");
                    // Once op5 has been handled, a late op62 must not re-prepare the stream.
                    // Returning here skips the timer below as well.
                    if (isOperationStreamUrlReceived) {
                        LogUtils.d(TAG, "already receive op5, this op4.5 is untreated");
                        CountlyUtil.recordEvent("12054", "already receive op5, this op4.5 is untreated");
                        return;
                    }

                    isOperationStreamUrlPreReceived = true;
                    // The RTMP switch runs before the op62 payload is parsed, so the preparation
                    // below uses the switched streaming mode.
                    if (mNeedToSwitchRtmp) {
                        doSwitchToRtmpStreaming();
                        mNeedToSwitchRtmp = false;
                    }
                    PlayStreamPayload temps = JSON.parseObject(msg, PlayStreamPayload.class);
                    if (temps != null && temps.data != null) {
                        rePreparation();

                        playPreparation(1, temps.data);
                    }
                    // 等待第五条消息
                    startTimer(Constants.FIRST_FRAME_TIMEOUT, Constants.FIRST_FRAME_TIMEOUT,
                            3, "wait operation five");
                    break;

                case 58:
                    // A missing data block gives an empty reason instead of skipping the callback.
                    StateChangePayload stateChangePayload = JSON.parseObject(msg, StateChangePayload.class);
                    String stateChangeReason = "";
                    if (stateChangePayload.data != null) {
                        stateChangeReason = stateChangePayload.data.stateChangeReason;
                    }
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("errorCode", errorCode);
                    errorJson.put("errorMsg", errorMsg);
                    errorJson.put("stateChangeReason", stateChangeReason);
                    doStateChangeReason(errorJson.toString());
                    break;

                case 57:
                    mPlayerState = 0;
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);

                    PlayStreamPayload lostPayload = JSON.parseObject(msg, PlayStreamPayload.class);
                    if (isRtcValidate(lostPayload)) {
                        // restore == false means control was taken over. restore == true means
                        // control was handed back, and the player returns to state 3.
                        if (!lostPayload.data.restore) {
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
                        CloudStateSend(2);
                        if (lostPayload.data != null && lostPayload.data.resolutionInfo != null) {
                            setResolutionList(mHmcpManager.getResolutionDatas(), lostPayload.data.resolutionInfo.id, false);
                        }
                        // Order matters here: the current stream and socket are torn down before
                        // the new stream is prepared from the same payload.
                        if (lostPayload != null && lostPayload.data != null) {
                            release(true);
                            disconnectSocketIo(true, true, true);
                            playPreparation(2,lostPayload.data);
                        }
                        UiMessageSend(14, object.toString());

                    } else {
                        // Failures are reported by direction when the payload parsed. An unparsed
                        // payload falls to the generic failure.
                        if (lostPayload != null && lostPayload.data != null) {
                            if (!lostPayload.data.restore) {
                                CountlyUtil.recordEvent("13322");
                                SendSceneState.exchangeControlFail(getContext(), mListener);
                            } else {
                                CountlyUtil.recordEvent("13324");
                                SendSceneState.exchangeControlRestoreFail(getContext(), mListener);
                            }

                        } else {
                            CountlyUtil.recordEvent("13317");
                            SendSceneState.exchangeControlOtherFail(getContext(), mListener);
                        }
                        mPlayerState = 3;
                    }
                    break;

                case 16:
                    // The maintenance flag is set even when the payload is missing. The scene
                    // message below is always sent, but stopping play needs a parsed endTimeText.
                    SASS_SERVER_MAINTENANCE = true;
                    StopServicePayload stopServicePayload = JSON.parseObject(msg, StopServicePayload.class);
                    if (stopServicePayload != null && stopServicePayload.data != null) {
                        promptMsg = chooseMsg(errorMsg, StringUtils.replaceString(getMetaInfoByKey("tips_saas_already_stopped"), stopServicePayload.data.endTimeText));
                        mPlayerState = 4;
                        UiMessageSend(19, promptMsg);

                        stopPlay();
                    }


                    sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_start));
                    break;
                case 14:
                    PauseServicePayload payload = JSON.parseObject(msg, PauseServicePayload.class);
                    String time = "";
                    if (payload != null && payload.data != null) {
                        time = payload.data.timeStr;
                    }
                    object = new JSONObject();
                    // While playing (state 3), only a countdown warning is shown and the state is
                    // left unchanged. Otherwise the default stop tip is shown and the state moves
                    // to 4.
                    if (mPlayerState == 3) {
                        String timeStr = getMetaInfoByKey("toast_saas_ready_to_stop", time);
                        object.put("errorMessage", timeStr);
                        UiMessageSend(17, object.toString());
                    } else {
                        String tip = getMetaInfoByKey("tips_saas_to_stop");
                        promptMsg = chooseMsg(errorMsg, tip);
                        object.put("errorMessage", promptMsg);
                        UiMessageSend(17, object.toString());
                        mPlayerState = 4;
                    }

                    sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));
                    break;
                case 13:
                    LogUtils.i(TAG, "===================OPERATION_RESUME_SAAS_SERVER===============");
                    break;

                case 12:
                    LogUtils.e(TAG, "timeframe===================OPERATION_SWITCHING_RESOLUTION===============");

                    break;

                case 100:
                    LogUtils.e(TAG, "===================OPERATION_DEBUG_SWITCH===============");
                    break;

                case 15:
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("tips_saas_to_stop"));
                    object = new JSONObject();
                    object.put("errorMessage", promptMsg);
                    UiMessageSend(18, object.toString());

                    // State 3 is kept, and no scene message is sent, while playing. Any other
                    // state moves to 4.
                    if (mPlayerState != 3) {
                        mPlayerState = 4;
                        sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));
                    }
                    break;
                case 35:
                    PlayStreamPayloadData countDownData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (countDownData != null) {
                        object = new JSONObject();
                        object.put("ahead", countDownData.ahead);
                        object.put("countDown", countDownData.countDown);
                        object.put("formatter", countDownData.formatter);
                        UiMessageSend(30, object.toString());
                    }
                    break;
                case 36:
                    PlayStreamPayloadData tipData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (tipData != null && !TextUtils.isEmpty(tipData.tip)) {
                        object = new JSONObject();
                        object.put("tip", tipData.tip);
                        UiMessageSend(31, object.toString());
                    }
                    break;
                case 37:
                    if (isShowTime) {
                        PlayStreamPayloadData heartBeat = JSON.parseObject(msg, PlayStreamPayload.class).data;
                        if (heartBeat != null) {
                            object = new JSONObject();
                            object.put("playingTime", heartBeat.playingTime);
                            UiMessageSend(32, object.toString());
                        }
                    }
                    break;
                case 40:
                    PlayStreamPayloadData noInputData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (noInputData != null) {
                        object = new JSONObject();
                        object.put("noInputRemainingTime", noInputData.ahead);
                        String noInputMessage = StringUtils.replaceString(getMetaInfoByKey("toast_reminder_no_input"), "" + noInputData.ahead);
                        object.put("message", noInputMessage);
                    }
                    // The UI message is sent even when the payload has no data.
                    UiMessageSend(36, object.toString());
                    break;
                case 4:
                    PlayStreamPayloadData gameOverData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (gameOverData != null) {
                        promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("prompt_game_over"));
                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        object.put("finishByServer", gameOverData.finishByServer);
                        object.put("finishTip", gameOverData.finishTip);
                        UiMessageSend(15, object.toString());
                        // A server-side finish releases the player and reports a stop. The break
                        // skips the timeout scene, which is sent only for other finishes. The same
                        // object, already sent to the UI, gets status and errorCode added for
                        // release.
                        if (gameOverData.finishByServer) {
                            mPlayerState = 5;
                            object.put("status", 15);
                            object.put("errorCode", errorCode);
                            release(object.toString());
                            sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_time_limit));
                            break;
                        }
                        sendSceneTimeoutMessage(((System.currentTimeMillis() - startPlayTime) / 1000));
                    }
                    break;

                case 41:
                    KeepAlivePayload keepAlivePayload = com.alibaba.fastjson.JSONObject.parseObject(msg).getObject("data", KeepAlivePayload.class);
                    // With no listener, the method returns without parsing errors being surfaced
                    // and without removing the request timer.
                    if (mRequestKeepAliveListener == null) {
                        CountlyUtil.recordEvent("13319", "mRequestKeepAliveListener = null");
                        return;
                    }
                    if (keepAlivePayload == null) {
                        mRequestKeepAliveListener.onRequestAliveResult(false, "saas msg must be wrong");
                        return;
                    }

                    mRequestKeepAliveListener.onRequestAliveResult(keepAlivePayload.flag, !keepAlivePayload.flag ? "request keepAlive failed" : "");

                    // The pending keep-alive timer is removed only after a parsed reply has been
                    // delivered. A null payload returns first and leaves the timer in place.
                    if (mRequestAliveTimer != null) removeCallbacks(mRequestAliveTimer);
                    if (!keepAlivePayload.flag) CountlyUtil.recordEvent("13319", "keep-alive flag is false");
                    break;
                case 42:
                    CountlyUtil.recordEvent("13327");
                    if (mRequestKeepAliveListener != null) mRequestKeepAliveListener.onKeepAliveTimeUp();
                    break;

                case 43:
                    KeepAlivePayload stopKeepAlivePayload = com.alibaba.fastjson.JSONObject.parseObject(msg).getObject("data", KeepAlivePayload.class);
                    if (mRequestKeepAliveListener == null) {
                        CountlyUtil.recordEvent("13326", "mRequestKeepAliveListener = null");
                        return;
                    }
                    if (stopKeepAlivePayload == null) {
                        mRequestKeepAliveListener.onStopAliveResult(false, "saas msg must be wrong");
                        return;
                    }
                    mRequestKeepAliveListener.onStopAliveResult(stopKeepAlivePayload.flag, !stopKeepAlivePayload.flag ? "stop keepAlive failed" : "");

                    // As in case 41, the stop timer is removed only after a parsed reply reaches
                    // the listener.
                    if (mStopAliveTimer != null) removeCallbacks(mStopAliveTimer);
                    if (!stopKeepAlivePayload.flag) CountlyUtil.recordEvent("13326", "stop-alive flag is false");

                    break;

                case 52:
                    // masterId and pin stay empty on failure, so the listener always gets non-null
                    // strings.
                    boolean result;
                    String masterId = "";
                    String pin = "";
                    if (jsonObject.getInteger("code") == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                    if (result) {
                        CountlyUtil.recordEvent("13308");
                        PlayStreamPayload playStreamPayload = com.alibaba.fastjson.JSON.parseObject(msg, PlayStreamPayload.class);
                        masterId = playStreamPayload.data.masterId;
                        pin = playStreamPayload.data.pin;
                    } else {
                        CountlyUtil.recordEvent("13309", errorCode);
                    }

                    if (mOnContronListener != null) {
                        mOnContronListener.pinCodeResult(result, masterId, pin, errorMsg);
                    }
                    break;

                case 51:
                    boolean isSuccess;
                    if (jsonObject.getInteger("code") == 0) {
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                    }
                    if (isSuccess) {
                        CountlyUtil.recordEvent("13302");
                    } else {
                        CountlyUtil.recordEvent("13303", errorCode);
                    }

                    if (mOnLivingListener != null) {
                        mOnLivingListener.start(isSuccess, errorMsg);
                    }
                    break;

                case 53:
                    boolean isSuccessStop;
                    if (jsonObject.getInteger("code") == 0) {
                        isSuccessStop = true;
                    } else {
                        isSuccessStop = false;
                    }
                    if (isSuccessStop) {
                        CountlyUtil.recordEvent("13305");
                    } else {
                        CountlyUtil.recordEvent("13306", errorCode);
                    }

                    if (mOnLivingListener != null) {
                        mOnLivingListener.stop(isSuccessStop, errorMsg);
                    }
                    break;

                case 54:
                    CountlyUtil.recordEvent("13315");
                    PlayStreamPayload playStreamPayload_con = com.alibaba.fastjson.JSON.parseObject(msg, PlayStreamPayload.class);
                    controlLost(playStreamPayload_con);
                    break;
            }
        } catch (Exception e) {
            // Every exception in parsing or dispatch ends up here and is reported with code -1000,
            // the same code used for empty input.
            LogUtils.e(TAG, e.getLocalizedMessage());
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", e.getMessage())));
        }
    }


}
