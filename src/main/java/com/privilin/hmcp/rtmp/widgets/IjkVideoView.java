/*
 * Drives a video and an audio IjkMediaPlayer through one state pair. startPlay picks the converted
 * paths when they match the requested URLs, frees the old players and creates new ones. Each
 * player's prepared, info and error callbacks then move mCurrentState and report to the view.
 * setRender swaps the render view and moves a live video player onto it, while stopPlay and
 * release tear the players down and detach the CcallJava listeners.
 */
package com.privilin.hmcp.rtmp.widgets;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.dns.DnsManager;
import com.privilin.hmcp.rtc.widgets.IRenderView;
import com.privilin.hmcp.rtc.widgets.RtcSurfaceViewRenderer;
import com.privilin.hmcp.rtc.widgets.RtcTextureViewRenderer;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.FrameDataProxy;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.TimeUtil;
import com.privilin.hmcp.widgets.AbsIjkVideoView;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

import tv.privilin.ijk.media.player.IMediaPlayer;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

/**
 * The RTMP player layer under BaseRtmpVideoView: an IjkMediaPlayer for the stream's video, drawn on
 * the render view, and one for its audio. Its first rendered frame is the view's first frame; its
 * errors go to the view's error listener; the native player's statistics come through CcallJava.
 */
public abstract class IjkVideoView extends AbsIjkVideoView implements CcallJava.OnFrameDelayListener {
    private static final String TAG = "RtmpIjkVideoView";
    /**
     * Tag of the full wake lock created in initVideoView.
     */
    public static final String MY_LOCK = "Rtmp Lock";

    protected CloudPlayInfo cloudPlayInfo;
    /** The bundle's decodeType: 1 hardware, else software decoding; reported with the delay info. */
    protected int decodeType = 1;

