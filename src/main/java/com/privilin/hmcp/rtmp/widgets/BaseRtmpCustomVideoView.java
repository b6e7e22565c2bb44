/*
 * startPlay releases any earlier player, builds a new one on the child SurfaceView's holder and
 * prepares it asynchronously. The player's callbacks then start playback and pass prepared,
 * first-frame and error events on to the listener. stopPlay and release end playback, and only one
 * player exists at a time.
 */
package com.privilin.hmcp.rtmp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.privilin.hmcp.utils.LogUtils;

import java.io.IOException;

import tv.privilin.ijk.media.player.IMediaPlayer;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

/**
 * A view that plays one stream URL on an IjkMediaPlayer, drawn on its own surface, and tells its
 * listener when the stream is prepared, shows its first frame, fails or stops.
 */
public class BaseRtmpCustomVideoView extends FrameLayout implements IHmcpIJKVideoView {
    private static final String TAG = "RtmpCustomVideoView";
    private final SurfaceView mSurfaceView;
    private IjkMediaPlayer mPlayer;
    private HmcpIJKVideoViewListener mListener;

    public BaseRtmpCustomVideoView(Context context) {
        this(context, null);
    }

    public BaseRtmpCustomVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseRtmpCustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSurfaceView = new SurfaceView(context);
        // The surface fills this layout, so the picture takes the view's whole size.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void startPlay(String url, String streamType) {
        // Releasing first stops and frees the previous player, which also sends the listener
        // onStop if it was playing.
        release();
        LogUtils.i(TAG, "play " + streamType + " " + url);
        final IjkMediaPlayer player = new IjkMediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            // Playback starts inside the prepared callback, so the listener hears onPrepared only
            // after start.
            mp.start();
            if (mListener != null) {
                mListener.onPrepared();
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mListener != null) {
                mListener.onFirstFrame();
            }
            return true;
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (mListener != null) {
                    mListener.onError(what, extra);
                }
                return true;
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg) {
                // The message is dropped; the listener gets the same onError(what, extra) either
                // way.
                return onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(url);
            player.setDisplay(mSurfaceView.getHolder());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogUtils.e(TAG, "open " + url + " failed: " + e.getMessage());
            if (mListener != null) {
                mListener.onError(IMediaPlayer.MEDIA_ERROR_IO, 0);
            }
        }
    }

    @Override
    public void stopPlay() {
        // Only a playing player is stopped, so onStop reaches the listener only when playback was
        // running; a player still preparing is left to release.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            if (mListener != null) {
                mListener.onStop();
            }
        }
    }

    @Override
    public void setHmcpIJKVideoViewListener(HmcpIJKVideoViewListener listener) {
        mListener = listener;
    }

    @Override
    public void release() {
        stopPlay();
        if (mPlayer != null) {
            mPlayer.release();
            // Cleared so that isPlaying and stopPlay see no player after release.
            mPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }
}
