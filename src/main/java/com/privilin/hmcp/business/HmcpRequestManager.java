/*
 * Drives one play against the SaaS server. requestData, getCloudService, the reapply and
 * switchResolution all go through requestCloudService. It keeps at most one cloud-service call,
 * retries unanswered ones on a timer, and on success stores the cid, access key and access URL and
 * then opens the access link. Other requests send that stored cid and key, so they belong after a
 * cloud service was obtained. Access-link events reach the listener as onResponse codes 1, -1 and
 * 2, a stream-type change as 4, and a failed resolution switch as 201.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.GetSwitchStreamTypeResult;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.RequestPreCheck;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnEnableHighBitrateListener;
import com.privilin.hmcp.listeners.OnGetControlResultListener;
import com.privilin.hmcp.listeners.OnGetSwitchStreamTypeResultListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SaaS requests of a play, over HTTP (POST of a JSON body to Constants.SAAS_URL + path; the
 * answer is {"code": 0, "data": {...}} or another code with "msg"), and the access link that the
 * cloud service names. Every call into the listeners runs on the main thread.
 */
public class HmcpRequestManager {
    private static final String TAG = "HmcpRequestManager";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by every manager, so cancelTagged and the timeouts cover all requests: 10
     * s to connect and 15 s to read.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Every answer is posted here, so no SaasAnswer ever runs on OkHttp's callback threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The error code of a request that got no answer. */
    public static final String ERROR_NO_ANSWER = "100099002";
    /**
     * The wait before each retry of an unanswered cloud-service request. With the default three
     * retries, a silent server is given up after four tries and about six seconds of waiting on
     * top of the timeouts.
     */
    private static final long RETRY_DELAY = 2000;

    /**
     * These are static, so they are shared by the process and sent with every playBody; each stays
     * empty until assigned.
     */
    public static String clientISP = "";
    public static String clientProvince = "";
    public static String clientCity = "";
    /** The least seconds of play that the server archives on stop. */
    public static int mArchiveMinSeconds;

    /** Set once the cloud service is stopped; a new requestData clears it. */
    public boolean isStopPlay;

    /** The answer to one SaaS request, on the main thread. */
    public interface SaasAnswer {
        void ok(JSONObject data);

        void fail(String code, String msg);
    }

    protected Context mContext;
    private HmcpSaasRequestListener mListener;
    private IWebSocket mWebSocket;
    private HmcpPlayerListener mPlayerListener;
    private CloudPlayInfo mCloudPlayInfo;
    private String mResolutionId;
    private UserInfo mUserInfo;
    private IntentExtraData mExtraData;
    private String mConfigInfo;
    private boolean mHighBitrateEnable;
    private boolean mIsAhead;
    private int mPlayTime;
    /**
     * Counts retries after the first try, not total tries; initConfigInfo may replace it.
     */
    private int mRetryTimes = 3;
    /**
     * Starts empty so playBody works before requestData; after that it is the caller's Bundle
     * itself, so later changes to that Bundle show up in request bodies.
     */
    private Bundle mParams = new Bundle();
    private String mStreamType;
    private String mCloudId;
    private String mAccessKeyId;
    private String mAccessUrl;
    private boolean mTransferOpen;
    /**
     * Keyed by stream type. It is replaced whole when an answer carries meta and left as it was
     * when the answer has none.
     */
    private Map<String, List<ResolutionInfo>> mResolutions = new HashMap<>();
    /**
     * The gate for connect2Access. setAllowConnect2Access can close it, and requestData and a
     * successful requestControl reopen it.
     */
    private boolean mAllowConnect2Access = true;
    /**
     * Set while a cloud-service call is in flight and cleared when it answers or a stop cancels
     * it. During a retry delay it is null, so preCheck allows a new request then.
     */
    private Call mCloudServiceCall;
    /**
     * The pending retry, kept so cancelRetryTimer and a newer request can drop it.
     */
    private Runnable mRetryTask;
    /**
     * The last URL per kind from setStartNetData, used to label the net text lines.
     */
    private final Map<String, String> mNetUrls = new HashMap<>();
    private final ArrayList<String> mNetText = new ArrayList<>();

