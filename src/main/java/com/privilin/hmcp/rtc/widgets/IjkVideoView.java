/*
 * Plays a remote stream in an Android view through a WebRTC adapter (HmRtcAdapter), and turns the
 * adapter's callbacks into player state, timers, analytics events and app-facing status. startPlay
 * stores the signal, coturn and room parameters. If the adapter is already connected it reuses the
 * connection through fastResolutionSceneHandle; otherwise openVideoAndAudio tears down any old
 * session, arms a connect-timeout timer and calls createConnect. onConnected then swaps that timer
 * for a first-frame timer, and onIDRRendered leads to onFirstFrameArrival, which cancels it.
 * Connect timeouts and disconnects go through reconnectRtc, which reopens the connection until a
 * retry budget runs out, then either raises an error for an RTMP fallback or reports a failure and
 * releases. mCurrentState and mTargetState are shared with the base class: -1 after errors, 0
 * after release, 1 while connecting, 2 once connected, 3 once playing.
 */
package com.privilin.hmcp.rtc.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.DeviceInfo;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.ReportBaseError;
import com.privilin.hmcp.beans.ReportStartPlayStream;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SdkStreamPayloadData;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.rtc.widgets.beans.RtcCloudPlayInfo;
import com.privilin.hmcp.rtc.widgets.beans.RtcWebSocketClient;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FrameDataProxy;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.TimeUtil;
import com.privilin.hmcp.utils.VolumeUtils;
import com.privilin.hmcp.utils.ping.PingManager;
import com.privilin.hmcp.widgets.AbsIjkVideoView;
import com.privilin.hmcp.widgets.CountDownTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.hmwebrtc.SurfaceViewRenderer;
import org.hmwebrtc.TextureViewRenderer;
import org.hmwebrtc.VideoSink;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.HmCountlyEventRecorderCallback;
import org.webrtc.haima.HmFrameDelayInfo;
import org.webrtc.haima.HmPlayerCallback;
import org.webrtc.haima.HmRtcAdapter;
import org.webrtc.haima.HmStreamerCallback;
import org.webrtc.haima.IOperationDelayEvent;
import org.webrtc.haima.SocketIORTCClient;
import org.webrtc.haima.WebSocketSignalClient;

import tv.privilin.ijk.media.player.IMediaPlayer;

/**
 * Abstract view that passes itself to the adapter as the frame-delay, streamer, player,
 * web-socket-signal and operation-delay callback. The subclass must make the instance usable as a
 * BaseRtcVideoView, because onConnected casts to it.
 */
