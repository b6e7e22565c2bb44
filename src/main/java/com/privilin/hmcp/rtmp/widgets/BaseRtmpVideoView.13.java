package com.privilin.hmcp.rtmp.widgets;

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
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.ErrorInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.widgets.CountDownTimer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base video view for the RTMP stream. It holds the timers, touch-simulation threads and system
 * receivers used while a session runs.
 */
public class BaseRtmpVideoView extends IjkVideoView implements CcallJava.RtmpOnFrameDelayListener {
    private static final String TAG;
    private     Handler                       mHmcpHandler;
    /**
     * Concurrent because the trackball and multi-point threads write to it while other code may
     * read it.
     */
    protected   ConcurrentHashMap<String,String>        mapModeEventMap;
    protected   int                           mAxisStatus;
    protected   PointCoord                    mTrackBallL;
    protected   float                         moveSpeed;
    public      String                        mAppName;
    public      boolean                       isNetworkOk;
    protected   FPoint                        dpadPoint;
    private     FileDownloadUtil              mFileDownloadUtil;
    private     int                           currentNetType;
    private     boolean                       isBackground;
    protected   boolean                       morePointIsRun;

    /**
     * Only the delay matters: onTick does nothing and the reconnect starts when the countdown
     * ends.
     */
    class ReconnectAccess extends CountDownTimer{
        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            beginReconnect();
        }
    }

    class RefreshStokenTask extends CountDownTimer {
        public RefreshStokenTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            LogUtils.i(TAG, "===RefreshStokenTask implements Runnable====");

            // A state of 5 in either field means the session is over (see the log below), so no
            // refresh happens then.
            if (mPlayerState != 5 && curConnectState != 5) {
                if (isWaitStreamUrlPre()) {
                    LogUtils.d(TAG, "refreshStoken cancel because pooled restart receive op4.5 but not receive op5");
                    CountlyUtil.recordEvent("12200", "refreshStoken cancel because pooled restart receive op4.5 but not receive op5");
                    return;
                }
                if (mRequestManager != null) {
                    // The socket is torn down and callback 8 is sent before a new cloud service
                    // request, so the old connection is closed first.
                    disconnectSocketIo(true, true, true);
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                    mRequestManager.getCloudService(0, 1);
                }
                return;
            }
            LogUtils.e(TAG, "===game over no refresh ====");
        }
    }

    /**
     * If control has still not been obtained when this countdown ends, the 211 request is sent
     * again.
     */
    class WaitOperationFive extends CountDownTimer {

        public WaitOperationFive(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            if (mPlayerState == 5) {
                LogUtils.e(TAG, "=OperationStream===game over no WaitOperationFive ====");
                return;
            }

            if (!isGetContron) {
                LogUtils.e(TAG, "=OperationStream=WaitOperationFive time out, reapply 211");
                mRequestManager.getReCloudServiceRequestV2();
            }

        }
    }

    /**
     * When the countdown ends without control, the request is retried unless play was stopped.
     * Otherwise a timeout error is reported and handed to the handler as message 222.
     */
    class TimeOutTask extends CountDownTimer{
        private String rootCause = "";
        public TimeOutTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public TimeOutTask(long millisInFuture, long countDownInterval,String rootCause){
            super(millisInFuture, countDownInterval);
            this.rootCause = rootCause;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (mRequestManager == null) {
                return;
            }
            if(!isGetContron && !mRequestManager.isStopPlay){
                mRequestManager.getReCloudServiceRequestV2();
            }else {
                String errorCode;
                // The error code depends on the ping-pong state and gets the cloud id as a suffix
                // when there is one. For example, cloud id "c1" gives "100099009-c1".
                if (cloudPlayInfo != null && !cloudPlayInfo.isPingPongNormal()) {
                    errorCode = "100099099";
                } else {
                    errorCode = "100099009";
                }
                if (!TextUtils.isEmpty(mRequestManager.getCloudId())) {
                    errorCode = errorCode + "-" + mRequestManager.getCloudId();
                }

                object = callbackHmcpError(
                        new ErrorInfo().put("errorCode", errorCode).put("rootCause", rootCause).put("errorMessage", ResourceManager.getString(R.string.privilin_hmcp_net_timeout)),
                        23
                );

                if (mHmcpHandler != null) {
                    Message message = mHmcpHandler.obtainMessage();
                    message.what = 222;
                    message.obj = object.toString();
                    mHmcpHandler.sendMessage(message);
                }
                LogUtils.e(TAG, "imeOutTask extends TimerTask");
            }
        }
    }

    /**
     * After the countdown, a trackball still in axis state 2 is lifted at its last point,
     * recorded, and reset to state 0.
     */
    public class TrackBallTask extends CountDownTimer{

        public TrackBallTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (mAxisStatus == 2) {
                sendMotionEvent(2, mTrackBallL);
                cacheModeMapEvent(2, 0, 0, mTrackBallL);
                mAxisStatus = 0;
            }
        }
    };

    /**
     * Moves the pointer from a start point by stepX and stepY scaled by moveSpeed every 80 ms,
     * until stopped by setIsSend(false) or by a running multi-point sequence.
     */
    class TrackBallRMoveThread extends Thread{

        private boolean isSend = true;
        private float startX,startY;
        private float x,y,stepX,stepY;

        public TrackBallRMoveThread(float mx,float my){
            this.startX = mx;
            this.startY = my;
            this.x = mx;
            this.y = my;
        }

        @Override
        public void run() {
            super.run();
            mapModeEventMap.put("trackBallRMove",""+x+y);
            // Coordinates stay normalised to 0..1. chooseNo clamps each step, so the edge test
            // below fires once a value has been clamped.
            while (isSend && !morePointIsRun) {
                x = chooseNo(x + moveSpeed * stepX);
                y = chooseNo(y + moveSpeed * stepY);

                // Reaching an edge lifts the pointer and starts again from the start point
                if (x <= 0 || x >= 1 || y <= 0 || y >= 1) {
                    sendMotionEvent(3, new FPoint(x, y));
                    sendMotionEvent(2, new FPoint(x, y));
                    x = startX;
                    y = startY;
                    LogUtils.e("sendMotionEvent","x<=0||x>=1||y<=0||y>=1:"+x+" , "+y);
                    sendMotionEvent(1, new FPoint(x, y));
                    x = chooseNo(x + moveSpeed * stepX);
                    y = chooseNo(y + moveSpeed * stepY);
                    sendMotionEvent(3, new FPoint(x, y));
                }else {
                    LogUtils.e("sendMotionEvent",":"+x+" , "+y);
                    sendMotionEvent(3, new FPoint(x, y));
                }
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.e("sendMotionEvent",":"+x+" , "+y);
            // When a multi-point sequence took over, it owns the pointer, so no final move or lift
            // is sent here.
            if(!morePointIsRun) {
                sendMotionEvent(3, new FPoint(x, y));
                sendMotionEvent(2, new FPoint(x, y));
                mapModeEventMap.remove("trackBallRMove");
            }
        }

        /**
         * Clamps to the range 0..1. For example, 1.2 becomes 1 and -0.1 becomes 0.
         */
        private float chooseNo(float i){
            return Math.max(Math.min(i,1),0);
        }

        public void setIsSend(boolean isSend){
            this.isSend = isSend;
        }

        /**
         * In portrait the axes are rotated. For example, input (1, 0) gives step (0, -1).
         */
        public void setMoveSp(float x,float y){
            if(mOrientation == ScreenOrientation.PORTRAIT){
                this.stepX = y;
                this.stepY = -x;
            }else {
                this.stepX = x;
                this.stepY = y;
            }
        }
    }

    /**
     * Replays a recorded point list as touch events. Each point is acted on with the next point as
     * its target, and the final null call handles the last point.
     */
    class MorePointThread extends Thread{
        private boolean isDown;
        private PointCoord coord;
        private long clickTime = 50l;
        private int moveTime = 18;
        private PointCoord2 hisPoint;
        public MorePointThread(PointCoord c){
            this.coord = c;
        }
        @Override
        public void run() {
            super.run();
            try {
                for (PointCoord2 p : coord.pointList) {
                    // A runTime of 0 is replaced by 100 so pointMove never divides by zero and
                    // taps still wait.
                    if(p.runTime==0){
                        p.runTime = 100;
                    }
                    if(hisPoint!=null){
                        processMorePoint(p);
                    }

                    hisPoint = p;
                }
                // The last point has no successor, so it is processed with a null target. That
                // lifts a press or drag, while a tap (type 2) is still performed.
                processMorePoint(null);
                setMorePointIsRun(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Key types: 0 lifts, 1 presses and drags to the next point while staying down, 2 taps in
         * place and then waits runTime, 3 drags to the next point and taps there.
         */
        private void processMorePoint(PointCoord2 p2) throws InterruptedException {
            switch (hisPoint.keyType){
                case 0:
                    reMovePoint();
                    break;
                case 1:
                    if(p2==null){
                        reMovePoint();
                        return;
                    }
                    // A drag that is already down continues from the previous segment without a
                    // new press.
                    if(!isDown) {
                        sendMotionEvent(1,new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        isDown = true;
                    }
                    pointMove(p2);
                    break;
                case 2:
                    if(isDown) {
                        sendMotionEvent(2, new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                    }
                        sendMotionEvent(1,new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        Thread.sleep(clickTime);
                        sendMotionEvent(2,new FPoint(hisPoint.x,hisPoint.y));

                    mapModeEventMap.remove("morePointMove");

                    isDown = false;
                    Thread.sleep(hisPoint.runTime);
                    break;
                case 3:
                    if(p2==null){
                        reMovePoint();
                        return;
                    }
                    if(!isDown) {
                        sendMotionEvent(1,new FPoint(hisPoint.x,hisPoint.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        isDown = true;
                    }
                        pointMove(p2);
                        sendMotionEvent(2, new FPoint(p2.x,p2.y));
                        mapModeEventMap.remove("morePointMove");
                        Thread.sleep(clickTime);
                        sendMotionEvent(1,new FPoint(p2.x,p2.y));
                        mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                        Thread.sleep(clickTime);
                        sendMotionEvent(2,new FPoint(p2.x,p2.y));
                        mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    break;
            }
        }

        private void reMovePoint(){
            if(isDown) {
                sendMotionEvent(2,new FPoint(hisPoint.x,hisPoint.y));
                mapModeEventMap.remove("morePointMove");
            }
            setMorePointIsRun(false);
        }

        /**
         * Steps through runTime in 18-unit increments, sleeping 18 ms each step, then sends the
         * exact end point. For example, with runTime 100 moves are sent at 0, 18, 36, 54, 72 and
         * 90, then at the end.
         */
        private void pointMove(PointCoord2 end) throws InterruptedException {
            float x = end.x-hisPoint.x;
            float y = end.y-hisPoint.y;

            float xc = x/hisPoint.runTime;
            float yc = y/hisPoint.runTime;
            int startI = 0;
            while (startI<hisPoint.runTime){
                sendMotionEvent(3,new FPoint(hisPoint.x+startI*xc, hisPoint.y+startI*yc));
                mapModeEventMap.put("morePointMove",hisPoint.x+","+hisPoint.y);
                startI += moveTime;
                // Capping at runTime ends the loop instead of overshooting the segment.
                startI = Math.min(startI,hisPoint.runTime);
                Thread.sleep(moveTime);
            }
            sendMotionEvent(3,new FPoint(end.x, end.y));
            mapModeEventMap.put("morePointMove",end.x+","+end.y);
        }
    }

    /**
     * Pushes the pointer from the d-pad centre toward one direction on each tick.
     */
    class DpadTimer extends CountDownTimer {
        private int keycode;
        private PointCoord coord;
        private int step = 0;

        public DpadTimer(long millisInFuture, long countDownInterval, int keycode, PointCoord coord) {
            // A keycode that is not a d-pad direction leaves keycode at 0 in portrait, so no tick
            // sends anything.
            super(millisInFuture, countDownInterval);

            // In portrait the d-pad directions are rotated by a quarter turn
            if (mOrientation == ScreenOrientation.PORTRAIT) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        this.keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        this.keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                }
            } else {
                this.keycode = keycode;
            }
            this.coord = coord;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The offset grows by a quarter of the radius per tick and stops at the full radius
            // after 4 ticks. For example, with rx 0.2 the second tick is 0.1 from the centre.
            step = Math.min(++step, 4);

            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // dpadPoint keeps the last position sent.
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x + coord.rx * (step * -0.25f), coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x + coord.rx * (step * 0.25f), coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (step * 0.25f)));
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (step * -0.25f)));
                    break;
            }
        }



        @Override
        public void onFinish() {
        }
    }

    /**
     * Ignores changes while there is no app name or while in the background, and only reacts to
     * the music stream.
     */
    private class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context d, Intent intent) {
            LogUtils.d(TAG, "==volumeChangeReceiver-----");
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "==volumeChangeReceiver appName isEmpty -----");

                return;
            }

            if(isBackground){
                return;
            }

            String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                final int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);

                if (streamType == AudioManager.STREAM_MUSIC) {
                    //控收频繁音量变回调
                    mHmcpHandler.removeMessages(22);
                    mHmcpHandler.sendEmptyMessageDelayed(22, 2000);

                }
            }
        }

    }

    /**
     * Tracks network type changes and loss for the running session.
     */
    private class HmNetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d(TAG, "networkReceiver appName isEmpty -----");
                return;
            }
            // In the background only the current type is refreshed, so no switch is reported on
            // return.
            if(isBackground){
                getCurrentNetType();
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                LogUtils.e(TAG, "currentNetType = "+currentNetType);
                if (networkInfo != null && networkInfo.isAvailable()) {
                    int type = networkInfo.getType();
                    LogUtils.e(TAG, "networkReceiver=>TYPE_WIFI== ok ===>" + type);
                    // A Wi-Fi/mobile switch is reported only when the previous type is known to be
                    // the other one.
                    if(type == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE){
                        UiMessageSend(StatusCallbackUtil.getCallbackData(4, ""));
                        CountlyUtil.recordEvent("12018");
                        SendSceneState.networkCuts(mListener, NetWorkState.ISWIFI);
                    }else if(type == ConnectivityManager.TYPE_MOBILE && currentNetType == ConnectivityManager.TYPE_WIFI){
                        UiMessageSend(StatusCallbackUtil.getCallbackData(5, getMetaInfoByKey("tips_change_wifi_to_4g")));
                        CountlyUtil.recordEvent("12017");
                        SendSceneState.networkCuts(mListener, NetWorkState.NOTWIFI);
                    }
                    // Message 0 is sent only when the network was marked down before.
                    if(!isNetworkOk) {
                        mHmcpHandler.sendEmptyMessage(0);
                    }
                    // Any change of type stops a running speed test, since its result would mix
                    // two networks.
                    if(currentNetType != type) {
                        if (mFileDownloadUtil != null) {
                            mFileDownloadUtil.stopSpeedTest();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("status", "stop");
                                object.put("stopByApp", "0");
                                object.put("msg", "network change");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            CountlyUtil.recordEvent("13704", object.toString());
                        }
                    }
                    // Updated only after the comparisons above, which need the previous type.
                    currentNetType = type;

                    ConfigUtil.updateNetInfo(getContext());
                } else {
                    // With no usable network, the flag is cleared so the next available network
                    // triggers message 0.
                    LogUtils.e(TAG, "networkReceiver=>TYPE_WIFI==not ok");
                    isNetworkOk = false;
                    notifyNetworkChanged();
                    if (mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest();

                        JSONObject object = new JSONObject();
                        try {
                            object.put("status", "stop");
                            object.put("stopByApp", "0");
                            object.put("msg", "no network");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CountlyUtil.recordEvent("13704", object.toString());
                    }

                    SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
                }
            }
        }
    }
}
