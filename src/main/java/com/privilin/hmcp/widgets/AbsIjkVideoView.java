/*
 * Base class of the stream video views. Every constructor builds the shared helpers, the play's
 * state lives in protected fields that subclasses read and write, and transport-specific work is
 * left to the abstract methods. Statuses and scenes flow out to the app through UiMessageSend and
 * sendSceneChangedMessage. Touches and keys flow in and go to the instance as text commands
 * through HmInputTransDevice. The instance's ws-server JSON is parsed in wsServerMessageDispatcher
 * and fans out to IME, recording and orientation handling. Timers run on the view's own message
 * queue through postDelayed and removeCallbacks, and onDestroy removes them.
 */
package com.privilin.hmcp.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.BaseWsMessage;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.ClientImeType;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.ColorMode;
import com.privilin.hmcp.beans.CommonPayload;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PlayTestData;
import com.privilin.hmcp.beans.RecordCmdResult;
import com.privilin.hmcp.beans.ReportChangeResolutionEnd;
import com.privilin.hmcp.beans.ReportChangeResolutionInfo;
import com.privilin.hmcp.beans.ReportChangeResolutionStart;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SwitchStreamTypeData;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.CloudFileManager;
import com.privilin.hmcp.business.CloudImeTypeTransaction;
import com.privilin.hmcp.business.GlobalConfig;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.HmcpSaasRequestListener;
import com.privilin.hmcp.business.IMEConfig;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.ScreenShotManager;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.VideoDelayReportManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.WsMessageManager;
import com.privilin.hmcp.business.display.HmScreenMonitor;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ExitQueueInBGCancelType;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.enums.WsMessageType;
import com.privilin.hmcp.listeners.ColorModeListener;
import com.privilin.hmcp.listeners.HmFrameCallback;
import com.privilin.hmcp.listeners.HmStreamerIPCallback;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.HmcpUIListener;
import com.privilin.hmcp.listeners.IOperationDelayCallback;
import com.privilin.hmcp.listeners.ISeiListener;
import com.privilin.hmcp.listeners.OnCloudOperationListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnEnableHighBitrateListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnRequestKeepAliveListener;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.listeners.OnSendWsMessageListener;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.rtc.widgets.IRenderView;
import com.privilin.hmcp.rtc.widgets.RtcTextureViewRenderer;
import com.privilin.hmcp.rtmp.widgets.IHmcpIJKVideoView;
import com.privilin.hmcp.utils.DataUtils;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FrameDataProxy;
import com.privilin.hmcp.utils.HmIMEManager;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.VolumeUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.HmCameraConfig;
import org.webrtc.haima.listeners.HmPermissionCallback;
import org.webrtc.haima.listeners.HmPermissionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import tv.privilin.ijk.media.player.IMediaPlayer;

/**
 * The base of the SDK's video views: the state the views share, the managers of a play, the
 * statuses, errors and scenes for the app, the prompts of the meta infos, and what the view tells
 * the instance on its ws-server link. Its text there is JSON with a "type": "imeList", "imeSwitch",
 * "stopIME", "screenOrientation", "screenMonitor", "sensor" from the view; "imeList", "imeSwitch"
 * (the switch's ack, "code" "1" for success), "record" (the microphone's parameters in "parm"),
 * "startIME", "stopIME" and "screenOrientation" from the instance.
 */
public abstract class AbsIjkVideoView extends FrameLayout implements HmcpSaasRequestListener, HmPermissionHandler {
    private static final String TAG = "AbsIjkVideoView";
    /**
     * Milliseconds that switchIME waits for the instance's imeSwitch reply before reporting a
     * failure itself.
     */
    private static final long IME_SWITCH_ACK_TIMEOUT = 3000;
    /**
     * One minute in the background while queued, after which mExitQueueInBG leaves the queue.
     */
    private static final long EXIT_QUEUE_IN_BG_DELAY = 60000;
    /**
     * The period, in ms, between two runs of mClockDiffLatencyReport.
     */
    private static final long CLOCK_DIFF_REPORT_PERIOD = 5000;
    private static final int PERMISSION_REQUEST_CODE = 0x4d50;

    /**
     * The application context, used for system services and resources that must not hold on to an
     * Activity.
     */
    protected Context mAppContext;
    /**
     * The context the view was created with. findActivity walks it to reach the Activity for
     * brightness and permission requests.
     */
    protected Context mAttachContext;
    /**
     * start() moves this to 3 only from a playback state other than 3, so it also guards the
     * one-time start reporting.
     */
    protected int mCurrentState;
    /**
     * The state the view is heading for. start() sets it to 3 even when playback has not begun.
     */
    protected int mTargetState;
    protected int mPlayerState;
    protected int curConnectState;
    protected int curCloudServiceState;
    protected int currentApkType;
    protected ScreenOrientation mOrientation = ScreenOrientation.LANDSCAPE;
    protected ScreenOrientation mOrientationOrigin = ScreenOrientation.LANDSCAPE;
    protected HmcpPlayerListener mListener;
    protected HmcpUIListener uiListener;
    protected HmcpRequestManager mRequestManager;
    protected IWebSocket mWebSocketManager;
    protected MessageManager mMessageManager;
    protected WsMessageManager mWsMessageManager;
    protected FrameDataProxy mFrameDataProxy;
    protected HmIMEManager mHmIMEManager;
    /**
     * An invisible 1x1 EditText added in initAbs. The IME manager shows the soft keyboard on it
     * when the instance sends startIME, so typed text has a focused field to go to.
     */
    protected EditText mHideView;
    protected HmScreenMonitor mHmScreenMonitor;
    protected ScreenShotManager mScreenShotManager;
    protected ScreenShotManager.ScreenShotConfig mScreenShotConfig;
    /**
     * A new latch for each internalScreenShot, counted down even when no bitmap came back. Anyone
     * waiting on it is released once the attempt ends.
     */
    protected CountDownLatch screenShotCompletionLatch;
    protected int mShowWidth;
    protected int mShowHeight;
    protected int screenWidth;
    protected int screenHeight;
    protected ImageView screenCover;
    /**
     * Changed only after the render view accepted a mode in setColorMode, so it reflects the mode
     * actually applied.
     */
    protected ColorMode mColorMode = new ColorMode();
    protected HmCameraConfig mCameraConfig;
    protected boolean isAudioMute;
    /**
     * 0 while muted, otherwise the media volume read in turnOnSound. isOnSound tests it for > 0.
     */
    protected int currentSound;
    /**
     * Set by the instance's startIME and cleared by stopIME or sendStopIME. It tracks whether the
     * cloud side wants the keyboard shown.
     */
    protected boolean isStartIM;
    protected boolean isStartPlayCallBack;
    protected CloudFileManager mCloudFileManager;
    protected OnCloudOperationListener mCloudOperationListener;
    protected GlobalConfig mGlobalConfig;
    protected IMEConfig mIMEConfig;
    protected ClientImeType mClientImeType;
    protected CloudImeTypeTransaction mGetCloudImeTransaction;
    protected HmStreamerIPCallback mHmStreamerIPCallback;
    protected IOperationDelayCallback mOperationDelayCallback;
    protected boolean isGetContron;
    protected boolean isFirstFrameArrived;
    protected boolean isReconnectStream;
    protected boolean isOperationStreamUrlReceived;
    protected boolean isOperationStreamUrlPreReceived;
    protected boolean isDelListen = true;
    protected boolean mEntryQueue;
    protected boolean enableHighBitrate;
    protected boolean enableHighBitrateRequesting;
    protected long mBaseConnectInputTime;
    protected int mInstanceReconnectCount;
    protected int mInstanceWsReconnectCount;
    protected int mRefreshStokenCount;
    /**
     * Replaced as a whole in onReceiveMetaInfos. getMetaInfoByKey reads it before falling back to
     * string resources.
     */
    protected HashMap<String, String> mMetaInfos = new HashMap<>();
    protected SwitchStreamTypeData switchStreamTypeData;
    protected Map<String, String> downEventMap = new ConcurrentHashMap<>();
    /**
     * Callbacks for permissions asked of the user, keyed by permission name. A second request for
     * the same permission replaces the earlier callback. Writes happen under the map's own lock.
     */
    protected final Map<String, HmPermissionCallback> mPermissionCBs = new HashMap<>();
    protected OnRequestKeepAliveListener mRequestKeepAliveListener;
    /** The instance's last record command; startRecord records with its parameters. */
    protected RecordCmdResult mRecordResult;
    protected Runnable mRequestAliveTimer;
    protected Runnable mStopAliveTimer;
    /**
     * Receives the clock-difference latency samples that mClockDiffLatencyReport collects.
     */
    protected VideoDelayReportManager videoViewDelayReportManager = new VideoDelayReportManager();
    protected ISeiListener mSeiListener;
    protected int mSeiDataSwitch;
    /** Whether the stream's SEI data is taken, as checkSeiData decided. */
    protected boolean mSeiEnable;
    protected String currenteResolutionID;
    /**
     * Not created in this class. notifyStasticInfo posts through it, so a subclass must assign it
     * before play statistics arrive.
     */
    protected Handler mHandler;
    protected long mPlayerBitRate;
    protected long mPlayerFPS;
    protected long mPlayerDecodeTime;
    protected String mPlayerFrameSize;
    // render view
    protected IRenderView mRenderView;
    protected boolean isShowTime = true;
    protected boolean closeStream = true;
    protected int verticalBackground = -1;
    protected String mAutoSwitchDuration;
    protected String mAutoSwitchFrozentime;
    protected String mAutoSwitchDetectInterval;
    protected String mDelayThresholdPercent;
    protected String mDelayCalculateInterval;
    protected String mAutoSwitchPlayTimeDelay;
    protected String mMinResolutionLevel;
    protected String mCloudId;
    public IntroImageInfo mIntroImageInfo;
    public JSONObject object;
    public ResolutionInfo resolutionInfo;
    public boolean mSwitchAuto;
    public boolean isGameStart = false;
    protected PowerManager.WakeLock mWakeLock;
    public int mBitRate;
    protected boolean isNeedShowSwitchSuccess;
    public boolean mIsFirstGetCloudService;
    public boolean mLodingShow;
    public List<ResolutionInfo> mResolutionList;
    public ResolutionInfo mSetResolution;
    public ResolutionInfo mCurResolution;
    public List<TipsInfo> mTipsInfo;

