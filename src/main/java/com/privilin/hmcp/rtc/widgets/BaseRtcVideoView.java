/*
 * Runs one cloud-play session over WebRTC: it collects launch parameters, asks the request manager
 * for a cloud service, and turns the server's operation-coded messages into player state, UI
 * messages and scene reports. A stream-address message (operation 5, 55, 57 or 62) goes through
 * playPreparation, which stores the signal, TURN, input and screen URLs. Once both the address and
 * the cloud service have arrived, start2Play opens the RTC stream, the input socket, the screen
 * ws-server socket and the transfer socket. Four countdown timers (token refresh, access
 * reconnect, address timeout, operation-5 wait) drive the retries; mPlayerState, curConnectState
 * and curCloudServiceState gate them, and 5 marks a finished session. Key, joystick and motion
 * events become either raw gamepad strings or mapped touch points for the instance, and held
 * points are cached so they can be released later.
 */
package com.privilin.hmcp.rtc.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.os.Build;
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

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.CommonPayload;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.GetSwitchStreamTypeResult;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.KeepAlivePayload;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.PauseServicePayload;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PlayTestData;
import com.privilin.hmcp.beans.PointCoord2;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.RecordCmdResult;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportBaseFailed;
import com.privilin.hmcp.beans.ReportGetStreamSuc;
import com.privilin.hmcp.beans.ReportInput;
import com.privilin.hmcp.beans.ReportSaasWSMessage;
import com.privilin.hmcp.beans.ReportScreenUrl;
import com.privilin.hmcp.beans.RequestPreCheck;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SdkStreamPayloadData;
import com.privilin.hmcp.beans.StateChangePayload;
import com.privilin.hmcp.beans.StopServicePayload;
import com.privilin.hmcp.beans.SwitchStreamTypeData;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.HmInputTransDevice;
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
import com.privilin.hmcp.listeners.OnGetSwitchStreamTypeResultListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.listeners.OnSendWsMessageListener;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.rtc.widgets.beans.RtcVideoDelayInfo;
import com.privilin.hmcp.rtmp.widgets.IHmcpIJKVideoView;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.DataUtils;
import com.privilin.hmcp.utils.DevDebugManager;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.HmIMEManager;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.SoftKeyBoardListener;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TimeUtil;
import com.privilin.hmcp.utils.TrackBallUtil;
import com.privilin.hmcp.utils.Utils;
import com.privilin.hmcp.utils.VolumeUtils;
import com.privilin.hmcp.utils.ping.PingManager;
import com.privilin.hmcp.websocket.WebSocketConnection;
import com.privilin.hmcp.widgets.CountDownTimer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.HmCameraWrapper;
import org.webrtc.haima.HmDataChannelDeviceSwitch;
import org.webrtc.haima.HmFrameDelayInfo;
import org.webrtc.haima.enums.RtcErrorType;
import org.webrtc.haima.listeners.HmPermissionCallback;
import org.webrtc.haima.listeners.HmPermissionChecker;

import tv.privilin.ijk.media.player.IMediaPlayer;

/**
 * Base video view for a cloud RTC session. It holds the session parameters, the operation and
 * message codes, and the state that maps gamepad and trackball input onto the stream. Subclasses
 * fill most of these fields.
 * <p>
 * 渲染画面View
 * <p>
 * 用于WebRTC的所有RTC都要继承BaseRtcVideoView
 * <p>
 * RTC video view that handles replay, stoken refresh with a retry limit, access reconnects, socket
 * teardown, and message sending over the access and ws-server sockets.
 * <p>
 * Dispatches server JSON messages by operation code into player state changes, scene reports and
 * UI callbacks. mPlayerState values used here are -3, -2, 0, 3, 4 and 5.
 * <p>
 * RTC video view built on IjkVideoView. It holds the queue and stream URLs and four countdown
 * timers (token refresh, reconnect, address timeout, Operation 5 wait), and it forwards control,
 * resolution and living requests to mRequestManager.
 * <p>
 * Video view for cloud play over RTC. It handles control requests, stream-type switching, screen
 * orientation for the keyboard, gamepad and keyboard forwarding, and recording over the instance
 * websocket.
 */
@SuppressWarnings("all")
public class BaseRtcVideoView extends IjkVideoView {
    private static final int DELAY_TIME_TO_REFRESH_STOKEN = 5000;

    private static final String TAG = BaseRtcVideoView.class.getSimpleName();

    /**
     * Each entry is a USB vendor id and product id pair. isGamePad matches a device against this
     * list first and only then falls back to looking for a HID interface.
     */
    protected static final GamePadId[] __GAME_PAD_LIST = {
            //Switch 1
            new GamePadId(8380, 21760)
    };

    /**
     * Set true by onGetCloudServiceSuccess and cleared by the queue, refuse-queue and kicked
     * operations and by showRetryPrompt. TIMER_RUN releases only while it is true, and
     * beginReconnect and doSwitchStreamType pass it to connect2Access as 1 or 0.
     */
    protected boolean isGetCloudServiceSuccess;

    protected String mRoomId;

    protected String mToken;

    /**
     * WebRTC connection parameters. playPreparation copies them from the payload's webRtcInfo, and
     * playForTesting copies them from test data. start2Play passes them to startPlay.
     */
    protected String mSignalUrl;
    protected String mSignalV2Url;
    protected String mCoTurnUrl;

    protected String mInstanceIP;

    /**
     * Set from the bundle's "orientation" on every play(Bundle) call. This happens before the
     * early return taken when a session is already named, so it is updated even when nothing else
     * is.
     */
    public ScreenOrientation screen;

    public String mAppName;

    /**
     * Message code posted by TimeOutTask when it gives up. The message object carries the error
     * JSON that the handler passes to release.
     */
    public final static int TIMER_RUN = 222;

    private static final boolean IS_RECORD_LIFE_CYCLE_EVENT = true;

    public static final String TIPS_MSG = "message";

    /**
     * The last point sent by DpadTimer. clearMapModeEvent sends a move and then an up at this
     * point for the "dpadDirection" entry.
     */
    protected FPoint dpadPoint;

    /**
     * At most one runs at a time: startDpadTimer creates a timer only while this is null, and
     * cleanDpadTimer cancels it and sets it back to null.
     */
    protected DpadTimer dpadtimer;

    protected boolean isJoypad2Dpad;

    /**
     * FIRST_FRAME_ARRIVAL and FRAME_COVER_OFF are values that mHmcpHandler switches on.
     * CLICK_BUTTON_REPLAY has the value 4, which is the handler case that calls reconnection.
     */
    public static final int FIRST_FRAME_ARRIVAL = 7;
    public static final int CLICK_BUTTON_REPLAY = 4;
    public static final int CLICK_BUTTON_NOINPUT = 6;
    public static final int FRAME_COVER_OFF = 11;

    //参数名
    public static final String APP_ID = "appId";
    /**
     * play(Bundle) and playRequest read and write these keys as literal strings rather than
     * through these constants, so renaming a constant does not change what is read or sent.
     */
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

    /**
     * Values of the "operation" field inside a type-2 server message; handleMessage switches on
     * them. Codes that have no case in that switch are logged and reported, and nothing else
     * happens.
     */
    public static final int OPERATION_INTERVAL_TIME = 1;  //发送信令时间间隔

    /**
     * Kicked (2) tears the session down with error callback 11. Game over (4) ends the session
     * only when the payload says finishByServer.
     */
    public static final int OPERATION_KICKED = 2;  //账号被踢
    public static final int OPERATION_GAME_OVER = 4;  //游戏结束

    public static final int OPERATION_HMCP_ERROR = 3;  //哈迈错误
    /**
     * Operation 5 falls through into the shared stream handling of operation 55. Setting
     * isOperationStreamUrlReceived makes any later operation 62 be ignored.
     */
    public static final int OPERATION_STREAM_URL = 5;  //视频流地址

    /**
     * On operation 62 the view prepares the stream with apkType 1, which keeps video and sound
     * off, and starts the WaitOperationFive timer until operation 5 arrives.
     */
    public static final int OPERATION_STREAM_URL_PRE = 62;  //预创建视频流地址

    /**
     * Queue (6) leaves mPlayerState at -2 once the queue UI message has been sent. Refuse (7) sets
     * state 4 and closes the sockets.
     */
    public static final int OPERATION_QUEUE = 6;  //加入排队
    public static final int OPERATION_REFUSE_QUEUE = 7;  //拒绝排队
    public static final int OPERATION_INSTANCE_CRASH = 8;  //实例服务器崩溃
    public static final int OPERATION_WAITING = 9;  //实例等待
    public static final int OPERATION_INSTANCE_INITIATING = 10;  //实例正在初始化
    /**
     * Handled by setting mPlayerState to 0, sending UI message 8 and a wait scene. The token timer
     * itself is driven by refreshStoken and RefreshStokenTask.
     */
    public static final int OPERATION_REFRESH_STOKEN = 11;  //刷新stoken
    public static final int OPERATION_SWITCHING_RESOLUTION = 12;  //切换分辨率

    public static final int OPERATION_RESUME_SAAS_SERVER = 13;  //服务恢复

    /**
     * Maintenance codes 14, 15 and 16 each send a maintenance scene. Only 16 sets
     * SASS_SERVER_MAINTENANCE, which stops the socket reconnect paths until the input socket
     * connects again.
     */
    public static final int OPERATION_READY_PAUSE_SAAS_SERVER = 14;  //服务即将开始维护
    public static final int OPERATION_PAUSE_SAAS_SERVER = 15;  //服务进入维护
    public static final int OPERATION_PAUSED_SAAS_SERVER = 16;  //服务维护中

    /**
     * Crash (18) and restart (19) are handled the same way: both send the game-restart scene and
     * nothing else.
     */
    public static final int OPERATION_GAME_CRASH = 18;  //游戏崩溃
    public static final int OPERATION_GAME_RESTART = 19;  //游戏重启

    public static final int OPERATION_FORCED_OFFLINE = 22;  //账号被挤掉

    public static final int OPERATION_OPEN_MORE_SAME_GAME = 21;  //不允许启动多个同样游戏
    public static final int OPERATION_GAME_ARCHIVING = 32;  //游戏存档中

    public static final int OPERATION_GAME_TIME_COUNT_DOWN = 35;  //游戏剩余时长
    public static final int OPERATION_GAME_TIME_HIGHLIGHT = 37;  //游戏剩余时间
    public static final int OPERATION_GAME_TIME_UPDATE = 36;  //游戏时长刷新信号
    public static final int OPERATION_NO_INPUT_TIMEOUT = 40;  //无操作超时

    /**
     * Keep-alive results go to mRequestKeepAliveListener. If that listener is null, the message is
     * reported and dropped.
     */
    public static final int OPERATION_KEEP_ALIVE_TIME_START = 41;  //开始保活计时
    public static final int OPERATION_KEEP_ALIVE_TIME_UP = 42;  //剩余可保活时间
    public static final int OPERATION_KEEP_ALIVE_TIME_STOP = 43; //停止保活

    public static final int OPERATION_NET_TRACE_ROUTE = 45;  //网络路由追踪

    public static final int OPERATION_TOAST_NO_INPUT = 50; //无操作提示
    public static final int OPERATION_START_LIVING = 51;  //开始直播
    public static final int OPERATION_PIN_CODE = 52;      //PIN码
    public static final int OPERATION_STOP_LIVING = 53;   //停止直播

    /**
     * Lost control (54) calls controlLost. Get control (55) shares the operation-5 stream path and
     * also reports the result of the control request. Exchange control (57) swaps to a new stream
     * when the payload carries valid RTC data.
     */
    public static final int OPERATION_LOST_CONTRON = 54;   //失去控制权
    public static final int OPERATION_GET_CONTRON = 55;   //取得控制权
    public static final int OPERATION_EXCHANGE_CONTROL = 57;   //交换控制权

    /**
     * Routed to doStateChangeReason, which ends the session with status 42 and sets mPlayerState
     * to 5.
     */
    public static final int OPERATION_STATE_CHANGE_REASON = 58;   //实例状态变化的原因

    public static final int OPERATION_DEBUG_SWITCH = 100;  //调试开关

    public static final int OPERATION_NETWORK_ERROR = 999;  //网络错误

    public static final int OPERATION_QUEUING = 1000;  //排队中

    public static final int OPERATION_TOAST_TIMEOUT = 99;  //仅弹窗超时信息

    /**
     * mHmcpHandler handles 0 only by setting isNetworkOk back to true (the network receiver posts
     * it when the network returns) and handles 1 by calling release(true).
     */
    public final static int MSG_HMCP_REPLAY = 0x00;
    public final static int MSG_HMCP_STOP = 0x01;
    public final static int MSG_HMCP_GAMEOVER = 0x02;
    public final static int MSG_HMCP_REFRESH_STOKEN = 0x03;
    /**
     * The message object must be a Float; sendScreenBrightness supplies
     * Constants.SCREEN_BRIGHTNESS.
     */
    public final static int MSG_SET_SCREEN_BRIGHTNESS = 0x08;
    public final static int MSG_SHOW_SCREEN_SHOT = 0x09;
    public final static int MSG_HIDE_SCREEN_SHOT = 10;

    /**
     * 0x16 is 22. VolumeChangeReceiver debounces on this code, and the FRAME_COVER_OFF case falls
     * through into it.
     */
    public final static int MSG_VOLUME_SEND = 0x16;

    /**
     * Read from the bundle key "action" and passed on unchanged in the playRequest bundle.
     */
    private String mAction;

    //手柄连接和断开状态事件标识
    /*****************************手柄事件********************************/
    //手柄连接与断开
    public final String GAMEPAD_CONNECTED = "startGamePad:";
    /**
     * The same "startGamePad:" literal is what onInstanceConnected, onKeyDown, onKeyUp and
     * onGenericMotionEvent send to the instance.
     */
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";

    //本地缓存手柄操作事件
    /******************button mapping mode**************************************/
    //操作mapping
    //十字键缓存
    public final String CACHE_EVENT_DPAD_DIRECTION = "dpadDirection";
    /**
     * These literals are also used directly as keys of mapModeEventMap by cacheModeMapEvent,
     * clearMapModeEvent and the input threads.
     */
    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";
    //摇杆缓存
    public final String CACHE_EVENT_TRACKBALL_LEFT = "trackBallL";
    public final String CACHE_EVENT_TRACKBALL_RIGHT = "trackBallR";
    //右摇杆移动操作
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE = "trackBallRMove";//右摇杆抬起事件
    /**
     * These literals are the keys of downEventMap written in the GAMEPAD_MODE_NONE branch of
     * processJoystickInput.
     */
    public final String GAME_PAD_EVENT_TRACKBALL = "gamePadTrackBallL";
    public final String GAME_PAD_EVENT_TRACKBALR = "gamePadTrackBallR";
    public final String GAME_PAD_EVENT_ABS = "gamePadABS";

    //多点触控事件
    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";

    /**
     * "1" for connected and "0" for disconnected.
     */
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";

    //手柄事件暂时缓存map
    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();//映射模式下的map,存储的是摇杆转换的按键
    /**
     * Filled only from a versioned mapping. Keys are Android key codes. Keys 999, 998 and 993 hold
     * the left stick, right stick and direction pad, 994 to 997 are the direction buttons, and an
     * Fn combination is stored under fnKeyCode * 1000 + keyCode.
     */
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<>();//映射模式下的map,存储的是摇杆转换的按键

    //处理功能键的集合
    protected ArrayList<Integer> fnList = new ArrayList<>();

    /**
     * Replaced every time the left stick returns to centre, so only the newest return sends the
     * deferred up event.
     */
    protected TrackBallTask mTrackBallTask;
    /**
     * Non-null only while the right stick is held in move mode. sendTrackBallRMove stops it and
     * sets it back to null.
     */
    protected TrackBallRMoveThread moveThread;

    /**
     * When a mapping is loaded, a zero rx becomes 0.1 and a zero ry becomes 0.18, so a mapping
     * with no radius still moves the stick point.
     */
    protected PointCoord mTrackBallL = null;    //左摇杆
    // 右摇杆模式
    protected PointCoord mTrackBallR = null;    //右摇杆
    /**
     * Used only when no right stick is mapped. It records the origin (oX, oY) and the current
     * point of one pressed mapped button; keyCode 0 means no button holds it, and the hat axes
     * nudge the point while it is held.
     */
    protected PointCoord mTrackBallRZ = new PointCoord();  //右摇杆的Z轴
    protected PointCoord buttonDirection = null; //十字键

    //右摇杆在操作
    protected boolean mTrackBallRMove = false;   //转换右摇杆，移动鼠标用

    //鼠标移动速度
    protected float moveSpeed = 0.04f;//映射模式下的移动速度

    /**
     * One of the GAMEPAD_MODE_* values. It starts as NONE, becomes MAP when mapping JSON arrives,
     * and setButtonMappingMode can overwrite it with any value.
     */
    protected int mCurrentInputMode;

    /**
     * Set only from the result of sending "startGamePad:", so a failed send is retried by the next
     * gamepad event.
     */
    protected boolean gamepadEventDetected = false;//是否检测到游戏手柄事件

    protected boolean mFnDown = false; //功能键Fn

    /**
     * 0 means idle, 1 means deflected (pressed), and 2 means back at centre with the up event
     * waiting for TrackBallTask.
     */
    protected int mAxisStatus = 0;//十字键状态
    /**
     * 1 means the right stick is pressed. It is set to 2 on release, and any value other than 1
     * means the next deflection presses again.
     */
    protected int mAxisStatusR = 0;//右摇杆十字键状态

    protected UserInfo mUserInfo;

    /**
     * Used by the unversioned mapping: the direction button currently held down through the hat
     * axes, or null.
     */
    protected PointCoord mHatCoord = null;//本地缓存上下左右方向值
    /**
     * Used by the versioned mapping: the 994 to 997 code currently held down through the hat axes,
     * or 0.
     */
    protected int pointCode = 0;
    /**
     * Last axis values seen in GAMEPAD_MODE_NONE. A command is sent only when one of them changes,
     * so repeated identical samples are not sent again.
     */
    protected float mLastX = 0.0f;
    protected float mLastY = 0.0f;
    protected float mLastZ = 0.0f;
    protected float mLastRZ = 0.0f;
    protected float mLastHatX = 0.0f;
    protected float mLastHatY = 0.0f;
    /**
     * Play time taken from the bundle or the play overloads and sent as "playTime" in playRequest.
     */
    private long mHPlayTime;
    protected String mappingVersion;

    /**
     * Updated by getCurrentNetType, the network receiver and handler message 0. The input and
     * screen socket disconnect handlers, refreshTransferToken and notifyNetworkChanged read it.
     */
    public boolean isNetworkOk = true;

    /***************** 网络获取 Start*******************/
    protected int mWsReconnectCount = 0;

    /**
     * Each refresh appends "(count:cause)", for example "(0:MediaPlayer onError)(1:InstanceSocket
     * connect lost)". The text is reported as rootCause when the limit is hit and cleared when the
     * first frame arrives.
     */
    protected String mResfreshStokenReasons = "";

    public static final int MAX_CONNECT_WS_SERVER_COUNT = 5;
    /**
     * Separate from the static MAX_CONNECT_WS_SERVER_COUNT.
     */
    protected final int SAAS_WS_MAX_TIMES = 5; //重新调用 saas WS的最大次数
    /**
     * Separate from mWsReconnectCount's limit SAAS_WS_MAX_TIMES; onResponse compares only against
     * SAAS_WS_MAX_TIMES.
     */
    protected final int SAAS_WS_DELAY = 2;      //调用 saas WS 的间隔
    /***************** 网络获取 End*******************/
    //输入设备类型
    public final static int INPUT_DEVICE_NONE = 0;
    /**
     * Values reported to the listener through sendInputDevice: mouse events report 2, joystick
     * moves report 3, and a virtual-gamepad status 200 in a forwarded message reports 4.
     */
    public final static int INPUT_DEVICE_REMOTE_CONTROL = 1;
    public final static int INPUT_DEVICE_KEY_MOUSE = 2;
    public final static int INPUT_DEVICE_GAMEPAD = 3;
    public final static int INPUT_DEVICE_VIRTUAL_GAMEPAD = 4;

    /**
     * The last device type reported to the listener. It starts at NONE, so the first real device
     * is always reported once a listener exists.
     */
    protected int mCurrentInputDevice = INPUT_DEVICE_NONE;

    /**
     * -1 means not set. playRequest sends max(mBitRate, (int) mInternetSpeed) as "bitRate"; with
     * mBitRate 0 and speed -1 that gives 0.
     */
    public float mInternetSpeed = -1;
    /**
     * -1 means the app did not pick a resolution. It is sent as "resolutionId".
     */
    public int mSelfResolutionId = -1;

    /**
     * Stored by startPlay(boolean), which passes it to mRequestManager.setIsAhead.
     */
    private boolean mIsAhead = false;

    //映射
    public static final int INPUT_DEVICE_OPERATION_TYPE_BUTTON = 1;
    /**
     * Operation types sent alongside an input device: 1 for buttons and 3 for virtual touch.
     */
    public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_BUTTON = 2;
    public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH = 3;


    // 手柄模式
    public static final int GAMEPAD_MODE_NONE = 1;
    /**
     * Only NONE and MAP have their own branches in the joystick and key handlers. With any other
     * mode, onKeyDown and onKeyUp send keyboard events and joystick moves send nothing.
     */
    public static final int GAMEPAD_MODE_MOUSE = 2;
    public static final int GAMEPAD_MODE_MAP = 4;
    public static final int GAMEPAD_MODE_DPAD = 5;


    /**
     * The "status" value inside a forwarded application message that triggers a virtual-gamepad
     * input-device report.
     */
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

    /**
     * Defaults to true when the bundle has no "archived" key, and the direct play overload always
     * sets it to true.
     */
    private boolean mArchived;
    private String mArchiveFromBid;
    private String mArchiveFromUserId;
    private String mAppChannel;
    private int mAppId;

    private int mNoInputLimitTime;
    private int mPriority;

    /**
     * Unversioned mapping used by processKey, getMapPointCoord and mappingProcessDpad.
     * getMapPointCoord reads it without a null check, so it must be set before a mapped button
     * reaches that method.
     */
    protected ButtonMappings mCurrentButtonMappings;

    /**
     * Parses mapping JSON in initButtonMappings. An empty version string from it selects the
     * unversioned path.
     */
    protected ButtonMappingUtil buttonMappingUtil;

    private String mUserDeviceInfo;

    protected int mBandWidthPeriod;
    protected int mBandWidthPeak;
    protected int mDecodeTimePeriod;
    protected int mFPSPeriod;

    /**
     * Resolution text in "WxH" form from the stream payload; playPreparation splits it into
     * streamWidth and streamHeight. An empty value turns off the portrait width fitting in
     * onMeasure.
     */
    protected String screenResolution;

    private String mExtraId;

    /**
     * Copied from the stream payload and returned by getQRCodeData.
     */
    protected String encryption;

    /**
     * Set by setExtraData and passed to the request manager by playRequest.
     */
    private IntentExtraData mExtraData;

    private String mUid;
    private String mPayStr;
    private String mProtoData;
    /* 客户端时间和服务端时间的差值 */
    private int mClockDiffUse = 0;

    private String mComponentName;
    private int mComponentType;

    /**
     * Set by setConfigInfo and passed to the request manager by playRequest.
     */
    private String mConfigInfo;
    /**
     * 是否允许兼容 IPV6 的流推送
     */
    private boolean mIsAllowCompatibleIPV6 = false;
    /**
     * play(Bundle) overwrites it with the bundle's float array. When the bundle has no such key,
     * the field becomes null and null is sent on.
     */
    private float[] mCutOutsHeightPercent = {0F, 0F};// 0->top 1->bottom

    /**
     * Taken from HmcpManager.getInstance at init and refreshed in playInternal and startPlay.
     */
    private HmcpManager mHmcpManager;

    /**
     * 是否交换了左右键
     * 含义： true-交换，false-未交换
     */
    private boolean isExchangeControl = false;


    /**
     * Set in play(Bundle) and consumed by the first instanceConnect, so the StopIME command goes
     * out once per play call rather than on every input-socket reconnect.
     */
    private boolean sendStopIMEOneShot = false;

    /**
     * 开播
     */
    private OnLivingListener mOnLivingListener;

    /**
     * Must be set before changeStreamType runs, because that method calls it without a null check.
     */
    private OnStreamTypeChangeListener mOnStreamTypeChangeListener;

    private OnContronListener mOnContronListener;

    /**
     * Each field below holds the current timer of one kind. startTimer cancels the old one before
     * creating a new one, and cleanTimer cancels all four.
     */
    private RefreshStokenTask mRefreshStokenTask;

    /**
     * 云手机环境的实例层状态，ELivingCapabilityStatus.UNKNOWN-未上报
     */
    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;

    /**
     * Fires when no stream address arrived in time; see TimeOutTask.onFinish.
     */
    private TimeOutTask mTimeOutTask;

    private ReconnectAccess mReconnectAccess;

    private WaitOperationFive mWaitOperationFive;

    /**
     * Used only to stop a running speed test on stop and on network changes.
     */
    private FileDownloadUtil mFileDownloadUtil;

    /**
     * 使用验证中控功能
     */
    private TransferHelper mTransferHelper = null;

