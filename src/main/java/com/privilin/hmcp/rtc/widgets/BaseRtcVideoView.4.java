package com.privilin.hmcp.rtc.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.ReportBaseFailed;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.RecordHelper;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ExitQueueInBGCancelType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.DataUtils;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.VolumeUtils;
import java.util.concurrent.TimeUnit;

import tv.privilin.ijk.media.player.IMediaPlayer;

public class BaseRtcVideoView extends IjkVideoView {
    private static final String TAG;

    protected String mToken;
    private String mExtraId;
    public ScreenOrientation screen;
    public int mSelfResolutionId;
    public float mInternetSpeed;
    public String mAppName;
    private int mAppId;
    protected int mBandWidthPeak, mFPSPeriod, mBandWidthPeriod, mDecodeTimePeriod;

    protected UserInfo mUserInfo;
    private float[] mCutOutsHeightPercent;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver volumeChangeReceiver;
    private long mHPlayTime;
    private int mPriority;
    private boolean isChangeStreamType;
    private String mPayStr;
    private String mAppChannel;
    private IntentExtraData mExtraData;
    private String mConfigInfo;
    private String mArchiveFromBid;
    private String mArchiveFromUserId;
    private int mViewResolutionWidth, mViewResolutionHeight;
    private String mUid;
    private HmcpManager mHmcpManager;
    private String mProtoData;
    private int currentNetType;
    private String mUserDeviceInfo, mAction, mComponentName;
    private int mNoInputLimitTime;
    public boolean isNetworkOk;
    private boolean mArchived;
    private boolean mIsAllowCompatibleIPV6;
    private int mComponentType;
    private boolean sendStopIMEOneShot;
    private OnContronListener mOnContronListener;
    private OnLivingListener mOnLivingListener;
    private boolean isExchangeControl;
    private boolean isBackground;
    private Handler mHmcpHandler;

    @Override
    public void onStart() {
        recordLifeCycleEvent("onStart");
        // Only a return after onStop cancels the exit-queue timer; the first start has no timer to
        // cancel.
        if (isBackground) {
            CountlyUtil.recordEvent("13425",
                "app back to the foreground:" + VolumeUtils.getCurrentMediaVolume(mAppContext));
            cancelExitQueueInBGTimer(ExitQueueInBGCancelType.ENTER_FRONT);
        }
        isBackground = false;

        CountlyUtil.recordEvent("12040");
    }

    @Override
    public void onResume() {
        recordLifeCycleEvent("onResume");
        if (!closeStream) {
            return;
        }

        LogUtils.i(TAG, "===onResume====");

        turnOnSound();

        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

    }

