/*
 * Wraps the input connection given to the keyboard. Each finishComposingText schedules one hide
 * check 300 ms later, as long as none is pending and a listener exists. The check compares the
 * window's visible height with the screen height. If less than a fifth of the screen is covered,
 * onKeyBoardHide is sent once and the listener is dropped; otherwise the check is re-armed. The
 * visible height at construction is kept for the uploaded log.
 */
package com.privilin.hmcp.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.privilin.hmcp.countly.CountlyUtil;

import java.lang.reflect.InvocationTargetException;

public class HmcpInputConnection extends InputConnectionWrapper {

    private HmIMEManager.HmKeyBoardListener mListener;

    private final Handler handler = new Handler();

    private final float initRootViewVisibleHeight;
    private float currentRootViewVisibleHeight;
    private Activity mActivity;
    private boolean isFinish;
    private static final String TAG=HmcpInputConnection.class.getSimpleName() ;

    private final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Example: with a 2000 px screen and 1900 px visible, the ratio is 0.05, below
                // 0.2, so the keyboard counts as hidden. With 1200 px visible the ratio is 0.4, so
                // it is still up.
                if (isNotCoverRootView()) {
                    //可见区域未被键盘遮挡，视为键盘已收起
                    uploadLog();
                    mListener.onKeyBoardHide();
                    // Dropping the listener makes the hide report one-shot: later
                    // finishComposingText calls schedule nothing.
                    mListener = null;
                } else {
                    // Re-arms, so the next finishComposingText schedules another check.
                    isFinish = false;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "isRealHide() Exception:" + e);
            }
        }
    };

    public HmcpInputConnection(InputConnection target, boolean mutable, HmIMEManager.HmKeyBoardListener listener, Activity activity) {
        super(target, mutable);
        mListener = listener;
        mActivity = activity;
        CountlyUtil.recordEvent("12708", "InputMethodName：" + HmIMEManager.getInstance().getInputMethodName());
        // Read after mActivity is set, because getRootViewVisibleHeight returns 0 without an
        // Activity.
        initRootViewVisibleHeight = getRootViewVisibleHeight();
        LogUtils.i(TAG,"HmcpInputConnection："+initRootViewVisibleHeight);
    }

    @Override
    public boolean finishComposingText() {
        LogUtils.i(TAG, "finishComposingText");
        boolean finishComposingText = super.finishComposingText();
        // isFinish keeps at most one check pending at a time.
        if (!isFinish && mListener != null) {
            //延迟300ms判断键盘是否已收起
            isFinish = true;
            handler.postDelayed(hideKeyboardRunnable, 300);
        }
        return finishComposingText;
    }

    private boolean isNotCoverRootView() throws NoSuchFieldException,
            ClassNotFoundException, InvocationTargetException,
            IllegalAccessException, NoSuchMethodException {
        if (mActivity != null) {
            int screenHigh = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            currentRootViewVisibleHeight = getRootViewVisibleHeight();

            float diffY = Math.abs(currentRootViewVisibleHeight - screenHigh);
            float coverRatio = diffY / screenHigh;
            LogUtils.i(TAG, currentRootViewVisibleHeight + "：isCoverRootView：" + coverRatio);
            return coverRatio < 0.2F;
        }
        // Without an Activity, the keyboard is assumed hidden.
        return true;
    }

    public void clearHmKeyBoardListener() {
        // Cancels any pending check. With mListener null, no new check can be scheduled.
        handler.removeCallbacks(hideKeyboardRunnable);
        mListener = null;
        mActivity = null;
    }

    private boolean isRootViewVisibleHeightNotChange() {

        currentRootViewVisibleHeight = getRootViewVisibleHeight();
        LogUtils.i(TAG, "initRootViewVisibleHeight：" + initRootViewVisibleHeight + "---currentRootViewVisibleHeight：" + currentRootViewVisibleHeight);
        return initRootViewVisibleHeight == currentRootViewVisibleHeight;
    }

    private float getRootViewVisibleHeight() {
        // Stays 0 when no Activity is set or reading the visible frame fails.
        float realH=0;
        try {
            if (mActivity != null) {
                View rootView = mActivity.getWindow().getDecorView();
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                realH = rect.height();
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"getRootViewVisibleHeight："+e);
        }
        return realH;
    }

    private void uploadLog(){
        String logStr = "initRootViewVisibleHeight：" + initRootViewVisibleHeight + "  currentRootViewVisibleHeight：" + currentRootViewVisibleHeight;
        CountlyUtil.recordEvent("12703", "finishComposingText：hide" + "  log==" + logStr);
    }
}
