package com.privilin.hmcp.rtc.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.VolumeUtils;
import com.privilin.hmcp.utils.ping.PingManager;
import com.privilin.hmcp.websocket.WebSocketConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import org.webrtc.haima.HmCameraWrapper;
import org.webrtc.haima.listeners.HmPermissionChecker;

/**
 * 渲染画面View
 */
public class BaseRtcVideoView extends IjkVideoView {


    private static final String TAG = BaseRtcVideoView.class.getSimpleName();
    /*****************************手柄事件********************************/
    //手柄连接与断开
    public final String GAMEPAD_CONNECTED = "startGamePad:";
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";
    /******************button mapping mode**************************************/
    //操作mapping

    //十字键缓存
    public final String CACHE_EVENT_DPAD_DIRECTION = "dpadDirection";
    //摇杆缓存
    public final String CACHE_EVENT_TRACKBALL_LEFT = "trackBallL";
    //摇杆缓存
    public final String CACHE_EVENT_TRACKBALL_RIGHT = "trackBallR";
    //右摇杆移动操作
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE = "trackBallRMove";
    public final String GAME_PAD_EVENT_TRACKBALL = "gamePadTrackBallL";
    public final String GAME_PAD_EVENT_TRACKBALR = "gamePadTrackBallR";
    public final String GAME_PAD_EVENT_ABS = "gamePadABS";
    //多点触控事件
    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";
    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";

    protected String mVInputUrl;//mVInputStreamServer
    protected String screenUrl;
    public String mAppName;

    //映射
    protected ButtonMappings mCurrentButtonMappings;
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected ButtonMappingUtil buttonMappingUtil;

    protected PointCoord mTrackBallL = null;    //左摇杆
    protected PointCoord mTrackBallR = null;    //右摇杆
    protected PointCoord mTrackBallRZ = new PointCoord();  //右摇杆的Z轴


    protected PointCoord buttonDirection = null; //十字键

    //手柄事件暂时缓存map
    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<>();
    //处理功能键的集合
    protected ArrayList<Integer> fnList = new ArrayList<>();
    //右摇杆在操作
    protected boolean mTrackBallRMove = false;   //转换右摇杆，移动鼠标用
    //鼠标移动速度
    protected float moveSpeed = 0.04f;
    protected boolean gamepadEventDetected = false;
    protected boolean mFnDown = false; //功能键Fn
    protected int mAxisStatus = 0;//十字键状态
    protected int mAxisStatusR = 0;//右摇杆十字键状态


    protected PointCoord mHatCoord; //十字键的坐标

    protected int pointCode = 0;

    protected int mCurrentInputDevice;
    protected int mCurrentInputMode;

    protected String mappingVersion;

    protected float mLastX = 0.0f;
    protected float mLastY = 0.0f;
    protected float mLastZ = 0.0f;
    protected float mLastRZ = 0.0f;
    protected float mLastHatX = 0.0f;
    protected float mLastHatY = 0.0f;

    public boolean isNetworkOk = true;

    protected int mWsReconnectCount = 0;

    protected boolean isGetCloudServiceSuccess;

    protected String mResfreshStokenReasons = "";

    protected final int SAAS_WS_MAX_TIMES = 5; //重新调用 saas WS的最大次数
    protected final int SAAS_WS_DELAY = 2;      //调用 saas WS 的间隔

    public float mInternetSpeed = -1;
    public int mSelfResolutionId = -1;
    private boolean mIsAhead = false;
    private boolean SASS_SERVER_MAINTENANCE = false;
    private int currentNetType = -1;
    private float mSpeed = 0;
    //鼠标显示间隔
    protected int SHOW_MOUSE_TIME = 500;
    //多点触控是否在执行，true 执行中
    protected boolean morePointIsRun = false;

    private int streamWidth = 0;
    private int streamHeight = 0;
    //横向时 鼠标的位置
    protected float mouseX = -1.0f;
    protected float mouseY = -1.0f;
    /**
     * 是否允许兼容 IPV6 的流推送
     */
    private boolean mIsAllowCompatibleIPV6 = false;

