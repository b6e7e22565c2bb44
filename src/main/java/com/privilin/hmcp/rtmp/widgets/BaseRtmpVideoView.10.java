package com.privilin.hmcp.rtmp.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.RecordCmdResult;
import com.privilin.hmcp.beans.SwitchStreamTypeData;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.display.HmScreenMonitor;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.SoftKeyBoardListener;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.Utils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {

    private static final String TAG;

    private Handler mHmcpHandler;
    private boolean isChangeStreamType;
    private OnStreamTypeChangeListener mOnStreamTypeChangeListener;
    protected String mappingVersion;
    protected int mCurrentInputMode;
    protected int mCurrentInputDevice;
    protected ButtonMappings mCurrentButtonMappings;
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected PointCoord mTrackBallRZ, mTrackBallR;
    protected boolean mFnDown;
    protected DpadTimer dpadtimer;
    protected String mVInputUrl;
    protected String mVideoUrl;

    protected boolean gamepadEventDetected;


    @Override
    public int getVideoLatency() {
        if (!isPlaying()) {
            return 0;
        }
        // A zero clock difference gives 0 rather than a delay from unsynchronised clocks.
        if (FrameNetDelayInfo.getInstance().getClockDiffTime() == 0) {
            return 0;
        }
        // Negative network delays are clamped, e.g. a reported -5 becomes 0; a missing report
        // manager or report gives 0.
        return Math.max(0, videoViewDelayReportManager != null && videoViewDelayReportManager.getReportDelayInfo() != null ? videoViewDelayReportManager.getReportDelayInfo().getNetDelay() : 0);
    }

    @Override
    public void reportFinishInfo(int finishCode, String cid, String pkgNmae, String channelCode, String appVersion, String imei, String deviceId, String gameId) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("finishCode", finishCode);
        jsonObject.put("cid", cid);
        jsonObject.put("pkgName", pkgNmae);
        jsonObject.put("appChannel", channelCode);
        jsonObject.put("appVersion", appVersion);
        jsonObject.put("imei", imei);
        // The device id is sent Base64-encoded.
        jsonObject.put("deviceId", StringUtils.encodeToBase64String(deviceId));
        jsonObject.put("gameId", gameId);
        // statusCode is added only for non-zero finish codes.
        if (finishCode != 0 && cloudPlayInfo != null) {
            jsonObject.put("statusCode", cloudPlayInfo.toStatusCode());
        }
        CountlyUtil.recordEvent("15000", jsonObject.toJSONString());

    }

    @Override
    public String getCloudPlayStatusCode() {
        if (cloudPlayInfo != null) {
            return cloudPlayInfo.toStatusCode();
        }
        LogUtils.d(TAG, "cloudPlayInfo == null,return empty");
        // Returns an empty string, never null, when no play info exists.
        return "";
    }


    private void sendScreenBrightness() {
        // Sent only for values in (0, 1]; 0, negatives and values above 1 are dropped.
        if (Constants.SCREEN_BRIGHTNESS > 0f && Constants.SCREEN_BRIGHTNESS <= 1f) {
            Message message = Message.obtain();
            message.what = 8;
            message.obj = Constants.SCREEN_BRIGHTNESS;
            mHmcpHandler.sendMessage(message);
        }
    }

    /*
     * 获取当前屏幕亮度
     */
    public float getScreenBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        int screenBrightness = 0;
        try {
            screenBrightness = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            LogUtils.i(TAG, "setLight.screenBrightness = " + screenBrightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Maps the 0..255 system value to 0..1, e.g. 128 gives about 0.502; if reading the setting
        // fails, the result is 0.
        float result = 1f * (screenBrightness * 1 / 255f);
        return result;
    }

    @Override
    protected void setScreenOrientationForKeyboard(final ScreenOrientation screenOrientation) {
        // While the screen monitor is enabled it owns orientation, so keyboard-driven changes are
        // skipped.
        if (mHmScreenMonitor != null && mHmScreenMonitor.isEnable()) {
            LogUtils.d(HmScreenMonitor.TAG, "screen orientation change is enable, don`t need to change screen orientation for keyboard");
            return;
        }

        // Rotation 90 is used for portrait and 0 for landscape, each paired with the matching
        // sensor orientation request.
        if (screenOrientation == mOrientation) {
            LogUtils.i(TAG, "====键盘方向====不变:" + screenOrientation);

        } else {
            LogUtils.i(TAG, "====键盘方向====更改:" + screenOrientation);
            CountlyUtil.recordEvent("13424", "orientation to change:" + screenOrientation);
            SoftKeyBoardListener.clearVisibleHeight();
            if (screenOrientation == ScreenOrientation.PORTRAIT) {
                mOrientation = ScreenOrientation.PORTRAIT;
                mRenderView.setVideoRotation(90);
                // If the attach context is not an Activity, the view's own context must be one, or
                // the cast fails.
                if (mAttachContext instanceof Activity) {
                    ((Activity) mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                mOrientation = ScreenOrientation.LANDSCAPE;
                mRenderView.setVideoRotation(0);
                if (mAttachContext instanceof Activity) {
                    ((Activity) mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            LogUtils.i(TAG, "====键盘方向====更改:" + screenOrientation + ",横竖屏切换：代码执行完成;");
            // Checked 50 ms later so the OS rotation reflects the requested change; an
            // unconvertible rotation is recorded as an error event.
            postDelayed(() -> {
                int sysOrientationRotation = Utils.getSysOrientationRotation(mAttachContext == null ? mAppContext : mAttachContext);
                ScreenOrientation sysOrientation = getConvertOrientation(sysOrientationRotation);
                if (sysOrientation != null) {
                    boolean isSysLandscape = sysOrientation == ScreenOrientation.PORTRAIT;
                    String status = "after orientation changed, the activity orientation is: ";
                    status += isSysLandscape ? "LANDSCAPE" : "PORTRAIT";
                    CountlyUtil.recordEvent("13424", status);
                    LogUtils.d(TAG, status);
                } else {
                    CountlyUtil.recordErrorEvent("get OS orientation error, OS rotation = " + sysOrientationRotation);
                }
            }, 50);
        }
    }

    protected void sendInputDevice(int inputDevice, int inputMode) {
        LogUtils.d(TAG, "sendInputDevice: " + inputDevice +" mCurrentInputDevice:"+mCurrentInputDevice+" mListener != null:"+(mListener != null));
        // The stored device changes only when a listener exists, so a change made with no listener
        // is reported once one is set.
        if (mCurrentInputDevice != inputDevice && mListener != null) {
            mListener.onInputDevice(inputDevice, inputMode);
            mCurrentInputDevice = inputDevice;
        }
    }

    @Override
    public void startRecord() {
        // Starts only when a record command with parameters has been received.
        if (mRecordResult != null && mRecordResult.getParm() != null) {
            startRecord(mRecordResult);
        }
    }

    @Override
    public void disconnectWSTest() {
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Instance();
            // Each call appends the suffix again, so the stored URL grows with every call.
            mVInputUrl = mVInputUrl + "abc";
            connect2Instance(mVInputUrl);
        }
    }

    /**
     * 获取推流的服务的域名
     */
    @Override
    public String getStreamingDomain() {
        if (!TextUtils.isEmpty(mVideoUrl)) {
            try {
                Uri uri = Uri.parse(mVideoUrl);
                String host = uri.getHost();
                return host;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setStreamTypeChangeListener(OnStreamTypeChangeListener listener) {
        mOnStreamTypeChangeListener = listener;
    }

    @Override
    public void changeStreamType(int type, PlayStreamPayloadData dataBean) {
        if (mRequestManager != null) {
            SwitchStreamTypeData data = new SwitchStreamTypeData();
            data.type = "WEBRTC";
            data.apkType = type;
            data.playData = dataBean;
            // A fresh CloudPlayInfo holds the synced status, so a later reset of cloudPlayInfo
            // leaves this copy unchanged. The type is always "WEBRTC".
            data.cloudPlayInfo = new CloudPlayInfo();
            data.cloudPlayInfo.syncStatus(cloudPlayInfo);
            data.clientImeType = mClientImeType;
            data.enableHighBitrate=enableHighBitrate;
            mOnStreamTypeChangeListener.onChange(data);
        }
    }

    @Override
    public void setChangeStreamStatus(boolean status) {
        isChangeStreamType = status;
    }


    @Override
    public void loadSwitchStreamTypeData(SwitchStreamTypeData switchStreamTypeData) {
        curCloudServiceState = 2;
        this.switchStreamTypeData = switchStreamTypeData;
        // The switch data is stored even when null; status is synced only when both infos exist.
        if (switchStreamTypeData != null && switchStreamTypeData.cloudPlayInfo != null && cloudPlayInfo != null) {
            cloudPlayInfo.syncStatus(switchStreamTypeData.cloudPlayInfo);
        }
    }

    @Override
    public void releaseNotStop() {
        // Teardown order: state and play status first, then token refresh, recording, socket,
        // timers, player and local state.
        mPlayerState = 5;
        if (cloudPlayInfo != null) {
            cloudPlayInfo.reset();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,can't reset");
        }
        cancelRefreshStokenTask();
        stopRomRecord();
        disconnectWebSocket();
        cleanTimer();
        stopPlay();
        resetState();
    }
    

    private void startRecord(RecordCmdResult result) {
        RecordHelper.getsInstance().start(result.getParm());
        RecordHelper.getsInstance().setRecordDataListener(new RecordHelper.RecordDataListener() {
            @Override
            public void onData(byte[] data) {
                sendWsMessageRecord(data);
            }
        });
    }

    @Override
    protected void sendWsMessageRecord(String message) {
        WebSocketManager.WebSocketType type = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        // The message is logged even when the socket is not connected and nothing is sent.
        if (mWebSocketManager != null && mWebSocketManager.isConnect(type)) {
            mWebSocketManager.sendTextMessage(type, message);
        }
        LogUtils.i("RecordHelper", "====sendWsMessageRecord=====" + message);
    }

    @Override
    protected void sendWsMessageRecord(byte[] message) {
        WebSocketManager.WebSocketType type = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        // Binary record data is dropped silently while the instance server socket is disconnected.
        if (mWebSocketManager != null && mWebSocketManager.isConnect(type)) {
            mWebSocketManager.sendBinaryMessage(type, message);
        }
    }

    public void onInstanceConnected() {
        // Announces the gamepad on connect only if one is already attached; otherwise the first
        // gamepad key does it.
        if (joyStickInsert()) {
            sendMessageToInstance("startGamePad:");
            gamepadEventDetected = true;
        }
    }

    protected boolean joyStickInsert() {

        // Before Jelly Bean, attached USB devices are scanned instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            int[] inputDeviceIds = inputManager.getInputDeviceIds();

            for (int i = 0; i < inputDeviceIds.length; i++) {
                InputDevice inputDevice = inputManager.getInputDevice(inputDeviceIds[i]);
                if (isJoystick(inputDevice)) {
                    return true;
                }
            }
        } else {
            return hidDeviceInsert();
        }
        return false;
    }

    protected boolean isJoystick(InputDevice device) {
        if (null == device) {
            LogUtils.d(TAG, "isJoystick: InputDevice is null");
            return false;
        }

        LogUtils.d(TAG, "isJoystick: " + device.getName() + ", source: " + device.getSources());
        // All SOURCE_JOYSTICK bits must be set; a partial match does not count.
        return (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /*
     * hid设备是否插入
     */
    protected boolean hidDeviceInsert() {
        UsbManager mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        HashMap devices = mUsbManager.getDeviceList();

        Iterator deviceIterator = devices.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = (UsbDevice) deviceIterator.next();
            LogUtils.i(TAG, String.format(Locale.US, "hidDeviceInser inserted device: %s", device.toString()));

            if (isGamePad(device)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown -----------: " + keyCode
                + ", " + event.getKeyCode()
                + "\n event: " + event.getKeyCharacterMap()
                + "\n characters: " + event.getCharacters()
                + "\n unicode: " + event.getUnicodeChar()
                + "\n source: " + event.getSource()
                + "\n string: " + event.toString()
                + "\n scan: " + event.getScanCode()
                + "\n number: " + event.getNumber()
        );

        if (mCurrentInputMode == 4) {

            // In this mode, keys that are not gamepad buttons are ignored entirely.
            if (KeyEvent.isGamepadButton(keyCode) == false) {
                return false;
            }
            // Retried on every gamepad key until it succeeds; sendMessageToInstance returns true
            // whenever a socket manager exists, without confirming delivery.
            if (gamepadEventDetected == false) {
                gamepadEventDetected = sendMessageToInstance("startGamePad:");
            }
            LogUtils.e(TAG, "onKeyDown -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
            mappingProcessKey(event, 1);


        } else {
            // isDelListen is false while Delete is held and true again on release.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                isDelListen = false;
            }
            if (interceptKey(keyCode)) {
                return false;
            }

            // A result of 0 means no mapping, so the key name is sent instead, with "1" for down
            // and "0" for up.
            int passKeyCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            if (passKeyCode != 0) {
                sendKeyboardEvent("keyDown", passKeyCode);
            } else {
                sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }
        // Always false, so the event keeps propagating to other handlers.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyUp -----------: " + keyCode);
        if (mCurrentInputMode == 4) {
            if (KeyEvent.isGamepadButton(keyCode) == false) {
                return false;
            }

            if (gamepadEventDetected == false) {
                boolean ret = sendMessageToInstance("startGamePad:");
                if (ret) {
                    gamepadEventDetected = true;
                }
            }

            LogUtils.e(TAG, "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
            mappingProcessKey(event, 2);


        } else {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                isDelListen = true;
            }
            if (interceptKey(keyCode)) {
                return false;
            }

            int passKeyCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            if (passKeyCode != 0) {
                sendKeyboardEvent("keyUp", passKeyCode);
            } else {
                sendKeyboardEvent("0", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }
        return false;
    }

    private boolean isRtmpValidate(PlayStreamPayload playStreamPayload) {
        if (playStreamPayload == null) {
            return false;
        }
        PlayStreamPayloadData playData = playStreamPayload.data;
        if (playData == null) {
            return false;
        }
        // Valid only when the video, audio and input URLs are all non-empty.
        return TextUtils.isEmpty(playData.videoUrl) || TextUtils.isEmpty(playData.audioUrl) || TextUtils.isEmpty(playData.inputUrl) ? false : true;
    }


    protected void startDpadTimer(int speed, PointCoord phycialCoord) {
        LogUtils.e(TAG, "===startTimer ====");
        // Only one timer runs at a time; a call while one exists is ignored, even with a different
        // speed.
        if (dpadtimer == null) {
            dpadtimer = new DpadTimer(80, 20, speed, phycialCoord);
            dpadtimer.start();
        }
    }

    protected void cleanDpadTimer() {
        if (dpadtimer != null) {
            LogUtils.e("mTimeOutTask", "cleanTimer");
            dpadtimer.cancel();
            // Cleared so the next startDpadTimer creates a new timer.
            dpadtimer = null;
        }
    }


    protected boolean sendMessageToInstance(String message) {

        // Every instance message is counted, with "1" for the gamepad start message and "0" for
        // any other.
        if ("startGamePad:".equals(message)) {
            CountlyUtil.recordEvent("13001", "1");
        } else {
            CountlyUtil.recordEvent("13001", "0");
        }
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, message);
            return true;
        }
        return false;
    }

    protected void mappingProcessKey(KeyEvent event, int key) {
        LogUtils.e(TAG, "onKeyDown -----------:mappingProcessKey  mappingVersion" + mappingVersion);
        if (TextUtils.isEmpty(mappingVersion)) {
            processKey(event, key);
        } else {
            processKey2(event, key);
        }
    }

    public boolean processKey(KeyEvent event, int action) {
        // Auto-repeats are dropped, so a held button sends one down and one up; action 1 comes
        // from onKeyDown and 2 from onKeyUp.
        if (event.getRepeatCount() != 0 || mCurrentButtonMappings == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // The Fn button only toggles mFnDown and is never forwarded as a touch.
        if (mCurrentButtonMappings.buttonFn == keyCode) {
            if (action == 1) {
                mFnDown = true;
            } else {
                mFnDown = false;
            }
            return true;
        }
        PointCoord point = getMapPointCoord(keyCode);
        // Buttons with no mapping, or whose mapping is null, are not consumed.
        if (point == null) {
            return false;
        }
        // With no R trackball set, the first mapped key pressed claims mTrackBallRZ (keyCode 0
        // means free) and later keys pass through; mTrackBallRZ must be non-null here.
        if (point != null && mTrackBallR == null) {

            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = point.x;
                    mTrackBallRZ.oY = point.y;
                    mTrackBallRZ.x = point.x;
                    mTrackBallRZ.y = point.y;
                    mTrackBallRZ.keyCode = keyCode;
                }
            } else if (action == 2) {
                // Releasing the key that claimed the trackball sends the up at the trackball's
                // current x,y, not at the mapped point, then frees it for the next key.
                if (mTrackBallRZ.keyCode == keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    return true;
                }
            }
        }
        // The event is cached only when the send reports success, so the cache matches what was
        // sent.
        boolean res = sendMotionEvent(action, point);
        if (res) {
            cacheModeMapEvent(action, point.x, point.y, null);
        }
        return res;
    }

    /**
     * Requires mCurrentButtonMappings to be non-null; processKey checks this first. Unlisted key
     * codes return null.
     */
    protected PointCoord getMapPointCoord(int key) {
        PointCoord point = null;
        switch (key) {
            case KeyEvent.KEYCODE_BUTTON_A:
                point = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                point = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                point = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                point = mCurrentButtonMappings.buttonY;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                point = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                point = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                point = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                point = mCurrentButtonMappings.buttonR2;
                break;
            // 方向键的自定义键值
            case 997:
                point = mCurrentButtonMappings.buttonUp;
                break;
            case 996:
                point = mCurrentButtonMappings.buttonDown;
                break;
            case 995:
                point = mCurrentButtonMappings.buttonLeft;
                break;
            case 994:
                point = mCurrentButtonMappings.buttonRight;
                break;
        }
        return point;
    }

    protected boolean MappingEventMapIsEmpty() {
        // A null map counts as empty.
        return mappingEventMap == null || mappingEventMap.isEmpty();
    }
}
