/*
 * Schedules onTick and onFinish on a Handler. start() fixes an end time on the elapsedRealtime
 * clock and posts mTick, which calls onTick with the time left and reposts itself until that time
 * has passed, then calls onFinish once. start, cancel and mTick all lock the timer, so a running
 * tick sees any cancel and stops the chain.
 */
package com.privilin.hmcp.widgets;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Counts down to a time in the future, with onTick at start and every countDownInterval, then
 * onFinish. Both run on the Looper of the thread that created the timer.
 */
public abstract class CountDownTimer {
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private final Handler mHandler = new Handler();
    private long mStopTimeInFuture;
    private boolean mCancelled;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            synchronized (CountDownTimer.this) {
                if (mCancelled) {
                    return;
                }
                long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                // Example: 1000 ms with an interval of 300 ticks at about 1000, 700, 400 and 100
                // ms left. The last delay is min(100, 300) = 100, so the next run finds nothing
                // left and calls onFinish.
                if (millisLeft <= 0) {
                    onFinish();
                    return;
                }
                long tickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                // The time onTick took comes off the wait, but never past the end.
                long delay = Math.min(millisLeft, mCountdownInterval) - (SystemClock.elapsedRealtime() - tickStart);
                // onTick runs under the same reentrant lock, so onTick may call cancel(). This
                // check then stops the repost.
                if (!mCancelled) {
                    mHandler.postDelayed(this, Math.max(delay, 0));
                }
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Starts, or restarts, the countdown from the full time.
     */
    public synchronized final CountDownTimer start() {
        mCancelled = false;
        // Dropping a pending tick keeps a restart from running two chains at once.
        mHandler.removeCallbacks(mTick);
        // A zero or negative length calls onFinish at once, with no onTick.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.post(mTick);
        return this;
    }

    public synchronized final void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mTick);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
