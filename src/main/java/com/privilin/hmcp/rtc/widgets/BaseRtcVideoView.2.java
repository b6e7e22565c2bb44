package com.privilin.hmcp.rtc.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.VolumeUtils;
import com.privilin.hmcp.websocket.WebSocketConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("all")
public class BaseRtcVideoView extends IjkVideoView {

    private static final String TAG;

    protected boolean isGetCloudServiceSuccess;
    protected String mVInputUrl;//游戏输入通道地址;
    protected String screenUrl;

    //手柄连接和断开状态事件标识
    public final String GAMEPAD_CONNECTED = "startGamePad:";
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";


    //本地缓存手柄操作事件
    public final String CACHE_EVENT_DPAD_DIRECTION = "dpadDirection";
    public final String CACHE_EVENT_TRACKBALL_LEFT = "trackBallL";
    public final String CACHE_EVENT_TRACKBALL_RIGHT = "trackBallR";
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE = "trackBallRMove";//右摇杆抬起事件


    public final String GAME_PAD_EVENT_TRACKBALL = "gamePadTrackBallL";
    public final String GAME_PAD_EVENT_TRACKBALR = "gamePadTrackBallR";
    public final String GAME_PAD_EVENT_ABS = "gamePadABS";

    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";
    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";

    protected PointCoord mTrackBallL = null;//本地缓存左摇杆值
    protected PointCoord mTrackBallR = null;//本地缓存右摇杆值
    protected PointCoord mTrackBallRZ = new PointCoord();//本地摇杆RZ方向的值

    protected PointCoord buttonDirection = null;//本地缓存上下左右方向值

    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();//映射模式下的map,存储的是摇杆转换的按键
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<>();//映射模式下的map,存储的是摇杆转换的按键

    protected ArrayList<Integer> fnList = new ArrayList<>();
    protected boolean mTrackBallRMove = false;//右摇杆是否有移动

    protected float moveSpeed = 0.04f;//映射模式下的移动速度
    protected boolean gamepadEventDetected = false;//是否检测到游戏手柄事件

    protected boolean mFnDown = false;//摇杆事件虚拟键ABS_LTRIGGER和ABS_RTRIGGER
    protected int mAxisStatus = 0;
    protected int mAxisStatusR = 0;
    protected PointCoord mHatCoord = null;//本地缓存上下左右方向值

    protected int pointCode = 0;

    protected float mLastX = 0.0f;
    protected float mLastY = 0.0f;
    protected float mLastZ = 0.0f;
    protected float mLastRZ = 0.0f;
    protected float mLastHatX = 0.0f;
    protected float mLastHatY = 0.0f;

    public boolean isNetworkOk = true;

    /***************** 网络获取 Start*******************/
    protected int mWsReconnectCount = 0;
    protected String mResfreshStokenReasons = "";
    protected final int SAAS_WS_MAX_TIMES = 5;
    protected final int SAAS_WS_DELAY = 2;
    /***************** 网络获取 End*******************/
    protected int mCurrentInputDevice = 0;
    public float mInternetSpeed = -1;

    public int mSelfResolutionId = -1;

    private boolean mIsAhead = false;
    private boolean SASS_SERVER_MAINTENANCE = false;
    private int currentNetType = -1;

    private float mSpeed = 0;
    protected int SHOW_MOUSE_TIME = 500;
    protected boolean morePointIsRun = false;
    private int streamWidth = 0;
    private int streamHeight = 0;

    protected float mouseX = -1.0f;
    protected float mouseY = -1.0f;

    private boolean mIsAllowCompatibleIPV6 = false;
    private boolean sendStopIMEOneShot = false;
    private float[] mCutOutsHeightPercent = {0, 0};

    private boolean isExchangeControl = false;
    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;

    private TransferHelper mTransferHelper = null;
    private boolean isBackground = false;

