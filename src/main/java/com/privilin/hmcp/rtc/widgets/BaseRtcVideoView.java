package com.privilin.hmcp.rtc.widgets;
import android.content.BroadcastReceiver;
import android.graphics.Paint;
import android.os.Handler;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.RecordCmdResult;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base video view for a cloud RTC session. It holds the session parameters, the operation and
 * message codes, and the state that maps gamepad and trackball input onto the stream. Subclasses
 * fill most of these fields.
 */
public class BaseRtcVideoView extends IjkVideoView {
    private static final int DELAY_TIME_TO_REFRESH_STOKEN = 5000;

    private static final String TAG = BaseRtcVideoView.class.getSimpleName();

    /**
     * A vendor id and product id pair per entry. Add further controllers as new entries in this
     * array.
     */
    protected static final GamePadId[] __GAME_PAD_LIST = {
            //Switch 1
            new GamePadId(8380, 21760)
    };

    protected boolean isGetCloudServiceSuccess;

    protected String mRoomId;

    protected String mToken;

    protected String mSignalUrl;
    protected String mSignalV2Url;
    protected String mCoTurnUrl;

    protected String mInstanceIP;

    public ScreenOrientation screen;

    public String mAppName;

    public final static int TIMER_RUN = 222;

    private static final boolean IS_RECORD_LIFE_CYCLE_EVENT = true;

    public static final String TIPS_MSG = "message";

    protected FPoint dpadPoint;

    protected DpadTimer dpadtimer;

    protected boolean isJoypad2Dpad;

    /**
     * These values share numbers with OPERATION codes: 7, 4, 6 and 11 all appear in both sets.
     * Only the context where a value is read tells the two sets apart.
     */
    public static final int FIRST_FRAME_ARRIVAL = 7;
    public static final int CLICK_BUTTON_REPLAY = 4;
    public static final int CLICK_BUTTON_NOINPUT = 6;
    public static final int FRAME_COVER_OFF = 11;

    //参数名
    public static final String APP_ID = "appId";
    public static final String APP_NAME = "appName";
    public static final String APP_CHANNEL = "appChannel";
    public static final String C_TOKEN = "cToken";
    public static final String ORIENTATION = "orientation";
    public static final String PLAY_TIME = "playTime";
    public static final String BAND_WIDTH_PERIOD = "bandWidthPeriod";
    public static final String BAND_WIDTH_PEAK = "bandWidthPeak";
    public static final String DECODE_TIME_PERIOD = "decodeTimePeriod";
    public static final String FPS_PERIOD = "fpsPeriod";
    public static final String SCREEN_RESOLUTION = "screenResolution";
    public static final String SCREEN_SHOT_URL = "screenShotUrl";
    public static final String VIEW_RESOLUTION_WIDTH = "viewResolutionWidth";
    public static final String VIEW_RESOLUTION_HEIGHT = "viewResolutionHeight";
    public static final String ARCHIVED = "archived";
    public static final String ARCHIVE_FROM_BID = "archiveFromBid";
    public static final String C_ID = "cid";
    public static final String ARCHIVE_FROM_USER_ID = "archiveFromUserId";
    public static final String NO_INPUT_LIMIT_TIME = "noInputLimitTime";
    public static final String INPUT_URL = "inputUrl";
    public static final String PRIORITY = "priority";
    /**
     * Keys are matched exactly, including case, so "userid" and "cid" are lowercase unlike the
     * other keys. CID_DATA's key is "encryption", which is unrelated to the constant's name.
     */
    public static final String USER_ID = "userid";
    public static final String CLIENT_PROVINCE = "clientProvince";
    public static final String CLIENT_CITY = "clientCity";
    public static final String CLIENT_ISP = "clientISP";
    public static final String PAY_STR = "payStr";
    public static final String PAY_PROTO_DATA = "protoData";
    public static final String EXTRA_ID = "extraId";
    public static final String ALLOW_COMPATIBLE_IPV6 = "allowCompatibleIpv6";
    public static final String IS_SHOW_TIME = "isShowTime";
    public static final String VERTICAL_BACKGROUND = "verticalBackground";
    public static final String CID_DATA = "encryption";

    public static final int OPERATION_INTERVAL_TIME = 1;  //发送信令时间间隔

