/*
 * Sends client input text to the remote instance and measures round-trip time with ping2/pong2
 * messages over a transport device created on the RTC adapter. One shared instance, reached
 * through getInstance, observes that device. createTransDevice must run first. onOpen then starts
 * a self-rescheduling ping task on the main-thread handler, onMessage parses pong replies and
 * passes text to the video view, and onClose stops the pings. Measured round trips adjust the ping
 * interval and are reported as analytics events, while sendInputDataToInstance falls back to a
 * data channel or web socket when the transport device cannot be used.
 */
package com.privilin.hmcp.business;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ReportPingPong;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.rtc.widgets.BaseRtcVideoView;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import org.webrtc.haima.HmDataChannelDeviceSwitch;
import org.webrtc.haima.HmDataChannelManager;
import org.webrtc.haima.HmInput;
import org.webrtc.haima.HmRtcAdapter;
import org.webrtc.haima.HmRtcSdkCloudCfg;
import org.webrtc.haima.HmTransDevice;

public class HmInputTransDevice implements HmTransDevice.Observer {
    /**
     * Default ping period of 60 000 ms, kept until a measured round trip yields a different
     * interval.
     */
    private static final int PING_DEFAULT_INTERVAL = 1000 * 60;
    /**
     * Round-trip threshold in milliseconds; a measured delay above it records an extra event.
     */
    private static final int PING_DEFAULT_DELAY = 100;

    public static String TAG = "HmInputTrans";

    private final int FLAG_RELIABLE_TRANSFER = 0;
    private final int FLAG_UNRELIABLE_TRANSFER = 1;

    /**
     * Only isTransDeviceEnable updates this, so that call must come before sending for the
     * transport-device route to be taken.
     */
    private boolean mTransDeviceEnable = false;

    /**
     * Stays null until setPing2Interval receives a non-empty source; while null, no pings are sent
     * and the interval never adapts.
     */
    private IntervalUtils mIntervalUtils;

    private int mPing2Interval = PING_DEFAULT_INTERVAL;

    private Handler mHandler;
    private PingTask mPingTask;
    private int mPingDelay = PING_DEFAULT_DELAY;
    private HmTransDevice mHmTransDevice;
    /**
     * Held weakly so this long-lived singleton does not keep the view alive; callers check for a
     * cleared reference before posting to it.
     */
    private WeakReference<BaseRtcVideoView> mIjkVideoView;

    private long mStartTransDeviceTime;

    private static class SingletonHolder {
        /**
         * Created when the holder class is first loaded, on the first getInstance call; class
         * initialisation runs once, so only one instance exists.
         */
        private static final HmInputTransDevice mSington = new HmInputTransDevice();
    }

    private HmInputTransDevice() {
        final Looper mainLooper = Looper.getMainLooper();
        // Ping tasks run on the main thread through this handler; without a main looper the
        // handler stays null and no pings are scheduled.
        if (null != mainLooper)
            mHandler = new Handler(mainLooper);
    }

    public static HmInputTransDevice getInstance() {
        return SingletonHolder.mSington;
    }

    public boolean isTransDeviceEnable(String cloudId) {
        // Reads the cloud configuration for this cloud id on every call and caches the result for
        // the routing check in sendInputDataToInstance.
        mTransDeviceEnable = new HmRtcSdkCloudCfg("input_trans_device_enable", Constants.CONFIG_INPUT_TRANS_DEVICE, cloudId).isEnable();
        LogUtils.d(TAG, "INPUT_TRANS_DEVICE_ENABLE:" + mTransDeviceEnable + ": cid:" + cloudId);
        return mTransDeviceEnable;
    }

    public boolean isDataChannelEnable() {
        return HmDataChannelDeviceSwitch.getInstance().isDataChannelEnable();
    }

    public HmTransDevice createTransDevice(HmRtcAdapter rtcAdapter, BaseRtcVideoView ijkVideoView) {
        if (rtcAdapter == null || ijkVideoView == null) {
            LogUtils.e(TAG, "cannot createTransDevice because rtcAdapter == null");
            return null;
        }
        // Uses the reliable flag, the same one used for every later sendText call.
        mHmTransDevice = rtcAdapter.createTransDevice(HmTransDevice.DeviceName.PRIVILIN_TRANS_INPUT, FLAG_RELIABLE_TRANSFER, this);
        mIjkVideoView = new WeakReference<>(ijkVideoView);
        rtcAdapter.enableTransDevice(true);
        // Saved so onOpen can give the view the time at which device setup began.
        mStartTransDeviceTime = System.currentTimeMillis();
        return mHmTransDevice;
    }