    @Override
    public void onStop() {
        recordLifeCycleEvent("onStop");

        startExitQueueInBGTimer();

        if (screenShotCompletionLatch != null) {
            try {
                // The wait is capped at 500 ms so the capture started in onPause can finish before
                // the EGL surface is unbound below, without holding up onStop for longer.
                screenShotCompletionLatch.await(500L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LogUtils.e(TAG, "Screen shot timeout");
            } finally {
                LogUtils.e(TAG, "Screen shot completed!");
            }
        }
        unbindEGLSurface();

        // Stays true until the next onStart, which then cancels the background exit-queue timer
        // started above.
        isBackground = true;
        CountlyUtil.recordEvent("12041");

        stopSensor();
        unregisterScreenMonitor();
        if (!closeStream) {
            return;
        }

        // The steps above run on every stop. The teardown from here on runs only when closeStream
        // is set.
        LogUtils.i(TAG, "===onStop====");
        curConnectState = 5;
        release(true);
        cleanTimer();
        RecordHelper.getsInstance().stop(true);

        CountDownUtil.cancel("cidCacheTimer", getContext());
    }

    @Override
    public void onDestroy() {
        recordLifeCycleEvent("onDestroy");

        if (mRequestManager != null) {
            LogUtils.i(TAG, "=====cancelRetryTimer====");
            // The listener is cleared before the timer is cancelled, so a retry that is already
            // due cannot call back into this view.
            mRequestManager.setHmcpSaasRequestListener(null);
            mRequestManager.cancelRetryTimer();
        }

        cleanTimer();
        stop();
        // Drops every pending message, including the debounced volume message 22.
        mHmcpHandler.removeCallbacksAndMessages(null);

        if (mHmcpManager != null) {
            mHmcpManager.stopTraceRoute();
            mHmcpManager.stopNetPing();
        }
        mOnLivingListener = null;
        mOnContronListener = null;
        disconnectRtc(true);

        // cloudPlayInfo and the listeners are cleared only after super.onDestroy() has run.
        super.onDestroy();
        cloudPlayInfo = null;
        mListener = null;
        mCloudOperationListener = null;

    }

    @Override
    public void stopAndDismiss(Activity activity, int minTime) {
        // Static field: the minimum time applies to every instance, not just this one.
        HmcpRequestManager.mArchiveMinSeconds = minTime;
        release();
        if (activity != null) {
            activity.finish();
        }
    }

    private void registerReceiver() {
        // 监听网络
        if (networkReceiver == null) {
            LogUtils.i(TAG, "=====registerReceiver===========");
            CountlyUtil.recordEvent("12304", "network broadcast register");

            networkReceiver = new HmNetworkBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }
        // 系统音量变化
        if (volumeChangeReceiver == null) {
            LogUtils.i(TAG,"=====registerReceiver===========");
            volumeChangeReceiver = new VolumeChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            getContext().getApplicationContext().registerReceiver(volumeChangeReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (networkReceiver != null) {
            try {
                LogUtils.i(TAG, "=====unregisterReceiver===========");
                CountlyUtil.recordEvent("12304", "network broadcast unregister");
                getContext().getApplicationContext().unregisterReceiver(networkReceiver);
                // The field is cleared only if unregistering succeeds. After a failure it stays
                // set, and registerReceiver will not register again.
                networkReceiver = null;
            } catch (Exception e) {
                LogUtils.e(TAG, "==unregisterReceiver==" + e.toString());
            }
        }
        if (volumeChangeReceiver != null) {
            try {
                LogUtils.i(TAG, "=====unregisterReceiver===========");
                getContext().getApplicationContext().unregisterReceiver(volumeChangeReceiver);
                volumeChangeReceiver = null;
            } catch (Exception e) {
                LogUtils.e(TAG, "==unregisterReceiver==" + e.toString());
            }
        }
    }

    @Override
    public void setUserInfo(UserInfo userInfo) {
        // A null userInfo is rejected with an exception. The user id is also copied into the
        // static CountlyUtil.mUID.
        if (userInfo == null) {
            throw new RuntimeException(getContext().toString() + " must set userInfo");
        } else {
            LogUtils.i(TAG, "===setUserInfo====" + userInfo.toString());
            mUid = userInfo.userId;
            CountlyUtil.mUID = mUid;
            mUserInfo = userInfo;
        }
    }

    @Override
    public void setExtraData(IntentExtraData extraData) {
        LogUtils.i(TAG, "setExtraData = " + extraData + " mRequestManager is " + (mRequestManager == null));
        mExtraData = extraData;
    }

    @Override
    public void setConfigInfo(String configInfo) {
        LogUtils.i(TAG, "===setConfigInfo====" + configInfo);
        mConfigInfo = configInfo;
    }

    @Override
    public void onPause() {
        recordLifeCycleEvent("onPause");
        // 截屏
        internalScreenShot();

        sendStopIME();
        mHmIMEManager.hideInput();

        if (!closeStream) {
            return;
        }
        LogUtils.i(TAG, "===onPause====");

        UiMessageSend(35,"");

        turnOffSound();

        // Release is guarded by isHeld so a pause without a matching acquire does not release a
        // lock that isn't held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId) {
        // These overloads fill in -1F for internetSpeed and "" for payStr when they are not given.
        play(orientation, hPlayTime, priority, appId, appName, cToken, extraId, -1F, "");
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId, float internetSpeed) {
        play(orientation, hPlayTime, priority, appId, appName, cToken, extraId, internetSpeed, "");
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId, String payStr) {
        play(orientation, hPlayTime, priority, appId, appName, cToken, extraId, -1F, payStr);
    }

    @Override
    public void play(Bundle bundle) {
        // 初始化发送StopIME指令标志
        sendStopIMEOneShot = true;

        removeScene(1L);

        super.play(bundle);

        int cleanCacheCid = 0;
        if (bundle.containsKey("cleanCacheCid")) {
            cleanCacheCid = bundle.getInt("cleanCacheCid");
        }
        recordLifeCycleEvent("play_bundle;ime_type=" + mClientImeType.imeType + (
            ";cleanCacheCid=" + cleanCacheCid));

        if (bundle != null) {
            screen = (ScreenOrientation) bundle.getSerializable("orientation");
            LogUtils.i("MiguLoadingView", "mOrientation=" + mOrientation);
        }

        // Once a session has set mAppName, a second play call only updates screen and the other
        // steps above; it stores no new parameters and sends no new request.
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        if (bundle != null) {
            handleSpecialBundle(bundle);
            setOrientationInit((ScreenOrientation) bundle.getSerializable("orientation"));

            // playTime may be stored as an int or a long. getInt returns the -1 default when the
            // key holds a long, so that case falls through to getLong. Example: putInt 600 gives
            // 600 here; putLong 600L gives -1 here, then 600 from getLong.
            int playTimeInt = bundle.getInt("playTime", -1);
            if (playTimeInt != -1) {
                mHPlayTime = playTimeInt;
                LogUtils.d(TAG, "play time date type int");
            } else {
                LogUtils.d(TAG, "play time date type long");
                mHPlayTime = bundle.getLong("playTime");
            }
            mPriority = bundle.getInt("priority");
            mAppId = bundle.getInt("appId");
            mAppName = bundle.getString("appName");
            mAppChannel = bundle.getString("appChannel");

            mArchiveFromBid = bundle.getString("archiveFromBid");
            mArchiveFromUserId = bundle.getString("archiveFromUserId");
            CountlyUtil.setAppInfo(mAppName, mAppChannel);
            mToken = bundle.getString("cToken");
            mExtraId = bundle.getString("extraId");
            mProtoData = bundle.getString("protoData");
            // Missing keys read through getInt or getLong below default to 0. The keys handled
            // with containsKey use the defaults set there instead.
            isShowTime = bundle.getBoolean("isShowTime", true);

            CountlyUtil.mLastCloudID = bundle.getString("cid");

            long cacheInterval = bundle.getLong("cidCacheInterval",
                Constants.DEFAULT_CID_CACHE_INTERVAL);

            saveAndResetCidCacheData(cacheInterval);

            Constants.DEMO_TEST_C_ID = bundle.getString("demoTestCid");
            Constants.DEMO_TEST_INTERFACE_ID = bundle.getInt("demoTestInterfaceId");
            Constants.DEMO_TEST_INSTANCE_ID = bundle.getInt("demoTesInstanceId");

            HmcpRequestManager.clientISP = bundle.getString("clientISP","");
            HmcpRequestManager.clientProvince = bundle.getString("clientProvince","");
            HmcpRequestManager.clientCity = bundle.getString("clientCity","");


            mComponentType = bundle.getInt("componentType");
            mAction = bundle.getString("action");
            mComponentName = bundle.getString("componentName");
            mUserDeviceInfo = bundle.getString("userDeviceInfo");
            mCutOutsHeightPercent = bundle.getFloatArray("cutOutHeightPercent");
            // -1 when absent. setBackground uses a resource only for values above 0.
            verticalBackground = bundle.getInt("verticalBackground", -1);
            LogUtils.d(TAG, "verticalBackground getInt:" + verticalBackground);
            setBackground();

            if (bundle.containsKey("payStr")) {
                mPayStr = bundle.getString("payStr");
            } else {
                mPayStr = "";
            }

            if (bundle.containsKey("internetSpeed")) {
                mInternetSpeed = getValidSpeed(bundle);
            } else {
                mInternetSpeed = -1;
            }

            if (bundle.containsKey("resolutionId")) {
                mSelfResolutionId = bundle.getInt("resolutionId");
            } else {
                mSelfResolutionId = -1;
            }

            if (bundle.containsKey("bitRate")) {
                mBitRate = bundle.getInt("bitRate");
            } else {
                mBitRate = 0;
            }

            // archived defaults to true when the key is absent, and the non-bundle play path
            // always sets it to true.
            if (bundle.containsKey("archived")) {
                mArchived = bundle.getBoolean("archived");
            } else {
                mArchived = true;
            }

            mFPSPeriod = bundle.getInt("fpsPeriod");
            mBandWidthPeriod = bundle.getInt("bandWidthPeriod");
            mBandWidthPeak = bundle.getInt("bandWidthPeak");
            mDecodeTimePeriod = bundle.getInt("decodeTimePeriod");

            mViewResolutionWidth = bundle.getInt("viewResolutionWidth", 0);
            mViewResolutionHeight = bundle.getInt("viewResolutionHeight", 0);
            // The size is recorded only when both width and height are set; 0 means not given.
            if (mViewResolutionWidth != 0 && mViewResolutionHeight != 0) {
                CountlyUtil.recordEvent("13421",
                    "App set absolute size: width=" + mViewResolutionWidth + ", height=" + mViewResolutionHeight);
            }

            mNoInputLimitTime = bundle.getInt("noInputLimitTime");

            if (!TextUtils.isEmpty("https://auth-service.example/getIp") && Constants.CONFIG_IS_COMPATIBLE_IPV6) {
                mIsAllowCompatibleIPV6 = bundle.getBoolean("allowCompatibleIpv6", false);
            }

            mCameraConfig.permissionCheckEachTimeLocal = bundle.getBoolean(
                "openCameraPermissionCheck", false);

            // The receivers are registered only on this bundle path. The parameter-list play
            // overloads skip them.
            registerReceiver();

            LogUtils.e(TAG, bundle.toString());
            UiMessageSend(1, "");

            showVideoDialog();
            CountlyUtil.recordEvent("13425", "play(bundle):" + VolumeUtils.getCurrentMediaVolume(getContext()));

        }
    }

    private void saveAndResetCidCacheData(long cidCache) {
        long lastInterval = DataUtils.getSharedInstance(getContext()).
            getPreferences("cid_cache_interval",Constants.DEFAULT_CID_CACHE_INTERVAL);

        // When the interval changes, the running timer is cancelled and the expiry is set to 0 so
        // the old cache ends at once. Example: stored 300 and new 600 cancel the timer and store
        // 600; the same value leaves both untouched.
        if (cidCache != lastInterval) {
            CountDownUtil.cancel("cidCacheTimer", getContext());
            DataUtils.getSharedInstance(getContext()).
                putPreferences("cid_cache_expire_time",0L);
        }

        DataUtils.getSharedInstance(getContext()).
            putPreferences("cid_cache_interval", cidCache);
    }

    private void setBackground() {
        LogUtils.d(TAG, "setVerticalBackground setVerticalBackground start");
        if (verticalBackground > 0) {
            // The parent may be missing or not a View. Either failure falls back to the default
            // loading color.
            try {
                ((View) getParent()).setBackgroundResource(verticalBackground);
                LogUtils.d(TAG, "setVerticalBackground setBackgroundResource:" + verticalBackground);
            } catch (Exception e) {
                LogUtils.d(TAG, "setVerticalBackground exception:" + e.toString());
                setBackgroundColor(Constants.LOADING_BG);
                e.printStackTrace();
            }
        } else {
            LogUtils.d(TAG, "setVerticalBackground setBackgroundResource default:" + Constants.LOADING_BG);
            setBackgroundColor(Constants.LOADING_BG);
        }
    }

    private void play(ScreenOrientation orientation, long hPlayTime, int priority, int appId, String appName, String cToken, String extraId, float internetSpeed, String payStr) {
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        setOrientationInit(orientation);
        mHPlayTime = hPlayTime;
        mPriority = priority;
        mAppId = appId;
        mAppName = appName;
        mToken = cToken;
        mExtraId = extraId;
        mPayStr = payStr;
        mInternetSpeed = internetSpeed;
        mArchived = true;
        playInternal();
    }

    private void playInternal() {
        HmcpManager.getInstance();
        // Nothing is requested until the manager has initialised; the listener gets error
        // 100000003 instead.
        if (!HmcpManager.INIT_SUCCESS) {
            if (mListener != null) {
                mListener.onPlayerError("100000003", ResourceManager.getString(R.string.Error_000003));
            }
            CountlyUtil.recordEvent("12233", JsonUtil.toJsonString(
                    new ReportBaseFailed("100000003", "HmcpManager.INIT_SUCCESS is false", 0, "", 0)));
            return;
        }

        mHmcpManager = HmcpManager.getInstance();
        //当正在进行网络测速的时候停止测速
        if (HmcpManager.isSpeedTesting()) {
            LogUtils.e(TAG, "network speed is testing, to stop");
            mHmcpManager.stopSpeedTesting();
        }
        // Incremented on every play attempt, including ones that later fail for lack of a request
        // manager.
        CountlyUtil.mSEQ++;
        LogUtils.i(TAG, "timeframe=====play======sdk current version =====master-5.2-25164f08");
        initManager();
        resetGetContron();
        CountlyUtil.mExtraId = mExtraId;
        Constants.PLAY_PREPARE = false;
        LogUtils.e(TAG, "currentNetType = getCurrentNetType()");
        currentNetType = getCurrentNetType();
        if (!isNetworkOk) {
            LogUtils.i(TAG, "===play Network unavailable====");
        }
        //开始游戏时停止广告下载
        HmcpManager.getInstance().stopAdvertDownload();

        // Without a request manager no request is sent, but the error listener is still installed
        // below.
        if (mRequestManager != null) {
            playRequest();
        } else {
            CountlyUtil.recordEvent("12233", JsonUtil.toJsonString(
                    new ReportBaseFailed("100000003", "mRequestManager is null", 0, "", 0)));
            CountlyUtil.recordErrorEvent("playInternal() " + Log.getStackTraceString(new Throwable()));
        }
        setErrorListener();

    }

    @Override
    protected void playRequest() {
        Bundle paramsBundle = new Bundle();

        paramsBundle.putSerializable("orientation", mOrientation);
        paramsBundle.putLong("playTime", mHPlayTime);
        paramsBundle.putInt("priority", mPriority);
        paramsBundle.putInt("appId", mAppId);
        paramsBundle.putString("appName", mAppName);
        paramsBundle.putString("appChannel", mAppChannel);
        paramsBundle.putString("cToken", mToken);
        paramsBundle.putString("extraId", mExtraId);
        paramsBundle.putString("payStr", mPayStr);
        // The larger of the two is sent. Example: bitRate 0 and internetSpeed -1 give 0; bitRate
        // 4000 and speed 8000.5 give 8000.
        paramsBundle.putInt("bitRate", Math.max(mBitRate, (int) mInternetSpeed));
        paramsBundle.putInt("resolutionId", mSelfResolutionId);
        paramsBundle.putBoolean("archived", mArchived);
        paramsBundle.putString("protoData", mProtoData);
        paramsBundle.putInt("noInputLimitTime", mNoInputLimitTime);
        paramsBundle.putBoolean("allowCompatibleIpv6", mIsAllowCompatibleIPV6);
        paramsBundle.putInt("viewResolutionWidth", mViewResolutionWidth);
        paramsBundle.putInt("viewResolutionHeight", mViewResolutionHeight);
        paramsBundle.putString("streamType", "WEBRTC");
        paramsBundle.putString("archiveFromBid", mArchiveFromBid);
        paramsBundle.putString("archiveFromUserId", mArchiveFromUserId);

        paramsBundle.putInt("componentType", mComponentType);
        paramsBundle.putString("action", mAction);
        paramsBundle.putString("componentName", mComponentName);
        paramsBundle.putString("userDeviceInfo", mUserDeviceInfo);

        paramsBundle.putFloatArray("cutOutHeightPercent", mCutOutsHeightPercent);
        mRequestManager.setHighBitrateEnable(enableHighBitrate);
        //特殊逻辑
        specialPlayRequest(paramsBundle);

        if (isChangeStreamType) {
            paramsBundle.putBoolean("is_change_stream_type", true);
        }

        // The request manager gets CountlyUtil's resolution id, while the bundle carries
        // mSelfResolutionId; the two can differ.
        currenteResolutionID = CountlyUtil.mResolutionID;
        mRequestManager.setResolutionID(currenteResolutionID);
        mRequestManager.setUserInfo(mUserInfo);
        mRequestManager.setExtraData(mExtraData);
        mRequestManager.setConfigInfo(mConfigInfo);
        mRequestManager.requestData(paramsBundle);
    }

    private void resetGetContron() {
        isGetContron = false;
        isExchangeControl = false;
    }

    protected void setErrorListener() {
        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // -2 is handled as the stream-switch result. It skips resetState and the token
                // refresh that every other error triggers.
                if (what == -2) {
                    getSwitchStreamTypeResult();
                    return true;
                }
                LogUtils.i(TAG, "=====play======onError=====");
                resetState();
                // REFRESH_STOKEN_DELAY is in seconds; the call takes milliseconds.
                refreshStoken(Constants.REFRESH_STOKEN_DELAY * 1000, "MediaPlayer onError");
                // Returning true marks every error as handled here.
                return true;
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg) {
                return false;
            }
        });
    }

    private class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "==volumeChangeReceiver-----");
            // Volume changes are ignored until play has set mAppName, and while the app is in the
            // background.
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==volumeChangeReceiver appName isEmpty -----");
                return;
            }
            if (isBackground) return;
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                // Only changes to the music stream are forwarded.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    // Debounce: each volume change drops the pending message 22 and posts it
                    // again, so a burst of key presses gives one message 2 s after the last one.
                    mHmcpHandler.removeMessages(22);
                    mHmcpHandler.sendEmptyMessageDelayed(22, 2000);
                }
            }
        }
    }
}