public abstract class IjkVideoView extends AbsIjkVideoView
        implements CcallJava.OnFrameDelayListener, HmStreamerCallback,
        HmPlayerCallback, WebSocketSignalClient.IWebSocketSignalClientCallback,
        IOperationDelayEvent {
    private static final String TAG = "IjkVideoView";
    /**
     * Tag for the FULL_WAKE_LOCK created in initVideoView.
     */
    public static final String MY_LOCK = "My Lock";

    /**
     * Passed as the first code to mOnErrorListener.onError when FirstFrameTimer fires before any
     * frame is rendered.
     */
    private static final int FIRST_FRAME_TIMEOUT_ERROR = -1;
    /**
     * Passed as both error codes when the connection gives up and an RTMP fallback is allowed,
     * from doSwitchToRtmpStreaming or from reconnectRtc.
     */
    private static final int RTC_CONNECT_TIMEOUT_ERROR = -2;

    /**
     * Render type ids read by setRender; only 0, 1 and 2 have a case there, and any other value is
     * just logged as invalid.
     */
    public static final int RENDER_NONE = 0;
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;
    public static final int RENDER_SURFACE_VIEW_RTC = 3;


    protected static final String VERSION = "1.0";
    protected static final String ENABLE_HIGH_BITRATE_TAG = "enable high bitrate-> ";
    /**
     * Static, so each newly constructed view replaces it in initVideoView and the most recent
     * view's instance is the one every view writes to. It collects the signaling and connection
     * progress flags, is reset by stopPlay and on the first frame, and its reportStatusCode goes
     * into the final reconnect-failure report.
     */
    public static RtcCloudPlayInfo cloudPlayInfo;
    // webrtc
    protected HmRtcAdapter mHmRtcAdapter;
    private String mSignalV2Url;

    protected static final int reportPeriod = 5;
    protected Timer mTimer;

    protected String boardType;
    public long initTimestamp;
    /**
     * Set just before createConnect and passed to mRequestManager.setResultNetData in onConnected,
     * so the result covers the connect duration.
     */
    private long mPrepareStartTime;
    /**
     * Set to true only when an RTMP switch is deferred because isWaitStreamUrlPre() holds; cleared
     * by startPlay, doRelease and initVideoView.
     */
    protected boolean mNeedToSwitchRtmp;
    /**
     * mSignalUrl, mCoTurnUrl and mRoomId must all be non-empty: startPlay, openVideoAndAudio,
     * start and stopPlay each bail out early when any one of them is empty.
     */
    private String mSignalUrl;
    private String mCoTurnUrl;
    private String mRoomId;
    private String mInstanceIP;

    /**
     * Last non-zero stream size reported by onFrameResolution.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoRotationDegree;

    /**
     * At most one connect timer and one first-frame timer exist at a time, because the start
     * methods cancel the old timer before creating a new one.
     */
    private ConnectTimeOutTimer mConnectTimeOutTimer;

    private FirstFrameTimer mFirstFrameTimer;
    /**
     * Reconnect attempts made since the last successful connect or disconnect-triggered reset.
     * reconnectRtc compares it with Constants.CONFIG_RTC_RETRY_COUNT.
     */
    private int reconnectCount;

    // ============================= sdk invoke ======================================================

    protected void startPlay(String signalUrl, String coTurnUrl, String signalV2Url, String roomId, String instanceIP, SdkStreamPayloadData payloadData) {
        // On empty connection parameters, nothing is stored: the error is recorded and playRequest
        // is called to ask again. Otherwise the parameters are saved. A live adapter connection is
        // then kept and only the scene and state are updated, while a missing connection leads to
        // a full open through setVideoURI.
        LogUtils.i(TAG, "=OperationStream=signalUrl===>" + signalUrl +
                        "===signalV2Url==>" + signalV2Url +
                        "===coTurnUrl==>" + coTurnUrl +
                        "===roomId==>" + roomId);

        if (TextUtils.isEmpty(signalUrl) || TextUtils.isEmpty(coTurnUrl) || TextUtils.isEmpty(roomId)) {
            CountlyUtil.recordErrorEvent("startPlay got bad signalUrl: " + signalUrl + " OR bad coTurnUrl: " + coTurnUrl + " OR bad roomId: " + roomId);
            playRequest();
            CountlyUtil.recordErrorEvent("retry 211 request");
            return;
        }
        mSignalUrl = signalUrl;
        mCoTurnUrl = coTurnUrl;
        mSignalV2Url = signalV2Url;
        mRoomId = roomId;
        mInstanceIP = instanceIP;
        mNeedToSwitchRtmp = false;
        // When the adapter is already connected, no new connection is made;
        // fastResolutionSceneHandle only sends status and scene messages, sets state 3 and resets
        // the adapter's stream info.
        if (mHmRtcAdapter != null && mHmRtcAdapter.isConnected()) {
            LogUtils.d(TAG, "RTC is connected");
            fastResolutionSceneHandle(payloadData);
        } else {
            LogUtils.d(TAG, "RTC is connected");
            setVideoURI();
        }
        TimeUtil.MediaCodecCreate = System.currentTimeMillis();
        LogUtils.i(TAG, "startPlay===>isShow==>" + isShown());
        // Playback is started only while the view is shown. start() itself returns early if a
        // connection parameter is empty.
        if (isShown()) {
            start();
        }
        mTargetState = 3;
    }

    protected void stopPlay() {
        stopPlay(true, true);
    }

    /**
     * Hides the IME, resets cloudPlayInfo and optionally reports the stop. The renderer is rebuilt
     * and the session released only when all three connection parameters are set, so a view that
     * never received valid parameters returns early here. The renderer is replaced before
     * release(true), which cancels both timers and disconnects the adapter.
     */
    protected void stopPlay(boolean needInitRenders, boolean needReportStop) {
        // sdk hide input
        mHmIMEManager.hideInput();
        isStartIM = false;
        LogUtils.i(TAG, "==stopPlay===" + " CoTurnUrl: " + mCoTurnUrl + "; SignalUrl: " + mSignalUrl + "; RoomId: " + mRoomId);
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        if (needReportStop) {
            onPlayerStop();
        }
        if (TextUtils.isEmpty(mCoTurnUrl) || TextUtils.isEmpty(mSignalUrl) || TextUtils.isEmpty(mRoomId)) {
            return;
        }

        if (needInitRenders) {
            initRenders();
        }
        release(true);
    }



    /** The RTC adapter asks for the stream's SEI data as the bundle's "sei" and the app's listener decide. */
    @Override
    protected void checkSeiData() {
        // The base method runs first, and mSeiEnable is then forwarded to the adapter.
        // mHmRtcAdapter must be non-null, which holds from initVideoView onward; openVideoAndAudio
        // calls this just before initAdapter.
        super.checkSeiData();
        mHmRtcAdapter.setSeiEnable(mSeiEnable);
    }

    /**
     * Empty hook that startPlay calls when it receives an empty signal URL, coturn URL or room id.
     */
    protected void playRequest() {

    }



    /**
     * Each of the four constructors runs the base constructor and then initVideoView.
     */
    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVideoView(context);
    }

    /**
     * Sets up everything the play path needs before startPlay can run: the shared cloudPlayInfo,
     * the orientation, the render type, the wake lock, the handler and timer, the frame proxy, the
     * renderer view, focus, the zero states and a fresh adapter.
     */
    private void initVideoView(Context context) {
        if (Constants.IS_RTC_LOG_ENABLE) {
            HmRtcAdapter.enableLogging(true);
            LogUtils.d(TAG, "rtc log open");
        }

        // Replaces the static instance, so the flags set by an earlier view are lost from here on.
        cloudPlayInfo = new RtcCloudPlayInfo();

        mOrientationOrigin = mOrientation = ScreenOrientation.LANDSCAPE;
        // mCurrentRender must be set before initRenders, which builds the renderer from it. The
        // log labels any value other than RENDER_SURFACE_VIEW as "Texture View".
        mCurrentRender = HmcpManager.getInstance().getVideoViewType();
        LogUtils.d(TAG, "initVideoView-> set render type: "
                + (mCurrentRender == RENDER_SURFACE_VIEW ? "Surface View" : "Texture View"));
        PowerManager powerManager = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, MY_LOCK);
        mHandler = new Handler();
        mTimer = new Timer();
        mFrameDataProxy = new FrameDataProxy();
        // Creates and attaches the renderer view before the adapter exists; the adapter receives
        // it later as viewRender in openVideoAndAudio.
        initRenders();
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mCurrentState = 0;
        mTargetState = 0;
        mHmRtcAdapter = new HmRtcAdapter();
        mNeedToSwitchRtmp = false;
        // The recorder callback is process-wide and static, so only the first view constructed
        // installs one. It forwards adapter events to CountlyUtil.
        if (!HmRtcAdapter.isCountlyEventRecorderCallbackSet()) {
            LogUtils.i(TAG, "set HmCountlyEventRecorderCallback to webrtc core");
            HmRtcAdapter.setCountlyEventRecorderCallback(new HmCountlyEventRecorder());
        }
    }

    /**
     * Removes the current renderer's view from this layout first. A null argument therefore leaves
     * no renderer at all.
     */
    public void setRenderView(IRenderView renderView) {
        if (mRenderView != null) {
            View oldRenderUIView = mRenderView.getView();
            mRenderView = null;
            removeView(oldRenderUIView);
        }

        if (renderView == null)
            return;

        mRenderView = renderView;
        // Points the screenshot manager at the new renderer, tagging the stream type as WEBRTC.
        mScreenShotManager.setConfig(mScreenShotConfig.setStreamType("WEBRTC").setRtcRender(mRenderView));
        final View renderUIView = mRenderView.getView();
        // removeOnGlobalLayoutListener requires API 16, so the size logging is skipped below that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            renderUIView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Unregistering inside the callback makes the size get logged and
                            // reported once, after the first layout pass.
                            renderUIView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int measuredWidth = renderUIView.getMeasuredWidth();
                            int measuredHeight = renderUIView.getMeasuredHeight();
                            int width = renderUIView.getWidth();
                            int height = renderUIView.getHeight();
                            String log = (mRenderView instanceof RtcSurfaceViewRenderer) ? "Surface " : "Texture ";
                            log += "RenderView size: measuredWidth=" + measuredWidth + ", measuredHeight=" + measuredHeight
                                    + ", width=" + width + ", height=" + height;
                            CountlyUtil.recordEvent("13423", log);
                            LogUtils.d(TAG, log);
                        }
                    });
        }
        // WRAP_CONTENT and centered; the renderer's actual size comes later from setVideoSize in
        // updateVideoSize.
        renderUIView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // Index 0 puts the video behind any other children of this layout.
        addView(renderUIView, 0);
    }

    /**
     * The same object as mRenderView for both renderer types, held as a VideoSink so it can be
     * handed to initAdapter and to unbindEGLSurface.
     */
    protected VideoSink viewRender;

    /**
     * Portrait maps to 90 degrees and landscape to 0. The rotation is pushed to the renderer only
     * for 90; for landscape the renderer is left as it is.
     */
    protected void updateRenderView() {
        int degree = 0;
        if (mOrientation == ScreenOrientation.PORTRAIT) degree = 90;
        mVideoRotationDegree = degree;
        if (mVideoRotationDegree == 90) {
            mRenderView.setVideoRotation(mVideoRotationDegree);
        }
    }



    /**
     * Creates a new renderer of the requested type and installs it with setRenderView. mColorMode
     * is then applied to it, because the fresh renderer does not carry the previous one's color
     * mode.
     */
    public void setRender(int render) {
        switch (render) {
            case RENDER_NONE:
                setRenderView(null);
                break;
            case RENDER_TEXTURE_VIEW: {
                LogUtils.i(TAG, "RENDER_TEXTURE_VIEW");
                RtcTextureViewRenderer renderView = new RtcTextureViewRenderer(getContext());
                viewRender = renderView;
                setRenderView(renderView);

                setColorMode(mColorMode, null);
                break;
            }
            case RENDER_SURFACE_VIEW: {
                LogUtils.i(TAG, "RENDER_SURFACE_VIEW");
                RtcSurfaceViewRenderer surfaceView;
                surfaceView = new RtcSurfaceViewRenderer(getContext());
                viewRender = surfaceView;
                setRenderView(surfaceView);
                setColorMode(mColorMode, null);
                break;
            }
            default:
                LogUtils.e(TAG, String.format(Locale.US, "invalid render %d\n", render));
                break;
        }
    }

    /**
     * Releases the EGL surface according to whichever renderer class viewRender is an instance of.
     * For any other sink, or for null, nothing happens.
     */
    protected void unbindEGLSurface() {
        if (viewRender instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) viewRender).releaseEglSurface();
            LogUtils.d(TAG, "unbindEGLSurface->SurfaceViewRenderer->releaseEglSurface success");
        } else if (viewRender instanceof TextureViewRenderer) {
            ((TextureViewRenderer) viewRender).releaseEglSurface();
            LogUtils.d(TAG, "unbindEGLSurface->TextureViewRenderer->releaseEglSurface success");
        }
    }

    private void setVideoURI() {
        openVideoAndAudio();
        requestLayout();
        invalidate();
    }

    /**
     * Same as release(true): clears the target state and cancels both timers.
     */
    public void stopPlayback() {
        doRelease(true, true);
    }

    /**
     * Builds the adapter configuration from the connection parameters, the CountlyUtil user and
     * device ids, and the device description. Any exception while reading the device info is
     * swallowed, which leaves those fields unset.
     */
    private static HmRtcAdapter.Configuration buildRtcAdapterConfig(Context context, String coturn, String signal, String roomId) {
        HmRtcAdapter.Configuration config = new HmRtcAdapter.Configuration();
        config.mCoturnServer = coturn;
        config.mSignalServer = signal;
        config.mRoomId = roomId;
        config.mUserId = CountlyUtil.mUID;
        config.mDeviceId = CountlyUtil.mDeviceID;
        try {
            DeviceInfo deviceInfo = ConfigUtil.getDeviceInfo(context);
            config.mDeviceOs = deviceInfo.osVersion;
            config.mDeviceBrand = deviceInfo.brand;
            config.mDeviceModel = deviceInfo.model;
            if (deviceInfo.screenInfo != null) {
                config.mDeviceResolution = deviceInfo.screenInfo.resolution;
            }
        } catch (Exception ignored) { }
        // Every lookup returns the caller's default, so the adapter sees no overrides.
        config.mEnvVariableReader = new HmRtcAdapter.EnvVariableReader() {
            @Override
            public String getStringValue(String name, String defaultValue) {
                return defaultValue;
            }
        };
        return config;
    }

    /**
     * Opens a new connection. The previous session is released, the connect timer is armed, the
     * adapter is configured and callbacks are registered, and createConnect is called. The state
     * becomes 1, and onConnected later moves it to 2.
     */
    private void openVideoAndAudio() {
        LogUtils.i(TAG, "==openVideoAndAudio");
        if (TextUtils.isEmpty(mSignalUrl) || TextUtils.isEmpty(mCoTurnUrl) || TextUtils.isEmpty(mRoomId)) {
            CountlyUtil.recordErrorEvent("openVideoAndAudio got bad mSignalUrl: " + mSignalUrl + " OR bad mCoTurnUrl: " + mCoTurnUrl + " OR bad mRoomId: " + mRoomId);
            return;
        }
        // release(false) cancels both timers and disconnects the old session but keeps
        // mTargetState; the connect timer must be started after it, or it would be cancelled right
        // away.
        release(false);
        startConnectTimeOutTimer();

        if (mSetResolution != null) {
            CountlyUtil.recordEvent("12039", JsonUtil.toJsonString(new ReportStartPlayStream(mSetResolution.id, mSetResolution.bitRate, "" + mSetResolution.frameRate)));
        }
        try {
            if (TextUtils.isEmpty(mSignalUrl) || TextUtils.isEmpty(mCoTurnUrl) || TextUtils.isEmpty(mRoomId)) {
                LogUtils.e(TAG, "mVideoPath is null!");
                return;
            }
            // SEI must be set on the adapter before initAdapter.
            checkSeiData();
            SocketIORTCClient.HmSocketIOOptions socketIOOptions = new SocketIORTCClient.HmSocketIOOptions();
            socketIOOptions.timeout = Constants.webrtcSignalTimeout;
            socketIOOptions.reconnectionDelayMax = Constants.webrtcSignalReconnectionDelayMax;
            socketIOOptions.reconnectionAttempts = Constants.webrtcSignalReconnectionAttempts;

            // Same orientation rule as updateRenderView: portrait makes initAdapter receive 90,
            // otherwise 0.
            int degree = 0;
            if (mOrientation == ScreenOrientation.PORTRAIT) degree = 90;

            mHmRtcAdapter.setCameraConfig(mCameraConfig);
            HmRtcAdapter.Configuration rtcAdapterConfig = buildRtcAdapterConfig(getContext(), mCoTurnUrl, mSignalUrl, mRoomId);

            // A false result is only logged; setup continues and createConnect is still called.
            boolean success = mHmRtcAdapter.initAdapter(getContext(), viewRender, null, mSignalV2Url, HmcpManager.getInstance().getSDKVersion(), mInstanceIP,
                    socketIOOptions, this, degree,
                    this, rtcAdapterConfig);
            if (!success) {
                LogUtils.i(TAG, "rtc initAdapter failed!");

            }
            // These callbacks are set again on every open because disconnectRtc clears them to
            // null.
            mHmRtcAdapter.setHmPlayerCallback(this);
            mHmRtcAdapter.setHmStreamerCallback(this);
            // Carries the current mute state over to the new connection.
            mHmRtcAdapter.setSpeakerMute(isAudioMute);

            // 添加延时回调
            mHmRtcAdapter.SetOperationDelayEvent(this);
            LogUtils.i(TAG, "==createPlayer===mHmRtcAdapter");
            CountlyUtil.recordEvent("12087");
            mPrepareStartTime = System.currentTimeMillis();
            CountlyUtil.recordEvent("13215", "CoTurn=" + mCoTurnUrl + "; Signal=" + mSignalUrl + "; RoomId=" + mRoomId);
            mHmRtcAdapter.createConnect();
            LogUtils.i(TAG, "==mHmRtcAdapter->createConnect");
            // With state 1, isInPlaybackState stays false until onConnected.
            mCurrentState = 1;
        } catch (Exception ex) {
            LogUtils.e(TAG, "Unable to open content: " + mCoTurnUrl + "; " + mSignalUrl + "; " + mRoomId, ex);
            // On an exception the timer is cancelled so it cannot trigger a reconnect, and both
            // states become -1.
            cancelConnectTimeOutTimer();
            mCurrentState = -1;
            mTargetState = -1;
            CountlyUtil.recordErrorEvent("openVideoAndAudio:: mMediaPlayer error=>" + Log.getStackTraceString(ex));
        }
    }

    /**
     * Records the error, sets both states to -1 and forwards framework_err and impl_err to the
     * listener with a null player.
     */
    private void onVideoError(int framework_err, int impl_err, String errorMessage) {
        LogUtils.e(TAG, String.format(Locale.US, "onVideoError what: %d, extra: %d, error: %s", framework_err, impl_err, errorMessage));
        CountlyUtil.recordEvent("12036", JsonUtil.toJsonString(new ReportBaseError("" + framework_err, errorMessage)));
        mCurrentState = -1;
        mTargetState = -1;
        if (mOnErrorListener != null)
            mOnErrorListener.onError(null, framework_err, impl_err);
    }

    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Synchronized, because both the timers and the callers can trigger it. It cancels the timers
     * when asked, reports the release, drops audio focus, cancels any cloud upload, stops pinging
     * and disconnects the adapter.
     */
    private synchronized void doRelease(boolean cleartargetstate, boolean cancelTimer) {
        if (cancelTimer) {
            cancelConnectTimeOutTimer();
            cancelFirstFrameTimer();
        }
        onPlayerRelease();
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);

        mCloudFileManager.cancel(CloudOperation.UPLOAD);

        PingManager.getInstance().stop();

        // Since initVideoView creates the adapter, this branch runs for every constructed view.
        // mTargetState is kept when cleartargetstate is false, which is how openVideoAndAudio
        // calls it.
        if (mHmRtcAdapter != null) {
            mCurrentState = 0;
            if (cleartargetstate) {
                mTargetState = 0;
            }
            disconnectRtc(false);
            CountlyUtil.recordEvent("13232", "doRelease");
        }
        mNeedToSwitchRtmp = false;
    }

    public void release(boolean cleartargetstate) {
        doRelease(cleartargetstate, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Trackball events are never consumed.
        return false;
    }

    @Override
    public void start() {
        // Does nothing until startPlay has stored valid connection parameters.
        if (TextUtils.isEmpty(mSignalUrl) || TextUtils.isEmpty(mCoTurnUrl) || TextUtils.isEmpty(mRoomId)) {
            return;
        }
        super.start();
    }


    //--------------------------------------------------------以下是关于声音处理的方法-----------------------------------------------------------\\

    @Override
    public void turnOffSound() {
        // Runs the base behavior, records the current media volume, then mutes the WebRTC speaker;
        // turnOnSound does the reverse.
        super.turnOffSound();
        CountlyUtil.recordEvent("13425", "turnOffSound:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
        //通过webrtc关闭声音
        mHmRtcAdapter.setSpeakerMute(true);
    }

    @Override
    public void turnOnSound() {
        super.turnOnSound();
        CountlyUtil.recordEvent("13425", "turnOnSound:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
        //通过webrtc打开声音
        mHmRtcAdapter.setSpeakerMute(false);
    }



    //----------------------------------------------------------其他一些方法--------------------------------------------------------------------\\



    @Override
    public void onFirstFrameArrival() {
        // Reached from onIDRRendered. It stops the first-frame timer, stamps the first-frame time
        // and, except when currentApkType is 1, reports codec info, the scene state and the
        // first-frame UI message.
        LogUtils.d(TAG, "==ijkVideoView onFirstFrameArrival");
        // Must come first, or FirstFrameTimer could still fire and release a session that is
        // already playing.
        cancelFirstFrameTimer();

        if (viewRender instanceof RtcSurfaceViewRenderer) {
            // The renderer keeps the last frame for screenshots only if the global config enables
            // it.
            boolean needLastFrameCallBack = mGlobalConfig.rtcSurfaceRendererScreenShotEnable;
            ((RtcSurfaceViewRenderer) viewRender).setLastFrameCallBack(needLastFrameCallBack);
        }

        // 设置首帧时间
        TimeUtil.FirstFrameArrival = System.currentTimeMillis();
        LogUtils.i("TimeUtil", TimeUtil.logString());
        // For currentApkType 1, only the render rotation is corrected. The codec report, the scene
        // state, the cloudPlayInfo reset and UI message 102 are all skipped.
        if (currentApkType == 1) {
            post(() -> correctRenderRotation());
            return;
        }

        //上报首帧解码信息
        HmFrameDelayInfo info = mHmRtcAdapter.getFrameDelayInfo();
        String codecName = "";
        String codecImpName = "";
        if (info != null) {
            codecName = info.getCodecName();
            codecImpName = info.getCodecImplementationName();
            LogUtils.e(TAG, "OperationStream==timeframe---onFirstFrameRender, codes: " + codecName + "; codecImp: " + codecImpName);
            CountlyUtil.recordEvent("12045", "codec:" + codecName + "; codecImp:" + codecImpName);
        }

        SendSceneState.firstFrameArrival(getContext(), mListener);

        // Connection tracking ends once a frame has been shown, so the flags are disabled and
        // cleared.
        if (cloudPlayInfo != null) {
            cloudPlayInfo.disable();
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't disable and reset");
        }

        // Runs through the Handler made in initVideoView, so the UI message and the rotation fix
        // happen on that handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                UiMessageSend(102, "");
                correctRenderRotation();
            }
        });
    }



    /**
     * Returns the smallest peakBitRate as a string by comparing parsed ints. For example, "3000",
     * "1500" and "2000" give "1500". A null list returns null, and an empty list returns "". A
     * peakBitRate that does not parse as an int throws NumberFormatException.
     */
    public String getMinBitRate(List<ResolutionInfo> resolutionlist) {
        if (resolutionlist == null)
            return null;
        ResolutionInfo info = null;
        String minbit = "";
        for (int i = 0; i < resolutionlist.size(); i++) {
            info = resolutionlist.get(i);

            if (minbit.isEmpty())
                minbit = info.peakBitRate;
            else if (Integer.parseInt(minbit) > Integer.parseInt(info.peakBitRate))
                minbit = info.peakBitRate;
        }
        return minbit;
    }




    @Override
    public boolean isPlaying() {
        // Requires both the view state and the adapter to report playing.
        return isInPlaybackState() && mHmRtcAdapter.isPlaying();
    }

    @Override
    protected boolean isInPlaybackState() {
        // True for states 2 and 3, that is connected or playing, and false for -1, 0 and 1. It
        // also needs the adapter to exist.
        return (
                mHmRtcAdapter != null &&
                        mCurrentState != -1 &&
                        mCurrentState != 0 &&
                        mCurrentState != 1);
    }

    /**
     * Handles startPlay on a connection that is already live. It sends cloud state 3 and, unless
     * the payload carries realTimeHighBitrateEnable, reports start-play (2) and first-frame (102)
     * to the UI listener plus a scene message. The state then becomes 3 and the requested
     * resolution becomes the current one.
     */
    protected void fastResolutionSceneHandle(SdkStreamPayloadData payloadData) {
        CloudStateSend(3);
        LogUtils.d(TAG, "Fast resolution->CloudStateSend(STATE_PLAYING)");

        if (payloadData != null && payloadData.realTimeHighBitrateEnable != null) {
            LogUtils.d(TAG, ENABLE_HIGH_BITRATE_TAG + "do not callback cred scene and play scene to app when enable high bitrate ");
        } else {
            if (uiListener != null) {
                uiListener.HmcpPlayerStatus(StatusCallbackUtil.getCallbackData(2, ""));
                LogUtils.d(TAG, "Fast resolution->Constants.STATUS_START_PLAY");
                uiListener.HmcpPlayerStatus(StatusCallbackUtil.getCallbackData(102, ""));
                LogUtils.d(TAG, "Fast resolution->Constants.STATUS_FIRST_FRAME_ARRIVAL");
            }

            // A differing current and requested resolution id sends the "cred" scene with result 1
            // and the new id and rate. Otherwise, including when either resolution is null, only
            // the "play" scene with the requested rate is sent.
            if (mCurResolution != null && mSetResolution != null && !TextUtils.equals(mCurResolution.id, mSetResolution.id)) {
                LogUtils.i(TAG, "Fast resolution->===isNeedShowSwitchSuccess====");
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_result), 1);
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution.id);
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), mSetResolution.peakBitRate);
                sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_cred), object.toJSONString());
            } else {
                LogUtils.i(TAG, "Fast resolution->===isNeedShowSwitch faile====");
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put(ResourceManager.getString(R.string.privilin_hmcp_scene_cur_rate), mSetResolution != null ? mSetResolution.peakBitRate : "");
                sendSceneChangedMessage(ResourceManager.getString(R.string.privilin_hmcp_scene_play), object.toJSONString());
            }
        }

        mCurrentState = 3;
        // Must run after the comparison above, which needs the old mCurResolution.
        mCurResolution = mSetResolution;
        if (mHmRtcAdapter != null)
            mHmRtcAdapter.resetStreamInfo();
    }

    /**
     * Rebuilt by initRenders to hold exactly one entry, the current render type.
     * mCurrentRenderIndex stays 0, so the lookup returns that entry.
     */
    private List<Integer> mAllRenders = new ArrayList<>();
    private int mCurrentRender;
    private int mCurrentRenderIndex = 0;

    /**
     * Recreates the renderer of the current type. The frame proxy is first detached from the old
     * renderer; onIDRDecoded reattaches it to the new one once a keyframe is decoded.
     */
    private void initRenders() {
        mAllRenders.clear();
        if (mAllRenders.isEmpty()) {
            mAllRenders.add(mCurrentRender);
        }
        mCurrentRender = mAllRenders.get(mCurrentRenderIndex);
        if (mRenderView != null) {
            mRenderView.setFrameProxy(null);
        }
        setRender(mCurrentRender);
    }


    @Override
    public void onExitGame() {
        if (mListener != null) {
            Message message = new Message();
            message.type = 4;
            MessagePayload payload = new MessagePayload();
            payload.code = 100;
            payload.uid = CountlyUtil.mUID;
            payload.description = "Exit Privilin cloud";
            message.payload = payload.toString();
            mListener.onMessage(message);
        }
    }










    @Override
    public IMediaPlayer getIMediaPlayer(boolean closeStream) {
        return null;
    }

    @Override
    public String getStreamUrl() {
        return "";
    }

    /**
     * 启动首帧超时定时器
     */
    private void startFirstFrameTimer() {
        LogUtils.i(TAG, "==FirstFrameTimer start is call, mFirstFrameTimer: " + mFirstFrameTimer);
        // Cancelling first keeps a single pending first-frame timer when onConnected fires
        // repeatedly, for example across reconnects.
        cancelFirstFrameTimer();

        mFirstFrameTimer = new FirstFrameTimer();
        mFirstFrameTimer.start();
    }

    /**
     * 关闭首帧超时定时器
     */
    protected void cancelFirstFrameTimer() {
        LogUtils.i(TAG, "cancelFirstFrameTimer is call, mFirstFrameTimer: " + mFirstFrameTimer);
        // An exception from cancel is logged and reported, and the field is cleared anyway, so a
        // later start creates a fresh timer.
        if (mFirstFrameTimer != null) {
            try {
                mFirstFrameTimer.cancel();
            } catch (Exception ex) {
                LogUtils.e(TAG, "cancelFirstFrameTimer got Exception: " + ex.toString());
                CountlyUtil.recordErrorEvent("cancelFirstFrameTimer got Exception: " + ex.toString());
            }
            mFirstFrameTimer = null;
        }
    }

    //首帧定时器
    class FirstFrameTimer extends CountDownTimer {
        public FirstFrameTimer() {
            // Both the duration and the interval are FIRST_FRAME_TIMEOUT, and onTick does nothing,
            // so only onFinish matters.
            super(Constants.FIRST_FRAME_TIMEOUT, Constants.FIRST_FRAME_TIMEOUT);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Releases the session and clears the target state before reporting
            // FIRST_FRAME_TIMEOUT_ERROR, so the listener sees a view that is already stopped.
            LogUtils.i(TAG, "==FirstFrameTimer is time out");
            release(true);
            onVideoError(FIRST_FRAME_TIMEOUT_ERROR, -1, "First frame timeout");
        }
    }

    @Override
    public void onIDRArrived(long timeMs) {
        LogUtils.i(TAG, "==mHmRtcAdapter->onIDRArrived");
    }

    @Override
    public void onIDRDecoded(long timetouch) {
        // Attaches the frame proxy once the first keyframe has been decoded; until then the
        // renderer has no proxy after initRenders cleared it.
        LogUtils.i(TAG, "==mHmRtcAdapter->onIDRDecoded");

        if (mRenderView != null && mFrameDataProxy != null) {
            mRenderView.setFrameProxy(mFrameDataProxy.getFrameCallbackImp());
        }
    }

    @Override
    public void onIDRReadyToRender(long timeMs) {
        LogUtils.i(TAG, "==mHmRtcAdapter->onIDRReadyToRender");
    }

    @Override
    public void onIDRRendered(long timetouch) {
        // A rendered IDR frame is treated as the first frame; every call reaches
        // onFirstFrameArrival.
        LogUtils.i(TAG, "==mHmRtcAdapter->onIDRRend");
        onFirstFrameArrival();
    }

    @Override
    public void onFrameDelay(int totalBytes, int height, int width, float f) {

    }

    @Override
    public void onFps(int fps) {
        // onFps, onBitrate and onFrameDecode only store the adapter's latest stats in base-class
        // fields.
        mPlayerFPS = fps;
    }

    @Override
    public void onBitrate(long bitrate) {
        mPlayerBitRate = bitrate;
    }

    @Override
    public void onFrameDecode(int average) {
        mPlayerDecodeTime = average;
    }

    @Override
    public void onFrameResolution(long width, long height) {
        // A zero width or height is ignored, which also keeps updateVideoSize from dividing by a
        // zero stream height.
        if (width != 0 && height != 0) {
            mVideoWidth = (int) width;
            mVideoHeight = (int) height;

            if (mRenderView != null) {
                updateVideoSize(mVideoWidth, mVideoHeight);
            }
        }
    }

    @Override
    public boolean onSwitchResolution(int index, ResolutionInfo resolutionInfo, int method) {
        // Resolution switches requested through this callback are not accepted here; false is
        // returned for every index and method.
        return false;
    }

    @Override
    public void reportFrameDelayInfo(String mFrameDelayInfo) {

    }

    @Override
    public void onSwitchToRtmpStreaming() {
        // The adapter's request to switch to RTMP goes through the same check as a timed-out
        // reconnect.
        doSwitchToRtmpStreaming();
    }

    @Override
    public void onAccProxyConnectStateChange(int code) {
        // onAccProxyConnectStateChange and onSwitchConnectionCallback forward unchanged to the app
        // listener when one is set.
        if (mListener != null) {
            mListener.onAccProxyConnectStateChange(code);
        }
    }

    @Override
    public void onSwitchConnectionCallback(int oldConnectType, int newConnectType) {
        if (mListener != null) {
            mListener.onSwitchConnectionCallback(oldConnectType, newConnectType);
        }
    }
    @Override
    public void onConnected() {
        LogUtils.i(TAG, "==mHmRtcAdapter->onConnected");
        if (cloudPlayInfo != null) {
            cloudPlayInfo.isWebrtcConnectSuccess = true;
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't set isWebrtcConnectSuccess");
        }
        cancelConnectTimeOutTimer();
        startFirstFrameTimer();
        mCurrentState = 2;
        if (mRequestManager != null) {
            mRequestManager.setResultNetData("videoUrl", "success", "", mPrepareStartTime);
            if (HmInputTransDevice.getInstance().isTransDeviceEnable(mRequestManager.getCloudId())) {
                // Casts this view to BaseRtcVideoView, so the instance must be one at runtime or a
                // ClassCastException is thrown.
                if (HmInputTransDevice.getInstance().createTransDevice(mHmRtcAdapter, (BaseRtcVideoView) this) == null) {
                    LogUtils.e(TAG, "HmTransDevice device is null");
                }
            }
        }
        reconnectCount = 0;
        start();
    }

    @Override
    public void onConnectFailed(String err) {
        cancelConnectTimeOutTimer();
        cancelFirstFrameTimer();
        if (cloudPlayInfo != null) {
            cloudPlayInfo.isWebrtcConnectFailed = true;
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't set isWebrtcConnectFailed");
        }
        mCurrentState = -1;
        if (mOnErrorListener != null)
            mOnErrorListener.onError(null, 0, 0);
    }

    @Override
    public void onCreateAnswer() {

    }

    @Override
    public void onDisconnect(String err) {
        LogUtils.d(TAG, "RTC onDisconnect: " + err);
        LogUtils.d(TAG, "Rtc connect is " + mHmRtcAdapter.isConnected());
        reconnectRtc(true);
    }

    @Override
    public void onSignalConnected() {
        if (cloudPlayInfo != null) {
            cloudPlayInfo.isSignalConnectSuccess = true;
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't set isSignalConnectSuccess");
        }
    }

    @Override
    public void onSignalDisconnected() {
        LogUtils.d(TAG, "==onSignalDisconnected");
    }

    @Override
    public void onSignalV2Connected() {
        if (cloudPlayInfo != null) {
            cloudPlayInfo.isSignalConnectSuccess = true;
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't set isSignalConnectSuccess");
        }
    }

    @Override
    public void onSignalV2Disconnected() {
        LogUtils.d(TAG, "==onSignalV2Disconnected");
    }

    @Override
    public void onSignalV2RecvOffer() {
        LogUtils.d(TAG, "==onSignalV2RecvOffer");
    }

    @Override
    public void onSignalSendMessage(String topic, String type, JSONObject json) {
        if ("answer".equalsIgnoreCase(type)) {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isSendAnswer = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isSendAnswer");
            }
        } else if ("join".equalsIgnoreCase(type)) {

        } else if ("candidate".equalsIgnoreCase(type)) {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isSendCandidate = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isSendCandidate");
            }
        }
    }

    @Override
    public void onSignalReceiveMessage(String topic, String type) {
        if (topic.contains("candidate")) {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isReceiveCandidate = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isReceiveCandidate");
            }
        } else if ("offer".equalsIgnoreCase(topic)) {
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isReceiveOffer = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isReceiveOffer");
            }
        }
    }

    @Override
    public void onCurrentIpAddress(JSONObject json) {
        if (mHmStreamerIPCallback != null) {
            mHmStreamerIPCallback.onConnectionIPChanged(json);
        }
    }

    @Override
    public void onCatchExceptionMsg(String msg, boolean withoutCountlyEvent) {
        if (!withoutCountlyEvent) {
            showRetryPrompt("prompt_hmcp_error", "100666018" + "-" + mCloudId, msg);
        }
    }

    @Override
    public WebSocketSignalClient onCreateWebSocketClient(Context context, String webSocketURI, WebSocketSignalClient.IWebSocketConnectionEvent listener) {
        RtcWebSocketClient.RtcWebSocketConnectOptions options = new RtcWebSocketClient.RtcWebSocketConnectOptions();
        RtcWebSocketClient rtcWebSocketClient = new RtcWebSocketClient(context, webSocketURI, options, listener);
        LogUtils.i(TAG, "onCreateWebSocketClient + signalV2Server:" + webSocketURI);

        return rtcWebSocketClient;
    }

    @Override
    public void onReleaseWebSocketClient(WebSocketSignalClient client) {
        RtcWebSocketClient rtcClient = (RtcWebSocketClient) client;
    }

    /**
     * Only acts when CONFIG_RTC_CONNECT_FAILURE_TO_RTMP_SWITCH is on. While isWaitStreamUrlPre()
     * holds, the switch is deferred by setting mNeedToSwitchRtmp; otherwise the error listener
     * gets RTC_CONNECT_TIMEOUT_ERROR.
     */
    protected void doSwitchToRtmpStreaming() {
        if (Constants.CONFIG_RTC_CONNECT_FAILURE_TO_RTMP_SWITCH) {
            if (isWaitStreamUrlPre()) {
                LogUtils.d(TAG, "Switch to RTMP cancel because pooled restart receive op4.5 but not receive op5");
                CountlyUtil.recordEvent("12200", "Switch to RTMP cancel because pooled restart receive op4.5 but not receive op5");
                mNeedToSwitchRtmp = true;
                return;
            }
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(null, RTC_CONNECT_TIMEOUT_ERROR, RTC_CONNECT_TIMEOUT_ERROR);
            }
        }
    }

    /**
     * Clears both callbacks before disconnecting, so the adapter has no callbacks on this view
     * during teardown, and stops the clock-diff latency reporting. openVideoAndAudio registers the
     * callbacks again.
     */
    protected void disconnectRtc(boolean isRetry) {
        LogUtils.d(TAG, "sdk to disconnect rtc");
        if (mHmRtcAdapter != null) {
            mHmRtcAdapter.setHmStreamerCallback(null);
            mHmRtcAdapter.setHmPlayerCallback(null);
            mHmRtcAdapter.disconnect();
            stopReportClockDiffLatency();
        }
    }

    /**
     * Reopens the connection while reconnectCount is below CONFIG_RTC_RETRY_COUNT. For example,
     * with a budget of 3, timeouts at counts 0, 1 and 2 each reopen, and a timeout at count 3
     * takes the failure branch. onConnected and reconnectRtc(true) start the count again from 0.
     */
    protected void reconnectRtc(boolean reset) {
        if (reset) {
            reconnectCount = 0;
        }
        if (reconnectCount < Constants.CONFIG_RTC_RETRY_COUNT) {
            LogUtils.i(TAG, "==ConnectTimeOutTimer is time out and reconnect");
            reconnectCount++;
            CountlyUtil.recordEvent("13231");
            openVideoAndAudio();
        } else {
            // With the RTMP fallback enabled, the listener is notified and the method returns
            // without releasing; a pending stream URL suppresses even that, and this path does not
            // set mNeedToSwitchRtmp.
            if (Constants.CONFIG_RTC_CONNECT_FAILURE_TO_RTMP_SWITCH) {
                if (isWaitStreamUrlPre()) {
                    LogUtils.d(TAG, "Switch to RTMP cancel because pooled restart receive op4.5 but not receive op5");
                    CountlyUtil.recordEvent("12200", "Switch to RTMP cancel because pooled restart receive op4.5 but not receive op5");
                    return;
                }
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(null, RTC_CONNECT_TIMEOUT_ERROR, RTC_CONNECT_TIMEOUT_ERROR);
                }
                return;
            }
            LogUtils.i(TAG, "==ConnectTimeOutTimer is time out and out of reconnect times");
            // The error code gets the cloud id appended after a dash when one exists.
            // mRequestManager must be non-null on this path.
            String errorCode = "100666010";
            if (!TextUtils.isEmpty(mRequestManager.getCloudId())) {
                errorCode += "-" + mRequestManager.getCloudId();
            }
            JSONObject object = new JSONObject();
            try {
                object.put("eventDataVer", "1.0");
                object.put("version", "1.0");
                if (cloudPlayInfo != null) {
                    object.put("statusCode", cloudPlayInfo.reportStatusCode);
                }
                object.put("stopByApp", 0);
                object.put("errorCode", errorCode);
                LogUtils.i(TAG, object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The failure is recorded, then the app gets error 23 and the session is released with
            // the target state cleared.
            CountlyUtil.recordEvent("13053", object.toString());
            callbackHmcpError(new ErrorInfo().put("errorCode", errorCode).put("rootCause", "reconnect RTC")
                    .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)), 23);
            release(true);
        }
    }

    private void startConnectTimeOutTimer() {
        // Cancel first so a previous timer cannot also fire and start a second reconnect.
        cancelConnectTimeOutTimer();
        mConnectTimeOutTimer = new ConnectTimeOutTimer();
        mConnectTimeOutTimer.start();
        LogUtils.i(TAG, "==ConnectTimeOutTimer start is call, ConnectTimeOutTimer: " + mConnectTimeOutTimer);
    }

    protected void cancelConnectTimeOutTimer() {
        LogUtils.i(TAG, "cancelConnectTimeOutTimer is call, cancelConnectTimeOutTimer: " + mConnectTimeOutTimer);
        if (mConnectTimeOutTimer != null) {
            try {
                mConnectTimeOutTimer.cancel();
            } catch (Exception ex) {
                LogUtils.e(TAG, "cancelConnectTimeOutTimer got Exception: " + ex.toString());
                CountlyUtil.recordErrorEvent("cancelConnectTimeOutTimer got Exception: " + ex.toString());
            }
            mConnectTimeOutTimer = null;
        }
    }

    class ConnectTimeOutTimer extends CountDownTimer {

        public ConnectTimeOutTimer() {
            // Both arguments are Constants.wertcConnectTimeout; only onFinish does any work.
            super(Constants.wertcConnectTimeout, Constants.wertcConnectTimeout);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Passing false keeps reconnectCount, so each connect timeout uses up one attempt from
            // the retry budget.
            if (cloudPlayInfo != null) {
                cloudPlayInfo.isWebrtcConnectTimeout = true;
            } else {
                LogUtils.d(TAG, "cloudPlayInfo == null,can't set isWebrtcConnectTimeout");
            }
            reconnectRtc(false);
        }
    }





    @Override
    public void onRtcError(String errorInfo) {

    }

    @Override
    public void onOperationDelayCallback(long value) {
        if (mOperationDelayCallback != null) {
            mOperationDelayCallback.onOperationDelayCallback(value);
        }
        LogUtils.d(TAG, "onOperationDelayCallback, delay:" + value + "ms");
    }


    @Override
    public void onSignalStatus(String msg) {

    }

    @Override
    public void onSignalV2Status(String msg) {

    }

    /**
     * 视频尺寸发生改变的回调
     */
    private void updateVideoSize(int streamWidth, int streamHeight) {
        // Sizes the renderer. A stream at least as large as the screen in both dimensions keeps
        // its native size; otherwise the height is fitted to the screen and the width follows the
        // stream's aspect ratio with integer division. For example, a screen of 2400x1080 in
        // landscape with a 1280x720 stream gives a height of 1080 and a width of 1080*1280/720 =
        // 1920.
        int videoW, videoH;

        // The screen size is read lazily, only while both stored dimensions are zero.
        if (screenWidth == 0 && screenHeight == 0) {
            screenWidth = ConfigUtil.getScreenWidth(getContext());
            screenHeight = ConfigUtil.getScreenHeight(getContext());
        }
        boolean streamLarger = screenWidth <= streamWidth && screenHeight <= streamHeight;

        if (streamLarger) {
            videoW = streamWidth;
            videoH = streamHeight;
        } else if (mOrientation == ScreenOrientation.PORTRAIT) {
            // In portrait the stored screenWidth is used as the fitted height, matching the
            // 90-degree rotation applied in updateRenderView.
            videoH = screenWidth;
            videoW = videoH * streamWidth / streamHeight;
        } else {
            videoH = screenHeight;
            videoW = videoH * streamWidth / streamHeight;
        }

        // Stored for the base class as the displayed size before it is applied to the renderer.
        mShowWidth = videoW;
        mShowHeight = videoH;

        String log = "Streaming size[ width=" + streamWidth + ", height=" + streamHeight + "]" + ", RenderView size[ width=" + videoW + ", height=" + videoH + "]";
        CountlyUtil.recordEvent("13422", log);
        LogUtils.d(TAG, "==onMeasure: " + log);

        mRenderView.setVideoSize(videoW, videoH);
    }



    /**
     * Forwards the adapter's events to CountlyUtil, with the segmentation when it is present. The
     * count argument is not passed on.
     */
    private static class HmCountlyEventRecorder implements HmCountlyEventRecorderCallback {

        @Override
        public void recordCountlyEvent(String key, String segmentation, long count) {
            if (segmentation != null) {
                CountlyUtil.recordEvent(key, segmentation);
            } else {
                CountlyUtil.recordEvent(key);
            }
        }
    }
}
