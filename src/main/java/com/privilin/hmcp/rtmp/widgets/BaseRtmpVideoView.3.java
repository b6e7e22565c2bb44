package com.privilin.hmcp.rtmp.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import com.privilin.hmcp.Constants;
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
import com.privilin.hmcp.enums.ExitQueueInBGCancelType;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.VolumeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Video view that applies button mappings, drives pause and restart of the stream, and reacts to
 * the instance WebSocket connecting and disconnecting.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

    private static final String TAG;

    public final String GAMEPAD_CONNECTED = "startGamePad:";
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";
    public final String CACHE_EVENT_DPAD_DIRECTION = "dpadDirection";
    public final String CACHE_EVENT_TRACKBALL_LEFT = "trackBallL";
    public final String CACHE_EVENT_TRACKBALL_RIGHT = "trackBallR";
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE = "trackBallRMove";
    public final String GAME_PAD_EVENT_TRACKBALL = "gamePadTrackBallL";
    public final String GAME_PAD_EVENT_TRACKBALR = "gamePadTrackBallR";
    public final String GAME_PAD_EVENT_ABS = "gamePadABS";
    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";
    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";
    private CcallJava ccallJava;
    private HmcpManager mHmcpManager;
    public String mAppName;
    /**
     * 图像流媒体信息
     */
    protected String mVInputUrl;
    /**
     * 长连接图像地址
     */
    protected String screenUrl;

    protected ButtonMappingUtil buttonMappingUtil;
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected String mappingVersion;

    /**
     * 当前输入模式和映射按键信息
     */
    protected int mCurrentInputMode;
    protected ButtonMappings mCurrentButtonMappings;
    protected PointCoord mTrackBallL = null;
    protected PointCoord mTrackBallR = null;
    protected PointCoord mTrackBallRZ = new PointCoord();
    protected PointCoord buttonDirection = null;
    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<>();
    protected ArrayList<Integer> fnList = new ArrayList<>();

    protected boolean mTrackBallRMove = false;
    protected float moveSpeed = 0.04f;

    //gamepad
    protected boolean gamepadEventDetected = false;
    protected boolean mFnDown = false;

    protected int mAxisStatus = 0;
    protected int mAxisStatusR = 0;
    protected PointCoord mHatCoord = null;
    protected int pointCode = 0;
    protected boolean isGetCloudServiceSuccess;

    protected float mLastX = 0.0f;
    protected float mLastY = 0.0f;
    protected float mLastZ = 0.0f;
    protected float mLastRZ = 0.0f;
    protected float mLastHatX = 0.0f;
    protected float mLastHatY = 0.0f;

    public boolean isNetworkOk = true;
    protected int mWsReconnectCount = 0;
    protected String mResfreshStokenReasons = "";
    protected final int SAAS_WS_MAX_TIMES = 5;
    protected final int SAAS_WS_DELAY = 2;
    protected int mCurrentInputDevice = 0;


    public float mInternetSpeed = -1;

    public int mSelfResolutionId = -1;
    private boolean mIsAhead = false;
    private boolean SASS_SERVER_MAINTENANCE = false;

    private int currentNetType = -1;

    private float mSpeed = 0;
    //鼠标定时隐藏控制
    protected int SHOW_MOUSE_TIME = 500;
    protected boolean morePointIsRun = false;
    private int streamWidth = 0;
    private int streamHeight = 0;
    protected float mouseX = -1;
    protected float mouseY = -1;
    private boolean mIsAllowCompatibleIPV6 = false;
    private float[] mCutOutsHeightPercent = new float[]{0f, 0f};
    private boolean isExchangeControl = false;
    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    private TransferHelper mTransferHelper = null;

    private boolean isBackground = false;

    /**
     * Upload and download both go through the same screen URL.
     */
    @Override
    protected IWebSocket getWebSocket() {
        return mWebSocketManager;
    }

    @Override
    protected String getUploadUrl() {
        return screenUrl;
    }

    @Override
    protected String getDownloadUrl() {
        return screenUrl;
    }


    public BaseRtmpVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        LogUtils.d("HmcpUIManager", "HmcpVideoView.init");
        mHmcpManager = HmcpManager.getInstance();
        initView(context);
        ccallJava = new CcallJava();
        // Input mode 1 is the default until a mapping or an explicit mode change replaces it.
        mCurrentInputMode = 1;
    }

    /**
     * 初始化按键映射
     */
    private void initButtonMappings(String buttonMappingJsonStr) {
        //判断按键映射信息为空
        if (TextUtils.isEmpty(buttonMappingJsonStr)) {
            return;
        }
        //设置输入模式
        mCurrentInputMode = 4;

        buttonMappingUtil = new ButtonMappingUtil();
        buttonMappingUtil.initButtonMappings(buttonMappingJsonStr);

        mappingVersion = buttonMappingUtil.getVersion();
        // An empty version selects the ButtonMappings object path; otherwise the event map is used
        // and mCurrentButtonMappings is left unchanged.
        if (TextUtils.isEmpty(mappingVersion)) {
            setButtonMapping(buttonMappingUtil.getButtonMapping());
        } else {
            mappingEventMap = buttonMappingUtil.getMappingEventMap();

            // Entries under keys 999, 998 and 993 become the left trackball, the right trackball
            // and the direction pad; a missing key leaves that field null.
            mTrackBallL = mappingEventMap.get(999);
            mTrackBallR = mappingEventMap.get(998);
            buttonDirection = mappingEventMap.get(993);

            // A zero rx or ry is replaced in the shared PointCoord itself, so the map entry is
            // changed too; setButtonMapping repeats these defaults and the two must stay in sync.
            if (mTrackBallL != null) {
                if (mTrackBallL.rx == 0.0f) {
                    LogUtils.d(TAG, "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0.0f) {
                    LogUtils.d(TAG, "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }

            // A zero sp turns right-trackball movement off; a non-zero sp becomes moveSpeed. With
            // no right trackball, both keep their earlier values (moveSpeed starts at 0.04).
            if (mTrackBallR != null) {
                if (mTrackBallR.sp == 0.0f) {
                    mTrackBallRMove = false;
                } else {
                    mTrackBallRMove = true;
                    moveSpeed = mTrackBallR.sp;
                }
            }
        }

    }

    /**
     * 设置按键映射
     */
    @Override
    public void setButtonMapping(ButtonMappings rtmpButtonMappings) {
        if (rtmpButtonMappings != null) {

            mCurrentButtonMappings = rtmpButtonMappings;

            mTrackBallL = mCurrentButtonMappings.trackBallL;
            mTrackBallR = mCurrentButtonMappings.trackBallR;
            buttonDirection = mCurrentButtonMappings.buttonDirection;

            if (mTrackBallL != null) {
                if (mTrackBallL.rx == 0.0f) {
                    LogUtils.d(TAG, "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0.0f) {
                    LogUtils.d(TAG, "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }

            if (mTrackBallR != null) {
                if (mTrackBallR.sp == 0.0f) {
                    mTrackBallRMove = false;
                } else {
                    mTrackBallRMove = true;
                    moveSpeed = mTrackBallR.sp;
                }
            }
        }

    }

    /**
     * 设置按键映射的状态
     *
     * @param inputMode 输入模式
     * @return 是否设置成功
     */
    @Override
    public boolean setButtonMappingMode(int inputMode) {
        // 判断运行状态
        if (!isGameStart && morePointIsRun) {
            return false;
        }

        // 更新输入模式
        mCurrentInputMode = inputMode;
        LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mCurrentInputMode + "success");
        return true;
    }

    public int getButtonMappingMode() {
        return mCurrentInputMode;
    }

    private void initView(Context context) {

        // The listener is taken from the context only if the context implements it; otherwise it
        // stays null until setHmcpPlayerListener is called.
        if (context instanceof HmcpPlayerListener) {
            mListener = (HmcpPlayerListener) context;
        } else {
            LogUtils.e(TAG, "Notice：SDK Need Implement HmcpPlayerListenerD");
        }


    }

    /**
     * 设置游戏的回调
     */
    @Override
    public void setHmcpPlayerListener(HmcpPlayerListener hmcpPlayerListener) {
        mListener = hmcpPlayerListener;
    }

    /**
     * 各种实例数据映射
     */
    @Override
    protected void initManagerSpecial() {
        // mWebSocketManager must be a WebSocketManager here, or the cast throws.
        if (cloudPlayInfo != null) {
            cloudPlayInfo.setWebSocketManager((WebSocketManager)mWebSocketManager);
        }else{
            LogUtils.d(TAG,"cloudPlayInfo == null,can't setWebSocketManager");
        }


        //给requestManager提供数据
        if (mRequestManager != null) {
            mRequestManager.setCloudPlayInfo(cloudPlayInfo);
        }
        //给websocketManger提供数据
        if (mWebSocketManager != null) {
            ((WebSocketManager) mWebSocketManager).setCloudPlayInfo(cloudPlayInfo);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.i(TAG, "=====onAttachedToWindow===========");

        // Registration here is paired with unregistration in onDetachedFromWindow, so each attach
        // is balanced by one detach.
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i(TAG, "=====onDetachedFromWindow===========");

        unregisterReceiver();
    }

    /**
     * 暂停游戏
     */
    @Override
    public void pauseGame() {
        recordLifeCycleEvent("pauseGame");

        UiMessageSend(StatusCallbackUtil.getCallbackData(35, ""));

        //后台播放并设置静音
        turnOffSound();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // State 5 is set before release, and the disconnect handler checks it to skip reconnecting
        // after a deliberate pause.
        curConnectState = 5;

        release(true);
    }

    /**
     * 返回游戏
     */
    @Override
    public void restartGame(int time) {
        recordLifeCycleEvent("restartGame");

        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(time);
        }
        // Player states up to 3 replay directly; later states replay only when queryScene(1L)
        // returns true.
        if (mPlayerState <= 3) {
            rePlay();
        } else {
            if(queryScene(1L)){
                rePlay();
            }

        }
        turnOnSound();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    protected String currentStatusInfo() {
        return "mCloudId = " + mCloudId +
                "; isBackground = " + isBackground +
                "; isNetworkOk = " + isNetworkOk +
                "; currentNetType = " + currentNetType +
                "; closeStream = " + closeStream +
                "; mPlayerState = " + mPlayerState +
                "; curConnectState = " + curConnectState +
                "; curCloudServiceState = " + curCloudServiceState +
                "; mRefreshStokenCount = " + mRefreshStokenCount +
                "; mAppName = " + mAppName +
                "; mWebSocketManager = " + mWebSocketManager +
                "; mRequestManager = " + mRequestManager +
                "; mMessageManager = " + mMessageManager +
                "; mWsMessageManager = " + mWsMessageManager +
                "; ";
    }

    @Override
    protected void recordLifeCycleEvent(String lifeCycle) {
        CountlyUtil.recordEvent("12301", lifeCycle + " ; " + currentStatusInfo());
    }

    @Override
    public void onRestart(int playTime) {
        recordLifeCycleEvent("onRestart");
        // Nothing is done unless the stream was closed, so a restart with an open stream is a
        // no-op.
        if (!closeStream) {
            return;
        }
        LogUtils.i(TAG, "===onRestart ====" + mPlayerState);
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(playTime);
        }
        // The screenshot is shown before replaying so it covers the view until the stream returns.
        showScreenShot();
        if (mPlayerState <= 3) {
            rePlay();
        } else {
            if(queryScene(1L)){
                rePlay();
            }
        }
    }


    @Override
    public void onStart() {
        recordLifeCycleEvent("onStart");
        // The exit-queue timer is cancelled only on a real return from background; the flag is
        // cleared afterwards.
        if (isBackground) {
            CountlyUtil.recordEvent("13425", "app back to the foreground:"+VolumeUtils.getCurrentMediaVolume(mAppContext));

            cancelExitQueueInBGTimer(ExitQueueInBGCancelType.ENTER_FRONT);
        }
        isBackground = false;
        CountlyUtil.recordEvent("12040");
    }

    /**
     * Runs on the main looper, so view and focus calls below happen on the UI thread.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mPlayerState > 3) {
                        boolean isNetWorkbefore = isNetworkOk;
                    }

                    isNetworkOk = true;
                    break;
                case 1:
                    release(true);
                    break;
                case 4://重新取流
                    reconnection();
                    break;
                case 7://第一帧到达
                    setVisibility(View.VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    LogUtils.i(TAG, "第一帧到达:判断键盘状态");
                    // This view asks for focus first; if the input method is showing, focus then
                    // moves to mHideView so typing continues there.
                    if (mHmIMEManager.isShowInput()) {
                        mHideView.requestFocus();
                    }
                    break;
                case 8://屏幕亮度
                    // msg.obj must be a non-null Float, or the cast and unboxing throw.
                    setScreenBrightness(((float) msg.obj));
                    break;
                case 10:
                    hideScreenShot();
                    break;
                case 22://音量变化
                    CountlyUtil.recordEvent("13425", "volume change:"+VolumeUtils.getCurrentMediaVolume(mAppContext));
                    break;
                case 222:
                    // The release happens only after the cloud service was obtained; the state
                    // becomes 4 after the release, not before.
                    if(isGetCloudServiceSuccess){
                        release(msg.obj.toString());
                        mPlayerState = 4;
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler = new WebSocketManager.SimpleInstanceConnectionHandler(){

        @Override
        public void onMessage(byte[] flushScreenDataBuffer, boolean base64) {
            notifyCapScreen(flushScreenDataBuffer);
        }

        @Override
        public void onTextMessage(String payload) {
            wsServerMessageDispatcher(payload);
        }

        // Recording is started before sensors, IME list, screen monitor and orientation are sent,
        // all on each successful connect.
        @Override
        public void onConnect(boolean b) {
            LogUtils.i(TAG, " ====connectWsServer onConnect Success====");

            CountlyUtil.recordEvent("12402");

            //向云端发送开始录屏命令
            sendWsMessageRecord("START_RECORD");

            //开启感应
            initSensor();

            requestIMEList();

            registerScreenMonitor();

            // 发送屏幕方向到云端
            sendScreenOrientation();
        }

        @Override
        public void onHeartBeatSuccess() {
        }

        @Override
        public void onClockDiffChange(long diffMs, int compensateMs) {
        }

        @Override
        public void onFirstDiffClockSuccess(long diffMs) {
        }

        @Override
        public void onDisconnect(int code, String reason, boolean reconnect) {
            // Recording is stopped on every disconnect, including in the background; sensors are
            // stopped at the end in all cases.
            RecordHelper.getsInstance().stop(true);
            LogUtils.i(TAG, "==== connectWsServer onDisconnect ====");
            // In the background no report or reconnection is made.
            if (!isBackground) {
                // The session check is done before reporting so the same result decides between
                // refreshing the token and reconnecting.
                boolean isSessionInvalid = isNeedRefreshStoken(1);
                String reconnectInfos = "";
                // With count 3 the reason ends in a note that attempt 3 failed.
                if (mInstanceWsReconnectCount > 0) {
                    reconnectInfos = String.format(Locale.getDefault(),"第 %s 次重连失败",mInstanceWsReconnectCount);
                }

                ReportBaseError baseError = new ReportBaseError(code + "", (reason + "," + reconnectInfos));

                CountlyUtil.recordEvent("12403", JsonUtil.toJsonString(baseError));
                if (isNetworkOk) {
                    // mVInputUrl must be non-null, as URLEncoder.encode throws on null.
                    CountlyUtil.recordEvent("12404", JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(mVInputUrl))));

                    // Server maintenance or player state 5 (paused) suppresses any retry.
                    if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5) {
                        // An invalid session resets state and refreshes the token instead of
                        // reconnecting to the same URL.
                        if (isSessionInvalid) {
                            //重置播放器状态
                            resetState();
                            CountlyUtil.recordErrorEvent("screen disconnected and refresh stoken ,retry max time:" + Constants.WS_RETRY_MAX_TIMES);
                            disconnectSocketIo(false, true, false);
                            refreshStoken(0, "InstanceWsServer Socket connect lost",false);
                            LogUtils.d(TAG, "refresh token");

                        } else {
                            //释放资源
                            disconnectSocketIo(false, true, false);
                            // Reconnects after 30 ms; the counter goes up inside the runnable, so
                            // it counts attempts actually made.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mInstanceWsReconnectCount++;
                                    connectWsServer(screenUrl);
                                }
                            }, 30);
                        }
                    }
                } else {
                    // With no network only the error is reported; no retry is scheduled here.
                    CountlyUtil.recordEvent("12305", JsonUtil.toJsonString(baseError));
                }
            }
            stopSensor();
        }
    };

    Paint paint = new Paint();


}