    /**
     * Operation codes are matched by value, and declaration order means nothing: 3 follows 4, and
     * 22 comes before 21. A new code must not reuse a value already listed here.
     */
    public static final int OPERATION_KICKED = 2;  //账号被踢
    public static final int OPERATION_GAME_OVER = 4;  //游戏结束

    public static final int OPERATION_HMCP_ERROR = 3;  //哈迈错误
    public static final int OPERATION_STREAM_URL = 5;  //视频流地址

    public static final int OPERATION_STREAM_URL_PRE = 62;  //预创建视频流地址

    public static final int OPERATION_QUEUE = 6;  //加入排队
    public static final int OPERATION_REFUSE_QUEUE = 7;  //拒绝排队
    public static final int OPERATION_INSTANCE_CRASH = 8;  //实例服务器崩溃
    public static final int OPERATION_WAITING = 9;  //实例等待
    public static final int OPERATION_INSTANCE_INITIATING = 10;  //实例正在初始化
    public static final int OPERATION_REFRESH_STOKEN = 11;  //刷新stoken
    public static final int OPERATION_SWITCHING_RESOLUTION = 12;  //切换分辨率

    public static final int OPERATION_RESUME_SAAS_SERVER = 13;  //服务恢复

    public static final int OPERATION_READY_PAUSE_SAAS_SERVER = 14;  //服务即将开始维护
    public static final int OPERATION_PAUSE_SAAS_SERVER = 15;  //服务进入维护
    public static final int OPERATION_PAUSED_SAAS_SERVER = 16;  //服务维护中

    public static final int OPERATION_GAME_CRASH = 18;  //游戏崩溃
    public static final int OPERATION_GAME_RESTART = 19;  //游戏重启

    public static final int OPERATION_FORCED_OFFLINE = 22;  //账号被挤掉

    public static final int OPERATION_OPEN_MORE_SAME_GAME = 21;  //不允许启动多个同样游戏
    public static final int OPERATION_GAME_ARCHIVING = 32;  //游戏存档中

    public static final int OPERATION_GAME_TIME_COUNT_DOWN = 35;  //游戏剩余时长
    public static final int OPERATION_GAME_TIME_HIGHLIGHT = 37;  //游戏剩余时间
    public static final int OPERATION_GAME_TIME_UPDATE = 36;  //游戏时长刷新信号
    public static final int OPERATION_NO_INPUT_TIMEOUT = 40;  //无操作超时

    public static final int OPERATION_KEEP_ALIVE_TIME_START = 41;  //开始保活计时
    public static final int OPERATION_KEEP_ALIVE_TIME_UP = 42;  //剩余可保活时间
    public static final int OPERATION_KEEP_ALIVE_TIME_STOP = 43; //停止保活

    public static final int OPERATION_NET_TRACE_ROUTE = 45;  //网络路由追踪

    /**
     * Only shows the no-input prompt; it is separate from OPERATION_NO_INPUT_TIMEOUT (40).
     */
    public static final int OPERATION_TOAST_NO_INPUT = 50; //无操作提示
    public static final int OPERATION_START_LIVING = 51;  //开始直播
    public static final int OPERATION_PIN_CODE = 52;      //PIN码
    public static final int OPERATION_STOP_LIVING = 53;   //停止直播

    public static final int OPERATION_LOST_CONTRON = 54;   //失去控制权
    public static final int OPERATION_GET_CONTRON = 55;   //取得控制权
    public static final int OPERATION_EXCHANGE_CONTROL = 57;   //交换控制权

    public static final int OPERATION_STATE_CHANGE_REASON = 58;   //实例状态变化的原因

    public static final int OPERATION_DEBUG_SWITCH = 100;  //调试开关

    public static final int OPERATION_NETWORK_ERROR = 999;  //网络错误

    public static final int OPERATION_QUEUING = 1000;  //排队中

    /**
     * Shows the timeout message only; it is separate from the network error code 999 and the
     * queuing code 1000.
     */
    public static final int OPERATION_TOAST_TIMEOUT = 99;  //仅弹窗超时信息

    /**
     * Values mix hex and decimal. MSG_HIDE_SCREEN_SHOT is 10, which is 0x0A and follows 0x09.
     * MSG_VOLUME_SEND 0x16 is 22 in decimal.
     */
    public final static int MSG_HMCP_REPLAY = 0x00;
    public final static int MSG_HMCP_STOP = 0x01;
    public final static int MSG_HMCP_GAMEOVER = 0x02;
    public final static int MSG_HMCP_REFRESH_STOKEN = 0x03;
    public final static int MSG_SET_SCREEN_BRIGHTNESS = 0x08;
    public final static int MSG_SHOW_SCREEN_SHOT = 0x09;
    public final static int MSG_HIDE_SCREEN_SHOT = 10;