    private boolean sendStopIMEOneShot = false;
    private float[] mCutOutsHeightPercent = {0F, 0F};// 0->top 1->bottom

    /**
     * 是否交换了左右键
     * 含义： true-交换，false-未交换
     */
    private boolean isExchangeControl = false;

    /**
     * 云手机环境的实例层状态，ELivingCapabilityStatus.UNKNOWN-未上报
     */
    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    /**
     * 使用验证中控功能
     */
    private TransferHelper mTransferHelper = null;

    private boolean isBackground = false;

    private HmcpManager mHmcpManager;

    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Every message runs on the main looper, so these cases may touch the view and its
            // focus directly.
            switch (message.what) {
                case 0:
                    if (mPlayerState > 3) {
                        boolean wasNetworkOk = isNetworkOk;
                    }
                    // The network flag is cleared to true whatever mPlayerState is.
                    isNetworkOk = true;
                    break;
                case 1:
                    release(true);
                    break;
                case 4:
                    reconnection();
                    break;
                case 7:
                    // Case 7 fires on the first frame. The view first takes focus itself. If the
                    // soft keyboard is showing, focus is then handed to mHideView, so this order
                    // must stay.
                    setVisibility(View.VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    LogUtils.i(TAG, "第一帧到达:判断键盘状态");
                    if (mHmIMEManager.isShowInput()) {
                        mHideView.requestFocus();
                    }
                    break;
                case 8:
                    // message.obj must be a Float here; any other type throws ClassCastException.
                    setScreenBrightness(((Float) message.obj).floatValue());
                    break;
                case 10:
                    hideScreenShot();
                    break;
                case 11:
                    if (!isAudioMute) {
                        turnOnSound();
                    }
                    turnOnVideo();
                    CountlyUtil.recordEvent("13063", "op5 reconnect, turn on video");
                    if (IjkVideoView.cloudPlayInfo != null) {
                        IjkVideoView.cloudPlayInfo.isTurnOnVideoSuccess = true;
                    } else {
                        LogUtils.d(TAG, "cloudPlayInfo == null,can't set isTurnOnVideoSuccess");
                    }
                    // Case 11 has no break on purpose, so a reconnect also runs the volume report
                    // of case 22.
                    isReconnectStream = false;
                    // 重连开启视频后同样上报当前音量
                case 22:
                    CountlyUtil.recordEvent("13425",
                            "volume change:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
                    break;
                case 222:
                    // The release only happens after the cloud service was fetched. mPlayerState
                    // is set to 4 after release, so it overrides whatever state release leaves
                    // behind. message.obj must be non-null.
                    if (isGetCloudServiceSuccess) {
                        release(message.obj.toString());
                        mPlayerState = 4;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler =
            new WebSocketManager.SimpleInstanceConnectionHandler() {

        @Override
        public void onMessage(byte[] data, boolean isBinary) {
            // Binary frames carry screen capture data; text frames go to the message dispatcher.
            notifyCapScreen(data);
        }

        @Override
        public void onTextMessage(String payload) {
            wsServerMessageDispatcher(payload);
        }

        @Override
        public void onConnect(boolean isReConnect) {
            LogUtils.e(WebSocketConnection.TAG, "onConnect connect2InstanceWsServer, screenUrl=" + screenUrl + "isReconnect=" + isReConnect);
            LogUtils.i(TAG, "====connectWsServer onConnect Success====");
            CountlyUtil.recordEvent("12402");
            // On every connect, including reconnects, recording, sensors, the IME list,
            // orientation and the screen monitor are restarted in this order.
            sendWsMessageRecord("START_RECORD");
            initSensor();
            requestIMEList();
            sendScreenOrientation();
            registerScreenMonitor();
        }

        @Override
        public void onClockDiffChange(long timeDiff, int rtt) {
        }

        @Override
        public void onHeartBeatSuccess() {
        }

        @Override
        public void onFirstDiffClockSuccess(long rtt) {
        }

        /**
         * Invoked on WebSocket disconnection.
         */
        @Override
        public void onDisconnect(int code, String reason, boolean isRetry) {
            LogUtils.e(WebSocketConnection.TAG, "onDisconnect connect2InstanceWsServer, screenUrl=" + screenUrl + "reason=" + reason + "showPrompt=" + isRetry);
            RecordHelper.getsInstance().stop(true);
            LogUtils.i(TAG, "==== connectWsServer onDisconnect====");
            // The token decision is taken before the branches below, so it is made even when no
            // reconnect follows.
            boolean isRefreshStoken = isNeedRefreshStoken(1);
            String reconnectFail = "";
            // The count only grows inside the delayed retry, so it gives the number of retries
            // already made. For example, a third failed retry reports "第 3 次重连失败".
            if (mInstanceWsReconnectCount > 0) {
                reconnectFail = String.format(Locale.getDefault(), "第 %s 次重连失败", mInstanceWsReconnectCount);
            }
            ReportBaseError errInfo = new ReportBaseError(code + "", reason + "," + reconnectFail);
            // In the background nothing is reported and no reconnect is tried, but the sensors are
            // still stopped at the end.
            if (!isBackground) {
                CountlyUtil.recordEvent("12403", JsonUtil.toJsonString(errInfo));
                if (isNetworkOk) {
                    CountlyUtil.recordEvent("12404",
                            JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(mVInputUrl))));
                    if (!SASS_SERVER_MAINTENANCE) {
                        // State 5 in either the player state or the current state stops any
                        // reconnect.
                        if (mPlayerState != 5 && mCurrentState != 5) {
                            /******************* 以下为 InstanceWsServer Socket 断开后的处理 **********************/
                            if (isRefreshStoken) {
                                // State is reset before the socket is dropped and the token is
                                // refreshed. The refresh path then reconnects in place of the 30
                                // ms retry below.
                                resetState();
                                CountlyUtil.recordErrorEvent("screen disconnected and refresh stoken");
                                disconnectSocketIo(false, true, false);
                                refreshStoken(0, "InstanceWsServer Socket connect lost", false);
                                LogUtils.d(TAG, "refresh token");
                            } else {
                                disconnectSocketIo(false, true, false);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count is bumped just before each retry, never at the
                                        // disconnect itself.
                                        mInstanceWsReconnectCount++;
                                        connectWsServer(screenUrl);
                                    }
                                }, 30);
                            }
                        }
                    }
                } else {
                    // When the network is down, only the disconnect itself is recorded; no retry
                    // is scheduled.
                    CountlyUtil.recordEvent("12305", JsonUtil.toJsonString(errInfo));
                }
            }
            // Runs on every disconnect, whichever branch was taken.
            stopSensor();
        }

    };

    private int mClockDiffUse = 0;

    Paint paint = new Paint();

    public BaseRtcVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs after the parent constructor, so fields set up by IjkVideoView are already
        // there.
        init(context);
    }

    @Override
    protected IWebSocket getWebSocket() {
        return mWebSocketManager;
    }

    @Override
    protected boolean isUploadAudioByStreamer() {
        // Without an RTC adapter, audio is never uploaded through the streamer.
        if (null != mHmRtcAdapter) {
            return mHmRtcAdapter.isRtcUploadAudioChannelAvailable();
        }
        return false;
    }

    @Override
    protected String getUploadUrl() {
        // Upload and download share the one screen socket URL.
        return screenUrl;
    }

    @Override
    protected String getDownloadUrl() {
        return screenUrl;
    }

    private void init(Context context) {
        LogUtils.d("HmcpUIManager", "HmcpVideoView.init");
        mHmcpManager = HmcpManager.getInstance();
        //初始化view
        initView(context);

        PingManager.getInstance().setContext(context.getApplicationContext());
        mCurrentInputMode = 1;

        HmCameraWrapper.getInstance().registerPermissionChecker(new HmPermissionChecker() {
            @Override
            public boolean checkPermissionResult(String permission) {
                // Only CAMERA and RECORD_AUDIO can be reported as granted; any other permission
                // gets false. The application context is looked up again on each check.
                Context currentContext = getContext().getApplicationContext();
                if (Manifest.permission.CAMERA.equals(permission)) {
                    if (ContextCompat.checkSelfPermission(currentContext, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    return true;
                }
                if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    if (ContextCompat.checkSelfPermission(currentContext, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    return true;
                }

                return false;
            }
        });
    }
    private void initButtonMappings(String jsonStr) {
        // An empty or null string leaves the input mode and mappings as they were.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        // The mode switches to 4 before parsing, so it stays 4 even if the JSON yields no
        // mappings.
        mCurrentInputMode = 4;
        buttonMappingUtil = new ButtonMappingUtil();
        //解析json串，获取映射的值
        buttonMappingUtil.initButtonMappings(jsonStr);
        mappingVersion = buttonMappingUtil.getVersion();
        if (TextUtils.isEmpty(mappingVersion)) {
            //默认值（兼容无版本号场景）
            setButtonMapping(buttonMappingUtil.getButtonMapping());
        } else {
            mappingEventMap = buttonMappingUtil.getMappingEventMap();
            // Keys 999, 998 and 993 give the left stick, right stick and d-pad; a missing key
            // leaves that field null.
            mTrackBallL = mappingEventMap.get(999);
            mTrackBallR = mappingEventMap.get(998);
            buttonDirection = mappingEventMap.get(993);
            if (mTrackBallL != null) {
                // A zero range is replaced in place on the shared PointCoord, so the map entry
                // changes as well. Defaults are rx 0.1 and ry 0.18.
                if (mTrackBallL.rx == 0) {
                    LogUtils.d(TAG, "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0) {
                    LogUtils.d(TAG, "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }
            if (mTrackBallR != null) {
                // sp of 0 turns right-stick mouse moving off and keeps the old moveSpeed. Any
                // other value turns it on and replaces moveSpeed (default 0.04).
                if (mTrackBallR.sp == 0) {
                    mTrackBallRMove = false;
                } else {
                    mTrackBallRMove = true;
                    moveSpeed = mTrackBallR.sp;
                }
            }
        }
    }
    @Override
    public void setButtonMapping(ButtonMappings buttonMapping) {
        // A null mapping is ignored, and the previous mapping stays in use.
        if (buttonMapping != null) {
            mCurrentButtonMappings = buttonMapping;
            mTrackBallL = mCurrentButtonMappings.trackBallL;//左摇杆
            mTrackBallR = mCurrentButtonMappings.trackBallR;//右摇杆
            buttonDirection = mCurrentButtonMappings.buttonDirection;
            if (mTrackBallL != null) {
                // Same in-place defaults as the versioned path: rx 0.1 and ry 0.18 when zero.
                if (mTrackBallL.rx == 0) {
                    LogUtils.d(TAG, "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0) {
                    LogUtils.d(TAG, "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }
            if (mTrackBallR != null) {
                if (mTrackBallR.sp == 0) {
                    mTrackBallRMove = false;
                } else {
                    mTrackBallRMove = true;
                    moveSpeed = mTrackBallR.sp;
                }
            }
        }
    }
    @Override
    public boolean setButtonMappingMode(int mode) {
        // The change is refused only when the game has exited while multi-touch is still running.
        // Otherwise any int is accepted without checks.
        if (!isGameStart) { // 已退出游戏
            if (morePointIsRun) {
                return false;
            }
        }
        mCurrentInputMode = mode;

        LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mCurrentInputMode + "success");
        return true;

    }
    /**
     * 获取当前使用的操作模式
     *
     * @return 当前操作模式
     */
    public int getButtonMappingMode() {
        return mCurrentInputMode;
    }
    private void initView(Context context) {
        // If the context does not implement the listener, mListener stays unset until
        // setHmcpPlayerListener is called.
        if (context instanceof HmcpPlayerListener) {
            mListener = (HmcpPlayerListener) context;
        } else {
            LogUtils.e(TAG, "Notice：SDK Need Implement HmcpPlayerListenerD");
        }
    }
    @Override
    public void setHmcpPlayerListener(HmcpPlayerListener listener) {
        this.mListener = listener;
    }
    @Override
    protected void initManagerSpecial() {
        // The same cloudPlayInfo, which may be null, is shared by the socket and request managers.
        // mWebSocketManager must be a WebSocketManager for these casts.
        if (cloudPlayInfo != null) {
            cloudPlayInfo.setWebSocketManager((WebSocketManager) mWebSocketManager);
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't setWebSocketManager");
        }
        if (mRequestManager != null) {
            mRequestManager.setCloudPlayInfo(cloudPlayInfo);
        }
        if (mWebSocketManager != null) {
            ((WebSocketManager) mWebSocketManager).setCloudPlayInfo(cloudPlayInfo);
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.i(TAG, "=====onAttachedToWindow===========");
        // Paired with the unregister calls in onDetachedFromWindow.
        registerReceiver();
        mHmRtcAdapter.registerPermissionHandler(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i(TAG, "=====onDetachedFromWindow===========");
        unregisterReceiver();
        if(null != mHmRtcAdapter){
            mHmRtcAdapter.unRegisterPermissionHandler();
        } else {
            LogUtils.i(TAG, "mHmRtcAdapter.unRegisterPermissionHandler failed, cause HmRtcAdapter is null when onDetachedFromWindow");
            CountlyUtil.recordErrorEvent("mHmRtcAdapter.unRegisterPermissionHandler failed, cause HmRtcAdapter is null when onDetachedFromWindow");
        }
    }

    @Override
    protected void recordLifeCycleEvent(String eventName) {
        CountlyUtil.recordEvent("12301", eventName + " ; " + currentStatusInfo());
    }

    protected String currentStatusInfo() {
        StringBuilder sb = new StringBuilder();
        // Produces "name = value; " pairs, such as "isBackground = false; isNetworkOk = true; ".
        sb.append("mCloudId" + " = ").append(mCloudId).append("; ");
        sb.append("isBackground" + " = ").append(isBackground).append("; ");
        sb.append("isNetworkOk").append(" = ").append(isNetworkOk).append("; ");
        sb.append("currentNetType").append(" = ").append(currentNetType).append("; ");
        sb.append("closeStream").append(" = ").append(closeStream).append("; ");
        sb.append("mPlayerState").append(" = ").append(mPlayerState).append("; ");
        sb.append("curConnectState").append(" = ").append(curConnectState).append("; ");
        sb.append("curCloudServiceState").append(" = ").append(curCloudServiceState).append("; ");
        sb.append("mRefreshStokenCount").append(" = ").append(mRefreshStokenCount).append("; ");
        sb.append("mAppName").append(" = ").append(mAppName).append("; ");
        sb.append("mWebSocketManager").append(" = ").append(mWebSocketManager).append("; ");
        sb.append("mRequestManager").append(" = ").append(mRequestManager).append("; ");
        sb.append("mMessageManager").append(" = ").append(mMessageManager).append("; ");
        sb.append("mWsMessageManager").append(" = ").append(mWsMessageManager).append("; ");
        return sb.toString();
    }
    @Override
    public void pauseGame() {
        recordLifeCycleEvent("pauseGame");
        UiMessageSend(35, "");
        turnOffSound();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // The connect state is set to 5 before release, so release sees a paused state.
        curConnectState = 5;
        release(true);
    }

    @Override
    public void restartGame(int playUrlTime) {
        recordLifeCycleEvent("restartGame");
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(playUrlTime);
        }
        // A replay is only started at player state 3 or below, or when queryScene(1L) holds. Sound
        // and the wake lock come back either way.
        if (mPlayerState <= 3 || queryScene(1L)) {
            rePlay();
        }
        turnOnSound();
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * 画面生命周期控制
     *
     * @param playUrlTime 播放时长
     */
    @Override
    public void onRestart(int playUrlTime) {
        recordLifeCycleEvent("onRestart");
        // This does nothing unless the stream was closed. Unlike restartGame, it leaves sound and
        // the wake lock alone.
        if (!closeStream) {
            return;
        }
        LogUtils.i(TAG, "===onRestart ====" + mPlayerState);

        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(playUrlTime);
        }
        // The last screenshot is shown before the replay, so it covers the view until the stream
        // is back.
        showScreenShot();
        if (mPlayerState <= 3 || queryScene(1L)) {
            rePlay();
        }
    }

}
