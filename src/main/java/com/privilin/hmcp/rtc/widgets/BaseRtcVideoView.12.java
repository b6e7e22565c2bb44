package com.privilin.hmcp.rtc.widgets;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.rtmp.widgets.IHmcpIJKVideoView;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.TrackBallUtil;
import com.privilin.hmcp.utils.ping.PingManager;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.enums.RtcErrorType;
import org.webrtc.haima.listeners.HmPermissionCallback;

public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG = BaseRtcVideoView.class.getSimpleName();
    protected TrackBallTask mTrackBallTask;
    protected String mappingVersion;
    /**
     * Direction key code currently pressed, 0 when none.
     */
    protected int pointCode;
    protected int mCurrentInputMode;
    protected ButtonMappings mCurrentButtonMappings;
    /**
     * Mapped d-pad point currently pressed, null when none.
     */
    protected PointCoord mHatCoord;
    /**
     * Same states as mAxisStatusR; 2 means the up event is waiting on TrackBallTask.
     */
    protected int mAxisStatus;
    protected PointCoord mTrackBallL;
    /**
     * Last stick and hat values sent in mode 1, used to skip unchanged events.
     */
    protected float mLastX;
    protected float mLastY;
    protected float mLastZ;
    protected float mLastRZ;
    protected float mLastHatX;
    protected float mLastHatY;

    // 右摇杆模式
    protected PointCoord mTrackBallR;
    protected int mAxisStatusR; // 记录右摇杆触发状态 0：none，1：down，2：up
    protected boolean mTrackBallRMove; // 记录右摇杆模式--true：mouse，false：touch
    protected PointCoord mTrackBallRZ; // 由方向键（HAT）轴驱动的映射点

    private OnContronListener mOnContronListener;
    protected TrackBallRMoveThread moveThread;
    Paint paint;

    /**
     * The board type comes from the ip:port found between "url=" and "st=". Port 7681 selects the
     * type I/II string and any other port selects type III. A missing marker or no ip:port match
     * clears it.
     */
    private void parseBoardType(String url) {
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
        float xRDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        float xRZDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);

        float yDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
        float yRDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
        float yRZDistence = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);

        if (mCurrentInputMode == 4) {
            String data = String.format(Locale.US, "mode map:%.4f:%.4f:%.4f:%.4f",
                    xDistence, yDistence, xRDistence, yRDistence);
            LogUtils.d(TAG, "processJoystickInput: " + data);
            if (mTrackBallL != null) {
                if (xDistence != 0 || yDistence != 0) {
                    // 按下
                    if (mAxisStatus != 1) {
                        LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + data);
                        // When distencePC rejects the pair, both values are replaced by
                        // getPCdistence before they are used.
                        if (!TrackBallUtil.distencePC(xDistence, yDistence)) {
                            String[] distence = TrackBallUtil.getPCdistence(xDistence, yDistence);
                            xDistence = Float.parseFloat(distence[0]);
                            yDistence = Float.parseFloat(distence[1]);
                        }
                        // In portrait the stick axes are rotated onto the screen. Pushing right
                        // (x=1, y=0) gives (x, y - ry), while landscape gives (x + rx, y).
                        if (mOrientation == ScreenOrientation.PORTRAIT) {
                            sendMotionEvent(3,
                                    new FPoint(mTrackBallL.x + mTrackBallL.rx * yDistence,
                                            mTrackBallL.y - mTrackBallL.ry * xDistence));
                        } else {
                            sendMotionEvent(3,
                                    new FPoint(mTrackBallL.x + mTrackBallL.rx * xDistence,
                                            mTrackBallL.y + mTrackBallL.ry * yDistence));
                        }
                    } else {
                        // 移动
                        if (!TrackBallUtil.distencePC(xDistence, yDistence)) {
                            String[] distence = TrackBallUtil.getPCdistence(xDistence, yDistence);
                            xDistence = Float.parseFloat(distence[0]);
                            yDistence = Float.parseFloat(distence[1]);
                            sendMotionEvent(3,
                                    new FPoint(mTrackBallL.x + mTrackBallL.rx * xDistence,
                                            mTrackBallL.y + mTrackBallL.ry * yDistence));
                        } else {
                            sendMotionEvent(3,
                                    new FPoint(mTrackBallL.x + mTrackBallL.rx * xDistence,
                                            mTrackBallL.y + mTrackBallL.ry * yDistence));
                        }
                    }
                } else {
                    // 重置为默认坐标点
                    if (mAxisStatus == 1) {
                        mAxisStatus = 2;
                        // move back to the center; the up event follows when the timer finishes
                        sendMotionEvent(3, mTrackBallL);
                        cancelTimer(mTrackBallTask);
                        mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER,
                                Constants.TRACK_BALL_TASK_TIMER);
                        mTrackBallTask.start();
                    }
                }
            }
            if (mTrackBallR != null) {
                if (xRZDistence != 0 || yRZDistence != 0) {
                    // The first deflection presses at the stick's center. In mouse mode it also
                    // starts the move thread with the current deflection.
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
                        // A zero radius would pin the touch at the center, so 0.18 is used
                        // instead. Example: a stick value of 0.5 then moves the point by 0.09.
                        if (mTrackBallR.rx == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.rx");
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
                    if (mAxisStatusR == 1) {
                        mAxisStatusR = 2;
                        // Mouse mode only stops the move thread. Touch mode moves back to the
                        // center, then releases there.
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
            // This point is driven only when it has a nonzero keyCode.
            if ((mTrackBallRZ != null) && mTrackBallRZ.keyCode != 0) {
                if (yRDistence != 0 || xRDistence != 0) {
                    if (!TrackBallUtil.distencePC(xRDistence, yRDistence)) {
                        String[] distence = TrackBallUtil.getPCdistence(xRDistence, yRDistence);
                        xRDistence = Float.parseFloat(distence[0]);
                        yRDistence = Float.parseFloat(distence[1]);
                    }
                    // The hat moves this point from its origin oX/oY, not from its last position.
                    // Example: x=1, y=-1 gives (oX + 0.06, oY - 0.11). Returning the hat to center
                    // sends nothing from here.
                    mTrackBallRZ.x = mTrackBallRZ.oX + (xRDistence * 0.06f);
                    mTrackBallRZ.y = mTrackBallRZ.oY + (yRDistence * 0.11f);
                    sendMotionEvent(3, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                }
            }
            // The d-pad mapping runs on every joystick event in map mode, including centered ones,
            // so a held direction is released when the hat returns.
            mappingProcessDpad(xRDistence, yRDistence);
        } else if (mCurrentInputMode == 1 && mWebSocketManager != null) {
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
            // A move message carries all four stick values and is sent only when at least one of
            // them differs from the last one sent.
            if (sendTrackBallL || sendTrackBallR) {
                String data = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                        xDistence, yDistence,
                        xRZDistence, yRZDistence);
                HmInputTransDevice.getInstance().sendInputDataToInstance(
                        mWebSocketManager, data);

                // Each held-stick entry stores a message with that stick zeroed and the other
                // stick's current values. The entry is dropped once that stick is back at center.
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
            // Both hat axes are sent even when only one of them changed.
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
                    // Only the presence of this key matters; it marks the hat as off-center.
                    downEventMap.put("gamePadABS", "");
                }
            }
        }
    }

    class TrackBallTask extends CountDownTimer {

        public TrackBallTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // deferred up event for the left stick
            if (mAxisStatus == 2) {
                sendMotionEvent(2, mTrackBallL);
                cacheModeMapEvent(2, 0, 0, mTrackBallL);
                mAxisStatus = 0;
            }
        }
    }

    /**
     * Only one direction is held at a time. Past the 0.5 threshold a vertical direction overrides
     * a horizontal one, so a diagonal maps to up or down. Every call with a direction releases the
     * held one and presses again, even when it is the same direction.
     */
    protected void mappingProcessDpad(float xRDistence, float yRDistence) {
        // An empty mappingVersion uses the ButtonMappings coordinates. Otherwise fixed key codes
        // go through processKey2, and pointCode holds the pressed code, with 0 meaning none.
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

    /**
     * The first send creates one thread starting at the right stick's center, and later sends only
     * update its speed. mTrackBallR must be set when isSend is true. Stopping drops the reference,
     * so the next press starts a new thread.
     */
    protected void sendTrackBallRMove(boolean isSend, float x, float y) {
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

    /**
     * Values whose magnitude is inside the device's flat range return 0, so a resting stick's
     * jitter counts as centered. Example: flat 0.1 turns 0.08 into 0 and keeps 0.3. A negative
     * historyPos reads the current sample; otherwise it reads that historical sample. Without a
     * motion range, the raw value is returned with no dead zone.
     */
    protected static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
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
        LogUtils.d(TAG, "migu draw circle stay bottom_left of background");
        paint.setAntiAlias(true); //消除锯齿
        paint.setColor(Color.GRAY); //设置颜色
        paint.setStrokeWidth(1); //设置画笔的宽度
        paint.setStyle(Paint.Style.FILL); //设置画笔的类型
        int x = 300;
        Point point = new Point();
        ConfigUtil.getScreenSize(getContext(), point);
        if (mOrientation == ScreenOrientation.LANDSCAPE) {
            x = point.x / point.y * x;
        } else {
            x = point.y / point.x * x;
        }
        canvas.drawCircle(mOrientation == ScreenOrientation.LANDSCAPE ? x : 300, point.y / 2 + (mOrientation == ScreenOrientation.LANDSCAPE ? 300 : x), 1, paint); //绘制一个圆
    }

    /**
     * On failure the stop sequence runs before the listener hears the result.
     */
    private void getContronResult(boolean result, String message) {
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

    /**
     * The listener is told first, then playback is stopped and shared state is torn down.
     */
    private void controlLost(PlayStreamPayload jsonObject) {
        if (mOnContronListener != null) {
            mOnContronListener.contronLost();
        }
        stopPlay();
        setPlayerState(5);
        onStopInternal();
    }

    /**
     * The error text is wrapped as {"errorMessage": ...} for the UI message.
     */
    private void controlFailed(String errorMessage) {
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
        resetState();
        disconnectWebSocket();

        // A pending IME switch would otherwise wait for an ack that can no longer come, so it is
        // completed here with a failed result.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult callbackResult = new IMESwitchCallbackResult();
            callbackResult.result = 0;
            callbackResult.code = "1003";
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
        // Each callback is used once and removed under the lock. A result with no registered
        // callback is logged and ignored.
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
        // Nothing is sent unless sdkDisplayInfo exists or both idcId and idcName are set.
        // sdkDisplayInfo takes precedence, and if it fails to parse, an empty object is sent.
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
        // The event is recorded even when the feature is disabled.
        CountlyUtil.recordEvent("13341", "connectAccProxy port:" + port);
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
        CountlyUtil.recordEvent("13342", "disconnectAccProxy interface call triggers RTC reconnection");
        if(!Constants.CONFIG_ACC_CONNECT_ENABLE){
            LogUtils.d(TAG, "disconnectAccProxy config disable");
            return;
        }
        // Disconnecting is done by reconnecting RTC rather than through the adapter.
        LogUtils.d(TAG, "disConnectAccProxy  start");
        reconnectRtc(true);
    }

    @Override
    public void switchMobileNetworkTransport(boolean enableCellular) {
        CountlyUtil.recordEvent("13343", "switchMobileNetworkTransport:" + enableCellular);
        // Without an adapter the switch is silently skipped, though the event is still recorded.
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
}