    /**
     * The render type last accepted by setRender; stopPlay reuses it to build a fresh view of the
     * same kind.
     */
    private int mCurrentRender;
    private IjkMediaPlayer mVideoPlayer;
    private IjkMediaPlayer mAudioPlayer;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    /**
     * Sources are the URLs a conversion was asked for, and paths are what it gave. startPlay uses
     * a path only when its source equals the URL it is given.
     */
    private String mVideoSource;
    private String mAudioSource;
    private String mVideoPath;
    private String mAudioPath;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    private void initVideoView() {
        cloudPlayInfo = new CloudPlayInfo();
        PowerManager powerManager = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, MY_LOCK);
        // A Handler built without a Looper binds to the constructing thread's looper.
        mHandler = new Handler();
        mFrameDataProxy = new FrameDataProxy();
        // The render view is built before any stream, from the SDK-wide view type. An invalid type
        // only logs and leaves mRenderView unset.
        setRender(HmcpManager.getInstance().getVideoViewType());
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // 0 is the idle state; startPlay moves it to 1, and the video prepared callback moves it
        // to 2.
        mCurrentState = 0;
        mTargetState = 0;
    }

    /** 1 a surface view, 2 a texture view; a live player moves to the new view. */
    public void setRender(int render) {
        IRenderView renderView;
        if (render == com.privilin.hmcp.rtc.widgets.IjkVideoView.RENDER_SURFACE_VIEW) {
            renderView = new RtcSurfaceViewRenderer(getContext());
        } else if (render == com.privilin.hmcp.rtc.widgets.IjkVideoView.RENDER_TEXTURE_VIEW) {
            renderView = new RtcTextureViewRenderer(getContext());
        } else {
            LogUtils.e(TAG, "invalid render " + render);
            return;
        }
        mCurrentRender = render;
        if (mRenderView != null) {
            removeView(mRenderView.getView());
        }
        mRenderView = renderView;
        // The screenshot manager is pointed at each new view, so screenshots follow the
        // replacement.
        mScreenShotManager.setConfig(mScreenShotConfig.setStreamType("RTMP").setRtcRender(mRenderView));
        addView(mRenderView.getView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // A player created earlier is attached to the new view at once; otherwise createPlayer
        // attaches it.
        if (mVideoPlayer != null) {
            attachDisplay(mVideoPlayer);
        }
    }

    private void attachDisplay(IjkMediaPlayer player) {
        View view = mRenderView.getView();
        if (view instanceof SurfaceView) {
            player.setDisplay(((SurfaceView) view).getHolder());
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() != null) {
            player.setSurface(new android.view.Surface(((TextureView) view).getSurfaceTexture()));
        }
    }

    /**
     * Plays the stream: its video (the converted path when the pair was converted) on the render
     * view and its audio, each prepared, then started.
     */
    protected void startPlay(String videoUrl, String audioUrl) {
        // Example: after a conversion of URL A into path B, startPlay(A, …) plays B, while a
        // different URL C plays as C. A null path also falls back to the URL.
        String video = TextUtils.equals(videoUrl, mVideoSource) && mVideoPath != null ? mVideoPath : videoUrl;
        String audio = TextUtils.equals(audioUrl, mAudioSource) && mAudioPath != null ? mAudioPath : audioUrl;
        release(false);
        mVideoPlayer = createPlayer(video, true);
        mAudioPlayer = TextUtils.isEmpty(audio) ? null : createPlayer(audio, false);
        // The delay listener is always this view; the RTMP delay listener is set only when a
        // subclass implements that interface.
        CcallJava.setListeners(this, this instanceof CcallJava.RtmpOnFrameDelayListener
                ? (CcallJava.RtmpOnFrameDelayListener) this : null);
        mCurrentState = 1;
        mTargetState = 3;
    }

    private IjkMediaPlayer createPlayer(String path, final boolean video) {
        final IjkMediaPlayer player = new IjkMediaPlayer();
        // Both players start themselves when prepared, but only the video player sets state 2 and
        // calls the view's start().
        player.setOnPreparedListener(mp -> {
            mp.start();
            if (video) {
                mCurrentState = 2;
                start();
            }
        });
        // A MEDIA_INFO_VIDEO_RENDERING_START from either player counts as the first frame, and
        // every info code is reported as handled.
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                onFirstFrameArrival();
            }
            return true;
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtils.e(TAG, (video ? "video" : "audio") + " player error " + what + "," + extra);
                // An audio error fails the whole stream too: both states go to -1 whichever player
                // failed.
                mCurrentState = -1;
                mTargetState = -1;
                // The result is false when no listener is set, leaving the error unhandled.
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg) {
                // Unlike onError, this path leaves both states unchanged.
                return mOnErrorListener != null && mOnErrorListener.onErrorMsg(mp, what, extra, msg);
            }
        });
        // New players take the current mute, so a restart while muted stays silent.
        player.setVolume(isAudioMute ? 0f : 1f, isAudioMute ? 0f : 1f);
        try {
            player.setDataSource(path);
            if (video) {
                attachDisplay(player);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed open is logged as an error event with the session, and the player is still
            // returned and kept.
            CountlyUtil.recordErrorEvent("open " + path + " failed: " + e.getMessage());
            // Posted, so the listener runs after startPlay has stored this player. Unlike a player
            // error, this leaves mCurrentState unchanged rather than setting it to -1.
            mHandler.post(() -> {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(player, IMediaPlayer.MEDIA_ERROR_IO, 0);
                }
            });
        }
        return player;
    }

    /** Keeps the stream's paths as given. */
    protected void convertVideoAndAudioPathSync(String videoUrl, String audioUrl) {
        // Setting the sources too makes startPlay with these URLs pick the unchanged paths,
        // replacing an earlier asynchronous conversion.
        mVideoSource = videoUrl;
        mAudioSource = audioUrl;
        mVideoPath = videoUrl;
        mAudioPath = audioUrl;
    }

    /**
     * Resolves the hosts of the stream's paths on a worker thread (IPv6 addresses only when the SDK
     * uses IPv6), keeps the converted pair, then runs done once on the main thread; a host that does
     * not resolve keeps its name.
     */
    protected void convertVideoAndAudioPathASync(final String videoUrl, final String audioUrl, final Runnable done) {
        // Starts a new thread per call. Overlapping calls each post their own result, and the one
        // posted last wins.
        new Thread(() -> {
            String video = resolve(videoUrl);
            String audio = resolve(audioUrl);
            // All four fields are written together in one runnable on the handler's thread, so
            // startPlay on that thread sees a matching pair.
            mHandler.post(() -> {
                mVideoSource = videoUrl;
                mAudioSource = audioUrl;
                mVideoPath = video;
                mAudioPath = audio;
                done.run();
            });
        }, "RtmpPathParser").start();
    }

    private static String resolve(String url) {
        // Uri.parse gives no host for a relative or malformed URL, which is returned unchanged.
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        if (host == null) {
            return url;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                // Takes the first address whose family matches mIsUsedIpv6; when none matches, the
                // URL keeps its host name.
                if ((address instanceof Inet6Address) == DnsManager.mIsUsedIpv6) {
                    // IPv6 literals need brackets in a URL, so that a following port colon stays
                    // unambiguous.
                    String ip = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
                    return url.replaceFirst(java.util.regex.Pattern.quote(host), ip);
                }
            }
        } catch (IOException e) {
            // UnknownHostException is an IOException, so an unresolved host lands here and the URL
            // returns unchanged.
            LogUtils.e(TAG, "resolve " + host + " failed: " + e.getMessage());
        }
        return url;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    protected void stopPlay() {
        stopPlay(true, true);
    }

    /** Stops the stream; needInitRenders gives the next stream a new render view, needReportStop tells the app (status 3). */
    protected void stopPlay(boolean needInitRenders, boolean needReportStop) {
        // Hiding the input, resetting the start info and the stop report all happen even when
        // there is no player.
        mHmIMEManager.hideInput();
        isStartIM = false;
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        }
        if (needReportStop) {
            onPlayerStop();
        }
        if (mVideoPlayer == null) {
            return;
        }
        if (needInitRenders) {
            setRender(mCurrentRender);
        }
        // true also clears the target state, so nothing is meant to play afterwards.
        release(true);
    }

    /** Frees the players; cleartargetstate forgets that the stream was to play. */
    public void release(boolean cleartargetstate) {
        for (IjkMediaPlayer player : new IjkMediaPlayer[]{mVideoPlayer, mAudioPlayer}) {
            if (player != null) {
                player.release();
            }
        }
        mVideoPlayer = null;
        mAudioPlayer = null;
        CcallJava.setListeners(null, null);
        mCurrentState = 0;
        if (cleartargetstate) {
            mTargetState = 0;
        }
        onPlayerRelease();
    }

    @Override
    public boolean isPlaying() {
        return mVideoPlayer != null && mVideoPlayer.isPlaying();
    }

    @Override
    protected boolean isInPlaybackState() {
        // True for any state other than -1, 0 and 1, which here means the video player was
        // prepared and has not failed.
        return mVideoPlayer != null && mCurrentState != -1 && mCurrentState != 0 && mCurrentState != 1;
    }

    @Override
    public void turnOffSound() {
        super.turnOffSound();
        // Mutes both current players at once; players created later take their volume from
        // isAudioMute.
        setVolume(0f);
    }

    @Override
    public void turnOnSound() {
        super.turnOnSound();
        setVolume(1f);
    }

    private void setVolume(float volume) {
        for (IjkMediaPlayer player : new IjkMediaPlayer[]{mVideoPlayer, mAudioPlayer}) {
            if (player != null) {
                player.setVolume(volume, volume);
            }
        }
    }

    /** The first frame is shown: the first-frame scene and status 102, unless a pooled restart (apk type 1) reports them later. */
    @Override
    public void onFirstFrameArrival() {
        TimeUtil.FirstFrameArrival = System.currentTimeMillis();
        // With type 1 only the rotation fix is posted to this view, and cloudPlayInfo keeps its
        // state.
        if (currentApkType == 1) {
            post(this::correctRenderRotation);
            return;
        }
        SendSceneState.firstFrameArrival(getContext(), mListener);
        if (cloudPlayInfo != null) {
            cloudPlayInfo.disable();
            cloudPlayInfo.reset();
        }
        // Posted, so status 102 and the rotation fix run on the handler's thread even when the
        // info callback comes from another thread.
        mHandler.post(() -> {
            UiMessageSend(102, "");
            correctRenderRotation();
        });
    }

    @Override
    public IMediaPlayer getIMediaPlayer(boolean closeStream) {
        return mVideoPlayer;
    }

    @Override
    public String getStreamUrl() {
        // The converted video path when one exists, else an empty string, never null.
        return mVideoPath != null ? mVideoPath : "";
    }

    @Override
    public void onFrameDelay(int totalBytes, int height, int width, float delay) {
        LogUtils.d(TAG, "frame " + width + "x" + height + ", " + totalBytes + " bytes, delay " + delay);
    }

    @Override
    public void reportFrameDelayInfo(String frameDelayInfo) {
        CountlyUtil.recordEvent("frameDelayInfo", frameDelayInfo);
    }

    /** The RTMP stream has no acceleration proxy: the app hears that it failed (-1). */
    @Override
    public void connectAccProxy(String inIp, int port, String userName, String password) {
        // -1 reaches the app at once, without any connection attempt.
        if (mListener != null) {
            mListener.onAccProxyConnectStateChange(-1);
        }
    }

    @Override
    public void disconnectAccProxy() {
        LogUtils.d(TAG, "no acceleration proxy on an RTMP stream");
    }

    /** The RTMP player connects over the phone's default network; no switch to the cellular one. */
    @Override
    public void switchMobileNetworkTransport(boolean enableCellular) {
        CountlyUtil.recordEvent("13343", "switchMobileNetworkTransport:" + enableCellular + " not on RTMP");
    }
}
