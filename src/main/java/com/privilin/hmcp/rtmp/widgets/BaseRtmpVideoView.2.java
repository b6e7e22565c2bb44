package com.privilin.hmcp.rtmp.widgets;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.VolumeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Video view that keeps cloud-session state, game-pad and trackball input state, and the instance
 * WebSocket callbacks for the player it extends.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {
    private static final String TAG;
    protected boolean isGetCloudServiceSuccess;
    protected String mVInputUrl;
    protected String screenUrl;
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
    protected PointCoord mTrackBallL = null;
    protected PointCoord mTrackBallR = null;
    protected PointCoord mTrackBallRZ = new PointCoord();
    protected PointCoord buttonDirection = null;
    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<Integer, String>();
    protected ArrayList<Integer> fnList = new ArrayList();
    protected boolean mTrackBallRMove = false;
    protected float moveSpeed = 0.04f;
    protected boolean gamepadEventDetected = false;
    protected boolean mFnDown = false;
    protected int mAxisStatus = 0;
    protected int mAxisStatusR = 0;
    protected PointCoord mHatCoord = null;
    protected int pointCode = 0;

    protected float mLastX = 0;
    protected float mLastY = 0;
    protected float mLastZ = 0;
    protected float mLastRZ = 0;
    protected float mLastHatX = 0;
    protected float mLastHatY = 0;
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
    protected int SHOW_MOUSE_TIME = 500;
    protected boolean morePointIsRun = false;
    private int streamWidth = 0;
    private int streamHeight = 0;
    protected float mouseX = -1;
    protected float mouseY = -1;

    private boolean mIsAllowCompatibleIPV6 = false;// 是否支持IPV6 兼容 开关
    private float[] mCutOutsHeightPercent = new float[]{0f, 0f};
    private boolean isExchangeControl = false;
    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    private TransferHelper mTransferHelper = null;

    private boolean isBackground = false;


    public BaseRtmpVideoView(Context context) {
        super(context);
        init(context);
    }


    public BaseRtmpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Bound to the main looper, so every case below runs on the UI thread and can touch the view
     * directly.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    if (mPlayerState > 3) {
                        if (!isNetworkOk) {

                        }
                    }
                    // Set in every case-0 message, whatever the player state.
                    isNetworkOk = true;
                    break;
                case 1:
                    release(true);
                    break;
                case 4:
                    reconnection();
                    break;
                // Runs when the first frame arrives: the view is shown and takes focus, but focus
                // moves to mHideView if the input method is showing, so typing is not interrupted.
                case 7:
                    setVisibility(VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    LogUtils.i(TAG, "第一帧到达:判断键盘状态");
                    if (mHmIMEManager.isShowInput()) {
                        mHideView.requestFocus();
                    }
                    break;
                case 10:
                    hideScreenShot();
                    break;

                case 222:

                    // Release only happens after the cloud service call has succeeded; msg.obj
                    // must be non-null here, because toString is called on it.
                    if (isGetCloudServiceSuccess) {
                        release(msg.obj.toString());
                        // Set after release, so the release call does not see the new state.
                        mPlayerState = 4;
                    }

                    break;
                case 8:
                    // msg.obj must hold a Float, or the cast fails.
                    setScreenBrightness((float) msg.obj);
                    break;
                case 22:
                    CountlyUtil.recordEvent("13425", "volume change:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
                    break;
            }
        }
    };

    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler = new WebSocketManager.SimpleInstanceConnectionHandler() {
        // Binary frames go to the screen handler whatever isOk says.
        @Override
        public void onMessage(byte[] data, boolean isOk) {
            notifyCapScreen(data);
        }

        @Override
        public void onClockDiffChange(long diff, int diffCount) {
        }

        @Override
        public void onFirstDiffClockSuccess(long diff) {
        }

        @Override
        public void onHeartBeatSuccess() {
        }

        @Override
        public void onTextMessage(String msg) {
            wsServerMessageDispatcher(msg);
        }

        @Override
        public void onConnect(boolean isReconnect) {
            // Recording starts before the sensors, input-method list, screen monitor and
            // orientation are sent, in that order.
            LogUtils.i(TAG, " ====connectWsServer onConnect Success====");
            CountlyUtil.recordEvent("12402");
            sendWsMessageRecord("START_RECORD");
            initSensor();
            requestIMEList();
            registerScreenMonitor();
            sendScreenOrientation();

        }

        @Override
        public void onDisconnect(int code, String reason, boolean needToHandle) {
            // Recording is stopped on every disconnect, even in the background.
            RecordHelper.getsInstance().stop(true);
            LogUtils.i(TAG, "==== connectWsServer onDisconnect ====");
            // In the background nothing is reported and no reconnect is tried.
            if (!isBackground) {
                boolean isNeedRefreshStoken = isNeedRefreshStoken(1);
                int tmpCount = mInstanceWsReconnectCount;
                // The attempt count appears only after at least one reconnect, e.g. a count of 2
                // gives the second failed reconnect.
                String subTitle = tmpCount > 0 ? String.format(Locale.getDefault(), "第 %s 次重连失败", mInstanceWsReconnectCount) : "";
                ReportBaseError disconnectSocket = new ReportBaseError(code + "", reason + "," + subTitle);
                CountlyUtil.recordEvent("12403", JsonUtil.toJsonString(disconnectSocket));
                if (isNetworkOk) {
                    // mVInputUrl must be non-null here, because URLEncoder.encode throws on null.
                    CountlyUtil.recordEvent("12404", JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(mVInputUrl))));
                    // no reconnect while the server is in maintenance or the player state is 5
                    if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5) {
                        // When the token must be refreshed, state is reset and the socket is
                        // closed before the refresh, and no direct reconnect is scheduled.
                        if (isNeedRefreshStoken) {
                            resetState();
                            CountlyUtil.recordErrorEvent("screen disconnected and refresh stoken ,retry max time:" + Constants.WS_RETRY_MAX_TIMES);
                            disconnectSocketIo(false, true, false);
                            refreshStoken(0, "InstanceWsServer Socket connect lost", false);
                            LogUtils.d(TAG, "refresh token");
                        } else {
                            // The old socket is closed before the delayed reconnect, so two
                            // connections never overlap.
                            disconnectSocketIo(false, true, false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The counter rises only when the attempt actually runs, 30 ms
                                    // later, so it counts reconnects that were started.
                                    mInstanceWsReconnectCount++;
                                    connectWsServer(screenUrl);

                                }
                            }, 30);
                        }
                    }
                } else {
                    CountlyUtil.recordEvent("12305", JsonUtil.toJsonString(disconnectSocket));
                }
            }

            // Sensors stop on every disconnect, including background and no-network cases.
            stopSensor();

        }
    };

    Paint paint = new Paint();
}
