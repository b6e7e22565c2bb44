package com.privilin.hmcp.rtmp.widgets;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import androidx.core.view.MotionEventCompat;
import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.BaseWsMessage;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.CommonPayload;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.KeepAlivePayload;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.PauseServicePayload;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PlayTestData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.PointCoord2;
import com.privilin.hmcp.beans.RecordCmdResult;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportBaseFailed;
import com.privilin.hmcp.beans.ReportGetStreamSuc;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.beans.ReportSaasWSMessage;
import com.privilin.hmcp.beans.ReportScreenUrl;
import com.privilin.hmcp.beans.RequestPreCheck;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.StateChangePayload;
import com.privilin.hmcp.beans.StopServicePayload;
import com.privilin.hmcp.beans.SwitchStreamTypeData;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.business.TransferHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.WsMessageManager;
import com.privilin.hmcp.business.display.HmScreenMonitor;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.dns.DnsManager;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ExitQueueInBGCancelType;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.enums.WsMessageType;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnEnableHighBitrateListener;
import com.privilin.hmcp.listeners.OnGetControlResultListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.listeners.OnSendWsMessageListener;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.rtmp.widgets.beans.RtmpVideoDelayInfo;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.DataUtils;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.utils.HmIMEManager;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.NetworkUtil;
import com.privilin.hmcp.utils.SoftKeyBoardListener;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TimeUtil;
import com.privilin.hmcp.utils.TrackBallUtil;
import com.privilin.hmcp.utils.Utils;
import com.privilin.hmcp.utils.VolumeUtils;
import com.privilin.hmcp.widgets.CountDownTimer;
import org.json.JSONException;
import org.json.JSONObject;
import tv.privilin.ijk.media.player.IMediaPlayer;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base view for RTMP playback. Besides the player state it holds the string keys, operation codes,
 * gamepad state and countdown timers used by the view, and it is called back by CcallJava as its
 * frame-delay listener.
 * <p>
 * Video view that keeps cloud-session state, game-pad and trackball input state, and the instance
 * WebSocket callbacks for the player it extends.
 * <p>
 * Video view that applies button mappings, drives pause and restart of the stream, and reacts to
 * the instance WebSocket connecting and disconnecting.
 * <p>
 * 类名称：BaseRtmpVideoView<br/>
 * 类描述：云游戏sdk主要的view层<br/>
 * <p>
 * Handles websocket operation messages for the RTMP player and receives frame-delay callbacks from
 * CcallJava.
 * <p>
 * rtmp 播放器 view
 * <p>
 * 云游戏操控view类
 * <p>
 * This view turns gamepad input into either raw gamePad text messages in mode 1 or mapped touch
 * events in mode 4.
 * <p>
 * Base video view for the RTMP stream. It holds the timers, touch-simulation threads and system
 * receivers used while a session runs.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

  private final static String TAG = "BaseRtmpVideoView";
  private final static boolean IS_RECORD_LIFE_CYCLE_EVENT = true;
  /**
   * Key names for play bundles and payloads. play(Bundle), playRequest and getQRCodeData spell the
   * same strings out as literals, so renaming one of these constants does not change which key
   * those methods read or write.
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

  /**
   * ACTION_DEFAULT_TYPE and the CLICK_BUTTON values are not read anywhere in this class.
   * CLICK_BUTTON_REPLAY has the same value, 4, as the handler case that calls reconnection().
   */
  public static final int ACTION_DEFAULT_TYPE = 0;
  public static final int CLICK_BUTTON_NOINPUT = 6;
  public static final int CLICK_BUTTON_REPLAY = 4;
  private static final int DELAY_TIME_TO_REFRESH_STOKEN = 5000;
  /**
   * Input modes stored in mCurrentInputMode. The joystick and key handlers here only branch on
   * GAMEPAD_MODE_NONE, which sends raw gamePad text, and on GAMEPAD_MODE_MAP, which turns input
   * into touches at mapped points. Any other value set through setButtonMappingMode makes
   * joysticks do nothing, and keys are then sent as keyboard events.
   */
  public static final int GAMEPAD_MODE_DPAD = 5;
  public static final int GAMEPAD_MODE_MAP = 4;
  public static final int GAMEPAD_MODE_MOUSE = 2;
  public static final int GAMEPAD_MODE_NONE = 1;
  /**
   * Device kinds passed to sendInputDevice. The listener hears of a kind only when it differs from
   * the one reported last, so repeated gamepad motion reports the gamepad once.
   */
  public static final int INPUT_DEVICE_GAMEPAD = 3;
  public static final int INPUT_DEVICE_KEY_MOUSE = 2;
  public static final int INPUT_DEVICE_NONE = 0;
  public static final int INPUT_DEVICE_OPERATION_TYPE_BUTTON = 1;
  public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_BUTTON = 2;
  public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH = 3;
  public static final int INPUT_DEVICE_REMOTE_CONTROL = 1;
  public static final int INPUT_DEVICE_VIRTUAL_GAMEPAD = 4;
  /**
   * keyType values of PointCoord2 steps in a macro. MorePointThread.processMorePoint reads them
   * from the previous point to decide whether to end, slide, tap, or slide and then tap.
   */
  public static final int MORE_POINT_CLICK_TYPE = 2;
  public static final int MORE_POINT_END_TYPE = 0;
  public static final int MORE_POINT_MOVEANDCLICK_TYPE = 3;
  public static final int MORE_POINT_MOVE_TYPE = 1;
  /**
   * Handler what values. mHmcpHandler switches on raw numbers: 0 restores isNetworkOk, 1 releases,
   * 4 reconnects, and 8, 10 and 22 are the cases that match the named constants here.
   */
  public static final int MSG_HIDE_SCREEN_SHOT = 10;
  public static final int MSG_HMCP_GAMEOVER = 2;
  public static final int MSG_HMCP_REFRESH_STOKEN = 3;
  public static final int MSG_HMCP_REPLAY = 0;
  public static final int MSG_HMCP_STOP = 1;
  public static final int MSG_SET_SCREEN_BRIGHTNESS = 8;
  public static final int MSG_SHOW_SCREEN_SHOT = 9;
  public static final int MSG_VOLUME_SEND = 22;
  /**
   * Posted by TimeOutTask with the error JSON as obj. The handler acts on it only after a cloud
   * service was obtained.
   */
  public static final int TIMER_RUN = 222;

  /**
   * Vendor and product id pairs that isGamePad accepts outright. Any other USB device passes only
   * if it has an HID-class interface.
   */
  protected static final GamePadId[] __GAME_PAD_LIST = {
      new GamePadId(0x20bc, 0x5500),
  };
  private String mExtraId;

    /**
     * beginReconnect raises mWsReconnectCount and a heartbeat success (onResponse code 2) clears
     * it. Once it reaches SAAS_WS_MAX_TIMES, an access disconnect (code -1) stops reconnecting and
     * reports an error instead.
     */
    protected int     mWsReconnectCount;        //重连次数
    protected final int SAAS_WS_MAX_TIMES = 5;
    protected final int SAAS_WS_DELAY = 2;
  public static final int MAX_CONNECT_WS_SERVER_COUNT = 5;

  // operation codes
  public static final int OPERATION_INTERVAL_TIME = 1;
  /**
   * Values of the operation field in type-2 access messages; handleMessage dispatches on them in
   * one switch.
   */
  public static final int OPERATION_KICKED = 2;
  public static final int OPERATION_HMCP_ERROR = 3;
  public static final int OPERATION_GAME_OVER = 4;
  /**
   * Logged as op5. It carries the stream URLs and is handled together with OPERATION_GET_CONTRON
   * by falling through into that case.
   */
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
  /**
   * A handler what code, not an operation. It shares the value 7 with OPERATION_REFUSE_QUEUE, but
   * the two are used in different switches, so they never collide.
   */
  public static final int FIRST_FRAME_ARRIVAL = 7;
  /**
   * Logged as op4.5: stream data sent before op5. It is applied only while no op5 has been
   * recorded, and it starts the WaitOperationFive countdown.
   */
  public static final int OPERATION_STREAM_URL_PRE = 62;
    /**
     * The component fields come from the play Bundle and are copied unchanged into the request
     * Bundle by playRequest.
     */
    private String mComponentName;//组件名称
    private String mAction;//组件点击事件
    private int mComponentType;//组件类型
  /**
   * Set by setConfigInfo and handed to the request manager just before requestData in playRequest.
   */
  private String mConfigInfo;

  /**
   * A forwarded message whose payload has this status makes the view report a virtual gamepad with
   * virtual touch to the listener.
   */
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

  /**
   * Stream addresses filled by playPreparation or playForTesting. mVideoUrl also serves as the
   * trace-route target and as the source for getStreamingDomain.
   */
  protected String mVideoUrl;
  protected String mAudioUrl;
    /**
     * 图像流媒体信息
     */
    protected String mVInputUrl;

  /**
   * Read from the bundle and forwarded unchanged in the request Bundle.
   */
  private int mNoInputLimitTime;
    protected int mBandWidthPeriod;//带宽统计周期数
  /**
   * The statistics periods and the peak are passed to the native player by startStastics after the
   * first frame, and stopStastics sets them to zero. Delay reports divide the accumulated fps and
   * bit rate by mFPSPeriod and mBandWidthPeriod, and only when these are positive.
   */
  protected int mBandWidthPeak;
  protected int mDecodeTimePeriod;
    //log info
    protected int mFPSPeriod;//fps统计周期数

  // ---------------- GAMEPAD --------------------

    public final String GAME_PAD_EVENT_ABS = "gamePadABS";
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
    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";
    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";
  /**
   * Registered on the application context by registerReceiver. Null means not registered, and that
   * is what keeps registering and unregistering from running twice.
   */
  private BroadcastReceiver networkReceiver;
    //上一次的摇杆值
    protected float mLastX = 0.0f;
    protected float mLastY = 0.0f;
    protected float mLastZ = 0.0f;
    protected float mLastRZ = 0.0f;
    protected float mLastHatX = 0.0f;
    protected float mLastHatY = 0.0f;

    /**
     * Mapped positions for the left stick, the right stick and the d-pad. setButtonMapping or
     * initButtonMappings sets them, and null turns that control off in map mode.
     */
    protected PointCoord mTrackBallL = null;
    protected PointCoord mTrackBallR = null;
    /**
     * When no right trackball is mapped, the right stick drags the mapped button that is held.
     * keyCode names the key that owns the drag (0 for none), oX and oY keep the press origin, and
     * x and y hold the current position.
     */
    protected PointCoord mTrackBallRZ = new PointCoord();
    protected PointCoord buttonDirection = null;
    protected PointCoord mHatCoord = null;
  /**
   * The versioned mapping table. Keys are key codes, fixed codes 994 to 999 for sticks and
   * directions, or fnKey * 1000 + key for combos, so Fn 100 with key 96 is entry 100096.
   */
  protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    /**
     * Touches held in map mode, keyed either by the point's x and y text or by a name such as
     * trackBallL, so a starting macro can lift them first.
     */
    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();
    /**
     * Touches held through sendMappingEvent, keyed by the code passed in (a plain key or a combo
     * number). The value is the text command that lifts the touch.
     */
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<>();
    /**
     * Fn keys currently held, in press order. Combos are tried from the most recent Fn key
     * backwards.
     */
    protected ArrayList<Integer> fnList = new ArrayList<>();
  /**
   * Empty selects the legacy ButtonMappings path (processKey); any other value selects the table
   * path (processKey2). mappingProcessDpad checks the same field.
   */
  protected String mappingVersion;
    /**
     * True when the right trackball mapping has a nonzero sp. The right stick then moves a touch
     * continuously through TrackBallRMoveThread, with moveSpeed as the step factor per stick unit.
     */
    protected boolean mTrackBallRMove = false;
    protected float moveSpeed = 0.04f;
    //gamepad
    /** 是否检测到手柄事件 */
    protected boolean gamepadEventDetected = false;
    /**
     * mFnDown is set while any Fn key is held. The axis fields track stick state in map mode:
     * mAxisStatus is 0 when idle, 1 while the touch is down and moving, and 2 when the stick is
     * centered and TrackBallTask has not yet lifted the touch. mAxisStatusR only switches between
     * 1 and 2.
     */
    protected boolean mFnDown = false;
    protected int mAxisStatus = 0;
    protected int mAxisStatusR = 0;
    /**
     * The custom direction code (994 to 997) the hat holds on the table path, or 0 when none is
     * held.
     */
    protected int pointCode = 0;
  /**
   * The last position sent by DpadTimer. clearMapModeEvent lifts the d-pad touch at this point.
   */
  protected FPoint dpadPoint;
  /**
   * Single instances of the d-pad timer, the left-stick release timer and the right-stick move
   * thread. The start methods check these fields so only one runs at a time.
   */
  protected DpadTimer dpadtimer;
  protected TrackBallTask mTrackBallTask;
  protected TrackBallRMoveThread moveThread;

    /**
     * Runs on the main looper, so view and focus calls below happen on the UI thread.
     * <p>
     * Bound to the main looper, so every case below runs on the UI thread and can touch the view
     * directly.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by the network receiver when connectivity returns while isNetworkOk is
                // false. Only the flag is restored here; the computed local value is not used.
                case 0:
                    if (mPlayerState > 3) {
                        boolean isNetWorkbefore = isNetworkOk;
                    }

                    isNetworkOk = true;
                    break;
                // Release through the superclass overload with a boolean flag.
                case 1:
                    release(true);
                    break;
                case 4://重新取流
                    reconnection();
                    break;
                // Posted from onFirstFrameArrival. The view becomes visible and takes focus, so
                // key events reach onKeyDown from then on.
                case FIRST_FRAME_ARRIVAL://第一帧到达
                    setVisibility(View.VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    LogUtils.i(TAG, "第一帧到达:判断键盘状态");
                    // While the input method is showing, focus moves on to mHideView so the
                    // keyboard keeps its target.
                    if (mHmIMEManager.isShowInput()) {
                        mHideView.requestFocus();
                    }
                    break;
                // obj carries Constants.SCREEN_BRIGHTNESS as a Float; sendScreenBrightness sends
                // it only when it lies in (0, 1].
                case MSG_SET_SCREEN_BRIGHTNESS://屏幕亮度
                    setScreenBrightness(((float) msg.obj));
                    break;
                case MSG_HIDE_SCREEN_SHOT:
                    hideScreenShot();
                    break;
                // VolumeChangeReceiver removes earlier copies and posts this with a 2-second
                // delay, so a burst of volume key presses records one event with the final volume.
                case MSG_VOLUME_SEND://音量变化
                    CountlyUtil.recordEvent("13425", "volume change:"+VolumeUtils.getCurrentMediaVolume(mAppContext));
                    break;
                // TimeOutTask posts this. The session is released with the error JSON and set to
                // state 4 only when a cloud service had been obtained; otherwise the message has
                // no effect.
                case TIMER_RUN:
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

  /**
   * Registered alongside networkReceiver and, like it, null while not registered.
   */
  private BroadcastReceiver volumeChangeReceiver;

    /**
     * Callbacks for the instance WS server link opened by connectWsServer. Binary frames go to
     * notifyCapScreen and text frames to wsServerMessageDispatcher.
     */
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler = new WebSocketManager.SimpleInstanceConnectionHandler(){

        @Override
        public void onMessage(byte[] flushScreenDataBuffer, boolean base64) {
            notifyCapScreen(flushScreenDataBuffer);
        }

        @Override
        public void onTextMessage(String payload) {
            wsServerMessageDispatcher(payload);
        }

        // The connect flag is not checked. Recording, sensors, the IME list, the screen monitor
        // and the orientation report all start on every connect callback.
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

        // Recording stops and sensors stop on every disconnect. Reconnect work runs only while the
        // view is in the foreground.
        @Override
        public void onDisconnect(int code, String reason, boolean reconnect) {
            RecordHelper.getsInstance().stop(true);
            LogUtils.i(TAG, "==== connectWsServer onDisconnect ====");
            if (!isBackground) {
                // isNeedRefreshStoken(1) chooses between a full stoken refresh and a plain
                // reconnect of this link. It is evaluated before the network check, but it matters
                // only when the network is up.
                boolean isSessionInvalid = isNeedRefreshStoken(1);
                String reconnectInfos = "";
                if (mInstanceWsReconnectCount > 0) {
                    reconnectInfos = String.format(Locale.getDefault(),"第 %s 次重连失败",mInstanceWsReconnectCount);
                }

                // The report names the failed attempt, for example "第 2 次重连失败" when
                // mInstanceWsReconnectCount is 2. With a count of 0 the reconnect part is empty.
                ReportBaseError baseError = new ReportBaseError(code + "", (reason + "," + reconnectInfos));

                CountlyUtil.recordEvent("12403", JsonUtil.toJsonString(baseError));
                // With the network down only the 12305 event is recorded, and nothing is retried
                // from here.
                if (isNetworkOk) {
                    CountlyUtil.recordEvent("12404", JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(mVInputUrl))));

                    // No retry while server maintenance is flagged or the session has ended (state
                    // 5).
                    if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5) {
                        // The refresh path resets the service state, drops this link and refreshes
                        // right away without stopping the player, because needStopPlay is false.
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
                            // The link is retried after 30 ms, and the count is raised first so
                            // the next failure report names this attempt. playPreparation sets the
                            // count back to 0 when new stream data arrives.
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
                    CountlyUtil.recordEvent("12305", JsonUtil.toJsonString(baseError));
                }
            }
            stopSensor();
        }
    };

  private FileDownloadUtil mFileDownloadUtil;

  /**
   * Built by initButtonMappings from the key_map_content_tv meta value and kept so its parsed
   * version and table stay reachable.
   */
  protected ButtonMappingUtil buttonMappingUtil;
    protected String mToken;//token
  /**
   * Taken from stream data in playPreparation and returned by getQRCodeData.
   */
  protected String encryption;

    /**
     * 当前输入模式和映射按键信息
     */
    protected int mCurrentInputMode;
    /**
     * The device kind last reported through sendInputDevice. It starts as none, so the first real
     * device is always reported.
     */
    protected int mCurrentInputDevice = INPUT_DEVICE_NONE;
    private WaitOperationFive mWaitOperationFive;//等待OperationStream超时
  /**
   * The legacy mapping used by processKey, getMapPointCoord and the legacy d-pad path. It stays
   * null when a versioned mapping is loaded.
   */
  protected ButtonMappings mCurrentButtonMappings;
    /*播放相关属性*/
    public String mAppName;
  /**
   * The app fields come from play(Bundle) or the play overloads and go out again in the request
   * Bundle.
   */
  private int mAppId;
  private String mAppChannel;
  private int mPriority;
  protected UserInfo mUserInfo;
  private String mUid;
    //是否兼容ipv6
    private boolean mIsAllowCompatibleIPV6 = false;// 是否支持IPV6 兼容 开关
  private String mUserDeviceInfo;
  private IntentExtraData mExtraData;
    private boolean mArchived;//归档开关
  private String mArchiveFromBid;
  private String mArchiveFromUserId;
    //==============================play 传递参数end==========================================
    private TimeOutTask mTimeOutTask;//排队超时
  protected boolean isJoypad2Dpad;
    /**
     * Set in start2Play only on the first cloud-service grant. Scene stop messages report (now -
     * startPlayTime) / 1000 seconds, so a stop 90500 ms later reports 90.
     */
    private long startPlayTime;//计时用，启动播放时间戳
    //==============================play 传递参数begin========================================
    private long mHPlayTime;

    /**
     * Parsed from screenResolution in playPreparation, so "1280x720" gives width 1280 and height
     * 720. Both stay 0 until then, and onMeasure falls back to the view size.
     */
    private int streamWidth = 0;
    private int streamHeight = 0;
    /**
     * Countdown of type 0 in startTimer. When it finishes it asks for the cloud service again.
     */
    private RefreshStokenTask mRefreshStokenTask; //定时刷新stoken
    /**
     * Extension data taken from the bundle and forwarded in the request.
     */
    private String mProtoData;//信令拓展字段
  private String mPayStr;
    /**
     * Set in onStop and cleared in onStart. Most retry and request paths return early while it is
     * true.
     */
    private boolean isBackground;//是否在后台
    //切换流类型开关
    private boolean isChangeStreamType;
    /**
     * Countdown of type 1. When it finishes, beginReconnect reconnects the access link.
     */
    private ReconnectAccess mReconnectAccess;//重连请求接入
  private String promptMsg;
    private float mSpeed = 0;

  /**
   * getClockDiffVideoLatencyInfo asks it for the current frame delay.
   */
  private CcallJava ccallJava;
    /**
     * Set when the cloud service is granted and cleared on queue, kick and retry prompts. It
     * decides whether TIMER_RUN releases, and what controlFrom value beginReconnect sends.
     */
    protected boolean isGetCloudServiceSuccess; // 请求云手机实例是否成功
  private HmcpManager mHmcpManager;
    /**
     * Receives the pin code, control and control-lost results. getPinCode and controlInternal
     * replace it on each call.
     */
    private   OnContronListener   mOnContronListener;                                              //获取pinCode
  private OnLivingListener mOnLivingListener;
  private OnStreamTypeChangeListener mOnStreamTypeChangeListener;
  /**
   * An absolute view size from the bundle. It is recorded as an event only when both sides are
   * nonzero.
   */
  private int mViewResolutionHeight;
  private int mViewResolutionWidth;
  /**
   * Set from the orientation key on every play(Bundle) call, even when the rest of the call
   * returns early.
   */
  public ScreenOrientation screen;
    //Api接口参数变量
  protected String screenResolution;
    /**
     * 长连接图像地址
     */
    protected String screenUrl;
    /**
     * getCurrentNetType and the network receiver update it. Disconnect handlers skip retries while
     * it is false.
     */
    public boolean isNetworkOk = true;
    //for web socket info
    /**
     * 用户刷新storken的原因
     */
    protected String mResfreshStokenReasons = "";
    /**
     * -1 when no speed was given. playRequest sends the larger of this and mBitRate as bitRate.
     */
    public float mInternetSpeed = -1;
    /**
     * -1 when the bundle has no resolutionId; it is forwarded as is.
     */
    public int mSelfResolutionId = -1;
    /**
     * Stored by startPlay(boolean) and handed to the request manager before a replay.
     */
    private boolean mIsAhead = false;
    /**
     * Set by OPERATION_PAUSED_SAAS_SERVER and cleared when the input link connects. While it is
     * set, dropped links are not retried.
     */
    private boolean                   SASS_SERVER_MAINTENANCE; //SASS服务器是否维护中
    /**
     * The last ConnectivityManager network type, or -1 for none. The network receiver compares
     * against it to detect Wi-Fi and mobile switches.
     */
    private int currentNetType = -1;
    //鼠标定时隐藏控制
    protected int SHOW_MOUSE_TIME = 500;
    /**
     * True while a MorePointThread runs. Most map-mode input is ignored meanwhile, so macro
     * touches are not disturbed, and the thread clears it when it ends.
     */
    protected boolean morePointIsRun = false;
    protected float mouseX = -1;
    protected float mouseY = -1;
    /**
     * Overwritten from the bundle. getFloatArray returns null when the key is missing, and that
     * null is forwarded unchanged in the request Bundle.
     */
    private float[] mCutOutsHeightPercent = new float[]{0f, 0f};
    /**
     * Set while another player has taken control (exchange with restore false). onSwitchResolution
     * refuses to switch while it is true.
     */
    private boolean isExchangeControl;// 是否正在抢占在玩
    /**
     * setSupportLiving sets it from stream data: 0 unsupported, 1 supported, anything else
     * unknown.
     */
    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    /**
     * getTransferDelegate creates it lazily, and only when the request manager reports transfer
     * open.
     */
    private TransferHelper mTransferHelper = null;
    /**
     * Reused by onDraw on every frame instead of being allocated each time.
     */
    Paint paint = new Paint();


    /**
     * Each constructor ends in init, so every instance starts with a fresh CcallJava and in
     * GAMEPAD_MODE_NONE.
     */
    public BaseRtmpVideoView(Context context) {
        super(context);
        init(context);
    }


    public BaseRtmpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public BaseRtmpVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    @Override
    protected IWebSocket getWebSocket() {
        return mWebSocketManager;
    }

    /**
     * Upload and download both use screenUrl, the same address as the instance WS server link.
     */
    @Override
    protected String getUploadUrl() {
        return screenUrl;
    }

    @Override
    protected String getDownloadUrl() {
        return screenUrl;
    }

    /**
     * The listener comes from the context when it implements HmcpPlayerListener.
     * initButtonMappings switches to map mode later, if the meta data carries a mapping.
     */
    private void init(Context context) {
        LogUtils.d("HmcpUIManager", "HmcpVideoView.init");
        mHmcpManager = HmcpManager.getInstance();
        initView(context);
        ccallJava = new CcallJava();
        mCurrentInputMode = GAMEPAD_MODE_NONE;
    }

    /**
     * 初始化按键映射
     */
    private void initButtonMappings(String buttonMappingJsonStr) {
        //判断按键映射信息为空
        if (TextUtils.isEmpty(buttonMappingJsonStr)) {
            // Without mapping JSON the current mode and mapping stay as they are.
            return;
        }
        //设置输入模式
        mCurrentInputMode = GAMEPAD_MODE_MAP;

        // A new util is parsed on every call, so a later meta delivery replaces the previous
        // mapping rather than merging with it.
        buttonMappingUtil = new ButtonMappingUtil();
        buttonMappingUtil.initButtonMappings(buttonMappingJsonStr);

        // An unversioned mapping goes through setButtonMapping. A versioned one uses the key-code
        // table instead.
        mappingVersion = buttonMappingUtil.getVersion();
        if (TextUtils.isEmpty(mappingVersion)) {
            setButtonMapping(buttonMappingUtil.getButtonMapping());
        } else {
            mappingEventMap = buttonMappingUtil.getMappingEventMap();

            // The table's fixed entries 999, 998 and 993 become the left stick, right stick and
            // d-pad points. Any of them may be missing and stays null.
            mTrackBallL = mappingEventMap.get(999);
            mTrackBallR = mappingEventMap.get(998);
            buttonDirection = mappingEventMap.get(993);

            if (mTrackBallL != null) {
                // A zero radius would pin the left-stick touch to its center on that axis, so
                // defaults of 0.1 across and 0.18 down are filled in. The PointCoord in the table
                // is changed in place.
                if (mTrackBallL.rx == 0.0f) {
                    LogUtils.d(TAG, "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0.0f) {
                    LogUtils.d(TAG, "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }

            // An sp of 0 makes the right stick press and slide around its point. A nonzero sp
            // switches it to continuous movement at that speed.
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
        // A null mapping leaves the previous one in place. The left-stick radius defaults and the
        // right-stick sp rule match initButtonMappings.
        if (rtmpButtonMappings != null) {

            // The legacy mapping object is kept whole, because getMapPointCoord reads its button
            // fields one by one.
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
            // The change is refused only when the game has not started and a macro is running.
            return false;
        }

        // 更新输入模式
        mCurrentInputMode = inputMode;
        LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mCurrentInputMode + "success");
        // In every other case the value is stored without checking that it names a known mode.
        return true;
    }

    public int getButtonMappingMode() {
        return mCurrentInputMode;
    }

    private void initView(Context context) {

        // The hosting context becomes the listener when it implements HmcpPlayerListener;
        // otherwise only an error is logged. setHmcpPlayerListener can replace it later.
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
        // The same cloudPlayInfo goes to the WebSocket manager and the request manager, so status
        // updates from both land in one object.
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

        // The receivers follow window attachment. play(Bundle) registers them too, and the null
        // checks inside prevent double registration.
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i(TAG, "=====onDetachedFromWindow===========");

        // unregisterReceiver is also called by stop and release, and a second call does nothing
        // once the fields are null.
        unregisterReceiver();
    }

    /**
     * 暂停游戏
     */
    @Override
    public void pauseGame() {
        // Pausing reports status 35, mutes, drops the wake lock and sets curConnectState to 5,
        // which refreshStoken and beginReconnect treat as ended. Then the player is released.
        recordLifeCycleEvent("pauseGame");

        UiMessageSend(StatusCallbackUtil.getCallbackData(35, ""));

        //后台播放并设置静音
        turnOffSound();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        curConnectState = 5;

        release(true);
    }

    /**
     * 返回游戏
     */
    @Override
    public void restartGame(int time) {
        recordLifeCycleEvent("restartGame");

        // Connect state 0 lifts the block that pauseGame set. The new play time goes to the
        // request manager before any replay.
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(time);
        }
        // Up to state 3 the replay runs directly; above that it runs only when queryScene(1L)
        // returns true.
        if (mPlayerState <= 3) {
            rePlay();
        } else {
            if(queryScene(1L)){
                rePlay();
            }

        }
        // Sound and the wake lock are restored whether or not a replay was started.
        turnOnSound();
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    protected String currentStatusInfo() {
        // A snapshot of the session fields, appended to lifecycle, release and stop events.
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
        // Only acts when closeStream is set; otherwise the call is recorded and nothing else
        // happens.
        if (!closeStream) {
            return;
        }
        LogUtils.i(TAG, "===onRestart ====" + mPlayerState);
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(playTime);
        }
        // The screenshot covers the view until the first frame arrives, which posts
        // MSG_HIDE_SCREEN_SHOT.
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
        // Coming back from the background cancels the exit-queue timer that onStop started.
        if (isBackground) {
            CountlyUtil.recordEvent("13425", "app back to the foreground:"+VolumeUtils.getCurrentMediaVolume(mAppContext));

            cancelExitQueueInBGTimer(ExitQueueInBGCancelType.ENTER_FRONT);
        }
        isBackground = false;
        CountlyUtil.recordEvent("12040");
    }

    @Override
    public void onResume() {
        recordLifeCycleEvent("onResume");
        // Sound and the wake lock come back only when closeStream is set; otherwise the stream was
        // never silenced.
        if (closeStream == false) {
            return;
        }
        LogUtils.i(TAG, "===onResume====");
        turnOnSound();
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void onStop() {
        recordLifeCycleEvent("onStop");
        // The exit-queue timer, the background flag, sensors and the screen monitor are handled
        // even when closeStream is off. Only the release part below depends on it.
        startExitQueueInBGTimer();
        isBackground = true;
        CountlyUtil.recordEvent("12041");
        stopSensor();
        unregisterScreenMonitor();
        if (closeStream == false) {
            return;
        }
        LogUtils.i(TAG, "===onStop====");
        // Connect state 5 stops refreshes and reconnects until restartGame or onRestart sets it
        // back to 0.
        curConnectState = 5;
        release(true);
        cleanTimer();
        //在onStop()时,停止录制
        RecordHelper.getsInstance().stop(true);
        // The cid cache timer is cancelled along with recording, so nothing fires for this session
        // while it is stopped.
        CountDownUtil.cancel("cidCacheTimer", getContext());
    }

    @Override
    public void onDestroy() {
        recordLifeCycleEvent("onDestroy");
        // The request listener is detached and the retry timer cancelled first, so later responses
        // or retries cannot reach this view.
        if (mRequestManager != null) {
            LogUtils.i(TAG, "=====cancelRetryTimer====");
            mRequestManager.setHmcpSaasRequestListener(null);
            mRequestManager.cancelRetryTimer();
        }
        // cleanTimer only cancels the queue and op5 timers. stop() then tears down the player,
        // links and managers.
        curConnectState = 0;
        cleanTimer();
        stop();
        if (mHmcpManager != null) {
            mHmcpManager.stopTraceRoute();
            mHmcpManager.stopNetPing();
        }
        // Pending handler messages are dropped before the listeners are cleared, so no queued
        // message runs against a torn-down view.
        mHmcpHandler.removeCallbacksAndMessages(null);
        cleanListeners();
        super.onDestroy();
        // cloudPlayInfo is cleared after the superclass teardown; later calls see null and log
        // instead of updating it.
        cloudPlayInfo = null;
    }

    private void cleanListeners() {
        // All four listeners are dropped, so callbacks after destroy go nowhere.
        if (mOnLivingListener != null) {
            mOnLivingListener = null;
        }
        if (mOnContronListener != null) {
            mOnContronListener = null;
        }
        if (mListener != null) {
            mListener = null;
        }
        if (mCloudOperationListener != null) {
            mCloudOperationListener = null;
        }
    }

    @Override
    public void stopAndDismiss(Activity activity, int timeMillis) {
        // The archive minimum is stored before the release, and the activity is finished only when
        // one is passed.
        HmcpRequestManager.mArchiveMinSeconds = timeMillis;
        release();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 注册广播接受网络变化
     */
    private void registerReceiver() {
        // Both receivers are registered on the application context and only when not already
        // registered, so calls from play and from onAttachedToWindow do not stack.
        if (networkReceiver == null) {
            LogUtils.i(TAG, "=====registerReceiver===========");
            CountlyUtil.recordEvent("12304", "network broadcast register");
            networkReceiver = new HmNetworkBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
        if (volumeChangeReceiver == null) {
            LogUtils.i(TAG, "=====registerReceiver===========");
            volumeChangeReceiver = new VolumeChangeReceiver();
            IntentFilter filter = new IntentFilter();
            // The volume action is matched as a raw string; VolumeChangeReceiver checks the same
            // string.
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            getContext().getApplicationContext().registerReceiver(volumeChangeReceiver, filter);
        }
    }

    /**
     * 注销广播监听
     */
    private void unregisterReceiver() {
        // If unregistering fails, the error is logged and the field is kept, so a later call tries
        // again.
        if (networkReceiver != null) {
            try {
                LogUtils.i(TAG, "=====unregisterReceiver===========");
                CountlyUtil.recordEvent("12304", "network broadcast unregister");
                getContext().getApplicationContext().unregisterReceiver(networkReceiver);
                networkReceiver = null;
            } catch (Exception e) {
                LogUtils.e(TAG, "==unregisterReceiver==" + e.toString());
            }
        }
        if (volumeChangeReceiver != null) {
            try {
                LogUtils.i(TAG, "=====unregisterReceiver===========");
                getContext().getApplicationContext().unregisterReceiver(volumeChangeReceiver);
                volumeChangeReceiver = null;
            } catch (Exception e) {
                LogUtils.e(TAG, "==unregisterReceiver==" + e.toString());
            }
        }
    }

    @Override
    public void setUserInfo(UserInfo user) {
        LogUtils.i(TAG, "===setUserInfo====" + user);
        // A null user is rejected with an exception. The user id is copied into mUid and into
        // CountlyUtil.mUID.
        if (user == null) {
            throw new RuntimeException(getContext().toString() + " must set userInfo");
        }
        CountlyUtil.mUID = mUid = user.userId;
        mUserInfo = user;
    }

    @Override
    public void setExtraData(IntentExtraData extraData) {
        LogUtils.i(TAG, "setExtraData = " + extraData + " mRequestManager is " + (mRequestManager == null));
        mExtraData = extraData;
    }

    @Override
    public void setConfigInfo(String configInfo) {
        LogUtils.i(TAG, "===setConfigInfo====" + configInfo);
        mConfigInfo = configInfo;
    }

    @Override
    public void onPause() {
        recordLifeCycleEvent("onPause");
        // The screenshot, the IME stop and hiding the keyboard happen even when closeStream is
        // off; only the mute and wake-lock steps below depend on it.
        internalScreenShot();
        sendStopIME();
        mHmIMEManager.hideInput();
        if (closeStream == false) {
            return;
        }
        LogUtils.i(TAG, "===onPause====");
        // Status 35 tells the app the game is paused, the same status pauseGame sends.
        UiMessageSend(StatusCallbackUtil.getCallbackData(35, ""));
        turnOffSound();//静音
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * 开始播放云游戏
     */
    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId) {
        // The short overloads fill in -1 for internet speed and an empty pay string before
        // reaching the nine-argument form.
        play(s, playTime, priority, appID, appName, cToken, extraId, -1, "");
    }

    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId, float internetSpeed) {
        play(s, playTime, priority, appID, appName, cToken, extraId, internetSpeed, "");
    }

    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId, String payStr) {
        play(s, playTime, priority, appID, appName, cToken, extraId, -1, payStr);
    }

    @Override
    public void play(Bundle bundle) {
        // Scene 1 is removed before anything else, the same step rePlay, playPreparation and
        // release begin with.
        removeScene(1L);

        // The superclass reads the bundle first; the fields below are filled only for a new
        // session.
        super.play(bundle);

        // cleanCacheCid defaults to 0 and is only recorded with the IME type in the lifecycle
        // event.
        int cleanCacheCid = bundle.containsKey("cleanCacheCid") ? bundle.getInt("cleanCacheCid") : 0;
        recordLifeCycleEvent("play_bundle;ime_type=" + mClientImeType.imeType + ";cleanCacheCid=" + cleanCacheCid);
        if (bundle != null) {
            // screen is set on every call, even when the early return below skips the rest.
            screen = (ScreenOrientation) bundle.getSerializable("orientation");
            LogUtils.i("MiguLoadingView", "mOrientation=" + mOrientation);
        }
        // A non-empty mAppName means a session is already set up, so repeated calls change nothing
        // else. stop() clears the name and opens the way again.
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }

        if (bundle != null) {
            // handleSpecialBundle runs before the orientation and the remaining keys are read.
            handleSpecialBundle(bundle);
            setOrientationInit((ScreenOrientation) bundle.getSerializable("orientation"));
            // Play time may be stored as an int or as a long. A stored int wins, and -1 (missing
            // or not an int) falls back to getLong, which gives 0 when the key is absent.
            int timePlay = bundle.getInt("playTime", -1);
            if (timePlay != -1) {
                mHPlayTime = timePlay;
                LogUtils.d(TAG, "play time date type int");
            } else {
                LogUtils.d(TAG, "play time date type long");
                mHPlayTime = bundle.getLong("playTime");
            }
            // Missing numeric keys read as 0 and missing strings as null; all of them are
            // forwarded as they are.
            mPriority = bundle.getInt("priority");
            mAppId = bundle.getInt("appId");
            mAppName = bundle.getString("appName");
            mAppChannel = bundle.getString("appChannel");
            mArchiveFromBid = bundle.getString("archiveFromBid");
            mArchiveFromUserId = bundle.getString("archiveFromUserId");
            // The app name and channel are also handed to the event reporter, so later events
            // carry them.
            CountlyUtil.setAppInfo(mAppName, mAppChannel);
            mToken = bundle.getString("cToken");
            mExtraId = bundle.getString("extraId");
            mProtoData = bundle.getString("protoData");
            isShowTime = bundle.getBoolean("isShowTime", true);
            // The cid from the bundle is kept for event reporting as the last cloud id.
            CountlyUtil.mLastCloudID = bundle.getString("cid");
            // A changed cid cache interval invalidates the cached cid; see
            // saveAndResetCidCacheData.
            long cidCacheInterval = bundle.getLong("cidCacheInterval", Constants.DEFAULT_CID_CACHE_INTERVAL);
            saveAndResetCidCacheData(cidCacheInterval);
            // Demo test ids are copied into global constants, so they apply to every later request
            // in the process.
            Constants.DEMO_TEST_C_ID = bundle.getString("demoTestCid");
            Constants.DEMO_TEST_INTERFACE_ID = bundle.getInt("demoTestInterfaceId");
            Constants.DEMO_TEST_INSTANCE_ID = bundle.getInt("demoTesInstanceId");
            // Client location strings default to empty and are stored in static fields of
            // HmcpRequestManager.
            HmcpRequestManager.clientISP = bundle.getString("clientISP", "");
            HmcpRequestManager.clientProvince = bundle.getString("clientProvince", "");
            HmcpRequestManager.clientCity = bundle.getString("clientCity", "");

            // Component fields come back out in playRequest under the same keys.
            mComponentType = bundle.getInt("componentType");
            mAction = bundle.getString("action");
            mComponentName = bundle.getString("componentName");
            mUserDeviceInfo = bundle.getString("userDeviceInfo");
            // getFloatArray returns null when the key is missing, which replaces the {0, 0}
            // default.
            mCutOutsHeightPercent       = bundle.getFloatArray("cutOutHeightPercent");

            // -1 when absent; setBackground then falls back to the loading color.
            verticalBackground = bundle.getInt("verticalBackground", -1);
            LogUtils.d(TAG, "verticalBackground getInt:" + verticalBackground);
            setBackground();

            // The pay string defaults to empty, not null, when the key is missing.
            if (bundle.containsKey("payStr")) {
                mPayStr = bundle.getString("payStr");
            } else {
                mPayStr = "";
            }
            // Without internetSpeed the value is -1, which playRequest's max() ignores against any
            // non-negative mBitRate.
            if (bundle.containsKey("internetSpeed")) {
                mInternetSpeed = getValidSpeed(bundle);
            } else {
                mInternetSpeed = -1;
            }
            // Resolution id and bit rate default to -1 and 0 when missing.
            if (bundle.containsKey("resolutionId")) {
                mSelfResolutionId = bundle.getInt("resolutionId");
            } else {
                mSelfResolutionId = -1;
            }
            if(bundle.containsKey("bitRate")) {
                mBitRate = bundle.getInt("bitRate");
            } else {
                mBitRate = 0;
            }
            // 归档开关默认是打开
            if (bundle.containsKey("archived")) {
                mArchived = bundle.getBoolean("archived");
            } else {
                mArchived = true;
            }
            // The statistics periods and the peak are used once the first frame arrives; a missing
            // key gives 0, which disables that statistic.
            mFPSPeriod = bundle.getInt("fpsPeriod");
            mBandWidthPeriod = bundle.getInt("bandWidthPeriod");
            mBandWidthPeak = bundle.getInt("bandWidthPeak");
            mDecodeTimePeriod = bundle.getInt("decodeTimePeriod");
            mViewResolutionWidth = bundle.getInt("viewResolutionWidth", 0);
            mViewResolutionHeight = bundle.getInt("viewResolutionHeight", 0);
            // An absolute view size is recorded only when both sides are nonzero.
            if (mViewResolutionWidth != 0 && mViewResolutionHeight != 0) {
                CountlyUtil.recordEvent("13421",
                        "App set absolute size: width=" + mViewResolutionWidth + ", height=" + mViewResolutionHeight);
            }
            mNoInputLimitTime = bundle.getInt("noInputLimitTime");
            // decodeType defaults to 1 and is later written into each delay report.
            decodeType = bundle.getInt("decodeType", 1);
            // The IPv6 compatibility flag is read only while CONFIG_IS_COMPATIBLE_IPV6 is on;
            // otherwise it stays at its previous value.
            if (!TextUtils.isEmpty("https://auth.service.example/getIp") && Constants.CONFIG_IS_COMPATIBLE_IPV6) {
                mIsAllowCompatibleIPV6 = bundle.getBoolean("allowCompatibleIpv6", false);
            }
            // Registering again is harmless: the null checks in registerReceiver skip receivers
            // that already exist.
            registerReceiver();
            LogUtils.e(TAG, bundle.toString());
            // Status 1 tells the app that playback setup has begun, before the titles scene is
            // sent.
            UiMessageSend(StatusCallbackUtil.getCallbackData(1, ""));
            // showVideoDialog sends the start-titles scene; the request itself goes out later
            // through play() or startPlay().
            showVideoDialog();
        }
    }

    private void saveAndResetCidCacheData(long cidCacheInterval) {
        // When the interval differs from the stored one, the cid cache timer is cancelled and the
        // stored expiry is reset to 0. The new interval is stored in both cases.
        if (cidCacheInterval != DataUtils.getSharedInstance(getContext()).getPreferences("cid_cache_interval", Constants.DEFAULT_CID_CACHE_INTERVAL)) {
            CountDownUtil.cancel("cidCacheTimer", getContext());
            DataUtils.getSharedInstance(getContext()).putPreferences("cid_cache_expire_time", 0L);
        }
        DataUtils.getSharedInstance(getContext()).putPreferences("cid_cache_interval", cidCacheInterval);
    }

    private void setBackground(){
        LogUtils.d(TAG, "setVerticalBackground setVerticalBackground start");
        // A positive resource id is set on the parent view. If that fails, for instance when there
        // is no parent or it is not a View, the view itself gets the loading color.
        if (verticalBackground > 0) {
            try {
                ((View) getParent()).setBackgroundResource(verticalBackground);
                LogUtils.d(TAG, "setVerticalBackground setBackgroundResource:" + verticalBackground);
            } catch (Exception e) {
                LogUtils.d(TAG, "setVerticalBackground exception:" + e.toString());
                setBackgroundColor(Constants.LOADING_BG);
                e.printStackTrace();
            }
        } else {
            LogUtils.d(TAG, "setVerticalBackground setBackgroundResource default:" + Constants.LOADING_BG);
            setBackgroundColor(Constants.LOADING_BG);
        }
    }

    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId, float internetSpeed, String pay) {
        // The same one-session guard as play(Bundle). Archiving is switched on for every session
        // started here.
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        setOrientationInit(s);
        this.mHPlayTime = playTime;
        this.mPriority = priority;
        this.mAppId = appID;
        this.mAppName = appName;
        this.mToken = cToken;
        this.mExtraId = extraId;
        this.mPayStr = pay;
        this.mInternetSpeed = internetSpeed;
        this.mArchived = true;
        playInternal();
    }

    private void playInternal() {
        // Without SDK init the listener gets error 100000003 and nothing starts.
        if (!HmcpManager.getInstance().INIT_SUCCESS) {
            if (mListener != null) {
                mListener.onPlayerError("100000003", ResourceManager.getString(R.string.Error_000003));
            }
            return;
        }
        // The manager is fetched again because init may have been redone since construction.
        mHmcpManager = HmcpManager.getInstance();
        // A running network speed test is stopped first.
        if (HmcpManager.isSpeedTesting()) {
            LogUtils.e(TAG, "network speed is testing, to stop");
            mHmcpManager.stopSpeedTesting();
        }

        // The sequence counter goes up on every play attempt, before any check below can fail.
        CountlyUtil.mSEQ++;
        LogUtils.i(TAG, "timeframe=====play======sdk current version =====master-5.2-25164f08");
        initManager();
        // A new play leaves control mode, so replays and timers follow the normal path.
        resetGetContron();
        CountlyUtil.mExtraId = mExtraId;
        Constants.PLAY_PREPARE = false;
        LogUtils.e(TAG, "currentNetType = getCurrentNetType()");
        // This also refreshes isNetworkOk. An offline start only logs and still sends the request.
        currentNetType = getCurrentNetType();
        if (!isNetworkOk) {
            LogUtils.i(TAG, "===play Network unavailable====");
        }
        // Advert downloads stop before the request goes out.
        HmcpManager.getInstance().stopAdvertDownload();
        // Without a request manager only error events are recorded. The player error listener is
        // installed in both cases.
        if (mRequestManager != null) {
            playRequest();
        } else {
            CountlyUtil.recordEvent("12233",
                    JsonUtil.toJsonString((new ReportBaseFailed("100000003", "mRequestManager is null",
                            0, "", 0))));
            CountlyUtil.recordErrorEvent("playInternal() " + Log.getStackTraceString(new Throwable()));
        }
        setErrorListener();
    }

    private void playRequest() {
        // The request Bundle is rebuilt from fields, not from the caller's Bundle, so a key not
        // copied here is not sent. streamType is fixed to RTMP. bitRate is the larger of mBitRate
        // and the truncated internet speed: 0 and 3500.7 give 3500, while a speed of -1 leaves
        // mBitRate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("orientation", mOrientation);
        bundle.putLong("playTime", mHPlayTime);
        bundle.putInt("priority", mPriority);
        bundle.putInt("appId", mAppId);
        bundle.putString("appName", mAppName);
        bundle.putString("appChannel", mAppChannel);
        bundle.putString("cToken", mToken);
        bundle.putString("extraId", mExtraId);
        bundle.putString("payStr", mPayStr);
        // 将最大值作为构型参数
        bundle.putInt("bitRate", Math.max(mBitRate, (int)mInternetSpeed));
        bundle.putInt("resolutionId", mSelfResolutionId);
        bundle.putBoolean("archived", mArchived);
        bundle.putString("protoData", mProtoData);
        bundle.putInt("noInputLimitTime", mNoInputLimitTime);
        bundle.putBoolean("allowCompatibleIpv6", mIsAllowCompatibleIPV6);
        bundle.putInt("viewResolutionWidth", mViewResolutionWidth);
        bundle.putInt("viewResolutionHeight", mViewResolutionHeight);
        bundle.putString("streamType", "RTMP");
        bundle.putString("archiveFromBid",mArchiveFromBid);
        bundle.putString("archiveFromUserId", mArchiveFromUserId);
        bundle.putInt("componentType", mComponentType);
        bundle.putString("action", mAction);
        bundle.putString("componentName", mComponentName);
        bundle.putFloatArray("cutOutHeightPercent", mCutOutsHeightPercent);
        bundle.putString("userDeviceInfo", mUserDeviceInfo);
        // The high-bitrate setting goes to the manager itself, not into the Bundle.
        mRequestManager.setHighBitrateEnable(enableHighBitrate);
        // specialPlayRequest runs before the change-stream flag is added, so that flag is set
        // last.
        specialPlayRequest(bundle);
        if(isChangeStreamType) {
            bundle.putBoolean("is_change_stream_type", true);
        }
        // The resolution id comes from CountlyUtil.mResolutionID, which onGetCloudServiceSuccess
        // updates.
        currenteResolutionID = CountlyUtil.mResolutionID;
        mRequestManager.setResolutionID(currenteResolutionID);
        // User info, extra data and config info are handed over just before requestData, so values
        // set since init are the ones sent.
        mRequestManager.setUserInfo(mUserInfo);
        mRequestManager.setExtraData(mExtraData);
        mRequestManager.setConfigInfo(mConfigInfo);
        mRequestManager.requestData(bundle);
    }

    protected void setErrorListener() {
        // Any player error resets the service state and schedules a refresh after
        // REFRESH_STOKEN_DELAY seconds. Whether the network is connected becomes needGiveSceneCred
        // for the stop.
        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtils.i(TAG, "=====play======onError=====");
                BaseRtmpVideoView.this.resetState();
                boolean isNetworkConnected = NetworkUtil.isNetworkConnected(BaseRtmpVideoView.this.getContext());
                refreshStoken(Constants.REFRESH_STOKEN_DELAY * 1000, "MediaPlayer onError", true, isNetworkConnected);
                return true;
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String mMsg) {
                // Errors that come with a message are not consumed here.
                return false;
            }
        });
    }

    /**
     * 重置握手信息
     */
    private void resetGetContron() {
        // Both control flags are cleared; controlInternal sets isGetContron again when control
        // mode is wanted.
        isGetContron = false;
        isExchangeControl = false;
    }


    @Override
    protected void rePlay() {
        LogUtils.e(TAG, "===rePlay ====");
        // Scene 1 is removed before the replay checks, even when one of them then cancels.
        removeScene(1L);

        // There is no replay while op4.5 has arrived and op5 is still awaited, and none while an
        // earlier 211 request is pending, so requests do not overlap.
        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            return;
        }

        if (mRequestManager != null && mRequestManager.isGetCloudServiceRequestV2Requesting()){
            LogUtils.d(TAG, "replay cancel because last 211 not response");
            return;
        }

        // An offline replay reports error 100099011 with status 6 and stops there.
        int netCode = getCurrentNetType();
        if (netCode < 0) {
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011")
                            .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)),
                    6);
            return;
        }

        // Nothing can be replayed without an app name, and stop() clears it.
        if (TextUtils.isEmpty(mAppName)) {
            LogUtils.e(TAG, "===rePlay mAppName==null ==");
            return;
        }
        // Everything below needs the WebSocket manager; without it the replay does nothing.
        if (mWebSocketManager != null) {
            LogUtils.e(TAG, "===rePlay mWebSocketManager====" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)
                    + ":" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)
                    + ":" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));

            // The service state goes back to 0 and the player to 0, and all three links are
            // dropped before the request.
            resetState();
            mPlayerState = 0;
            isNeedShowSwitchSuccess = false;
            disconnectSocketIo(true, true, true);
            if (mRequestManager != null) {
                // In control mode the cloud service is requested again and the access link
                // reopened if it is down. Otherwise the 211 request is sent again.
                if (isGetContron) {
                    mRequestManager.getCloudService(0, 1);
                    // 未连接接入服时重新连接
                    if (!mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
                        mRequestManager.connect2Access(1, false);
                    }
                } else {
                    mRequestManager.getReCloudServiceRequestV2();
                }
            }
        }
    }

    protected void refreshStoken(int afterMillis, String cmdReason) {
        // The two-argument form stops the player; the three-argument form also passes
        // needGiveSceneCred as true.
        refreshStoken(afterMillis, cmdReason, true);
    }

    @Override
    protected void refreshStoken(int afterMillis, String cmdReason, boolean needStopPlay) {
        refreshStoken(afterMillis, cmdReason, needStopPlay, true);
    }

    //  afterMillis 为延迟时间，cmdReason 为刷新token的原因
    private void refreshStoken(int afterMillis, String cmdReason, boolean needStopPlay, boolean needGiveSceneCred) {
        LogUtils.i(TAG, "===start refresh stoken====");
        // Background views and stopped requests never refresh, so the count does not rise while
        // the app is hidden.
        if (isBackground || (mRequestManager != null && mRequestManager.isStopPlay)) {
            //播放终止后不在执行重连等操作
            return;
        }

        // Only a started game is stopped, and only when the caller asks for it.
        if (isGameStart && needStopPlay) {
            //刷token 需要重开
            stopPlay(needGiveSceneCred, true);
        }

        // After the game has ended, the pending queue and op5 timers are cleared instead of
        // refreshing.
        if (mPlayerState == 5 || curConnectState == 5) {
            LogUtils.e(TAG, "===game over no refresh ====");
            cleanTimer();
            return;
        }

        // Once the count reaches REFRESH_STOKEN_MAX_TIMES, the error carries every collected
        // reason, such as "(0:MediaPlayer onError)(1:Transfer Socket connect lost)", with the
        // cloud id appended to the code. The session is then released in state 4.
        if (mRefreshStokenCount >= Constants.REFRESH_STOKEN_MAX_TIMES) {

            String errorCode = "100099010";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                errorCode = errorCode + "-" + mRequestManager.getCloudId();
            }
            ErrorInfo errorInfo = callbackHmcpError(new ErrorInfo()
                    .put("errorCode", errorCode)
                    .put("rootCause", mResfreshStokenReasons)
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_refresh_stoken_over_max)),
                    23);
            release(errorInfo.toString());
            mPlayerState = 4;
            return;
        } else {
            // Each attempt appends "(count:reason)" before the count rises. onFirstFrameArrival
            // clears the reasons and playPreparation clears the count.
            mResfreshStokenReasons = mResfreshStokenReasons + "(" + mRefreshStokenCount + ":" + cmdReason + ")";
            mRefreshStokenCount++;
            // Living support is unknown until the next stream data gives it again.
            setSupportLiving(-1);
        }
        // The refresh itself runs when the type-0 timer finishes after afterMillis.
        startTimer(afterMillis, afterMillis, 0, cmdReason);
    }

    protected void cancelRefreshStokenTask() {
        // The access reconnect timer is cancelled too, so neither kind of retry fires after this.
        LogUtils.i(TAG, "===cancelRefreshStokenTask====");
        cancelTimer(mRefreshStokenTask);
        cancelTimer(mReconnectAccess);
    }

    private void beginReconnect() {
        // Once the game has ended nothing reconnects.
        if (mPlayerState == 5) {
            LogUtils.e(TAG, "===game over no ReconnectAccess ====");
            return;
        }
        LogUtils.e(TAG, "===ReconnectAccess  run====");
        // An ended connect state (5) is kept; any other state goes back to 0.
        if (curConnectState != 5) {
            curConnectState = 0;
        }
        // controlFrom is 1 when a cloud service was already obtained, otherwise 0.
        int controlFrom = isGetCloudServiceSuccess ? 1 : 0;
        // The count rises before the attempt; onResponse -1 compares it with SAAS_WS_MAX_TIMES to
        // decide whether to try again.
        mWsReconnectCount++;
        if (mRequestManager != null) {
            mRequestManager.connect2Access(controlFrom, true);
        }
    }

    /**
     * @param cmdReason 重连原因
     * @desc IPv4优先且未使用IPv6时立即重连接入服，否则2s后重连接入服
     */
    protected void reconnectAccess(String cmdReason) {

        // The immediate path is taken once: the IPv4-first flag is cleared here, so the next
        // failure waits the 2 seconds.
        if (DnsManager.mIsIpv4FirstUse && !DnsManager.mIsUsedIpv6) {
            LogUtils.e(TAG, "===reconnectAccess immediately====");
            DnsManager.mIsIpv4FirstUse = false;
            CountlyUtil.recordErrorEventRaw("access ipv6 fail,IVP4 first reconnect,no delay");
            beginReconnect();
        } else {
            LogUtils.e(TAG, "===reconnectAccess after2s====");
            startTimer(2000L, 2000L, 1, cmdReason);
        }

    }

    /**
     * 切换清晰度（调整码率）
     *
     * @param resolutionId
     */
    @Override
    public void onSwitchResolution(String resolutionId) {
        recordLifeCycleEvent("onSwitchResolution_resId");
        // A switch needs either the cloud-service state or the connect state at 3, and the player
        // at 3. Otherwise a failed Cred scene is sent and nothing changes.
        if (curCloudServiceState != 3 && curConnectState != 3) {
            sendSceneCredError();
            LogUtils.i(TAG, "onSwitchResolution ConnectState not playing");
            return;
        }
        if (mPlayerState != 3) {
            sendSceneCredError();
            LogUtils.i(TAG, "onSwitchResolution playState not playing");
            return;
        }
        // The switch only reports the choice to the app as status 20; the request itself goes out
        // through the other onSwitchResolution overload.
        switchResolutionId(resolutionId, true);
    }

    protected void switchResolutionId(String resolutionId, boolean switchResolutionOp) {
        // A null list keeps the stored resolution list.
        setResolutionList(null, resolutionId, switchResolutionOp);
    }

    protected void setResolutionList(List<ResolutionInfo> resolutionList, String resolutionId, boolean switchResolutionOp) {
        // A null or empty list keeps the current one; the id is then looked up in whichever list
        // is stored.
        if (resolutionList != null && resolutionList.size() > 0) {
            mResolutionList = resolutionList;
        }
        // mSetResolution holds the wanted resolution until a later switch replaces it.
        mSetResolution = getResolution(mResolutionList, null, resolutionId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("switchResolution", switchResolutionOp);
            jsonObject.put("defaultChoiceId", resolutionId);
            // The resolutionList flag tells the app whether a new list came with this call.
            jsonObject.put("resolutionList", resolutionList != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(20, jsonObject.toString()));
    }


    protected void disconnectSocketIo(boolean disconnectInstanceWebSocket, boolean disconnectWsServerWebSocket, boolean disconnectTransferWebSocket) {
        // Each flag drops one link. Without a manager nothing happens.
        if (mWebSocketManager != null) {
            if (disconnectInstanceWebSocket) {
                mWebSocketManager.disconnect2Instance();
            }

            // Dropping the WS server link also stops sensors, which that link's onConnect started.
            if (disconnectWsServerWebSocket) {
                mWebSocketManager.disconnect2InstanceWsServer();
                stopSensor();
            }

            // The transfer link drops separately, so refreshTransferToken can renew it alone.
            if (disconnectTransferWebSocket) {
                mWebSocketManager.disconnect2Transfer();
            }
        }
    }


    /**
     * transfer链接断开时刷新token重新链接
     */
    @Override
    public void refreshTransferToken() {
        if (isBackground) {
            return;
        }
        // 网络异常无需刷新token
        if (!isNetworkOk) {
            // No refresh while offline; the receiver's offline path handles that case.
            LogUtils.d(TAG, "isNetworkOk=" + isNetworkOk + ",refreshTransferToken(), not refresh stoken");
            return;
        }
        // Only the transfer link is refreshed, and only while the instance input link is still
        // connected and neither maintenance nor game over applies.
        if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5 && mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
            resetState();
            //只刷transfer链接
            disconnectSocketIo(false, false, true);
            refreshStoken(0, "Transfer Socket connect lost");
            LogUtils.d(TAG, "refresh token");
        }
    }

    @Override
    public TransferHelper getTransferDelegate() {
        // Created at most once, and only while the request manager reports transfer open; until
        // then callers get null.
        if (mTransferHelper == null && mRequestManager != null && mRequestManager.getTransferOpen()) {
            mTransferHelper = new TransferHelper(mAppContext);
            mTransferHelper.setVideoView(this);
        }
        return mTransferHelper;
    }

    private void setTransferBack(boolean isBack) {
        if (mTransferHelper != null) {
            mTransferHelper.setBackground(isBack);
        }
    }

    @Override
    public void onExitGame() {
        // Nothing goes over the network here; the listener alone receives the built message.
        recordLifeCycleEvent("onExitGame");
        if (mListener != null) {
            // The message is type 4 with payload code 100, carrying the user id.
            com.privilin.hmcp.beans.Message mRequestMessage = new com.privilin.hmcp.beans.Message();
            mRequestMessage.type = 4;
            MessagePayload payload = new MessagePayload();
            payload.code = 100;
            payload.uid = mUid;
            payload.description = "Exit Acme cloud";
            mRequestMessage.payload = payload.toString();
            mListener.onMessage(mRequestMessage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In portrait with a known resolution the width is narrowed to keep the stream's aspect.
        // With "1280x720" and a measured 1080 by 2000, 720 * 2000 / 1280 = 1125 is capped at 1080.
        if (mOrientation == ScreenOrientation.PORTRAIT && !TextUtils.isEmpty(screenResolution)) {
            LogUtils.i(TAG, "setMeasuredDimension : " + screenResolution);
            //设置为等比缩放显示
            int defaultHeight = getMeasuredHeight();
            // Without stream sizes the view's own ratio is used: 2000 * 2000 / 1080 = 3703, again
            // capped at the measured width.
            int defaultWidth = getMeasuredWidth();
            int dWidth;
            if (streamWidth != 0 && streamHeight != 0) {
                dWidth = streamHeight * defaultHeight / streamWidth;
            } else {
                dWidth = defaultHeight * defaultHeight / defaultWidth;
            }
            setMeasuredDimension(Math.min(dWidth, defaultWidth), defaultHeight);
        }
    }

    @Override
    public void playForTesting(PlayTestData playTestData) {
        // The cloud request is skipped entirely: the URLs come from the test data, and playback
        // starts once the path conversion calls back.
        LogUtils.i(TAG, "===playForTesting====");
        initManager();
        // Status 34 tells the app a test play has started.
        UiMessageSend(StatusCallbackUtil.getCallbackData(34, ""));
        this.mVideoUrl = playTestData.videoUrl;
        this.mAudioUrl = playTestData.audioUrl;
        this.mVInputUrl = playTestData.inputUrl;
        this.screenUrl = playTestData.screenUrl;
        setOrientationInit(playTestData.orientation);
        // PLAY_PREPARE is cleared here, as playInternal does for a normal start.
        Constants.PLAY_PREPARE = false;
        convertVideoAndAudioPathASync(mVideoUrl, mAudioUrl, () -> start2Play());
    }

    private void recordStopGameError(String reason, int stopByApp) {
        // stopByApp is 1 when the app side stopped the session (stop(), or a release with the
        // literal reason "null") and 0 otherwise.
        JSONObject statistics = new JSONObject();
        try {
            statistics.put("eventDataVer", "1.0");
            statistics.put("version", "1.0");
            if (cloudPlayInfo != null) {
                statistics.put("statusCode", cloudPlayInfo.reportStatusCode);
            }
            statistics.put("stopByApp", stopByApp);
            statistics.put("errorCode", reason); // 错误码-关闭的原因
            LogUtils.i(TAG, statistics.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CountlyUtil.recordEvent("13053", statistics.toString());
    }


    public void startStastics(int period1, int period2, int peak, int period3){
        // Negative periods or peak start nothing; period3 is passed without a check.
        if (period1 >= 0 && period2 >= 0 && peak >= 0) {
            IjkMediaPlayer.native_startStastics(period1, period2, peak, period3);
        }
    }

    /**
     * 停止FPS和带宽统计
     */
    public void stopStastics() {
        // Zeroed periods also turn off the fps and bit-rate division in delay reports.
        mFPSPeriod = 0;
        mBandWidthPeriod = 0;
        mBandWidthPeak = 0;
        mDecodeTimePeriod = 0;
        IjkMediaPlayer.native_startStastics(0,0,0,0);
    }

    @Override
    protected void quitManager() {
        // The managers are stopped and dropped, so requestPrepare or initManager builds new ones
        // for the next session.
        LogUtils.i(TAG, "====quitManager======");
        if (mRequestManager != null) {
            LogUtils.i(TAG, "====quitHmcpRequestManager==");
            //端管云请求
            mRequestManager.stopCloudService();
            mRequestManager.clearNetText();
            mRequestManager = null;
        }

        // Pending resend work of both message managers is stopped before they are dropped.
        if (mMessageManager != null) {
            // 释放http消息重发机制
            LogUtils.i(TAG, "====quitMessageManager==");
            mMessageManager.stopRetrySendMessage();
            mMessageManager = null;
        }

        if (mWsMessageManager != null) {
            // 释放ws消息重发机制
            LogUtils.i(TAG, "====quitWsMessageManager==");
            mWsMessageManager.stopRetrySendWsMessage();
            mWsMessageManager = null;
        }
        // The WebSocket links close last, after the managers that use them are gone.
        disconnectWebSocket();
    }

    private void stop() {
        LogUtils.i(TAG, "timeframe====stop======");
        // Clearing mAppName opens the one-session guard in play again and makes both receivers
        // return early.
        mAppName = null;
        CountlyUtil.recordEvent("12053", "0 ; " + currentStatusInfo());
        recordStopGameError("", 1);

        // The access link may not reconnect after this point.
        if (mRequestManager != null) {
            //不再允许连接接入服
            mRequestManager.setAllowConnect2Access(false);
        }
        // A running speed test is stopped and recorded as an internal stop.
        if (mFileDownloadUtil != null) {
            mFileDownloadUtil.stopSpeedTest();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "stop");
                jsonObject.put("stopByApp", "0");
                jsonObject.put("msg", "internal stop called");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CountlyUtil.recordEvent("13704", jsonObject.toString());
        }

        unregisterReceiver();
        stopPlay();
        // 停止录屏

        stopRomRecord();
        // getTransferDelegate may create the helper here if transfer is open, just to disconnect
        // it.
        if (getTransferDelegate() != null) {
            getTransferDelegate().disconnect();
        }
        quitManager();

        // A pending IME switch is answered with a failure, so its caller is not left waiting.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = HmIMEManager.IME_SWITCH_FAIL;
            result.code = HmIMEManager.ERROR_CODE_OTHER;
            result.message = "stop cloud game";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }

        if (mGetCloudImeTransaction != null) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("stop cloud game");
        }
        // Pending handler posts, such as delayed reconnects, are dropped.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mCloudFileManager != null) {
            mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
        }

    }

    /**
     * 客户端主动发送自定义消息。
     */
    @Override
    public boolean sendWsMessage(String message, WsMessageType messageType, OnSendWsMessageListener listener) {
        // Fails fast unless the WS server link is up and both managers exist; the listener hears
        // why.
        if (mWebSocketManager == null || !mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER) || mRequestManager == null || mWsMessageManager == null) {
            CountlyUtil.recordErrorEvent("sendWsMessage() mWsMessageManager == null or wsServer is not connect" + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (listener != null) {
                listener.sendWsMessageFail(getMessage("wsServer is not connect, please retry"));
            }
            return false;
        }

        // The message is wrapped with the cloud id and access key and handed to the manager, which
        // resends it until answered.
        BaseWsMessage wsMessage = obtainWsMessage(messageType, mRequestManager.getCloudId(), mRequestManager.getAccessKeyId(), message);
        mWsMessageManager.sendWsMessage(wsMessage, messageType, listener);
        return true;
    }

    @Override
    public long getLastUserOperationTimestamp() {
        return super.getLastUserOperationTimestamp();
    }

    @Override
    public int resetInputTimer(boolean resetInputTime) {
        return super.resetInputTimer(resetInputTime);
    }

    @Override
    public int resetInputTimer() {
        return super.resetInputTimer();
    }

    @Override
    public void backToGame() {
        // Sends startapp for the current app over the input link.
        LogUtils.i(TAG, "====backToGame=====");
        bringForeground(mAppName);
    }


    /**
     * 开始直播
     *
     * @param userId
     * @param roomId
     */
    @Override
    public void startLiving(String userId, String roomId, OnLivingListener listener) {
        // In the background the call is ignored without telling the listener.
        if (isBackground) {
            return;
        }
        mOnLivingListener = listener;
        // requestPrepare builds any missing managers, so living works without a running game. The
        // result comes back as OPERATION_START_LIVING to mOnLivingListener.
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestStartLiving(cloudId, userId, roomId, listener);
    }


    /**
     * 结束直播
     *
     * @param userId
     */
    @Override
    public void stopLiving(String userId, OnLivingListener listener) {
        // The result comes back as OPERATION_STOP_LIVING to the same listener.
        if (isBackground) {
            return;
        }
        mOnLivingListener = listener;
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestStopLiving(cloudId, userId, listener);
    }


    /**
     * 获取 pinCode
     */
    @Override
    public void getPinCode(OnContronListener listener) {
        if (isBackground) {
            return;
        }
        // The pin code comes back as OPERATION_PIN_CODE.
        mOnContronListener = listener;
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestPinCode(cloudId, listener);
    }

    @Override
    protected void controlInternal(Control control, final OnContronListener listener) {
        if (isBackground) {
            return;
        }
        // Without SDK init the listener gets a failure and nothing is requested.
        if (!HmcpManager.getInstance().INIT_SUCCESS) {
            if (listener != null) {
                listener.contronResult(false, ResourceManager.getString(R.string.Error_000003));
            }
            return;
        }
        // Null parameters are refused and recorded.
        if (control == null) {
            if (listener != null) {
                listener.contronResult(false, "Control parameters is null");
            }
            CountlyUtil.recordErrorEvent("Control parameters is null");
            return;
        }
        // Control mode: isGetContron makes rePlay, WaitOperationFive and TimeOutTask take their
        // control branches.
        resetState();

        isGetContron = true;
        mOnContronListener = listener;
        initManager();
        setErrorListener();
        mRequestManager.setUserInfo(mUserInfo);
        // The client location from the control object replaces the static values set by
        // play(Bundle).
        HmcpRequestManager.clientISP = control.clientISP;
        HmcpRequestManager.clientProvince = control.clientProvince;
        HmcpRequestManager.clientCity = control.clientCity;
        // The IPv6 flag follows control.isIPV6.
        boolean isIPV6 = false;
        if(!TextUtils.isEmpty("https://auth.example/getIp") && control.isIPV6){
            isIPV6 = true;
        }
        // When the control result arrives, the app name becomes the package from the result and
        // the cloud id becomes the requested cid.
        mRequestManager.requestControl(control.cid, control.pinCode, control.accessKeyID, isIPV6, control.enableHighBitRate, listener, new OnGetControlResultListener() {
            @Override
            public void getControlResult(ContronResult result) {
                if (result != null) {
                    mAppName = result.pkgName;
                }
                mCloudId = control.cid;
            }
        });
    }

    @Override
    public ELivingCapabilityStatus getLivingCapabilityStatus() {
        return mLivingCapabilityStatus;
    }

    /**
     * 请求资源
     */
    private void requestPrepare() {
        // Each manager is created only when missing, and all share the same WebSocketManager. The
        // listeners are refreshed on every call.
        if (mWebSocketManager == null) {
            mWebSocketManager = new WebSocketManager(getContext());
            // The cloud file manager observes the WS server link from the start.
            mWebSocketManager.addObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, mCloudFileManager);
        }

        if (mRequestManager == null) {
            mRequestManager = HmcpRequest.getInstance(getContext());
            mRequestManager.setHmcpSaasRequestListener(this);
            mRequestManager.setWebSocketManager(mWebSocketManager);
        }
        // The config info is re-initialized on every call, not only when the manager is new.
        mRequestManager.initConfigInfo();
        mRequestManager.setHmcpPlayerListener(mListener);

        if (mMessageManager == null) {
            mMessageManager = new MessageManager(getContext(), mWebSocketManager);
        }
        mMessageManager.setHmcpPlayerListener(mListener);
        if (mWsMessageManager == null) {
            mWsMessageManager = new WsMessageManager(getContext(), mWebSocketManager);
        }
        if (null != cloudPlayInfo) {
            cloudPlayInfo.setWebSocketManager((WebSocketManager) mWebSocketManager);
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't setWebSocketManager");
        }
    }

    /**
     * 将云端应用切到前台
     *
     * @param pkgName 云端应用包名
     */
    private void bringForeground(final String pkgName) {
        LogUtils.i(TAG, "====bringForeground=====");
        if (mWebSocketManager != null) {
            // Text command format: udcmd:"call=startapp&pkgname=<name>". A null name yields the
            // text null.
            String message = "udcmd:\"call=startapp&pkgname=" + pkgName + "\"";
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, message);
        } else {
            CountlyUtil.recordErrorEvent("bringForeground() mWebSocketManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 云手机首帧回调
     */
    @Override
    public void onFirstFrameArrival() {
        LogUtils.d(TAG, "=OperationStream==HmcpRtcVideoView onFirstFrameArrival");
        // Both MSG_HIDE_SCREEN_SHOT and FIRST_FRAME_ARRIVAL go through mHmcpHandler, so the view
        // changes happen on the main looper.
        mHmcpHandler.sendEmptyMessage(MSG_HIDE_SCREEN_SHOT);

        if (null != cloudPlayInfo) {
            cloudPlayInfo.disable();
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't disable and reset");
        }
        // The queue and op5 timers stop, and the player becomes 3.
        cleanTimer();
        mPlayerState = 3;
        // For a stream prepared as apkType 1 the frame is noted, so op5 can report it later.
        if (currentApkType == 1) {
            isFirstFrameArrived = true;
        }
        // The refresh reasons are cleared after playback starts, so a later error lists only new
        // causes.
        mResfreshStokenReasons = "";
        // Statistics start with the periods from the bundle; zeros disable them.
        startStastics(mFPSPeriod, mBandWidthPeriod, mBandWidthPeak, mDecodeTimePeriod);

        ((WebSocketManager) mWebSocketManager).sendPing2();
        // The brightness is applied only when configured in (0, 1].
        sendScreenBrightness();
        mHmcpHandler.sendEmptyMessage(FIRST_FRAME_ARRIVAL);
        // The superclass runs its own handling last.
        super.onFirstFrameArrival();
    }

    @Override
    public void notifyRtmpFrameDelayInfo(FrameDelayInfo frameDelayInfo) {
        if (mRequestManager == null || frameDelayInfo == null) return;
        // Nothing is reported until a clock difference exists.
        if (FrameNetDelayInfo.getInstance().getClockDiffTime() == 0) return;
        RtmpVideoDelayInfo rtmpVideoDelayInfo = new RtmpVideoDelayInfo(frameDelayInfo);
        // Accumulated values are divided by their periods, so an fps sum of 300 over period 5
        // gives 60; a zero period leaves the field unset.
        if (mFPSPeriod > 0) {
            rtmpVideoDelayInfo.setVideoFps(mPlayerFPS / mFPSPeriod);
        }
        if (mBandWidthPeriod > 0) {
            rtmpVideoDelayInfo.setBitRate(mPlayerBitRate / mBandWidthPeriod);
        }
        if (rtmpVideoDelayInfo instanceof RtmpVideoDelayInfo) {
            rtmpVideoDelayInfo.setDecodeType(decodeType);
        }
        // Report failures are caught, so a bad report cannot break the frame callback.
        try {
            if (videoViewDelayReportManager != null) {
                videoViewDelayReportManager.sendDelayInfo(rtmpVideoDelayInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接各种服务，开始游戏
     */
    private void start2Play() {
        LogUtils.i(TAG, "==== start2Play =====");
        // Order: player start, success callback, then the input, WS server and transfer links.
        // isGameStart becomes true here.
        if (mWebSocketManager != null) {
            startPlay(mVideoUrl, mAudioUrl);
            // startPlayTime is taken only for the first cloud-service grant, so reconnects keep
            // the session's start time.
            if (mIsFirstGetCloudService) {
                startPlayTime = System.currentTimeMillis();
            }
            mListener.onSuccess();
            isGameStart = true;
            connect2Instance(mVInputUrl);
            connectWsServer(screenUrl);
            //连接Transfer服务器
            connectTransferServer();
        } else {
            CountlyUtil.recordErrorEvent("start2Play() mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
        }
    }


    /**
     * 发送消息给云游戏
     */
    @Override
    public boolean sendMessage(String message, MessageType messageType, OnSendMessageListener onSendMessageListener) {
        // Logged at every call, whether or not the message can be sent.
        LogUtils.i(TAG, "====sendMessage=====");
        // Requires the access link; otherwise the listener gets false and an empty message.
        if (mMessageManager == null
                || mWebSocketManager == null
                || !mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {

            CountlyUtil.recordErrorEvent("sendMessage() mMessageManager == null; " + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (null != onSendMessageListener) {
                onSendMessageListener.result(false, "");
            }
            return false;
        }
        // The cloud id is empty when there is no request manager.
        String cloudId = mRequestManager != null ? mRequestManager.getCloudId() : "";
        mMessageManager.sendMessage(message, cloudId, mUid, messageType, onSendMessageListener);
        return true;
    }

    /**
     * 连接instancewebsocket服务
     *
     * @param screenUrl
     */
    private void connectWsServer(final String screenUrl) {
        LogUtils.i(TAG, "==== start2Play > connectWsServer==== " + screenUrl);
        // The manager is created if missing, and an existing link is kept as it is.
        if (mWebSocketManager == null) {
            mWebSocketManager = new WebSocketManager(mAppContext);
        }
        boolean isConnect = mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER);
        if (isConnect) {
            LogUtils.i(TAG, "==== start2Play ==== already connect start play== !");
            return;
        }
        // An empty URL only records an event; no link is opened.
        if (TextUtils.isEmpty(screenUrl)) {
            CountlyUtil.recordEvent("12400");
        } else {
            // The URL is URL-encoded before it goes into the event.
            CountlyUtil.recordEvent("12401", JsonUtil.toJsonString(new ReportScreenUrl(URLEncoder.encode(screenUrl))));
            LogUtils.e(TAG, "start connect2InstanceWsServer, retryTimes=" + mInstanceWsReconnectCount + ", screenUrl=" + screenUrl);
            mWebSocketManager.connect2InstanceWsServer(screenUrl, simpleInstanceWsServerConnectionHandler);
        }


    }

    private void connectTransferServer() {
        LogUtils.i(TAG, "==== connect Transfer Server ====");
        // Without a manager or a screen URL the transfer link is skipped.
        if (mWebSocketManager == null || TextUtils.isEmpty(screenUrl)) {
            return;
        }
        // getTransferDelegate may leave the helper null while transfer is closed; that null is
        // passed on.
        if (mTransferHelper == null) {
            getTransferDelegate();
        }
        mWebSocketManager.connect2Transfer(screenUrl, mTransferHelper);

    }

    private void connect2Instance(final String inputUrl) {
        // An existing input link is kept; mWebSocketManager must be set here.
        boolean isConnect = mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE);
        if (isConnect) {
            LogUtils.i(TAG, "====start2Play====already connect start play==");
            return;
        }
        LogUtils.i(TAG, "====start2Play====start connect instance==");
        CountlyUtil.recordEvent("12085", JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(inputUrl))));
        // The start time is captured for the connect duration reported on success and for the net
        // result data.
        final long time = System.currentTimeMillis();
        if (mRequestManager != null) {
            mRequestManager.setStartNetData("input", inputUrl, time);
        }
        LogUtils.e(TAG, "start connect2Instance, retryTimes=" + mInstanceReconnectCount + ", inputUrl=" + inputUrl);
        mWebSocketManager.connect2Instance(inputUrl, new WebSocketManager.SimpleInstanceConnectionHandler() {

            @Override
            public void onTextMessage(String message) {
                // Text from the input link goes to the app listener and then to onInputMessage.
                if (mListener != null) {
                    mListener.onInputMessage(message);
                }
                BaseRtmpVideoView.this.onInputMessage(message);
            }

            @Override
            public void onHeartBeatSuccess() {

            }

            @Override
            public void onFirstDiffClockSuccess(long diffTime) {
                // Clock-difference latency reporting starts after the first clock difference on
                // this link.
                startReportClockDiffLatency();
            }

            @Override
            public void onConnect(boolean success) {
                LogUtils.i(TAG, "====start2Play====onConnect==Success");
                // mBaseConnectInputTime is the zero point for touch timestamps in calculatePoint.
                mBaseConnectInputTime = SystemClock.elapsedRealtime();
                mHmIMEManager.hideInput();
                if (mRequestManager != null) {
                    mRequestManager.setResultNetData("input", "success", "", time);
                }
                // onInstanceConnected announces an attached gamepad right away.
                onInstanceConnected();
                CountlyUtil.recordEvent("10021", "" + (System.currentTimeMillis() - time));
                // A successful connect ends any maintenance block.
                SASS_SERVER_MAINTENANCE = false;
            }

            @Override
            public void onDisconnect(final int code, final String reason, boolean remote) {
                LogUtils.i(TAG, "====start2Play===onDisconnect===");
                // Disconnects in the background are ignored entirely, with no report.
                if (isBackground) {
                    return;
                }
                // Special characters are removed from the reason before it is stored and reported.
                String msg = StringUtils.replaceSpecialStr(reason);
                if (mRequestManager != null) {
                    mRequestManager.setResultNetData("input",
                            "fail",
                            code + ":" + msg,
                            time);
                }
                // isNeedRefreshStoken(0) is evaluated before the early returns below.
                boolean isNeedRefresh = isNeedRefreshStoken(0);
                String retryCountMSg = mInstanceReconnectCount > 0 ? String.format(Locale.getDefault(),
                        "第 %s 次重连失败", mInstanceReconnectCount) : "";
                ReportBaseError reportBaseError = new ReportBaseError("" + code,
                        msg + "," + retryCountMSg);
                CountlyUtil.recordEvent("10022", JsonUtil.toJsonString(reportBaseError));
                CountlyUtil.recordEvent("12049", JsonUtil.toJsonString(reportBaseError));

                // Offline or maintenance: nothing is retried.
                if (!isNetworkOk) {
                    LogUtils.d(TAG, "isNetworkOk=" + isNetworkOk + ",onDisconnect(), not refresh stoken");
                    return;
                }

                if (SASS_SERVER_MAINTENANCE || mPlayerState == 5) {
                    return;
                }

                // The same split as the WS server link: refresh when asked, else reconnect after
                // 30 ms with the count raised.
                if (isNeedRefresh) {
                    LogUtils.d(TAG, "start2Play disconnect and refreshStoken");
                    resetState();
                    CountlyUtil.recordErrorEvent("input disconnected and refresh stoken");
                    disconnectSocketIo(true, false, false);
                    refreshStoken(0, "InstanceSocket connect lost", false);
                } else {
                    disconnectSocketIo(true, false, false);
                    mInstanceReconnectCount++;
                    // The runnable reads mVInputUrl when it runs, so a newer URL from
                    // playPreparation is used.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect2Instance(mVInputUrl);
                        }
                    }, 30);
                }
            }

            @Override
            public void onMessage(final byte[] bytes, boolean binary) {

            }

            @Override
            public void onClockDiffChange(final long serverTime, final int diffTime) {

            }
        });
    }

    @Override
    public void showRetryPrompt(String errorTitle, String errorCode, String promptMsg) {
        LogUtils.i(TAG, "====showRetryPrompt===mOrientation = " + mOrientation);
        // A full teardown to error state 4: timers, links, player and cloud service stop, then the
        // app gets error status 29.
        mEntryQueue = false;
        mPlayerState = 4;
        // A running speed test stops too.
        if (this.mFileDownloadUtil != null) {
            this.mFileDownloadUtil.stopSpeedTest();
        }
        CountlyUtil.recordEvent("12053", "2 ; " + currentStatusInfo());
        cleanTimer();
        resetState();
        stopPlay();
        disconnectWebSocket();
        isNeedShowSwitchSuccess = false;
        // Without a cloud service, TIMER_RUN no longer releases.
        isGetCloudServiceSuccess = false;
        if (null != cloudPlayInfo) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }

        // An empty prompt falls back to the prompt_hmcp_error meta text.
        if (TextUtils.isEmpty(promptMsg)) {
            this.promptMsg = getMetaInfoByKey("prompt_hmcp_error");
        } else {
            this.promptMsg = promptMsg;
        }

        callbackHmcpError(new ErrorInfo()
                .put("errorCode", errorCode)
                .put("errorMessage", this.promptMsg), 29);
        recordStopGameError(errorCode, 0);
        // The scene stop reports the seconds played since startPlayTime.
        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000L,
                ResourceManager.getString(R.string.privilin_hmcp_scene_request_err));
    }

    /**
     * process websocket
     *
     * @param message message
     */
    @Override
    public void handleMessage(final String message) {
        // An empty message only records error -1000.
        if (TextUtils.isEmpty(message)) {
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", "empty")));
            return;
        }

        // With multi-connect on, the raw message also goes to handleLinkMessage and is still
        // processed below.
        if (Constants.OPEN_MULTI_CONNECT > 0) {
            handleLinkMessage(message);
        }


        try {
            // Parsed with fastjson; a failure falls into the catch at the end.
            com.privilin.hmcp.beans.Message msg = JSON.parseObject(message, com.privilin.hmcp.beans.Message.class);

            LogUtils.e(TAG, "handleMessage: " + message);

            // 非操作类消息直接转给应用层
            if (msg.type != 2) {
                // Non-operation messages are recorded with a base64 payload before forwarding, and
                // the ack value decides where they go.
                CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("1", "", StringUtils.encodeToBase64String(msg.payload))));
                forwardMessageToApplication(msg);
                return;
            }

            String payload = msg.payload;
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(payload);
            // Type-2 payloads without an operation are dropped.
            if (!jsonObject.containsKey("operation"))
                return;
            Integer operation = jsonObject.getInteger("operation");
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("msg");
            // errorMsg2 (the errorMsg field) is the server text used for most prompts; errorMsg
            // (the msg field) is used only for the control success result.
            String errorMsg2 = jsonObject.getString("errorMsg");
            // The data field read as a string, used as kqiInfoList by op3.
            String kqiInfoList = jsonObject.getString("data");
            LogUtils.e(TAG, "error code: " + errorCode + "  msg: " + errorMsg2);

            CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("" + msg.type, "" + operation, StringUtils.encodeToBase64String(msg.payload))));

            // Cases that return end processing here; cases that break fall out of the try as well.
            switch (operation) {
                case OPERATION_INTERVAL_TIME:
                    // The wait scene goes to the listener first.
                    SendSceneState.startWait(getContext(), mListener);
                    CommonPayload commonPayload = JSON.parseObject(payload, CommonPayload.class);
                    if (commonPayload != null && commonPayload.data != null) {
                        String intervalPrompt = getIntervalTimePrompt(commonPayload, errorMsg2);
                        // State -3 and scene 1 mark the wait; the queue info goes to the app as
                        // status 13 and nothing else runs.
                        mPlayerState = -3;
                        addScene(1L);
                        cleanTimer();
                        object = new JSONObject();
                        object.put("time", commonPayload.data.time);
                        object.put("index", commonPayload.data.index);
                        object.put("message", intervalPrompt);
                        object.put("waitTotalNum", commonPayload.data.waitTotalNum);
                        object.put("timeStr", commonPayload.data.timeStr);
                        if (commonPayload.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(commonPayload.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_INTERVAL_TIME:" + object.toString());
                        // queues is sent as a JSON string, or as an empty list when missing.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(13, object.toString()));
                    }
                    return;//此处不做其他处理直接返回
                case OPERATION_REFUSE_QUEUE:
                    //排队失败，直接退出
                    removeScene(1L);
                    // Queue refused: scene cleared, state 4, no cloud service, status 10, and all
                    // links dropped.
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    CommonPayload waitErrorPayload = JSON.parseObject(payload, CommonPayload.class);
                    // chooseMsg takes the server text or falls back to the meta toast.
                    String refuseQueuePrompt = chooseMsg(errorMsg2, getMetaInfoByKey("toast_wait_tooMany"));
                    object = new JSONObject();
                    object.put("message", refuseQueuePrompt);
                    if (waitErrorPayload.data != null && waitErrorPayload.data.queues != null) {
                        object.putOpt("queues", JSON.toJSONString(waitErrorPayload.data.queues));
                    } else {
                        object.putOpt("queues", new ArrayList<>());
                    }
                    // The app gets the prompt and any queue list.
                    UiMessageSend(StatusCallbackUtil.getCallbackData(10, object.toString()));
                    // All links close, since this session will not continue.
                    disconnectWebSocket();
                    return;
                case OPERATION_QUEUE:
                    //排队情况
                    SendSceneState.needWait(getContext(), mListener);
                    // A queue position: the state moves from 0 to -2 once the info is sent as
                    // status 7; without data it stays at 0.
                    removeScene(1L);
                    mPlayerState = 0;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    CommonPayload queuePayload = JSON.parseObject(payload, CommonPayload.class);
                    if (queuePayload != null && queuePayload.data != null) {
                        String queuePrompt = getQueuePrompt(queuePayload);
                        object = new JSONObject();
                        object.put("message", queuePrompt);
                        object.put("time", queuePayload.data.time);
                        object.put("index", queuePayload.data.index);
                        object.put("waitTotalNum", queuePayload.data.waitTotalNum);
                        if (queuePayload.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(queuePayload.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_QUEUE:" + object.toString());
                        UiMessageSend(StatusCallbackUtil.getCallbackData(7, object.toString()));
                        mPlayerState = -2;
                    }
                    return;//此处不做其他处理直接返回
                case OPERATION_INSTANCE_CRASH:
                    // The cloud-service state 2 is reported, refresh timers are cancelled and the
                    // player stops.
                    curCloudServiceState = 2;
                    CloudStateSend(2);
                    cancelRefreshStokenTask();
                    stopPlay();
                    break;
                case OPERATION_WAITING:
                    //重新申请
                    addScene(1L);
                    // Scene 1 and state 4 while a new instance is applied for; status 16 carries
                    // the prompt.
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("toast_instance_apply"));
                    mPlayerState = 4;
                    UiMessageSend(StatusCallbackUtil.getCallbackData(16, promptMsg));
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    // The current resolution is cleared in the waiting cases, so the next stream
                    // sets it anew.
                    mCurResolution = null;
                    break;
                case OPERATION_INSTANCE_INITIATING:
                    LogUtils.d(TAG, "timeframe--OPERATION_INSTANCE_INITIATING---10");
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    // Initiating only sends the wait scene.
                    mCurResolution = null;
                    break;
                case OPERATION_REFRESH_STOKEN:
                    // Refresh: state 0 and status 8.
                    mPlayerState = 0;
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;
                case OPERATION_GAME_OVER:
                    //云机即将下线，提示用户尽快结束游戏
                    PlayStreamPayload warnPayload = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class);
                    // Parsed with the fastjson class directly; a null data skips everything.
                    PlayStreamPayloadData warnData = warnPayload.data;
                    if (warnData != null) {
                        promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("prompt_game_over"));

                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        object.put("finishByServer", warnData.finishByServer);
                        object.put("finishTip", warnData.finishTip);
                        // The app always gets status 15 with the prompt and finish flags.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(15, object.toString()));

                        // finishByServer ends the session: state 5, release with status 15 and the
                        // error code. Otherwise only a timeout scene is sent and play continues.
                        if (warnData.finishByServer) {
                            //会话超时 finishByServer=true; 直接结束流程
                            mPlayerState = 5;
                            object.put("status", 15);
                            object.put("errorCode", errorCode);
                            release(object.toString());
                            sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_time_limit));
                        } else {
                            sendSceneTimeoutMessage((System.currentTimeMillis() - startPlayTime) / 1000);
                        }
                    }
                    break;
                case OPERATION_STREAM_URL:
                    LogUtils.d(TAG, "=OperationStream==receive op5");
                    // The received flag stops a later op4.5 from being applied.
                    isOperationStreamUrlReceived = true;
                    // 与 op55 共用后续处理
                case OPERATION_GET_CONTRON:
                    // Both ops reset the player to 0 and time the stream URL arrival.
                    mPlayerState = 0;
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    cleanTimer();

                    // The status 14 payload carries the net type and apk type.
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);

                    PlayStreamPayload playStreamPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    if (playStreamPayload != null && playStreamPayload.data != null) {
                        CountlyUtil.recordEvent("12242", "receive op5, reconnectStream = " + playStreamPayload.data.reconnectStream);
                        // The server can ask for a full reconnect: rePreparation stops play and
                        // drops the links before the new data is applied.
                        if (playStreamPayload.data.reconnectStream) {
                            LogUtils.d(TAG, "reconnectStream call rePreparation() =OperationStream");
                            rePreparation();
                        }

                        // Only op55 reports the control result and updates the resolution.
                        if (operation == OPERATION_GET_CONTRON) {
                            boolean isSuccess = true;
                            // Only a code of 0 counts as success; a failure shows the pin code
                            // error text.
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
                            // The cloud-service state becomes 2, so playPreparation starts play at
                            // once.
                            curCloudServiceState = 2;
                            CloudStateSend(curCloudServiceState);
                            // The resolution list is reloaded with the id from the payload.
                            if (playStreamPayload.data != null && playStreamPayload.data.resolutionInfo != null) {
                                currenteResolutionID = playStreamPayload.data.resolutionInfo.id;
                                setResolutionList(mHmcpManager.getResolutionDatas(), playStreamPayload.data.resolutionInfo.id, false);
                            }
                        }

                        // A stream prepared as apkType 1 was muted and covered. op5 uncovers it,
                        // restores sound unless the user muted it, and switches to type 2.
                        if (currentApkType == 1) {
                            LogUtils.d(TAG, "=OperationStream==turn on Video and Sound");
                            if (!isAudioMute) {
                                turnOnSound();
                            }
                            turnOnVideo();
                            CountlyUtil.recordEvent("13063", "receive op5, turn on video");
                            currentApkType = 2;

                            // If the first frame already came while covered, it is reported now.
                            if (isFirstFrameArrived) {
                                LogUtils.d(TAG, "=OperationStream==isFirstFrameArrived is true, firstFrameArrival");
                                CountlyUtil.recordEvent("12045");
                                SendSceneState.firstFrameArrival(getContext(), mListener);
                                UiMessageSend(StatusCallbackUtil.getCallbackData(102, ""));
                            }
                        }

                        LogUtils.e(TAG, "OperationStream--OPERATION_STREAM_URL---5===" + curConnectState + "  " + currentApkType);
                        // Stream data is applied only when the connect state is 0; the status 14
                        // is sent in any case.
                        if (playStreamPayload != null && playStreamPayload.data != null && curConnectState == 0) {
                            playPreparation(2, playStreamPayload.data);
                        }
                        UiMessageSend(StatusCallbackUtil.getCallbackData(14, object.toString()));
                        // The kqiInfoList goes out as status 48 when present.
                        if (playStreamPayload != null && playStreamPayload.data != null && !TextUtils.isEmpty(playStreamPayload.data.kqiInfoList)) {
                            UiMessageSend(48, playStreamPayload.data.kqiInfoList);
                            LogUtils.d(TAG, "OP-5,KQIInfoList = " + playStreamPayload.data.kqiInfoList);
                        }
                    }
                    break;

                //用户即将停止，提示用户尽快结束游戏
                case OPERATION_READY_PAUSE_SAAS_SERVER:
                    // The stop time text may be empty.
                    PauseServicePayload pauseServicePayload = JSON.parseObject(payload, PauseServicePayload.class);
                    String stopTimeStr = "";
                    if (pauseServicePayload != null && pauseServicePayload.data != null) {
                        stopTimeStr = pauseServicePayload.data.timeStr;
                    }
                    object = new JSONObject();
                    // While playing (3) only a toast with the stop time is shown; otherwise an
                    // error prompt and state 4.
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
                    // The soon-maintenance scene is sent in both cases.
                    sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));
                    break;
                case OPERATION_PAUSE_SAAS_SERVER:
                    //saas即将开始维护，提示用户
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("tips_saas_to_stop"));

                    // The app gets status 18.
                    object = new JSONObject();
                    object.put("errorMessage", promptMsg);
                    UiMessageSend(StatusCallbackUtil.getCallbackData(18, object.toString()));
                    // A running game continues; any other state goes to 4.
                    if (mPlayerState != 3) {
                        mPlayerState = 4;
                        sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));

                    }
                    break;
                case OPERATION_PAUSED_SAAS_SERVER:
                    //saas服务器进入维护倒计时，自动断开流程
                    SASS_SERVER_MAINTENANCE = true;
                    // The maintenance flag is already set, so the stop below does not trigger
                    // retries.
                    StopServicePayload stopServicePayload = JSON.parseObject(payload, StopServicePayload.class);
                    if (stopServicePayload != null && stopServicePayload.data != null) {
                        // replaceString puts the end time text into the meta template.
                        promptMsg = chooseMsg(errorMsg2, StringUtils.replaceString(getMetaInfoByKey("tips_saas_already_stopped"), stopServicePayload.data.endTimeText));
                        mPlayerState = 4;

                        UiMessageSend(StatusCallbackUtil.getCallbackData(19, promptMsg));
                        stopPlay();
                    }
                    // The start-maintenance scene is sent even without data.
                    sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_start));
                    break;
                case OPERATION_RESUME_SAAS_SERVER:
                    // Resume is only logged.
                    LogUtils.i(TAG, "===================OPERATION_RESUME_SAAS_SERVER===============");
                    break;
                case OPERATION_KICKED:
                    //最终失败
                    mPlayerState = 4;
                    // Kicked: state 4 and no cloud service; the error goes out as status 11, then
                    // release and reset.
                    isGetCloudServiceSuccess = false;
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", errorMsg2), 11);
                    release(object.toString());
                    resetState();//还原各状态
                    // The scene stop gives the seconds played.
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_no_operation));
                    break;
                case OPERATION_FORCED_OFFLINE:
                    //强制离线
                    mPlayerState = 5;
                    // Forced offline: state 5, error status 24, release.
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("tips_forced_offline_action"));
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", promptMsg), 24);

                    release(object.toString());
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_token_expire));
                    break;
                case OPERATION_OPEN_MORE_SAME_GAME:
                    //多实例
                    mPlayerState = 5;
                    // Another instance of the same game: state 5, error status 27, release.
                    promptMsg = chooseMsg(errorMsg2, getMetaInfoByKey("toast_open_same_game"));

                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", promptMsg), 27);
                    release(object.toString());
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_multi_inst));
                    break;
                case OPERATION_SWITCHING_RESOLUTION:
                    // Switching resolution is only logged.
                    LogUtils.e(TAG, "timeframe===================OPERATION_SWITCHING_RESOLUTION===============");
                    //分辨率转换
                    break;
                case OPERATION_STREAM_URL_PRE:
                    LogUtils.d(TAG, "=OperationStream==receive op4.5");
                    CountlyUtil.recordEvent("12241", "receive op4.5");
                    // If op5 has already been applied, op4.5 is ignored.
                    if (isOperationStreamUrlReceived) {
                        LogUtils.d(TAG, "already receive op5, this op4.5 is untreated");
                        CountlyUtil.recordEvent("12054", "already receive op5, this op4.5 is untreated");
                        return;
                    } else {
                        isOperationStreamUrlPreReceived = true;
                    }

                    // Applied as apkType 1, which mutes and covers the stream until op5.
                    PlayStreamPayload restartPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    if (restartPayload != null && restartPayload.data != null) {
                        // rePreparation clears the old links and player first.
                        rePreparation();
                        playPreparation(1, restartPayload.data);
                    }
                    // If op5 does not arrive within FIRST_FRAME_TIMEOUT, WaitOperationFive
                    // re-requests outside control mode.
                    startTimer(Constants.FIRST_FRAME_TIMEOUT, Constants.FIRST_FRAME_TIMEOUT, 3, "wait operation five");

                    break;
                //运营商检测推送的消息
                case OPERATION_NET_TRACE_ROUTE:
                    // Only with a video URL, which is the trace target; the ping goes to the host
                    // from the payload.
                    if (TextUtils.isEmpty(mVideoUrl)) {
                        return;
                    }

                    PlayStreamPayload ipPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    String ipStr = "";
                    // Missing data gives zero counts and an empty host.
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
                case OPERATION_HMCP_ERROR://hmcp异常错误
                    LogUtils.d(TAG, "==OPERATION_HMCP_ERROR===");
                    // The op3 error goes through showRetryPrompt, then the scene and any
                    // kqiInfoList.
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg2);

                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    if (!TextUtils.isEmpty(kqiInfoList)) {
                        UiMessageSend(48, kqiInfoList);
                        LogUtils.d(TAG, "OP-3,KQIInfoList = " + kqiInfoList);
                    }
                    break;
                case OPERATION_GAME_ARCHIVING://hmcp异常错误,游戏存档异常
                    LogUtils.d(TAG, "==OPERATION_GAME_ARCHIVING===");
                    // The archiving error is handled the same way, without the kqiInfoList.
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg2);
                    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    break;
                case OPERATION_GAME_CRASH:
                    LogUtils.d(TAG, "==OPERATION_GAME_CRASH===");
                    // A crash and a restart both send the game-restart scene only.
                    sendSceneGameRestart();
                    break;
                case OPERATION_GAME_RESTART:
                    LogUtils.d(TAG, "==OPERATION_GAME_RESTART===");
                    sendSceneGameRestart();
                    break;
                case OPERATION_DEBUG_SWITCH:
                    LogUtils.e(TAG, "===================OPERATION_DEBUG_SWITCH===============");
                    break;
                case OPERATION_STATE_CHANGE_REASON:
                    // The state change reason is rebuilt as JSON for doStateChangeReason, which is
                    // also used by onResponse 3.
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
                case OPERATION_EXCHANGE_CONTROL:
                    //切流（断开视频流）
                    mPlayerState = 0;
                    // The exchange sets the player to 0 and times the stream URL.
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);
                    PlayStreamPayload stopPlayPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    // isRtmpValidate requires data with video, audio and input URLs.
                    if (isRtmpValidate(stopPlayPayload)) {
                        // With restore false another player has taken control and
                        // isExchangeControl is set, which blocks resolution switching; with
                        // restore true control returns and the state goes back to 3.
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

                        // The cloud-service state becomes 2 so the new stream starts during
                        // playPreparation.
                        curCloudServiceState = 2;
                        CloudStateSend(curCloudServiceState);
                        if (stopPlayPayload.data != null && stopPlayPayload.data.resolutionInfo != null) {
                            setResolutionList(mHmcpManager.getResolutionDatas(), stopPlayPayload.data.resolutionInfo.id, false);//重载此次的列表信息
                        }

                        // The player and all links are torn down, and the stream restarts as
                        // apkType 2.
                        if (stopPlayPayload != null && stopPlayPayload.data != null) {
                            release(true);
                            disconnectSocketIo(true, true, true);
                            playPreparation(2, stopPlayPayload.data);
                        }
                        UiMessageSend(StatusCallbackUtil.getCallbackData(14, object.toString()));
                    } else {
                        // Failures report through SendSceneState by kind and return to state 3.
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
                case OPERATION_KEEP_ALIVE_TIME_START:
                    // A missing listener is only recorded; missing data answers false. The pending
                    // request timer is removed once the server replies.
                    KeepAlivePayload requestAliveMessage = com.alibaba.fastjson.JSONObject.parseObject(payload).getObject("data", KeepAlivePayload.class);
                    if (mRequestKeepAliveListener == null) {
                        CountlyUtil.recordEvent("13319", "mRequestKeepAliveListener = null");
                        return;
                    }
                    if (requestAliveMessage == null) {
                        mRequestKeepAliveListener.onRequestAliveResult(false, "saas msg must be wrong");
                        return;
                    }

                    mRequestKeepAliveListener.onRequestAliveResult(requestAliveMessage.flag, !requestAliveMessage.flag ? "request keepAlive failed" : "");
                    if (mRequestAliveTimer != null) {
                        removeCallbacks(mRequestAliveTimer);
                    }

                    // A refusal is recorded besides the callback.
                    if (!requestAliveMessage.flag){
                        CountlyUtil.recordEvent("13319", "keep-alive flag is false");
                    }

                    break;
                //运营商返回，停止保活请求
                case OPERATION_KEEP_ALIVE_TIME_STOP:
                    // Stopping keep-alive follows the same pattern with the stop timer.
                    KeepAlivePayload stopAliveMessage = com.alibaba.fastjson.JSONObject.parseObject(payload).getObject("data", KeepAlivePayload.class);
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
                case OPERATION_KEEP_ALIVE_TIME_UP:
                    // The time-up only notifies the listener when one exists.
                    CountlyUtil.recordEvent("13327");
                    if (mRequestKeepAliveListener != null){
                        mRequestKeepAliveListener.onKeepAliveTimeUp();
                    }
                    break;
                //pin码分配结果
                case OPERATION_PIN_CODE:

                    // Only a code of 0 counts as success.
                    boolean isPinCodeSuccess = false;
                    if (jsonObject.getInteger("code") == 0) {
                        isPinCodeSuccess = true;
                    } else {
                        isPinCodeSuccess = false;
                    }

                    String masterId = "";
                    String pinCode = "";
                    // masterId and pin are taken from the data only on success; the listener gets
                    // errorMsg2 in both cases.
                    if (isPinCodeSuccess) {
                        CountlyUtil.recordEvent("13308");
                        PlayStreamPayloadData playStreamPayloadData = JSON.parseObject(payload, PlayStreamPayload.class).data;
                        masterId = playStreamPayloadData.masterId;
                        pinCode = playStreamPayloadData.pin;

                    } else {
                        CountlyUtil.recordEvent("13309",errorCode);
                    }

                    if (mOnContronListener != null) {
                        mOnContronListener.pinCodeResult(isPinCodeSuccess, masterId, pinCode, errorMsg2);
                    }

                    break;
                //开始直播
                case OPERATION_START_LIVING:


                    // Start living: a code of 0 is success; the listener gets errorMsg2.
                    boolean isStartLivingSuccess = false;
                    if (jsonObject.getInteger("code") == 0) {
                        isStartLivingSuccess = true;
                    } else {
                        isStartLivingSuccess = false;
                    }

                    if (isStartLivingSuccess) {
                        CountlyUtil.recordEvent("13302");
                    } else {
                        CountlyUtil.recordEvent("13303",errorCode);
                    }

                    if (mOnLivingListener != null) {
                        mOnLivingListener.start(isStartLivingSuccess, errorMsg2);
                    }

                    break;
                //结束直播
                case OPERATION_STOP_LIVING:
                    // Stop living: same rule.
                    boolean isStopLivingSuccess = false;
                    if (jsonObject.getInteger("code") == 0) {
                        isStopLivingSuccess = true;
                    } else {
                        isStopLivingSuccess = false;
                    }

                    if (isStopLivingSuccess) {
                        CountlyUtil.recordEvent("13305");
                    } else {
                        CountlyUtil.recordEvent("13306",errorCode);
                    }

                    if (mOnLivingListener != null) {
                        mOnLivingListener.stop(isStopLivingSuccess, errorMsg2);
                    }
                    break;
                //控制权被收回
                case OPERATION_LOST_CONTRON:
                    // Control lost: the listener is told, then play stops in state 5.
                    CountlyUtil.recordEvent("13315");
                    PlayStreamPayload userControlLostPayload = JSON.parseObject(payload, PlayStreamPayload.class);
                    controlLost(userControlLostPayload);
                    break;
                case OPERATION_GAME_TIME_COUNT_DOWN:
                    // Status 30 carries ahead, countDown and formatter.
                    PlayStreamPayloadData countDownData = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class).data;
                    if (countDownData != null) {
                        object = new JSONObject();
                        object.put("ahead", countDownData.ahead);
                        object.put("countDown", countDownData.countDown);
                        object.put("formatter", countDownData.formatter);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(30, object.toString()));
                    }
                    break;
                case OPERATION_GAME_TIME_UPDATE:
                    PlayStreamPayloadData tipData = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class).data;
                    // Status 31 only with a non-empty tip.
                    if (tipData != null && !TextUtils.isEmpty(tipData.tip)) {
                        object = new JSONObject();
                        object.put("tip", tipData.tip);
                        UiMessageSend(StatusCallbackUtil.getCallbackData(31, object.toString()));
                    }
                    break;
                case OPERATION_GAME_TIME_HIGHLIGHT:
                    // Status 32 only when isShowTime, which defaults to true.
                    if (isShowTime) {
                        PlayStreamPayloadData playingTimeData = JSON.parseObject(payload, PlayStreamPayload.class).data;
                        if (playingTimeData != null) {
                            object = new JSONObject();
                            object.put("playingTime", playingTimeData.playingTime);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(32, object.toString()));
                        }
                    }
                    break;
                case OPERATION_NO_INPUT_TIMEOUT:
                    PlayStreamPayloadData preventLockScreenData = com.alibaba.fastjson.JSONObject.parseObject(payload, PlayStreamPayload.class).data;
                    // Without data the app gets an empty object.
                    object = new JSONObject();
                    if (preventLockScreenData != null) {
                        object.put("noInputRemainingTime", preventLockScreenData.ahead);
                        // ahead fills the template, so 60 puts "60" into toast_reminder_no_input.
                        String paramValue = StringUtils.replaceString(getMetaInfoByKey("toast_reminder_no_input"), "" + preventLockScreenData.ahead);
                        object.put("message", paramValue);
                    }
                    // Status 36 goes out even with no data.
                    UiMessageSend(StatusCallbackUtil.getCallbackData(36, object.toString()));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any parse or handling failure is recorded as error -1000 with its message; work
            // already done in the switch remains.
            LogUtils.e(TAG, e.getLocalizedMessage());
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", e.getMessage())));
        }
    }

    /**
     * rtmp 播放前准备
     */
    @Override
    public void playPreparation(int apkType, PlayStreamPayloadData playStreamPayloadData) {
        // Scene 1 removed, queue flag off, and the exit-queue timer cancelled as the queue is
        // complete.
        removeScene(1L);
        mEntryQueue = false;
        cancelExitQueueInBGTimer(ExitQueueInBGCancelType.QUEUE_COMPLETE);
        // Null data only marks the stream URL as failed.
        if (playStreamPayloadData == null) {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isGetStreamUrlSuccess = false;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess false");
            }
            return;
        } else {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isGetStreamUrlSuccess = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess true");
            }
        }
        LogUtils.i(TAG, "reset mRefreshStokenCount: " + mRefreshStokenCount + " -> 0" +
                "reset mInstanceReconnectCount: " + mInstanceReconnectCount + " -> 0" +
                "reset mInstanceWsReconnectCount: " + mInstanceWsReconnectCount + " -> 0");
        // New stream data resets all three retry counters.
        mRefreshStokenCount = 0;
        mInstanceReconnectCount = 0;
        mInstanceWsReconnectCount = 0;
        // Non-RTMP data hands the session to the other stream type through the listener; nothing
        // else is applied here.
        boolean isMatchStream = "RTMP".equals(playStreamPayloadData.streamType);
        if (cloudPlayInfo != null) {
            cloudPlayInfo.isMatchStreamType = isMatchStream;
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't set isMatchStreamType " + isMatchStream);
        }
        if (!isMatchStream) {
            changeStreamType(apkType, playStreamPayloadData);
            return;
        }
        // The URLs replace the old ones, so reconnects use the new addresses.
        currentApkType = apkType;
        mVideoUrl = playStreamPayloadData.videoUrl;
        mAudioUrl = playStreamPayloadData.audioUrl;
        mVInputUrl = playStreamPayloadData.inputUrl;
        screenUrl = playStreamPayloadData.screenUrl;

        // The app gets status 44 with display info when present.
        callbackSdkDisplayInfo(playStreamPayloadData);
        markWebSocketUrlTimeStamp();
        checkHangUpTask();

        setSupportLiving(playStreamPayloadData.supportLiving);
        // Missing resolution info gives an empty string and keeps the previous width and height.
        screenResolution = playStreamPayloadData.resolutionInfo == null ? "" : playStreamPayloadData.resolutionInfo.resolution;
        if (!TextUtils.isEmpty(screenResolution)) {
            String[] tempResolution = screenResolution.split("x");
            // A value without exactly one x is ignored.
            if (tempResolution.length == 2) {
                streamHeight = Integer.parseInt(tempResolution[1]);
                streamWidth = Integer.parseInt(tempResolution[0]);
            }
        }
        encryption = playStreamPayloadData.encryption;
        String videoEncodingUrl = URLEncoder.encode(mVideoUrl);
        // The video URL is URL-encoded and base64-encoded in the event.
        CountlyUtil.recordEvent("12044", JsonUtil.toJsonString(new ReportGetStreamSuc("videoUrl=" + StringUtils.encodeToBase64String(videoEncodingUrl) + "; apkType = " + apkType + "; " + currentStatusInfo(), "rtmp")));
        // State 5 is kept; any other state becomes 1, which syncSpeedVsPlay requires.
        if (curConnectState != 5) {
            curConnectState = 1;
        }
        LogUtils.e(TAG, "=OperationStream==playPreparation() curCloudServiceState : " + curCloudServiceState + " apkType : " + apkType);
        // If the cloud service is already granted (2), play starts now; otherwise
        // onGetCloudServiceSuccess starts it when the connect state is 1.
        if (curCloudServiceState == 2) {
            syncSpeedVsPlay();
        }
        // apkType 1 streams start muted and covered; the others clear the timers.
        if (apkType == 1) {
            LogUtils.d(TAG, "=OperationStream==turn off Video and Sound");
            turnOffSound();
            turnOffVideo();
            CountlyUtil.recordEvent("13062", "turn off video, add cover");
        } else {
            cleanTimer();
        }
    }

    @Override
    public void waitStreamUrl(String tag) {
        // Both op flags are cleared; in the background no timer is started.
        isOperationStreamUrlReceived = false;
        isOperationStreamUrlPreReceived = false;
        if (this.isBackground) {
            return;
        } else {
            createTimer(tag);
        }
    }

    protected void turnOffVideo() {
        // The cover hides the video while the flag stays set.
        turnOffVideo = true;
        showScreenCover();
    }

    protected void turnOnVideo() {
        turnOffVideo = false;
        hideScreenCover();
    }

    @Override
    protected void onPlayerRelease() {
        // Clock-difference latency reporting stops with the player.
        super.onPlayerRelease();
        stopReportClockDiffLatency();
    }

    @Override
    protected void onPlayerStop() {
        super.onPlayerStop();
    }

    private void setSupportLiving(int supportLiving) {
        // 0 unsupported, 1 supported; any other value, such as -1, gives unknown.
        switch (supportLiving) {
            case 0:
                mLivingCapabilityStatus = ELivingCapabilityStatus.UNSUPPORTED;
                break;
            case 1:
                mLivingCapabilityStatus = ELivingCapabilityStatus.SUPPORTED;
                break;
            default:
                mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
                break;
        }
    }

    private void sendSceneMaitMessage(String progress) {
        // The progress text is stored under a key read from resources.
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_progress), progress);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_mait), sceneMessage.toJSONString());
    }

    private void sendSceneGameRestart() {
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_game_restart), "");
    }

    @Override
    public void sendSceneStopMessage(long interval, String reason) {
        // Interval in seconds and the reason, under keys from resources.
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_reason), reason);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_stop), sceneMessage.toJSONString());
    }

    private void sendSceneTimeoutMessage(long interval) {
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_timeout), sceneMessage.toJSONString());
    }

    private void sendSceneCredError() {
        // Result 0 with the wanted id and current peak bit rate; empty strings when either is
        // unknown.
        String currentPeakBitrate = mCurResolution != null ? mCurResolution.peakBitRate : "";
        com.alibaba.fastjson.JSONObject sceneMessage = new com.alibaba.fastjson.JSONObject();
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), 0);
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution != null ? mSetResolution.id : "");
        sceneMessage.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), currentPeakBitrate);
        sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_cred), sceneMessage.toJSONString());
    }

    private void rePreparation() {
        // Player and links are torn down, leaving cloud state 2 and connect state 0, so the next
        // playPreparation starts the stream again.
        LogUtils.d(TAG, "rePreparation");
        cleanTimer();
        stopPlay(true, false);
        disconnectSocketIo(true, true, true);
        curConnectState = 0;
        curCloudServiceState = 2;
    }

    private void doStateChangeReason(String state) throws JSONException {
        // Input is JSON with errorCode, errorMsg and stateChangeReason.
        com.alibaba.fastjson.JSONObject jsonAliObj = com.alibaba.fastjson.JSONObject.parseObject(state);
        object = new JSONObject();
        // The app gets status 42 without the error code; the release reason gets it added.
        object.put("status", 42);
        object.put("stateChangeReason", jsonAliObj.getString("stateChangeReason"));
        promptMsg = chooseMsg(jsonAliObj.getString("errorMsg"), getMetaInfoByKey("prompt_game_over"));
        object.put("errorMsg", promptMsg);
        UiMessageSend(StatusCallbackUtil.getCallbackData(42, object.toString()));
        object.put("errorCode", jsonAliObj.getString("errorCode"));
        release(object.toString());
        // The state ends at 5, after the release.
        mPlayerState = 5;
        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_open_api_release_instance));
    }

    /**
     * connect2Access 回调
     */
    @Override
    public void onResponse(int responseCode, String msg) {
        // Response codes from the access link.
        switch (responseCode) {
            case 2:
                LogUtils.e(TAG, "--------------connect2Access---------heartBeatSuccess--");
                // 心跳成功，重连次数清零
                mWsReconnectCount = 0;
                break;
            case 0:
                // Code 0 refreshes at once.
                LogUtils.e(TAG, "--------------connect2Access---------refreshStoken--");
                refreshStoken(0, "connect2Access Success type OPTYPE_REFRESH");
                break;
            case 201:
                // 201: the resolution switch failed.
                onSwitchResolutionError();
                break;
            case 102:
                // Only the minimum-bitrate message shows status 26 and a stop scene.
                if (msg.equals(Constants.MINIMUM_BITRATE)) {
                    UiMessageSend(StatusCallbackUtil.getCallbackData(26, getMetaInfoByKey("toast_speed_lower_bitrate")));
                    sendSceneStopMessage(0, ResourceManager.getString(R.string.privilin_hmcp_scene_start_less_minimum));
                }

                break;
            // -1: the access link was lost. Below SAAS_WS_MAX_TIMES it reconnects, but only up to
            // state 3. At a count of 4 one more try runs; at 5 the error is shown instead.
            case -1:
                if (isBackground) // 进入后台后不进行掉线重连
                    return;
                if (mWsReconnectCount < SAAS_WS_MAX_TIMES) {
                    LogUtils.e(TAG, "--------------connect2Access---------refresh after 1s--" + mPlayerState + " mWsReconnectCount = " + mWsReconnectCount);
                    if (mPlayerState <= 3) {
                        reconnectAccess("access disconnect " + msg);
                    }
                } else {
                    String errorCode = "100099001";
                    if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                        errorCode += "-" + mRequestManager.getCloudId();
                    }
                    // In control mode the control request fails; otherwise error 100099001 with
                    // the cloud id is shown.
                    if (isGetContron) {
                        getContronResult(false, errorCode);
                    } else {
                        showRetryPrompt("prompt_hmcp_error", errorCode, ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
                    }
                    CountlyUtil.recordEvent("12050");

                }
                break;
            // Status 8 only before the game starts.
            case 1:
                if (!isGameStart)
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));

                break;

            case 3:
                try {
                    // 3: a state change carried as JSON.
                    doStateChangeReason(msg);
                } catch (JSONException e) {
                    LogUtils.e(TAG, e.getLocalizedMessage());
                }
                break;

            case 4:
                // 4: the data loaded through loadSwitchStreamTypeData is applied.
                doSwitchStreamType();
                break;
            case 5:
                // 5: the render type is set again from the manager.
                setRender(HmcpManager.getInstance().getVideoViewType());
                break;
            case 6: {
                //轮询结果使用传入的ime类型
                if (isGetContron) {
                    // 6 decides the client IME type after the instance request. In control mode
                    // only the server type counts.
                    int serverImeType = mGlobalConfig.getServerImeType(mGlobalConfig.configs);
                    if (serverImeType == Constants.CONFIG_IME_TYPE_NATIVE) {
                        mClientImeType.imeType = Constants.CONFIG_IME_TYPE_NATIVE;
                    } else {
                        mClientImeType.imeType = -1;
                    }
                    break;
                }
                // msg "1" means an existing instance was reused; the current IME type is kept.
                boolean isReply = "1".equals(msg);
                LogUtils.d(TAG, "client_ime_type->apply instance status: " + (isReply ? "replay" : "new"));
                //replay:使用当前ime(接口返回的ime)
                if (isReply) {
                    break;
                }
                // When the server asks for the native IME, the client choice is turned off (-1).
                boolean isSetIME = mGlobalConfig.configs != null && !mGlobalConfig.configs.isEmpty()
                        && mGlobalConfig.getServerImeType(mGlobalConfig.configs) == Constants.CONFIG_IME_TYPE_NATIVE;
                if (isSetIME){
                    mClientImeType.imeType = -1;
                    break;
                }
                //new:
                // 1.服务器未下发使用7682
                // 2.app未设置ime
                // 3.app设置开关打开
                boolean setAndOpenClientIme = mGlobalConfig.configs != null && !mGlobalConfig.configs.isEmpty()
                        && mGlobalConfig.parseClientImeTypeEnable(mGlobalConfig.configs)
                        && mClientImeType.imeTypeSource != -1;
                // Otherwise a client choice applies only if it is enabled in the configs and set
                // by the app; only the native type is applied, and other set values leave imeType
                // unchanged.
                if (setAndOpenClientIme) {
                    //停止游戏切换ime 1->-1,-1 ime类型不处理
                    if (mClientImeType.imeTypeSource == Constants.CONFIG_IME_TYPE_NATIVE) {
                        mClientImeType.imeType = mClientImeType.imeTypeSource;
                        LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected switch ime to 1, cause client ime type is 1");
                    }
                }  else {
                    // Disabled client IME clears the type.
                    mClientImeType.imeType = -1;
                    LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected nothing to do, cause client ime disable");
                }
                break;
            }
            default:
                break;
        }
    }

    private void doSwitchStreamType() {
        // Needs the data from loadSwitchStreamTypeData.
        if (switchStreamTypeData == null || switchStreamTypeData.playData == null) {
            return;

        }
        // The access link reconnects with the grant flag, as beginReconnect does.
        int gotCloudService = isGetCloudServiceSuccess ? 1 : 0;
        if (mRequestManager != null) {
            mRequestManager.connect2Access(gotCloudService, false);
        }
        PlayStreamPayloadData playData = switchStreamTypeData.playData;
        curCloudServiceState = 2;
        // The carried stream is prepared with the current apkType; the app gets status 43.
        playPreparation(currentApkType, playData);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("switchResolutionList", true);
            if (playData.resolutionInfo != null) {
                jsonObject.put("defaultChoiceId", playData.resolutionInfo.id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(43, jsonObject.toString()));
    }

    private void onSwitchResolutionError() {
        // The cloud state goes back to 3 and the list to the current id before failure is
        // reported.
        CloudStateSend(3);
        setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
        callbackSwitchResolutionFailed();
    }

    private void callbackSwitchResolutionFailed() {
        // The failed Cred scene goes with status 21.
        sendSceneCredError();
        UiMessageSend(StatusCallbackUtil.getCallbackData(21, ""));
    }

    /**
     * 处理服务器返回的云服务信息
     */
    @Override
    public void onGetCloudServiceSuccess(final String mCloudServiceInfo, final boolean mIsFirstGetCloudService, String currenteResolutionID, int curConnectRetryCount) {
        LogUtils.i(TAG, curConnectState + "==onGetCloudServiceSuccess===" + mCloudServiceInfo + "====isNeedShowToast===" + mIsFirstGetCloudService + " ===mBitRate = " + mBitRate + "=OperationStream=");
        // The grant is recorded before the start checks.
        isGetCloudServiceSuccess = true;
        mCloudId = mRequestManager.getCloudId();
        // The first frame is counted again for this grant.
        isFirstFrameArrived = false;
        this.mIsFirstGetCloudService = mIsFirstGetCloudService;
        // If stream data already arrived (connect state 1), play starts; otherwise the state is
        // parked at 2 for playPreparation.
        if (curConnectState == 1) {
            syncSpeedVsPlay();
        } else {
            curCloudServiceState = 2;
            CloudStateSend(2);
        }
        // A non-empty id updates both this view and the copy used by playRequest.
        if (!TextUtils.isEmpty(currenteResolutionID)) {
            this.currenteResolutionID = currenteResolutionID;
            CountlyUtil.mResolutionID = currenteResolutionID;
            setResolutionList(mHmcpManager.getResolutionDatas(), this.currenteResolutionID, false);
        }
    }

    @Override
    public void onReceiveMetaInfos(int code, HashMap<String, String> metaInfos, List<TipsInfo> tipsInfo, Map<String, List<ResolutionInfo>> resolutionList,
                                   List<IntroImageInfo> introImages) {
        LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mAppName);
        // Other codes are left to the superclass alone.
        super.onReceiveMetaInfos(code, metaInfos, tipsInfo, resolutionList, introImages);
        if (code != -16711936) {
            return;
        }
        // Normal start: store meta data, take the RTMP list, report status 33 and load mappings
        // from key_map_content_tv.
        if (switchStreamTypeData == null || switchStreamTypeData.clientImeType == null) {
            this.mMetaInfos = metaInfos;
            this.mTipsInfo = tipsInfo;
            mResolutionList = resolutionList.get("RTMP");
            if (introImages != null && introImages.size() > 0) {
                mIntroImageInfo = introImages.get(0);
            }
            UiMessageSend(StatusCallbackUtil.getCallbackData(33, ""));
            String mapContentTV = getMetaInfoByKey("key_map_content_tv");
            LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mapContentTV);
            initButtonMappings(mapContentTV);
            return;
        }
        // After a stream type switch the carried IME settings are applied before the same steps.
        mClientImeType = switchStreamTypeData.clientImeType;
        int serverImeType = mGlobalConfig.getServerImeType(metaInfos);
        boolean isClientImeEnable = mGlobalConfig.parseClientImeTypeEnable(metaInfos);
        // The client IME wins when enabled and set; otherwise the server type.
        boolean canApplyClientIme = isClientImeEnable && mClientImeType.imeTypeSource != -1;
        if (canApplyClientIme) {
            Constants.CONFIG_IME_TYPE = mClientImeType.imeTypeSource;
            mIMEConfig.setClientImeType(mClientImeType.imeTypeSource);
        } else {
            Constants.CONFIG_IME_TYPE = serverImeType;
            mIMEConfig.setClientImeType(-1);
        }
        LogUtils.d(TAG, "client_ime_type-> after switch to rtmp, Constants.CONFIG_IME_TYPE=" + Constants.CONFIG_IME_TYPE);
        // The config is parsed from the new meta data and the chosen type set as current.
        mIMEConfig.parseConfig(metaInfos);
        mIMEConfig.setCurrentIMEType(Constants.CONFIG_IME_TYPE);
        this.mMetaInfos = metaInfos;
        this.mTipsInfo = tipsInfo;
        mResolutionList = resolutionList.get("RTMP");
        if (introImages != null && introImages.size() > 0) {
            mIntroImageInfo = introImages.get(0);
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(33, ""));
        String mapContentTV = getMetaInfoByKey("key_map_content_tv");
        LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mapContentTV);
        initButtonMappings(mapContentTV);
    }

    /**
     * 释放播放器资源
     */
    @Override
    public void release() {
        // The literal "null" marks a release by the app, recorded as stopByApp 1.
        release("null");
    }

    /**
     * 释放播放器资源
     */
    @Override
    public void release(String stateChangeReason) {
        // cloudPlayInfo is reset first, so reports after release start clean.
        removeScene(1L);
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        recordLifeCycleEvent("release: " + stateChangeReason);
        LogUtils.i(TAG, "==release===");
        CountlyUtil.recordEvent("12053", "1 ; " + currentStatusInfo());
        String errorCode = "";
        // The reason may be JSON with errorCode; anything else, such as "null", leaves the code
        // empty.
        try {
            JSONObject jsonObject = new JSONObject(stateChangeReason);
            errorCode = jsonObject.getString("errorCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordStopGameError(errorCode, "null".equals(stateChangeReason) ? 1 : 0);
        // Receivers, refresh timers, recording and links stop before the request manager.
        unregisterReceiver();
        cancelRefreshStokenTask();
        stopRomRecord();
        disconnectWebSocket();
        // A pending IME switch is answered with a failure.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = HmIMEManager.IME_SWITCH_FAIL;
            result.code = HmIMEManager.ERROR_CODE_OTHER;
            result.message = "release";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }
        // Keep-alive timers are removed and dropped.
        if (mRequestAliveTimer != null) {
            removeCallbacks(mRequestAliveTimer);
            mRequestAliveTimer = null;
        }
        if (mStopAliveTimer != null) {
            removeCallbacks(mStopAliveTimer);
            mStopAliveTimer = null;
        }

        if (mGetCloudImeTransaction != null) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("release");
        }
        if (mCloudFileManager != null) {
            mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
        }
        // The cloud service stops, unlike releaseNotStop.
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }
        // Timers, player and state are cleared last.
        cleanTimer();
        stopPlay();
        //退出游戏，恢复云服务默认状态
        resetState();
        unregisterScreenMonitor();
    }


    protected void cleanTimer() {
        // Only the queue timeout and the op5 wait are cancelled; refresh and reconnect timers go
        // through cancelRefreshStokenTask.
        cancelTimer(mTimeOutTask);
        cancelTimer(mWaitOperationFive);
        LogUtils.e("mTimeOutTask", "cleanTimer");
    }

    protected void createTimer(String path) {
        // 开启定时器
        LogUtils.e("mTimeOutTask", "schedule");
        // Queue timeout of VIDEO_URL_TIMER_INTVAL seconds; path becomes rootCause.
        startTimer(Constants.VIDEO_URL_TIMER_INTVAL * 1000, Constants.VIDEO_URL_TIMER_INTVAL * 1000, 2, path);
    }

    /**
     * 重置云服务状态
     */
    protected void resetState() {
        LogUtils.i(TAG, "==resetState===");
        // The cloud-service state goes to 0 and is reported; the connect state goes to 0 unless it
        // is 5.
        curCloudServiceState = 0;
        CloudStateSend(0);
        if (curConnectState != 5) {
            curConnectState = 0;
        }
    }

    private void forwardMessageToApplication(com.privilin.hmcp.beans.Message message) {
        LogUtils.i(TAG, "forwardMessageToApplication==ack==> " + message.ack);
        // ack 0: server-initiated, given to the app; other values acknowledge a message this
        // client sent.
        if (message.ack == 0) {
            LogUtils.i(TAG, "notify application");
            if (mListener != null) {
                mListener.onMessage(message); // 透传功能，此处保留
            }
            if(!TextUtils.isEmpty(message.payload)){
                try {
                    JSONObject jsonObject= new JSONObject(message.payload);
                    // A payload status of 200 reports a virtual gamepad with virtual touch.
                    if(jsonObject.optInt("status",0) == INPUT_STATUS_VIRTUAL_GAMEPAD_CONNECTED){
                        //键鼠ok
                        sendInputDevice(INPUT_DEVICE_VIRTUAL_GAMEPAD, INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.i(TAG, "this message is send by server, remove message from resend list");
            if (mMessageManager != null) {
                mMessageManager.removeSendMessage(true, message); // 客户端发的消息，服务端有响应，从重发队列里删除消息
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected FPoint calculatePoint(MotionEvent event, int index) {
        // Touch coordinates are mapped by the render view for the current orientation, formatted,
        // and stamped with milliseconds since the input link connected.
        float touchX = MotionEventCompat.getX(event, index);
        float touchY = MotionEventCompat.getY(event, index);

        float x;
        float y;
        if (mOrientation == ScreenOrientation.PORTRAIT) {
            x = mRenderView.getPortaitX(touchX, touchY);
            y = mRenderView.getPortaitY(touchX, touchY);
        } else {
            x = mRenderView.getLandscapeX(touchX, touchY);
            y = mRenderView.getLandscapeY(touchX, touchY);
        }

        LogUtils.d(TAG, touchX + ", " + touchY + ", " + x + ", " + y);
        FPoint fPoint = new FPoint();
        fPoint.x = formatValue(x);
        fPoint.y = formatValue(y);
        fPoint.ts = SystemClock.elapsedRealtime() - mBaseConnectInputTime;
        return fPoint;
    }

    private void notifyNetworkChanged() {
        // Acts only when offline: error status 6, a player error to the listener, downloads
        // cancelled, stop and state 4.
        if (!isNetworkOk) {// 没网
            String networkOffMsg = getMetaInfoByKey("prompt_network_unavailable");
            LogUtils.i(TAG, "===notifyNetworkChanged  showNetworkErrorPrompt  = " + networkOffMsg);
            // The cloud id variant goes only into errorMsg; errorCode stays plain.
            String errorCode = (mRequestManager == null || TextUtils.isEmpty(mRequestManager.getCloudId()))?"100099011":
                "100099011-" + mRequestManager.getCloudId();
            String errorMsg = ResourceManager.getString(R.string.privilin_hmcp_net_timeout) + "[" + errorCode + "]";
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011").put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)).put("errorMsg", errorMsg), 6);
            if (mListener != null) {
                mListener.onPlayerError(errorMsg, ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
            }
            if (null != mCloudFileManager) {
                mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
            } // 停止下载，停止播放

            // The player stops without scene credentials.
            stopPlay(false, true);

            resetState();
            cancelRefreshStokenTask();
            sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, ResourceManager.getString(R.string.privilin_hmcp_scene_network_off));
            mPlayerState = 4;
        }
    }

    private void showVideoDialog() {
        LogUtils.i(TAG, "timeframe==showVideoDialog = ");
        // The start-titles scene goes to the listener.
        SendSceneState.startPlayingTitles(getContext(), mListener);
    }

    protected int getCurrentNetType() {
        Context context = getContext();
        // Also sets isNetworkOk. Returns the ConnectivityManager type or -1.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            isNetworkOk = true;
            return info.getType();
        }
        isNetworkOk = false;
        return -1;
    }

    /**
     * 启动传输视频流及拉流
     */
    public void syncSpeedVsPlay() {
        // Cloud state 3 is reported on every call, even when play does not start.
        CloudStateSend(3);
        curCloudServiceState = 3;
        LogUtils.i(TAG, mIsFirstGetCloudService + ":" + mPlayerState + "--------------- = syncSpeedVsPlay = " + mBitRate + "=curConnectState=" + curConnectState);
        // Starts only once stream data arrived (connect state 1) and the session is not over.
        if (curConnectState != 1) {
            return;
        }

        if (mPlayerState == 5) {
            return;
        }
        // The async path starts play in its callback; the sync path converts and starts at once.
        if (DnsManager.getInstance().mOpenAsyncParser) {
            LogUtils.d(TAG, "convertVideoAndAudioPathASync start");
            convertVideoAndAudioPathASync(mVideoUrl, mAudioUrl, () -> start2Play());
        } else {
            LogUtils.d(TAG, "convertVideoAndAudioPathSync start");
            convertVideoAndAudioPathSync(mVideoUrl, mAudioUrl);
            start2Play();
        }
        // Connect state 3 is set right away, before an async start completes.
        curConnectState = 3;
    }

    @Override
    public void reconnection() {
        recordLifeCycleEvent("reconnection");
        LogUtils.e(TAG, "===reconnection ====" + curConnectState);
        // Living support is reset before the replay.
        setSupportLiving(-1);
        rePlay();
    }

    @Override
    public boolean onSwitchResolution(int requestType, ResolutionInfo resolutionInfo, int switchAuto) {
        recordLifeCycleEvent("onSwitchResolution_level");
        /*等待op5期间取消切换*/
        if (isWaitStreamUrlPre()){
            // Switching is cancelled while op5 is awaited after op4.5.
            LogUtils.d(TAG, "onSwitchResolution cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "onSwitchResolution cancel because pooled restart receive op4.5 but not receive op5");
            return false;
        }

        // While another player holds control, the switch fails.
        if (isExchangeControl) {
            LogUtils.e(TAG, "exchange control, can not switch resolution!");
            onSwitchResolutionError();
            return false;
        }

        if (mRequestManager == null) {
            callbackSwitchResolutionFailed();
            CountlyUtil.recordErrorEvent("onSwitchResolution() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
            return false;
        }
        // preCheck(201) may refuse, which reports failure.
        RequestPreCheck hmcpPreCheck = mRequestManager.preCheck(201);
        if (!hmcpPreCheck.requestAllow) {
            callbackSwitchResolutionFailed();
            CountlyUtil.recordErrorEvent("onSwitchResolution() failed, cause: quest pre check " + hmcpPreCheck);
            return false;
        }
        // Null info returns false without a callback.
        if (resolutionInfo != null) {
            setSupportLiving(-1);
            resetState();
            mSetResolution = resolutionInfo;
            // The access state is checked, links dropped and the switch sent; a Crst scene reports
            // source and target peak bit rates and whether it was automatic.
            checkAccessState();
            disconnectSocketIo(true, true, true);
            isNeedShowSwitchSuccess = true;
            mRequestManager.switchResolution(resolutionInfo.id, switchAuto);
            String srcPeakBitRate = "";
            if (mCurResolution != null) {
                srcPeakBitRate = mCurResolution.peakBitRate;
            }
            com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
            data.put(ResourceManager.getString(R.string.privilin_hmcp_scene_source), srcPeakBitRate);

            String desPeakBitRate = resolutionInfo.peakBitRate;
            data.put(ResourceManager.getString(R.string.privilin_hmcp_scene_des), desPeakBitRate);
            data.put(ResourceManager.getString(R.string.privilin_hmcp_scene_method), mSwitchAuto ? 1 : 0);

            sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_crst), data.toJSONString());
            // A manual switch also records the current bit rate; the auto flag is cleared after
            // one use.
            if (!mSwitchAuto) {
                mBitRate = getCurrentBitRate();
            }
            mSwitchAuto = false;
            return true;
        }
        return false;
    }

    @Override
    public void enableHighBitrate(boolean enable, OnEnableHighBitrateListener listener) {
        recordLifeCycleEvent("enableHighBitrate_level");
        LogUtils.d(TAG, "rtmp not support");
        // RTMP cannot enable high bitrate; the listener always gets a failure.
        if(null != listener){
            listener.onFail("201-rtmp not support");
        }
    }

    @Override
    public boolean isSwitchAuto() {
        return this.mSwitchAuto;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 设置云服务器播放窗口的宽
     * @param screenWidth
     */
    @Override
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * 设置云服务器播放窗口的高
     * @param screenHeight
     */
    @Override
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * 播放视频
     */
    @Override
    public void play() {
        // playInternal starts the request without reading a bundle.
        recordLifeCycleEvent("play");
        playInternal();
    }

    @Override
    public void startPlay() {
        recordLifeCycleEvent("startPlay");
        // Status 8 goes out before the network check.
        UiMessageSend(StatusCallbackUtil.getCallbackData(8, "")); //消息发送

        // Offline start reports error 100099011 with status 6.
        if (getCurrentNetType() < 0) {
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011").put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)), 6);
            return;
        }

        if (null == mRequestManager) {
            initManager();
        }

        mHmcpManager = HmcpManager.getInstance();
        // After init the name is cleared so play's one-session guard lets the saved name through;
        // the change-stream flag is off and the speed is -1.
        mHmcpManager.init(getContext(), new OnInitCallBackListener() {
            @Override
            public void success() {
                String mAppName = BaseRtmpVideoView.this.mAppName; //保留play appName, 可能为空
                BaseRtmpVideoView.this.mAppName = "";
                setChangeStreamStatus(false);
                play(mOrientation, mHPlayTime, mPriority, mAppId, mAppName, mToken, mExtraId, -1f);
            }

            @Override
            public void fail(String errorMsg) {
                LogUtils.i(TAG, "HmcpManager.init fail " + errorMsg);
                if (mListener != null) {
                    // A failed init reports error 100000003.
                    mListener.onPlayerError("100000003", ResourceManager.getString(R.string.Error_000003));
                }
            }
        });
    }

    @Override
    public void startPlay(boolean isAhead) {
        // With managers in place it replays; otherwise it starts fresh.
        this.mIsAhead = isAhead;
        if (mRequestManager != null) {
            mRequestManager.setIsAhead(isAhead);
            rePlay();
        } else {
            startPlay();
        }
    }

    @Override
    public void updateGameUID(Bundle bundle, OnUpdataGameUIDListener listener) {
        if (mRequestManager != null) {
            mRequestManager.updateGameUID(bundle, new OnUpdataGameUIDListener() {
                @Override
                public void success(boolean firstUpdate) {
                    if (listener != null) {
                        listener.success(firstUpdate);
                    }
                    // A new cToken replaces mToken only after success.
                    if (!TextUtils.isEmpty(bundle.getString("cToken"))) {
                        mToken = bundle.getString("cToken");
                    }
                }

                @Override
                public void fail(String errorMsg) {
                    if (listener != null) {
                        listener.fail(errorMsg);
                    }
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("updateGameUID() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 获取二维码信息
     */
    @Override
    public String getQRCodeData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The URLs are included only when GET_QR_CODE_DATA is on; orientation 0 means
            // landscape, 1 anything else.
            if (Constants.GET_QR_CODE_DATA){
                jsonObject.put("screenShotUrl", screenUrl);
                jsonObject.put("screenResolution", screenResolution);
                jsonObject.put("inputUrl", mVInputUrl);
            }
            jsonObject.put("encryption", encryption);
            jsonObject.put("orientation", mOrientation == ScreenOrientation.LANDSCAPE ? 0 : 1);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getLocalizedMessage());
        }
        return jsonObject.toString();
    }

    /**
     * 获取输入参数
     */
    @Override
    public String getInputUrl() {
        // GET_INPUT gates the input URL; otherwise null.
        if (Constants.GET_INPUT){
            return mVInputUrl;
        } else {
            return null;
        }
    }

    /**
     * 进入排队
     */
    @Override
    public void entryQueue() {
        if (mRequestManager != null) {
            // preCheck(201) guards the queue request.
            RequestPreCheck hmcpPreCheck = mRequestManager.preCheck(201);
            if (hmcpPreCheck.requestAllow) {
                this.mEntryQueue = true;
                mRequestManager.getCloudService(1, 0); // 排队
                CountlyUtil.recordEvent("12019");
            } else {
                // A refusal reports 100201005, with the cid appended when known, as status 29.
                String cid = getCid();
                String cidInfo = "100201005";
                if (!TextUtils.isEmpty(cid)) {
                    cidInfo = "100201005-" + cid;
                }
                String errorMsg = cidInfo + "[enryQueue failed, cause: " + hmcpPreCheck.msg + "]";
                callbackHmcpError(new ErrorInfo().put("errorCode", cidInfo).put("errorMessage", errorMsg), 29);
                CountlyUtil.recordErrorEvent(errorMsg);
                LogUtils.e(TAG, cidInfo);
            }
        } else {
            CountlyUtil.recordErrorEvent("entryQueue() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 主动退出排队的接口
     */
    @Override
    public void exitQueue() {
        // Exiting the queue only records an event.
        CountlyUtil.recordEvent("10039");
    }

    /**
     * 游戏上云概要信息的接口
     */
    @Override
    public CloudPlayInfo getCloudPlayInfo() {
        return this.cloudPlayInfo;
    }

    /**
     * 根据不同参数启动不同定时器
     * @param timeMillsInFuture 毫秒
     * @param countDownInterval 毫秒
     * @param which 定时器类型
     * @param rootCause 排队超时定时器的参数
     */
    public void startTimer(long timeMillsInFuture, long countDownInterval, int which, String rootCause) {
        // which selects the timer: 0 refreshes the stoken, 1 reconnects, 2 is the queue timeout,
        // and 3 waits for OperationStream. Other values start nothing, and rootCause is only used by
        // type 2. Each case cancels the previous timer of the same type first, so at most one of
        // each type runs.
        switch (which) {
            case 0: // 刷新stoken

                cancelTimer(mRefreshStokenTask);
                mRefreshStokenTask = new RefreshStokenTask(timeMillsInFuture, countDownInterval);
                mRefreshStokenTask.start();
                break;
            case 2: // 排队超时
                cancelTimer(mTimeOutTask);
                mTimeOutTask = new TimeOutTask(timeMillsInFuture, countDownInterval, rootCause);
                mTimeOutTask.start();
                break;
            case 3: // 等待OperationStream
                cancelTimer(mWaitOperationFive);
                mWaitOperationFive = new WaitOperationFive(timeMillsInFuture, countDownInterval);
                mWaitOperationFive.start();
                break;

            case 1:// 重连请求接入
                cancelTimer(mReconnectAccess);
                mReconnectAccess = new ReconnectAccess(timeMillsInFuture, countDownInterval);
                mReconnectAccess.start();
                break;
        }
    }

    /**
     * 取消用户定时器
     * @param countDownTimer
     */
    public void cancelTimer(CountDownTimer countDownTimer) {
        if (null == countDownTimer) {
            return;
        }
        // Cancelling the op5 wait also forgets both op4.5 and op5 receipts.
        if (countDownTimer instanceof WaitOperationFive) {
            isOperationStreamUrlReceived = false;
            isOperationStreamUrlPreReceived = false;
        }
        countDownTimer.cancel();
    }

    @Override
    public void sendKeyboardEvent(String key, int state) {
        if(mWebSocketManager != null){
            // Sent as key:state on the input link, for example keyDown:<code>.
            String keyboardEvent = key + ":" + state;
            LogUtils.d(TAG, "sendKeyboardEvent---" + keyboardEvent);
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE,keyboardEvent);
        }
    }

    @Override
    public ArrayList getNetText(){
        return mRequestManager != null ? mRequestManager.getNetText():null;
    }

    @Override
    public VideoDelayInfo getClockDiffVideoLatencyInfo() {
        // Polls ccallJava for the current frame delay; null until a clock difference exists.
        if (mRequestManager != null && 0 != FrameNetDelayInfo.getInstance().getClockDiffTime()) {
            FrameDelayInfo localFrameDelayInfo = ccallJava.getFrameDelayInfoNow();
            LogUtils.d(TAG, "frameDelayInfo :" + localFrameDelayInfo);
            RtmpVideoDelayInfo rtmpVideoDelayInfo = new RtmpVideoDelayInfo(localFrameDelayInfo);
            // Same fps and bit-rate division as notifyRtmpFrameDelayInfo.
            if (mFPSPeriod > 0) {
                rtmpVideoDelayInfo.setVideoFps(mPlayerFPS / mFPSPeriod);
            }
            if (mBandWidthPeriod > 0) {
                rtmpVideoDelayInfo.setBitRate(mPlayerBitRate / mBandWidthPeriod);
            }
            if (null != rtmpVideoDelayInfo && rtmpVideoDelayInfo instanceof RtmpVideoDelayInfo) {
                rtmpVideoDelayInfo.setDecodeType(decodeType);
            }
            return rtmpVideoDelayInfo;
        }

        return null;
    }

    @Override
    public VideoDelayInfo getReportDelayInfo() {
        return videoViewDelayReportManager == null ? null : videoViewDelayReportManager.getReportDelayInfo();
    }

    //////////////////////////////////////////////////////////////////
    @Override
    public boolean isTurnOffVideo(){
        return turnOffVideo;
    }

    @Override
    public HmcpPlayerListener getHmcpPlayerListener(){
        return mListener;
    }

    @Override
    public ScreenOrientation getScreenOrientation(){
        return mOrientation;
    }

    @Override
    public void setScreenOrientation(ScreenOrientation orientation){
        this.mOrientation = orientation;
    }

    @Override
    public int getBitRate(){
        return mBitRate;
    }

    @Override
    public ResolutionInfo getCurResolution(){
        return mCurResolution;
    }

    @Override
    public ResolutionInfo getSetResolution(){
        return mSetResolution;
    }

    @Override
    public ResolutionInfo getResolutionInfo(){
        return resolutionInfo;
    }

    @Override
    public HashMap<String, String> getMetaInfos(){
        return mMetaInfos;
    }

    @Override
    public List<TipsInfo> getTipsInfo(){
        return mTipsInfo;
    }

    @Override
    public IntroImageInfo getIntroImageInfo(){
        return mIntroImageInfo;
    }

    @Override
    public List<ResolutionInfo> getResolutionList(){
        return mResolutionList;
    }

    @Override
    public String getAppName(){
        return mAppName;
    }

    @Override
    public boolean isLoadingShow(){
        return mLodingShow;
    }

    @Override
    public void setLoadingShow(boolean loadingShow){
        this.mLodingShow = loadingShow;
    }

    @Override
    public void setPlayerState(int playerState){
        this.mPlayerState = playerState;
    }


    @Override
    public int getVideoLatency() {
        // 0 when not playing or without a clock difference; never negative.
        if (!isPlaying()) {
            return 0;
        }
        if (FrameNetDelayInfo.getInstance().getClockDiffTime() == 0) {
            return 0;
        }
        return Math.max(0, videoViewDelayReportManager != null && videoViewDelayReportManager.getReportDelayInfo() != null ? videoViewDelayReportManager.getReportDelayInfo().getNetDelay() : 0);
    }

    @Override
    public void reportFinishInfo(int finishCode, String cid, String pkgNmae, String channelCode, String appVersion, String imei, String deviceId, String gameId) {
        // deviceId is base64-encoded; statusCode is added only for nonzero finish codes.
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("finishCode", finishCode);
        jsonObject.put("cid", cid);
        jsonObject.put("pkgName", pkgNmae);
        jsonObject.put("appChannel", channelCode);
        jsonObject.put("appVersion", appVersion);
        jsonObject.put("imei", imei);
        jsonObject.put("deviceId", StringUtils.encodeToBase64String(deviceId));
        jsonObject.put("gameId", gameId);
        if (finishCode != 0 && cloudPlayInfo != null) {
            jsonObject.put("statusCode", cloudPlayInfo.toStatusCode());
        }
        CountlyUtil.recordEvent("15000", jsonObject.toJSONString());

    }

    @Override
    public String getCloudPlayStatusCode() {
        if (cloudPlayInfo != null) {
            return cloudPlayInfo.toStatusCode();
        }
        LogUtils.d(TAG, "cloudPlayInfo == null,return empty");
        return "";
    }


    private void sendScreenBrightness() {
        // Only values in (0, 1] are applied, on the main looper.
        if (Constants.SCREEN_BRIGHTNESS > 0f && Constants.SCREEN_BRIGHTNESS <= 1f) {
            Message message = Message.obtain();
            message.what = MSG_SET_SCREEN_BRIGHTNESS;
            message.obj = Constants.SCREEN_BRIGHTNESS;
            mHmcpHandler.sendMessage(message);
        }
    }

    /*
     * 获取当前屏幕亮度
     */
    public float getScreenBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        int screenBrightness = 0;
        try {
            screenBrightness = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            LogUtils.i(TAG, "setLight.screenBrightness = " + screenBrightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // System brightness 0 to 255 scaled to 0 to 1, so 128 gives about 0.502; read failures
        // give 0.
        return 1f * (screenBrightness * 1 / 255f);
    }

    @Override
    protected void setScreenOrientationForKeyboard(final ScreenOrientation screenOrientation) {
        // Skipped when the screen monitor drives orientation.
        if (mHmScreenMonitor != null && mHmScreenMonitor.isEnable()) {
            LogUtils.d(HmScreenMonitor.TAG, "screen orientation change is enable, don`t need to change screen orientation for keyboard");
            return;
        }

        if (screenOrientation == mOrientation) {
            LogUtils.i(TAG, "====键盘方向====不变:" + screenOrientation);

        } else {
            LogUtils.i(TAG, "====键盘方向====更改:" + screenOrientation);
            CountlyUtil.recordEvent("13424", "orientation to change:" + screenOrientation);
            // The saved keyboard height is cleared, since it was measured for the old orientation.
            SoftKeyBoardListener.clearVisibleHeight();
            // Portrait rotates the video by 90 and asks the attached activity, or else the view's
            // context cast to Activity, for sensor portrait.
            if (screenOrientation == ScreenOrientation.PORTRAIT) {
                mOrientation = ScreenOrientation.PORTRAIT;
                mRenderView.setVideoRotation(90);
                if (mAttachContext instanceof Activity) {
                    ((Activity) mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                // Landscape rotates back to 0.
                mOrientation = ScreenOrientation.LANDSCAPE;
                mRenderView.setVideoRotation(0);
                if (mAttachContext instanceof Activity) {
                    ((Activity) mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            LogUtils.i(TAG, "====键盘方向====更改:" + screenOrientation + ",横竖屏切换：代码执行完成;");
            // After 50 ms the actual OS rotation is recorded, to check that the change took
            // effect.
            postDelayed(() -> {
                int sysOrientationRotation = Utils.getSysOrientationRotation(mAttachContext == null ? mAppContext : mAttachContext);
                ScreenOrientation sysOrientation = getConvertOrientation(sysOrientationRotation);
                if (sysOrientation != null) {
                    boolean isSysLandscape = sysOrientation == ScreenOrientation.LANDSCAPE;
                    String status = "after orientation changed, the activity orientation is: ";
                    status += isSysLandscape ? "LANDSCAPE" : "PORTRAIT";
                    CountlyUtil.recordEvent("13424", status);
                    LogUtils.d(TAG, status);
                } else {
                    CountlyUtil.recordErrorEvent("get OS orientation error, OS rotation = " + sysOrientationRotation);
                }
            }, 50);
        }
    }

    protected void sendInputDevice(int inputDevice, int operationType) {
        LogUtils.d(TAG, "sendInputDevice: " + inputDevice +" mCurrentInputDevice:"+mCurrentInputDevice+" mListener != null:"+(mListener != null));
        // The listener hears only changes of device kind; operationType alone does not trigger a
        // report.
        if (mCurrentInputDevice != inputDevice && mListener != null) {
            mListener.onInputDevice(inputDevice, operationType);
            mCurrentInputDevice = inputDevice;
        }
    }

    @Override
    public void startRecord() {
        // Recording restarts only with stored parameters.
        if (mRecordResult != null && mRecordResult.getParm() != null) {
            startRecord(mRecordResult);
        }
    }

    @Override
    public void disconnectWSTest() {
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Instance();
            // Reconnects to an altered URL with abc appended, which also stays in mVInputUrl.
            mVInputUrl = mVInputUrl + "abc";
            connect2Instance(mVInputUrl);
        }
    }

    /**
     * 获取推流的服务的域名
     */
    @Override
    public String getStreamingDomain() {
        // Returns the host of the video URL, or null when empty or unparsable.
        if (!TextUtils.isEmpty(mVideoUrl)) {
            try {
                return Uri.parse(mVideoUrl).getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setStreamTypeChangeListener(OnStreamTypeChangeListener listener) {
        mOnStreamTypeChangeListener = listener;
    }

    @Override
    public void changeStreamType(int type, PlayStreamPayloadData dataBean) {
        // Packages the stream data, a copy of cloudPlayInfo status and the IME settings for WEBRTC
        // and hands them to the stream type listener; nothing happens without a request manager.
        if (mRequestManager != null) {
            SwitchStreamTypeData data = new SwitchStreamTypeData();
            data.type = "WEBRTC";
            data.apkType = type;
            data.playData = dataBean;
            data.cloudPlayInfo = new CloudPlayInfo();
            data.cloudPlayInfo.syncStatus(cloudPlayInfo);
            data.clientImeType = mClientImeType;
            data.enableHighBitrate=enableHighBitrate;
            mOnStreamTypeChangeListener.onChange(data);
        }
    }

    @Override
    public void setChangeStreamStatus(boolean status) {
        isChangeStreamType = status;
    }


    @Override
    public void loadSwitchStreamTypeData(SwitchStreamTypeData switchStreamTypeData) {
        // Called on the receiving view; cloud state 2 and the synced status prepare
        // doSwitchStreamType and onReceiveMetaInfos.
        curCloudServiceState = 2;
        this.switchStreamTypeData = switchStreamTypeData;
        if (switchStreamTypeData != null && switchStreamTypeData.cloudPlayInfo != null && cloudPlayInfo != null) {
            cloudPlayInfo.syncStatus(switchStreamTypeData.cloudPlayInfo);
        }
    }

    @Override
    public void releaseNotStop() {
        // Ends the session (state 5) and drops links and player without stopping the cloud service
        // or unregistering receivers.
        mPlayerState = 5;
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        cancelRefreshStokenTask();
        stopRomRecord();
        disconnectWebSocket();
        cleanTimer();
        stopPlay();
        resetState();
    }
    

    private void startRecord(RecordCmdResult result) {
        // Recorded data goes out as binary on the WS server link.
        RecordHelper.getsInstance().start(result.getParm());
        RecordHelper.getsInstance().setRecordDataListener(new RecordHelper.RecordDataListener() {
            @Override
            public void onData(byte[] data) {
                sendWsMessageRecord(data);
            }
        });
    }

    @Override
    protected void sendWsMessageRecord(String message) {
        WebSocketManager.WebSocketType type = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        // Silently dropped when the link is down.
        if (mWebSocketManager != null && mWebSocketManager.isConnect(type)) {
            mWebSocketManager.sendTextMessage(type, message);
        }
        LogUtils.i("RecordHelper", "====sendWsMessageRecord=====" + message);
    }

    @Override
    protected void sendWsMessageRecord(byte[] message) {
        WebSocketManager.WebSocketType type = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        if (mWebSocketManager != null && mWebSocketManager.isConnect(type)) {
            mWebSocketManager.sendBinaryMessage(type, message);
        }
    }

    public void onInstanceConnected() {
        // Announces the gamepad on connect only if one is already attached; otherwise, or if the
        // send fails, the first gamepad key does it.
        if (joyStickInsert()) {
            gamepadEventDetected = sendMessageToInstance("startGamePad:");
        }
    }

    protected boolean joyStickInsert() {

        // On API 16 and later it scans input devices for joystick sources; older versions look for
        // USB game pads.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            int[] inputDeviceIds = inputManager.getInputDeviceIds();

            for (int i = 0; i < inputDeviceIds.length; i++) {
                InputDevice inputDevice = inputManager.getInputDevice(inputDeviceIds[i]);
                if (isJoystick(inputDevice)) {
                    return true;
                }
            }
        } else {
            return hidDeviceInsert();
        }
        return false;
    }

    protected boolean isJoystick(InputDevice device) {
        if (null == device) {
            LogUtils.d(TAG, "isJoystick: InputDevice is null");
            return false;
        }

        LogUtils.d(TAG, "isJoystick: " + device.getName() + ", source: " + device.getSources());
        // All joystick bits must be present in the device sources.
        return (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /*
     * hid设备是否插入
     */
    protected boolean hidDeviceInsert() {
        UsbManager mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        HashMap devices = mUsbManager.getDeviceList();

        Iterator deviceIterator = devices.values().iterator();
        UsbDevice device;

        // Any listed or HID device counts.
        while (deviceIterator.hasNext()) {
            device = (UsbDevice) deviceIterator.next();
            LogUtils.i(TAG, String.format(Locale.US, "hidDeviceInser inserted device: %s", device.toString()));

            if (isGamePad(device)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown -----------: " + keyCode
                + ", " + event.getKeyCode()
                + "\n event: " + event.getKeyCharacterMap()
                + "\n characters: " + event.getCharacters()
                + "\n unicode: " + event.getUnicodeChar()
                + "\n source: " + event.getSource()
                + "\n string: " + event.toString()
                + "\n scan: " + event.getScanCode()
                + "\n number: " + event.getNumber()
        );

        // Map mode handles only gamepad buttons and announces the gamepad on first use; other keys
        // return false.
        if (mCurrentInputMode == GAMEPAD_MODE_MAP) {

            if (KeyEvent.isGamepadButton(keyCode) == false) {
                return false;
            }
            if (gamepadEventDetected == false) {
                gamepadEventDetected = sendMessageToInstance("startGamePad:");
            }
            LogUtils.e(TAG, "onKeyDown -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
            // 1 marks a press.
            mappingProcessKey(event, 1);


        } else {
            // In other modes DEL tracking is updated, and keys not intercepted are sent as keyDown
            // with the mapped code, or by key name when there is no mapping.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                isDelListen = false;
            }
            if (interceptKey(keyCode)) {
                return false;
            }

            int passKeyCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            if (passKeyCode != 0) {
                sendKeyboardEvent("keyDown", passKeyCode);
            } else {
                sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }
        // Always false, so the system still sees every key.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyUp -----------: " + keyCode);
        // Mirrors onKeyDown with 2 for release.
        if (mCurrentInputMode == GAMEPAD_MODE_MAP) {
            if (KeyEvent.isGamepadButton(keyCode) == false) {
                return false;
            }

            if (gamepadEventDetected == false) {
                boolean ret = sendMessageToInstance("startGamePad:");
                if (ret) {
                    gamepadEventDetected = true;
                }
            }

            LogUtils.e(TAG, "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
            mappingProcessKey(event, 2);


        } else {
            // DEL release sets isDelListen back to true.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                isDelListen = true;
            }
            if (interceptKey(keyCode)) {
                return false;
            }

            int passKeyCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            if (passKeyCode != 0) {
                sendKeyboardEvent("keyUp", passKeyCode);
            } else {
                sendKeyboardEvent("0", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }
        return false;
    }

    private boolean isRtmpValidate(PlayStreamPayload playStreamPayload) {
        // Null payload or data fails the check.
        if (playStreamPayload == null) {
            return false;
        }
        PlayStreamPayloadData playData = playStreamPayload.data;
        if (playData == null) {
            return false;
        }
        return TextUtils.isEmpty(playData.videoUrl) || TextUtils.isEmpty(playData.audioUrl) || TextUtils.isEmpty(playData.inputUrl) ? false : true;
    }


    protected void startDpadTimer(int speed, PointCoord phycialCoord) {
        LogUtils.e(TAG, "===startTimer ====");
        // Only one timer at a time; step grows per tick up to four quarters of the radius.
        if (dpadtimer == null) {
            dpadtimer = new DpadTimer(80, 20, speed, phycialCoord);
            dpadtimer.start();
        }
    }

    protected void cleanDpadTimer() {
        // Cancelled and dropped so the next start makes a new one.
        if (dpadtimer != null) {
            LogUtils.e("mTimeOutTask", "cleanTimer");
            dpadtimer.cancel();
            dpadtimer = null;
        }
    }


    protected boolean sendMessageToInstance(String message) {

        // startGamePad: is recorded as 1, anything else as 0.
        if ("startGamePad:".equals(message)) {
            CountlyUtil.recordEvent("13001", "1");
        } else {
            CountlyUtil.recordEvent("13001", "0");
        }
        // True once handed to the manager, not on delivery; false only without a manager.
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, message);
            return true;
        }
        return false;
    }

    protected void mappingProcessKey(KeyEvent event, int key) {
        LogUtils.e(TAG, "onKeyDown -----------:mappingProcessKey  mappingVersion" + mappingVersion);
        // An empty version takes the legacy path.
        if (TextUtils.isEmpty(mappingVersion)) {
            processKey(event, key);
        } else {
            processKey2(event, key);
        }
    }

    public boolean processKey(KeyEvent event, int action) {
        // Repeats are ignored, so a held button presses once.
        if (event.getRepeatCount() != 0 || mCurrentButtonMappings == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // The Fn button only tracks its state here.
        if (mCurrentButtonMappings.buttonFn == keyCode) {
            if (action == 1) {
                mFnDown = true;
            } else {
                mFnDown = false;
            }
            return true;
        }
        PointCoord point = getMapPointCoord(keyCode);
        if (point == null) {
            return false;
        }
        // Without a mapped right trackball, the first pressed mapped button becomes the drag
        // target for the right stick; its release lifts the touch where the drag left it.
        if (point != null && mTrackBallR == null) {

            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = point.x;
                    mTrackBallRZ.oY = point.y;
                    mTrackBallRZ.x = point.x;
                    mTrackBallRZ.y = point.y;
                    mTrackBallRZ.keyCode = keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    // The press was cached at the origin, so its entry is cleared there.
                    cacheModeMapEvent(action, mTrackBallRZ.oX, mTrackBallRZ.oY, null);
                    return true;
                }
            }
        }
        // Other buttons press or release at their point and update the cache.
        boolean res = sendMotionEvent(action, point);
        if (res) {
            cacheModeMapEvent(action, point.x, point.y, null);
        }
        return res;
    }

    protected PointCoord getMapPointCoord(int key) {
        // Unmapped keys give null.
        PointCoord point = null;
        switch (key) {
            case KeyEvent.KEYCODE_BUTTON_A:
                point = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                point = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                point = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                point = mCurrentButtonMappings.buttonY;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                point = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                point = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                point = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                point = mCurrentButtonMappings.buttonR2;
                break;
            // 方向键的自定义键值
            case 997:
                point = mCurrentButtonMappings.buttonUp;
                break;
            case 996:
                point = mCurrentButtonMappings.buttonDown;
                break;
            case 995:
                point = mCurrentButtonMappings.buttonLeft;
                break;
            case 994:
                point = mCurrentButtonMappings.buttonRight;
                break;
        }
        return point;
    }

    protected boolean MappingEventMapIsEmpty() {
        // True when no table is loaded.
        return mappingEventMap == null || mappingEventMap.isEmpty();
    }


    protected void cacheModeMapEvent(int actionType, float x, float y, PointCoord c) {
        // The key joins the x and y text, so 0.5 and 0.25 give "0.50.25"; press and release at the
        // same point match.
        String k = "" + x + y;

        if (actionType == 1) {
            String value = "";
            if (c == null) {
                // The stored value is the release command mouse:2:x,y with four decimals.
                value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
                mapModeEventMap.put(k, value);
            } else {
                // Sticks and the d-pad are stored by name, with the point key as value.
                if (c == buttonDirection) {
                    mapModeEventMap.put("dpadDirection", k);
                } else if (c == mTrackBallL) {
                    mapModeEventMap.put("trackBallL", k);
                } else if (c == mTrackBallR) {
                    mapModeEventMap.put("trackBallR", k);
                }
            }
        } else if (actionType == 2) {
            // Release removes the same entry.
            if (c == null) {
                mapModeEventMap.remove(k);
            } else {
                if (c == buttonDirection) {
                    mapModeEventMap.remove("dpadDirection");
                } else if (c == mTrackBallL) {
                    mapModeEventMap.remove("trackBallL");
                } else if (c == mTrackBallR) {
                    mapModeEventMap.remove("trackBallR");
                }
            }

        }
    }

    /**
     * 存储组合键
     */
    protected void cacheModeMapEvent2(int actionType, float x, float y, int fn) {
        // Press stores the release command under the combo code; release removes it.
        if (actionType == 1) {
            String value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
            mapFnModeEventMap.put(fn, value);
        } else if (actionType == 2) {
            mapFnModeEventMap.remove(fn);
        }
    }

    public boolean processKey2(KeyEvent event, int actionType) {
        // Repeats and an empty table are ignored.
        if ((event.getRepeatCount() == 0)) {
            if (!MappingEventMapIsEmpty()) {
                int keyCode = event.getKeyCode();
                // Unmapped keys do nothing.
                PointCoord pc = mappingEventMap.get(keyCode);
                if (pc == null) {
                    return false;
                }
                if (pc.isFn) {
                    if (actionType == 1) {
                        mFnDown = true;
                        fnList.add(keyCode);
                    } else {
                        // Releasing a held Fn key removes it from fnList wherever it stands.
                        // mFnDown stays true until the list is empty.
                        if (fnList.remove((Integer) keyCode)) {
                            cleanFnModeMapEvent(keyCode, true);
                        }
                        if (fnList.isEmpty()) {
                            mFnDown = false;
                        }
                    }
                    // Fn keys never produce touches themselves.
                    return false;
                }

                // 组合键
                if (actionType == 1) {
                    // With Fn held, combos are tried for every held Fn key.
                    if (mFnDown) {
                        boolean flag = false;
                        for (int j = fnList.size(); j > 0; j--) {
                            // Fn 100 and key 96 look up 100096.
                            int fnK = fnList.get(j - 1) * 1000 + keyCode;
                            if (mappingEventMap.containsKey(fnK)) {
                                pc = mappingEventMap.get(fnK);
                                /** 多点触控移动的轨迹*/
                                if (pc != null && pc.pointList != null && pc.pointList.size() > 0 && !morePointIsRun) {
                                    sendMorePointEvent(pc, actionType);
                                } else {
                                    if (!morePointIsRun) {
                                        sendMappingEvent(pc, actionType, fnK);
                                        flag = true;
                                    }
                                }
                            }
                        }
                        // When no combo matched, the key's own mapping is pressed under its plain
                        // code.
                        if (!flag) {
                            /**组合键没有映射时，单独的功能键有映射 */
                            if (!morePointIsRun) {
                                sendMappingEvent(pc, actionType, keyCode);
                            }
                        }
                    } else {
                        /** 多点触控移动的轨迹*/
                        if (pc.pointList != null && pc.pointList.size() > 0 && !morePointIsRun) {
                            // Without Fn, a point list runs as a macro; otherwise a single touch
                            // stored under pc.keyCode.
                            sendMorePointEvent(pc, actionType);
                        } else {
                            if (!morePointIsRun) {
                                sendMappingEvent(pc, actionType, pc.keyCode);
                            }
                        }

                    }
                } else {
                    // Release lifts the key's plain entry and any combo entries ending in it.
                    if (!morePointIsRun) {
                        cleanFnModeMapEvent(keyCode, false);
                    }
                }
            }
        }
        // Always false, so key handling continues.
        return false;
    }

    /**
     * 模拟按键
     */
    public void processKey2(int keyCode, int actionType) {
        // Only the key code and the zero repeat count of the built event are read.
        KeyEvent event = new KeyEvent(actionType, keyCode);
        processKey2(event, actionType);
    }

    public boolean sendMorePointEvent(PointCoord pc, int actionType) {
        // Before a macro every held map-mode touch is released and both caches are emptied, then
        // the macro runs on its own thread. Release does nothing.
        if (actionType == 1) {
            setMorePointIsRun(true);
            for (String k : mapModeEventMap.keySet()) {
                clearMapModeEvent(k);
            }
            mapModeEventMap.clear();
            for (int fnK : mapFnModeEventMap.keySet()) {
                clearMapModeEvent2(fnK);
            }
            mapFnModeEventMap.clear();

            MorePointThread morePointThread = new MorePointThread(pc);
            morePointThread.start();
        }
        return false;
    }

    protected void clearMapModeEvent(String k) {
        // Sticks and the d-pad get a move then an up at their point.
        if ("dpadDirection".equals(k)) {
            sendMotionEvent(3, dpadPoint);
            sendMotionEvent(2, dpadPoint);
        } else if ("trackBallL".equals(k)) {
            sendMotionEvent(3, mTrackBallL);
            sendMotionEvent(2, mTrackBallL);
        } else if ("trackBallR".equals(k)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);
        } else if ("trackBallRMove".equals(k)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);
        } else if ("morePointMove".equals(k)) {
            // The macro entry resends move and up at its stored x,y.
            String value = String.format(Locale.US, "mouse:%d:%s", 3, mapModeEventMap.get(k));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, value);

            value = String.format(Locale.US, "mouse:%d:%s", 2, mapModeEventMap.get(k));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, value);
        } else {
            // Plain entries replay their stored up command.
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapModeEventMap.get(k));
        }
    }

    protected void setMorePointIsRun(boolean b) {
        morePointIsRun = b;
    }

    protected void cleanFnModeMapEvent(int keyCode, boolean isfn) {
        LogUtils.d(TAG, "cleanFnModeMapEvent keycode:" + keyCode + " isfn" + isfn);
        PointCoord pc = null;
        ArrayList<Integer> keyList = new ArrayList<>();
        // k % 1000 matches both plain entries and combos ending in keyCode, such as 96 and 100096
        // for key 96.
        for (int k : mapFnModeEventMap.keySet()) {
            int fn;
            if (isfn) {
                fn = k / 1000;
            } else {
                fn = k % 1000;
            }
            if (keyCode == fn) {
                if (!isfn) {
                    keyList.add(k);
                }
            }

        }
        // Nothing matched, nothing sent.
        if (keyList.size() < 1) {
            return;
        }
        // Each match is released through sendMappingEvent with its own code.
        for (Integer k : keyList) {
            pc = mappingEventMap.get(k);
            sendMappingEvent(pc, 2, k);
        }
    }




    protected boolean sendMappingEvent(PointCoord pc, int actionType, int fnK) {
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:cleanFnModeMapEvent 0" + fnK + " coord: " + pc + " actionType" + actionType + " mTrackBallR==null：" + (mTrackBallR == null));

        // Same right-stick drag handling as processKey; on release both caches are cleared.
        if (pc != null && mTrackBallR == null) {
            if (actionType == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = pc.x;
                    mTrackBallRZ.oY = pc.y;
                    mTrackBallRZ.x = pc.x;
                    mTrackBallRZ.y = pc.y;
                    mTrackBallRZ.keyCode = pc.keyCode;
                }
            } else if (actionType == 2) {
                if (mTrackBallRZ.keyCode == pc.keyCode) {

                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(actionType, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));

                    cacheModeMapEvent(actionType, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    cacheModeMapEvent2(actionType, pc.x, pc.y, fnK);

                    LogUtils.d(TAG, "cacheModeMapEvent cacheModeMapEvent2");
                    return true;
                }
            }
        }

        // Other points press or release and update the combo cache.
        boolean ret = sendMotionEvent(actionType, pc);
        if (ret && pc != null) {
            cacheModeMapEvent2(actionType, pc.x, pc.y, fnK);
            LogUtils.d(TAG, "cacheModeMapEvent2");
        }
        return ret;
    }

    protected boolean sendKeboardEvent(PointCoord pc, int actionType, int fnK) {
        LogUtils.e("HmcpVideoView", "sendKeboardEvent -----------:cleanFnModeMapEvent 0" + fnK + " coord: " + pc + " actionType" + actionType + " mTrackBallR==null：" + (mTrackBallR == null));
        // pc is assumed non-null when a point was sent.
        boolean ret = sendMotionEvent(actionType, pc);
        if (ret) {
            cacheModeMapEvent2(actionType, pc.x, pc.y, fnK);
            LogUtils.d(TAG, "cacheModeMapEvent2");
        }
        return ret;
    }

    protected void clearMapModeEvent2(int k) {
        // Sends the stored release command for that code.
        mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapFnModeEventMap.get(k));
    }

    protected boolean sendMotionEvent(int actionType, PointCoord pc) {
        // Null points send nothing and return false.
        if (pc != null) {
            sendMotionEvent(actionType, new FPoint(pc.x, pc.y));
            return true;
        }
        return false;
    }

    protected boolean isGamePad(UsbDevice device) {
        // Listed ids match first; otherwise any HID-class interface qualifies.
        for (GamePadId gamePadId : __GAME_PAD_LIST) {
            if (gamePadId.vendorId == device.getVendorId()
                    && gamePadId.productId == device.getProductId()) {
                return true;
            }
        }

        // 检测该Usb设备中是否有HID类接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse events report the key-mouse device even while a macro runs.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            sendInputDevice(INPUT_DEVICE_KEY_MOUSE, INPUT_DEVICE_OPERATION_TYPE_BUTTON);
        }
        // During a macro other motion is ignored.
        if (morePointIsRun) {
            return false;
        }
        // Check that the event came from a joystick
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            // The gamepad is announced on first stick movement.
            if (!gamepadEventDetected) {
                if (sendMessageToInstance("startGamePad:")) {
                    gamepadEventDetected = true;
                }
            }
            sendInputDevice(INPUT_DEVICE_GAMEPAD, INPUT_DEVICE_OPERATION_TYPE_BUTTON);
            // Historical samples first, then the current one (-1), so no motion is lost between
            // frames.
            final int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                processJoystickInput(event, i);
            }
            processJoystickInput(event, -1);
            return true;
        }
        // Non-joystick events go to the superclass.
        return super.onGenericMotionEvent(event);

    }

    public int getmCurrentInputMode() {
        return this.mCurrentInputMode;
    }

    @Override
    public boolean isNetworkOk() {
        return isNetworkOk;
    }

    protected void mappingProcessDpad(float x, float y) {
        // The legacy path uses ButtonMappings directions.
        if (TextUtils.isEmpty(mappingVersion)) {
            if (mCurrentButtonMappings == null) {
                LogUtils.d(TAG, "mappingProcessDpad but mCurrentButtonMappings is null");
                return;
            }

            PointCoord mHat = null;
            // Vertical overrides horizontal when both pass 0.5, so (0.9, 0.8) selects down.
            if (x > 0.5) {
                //input_key_right
                mHat = mCurrentButtonMappings.buttonRight;
            } else if (x < -0.5) {
                //input_key_left
                mHat = mCurrentButtonMappings.buttonLeft;
            }

            if (y > 0.5) {
                //INPUT_KEY_DOWN:
                mHat = mCurrentButtonMappings.buttonDown;
            } else if (y < -0.5) {
                //INPUT_KEY_UP
                mHat = mCurrentButtonMappings.buttonUp;
            }

            // Each call with a direction lifts the previous one and presses again, even in the
            // same direction; centered lifts.
            if (mHat != null) {
                if (mHatCoord != null) {
                    sendMotionEvent(2, mHatCoord);
                    mHatCoord = null;
                }

                sendMotionEvent(1, mHat);
                mHatCoord = mHat;
            } else {
                if (mHatCoord != null) {
                    sendMotionEvent(2, mHatCoord);
                    mHatCoord = null;
                }
            }
        } else {
            // The table path uses codes 994 to 997 through processKey2.
            int dKey = 0;
            if (x > 0.5) {
                //INPUT_KEY_RIGHT:
                dKey = 994;
            } else if (x < -0.5) {
                //INPUT_KEY_LEFT:
                dKey = 995;
            }

            if (y > 0.5) {
                //INPUT_KEY_DOWN:
                dKey = 996;
            } else if (y < -0.5) {
                //INPUT_KEY_UP
                dKey = 997;
            }

            if (dKey != 0) {
                // The previous direction is released first.
                if (pointCode != 0) {
                    processKey2(pointCode, 2);
                    pointCode = 0;
                }

                processKey2(dKey, 1);
                pointCode = dKey;
            } else {
                if (pointCode != 0) {
                    processKey2(pointCode, 2);
                    pointCode = 0;
                }
            }
        }
    }


    protected void processDpadInput(int keyCode, int action) {

    }

    protected void processJoystickInput(MotionEvent event, int historyPos) {
        // Events without a device are ignored.
        InputDevice mInputDevice = event.getDevice();
        if (mInputDevice == null) {
            return;
        }

        // Calculate interesting things.
        float x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
        // Each axis is read with its dead zone applied.
        float y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
        float z = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);
        float rz = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
        float hatX = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        float hatY = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);

        // Mode NONE sends raw text. The left (x, y) and right (z, rz) sticks share one MOVE_EVENT,
        // sent when any changed.
        if (mCurrentInputMode == GAMEPAD_MODE_NONE) {
            /*报文格式
            按键事件,MOVE_EVENT	:x	：y	: z	: rz*/
            if (mWebSocketManager != null) {
                boolean isSendL = false, isSendR = false;
                if (mLastX != x) {
                    isSendL = true;
                    mLastX = x;
                }

                if (mLastY != y) {
                    isSendL = true;
                    mLastY = y;
                }

                if (mLastZ != z) {
                    isSendR = true;
                    mLastZ = z;
                }
                if (mLastRZ != rz) {
                    isSendR = true;
                    mLastRZ = rz;
                }

                if (isSendL || isSendR) {
                    // Format gamePad:MOVE_EVENT:x:y:z:rz with four decimals, e.g.
                    // 0.5000:-0.2500:0.0000:0.0000.
                    String moveEvent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                            x, y, z, rz);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, moveEvent);
                    //缓存发送过摇杆值
                    //不弹起时需要重发的事件
                    if (isSendL && x == 0 && y == 0) {
                        downEventMap.remove("gamePadTrackBallL");
                    } else if (isSendL) {
                        // The stored command centers only the moved stick.
                        String leftReleasedEvent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                                0f, 0f, z, rz);
                        downEventMap.put("gamePadTrackBallL", leftReleasedEvent);
                    }
                    // The right stick uses the same rule with z and rz.
                    if (isSendR && z == 0 && rz == 0) {
                        downEventMap.remove("gamePadTrackBallR");
                    } else if (isSendR) {
                        String rightReleasedEvent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                                x, y, 0f, 0f);
                        downEventMap.put("gamePadTrackBallR", rightReleasedEvent);
                    }
                }
                //十字键
                boolean isSendABS = false;
                // Hat values go out as two commands whenever either changed.
                if (mLastHatX != hatX) {
                    isSendABS = true;
                    mLastHatX = hatX;
                }

                if (mLastHatY != hatY) {
                    isSendABS = true;
                    mLastHatY = hatY;
                }
                if (isSendABS) {
                    String str = String.format(Locale.US, "gamePad:ABS_HAT0X:%.4f", hatX);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, str);
                    str = String.format(Locale.US, "gamePad:ABS_HAT0Y:%.4f", hatY);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, str);
                    // A centered hat clears its entry.
                    if (hatY == 0 && hatX == 0) {
                        downEventMap.remove("gamePadABS");
                    } else {
                        downEventMap.put("gamePadABS", "");
                    }
                }
            }
        } else if (mCurrentInputMode == GAMEPAD_MODE_MAP) {
            // Map mode logs the values used.
            String log = String.format(Locale.US, "mode map:%.4f:%.4f:%.4f:%.4f", x, y, hatX, hatY);
            LogUtils.d(TAG, "processJoystickInput: " + log);
            if (mTrackBallL != null) {
                // A centered left stick leaves the touch down for TRACK_BALL_TASK_TIMER before
                // TrackBallTask lifts it, so a quick return continues the same touch.
                if (x == 0 && y == 0) {
                    if (mAxisStatus == 1) {
                        mAxisStatus = 2;
                        sendMotionEvent(3, mTrackBallL);
                        cancelTimer(mTrackBallTask);
                        mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER, Constants.TRACK_BALL_TASK_TIMER);
                        mTrackBallTask.start();
                    }
                } else {
                    // First deflection: press at the center, then move; out-of-circle values are
                    // scaled onto the unit circle.
                    if (mAxisStatus != 1) {
                        LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + log);
                        mAxisStatus = 1;
                        sendMotionEvent(1, mTrackBallL);
                        cacheModeMapEvent(1, 0, 0, mTrackBallL);
                        //超出范围时修正坐标
                        if (!TrackBallUtil.isInUnitCircle(x, y)) {
                            String[] PC = TrackBallUtil.scaleToUnitCircle(x, y);
                            x = Float.parseFloat(PC[0]);
                            y = Float.parseFloat(PC[1]);
                        }

                        // Portrait rotates the axes. In landscape, center (0.2, 0.7), rx 0.1, ry
                        // 0.18 and stick (1, 0) move to (0.3, 0.7).
                        if (mOrientation == ScreenOrientation.PORTRAIT) {
                            sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * y, mTrackBallL.y - mTrackBallL.ry * x));
                        } else {
                            sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
                        }
                    } else {
                        // Held moves are rotated in portrait as the first deflection is.
                        if (TrackBallUtil.isInUnitCircle(x, y)) {
                            // Held moves use the same mapping.
                            sendMotionEvent(3, mOrientation == ScreenOrientation.PORTRAIT
                                    ? new FPoint(mTrackBallL.x + mTrackBallL.rx * y, mTrackBallL.y - mTrackBallL.ry * x)
                                    : new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
                        } else {
                            // Out-of-circle values are scaled first.
                            String[] PC = TrackBallUtil.scaleToUnitCircle(x, y);
                            float xPC1 = Float.parseFloat(PC[0]);
                            float yPC1 = Float.parseFloat(PC[1]);
                            sendMotionEvent(3, mOrientation == ScreenOrientation.PORTRAIT
                                    ? new FPoint(mTrackBallL.x + mTrackBallL.rx * yPC1, mTrackBallL.y - mTrackBallL.ry * xPC1)
                                    : new FPoint(mTrackBallL.x + mTrackBallL.rx * xPC1, mTrackBallL.y + mTrackBallL.ry * yPC1));
                        }
                    }
                }
            }

            if (mTrackBallR != null) {
                // The centered right stick lifts the touch at once or stops the move thread.
                if (z == 0 && rz == 0) {
                    if (mAxisStatusR == 1) {
                        mAxisStatusR = 2;
                        if (mTrackBallRMove) {
                            sendTrackBallRMove(false, z, rz);
                        } else {
                            //先发move,再发up
                            sendMotionEvent(3, mTrackBallR);
                            // Move then up at the point.
                            sendMotionEvent(2, mTrackBallR);
                            cacheModeMapEvent(2, 0, 0, mTrackBallR);
                        }
                    }
                } else {
                    // First deflection presses, and starts movement if configured.
                    if (mAxisStatusR != 1) {
                        mAxisStatusR = 1;
                        if (!mTrackBallRMove) {
                            //右摇杆点击
                            sendMotionEvent(1, mTrackBallR);
                            cacheModeMapEvent(1, 0, 0, mTrackBallR);
                        } else {
                            sendMotionEvent(1, mTrackBallR);
                            sendTrackBallRMove(true, z, rz);
                            cacheModeMapEvent(1, 0, 0, mTrackBallR);
                        }
                    } else {
                        //右摇杆滑动
                        //未配置半径时使用默认值
                        if (mTrackBallR.rx == 0) {
                            // A default radius of 0.18 applies per axis when unset.
                            LogUtils.d(TAG, "init mTrackBallR.rx");
                            mTrackBallR.rx = 0.18F;
                        }
                        if (mTrackBallR.ry == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.ry");
                            mTrackBallR.ry = 0.18F;
                        }

                        if (mTrackBallRMove) {
                            //移动
                            sendTrackBallRMove(true, z, rz);
                        } else {
                            // Slide around the point by radius times stick.
                            sendMotionEvent(3, new FPoint(mTrackBallR.x + mTrackBallR.rx * z, mTrackBallR.y + mTrackBallR.ry * rz));
                        }
                    }
                }
            }

            // A held mapped button is dragged 0.06 per x unit and 0.11 per y unit from its origin,
            // so full right moves it 0.06 across.
            if (mTrackBallRZ != null && mTrackBallRZ.keyCode != 0) {
                if (rz == 0 && z == 0) {
                    //暂不处理
                } else {
                    if (!TrackBallUtil.isInUnitCircle(z, rz)) {
                        String[] PC = TrackBallUtil.scaleToUnitCircle(z, rz);
                        z = Float.parseFloat(PC[0]);
                        rz = Float.parseFloat(PC[1]);
                    }
                    mTrackBallRZ.x = mTrackBallRZ.oX + z * 0.06F;
                    mTrackBallRZ.y = mTrackBallRZ.oY + rz * 0.11F;
                    sendMotionEvent(3, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                }
            }
            // The hat goes through mappingProcessDpad in map mode.
            mappingProcessDpad(hatX, hatY);
        }
    }

    @Override
    protected boolean isUploadAudioByStreamer() {
        // Audio upload is not done by the streamer here.
        return false;
    }

    protected void sendTrackBallRMove(boolean isDown, float x, float y) {
        // One move thread at a time; later calls only update direction.
        if (isDown) {
            if (moveThread == null) {
                moveThread = new TrackBallRMoveThread(mTrackBallR.x, mTrackBallR.y);
                moveThread.setMoveSp(x, y);
                moveThread.start();
            } else {
                moveThread.setMoveSp(x, y);
            }
        } else {
            // Release stops the thread and drops the reference; the thread lifts the touch itself.
            if (moveThread != null) {
                moveThread.setIsSend(false);
                moveThread = null;
            }
        }
    }

    protected static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        // The dead zone comes from the device range for this source.
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());

        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (range != null) {
            float flat = range.getFlat();
            float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);

            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            if (Math.abs(value) > flat) {
                // Values inside the flat region count as 0.
                return value;
            }
        } else {
            return event.getAxisValue(axis);
        }
        return 0;
    }

    private void getContronResult(boolean result, String failureReason) {
        // A failure also tears down through controlFailed before the listener is told.
        if (!result) {
            controlFailed(failureReason);
        }

        if (null != mOnContronListener) {
            mOnContronListener.contronResult(result, failureReason);
        }
    }

    @Override
    public void getSwitchStreamTypeResult() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width and height are taken along the current orientation.
        LogUtils.d(TAG, "migu draw circle stay bottom_left of background");
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        Point size = new Point();
        ConfigUtil.getScreenSize(getContext(), size);
        int width;
        int height;
        if (mOrientation == ScreenOrientation.LANDSCAPE) {
            width = size.x;
            height = size.y;
        } else {
            width = size.y;
            height = size.x;
        }
        // Scaled before the integer division, so 2400/1080 gives 666.
        int maxWidth = width * 300 / height;
        // Draws a gray dot of radius 1: x is maxWidth in landscape, otherwise 300.
        canvas.drawCircle(mOrientation == ScreenOrientation.LANDSCAPE ? maxWidth : 300, size.y / 2 + (mOrientation == ScreenOrientation.LANDSCAPE ? 300 : maxWidth), 1, paint);
    }

    @Override
    public void handlePermissionResult(String permission, boolean state) {

    }

    private void controlLost(PlayStreamPayload response) {
        // The listener is told before teardown.
        if (null != mOnContronListener) {
            mOnContronListener.contronLost();
        }
        stopPlay();
        // State 5 prevents refreshes afterwards.
        setPlayerState(5);
        onStopInternal();
    }

    private void controlFailed(String failureReason) {
        // Status 40 carries the reason.
        object = new JSONObject();
        try {
            object.put("errorMessage", failureReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(40, object.toString()));
        if (null != cloudPlayInfo) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }

        // State 0 and teardown.
        setPlayerState(0);

        onStopInternal();
    }

    private void onStopInternal() {
        // Shared teardown for control loss and failure; unlike release it keeps the cloud service
        // request and receivers.
        resetState();
        stopRomRecord();
        disconnectWebSocket();

        // A pending IME switch fails with "control lost".
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = HmIMEManager.IME_SWITCH_FAIL;
            result.code = HmIMEManager.ERROR_CODE_OTHER;
            result.message = "control lost";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }
        if (null != mGetCloudImeTransaction) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("control lost");
        }

        //取消游戏时钟校正时延上报
        stopReportClockDiffLatency();

        cleanTimer();
        mHmIMEManager.hideInput();

        // The cid cache timer is cancelled and the cached cid cleared.
        CountDownUtil.cancel("cidCacheTimer");
        cleanCidForControlLost();
    }


    private void hideLoopTips() {
    }

    private void callbackSdkDisplayInfo(PlayStreamPayloadData playStreamPayloadData) {
        // Sends status 44 when a display info JSON or both idc fields exist; the JSON wins.
        if (!TextUtils.isEmpty(playStreamPayloadData.idcId) && !TextUtils.isEmpty(playStreamPayloadData.idcName)
                || playStreamPayloadData.sdkDisplayInfo != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // A parse failure leaves an empty object.
                if (playStreamPayloadData.sdkDisplayInfo != null) {
                    jsonObject = new JSONObject(playStreamPayloadData.sdkDisplayInfo);
                } else {
                    jsonObject.put("idcId", playStreamPayloadData.idcId);
                    jsonObject.put("idcName", playStreamPayloadData.idcName);
                }

            } catch (JSONException e) {
            }

            UiMessageSend(StatusCallbackUtil.getCallbackData(44, jsonObject.toString()));
        }
    }

    @Override
    public void setCustomVideoView(IHmcpIJKVideoView playerVideoView) {
    }

    /**
     * Countdown that delays reconnecting. Ticks are ignored, and beginReconnect runs once when the
     * countdown finishes.
     * <p>
     * Only the delay matters: onTick does nothing and the reconnect starts when the countdown
     * ends.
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
            // beginReconnect reconnects unless the game is over.
            beginReconnect();
        }
    }

    /**
     * Countdown for refreshStoken: at the end, unless the session ended or op5 is awaited after
     * op4.5, all links are dropped, status 8 sent and the cloud service requested again.
     */
    class RefreshStokenTask extends CountDownTimer {
        public RefreshStokenTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            LogUtils.i(TAG, "===RefreshStokenTask implements Runnable====");

            // Both states must differ from 5.
            if (mPlayerState != 5 && curConnectState != 5) {
                if (isWaitStreamUrlPre()) {
                    LogUtils.d(TAG, "refreshStoken cancel because pooled restart receive op4.5 but not receive op5");
                    CountlyUtil.recordEvent("12200", "refreshStoken cancel because pooled restart receive op4.5 but not receive op5");
                    return;
                }
                // Without a request manager nothing happens.
                if (mRequestManager != null) {
                    disconnectSocketIo(true, true, true);
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                    mRequestManager.getCloudService(0, 1);
                }
                return;
            }
            LogUtils.e(TAG, "===game over no refresh ====");
        }
    }

  /**
   * Countdown that waits for control to be granted. When it expires it either gives up or asks for
   * the cloud service again.
   * <p>
   * If control has still not been obtained when this countdown ends, the 211 request is sent
   * again.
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
      // Nothing after game over.
      if (mPlayerState == 5) {
        LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
        return;
      }

      // Outside control mode the 211 request is sent again.
      if (!isGetContron) {
        LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
        mRequestManager.getReCloudServiceRequestV2();
      }
    }
  }

    /**
     * Queue-timeout countdown. Outside control mode and while play is not stopped it re-requests;
     * otherwise it builds a timeout error and posts TIMER_RUN.
     */
    class TimeOutTask extends CountDownTimer{
        private String rootCause = "";
        public TimeOutTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public TimeOutTask(long millisInFuture, long countDownInterval,String rootCause){
            super(millisInFuture, countDownInterval);
            this.rootCause = rootCause;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (mRequestManager == null) {
                return;
            }
            if(!isGetContron && !mRequestManager.isStopPlay){
                mRequestManager.getReCloudServiceRequestV2();
            }else {
                String errorCode;
                // 100099099 when ping-pong looked abnormal, else 100099009, plus the cid.
                if (cloudPlayInfo != null && !cloudPlayInfo.isPingPongNormal()) {
                    errorCode = "100099099";
                } else {
                    errorCode = "100099009";
                }
                if (!TextUtils.isEmpty(mRequestManager.getCloudId())) {
                    errorCode = errorCode + "-" + mRequestManager.getCloudId();
                }

                object = callbackHmcpError(
                        new ErrorInfo().put("errorCode", errorCode).put("rootCause", rootCause).put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)),
                        23
                );

                // The release happens on the main looper via TIMER_RUN.
                if (mHmcpHandler != null) {
                    Message message = mHmcpHandler.obtainMessage();
                    message.what = TIMER_RUN;
                    message.obj = object.toString();
                    mHmcpHandler.sendMessage(message);
                }
                LogUtils.e(TAG, "imeOutTask extends TimerTask");
            }
        }
    }

  /**
   * Countdown whose only useful work happens at expiry. Ticks are ignored, so the interval affects
   * nothing here.
   * <p>
   * This timer delays the left-stick release. onFinish acts only if no new status replaced 2 in
   * the meantime, then resets the status to 0.
   * <p>
   * After the countdown, a trackball still in axis state 2 is lifted at its last point,
   * recorded, and reset to state 0.
   */
  public class TrackBallTask extends CountDownTimer {
    public TrackBallTask(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      // release the left trackball once it has been idle in state 2
      if (mAxisStatus == 2) {
        // The left trackball is released at its last point.
        sendMotionEvent(2, mTrackBallL);
        cacheModeMapEvent(2, 0, 0, mTrackBallL);
        mAxisStatus = 0;
      }
    }

  }

    /**
     * Moves a touch from the right trackball point in steps of moveSpeed times the stick value
     * every 80 ms, until stopped or a macro starts.
     */
    class TrackBallRMoveThread extends Thread{

        /**
         * Volatile so the input thread's stop reaches the loop.
         */
        private volatile boolean isSend = true;
        private float startX,startY;
        private float x,y,stepX,stepY;

        public TrackBallRMoveThread(float mx,float my){
            this.startX = mx;
            this.startY = my;
            this.x = mx;
            this.y = my;
        }

        @Override
        public void run() {
            super.run();
            // The cache entry lets a starting macro release this touch.
            mapModeEventMap.put("trackBallRMove",""+x+y);
            while (isSend && !morePointIsRun) {
                // Clamped to [0, 1]; moveSpeed 0.04 and stick 0.5 step 0.02 per tick.
                x = chooseNo(x + moveSpeed * stepX);
                y = chooseNo(y + moveSpeed * stepY);

                // Reaching an edge lifts the pointer and starts again from the start point
                if (x <= 0 || x >= 1 || y <= 0 || y >= 1) {
                    sendMotionEvent(3, new FPoint(x, y));
                    sendMotionEvent(2, new FPoint(x, y));
                    x = startX;
                    y = startY;
                    LogUtils.e("sendMotionEvent","x<=0||x>=1||y<=0||y>=1:"+x+" , "+y);
                    sendMotionEvent(1, new FPoint(x, y));
                    x = chooseNo(x + moveSpeed * stepX);
                    y = chooseNo(y + moveSpeed * stepY);
                    sendMotionEvent(3, new FPoint(x, y));
                }else {
                    LogUtils.e("sendMotionEvent",":"+x+" , "+y);
                    sendMotionEvent(3, new FPoint(x, y));
                }
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.e("sendMotionEvent",":"+x+" , "+y);
            // The final lift is skipped if a macro took over, which already released it through
            // the cache.
            if(!morePointIsRun) {
                sendMotionEvent(3, new FPoint(x, y));
                sendMotionEvent(2, new FPoint(x, y));
                mapModeEventMap.remove("trackBallRMove");
            }
        }

        private float chooseNo(float i){
            // Limits a coordinate to the screen range 0 to 1.
            return Math.max(Math.min(i,1),0);
        }

        public void setIsSend(boolean isSend){
            this.isSend = isSend;
        }

        public void setMoveSp(float x,float y){
            // Portrait rotation: stepX from y, stepY from -x.
            if(mOrientation == ScreenOrientation.PORTRAIT){
                this.stepX = y;
                this.stepY = -x;
            }else {
                this.stepX = x;
                this.stepY = y;
            }
        }
    }

    /**
     * Plays a PointCoord's pointList as touches; each step is processed with the next point as
     * target, the last with null.
     */
    class MorePointThread extends Thread{
        private boolean isDown;
        private PointCoord coord;
        private long clickTime = 50l;
        private int moveTime = 18;
        private PointCoord2 hisPoint;
        public MorePointThread(PointCoord c){
            this.coord = c;
        }
        @Override
        public void run() {
            super.run();
            try {
                for (PointCoord2 p : coord.pointList) {
                    // A runTime of 0 defaults to 100 ms.
                    if(p.runTime==0){
                        p.runTime = 100;
                    }
                    if(hisPoint!=null){
                        processMorePoint(p);
                    }

                    hisPoint = p;
                }
                // At the end the last step runs with null, then the macro flag is cleared.
                processMorePoint(null);
                setMorePointIsRun(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void processMorePoint(PointCoord2 p2) throws InterruptedException {
            // Behavior depends on the previous point's keyType.
            switch (hisPoint.keyType){
                // End type releases any held touch.
                case MORE_POINT_END_TYPE:
                    reMovePoint();
                    break;
                // Move: press if needed, then slide to the next point; the last move just
                // releases.
                case MORE_POINT_MOVE_TYPE:
                    if(p2==null){
                        reMovePoint();
                        return;
                    }
                    if(!isDown) {
                        sendMotionEvent(1,new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        isDown = true;
                    }
                    pointMove(p2);
                    break;
                // Click: lift if held, then tap with 50 ms down, then wait runTime.
                case MORE_POINT_CLICK_TYPE:
                    if(isDown) {
                        sendMotionEvent(2, new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                    }
                        sendMotionEvent(1,new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        Thread.sleep(clickTime);
                        sendMotionEvent(2,new FPoint(hisPoint.x,hisPoint.y));

                    mapModeEventMap.remove("morePointMove");

                    isDown = false;
                    Thread.sleep(hisPoint.runTime);
                    break;
                // Move and click: slide, lift, then tap at the target.
                case MORE_POINT_MOVEANDCLICK_TYPE:
                    if(p2==null){
                        reMovePoint();
                        return;
                    }
                    if(!isDown) {
                        sendMotionEvent(1,new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        isDown = true;
                    }
                        pointMove(p2);
                        sendMotionEvent(2, new FPoint(p2.x,p2.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                        sendMotionEvent(1,new FPoint(p2.x,p2.y));
                        mapModeEventMap.put("morePointMove",p2.x+","+p2.y);
                        Thread.sleep(clickTime);
                        sendMotionEvent(2,new FPoint(p2.x,p2.y));
                        mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    break;
            }
        }

        private void reMovePoint(){
            // Releases a held touch and clears the flag.
            if(isDown) {
                sendMotionEvent(2,new FPoint(hisPoint.x,hisPoint.y));
                mapModeEventMap.remove("morePointMove");
            }
            setMorePointIsRun(false);
        }

        private void pointMove(PointCoord2 end) throws InterruptedException {
            float x = end.x-hisPoint.x;
            float y = end.y-hisPoint.y;

            // Interpolates in 18 ms steps over runTime; with 100 it sends 0, 18, 36, 54, 72 and
            // 90, then the end point.
            float xc = x/hisPoint.runTime;
            float yc = y/hisPoint.runTime;
            int startI = 0;
            while (startI<hisPoint.runTime){
                sendMotionEvent(3,new FPoint(hisPoint.x+startI*xc, hisPoint.y+startI*yc));
                mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                startI += moveTime;
                startI = Math.min(startI,hisPoint.runTime);
                Thread.sleep(moveTime);
            }
            sendMotionEvent(3,new FPoint(end.x, end.y));
            mapModeEventMap.put("morePointMove",end.x+","+end.y);
        }
    }

    /**
     * Moves the d-pad touch outward from its center in quarter-radius steps.
     */
    class DpadTimer extends CountDownTimer {
        private int keycode;
        private PointCoord coord;
        private int step = 0;

        public DpadTimer(long millisInFuture, long countDownInterval, int keycode, PointCoord coord) {
            super(millisInFuture, countDownInterval);

            // In portrait the d-pad directions are rotated by a quarter turn
            if (mOrientation == ScreenOrientation.PORTRAIT) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        this.keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        this.keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                }
            } else {
                this.keycode = keycode;
            }
            this.coord = coord;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // step grows to 4, so the touch moves 0.25 of the radius per tick up to the full
            // radius; left with x 0.2 and rx 0.1 reaches 0.1.
            step = Math.min(++step, 4);

            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x + coord.rx * (step * -0.25f), coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x + coord.rx * (step * 0.25f), coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (step * 0.25f)));
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (step * -0.25f)));
                    break;
            }
        }



        /**
         * Nothing happens at the end; the touch stays at the last step.
         */
        @Override
        public void onFinish() {
        }
    }

    /**
     * Records media volume changes for a running session.
     */
    private class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "==volumeChangeReceiver-----");
            // Ignored without a session or in the background.
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==volumeChangeReceiver appName isEmpty -----");
                return;
            }
        	if (isBackground) {
        		return;
			}
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                int volumeType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                // Only media stream changes count, after 2 s of quiet.
                if (volumeType == AudioManager.STREAM_MUSIC) {
                    mHmcpHandler.removeMessages(MSG_VOLUME_SEND);
                    mHmcpHandler.sendEmptyMessageDelayed(MSG_VOLUME_SEND, 2000L);
                }
            }
        }
    }

    /**
     * Tracks connectivity for a running session.
     */
    private class HmNetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "networkReceiver appName isEmpty -----");
                return;
            }
            // In the background only the network state is refreshed.
            if(isBackground){
                getCurrentNetType();
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                LogUtils.e(TAG, "currentNetType = "+currentNetType);
                if (networkInfo != null && networkInfo.isAvailable()) {
                    int type = networkInfo.getType();
                    LogUtils.e(TAG, "networkReceiver=>TYPE_WIFI== ok ===>" + type);
                    // Wi-Fi after mobile sends status 4; mobile after Wi-Fi sends status 5 with
                    // the tip.
                    if(type == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE){
                        UiMessageSend(StatusCallbackUtil.getCallbackData(4, ""));
                        CountlyUtil.recordEvent("12018");
                        SendSceneState.networkCuts(mListener, NetWorkState.ISWIFI);
                    }else if(type == ConnectivityManager.TYPE_MOBILE && currentNetType == ConnectivityManager.TYPE_WIFI){
                        UiMessageSend(StatusCallbackUtil.getCallbackData(5, getMetaInfoByKey("tips_change_wifi_to_4g")));
                        CountlyUtil.recordEvent("12017");
                        SendSceneState.networkCuts(mListener, NetWorkState.NOTWIFI);
                    }
                    // Recovery posts handler message 0, which sets isNetworkOk.
                    if(!isNetworkOk) {
                        mHmcpHandler.sendEmptyMessage(0);
                    }
                    // A type change stops a running speed test.
                    if(currentNetType != type) {
                        if (mFileDownloadUtil != null) {
                            mFileDownloadUtil.stopSpeedTest();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("status", "stop");
                                object.put("stopByApp", "0");
                                object.put("msg", "network change");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            CountlyUtil.recordEvent("13704", object.toString());
                        }
                    }
                    currentNetType = type;

                    // The new network info is stored.
                    ConfigUtil.updateNetInfo(getContext());
                } else {
                    // Lost network: the flag is cleared, then notifyNetworkChanged tears down.
                    LogUtils.e(TAG, "networkReceiver=>TYPE_WIFI==not ok");
                    isNetworkOk = false;
                    notifyNetworkChanged();
                    if (mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest();

                        JSONObject object = new JSONObject();
                        try {
                            object.put("status", "stop");
                            object.put("stopByApp", "0");
                            object.put("msg", "no network");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CountlyUtil.recordEvent("13704", object.toString());
                    }

                    SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
                }
            }
        }
    }
}
