package com.privilin.hmcp.rtmp.widgets;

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
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.DataUtils;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.NetworkUtil;
import com.privilin.hmcp.utils.StatusCallbackUtil;

import tv.privilin.ijk.media.player.IMediaPlayer;

/**
 * 类名称：BaseRtmpVideoView<br/>
 * 类描述：云游戏sdk主要的view层<br/>
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {
    private static final String TAG;
    /*播放相关属性*/
    public String mAppName;
    public ScreenOrientation screen;
    public boolean isNetworkOk;
    public float mInternetSpeed;//带宽值
    public int mSelfResolutionId;
    protected int mBandWidthPeriod;
    protected int mBandWidthPeak;
    protected String mToken;
    protected int mFPSPeriod;
    protected int mDecodeTimePeriod;
    protected UserInfo mUserInfo;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver volumeChangeReceiver;
    private int mViewResolutionWidth;
    private int mViewResolutionHeight;
    private IntentExtraData mExtraData;
    private String mConfigInfo;
    private int currentNetType;
    //是否兼容ipv6
    private boolean mIsAllowCompatibleIPV6;
    private long mHPlayTime;
    private int mPriority;
    private int mAppId;
    private String mAppChannel;
    private String mArchiveFromBid;
    private String mArchiveFromUserId;
    private String mPayStr;
    private String mExtraId;
    private int mNoInputLimitTime;
    private OnLivingListener mOnLivingListener;
    private OnContronListener mOnContronListener;
    private HmcpManager mHmcpManager;
    private String mUid;
    private String mProtoData;//信令拓展字段
    private boolean mArchived;//归档开关
    private String mUserDeviceInfo;

    private int mComponentType;//组件类型
    private String mAction;//组件点击事件
    private String mComponentName;//组件名称

    //切换流类型开关
    private boolean isChangeStreamType;
    private float[] mCutOutsHeightPercent;
    private boolean isExchangeControl;
    private Handler mHmcpHandler;
    private boolean isBackground;//是否在后台

    @Override
    public void onResume() {
        recordLifeCycleEvent("onResume");
        // The lifecycle event is always recorded. Sound and the wake lock are restored only when
        // closeStream is true.
        if (closeStream == false) {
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
        // The exit-queue timer, the background flag, the sensor stop and the screen monitor
        // teardown run on every stop. Release, timers and recording stop only when closeStream is
        // true.
        startExitQueueInBGTimer();
        // While this flag is true, VolumeChangeReceiver drops volume broadcasts.
        isBackground = true;
        CountlyUtil.recordEvent("12041");
        stopSensor();
        unregisterScreenMonitor();
        if (closeStream == false) {
            return;
        }
        LogUtils.i(TAG, "===onStop====");
        curConnectState = 5;
        release(true);
        cleanTimer();
        //在onStop()时,停止录制
        RecordHelper.getsInstance().stop(true);
        // This uses the same timer key that saveAndResetCidCacheData cancels.
        CountDownUtil.cancel("cidCacheTimer", getContext());
    }

    @Override
    public void onDestroy() {
        recordLifeCycleEvent("onDestroy");
        // The listener is detached before the retry timer is cancelled, so no request callback
        // reaches this view during teardown.
        if (mRequestManager != null) {
            LogUtils.i(TAG, "=====cancelRetryTimer====");
            mRequestManager.setHmcpSaasRequestListener(null);
            mRequestManager.cancelRetryTimer();
        }
        curConnectState = 0;
        cleanTimer();
        stop();
        if (mHmcpManager != null) {
            mHmcpManager.stopTraceRoute();
            mHmcpManager.stopNetPing();
        }
        // A null token removes every pending callback and message on this handler, including the
        // delayed volume message.
        mHmcpHandler.removeCallbacksAndMessages(null);
        cleanListeners();
        super.onDestroy();
        cloudPlayInfo = null;
    }

    /**
     * Drops all four listeners so no callback is delivered after destroy.
     */
    private void cleanListeners() {
        if (mOnLivingListener != null) {
            mOnLivingListener = null;
        }
        if (mOnContronListener != null) {
            mOnContronListener = null;
        }
        if (mListener != null) {
            mListener = null;
        }
        if (mCloudOperationListener != null) {
            mCloudOperationListener = null;
        }
    }

    @Override
    public void stopAndDismiss(Activity activity, int timeMillis) {
        // timeMillis is stored unchanged in a static field shared by every instance.
        HmcpRequestManager.mArchiveMinSeconds = timeMillis;
        release();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 注册广播接受网络变化
     */
    private void registerReceiver() {
        // Both receivers are registered on the application context and guarded by null, so
        // repeated calls register each only once. They stay registered until unregisterReceiver
        // runs.
        if (networkReceiver == null) {
            LogUtils.i(TAG, "=====registerReceiver===========");
            CountlyUtil.recordEvent("12304", "network broadcast register");
            networkReceiver = new HmNetworkBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
        if (volumeChangeReceiver == null) {
            LogUtils.i(TAG, "=====registerReceiver===========");
            volumeChangeReceiver = new VolumeChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            getContext().getApplicationContext().registerReceiver(volumeChangeReceiver, filter);
        }
    }

    /**
     * 注销广播监听
     */
    private void unregisterReceiver() {
        // Each receiver is unregistered in its own try so a failure on one does not skip the
        // other. A field is nulled only on success, so a later call tries again.
        if (networkReceiver != null) {
            try {
                LogUtils.i(TAG, "=====unregisterReceiver===========");
                CountlyUtil.recordEvent("12304", "network broadcast unregister");
                getContext().getApplicationContext().unregisterReceiver(networkReceiver);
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
    public void setUserInfo(UserInfo user) {
        LogUtils.i(TAG, "===setUserInfo====" + user);
        // A null user throws at once. The user id is also copied into the static CountlyUtil.mUID.
        if (user == null) {
            throw new RuntimeException(getContext().toString() + " must set userInfo");
        }
        CountlyUtil.mUID = mUid = user.userId;
        mUserInfo = user;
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
        // The screenshot and the input-method shutdown run on every pause. Muting, status 35 and
        // wake lock release only run when closeStream is true.
        internalScreenShot();
        sendStopIME();
        mHmIMEManager.hideInput();
        if (closeStream == false) {
            return;
        }
        LogUtils.i(TAG, "===onPause====");
        UiMessageSend(StatusCallbackUtil.getCallbackData(35, ""));
        turnOffSound();//静音
        if (mWakeLock != null) {
            // The lock is released only when held.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * 开始播放云游戏
     */
    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId) {
        // -1 marks the internet speed as not given, and an empty string marks no pay data.
        play(s, playTime, priority, appID, appName, cToken, extraId, -1, "");
    }

    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId, float internetSpeed) {
        play(s, playTime, priority, appID, appName, cToken, extraId, internetSpeed, "");
    }

    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId, String payStr) {
        play(s, playTime, priority, appID, appName, cToken, extraId, -1, payStr);
    }

    @Override
    public void play(Bundle bundle) {
        // The base class handles the bundle before the early return below, so it runs on every
        // call.
        removeScene(1L);

        super.play(bundle);

        int cleanCacheCid = bundle.containsKey("cleanCacheCid") ? bundle.getInt("cleanCacheCid") : 0;
        recordLifeCycleEvent("play_bundle;ime_type=" + mClientImeType.imeType + ";cleanCacheCid=" + cleanCacheCid);
        if (bundle != null) {
            screen = (ScreenOrientation) bundle.getSerializable("orientation");
            LogUtils.i("MiguLoadingView", "mOrientation=" + mOrientation);
        }
        // A non-empty mAppName means this view already took a play request. A second call still
        // runs super.play and updates screen above, but sets up nothing else.
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }

        if (bundle != null) {
            handleSpecialBundle(bundle);
            setOrientationInit((ScreenOrientation) bundle.getSerializable("orientation"));
            // Playback time may arrive as an int or a long. Bundle.getInt returns the default -1
            // when the key is missing or holds a long, so those cases fall through to getLong. For
            // example, putLong("playTime", 3600000L) gives 3600000, while a missing key gives 0.
            int timePlay = bundle.getInt("playTime", -1);
            if (timePlay != -1) {
                mHPlayTime = timePlay;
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
            isShowTime = bundle.getBoolean("isShowTime", true);
            CountlyUtil.mLastCloudID = bundle.getString("cid");
            long cidCacheInterval = bundle.getLong("cidCacheInterval", Constants.DEFAULT_CID_CACHE_INTERVAL);
            saveAndResetCidCacheData(cidCacheInterval);
            // These static values are overwritten on every first play. Missing keys leave null or
            // 0.
            Constants.DEMO_TEST_C_ID = bundle.getString("demoTestCid");
            Constants.DEMO_TEST_INTERFACE_ID = bundle.getInt("demoTestInterfaceId");
            Constants.DEMO_TEST_INSTANCE_ID = bundle.getInt("demoTesInstanceId");
            // A missing key gives an empty string, not null.
            HmcpRequestManager.clientISP = bundle.getString("clientISP", "");
            HmcpRequestManager.clientProvince = bundle.getString("clientProvince", "");
            HmcpRequestManager.clientCity = bundle.getString("clientCity", "");

            mComponentType = bundle.getInt("componentType");
            mAction = bundle.getString("action");
            mComponentName = bundle.getString("componentName");
            mUserDeviceInfo = bundle.getString("userDeviceInfo");
            mCutOutsHeightPercent       = bundle.getFloatArray("cutOutHeightPercent");

            verticalBackground = bundle.getInt("verticalBackground", -1);
            LogUtils.d(TAG, "verticalBackground getInt:" + verticalBackground);
            setBackground();

            // Absent keys get fixed defaults: payStr "", speed -1, resolutionId -1, bitRate 0 and
            // archived true.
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
            if(bundle.containsKey("bitRate")) {
                mBitRate = bundle.getInt("bitRate");
            } else {
                mBitRate = 0;
            }
            // 归档开关默认是打开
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
            // The event is recorded only when both width and height are non-zero.
            if (mViewResolutionWidth != 0 && mViewResolutionHeight != 0) {
                CountlyUtil.recordEvent("13421",
                        "App set absolute size: width=" + mViewResolutionWidth + ", height=" + mViewResolutionHeight);
            }
            mNoInputLimitTime = bundle.getInt("noInputLimitTime");
            decodeType = bundle.getInt("decodeType", 1);
            if (!TextUtils.isEmpty("https://auth.service.example/getIp") && Constants.CONFIG_IS_COMPATIBLE_IPV6) {
                mIsAllowCompatibleIPV6 = bundle.getBoolean("allowCompatibleIpv6", false);
            }
            // The receivers are registered only after mAppName is set, which VolumeChangeReceiver
            // checks.
            registerReceiver();
            LogUtils.e(TAG, bundle.toString());
            UiMessageSend(StatusCallbackUtil.getCallbackData(1, ""));
            showVideoDialog();
        }
    }

    private void saveAndResetCidCacheData(long cidCacheInterval) {
        // When the interval differs from the stored one, the running cid cache timer is cancelled
        // and the expiry is zeroed so the cache restarts under the new interval. For example,
        // stored 300 and new 600 cancels, zeroes, then stores 600. The interval is stored on every
        // call.
        if (cidCacheInterval != DataUtils.getSharedInstance(getContext()).getPreferences("cid_cache_interval", Constants.DEFAULT_CID_CACHE_INTERVAL)) {
            CountDownUtil.cancel("cidCacheTimer", getContext());
            DataUtils.getSharedInstance(getContext()).putPreferences("cid_cache_expire_time", 0L);
        }
        DataUtils.getSharedInstance(getContext()).putPreferences("cid_cache_interval", cidCacheInterval);
    }

    private void setBackground(){
        LogUtils.d(TAG, "setVerticalBackground setVerticalBackground start");
        // Only a positive resource id is used, so the default -1 selects LOADING_BG.
        if (verticalBackground > 0) {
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

    /**
     * Unlike the bundle path, this always turns archiving on and leaves channel, protoData and the
     * other bundle-only fields untouched.
     */
    private void play(ScreenOrientation s, long playTime, int priority, int appID, String appName, String cToken, String extraId, float internetSpeed, String pay) {
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        setOrientationInit(s);
        this.mHPlayTime = playTime;
        this.mPriority = priority;
        this.mAppId = appID;
        this.mAppName = appName;
        this.mToken = cToken;
        this.mExtraId = extraId;
        this.mPayStr = pay;
        this.mInternetSpeed = internetSpeed;
        this.mArchived = true;
        playInternal();
    }

    private void playInternal() {
        // If HmcpManager did not finish initialising, only the error callback fires. mHmcpManager
        // stays unset and no request is sent.
        if (!HmcpManager.getInstance().INIT_SUCCESS) {
            if (mListener != null) {
                mListener.onPlayerError("100000003", ResourceManager.getString(R.string.Error_000003));
            }
            return;
        }
        mHmcpManager = HmcpManager.getInstance();
        if (HmcpManager.isSpeedTesting()) {
            LogUtils.e(TAG, "network speed is testing, to stop");
            mHmcpManager.stopSpeedTesting();
        }

        // The sequence counter advances once per play attempt, before the managers are set up.
        CountlyUtil.mSEQ++;
        LogUtils.i(TAG, "timeframe=====play======sdk current version =====master-5.2-25164f08");
        initManager();
        resetGetContron();
        CountlyUtil.mExtraId = mExtraId;
        Constants.PLAY_PREPARE = false;
        LogUtils.e(TAG, "currentNetType = getCurrentNetType()");
        // A down network is only logged, and the request still goes ahead.
        currentNetType = getCurrentNetType();
        if (!isNetworkOk) {
            LogUtils.i(TAG, "===play Network unavailable====");
        }
        HmcpManager.getInstance().stopAdvertDownload();
        // Without a request manager, a failure event is recorded and no request is made. The error
        // listener is still installed.
        if (mRequestManager != null) {
            playRequest();
        } else {
            CountlyUtil.recordEvent("12233",
                    JsonUtil.toJsonString((new ReportBaseFailed("100000003", "mRequestManager is null",
                            0, "", 0))));
            CountlyUtil.recordErrorEvent("playInternal() " + Log.getStackTraceString(new Throwable()));
        }
        setErrorListener();
    }

    private void playRequest() {
        Bundle bundle = new Bundle();
        // The request uses mOrientation, not the screen field read from the bundle.
        bundle.putSerializable("orientation", mOrientation);
        bundle.putLong("playTime", mHPlayTime);
        bundle.putInt("priority", mPriority);
        bundle.putInt("appId", mAppId);
        bundle.putString("appName", mAppName);
        bundle.putString("appChannel", mAppChannel);
        bundle.putString("cToken", mToken);
        bundle.putString("extraId", mExtraId);
        bundle.putString("payStr", mPayStr);
        // 将最大值作为构型参数
        bundle.putInt("bitRate", Math.max(mBitRate, (int)mInternetSpeed));
        bundle.putInt("resolutionId", mSelfResolutionId);
        bundle.putBoolean("archived", mArchived);
        bundle.putString("protoData", mProtoData);
        bundle.putInt("noInputLimitTime", mNoInputLimitTime);
        bundle.putBoolean("allowCompatibleIpv6", mIsAllowCompatibleIPV6);
        bundle.putInt("viewResolutionWidth", mViewResolutionWidth);
        bundle.putInt("viewResolutionHeight", mViewResolutionHeight);
        bundle.putString("streamType", "RTMP");
        bundle.putString("archiveFromBid",mArchiveFromBid);
        bundle.putString("archiveFromUserId", mArchiveFromUserId);
        bundle.putInt("componentType", mComponentType);
        bundle.putString("action", mAction);
        bundle.putString("componentName", mComponentName);
        bundle.putFloatArray("cutOutHeightPercent", mCutOutsHeightPercent);
        bundle.putString("userDeviceInfo", mUserDeviceInfo);
        mRequestManager.setHighBitrateEnable(enableHighBitrate);
        specialPlayRequest(bundle);
        // specialPlayRequest may add keys first. The stream-switch flag is added only when true.
        if(isChangeStreamType) {
            bundle.putBoolean("is_change_stream_type", true);
        }
        // The resolution id is taken from the static CountlyUtil.mResolutionID on every request.
        currenteResolutionID = CountlyUtil.mResolutionID;
        mRequestManager.setResolutionID(currenteResolutionID);
        mRequestManager.setUserInfo(mUserInfo);
        mRequestManager.setExtraData(mExtraData);
        mRequestManager.setConfigInfo(mConfigInfo);
        mRequestManager.requestData(bundle);
    }

    protected void setErrorListener() {
        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtils.i(TAG, "=====play======onError=====");
                BaseRtmpVideoView.this.resetState();
                boolean isNetworkConnected = NetworkUtil.isNetworkConnected(BaseRtmpVideoView.this.getContext());
                // REFRESH_STOKEN_DELAY is multiplied by 1000 to pass milliseconds. For example, a
                // value of 3 gives 3000. Returning true tells the player the error was handled.
                refreshStoken(Constants.REFRESH_STOKEN_DELAY * 1000, "MediaPlayer onError", true, isNetworkConnected);
                return true;
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String mMsg) {
                return false;
            }
        });
    }

    /**
     * 重置握手信息
     */
    private void resetGetContron() {
        // Both handshake flags are cleared before every play request.
        isGetContron = false;
        isExchangeControl = false;
    }

    private class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "==volumeChangeReceiver-----");
            // Volume broadcasts are ignored until a play call has set mAppName, and while
            // isBackground is true.
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==volumeChangeReceiver appName isEmpty -----");
                return;
            }
        	if (isBackground) {
        		return;
			}
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                // A missing stream type gives -1, which never equals STREAM_MUSIC.
                int volumeType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (volumeType == AudioManager.STREAM_MUSIC) {
                    mHmcpHandler.removeMessages(22);
                    // Each music-volume change cancels any pending message 22 and posts a new one,
                    // so a burst of volume presses produces a single message 2000 ms after the
                    // last press.
                    mHmcpHandler.sendEmptyMessageDelayed(22, 2000L);
                }
            }
        }
    }
}