    /**
     * Handler for the screen ws-server socket. Binary frames go to notifyCapScreen and text frames
     * to wsServerMessageDispatcher; on connect it starts recording, sensors, the IME list request,
     * the orientation report and the screen monitor, in that order.
     */
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler =
            new WebSocketManager.SimpleInstanceConnectionHandler() {

        @Override
        public void onMessage(byte[] data, boolean isBinary) {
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
            sendWsMessageRecord("START_RECORD");
            initSensor();
            //屏幕websocket: 连接成功后,获取键盘分布数据
            requestIMEList();
            //连接ws成功后,发送屏幕信息给服务器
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
            // Recording is stopped before anything else is decided, so an in-progress recording
            // never outlives the screen socket.
            RecordHelper.getsInstance().stop(true);
            LogUtils.i(TAG, "==== connectWsServer onDisconnect====");
            // The token decision is taken before the branches below, so it is made even when no
            // reconnect follows.
            // Computed before any reporting so the refresh decision does not depend on which
            // branch runs.
            boolean isRefreshStoken = isNeedRefreshStoken(1);
            String reconnectFail = "";
            // The report text names the attempt number only once at least one reconnect has been
            // tried; mInstanceWsReconnectCount is reset to 0 in playPreparation.
            if (mInstanceWsReconnectCount > 0) {
                reconnectFail = String.format(Locale.getDefault(), "第 %s 次重连失败", mInstanceWsReconnectCount);
            }
            ReportBaseError errInfo = new ReportBaseError(code + "", reason + "," + reconnectFail);
            // In the background nothing is reported or reconnected; only stopSensor at the end
            // still runs.
            if (!isBackground) {
                CountlyUtil.recordEvent("12403", JsonUtil.toJsonString(errInfo));
                if (isNetworkOk) {
                    CountlyUtil.recordEvent("12404",
                            JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(mVInputUrl))));
                    // SASS_SERVER_MAINTENANCE 为true时服务器维护,不做重连
                    if (!SASS_SERVER_MAINTENANCE) {
                        // A value of 5 in either state means the session is finished, and then the
                        // socket is left closed.
                        if (mPlayerState != 5 && mCurrentState != 5) {
                            /******************* 以下为 InstanceWsServer Socket 断开后的处理 **********************/
                            // A token refresh takes the place of a direct reconnect: state is reset
                            // and the socket is dropped first.
                            if (isRefreshStoken) {
                                resetState();
                                CountlyUtil.recordErrorEvent("screen disconnected and refresh stoken");
                                disconnectSocketIo(false, true, false);
                                refreshStoken(0, "InstanceWsServer Socket connect lost", false);
                                LogUtils.d(TAG, "refresh token");
                            } else {
                                disconnectSocketIo(false, true, false);
                                // The reconnect is posted 30 ms later on mHandler. stop removes
                                // all of mHandler's callbacks, which cancels a pending reconnect.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mInstanceWsReconnectCount++;
                                        connectWsServer(screenUrl);
                                    }
                                }, 30);
                            }
                        }
                    }
                } else {
                    CountlyUtil.recordEvent("12305", JsonUtil.toJsonString(errInfo));
                }
            }
            // Runs on every path, including the background and no-network paths.
            stopSensor();
        }

    };

    /**
     * Both receivers are registered on the application context and kept in these fields so they
     * are registered once and can be unregistered.
     */
    private BroadcastReceiver networkReceiver;

    private BroadcastReceiver volumeChangeReceiver;

    /**
     * When true, playRequest adds "is_change_stream_type" to the request bundle. startPlay clears
     * it before a fresh play.
     */
    private boolean isChangeStreamType;

    /**
     * control
     */
    private boolean isBackground = false;

    /**
     * The last prompt text chosen by chooseMsg for a UI message or error callback.
     */
    private String promptMsg;

    /**
     * Set in start2Play only when mIsFirstGetCloudService is true. Scene stop and timeout reports
     * divide the elapsed milliseconds since this time by 1000 to get seconds.
     */
    private long startPlayTime;

    /**
     * A ConnectivityManager network type, or -1 for none. The network receiver compares it with
     * the new type to detect Wi-Fi to mobile switches.
     */
    private int currentNetType = -1;

    /**
     * A fixed view size from the bundle. 0 means not set; the size is reported only when both
     * values are non-zero.
     */
    private int mViewResolutionWidth;
    private int mViewResolutionHeight;

    // 计时类，执行摇杆抬起事件
    class TrackBallTask extends CountDownTimer {

        /**
         * The total time and the tick interval are the same value, so the timer effectively acts
         * as one delayed onFinish.
         */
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
            // deferred up event for the left stick
            // The lift is sent only while the stick is in state 2. Resetting to 0 makes a repeated
            // finish do nothing.
            switch (mAxisStatus) {
                case 2:
                    sendMotionEvent(2, mTrackBallL);
                    cacheModeMapEvent(2, 0, 0, mTrackBallL);
                    mAxisStatus = 0;
                    break;
            }
        }
    }

    // 等待操作5的定时器
    /**
     * 等待取得控制权超时后重新申请
     * <p>
     * Started by startTimer with operate 3. Ticks are ignored; only expiry matters.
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
            // Once mPlayerState is 5, expiry does nothing, so no new cloud service request is
            // made.
            if (mPlayerState == 5) {
                LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
                return;
            }
            //未取得控制权时重新申请
            // If control was not obtained before expiry, state is rebuilt and the cloud service is
            // requested again.
            // Only when control was not obtained: prepare again, then request the session again.
            if (!isGetContron) {
                LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
                // The local reset runs first. If mRequestManager is null, the reset is the only
                // thing that happens and no new request goes out.
                //自动调用211
                rePreparation();
                if (mRequestManager != null) {
                    mRequestManager.getReCloudServiceRequestV2();
                }
            }

        }
    }

    //===================重连查询接口===================================//
    /**
     * 计时结束后开始重连
     * <p>
     * Started by startTimer with operate 1. Ticks are ignored; expiry begins the reconnect.
     */
    class ReconnectAccess extends CountDownTimer {

        /**
         * A non-positive delay makes it expire at once, so reconnectAccess can reuse the same path
         * with a 2000 ms delay.
         */
        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            beginReconnect();
        }
    }

    /**
     * The error code that setErrorListener treats as an RTC connect timeout. Instead of refreshing
     * the token, it asks whether the stream should switch type.
     */
    private static final int RTC_CONNECT_TIMEOUT_ERROR = -2;

    /** 维护标志位 */
    private boolean SASS_SERVER_MAINTENANCE;// SASS服务器是否维护

    //鼠标显示间隔
    protected int SHOW_MOUSE_TIME = 500;

    //多点触控是否在执行，true 执行中
    protected boolean morePointIsRun;//多点触控沿模板提交正在执行

    private float mSpeed = 0;

    /**
     * Runs on the main looper, so view calls such as setVisibility and requestFocus are made from
     * messages posted by timers, receivers and socket callbacks.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if (mPlayerState > 3) {
                        boolean wasNetworkOk = isNetworkOk;
                    }
                    // The network flag is cleared to true whatever mPlayerState is.
                    // Whatever the player state, the network flag is set back to true here.
                    isNetworkOk = true;
                    break;
                case 1:
                    release(true);
                    break;
                case 4:
                    reconnection();
                    break;
                // The view becomes visible and focusable only now. If the soft keyboard is
                // showing, focus moves on to mHideView so text input keeps going there.
                case FIRST_FRAME_ARRIVAL:
                    setVisibility(View.VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    LogUtils.i(TAG, "第一帧到达:判断键盘状态");
                    if (mHmIMEManager.isShowInput()) {
                        mHideView.requestFocus();
                    }
                    break;
                case MSG_SET_SCREEN_BRIGHTNESS:
                    // message.obj must be a Float here; any other type throws ClassCastException.
                    // msg.obj must be a Float here: any other type throws ClassCastException and
                    // null throws NullPointerException.
                    setScreenBrightness(((Float) message.obj).floatValue());
                    break;
                case MSG_HIDE_SCREEN_SHOT:
                    hideScreenShot();
                    break;
                // Sent when the first frame arrives on a reconnected stream or with apkType 2. It
                // restores video, and sound unless muted, and clears isReconnectStream.
                case FRAME_COVER_OFF:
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
                    isReconnectStream = false;
                    // 重连开启视频后同样上报当前音量
                    // falls through: the current media volume is reported as well
                case MSG_VOLUME_SEND:
                    CountlyUtil.recordEvent("13425",
                            "volume change:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
                    break;
                case TIMER_RUN:
                    // The release only happens after the cloud service was fetched. mPlayerState
                    // is set to 4 after release, so it overrides whatever state release leaves
                    // behind. message.obj must be non-null.
                    // Only after a cloud service was obtained; msg.obj must be non-null, and its
                    // text is passed to release before the state becomes 4.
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

    //横向时 鼠标的位置
    protected float mouseX = -1.0f;
    /**
     * Mouse position in landscape; -1 means no position yet.
     */
    protected float mouseY = -1.0f;

    /** 流媒体连接地址 */
    /**
     * 队列
     */
    protected String screenUrl;
    /**
     * Input socket URL from the stream payload. playPreparation also parses it for the board type.
     */
    protected String mVInputUrl;//游戏输入通道地址;


    /**
     * Stream size parsed from screenResolution. Both stay 0 until a resolution arrives, and
     * onMeasure then uses its fallback formula.
     */
    private int streamWidth = 0;
    private int streamHeight = 0;

    /**
     * Reused by onDraw on every draw.
     */
    Paint paint = new Paint();

    /**
     * All three constructors call init after the superclass constructor, so the listener and the
     * camera permission checker are set up however the view is inflated.
     */
    public BaseRtcVideoView(Context context) {
        super(context);
        init(context);
    }

    public BaseRtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseRtcVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected IWebSocket getWebSocket() {
        return mWebSocketManager;
    }

    @Override
    protected boolean isUploadAudioByStreamer() {
        if (null != mHmRtcAdapter) {
            return mHmRtcAdapter.isRtcUploadAudioChannelAvailable();
        }
        return false;
    }

    @Override
    protected String getUploadUrl() {
        return screenUrl;
    }

    @Override
    protected String getDownloadUrl() {
        return screenUrl;
    }

    private void init(Context context) {
        // The listener is taken from the context first, and setHmcpPlayerListener can replace it
        // later.
        LogUtils.d("HmcpUIManager", "HmcpVideoView.init");
        mHmcpManager = HmcpManager.getInstance();
        //初始化view
        initView(context);

        PingManager.getInstance().setContext(context.getApplicationContext());
        mCurrentInputMode = GAMEPAD_MODE_NONE;

        HmCameraWrapper.getInstance().registerPermissionChecker(new HmPermissionChecker() {
            @Override
            public boolean checkPermissionResult(String permission) {
                // The checker reports true only when the permission is granted. Any permission
                // other than camera or microphone is reported as false.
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
        // Empty or missing mapping JSON leaves the input mode and the existing mappings unchanged.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        // Loading any non-empty mapping switches to map mode, even if the user had chosen another
        // mode before.
        mCurrentInputMode = GAMEPAD_MODE_MAP;
        buttonMappingUtil = new ButtonMappingUtil();
        //解析json串，获取映射的值
        buttonMappingUtil.initButtonMappings(jsonStr);
        mappingVersion = buttonMappingUtil.getVersion();
        if (TextUtils.isEmpty(mappingVersion)) {
            //默认值（兼容无版本号场景）
            setButtonMapping(buttonMappingUtil.getButtonMapping());
        } else {
            mappingEventMap = buttonMappingUtil.getMappingEventMap();
            // 999, 998 and 993 are the mapping's reserved keys for the left stick, the right stick
            // and the direction pad.
            mTrackBallL = mappingEventMap.get(999);
            mTrackBallR = mappingEventMap.get(998);
            buttonDirection = mappingEventMap.get(993);
            if (mTrackBallL != null) {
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
                // A right stick speed of 0 means it drags a touch point around its centre; any
                // other value makes it move a point continuously at that speed (see
                // TrackBallRMoveThread).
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
        // A null mapping is ignored and the previous mapping stays in place. The stick defaults
        // match the versioned path in initButtonMappings.
        if (buttonMapping != null) {
            mCurrentButtonMappings = buttonMapping;
            mTrackBallL = mCurrentButtonMappings.trackBallL;//左摇杆
            mTrackBallR = mCurrentButtonMappings.trackBallR;//右摇杆
            buttonDirection = mCurrentButtonMappings.buttonDirection;
            if (mTrackBallL != null) {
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
        // The mode change is refused only when the game has not started and a template run is
        // still in progress; in every other case the mode is stored and true is returned.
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
        // When the host context is not a listener, only an error is logged, and callbacks stay off
        // until setHmcpPlayerListener is called.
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
        // Shares one cloudPlayInfo between the socket manager and the request manager, so both
        // update the same status object.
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
        // registerReceiver skips any receiver that is already registered, so attaching the view
        // again does not register twice.
        registerReceiver();
        mHmRtcAdapter.registerPermissionHandler(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Receivers are removed on detach. play(Bundle) registers them again, so a view that is
        // detached and then played again still receives broadcasts.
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
        // Every lifecycle event is recorded with the full status snapshot from currentStatusInfo.
        CountlyUtil.recordEvent("12301", eventName + " ; " + currentStatusInfo());
    }

    protected String currentStatusInfo() {
        // Produces "name = value; " pairs in a fixed order, for example "mCloudId = abc;
        // isBackground = false; ...". Manager fields appear as their toString output or "null".
        StringBuilder sb = new StringBuilder();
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
        // UI message 35 is sent before anything is torn down.
        recordLifeCycleEvent("pauseGame");
        UiMessageSend(35, "");
        turnOffSound();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Setting curConnectState to 5 before release makes resetState keep it at 5, so
        // refreshStoken, beginReconnect and the socket disconnect handlers will not revive the
        // session.
        curConnectState = 5;
        release(true);
    }

    @Override
    public void restartGame(int playUrlTime) {
        recordLifeCycleEvent("restartGame");
        // Clears the paused state 5 so reconnect paths work again. A replay follows only when
        // mPlayerState is 3 or lower, or when scene 1 (added by the interval-wait and waiting
        // operations) is still set.
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(playUrlTime);
        }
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
        // Nothing happens unless the stream was closed when the view stopped; the same guard
        // applies in onResume, onPause and the end of onStop.
        if (!closeStream) {
            return;
        }
        LogUtils.i(TAG, "===onRestart ====" + mPlayerState);

        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(playUrlTime);
        }
        showScreenShot();
        // Example: after a server game over, mPlayerState is 5 and scene 1 is cleared, so only the
        // screenshot is shown and no replay starts.
        if (mPlayerState <= 3 || queryScene(1L)) {
            rePlay();
        }
    }


    @Override
    public void onStart() {
        recordLifeCycleEvent("onStart");
        // Returning from the background cancels the exit-queue timer started in onStop.
        if (isBackground) {
            CountlyUtil.recordEvent("13425",
                "app back to the foreground:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
            cancelExitQueueInBGTimer(ExitQueueInBGCancelType.ENTER_FRONT);
        }
        isBackground = false;

        CountlyUtil.recordEvent("12040");
    }

    @Override
    public void onResume() {
        recordLifeCycleEvent("onResume");
        if (!closeStream) {
            return;
        }

        LogUtils.i(TAG, "===onResume====");

        turnOnSound();

        // Unlike restartGame, the wake lock is acquired here without checking whether it is
        // already held.
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

    }

    @Override
    public void onStop() {
        recordLifeCycleEvent("onStop");

        // The exit-queue timer starts on every stop, even when the stream stays open.
        startExitQueueInBGTimer();

        // Waits at most 500 ms for the screenshot taken in onPause before the EGL surface is
        // unbound. A timeout or interrupt is only logged.
        if (screenShotCompletionLatch != null) {
            try {
                screenShotCompletionLatch.await(500L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LogUtils.e(TAG, "Screen shot timeout");
            } finally {
                LogUtils.e(TAG, "Screen shot completed!");
            }
        }
        unbindEGLSurface();

        // isBackground becomes true before the closeStream check, so receivers and socket
        // callbacks stop acting even when the stream stays open.
        isBackground = true;
        CountlyUtil.recordEvent("12041");

        stopSensor();
        unregisterScreenMonitor();
        if (!closeStream) {
            return;
        }

        LogUtils.i(TAG, "===onStop====");
        // Marks the session as paused before release so no timer or socket callback starts it
        // again.
        curConnectState = 5;
        release(true);
        cleanTimer();
        RecordHelper.getsInstance().stop(true);

        CountDownUtil.cancel("cidCacheTimer", getContext());
    }

    @Override
    public void onDestroy() {
        recordLifeCycleEvent("onDestroy");

        // The request manager's listener is removed first so that no late response calls back into
        // a view being destroyed.
        if (mRequestManager != null) {
            LogUtils.i(TAG, "=====cancelRetryTimer====");
            mRequestManager.setHmcpSaasRequestListener(null);
            mRequestManager.cancelRetryTimer();
        }

        cleanTimer();
        // stop clears mAppName and quits the managers. The handler's pending messages are removed
        // afterwards, so a queued TIMER_RUN or volume message never runs.
        stop();
        mHmcpHandler.removeCallbacksAndMessages(null);

        if (mHmcpManager != null) {
            mHmcpManager.stopTraceRoute();
            mHmcpManager.stopNetPing();
        }
        mOnLivingListener = null;
        mOnContronListener = null;
        // RTC is disconnected before super.onDestroy. cloudPlayInfo and the listeners are cleared
        // only after the superclass has finished.
        disconnectRtc(true);

        super.onDestroy();
        cloudPlayInfo = null;
        mListener = null;
        mCloudOperationListener = null;

    }

    @Override
    public void stopAndDismiss(Activity activity, int minTime) {
        // The minimum archive time is a static field read by the request manager, so it must be
        // set before release stops the cloud service.
        HmcpRequestManager.mArchiveMinSeconds = minTime;
        release();
        if (activity != null) {
            activity.finish();
        }
    }

    private void registerReceiver() {
        // 监听网络
        if (networkReceiver == null) {
            LogUtils.i(TAG, "=====registerReceiver===========");
            CountlyUtil.recordEvent("12304", "network broadcast register");

            networkReceiver = new HmNetworkBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }
        // 系统音量变化
        if (volumeChangeReceiver == null) {
            LogUtils.i(TAG,"=====registerReceiver===========");
            volumeChangeReceiver = new VolumeChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            getContext().getApplicationContext().registerReceiver(volumeChangeReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        // The field is cleared only when unregistering succeeds; after a failure it keeps the old
        // receiver, and registerReceiver will not register a new one.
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
    public void setUserInfo(UserInfo userInfo) {
        // A null user info throws a RuntimeException rather than being ignored.
        if (userInfo == null) {
            throw new RuntimeException(getContext().toString() + " must set userInfo");
        } else {
            LogUtils.i(TAG, "===setUserInfo====" + userInfo.toString());
            mUid = userInfo.userId;
            // The user id is also copied into a static field of CountlyUtil, so later events carry
            // it.
            CountlyUtil.mUID = mUid;
            mUserInfo = userInfo;
        }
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
        // 截屏
        internalScreenShot();

        // StopIME is sent and the input is hidden even when the stream stays open.
        sendStopIME();
        mHmIMEManager.hideInput();

        if (!closeStream) {
            return;
        }
        LogUtils.i(TAG, "===onPause====");

        UiMessageSend(35,"");

        turnOffSound();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId) {
        play(orientation, hPlayTime, priority, appId, appName, cToken, extraId, -1F, "");
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId, float internetSpeed) {
        play(orientation, hPlayTime, priority, appId, appName, cToken, extraId, internetSpeed, "");
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId, String payStr) {
        play(orientation, hPlayTime, priority, appId, appName, cToken, extraId, -1F, payStr);
    }

    @Override
    public void play(Bundle bundle) {
        // 初始化发送StopIME指令标志
        sendStopIMEOneShot = true;

        // Scene 1 is cleared and super.play runs before the duplicate-session check below, so
        // those two steps happen on every call.
        removeScene(1L);

        super.play(bundle);

        int cleanCacheCid = 0;
        if (bundle.containsKey("cleanCacheCid")) {
            cleanCacheCid = bundle.getInt("cleanCacheCid");
        }
        recordLifeCycleEvent("play_bundle;ime_type=" + mClientImeType.imeType + (
            ";cleanCacheCid=" + cleanCacheCid));

        if (bundle != null) {
            // Read even when the early return below is taken.
            screen = (ScreenOrientation) bundle.getSerializable("orientation");
            LogUtils.i("MiguLoadingView", "mOrientation=" + mOrientation);
        }

        // A non-empty mAppName means a session is already set up; everything below runs only when
        // stop or startPlay has cleared it.
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        if (bundle != null) {
            handleSpecialBundle(bundle);
            setOrientationInit((ScreenOrientation) bundle.getSerializable("orientation"));

            // The bundle may hold playTime as an int or a long. getInt returns the -1 default when
            // the key is missing or holds a long, and then getLong is used. Example:
            // putLong("playTime", 60000) reaches the else branch and gives 60000.
            int playTimeInt = bundle.getInt("playTime", -1);
            if (playTimeInt != -1) {
                mHPlayTime = playTimeInt;
                LogUtils.d(TAG, "play time date type int");
            } else {
                LogUtils.d(TAG, "play time date type long");
                mHPlayTime = bundle.getLong("playTime");
            }
            mPriority = bundle.getInt("priority");
            mAppId = bundle.getInt("appId");
            mAppName = bundle.getString("appName");
            mAppChannel = bundle.getString("appChannel");

            mArchiveFromBid = bundle.getString("archiveFromBid");
            mArchiveFromUserId = bundle.getString("archiveFromUserId");
            CountlyUtil.setAppInfo(mAppName, mAppChannel);
            mToken = bundle.getString("cToken");
            mExtraId = bundle.getString("extraId");
            mProtoData = bundle.getString("protoData");
            isShowTime = bundle.getBoolean("isShowTime", true);

            CountlyUtil.mLastCloudID = bundle.getString("cid");

            // The cache interval decides whether the saved cid cache is reset; see
            // saveAndResetCidCacheData.
            long cacheInterval = bundle.getLong("cidCacheInterval",
                Constants.DEFAULT_CID_CACHE_INTERVAL);

            saveAndResetCidCacheData(cacheInterval);

            // These test values are written into static Constants fields, so they affect every
            // later request in the process.
            Constants.DEMO_TEST_C_ID = bundle.getString("demoTestCid");
            Constants.DEMO_TEST_INTERFACE_ID = bundle.getInt("demoTestInterfaceId");
            Constants.DEMO_TEST_INSTANCE_ID = bundle.getInt("demoTesInstanceId");

            // Client location values are stored in static fields of HmcpRequestManager and default
            // to "" when missing.
            HmcpRequestManager.clientISP = bundle.getString("clientISP","");
            HmcpRequestManager.clientProvince = bundle.getString("clientProvince","");
            HmcpRequestManager.clientCity = bundle.getString("clientCity","");


            mComponentType = bundle.getInt("componentType");
            mAction = bundle.getString("action");
            mComponentName = bundle.getString("componentName");
            mUserDeviceInfo = bundle.getString("userDeviceInfo");
            mCutOutsHeightPercent = bundle.getFloatArray("cutOutHeightPercent");
            // -1 means no background resource, and setBackground then uses the default colour.
            verticalBackground = bundle.getInt("verticalBackground", -1);
            LogUtils.d(TAG, "verticalBackground getInt:" + verticalBackground);
            setBackground();

            // Optional keys fall back to fixed defaults: payStr "", internetSpeed -1, resolutionId
            // -1, bitRate 0 and archived true.
            if (bundle.containsKey("payStr")) {
                mPayStr = bundle.getString("payStr");
            } else {
                mPayStr = "";
            }

            if (bundle.containsKey("internetSpeed")) {
                mInternetSpeed = getValidSpeed(bundle);
            } else {
                mInternetSpeed = -1;
            }

            if (bundle.containsKey("resolutionId")) {
                mSelfResolutionId = bundle.getInt("resolutionId");
            } else {
                mSelfResolutionId = -1;
            }

            if (bundle.containsKey("bitRate")) {
                mBitRate = bundle.getInt("bitRate");
            } else {
                mBitRate = 0;
            }

            if (bundle.containsKey("archived")) {
                mArchived = bundle.getBoolean("archived");
            } else {
                mArchived = true;
            }

            mFPSPeriod = bundle.getInt("fpsPeriod");
            mBandWidthPeriod = bundle.getInt("bandWidthPeriod");
            mBandWidthPeak = bundle.getInt("bandWidthPeak");
            mDecodeTimePeriod = bundle.getInt("decodeTimePeriod");

            mViewResolutionWidth = bundle.getInt("viewResolutionWidth", 0);
            mViewResolutionHeight = bundle.getInt("viewResolutionHeight", 0);
            if (mViewResolutionWidth != 0 && mViewResolutionHeight != 0) {
                CountlyUtil.recordEvent("13421",
                    "App set absolute size: width=" + mViewResolutionWidth + ", height=" + mViewResolutionHeight);
            }

            mNoInputLimitTime = bundle.getInt("noInputLimitTime");

            if (!TextUtils.isEmpty("https://auth-service.example/getIp") && Constants.CONFIG_IS_COMPATIBLE_IPV6) {
                mIsAllowCompatibleIPV6 = bundle.getBoolean("allowCompatibleIpv6", false);
            }

            // Defaults to false, so the camera permission is checked every time only when the app
            // asks for it.
            mCameraConfig.permissionCheckEachTimeLocal = bundle.getBoolean(
                "openCameraPermissionCheck", false);

            // Receivers may have been removed by release or stop; registering again is a no-op
            // when they are still present.
            registerReceiver();

            LogUtils.e(TAG, bundle.toString());
            // UI message 1 is sent and the playing-titles scene starts here, but the request
            // itself goes out only through play or startPlay.
            UiMessageSend(1, "");

            showVideoDialog();
            CountlyUtil.recordEvent("13425", "play(bundle):" + VolumeUtils.getCurrentMediaVolume(getContext()));

        }
    }

    private void saveAndResetCidCacheData(long cidCache) {
        // Example: the stored interval is 3600 and the new one is 1800; the cid cache timer is
        // cancelled, the expire time is set to 0, and 1800 is saved. An equal interval only saves
        // the same value again.
        long lastInterval = DataUtils.getSharedInstance(getContext()).
            getPreferences("cid_cache_interval",Constants.DEFAULT_CID_CACHE_INTERVAL);

        if (cidCache != lastInterval) {
            CountDownUtil.cancel("cidCacheTimer", getContext());
            DataUtils.getSharedInstance(getContext()).
                putPreferences("cid_cache_expire_time",0L);
        }

        DataUtils.getSharedInstance(getContext()).
            putPreferences("cid_cache_interval", cidCache);
    }

    private void setBackground() {
        LogUtils.d(TAG, "setVerticalBackground setVerticalBackground start");
        // The resource id is applied to the parent view. If the parent is not a View, or setting
        // the resource throws, the view's own background falls back to Constants.LOADING_BG.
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

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId, float internetSpeed, String payStr) {
        // Ignored while a session name is set, the same rule as play(Bundle). Archiving is forced
        // on for this entry point.
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        setOrientationInit(orientation);
        mHPlayTime = hPlayTime;
        mPriority = priority;
        mAppId = appId;
        mAppName = appName;
        mToken = cToken;
        mExtraId = extraId;
        mPayStr = payStr;
        mInternetSpeed = internetSpeed;
        mArchived = true;
        playInternal();
    }

    private void playInternal() {
        HmcpManager.getInstance();
        // If the manager did not initialise, the listener gets error 100000003, an event is
        // recorded, and no request is made.
        if (!HmcpManager.INIT_SUCCESS) {
            if (mListener != null) {
                mListener.onPlayerError("100000003", ResourceManager.getString(R.string.Error_000003));
            }
            CountlyUtil.recordEvent("12233", JsonUtil.toJsonString(
                    new ReportBaseFailed("100000003", "HmcpManager.INIT_SUCCESS is false", 0, "", 0)));
            return;
        }

        mHmcpManager = HmcpManager.getInstance();
        //当正在进行网络测速的时候停止测速
        if (HmcpManager.isSpeedTesting()) {
            LogUtils.e(TAG, "network speed is testing, to stop");
            // A running network speed test is stopped first, so it does not compete with the
            // session for bandwidth.
            mHmcpManager.stopSpeedTesting();
        }
        CountlyUtil.mSEQ++;
        LogUtils.i(TAG, "timeframe=====play======sdk current version =====master-5.2-25164f08");
        // The managers are created before the control flags are reset, and the network type is
        // read before the request, so currentNetType is a real value when the receiver compares
        // against it later.
        initManager();
        resetGetContron();
        CountlyUtil.mExtraId = mExtraId;
        Constants.PLAY_PREPARE = false;
        LogUtils.e(TAG, "currentNetType = getCurrentNetType()");
        currentNetType = getCurrentNetType();
        if (!isNetworkOk) {
            LogUtils.i(TAG, "===play Network unavailable====");
        }
        //开始游戏时停止广告下载
        HmcpManager.getInstance().stopAdvertDownload();

        if (mRequestManager != null) {
            // Without a request manager nothing is sent; only the failure and a stack trace are
            // recorded.
            playRequest();
        } else {
            CountlyUtil.recordEvent("12233", JsonUtil.toJsonString(
                    new ReportBaseFailed("100000003", "mRequestManager is null", 0, "", 0)));
            CountlyUtil.recordErrorEvent("playInternal() " + Log.getStackTraceString(new Throwable()));
        }
        // The error listener is installed after the request is sent. An RTC error comes only once
        // the stream starts, which needs the response first.
        setErrorListener();

    }

    @Override
    protected void playRequest() {
        Bundle paramsBundle = new Bundle();

        paramsBundle.putSerializable("orientation", mOrientation);
        paramsBundle.putLong("playTime", mHPlayTime);
        paramsBundle.putInt("priority", mPriority);
        paramsBundle.putInt("appId", mAppId);
        paramsBundle.putString("appName", mAppName);
        paramsBundle.putString("appChannel", mAppChannel);
        paramsBundle.putString("cToken", mToken);
        paramsBundle.putString("extraId", mExtraId);
        paramsBundle.putString("payStr", mPayStr);
        // The larger of the explicit bit rate and the measured speed is sent. Example: mBitRate 0
        // and mInternetSpeed 8000.5 send 8000.
        paramsBundle.putInt("bitRate", Math.max(mBitRate, (int) mInternetSpeed));
        paramsBundle.putInt("resolutionId", mSelfResolutionId);
        paramsBundle.putBoolean("archived", mArchived);
        paramsBundle.putString("protoData", mProtoData);
        paramsBundle.putInt("noInputLimitTime", mNoInputLimitTime);
        paramsBundle.putBoolean("allowCompatibleIpv6", mIsAllowCompatibleIPV6);
        paramsBundle.putInt("viewResolutionWidth", mViewResolutionWidth);
        paramsBundle.putInt("viewResolutionHeight", mViewResolutionHeight);
        paramsBundle.putString("streamType", "WEBRTC");
        paramsBundle.putString("archiveFromBid", mArchiveFromBid);
        paramsBundle.putString("archiveFromUserId", mArchiveFromUserId);

        paramsBundle.putInt("componentType", mComponentType);
        paramsBundle.putString("action", mAction);
        paramsBundle.putString("componentName", mComponentName);
        paramsBundle.putString("userDeviceInfo", mUserDeviceInfo);

        paramsBundle.putFloatArray("cutOutHeightPercent", mCutOutsHeightPercent);
        // Tells the request manager the current high bitrate setting before the request goes out.
        mRequestManager.setHighBitrateEnable(enableHighBitrate);
        //特殊逻辑
        specialPlayRequest(paramsBundle);

        // Marks a play that follows a stream-type switch; startPlay clears the flag before it
        // plays again.
        if (isChangeStreamType) {
            paramsBundle.putBoolean("is_change_stream_type", true);
        }

        // The resolution id is taken from the last id recorded in CountlyUtil, which
        // onGetCloudServiceSuccess updates.
        currenteResolutionID = CountlyUtil.mResolutionID;
        mRequestManager.setResolutionID(currenteResolutionID);
        mRequestManager.setUserInfo(mUserInfo);
        mRequestManager.setExtraData(mExtraData);
        mRequestManager.setConfigInfo(mConfigInfo);
        mRequestManager.requestData(paramsBundle);
    }

    private void resetGetContron() {
        // Control mode and control exchange are both cleared before a normal play, so rePlay and
        // TimeOutTask take their non-control branches.
        isGetContron = false;
        isExchangeControl = false;
    }

    protected void setErrorListener() {
        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // An RTC connect timeout asks the server for a stream-type switch. Any other error
                // resets state and refreshes the token after Constants.REFRESH_STOKEN_DELAY
                // seconds; both branches report the error as handled.
                if (what == RTC_CONNECT_TIMEOUT_ERROR) {
                    getSwitchStreamTypeResult();
                    return true;
                }
                LogUtils.i(TAG, "=====play======onError=====");
                resetState();
                refreshStoken(Constants.REFRESH_STOKEN_DELAY * 1000, "MediaPlayer onError");
                return true;
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg) {
                return false;
            }
        });
    }

    //====================系统音量改变广播接收器===================================//
    private class VolumeChangeReceiver extends BroadcastReceiver {

        /**
         * Only STREAM_MUSIC volume changes are forwarded, and only while a session is named and
         * the app is in the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "==volumeChangeReceiver-----");
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==volumeChangeReceiver appName isEmpty -----");
                return;
            }
            if (isBackground) return;
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    // Debounce: each volume change drops the pending message 22 and posts it
                    // Debounce: each change pushes message 22 back by 2 s, so a burst of changes
                    // yields one message 2 s after the last.
                    // again, so a burst of key presses gives one message 2 s after the last one.
                    mHmcpHandler.removeMessages(MSG_VOLUME_SEND);
                    mHmcpHandler.sendEmptyMessageDelayed(MSG_VOLUME_SEND, 2000);
                }
            }
        }
    }

    @Override
    protected void rePlay() {
        LogUtils.e(TAG, "==rePlay ====");
        removeScene(1L);
        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "rePlay cancel because pooled restart receive op4.5 but not receive op5");
            return;
        }
        if (this.mRequestManager != null && this.mRequestManager.isGetCloudServiceRequestV2Requesting()) {
            LogUtils.d(TAG, "replay cancel because last 211 not response");
            return;
        } else if (getCurrentNetType() < 0) {
            callbackHmcpError(new ErrorInfo().put("errorCode", "100099011").put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)), 6);
            CountlyUtil.recordEvent("13506", "100099011,rePlay");
            return;
        } else if (TextUtils.isEmpty(this.mAppName)) {
            LogUtils.e(TAG, "==rePlay mAppName==null ==");
        } else if (this.mWebSocketManager != null) {
            LogUtils.e(TAG, "==rePlay mWebSocketManager====" + this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS) + ":" + this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE) + ":" + this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));
            // Player state goes back to 0 and every socket and the RTC link are closed before a
            // new request is made.
            resetState();
            this.mPlayerState = 0;
            this.isNeedShowSwitchSuccess = false;
            disconnectSocketIo(true, true, true);
            disconnectRtc(false);
            CountlyUtil.recordEvent("13232", "rePlay");
            if (this.mRequestManager != null) {
                // In control mode, the cloud service is fetched directly and the access socket is
                // reconnected if it dropped; otherwise the cloud service request is re-sent.
                if (this.isGetContron) {
                    this.mRequestManager.getCloudService(0, 1);
                    if (!this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
                        this.mRequestManager.connect2Access(1, false);
                    }
                } else {
                    this.mRequestManager.getReCloudServiceRequestV2();
                }
            }
        }
    }

    protected void refreshStoken(int afterMillis, String rootCause) {
        // This overload always stops the game before refreshing.
        refreshStoken(afterMillis, rootCause, true);
    }

    @Override
    protected void refreshStoken(int afterMillis, String rootCause, boolean stopGame) {
        LogUtils.e(WebSocketConnection.TAG, "refresh Stoken, rootCause=" + rootCause);
        LogUtils.i(TAG, "===start refresh stoken====");
        // The timeout, refresh and first-frame timers are cancelled even when the method returns
        // early, so a background or stopped session keeps no stale timer.
        cleanTimerNoAccess();
        cancelConnectTimeOutTimer();
        cancelFirstFrameTimer();
        if (this.isBackground || (this.mRequestManager != null && this.mRequestManager.isStopPlay)) {
            return;
        }
        // The game is stopped only when it has started and the caller asked for it; the socket
        // disconnect handlers pass false.
        if (this.isGameStart && stopGame) {
            stopPlay();
        }
        if (this.mPlayerState == 5 || this.curConnectState == 5) {
            LogUtils.e(TAG, "===game over no refresh ====");
        } else if (this.mRefreshStokenCount >= Constants.REFRESH_STOKEN_MAX_TIMES) {
            String code = "100099010";
            if (this.mRequestManager != null && !TextUtils.isEmpty(this.mRequestManager.getCloudId())) {
                code = code + "-" + this.mRequestManager.getCloudId();
            }
            ErrorInfo errorInfo = new ErrorInfo().put("errorCode", code).put("rootCause", this.mResfreshStokenReasons).put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_refresh_stoken_over_max));
            release(callbackHmcpError(errorInfo, 23).toString());
            this.mPlayerState = 4;
        } else {
            this.mResfreshStokenReasons += "(" + this.mRefreshStokenCount + ":" + rootCause + ")";
            this.mRefreshStokenCount++;
            // Living capability goes back to unknown until the next stream payload reports it.
            setSupportLiving(-1);
            // The refresh runs when the timer expires (RefreshStokenTask), so afterMillis 0
            // requests at once and a positive value waits that long.
            startTimer(afterMillis, afterMillis, 0, rootCause);
        }
    }

    protected void cancelRefreshStokenTask() {
        // Cancels both the token refresh and the access reconnect, because both would re-request
        // the cloud service.
        LogUtils.i(TAG, "===cancelRefreshStokenTask====");
        cancelTimer(this.mRefreshStokenTask);
        cancelTimer(this.mReconnectAccess);
    }

    @Override
    public void onDelayInfoNeedSend(HmFrameDelayInfo hmFrameDelayInfo) {
        if (this.mRequestManager != null) {
            // Delay info is dropped when there is no request manager or no frame data.
            if (hmFrameDelayInfo == null) {
                return;
            }
            LogUtils.d(TAG, "hmFrameDelayInfo :" + hmFrameDelayInfo);
            // The clock difference from the input socket is added so delays can be reported in
            // server time.
            RtcVideoDelayInfo rtcVideoDelayInfo = new RtcVideoDelayInfo(hmFrameDelayInfo, this.mClockDiffUse, true);
            rtcVideoDelayInfo.setBoardType(this.boardType);
            try {
                if (this.videoViewDelayReportManager != null) {
                    this.videoViewDelayReportManager.sendDelayInfo(rtcVideoDelayInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void reconnectAccess(String rootCause) {
        // The first time IPv4 is preferred and IPv6 was not used, the reconnect happens at once
        // and the flag is cleared, so every later reconnect waits 2 seconds.
        if (DnsManager.mIsIpv4FirstUse && !DnsManager.mIsUsedIpv6) {
            LogUtils.e(TAG, "===reconnectAccess immediately====");
            DnsManager.mIsIpv4FirstUse = false;
            CountlyUtil.recordErrorEventRaw("access ipv6 fail,IVP4 first reconnect,no delay");
            beginReconnect();
            return;
        }
        LogUtils.e(TAG, "===reconnectAccess after2s====");
        startTimer(2000, 2000, 1, rootCause);
    }

    private void beginReconnect() {
        // A finished session does not reconnect.
        if (this.mPlayerState == 5) {
            LogUtils.e(TAG, "===game over no ReconnectAccess ====");
            return;
        }
        LogUtils.e(TAG, "===ReconnectAccess  run====");
        // A paused state of 5 is kept, so a reconnect after pauseGame does not make the session
        // look active again.
        if (this.curConnectState != 5) {
            this.curConnectState = 0;
        }
        // The access connection is told whether a cloud service was already obtained, as 1 or 0.
        // Each attempt is counted toward SAAS_WS_MAX_TIMES.
        int gotCloudService = this.isGetCloudServiceSuccess ? 1 : 0;
        this.mWsReconnectCount++;
        if (this.mRequestManager != null) {
            this.mRequestManager.connect2Access(gotCloudService, true);
        }
    }

    @Override
    public void onSwitchResolution(String resId) {
        recordLifeCycleEvent("onSwitchResolution_resId");
        // A switch is allowed only while the cloud service or the connection is in state 3 and the
        // player is playing. Every refusal sends a cred-error scene with result 0.
        if (this.curCloudServiceState == 3 || this.curConnectState == 3) {
            if (this.mPlayerState != 3) {
                sendSceneCredError();
                LogUtils.i(TAG, "onSwitchResolution playState not playing");
                return;
            }
            switchResolutionId(resId, true);
            return;
        }
        sendSceneCredError();
        LogUtils.i(TAG, "onSwitchResolution ConnectState not playing");
    }

    protected void switchResolutionId(String resId, boolean switchResolution) {
        // Passing null keeps the current list and only changes the selected id.
        setResolutionList(null, resId, switchResolution);
    }

    protected void setResolutionList(List<ResolutionInfo> resolutionList, String defaultChoiceId, boolean switchResolution) {
        // A null or empty list keeps the previous mResolutionList, and the chosen resolution is
        // looked up in whichever list is current.
        if (resolutionList != null && resolutionList.size() > 0) {
            this.mResolutionList = resolutionList;
        }
        this.mSetResolution = getResolution(this.mResolutionList, null, defaultChoiceId);
        JSONObject object = new JSONObject();
        try {
            object.put("switchResolution", switchResolution);
            object.put("defaultChoiceId", defaultChoiceId);
            // "resolutionList" is true whenever a list object was passed, even an empty one, while
            // the stored list changes only for a non-empty one.
            object.put("resolutionList", resolutionList != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(20, object.toString());
    }

    /**
     * Each flag closes one socket; closing the screen ws-server socket also stops the sensors fed
     * by it.
     */
    protected void disconnectSocketIo(boolean instance, boolean wsServer, boolean transfer) {
        if (this.mWebSocketManager != null) {
            if (instance) {
                this.mWebSocketManager.disconnect2Instance();
            }
            if (wsServer) {
                this.mWebSocketManager.disconnect2InstanceWsServer();
                stopSensor();
            }
            if (transfer) {
                this.mWebSocketManager.disconnect2Transfer();
            }
        }
    }

    @Override
    public void refreshTransferToken() {
        // Skipped in the background and without a network; otherwise a refresh starts only while
        // the input socket is still up and the service is not in maintenance or finished.
        if (this.isBackground) {
            return;
        }
        if (!this.isNetworkOk) {
            LogUtils.d(TAG, "isNetworkOk=" + this.isNetworkOk + ",refreshTransferToken(), not refresh stoken");
        } else if (!this.SASS_SERVER_MAINTENANCE && this.mPlayerState != 5 && this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
            resetState();
            disconnectSocketIo(false, false, true);
            refreshStoken(0, "Transfer Socket connect lost");
            LogUtils.d(TAG, "refresh token");
        }
    }

    @Override
    public TransferHelper getTransferDelegate() {
        // The helper is created lazily, and only when the request manager reports the transfer
        // feature as open; otherwise null is returned.
        if (this.mTransferHelper == null && this.mRequestManager != null && this.mRequestManager.getTransferOpen()) {
            this.mTransferHelper = new TransferHelper(this.mAppContext);
            this.mTransferHelper.setVideoView(this);
        }
        return this.mTransferHelper;
    }

    private void setTransferBack(boolean isBack) {
        if (this.mTransferHelper != null) {
            this.mTransferHelper.setBackground(isBack);
        }
    }

    @Override
    public void onExitGame() {
        recordLifeCycleEvent("onExitGame");
        if (this.mListener != null) {
            // Sends the listener a synthetic message of type 4 with code 100, so the app handles
            // an exit through its normal message path.
            com.privilin.hmcp.beans.Message messageInfo = new com.privilin.hmcp.beans.Message();
            messageInfo.type = 4;
            MessagePayload payload = new MessagePayload();
            payload.code = 100;
            payload.uid = this.mUid;
            payload.description = "Exit Privilin cloud";
            messageInfo.payload = payload.toString();
            this.mListener.onMessage(messageInfo);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.mOrientation == ScreenOrientation.PORTRAIT && !TextUtils.isEmpty(this.screenResolution)) {
            LogUtils.i(TAG, "setMeasuredDimension : " + this.screenResolution);
            int selfHeight = getMeasuredHeight();
            int selfWidth = getMeasuredWidth();
            // Fit the width to the stream's aspect ratio, never wider than the view itself
            if (this.streamWidth == 0 || this.streamHeight == 0) {
                // Example for a portrait view of 1080 by 1600 showing a 1280x720 stream: the width
                // is 720 * 1600 / 1280 = 900, which is under 1080, so the view becomes 900 by
                // 1600. Without a stream size the fallback gives 1600 * 1600 / 1080 = 2370, so the
                // full 1080 is kept.
                width = Math.min((selfHeight * selfHeight) / selfWidth, selfWidth);
            } else {
                width = Math.min((this.streamHeight * selfHeight) / this.streamWidth, selfWidth);
            }
            setMeasuredDimension(width, selfHeight);
        }
    }

    @Override
    public void playForTesting(PlayTestData testData) {
        // Skips the cloud service request and plays straight from the test data.
        initManager();
        UiMessageSend(34, "");
        this.mSignalUrl = testData.signal;
        this.mCoTurnUrl = testData.coturn;
        this.mInstanceIP = "";
        this.mRoomId = testData.roomId;
        // With data-channel input, no input or screen URL is set; a cloud id made from the current
        // time in milliseconds and an enable value identify the session to the data channel
        // instead.
        if (!testData.dataChannelInput) {
            this.mVInputUrl = testData.inputUrl;
            this.screenUrl = testData.screenUrl;
        } else {
            HmDataChannelDeviceSwitch.getInstance().setCloudId(String.valueOf(System.currentTimeMillis()));
            HmDataChannelDeviceSwitch.getInstance().setEnablePara("100");
        }
        setOrientationInit(testData.orientation);
        Constants.PLAY_PREPARE = false;
        start2Play(null);
    }

    private void recordStopGameError(String lifeCycle, int type) {
        JSONObject errorData = new JSONObject();
        try {
            // stopByApp is 1 for a stop the app asked for and 0 for one caused by an error;
            // statusCode is added only when cloudPlayInfo exists.
            errorData.put("eventDataVer", "1.0");
            errorData.put("version", "1.0");
            if (this.cloudPlayInfo != null) {
                errorData.put("statusCode", this.cloudPlayInfo.reportStatusCode);
            }
            errorData.put("stopByApp", type);
            errorData.put("errorCode", lifeCycle);
            LogUtils.i(TAG, errorData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CountlyUtil.recordEvent("13053", errorData.toString());
    }

    @Override
    protected void quitManager() {
        LogUtils.i(TAG, "====quitManager======");
        // Each manager is stopped and set to null, so the next play creates new ones through
        // initManager.
        if (this.mRequestManager != null) {
            LogUtils.i(TAG, "====quitHmcpRequestManager==");
            this.mRequestManager.stopCloudService();
            this.mRequestManager.clearNetText();
            this.mRequestManager = null;
        }
        if (this.mMessageManager != null) {
            LogUtils.i(TAG, "====quitMessageManager==");
            this.mMessageManager.stopRetrySendMessage();
            this.mMessageManager = null;
        }
        if (this.mWsMessageManager != null) {
            LogUtils.i(TAG, "====quitWsMessageManager==");
            this.mWsMessageManager.stopRetrySendWsMessage();
            this.mWsMessageManager = null;
        }
        disconnectWebSocket();
    }

    @Override
    public boolean sendMessage(String message, MessageType type, OnSendMessageListener onSendMessageListener) {
        LogUtils.i(TAG, "====sendMessage=====");
        // Sending needs the message manager and a connected access socket; otherwise the listener
        // gets false with an empty message and false is returned.
        if (this.mMessageManager == null || this.mWebSocketManager == null || !this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
            CountlyUtil.recordErrorEvent("sendMessage() mMessageManager == null; " + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (onSendMessageListener != null) {
                onSendMessageListener.result(false, "");
            }
            return false;
        }
        this.mMessageManager.sendMessage(message, this.mRequestManager != null ? this.mRequestManager.getCloudId() : "", this.mUid, type, onSendMessageListener);
        return true;
    }

    @Override
    public boolean sendWsMessage(String message, WsMessageType type, OnSendWsMessageListener onSendMessageListener) {
        // Needs the screen ws-server socket to be connected and all managers to exist. The message
        // is wrapped with the cloud id and access key id before it is queued.
        if (this.mWebSocketManager == null || !this.mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER) || this.mRequestManager == null || this.mWsMessageManager == null) {
            CountlyUtil.recordErrorEvent("sendWsMessage() mWsMessageManager == null or wsServer is not connect" + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
            if (onSendMessageListener != null) {
                onSendMessageListener.sendWsMessageFail(getMessage("wsServer is not connect, please retry"));
            }
            return false;
        }
        this.mWsMessageManager.sendWsMessage(obtainWsMessage(type, this.mRequestManager.getCloudId(), this.mRequestManager.getAccessKeyId(), message), type, onSendMessageListener);
        return true;
    }

    @Override
    public void backToGame() {
        LogUtils.i(TAG, "====backToGame=====");
        // Asks the instance to bring the session's app to the front over the input channel.
        bringForeground(this.mAppName);
    }

    private void requestPrepare() {
        // Each manager is created only when missing, but the request manager's config is re-read
        // on every call. startLiving, stopLiving and getPinCode use this instead of a full
        // initManager.
        if (this.mWebSocketManager == null) {
            this.mWebSocketManager = new WebSocketManager(getContext());
            this.mWebSocketManager.addObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, this.mCloudFileManager);
        }
        if (this.mRequestManager == null) {
            this.mRequestManager = HmcpRequest.getInstance(getContext());
            this.mRequestManager.setHmcpSaasRequestListener(this);
            this.mRequestManager.setWebSocketManager(this.mWebSocketManager);
            this.mRequestManager.setHmcpPlayerListener(this.mListener);
        }
        this.mRequestManager.initConfigInfo();
        if (this.mMessageManager == null) {
            this.mMessageManager = new MessageManager(getContext(), this.mWebSocketManager);
        }
        if (this.mWsMessageManager == null) {
            this.mWsMessageManager = new WsMessageManager(getContext(), this.mWebSocketManager);
        }
        if (this.cloudPlayInfo != null) {
            this.cloudPlayInfo.setWebSocketManager((WebSocketManager) this.mWebSocketManager);
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't setWebSocketManager");
        }
    }

    private void bringForeground(String appName) {
        LogUtils.i(TAG, "====bringForeground=====");
        // Builds the start-app command with the package name as given; a name containing quotes
        // would change the command.
        String cmd = "udcmd:\"call=startapp&pkgname=" + appName + "\"";
        HmInputTransDevice.getInstance().sendInputDataToInstance(this.mWebSocketManager, cmd);
    }

    @Override
    public void onFirstFrameArrival() {
        LogUtils.d(TAG, "=OperationStream==HmcpRtcVideoView onFirstFrameArrival");
        // The screenshot is hidden first, then the timeout and refresh timers are cancelled,
        // because a frame proves the stream works.
        this.mHmcpHandler.sendEmptyMessage(MSG_HIDE_SCREEN_SHOT);
        cleanTimerNoAccess();
        PingManager.getInstance().start();
        // State 3 means playing. For apkType 1, isFirstFrameArrived lets a later operation 5
        // report the first frame.
        this.mPlayerState = 3;
        if (this.currentApkType == 1) {
            this.isFirstFrameArrived = true;
        }
        // For a reconnected stream or apkType 2, video and sound were turned off during
        // preparation and are turned back on through FRAME_COVER_OFF.
        if (this.isReconnectStream || this.currentApkType == 2) {
            LogUtils.d(TAG, "=OperationStream==turn on Video and Sound");
            this.mHmcpHandler.sendEmptyMessage(FRAME_COVER_OFF);
        }
        // A working stream clears the list of refresh reasons, but mRefreshStokenCount is left for
        // playPreparation to reset.
        this.mResfreshStokenReasons = "";
        ((WebSocketManager) this.mWebSocketManager).sendPing2();
        sendScreenBrightness();
        this.mHmcpHandler.sendEmptyMessage(FIRST_FRAME_ARRIVAL);
        super.onFirstFrameArrival();
        startReportClockDiffLatency();
    }

    private void start2Play(SdkStreamPayloadData sdkStreamPayloadData) {
        LogUtils.i(TAG, "====start2Play=====");
        // Without a socket manager nothing starts; only the failure is recorded.
        if (this.mWebSocketManager != null) {
            startPlay(this.mSignalUrl, this.mCoTurnUrl, this.mSignalV2Url, this.mRoomId, this.mInstanceIP, sdkStreamPayloadData);
            // The play start time is recorded only on the first cloud service, so a reconnect does
            // not restart the duration used in scene reports.
            if (this.mIsFirstGetCloudService) {
                this.startPlayTime = System.currentTimeMillis();
            }
            if (this.mListener != null) {
                this.mListener.onSuccess();
            }
            // isGameStart must be true before any socket connects; refreshStoken checks it to
            // decide whether to stop the game.
            this.isGameStart = true;
            boolean isTransDeviceEnable = HmInputTransDevice.getInstance().isTransDeviceEnable(getCid());
            boolean isDataChannelEnable = HmDataChannelDeviceSwitch.getInstance().isDataChannelEnable();
            LogUtils.d(TAG, "isDataChannelEnable:" + isDataChannelEnable + ":isTransDeviceEnable:" + isTransDeviceEnable);
            // For an RTC stream, the input socket is skipped when input goes over the transfer
            // device or the data channel; other stream types always open it.
            if (HmcpManager.getInstance().isRtcStream()) {
                if (!isTransDeviceEnable && !isDataChannelEnable) {
                    connect2Instance(this.mVInputUrl);
                }
            } else {
                connect2Instance(this.mVInputUrl);
            }
            // The developer debug config can skip the screen socket or connect it after a delay.
            if (!DevDebugManager.getInstance().getDevDebugConfig().isNotConnectWsService()) {
                if (DevDebugManager.getInstance().getDevDebugConfig().isDelayConnectWsService()) {
                    this.mHmcpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseRtcVideoView.this.connectWsServer(BaseRtcVideoView.this.screenUrl);
                        }
                    }, DevDebugManager.getInstance().getDevDebugConfig().getDelayConnectWsServiceTime());
                } else {
                    connectWsServer(this.screenUrl);
                }
            }
            connectTransferServer();
            return;
        }
        CountlyUtil.recordErrorEvent("start2Play() mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
    }

    private void stop() {
        LogUtils.i(TAG, "timeframe====stop======");
        // Clearing the app name first makes the receivers ignore later broadcasts and lets a later
        // play call pass its duplicate-session check.
        this.mAppName = null;
        CountlyUtil.recordEvent("12053", "0 ; " + currentStatusInfo());
        recordStopGameError("", 1);
        if (this.mRequestManager != null) {
            // Connecting to access is blocked before the managers are torn down, so a pending
            // response cannot reconnect.
            this.mRequestManager.setAllowConnect2Access(false);
        }
        if (this.mFileDownloadUtil != null) {
            this.mFileDownloadUtil.stopSpeedTest();
            JSONObject object = new JSONObject();
            try {
                object.put("status", "stop");
                object.put("stopByApp", "0");
                object.put("msg", "internal stop called");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CountlyUtil.recordEvent("13704", object.toString());
        }
        unregisterReceiver();
        stopPlay();
        stopRomRecord();
        if (getTransferDelegate() != null) {
            getTransferDelegate().disconnect();
        }
        quitManager();
        // An IME switch still waiting for its ack is answered as failed with the message "stop
        // cloud game" so its caller is not left waiting.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = HmIMEManager.IME_SWITCH_FAIL;
            result.code = HmIMEManager.ERROR_CODE_OTHER;
            result.message = "stop cloud game";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }
        if (this.mGetCloudImeTransaction != null) {
            this.mGetCloudImeTransaction.cancelGetCloudImeTypeTask("stop cloud game");
        }
        if (this.mHandler != null) {
            // Removes all of mHandler's posted work, including pending socket reconnects.
            this.mHandler.removeCallbacksAndMessages(null);
        }
        if (this.mCloudFileManager != null) {
            this.mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
        }
    }



    /**
     * 连接InstanceWS Server
     */
    public void connectWsServer(String url) {
        // Does nothing if the screen socket is already connected or the URL is empty.
        // mWebSocketManager must not be null here.
        LogUtils.i(TAG, "====connectWsServer====");
        if (mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER)) {
            LogUtils.i(TAG, "====start2Play====already connect start play==");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            CountlyUtil.recordEvent("12400");
            return;
        }
        CountlyUtil.recordEvent("12401",
                JsonUtil.toJsonString(new ReportScreenUrl(URLEncoder.encode(url))));
        LogUtils.e(WebSocketConnection.TAG, "start connect2InstanceWsServer, screenUrl=" + url);
        mWebSocketManager.connect2InstanceWsServer(url, simpleInstanceWsServerConnectionHandler);

    }

    private void connectTransferServer() {
        LogUtils.i(TAG, "==== connect Transfer Server ====");
        // Needs a screen URL. The helper is created first when missing, so the transfer connection
        // gets the same helper getTransferDelegate returns.
        if (mWebSocketManager != null && !TextUtils.isEmpty(screenUrl)) {
            if (mTransferHelper == null) {
                getTransferDelegate();
            }
            mWebSocketManager.connect2Transfer(screenUrl, mTransferHelper);
        }
    }


    /**
     * 连接Instance Server
     */
    private void connect2Instance(final String inputUrl) {
        // Does nothing if the input socket is already connected. Elsewhere, with no manager, only
        // the failure is recorded.
        if (mWebSocketManager != null) {
            if (mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
                LogUtils.i(TAG, "====start2Play====already connect start play==");
                return;
            }
            LogUtils.i(TAG, "====start2Play====start connect instance==");
            CountlyUtil.recordEvent("12085",
                    JsonUtil.toJsonString(new ReportInput(URLEncoder.encode(inputUrl))));
            // The connect start time is captured once and shared by the connect and disconnect
            // callbacks, so both report against the same start.
            final long time = System.currentTimeMillis();
            if (mRequestManager != null) {
                mRequestManager.setStartNetData("input", inputUrl, time);
            }
            LogUtils.e(WebSocketConnection.TAG, "start connect2Instance, retryTimes=" + mInstanceReconnectCount + ", inputUrl=" + inputUrl);
            mWebSocketManager.connect2Instance(mVInputUrl, new WebSocketManager.SimpleInstanceConnectionHandler() {
                @Override
                public void onMessage(byte[] binary, boolean isBinary) {

                }

                @Override
                public void onTextMessage(String information) {
                    instanceTextMessage(information);
                }

                @Override
                public void onFirstDiffClockSuccess(long mClientDiffClock) {
                    LogUtils.i(TAG, "==start2Play first diff clock success");
                }

                @Override
                public void onClockDiffChange(long mClientDiffClock, int mClockDiffUse) {
                    // Stores the clock difference that delay reports later attach.
                    BaseRtcVideoView.this.mClockDiffUse = mClockDiffUse;
                }

                @Override
                public void onHeartBeatSuccess() {

                }

                @Override
                public void onConnect(boolean b) {
                    LogUtils.e(WebSocketConnection.TAG, "onConnect connect2Instance, inputUrl=" + inputUrl);
                    instanceConnect(time);
                }

                @Override
                public void onDisconnect(final int code, String reason, boolean b) {
                    LogUtils.e(WebSocketConnection.TAG, "onDisconnect connect2Instance, inputUrl=" + inputUrl);
                    LogUtils.i(TAG, "====start2Play===onDisconnect===");
                    // A disconnect while in the background is ignored completely, without
                    // reporting or reconnecting.
                    if (isBackground) {
                        return;
                    }

                    reason = StringUtils.replaceSpecialStr(reason);
                    if (mRequestManager != null) {
                        mRequestManager.setResultNetData("input", "fail", code + ":" + reason, time);
                    }

                    // The refresh decision is taken before the reports and the network check, so
                    // it does not depend on which branch runs.
                    final boolean isNeedRefresh = isNeedRefreshStoken(0);
                    String tip = mInstanceReconnectCount > 0 ? String.format(Locale.getDefault(), "第 %s 次重连失败", mInstanceReconnectCount) : "";
                    ReportBaseError reportBaseError = new ReportBaseError(code + "", reason + "," + tip);
                    CountlyUtil.recordEvent("10022", JsonUtil.toJsonString(reportBaseError));
                    CountlyUtil.recordEvent("12049", JsonUtil.toJsonString(reportBaseError));
                    // Without a network there is no reconnect; the network receiver handles
                    // recovery.
                    if (!isNetworkOk) {
                        LogUtils.d(TAG, "isNetworkOk=" + isNetworkOk + ",onDisconnect(), not refresh stoken");
                        return;
                    }
                    if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5 && curConnectState != 5) {
                        if (isNeedRefresh) {
                            LogUtils.d(TAG, "start2Play disconnect and refreshStoken");
                            resetState();
                            CountlyUtil.recordErrorEvent("input disconnected and refresh stoken ,retry max time:" + Constants.WS_RETRY_MAX_TIMES);
                            disconnectSocketIo(true, false, false);
                            refreshStoken(0, "InstanceSocket connect lost", false);
                        } else {
                            // A plain reconnect is counted, the socket is closed, and
                            // connect2Instance runs 30 ms later on mHandler. playPreparation
                            // resets the count.
                            mInstanceReconnectCount += 1;
                            disconnectSocketIo(true, false, false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connect2Instance(mVInputUrl);
                                }
                            }, 30);
                        }
                    }
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("connect2Instance " +
                    "mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
        }

    }


    public void setmClockDiffUse(int mClockDiffUse) {
        this.mClockDiffUse = mClockDiffUse;
        LogUtils.d(TAG, "setmClockDiffUse:" + mClockDiffUse);
    }


    public void instanceConnect(long time) {
        LogUtils.i(TAG, "====start2Play====onConnect==Success");
        // Touch timestamps from calculatePoint are measured from this moment.
        mBaseConnectInputTime = SystemClock.elapsedRealtime();
        // StopIME is sent only on the first connect after a play(Bundle) call.
        if (sendStopIMEOneShot) {
            sendStopIMEOneShot = false;
            sendStopIME();
        }
        mHmIMEManager.hideInput();
        if (mRequestManager != null) {
            mRequestManager.setResultNetData("input", "success", "", time);
        }
        onInstanceConnected();
        CountlyUtil.recordEvent("10021",
                "" + (System.currentTimeMillis() - time));
        // A successful input connection ends maintenance mode, so later disconnects reconnect
        // again.
        SASS_SERVER_MAINTENANCE = false;
    }

    public void instanceTextMessage(String information) {
        // The listener gets the raw text first, then the superclass handles it.
        if (mListener != null) {
            mListener.onInputMessage(information);
        }
        onInputMessage(information);
    }

    @Override
    public void showRetryPrompt(String gameStopReason, String errorCode, String errorMsg) {
        LogUtils.i(TAG, "====showRetryPrompt===mOrientation = " + mOrientation + "; errorCode=" + errorCode + "; errorMsg=" + errorMsg);
        // Tears the session down into state 4. cleanTimer, resetState, stopPlay and the socket
        // disconnect all run before any callback, so the app sees the error only after everything
        // has stopped.
        mEntryQueue = false;
        mPlayerState = 4;
        if (mFileDownloadUtil != null) {
            mFileDownloadUtil.stopSpeedTest();
        }
        CountlyUtil.recordEvent("12053", 2 + " ; " + currentStatusInfo());

        cleanTimer();
        // 释放资源
        resetState();
        stopPlay();
        disconnectWebSocket();

        isNeedShowSwitchSuccess = false;
        isGetCloudServiceSuccess = false;

        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }
        mFrameDataProxy.setHmFrameCallback(null);
        mFrameDataProxy.reset();
        // An empty server message falls back to the "prompt_hmcp_error" meta text.
        if (TextUtils.isEmpty(errorMsg)) {
            promptMsg = getMetaInfoByKey("prompt_hmcp_error");
        } else {
            promptMsg = errorMsg;
        }
        callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage", promptMsg), 29);
        recordStopGameError(errorCode, 0);
        // The stop scene reports the session length in whole seconds since startPlayTime.
        sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_request_err));
    }


    @Override
    public void handleMessage(String json) {

        // Empty input is only reported, with code -1000.
        if (TextUtils.isEmpty(json)) {
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", "empty")));
            return;
        }

        // When multi-connect is on, the link handler sees the message first, and the normal
        // handling below still runs.
        if (Constants.OPEN_MULTI_CONNECT > 0) {
            handleLinkMessage(json);
        }
        try {
            com.privilin.hmcp.beans.Message message = JSON.parseObject(json, com.privilin.hmcp.beans.Message.class);
            LogUtils.e(TAG, "handleMessage: " + json);

            // Only type 2 carries operation codes. Every other type goes to the app, or to the
            // resend queue if it is an ack.
            if (message.type != 2) {
                CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("1", "", StringUtils.encodeToBase64String(message.payload))));
                forwardMessageToApplication(message);
                return;
            }

            String msg = message.payload;
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(msg);
            // A type-2 payload without an "operation" field is dropped silently.
            if (!jsonObject.containsKey("operation"))
                return;
            Integer operation = jsonObject.getInteger("operation");
            String errorCode = jsonObject.getString("errorCode");
            String errorMessage = jsonObject.getString("msg");
            String errorMsg = jsonObject.getString("errorMsg");
            String kqiInfoList = jsonObject.getString("data");


            LogUtils.e(TAG, "error code: " + errorCode + "  msg: " + errorMsg);
            CountlyUtil.recordEvent("12054", JsonUtil.toJsonString(new ReportSaasWSMessage("2", operation + "", StringUtils.encodeToBase64String(msg))));

            CommonPayload commonPayload = null;
            // Any exception in parsing or in a case, including a missing field in the payload, is
            // caught at the end and reported as code -1000. A case that fails partway leaves the
            // changes made before the failure in place.
            switch (operation) {
                case OPERATION_INTERVAL_TIME:
                    // An interval wait marks scene 1, so restartGame and onRestart can replay;
                    // mPlayerState becomes -3 and all timers stop while the client waits.
                    SendSceneState.startWait(getContext(), mListener);
                    commonPayload = JSON.parseObject(msg, CommonPayload.class);
                    if (commonPayload != null && commonPayload.data != null) {
                        errorMsg = getIntervalTimePrompt(commonPayload, errorMsg);

                        mPlayerState = -3;
                        addScene(1L);
                        cleanTimer();
                        // object is an inherited field shared by many cases, so its contents are
                        // valid only until the next case reuses it.
                        object = new JSONObject();
                        object.put("message", errorMsg);
                        object.put("time", commonPayload.data.time);
                        object.put("index", commonPayload.data.index);
                        object.put("waitTotalNum", commonPayload.data.waitTotalNum);
                        if (commonPayload.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(commonPayload.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_INTERVAL_TIME:" + object.toString());
                        UiMessageSend(13, object.toString());
                    }
                    break;

                case OPERATION_QUEUE:
                    SendSceneState.needWait(getContext(), mListener);
                    // Entering the queue clears scene 1 and the cloud service flag. State stays 0
                    // if the payload has no data and becomes -2 once the queue UI message has gone
                    // out.
                    removeScene(1L);
                    mPlayerState = 0;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    commonPayload = JSON.parseObject(msg, CommonPayload.class);
                    if (commonPayload != null && commonPayload.data != null) {
                        errorMsg = getQueuePrompt(commonPayload);

                        object = new JSONObject();
                        object.put("message", errorMsg);
                        object.put("time", commonPayload.data.time);
                        object.put("index", commonPayload.data.index);
                        object.put("waitTotalNum", commonPayload.data.waitTotalNum);
                        if (commonPayload.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(commonPayload.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        LogUtils.d(TAG, "OPERATION_QUEUE:" + object.toString());
                        UiMessageSend(7, object.toString());
                        mPlayerState = -2;
                    }
                    break;

                case OPERATION_REFUSE_QUEUE:
                    // A refused queue is final: state 4, timers cancelled, and the sockets closed
                    // after UI message 10.
                    removeScene(1L);
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    cleanTimer();
                    commonPayload = JSON.parseObject(msg, CommonPayload.class);
                    errorMsg = chooseMsg(errorMsg, getMetaInfoByKey("toast_wait_tooMany"));

                    object = new JSONObject();
                    object.put("message", errorMsg);
                    if (commonPayload.data != null && commonPayload.data.queues != null) {
                        object.putOpt("queues", JSON.toJSONString(commonPayload.data.queues));
                    } else {
                        object.putOpt("queues", new ArrayList<>());
                    }
                    UiMessageSend(10, object.toString());
                    disconnectWebSocket();
                    break;

                case OPERATION_INSTANCE_CRASH:
                    // An instance crash only marks the cloud service state as 2 and stops
                    // playback; it does not release the session.
                    curCloudServiceState = 2;
                    CloudStateSend(2);

                    cancelRefreshStokenTask();
                    stopPlay();
                    break;

                case OPERATION_INSTANCE_INITIATING:
                    LogUtils.d(TAG, "timeframe--OPERATION_INSTANCE_INITIATING---10");
                    // The current resolution is cleared, so sendSceneCredError reports an empty
                    // peak bit rate until a new stream arrives.
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;

                case OPERATION_WAITING:
                    // Waiting sets scene 1 and state 4, so restartGame can replay once the app
                    // resumes.
                    addScene(1L);
                    mPlayerState = 4;
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("toast_instance_apply"));
                    UiMessageSend(16, promptMsg);
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;

                case OPERATION_REFRESH_STOKEN:
                    mPlayerState = 0;
                    UiMessageSend(8, "");
                    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_wait), null);
                    mCurResolution = null;
                    break;


                case OPERATION_STREAM_URL:
                    LogUtils.d(TAG, "=OperationStream==receive op5");
                    if (cloudPlayInfo != null) {
                        cloudPlayInfo.isGetOperationFiveSuccess = true;
                    } else {
                        LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetOperationFiveSuccess");
                    }
                    isOperationStreamUrlReceived = true;
                    // op5 continues with the stream handling shared with op55
                case OPERATION_GET_CONTRON:
                    // Shared by operations 5 and 55. A reconnect stream tears down the old link
                    // with rePreparation, which sets curConnectState to 0, so the playPreparation
                    // call further down runs again.
                    mPlayerState = 0;
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);

                    PlayStreamPayload streamPayload = JSON.parseObject(msg, PlayStreamPayload.class);
                    if (streamPayload != null && streamPayload.data != null) {
                        CountlyUtil.recordEvent("12242", "receive op5, reconnectStream = " + streamPayload.data.reconnectStream);
                        if (streamPayload.data.reconnectStream) {
                            isReconnectStream = true;
                            LogUtils.d(TAG, "reconnectStream call rePreparation() =OperationStream");
                            rePreparation();
                        }

                        // cleanTimer also cancels mWaitOperationFive when it exists, and
                        // cancelTimer then clears both operation flags, including the one
                        // operation 5 set just above.
                        if (isRtcValidate(streamPayload)) {
                            cleanTimer();//清理定时器
                        }

                        // Only operation 55 carries a control result: code 0 means success, and
                        // any other code reports the PIN error text.
                        if (operation == OPERATION_GET_CONTRON) {
                            boolean result;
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
                                getContronResult(result, getString(R.string.pin_code_error));
                            }
                            curCloudServiceState = 2;
                            CloudStateSend(2);
                            if (streamPayload.data != null && streamPayload.data.resolutionInfo != null) {
                                currenteResolutionID = streamPayload.data.resolutionInfo.id;
                                setResolutionList(mHmcpManager.getResolutionDatas(), streamPayload.data.resolutionInfo.id, false);
                            }
                        }

                        // streamPayload.data is known to be non-null here because of the check above. A
                        // reconnect stream skips turning sound and video back on.
                        if (!streamPayload.data.reconnectStream) {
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

                            // Start-play UI message 2 is sent once per cloud service;
                            // onGetCloudServiceSuccess resets the guard.
                            if (!isStartPlayCallBack) {
                                UiMessageSend(2, "");
                                isStartPlayCallBack = true;
                            }

                            // Relevant to pooled restarts. The first frame arrived while video was
                            // off, so the first-frame scene and UI message 102 are sent now, and
                            // cloudPlayInfo is disabled and reset.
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
                        if (streamPayload != null) {
                            if (streamPayload.data != null) {
                                // The stream is prepared only from connect state 0; a preparation
                                // already in progress (1) or active (3), or a paused state (5), is
                                // left alone.
                                if (curConnectState == 0) {
                                    playPreparation(2,streamPayload.data);
                                }
                            }
                        }
                        // UI message 14 carries the network and apk type captured before this
                        // payload changed them.
                        UiMessageSend(14, object.toString());

                        if (streamPayload != null && streamPayload.data != null && !TextUtils.isEmpty(streamPayload.data.kqiInfoList)) {//返回KQI上报数据
                            UiMessageSend(48, streamPayload.data.kqiInfoList);
                            LogUtils.d(TAG, "OP-5,KQIInfoList = " + streamPayload.data.kqiInfoList);
                        }
                    }
                    break;

                case OPERATION_KICKED:
                    // Kicked: callbackHmcpError builds the error JSON, release gets it, and the
                    // stop scene is sent with the no-operation reason.
                    mPlayerState = 4;
                    isGetCloudServiceSuccess = false;
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage",
                            errorMsg), 11);
                    release(object.toString());
                    resetState();
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_no_operation));
                    break;

                case OPERATION_HMCP_ERROR:
                    LogUtils.d(TAG, "==OPERATION_HMCP_ERROR===");
                    // A server error takes the retry-prompt path. The KQI data from the payload's
                    // "data" field is forwarded when present.
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg);
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    if (!TextUtils.isEmpty(kqiInfoList)) {
                        UiMessageSend(48, kqiInfoList);
                        LogUtils.d(TAG, "OP-3,KQIInfoList = " + kqiInfoList);
                    }
                    break;

                case OPERATION_GAME_CRASH:
                    LogUtils.d(TAG, "==OPERATION_GAME_CRASH===");
                    sendSceneGameRestart();
                    break;
                case OPERATION_GAME_RESTART:
                    LogUtils.d(TAG, "==OPERATION_GAME_RESTART===");
                    sendSceneGameRestart();
                    break;

                case OPERATION_GAME_ARCHIVING:
                    LogUtils.d(TAG, "==OPERATION_GAME_ARCHIVING===");
                    showRetryPrompt("prompt_hmcp_error", errorCode, errorMsg);
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_instance_err));
                    break;

                case OPERATION_OPEN_MORE_SAME_GAME:
                    // State 5 is final here; refresh and reconnect paths check for it and stay
                    // idle.
                    mPlayerState = 5;
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("toast_open_same_game"));
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage",
                            promptMsg), 27);
                    release(object.toString());
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_multi_inst));
                    break;

                case OPERATION_FORCED_OFFLINE:
                    mPlayerState = 5;
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("tips_forced_offline_action"));
                    object = callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("errorMessage",
                            promptMsg), 24);
                    release(object.toString());
                    sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_token_expire));
                    break;


                case OPERATION_STREAM_URL_PRE:
                    LogUtils.d(TAG, "=OperationStream==receive op4.5");
                    CountlyUtil.recordEvent("12241", "receive op4.5");
                    // Operation 62 after operation 5 is ignored. The return skips the rest of the
                    // handler, but the catch block still protects it.
                    if (isOperationStreamUrlReceived) {
                        LogUtils.d(TAG, "already receive op5, this op4.5 is untreated");
                        CountlyUtil.recordEvent("12054", "already receive op5, this op4.5 is untreated");
                        return;
                    }

                    isOperationStreamUrlPreReceived = true;
                    // A pending switch to RTMP is carried out first and then cleared.
                    if (mNeedToSwitchRtmp) {
                        doSwitchToRtmpStreaming();
                        mNeedToSwitchRtmp = false;
                    }
                    PlayStreamPayload restartPayload = JSON.parseObject(msg, PlayStreamPayload.class);
                    if (restartPayload != null && restartPayload.data != null) {
                        rePreparation();

                        // Prepares with apkType 1, so the new stream starts with video and sound
                        // off until operation 5.
                        playPreparation(1, restartPayload.data);
                    }
                    // 等待第五条消息
                    startTimer(Constants.FIRST_FRAME_TIMEOUT, Constants.FIRST_FRAME_TIMEOUT,
                            3, "wait operation five");
                    break;

                case OPERATION_STATE_CHANGE_REASON:
                    StateChangePayload stateChangePayload = JSON.parseObject(msg, StateChangePayload.class);
                    String stateChangeReason = "";
                    // The reason stays empty when the payload has no data object.
                    if (stateChangePayload.data != null) {
                        stateChangeReason = stateChangePayload.data.stateChangeReason;
                    }
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("errorCode", errorCode);
                    errorJson.put("errorMsg", errorMsg);
                    errorJson.put("stateChangeReason", stateChangeReason);
                    doStateChangeReason(errorJson.toString());
                    break;

                case OPERATION_EXCHANGE_CONTROL:
                    mPlayerState = 0;
                    TimeUtil.StreamUrl = System.currentTimeMillis();
                    object = new JSONObject();
                    object.put("currentNetType", currentNetType);
                    object.put("currentApkType", currentApkType);

                    PlayStreamPayload lostPayload = JSON.parseObject(msg, PlayStreamPayload.class);
                    // A valid RTC payload swaps to the new stream. restore false means this client
                    // took over the exchange and blocks resolution and bitrate changes; restore
                    // true gives control back and sets state 3.
                    if (isRtcValidate(lostPayload)) {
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
                        if (lostPayload != null && lostPayload.data != null) {
                            // The old stream and all sockets are closed before preparing the
                            // exchanged stream.
                            release(true);
                            disconnectSocketIo(true, true, true);
                            playPreparation(2,lostPayload.data);
                        }
                        UiMessageSend(14, object.toString());

                    } else {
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
                        // On any failure the stream is kept and state goes back to 3 (playing).
                        mPlayerState = 3;
                    }
                    break;

                case OPERATION_PAUSED_SAAS_SERVER:
                    // Maintenance is flagged even if the payload cannot be parsed, and the
                    // maintenance scene is sent either way.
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
                case OPERATION_READY_PAUSE_SAAS_SERVER:
                    PauseServicePayload payload = JSON.parseObject(msg, PauseServicePayload.class);
                    String time = "";
                    if (payload != null && payload.data != null) {
                        time = payload.data.timeStr;
                    }
                    object = new JSONObject();
                    // While playing, only a toast with the time is shown. Otherwise the stop tip
                    // is shown and state becomes 4.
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
                case OPERATION_RESUME_SAAS_SERVER:
                    LogUtils.i(TAG, "===================OPERATION_RESUME_SAAS_SERVER===============");
                    break;

                case OPERATION_SWITCHING_RESOLUTION:
                    LogUtils.e(TAG, "timeframe===================OPERATION_SWITCHING_RESOLUTION===============");

                    break;

                case OPERATION_DEBUG_SWITCH:
                    LogUtils.e(TAG, "===================OPERATION_DEBUG_SWITCH===============");
                    break;

                case OPERATION_PAUSE_SAAS_SERVER:
                    promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("tips_saas_to_stop"));
                    object = new JSONObject();
                    object.put("errorMessage", promptMsg);
                    UiMessageSend(18, object.toString());

                    // The pause notice is always shown; state 4 and the scene are applied only
                    // when not playing.
                    if (mPlayerState != 3) {
                        mPlayerState = 4;
                        sendSceneMaitMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_soon));
                    }
                    break;
                case OPERATION_GAME_TIME_COUNT_DOWN:
                    // A payload that is not valid JSON throws and lands in the catch block; a
                    // payload without data sends nothing.
                    PlayStreamPayloadData countDownData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (countDownData != null) {
                        object = new JSONObject();
                        object.put("ahead", countDownData.ahead);
                        object.put("countDown", countDownData.countDown);
                        object.put("formatter", countDownData.formatter);
                        UiMessageSend(30, object.toString());
                    }
                    break;
                case OPERATION_GAME_TIME_UPDATE:
                    PlayStreamPayloadData tipData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (tipData != null && !TextUtils.isEmpty(tipData.tip)) {
                        object = new JSONObject();
                        object.put("tip", tipData.tip);
                        UiMessageSend(31, object.toString());
                    }
                    break;
                case OPERATION_GAME_TIME_HIGHLIGHT:
                    // Play-time highlights are forwarded only when the app asked for the time to
                    // be shown.
                    if (isShowTime) {
                        PlayStreamPayloadData heartBeat = JSON.parseObject(msg, PlayStreamPayload.class).data;
                        if (heartBeat != null) {
                            object = new JSONObject();
                            object.put("playingTime", heartBeat.playingTime);
                            UiMessageSend(32, object.toString());
                        }
                    }
                    break;
                case OPERATION_NO_INPUT_TIMEOUT:
                    PlayStreamPayloadData noInputData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    object = new JSONObject();
                    if (noInputData != null) {
                        object.put("noInputRemainingTime", noInputData.ahead);
                        String noInputMessage = StringUtils.replaceString(getMetaInfoByKey("toast_reminder_no_input"), "" + noInputData.ahead);
                        object.put("message", noInputMessage);
                    }
                    // The UI message is sent even when the payload has no data, then with an empty
                    // object.
                    UiMessageSend(36, object.toString());
                    break;
                case OPERATION_GAME_OVER:
                    // The game-over UI message is sent in both cases. Only finishByServer ends the
                    // session with state 5 and release; otherwise a timeout scene reports the
                    // elapsed seconds.
                    PlayStreamPayloadData gameOverData = JSON.parseObject(msg, PlayStreamPayload.class).data;
                    if (gameOverData != null) {
                        promptMsg = chooseMsg(errorMsg, getMetaInfoByKey("prompt_game_over"));
                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        object.put("finishByServer", gameOverData.finishByServer);
                        object.put("finishTip", gameOverData.finishTip);
                        UiMessageSend(15, object.toString());
                        if (gameOverData.finishByServer) {
                            mPlayerState = 5;
                            // status and errorCode are added after the UI message, so only the
                            // release payload contains them.
                            object.put("status", 15);
                            object.put("errorCode", errorCode);
                            release(object.toString());
                            sendSceneStopMessage(((System.currentTimeMillis() - startPlayTime) / 1000), ResourceManager.getString(R.string.privilin_hmcp_scene_time_limit));
                            break;
                        }
                        sendSceneTimeoutMessage(((System.currentTimeMillis() - startPlayTime) / 1000));
                    }
                    break;

                case OPERATION_KEEP_ALIVE_TIME_START:
                    // An empty data object reports failure to the listener; a valid one reports
                    // its flag and cancels the pending request timer.
                    KeepAlivePayload keepAlivePayload = com.alibaba.fastjson.JSONObject.parseObject(msg).getObject("data", KeepAlivePayload.class);
                    if (mRequestKeepAliveListener == null) {
                        CountlyUtil.recordEvent("13319", "mRequestKeepAliveListener = null");
                        return;
                    }
                    if (keepAlivePayload == null) {
                        mRequestKeepAliveListener.onRequestAliveResult(false, "saas msg must be wrong");
                        return;
                    }

                    mRequestKeepAliveListener.onRequestAliveResult(keepAlivePayload.flag, !keepAlivePayload.flag ? "request keepAlive failed" : "");

                    if (mRequestAliveTimer != null) removeCallbacks(mRequestAliveTimer);
                    if (!keepAlivePayload.flag) CountlyUtil.recordEvent("13319", "keep-alive flag is false");
                    break;
                case OPERATION_KEEP_ALIVE_TIME_UP:
                    CountlyUtil.recordEvent("13327");
                    if (mRequestKeepAliveListener != null) mRequestKeepAliveListener.onKeepAliveTimeUp();
                    break;

                case OPERATION_KEEP_ALIVE_TIME_STOP:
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

                    if (mStopAliveTimer != null) removeCallbacks(mStopAliveTimer);
                    if (!stopKeepAlivePayload.flag) CountlyUtil.recordEvent("13326", "stop-alive flag is false");

                    break;

                case OPERATION_PIN_CODE:
                    boolean result;
                    String masterId = "";
                    String pin = "";
                    // code 0 means success; only then are the master id and PIN read from the
                    // payload.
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

                case OPERATION_START_LIVING:
                    boolean isSuccess;
                    // code 0 means the living request succeeded; the listener set by startLiving
                    // gets the result and the error text.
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

                case OPERATION_STOP_LIVING:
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

                case OPERATION_LOST_CONTRON:
                    CountlyUtil.recordEvent("13315");
                    // Lost control stops playback, sets state 5 and clears the control session;
                    // see controlLost.
                    PlayStreamPayload userControlLostPayload = com.alibaba.fastjson.JSON.parseObject(msg, PlayStreamPayload.class);
                    controlLost(userControlLostPayload);
                    break;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getLocalizedMessage());
            CountlyUtil.recordEvent("12230", JsonUtil.toJsonString(new ReportBaseError("-1000", e.getMessage())));
        }
    }



  /**
   * 服务端通知状态变更原因：回调给应用并释放
   */
  private void doStateChangeReason(String payload) throws JSONException {
    // Used by operation 58 and by access response 3. The payload must be JSON with errorMsg,
    // errorCode and stateChangeReason; missing fields become null.
    com.alibaba.fastjson.JSONObject reasonObject = com.alibaba.fastjson.JSONObject.parseObject(payload);
    this.object = new JSONObject();
    this.object.put("status", 42);
    this.object.put("stateChangeReason", reasonObject.getString("stateChangeReason"));
    promptMsg = chooseMsg(reasonObject.getString("errorMsg"), getMetaInfoByKey("prompt_game_over"));
    this.object.put("errorMsg", promptMsg);
    // The UI gets the object before errorCode is added, and release gets it afterwards, so only
    // the release payload has errorCode.
    UiMessageSend(42, this.object.toString());
    this.object.put("errorCode", reasonObject.getString("errorCode"));
    release(this.object.toString());
    // State 5 is set after release, so it overrides any state release leaves behind.
    mPlayerState = 5;
    sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000L,
        ResourceManager.getString(R.string.privilin_hmcp_scene_open_api_release_instance));
  }

  @Override
  protected void onPlayerRelease() {
    super.onPlayerRelease();

    // Clock-difference reports stop whenever the player is released.
    stopReportClockDiffLatency();

  }

  @Override
  protected void onPlayerStop() {
    super.onPlayerStop();

  }

  private void setSupportLiving(int supportLiving) {
    // 0 means unsupported and 1 supported; every other value, including the -1 that refresh and
    // reconnect paths pass, means unknown.
    switch (supportLiving) {
      case 0:
        mLivingCapabilityStatus = ELivingCapabilityStatus.UNSUPPORTED;
        break;
      case 1:
        mLivingCapabilityStatus = ELivingCapabilityStatus.SUPPORTED;
        break;
      default:
        mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    }
  }

  /**
   * mait 替换为进度展示状态
   *
   * @param progress 百分比
   */
  private void sendSceneMaitMessage(String progress) {
    // The key and the scene name come from string resources, so the JSON keys follow the resource
    // values.
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_progress), progress);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_mait), object.toJSONString());
  }

  /**
   * 画面重播完毕 提示游戏继续开始
   */
  private void sendSceneGameRestart() {
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_game_restart), "");
  }

  /**
   * 状态机-stop的时候 会调用
   */
  @Override
  public void sendSceneStopMessage(long interval, String reason) {
    // interval is the session length in seconds, and reason is a resource string chosen by the
    // caller.
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_reason), reason);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_stop), object.toJSONString());
  }

  /**
   * 状态机-timeout的时候会调用
   */
  private void sendSceneTimeoutMessage(long interval) {
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_interval), interval);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_timeout), object.toJSONString());
  }

  /**
   * 状态机-credError的时候会调用
   */
  private void sendSceneCredError() {
    // Result 0 marks failure. The current id comes from mSetResolution and the peak rate from
    // mCurResolution, each empty when null.
    String peakBitRate = "";
    if (mCurResolution != null) {
      peakBitRate = mCurResolution.peakBitRate;
    }
    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), 0);
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution != null ? mSetResolution.id : "");
    object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), peakBitRate);
    sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_cred), object.toJSONString());
  }

  protected void cleanTimer() {
    // All four timers are cancelled. Cancelling mWaitOperationFive also clears the operation 5 and
    // 62 flags in cancelTimer.
    cancelTimer(mTimeOutTask);
    cancelTimer(mReconnectAccess);
    cancelTimer(mRefreshStokenTask);
    cancelTimer(mWaitOperationFive);
    LogUtils.e("mTimeOutTask", "cleanTimer");
  }

  /**
   * 仅清除超时与刷新stoken的timer，保留重连接入层的timer
   */
  protected void cleanTimerNoAccess() {
    // The reconnect and operation-5 wait timers keep running, so a recovery already under way
    // continues.
    cancelTimer(mTimeOutTask);
    cancelTimer(mRefreshStokenTask);
    LogUtils.e("mTimeOutTask", "cleanTimerNoAccess");
  }

  protected void createTimer(final String url) {
    LogUtils.e("mTimeOutTask", "==time out of timer is schedule");
    // Example: with Constants.VIDEO_URL_TIMER_INTVAL at 10, TimeOutTask fires once after 10000 ms,
    // and the url becomes its rootCause text.
    startTimer(Constants.VIDEO_URL_TIMER_INTVAL * 1000, Constants.VIDEO_URL_TIMER_INTVAL * 1000, 2, url);
  }

  @Override
  public void waitStreamUrl(String url) {
    // Both flags are cleared so the next operation 5 or 62 is taken as new.
    isOperationStreamUrlReceived = false;
    isOperationStreamUrlPreReceived = false;
    // No timeout is started in the background; foreground code creates one when a stream address
    // is awaited again.
    if (!isBackground) {
      createTimer(url);
    }
  }

  /**
   * WebRTC 点亮
   */
  @Override
  public void playPreparation(int apkType, PlayStreamPayloadData data) {
    // Any stream address ends queueing and cancels the exit-queue timer, even when the data turns
    // out to be null.
    removeScene(1L);
    mEntryQueue = false;
    cancelExitQueueInBGTimer(ExitQueueInBGCancelType.QUEUE_COMPLETE);
    // Null data only marks the stream URL as failed, and nothing else is prepared.
    if (data == null) {
      if (cloudPlayInfo != null) {
        cloudPlayInfo.isGetStreamUrlSuccess = false;
      } else {
        LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess false");
      }
      return;
    }

    if (cloudPlayInfo != null) {
      cloudPlayInfo.isGetStreamUrlSuccess = true;
    } else {
      LogUtils.d(TAG, "cloudPlayInfo == null,can't set isGetStreamUrlSuccess true");
    }

    LogUtils.i(TAG,
        "reset " + "mRefreshStokenCount: " + mRefreshStokenCount +
            " -> 0" + "reset mInstanceReconnectCount: " + mInstanceReconnectCount +
            " -> 0" + "reset mInstanceWsReconnectCount: " + mInstanceWsReconnectCount + " -> 0");
    // A new address resets all retry counters, so each stream gets a full set of token refreshes
    // and socket reconnects.
    mRefreshStokenCount = 0;
    mInstanceReconnectCount = 0;
    mInstanceWsReconnectCount = 0;

    // Only "WEBRTC" streams play here; any other type is handed to the app through
    // changeStreamType, and preparation stops.
    boolean matchPlayStream = "WEBRTC".equals(data.streamType);
    if (cloudPlayInfo != null) {
      cloudPlayInfo.isMatchStreamType = matchPlayStream;
    } else {
      LogUtils.d(TAG, "cloudPlayInfo == null,can't set isMatchStreamType " + matchPlayStream);
    }
    // rtcVideoView方法中 用WEBRTC的方式播放，非WEBRTC不使用此view来播放
    if (!matchPlayStream) {
      changeStreamType(apkType, data);
      return;
    }
    currentApkType = apkType;

    mVInputUrl = data.inputUrl;
    // The board type for delay reports comes from the input URL; see parseBoardType.
    parseBoardType(mVInputUrl);

    screenUrl = data.screenUrl;

    // 开启高码率时，不再回调
    if ((data.sdkStreamPayloadData != null) && (data.sdkStreamPayloadData.realTimeHighBitrateEnable != null)) {
      LogUtils.d(TAG, "enable high bitrate-> do not callback idc to app when enable high bitrate ");
    } else {
      callbackSdkDisplayInfo(data);
    }

    // The timestamp is marked and the hang-up check runs before the RTC parameters are read below.
    markWebSocketUrlTimeStamp();
    checkHangUpTask();
    // When the payload has no webRtcInfo, the previous signal, TURN and room values stay in place.
    if (data.webRtcInfo != null) {
      mSignalUrl = data.webRtcInfo.signalUrl;
      mCoTurnUrl = data.webRtcInfo.coTurnUrl;
      mRoomId = data.webRtcInfo.roomId;
      mSignalV2Url = data.signalV2Url;
      mInstanceIP = "";
    }
    setSupportLiving(data.supportLiving);
    screenResolution = (data.resolutionInfo != null) ? data.resolutionInfo.resolution : "";
    if (!TextUtils.isEmpty(screenResolution)) {
      // Example: "1280x720" gives streamWidth 1280 and streamHeight 720. A value that does not
      // split into exactly two parts leaves both unchanged, and a part that is not an integer
      // throws NumberFormatException.
      String[] tempResolution = screenResolution.split("x");
      if (tempResolution.length == 2) {
        streamHeight = Integer.parseInt(tempResolution[1]);
        streamWidth = Integer.parseInt(tempResolution[0]);
      }
    }

    encryption = data.encryption;

    // The signal, TURN and room values are joined, URL-encoded and Base64-encoded before being
    // reported.
    String info = URLEncoder.encode(mSignalUrl + "," + mCoTurnUrl + "," + mRoomId);
    ReportGetStreamSuc reportGetStreamSuc = new ReportGetStreamSuc("SignalUrl,CoTurnUrl,mRoomId = " + StringUtils.encodeToBase64String(info) +
        "; apkType = " + apkType + "; " + currentStatusInfo(), "webrtc");

    CountlyUtil.recordEvent("12044", JsonUtil.toJsonString(reportGetStreamSuc));

    // 1 means an address is ready. Paused state 5 is kept.
    if (curConnectState != 5) {
      curConnectState = 1;
    }

    LogUtils.e(TAG, "=OperationStream==playPreparation() curCloudServiceState : " + curCloudServiceState + " apkType : " + apkType);
    // The stream starts only once both halves have arrived. Cloud service state 2 means
    // onGetCloudServiceSuccess came first, so play starts now; otherwise that callback starts it
    // when it sees connect state 1.
    if (curCloudServiceState == 2) {
      syncSpeedVsPlay(data.sdkStreamPayloadData);
      updateRenderView();
    }
    // apkType 1 (pooled restart) keeps video and sound off behind a cover until operation 5. Any
    // other type cancels the timeout and refresh tasks at once.
    if (apkType == 1) {
      LogUtils.d(TAG, "=OperationStream==turn off Video and Sound");
      turnOffSound();
      turnOffVideo();
      CountlyUtil.recordEvent("13062", "turn off video, add cover");
    } else {
      cleanTimerNoAccess();
    }
  }

  protected void turnOffVideo() {
    // Sets the flag read by isTurnOffVideo and covers the surface; turnOnVideo undoes both.
    turnOffVideo = true;
    showScreenCover();
  }

  protected void turnOnVideo() {
    turnOffVideo = false;
    hideScreenCover();
  }

  @Override
  public void onGetCloudServiceSuccess(String json, boolean isNeedShowToast, String resolutionID, int curApkType) {
    LogUtils.i(TAG, curConnectState + "==onGetCloudServiceSuccess===" + json + "====isNeedShowToast===" + isNeedShowToast + " ===mBitRate = " + mBitRate + "=OperationStream=");
    // The cloud id is read from the request manager here, so mRequestManager must be non-null when
    // this callback runs.
    isGetCloudServiceSuccess = true;
    mCloudId = mRequestManager.getCloudId();
    // Only apkType 2 keeps the first-frame flag from before; every other type waits for a new
    // first frame.
    if (curApkType != 2) {
      isFirstFrameArrived = false;
    }
    isReconnectStream = false;
    isStartPlayCallBack = false;
    mIsFirstGetCloudService = isNeedShowToast;
    // Connect state 1 means playPreparation already ran, so play starts now. Otherwise the cloud
    // service state is set to 2 for playPreparation to pick up.
    if (curConnectState == 1) {
      syncSpeedVsPlay(null);
    } else {
      curCloudServiceState = 2;
      CloudStateSend(2);
    }
    // 开启高码率时，不再回调
    if (curApkType == 4) {
      // apkType 4 is the high-bitrate path, which leaves the resolution list untouched; otherwise
      // a non-empty resolution id becomes current and is recorded.
      LogUtils.d(TAG, "enable high bitrate-> do not callback status = 20 to app when enable high bitrate ");
    } else if (!TextUtils.isEmpty(resolutionID)) {
      currenteResolutionID = resolutionID;
      CountlyUtil.mResolutionID = resolutionID;
      setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
    }
  }

  @Override
  public void onReceiveMetaInfos(int metaStatus, HashMap<String, String> metaInfos, List<TipsInfo> tipinfos, Map<String, List<ResolutionInfo>> rMap, List<IntroImageInfo> introImageMode) {
    LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mAppName);
    super.onReceiveMetaInfos(metaStatus, metaInfos, tipinfos, rMap, introImageMode);
    // Only metaStatus 0xff00ff00 goes on; every other status returns right after the superclass
    // has handled it.
    switch (metaStatus) {
      case 0xff00ff00:
        // 切换流类型后，需要对ime type重新赋值
        if ((switchStreamTypeData != null) && (switchStreamTypeData.clientImeType != null)) {
          // After a stream-type switch, the IME type is rebuilt from the client's choice when the
          // server allows it and the source is set; otherwise the server's type applies.
          mClientImeType = switchStreamTypeData.clientImeType;
          int serverImeType = mGlobalConfig.getServerImeType(metaInfos);
          boolean result = (mGlobalConfig.parseClientImeTypeEnable(metaInfos) && (mClientImeType.imeTypeSource != -1));
          if (result) {
            Constants.CONFIG_IME_TYPE = mClientImeType.imeTypeSource;
            mIMEConfig.setClientImeType(mClientImeType.imeTypeSource);
          } else {
            Constants.CONFIG_IME_TYPE = serverImeType;
            mIMEConfig.setClientImeType(-1);
          }
          LogUtils.d(TAG, "client_ime_type-> after switch to rtmp, Constants.CONFIG_IME_TYPE=" + Constants.CONFIG_IME_TYPE);
          mIMEConfig.parseConfig(metaInfos);
          mIMEConfig.setCurrentIMEType(Constants.CONFIG_IME_TYPE);
        }
        break;
      default:
        return;
    }
    this.mMetaInfos = metaInfos;
    this.mTipsInfo = tipinfos;
    // Only the WEBRTC resolution list is kept. The list is pushed to the UI only when both it and
    // a current id exist.
    mResolutionList = rMap.get("WEBRTC");
    if (mResolutionList != null && (currenteResolutionID != null)) {
      setResolutionList(mResolutionList, currenteResolutionID, false);
    }
    if ((introImageMode != null) && (introImageMode.size() > 0)) {
      mIntroImageInfo = introImageMode.get(0);
    }
    UiMessageSend(33, "");
    // The meta value "key_map_content_tv" holds the mapping JSON; an empty value keeps the
    // existing input mode.
    String mapInfo = getMetaInfoByKey("key_map_content_tv");
    LogUtils.i(TAG, "--------------onReceiveMetaInfos--------" + mapInfo);
    initButtonMappings(mapInfo);
  }

  /**
   * 保存复位旧的分辨率信息
   */
  private void onSwitchResolutionError() {
    // Cloud service state 3 is reported, the old resolution list and id are sent again, and the
    // caller is told the switch failed.
    CloudStateSend(3);
    setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
    callbackSwitchResolutionFailed();
  }

  /**
   * 通知调用者，切换分辨率失败
   */
  private void callbackSwitchResolutionFailed() {
    // The failure scene goes out first, then UI message 21.
    sendSceneCredError();
    UiMessageSend(21, "");
  }

  /**
   * 处理接入层业务逻辑回调
   *
   * @param code 回调类型
   * @param data 回调数据
   */
  @Override
  public void onResponse(int code, String data) {
    // Codes come from the access layer: 2 means heartbeat, 5 means render setup, 201 means a
    // failed resolution switch, -1 means disconnect, 0 means refresh, 1 means connected, 3 means
    // state change, 6 means instance applied, 4 means stream-type switch, and 102 means a bit-rate
    // check.
    switch (code) {
      case 2: {
        LogUtils.e(TAG, "--------------connect2Access---------heartBeatSuccess--");
        // A working heartbeat resets the reconnect count, so the limit of 5 applies only to
        // consecutive failures.
        mWsReconnectCount = 0;
        break;
      }
      case 5:
        setRender(HmcpManager.getInstance().getVideoViewType());
        break;
      // 切换分辨率失败
      case 201:
        onSwitchResolutionError();
        break;

      case -1:
        if (!isBackground) {
          // Example: after 5 reconnects with no heartbeat, the count is 5, and the next disconnect
          // gives error 100099001 (with the cloud id appended when there is one) instead of
          // another attempt. Reconnects are tried only while mPlayerState is 3 or lower.
          if (mWsReconnectCount < SAAS_WS_MAX_TIMES) {
            LogUtils.e(TAG, "--------------connect2Access---------refresh after 1s--" + mPlayerState + " mWsReconnectCount = " + mWsReconnectCount);
            if (mPlayerState <= 3) {
              reconnectAccess("access disconnect " + data);
            }
          } else {
            String error = "100099001";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
              error = "100099001-" + mRequestManager.getCloudId();
            }
            // In control mode the failure goes to the control listener; otherwise the retry prompt
            // ends the session.
            if (isGetContron) {
              getContronResult(false, error);
            } else {
              showRetryPrompt("prompt_hmcp_error", error, ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
            }
            CountlyUtil.recordEvent("12050");
          }
        }
        break;

      case 0:
        LogUtils.e(TAG, "--------------connect2Access---------refreshStoken--");
        refreshStoken(0, "connect2Access Success type OPTYPE_REFRESH");
        break;
      case 1:
        // The loading UI message is sent only before the game starts.
        if (!isGameStart) {
          UiMessageSend(8, "");
        }
        break;
      case 3:
        try {
          doStateChangeReason(data);
        } catch (JSONException e) {
          LogUtils.e(TAG, e.getLocalizedMessage());
        }
        break;
      case 6: {
        // In control mode, only the native IME type is kept, and everything else is reset to -1.
        if (isGetContron) {
          if (mGlobalConfig.getServerImeType(mGlobalConfig.configs) == Constants.CONFIG_IME_TYPE_NATIVE) {
            // 说明是自研ime
            mClientImeType.imeType = Constants.CONFIG_IME_TYPE_NATIVE;
          } else {
            // 重置
            mClientImeType.imeType = -1;
          }
          break;
        }
        String isReplay = data;
        LogUtils.d(TAG, "client_ime_type->apply instance status: " + ("1".equals(isReplay) ? "replay" : "new"));
        // "1" means the instance was replayed, so its IME state is already set and nothing
        // changes.
        if ("1".equals(isReplay)) {
          break;
        }
        // 新的实例，服务端下发自研ime时还原
        boolean restore = (mGlobalConfig.configs != null) && !mGlobalConfig.configs.isEmpty() && mGlobalConfig.getServerImeType(mGlobalConfig.configs) == Constants.CONFIG_IME_TYPE_NATIVE;
        // For a new instance where the server uses the native IME, the client type is reset.
        // Otherwise the client's native choice applies only when the server allows client types.
        if (restore) {
          mClientImeType.imeType = -1;
        } else {
          boolean isClientEffective = (mGlobalConfig.configs != null) && !mGlobalConfig.configs.isEmpty() && mGlobalConfig.parseClientImeTypeEnable(mGlobalConfig.configs) && (mClientImeType.imeTypeSource != -1);
          if (isClientEffective) {
            if (mClientImeType.imeTypeSource == Constants.CONFIG_IME_TYPE_NATIVE) {
              mClientImeType.imeType = mClientImeType.imeTypeSource;
              LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected switch ime to 1, cause client ime type is 1");
            }
          } else {
            // 不需要切换
            mClientImeType.imeType = -1;
            LogUtils.d(TAG, "client_ime_type->apply instance status: after 7682 connected nothing to do, cause client ime disable");
          }
        }
        // The current IME type always comes from Constants.CONFIG_IME_TYPE, whatever the client
        // type became.
        mIMEConfig.setCurrentIMEType(Constants.CONFIG_IME_TYPE);
        break;
      }
      case 4: {
        doSwitchStreamType();
        break;
      }
      case 102: {
        // Only a response equal to Constants.MINIMUM_BITRATE triggers the low-bit-rate toast and
        // stop scene.
        if (Constants.MINIMUM_BITRATE.equals(data)) {
          UiMessageSend(26, getMetaInfoByKey("toast_speed_lower_bitrate"));
          sendSceneStopMessage(0, ResourceManager.getString(R.string.privilin_hmcp_scene_start_less_minimum));
        }
        break;
      }
      default:
        break;
    }
  }

  private void doSwitchStreamType() {
    // Without stored switch data and play data, nothing happens.
    if (switchStreamTypeData == null || switchStreamTypeData.playData == null) {
      return;
    }
    int status = isGetCloudServiceSuccess ? 1 : 0;
    if (mRequestManager != null) {
      mRequestManager.connect2Access(status, false);
    }
    PlayStreamPayloadData playData = switchStreamTypeData.playData;
    // Cloud service state 2 lets playPreparation start the stream immediately, with the apk type
    // that is current now.
    curCloudServiceState = 2;
    playPreparation(currentApkType, playData);

    //发送分辨率
    JSONObject object = new JSONObject();
    try {
      // The resolution message always flags a list switch and adds the default id only when the
      // play data has one.
      object.put("switchResolutionList", true);
      if (playData.resolutionInfo != null && playData.resolutionInfo.id != null) {
        object.put("defaultChoiceId", playData.resolutionInfo.id);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    UiMessageSend(43, object.toString());
  }

  @Override
  public void release() {
    // The literal "null" payload marks a release the app asked for; it records stopByApp 1 in
    // release(String).
    release("null");
  }

  @Override
  public void release(String payload) {
    removeScene(1L);
    // A stack trace is recorded with every release, so each caller can be identified from the
    // report.
    String traceInfo = StringUtils.replaceSpecialStr(Log.getStackTraceString(new Throwable()));
    String msg = TextUtils.isEmpty(payload) ? "error" : payload;
    CountlyUtil.recordErrorEvent("release(error) " + msg + "; " + traceInfo);
    if (cloudPlayInfo != null) {
      cloudPlayInfo.reset();
    } else {
      LogUtils.d(TAG, "cloudPlayInfo == null,can't reset ");
    }
    recordLifeCycleEvent("release: " + payload);
    LogUtils.i(TAG, "==release===");
    CountlyUtil.recordEvent("12053", "1 ; " + currentStatusInfo());
    String errorCode = "";
    try {
      // Only JSON payloads give an error code. Plain text such as "null" throws JSONException,
      // which is caught, and errorCode stays "".
      JSONObject json = new JSONObject(payload);
      errorCode = json.getString("errorCode");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    recordStopGameError(errorCode, "null".equals(payload) ? 1 : 0);
    // Receivers go first, then timers, recording and sockets, and the player stops last.
    // play(Bundle) registers the receivers again for a new session.
    unregisterReceiver();
    cancelRefreshStokenTask();
    stopRomRecord();
    disconnectWebSocket();
    HmInputTransDevice.getInstance().stopSendPing();
    if (isSwitchIMETiming()) {
      cancelSwitchIMEAckTimer();
      IMESwitchCallbackResult result = new IMESwitchCallbackResult();
      // 切换失败
      result.result = HmIMEManager.IME_SWITCH_FAIL;
      result.code = HmIMEManager.ERROR_CODE_OTHER;
      result.message = "release";
      result.reportMessage = result.message;
      switchIMECallback(result);
    }
    // Keep-alive timers are removed and set to null, so a late keep-alive response does not cancel
    // a timer from a new session.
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
    if (mRequestManager != null) {
      mRequestManager.stopCloudService();
    }
    cleanTimer();
    stopPlay();
    resetState();
    mFrameDataProxy.setHmFrameCallback(null);
    mFrameDataProxy.reset();
    // The screen monitor is unregistered last, after the frame proxy has been reset.
    unregisterScreenMonitor();
  }

  protected void resetState() {
    LogUtils.i(TAG, "==resetState===");
    // Cloud service state goes to 0 and is reported. Connect state goes to 0 unless it is 5
    // (paused or finished).
    curCloudServiceState = 0;
    CloudStateSend(0);
    if (curConnectState != 5) {
      curConnectState = 0;
    }
  }

  /**
   * 转发消息给应用
   *
   * @param message 如果是服务端发过来的ack 不再回调上层，直接删除消息队列中的数据
   */
  private void forwardMessageToApplication(final com.privilin.hmcp.beans.Message message) {
    LogUtils.i(TAG, "forwardMessageToApplication==ack==> " + message.ack);
    // ack 0 means a new message for the app; any other value is the server acknowledging a sent
    // message, which is only removed from the resend queue.
    if (message.ack == 0) {
      LogUtils.i(TAG, "notify application");
      if (mListener != null) {
        mListener.onMessage(message);
      }
      if (!TextUtils.isEmpty(message.payload)) {
        try {
          JSONObject jsonObject = new JSONObject(message.payload);
          // A payload with status 200 also reports a virtual gamepad as the input device; payloads
          // that are not JSON are ignored after logging.
          int status = jsonObject.optInt("status", 0);
          if (status == INPUT_STATUS_VIRTUAL_GAMEPAD_CONNECTED) {
            sendInputDevice(INPUT_DEVICE_VIRTUAL_GAMEPAD, INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else {
      //如果ack不为0 只在消息队列删除该条数据
      LogUtils.i(TAG, "this message is send by server, remove message from resend list");
      if (mMessageManager != null) {
        mMessageManager.removeSendMessage(true, message);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    return super.onTouchEvent(motionEvent);
  }

    @Override
    protected FPoint calculatePoint(MotionEvent event, int index) {
        // The render view maps screen coordinates into stream coordinates, with separate methods
        // for portrait and landscape.
        final float touchX = MotionEventCompat.getX(event, index);
        final float touchY = MotionEventCompat.getY(event, index);

        float x = 0;
        float y = 0;
        if (mOrientation == ScreenOrientation.PORTRAIT) {
            x = mRenderView.getPortaitX(touchX, touchY);
            y = mRenderView.getPortaitY(touchX, touchY);
        } else {
            x = mRenderView.getLandscapeX(touchX, touchY);
            y = mRenderView.getLandscapeY(touchX, touchY);
        }
        FPoint point = new FPoint();
        point.x = formatValue(x);
        point.y = formatValue(y);
        // The timestamp is milliseconds since the input socket connected (instanceConnect), not
        // since boot.
        point.ts = SystemClock.elapsedRealtime() - mBaseConnectInputTime;
        return point;
    }

    /**
     * 网络改变
     */
    private void notifyNetworkChanged() {
        // Only acts when the network is gone. The error callback uses the bare code 100099011,
        // while the listener gets the code with the cloud id appended when one exists.
        if (!isNetworkOk) {
            LogUtils.i(TAG, "===notifyNetworkChanged  showNetworkErrorPrompt  = " + getMetaInfoByKey("prompt_network_unavailable"));
            String errorCode = "";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                errorCode = "100099011" + "-" + mRequestManager.getCloudId();
            } else {
                errorCode = "100099011";
            }
            String errorMsg = ResourceManager.getString(R.string.privilin_hmcp_net_timeout) + "[" + errorCode + "]";
            callbackHmcpError(new ErrorInfo()
                    .put("errorCode", "100099011")
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout))
                    .put("errorMsg", errorMsg), 6);
            CountlyUtil.recordEvent("13506", errorMsg + ",notifyNetworkChanged");
            if (mListener != null) {
                mListener.onPlayerError(errorMsg,ResourceManager.getString(R.string.privilin_hmcp_net_timeout));
            }
            if (mCloudFileManager != null) {
                mCloudFileManager.cancel(CloudOperation.DOWNLOAD);
            }
            // Playback stops and the refresh and reconnect timers are cancelled, so nothing
            // retries until the network returns and the app replays.
            stopPlay(false, true);
            resetState();
            cancelRefreshStokenTask();
            //发送结束子场景
            long playDuration = (System.currentTimeMillis() - startPlayTime) / 1000;
            sendSceneStopMessage(playDuration, ResourceManager.getString(R.string.privilin_hmcp_scene_network_off));
            // State 4 is set after the stop scene has reported the duration.
            mPlayerState = 4;
        }
    }

    private void showVideoDialog() {
        LogUtils.i(TAG, "timeframe==showVideoDialog = ");
        SendSceneState.startPlayingTitles(getContext(), mListener);
    }

    protected int getCurrentNetType() {
        int type = -1;
        // Besides returning the type, this sets isNetworkOk and reports a no-network scene when
        // there is no usable network. Example: Wi-Fi returns ConnectivityManager.TYPE_WIFI, and no
        // network returns -1.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            type = info.getType();
            LogUtils.d(TAG, "==isNetworkOk is ture by getCurrentNetType");
            isNetworkOk = true;
        } else {
            LogUtils.d(TAG, "==isNetworkOk is false by getCurrentNetType");
            isNetworkOk = false;
            SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
        }
        return type;
    }

    public void syncSpeedVsPlay(SdkStreamPayloadData payloadData) {
        // State 3 is reported and set before the checks, so it changes even when play does not
        // start.
        CloudStateSend(3);
        curCloudServiceState = 3;
        LogUtils.i(TAG, mIsFirstGetCloudService + ":" + mPlayerState + "--------------- = syncSpeedVsPlay = " + mBitRate + "=curConnectState=" + curConnectState);
        // Play starts only from connect state 1 (address ready) and never for a finished session;
        // afterwards connect state is 3.
        if (curConnectState != 1) {
            return;
        }
        if (mPlayerState == 5) {
            return;
        }
        start2Play(payloadData);
        //更新curConnectState
        curConnectState = 3;
    }

    @Override
    public String chooseMsg(String serverMsg, String defaultMsg) {
        // A null or empty serverMsg falls back to defaultMsg.
        return TextUtils.isEmpty(serverMsg) ? defaultMsg : serverMsg;
    }

    /**
     * 网络重连
     */
    @Override
    public void reconnection() {
        // Living capability is reset before the replay, because the new stream reports its own.
        recordLifeCycleEvent("reconnection");
        LogUtils.e(TAG, "===reconnection ====" + curConnectState);
        setSupportLiving(-1);
        rePlay();
    }

    @Override
    public boolean onSwitchResolution(int reason, ResolutionInfo resolution, int frameRate) {
        recordLifeCycleEvent("onSwitchResolution_level");
        // The checks run in order: waiting for operation 5, control exchange, a missing request
        // manager and the request pre-check. Each refusal reports failure and returns false.
        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "onSwitchResolution cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "onSwitchResolution cancel because pooled restart receive op4.5 but not receive op5");
            return false;
        }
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
        // 预请求检查
        RequestPreCheck check = mRequestManager.preCheck(201);
        if (!check.requestAllow) {
            callbackSwitchResolutionFailed();
            CountlyUtil.recordErrorEvent("onSwitchResolution() failed, cause: quest pre check " + check);
            return false;
        }
        // A null resolution returns false without any report.
        if (resolution != null) {
            setSupportLiving(-1);
            resetState();
            mSetResolution = resolution;
            checkAccessState();
            // All sockets close before the switch request; the server then sends a new stream
            // address.
            disconnectSocketIo(true, true, true);
            isNeedShowSwitchSuccess = true;
            mRequestManager.switchResolution(resolution.id, frameRate);
            String srcBitRate = "", srcId = "", srcPeakBitRate = "";
            if (mCurResolution != null) {
                srcBitRate = mCurResolution.bitRate;
                srcId = mCurResolution.id;
                srcPeakBitRate = mCurResolution.peakBitRate;
            }
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
            json.put(ResourceManager.getString(R.string.privilin_hmcp_scene_source), srcPeakBitRate);
            json.put(ResourceManager.getString(R.string.privilin_hmcp_scene_des), resolution.peakBitRate);
            json.put(ResourceManager.getString(R.string.privilin_hmcp_scene_method), mSwitchAuto ? 1 : 0);
            sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_crst), json.toJSONString());
            // A manual switch records the current bit rate, and the auto flag is cleared after
            // each switch.
            if (!mSwitchAuto) {
                mBitRate = getCurrentBitRate();
            }
            mSwitchAuto = false;
            return true;
        }
        return false;
    }

    @Override
	public void enableHighBitrate(final boolean enable, final OnEnableHighBitrateListener listener) {
        recordLifeCycleEvent("enableHighBitrate_level");
        if (isWaitStreamUrlPre()) {
            LogUtils.d(TAG, "enable high bitrate-> " + "enable high bitrate cancel because pooled restart receive op4.5 but not receive op5");
            CountlyUtil.recordEvent("12200", "enable high bitrate cancel because pooled restart receive op4.5 but not receive op5");
            if (listener != null) {
                listener.onFail("201-wait op 4.5");
            }
            return;
        }
        if (isExchangeControl) {
            LogUtils.e(TAG, "enable high bitrate-> exchange control, can not enable high bitrate!");
            if (listener != null) {
                listener.onFail("201-is exchange control");
            }
            return;
        }
        // Without a request manager the listener gets "-1001-Request Manager is null".
        if (mRequestManager == null) {
            LogUtils.e(TAG, "enable high bitrate-> mRequestManager == null!");
            CountlyUtil.recordErrorEvent("enableHighBitrate() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
            if (listener != null) {
                listener.onFail("-1001-Request Manager is null");
            }
            return;
        }
        // 预请求检查
        RequestPreCheck check = mRequestManager.preCheck(201);
        if (!check.requestAllow) {
            LogUtils.e(TAG, "enable high bitrate-> quest pre check " + check);
            CountlyUtil.recordErrorEvent("enableHighBitrate() failed, cause: quest pre check " + check);
            if (listener != null) {
                listener.onFail("201-" + check.msg);
            }
            return;
        }
        // A second call while a request is running is refused, so only one request is in flight at
        // a time.
        if (enableHighBitrateRequesting) {
            LogUtils.e(TAG, "enable high bitrate-> mCurResolution == null");
            if (listener != null) {
                listener.onFail("201-current resolution is null");
            }
            return;
        }
        enableHighBitrateRequesting = true;
        mRequestManager.enableHighBitrate(enable, new OnEnableHighBitrateListener() {
            @Override
            public void onSuccess() {
                enableHighBitrateRequesting = false;
                enableHighBitrate = enable;
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFail(String msg) {
                enableHighBitrateRequesting = false;
                // On failure the request manager is given back the previous setting, because
                // enableHighBitrate changes only on success.
                mRequestManager.setHighBitrateEnable(enableHighBitrate);
                if (listener != null) {
                    listener.onFail(msg);
                }
            }
        });
    }

    @Override
    public boolean isSwitchAuto() {
        return mSwitchAuto;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    @Override
    public void setScreenHeight(int height){
        this.screenHeight = height;
    }

    @Override
    public void play() {
        // Goes straight to playInternal with the fields already stored, without the
        // duplicate-session check.
        recordLifeCycleEvent("play");
        playInternal();
    }

    @Override
    public void startPlay() {
        recordLifeCycleEvent("startPlay");
        // UI message 8 is sent before the network check, so loading is shown even when play fails
        // for lack of network.
        UiMessageSend(8, "");
        //2.判断当前网络状发
        int netType = getCurrentNetType();
        if (netType < 0) {
            callbackHmcpError(new ErrorInfo()
                    .put("errorCode", "100099011")
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_error)), 6);
            CountlyUtil.recordEvent("13506", "100099011" + ",startPlay");
            return;
        }
        if (mRequestManager == null) {
            initManager();
        }
        //3.HMCPManager.Initialize request
        mHmcpManager = HmcpManager.getInstance();
        mHmcpManager.init(getContext(), new OnInitCallBackListener() {
            @Override
            public void success() {
                // mAppName is cleared so the play overload's duplicate-session check passes, and
                // the saved name is passed back in. The stream-type change flag is cleared for a
                // fresh play.
                final String appName = mAppName;
                mAppName = "";
                setChangeStreamStatus(false);
                play(mOrientation, mHPlayTime, mPriority, mAppId, appName, mToken, mExtraId, -1.0F);
            }

            @Override
            public void fail(String reason) {
                LogUtils.i(TAG, "HmcpManager.init fail " + reason);
                if (mListener != null) {
                    mListener.onPlayerError("100000003", ResourceManager.getString(R.string.Error_000003));
                }
            }
        });
    }

    @Override
    public void startPlay(boolean isAhead) {
        mIsAhead = isAhead;
        // With an existing request manager the session is replayed; otherwise a full startPlay
        // runs.
        if (null != mRequestManager) {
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
                public void success(boolean enableUserGiftFunction) {
                    if (listener != null) {
                        listener.success(enableUserGiftFunction);
                    }
                    // The stored token changes only on success and only when the bundle has a
                    // non-empty cToken.
                    if (!TextUtils.isEmpty(bundle.getString("cToken"))) {
                        mToken = bundle.getString("cToken");
                    }
                }

                @Override
                public void fail(String msg) {
                    if (listener != null) {
                        listener.fail(msg);
                    }
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("updateGameUID() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    @Override
    public String getQRCodeData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // URLs are included only when the build allows it; the encryption value and the
            // orientation (0 landscape, 1 otherwise) are always included.
            if (Constants.GET_QR_CODE_DATA) {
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

    @Override
    public String getInputUrl() {
        // Returns null unless the build allows exposing the input URL.
        if (Constants.GET_INPUT) {
            return mVInputUrl;
        }
        return null;
    }

    @Override
	public void entryQueue() {
        if (mRequestManager != null) {
            RequestPreCheck check = mRequestManager.preCheck(201);
            // When the pre-check passes, the queue flag is set and the cloud service is requested.
            // Otherwise error 100201005, with the cloud id appended, is reported through the error
            // callback.
            if (check.requestAllow) {
                mEntryQueue = true;
                mRequestManager.getCloudService(1, 0);
                CountlyUtil.recordEvent("12019");
            } else {
                String errCode = "100201005";
                String cloudId = getCid();
                if (!TextUtils.isEmpty(cloudId)) {
                    errCode += ("-" + cloudId);
                }
                String msg = errCode + "[entryQueue failed, cause: " + check.msg + "]";
                callbackHmcpError(
                        new ErrorInfo()
                                .put("errorCode", errCode)
                                .put("errorMessage", msg),
                        29);
                CountlyUtil.recordErrorEvent(msg);
                LogUtils.e(TAG, errCode);
            }
        } else {
            CountlyUtil.recordErrorEvent("entryQueue() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    @Override
    public void exitQueue() {
        // Only records an event; no request is sent here.
        CountlyUtil.recordEvent("10039");
    }

    @Override
    public CloudPlayInfo getCloudPlayInfo() {
        return cloudPlayInfo;
    }

    /**
     * The operate value picks the timer: 0 for token refresh, 1 for reconnect, 2 for the address
     * timeout, 3 for the Operation 5 wait. Any other value starts nothing. The previous timer of
     * the same kind is cancelled first, so at most one of each runs. rootCause is used only for
     * operate 2.
     */
    public void startTimer(long millisInFuture, long countDownInterval, int operate, String rootCause) {
        // Example: refreshStoken(0, ...) starts a token timer with 0 ms that expires at once,
        // while reconnectAccess starts a 2000 ms reconnect timer.
        switch (operate) {
            case 0:   // 刷新时间
                cancelTimer(mRefreshStokenTask);
                mRefreshStokenTask = new RefreshStokenTask(millisInFuture, countDownInterval);
                mRefreshStokenTask.start();
                break;
            case 1:   // 延迟建立连接，触发重连
                cancelTimer(mReconnectAccess);
                mReconnectAccess = new ReconnectAccess(millisInFuture, countDownInterval);
                mReconnectAccess.start();
                break;
            case 2:    // 获取连接地址超时
                cancelTimer(mTimeOutTask);
                mTimeOutTask = new TimeOutTask(millisInFuture, countDownInterval, rootCause);
                mTimeOutTask.start();
                break;
            case 3:   // Operation 5 获取内容计时器
                cancelTimer(mWaitOperationFive);
                mWaitOperationFive = new WaitOperationFive(millisInFuture, countDownInterval);
                mWaitOperationFive.start();
                break;
            default:
                break;
        }
    }

    public void cancelTimer(CountDownTimer countDownTimer) {
        // A null timer is ignored. Cancelling the operation-5 wait also clears both operation
        // flags, so the wait state is fully reset.
        if (countDownTimer == null)
            return;
        if (countDownTimer instanceof WaitOperationFive) {
            isOperationStreamUrlReceived = false;
            isOperationStreamUrlPreReceived = false;
        }
        countDownTimer.cancel();
    }

    @Override
    public ArrayList getNetText() {
        return mRequestManager != null ? mRequestManager.getNetText() : null;
    }

    @Override
    public VideoDelayInfo getClockDiffVideoLatencyInfo() {
        RtcVideoDelayInfo fpsInfo = null;
        // Returns null without a request manager or before any frame info exists. The decode and
        // output frame rates are copied into the real-rate fields.
        if (mRequestManager != null) {
            HmFrameDelayInfo hmFrameDelayInfo = mHmRtcAdapter.getFrameDelayInfo();
            if (hmFrameDelayInfo == null) {
                return null;
            }
            LogUtils.d(TAG, "hmFrameDelayInfo :" + hmFrameDelayInfo);
            fpsInfo = new RtcVideoDelayInfo(hmFrameDelayInfo, mClockDiffUse, false);

            // 设备类型
            fpsInfo.setBoardType(boardType);

            fpsInfo.setGameRealFps((int) fpsInfo.getVideoFps());

            //传递真实的解码帧率和输出帧率
            fpsInfo.setRealFrameRateDecode(fpsInfo.getFrameRateDecode());
            fpsInfo.setRealFrameRateOutput(fpsInfo.getFrameRateOutput());
        }
        return fpsInfo;
    }

    @Override
    public boolean isNetworkOk() {
        return isNetworkOk;
    }

    @Override
    public VideoDelayInfo getReportDelayInfo() {
        if (videoViewDelayReportManager == null) {
            return null;
        }
        return videoViewDelayReportManager.getReportDelayInfo();
    }

    @Override
    public void startLiving(String livingPlayerId, String liveRoomId, OnLivingListener onLivingListener) {
        // Ignored in the background. The listener is stored so the living operations 51 and 53 can
        // report to it.
        if (isBackground) {
            return;
        }
        mOnLivingListener = onLivingListener;
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        if (mRequestManager != null) {
            mRequestManager.requestStartLiving(cloudId, livingPlayerId, liveRoomId, onLivingListener);
        }
    }

    @Override
    public void stopLiving(String livingPlayerId, OnLivingListener onLivingListener) {
        if (isBackground) {
            return;
        }
        mOnLivingListener = onLivingListener;
        // Same rules as startLiving; the stored listener receives the stop result.
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        if (mRequestManager != null) {
            mRequestManager.requestStopLiving(cloudId, livingPlayerId, onLivingListener);
        }
    }

    @Override
    public void getPinCode(OnContronListener onContronListener) {
        if (isBackground) {
            return;
        }
        // The stored control listener also receives the operation 52 PIN result.
        mOnContronListener = onContronListener;
        requestPrepare();
        if (mRequestManager != null) {
            mRequestManager.requestPinCode(HmcpManager.getInstance().getCloudId(), onContronListener);
        }
    }

    @Override
    protected void controlInternal(Control control, OnContronListener listener) {
        if (isBackground) {
            return;
        }

        HmcpManager.getInstance();
        // Control needs the manager to be initialised and non-null control parameters; otherwise
        // the listener is told false.
        if (!HmcpManager.INIT_SUCCESS) {
            if (listener != null) {
                listener.contronResult(false, ResourceManager.getString(R.string.Error_000003));
            }
            return;
        }
        if (control == null) {
            if (listener != null) {
                listener.contronResult(false, "Control parameters is null");
            }
            CountlyUtil.recordErrorEvent("Control parameters is null");
            return;
        }
        //连接前清理数据
        resetState();
        isGetContron = true;
        mOnContronListener = listener;
        initManager();
        setErrorListener();
        if (mRequestManager != null) {
            mRequestManager.setUserInfo(mUserInfo);
        } else {
            LogUtils.e(TAG, "mRequestManager is null!");
        }

        // Client location values from the control are written to the static request fields used by
        // later requests.
        HmcpRequestManager.clientISP = control.clientISP;
        HmcpRequestManager.clientProvince = control.clientProvince;
        HmcpRequestManager.clientCity = control.clientCity;

        boolean isIPV6 = !TextUtils.isEmpty("https://auth.example/getIp")
                && control.isIPV6;

        mCameraConfig.permissionCheckEachTimeLocal = control.cameraOpenPermissionCheck;

        if (mRequestManager != null) {
            mRequestManager.requestControl(control.cid, control.pinCode, control.accessKeyID, isIPV6,
                    control.enableHighBitRate, listener, new OnGetControlResultListener() {
                        @Override
                        public void getControlResult(ContronResult result) {
                            // The app name comes from the control result's package name, and the
                            // cloud id from the control's cid.
                            if (result != null) {
                                mAppName = result.pkgName;
                            }
                            mCloudId = control.cid;
                        }
                    });
        } else {
            LogUtils.e(TAG, "mRequestManager is null!");
        }
    }


    @Override
    public void getSwitchStreamTypeResult() {
        // Skipped in the background. The result goes to the stream-type listener and, when
        // present, the address is shown through callbackSdkDisplayInfo.
        if (isBackground) {
            return;
        }
        if (mRequestManager != null) {
            mRequestManager.getSwitchStreamTypeRequest(new OnGetSwitchStreamTypeResultListener() {
                @Override
                public void getSwitchStremTypeResult(GetSwitchStreamTypeResult result) {
                    int apkType = 3;
                    //1、获取切换状态
                    if (result.apkType != null) {
                        // "PooledWithRestart" gives 1, "PooledWithoutRestart" gives 2, and
                        // "NotPooled" or any other or missing value gives 3.
                        if (result.apkType.equals("PooledWithRestart")) {
                            apkType = 1;
                        } else if (result.apkType.equals("PooledWithoutRestart")) {
                            apkType = 2;
                        } else if (result.apkType.equals("NotPooled")) {
                            apkType = 3;
                        }
                    }
                    if (mOnStreamTypeChangeListener != null) {
                        SwitchStreamTypeData switchStreamTypeData = new SwitchStreamTypeData();
                        switchStreamTypeData.mCloudId = CountlyUtil.mCloudID;
                        switchStreamTypeData.type = "RTMP";
                        switchStreamTypeData.apkType = apkType;
                        switchStreamTypeData.playData = result.addressInfo;
                        switchStreamTypeData.clientImeType = mClientImeType;
                        switchStreamTypeData.enableHighBitrate = enableHighBitrate;
                        mOnStreamTypeChangeListener.onChange(switchStreamTypeData);
                    }
                    //回调展示数据
                    if (result.addressInfo != null) {
                        callbackSdkDisplayInfo(result.addressInfo);
                    }

                }
            });
        }
    }

    @Override
    public ELivingCapabilityStatus getLivingCapabilityStatus() {
        // Before any frame, or without a codec name, the status is unknown. An h265 stream is
        // unsupported unless H264 is forced; otherwise the last reported status applies.
        HmFrameDelayInfo frameDelayInfo = mHmRtcAdapter.getFrameDelayInfo();
        if (frameDelayInfo == null) {
            //没有收到视频帧, 返回默认状态
            return ELivingCapabilityStatus.UNKNOWN;
        }
        String codecName = frameDelayInfo.getCodecName();
        if (TextUtils.isEmpty(codecName)) {
            //没有收到视频帧, 返回默认状态
            return ELivingCapabilityStatus.UNKNOWN;
        }
        if ("h265".equalsIgnoreCase(codecName) && !Constants.CONFIG_FORCE_H264) {
            //收到视频帧, 并且是H265
            return ELivingCapabilityStatus.UNSUPPORTED;
        }
        return mLivingCapabilityStatus;
    }

    @Override
    public boolean isTurnOffVideo() {
        return turnOffVideo;
    }

    @Override
    public HmcpPlayerListener getHmcpPlayerListener() {
        return mListener;
    }

    @Override
    public ScreenOrientation getScreenOrientation() {
        return mOrientation;
    }

    @Override
    public void setScreenOrientation(ScreenOrientation orientation) {
        mOrientation = orientation;
    }

    @Override
    public int getBitRate() {
        return mBitRate;
    }

    @Override
    public ResolutionInfo getCurResolution() {
        return mCurResolution;
    }

    @Override
    public ResolutionInfo getSetResolution() {
        return mSetResolution;
    }

    @Override
    public ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    @Override
    public HashMap<String, String> getMetaInfos() {
        return mMetaInfos;
    }

    @Override
    public List<TipsInfo> getTipsInfo() {
        return mTipsInfo;
    }

    @Override
    public IntroImageInfo getIntroImageInfo() {
        return mIntroImageInfo;
    }

    @Override
    public List<ResolutionInfo> getResolutionList() {
        return mResolutionList;
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public boolean isLoadingShow() {
        return mLodingShow;
    }

    @Override
    public void setLoadingShow(boolean showOrHide) {
        this.mLodingShow = showOrHide;
    }

    @Override
    public void setPlayerState(int state) {
        this.mPlayerState = state;
    }

    @Override
    public int getVideoLatency() {
        // 0 when not playing; a negative network delay is also reported as 0.
        if(!isPlaying()){
            return 0;
        }
        int netDelay = videoViewDelayReportManager != null && videoViewDelayReportManager.getReportDelayInfo() != null
                ? videoViewDelayReportManager.getReportDelayInfo().getNetDelay() : 0;
        return Math.max(0, netDelay);
    }


    @Override
    public void reportFinishInfo(int finishCode, String cid, String pkgName,
                                 String appChannel, String appVersion, String imei, String deviceId, String gameId) {
        com.alibaba.fastjson.JSONObject extra = new com.alibaba.fastjson.JSONObject();
        extra.put("finishCode", finishCode);
        extra.put("cid", cid);
        extra.put("pkgName", pkgName);
        extra.put("appChannel", appChannel);
        extra.put("appVersion", appVersion);
        extra.put("imei", imei);
        // The device id is Base64-encoded before it is recorded; statusCode is added only for a
        // non-zero finish code.
        String deviceIdEnc = StringUtils.encodeToBase64String(deviceId);
        extra.put("deviceId", deviceIdEnc);
        extra.put("gameId", gameId);
        if (finishCode != 0 && cloudPlayInfo != null) {
            extra.put("statusCode", cloudPlayInfo.toStatusCode());
        }
        CountlyUtil.recordEvent("15000", extra.toJSONString());
    }

    @Override
    public String getCloudPlayStatusCode() {
        if (cloudPlayInfo != null) {
            return cloudPlayInfo.toStatusCode();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,return empty");
            return "";
        }
    }

    private void sendScreenBrightness() {
        // Only values in (0, 1] are applied; 0 or anything out of range leaves the brightness
        // alone.
        if (!(Constants.SCREEN_BRIGHTNESS > 0.0F && Constants.SCREEN_BRIGHTNESS <= 1.0F)) {
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_SET_SCREEN_BRIGHTNESS;
        message.obj = Constants.SCREEN_BRIGHTNESS;
        mHmcpHandler.sendMessage(message);
    }

    public float getScreenBrightness(Activity activity) {
        ContentResolver mContentResolver = activity.getContentResolver();
        // The system setting ranges from 0 to 255. Example: 128 gives 128 / 255 ≈ 0.502. A read
        // failure gives 0.
        int screenBrightness = 0;
        try {
            screenBrightness = Settings.System.getInt(
                    mContentResolver, Settings.System.SCREEN_BRIGHTNESS);
            LogUtils.i(TAG, "setLight.screenBrightness = " + screenBrightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (float) (screenBrightness * 1) / 255;
    }


    @Override
    protected void setScreenOrientationForKeyboard(final ScreenOrientation currentImeOrientation) {
        // When the screen monitor drives orientation, keyboard-driven changes are skipped.
        if (mHmScreenMonitor != null && mHmScreenMonitor.isEnable()) {
            LogUtils.d(HmScreenMonitor.TAG,"screen orientation change is enable, don`t need to change screen orientation for keyboard");
            return;
        }
        if (currentImeOrientation == this.mOrientation) {
            LogUtils.i(TAG, "====键盘方向====不变:" + currentImeOrientation);
        } else {
            LogUtils.i(TAG, "====键盘方向====更改:" + currentImeOrientation);
            CountlyUtil.recordEvent("13424", "orientation to change:" + currentImeOrientation);
            SoftKeyBoardListener.clearVisibleHeight();
            // Portrait rotates the video 90 degrees and asks the activity for sensor portrait,
            // landscape resets the rotation to 0. The attach context is used when it is an
            // Activity, and otherwise getContext must be one.
            if (currentImeOrientation == ScreenOrientation.PORTRAIT) {
                this.mOrientation = ScreenOrientation.PORTRAIT;
                mRenderView.setVideoRotation(90);
                if(mAttachContext instanceof Activity){
                    ((Activity)mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                } else {
                    ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                this.mOrientation = ScreenOrientation.LANDSCAPE;
                mRenderView.setVideoRotation(0);
                if(mAttachContext instanceof Activity){
                    ((Activity)mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            LogUtils.i(TAG, "====键盘方向====更改:" + currentImeOrientation + ",横竖屏切换：代码执行完成;");

            // 50 ms later the system rotation is read back and the resulting orientation is
            // recorded, or an error is recorded if it cannot be mapped.
            postDelayed(()->{
                        int sysOrientationRotation = Utils.getSysOrientationRotation(mAttachContext == null ? mAppContext : mAttachContext);
                        final ScreenOrientation convertOrientation = getConvertOrientation(sysOrientationRotation);
                        if(convertOrientation != null)
                        {
                            boolean sysOrientation = false;
                            if(convertOrientation == ScreenOrientation.PORTRAIT)
                            {
                                sysOrientation = true;
                            }
                            String msg = "after orientation changed, the activity orientation is: "
                                    + (sysOrientation ? "PORTRAIT" : "LANDSCAPE");
                            CountlyUtil.recordEvent("13424", msg);
                            LogUtils.d(TAG, msg);

                        }
                        else{
                            CountlyUtil.recordErrorEvent("get OS orientation error, OS rotation = " + sysOrientationRotation);
                        }
                    }
                    ,50
            );
        }
    }

    protected void sendInputDevice(int inputDevice, int operationType) {
        LogUtils.d(TAG, "sendInputDevice: " + inputDevice + " mCurrentInputDevice:" + mCurrentInputDevice + " mListener != null:" + (mListener != null));
        // Reports only a change of device type. A new operationType with the same device type is not reported.
        // The stored type is updated only when a listener exists, so later calls keep trying until
        // one is set.
        if (mCurrentInputDevice != inputDevice && mListener != null) {
            mListener.onInputDevice(inputDevice, operationType);
            mCurrentInputDevice = inputDevice;
        }
    }


    @Override
    public void startRecord() {
        // Recording starts only when a record command with parameters has been received.
        if (mRecordResult != null && mRecordResult.getParm() != null) {
            startRecord(mRecordResult);
        }
    }

    @Override
    public void disconnectWSTest() {
        // Drops the input socket and reconnects with mVInputUrl plus a fixed suffix; the changed
        // URL stays stored for later reconnects.
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Instance();
            mVInputUrl += "abc";
            connect2Instance(mVInputUrl);
        }
    }


    @Override
    public String getStreamingDomain() {
        // Returns the host part of the TURN URL. Example: "turn:host:3478" splits into three parts
        // and gives "host". With four parts such as "turn:host:1001:3478", the scheme and the last
        // port are stripped, leaving "host:1001".
        if (TextUtils.isEmpty(mCoTurnUrl)) {
            return null;
        }
        //turn->203.0.113.10:3478
        //turn->203.0.113.20:1001:3478
        String[] split = mCoTurnUrl.split(":");
        if (split.length == 3) {
            return split[1];
        } else if (split.length > 1) {
            return mCoTurnUrl.replace(split[0] + ":", "").replace(":" + split[split.length - 1], "");
        }
        return null;
    }


    @Override
    public void setStreamTypeChangeListener(OnStreamTypeChangeListener listener) {
        this.mOnStreamTypeChangeListener = listener;
    }

    @Override
    public void changeStreamType(int apkType, PlayStreamPayloadData playData) {
        // Does nothing without a request manager. mOnStreamTypeChangeListener must be set, because
        // it is called without a null check.
        if (mRequestManager != null) {
            SwitchStreamTypeData switchStreamTypeData = new SwitchStreamTypeData();
            switchStreamTypeData.mCloudId = mRequestManager.getCloudId();
            switchStreamTypeData.type = "RTMP";
            switchStreamTypeData.apkType = apkType;
            switchStreamTypeData.playData = playData;
            switchStreamTypeData.cloudPlayInfo = new CloudPlayInfo();
            // The new CloudPlayInfo copies the current status, so the next view continues from it.
            switchStreamTypeData.cloudPlayInfo.syncStatus(cloudPlayInfo);
            switchStreamTypeData.clientImeType = mClientImeType;
            this.mOnStreamTypeChangeListener.onChange(switchStreamTypeData);
        }
    }

    @Override
    public void setChangeStreamStatus(boolean isChangeStreamType) {
        this.isChangeStreamType = isChangeStreamType;
    }

    @Override
    public void loadSwitchStreamTypeData(SwitchStreamTypeData switchStreamTypeData) {
        // Cloud service state 2 lets the following playPreparation start the stream at once. The
        // incoming status is copied into the current cloudPlayInfo when both exist.
        curCloudServiceState = 2;
        this.switchStreamTypeData = switchStreamTypeData;
        if(switchStreamTypeData != null && switchStreamTypeData.cloudPlayInfo != null && cloudPlayInfo != null){
            cloudPlayInfo.syncStatus(switchStreamTypeData.cloudPlayInfo);
        }
    }

    @Override
    public void releaseNotStop() {
        // State 5 is set first, so no refresh, reconnect or timer callback revives the session
        // while it is being torn down.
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

        mFrameDataProxy.setHmFrameCallback(null);
        mFrameDataProxy.reset();
    }


    private void startRecord(RecordCmdResult result) {
        // Recorder data is sent as binary frames on the screen ws-server socket.
        RecordHelper.getsInstance().start(result.getParm());
        RecordHelper.getsInstance().setRecordDataListener(new RecordHelper.RecordDataListener() {
            @Override
            public void onData(byte[] buffer) {
                sendWsMessageRecord(buffer);
            }
        });
    }

    @Override
    protected void sendWsMessageRecord(String message) {
        WebSocketManager.WebSocketType webSocketType = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        // Messages are dropped silently when the screen socket is not connected.
        if (mWebSocketManager != null && mWebSocketManager.isConnect(webSocketType)) {
            mWebSocketManager.sendTextMessage(webSocketType, message);
        }
        LogUtils.i("RecordHelper", "====sendWsMessageRecord=====" + message);
    }

    @Override
    protected void sendWsMessageRecord(byte[] buffer) {
        WebSocketManager.WebSocketType webSocketType = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        if (mWebSocketManager != null && mWebSocketManager.isConnect(webSocketType)) {
            mWebSocketManager.sendBinaryMessage(webSocketType, buffer);
        }
    }


    public void onInstanceConnected() {
        // The instance side needs "startGamePad:" before gamepad input. The flag is set only when
        // the send succeeds, so a failed start is retried by the next gamepad input.
        if(joyStickInsert()){
            //关键类 startGamePad底层需要
            gamepadEventDetected = sendMessageToInstance("startGamePad:");
        }
    }

    protected boolean joyStickInsert() {
        // Uses the input manager to look for a joystick source, and before Jelly Bean falls back
        // to scanning USB devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            int[] deviceIds = inputManager.getInputDeviceIds();

            boolean isInsert = false;
            for (int i = 0; i < deviceIds.length; i++) {
                InputDevice device = inputManager.getInputDevice(deviceIds[i]);
                if (isJoystick(device)) {
                    isInsert = true;
                    break;
                }
            }
            return isInsert;
        } else {
            return hidDeviceInsert();
        }
    }

    protected boolean isJoystick(InputDevice device) {
        if (device == null) {
            LogUtils.d(TAG, "isJoystick: InputDevice is null");
            return false;
        }
        LogUtils.d(TAG, "isJoystick: " + device.getName() + ", source: " + device.getSources());

        // A device counts as a joystick only if all SOURCE_JOYSTICK bits are present in its
        // sources.
        return  (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    protected boolean hidDeviceInsert() {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        // Any device on the gamepad list or with a HID interface counts, so a USB keyboard or
        // mouse also returns true.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            LogUtils.i(TAG, String.format(Locale.US, "hidDeviceInser inserted device: %s", device.toString()));
            if (isGamePad(device)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown -----------: " + keyCode +", " + event.getKeyCode()
                + "\n event: " + event.getKeyCharacterMap()
                + "\n characters: " + event.getCharacters()
                + "\n unicode: " + event.getUnicodeChar()
                + "\n source: " + event.getSource()
                + "\n string: " + event.toString()
                + "\n scan: " + event.getScanCode()
                + "\n number: " + event.getNumber()
        );

        // In map mode only gamepad buttons are handled, through the mapping; other keys return
        // false right away and are not sent.
        if (mCurrentInputMode == GAMEPAD_MODE_MAP) {
            if (KeyEvent.isGamepadButton(keyCode)){
                if(!gamepadEventDetected){
                    gamepadEventDetected = sendMessageToInstance("startGamePad:");
                }
                LogUtils.e(TAG, "onKeyDown -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
                mappingProcessKey(event,1);
            } else{
                return false;
            }
        } else {
            // Outside map mode each key is sent as a keyboard event. A known key code is sent as
            // "keyDown" with its mapped code; any other key is sent by its KeyEvent name with "1".
            if (keyCode == KeyEvent.KEYCODE_DEL){
                isDelListen = false;
            }
            if(interceptKey(keyCode)){
                return false;
            }

            int passKeyCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            if (passKeyCode != 0) {
                sendKeyboardEvent("keyDown", passKeyCode);
            } else {
                sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
            }

        }

        // Always returns false, so the key event still propagates to other handlers.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyUp -----------: " + keyCode);
        if (mCurrentInputMode == GAMEPAD_MODE_MAP) {
            if (KeyEvent.isGamepadButton(keyCode)){

                if(!gamepadEventDetected){
                    boolean started = sendMessageToInstance("startGamePad:");
                    if(started){
                        gamepadEventDetected = true;
                    }
                }
                LogUtils.e(TAG, "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
                mappingProcessKey(event,2);
            } else{
                return false;
            }
        } else {
            // The release mirrors onKeyDown: mapped codes go as "keyUp", and unmapped keys go by
            // name with "0".
            if (keyCode == KeyEvent.KEYCODE_DEL){
                isDelListen = true;
            }
            if(interceptKey(keyCode)){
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

    private void rePreparation() {
        // Timers, the player, and all sockets are stopped. Connect state 0 and cloud service state
        // 2 make the next playPreparation reconnect and start play at once.
        cleanTimer();
        stopPlay(true, false);
        disconnectSocketIo(true, true, true);
        curConnectState = 0;
        curCloudServiceState = 2;
    }

    private boolean isRtcValidate(PlayStreamPayload playStreamPayload) {
        if (playStreamPayload == null) {
            return false;
        }

        PlayStreamPayloadData playStreamPayloadData = playStreamPayload.data;
        // Valid only when the signal URL, TURN URL and room id are all non-empty.
        if (playStreamPayloadData != null && playStreamPayloadData.webRtcInfo != null) {
            String signalUrl = playStreamPayloadData.webRtcInfo.signalUrl;
            String coTurnUrl = playStreamPayloadData.webRtcInfo.coTurnUrl;
            String roomId = playStreamPayloadData.webRtcInfo.roomId;
            return !TextUtils.isEmpty(signalUrl) && !TextUtils.isEmpty(coTurnUrl) && !TextUtils.isEmpty(roomId);
        }
        return false;
    }

    protected void startDpadTimer(int keyCode,PointCoord pointCoord) {
        LogUtils.e(TAG,"===startTimer ====");
        if (dpadtimer == null) {
            // 80 ms with 20 ms ticks gives about four ticks, and DpadTimer's offset reaches its
            // full radius on the fourth.
            dpadtimer = new DpadTimer(80, 20,keyCode,pointCoord);
            dpadtimer.start();
        }
    }

    protected void cleanDpadTimer() {
        if (dpadtimer != null) {
            LogUtils.e("mTimeOutTask","cleanTimer");
            dpadtimer.cancel();
            dpadtimer = null;
        }
    }

    protected boolean sendMessageToInstance(String message) {
        // "startGamePad:" is recorded as 1 and every other message as 0 before sending. The return
        // value is whether the send succeeded.
        if("startGamePad:".equals(message)){
            CountlyUtil.recordEvent("13001", "1");
        } else {
            CountlyUtil.recordEvent("13001", "0");
        }
        return HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, message);
    }

    protected void mappingProcessKey(final KeyEvent event, final int action) {
        LogUtils.e(TAG, "onKeyDown -----------:mappingProcessKey  mappingVersion" + mappingVersion);
        // An empty version uses the fixed-button mapping (processKey); otherwise the key-code map
        // is used (processKey2).
        if (TextUtils.isEmpty(mappingVersion)) {
            processKey(event, action);
        } else {
            processKey2(event, action);
        }
    }

    protected PointCoord getMapPointCoord(int keyCode) {
        PointCoord pointCoord = null;
        // Returns null for any key without a slot in the fixed mapping.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                pointCoord = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                pointCoord = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                pointCoord = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                pointCoord = mCurrentButtonMappings.buttonY;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                pointCoord = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                pointCoord = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                pointCoord = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                pointCoord = mCurrentButtonMappings.buttonR2;
                break;
            // 994..997 are the program's own codes for the direction buttons
            case 997:
                pointCoord = mCurrentButtonMappings.buttonUp;
                break;
            case 996:
                pointCoord = mCurrentButtonMappings.buttonDown;
                break;
            case 995:
                pointCoord = mCurrentButtonMappings.buttonLeft;
                break;
            case 994:
                pointCoord = mCurrentButtonMappings.buttonRight;
                break;
            default:
                break;
        }
        return pointCoord;
    }

    // action: 1 = press, 2 = release
    public boolean processKey(KeyEvent event, int action) {
        // Key repeats are ignored, and only the first down event of a hold counts. Without a fixed
        // mapping nothing is handled.
        if (event.getRepeatCount() == 0) {
            if (null != mCurrentButtonMappings) {
                int keyCode = event.getKeyCode();
                // The Fn button only toggles the Fn state
                if (mCurrentButtonMappings.buttonFn == keyCode) {
                    if (action == 1) {
                        mFnDown = true;
                    } else {
                        mFnDown = false;
                    }
                    return true;
                }
                PointCoord movePointCoord = getMapPointCoord(keyCode);

                if (movePointCoord == null) return false;
                // Without a right stick, the first pressed button also becomes the point the hat
                // axes can nudge (mTrackBallRZ). Releasing it sends the up event at the nudged
                // point.
                if (movePointCoord != null && mTrackBallR == null) {
                    if (action == 1) {
                        if (mTrackBallRZ.keyCode == 0) {
                            mTrackBallRZ.oX = movePointCoord.x;
                            mTrackBallRZ.oY = movePointCoord.y;
                            mTrackBallRZ.x = movePointCoord.x;
                            mTrackBallRZ.y = movePointCoord.y;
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
                // Plain buttons send the press or release at their point and cache it; on release
                // the cached entry is removed by the same key.
                boolean isok = sendMotionEvent(action, movePointCoord);
                if (isok) {
                    cacheModeMapEvent(action, movePointCoord.x, movePointCoord.y, null);
                }
                return isok;
            }
        }
        return false;
    }

    protected boolean MappingEventMapIsEmpty() {
        // True when no versioned mapping is loaded.
        return null == mappingEventMap || mappingEventMap.isEmpty();
    }

    protected void cacheModeMapEvent(int action, float x, float y, PointCoord point) {
        // The key joins the two float strings, and the value is a ready-made up command. Example:
        // x 0.5 and y 0.25 give key "0.50.25" and value "mouse:2:0.5000,0.2500". Stick entries are
        // matched by object identity and stored under their own names.
        String key = "" + x + y;
        if (action == 1) {
            if (null == point) {
                String value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
                mapModeEventMap.put(key, value);
            } else if (point == buttonDirection) {
                mapModeEventMap.put("dpadDirection", key);
            } else if (point == mTrackBallL) {
                mapModeEventMap.put("trackBallL", key);
            } else if (point == mTrackBallR) {
                mapModeEventMap.put("trackBallR", key);
            }
        } else if (action == 2) {
            if (null == point) {
                mapModeEventMap.remove(key);
            } else if (point == buttonDirection) {
                mapModeEventMap.remove("dpadDirection");
            } else if (point == mTrackBallL) {
                mapModeEventMap.remove("trackBallL");
            } else if (point == mTrackBallR) {
                mapModeEventMap.remove("trackBallR");
            }
        }
    }

    protected void cacheModeMapEvent2(int action, float x, float y, int fnKeyCode) {
        // Keyed by the key code given to sendMappingEvent; for an Fn combination that is fnKeyCode
        // * 1000 + keyCode. The value is an up command at the point.
        if (action == 1) {
            String value = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
            mapFnModeEventMap.put(fnKeyCode, value);
        } else if (action == 2) {
            mapFnModeEventMap.remove(fnKeyCode);
        }
    }

    public boolean processKey2(KeyEvent event, int action) {
        // Repeats, an empty map and unmapped keys all return false; the method returns false on
        // every path.
        if (event.getRepeatCount() != 0) return false;
        if (MappingEventMapIsEmpty()) return false;
        int keyCode = event.getKeyCode();

        PointCoord movePointCoord = mappingEventMap.get(keyCode);
        if (movePointCoord == null) return false;
        // Fn keys only change the Fn state: a press adds the key to fnList, and a release removes
        // it and ends Fn mode when no Fn key is left.
        if (movePointCoord.isFn) {
            if (action == 1) {
                mFnDown = true;
                fnList.add(keyCode);
            } else {
                // The released Fn key leaves fnList wherever it stands; Fn mode stays on until
                // fnList is empty.
                if (fnList.remove((Integer) keyCode)) {
                    cleanFnModeMapEvent(keyCode, true);
                }
                if (fnList.isEmpty()) {
                    mFnDown = false;
                }
            }
            return false;
        }
        if (action == 1) {

            if (mFnDown) {
                // Fn combinations are keyed as fnKeyCode * 1000 + keyCode
                int fnCombineKeyCode;
                boolean isok = false;
                // Every held Fn key is tried from the newest to the oldest. Example: with L1 (102)
                // as Fn and A (96) pressed, the code 102096 is looked up. If no combination is
                // sent, the plain mapping is sent.
                for (int i = fnList.size(); i > 0; i--) {
                    fnCombineKeyCode = fnList.get(i - 1) * 1000 + keyCode;
                    if (mappingEventMap.containsKey(fnCombineKeyCode)) {
                        movePointCoord = mappingEventMap.get(fnCombineKeyCode);
                        if (movePointCoord != null && movePointCoord.pointList != null && movePointCoord.pointList.size() > 0 && !morePointIsRun) {
                            sendMorePointEvent(movePointCoord, action);

                        } else if (!morePointIsRun) {
                            sendMappingEvent(movePointCoord, action, fnCombineKeyCode);
                            isok = true;
                        }
                    }
                }
                if (!isok && !morePointIsRun) {
                    sendMappingEvent(movePointCoord, action, keyCode);
                }
            } else {

                // A key whose mapping has a point list runs a template; otherwise its single point
                // is pressed. Nothing is sent while a template is running.
                if (movePointCoord != null && movePointCoord.pointList != null && movePointCoord.pointList.size() > 0 && !morePointIsRun) {
                    sendMorePointEvent(movePointCoord, action);
                } else if (!morePointIsRun) {
                    sendMappingEvent(movePointCoord, action, movePointCoord.keyCode);
                }
            }
        } else {
            // A release clears every cached entry whose low three digits equal this key, which
            // covers both its plain and its Fn-combined press.
            if (!morePointIsRun) cleanFnModeMapEvent(keyCode, false);
        }
        return false;
    }

    public void processKey2(int keyCode, int actionNew) {
        // processKey2 reads only the key code and the repeat count (0 for this constructor), not
        // the event's own action, so actionNew is passed separately.
        KeyEvent keyEvent = new KeyEvent(actionNew, keyCode);
        processKey2(keyEvent, actionNew);
    }

    public boolean sendMorePointEvent(PointCoord morePointCoord, int action) {
        // Only a press starts a template. First every held point is released and both caches are
        // cleared, then the template runs on its own thread.
        if (action == 1) {
            setMorePointIsRun(true);
            for (String key : mapModeEventMap.keySet()) {
                clearMapModeEvent(key);
            }
            mapModeEventMap.clear();
            for (Integer fnCombineKeyCode : mapFnModeEventMap.keySet()) {
                clearMapModeEvent2(fnCombineKeyCode);
            }
            mapFnModeEventMap.clear();
            new MorePointThread(morePointCoord).start();
        }
        return false;
    }

    protected void clearMapModeEvent(String key) {
        // Stick and direction entries are released by a move and then an up at the stick's point.
        // The template entry sends a move and an up at its cached coordinates, and other entries
        // send their cached up command.
        if ("dpadDirection".equals(key)) {
            sendMotionEvent(3, dpadPoint);
            sendMotionEvent(2, dpadPoint);
        } else if ("trackBallL".equals(key)) {
            sendMotionEvent(3, mTrackBallL);
            sendMotionEvent(2, mTrackBallL);

        } else if ("trackBallR".equals(key)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);

        } else if ("trackBallRMove".equals(key)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);

        } else if ("morePointMove".equals(key)) {
            String command = String.format(Locale.US, "mouse:%d:%s", 3, mapModeEventMap.get(key));
            HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, command);

            command = String.format(Locale.US, "mouse:%d:%s", 2, mapModeEventMap.get(key));
            HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, command);
        } else {
            HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, mapModeEventMap.get(key));
        }
    }

    protected void setMorePointIsRun(boolean is) {
        morePointIsRun = is;
    }

    protected void cleanFnModeMapEvent(int fnCombineKeyCode, boolean isDisableFn) {
        LogUtils.d(TAG, "cleanFnModeMapEvent keycode:" + fnCombineKeyCode + " isfn" + isDisableFn);

        ArrayList<Integer> removeList = new ArrayList<>();
        int realKeyCode;
        // Example: releasing A (96) matches 96 and 102096, since 102096 % 1000 is 96, and each
        // matched entry is sent an up event through sendMappingEvent.
        for (Integer keyCodeCombine : mapFnModeEventMap.keySet()) {
            realKeyCode = isDisableFn ? keyCodeCombine / 1000 : keyCodeCombine % 1000;
            if (fnCombineKeyCode == realKeyCode && !isDisableFn) {
                removeList.add(keyCodeCombine);
            }
        }
        if (removeList.size() < 1) return;
        for (Integer rkeyCodeCombine : removeList) {
            PointCoord pointCoord = mappingEventMap.get(rkeyCodeCombine);
            sendMappingEvent(pointCoord, 2, rkeyCodeCombine);
        }
    }

    protected boolean sendMappingEvent(PointCoord movePointCoord, int action, int keyCode) {
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + movePointCoord + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));
        // Mirrors processKey for the versioned mapping: without a right stick, the first press
        // records the nudgeable point, and its release sends up at the nudged point and clears
        // both caches.
        if (movePointCoord != null && mTrackBallR == null) {
            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = movePointCoord.x;
                    mTrackBallRZ.oY = movePointCoord.y;
                    mTrackBallRZ.x = movePointCoord.x;
                    mTrackBallRZ.y = movePointCoord.y;
                    mTrackBallRZ.keyCode = movePointCoord.keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == movePointCoord.keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    cacheModeMapEvent2(action, movePointCoord.x, movePointCoord.y, keyCode);
                    LogUtils.d(TAG, "cacheModeMapEvent cacheModeMapEvent2");
                    return true;
                }
            }
        }

        // The normal path sends the event and caches it only when a point was sent.
        boolean isok = sendMotionEvent(action, movePointCoord);
        if (isok && movePointCoord != null) {

            cacheModeMapEvent2(action, movePointCoord.x, movePointCoord.y, keyCode);
            LogUtils.d(TAG, "cacheModeMapEvent2");

        }
        return isok;
    }

    protected boolean sendKeboardEvent(PointCoord movePointCoord, int action, int keyCode) {
        // movePointCoord must not be null here, because a successful send is followed by reading
        // its coordinates.
        LogUtils.e("HmcpVideoView", "sendKeboardEvent -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + movePointCoord + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));
        boolean isok = sendMotionEvent(action, movePointCoord);
        if (isok) {
            cacheModeMapEvent2(action, movePointCoord.x, movePointCoord.y, keyCode);
            LogUtils.d(TAG, "cacheModeMapEvent2");
        }
        return isok;
    }

    protected void clearMapModeEvent2(int fnCombineKeyCode) {
        // Sends the cached up command for the key; the entry itself stays in the map.
        String key = mapFnModeEventMap.get(fnCombineKeyCode);
        HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, key);
    }


    protected boolean sendMotionEvent(int action, PointCoord movePointCoord) {
        // Converts the mapped point to a plain point; a null coordinate sends nothing and returns
        // false.
        if (movePointCoord != null) {
            sendMotionEvent(action, new FPoint(movePointCoord.x, movePointCoord.y));
            return true;
        } else {
            return false;
        }

    }

    protected boolean isGamePad(UsbDevice device) {
        // The listed vendor and product pairs are checked first, then any HID interface.
        for (GamePadId gamePadId : __GAME_PAD_LIST) {
            if (gamePadId.vendorId == device.getVendorId() && gamePadId.productId == device.getProductId()) {
                return true;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse events report the keyboard and mouse device before the template check, so they are
        // reported even during a template run.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            sendInputDevice(INPUT_DEVICE_KEY_MOUSE, INPUT_DEVICE_OPERATION_TYPE_BUTTON);
        }

        // During a template run, joystick input is consumed without being sent or passed on.
        if (this.morePointIsRun) return false;

        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!gamepadEventDetected) {
                gamepadEventDetected = sendMessageToInstance("startGamePad:");
            }
            sendInputDevice(INPUT_DEVICE_GAMEPAD, INPUT_DEVICE_OPERATION_TYPE_BUTTON);
            // Process all historical movement samples in the batch
            final int historySize = event.getHistorySize();
            // Process the movements starting from the
            // earliest historical position in the batch
            for (int i = 0; i < historySize; i++) {
                // Batched history samples are processed oldest first, then the current sample, so
                // no movement in the batch is skipped.
                processJoystickInput(event, i);
            }
            // Process the current movement sample in the batch (position -1)
            processJoystickInput(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }


    private void parseBoardType(String url) {
        // Example: an input URL containing "url=<a.b.c.d>:7681&...st=" yields the I/II board type,
        // and any other port yields type III. No "url=" or "st=", or no address and port between
        // them, leaves boardType null.
        String str = new String(url);
        int start = str.indexOf("url=");
        int end = str.indexOf("st=");
        if (start >= 0 && end >= 0) {
            str = str.substring(start, end);
            if (TextUtils.isEmpty(str)) {
                boardType = null;
                return;
            }
            Pattern r = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)\\:(\\d+)");
            Matcher m = r.matcher(str);
            if (!m.find()) {
                boardType = null;
                return;
            }
            m.group(1);
            String port = m.group(2);
            if (TextUtils.isEmpty(port)) {
                return;
            }
            if ("7681".equals(port)) {
                boardType = ResourceManager.getString(R.string.privilin_hmcp_board_type_i_ii);
            } else {
                boardType = ResourceManager.getString(R.string.privilin_hmcp_board_type_iii);
            }
        } else {
            boardType = null;
        }
    }

    protected void processJoystickInput(MotionEvent event, int historyPos) {
        InputDevice mInputDevice = event.getDevice();
        if (mInputDevice == null) {
            return;
        }
        // Calculate movement vector.
        float xDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
        // The hat axes carry the direction pad, and Z and RZ carry the right stick on this
        // mapping.
        float xRDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        float xRZDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);

        float yDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
        float yRDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
        float yRZDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);

        if (mCurrentInputMode == GAMEPAD_MODE_MAP) {
            String data = String.format(Locale.US, "mode map:%.4f:%.4f:%.4f:%.4f",
                    xDistence, yDistence, xRDistence, yRDistence);
            LogUtils.d(TAG, "processJoystickInput: " + data);
            if (mTrackBallL != null) {
                if (xDistence != 0 || yDistence != 0) {
                    // 按下
                    if (mAxisStatus != 1) {
                        // The first deflection presses the stick centre, caches it, and then moves
                        // to the scaled offset.
                        LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + data);
                        mAxisStatus = 1;
                        sendMotionEvent(1, mTrackBallL);
                        cacheModeMapEvent(1, 0, 0, mTrackBallL);
                        // When isInUnitCircle rejects the pair, both values are replaced by
                        // scaleToUnitCircle before they are used.
                        if (!TrackBallUtil.isInUnitCircle(xDistence, yDistence)) {
                            String[] distence = TrackBallUtil.scaleToUnitCircle(xDistence, yDistence);
                            xDistence = Float.parseFloat(distence[0]);
                            yDistence = Float.parseFloat(distence[1]);
                        }
                        if (mOrientation == ScreenOrientation.PORTRAIT) {
                            // Example in landscape with centre (0.2, 0.7), rx 0.1, ry 0.18, and
                            // axis x 1, y 0: the point is (0.3, 0.7). In portrait the axes are
                            // rotated, giving (0.2, 0.52).
                            sendMotionEvent(3,
                                    new FPoint(mTrackBallL.x + mTrackBallL.rx * yDistence,
                                            mTrackBallL.y - mTrackBallL.ry * xDistence));
                        } else {
                            sendMotionEvent(3,
                                    new FPoint(mTrackBallL.x + mTrackBallL.rx * xDistence,
                                            mTrackBallL.y + mTrackBallL.ry * yDistence));
                        }
                    } else {
                        // 移动, rotated in portrait as the first deflection is
                        if (!TrackBallUtil.isInUnitCircle(xDistence, yDistence)) {
                            String[] distence = TrackBallUtil.scaleToUnitCircle(xDistence, yDistence);
                            xDistence = Float.parseFloat(distence[0]);
                            yDistence = Float.parseFloat(distence[1]);
                            sendMotionEvent(3, mOrientation == ScreenOrientation.PORTRAIT
                                    ? new FPoint(mTrackBallL.x + mTrackBallL.rx * yDistence,
                                            mTrackBallL.y - mTrackBallL.ry * xDistence)
                                    : new FPoint(mTrackBallL.x + mTrackBallL.rx * xDistence,
                                            mTrackBallL.y + mTrackBallL.ry * yDistence));
                        } else {
                            sendMotionEvent(3, mOrientation == ScreenOrientation.PORTRAIT
                                    ? new FPoint(mTrackBallL.x + mTrackBallL.rx * yDistence,
                                            mTrackBallL.y - mTrackBallL.ry * xDistence)
                                    : new FPoint(mTrackBallL.x + mTrackBallL.rx * xDistence,
                                            mTrackBallL.y + mTrackBallL.ry * yDistence));
                        }
                    }
                } else {
                    // 重置为默认坐标点
                    if (mAxisStatus == 1) {
                        mAxisStatus = 2;
                        // move back to the center; the up event follows when the timer finishes
                        sendMotionEvent(3, mTrackBallL);
                        // Returning to centre moves the touch back at once and starts a fresh
                        // TrackBallTask, which sends the up event when it finishes unless the
                        // stick is deflected again.
                        cancelTimer(mTrackBallTask);
                        mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER,
                                Constants.TRACK_BALL_TASK_TIMER);
                        mTrackBallTask.start();
                    }
                }
            }
            if (mTrackBallR != null) {
                if (xRZDistence != 0 || yRZDistence != 0) {
                    // The first deflection presses the right stick centre. In move mode the move
                    // thread also starts; otherwise later samples drag the point within rx and ry.
                    if (mAxisStatusR != 1) {
                        mAxisStatusR = 1;
                        if (!mTrackBallRMove) {
                            sendMotionEvent(1, mTrackBallR);
                            cacheModeMapEvent(1, 0, 0, mTrackBallR);
                        } else {
                            sendMotionEvent(1, mTrackBallR);
                            sendTrackBallRMove(true, xRZDistence, yRZDistence);
                            cacheModeMapEvent(1, 0, 0, mTrackBallR);
                        }
                    } else {
                        if (mTrackBallR.rx == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.rx");
                            // A zero right-stick radius becomes 0.18 on first use.
                            mTrackBallR.rx = 0.18f;
                        }
                        if (mTrackBallR.ry == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.ry");
                            mTrackBallR.ry = 0.18f;
                        }
                        if (mTrackBallRMove) {
                            sendTrackBallRMove(true, xRZDistence, yRZDistence);
                        } else {
                            sendMotionEvent(3,
                                new FPoint(mTrackBallR.x + mTrackBallR.rx * xRZDistence,
                                    mTrackBallR.y + mTrackBallR.ry * yRZDistence));
                        }
                    }
                } else {
                    // A release stops the move thread in move mode. Otherwise it sends move and up
                    // at the centre and clears the cache.
                    if (mAxisStatusR == 1) {
                        mAxisStatusR = 2;
                        if (mTrackBallRMove) {
                            sendTrackBallRMove(false, xRZDistence, yRZDistence);
                        } else {
                            sendMotionEvent(3, mTrackBallR);
                            sendMotionEvent(2, mTrackBallR);
                            cacheModeMapEvent(2, 0, 0, mTrackBallR);
                        }
                    }
                }
            }
            if ((mTrackBallRZ != null) && mTrackBallRZ.keyCode != 0) {
                if (yRDistence != 0 || xRDistence != 0) {
                    if (!TrackBallUtil.isInUnitCircle(xRDistence, yRDistence)) {
                        String[] distence = TrackBallUtil.scaleToUnitCircle(xRDistence, yRDistence);
                        xRDistence = Float.parseFloat(distence[0]);
                        yRDistence = Float.parseFloat(distence[1]);
                    }
                    // Example: origin x 0.8 with hat x 1 gives 0.86, and origin y 0.5 with hat y 1
                    // gives 0.61. Each sample recomputes the point from the origin, so the nudges
                    // do not add up.
                    mTrackBallRZ.x = mTrackBallRZ.oX + (xRDistence * 0.06f);
                    mTrackBallRZ.y = mTrackBallRZ.oY + (yRDistence * 0.11f);
                    sendMotionEvent(3, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                }
            }
            // The hat axes also drive the direction buttons, in the same call.
            mappingProcessDpad(xRDistence, yRDistence);
        } else if (mCurrentInputMode == GAMEPAD_MODE_NONE && mWebSocketManager != null) {
            // Outside map mode, raw axes are sent only when a value changes. Example: a left stick
            // moving from 0 to 0.5 sends "gamePad:MOVE_EVENT:0.0000:0.5000:..." with the right
            // stick's current values.
            boolean sendTrackBallL = false;
            if (mLastX != xDistence) {
                mLastX = xDistence;
                sendTrackBallL = true;
            }
            if (mLastY != yDistence) {
                mLastY = yDistence;
                sendTrackBallL = true;
            }
            boolean sendTrackBallR = false;
            if (mLastZ != xRZDistence) {
                mLastZ = xRZDistence;
                sendTrackBallR = true;
            }
            if (mLastRZ != yRZDistence) {
                mLastRZ = yRZDistence;
                sendTrackBallR = true;
            }
            if (sendTrackBallL || sendTrackBallR) {
                String data = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                        xDistence, yDistence,
                        xRZDistence, yRZDistence);
                HmInputTransDevice.getInstance().sendInputDataToInstance(
                        mWebSocketManager, data);

                // downEventMap holds, for each stick still off centre, a command with that stick
                // zeroed and the other stick at its current values; a stick at centre removes its
                // entry.
                if ((sendTrackBallL && xDistence == 0 && yDistence == 0)) {
                    downEventMap.remove("gamePadTrackBallL");
                } else if (sendTrackBallL) {
                    data = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                            0f, 0f, xRZDistence,
                            yRZDistence);
                    downEventMap.put("gamePadTrackBallL", data);
                }
                if ((sendTrackBallR && xRZDistence == 0 && yRZDistence == 0)) {
                    downEventMap.remove("gamePadTrackBallR");
                } else if (sendTrackBallR) {
                    data = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                            xDistence, yDistence, 0f,
                            0f);
                    downEventMap.put("gamePadTrackBallR", data);
                }
            }
            boolean sendHat = false;
            if (mLastHatX != xRDistence) {
                mLastHatX = xRDistence;
                sendHat = true;
            }
            if (mLastHatY != yRDistence) {
                mLastHatY = yRDistence;
                sendHat = true;
            }
            // Hat X and Y are sent as two separate commands whenever either one changes. The
            // "gamePadABS" entry is present while the hat is off centre.
            if (sendHat) {
                String data = String.format(Locale.US, "gamePad:ABS_HAT0X:%.4f", xRDistence);
                HmInputTransDevice.getInstance().sendInputDataToInstance(
                        mWebSocketManager, data);

                data = String.format(Locale.US, "gamePad:ABS_HAT0Y:%.4f", yRDistence);
                HmInputTransDevice.getInstance().sendInputDataToInstance(
                        mWebSocketManager, data);
                if (yRDistence == 0 && xRDistence == 0) {
                    downEventMap.remove("gamePadABS");
                } else {
                    downEventMap.put("gamePadABS", "");
                }
            }
        }
    }

    protected void mappingProcessDpad(float xRDistence, float yRDistence) {
        // Thresholds are ±0.5, and the vertical axis overrides the horizontal. Example: x 1 and y
        // 1 give down. Any change of direction releases the previous button before the next one is
        // pressed.
        if (TextUtils.isEmpty(mappingVersion)) {
            if (mCurrentButtonMappings == null) {
                LogUtils.d(TAG, "mappingProcessDpad but mCurrentButtonMappings is null");
                return;
            }
            PointCoord newCoord = null;
            if (xRDistence > .5) {
                newCoord = mCurrentButtonMappings.buttonRight;
            } else if (xRDistence < -.5) {
                newCoord = mCurrentButtonMappings.buttonLeft;
            }
            if (yRDistence > .5) {
                newCoord = mCurrentButtonMappings.buttonDown;
            } else if (yRDistence < -.5) {
                newCoord = mCurrentButtonMappings.buttonUp;
            }
            // send key event
            if (newCoord != null) {
                if (mHatCoord != null) {
                    sendMotionEvent(2, mHatCoord);
                    mHatCoord = null;
                }
                sendMotionEvent(1, newCoord);
                mHatCoord = newCoord;
            } else if (mHatCoord != null) {
                sendMotionEvent(2, mHatCoord);
                mHatCoord = null;
            }
        } else {
            // The versioned path uses the direction codes 994 right, 995 left, 996 down and 997 up
            // through processKey2, with the same rules.
            int keyCode = 0;
            if (xRDistence > .5) {
                keyCode = 994;
            } else if (xRDistence < -.5) {
                keyCode = 995;
            }
            if (yRDistence > .5) {
                keyCode = 996;
            } else if (yRDistence < -.5) {
                keyCode = 997;
            }
            // send key event
            if (keyCode != 0) {
                if (pointCode != 0) {
                    processKey2(pointCode, 2);
                    pointCode = 0;
                }
                processKey2(keyCode, 1);
                pointCode = keyCode;
            } else if (pointCode != 0) {
                processKey2(pointCode, 2);
                pointCode = 0;
            }
        }
    }

    protected void sendTrackBallRMove(boolean isSend, float x, float y) {
        // The first call creates the thread at the right stick centre, and later calls only update
        // the speed. A release tells the thread to stop and forgets it; the thread sends its own
        // final up event.
        if (isSend) {
            if (moveThread == null) {
                moveThread = new TrackBallRMoveThread(mTrackBallR.x, mTrackBallR.y);
                moveThread.setMoveSp(x, y);
                moveThread.start();
            } else {
                moveThread.setMoveSp(x, y);
            }
        } else {
            if (moveThread != null) {
                moveThread.setIsSend(false);
                moveThread = null;
            }
        }
    }

    protected static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        // Values inside the flat dead zone count as 0. Example: flat 0.1 and value 0.05 give 0,
        // while 0.3 gives 0.3. A device without a range for the axis gives the raw value.
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null) {
            float flat = range.getFlat();
            float value = historyPos < 0 ? event.getAxisValue(axis)
                    : event.getHistoricalAxisValue(axis, historyPos);
            // values inside the flat (dead zone) count as centered
            if (Math.abs(value) > flat) {
                return value;
            }
            return 0;
        }
        return event.getAxisValue(axis);
    }

    private void hideLoopTips() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws one gray dot of radius 1 on every draw. Example: with point.x 2340 and point.y
        // 1080 in landscape, x = 2340 * 300 / 1080 = 650 and the centre is (650, 540 + 300 = 840).
        LogUtils.d(TAG, "migu draw circle stay bottom_left of background");
        paint.setAntiAlias(true); //消除锯齿
        paint.setColor(Color.GRAY); //设置颜色
        paint.setStrokeWidth(1); //设置画笔的宽度
        paint.setStyle(Paint.Style.FILL); //设置画笔的类型
        int x = 300;
        Point point = new Point();
        ConfigUtil.getScreenSize(getContext(), point);
        if (mOrientation == ScreenOrientation.LANDSCAPE) {
            x = point.x * x / point.y;
        } else {
            x = point.y * x / point.x;
        }
        canvas.drawCircle(mOrientation == ScreenOrientation.LANDSCAPE ? x : 300, point.y / 2 + (mOrientation == ScreenOrientation.LANDSCAPE ? 300 : x), 1, paint); //绘制一个圆
    }

    private void getContronResult(boolean result, String message) {
        // A failure ends the control session through controlFailed before the listener is told.
        if (!result) {
            controlFailed(message);
        }
        if (mOnContronListener != null) {
            mOnContronListener.contronResult(result, message);
        }
    }

    public int getmCurrentInputMode() {
        return mCurrentInputMode;
    }

    private void controlLost(PlayStreamPayload response) {
        // The listener is told first. Then playback stops, state becomes 5, and the shared control
        // cleanup runs.
        if (mOnContronListener != null) {
            mOnContronListener.contronLost();
        }
        stopPlay();
        setPlayerState(5);
        onStopInternal();
    }

    private void controlFailed(String errorMessage) {
        // UI message 40 carries the error. State goes back to 0 rather than 5, so a new control
        // request can start.
        object = new JSONObject();
        try {
            object.put("errorMessage", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(40, object.toString());
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        setPlayerState(0);
        onStopInternal();
    }

    private void onStopInternal() {
        // Shared cleanup after control ends: state, sockets, any pending IME switch (answered as
        // failed), clock reporting, timers, ping, input and the permission handler, then the cid
        // cache.
        resetState();
        disconnectWebSocket();

        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult callbackResult = new IMESwitchCallbackResult();
            callbackResult.result = HmIMEManager.IME_SWITCH_FAIL;
            callbackResult.code = HmIMEManager.ERROR_CODE_OTHER;
            callbackResult.message = "control lost";
            callbackResult.reportMessage = callbackResult.message;
            switchIMECallback(callbackResult);
        }

        if (mGetCloudImeTransaction != null) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("control lost");
        }

        // 停止clock diff上报
        stopReportClockDiffLatency();
        cleanTimer();
        PingManager.getInstance().stop();
        mHmIMEManager.hideInput();
        mHmRtcAdapter.unRegisterPermissionHandler();
        CountDownUtil.cancel("cidCacheTimer");
        cleanCidForControlLost();
    }

    @Override
    public void handlePermissionResult(String permission, boolean isGranted) {
        // Each permission callback is used once and then removed. A result with no registered
        // callback is only logged.
        synchronized (mPermissionCBs) {
            HmPermissionCallback cbPermission =
                    mPermissionCBs.get(permission);
            if (cbPermission == null) {
                Log.e(TAG,
                        "Permission of " + permission + " callback is null.");
                return;
            }
            cbPermission.handlePermissionResult(isGranted);
            mPermissionCBs.remove(permission);
        }
    }

    /**
     * IDC展示信息回调
     */
    private void callbackSdkDisplayInfo(PlayStreamPayloadData payloadData) {
        // Nothing is sent unless sdkDisplayInfo is present or both idc id and name are set.
        // sdkDisplayInfo takes precedence, and if it is not valid JSON, "{}" is sent.
        if ((TextUtils.isEmpty(payloadData.idcId) || TextUtils.isEmpty(payloadData.idcName)) && payloadData.sdkDisplayInfo == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            if (payloadData.sdkDisplayInfo != null) {
                jsonObject = new JSONObject(payloadData.sdkDisplayInfo);
            } else {
                jsonObject.put("idcId", payloadData.idcId);
                jsonObject.put("idcName", payloadData.idcName);
            }
        } catch (JSONException e) {

        }
        UiMessageSend(44, jsonObject.toString());
    }

    @Override
    public void connectAccProxy(String inIp, int port, String userName, String password) {
        CountlyUtil.recordEvent("13341", "connectAccProxy port:" + port);
        // Every call is recorded before the enable check, so calls made while the feature is
        // disabled still show up in reports.
        if(!Constants.CONFIG_ACC_CONNECT_ENABLE){
            LogUtils.d(TAG, "connectAccProxy config disable");
            return;
        }
        if(mHmRtcAdapter != null){
            mHmRtcAdapter.ConnectAccProxy(inIp, port, userName, password);
            LogUtils.d(TAG,"connectAccProxy  start");
        }
    }

    @Override
    public void disconnectAccProxy() {
        // Disconnecting the proxy reconnects RTC rather than only dropping the proxy.
        CountlyUtil.recordEvent("13342", "disconnectAccProxy interface call triggers RTC reconnection");
        if(!Constants.CONFIG_ACC_CONNECT_ENABLE){
            LogUtils.d(TAG, "disconnectAccProxy config disable");
            return;
        }
        LogUtils.d(TAG, "disConnectAccProxy  start");
        reconnectRtc(true);
    }

    @Override
    public void switchMobileNetworkTransport(boolean enableCellular) {
        CountlyUtil.recordEvent("13343", "switchMobileNetworkTransport:" + enableCellular);
        // Recorded even without an RTC adapter, in which case nothing changes.
        if (mHmRtcAdapter != null) {
            mHmRtcAdapter.SwitchToCellularConnection(enableCellular);
            LogUtils.d(TAG,"switchMobileNetworkTransport: " + enableCellular);
        }
    }

    protected void processDpadInput(int keyCode, int action) {

    }

    @Override
    public void setCustomVideoView(IHmcpIJKVideoView customIjkVideoView) {

    }

    @Override
    public void onRemoteVideoEncodeAdaptation(String cid, int width, int height, int frameRate) {

    }

    @Override
    public void onMessage(byte[] bytes) {

    }

    @Override
    public void onError(RtcErrorType rtcErrorType, String error, Object extra) {

    }

    // 该线程是为了发送模拟摇杆移动并抬起的事件
    class TrackBallRMoveThread extends Thread {
        /**
         * z and rz are the per-tick direction, mx and my the start point, and x and y the current
         * point, all in normalised 0 to 1 screen units.
         */
        private float rz;
        private float z;
        private float mx, my;// 起始点
        private float x, y;// 当前点的坐标
        private volatile boolean isSend = true;// 是否继续发送

        public TrackBallRMoveThread(float mx, float my) {
            this.mx = mx;
            this.my = my;
            this.x = mx;
            this.y = my;
        }

        @Override
        public void run() {
            super.run();
            // The entry lets sendMorePointEvent and clearMapModeEvent release this drag if a
            // template interrupts it.
            mapModeEventMap.put("trackBallRMove", "" + x + y);
            while (isSend && !morePointIsRun) {
                // Example: start x 0.8, speed 0.04 and full deflection step through 0.84, 0.88 and
                // on every 80 ms. Once x clamps to 1, the touch is lifted, pressed again at 0.8,
                // and stepped once.
                x = chooseNo(x + moveSpeed * z);
                y = chooseNo(y + moveSpeed * rz);
                // Clamping to [0, 1] makes reaching the edge equal to touching it, so the edge
                // test catches a clamped coordinate.
                if (x <= 0 || x >= 1 || y <= 0 || y >= 1) {
                    // 到达边界后抬起，再从起始点重新按下
                    sendMotionEvent(3, new FPoint(x, y));
                    sendMotionEvent(2, new FPoint(x, y));
                    x = mx;
                    y = my;
                    LogUtils.e("sendMotionEvent", "x<=0||x>=1||y<=0||y>=1:" + x + " , " + y);
                    sendMotionEvent(1, new FPoint(x, y));
                    x = chooseNo(x + moveSpeed * z);
                    y = chooseNo(y + moveSpeed * rz);
                    sendMotionEvent(3, new FPoint(x, y));
                } else {
                    LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
                    sendMotionEvent(3, new FPoint(x, y));
                }

                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
            // When a template interrupted the loop, the template has already released this touch,
            // so no extra up is sent.
            if (!morePointIsRun) {
                sendMotionEvent(3, new FPoint(x, y));
                sendMotionEvent(2, new FPoint(x, y));
                mapModeEventMap.remove("trackBallRMove");
            }
        }

        public void setIsSend(boolean s) {
            isSend = s;
        }

        public void setMoveSp(float x, float y) {
            // In portrait the stick is rotated: the screen x step follows the stick's y, and the y
            // step follows the negated x.
            if (mOrientation== ScreenOrientation.PORTRAIT) {
                z = y;
                rz = -x;
            } else {
                z = x;
                rz = y;
            }
        }

        private float chooseNo(float mo) {
            // Clamps to the range [0, 1].
            return Math.max(Math.min(mo, 1F), 0);
        }

    }

    // 该线程是为了发送多点触控沿模板轨迹提交的事件
    class MorePointThread extends Thread {
        /**
         * isDown tracks whether the template's touch is pressed; hisPoint is the previous point,
         * whose type decides how the step to the next point is played.
         */
        private boolean isDown;
        private PointCoord coord;
        private long clickTime = 50;//点击的按下时长（ms）
        private int moveTime = 18;//移动间隔（ms）
        private PointCoord2 hisPoint;

        public MorePointThread(PointCoord coord) {
            this.coord = coord;
        }

        @Override
        public void run() {
            super.run();
            try {
                for (PointCoord2 coord2 : coord.pointList) {
                    // A point with runTime 0 takes 100 ms.
                    if (coord2.runTime == 0) {
                        coord2.runTime = 100;
                    }
                    if (hisPoint != null) {
                        processMorePoint(coord2);
                    }
                    hisPoint = coord2;
                }
                // A final call with no next point releases any held touch and ends the template
                // run.
                processMorePoint(null);
                setMorePointIsRun(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void processMorePoint(PointCoord2 point2) throws InterruptedException {
            // Each step uses the previous point's type. End releases; move presses if needed and
            // glides; click taps for 50 ms and then waits its runTime; move-and-click glides and
            // then taps at the target.
            switch (hisPoint.keyType) {
                case MORE_POINT_END_TYPE:
                    reMovePoint();
                    break;
                case MORE_POINT_MOVE_TYPE:
                    if (point2 == null) {
                        reMovePoint();
                    } else {
                        if (!isDown) {
                            sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                            mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                            isDown = true;
                        }

                        pointMove(point2);
                    }
                    break;
                case MORE_POINT_CLICK_TYPE:
                    if (isDown) {
                        sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                    }
                    sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                    mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                    Thread.sleep(clickTime);
                    sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                    mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    Thread.sleep(hisPoint.runTime);
                    break;
                case MORE_POINT_MOVEANDCLICK_TYPE:
                    if (point2 == null) {
                        reMovePoint();
                    } else {
                        if (!isDown) {
                            sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                            mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                            isDown = true;
                        }
                        pointMove(point2);
                        sendMotionEvent(2, new FPoint(point2.x, point2.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                        sendMotionEvent(1, new FPoint(point2.x, point2.y));
                        mapModeEventMap.put("morePointMove", point2.x + "," + point2.y);
                        Thread.sleep(clickTime);
                        sendMotionEvent(2, new FPoint(point2.x, point2.y));
                        mapModeEventMap.remove("morePointMove");
                        isDown = false;
                    }
                    break;
                default:
                    break;
            }
        }

        private void reMovePoint() {
            if (isDown) {
                sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                mapModeEventMap.remove("morePointMove");
            }
            setMorePointIsRun(false);
        }

        private void pointMove(PointCoord2 point2) throws InterruptedException {
            // Linear glide in 18 ms steps. Example: runTime 100 sends moves at i = 0, 18, 36, 54,
            // 72 and 90, then the exact end point. The cached entry keeps the start point during
            // the glide.
            float xC = (point2.x - hisPoint.x) / hisPoint.runTime;
            float yC = (point2.y - hisPoint.y) / hisPoint.runTime;
            for (int i = 0; i < hisPoint.runTime; i=Math.min(i+moveTime,hisPoint.runTime)) {
                sendMotionEvent(3,
                        new FPoint(hisPoint.x + xC * i, hisPoint.y + yC * i));
                mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                Thread.sleep(moveTime);
            }
            sendMotionEvent(3, new FPoint(point2.x, point2.y));
            mapModeEventMap.put("morePointMove", point2.x + "," + point2.y);
        }
    }


    class DpadTimer extends CountDownTimer {

        private int tickCount = 0;
        private int keycode;
        private PointCoord coord;

        public DpadTimer(long inf, long doInf, int keycode, PointCoord coord) {
            super(inf, doInf);
            // In portrait the directions are rotated a quarter turn (up to left, down to right,
            // left to down, right to up) to match the rotated video.
            if (mOrientation== ScreenOrientation.PORTRAIT) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        this.keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        this.keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    default:
                        break;
                }
            } else {
                this.keycode = keycode;
            }
            this.coord = coord;
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // tickCount is capped at 4, so the offset grows by 0.25 of the radius per tick up to
            // the full radius. Example: ry 0.2 on the third up tick gives y - 0.15.
            tickCount = Math.min(++tickCount, 4);
            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x, coord.y + coord.ry * -0.25F * tickCount));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x, coord.y + coord.ry * 0.25F * tickCount));
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x + coord.rx * -0.25F * tickCount, coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x + coord.rx * 0.25F * tickCount, coord.y));
                    break;
                default:
                    break;
            }
        }
    }

    // 连接超时计时类
    class TimeOutTask extends CountDownTimer {

        /**
         * Reported as rootCause when the timeout ends the session.
         */
        private String rootCause;

        public TimeOutTask(long inf, long doInf) {
            super(inf, doInf);
            rootCause = "";
        }

        public TimeOutTask(long inf, long doInf, String rootCause) {
            super(inf, doInf);
            this.rootCause = rootCause;
        }

        @Override
        public void onFinish() {
            // Outside control mode, with play still active, the cloud service is requested again.
            // Otherwise the session ends with 100099099 if ping-pong failed or 100099009 if not,
            // plus the cloud id when there is one.
            if (mRequestManager == null) {
                return;
            }
            if (!isGetContron && !mRequestManager.isStopPlay) {
                mRequestManager.getReCloudServiceRequestV2();
            } else {
                String errorCode = "";
                if (cloudPlayInfo != null && !cloudPlayInfo.isPingPongNormal()) {
                    errorCode = "100099099";
                } else {
                    errorCode = "100099009";
                }
                if (!TextUtils.isEmpty(mRequestManager.getCloudId())) {
                    errorCode = errorCode + "-" + mRequestManager.getCloudId();
                }
                object = callbackHmcpError(new ErrorInfo()
                                .put("errorCode", errorCode)
                                .put("rootCause", rootCause)
                                .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)),
                        23);
                if (mHmcpHandler != null) {
                    // The release is posted as TIMER_RUN so that it runs on the main thread and
                    // only after a cloud service was obtained.
                    Message msg = mHmcpHandler.obtainMessage();
                    msg.what = TIMER_RUN;
                    msg.obj = object.toString();
                    mHmcpHandler.sendMessage(msg);
                }
                LogUtils.e(TAG, "imeOutTask extends TimerTask");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    // 刷新凭证计时
    class RefreshStokenTask extends CountDownTimer {
        /**
         * Expiry re-requests the cloud service unless the session is finished or paused, or a
         * pooled restart is still waiting for operation 5.
         */
        public RefreshStokenTask(long inf, long doInf) {
            super(inf, doInf);
        }

        @Override
        public void onFinish() {
            LogUtils.i(TAG, "===" + "RefreshStokenTask" + " " + "implements Runnable" + "====");
            if (mPlayerState==5||curConnectState == 5) {
                LogUtils.e(TAG, "===game over no refresh ====");
                return;
            }
            if (isWaitStreamUrlPre()) {
                String msg = "refreshStoken cancel because pooled restart receive op4.5 but not receive op5";
                LogUtils.d(TAG, msg);
                CountlyUtil.recordEvent("12200", msg);
            } else {
                if (mRequestManager != null) {
                    UiMessageSend(8, "");
                    mRequestManager.getCloudService(0,1);
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }



    //====================HM-SDK网络广播接收器===================================//
    private class HmNetworkBroadcastReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored without a session. In the background only the network state is
         * refreshed.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            LogUtils.d(TAG, "==networkReceiver-----");
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==networkReceiver appName isEmpty -----");
                return;
            }
            if (isBackground) {
                getCurrentNetType();
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                LogUtils.e(TAG, "==networkReceiver currentNetType = " + (currentNetType == 1 ? "wifi" : "mobile"));
                if (networkInfo != null && networkInfo.isAvailable()) {
                    int nowNetType = networkInfo.getType();
                    LogUtils.e(TAG, "networkReceiver=>TYPE_WIFI== ok ===>" + nowNetType);
                    boolean needRestart = false;
                    // A mobile-to-Wi-Fi switch and a Wi-Fi-to-mobile switch each send their own UI
                    // message and scene; other changes send neither.
                    if (nowNetType == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE) {
                        LogUtils.e(TAG, "==networkReceiver networkReceiver=>mobile to wifif and isNetworkOk is " + isNetworkOk);
                        UiMessageSend(4, "");
                        CountlyUtil.recordEvent("12018");
                        SendSceneState.networkCuts(mListener, NetWorkState.ISWIFI);
                    } else if (nowNetType == ConnectivityManager.TYPE_MOBILE && currentNetType == ConnectivityManager.TYPE_WIFI) {
                        LogUtils.e(TAG, "==networkReceiver=>wifi to mobile and isNetworkOk is " + isNetworkOk);
                        UiMessageSend(5, getMetaInfoByKey("tips_change_wifi_to_4g"));
                        CountlyUtil.recordEvent("12017");
                        SendSceneState.networkCuts(mListener, NetWorkState.NOTWIFI);
                    }
                    // When the network comes back after loss, handler message 0 sets isNetworkOk
                    // to true; this method does not replay by itself.
                    if (!isNetworkOk) {
                        LogUtils.e(TAG, "==networkReceiver=>set replay is true");
                        needRestart = true;
                    }
                    if (needRestart) {
                        LogUtils.e(TAG, "==networkReceiver=>to replay");
                        mHmcpHandler.sendEmptyMessage(0);
                    }
                    // A changed network type stops any speed test, and the new type is stored for
                    // the next comparison.
                    if (currentNetType != nowNetType && mFileDownloadUtil!=null) {
                        mFileDownloadUtil.stopSpeedTest();
                        JSONObject speedObject = new JSONObject();
                        try {
                            speedObject.put("status", "stop");
                            speedObject.put("stopByApp", "0");
                            speedObject.put("msg","network change");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CountlyUtil.recordEvent("13704",speedObject.toString());
                    }
                    currentNetType = nowNetType;
                    ConfigUtil.updateNetInfo(getContext());
                } else {
                    // Loss marks the network as down before notifyNetworkChanged, which needs that
                    // flag to tear the session down.
                    isNetworkOk = false;
                    LogUtils.e(TAG, "==networkReceiver=>TYPE_WIFI==not ok and isNetworkOk:" + isNetworkOk);
                    notifyNetworkChanged();
                    if (mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest();
                        JSONObject speedObject = new JSONObject();
                        try {
                            speedObject.put("status", "stop");
                            speedObject.put("stopByApp", "0");
                            speedObject.put("msg","no network");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CountlyUtil.recordEvent("13704",speedObject.toString());
                    }
                    SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
                }
            }
        }
    }

}
