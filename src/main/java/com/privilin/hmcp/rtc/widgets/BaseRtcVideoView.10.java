package com.privilin.hmcp.rtc.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.GetSwitchStreamTypeResult;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.RecordCmdResult;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SwitchStreamTypeData;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmInputTransDevice;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.display.HmScreenMonitor;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetControlResultListener;
import com.privilin.hmcp.listeners.OnGetSwitchStreamTypeResultListener;
import com.privilin.hmcp.listeners.OnStreamTypeChangeListener;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.SoftKeyBoardListener;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.Utils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.webrtc.haima.HmFrameDelayInfo;

/**
 * Video view for cloud play over RTC. It handles control requests, stream-type switching, screen
 * orientation for the keyboard, gamepad and keyboard forwarding, and recording over the instance
 * websocket.
 */
public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG;

    protected int mCurrentInputMode;

    protected UserInfo mUserInfo;
    private RecordCmdResult mRecordResult;
    /**
     * Last input device type reported to the listener, used to skip repeated reports.
     */
    protected int mCurrentInputDevice;

    private boolean isChangeStreamType;
    private OnStreamTypeChangeListener mOnStreamTypeChangeListener;
    private OnContronListener mOnContronListener;

    public String mAppName;
    private ELivingCapabilityStatus mLivingCapabilityStatus;

    private Handler mHmcpHandler;
    private boolean isBackground;
    protected String mCoTurnUrl;
    protected String mVInputUrl;

    protected DpadTimer dpadtimer;
    /**
     * Set once "startGamePad:" has been sent, so later buttons do not send it again.
     */
    protected boolean gamepadEventDetected = false;

    @Override
    protected void controlInternal(Control control, OnContronListener listener) {
        // In the background the call is ignored, and the listener is not notified.
        if (isBackground) {
            return;
        }

        HmcpManager.getInstance();
        // Fails through the listener when the SDK has not finished initialising.
        if (!HmcpManager.INIT_SUCCESS) {
            if (listener != null) {
                listener.contronResult(false, ResourceManager.getString(R.string.Error_000003));
            }
            return;
        }
        if (control == null) {
            if (listener != null) {
                listener.contronResult(false, "Control parameters is null");
            }
            CountlyUtil.recordErrorEvent("Control parameters is null");
            return;
        }
        //连接前清理数据
        resetState();
        // Earlier session data is cleared first. The flag and listener for this request are set
        // only afterwards.
        isGetContron = true;
        mOnContronListener = listener;
        initManager();
        setErrorListener();
        if (mRequestManager != null) {
            mRequestManager.setUserInfo(mUserInfo);
        } else {
            LogUtils.e(TAG, "mRequestManager is null!");
        }

        // These are static, so they apply to every request manager, not just this view.
        HmcpRequestManager.clientISP = control.clientISP;
        HmcpRequestManager.clientProvince = control.clientProvince;
        HmcpRequestManager.clientCity = control.clientCity;

        // The literal is never empty, so this is simply control.isIPV6.
        boolean isIPV6 = !TextUtils.isEmpty("https://auth.example/getIp")
                && control.isIPV6;

        mCameraConfig.permissionCheckEachTimeLocal = control.cameraOpenPermissionCheck;

        if (mRequestManager != null) {
            mRequestManager.requestControl(control.cid, control.pinCode, control.accessKeyID, isIPV6,
                    control.enableHighBitRate, listener, new OnGetControlResultListener() {
                        @Override
                        public void getControlResult(ContronResult result) {
                            if (result != null) {
                                // Only the package name is taken from the result. A null result
                                // leaves mAppName unchanged.
                                mAppName = result.pkgName;
                            }
                        }
                    });
        } else {
            LogUtils.e(TAG, "mRequestManager is null!");
        }
    }


    @Override
    public void getSwitchStreamTypeResult() {
        if (isBackground) {
            return;
        }
        if (mRequestManager != null) {
            mRequestManager.getSwitchStreamTypeRequest(new OnGetSwitchStreamTypeResultListener() {
                @Override
                public void getSwitchStremTypeResult(GetSwitchStreamTypeResult result) {
                    // Defaults to 3 when apkType is null or unrecognised, so an unknown type is
                    // treated like "NotPooled".
                    int apkType = 3;
                    //1、获取切换状态
                    if (result.apkType != null) {
                        if (result.apkType.equals("PooledWithRestart")) {
                            apkType = 1;
                        } else if (result.apkType.equals("PooledWithoutRestart")) {
                            apkType = 2;
                        } else if (result.apkType.equals("NotPooled")) {
                            apkType = 3;
                        }
                    }
                    if (mOnStreamTypeChangeListener != null) {
                        SwitchStreamTypeData switchStreamTypeData = new SwitchStreamTypeData();
                        switchStreamTypeData.mCloudId = CountlyUtil.mCloudID;
                        switchStreamTypeData.type = "RTMP";
                        switchStreamTypeData.apkType = apkType;
                        switchStreamTypeData.playData = result.addressInfo;
                        switchStreamTypeData.clientImeType = mClientImeType;
                        switchStreamTypeData.enableHighBitrate = enableHighBitrate;
                        mOnStreamTypeChangeListener.onChange(switchStreamTypeData);
                    }
                    //回调展示数据
                    if (result.addressInfo != null) {
                        callbackSdkDisplayInfo(result.addressInfo);
                    }

                }
            });
        }
    }

    @Override
    public ELivingCapabilityStatus getLivingCapabilityStatus() {
        HmFrameDelayInfo frameDelayInfo = mHmRtcAdapter.getFrameDelayInfo();
        // No frame has been received yet, so the status cannot be known.
        if (frameDelayInfo == null) {
            //没有收到视频帧, 返回默认状态
            return ELivingCapabilityStatus.UNKNOWN;
        }
        String codecName = frameDelayInfo.getCodecName();
        if (TextUtils.isEmpty(codecName)) {
            //没有收到视频帧, 返回默认状态
            return ELivingCapabilityStatus.UNKNOWN;
        }
        // An H265 stream counts as unsupported unless H264 is forced. Any other codec returns the
        // stored status.
        if ("h265".equalsIgnoreCase(codecName) && !Constants.CONFIG_FORCE_H264) {
            //收到视频帧, 并且是H265
            return ELivingCapabilityStatus.UNSUPPORTED;
        }
        return mLivingCapabilityStatus;
    }

    @Override
    public boolean isTurnOffVideo() {
        return turnOffVideo;
    }

    @Override
    public HmcpPlayerListener getHmcpPlayerListener() {
        return mListener;
    }

    @Override
    public ScreenOrientation getScreenOrientation() {
        return mOrientation;
    }

    @Override
    public void setScreenOrientation(ScreenOrientation orientation) {
        mOrientation = orientation;
    }

    @Override
    public int getBitRate() {
        return mBitRate;
    }

    @Override
    public ResolutionInfo getCurResolution() {
        return mCurResolution;
    }

    @Override
    public ResolutionInfo getSetResolution() {
        return mSetResolution;
    }

    @Override
    public ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    @Override
    public HashMap<String, String> getMetaInfos() {
        return mMetaInfos;
    }

    @Override
    public List<TipsInfo> getTipsInfo() {
        return mTipsInfo;
    }

    @Override
    public IntroImageInfo getIntroImageInfo() {
        return mIntroImageInfo;
    }

    @Override
    public List<ResolutionInfo> getResolutionList() {
        return mResolutionList;
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public boolean isLoadingShow() {
        return mLodingShow;
    }

    @Override
    public void setLoadingShow(boolean showOrHide) {
        this.mLodingShow = showOrHide;
    }

    @Override
    public void setPlayerState(int state) {
        this.mPlayerState = state;
    }

    @Override
    public int getVideoLatency() {
        if(!isPlaying()){
            return 0;
        }
        int netDelay = videoViewDelayReportManager != null && videoViewDelayReportManager.getReportDelayInfo() != null
                ? videoViewDelayReportManager.getReportDelayInfo().getNetDelay() : 0;
        // A missing report or a negative delay yields 0, and so does a paused player.
        return Math.max(0, netDelay);
    }


    @Override
    public void reportFinishInfo(int finishCode, String cid, String pkgName,
                                 String appChannel, String appVersion, String imei, String deviceId, String gameId) {
        com.alibaba.fastjson.JSONObject extra = new com.alibaba.fastjson.JSONObject();
        extra.put("finishCode", finishCode);
        extra.put("cid", cid);
        extra.put("pkgName", pkgName);
        extra.put("appChannel", appChannel);
        extra.put("appVersion", appVersion);
        extra.put("imei", imei);
        // The device id is reported Base64-encoded. The other fields are sent as given.
        String deviceIdEnc = StringUtils.encodeToBase64String(deviceId);
        extra.put("deviceId", deviceIdEnc);
        extra.put("gameId", gameId);
        // The status code is attached only to abnormal finishes, i.e. a non-zero finish code.
        if (finishCode != 0 && cloudPlayInfo != null) {
            extra.put("statusCode", cloudPlayInfo.toStatusCode());
        }
        CountlyUtil.recordEvent("15000", extra.toJSONString());
    }

    @Override
    public String getCloudPlayStatusCode() {
        if (cloudPlayInfo != null) {
            return cloudPlayInfo.toStatusCode();
        } else {
            LogUtils.d(TAG, "cloudPlayInfo == null,return empty");
            // Returns an empty string rather than null when no play info exists.
            return "";
        }
    }

    private void sendScreenBrightness() {
        // Only a brightness in (0, 1] is forwarded. Zero, negative or larger values send nothing.
        if (!(Constants.SCREEN_BRIGHTNESS > 0.0F && Constants.SCREEN_BRIGHTNESS <= 1.0F)) {
            return;
        }
        Message message = Message.obtain();
        message.what = 8;
        message.obj = Constants.SCREEN_BRIGHTNESS;
        mHmcpHandler.sendMessage(message);
    }

    public float getScreenBrightness(Activity activity) {
        ContentResolver mContentResolver = activity.getContentResolver();
        int screenBrightness = 0;
        try {
            screenBrightness = Settings.System.getInt(
                    mContentResolver, Settings.System.SCREEN_BRIGHTNESS);
            LogUtils.i(TAG, "setLight.screenBrightness = " + screenBrightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scales the system value from 0..255 to 0..1, e.g. 128 gives about 0.502. If the setting
        // cannot be read, the result stays 0.
        float a = (float) (screenBrightness * 1) / 255;
        return a;
    }


    @Override
    protected void setScreenOrientationForKeyboard(final ScreenOrientation currentImeOrientation) {
        // While the screen monitor is enabled it owns orientation, so the keyboard never rotates
        // the screen.
        if (mHmScreenMonitor != null && mHmScreenMonitor.isEnable()) {
            LogUtils.d(HmScreenMonitor.TAG,"screen orientation change is enable, don`t need to change screen orientation for keyboard");
            return;
        }
        if (currentImeOrientation == this.mOrientation) {
            LogUtils.i(TAG, "====键盘方向====不变:" + currentImeOrientation);
        } else {
            LogUtils.i(TAG, "====键盘方向====更改:" + currentImeOrientation);
            CountlyUtil.recordEvent("13424", "orientation to change:" + currentImeOrientation);
            SoftKeyBoardListener.clearVisibleHeight();
            if (currentImeOrientation == ScreenOrientation.PORTRAIT) {
                this.mOrientation = ScreenOrientation.PORTRAIT;
                // Portrait rotates the video by 90 degrees. Landscape below resets it to 0.
                mRenderView.setVideoRotation(90);
                // Uses the attach context when it is an Activity and falls back to the view's own
                // context otherwise.
                if(mAttachContext instanceof Activity){
                    ((Activity)mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                } else {
                    ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                this.mOrientation = ScreenOrientation.LANDSCAPE;
                mRenderView.setVideoRotation(0);
                if(mAttachContext instanceof Activity){
                    ((Activity)mAttachContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            LogUtils.i(TAG, "====键盘方向====更改:" + currentImeOrientation + ",横竖屏切换：代码执行完成;");

            // Checks after 50 ms, giving the system time to apply the requested orientation before
            // it is read back and recorded.
            postDelayed(()->{
                        int sysOrientationRotation = Utils.getSysOrientationRotation(mAttachContext == null ? mAppContext : mAttachContext);
                        final ScreenOrientation convertOrientation = getConvertOrientation(sysOrientationRotation);
                        if(convertOrientation != null)
                        {
                            boolean sysOrientation = false;
                            if(convertOrientation == ScreenOrientation.PORTRAIT)
                            {
                                sysOrientation = true;
                            }
                            String msg = "after orientation changed, the activity orientation is: "
                                    + (sysOrientation ? "LANDSCAPE" : "PORTRAIT");
                            CountlyUtil.recordEvent("13424", msg);
                            LogUtils.d(TAG, msg);

                        }
                        else{
                            CountlyUtil.recordErrorEvent("get OS orientation error, OS rotation = " + sysOrientationRotation);
                        }
                    }
                    ,50
            );
        }
    }

    protected void sendInputDevice(int inputDevice, int deviceId) {
        LogUtils.d(TAG, "sendInputDevice: " + inputDevice + " mCurrentInputDevice:" + mCurrentInputDevice + " mListener != null:" + (mListener != null));
        // Reports only a change of device type. A new deviceId with the same type is not reported.
        // The stored type is updated only when a listener exists, so later calls keep trying until
        // one is set.
        if (mCurrentInputDevice != inputDevice && mListener != null) {
            mListener.onInputDevice(inputDevice, deviceId);
            mCurrentInputDevice = inputDevice;
        }
    }


    @Override
    public void startRecord() {
        // No-op until a record command with parameters has been received.
        if (mRecordResult != null && mRecordResult.getParm() != null) {
            startRecord(mRecordResult);
        }
    }

    @Override
    public void disconnectWSTest() {
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Instance();
            // Each call appends the suffix again, so the URL grows with repeated calls.
            mVInputUrl += "abc";
            connect2Instance(mVInputUrl);
        }
    }


    @Override
    public String getStreamingDomain() {
        if (TextUtils.isEmpty(mCoTurnUrl)) {
            return null;
        }
        //turn->203.0.113.10:3478
        //turn->203.0.113.20:1001:3478
        String[] split = mCoTurnUrl.split(":");
        if (split.length == 3) {
            return split[1];
        } else if (split.length > 1) {
            return mCoTurnUrl.replace(split[0] + ":", "").replace(":" + split[split.length - 1], "");
        }
        return null;
    }


    @Override
    public void setStreamTypeChangeListener(OnStreamTypeChangeListener listener) {
        this.mOnStreamTypeChangeListener = listener;
    }

    @Override
    public void changeStreamType(int apkType, PlayStreamPayloadData playData) {
        if (mRequestManager != null) {
            SwitchStreamTypeData switchStreamTypeData = new SwitchStreamTypeData();
            switchStreamTypeData.mCloudId = mRequestManager.getCloudId();
            switchStreamTypeData.type = "RTMP";
            switchStreamTypeData.apkType = apkType;
            switchStreamTypeData.playData = playData;
            switchStreamTypeData.cloudPlayInfo = new CloudPlayInfo();
            // Gives the listener its own CloudPlayInfo carrying the current status instead of
            // sharing this view's object.
            switchStreamTypeData.cloudPlayInfo.syncStatus(cloudPlayInfo);
            switchStreamTypeData.clientImeType = mClientImeType;
            this.mOnStreamTypeChangeListener.onChange(switchStreamTypeData);
        }
    }

    @Override
    public void setChangeStreamStatus(boolean isChangeStreamType) {
        this.isChangeStreamType = isChangeStreamType;
    }

    @Override
    public void loadSwitchStreamTypeData(SwitchStreamTypeData switchStreamTypeData) {
        // Marks the cloud service state before storing the data. Status is synced only when both
        // play infos are present.
        curCloudServiceState = 2;
        this.switchStreamTypeData = switchStreamTypeData;
        if(switchStreamTypeData != null && switchStreamTypeData.cloudPlayInfo != null && cloudPlayInfo != null){
            cloudPlayInfo.syncStatus(switchStreamTypeData.cloudPlayInfo);
        }
    }

    @Override
    public void releaseNotStop() {
        // Tears the session down in order: state and play info first, then token refresh, ROM
        // recording, websocket, timers, playback and state, and finally the frame callback.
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

        mFrameDataProxy.setHmFrameCallback(null);
        mFrameDataProxy.reset();
    }


    private void startRecord(RecordCmdResult result) {
        RecordHelper.getsInstance().start(result.getParm());
        RecordHelper.getsInstance().setRecordDataListener(new RecordHelper.RecordDataListener() {
            @Override
            public void onData(byte[] buffer) {
                sendWsMessageRecord(buffer);
            }
        });
    }

    @Override
    protected void sendWsMessageRecord(String message) {
        WebSocketManager.WebSocketType webSocketType = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        // Messages are dropped silently while the instance websocket is not connected.
        if (mWebSocketManager != null && mWebSocketManager.isConnect(webSocketType)) {
            mWebSocketManager.sendTextMessage(webSocketType, message);
        }
        LogUtils.i("RecordHelper", "====sendWsMessageRecord=====" + message);
    }

    @Override
    protected void sendWsMessageRecord(byte[] buffer) {
        WebSocketManager.WebSocketType webSocketType = WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
        if (mWebSocketManager != null && mWebSocketManager.isConnect(webSocketType)) {
            mWebSocketManager.sendBinaryMessage(webSocketType, buffer);
        }
    }


    public void onInstanceConnected() {
        // The instance side needs "startGamePad:" before gamepad input. Here the flag is set
        // whatever the send returns.
        if(joyStickInsert()){
            //关键类 startGamePad底层需要
            sendMessageToInstance("startGamePad:");
            gamepadEventDetected = true;
        }
    }

    protected boolean joyStickInsert() {
        // Below Jelly Bean there is no InputManager lookup, so USB devices are checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            int[] deviceIds = inputManager.getInputDeviceIds();

            boolean isInsert = false;
            for (int i = 0; i < deviceIds.length; i++) {
                InputDevice device = inputManager.getInputDevice(deviceIds[i]);
                // One joystick-capable device is enough.
                if (isJoystick(device)) {
                    isInsert = true;
                    break;
                }
            }
            return isInsert;
        } else {
            return hidDeviceInsert();
        }
    }

    protected boolean isJoystick(InputDevice device) {
        if (device == null) {
            LogUtils.d(TAG, "isJoystick: InputDevice is null");
            return false;
        }
        LogUtils.d(TAG, "isJoystick: " + device.getName() + ", source: " + device.getSources());

        // All SOURCE_JOYSTICK bits must be present in the device's sources.
        return  (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    protected boolean hidDeviceInsert() {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            LogUtils.i(TAG, String.format(Locale.US, "hidDeviceInser inserted device: %s", device.toString()));
            // Any one recognised USB gamepad counts as inserted.
            if (isGamePad(device)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown -----------: " + keyCode +", " + event.getKeyCode()
                + "\n event: " + event.getKeyCharacterMap()
                + "\n characters: " + event.getCharacters()
                + "\n unicode: " + event.getUnicodeChar()
                + "\n source: " + event.getSource()
                + "\n string: " + event.toString()
                + "\n scan: " + event.getScanCode()
                + "\n number: " + event.getNumber()
        );

        // In input mode 4 only gamepad buttons are forwarded. Every path returns false, so the
        // event is never consumed here.
        if (mCurrentInputMode == 4) {
            if (KeyEvent.isGamepadButton(keyCode)){
                if(!gamepadEventDetected){
                    // The flag follows the send result, so a failed start is retried on the next
                    // button.
                    gamepadEventDetected = sendMessageToInstance("startGamePad:");
                }
                LogUtils.e(TAG, "onKeyDown -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
                // 1 marks a press; onKeyUp passes 2 for a release.
                mappingProcessKey(event,1);
            } else{
                return false;
            }
        } else {
            // Delete toggles isDelListen: off on key down, back on at key up.
            if (keyCode == KeyEvent.KEYCODE_DEL){
                isDelListen = false;
            }
            if(interceptKey(keyCode)){
                return false;
            }

            int passKeyCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            // A PASS code of 0 means no mapping exists. In that case the key name is sent with "1"
            // for down and "0" for up.
            if (passKeyCode != 0) {
                sendKeyboardEvent("keyDown", passKeyCode);
            } else {
                sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
            }

        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyUp -----------: " + keyCode);
        if (mCurrentInputMode == 4) {
            if (KeyEvent.isGamepadButton(keyCode)){

                if(!gamepadEventDetected){
                    boolean b = sendMessageToInstance("startGamePad:");
                    if(b){
                        gamepadEventDetected = true;
                    }
                }
                LogUtils.e(TAG, "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
                mappingProcessKey(event,2);
            } else{
                return false;
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_DEL){
                isDelListen = true;
            }
            if(interceptKey(keyCode)){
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

    private void rePreparation() {
        cleanTimer();
        stopPlay(true, false);
        disconnectSocketIo(true, true, true);
        // Returns connection state to 0 and cloud service state to 2, the same service state used
        // when loading switch data.
        curConnectState = 0;
        curCloudServiceState = 2;
    }

    private boolean isRtcValidate(PlayStreamPayload playStreamPayload) {
        if (playStreamPayload == null) {
            return false;
        }

        PlayStreamPayloadData playStreamPayloadData = playStreamPayload.data;
        if (playStreamPayloadData != null && playStreamPayloadData.webRtcInfo != null) {
            String signalUrl = playStreamPayloadData.webRtcInfo.signalUrl;
            String coTurnUrl = playStreamPayloadData.webRtcInfo.coTurnUrl;
            String roomId = playStreamPayloadData.webRtcInfo.roomId;
            // An RTC payload is usable only when the signal URL, TURN URL and room id are all
            // non-empty.
            return !TextUtils.isEmpty(signalUrl) && !TextUtils.isEmpty(coTurnUrl) && !TextUtils.isEmpty(roomId);
        }
        return false;
    }

    protected void startDpadTimer(int keyCode,PointCoord pointCoord) {
        LogUtils.e(TAG,"===startTimer ====");
        // Only one D-pad timer runs at a time. Further starts are ignored until cleanDpadTimer
        // clears it.
        if (dpadtimer == null) {
            dpadtimer = new DpadTimer(80, 20,keyCode,pointCoord);
            dpadtimer.start();
        }
    }

    protected void cleanDpadTimer() {
        if (dpadtimer != null) {
            LogUtils.e("mTimeOutTask","cleanTimer");
            dpadtimer.cancel();
            dpadtimer = null;
        }
    }

    protected boolean sendMessageToInstance(String message) {
        // Event 13001 logs "1" for the gamepad start message and "0" for any other message.
        if("startGamePad:".equals(message)){
            CountlyUtil.recordEvent("13001", "1");
        } else {
            CountlyUtil.recordEvent("13001", "0");
        }
        return HmInputTransDevice.getInstance().sendInputDataToInstance(mWebSocketManager, message);
    }
}
