/*
 * Video view for the RTC path that screens incoming messages before the base class sees them. A
 * type-2 message whose inner JSON carries operation 56 is counted, sent to the UI as status 37 and
 * consumed. Any other message, and any that fails to parse, goes on to the base handler. It also
 * reads the "sei" option from a bundle into mSeiDataSwitch, clamped to 0 or 1.
 */
package com.privilin.hmcp.rtc.widgets;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.listeners.ISeiListener;
import com.privilin.hmcp.utils.LogUtils;

public class RtcVideoView extends BaseRtcVideoView {
    private static final String TAG = RtcVideoView.class.getSimpleName();

    //游戏退出
    public static final int OPERATION_GAME_EXIT = 56;

    public RtcVideoView(Context context) {
        super(context);
    }

    public RtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtcVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSeiListener(ISeiListener listener) {
        mSeiListener = listener;
    }

    @Override
    public void handleMessage(String payload) {
        if (TextUtils.isEmpty(payload))
            return;
        try {
            Message message = JSON.parseObject(payload, Message.class);
            LogUtils.e(TAG, "handleMessage: " + payload);
            // Only type 2 is checked for an operation. A payload without an "operation" key, or
            // with another value, falls through to the base handler.
            if (message.type == 2) {
                JSONObject obj = JSONObject.parseObject(message.payload);
                if (obj.containsKey("operation")) {
                    int operation = obj.getInteger("operation");
                    if (operation == OPERATION_GAME_EXIT) {
                        LogUtils.e(TAG, "GAME_EXIT operation " + OPERATION_GAME_EXIT + " & : " + payload);
                        CountlyUtil.recordEvent("13316");
                        // Returning here skips super.handleMessage, so the base class never sees
                        // the exit message.
                        UiMessageSend(37, "");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure, a null inner object or a null "operation" value (unboxing throws)
            // ends up here. It is only logged, and the message still reaches super below.
            LogUtils.e(TAG, e.getLocalizedMessage());
        }
        super.handleMessage(payload);
    }

    @Override
    protected void handleSpecialBundle(Bundle options) {
        if (options != null) {
            mSeiDataSwitch = options.getInt("sei", 0);
            LogUtils.d(TAG, "sei data-> app sei: " + mSeiDataSwitch);
            // Clamps to the range 0..1: for example 5 becomes 1 and -3 becomes 0. An absent key
            // has already defaulted to 0.
            mSeiDataSwitch = Math.max(mSeiDataSwitch, 0);
            mSeiDataSwitch = Math.min(mSeiDataSwitch, 1);
            LogUtils.d(TAG, "sei data-> app sei after check: " + mSeiDataSwitch);
        }
    }

}