    public boolean sendInputDataToInstance(IWebSocket webSocket, String sendData) {
        // Routes in priority order: transport device, then data-channel input device, then the
        // instance web socket, with the first two only during an RTC stream.
        if (HmcpManager.getInstance().isRtcStream() && mTransDeviceEnable && mHmTransDevice != null) {
            boolean ret = mHmTransDevice.sendText(sendData, FLAG_RELIABLE_TRANSFER);
            LogUtils.d(TAG, "HmTransDevice, sendData:" + sendData + ", ret:" + ret);
            return ret;
        } else if (HmcpManager.getInstance().isRtcStream() && HmDataChannelDeviceSwitch.getInstance().isDataChannelEnable()) {
            HmInput hmDCInput = (HmInput) HmDataChannelManager.getInstance().getHmDCDeviceByName("PrivilinInput");
            if (hmDCInput != null) {
                hmDCInput.send(sendData, true);
            } else {
                LogUtils.i(TAG, "DataChannel Input==send failed");
                try {
                    CountlyUtil.recordErrorEvent("hmDCInput == null : " + Log.getStackTraceString(new Throwable()));
                } catch (Exception e) {
                }
                return false;
            }
            return true;
        } else if (null != webSocket && webSocket.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
            webSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, sendData);
            return true;
        } else {
            // Reached when no route is available; the stack trace is recorded, and any exception
            // while recording is ignored so the caller still gets false.
            try {
                CountlyUtil.recordErrorEvent("mWebSocketManager == null : " + Log.getStackTraceString(new Throwable()));
            } catch (Exception e) {

            }
            return false;
        }
    }

    @Override
    public void onOpen() {
        LogUtils.i(TAG, "timeframe--connectToInstance=>onOpen");
        // Pinging starts only once the device is open, and onClose stops it.
        startSendPing();
        if (mIjkVideoView != null && mIjkVideoView.get() != null) {
            mIjkVideoView.get().post(new Runnable() {
                @Override
                public void run() {
                    mIjkVideoView.get().instanceConnect(mStartTransDeviceTime);
                }
            });
        }
    }

    @Override
    public void onClose() {
        stopSendPing();
    }

    @Override
    public void onMessage(final byte[] data, boolean isBinary) {
        if (isBinary == false) {
            // Text frames are decoded as UTF-8 before pong parsing.
            final String msg = new String(data, Charset.forName("UTF-8"));
            LogUtils.d(TAG, "HmTransDevice text, omMessage:" + msg);
            //socket收到游戏侧数据放这里添加处理
            pingpongFunction(msg);
            // Every text message, pong replies included, is also forwarded to the view on its UI
            // thread.
            if (mIjkVideoView != null && mIjkVideoView.get() != null) {
                mIjkVideoView.get().post(new Runnable() {
                    @Override
                    public void run() {
                        mIjkVideoView.get().instanceTextMessage(msg);
                    }
                });
            }
        } else {
            // Binary frames are only logged, showing their first four bytes.
            LogUtils.d(TAG, "HmTransDevice binary, omMessage:" + data[0] + " " + data[1] + " " + data[2] + " " + data[3]);
        }
    }

    private void startSendPing() {
        if (mHmTransDevice == null) {
            Log.e(TAG, "cannot startSendPing because transDevice == null");
            return;
        }
        Log.i(TAG, "===startSendPing===");
        if (mHandler != null) {
            // Removing the old task first means a repeated onOpen leaves a single ping loop; the
            // first ping is posted with no delay.
            mHandler.removeCallbacks(mPingTask);
            mPingTask = new PingTask();
            mHandler.postDelayed(mPingTask, 0);
        }
    }

    public void stopSendPing() {
        Log.i(TAG, "===stopSendPing===");
        // Clearing the field also stops a task that is already running from reposting itself,
        // because PingTask reposts only while it is the current task.
        if (mHandler != null && mPingTask != null) {
            mHandler.removeCallbacks(mPingTask);
            mPingTask = null;
        }
    }

    public void setPing2Interval(String intervalSource) {
        if (!TextUtils.isEmpty(intervalSource)) {
            // Replaces any earlier table, so later round trips use the new source to choose the
            // interval.
            mIntervalUtils = new IntervalUtils(intervalSource);
            LogUtils.d(TAG, "setPing2Interval:" + intervalSource);
        }
    }

    private boolean send(HmTransDevice transDevice, String text) {
        if (transDevice == null) {
            LogUtils.e(TAG, "send text error:transDevice == null");
            return false;
        }
        return transDevice.sendText(text, FLAG_RELIABLE_TRANSFER);
    }

    /**
     * Handles a pong2 reply and reports the round-trip time.
     *
     * @param recvPong2 pong content
     */
    public void pingpongFunction(String recvPong2) {
        // Expects "pong2:" followed by at least three comma-separated fields from the peer. The
        // local receive time is appended as the last field.
        if (recvPong2.startsWith("pong2:")) {
            long curTime = SystemClock.uptimeMillis();
            // Appending the local uptime makes it the last field, which is later read as the
            // receive time.
            recvPong2 = recvPong2 + "," + curTime;
            LogUtils.d(TAG, "recvPong2Content:" + recvPong2);

            String[] pong2content = recvPong2.split(":");
            if (pong2content != null && pong2content.length > 1) {
                final String[] tSplit = pong2content[1].split(",");
                // Example: "pong2:100,150,160" becomes "pong2:100,150,160,400", which splits into
                // four fields, so startSendClient is 100, endRecvClient is 400, and the delay is
                // 300 ms.
                if (tSplit != null && tSplit.length > 3) {
                    long startSendClient = Long.valueOf(tSplit[0]);
                    long endSendServer = Long.valueOf(tSplit[1]);
                    long endRecvClient = Long.valueOf(tSplit[tSplit.length - 1]);

                    // Both ends are SystemClock.uptimeMillis values from this device, so the
                    // result is a local round trip that needs no clock sync with the peer.
                    final long timeDelay = endRecvClient - startSendClient;

                    changeSendPingIntervalByPingpongTime(timeDelay);

                    if (mIjkVideoView != null && mIjkVideoView.get() != null) {
                        mIjkVideoView.get().post(new Runnable() {
                            @Override
                            public void run() {
                                mIjkVideoView.get().setmClockDiffUse((int) timeDelay);
                            }
                        });
                    }

                    CountlyUtil.recordEvent("10050", JsonUtil.toJsonString(new ReportPingPong(timeDelay + "")));

                    // With the default 100 ms threshold, a 300 ms round trip records both events.
                    if (timeDelay > mPingDelay) {
                        CountlyUtil.recordEvent("10033", timeDelay + "");
                    }

                }
            }
        }
    }

    private void changeSendPingIntervalByPingpongTime(long pingpongTime) {
        if (mIntervalUtils == null) return;
        int changeInterval = mIntervalUtils.getIntervalTimeByUseTime(pingpongTime);
        LogUtils.d(TAG, "changeSendPingIntervalByPingpongTime:" + pingpongTime + "---" + changeInterval);
        // When the interval changes, the current task is replaced and the next ping waits the full
        // new interval instead of firing at once.
        if (changeInterval != mPing2Interval) {
            mPing2Interval = changeInterval;
            Log.d(TAG, "pingpongTime : " + pingpongTime + " changeSendPingIntervalByPingpongTime : " + mPing2Interval);
            if (mHandler != null) {
                mHandler.removeCallbacks(mPingTask);
                mPingTask = new PingTask();
                mHandler.postDelayed(mPingTask, mPing2Interval);
            }
        }
    }


    private class PingTask implements Runnable {

        @Override
        public void run() {
            // If the interval source is not ready, no ping is sent, but the task still reposts
            // itself and checks again after each interval.
            if (mIntervalUtils != null && mIntervalUtils.isInitSuccess()) {
                long pingTime = SystemClock.uptimeMillis();
                send(mHmTransDevice, "ping2:" + pingTime);
                LogUtils.d(TAG, "send:ping2:" + pingTime);
            }

            // Only the current task reposts itself, so a task replaced or stopped meanwhile ends.
            if (mHandler != null && mPingTask == this) {
                LogUtils.d(TAG, "pingtask interval:" + mPing2Interval);
                mHandler.postDelayed(this, mPing2Interval);
            }
        }
    }
}
