/*
 * All proxies share one daemon thread from a static single-thread executor. The VideoSink from
 * getFrameCallbackImp parks each frame in a one-slot holder and queues a hand-on task only when
 * the slot was empty. The queued task then delivers whatever frame is newest when it runs.
 */
package com.privilin.hmcp.utils;

import android.graphics.Bitmap;

import com.privilin.hmcp.listeners.HmFrameCallback;

import org.hmwebrtc.VideoSink;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands the render view's frames to the app's HmFrameCallback on a thread of its own, so a slow
 * callback never holds up rendering: a frame that comes while the app is busy replaces the one
 * still waiting. Without a callback, frames are dropped.
 */
public class FrameDataProxy {
    /**
     * Daemon, so this thread never keeps the process alive on its own.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FrameDataProxy");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicReference<Bitmap> mWaiting = new AtomicReference<>();
    private volatile HmFrameCallback mHmFrameCallback;
    private final VideoSink mFrameCallbackImp = frame -> {
        // A non-null result from getAndSet means a task is already queued and will pick up this
        // newer frame, so no second task is queued. With no callback set, the frame is not even
        // stored.
        if (mHmFrameCallback != null && mWaiting.getAndSet(frame) == null) {
            EXECUTOR.execute(this::handOn);
        }
    };

    private void handOn() {
        // Taking and clearing in one step lets the next frame queue a fresh task. The slot can be
        // empty, for example after reset, and then nothing is delivered. A callback cleared in the
        // meantime also drops the frame just taken.
        Bitmap frame = mWaiting.getAndSet(null);
        HmFrameCallback callback = mHmFrameCallback;
        if (frame != null && callback != null) {
            callback.onFrame(frame);
        }
    }

    public void setHmFrameCallback(HmFrameCallback callback) {
        mHmFrameCallback = callback;
    }

    /** Drops the frame still waiting to be handed on. */
    public void reset() {
        mWaiting.set(null);
    }

    /** What the render view gives its frames to. */
    public VideoSink getFrameCallbackImp() {
        return mFrameCallbackImp;
    }
}