    /**
     * Forwards access-link events to the listener; binary frames are only logged.
     */
    private final WebSocketManager.SimpleInstanceConnectionHandler mAccessHandler =
            new WebSocketManager.SimpleInstanceConnectionHandler() {
        @Override
        public void onMessage(byte[] data, boolean isBinary) {
            LogUtils.d(TAG, "access link binary of " + data.length + " bytes dropped");
        }

        @Override
        public void onTextMessage(String message) {
            if (mListener != null) {
                mListener.handleMessage(message);
            }
        }

        @Override
        public void onConnect(boolean isReconnect) {
            // Code 1 means connected, and data "reconnect" tells a reconnect apart from the first
            // connect.
            respond(1, isReconnect ? "reconnect" : "");
        }

        @Override
        public void onDisconnect(int code, String reason, boolean wasConnected) {
            // Code -1 with "code:reason"; for example, close code 1000 with reason bye gives
            // "1000:bye".
            respond(-1, code + ":" + reason);
        }

        @Override
        public void onHeartBeatSuccess() {
            // Code 2 for each successful heartbeat.
            respond(2, "");
        }
    };

    protected HmcpRequestManager(Context context) {
        mContext = context;
    }

    /** Posts body to the SaaS server's path; the answer comes on the main thread, none for a cancelled call. */
    public static Call post(String path, org.json.JSONObject body, final SaasAnswer answer) {
        // The URL is SAAS_URL followed directly by path, with no separator added.
        Request request = new Request.Builder().url(Constants.SAAS_URL + path)
                .post(RequestBody.create(JSON_TYPE, body.toString())).build();
        Call call = CLIENT.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call answers nowhere, so a superseded or stopped request cannot
                // reach its caller.
                if (!call.isCanceled()) {
                    // e.getMessage may be null, and String.valueOf then passes the text "null".
                    MAIN.post(() -> answer.fail(ERROR_NO_ANSWER, String.valueOf(e.getMessage())));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's thread, before the hop, so the main thread
                // does no network reading.
                String text = response.body() != null ? response.body().string() : "";
                JSONObject json = null;
                try {
                    // A non-2xx status or text that will not parse leaves json null. The
                    // main-thread step turns that into ERROR_NO_ANSWER, so retries cover broken
                    // answers as well as missing ones.
                    json = response.isSuccessful() ? JSON.parseObject(text) : null;
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, path + " answered " + text);
                }
                final JSONObject answerJson = json;
                MAIN.post(() -> {
                    // Checked again after the hop, so a call cancelled between the response and
                    // this run is still silenced.
                    if (call.isCanceled()) {
                        return;
                    }
                    if (answerJson == null) {
                        answer.fail(ERROR_NO_ANSWER, "HTTP " + response.code());
                    } else if (answerJson.getIntValue("code") != 0) {
                        answer.fail(answerJson.getString("code"), answerJson.getString("msg"));
                    } else {
                        JSONObject data = answerJson.getJSONObject("data");
                        // A success without data still hands ok an empty object, so handlers never
                        // see null.
                        answer.ok(data != null ? data : new JSONObject());
                    }
                });
            }
        });
        return call;
    }

    /** Cancels the SDK client's queued and running requests that carry tag. */
    public static void cancelTagged(Object tag) {
        // Both queued and running calls are checked, since a call still waiting in the dispatcher
        // would otherwise be missed.
        List<Call> calls = new ArrayList<>(CLIENT.dispatcher().queuedCalls());
        calls.addAll(CLIENT.dispatcher().runningCalls());
        for (Call call : calls) {
            // Matching uses tag.equals, so tag must be non-null and equal tags match even when
            // they are different objects.
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public void setHmcpSaasRequestListener(HmcpSaasRequestListener listener) {
        mListener = listener;
    }

    public void setWebSocketManager(IWebSocket webSocket) {
        mWebSocket = webSocket;
    }

    public void setHmcpPlayerListener(HmcpPlayerListener listener) {
        mPlayerListener = listener;
    }

    public void setCloudPlayInfo(CloudPlayInfo cloudPlayInfo) {
        mCloudPlayInfo = cloudPlayInfo;
    }

    public void setResolutionID(String resolutionId) {
        mResolutionId = resolutionId;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void setExtraData(IntentExtraData extraData) {
        mExtraData = extraData;
    }

    public void setConfigInfo(String configInfo) {
        mConfigInfo = configInfo;
    }

    public void setHighBitrateEnable(boolean enable) {
        mHighBitrateEnable = enable;
    }

    public void setIsAhead(boolean isAhead) {
        mIsAhead = isAhead;
    }

    public void setmPlayTime(int playTime) {
        mPlayTime = playTime;
    }

    /** Takes the request settings and the ping2 interval rules of the configuration that HmcpManager.init fetched. */
    public void initConfigInfo() {
        // A missing requestRetryTimes keeps the default of three retries.
        JSONObject config = HmcpManager.getInstance().getConfig();
        Integer retryTimes = config.getInteger("requestRetryTimes");
        if (retryTimes != null) {
            mRetryTimes = retryTimes;
        }
        // ping2Interval is handed over as a raw string, or null when absent.
        HmInputTransDevice.getInstance().setPing2Interval(config.getString("ping2Interval"));
    }

    public void setAllowConnect2Access(boolean allow) {
        mAllowConnect2Access = allow;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public String getAccessKeyId() {
        return mAccessKeyId;
    }

    public boolean getTransferOpen() {
        return mTransferOpen;
    }

    /** The stream type of the current play ("WEBRTC" or "RTMP"). */
    public String getStreamType() {
        return mStreamType;
    }

    /** The resolutions the game offers for the current stream type. */
    public List<ResolutionInfo> getResolutionDatas() {
        // Null when no meta has arrived yet or the game lists nothing for this stream type.
        return mResolutions.get(mStreamType);
    }

    /**
     * Asks for a cloud service ("211") with the play's parameters, then opens the access link. With
     * is_change_stream_type the service of the stream being switched goes on: onResponse(4).
     */
    public void requestData(Bundle params) {
        mParams = params;
        mStreamType = params.getString("streamType");
        // A stream-type change keeps the current service: only params and the type are taken.
        // onResponse(4) is posted rather than called, so it runs after the caller returns.
        if (params.getBoolean("is_change_stream_type")) {
            MAIN.post(() -> respond(4, ""));
            return;
        }
        // Clears the previous play's state, so preCheck and the access gate start over and no old
        // cid or URL outlives the new request.
        isStopPlay = false;
        mAllowConnect2Access = true;
        mCloudId = null;
        mAccessKeyId = null;
        mAccessUrl = null;
        // isFirst true marks this play's first service when onGetCloudServiceSuccess is called.
        requestCloudService("sdk/cloudService", playBody(), true, 0);
    }

    /** Asks again for the current cloud id's service: entryQueue 1 to enter the queue, refresh 1 after a lost stream. */
    public void getCloudService(int entryQueue, int refresh) {
        // Reuses the stored params, so requestData should have run; isFirst is false here.
        org.json.JSONObject body = playBody();
        put(body, "entryQueue", entryQueue);
        put(body, "refresh", refresh);
        requestCloudService("sdk/cloudService", body, false, 0);
    }

    /** Re-applies for the current cloud id's service, after the stream addresses did not come. */
    public void getReCloudServiceRequestV2() {
        org.json.JSONObject body = playBody();
        put(body, "reapply", true);
        requestCloudService("sdk/cloudService", body, false, 0);
    }

    public boolean isGetCloudServiceRequestV2Requesting() {
        // Also false during a retry delay, when no call is out.
        return mCloudServiceCall != null;
    }

    /** A cloud-service request may go out unless one is in flight or the play has stopped. */
    public RequestPreCheck preCheck(int reqType) {
        RequestPreCheck check = new RequestPreCheck();
        // After a stop, msg names the stop, because isStopPlay is checked before the in-flight
        // call.
        check.requestAllow = !isStopPlay && mCloudServiceCall == null;
        check.msg = isStopPlay ? "play stopped, request " + reqType + " refused"
                : mCloudServiceCall != null ? "a cloud service request is in flight, request " + reqType + " refused" : "";
        return check;
    }

    /** Switches the current cloud service to another resolution; a failure gives onResponse(201, msg). */
    public void switchResolution(String resolutionId, int frameRate) {
        // Stored first so playBody carries the new id; if the switch fails, later requests still
        // ask for it.
        mResolutionId = resolutionId;
        org.json.JSONObject body = playBody();
        put(body, "resolutionId", resolutionId);
        put(body, "frameRate", frameRate);
        // This path never retries: any failure goes straight to onResponse(201).
        requestCloudService("sdk/switchResolution", body, false, 0);
    }

    /** Opens (or reopens) the access link that the cloud service named, unless stopping forbade it. */
    public void connect2Access(int gotCloudService, boolean reconnect) {
        if (!mAllowConnect2Access || mWebSocket == null || TextUtils.isEmpty(mAccessUrl)) {
            LogUtils.e(TAG, "connect2Access refused: allowed=" + mAllowConnect2Access + ", url=" + mAccessUrl);
            return;
        }
        // Appends with & when the URL already has a query, so "…?k=1" gives
        // "…?k=1&got=1&reconnect=0", while a URL with no query gets "?got=1&reconnect=0".
        String url = mAccessUrl + (mAccessUrl.contains("?") ? "&" : "?")
                + "got=" + gotCloudService + "&reconnect=" + (reconnect ? 1 : 0);
        mWebSocket.connect2Access(url, mAccessHandler);
    }

    /** Releases the instance on the server, once; later requests are refused until a new requestData. */
    public void stopCloudService() {
        // Runs before the stopped check, so a repeated stop still kills any retry or call started
        // since.
        cancelRetryTimer();
        if (mCloudServiceCall != null) {
            mCloudServiceCall.cancel();
            mCloudServiceCall = null;
        }
        // Only the first stop reaches the server; later ones only cancel.
        if (isStopPlay) {
            return;
        }
        isStopPlay = true;
        // With no cid nothing is released, yet isStopPlay stays set and still blocks further
        // requests.
        if (TextUtils.isEmpty(mCloudId)) {
            return;
        }
        org.json.JSONObject body = sessionBody();
        put(body, "archiveMinSeconds", mArchiveMinSeconds);
        // statusCode is empty when no play info was set.
        put(body, "statusCode", mCloudPlayInfo != null ? mCloudPlayInfo.toStatusCode() : "");
        post("sdk/stopCloudService", body, logged("stopCloudService"));
    }

    public void cancelRetryTimer() {
        if (mRetryTask != null) {
            MAIN.removeCallbacks(mRetryTask);
            mRetryTask = null;
        }
    }

    public void enableHighBitrate(boolean enable, final OnEnableHighBitrateListener listener) {
        // Stored before the answer, so later playBody calls send the new value even if the server
        // refuses it.
        mHighBitrateEnable = enable;
        org.json.JSONObject body = sessionBody();
        put(body, "enable", enable);
        post("sdk/highBitrate", body, new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void fail(String code, String msg) {
                if (listener != null) {
                    listener.onFail(code + "-" + msg);
                }
            }
        });
    }

    /** Takes over the running game cid; the answer names the game, then the access link opens. */
    public void requestControl(String cid, String pinCode, String accessKeyID, boolean isIPV6, boolean enableHighBitRate,
                               final OnContronListener contronListener, final OnGetControlResultListener resultListener) {
        org.json.JSONObject body = playBody();
        put(body, "cid", cid);
        put(body, "pinCode", pinCode);
        put(body, "accessKeyId", accessKeyID);
        put(body, "isIPV6", isIPV6);
        put(body, "enableHighBitRate", enableHighBitRate);
        post("sdk/control", body, new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                // Only a successful takeover replaces the ids and reopens the gates; the result
                // listener runs before the link opens, with got=1 and no reconnect.
                mCloudId = cid;
                mAccessKeyId = accessKeyID;
                mAccessUrl = data.getString("accessUrl");
                isStopPlay = false;
                mAllowConnect2Access = true;
                if (resultListener != null) {
                    resultListener.getControlResult(data.toJavaObject(ContronResult.class));
                }
                connect2Access(1, false);
            }

            @Override
            public void fail(String code, String msg) {
                if (contronListener != null) {
                    contronListener.contronResult(false, code + "-" + msg);
                }
            }
        });
    }

    /** Asks for the pin code of cloudId; it comes as operation 52 on the access link. */
    public void requestPinCode(String cloudId, final OnContronListener listener) {
        org.json.JSONObject body = sessionBody();
        put(body, "cid", cloudId);
        post("sdk/pinCode", body, new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                // Success only logs, since the pin code itself arrives later on the access link.
                LogUtils.d(TAG, "pin code requested for " + cloudId);
            }

            @Override
            public void fail(String code, String msg) {
                if (listener != null) {
                    listener.pinCodeResult(false, null, null, code + "-" + msg);
                }
            }
        });
    }

    /** Starts living; the result comes as operation 51 on the access link. */
    public void requestStartLiving(String cloudId, String playerId, String roomId, final OnLivingListener listener) {
        org.json.JSONObject body = sessionBody();
        put(body, "cid", cloudId);
        put(body, "playerId", playerId);
        put(body, "roomId", roomId);
        post("sdk/living/start", body, livingAnswer(listener, true));
    }

    /** Stops living; the result comes as operation 53 on the access link. */
    public void requestStopLiving(String cloudId, String playerId, final OnLivingListener listener) {
        org.json.JSONObject body = sessionBody();
        put(body, "cid", cloudId);
        put(body, "playerId", playerId);
        post("sdk/living/stop", body, livingAnswer(listener, false));
    }

    public void updateGameUID(Bundle bundle, final OnUpdataGameUIDListener listener) {
        org.json.JSONObject body = sessionBody();
        putAll(body, bundle);
        post("sdk/gameUid", body, new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                if (listener != null) {
                    listener.success(data.getBooleanValue("enableUserGiftFunction"));
                }
            }

            @Override
            public void fail(String code, String msg) {
                if (listener != null) {
                    listener.fail(code + "-" + msg);
                }
            }
        });
    }

    /** Asks how the current cloud service can change its stream type, and the addresses to use. */
    public void getSwitchStreamTypeRequest(final OnGetSwitchStreamTypeResultListener listener) {
        org.json.JSONObject body = sessionBody();
        put(body, "streamType", mStreamType);
        post("sdk/switchStreamType", body, new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                if (listener != null) {
                    listener.getSwitchStremTypeResult(data.toJavaObject(GetSwitchStreamTypeResult.class));
                }
            }

            @Override
            public void fail(String code, String msg) {
                // A failure is only recorded as an event, and the listener is not called.
                CountlyUtil.recordErrorEvent("getSwitchStreamTypeRequest failed " + code + ":" + msg);
            }
        });
    }

    public void setStartNetData(String kind, String url, long time) {
        // Only the URL is kept; a second start of the same kind overwrites the first.
        mNetUrls.put(kind, url);
    }

    /** Adds a line "kind url result detail cost ms" to the net text. */
    public void setResultNetData(String kind, String result, String detail, long startTime) {
        // For example, kind ws, URL u, result ok, empty detail, started 120 ms ago gives "ws u ok
        // 120ms"; a kind never started prints null as its URL.
        mNetText.add(kind + " " + mNetUrls.get(kind) + " " + result + (TextUtils.isEmpty(detail) ? "" : " " + detail)
                + " " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public ArrayList getNetText() {
        // Returns a copy, so callers cannot change the collected lines.
        return new ArrayList<>(mNetText);
    }

    public void clearNetText() {
        mNetText.clear();
        mNetUrls.clear();
    }

    private void requestCloudService(String path, org.json.JSONObject body, boolean isFirst, int attempt) {
        // Drops a pending retry and the previous call first, so only the newest cloud-service
        // request can answer.
        cancelRetryTimer();
        if (mCloudServiceCall != null) {
            mCloudServiceCall.cancel();
        }
        mCloudServiceCall = post(path, body, new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                // Cleared before the result is handled, so listeners called from here see no call
                // in flight.
                mCloudServiceCall = null;
                onCloudService(data, isFirst);
            }

            @Override
            public void fail(String code, String msg) {
                mCloudServiceCall = null;
                // Resolution switches are told apart by their path.
                boolean switching = path.endsWith("switchResolution");
                // Only no-answer failures retry, and server codes fail at once. attempt counts
                // from 0, so with mRetryTimes 3 the tries are attempts 0 to 3 and the error
                // surfaces after the fourth.
                if (ERROR_NO_ANSWER.equals(code) && attempt < mRetryTimes && !switching) {
                    LogUtils.e(TAG, "retry 211 request: " + msg);
                    // The same body object is resent, so settings changed during the delay are not
                    // picked up.
                    mRetryTask = () -> requestCloudService(path, body, isFirst, attempt + 1);
                    MAIN.postDelayed(mRetryTask, RETRY_DELAY);
                } else if (switching) {
                    respond(201, msg);
                } else {
                    // A final failure goes both to the player listener and to the listener as a
                    // retry prompt.
                    if (mPlayerListener != null) {
                        mPlayerListener.onPlayerError(code, msg);
                    }
                    if (mListener != null) {
                        mListener.showRetryPrompt("prompt_hmcp_error", code, msg);
                    }
                }
            }
        });
    }

    private void onCloudService(JSONObject data, boolean isFirst) {
        // Overwrites the ids on every success, including refreshes and reapplies; a missing field
        // becomes null.
        mCloudId = data.getString("cid");
        mAccessKeyId = data.getString("accessKeyId");
        mAccessUrl = data.getString("accessUrl");
        mTransferOpen = data.getBooleanValue("transferOpen");
        CountlyUtil.mCloudID = mCloudId;
        JSONObject meta = data.getJSONObject("meta");
        if (meta != null) {
            // Built aside and swapped in whole, so getResolutionDatas never sees a half-filled
            // map.
            Map<String, List<ResolutionInfo>> resolutions = new HashMap<>();
            JSONObject lists = meta.getJSONObject("resolutions");
            if (lists != null) {
                for (String type : lists.keySet()) {
                    resolutions.put(type, lists.getJSONArray(type).toJavaList(ResolutionInfo.class));
                }
            }
            mResolutions = resolutions;
            HashMap<String, String> metaInfos = new HashMap<>();
            JSONObject infos = meta.getJSONObject("metaInfos");
            if (infos != null) {
                for (String key : infos.keySet()) {
                    // getString turns every value into text, so numbers arrive as strings such as
                    // "1".
                    metaInfos.put(key, infos.getString(key));
                }
            }
            if (mListener != null) {
                mListener.onReceiveMetaInfos(0xff00ff00, metaInfos, list(meta, "tips", TipsInfo.class),
                        resolutions, list(meta, "introImages", IntroImageInfo.class));
            }
        }
        if (mListener != null) {
            // Meta infos come first, then onGetCloudServiceSuccess, then waitStreamUrl, and the
            // link opens last, so the listener has the configuration before any access event.
            mListener.onGetCloudServiceSuccess(data.toJSONString(), isFirst, data.getString("resolutionId"),
                    data.getIntValue("apkType"));
        }
        if (mListener != null) {
            mListener.waitStreamUrl(mAccessUrl);
        }
        // Opens the link only when it is not already connected, so a refresh or reapply keeps a
        // live link.
        if (mWebSocket != null && !mWebSocket.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
            connect2Access(1, false);
        }
    }

    private static <T> List<T> list(JSONObject meta, String key, Class<T> type) {
        // A missing list becomes an empty list, never null.
        return meta.getJSONArray(key) != null ? meta.getJSONArray(key).toJavaList(type) : new ArrayList<T>();
    }

    private void respond(int code, String data) {
        if (mListener != null) {
            mListener.onResponse(code, data);
        }
    }

    /** The play's parameters with the user, the settings given before it and the current cloud id. */
    private org.json.JSONObject playBody() {
        org.json.JSONObject body = sessionBody();
        // Order matters: params can override cid and accessKeyId from sessionBody, and the puts
        // below override same-named params.
        putAll(body, mParams);
        put(body, "userId", mUserInfo != null ? mUserInfo.userId : null);
        put(body, "resolutionId", mResolutionId);
        put(body, "extraData", mExtraData != null ? JSON.toJSONString(mExtraData) : null);
        put(body, "configInfo", mConfigInfo);
        put(body, "highBitrateEnable", mHighBitrateEnable);
        put(body, "isAhead", mIsAhead);
        put(body, "playUrlTime", mPlayTime);
        put(body, "clientISP", clientISP);
        put(body, "clientProvince", clientProvince);
        put(body, "clientCity", clientCity);
        put(body, "demoTestCid", Constants.DEMO_TEST_C_ID);
        put(body, "demoTestInterfaceId", Constants.DEMO_TEST_INTERFACE_ID);
        put(body, "demoTestInstanceId", Constants.DEMO_TEST_INSTANCE_ID);
        if (mContext != null) {
            put(body, "device", JSON.toJSONString(ConfigUtil.getDeviceInfo(mContext)));
        }
        return body;
    }

    private org.json.JSONObject sessionBody() {
        // Request bodies use org.json, while answers are parsed with fastjson.
        org.json.JSONObject body = new org.json.JSONObject();
        put(body, "cid", mCloudId);
        put(body, "accessKeyId", mAccessKeyId);
        put(body, "deviceId", CountlyUtil.mDeviceID);
        put(body, "sdkVersion", Constants.SDK_VERSION);
        return body;
    }

    private static void putAll(org.json.JSONObject body, Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Enums go by name; other values go through JSONObject.wrap, which turns collections
            // and arrays into JSON and gives null for what it cannot wrap.
            put(body, key, value instanceof Enum ? ((Enum<?>) value).name() : org.json.JSONObject.wrap(value));
        }
    }

    private static void put(org.json.JSONObject body, String key, Object value) {
        try {
            // org.json's put removes the key for a null value, so unset settings such as a null
            // userId are left out rather than sent as null.
            body.put(key, value);
        } catch (org.json.JSONException e) {
            // A rejected value, such as a NaN number, is logged and left out instead of failing
            // the whole request.
            LogUtils.e(TAG, "put " + key, e);
        }
    }

    /**
     * For requests whose result nobody waits for: success is logged and failure is recorded as an
     * error event.
     */
    private static SaasAnswer logged(final String request) {
        return new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                LogUtils.i(TAG, request + " done");
            }

            @Override
            public void fail(String code, String msg) {
                CountlyUtil.recordErrorEvent(request + " failed " + code + ":" + msg);
            }
        };
    }

    /**
     * Success only logs, since the real outcome comes on the access link; a failure reaches the
     * listener as start or stop with false.
     */
    private static SaasAnswer livingAnswer(final OnLivingListener listener, final boolean start) {
        return new SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                LogUtils.d(TAG, (start ? "start" : "stop") + " living requested");
            }

            @Override
            public void fail(String code, String msg) {
                if (listener == null) {
                    return;
                }
                if (start) {
                    listener.start(false, code + "-" + msg);
                } else {
                    listener.stop(false, code + "-" + msg);
                }
            }
        };
    }
}
