package com.privilin.hmcp.rtmp.widgets;
import android.content.BroadcastReceiver;
import android.graphics.Paint;
import android.os.Handler;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base view for RTMP playback. Besides the player state it holds the string keys, operation codes,
 * gamepad state and countdown timers used by the view, and it is called back by CcallJava as its
 * frame-delay listener.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

  private final static String TAG = "BaseRtmpVideoView";
  private final static boolean IS_RECORD_LIFE_CYCLE_EVENT = true;
  /**
   * For each key constant it is the string value, not the constant name, that acts as the key.
   * Changing a value changes the key itself.
   */
  public static final String USER_ID = "userid";
  public static final String C_ID = "cid";
  public static final String SCREEN_RESOLUTION = "screenResolution";
  public static final String ORIENTATION = "orientation";
  public static final String CID_DATA = "encryption";
  public static final String NO_INPUT_LIMIT_TIME = "noInputLimitTime";
  public static final String BAND_WIDTH_PERIOD = "bandWidthPeriod";
  public static final String DECODE_TIME_PERIOD = "decodeTimePeriod";
  public static final String FPS_PERIOD = "fpsPeriod";
  public static final String BAND_WIDTH_PEAK = "bandWidthPeak";
  public static final String TIPS_MSG = "message";
  public static final String C_TOKEN = "cToken";
  public static final String PLAY_TIME = "playTime";
  public static final String VERTICAL_BACKGROUND = "verticalBackground";
  public static final String EXTRA_ID = "extraId";
  public static final String PAY_STR = "payStr";
  public static final String PAY_PROTO_DATA = "protoData";
  public static final String IS_SHOW_TIME = "isShowTime";
  public static final String CLIENT_ISP = "clientISP";
  public static final String CLIENT_PROVINCE = "clientProvince";
  public static final String CLIENT_CITY = "clientCity";
  public static final String ALLOW_COMPATIBLE_IPV6 = "allowCompatibleIpv6";
  public static final String VIEW_RESOLUTION_WIDTH = "viewResolutionWidth";
  public static final String VIEW_RESOLUTION_HEIGHT = "viewResolutionHeight";
  public static final String INPUT_URL = "inputUrl";
  public static final String APP_ID = "appId";
  public static final String APP_NAME = "appName";
  public static final String APP_CHANNEL = "appChannel";
  public static final String PRIORITY = "priority";
  public static final String ARCHIVED = "archived";
  public static final String ARCHIVE_FROM_BID = "archiveFromBid";
  public static final String ARCHIVE_FROM_USER_ID = "archiveFromUserId";
  public static final String SCREEN_SHOT_URL = "screenShotUrl";

  public static final int ACTION_DEFAULT_TYPE = 0;
  public static final int CLICK_BUTTON_NOINPUT = 6;
  public static final int CLICK_BUTTON_REPLAY = 4;
  private static final int DELAY_TIME_TO_REFRESH_STOKEN = 5000;
  public static final int GAMEPAD_MODE_DPAD = 5;
  public static final int GAMEPAD_MODE_MAP = 4;
  public static final int GAMEPAD_MODE_MOUSE = 2;
  public static final int GAMEPAD_MODE_NONE = 1;
  public static final int INPUT_DEVICE_GAMEPAD = 3;
  public static final int INPUT_DEVICE_KEY_MOUSE = 2;
  public static final int INPUT_DEVICE_NONE = 0;
  public static final int INPUT_DEVICE_OPERATION_TYPE_BUTTON = 1;
  public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_BUTTON = 2;
  public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH = 3;
  public static final int INPUT_DEVICE_REMOTE_CONTROL = 1;
  public static final int INPUT_DEVICE_VIRTUAL_GAMEPAD = 4;
  public static final int MORE_POINT_CLICK_TYPE = 2;
  public static final int MORE_POINT_END_TYPE = 0;
  public static final int MORE_POINT_MOVEANDCLICK_TYPE = 3;
  public static final int MORE_POINT_MOVE_TYPE = 1;
  public static final int MSG_HIDE_SCREEN_SHOT = 10;
  public static final int MSG_HMCP_GAMEOVER = 2;
  public static final int MSG_HMCP_REFRESH_STOKEN = 3;
  public static final int MSG_HMCP_REPLAY = 0;
  public static final int MSG_HMCP_STOP = 1;
  public static final int MSG_SET_SCREEN_BRIGHTNESS = 8;
  public static final int MSG_SHOW_SCREEN_SHOT = 9;
  public static final int MSG_VOLUME_SEND = 22;
  public static final int TIMER_RUN = 222;

  protected static final GamePadId[] __GAME_PAD_LIST = {
      new GamePadId(0x20bc, 0x5500),
  };
  private String mExtraId;

  protected int mWsReconnectCount;
  /**
   * Blank finals with no initializer. Every constructor must assign SAAS_WS_MAX_TIMES and
   * SAAS_WS_DELAY exactly once, or the class will not compile.
   */
  protected final int SAAS_WS_MAX_TIMES;
  protected final int SAAS_WS_DELAY;
  public static final int MAX_CONNECT_WS_SERVER_COUNT = 5;

  // operation codes
  public static final int OPERATION_INTERVAL_TIME = 1;
  /**
   * Operation codes are sparse. Numbers such as 17, 20 and 23 to 31 are not used in this group.
   * When picking a new code, check the whole list, including 35 to 45, 50 to 58, 62, 99, 100, 999
   * and 1000 further down.
   */
  public static final int OPERATION_KICKED = 2;
  public static final int OPERATION_HMCP_ERROR = 3;
  public static final int OPERATION_GAME_OVER = 4;
  public static final int OPERATION_STREAM_URL = 5;
  public static final int OPERATION_QUEUE = 6;
  public static final int OPERATION_REFUSE_QUEUE = 7;
  public static final int OPERATION_INSTANCE_CRASH = 8;
  public static final int OPERATION_WAITING = 9;
  public static final int OPERATION_INSTANCE_INITIATING = 10;
  public static final int OPERATION_REFRESH_STOKEN = 11;
  public static final int OPERATION_SWITCHING_RESOLUTION = 12;
  public static final int OPERATION_RESUME_SAAS_SERVER = 13;
  public static final int OPERATION_READY_PAUSE_SAAS_SERVER = 14;
  public static final int OPERATION_PAUSE_SAAS_SERVER = 15;
  public static final int OPERATION_PAUSED_SAAS_SERVER = 16;
  public static final int OPERATION_GAME_CRASH = 18;
  public static final int OPERATION_GAME_RESTART = 19;
  public static final int OPERATION_OPEN_MORE_SAME_GAME = 21;
  public static final int OPERATION_FORCED_OFFLINE = 22;
  public static final int OPERATION_GAME_ARCHIVING = 32;
  public static final int OPERATION_DEBUG_SWITCH = 100;

  public static final int OPERATION_TOAST_NO_INPUT = 50;
  public static final int OPERATION_START_LIVING = 51;

  public static final int OPERATION_PIN_CODE = 52;
  public static final int OPERATION_STOP_LIVING = 53;
  public static final int OPERATION_LOST_CONTRON = 54;
  public static final int OPERATION_GET_CONTRON = 55;
  public static final int OPERATION_GAME_EXIT = 56;
  public static final int OPERATION_EXCHANGE_CONTROL = 57;
  public static final int OPERATION_STATE_CHANGE_REASON = 58;
  public static final int FIRST_FRAME_ARRIVAL = 7;
  public static final int OPERATION_STREAM_URL_PRE = 62;
  private String mComponentName;
  private String mAction;
  private int mComponentType;
  private String mConfigInfo;

  private static final int INPUT_STATUS_VIRTUAL_GAMEPAD_CONNECTED = 200;

  public static final int OPERATION_GAME_TIME_COUNT_DOWN = 35;
  public static final int OPERATION_GAME_TIME_UPDATE = 36;
  public static final int OPERATION_GAME_TIME_HIGHLIGHT = 37;
  public static final int OPERATION_NO_INPUT_TIMEOUT = 40;
  public static final int OPERATION_KEEP_ALIVE_TIME_START = 41;
  public static final int OPERATION_KEEP_ALIVE_TIME_UP = 42;
  public static final int OPERATION_KEEP_ALIVE_TIME_STOP = 43;
  public static final int OPERATION_NETWORK_ERROR = 999;

  public static final int OPERATION_NET_TRACE_ROUTE = 45;

  public static final int OPERATION_TOAST_TIMEOUT = 99;

  public static final int OPERATION_QUEUING = 1000;

  protected String mVideoUrl;
  protected String mAudioUrl;
  protected String mVInputUrl;

  private int mNoInputLimitTime;
  protected int mBandWidthPeriod;
  protected int mBandWidthPeak;
  protected int mDecodeTimePeriod;
  protected int mFPSPeriod;

  // ---------------- GAMEPAD --------------------

  public final String GAME_PAD_EVENT_ABS;
  /**
   * Like GAME_PAD_EVENT_ABS above it, this and the following gamepad strings are per-instance
   * blank finals. Each constructor must give every one a value exactly once, and none can change
   * afterwards.
   */
  public final String GAMEPAD_CONNECTED;
  public final String GAMEPAD_DISCONNECTED;
  public final String GAMEPAD_STATUS_CONNECTED;
  public final String GAMEPAD_STATUS_DISCONNECTED;
  public final String CACHE_EVENT_DPAD_DIRECTION;
  public final String CACHE_EVENT_TRACKBALL_LEFT;
  public final String CACHE_EVENT_TRACKBALL_RIGHT;
  public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE;
  public final String GAME_PAD_EVENT_TRACKBALL;
  public final String GAME_PAD_EVENT_TRACKBALR;
  public final String CACHE_EVENT_MORE_POINT_MOVE;
  public final String CACHE_EVENT_KEYBOARD_DIRECTION;
  private BroadcastReceiver networkReceiver;
  protected float mLastX, mLastY, mLastZ;
  protected float mLastRZ;
  protected float mLastHatX, mLastHatY;

  protected PointCoord mTrackBallL;
  protected PointCoord mTrackBallR;
  protected PointCoord mTrackBallRZ;
  protected PointCoord buttonDirection;
  protected PointCoord mHatCoord;
  protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
  protected ConcurrentHashMap<String, String> mapModeEventMap;
  protected ConcurrentHashMap<Integer, String> mapFnModeEventMap;
  protected ArrayList<Integer> fnList;
  protected String mappingVersion;
  protected boolean mTrackBallRMove;
  protected float moveSpeed;
  protected boolean gamepadEventDetected;
  protected boolean mFnDown;
  protected int mAxisStatus;
  protected int mAxisStatusR;
  protected int pointCode;
  protected FPoint dpadPoint;
  protected DpadTimer dpadtimer;
  protected TrackBallTask mTrackBallTask;
  protected TrackBallRMoveThread moveThread;

  private Handler mHmcpHandler;

  private BroadcastReceiver volumeChangeReceiver;

  private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler;

  private FileDownloadUtil mFileDownloadUtil;

  protected ButtonMappingUtil buttonMappingUtil;
  protected String mToken;
  protected String encryption;

  protected int mCurrentInputMode;
  protected int mCurrentInputDevice;
  private WaitOperationFive mWaitOperationFive;
  protected ButtonMappings mCurrentButtonMappings;
  public String mAppName;
  private int mAppId;
  private String mAppChannel;
  private int mPriority;
  protected UserInfo mUserInfo;
  private String mUid;
  private boolean mIsAllowCompatibleIPV6;
  private String mUserDeviceInfo;
  private IntentExtraData mExtraData;
  private boolean mArchived;
  private String mArchiveFromBid;
  private String mArchiveFromUserId;
  private TimeOutTask mTimeOutTask;
  protected boolean isJoypad2Dpad;
  private long startPlayTime;
  private long mHPlayTime;

  private int streamWidth;
  private int streamHeight;
  private RefreshStokenTask mRefreshStokenTask;
  private String mProtoData;
  private String mPayStr;
  private boolean isBackground;
  private boolean isChangeStreamType;
  private ReconnectAccess mReconnectAccess;
  private String promptMsg;
  private float mSpeed;

  private CcallJava ccallJava;
  protected boolean isGetCloudServiceSuccess;
  private HmcpManager mHmcpManager;
  private OnContronListener mOnContronListener;
  private OnLivingListener mOnLivingListener;
  private OnStreamTypeChangeListener mOnStreamTypeChangeListener;
  private int mViewResolutionHeight;
  private int mViewResolutionWidth;
  public ScreenOrientation screen;
  protected String screenResolution;
  protected String screenUrl;
  public boolean isNetworkOk;
  protected String mResfreshStokenReasons;
  public float mInternetSpeed;
  public int mSelfResolutionId;
  private boolean mIsAhead;
  private boolean SASS_SERVER_MAINTENANCE;
  private int currentNetType;
  protected int SHOW_MOUSE_TIME;
  protected boolean morePointIsRun;
  protected float mouseX;
  protected float mouseY;
  private float[] mCutOutsHeightPercent;
  private boolean isExchangeControl;
  private ELivingCapabilityStatus mLivingCapabilityStatus;
  private TransferHelper mTransferHelper;
  Paint paint;

  /**
   * Countdown whose only useful work happens at expiry. Ticks are ignored, so the interval affects
   * nothing here.
   */
  public class TrackBallTask extends CountDownTimer {
    public TrackBallTask(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    /**
     * Runs once per countdown. The left-stick release is sent only if the axis is still in state 2
     * when the timer expires. Any other state makes expiry a no-op.
     */
    @Override
    public void onFinish() {
      // release the left trackball once it has been idle in state 2
      if (mAxisStatus == 2) {
        // Sends the motion event first and then caches the same point for map mode, so both paths
        // see the final left-stick coordinate before the state is cleared.
        sendMotionEvent(2, mTrackBallL);
        cacheModeMapEvent(2, 0, 0, mTrackBallL);
        // Clearing the state to 0 makes a second expiry without new stick movement send nothing.
        // Without it, the same release would be sent again.
        mAxisStatus = 0;
      }
    }

  }

  /**
   * Countdown that waits for control to be granted. When it expires it either gives up or asks for
   * the cloud service again.
   */
  class WaitOperationFive extends CountDownTimer {

    public WaitOperationFive(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
      // In player state 5 the wait ends with only a log line. No new request is made, so an expiry
      // after that point cannot restart the session.
      if (mPlayerState == 5) {
        LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
        return;
      }

      // A new request is sent only when control has not been obtained. If isGetContron is already
      // true, expiry does nothing.
      if (!isGetContron) {
        LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
        // Each expiry sends at most one request. Any further retry depends on the timer being
        // started again.
        mRequestManager.getReCloudServiceRequestV2();
      }
    }
  }

  /**
   * Countdown that delays reconnecting. Ticks are ignored, and beginReconnect runs once when the
   * countdown finishes.
   */
  class ReconnectAccess extends CountDownTimer {
    public ReconnectAccess(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      beginReconnect();
    }
  }

}
