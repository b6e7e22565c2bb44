package com.privilin.hmcp.rtmp.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.IMESwitchCallbackResult;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.TrackBallUtil;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This view turns gamepad input into either raw gamePad text messages in mode 1 or mapped touch
 * events in mode 4.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

    private static final String TAG = BaseRtmpVideoView.class.getSimpleName();
    protected int mCurrentInputMode;
    protected ButtonMappings mCurrentButtonMappings;
    protected String mappingVersion;
    protected int pointCode;

    /**
     * Left and right stick states: 1 means held, 2 means released and waiting for the up, and 0
     * means idle.
     */
    protected int mAxisStatus;
    protected int mAxisStatusR;

    protected PointCoord mTrackBallL;
    protected PointCoord mTrackBallR;
    protected PointCoord mTrackBallRZ;
    protected boolean mTrackBallRMove;
    protected PointCoord mHatCoord;
    //上一次的摇杆值
    protected float mLastX;
    protected float mLastY;
    protected float mLastZ;
    protected float mLastRZ;
    protected float mLastHatX;
    protected float mLastHatY;

    protected TrackBallRMoveThread moveThread;

    protected TrackBallTask mTrackBallTask;
    public boolean isNetworkOk;
    private OnContronListener mOnContronListener;

    Paint paint;

    public int getmCurrentInputMode() {
        return this.mCurrentInputMode;
    }

    @Override
    public boolean isNetworkOk() {
        return isNetworkOk;
    }

    protected void mappingProcessDpad(float x, float y) {
        if (TextUtils.isEmpty(mappingVersion)) {
            if (mCurrentButtonMappings == null) {
                LogUtils.d(TAG, "mappingProcessDpad but mCurrentButtonMappings is null");
                return;
            }

            PointCoord mHat = null;
            if (x > 0.5) {
                //input_key_right
                mHat = mCurrentButtonMappings.buttonRight;
            } else if (x < -0.5) {
                //input_key_left
                mHat = mCurrentButtonMappings.buttonLeft;
            }

            // Y is tested after x and overwrites it, so a diagonal hat press resolves to the
            // vertical key: x=0.7, y=-0.8 gives the up mapping. Anything within ±0.5 counts as
            // centred.
            if (y > 0.5) {
                //INPUT_KEY_DOWN:
                mHat = mCurrentButtonMappings.buttonDown;
            } else if (y < -0.5) {
                //INPUT_KEY_UP
                mHat = mCurrentButtonMappings.buttonUp;
            }

            // Only one hat mapping is held at a time. The previous one is always released before
            // the next press, even when it is the same mapping, so a repeated call re-sends
            // release and press.
            if (mHat != null) {
                if (mHatCoord != null) {
                    sendMotionEvent(2, mHatCoord);
                    mHatCoord = null;
                }

                sendMotionEvent(1, mHat);
                mHatCoord = mHat;
            } else {
                if (mHatCoord != null) {
                    sendMotionEvent(2, mHatCoord);
                    mHatCoord = null;
                }
            }
        } else {
            int dKey = 0;
            if (x > 0.5) {
                //INPUT_KEY_RIGHT:
                dKey = 994;
            } else if (x < -0.5) {
                //INPUT_KEY_LEFT:
                dKey = 995;
            }

            if (y > 0.5) {
                //INPUT_KEY_DOWN:
                dKey = 996;
            } else if (y < -0.5) {
                //INPUT_KEY_UP
                dKey = 997;
            }

            // This mirrors the coordinate branch, but with key codes. pointCode is 0 when no key
            // is held and otherwise stores the code that must be released next.
            if (dKey != 0) {
                if (pointCode != 0) {
                    processKey2(pointCode, 2);
                    pointCode = 0;
                }

                processKey2(dKey, 1);
                pointCode = dKey;
            } else {
                if (pointCode != 0) {
                    processKey2(pointCode, 2);
                    pointCode = 0;
                }
            }
        }
    }


    protected void processDpadInput(int keyCode, int action) {

    }

    protected void processJoystickInput(MotionEvent event, int historyPos) {
        InputDevice mInputDevice = event.getDevice();
        if (mInputDevice == null) {
            return;
        }

        // Calculate interesting things.
        float x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
        float y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
        float z = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);
        float rz = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
        float hatX = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        float hatY = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);

        if (mCurrentInputMode == 1) {
            /*报文格式
            按键事件,MOVE_EVENT	:x	：y	: z	: rz*/
            if (mWebSocketManager != null) {
                boolean isSendL = false, isSendR = false;
                // Exact float comparison works because getCenteredAxis returns exactly 0 inside
                // the flat zone, so a resting stick stops producing messages.
                if (mLastX != x) {
                    isSendL = true;
                    mLastX = x;
                }

                if (mLastY != y) {
                    isSendL = true;
                    mLastY = y;
                }

                if (mLastZ != z) {
                    isSendR = true;
                    mLastZ = z;
                }
                if (mLastRZ != rz) {
                    isSendR = true;
                    mLastRZ = rz;
                }

                if (isSendL || isSendR) {
                    String strX = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                            x, y, z, rz);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, strX);
                    //缓存发送过摇杆值
                    //不弹起时需要重发的事件
                    if (isSendL && x == 0 && y == 0) {
                        downEventMap.remove("gamePadTrackBallL");
                    } else if (isSendL) {
                        String strX1 = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                                0f, 0f, z, rz);
                        downEventMap.put("gamePadTrackBallL", strX1);
                    }
                    if (isSendR && z == 0 && rz == 0) {
                        downEventMap.remove("gamePadTrackBallR");
                    } else if (isSendR) {
                        String strX2 = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f",
                                x, y, 0f, 0f);
                        downEventMap.put("gamePadTrackBallR", strX2);
                    }
                }
                //十字键
                boolean isSendABS = false;
                if (mLastHatX != hatX) {
                    isSendABS = true;
                    mLastHatX = hatX;
                }

                if (mLastHatY != hatY) {
                    isSendABS = true;
                    mLastHatY = hatY;
                }
                // Both hat axes are sent whenever either one changes. The cache entry only marks
                // that the hat is off-centre, so its value is left empty.
                if (isSendABS) {
                    String str = String.format(Locale.US, "gamePad:ABS_HAT0X:%.4f", hatX);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, str);
                    str = String.format(Locale.US, "gamePad:ABS_HAT0Y:%.4f", hatY);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, str);
                    if (hatY == 0 && hatX == 0) {
                        downEventMap.remove("gamePadABS");
                    } else {
                        downEventMap.put("gamePadABS", "");
                    }
                }
            }
        } else if (mCurrentInputMode == 4) {
            String log = String.format(Locale.US, "mode map:%.4f:%.4f:%.4f:%.4f", x, y, hatX, hatY);
            LogUtils.d(TAG, "processJoystickInput: " + log);
            if (mTrackBallL != null) {
                // Releasing the left stick does not lift it at once. It moves back to the centre,
                // sets status 2 and starts a timer, and TrackBallTask sends the up only if the
                // status is still 2 when the timer finishes.
                if (x == 0 && y == 0) {
                    if (mAxisStatus == 1) {
                        mAxisStatus = 2;
                        sendMotionEvent(3, mTrackBallL);
                        // The old timer is cancelled first, so only one pending release exists for
                        // the left stick.
                        cancelTimer(mTrackBallTask);
                        mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER, Constants.TRACK_BALL_TASK_TIMER);
                        mTrackBallTask.start();
                    }
                } else {
                    if (mAxisStatus != 1) {
                        LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + log);
                        //超出范围时修正坐标
                        if (!TrackBallUtil.distencePC(x, y)) {
                            String[] PC = TrackBallUtil.getPCdistence(x, y);
                            x = Float.parseFloat(PC[0]);
                            y = Float.parseFloat(PC[1]);
                        }

                        // In portrait the stick axes are rotated onto the screen: stick y drives
                        // screen x, and stick x drives screen y with the sign flipped.
                        if (mOrientation == ScreenOrientation.PORTRAIT) {
                            sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * y, mTrackBallL.y - mTrackBallL.ry * x));
                        } else {
                            sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
                        }
                    } else {
                        if (TrackBallUtil.distencePC(x, y)) {
                            sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
                        } else {
                            String[] PC = TrackBallUtil.getPCdistence(x, y);
                            float xPC1 = Float.parseFloat(PC[0]);
                            float yPC1 = Float.parseFloat(PC[1]);
                            sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * xPC1, mTrackBallL.y + mTrackBallL.ry * yPC1));
                        }
                    }
                }
            }

            if (mTrackBallR != null) {
                if (z == 0 && rz == 0) {
                    if (mAxisStatusR == 1) {
                        mAxisStatusR = 2;
                        if (mTrackBallRMove) {
                            sendTrackBallRMove(false, z, rz);
                        } else {
                            //先发move,再发up
                            sendMotionEvent(3, mTrackBallR);
                            sendMotionEvent(2, mTrackBallR);
                            cacheModeMapEvent(2, 0, 0, mTrackBallR);
                        }
                    }
                } else {
                    if (mAxisStatusR != 1) {
                        mAxisStatusR = 1;
                        if (!mTrackBallRMove) {
                            //右摇杆点击
                            sendMotionEvent(1, mTrackBallR);
                            cacheModeMapEvent(1, 0, 0, mTrackBallR);
                        } else {
                            sendMotionEvent(1, mTrackBallR);
                            sendTrackBallRMove(true, z, rz);
                            cacheModeMapEvent(1, 0, 0, mTrackBallR);
                        }
                    } else {
                        //右摇杆滑动
                        //未配置半径时使用默认值
                        if (mTrackBallR.rx == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.rx");
                            mTrackBallR.rx = 0.18F;
                        }
                        if (mTrackBallR.ry == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.ry");
                            mTrackBallR.ry = 0.18F;
                        }

                        if (mTrackBallRMove) {
                            //移动
                            sendTrackBallRMove(true, z, rz);
                        } else {
                            sendMotionEvent(3, new FPoint(mTrackBallR.x + mTrackBallR.rx * z, mTrackBallR.y + mTrackBallR.ry * rz));
                        }
                    }
                }
            }

            // This is only active when the mapping has a key code. Touch position = origin +
            // z*0.06 and origin + rz*0.11, so z=1 shifts x by 0.06. The result is stored back into
            // x and y, but oX and oY stay fixed as the base.
            if (mTrackBallRZ != null && mTrackBallRZ.keyCode != 0) {
                if (rz == 0 && z == 0) {
                    //暂不处理
                } else {
                    if (!TrackBallUtil.distencePC(z, rz)) {
                        String[] PC = TrackBallUtil.getPCdistence(z, rz);
                        z = Float.parseFloat(PC[0]);
                        rz = Float.parseFloat(PC[1]);
                    }
                    mTrackBallRZ.x = mTrackBallRZ.oX + z * 0.06F;
                    mTrackBallRZ.y = mTrackBallRZ.oY + rz * 0.11F;
                    sendMotionEvent(3, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                }
            }
            // The hat is mapped only in mode 4. In mode 1 it is sent as ABS_HAT messages above.
            mappingProcessDpad(hatX, hatY);
        }
    }

    /**
     * This timer delays the left-stick release. onFinish acts only if no new status replaced 2 in
     * the meantime, then resets the status to 0.
     */
    public class TrackBallTask extends CountDownTimer {

        public TrackBallTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (mAxisStatus == 2) {
                sendMotionEvent(2, mTrackBallL);
                cacheModeMapEvent(2, 0, 0, mTrackBallL);
                mAxisStatus = 0;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    @Override
    protected boolean isUploadAudioByStreamer() {
        return false;
    }

    /**
     * The first press starts one move thread at the right stick's centre, and later presses only
     * update its speed. Release stops it and drops the reference, so the next press creates a
     * fresh thread.
     */
    protected void sendTrackBallRMove(boolean isDown, float x, float y) {
        if (isDown) {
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
     * historyPos < 0 selects the current sample. Without a motion range the raw current value is
     * returned and historyPos is ignored. A value exactly equal to flat still counts as centred
     * and returns 0.
     */
    protected static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());

        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (range != null) {
            float flat = range.getFlat();
            float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);

            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            if (Math.abs(value) > flat) {
                return value;
            }
        } else {
            return event.getAxisValue(axis);
        }
        return 0;
    }

    /**
     * On failure the stop and cleanup run before the listener hears the result.
     */
    private void getContronResult(boolean result, String failureReason) {
        if (!result) {
            controlFailed(failureReason);
        }

        if (null != mOnContronListener) {
            mOnContronListener.contronResult(result, failureReason);
        }
    }

    @Override
    public void getSwitchStreamTypeResult() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        LogUtils.d(TAG, "migu draw circle stay bottom_left of background");
        // paint must already be assigned when the view first draws.
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        Point size = new Point();
        ConfigUtil.getScreenSize(getContext(), size);
        int width;
        int height;
        // Portrait swaps the screen size so that width is always the longer side as reported in
        // landscape.
        if (mOrientation == ScreenOrientation.LANDSCAPE) {
            width = size.x;
            height = size.y;
        } else {
            width = size.y;
            height = size.x;
        }
        // This is integer division, so the ratio is truncated before scaling: 2400/1080 gives 2,
        // so 600.
        int maxWidth = width / height * 300;
        canvas.drawCircle(mOrientation == ScreenOrientation.LANDSCAPE ? maxWidth : 300, size.y / 2 + (mOrientation == ScreenOrientation.LANDSCAPE ? 300 : maxWidth), 1, paint);
    }

    @Override
    public void handlePermissionResult(String permission, boolean state) {

    }

    /**
     * The listener is notified before playback stops and state 5 is set.
     */
    private void controlLost(PlayStreamPayload response) {
        if (null != mOnContronListener) {
            mOnContronListener.contronLost();
        }
        stopPlay();
        setPlayerState(5);
        onStopInternal();
    }

    /**
     * The failure reason reaches the UI through callback 40 before the state is reset to 0 and
     * shared cleanup runs.
     */
    private void controlFailed(String failureReason) {
        object = new JSONObject();
        try {
            object.put("errorMessage", failureReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(40, object.toString()));
        if (null != cloudPlayInfo) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }

        setPlayerState(0);

        onStopInternal();
    }

    private void onStopInternal() {
        resetState();
        stopRomRecord();
        disconnectWebSocket();

        // The ack timer is cancelled before the callback, so a pending IME switch is answered only
        // once, with code 1003.
        if (isSwitchIMETiming()) {
            cancelSwitchIMEAckTimer();
            IMESwitchCallbackResult result = new IMESwitchCallbackResult();
            result.result = 0;
            result.code = "1003";
            result.message = "control lost";
            result.reportMessage = result.message;
            switchIMECallback(result);
        }
        if (null != mGetCloudImeTransaction) {
            mGetCloudImeTransaction.cancelGetCloudImeTypeTask("control lost");
        }

        //取消游戏时钟校正时延上报
        stopReportClockDiffLatency();

        cleanTimer();
        mHmIMEManager.hideInput();

        CountDownUtil.cancel("cidCacheTimer");
        cleanCidForControlLost();
    }


    private void hideLoopTips() {
    }

    private void callbackSdkDisplayInfo(PlayStreamPayloadData playStreamPayloadData) {
        // && binds tighter than ||, so this runs when both idc fields are non-empty or
        // sdkDisplayInfo is present.
        if (!TextUtils.isEmpty(playStreamPayloadData.idcId) && !TextUtils.isEmpty(playStreamPayloadData.idcName)
                || playStreamPayloadData.sdkDisplayInfo != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // sdkDisplayInfo takes priority over the idc fields. If it fails to parse, the
                // empty object is still sent through callback 44.
                if (playStreamPayloadData.sdkDisplayInfo != null) {
                    jsonObject = new JSONObject(playStreamPayloadData.sdkDisplayInfo);
                } else {
                    jsonObject.put("idcId", playStreamPayloadData.idcId);
                    jsonObject.put("idcName", playStreamPayloadData.idcName);
                }

            } catch (JSONException e) {
            }

            UiMessageSend(StatusCallbackUtil.getCallbackData(44, jsonObject.toString()));
        }
    }

    @Override
    public void setCustomVideoView(IHmcpIJKVideoView playerVideoView) {
    }

}