    /**
     * Bound to the main looper, so every case below can touch view state (visibility, focus,
     * brightness) directly; the cases are keyed on msg.what codes posted elsewhere.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mPlayerState > 3) {
                        boolean networkOk = isNetworkOk;
                    }
                    // Whatever the player state, the network flag is set back to true here.
                    isNetworkOk = true;
                    break;

                case 1:
                    release(true);
                    break;

                case 4:
                    reconnection();
                    break;

                // The view is made visible and focusable first; if the input method is showing,
                // focus then moves on to mHideView so key input keeps going there.
                case 7:
                    setVisibility(View.VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();

                    LogUtils.i(TAG, "\u7b2c\u4e00\u5e27\u5230\u8fbe:\u5224\u65ad\u952e\u76d8\u72b6\u6001");

                    if (mHmIMEManager.isShowInput()) {
                        mHideView.requestFocus();
                    }
                    break;
                case 8:
                    // msg.obj must be a Float here: any other type throws ClassCastException and
                    // null throws NullPointerException.
                    setScreenBrightness(((Float) msg.obj).floatValue());
                    break;
                case 10:
                    hideScreenShot();
                    break;
                case 11:
                    // Sound is restored only when the user has not muted it, while video is always
                    // turned back on and the reconnect flag is cleared.
                    if (!isAudioMute) {
                        turnOnSound();
                    }
                    turnOnVideo();
                    CountlyUtil.recordEvent("13063", "op5 reconnect, turn on video");
                    if (cloudPlayInfo != null) {
                        cloudPlayInfo.isTurnOnVideoSuccess = true;
                    } else {
                        LogUtils.d(TAG, "cloudPlayInfo == null,can't set isTurnOnVideoSuccess");
                    }
                    isReconnectStream = false;
                    // falls through: the current media volume is reported as well
                case 22: {//声音发生变化
                    CountlyUtil.recordEvent("13425", "volume change:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
                    break;
                }
                case 222:
                    // Only after a cloud service was obtained; msg.obj must be non-null, and its
                    // text is passed to release before the state becomes 4.
                    if (isGetCloudServiceSuccess) {
                        release((msg.obj).toString());
                        mPlayerState = 4;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callbacks for the instance screen websocket: binary frames feed screen capture, text frames
     * go to the message dispatcher.
     */
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler = new WebSocketManager.SimpleInstanceConnectionHandler() {
        @Override
        public void onMessage(byte[] data, boolean isPing) {
            notifyCapScreen(data);
        }

        @Override
        public void onTextMessage(String payload) {
            wsServerMessageDispatcher(payload);
        }

        @Override
        public void onConnect(boolean reConnect) {
            // This runs on every connect, reconnects included, so recording, sensors, the IME
            // list, screen orientation and screen monitoring are set up again each time.
            LogUtils.e(WebSocketConnection.TAG, "onConnect connect2InstanceWsServer, screenUrl=" + screenUrl + "isReconnect=" + reConnect);
            LogUtils.i(TAG, "====connectWsServer onConnect Success====");
            CountlyUtil.recordEvent("12402");
            sendWsMessageRecord("START_RECORD");
            initSensor();
            //屏幕websocket: 连接成功后,获取键盘分布数据
            requestIMEList();
            //连接ws成功后,发送屏幕信息给服务器
            sendScreenOrientation();
            registerScreenMonitor();
        }

        @Override
        public void onDisconnect(int code, String reason, boolean byClientInitiative) {
            LogUtils.e(WebSocketConnection.TAG, "onDisconnect connect2InstanceWsServer, screenUrl=" + screenUrl + "reason=" + reason + "showPrompt=" + byClientInitiative);
            // Recording is stopped on every disconnect, and sensors at the end, even when the app
            // is in the background and no reconnect is tried.
            RecordHelper.getsInstance().stop(true);
            LogUtils.i(TAG, "==== connectWsServer onDisconnect====");
            // Computed before any reporting so the refresh decision does not depend on which
            // branch runs.
            boolean needRefresh = isNeedRefreshStoken(1);
            // Empty before any reconnect attempt; otherwise the attempt count is formatted with
            // the default locale.
            String reconnectMsg = (mInstanceWsReconnectCount > 0) ? String.format(Locale.getDefault(), "\u7b2c %s \u6b21\u91cd\u8fde\u5931\u8d25", mInstanceWsReconnectCount) : "";
            ReportBaseError reportBaseError = new ReportBaseError(code + "", reason + "," + reconnectMsg);
            if (!isBackground) {
                CountlyUtil.recordEvent("12403", JsonUtil.toJsonString(reportBaseError));

                if (isNetworkOk) {
                    // mVInputUrl must be non-null here, since URLEncoder.encode throws on null.
                    ReportInput reportInput = new ReportInput(URLEncoder.encode(mVInputUrl));
                    CountlyUtil.recordEvent("12404", JsonUtil.toJsonString(reportInput));
                    // SASS_SERVER_MAINTENANCE 为true时服务器维护,不做重连
                    if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5 && mCurrentState != 5) {
                        // A token refresh takes the place of a direct reconnect: state is reset
                        // and the socket is dropped first.
                        if (needRefresh) {
                            resetState();
                            CountlyUtil.recordErrorEvent("screen disconnected and refresh stoken");
                            disconnectSocketIo(false, true, false);
                            refreshStoken(0, "InstanceWsServer Socket connect lost", false);
                            LogUtils.d(TAG, "refresh token");
                        } else {
                            disconnectSocketIo(false, true, false);
                            // The retry runs 30 ms later, and the count is raised only when it
                            // actually runs, so the next failure report shows attempts made.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mInstanceWsReconnectCount += 1;
                                    connectWsServer(screenUrl);
                                }
                            }, 30);

                        }
                    }
                } else {
                    CountlyUtil.recordEvent("12305", JsonUtil.toJsonString(reportBaseError));
                }
            }
            stopSensor();
        }

        @Override
        public void onFirstDiffClockSuccess(long diff) {
        }

        @Override
        public void onClockDiffChange(long clockDiff, int useClockDiff) {
        }

        @Override
        public void onHeartBeatSuccess() {

        }
    };

    private int mClockDiffUse = 0;
    Paint paint = new Paint();

    public BaseRtcVideoView(Context context) {
        super(context);
        // Both constructors call init after super, so the view is set up the same way whether
        // built in code or from layout XML.
        init(context);
    }

    public BaseRtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

}