    public final static int MSG_VOLUME_SEND = 0x16;

    private String mAction;

    /**
     * These instance constants have no initializer. Java requires each of them to be assigned
     * exactly once in every constructor, or the class will not compile.
     */
    public final String GAMEPAD_CONNECTED; //游戏手柄已连接
    public final String GAMEPAD_DISCONNECTED; //游戏手柄已取消连接

    public final String CACHE_EVENT_DPAD_DIRECTION;
    public final String CACHE_EVENT_KEYBOARD_DIRECTION;
    public final String CACHE_EVENT_TRACKBALL_LEFT;
    public final String CACHE_EVENT_TRACKBALL_RIGHT;
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE;
    public final String GAME_PAD_EVENT_TRACKBALL;
    public final String GAME_PAD_EVENT_TRACKBALR;
    public final String GAME_PAD_EVENT_ABS;

    public final String CACHE_EVENT_MORE_POINT_MOVE;

    public final String GAMEPAD_STATUS_CONNECTED; //游戏手柄状态已连接
    public final String GAMEPAD_STATUS_DISCONNECTED; //游戏手柄状态已取消连接

    /**
     * ConcurrentHashMap rejects null keys and null values with a NullPointerException. Callers
     * must skip null points and mode strings rather than store them.
     */
    protected ConcurrentHashMap<String, String> mapModeEventMap;
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap;

    protected ArrayList<Integer> fnList;

    protected TrackBallTask mTrackBallTask;
    protected TrackBallRMoveThread moveThread;

    protected PointCoord mTrackBallL;
    protected PointCoord mTrackBallR;
    protected PointCoord mTrackBallRZ;
    protected PointCoord buttonDirection;

    protected boolean mTrackBallRMove;

    protected float moveSpeed;

    protected int mCurrentInputMode;

    protected boolean gamepadEventDetected;

    protected boolean mFnDown;

    protected int mAxisStatus;
    protected int mAxisStatusR;

    protected UserInfo mUserInfo;

    protected PointCoord mHatCoord;
    protected int pointCode;
    protected float mLastX;
    protected float mLastY;
    protected float mLastZ;
    protected float mLastRZ;
    protected float mLastHatX;
    protected float mLastHatY;
    private long mHPlayTime;
    protected String mappingVersion;

    public boolean isNetworkOk;

    protected int mWsReconnectCount;

    protected String mResfreshStokenReasons;

    public static final int MAX_CONNECT_WS_SERVER_COUNT = 5;
    /**
     * Final with no initializer, so every constructor must set it exactly once. It is separate
     * from the static MAX_CONNECT_WS_SERVER_COUNT.
     */
    protected final int SAAS_WS_MAX_TIMES;
    protected final int SAAS_WS_DELAY;
    //输入设备类型
    public final static int INPUT_DEVICE_NONE = 0;
    public final static int INPUT_DEVICE_REMOTE_CONTROL = 1;
    public final static int INPUT_DEVICE_KEY_MOUSE = 2;
    public final static int INPUT_DEVICE_GAMEPAD = 3;
    public final static int INPUT_DEVICE_VIRTUAL_GAMEPAD = 4;

    protected int mCurrentInputDevice;

    public float mInternetSpeed;
    public int mSelfResolutionId;

    private boolean mIsAhead;

    //映射
    public static final int INPUT_DEVICE_OPERATION_TYPE_BUTTON = 1;
    public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_BUTTON = 2;
    public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH = 3;


    // 手柄模式
    public static final int GAMEPAD_MODE_NONE = 1;
    public static final int GAMEPAD_MODE_MOUSE = 2;
    public static final int GAMEPAD_MODE_MAP = 4;
    public static final int GAMEPAD_MODE_DPAD = 5;


    private static final int INPUT_STATUS_VIRTUAL_GAMEPAD_CONNECTED = 200;