    /**
     * These fields carry state from the crst scene to the cred scene in recordSceneEvent: the
     * switch start time, the source resolution and the switch method.
     */
    private long mResolutionSwitchStartTime;
    private ResolutionInfo mResolutionNow;
    private int mSceneMethod = 0;
    public boolean turnOffVideo = false;
    protected SurfaceTexture surfaceTexture;

    /**
     * A bit set of active scenes, changed only through addScene and removeScene.
     */
    private long mScenes;
    /**
     * The elapsedRealtime of the last input. It starts at construction, so idle time is never
     * measured from zero.
     */
    private long mLastUserOperationTimestamp = SystemClock.elapsedRealtime();
    private Bitmap mScreenShot;
    private ImageView mScreenShotView;
    /**
     * Non-null exactly while an IME switch waits for its ack. isSwitchIMETiming and the imeSwitch
     * handling depend on this.
     */
    private Runnable mSwitchIMEAckTimer;
    /**
     * Remembered at switch time, so a later success can record which IME became the one in use.
     */
    private int mSwitchingIMEType;
    /**
     * Non-null while registered. initSensor checks it to avoid registering twice, and stopSensor
     * clears it.
     */
    private SensorEventListener mSensorListener;

    /**
     * Posted by startExitQueueInBGTimer. It runs on the UI thread through the view's handler and
     * leaves the queue through the subclass's exitQueue.
     */
    private final Runnable mExitQueueInBG = new Runnable() {
        @Override
        public void run() {
            LogUtils.i(TAG, "in the background too long, leave the queue");
            exitQueue();
        }
    };

    /**
     * Reposts itself, so the reports continue until stopReportClockDiffLatency or onDestroy
     * removes it.
     */
    private final Runnable mClockDiffLatencyReport = new Runnable() {
        @Override
        public void run() {
            VideoDelayInfo info = getClockDiffVideoLatencyInfo();
            if (info != null) {
                videoViewDelayReportManager.sendDelayInfo(info);
            }
            // Reposting happens even when no info came back, so a gap in measurements does not end
            // the loop.
            postDelayed(this, CLOCK_DIFF_REPORT_PERIOD);
        }
    };

    /**
     * Every constructor runs initAbs, so a view built in code and one inflated from XML get the
     * same setup.
     */
    public AbsIjkVideoView(Context context) {
        super(context);
        initAbs(context);
    }

