/*
 * Video view for the RTMP path. It catches a type-2 message with operation 56, counts it, sends
 * status 37 to the UI and consumes it, and passes every other message to the base class. Before
 * that, it switches SEI off in the launch bundle when the stream is plain RTMP.
 */
package com.privilin.hmcp.rtmp.widgets;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;

public class RtmpVideoView extends BaseRtmpVideoView {

    private static final String TAG = RtmpVideoView.class.getSimpleName();

    //游戏退出
    public static final int OPERATION_GAME_EXIT = 56;
    public RtmpVideoView(Context context) {
        super(context);
    }

    public RtmpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtmpVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void handleSpecialBundle(Bundle options) {
        if (options != null) {
            // A bundle without "streamType" counts as RTMP.
            String streamType = options.getString("streamType", "RTMP");
            if ("RTMP".equals(streamType)) {
                // Writes 0 into the caller's own bundle, so later readers of "sei" see it switched
                // off. Other stream types keep whatever "sei" value they had.
                options.putInt("sei", 0);
            }
        }
    }

    @Override
    public void handleMessage(String payload){

        if(TextUtils.isEmpty(payload))
            return;
        try {
            Message message = JSON.parseObject(payload,Message.class);
            LogUtils.e(TAG, "handleMessage: " + payload);
            if(message.type == 2){
                JSONObject obj = JSONObject.parseObject(message.payload);
                if (obj.containsKey("operation")){
                    // A null "operation" value throws on unboxing. The catch below only logs it,
                    // and super still handles the message.
                    int operation = obj.getInteger("operation");
                    if(operation == OPERATION_GAME_EXIT){
                        LogUtils.e(TAG, "GAME_EXIT operation " + OPERATION_GAME_EXIT + " & : " + payload);
                        CountlyUtil.recordEvent("13316");
                        // Status 37 with empty data is packed by
                        // StatusCallbackUtil.getCallbackData before being sent. Returning skips
                        // super.handleMessage.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(37, ""));
                        return;
                    }
                }
            }
        }catch (Exception e) {
            LogUtils.e(TAG,e.getLocalizedMessage());
        }
        super.handleMessage(payload);
    }

}