    //按键映射
    public static final int ACTION_DEFAULT_TYPE = 0;
    // 结束操作
    public static final int MORE_POINT_END_TYPE = 0;
    // 移动按键
    public static final int MORE_POINT_MOVE_TYPE = 1;
    // 点击按键
    public static final int MORE_POINT_CLICK_TYPE = 2;
    // 移动并点击
    public static final int MORE_POINT_MOVEANDCLICK_TYPE = 3;

    private boolean mArchived;
    private String mArchiveFromBid;
    private String mArchiveFromUserId;
    private String mAppChannel;
    private int mAppId;

    private int mNoInputLimitTime;
    private int mPriority;

    protected ButtonMappings mCurrentButtonMappings;

    protected ButtonMappingUtil buttonMappingUtil;

    private String mUserDeviceInfo;

    protected int mBandWidthPeriod;
    protected int mBandWidthPeak;
    protected int mDecodeTimePeriod;
    protected int mFPSPeriod;

    protected String screenResolution;

    private String mExtraId;

    protected String encryption;

    private IntentExtraData mExtraData;

    private String mUid;
    private String mPayStr;
    private String mProtoData;
    private int mClockDiffUse;

    private String mComponentName;
    private int mComponentType;

    private String mConfigInfo;
    private boolean mIsAllowCompatibleIPV6;
    private float[] mCutOutsHeightPercent;

    private HmcpManager mHmcpManager;

    private boolean isExchangeControl;

    private RecordCmdResult mRecordResult;

    private boolean sendStopIMEOneShot;

    private OnLivingListener mOnLivingListener;

    private OnStreamTypeChangeListener mOnStreamTypeChangeListener;

    private OnContronListener mOnContronListener;

    private RefreshStokenTask mRefreshStokenTask;

    private ELivingCapabilityStatus mLivingCapabilityStatus;

    private TimeOutTask mTimeOutTask;

    private ReconnectAccess mReconnectAccess;

    private WaitOperationFive mWaitOperationFive;

    private FileDownloadUtil mFileDownloadUtil;

    private TransferHelper mTransferHelper;

    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler;

    private BroadcastReceiver networkReceiver;

    private BroadcastReceiver volumeChangeReceiver;

    private boolean isChangeStreamType;

    private boolean isBackground;

    private String promptMsg;

    private long startPlayTime;

    private int currentNetType;

    private int mViewResolutionWidth;
    private int mViewResolutionHeight;

    /**
     * Timer that completes a pending left trackball action. onTick does nothing, so only the full
     * duration matters, not the tick interval.
     */
    class TrackBallTask extends CountDownTimer {

        public TrackBallTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Only status 2 triggers a send when the timer finishes. Any other value leaves the
            // axis state unchanged.
            switch (mAxisStatus) {
                case 2:
                    // The event is sent and then cached with the same point, so the cached mode
                    // map matches what was last sent.
                    sendMotionEvent(2, mTrackBallL);
                    cacheModeMapEvent(2, 0, 0, mTrackBallL);
                    // Resetting to 0 means a finished timer sends the left trackball position
                    // once. It will not send again until something sets the status back to 2.
                    mAxisStatus = 0;
                    break;
            }
        }
    }

    /**
     * 等待取得控制权超时后重新申请
     */
    class WaitOperationFive extends CountDownTimer {

        public WaitOperationFive(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // 播放器状态5：游戏已结束
            if (mPlayerState == 5) {
                LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
                return;
            }
            //未取得控制权时重新申请
            if (!isGetContron) {
                LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
                // The local reset runs first. If mRequestManager is null, the reset is the only
                // thing that happens and no new request goes out.
                rePreparation();
                if (mRequestManager != null) {
                    mRequestManager.getReCloudServiceRequestV2();
                }
            }

        }
    }

    /**
     * 计时结束后开始重连
     */
    class ReconnectAccess extends CountDownTimer {

        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // Every expiry starts one reconnect. Unlike WaitOperationFive, this does not check the
            // player state first.
            beginReconnect();
        }
    }

    private static final int RTC_CONNECT_TIMEOUT_ERROR = -2;

    private boolean SASS_SERVER_MAINTENANCE;// SASS服务器是否维护

    protected int SHOW_MOUSE_TIME;

    protected boolean morePointIsRun;

    private float mSpeed;

    private Handler mHmcpHandler;

    protected float mouseX, mouseY;

    protected String screenUrl;


    private int streamWidth;
    private int streamHeight;

    Paint paint;
}