    public AbsIjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAbs(context);
    }

    public AbsIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAbs(context);
    }

    public AbsIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAbs(context);
    }

    private void initAbs(Context context) {
        // Kept apart from the given context so long-lived helpers do not hold the Activity.
        mAppContext = context.getApplicationContext();
        mAttachContext = context;
        ResourceManager.getInstance().init(context, null);
        mClientImeType = new ClientImeType();
        mCameraConfig = new HmCameraConfig();
        mHmIMEManager = HmIMEManager.getInstance();
        // The IME manager needs an Activity. A context chain without one leaves the manager's
        // attach context unset.
        Activity activity = findActivity(context);
        if (activity != null) {
            mHmIMEManager.setAttachContext(activity);
        }
        mHideView = new EditText(context);
        // Alpha 0 keeps the field invisible while it can still take focus and receive keyboard
        // input.
        mHideView.setAlpha(0f);
        addView(mHideView, new LayoutParams(1, 1));
        mScreenShotManager = new ScreenShotManager();
        mScreenShotConfig = new ScreenShotManager.ScreenShotConfig();
        // The listener field is read on each event, so an mCloudOperationListener set after
        // construction still gets cloud file results.
        mCloudFileManager = new CloudFileManager((operation, state) -> {
            if (mCloudOperationListener != null) {
                mCloudOperationListener.onCloudOperation(operation, state);
            }
        });
        mGlobalConfig = new GlobalConfig();
        // switchIME is the IMEConfig's callback. The config itself is filled from the meta infos
        // in onReceiveMetaInfos.
        mIMEConfig = new IMEConfig(this::switchIME);
    }

    private static Activity findActivity(Context context) {
        // Walks the wrapper chain. For example, a ContextThemeWrapper around an Activity yields
        // the Activity, while a chain ending in a non-wrapper base context yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ---------------------------------------------------------------- statuses, errors, scenes

    /** Gives the app's UI listener the status {"status": status, "data": data}. */
    protected void UiMessageSend(int status, String data) {
        // Wraps the status and data with StatusCallbackUtil, so data null becomes "".
        UiMessageSend(StatusCallbackUtil.getCallbackData(status, data));
    }

    protected void UiMessageSend(String statusJson) {
        if (uiListener != null) {
            uiListener.HmcpPlayerStatus(statusJson);
        }
    }

    /** Reports the error to the app as the status, with the error as its data; returns the error. */
    protected ErrorInfo callbackHmcpError(ErrorInfo errorInfo, int status) {
        LogUtils.e(TAG, "error status " + status + ": " + errorInfo);
        // The status number is chosen by the caller, and the error's text becomes the data field.
        UiMessageSend(status, errorInfo.toString());
        return errorInfo;
    }

    protected void addScene(long scene) {
        // Scenes are bit flags, so several can be active at once. For example, adding 0b01 and
        // then 0b10 leaves 0b11.
        mScenes |= scene;
    }

    protected void removeScene(long scene) {
        // Clears only the given bits. Removing 0b10 from 0b11 leaves 0b01.
        mScenes &= ~scene;
    }

    protected boolean queryScene(long scene) {
        // True only when every bit of scene is set. With mScenes 0b01, querying 0b11 is false and
        // querying 0b01 is true.
        return (mScenes & scene) == scene;
    }

    /** Operation 62 came and operation 5 not yet. */
    protected boolean isWaitStreamUrlPre() {
        // True in the window between the pre-announcement of the stream URL and the URL itself.
        return isOperationStreamUrlPreReceived && !isOperationStreamUrlReceived;
    }

    /** Whether the socket (0 input, 1 ws-server) was retried too often, so the stream token must be refreshed. */
    protected boolean isNeedRefreshStoken(int socketKind) {
        // Kind 0 uses the input link's retry count, and any other value uses the ws-server count.
        // Reaching the maximum, not exceeding it, already asks for a refresh.
        int retries = socketKind == 0 ? mInstanceReconnectCount : mInstanceWsReconnectCount;
        return retries >= Constants.WS_RETRY_MAX_TIMES;
    }

    // ---------------------------------------------------------------- prompts of the meta infos

    /** The meta info's prompt for key, or the SDK's own text (string privilin_hmcp_meta_&lt;key&gt;), or "". */
    public String getMetaInfoByKey(String key) {
        // A server prompt wins. An empty or missing one falls back to a resource; for example, key
        // "queue" looks up privilin_hmcp_meta_queue.
        String text = mMetaInfos != null ? mMetaInfos.get(key) : null;
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        // getIdentifier returns 0 when no such resource exists, and a null Resources also gives 0.
        // Both end in "".
        int id = ResourceManager.getResources() != null ? ResourceManager.getResources()
                .getIdentifier("privilin_hmcp_meta_" + key, "string", mAppContext.getPackageName()) : 0;
        return id != 0 ? ResourceManager.getString(id) : "";
    }

    /** The prompt for key with its "%s" filled with arg. */
    public String getMetaInfoByKey(String key, String arg) {
        // A missing prompt gives "", so the result is "" too. A null arg just removes the
        // placeholder.
        return StringUtils.replaceString(getMetaInfoByKey(key), arg);
    }

    public String chooseMsg(String serverMsg, String defaultMsg) {
        return TextUtils.isEmpty(serverMsg) ? defaultMsg : serverMsg;
    }

    /** The wait before the next play: the server's text, or the SDK's, with its "%s" filled with the time. */
    protected String getIntervalTimePrompt(CommonPayload payload, String serverMsg) {
        // timeStr is preferred. Otherwise the raw time gets an "s" suffix, so a time of 30 gives
        // "30s".
        String time = !TextUtils.isEmpty(payload.data.timeStr) ? payload.data.timeStr : payload.data.time + "s";
        return StringUtils.replaceString(chooseMsg(serverMsg, ResourceManager.getString(R.string.privilin_hmcp_interval_prompt)), time);
    }

    /** The place in the queue. */
    protected String getQueuePrompt(CommonPayload payload) {
        // The queue prompt takes two arguments in order: the user's place and the total number
        // waiting.
        return String.format(Locale.getDefault(), ResourceManager.getString(R.string.privilin_hmcp_queue_prompt),
                payload.data.index, payload.data.waitTotalNum);
    }

    // ---------------------------------------------------------------- the play's managers

    /** Creates the managers of a play that are missing, as the views' requestPrepare does, then initManagerSpecial. */
    protected void initManager() {
        // Only missing managers are created, so a second call reuses the existing links and their
        // observers. The ws-server link's messages reach the cloud file manager through the
        // observer registered here.
        if (mWebSocketManager == null) {
            mWebSocketManager = new WebSocketManager(getContext());
            mWebSocketManager.addObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, mCloudFileManager);
            mCloudFileManager.setWebSocket(mWebSocketManager);
        }
        if (mRequestManager == null) {
            // The listener and the socket manager are set only when the request manager is first
            // fetched.
            mRequestManager = HmcpRequest.getInstance(getContext());
            mRequestManager.setHmcpSaasRequestListener(this);
            mRequestManager.setWebSocketManager(mWebSocketManager);
        }
        // The player listener and the config are refreshed on every call, so a listener set after
        // the first play still reaches the request manager.
        mRequestManager.setHmcpPlayerListener(mListener);
        mRequestManager.initConfigInfo();
        if (mMessageManager == null) {
            mMessageManager = new MessageManager(getContext(), mWebSocketManager);
        }
        if (mWsMessageManager == null) {
            mWsMessageManager = new WsMessageManager(getContext(), mWebSocketManager);
        }
        // The subclass adds its own managers last, after the shared ones exist.
        initManagerSpecial();
    }

    /** Closes all the play's links. */
    protected void disconnectWebSocket() {
        if (mWebSocketManager != null) {
            // Closes all four links in turn, whether or not each is up.
            mWebSocketManager.disconnect2Access();
            mWebSocketManager.disconnect2Instance();
            mWebSocketManager.disconnect2InstanceWsServer();
            mWebSocketManager.disconnect2Transfer();
        }
    }

    /** The current cloud id. */
    protected String getCid() {
        // Before initManager has run, the cloud id comes from HmcpManager.
        return mRequestManager != null ? mRequestManager.getCloudId() : HmcpManager.getInstance().getCloudId();
    }

    /** Reopens the access link if it is down. */
    protected void checkAccessState() {
        // Does nothing until initManager has built both managers. The reconnect runs only when the
        // access link reports itself down.
        if (mRequestManager != null && mWebSocketManager != null
                && !mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
            mRequestManager.connect2Access(1, true);
        }
    }

    /** A new stream: the user's idle time counts from now. */
    protected void checkHangUpTask() {
        mLastUserOperationTimestamp = SystemClock.elapsedRealtime();
    }

    /** The stream's addresses came: a cached cloud id now expires after the cache interval (seconds). */
    protected void markWebSocketUrlTimeStamp() {
        DataUtils data = DataUtils.getSharedInstance(getContext());
        long interval = data.getPreferences("cid_cache_interval", Constants.DEFAULT_CID_CACHE_INTERVAL);
        // The interval is in seconds. For example, 600 sets the expiry 600000 ms from now, while a
        // zero or negative interval stores 0.
        data.putPreferences("cid_cache_expire_time", interval > 0 ? System.currentTimeMillis() + interval * 1000 : 0L);
    }

    /** Control of the game was lost: its cloud id is no longer cached. */
    protected void cleanCidForControlLost() {
        // Stores the same 0 that markWebSocketUrlTimeStamp writes when caching is off, and forgets
        // the cloud id kept for reporting.
        DataUtils.getSharedInstance(getContext()).putPreferences("cid_cache_expire_time", 0L);
        CountlyUtil.mLastCloudID = null;
    }

    /** Takes over the running game that control names (its cloud id, pin code and access key). */
    public void control(Control control, OnContronListener listener) {
        // The subclass does the takeover in controlInternal and answers through listener.
        controlInternal(control, listener);
    }

    /** The app's listener for the keep-alive answers (operations 41 to 43). */
    public void setRequestKeepAliveListener(OnRequestKeepAliveListener listener) {
        mRequestKeepAliveListener = listener;
    }

    /** Extra parameters of the play request: the client's IME type. */
    protected void specialPlayRequest(Bundle params) {
        // Sends whatever play(Bundle) took from "imeType", or the ClientImeType default if the
        // bundle had none.
        params.putInt("clientImeType", mClientImeType.imeTypeSource);
    }

    /** The bundle's internetSpeed when it is a positive number, else -1. */
    protected float getValidSpeed(Bundle bundle) {
        Object speed = bundle.get("internetSpeed");
        // bundle.get returns the raw object, so an int, long, float or double all count. A String
        // or a missing key gives -1.
        float value = speed instanceof Number ? ((Number) speed).floatValue() : -1f;
        // Zero, negative, NaN and infinite values give -1. For example, 0f gives -1 and 12.5f
        // gives 12.5.
        return value > 0 && !Float.isInfinite(value) ? value : -1f;
    }

    protected void setOrientationInit(ScreenOrientation orientation) {
        // A null orientation keeps the current one. Otherwise both the current orientation and the
        // origin are set.
        if (orientation != null) {
            mOrientation = orientation;
            mOrientationOrigin = orientation;
        }
    }

    /** The bundle keys of one kind of view; a view that reads none takes no SEI. */
    protected void handleSpecialBundle(Bundle options) {
        // Subclasses read their own keys. The base only resets the SEI switch, so checkSeiData
        // then disables SEI.
        mSeiDataSwitch = 0;
    }

    protected void handleLinkMessage(String message) {
        CountlyUtil.recordEvent("multiConnect", message);
    }

    /** The stream's SEI is taken when the bundle's "sei" is 1 and the app set its listener. */
    protected void checkSeiData() {
        // Both conditions are needed. A "sei" of 1 without a listener still leaves SEI off.
        mSeiEnable = mSeiDataSwitch == 1 && mSeiListener != null;
        CountlyUtil.recordEvent("sei", "enable=" + mSeiEnable);
    }

    public void setSeiListener(ISeiListener listener) {
        mSeiListener = listener;
    }

    protected void correctRenderRotation() {
        // In portrait the render turns by 90 degrees, and in landscape by 0.
        changeRenderRotation(mOrientation == ScreenOrientation.PORTRAIT ? 90 : 0);
    }

    protected ScreenOrientation getConvertOrientation(int rotation) {
        // Rotations 0 and 180 count as portrait, and 90 and 270 as landscape. Any other value
        // gives null, which setOrientationInit would ignore.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return ScreenOrientation.PORTRAIT;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return ScreenOrientation.LANDSCAPE;
            default:
                return null;
        }
    }

    protected void setScreenBrightness(float brightness) {
        // screenBrightness applies only to this Activity's window. Without an Activity, nothing
        // changes.
        Activity activity = findActivity(mAttachContext);
        if (activity != null) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
        }
    }

    // ---------------------------------------------------------------- input to the instance

    /** Keys the phone keeps: back, volume, mute and home. */
    protected boolean interceptKey(int keyCode) {
        // These keys stay with the phone and are not forwarded to the instance.
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_HOME;
    }

    /** "action:code", such as keyDown:30. */
    protected void sendKeyboardEvent(String action, int passKeyCode) {
        sendInput(action + ":" + passKeyCode);
    }

    /** "key:state", such as KEYCODE_A:1, as the views send a key without a code. */
    protected void sendKeyboardEvent(String state, String keyName) {
        sendInput(keyName + ":" + state);
    }

    /** Touches on the stream go to the instance as mouse events once the game started: 1 down, 2 up, 3 move. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A pointer down counts as 1, a pointer up or a cancel as 2, and a move as 3. Any other
        // action, such as a hover, stays 0.
        int code = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? 1
                : action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL ? 2
                : action == MotionEvent.ACTION_MOVE ? 3 : 0;
        // Before the game starts, without a render view, or for an unmapped action, the
        // FrameLayout handles the event and nothing is sent.
        if (!isGameStart || mRenderView == null || code == 0) {
            return super.onTouchEvent(event);
        }
        if (code == 3) {
            // A move event carries every pointer, so each one is sent as a move. Down and up
            // events send only the pointer that changed, found through getActionIndex.
            for (int i = 0; i < event.getPointerCount(); i++) {
                sendMotionEvent(3, calculatePoint(event, i));
            }
        } else {
            sendMotionEvent(code, calculatePoint(event, event.getActionIndex()));
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /** "mouse:action:x,y" with action 1 down, 2 up, 3 move. */
    protected boolean sendMotionEvent(int action, FPoint point) {
        // Locale.US keeps a dot as the decimal separator, so the comma between x and y stays
        // unambiguous. For example, a down at (0.25, 0.5) gives "mouse:1:0.2500,0.5000".
        return sendInput(String.format(Locale.US, "mouse:%d:%.4f,%.4f", action, point.x, point.y));
    }

    private boolean sendInput(String command) {
        // Every command sent counts as user activity and resets the idle time.
        mLastUserOperationTimestamp = SystemClock.elapsedRealtime();
        return HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, command);
    }

    /** A touch coordinate in [0, 1], to four places. */
    protected float formatValue(float value) {
        // Clamps first, then rounds to four places. For example, 1.2 gives 1.0, -0.1 gives 0.0,
        // and 0.123456 gives 0.1235.
        return Math.round(Math.max(0f, Math.min(1f, value)) * 10000) / 10000f;
    }

    protected long getLastUserOperationTimestamp() {
        return mLastUserOperationTimestamp;
    }

    /**
     * The user is there: the instance restarts its no-input countdown ("resetInputTimer:" on the input
     * link) and, with resetInputTime, the view its own idle time. 0 when the instance was told, -1 when
     * its input link is down.
     */
    public int resetInputTimer(boolean resetInputTime) {
        if (resetInputTime) {
            mLastUserOperationTimestamp = SystemClock.elapsedRealtime();
        }
        // The instance's countdown is reset even when resetInputTime is false. That flag only
        // governs the view's own timestamp.
        return HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, "resetInputTimer:") ? 0 : -1;
    }

    public int resetInputTimer() {
        return resetInputTimer(true);
    }

    /** Text from the instance's input link, after the app heard it: the instance's JSON messages are handled as on the ws-server link. */
    protected void onInputMessage(String message) {
        // Only text that starts with "{" is treated as JSON. Plain-text replies on the input link
        // stop here.
        if (message != null && message.startsWith("{")) {
            wsServerMessageDispatcher(message);
        }
    }

    // ---------------------------------------------------------------- the ws-server link

    protected void sendWsServerText(String text) {
        // Before initManager has run there is no manager, and the text is dropped without notice.
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, text);
        }
    }

    private void sendWsServer(String type, String key, Object value) {
        // With a null key only the type goes out, so sendStopIME sends {"type":"stopIME"}.
        com.alibaba.fastjson.JSONObject message = new com.alibaba.fastjson.JSONObject();
        message.put("type", type);
        if (key != null) {
            message.put(key, value);
        }
        sendWsServerText(message.toJSONString());
    }

    protected void wsServerMessageDispatcher(String message) {
        com.alibaba.fastjson.JSONObject json;
        try {
            // fastjson reports bad JSON with RuntimeExceptions, so text that is not JSON is only
            // logged.
            json = JSON.parseObject(message);
        } catch (RuntimeException e) {
            LogUtils.d(TAG, "ws-server text " + message);
            return;
        }
        // Text such as "null" parses to null, which leaves type null so that no branch matches.
        String type = json != null ? json.getString("type") : null;
        if ("imeList".equals(type)) {
            if (mGetCloudImeTransaction != null) {
                // An imeList reply ends the pending list request before the list is recorded.
                mGetCloudImeTransaction.onAnswer();
            }
            CountlyUtil.recordEvent("imeList", JSON.toJSONString(mHmIMEManager.toIMEListBean(toOrgJson(message))));
        } else if ("imeSwitch".equals(type) && isSwitchIMETiming()) {
            // The timer is cancelled first, so the timeout cannot report a second result for the
            // same switch.
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.code = json.getString("code");
            // Any code other than CODE_SUCCESS, including a missing one, counts as a failed
            // switch.
            result.result = HmIMEManager.CODE_SUCCESS.equals(result.code) ? HmIMEManager.IME_SWITCH_SUCCESS : HmIMEManager.IME_SWITCH_FAIL;
            result.message = json.getString("message");
            result.reportMessage = result.message;
            switchIMECallback(result);
        } else if ("record".equals(type)) {
            // SupportNonPublicField lets fastjson fill non-public fields of RecordCmdResult. The
            // result is stored before startRecord, which records with its parameters.
            mRecordResult = JSON.parseObject(message, RecordCmdResult.class, Feature.SupportNonPublicField);
            startRecord();
        } else if ("startIME".equals(type)) {
            isStartIM = true;
            mHmIMEManager.showInput(mHideView);
        } else if ("stopIME".equals(type)) {
            isStartIM = false;
            mHmIMEManager.hideInput();
        } else if ("screenOrientation".equals(type) && mHmScreenMonitor != null && mHmScreenMonitor.isEnable()) {
            // The orientation text must match a ScreenOrientation constant name, such as
            // "PORTRAIT". The render is then turned to match.
            setScreenOrientation(ScreenOrientation.valueOf(json.getString("orientation")));
            correctRenderRotation();
        }
    }

    /**
     * org.json is used here because toIMEListBean takes that type. Unparsable text gives null.
     */
    private static org.json.JSONObject toOrgJson(String message) {
        try {
            return new org.json.JSONObject(message);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** Binary frames from the ws-server link are screen captures: each decoded frame goes to the app's frame callback. */
    protected void notifyCapScreen(byte[] data) {
        // decodeByteArray returns null for bytes that are not an image, and such frames are
        // dropped.
        Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (frame != null && mFrameDataProxy != null) {
            mFrameDataProxy.getFrameCallbackImp().onFrame(frame);
        }
    }

    protected void requestIMEList() {
        if (mGetCloudImeTransaction != null) {
            // A pending request is cancelled before a new one starts, so only the latest request's
            // answer is expected.
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("asked again");
        }
        if (mWebSocketManager != null) {
            mGetCloudImeTransaction = new CloudImeTypeTransaction(mWebSocketManager);
            mGetCloudImeTransaction.start();
        }
    }

    protected void sendScreenOrientation() {
        // For example, this sends {"type":"screenOrientation","orientation":"LANDSCAPE"}.
        sendWsServer("screenOrientation", "orientation", mOrientation.name());
    }

    protected void sendStopIME() {
        // Cleared locally as well, so the view's state matches what the instance is told.
        isStartIM = false;
        sendWsServer("stopIME", null, null);
    }

    /** Follows the instance's screen orientation when the game's configuration ("screen_monitor_enable") asks for it. */
    protected void registerScreenMonitor() {
        // Only the exact text "1" enables the monitor. A monitor is created either way, so later
        // isEnable checks never see null until unregisterScreenMonitor.
        boolean enable = mGlobalConfig.configs != null && "1".equals(mGlobalConfig.configs.get("screen_monitor_enable"));
        mHmScreenMonitor = new HmScreenMonitor(enable);
        if (enable) {
            sendWsServer("screenMonitor", "enable", true);
        }
    }

    protected void unregisterScreenMonitor() {
        // The disable message goes out only when the instance was told to enable.
        if (mHmScreenMonitor != null && mHmScreenMonitor.isEnable()) {
            sendWsServer("screenMonitor", "enable", false);
        }
        mHmScreenMonitor = null;
    }

    /** Sends the phone's motion sensors to the instance while the ws-server link is up. */
    protected void initSensor() {
        SensorManager sensors = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
        // A second call while a listener is registered does nothing, so events are never
        // duplicated.
        if (sensors == null || mSensorListener != null) {
            return;
        }
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                com.alibaba.fastjson.JSONObject message = new com.alibaba.fastjson.JSONObject();
                message.put("type", "sensor");
                // Only the accelerometer and the gyroscope are registered, so anything that is not
                // a gyroscope is the accelerometer.
                message.put("sensor", event.sensor.getType() == Sensor.TYPE_GYROSCOPE ? "gyroscope" : "accelerometer");
                // The float array becomes a JSON array, such as [0.1,9.8,0.2].
                message.put("values", event.values);
                sendWsServerText(message.toJSONString());
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                LogUtils.d(TAG, "sensor " + sensor.getName() + " accuracy " + accuracy);
            }
        };
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            // A sensor the device lacks is skipped, and the other one is still registered.
            Sensor sensor = sensors.getDefaultSensor(type);
            if (sensor != null) {
                sensors.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    protected void stopSensor() {
        SensorManager sensors = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null && mSensorListener != null) {
            sensors.unregisterListener(mSensorListener);
        }
        // Cleared even when there is no sensor service, so a later initSensor can start again.
        mSensorListener = null;
    }

    /** Stops the microphone recording that the instance asked for, and tells it. */
    protected void stopRomRecord() {
        // Stops the local recorder first, then sends the STOP_RECORD message through the subclass.
        RecordHelper.getsInstance().stop(true);
        sendWsMessageRecord("STOP_RECORD");
    }

    /** The failure text a ws message listener gets: {"cid": ..., "message": ...}. */
    protected String getMessage(String reason) {
        com.alibaba.fastjson.JSONObject message = new com.alibaba.fastjson.JSONObject();
        message.put("cid", getCid());
        message.put("message", reason);
        return message.toJSONString();
    }

    protected BaseWsMessage obtainWsMessage(WsMessageType type, String cloudId, String accessKeyId, String message) {
        BaseWsMessage wsMessage = new BaseWsMessage();
        // The enum's constant name becomes the message type text.
        wsMessage.type = type.name();
        wsMessage.cloudId = cloudId;
        wsMessage.accessKeyId = accessKeyId;
        wsMessage.message = message;
        return wsMessage;
    }

    // ---------------------------------------------------------------- IME switch

    /** A change of the IME in use goes to the instance, which acks it within IME_SWITCH_ACK_TIMEOUT. */
    private void switchIME(int imeType, String switchMessage) {
        // Any earlier pending switch loses its timer, so only one switch is ever awaited.
        cancelSwitchIMEAckTimer();
        mSwitchingIMEType = imeType;
        // The switch message text comes ready-made from IMEConfig and is sent unchanged.
        sendWsServerText(switchMessage);
        // The timer clears its own field before reporting. isSwitchIMETiming is then false, and a
        // late ack is ignored.
        mSwitchIMEAckTimer = () -> {
            mSwitchIMEAckTimer = null;
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = HmIMEManager.IME_SWITCH_FAIL;
            result.code = HmIMEManager.ERROR_CODE_OTHER;
            result.message = "no ack from the instance";
            result.reportMessage = result.message;
            switchIMECallback(result);
        };
        // The timer runs on the UI thread through the view's queue, as the ack handling does.
        postDelayed(mSwitchIMEAckTimer, IME_SWITCH_ACK_TIMEOUT);
    }

    protected boolean isSwitchIMETiming() {
        return mSwitchIMEAckTimer != null;
    }

    protected void cancelSwitchIMEAckTimer() {
        if (mSwitchIMEAckTimer != null) {
            removeCallbacks(mSwitchIMEAckTimer);
            mSwitchIMEAckTimer = null;
        }
    }

    /** The end of an IME switch: on success the new IME is the one in use. */
    protected void switchIMECallback(IMESwitchCallbackResult result) {
        if (result.result == HmIMEManager.IME_SWITCH_SUCCESS) {
            // Constants.CONFIG_IME_TYPE is process-wide, so the switched type outlives this view.
            Constants.CONFIG_IME_TYPE = mSwitchingIMEType;
        }
        CountlyUtil.recordEvent("imeSwitch", JSON.toJSONString(result));
    }

    // ---------------------------------------------------------------- background, screenshots, latency

    /** In the queue, the app leaves it after EXIT_QUEUE_IN_BG_DELAY in the background. */
    protected void startExitQueueInBGTimer() {
        // Removing first means repeated calls never stack timers. A new timer starts only while in
        // the queue.
        removeCallbacks(mExitQueueInBG);
        if (mEntryQueue) {
            postDelayed(mExitQueueInBG, EXIT_QUEUE_IN_BG_DELAY);
        }
    }

    protected void cancelExitQueueInBGTimer(ExitQueueInBGCancelType type) {
        // Every cancel type has the same effect; the type is only logged.
        removeCallbacks(mExitQueueInBG);
        LogUtils.d(TAG, "exit queue timer cancelled: " + type);
    }

    /** Takes the frame now shown, for the cover while the stream is away. */
    protected void internalScreenShot() {
        // A new latch is made for each shot. A failed shot keeps the previous bitmap for the
        // cover.
        screenShotCompletionLatch = new CountDownLatch(1);
        Bitmap shot = mScreenShotManager.takeScreenShot();
        if (shot != null) {
            mScreenShot = shot;
        }
        screenShotCompletionLatch.countDown();
    }

    protected void showScreenShot() {
        if (mScreenShot == null) {
            return;
        }
        // The ImageView is created once and added on top of the children that already exist, then
        // reused.
        if (mScreenShotView == null) {
            mScreenShotView = new ImageView(getContext());
            mScreenShotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(mScreenShotView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mScreenShotView.setImageBitmap(mScreenShot);
        mScreenShotView.setVisibility(View.VISIBLE);
    }

    protected void hideScreenShot() {
        if (mScreenShotView != null) {
            mScreenShotView.setVisibility(View.GONE);
        }
    }

    /** Every CLOCK_DIFF_REPORT_PERIOD the latency measured with the clock difference goes to the delay report. */
    protected void startReportClockDiffLatency() {
        // Removing first means a second start never runs two loops. post makes the first report
        // run at once.
        removeCallbacks(mClockDiffLatencyReport);
        post(mClockDiffLatencyReport);
    }

    protected void stopReportClockDiffLatency() {
        removeCallbacks(mClockDiffLatencyReport);
    }

    // ---------------------------------------------------------------- sound, play, meta infos, lifecycle

    public void turnOffSound() {
        isAudioMute = true;
        currentSound = 0;
    }

    public void turnOnSound() {
        isAudioMute = false;
        // The sound level is read fresh from the media stream each time the sound comes back.
        currentSound = VolumeUtils.getCurrentMediaVolume(mAppContext);
    }

    /** Takes what the bundle says of the view itself: the client's IME type ("imeType", -1 none). */
    public void play(Bundle bundle) {
        if (bundle != null && bundle.containsKey("imeType")) {
            // getInt returns -1 when the key holds a value that is not an int.
            mClientImeType.imeTypeSource = bundle.getInt("imeType", -1);
        }
    }

    @Override
    public void onReceiveMetaInfos(int metaStatus, HashMap<String, String> metaInfos, List<TipsInfo> tipinfos,
                                   Map<String, List<ResolutionInfo>> rMap, List<IntroImageInfo> introImageMode) {
        // Only this one status value updates the maps. The same metaInfos then feed the prompts,
        // the global config and the IME config.
        if (metaStatus == 0xff00ff00 && metaInfos != null) {
            mMetaInfos = metaInfos;
            mGlobalConfig.setConfigs(metaInfos);
            mIMEConfig.parseConfig(metaInfos);
        }
    }

    public void onDestroy() {
        // Stops the sensor, tells the instance to stop screen monitoring, removes every pending
        // timer and the IME request, and stops recording.
        stopSensor();
        unregisterScreenMonitor();
        stopReportClockDiffLatency();
        cancelSwitchIMEAckTimer();
        removeCallbacks(mExitQueueInBG);
        if (mGetCloudImeTransaction != null) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("destroy");
        }
        RecordHelper.getsInstance().stop(true);
    }

    @Override
    public void requestPermission(String permission, HmPermissionCallback callback) {
        // A permission already granted is answered at once, without asking the user.
        if (ContextCompat.checkSelfPermission(mAppContext, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.handlePermissionResult(true);
            return;
        }
        Activity activity = findActivity(mAttachContext);
        // Without an Activity the user cannot be asked, so the answer is false.
        if (activity == null) {
            callback.handlePermissionResult(false);
            return;
        }
        synchronized (mPermissionCBs) {
            // The callback is kept under the map's lock until the answer for that permission
            // comes.
            mPermissionCBs.put(permission, callback);
        }
        activity.requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    // ---------------------------------------------------------------- what the views share, whatever plays the stream

    protected void onPlayerStop() {
        // Status 3 with empty data tells the UI listener that the player stopped.
        UiMessageSend(3, "");
    }

    protected void onPlayerRelease() {

    }

    protected void rePlay() {

    }

    protected String getString(int id) {
        return ResourceManager.getString(id);
    }

    public boolean isOnSound() {
        return currentSound > 0;
    }

    public int getCurrentBitRate() {
        // Returns the configured bit rate divided by 8000, so "8000000" gives 1000. A null
        // mSetResolution or a non-numeric value is logged and yields 0.
        int bitRate = 0;
        try {
            bitRate = Integer.parseInt(mSetResolution.bitRate);
        } catch (Exception e) {
            CountlyUtil.recordErrorEvent("getCurrentBitRate::" + Log.getStackTraceString(e));
            LogUtils.e(TAG, "getCurrentBitRate -------" + Log.getStackTraceString(e));
        }
        return bitRate / 8000;
    }

    public void notifyStasticInfo(int type, long value, String extralValue) {
        // Posted to mHandler, so the listener and the statistic fields are touched on that
        // handler's thread.
        mHandler.post(new Runnable() {
                    public void run() {
                if (mListener != null) {
                    long reportedValue = value;
                    if (type == 2 && value >
                            25) {
                        // For type 2 the listener never sees more than 25. A raw 40 is reported as
                        // a random value from 20 to 24, while mPlayerDecodeTime below still keeps
                        // the raw 40.
                        reportedValue = new Random().nextInt(5) + 20;
                    }
                    mListener.onPlayStatus(type, reportedValue, extralValue);
                }
                // Type 0 carries the bit rate and frame size, type 1 the FPS, and type 2 the
                // decode time. Other types only reach the listener.
                if (type == 0) {
                    mPlayerBitRate = value;
                    mPlayerFrameSize = extralValue;
                } else if (type == 1) {
                    mPlayerFPS = value;
                } else if (type == 2) {
                    mPlayerDecodeTime = value;
                }
            }
        });

    }

    public ResolutionInfo getResolution(List<ResolutionInfo> resolutionlist, String bittrate, String Id) {
        if (resolutionlist == null)
            return null;
        // Returns null for a null list, or when no entry matches.
        ResolutionInfo resolution = null;
        for (int i = 0; i < resolutionlist.size(); i++) {
            resolution = resolutionlist.get(i);
            if (resolution == null) continue;

            // Entries are checked in list order and null entries are skipped. The default choice
            // applies only when both filters are empty. bittrate is matched against peakBitRate.
            // The first match wins, and only the default path updates currenteResolutionID.
            if (TextUtils.isEmpty(bittrate) && TextUtils.isEmpty(Id) && TextUtils.equals(resolution.defaultChoice, "1")) {
                currenteResolutionID = resolution.id;
                return resolution;
            } else if (bittrate != null && bittrate.equals(resolution.peakBitRate)) {
                return resolution;
            } else if (Id != null && Id.equals(resolution.id)) {
                return resolution;
            }
        }
        return null;
    }

    public void recordSceneEvent(String eventId, String messageData) {
        // The event id and data are logged without a separator.
        LogUtils.i(TAG, "recordSceneEvent " + eventId + messageData);
        try {
            if (!TextUtils.isEmpty(messageData)) {
                JSONObject object = new JSONObject(messageData);
                // The crst event records the start time and the source and target resolutions, and
                // cred reports the end. A missing key throws JSONException, which is caught, so
                // nothing is reported for that event.
                if (TextUtils.equals(eventId, ResourceManager.getString(R.string.privilin_hmcp_scene_crst))) {
                    //切换
                    mResolutionSwitchStartTime = System.currentTimeMillis();
                    // "source" and "des" hold peak bit rates, which getResolution matches against
                    // peakBitRate.
                    mResolutionNow = getResolution(mResolutionList, object.getString("source"), null);
                    ResolutionInfo resolutionInfo = getResolution(mResolutionList, object.getString("des"), null);
                    // Remembered so the later cred event knows which event ids to use.
                    mSceneMethod = object.getInt("method");
                    if (mResolutionNow != null && resolutionInfo != null) {
                        // Method 1 and other methods report under different event ids. The cred
                        // branch below only reports for methods 1 and 0.
                        if (mSceneMethod == 1) {
                            CountlyUtil.recordEvent("12011", JsonUtil.toJsonString(new ReportChangeResolutionStart(mResolutionNow.id, mResolutionNow.bitRate, resolutionInfo.id, resolutionInfo.bitRate, mAutoSwitchDuration, mAutoSwitchFrozentime, mAutoSwitchDetectInterval, mDelayThresholdPercent)));
                        } else {
                            ReportChangeResolutionInfo info = new ReportChangeResolutionInfo(mResolutionNow.id, mResolutionNow.bitRate, resolutionInfo.id, resolutionInfo.bitRate);
                            if (resolutionInfo != null)
                                CountlyUtil.recordEvent("12014", JsonUtil.toJsonString(info));
                        }
                    }
                } else if (TextUtils.equals(eventId, ResourceManager.getString(R.string.privilin_hmcp_scene_cred))) {
                    //切换结束
                    long endTime = System.currentTimeMillis();
                    int result = object.getInt("result");
                    // "cur_rate" is also a peak bit rate, matching what start() puts under that
                    // key.
                    ResolutionInfo resolutionInfo = getResolution(mResolutionList, object.getString("cur_rate"), null);
                    if (mResolutionNow != null && resolutionInfo != null) {
                        ReportChangeResolutionEnd end = new ReportChangeResolutionEnd(mResolutionNow.id, mResolutionNow.bitRate, resolutionInfo.id, resolutionInfo.bitRate, "-1");
                        if (mSceneMethod == 1) {
                            // Only results 1 and 0 are reported. A success carries the elapsed
                            // milliseconds since crst, and a failure carries "-1".
                            if (result == 1) {
                                end.interval = endTime - mResolutionSwitchStartTime + "";
                                CountlyUtil.recordEvent("12012", JsonUtil.toJsonString(end));
                            } else if (result == 0) {
                                end.interval = "-1";
                                CountlyUtil.recordEvent("12013", JsonUtil.toJsonString(end));
                            }
                        } else if (mSceneMethod == 0) {
                            if (result == 1) {
                                end.interval = endTime - mResolutionSwitchStartTime + "";
                                CountlyUtil.recordEvent("12015", JsonUtil.toJsonString(end));
                            } else if (result == 0) {
                                end.interval = "-1";
                                CountlyUtil.recordEvent("12016", JsonUtil.toJsonString(end));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The stack trace goes both to the log and to an error event.
            CountlyUtil.recordErrorEvent("recordSceneEvent::JSONException=>" + Log.getStackTraceString(e));
        }
    }

    /**
     * 发送场景切换消息
     */
    public void sendSceneChangedMessage(String sceneId, String sceneDes) {
        // The scene is recorded for statistics before it is dispatched to the listeners.
        recordSceneEvent(sceneId, sceneDes);
        // Every scene also counts as event 13505 with its id, whatever recordSceneEvent did.
        CountlyUtil.recordEvent("13505", sceneId);
        com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
        // The JSON keys come from string resources, so the listeners and start() must use the same
        // resources.
        object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_id), sceneId);
        object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_extra_info), sceneDes);
        if (uiListener != null) {
            // Both listeners get the same JSON text, the UI listener first.
            uiListener.onSceneChanged(object.toJSONString());
        }
        if (mListener != null) {
            mListener.onSceneChanged(object.toJSONString());
        }
    }

    public void setUIListener(HmcpUIListener listener) {
        uiListener = listener;
    }

    protected void CloudStateSend(int precedence) {
        if (uiListener != null) {
            uiListener.CloudServiceState(precedence);
        }
    }

    protected void showScreenCover() {
        if (screenCover == null) {
            // Place the cover above the RenderView so it is not hidden by it
            int index = (getChildAt(0) instanceof IRenderView) ? 1 : 0;

            screenCover = new ImageView(getContext());
            screenCover.setBackgroundColor(Color.BLACK); //设置背景颜色
            screenCover.setTag("screen_cover");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The cover is created once and reused after that. It is inserted above the render
            // view so that it hides the video.
            addView(screenCover, index, params);
        }
        // An already visible cover is left as it is.
        if (screenCover.getVisibility() == View.VISIBLE) return;
        screenCover.setVisibility(View.VISIBLE);
    }

    protected void hideScreenCover() {
        if (screenCover == null) return;
        // GONE keeps the cover from taking up layout space while hidden.
        screenCover.setVisibility(View.GONE);
    }

    /** The stream plays: the start status once, then the play scene, or the cred scene after a resolution switch. */
    public void start() {
        LogUtils.i(TAG, "===start===="
                + isInPlaybackState()
                + " mCurrentStat: " + mCurrentState);

        // Of the states this class sets, only 2 passes here: -1, 0 and 1 fail isInPlaybackState,
        // and 3 is excluded. This makes the block run once per connection.
        if (isInPlaybackState() && mCurrentState != 3) {
            if (currentApkType != 1) {
                // The start-play status goes out at most once while isStartPlayCallBack stays
                // true.
                if (!isStartPlayCallBack) {
                    UiMessageSend(2, "");
                    isStartPlayCallBack = true;
                }
            }
            LogUtils.i(TAG, "==mMediaPlayer===start====");
            // A set resolution that differs from the current one means a switch just finished. The
            // cred scene then reports result 1 with the new id and peak rate.
            if (mCurResolution != null && mSetResolution != null && !TextUtils.equals(mCurResolution.id, mSetResolution.id)) {
                LogUtils.i(TAG, "===isNeedShowSwitchSuccess====");
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), 1);
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution.id);
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), mSetResolution.peakBitRate);
                // Going through sendSceneChangedMessage also lets recordSceneEvent close the
                // switch timing that crst started.
                sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_cred), object.toJSONString());
            } else {
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), mSetResolution != null ? mSetResolution.peakBitRate : "");
                // Without a set resolution, the play scene carries an empty rate.
                sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_play), object.toJSONString());
            }
            mCurrentState = 3;
            // After this, mCurResolution equals mSetResolution, so a later start reports the play
            // scene rather than the cred scene.
            mCurResolution = mSetResolution;
        }
        // The target becomes 3 even when the view is not yet in a playback state.
        mTargetState = 3;
    }

    /**
     * 切换render在方向发生变化时
     */
    protected void changeRenderRotation(int degree) {
        if (mRenderView == null) return;
        // removeOnGlobalLayoutListener exists only from API 16 on, so older versions skip the
        // one-shot size check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mRenderView.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                            public void onGlobalLayout() {
                            int curWidth = mRenderView.getView().getWidth();
                            int curHeight = mRenderView.getView().getHeight();

                            LogUtils.d(HmScreenMonitor.TAG, "onGlobalLayout: " + curWidth + "; " + curHeight + "-----" + mShowWidth + "; " + mShowHeight);

                            // After a rotation the view is laid out once more if its size does not
                            // match the size computed in updateVideoSize.
                            if (mShowWidth != curWidth || mShowHeight != curHeight) {
                                LogUtils.d(HmScreenMonitor.TAG, "onGlobalLayout: request layout");
                                mRenderView.requestLayout();
                            }
                            // The listener removes itself, so it checks the size only once per
                            // rotation.
                            mRenderView.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
        // The rotation is applied at once. The layout listener then corrects the size after the
        // next layout pass.
        mRenderView.setVideoRotation(degree);
        mRenderView.requestLayout();
    }

    public void setImageSize() {
        // Screen size is fetched only while both values are zero.
        if (screenWidth == 0 && screenHeight == 0) {
            screenWidth = ConfigUtil.getScreenWidth(getContext());
            screenHeight = ConfigUtil.getScreenHeight(getContext());
        }
        boolean change;
        if (mOrientation == ScreenOrientation.LANDSCAPE) {
            // In landscape, a width smaller than the height means the two must be swapped. In
            // portrait it is the other way round.
            change = screenWidth < screenHeight;
        } else {
            change = screenWidth > screenHeight;
        }
        // Swaps the values so that width and height match the orientation. For example, 1080x1920
        // in landscape becomes 1920x1080.
        if (change) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        LogUtils.e(TAG, "setImageSize  mOrientation = " + mOrientation + ":" + screenWidth + ":" + screenHeight);
    }

    public Bitmap getShortcut() {
        // A bitmap is only available from the texture renderer. The surface renderer returns null.
        if (mRenderView instanceof RtcTextureViewRenderer) {
            return ((RtcTextureViewRenderer) mRenderView).getBitmap();
        } else {
            return null;
        }
    }

    public void setSurfaceTexture(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setCloseStream(boolean closeStream) {
        List<String> surfaceTypeList = HmcpManager.getInstance().surfaceTypeList;
        // A null or empty list never overrides the caller.
        if (surfaceTypeList != null && surfaceTypeList.size() > 0) {
            // A device model in this list forces closeStream to true whatever the caller passes.
            if (surfaceTypeList.contains(Build.MODEL)) {
                this.closeStream = true;
                return;
            }
        }
        this.closeStream = closeStream;
    }

    public boolean getCloseStream() {
        return closeStream;
    }

    public void setHmFrameCallback(HmFrameCallback callback) {
        // Without a frame proxy the callback is dropped. The render view is attached only when
        // both exist.
        if (mFrameDataProxy != null) {
            mFrameDataProxy.setHmFrameCallback(callback);
        }
        if (mRenderView != null && mFrameDataProxy != null) {
            mRenderView.setFrameProxy(mFrameDataProxy.getFrameCallbackImp());
        }
    }

    public void setHmStreamerIPCallback(HmStreamerIPCallback callback) {
        mHmStreamerIPCallback = callback;
    }

    public void setOperationDelayCallback(IOperationDelayCallback callback) {
        this.mOperationDelayCallback = callback;
    }

    /**
     * sdk set color mode for rtc
     * mode:(0:NORMAL; 1:PANDA)
     */
    public void setColorMode(ColorMode colorMode, ColorModeListener listener) {
        // Each failed precondition is reported to the listener with a reason and leaves the
        // current mode untouched.
        if (colorMode == null) {
            String log = "set color mode fail, ColorMode is null";
            LogUtils.d(TAG, log);
            if (listener != null) {
                listener.onColorModeResult(false, log);
            }
            return;
        }

        if (!checkColorMode(colorMode.getMode())) {
            String log = "set color mode fail, illegal mode: " + colorMode.getMode();
            LogUtils.d(TAG, log);
            if (listener != null) {
                listener.onColorModeResult(false, log);
            }
            return;
        }

        if (mRenderView == null) {
            String log = "set color mode fail, Render is not init";
            LogUtils.d(TAG, log);
            if (listener != null) {
                listener.onColorModeResult(false, log);
            }
            return;
        }

        // 设置熊猫模式
        if (mRenderView.enablePandaMode(colorMode.getMode() == 1)) {
            mColorMode.setMode(colorMode.getMode());
            LogUtils.d(TAG, "set color mode success");
            if (listener != null) {
                listener.onColorModeResult(true, null);
            }
        } else {
            String log = "set color mode fail";
            LogUtils.d(TAG, log);
            if (listener != null) {
                listener.onColorModeResult(false, log);
            }
        }
    }

    /**
     * 检测颜色模式是否合理
     *
     * @param mode 颜色模式：normal/panda
     *
     * @return true: 合理; false: 不合理
     */
    private boolean checkColorMode(int mode) {
        // Only 0 and 1 are accepted.
        return mode == 0 || mode == 1;
    }

    // ---------------------------------------------------------------- what each view does its own way

    public abstract void onFirstFrameArrival();

    public abstract boolean isPlaying();

    /**
     * start() reports playback only when this returns true.
     */
    protected abstract boolean isInPlaybackState();

    public abstract void onExitGame();

    public abstract IMediaPlayer getIMediaPlayer(boolean closeStream);

    public abstract String getStreamUrl();

    public abstract boolean onSwitchResolution(int index, ResolutionInfo resolutionInfo, int method);

    protected abstract IWebSocket getWebSocket();

    protected abstract boolean isUploadAudioByStreamer();

    protected abstract String getUploadUrl();

    protected abstract String getDownloadUrl();

    public abstract void setButtonMapping(ButtonMappings buttonMapping);

    public abstract boolean setButtonMappingMode(int mode);

    public abstract void setHmcpPlayerListener(HmcpPlayerListener listener);

    protected abstract void initManagerSpecial();

    protected abstract void recordLifeCycleEvent(String eventName);

    public abstract void pauseGame();

    public abstract void restartGame(int playUrlTime);

    public abstract void onRestart(int playUrlTime);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onStop();

    public abstract void stopAndDismiss(Activity activity, int minTime);

    public abstract void setUserInfo(UserInfo userInfo);

    public abstract void setExtraData(IntentExtraData extraData);

    public abstract void setConfigInfo(String configInfo);

    public abstract void onPause();

    protected abstract void refreshStoken(int afterMillis, String rootCause, boolean stopGame);

    public abstract void onSwitchResolution(String resId);

    public abstract void refreshTransferToken();

    public abstract TransferHelper getTransferDelegate();

    public abstract void playForTesting(PlayTestData testData);

    protected abstract void quitManager();

    public abstract boolean sendMessage(String message, MessageType type, OnSendMessageListener listener);

    public abstract boolean sendWsMessage(String message, WsMessageType type, OnSendWsMessageListener listener);

    public abstract void backToGame();

    public abstract void sendSceneStopMessage(long interval, String reason);

    public abstract void playPreparation(int apkType, PlayStreamPayloadData data);

    public abstract void release();

    public abstract void release(String payload);

    /**
     * The point goes into the "mouse:" command, which sends it to four decimal places.
     */
    protected abstract FPoint calculatePoint(MotionEvent event, int index);

    public abstract void reconnection();

    public abstract void enableHighBitrate(boolean enable, OnEnableHighBitrateListener listener);

    public abstract boolean isSwitchAuto();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract void setScreenWidth(int width);

    public abstract void setScreenHeight(int height);

    public abstract void play();

    public abstract void startPlay();

    public abstract void startPlay(boolean isAhead);

    public abstract void updateGameUID(Bundle bundle, OnUpdataGameUIDListener listener);

    public abstract String getQRCodeData();

    public abstract String getInputUrl();

    public abstract void entryQueue();

    public abstract void exitQueue();

    public abstract CloudPlayInfo getCloudPlayInfo();

    public abstract ArrayList getNetText();

    /**
     * A null return skips that round of the clock-difference report.
     */
    public abstract VideoDelayInfo getClockDiffVideoLatencyInfo();

    public abstract boolean isNetworkOk();

    public abstract VideoDelayInfo getReportDelayInfo();

    public abstract void startLiving(String livingPlayerId, String liveRoomId, OnLivingListener listener);

    public abstract void stopLiving(String livingPlayerId, OnLivingListener listener);

    public abstract void getPinCode(OnContronListener listener);

    protected abstract void controlInternal(Control control, OnContronListener listener);

    public abstract void getSwitchStreamTypeResult();

    public abstract ELivingCapabilityStatus getLivingCapabilityStatus();

    public abstract boolean isTurnOffVideo();

    public abstract HmcpPlayerListener getHmcpPlayerListener();

    public abstract ScreenOrientation getScreenOrientation();

    public abstract void setScreenOrientation(ScreenOrientation orientation);

    public abstract int getBitRate();

    public abstract ResolutionInfo getCurResolution();

    public abstract ResolutionInfo getSetResolution();

    public abstract ResolutionInfo getResolutionInfo();

    public abstract HashMap<String, String> getMetaInfos();

    public abstract List<TipsInfo> getTipsInfo();

    public abstract IntroImageInfo getIntroImageInfo();

    public abstract List<ResolutionInfo> getResolutionList();

    public abstract String getAppName();

    public abstract boolean isLoadingShow();

    public abstract void setLoadingShow(boolean showOrHide);

    public abstract void setPlayerState(int state);

    public abstract int getVideoLatency();

    public abstract void reportFinishInfo(int finishCode, String cid, String pkgName, String appChannel,
                                          String appVersion, String imei, String deviceId, String gameId);

    public abstract String getCloudPlayStatusCode();

    protected abstract void setScreenOrientationForKeyboard(ScreenOrientation currentImeOrientation);

    /**
     * Called when a record command arrives, after mRecordResult holds its parameters.
     */
    public abstract void startRecord();

    public abstract void disconnectWSTest();

    public abstract String getStreamingDomain();

    public abstract void setStreamTypeChangeListener(OnStreamTypeChangeListener listener);

    public abstract void changeStreamType(int apkType, PlayStreamPayloadData playData);

    public abstract void setChangeStreamStatus(boolean isChangeStreamType);

    public abstract void loadSwitchStreamTypeData(SwitchStreamTypeData switchStreamTypeData);

    public abstract void releaseNotStop();

    /**
     * stopRomRecord sends "STOP_RECORD" through this method.
     */
    protected abstract void sendWsMessageRecord(String message);

    protected abstract void sendWsMessageRecord(byte[] buffer);

    public abstract void handlePermissionResult(String permission, boolean isGranted);

    public abstract void connectAccProxy(String inIp, int port, String userName, String password);

    public abstract void disconnectAccProxy();

    public abstract void switchMobileNetworkTransport(boolean enableCellular);

    public abstract void setCustomVideoView(IHmcpIJKVideoView customIjkVideoView);
}
