package com.privilin.hmcp.rtc.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.FPoint;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.PointCoord2;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRtcVideoView extends IjkVideoView {

    private static final String TAG;
    public boolean isNetworkOk = false;
    public String mAppName;

    protected int mAxisStatus;
    protected ConcurrentHashMap<String, String> mapModeEventMap;

    protected PointCoord mTrackBallL;// 按住trackBallL然后滑动圈的点
    private boolean isBackground;
    protected float moveSpeed;

    protected boolean morePointIsRun;//多点触控沿模板提交正在执行
    protected FPoint dpadPoint;
    private Handler mHmcpHandler;

    private int currentNetType;//当前使用的网络

    private FileDownloadUtil mFileDownloadUtil;

    // 该线程是为了发送模拟摇杆移动并抬起的事件
    class TrackBallRMoveThread extends Thread {
        private float rz;
        private float z;
        private float mx, my;// 起始点
        private float x, y;// 当前点的坐标
        private boolean isSend = true;// 是否继续发送

        public TrackBallRMoveThread(float mx, float my) {
            this.mx = mx;
            this.my = my;
            this.x = mx;
            this.y = my;
        }

        @Override
        public void run() {
            super.run();
            // The key stays in mapModeEventMap while the simulated stick is held and is removed
            // after the final lift.
            mapModeEventMap.put("trackBallRMove", "" + x + y);
            // Each 80 ms step moves by moveSpeed times the direction. With moveSpeed 0.05, z 1 and
            // a start x of 0.5, x reaches 1 after 10 steps and the boundary branch runs.
            while (isSend && !morePointIsRun) {
                x = chooseNo(x + moveSpeed * z);
                y = chooseNo(y + moveSpeed * rz);
                // chooseNo clamps to [0, 1], so the edge is reached as exactly 0 or 1. That is why
                // the test uses <= and >=.
                if (x <= 0 || x >= 1 || y <= 0 || y >= 1) {
                    // 到达边界后抬起，再从起始点重新按下
                    sendMotionEvent(3, new FPoint(x, y));
                    sendMotionEvent(2, new FPoint(x, y));
                    x = mx;
                    y = my;
                    LogUtils.e("sendMotionEvent", "x<=0||x>=1||y<=0||y>=1:" + x + " , " + y);
                    sendMotionEvent(1, new FPoint(x, y));
                    x = chooseNo(x + moveSpeed * z);
                    y = chooseNo(y + moveSpeed * rz);
                    sendMotionEvent(3, new FPoint(x, y));
                } else {
                    LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
                    sendMotionEvent(3, new FPoint(x, y));
                }

                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
            // If a template run took over, it owns the touch, so the final move, lift and map
            // cleanup are skipped.
            if (!morePointIsRun) {
                sendMotionEvent(3, new FPoint(x, y));
                sendMotionEvent(2, new FPoint(x, y));
                mapModeEventMap.remove("trackBallRMove");
            }
        }

        /**
         * The loop sees this only at its next check, up to one 80 ms sleep later.
         */
        public void setIsSend(boolean s) {
            isSend = s;
        }

        /**
         * In portrait the axes are rotated: stick y drives x, and negated stick x drives y.
         */
        public void setMoveSp(float x, float y) {
            if (mOrientation== ScreenOrientation.PORTRAIT) {
                z = y;
                rz = -x;
            } else {
                z = x;
                rz = y;
            }
        }

        private float chooseNo(float mo) {
            return Math.max(Math.min(mo, 1F), 0);
        }

    }

    // 该线程是为了发送多点触控沿模板轨迹提交的事件
    class MorePointThread extends Thread {
        private boolean isDown;
        private PointCoord coord;
        private long clickTime = 50;//点击的按下时长（ms）
        private int moveTime = 18;//移动间隔（ms）
        private PointCoord2 hisPoint;

        public MorePointThread(PointCoord coord) {
            this.coord = coord;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Each point's keyType is acted on only once the next point is known, because drag
                // types need the next point as their target. The last point is handled by the null
                // call after the loop.
                for (PointCoord2 coord2 : coord.pointList) {
                    // A runTime of 0 becomes 100 ms. This writes into the shared template list, so
                    // later runs see 100 as well.
                    if (coord2.runTime == 0) {
                        coord2.runTime = 100;
                    }
                    if (hisPoint != null) {
                        processMorePoint(coord2);
                    }
                    hisPoint = coord2;
                }
                // Flushes the last point. For types 0, 1 and 3 this lifts any held press, and for
                // 2 it does the final tap.
                processMorePoint(null);
                // Clearing this flag also lets a TrackBallRMoveThread loop run again.
                setMorePointIsRun(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void processMorePoint(PointCoord2 point2) throws InterruptedException {
            // keyType 0 lifts and ends the run. 1 presses if needed and drags to the next point. 2
            // taps at this point and then waits runTime. 3 drags to the next point and taps there
            // twice. Any other value sends nothing.
            switch (hisPoint.keyType) {
                case 0:
                    reMovePoint();
                    break;
                case 1:
                    // With no next point there is nothing to drag to, so a held press is only
                    // lifted.
                    if (point2 == null) {
                        reMovePoint();
                    } else {
                        if (!isDown) {
                            sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                            mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                            isDown = true;
                        }

                        pointMove(point2);
                    }
                    break;
                case 2:
                    // A press held from an earlier drag is lifted first, so the tap starts from a
                    // clean press.
                    if (isDown) {
                        sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                    }
                    sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                    mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                    Thread.sleep(clickTime);
                    sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                    mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    Thread.sleep(hisPoint.runTime);
                    break;
                case 3:
                    if (point2 == null) {
                        reMovePoint();
                    } else {
                        if (!isDown) {
                            sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                            mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                            isDown = true;
                        }
                        pointMove(point2);
                        sendMotionEvent(2, new FPoint(point2.x, point2.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                        sendMotionEvent(1, new FPoint(point2.x, point2.y));
                        mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                        Thread.sleep(clickTime);
                        sendMotionEvent(2, new FPoint(point2.x, point2.y));
                        mapModeEventMap.remove("morePointMove");
                        isDown = false;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Ends the run early: lifts only if a press is held, then clears morePointIsRun.
         */
        private void reMovePoint() {
            if (isDown) {
                sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                mapModeEventMap.remove("morePointMove");
            }
            setMorePointIsRun(false);
        }

        private void pointMove(PointCoord2 point2) throws InterruptedException {
            // Per-unit step over hisPoint.runTime ms; runTime was set to 100 if it was 0 before
            // this point became hisPoint, so the divisor is never 0 here.
            float xC = (point2.x - hisPoint.x) / hisPoint.runTime;
            float yC = (point2.y - hisPoint.y) / hisPoint.runTime;
            // Moves every moveTime ms along the segment. With runTime 100 and moveTime 18, i runs
            // 0, 18, 36, 54, 72, 90, then min(108, 100) = 100 ends the loop, so the exact end
            // point is sent after it.
            for (int i = 0; i < hisPoint.runTime; i=Math.min(i+moveTime,hisPoint.runTime)) {
                sendMotionEvent(3,
                        new FPoint(hisPoint.x + xC * i, hisPoint.y + yC * i));
                mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                Thread.sleep(moveTime);
            }
            sendMotionEvent(3, new FPoint(point2.x, point2.y));
            mapModeEventMap.put("morePointMove", point2.x + "," + point2.y);
        }
    }

    // 计时类，执行摇杆抬起事件
    class TrackBallTask extends CountDownTimer {

        public TrackBallTask(long inf, long doInf) {
            super(inf, doInf);
        }

        @Override
        public void onFinish() {
            // The lift is sent only while the stick is in state 2. Resetting to 0 makes a repeated
            // finish do nothing.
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

    class DpadTimer extends CountDownTimer {

        private int tickCount = 0;
        private int keycode;
        private PointCoord coord;

        public DpadTimer(long inf, long doInf, int keycode, PointCoord coord) {
            super(inf, doInf);
            // In portrait the d-pad is rotated a quarter turn to match the screen. Any other key
            // leaves keycode at its default, which matches no case in onTick, so no ticks send
            // anything.
            if (mOrientation== ScreenOrientation.PORTRAIT) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        this.keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        this.keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    default:
                        break;
                }
            } else {
                this.keycode = keycode;
            }
            this.coord = coord;
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The offset grows by a quarter radius per tick and stops at four. With ry 0.2 and
            // DOWN, ticks move y by +0.05, +0.1, +0.15, then +0.2 from then on.
            tickCount = Math.min(++tickCount, 4);
            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x, coord.y + coord.ry * -0.25F * tickCount));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x, coord.y + coord.ry * 0.25F * tickCount));
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x + coord.rx * -0.25F * tickCount, coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendMotionEvent(3,
                            dpadPoint = new FPoint(coord.x + coord.rx * 0.25F * tickCount, coord.y));
                    break;
                default:
                    break;
            }
        }
    }

    // 连接超时计时类
    class TimeOutTask extends CountDownTimer {

        private String rootCause;

        public TimeOutTask(long inf, long doInf) {
            super(inf, doInf);
            rootCause = "";
        }

        public TimeOutTask(long inf, long doInf, String rootCause) {
            super(inf, doInf);
            this.rootCause = rootCause;
        }

        @Override
        public void onFinish() {
            if (mRequestManager == null) {
                return;
            }
            // If control was never obtained and play was not stopped, the session is requested
            // again instead of reporting a timeout.
            if (!isGetContron && !mRequestManager.isStopPlay) {
                mRequestManager.getReCloudServiceRequestV2();
            } else {
                String errorCode = "";
                // The base error code depends on whether ping-pong was normal. A non-empty cloud
                // id is appended after "-".
                if (cloudPlayInfo != null && !cloudPlayInfo.isPingPongNormal()) {
                    errorCode = "100099099";
                } else {
                    errorCode = "100099009";
                }
                if (!TextUtils.isEmpty(mRequestManager.getCloudId())) {
                    errorCode = errorCode + "-" + mRequestManager.getCloudId();
                }
                object = callbackHmcpError(new ErrorInfo()
                                .put("errorCode", errorCode)
                                .put("rootCause", rootCause)
                                .put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)),
                        23);
                // The same error JSON is also posted to the handler as message 222, but only if a
                // handler exists.
                if (mHmcpHandler != null) {
                    Message msg = mHmcpHandler.obtainMessage();
                    msg.what = 222;
                    msg.obj = object.toString();
                    mHmcpHandler.sendMessage(msg);
                }
                LogUtils.e(TAG, "imeOutTask extends TimerTask");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
    // 刷新凭证计时
    class RefreshStokenTask extends CountDownTimer {
        public RefreshStokenTask(long inf, long doInf) {
            super(inf, doInf);
        }

        @Override
        public void onFinish() {
            LogUtils.i(TAG, "===" + "RefreshStokenTask" + " " + "implements Runnable" + "====");
            // State 5 is logged as game over, so no refresh is done.
            if (mPlayerState==5||curConnectState == 5) {
                LogUtils.e(TAG, "===game over no refresh ====");
                return;
            }
            // While this check holds, the refresh is skipped and only an event is recorded, as the
            // log text explains.
            if (isWaitStreamUrlPre()) {
                String msg = "refreshStoken cancel because pooled restart receive op4.5 but not receive op5";
                LogUtils.d(TAG, msg);
                CountlyUtil.recordEvent("12200", msg);
            } else {
                if (mRequestManager != null) {
                    UiMessageSend(8, "");
                    mRequestManager.getCloudService(0,1);
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    // 等待操作5的定时器
    class WaitOperationFive extends CountDownTimer {
        public WaitOperationFive(long inf, long doInf) {
            super(inf, doInf);
        }

        @Override
        public void onFinish() {
            if (mPlayerState==5) {
                LogUtils.e(TAG, "=OperationStream===game over no " + "WaitOperationFive" + " " + "====");
                return;
            }
            // Only when control was not obtained: prepare again, then request the session again.
            if (!isGetContron) {
                LogUtils.e(TAG, "=OperationStream=" + "WaitOperationFive" + " time out, reapply 211");
                //自动调用211
                rePreparation();
                if (mRequestManager!=null)
                    mRequestManager.getReCloudServiceRequestV2();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    //===================重连查询接口===================================//
    class ReconnectAccess extends CountDownTimer {
        public ReconnectAccess(long inf, long doInf) {
            super(inf, doInf);
        }

        @Override
        public void onFinish() {
            beginReconnect();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    //====================HM-SDK网络广播接收器===================================//
    private class HmNetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            LogUtils.d(TAG, "==networkReceiver-----");
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==networkReceiver appName isEmpty -----");
                return;
            }
            // In the background only getCurrentNetType runs. No tips, restart or speed-test
            // handling happen.
            if (isBackground) {
                getCurrentNetType();
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                LogUtils.e(TAG, "==networkReceiver currentNetType = " + (currentNetType == 1 ? "wifi" : "mobile"));
                if (networkInfo != null && networkInfo.isAvailable()) {
                    int nowNetType = networkInfo.getType();
                    LogUtils.e(TAG, "networkReceiver=>TYPE_WIFI== ok ===>" + nowNetType);
                    boolean needRestart = false;
                    // Tips and scene callbacks fire only on a switch between wifi and mobile.
                    // Other type changes skip them.
                    if (nowNetType == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE) {
                        LogUtils.e(TAG, "==networkReceiver networkReceiver=>mobile to wifif and isNetworkOk is " + isNetworkOk);
                        UiMessageSend(4, "");
                        CountlyUtil.recordEvent("12018");
                        SendSceneState.networkCuts(mListener, NetWorkState.ISWIFI);
                    } else if (nowNetType == ConnectivityManager.TYPE_MOBILE && currentNetType == ConnectivityManager.TYPE_WIFI) {
                        LogUtils.e(TAG, "==networkReceiver=>wifi to mobile and isNetworkOk is " + isNetworkOk);
                        UiMessageSend(5, getMetaInfoByKey("tips_change_wifi_to_4g"));
                        CountlyUtil.recordEvent("12017");
                        SendSceneState.networkCuts(mListener, NetWorkState.NOTWIFI);
                    }
                    // A restart (message 0) is requested whenever the network comes back while
                    // isNetworkOk is false, even if the type did not change.
                    if (!isNetworkOk) {
                        LogUtils.e(TAG, "==networkReceiver=>set replay is true");
                        needRestart = true;
                    }
                    if (needRestart) {
                        LogUtils.e(TAG, "==networkReceiver=>to replay");
                        mHmcpHandler.sendEmptyMessage(0);
                    }
                    // The running speed test is stopped only when the network type actually
                    // changed. This must run before currentNetType is overwritten below.
                    if (currentNetType != nowNetType && mFileDownloadUtil!=null) {
                        mFileDownloadUtil.stopSpeedTest();
                        JSONObject speedObject = new JSONObject();
                        try {
                            speedObject.put("status", "stop");
                            speedObject.put("stopByApp", "0");
                            speedObject.put("msg","network change");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CountlyUtil.recordEvent("13704",speedObject.toString());
                    }
                    currentNetType = nowNetType;
                    ConfigUtil.updateNetInfo(getContext());
                } else {
                    // No active or unavailable network: mark it down and stop any speed test,
                    // whatever the type was.
                    isNetworkOk = false;
                    LogUtils.e(TAG, "==networkReceiver=>TYPE_WIFI==not ok and isNetworkOk:" + isNetworkOk);
                    notifyNetworkChanged();
                    if (mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest();
                        JSONObject speedObject = new JSONObject();
                        try {
                            speedObject.put("status", "stop");
                            speedObject.put("stopByApp", "0");
                            speedObject.put("msg","no network");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CountlyUtil.recordEvent("13704",speedObject.toString());
                    }
                    SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
                }
            }
        }
    }

    //====================系统音量改变广播接收器===================================//
    private class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "==volumeChangeReceiver-----");
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==volumeChangeReceiver appName isEmpty -----");
                return;
            }
            if (isBackground) {
                return;
            }
            // Only volume changes on the music stream count.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction()) && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                // Debounce: each change pushes message 22 back by 2 s, so a burst of changes
                // yields one message 2 s after the last.
                mHmcpHandler.removeMessages(22);
                mHmcpHandler.sendEmptyMessageDelayed(22, 2000);
            }
        }
    }
}
