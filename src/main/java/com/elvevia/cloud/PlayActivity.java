/*
 * Runs a full-screen, landscape cloud game session on top of the Unity player activity. onCreate
 * reads launch parameters from the Intent into fields, builds a GameOption and hands it with the
 * CloudGameView to the cloud game SDK, which then calls back through onFirstFrameArrived and
 * onStatus. Once the game starts, a single-thread scheduler polls the business server every five
 * seconds with the device id. The reply either ends the session or supplies endTime, which
 * checkTimeLeft compares with the current epoch second to play the three- and one-minute warnings.
 * closePlayer is the shared teardown for the close dialog, fatal status codes, the server reply
 * and onDestroy, so it can run more than once per session.
 */
package com.elvevia.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.migu.tob.cloudgame.CloudGameManager;
import com.migu.tob.cloudgame.bean.GameOption;
import com.migu.tob.cloudgame.bean.VideoData;
import com.migu.tob.cloudgame.listener.OnCloudGameListener;
import com.migu.tob.cloudgame.listener.OnKeyEventListener;
import com.migu.tob.cloudgame.listener.OnVideoStreamListener;
import com.migu.tob.cloudgame.view.CloudGameView;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SDK listener interfaces, so the activity itself receives session status and,
 * after the first frame, video data callbacks.
 */
public class PlayActivity extends UnityPlayerActivity implements OnCloudGameListener,OnVideoStreamListener {

    /**
     * Endpoint paths are appended with no leading slash, so the trailing slash here must stay.
     */
    private static final String serverUrl="http://api.cloudgame.example/";//线上地址

    private String tenantId;
    private String userId;
    private String gameId;
    private String deviceId;
    private String resolution;
    private String startType;
    private String begintime;
    private String tenantSecret;
    private String cloudChannel;
    private String gameChannel;
    /**
     * Read from a string extra; a missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException, which createGameConfig catches and turns into a null GameOption.
     */
    private int InitialRes;

    private CloudGameView cloudGameView;
    private CloudGameManager cloudGameManager;
    /**
     * True while the SDK reports queueing (10051); cleared by the first frame or by 10052.
     * closePlayer calls exitQueue only when it is true.
     */
    private volatile boolean isQueuing = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so showToast and checkTimeLeft use it to hop back from OkHttp threads; closePlayer
     * clears its pending posts.
     */
    private Handler handler = new Handler();

    /**
     * Session end in epoch seconds taken from the poll reply; while it stays -1, checkTimeLeft
     * does nothing.
     */
    long endTime = -1;
    /**
     * One-shot flags, so each warning fires once even though the poll repeats every five seconds.
     */
    boolean isPlayGameOver1=false;
    boolean isPlayGameOver3=false;
    boolean isJoyShow=false;
    List<Integer> dataList = new ArrayList<>();
    /**
     * Lets only the first onFirstFrameArrived call clear queueing and register the video listener.
     */
    private boolean isFirstFrameCallback = false;
    protected Handler mHandler = new Handler();
    /**
     * Created by SendHttpPost and shut down in closePlayer; null until the game starts.
     */
    private ScheduledExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 初始化云游戏SDK
        cloudGameManager = CloudGameManager.getInstance();
        // The SDK is initialised with the application before any view or startGame call uses it.
        cloudGameManager.init(this.getApplication());
        setContentView(R.layout.activity_fullscreen);

        cloudGameView = findViewById(R.id.video_View);

        ImageView gameClose = findViewById(R.id.gameClose);
        gameClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
                // 设置对话框标题
                builder.setTitle("关闭游戏");
                // 设置对话框信息
                builder.setMessage("你确定关闭当前游戏吗？");

                // Confirm tears the session down before finishing; onDestroy later calls
                // closePlayer again.
                builder.setPositiveButton("确认", (dialog, which) -> {
                    closePlayer();
                    finish();
                    // 在这里处理确认按钮点击事件
                    dialog.dismiss(); // 关闭对话框
                });

                builder.setNegativeButton("取消", (dialog, which) -> {
                    // 在这里处理取消按钮点击事件
                    dialog.dismiss(); // 关闭对话框
                });
                builder.create().show();
            }
        });

        ImageView gameKeyboard = findViewById(R.id.gameKeyboard);
        gameKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cloudGameManager.showPCKeyboard();
            }
        });

        ImageView gameJoyboard = findViewById(R.id.gameJoyboard);
        gameJoyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles a local flag instead of reading SDK state, so the first tap shows the
                // on-screen gamepad.
                isJoyShow= !isJoyShow;
                CloudGameManager.getInstance().setPcGamePadVisible(isJoyShow);
            }
        });

        GameOption gameOption = createGameConfig();
        // Null means reading the extras or building the option threw, so the activity finishes
        // before the view or the SDK session is started.
        if (gameOption == null) {
            showToast("缺少启动参数");
            finish();
            return;
        }

        // The view gets its onCreate before startGame attaches the stream to it.
        cloudGameView.onCreate(this);
        startGame(gameOption);
    }

    /**
     * Starts polling: after an initial five-second delay and then every five seconds, posts the
     * device id as form data to gameuserinfo. A positive code in the JSON reply closes the player
     * and finishes the activity; otherwise result.endTime is stored and checkTimeLeft runs. Each
     * call replaces the executor field with a new scheduler.
     */
    void SendHttpPost() {
         executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Polling is skipped only when deviceId is exactly the empty string.
                if(!"".equals(deviceId)) {
                    // 定义POST请求的表单数据
                    String formData = "device=" + deviceId;
                    OkHttpClient okHttpClient = new OkHttpClient();

                    // 将字符串转换为请求体
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), formData);


                    String userGetInfoUrl = serverUrl + "api-business/wx/gameuserinfo";
                    /*创建Request对象*/
                    Request request = new Request.Builder() //创建Request 对象。
                            .url(userGetInfoUrl)//请求的url
                            .post(requestBody)
                            .build();
                    /*创建Call 对象，进行实际的HTTP 请求*/ Call call = okHttpClient.newCall(request);

                    /*异步请求，不阻塞主线程*/ call.enqueue(new Callback() {

                        /*请求失败的时候回调*/

                        @Override
                        public void onFailure(Call call, IOException e) {
                            handleFailure(call, e);
                        }

                        /*收到响应时回调*/
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            /*获取响应结果*/

                            try {
                                // Runs on an OkHttp thread; a non-2xx reply is only logged, and
                                // the scheduler sends the next request anyway.
                                if (!response.isSuccessful()) {//回调的方法执行在子线程。
                                    handleResponse(call, response);
                                } else {
                                    String responseData = response.body().string();
                                    try {

                                        // A non-JSON body is ignored. A JSON array passes this
                                        // check but then fails the JSONObject parse below and ends
                                        // in the catch.
                                        if (isJSONValid(responseData)){
                                            JSONObject jsonObject = new JSONObject(responseData);
                                            long code = jsonObject.getInt("code");
                                            if(code>0){
                                                // This teardown runs on the OkHttp thread, not the
                                                // main thread.
                                                closePlayer();
                                                PlayActivity.this.finish();

                                            }else {
                                                // result is read as a string and parsed again, which
                                                // accepts both a nested object and a JSON-encoded
                                                // string.
                                                JSONObject result = new JSONObject(jsonObject.getString("result"));
                                                endTime = result.getLong("endTime");
                                                checkTimeLeft();

                                            }

                                        }
                                    }catch (JSONException e) {
                                        // JSON解析出现异常，输出错误原因

                                        System.err.println("JSON parsing error: " + e.getMessage());
                                    }
                                }
                            } finally {
                                // Closing in finally releases the connection even when parsing
                                // throws.
                                response.close();
                            }
                        }
                    });
                }

            }
        }, 5, 5, TimeUnit.SECONDS); // 每5秒运行一次
    }

    /**
     * Splits userId at underscores and sends the notice only for a two-part value: part two
     * becomes appid, part one device, with begintime as name and fixed time and type fields.
     */
    void SendMsgToWX(){

        String[] array = userId.split("_");
        if (array.length == 2) {
            OkHttpClient okHttpClient = new OkHttpClient();
            String formData = "appid="+array[1] + "&device=" + array[0]+"&name="+begintime+"&time=3分钟&type=3";
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), formData);
            Request request = new Request.Builder() //创建Request 对象。
                    .url(serverUrl + "api-business/wx/sendTemplate")//请求的url
                    .post(requestBody)
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handleFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        handleResponse(call, response);
                    } else {
                        // The body is read only to consume it; nothing is parsed.
                        response.body().string();
                    }
                }
            });
        }

    }



    //============================================发起云游戏===================================================
    private void startGame(GameOption gameOption) {
        cloudGameView.setBackEventEnable(true);


        // This activity is passed as the status listener, and polling starts right after, without
        // waiting for the first frame.
        CloudGameManager.getInstance().startGame(this, gameOption, cloudGameView, this);
        SendHttpPost();

        cloudGameView.setOnKeyEventListener(new OnKeyEventListener() {
            @Override
            public void onKeyEvent(int keyCode, KeyEvent e) {
                Log.i("OnKeyEventListener", "keyCode:" + keyCode + "\n" + e.toString());
            }
        });
    }

    /**
     * Shows a short toast and returns null when GetStartAppData or the builder throws
     * NullPointerException or NumberFormatException.
     */
    private GameOption createGameConfig() {
        GameOption gameOption = null;



        try {
            GetStartAppData();
            gameOption = new GameOption.Builder()
                    .setTenantId(tenantId)
                    .setTenantSecret(tenantSecret)
                    .setGameId(gameId)
                    .setUserId(userId)
                    .setDeviceId(deviceId)
                    .setStartType(startType)
                    .setGameChannel(gameChannel)
                    .setSiteFlag("线下场所")
                    .build();
        } catch (NullPointerException | NumberFormatException exception) {
            Toast.makeText(this, "请完成输入", Toast.LENGTH_SHORT).show();
        }
        return gameOption;
    }
    //============================================end===================================================


    //============================================获取请求参数===================================================
    void GetStartAppData(){
        // Every value is a String extra, including InitialRes, which is parsed to int; resolution
        // and cloudChannel are stored but not passed to GameOption.
        Intent intent = getIntent();
        tenantId = intent.getStringExtra("tenantId");
        begintime=intent.getStringExtra("begintime");
        tenantSecret = intent.getStringExtra("tenantSecret");
        cloudChannel = intent.getStringExtra("cloudChannel");
        userId = intent.getStringExtra("userId");
        gameId = intent.getStringExtra("gameId");
        deviceId = intent.getStringExtra("deviceId");
        resolution = intent.getStringExtra("resolution");
        gameChannel = intent.getStringExtra("gameChannel");
        InitialRes =Integer.parseInt(intent.getStringExtra("InitialRes"));
        startType = intent.getStringExtra("startType");
    }

    public void showToast(String information){
        // Off the main looper, the call re-posts itself through handler, so SDK and OkHttp
        // callbacks can use it directly.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(() -> showToast(information));
            return;
        }
        Toast toast = Toast.makeText(this,  information, Toast.LENGTH_LONG);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
    //============================================end===================================================
    @Override
    public void onFirstFrameArrived(long l) {
        //第一帧渲染显示到界面
        PlayAudio.playAudioStream(4);
        // The tip sound plays on every call, but clearing the queue state and registering the
        // video listener happen only once.
        if (!isFirstFrameCallback) {
            isQueuing = false;
            isFirstFrameCallback = true;
            mHandler.post(() -> {
            });

            cloudGameManager.registerVideoDataListener(this);
        }
    }

    @Override
    public void onStatus(int code, String msg) {
        // Codes fall into groups: 2014, 12100 and 12102 are ignored; 10012, 10013 and 12093 only
        // show a toast; the listed 20xxx and 22xxx codes, the two queue codes and any unlisted
        // code show the message and close the session. Because the default branch exits, any code
        // not listed here ends the game.
        switch (code) {
            case 2014:
            case 12100:
            case 12102:
                break;
            case 10012:
                showToast( msg);

                break;
            case 10013:

                showToast( msg);
                break;
            case 20100:
            case 20101:
            case 20103:
            case 20107:
            case 20206:
            case 20303:
            case 20304:
            case 20307:
            case 22004:
            case 22006:
            case 22007:
            case 22016:
            case 22017:
            case 22026:
            case 22099:

                ShowErrorAndExit(String.valueOf(code),msg);

                break;

            case 10051:
                // Set before exiting, so closePlayer calls exitQueue for this code.
                isQueuing = true;
                ShowErrorAndExit(String.valueOf(code),msg);
                break;

            case 10052:
                // Cleared first, so closePlayer skips exitQueue.
                isQueuing = false;
                ShowErrorAndExit(String.valueOf(code),msg);
                break;

            case 12093:
                showToast( msg);
                break;
            default:

                ShowErrorAndExit(String.valueOf(code), "其他异常 [" + code + "]    " + msg);

                break;
        }
    }


    @Override
    protected void onStop() {
        // Stops the SDK game each time the activity stops being visible, on top of the pause in
        // onPause.
        super.onStop();
        // 停止游戏
        if (cloudGameManager != null)
            cloudGameManager.stopGame();
    }

    /**
     * Shows the message, then tears down and finishes. It can run off the main thread, in which
     * case showToast re-posts the toast.
     */
    void ShowErrorAndExit(String errorCode,String message){

        showToast(message);

        closePlayer();
        finish();
    }

    @Override
    public void onError(int code, String msg) {
        handler.post(() -> {
        });
    }

    @Override
    public void onVideoData(VideoData videoData) {
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cloudGameManager != null)
            cloudGameManager.resumeGame();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cloudGameManager != null)
            cloudGameManager.pauseGame();

    }


    /**
     * Only logs; the status and body of the response are not inspected.
     */
    private void handleResponse(Call call, Response response) {
        // 处理请求失败的逻辑
        Log.i("handleResponse = ","");
    }
    private void handleFailure(Call call, IOException e) {
        // 处理请求失败的逻辑
        Log.i("RequestFailed: ", e.getMessage());
    }


     /**
      * Called from the OkHttp thread after each poll, so it re-posts itself to the main looper
      * before it touches the flags.
      */
     void checkTimeLeft(){
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(() -> checkTimeLeft());
            return;
        }
        if(endTime!=-1)
        {
            // Example: with endTime 1000 and now 830, secondsLeft is 170, which is under 180 and
            // over 30, so the three-minute warning fires. At 50 left, the one-minute warning
            // fires. At 30 or less, neither fires. A first poll at 50 fires both in one pass, and
            // the one-minute clip replaces the three-minute one.
            long secondsLeft= endTime-getCurrentTime();

            if(secondsLeft < 60*3)
            {
                if(secondsLeft > 60/2 && isPlayGameOver3==false)
                {
                    isPlayGameOver3=true;
             PlayAudio.playAudioStream(3);
                    showToast("游戏时长仅剩3分钟,右上角扫码续费游戏不中断！");
                    SendMsgToWX();
                }

                if(secondsLeft < 60 && secondsLeft > 60/2 && isPlayGameOver1==false)
                {
                    isPlayGameOver1=true;
             PlayAudio.playAudioStream(1);
                    showToast("游戏时长仅剩1分钟,右上角扫码续费游戏不中断！");
                }
            }

        }
    }

    /**
     * Adds the UTC zone's offset, which is zero, so the result is plain Unix seconds, the unit
     * endTime is compared in.
     */
    long getCurrentTime(){

 // 获取当前时间
        Date currentDate = new Date();

  // 获取UTC时区对象
        TimeZone timeZone = TimeZone.getTimeZone("UTC");

  // 将当前时间转换为UTC时间
        long utcTimeMillis = currentDate.getTime() + timeZone.getOffset(currentDate.getTime());

  // 将毫秒转换为秒

        return  utcTimeMillis / 1000;

    }


    /**
     * Returns true if the text parses as either a JSON object or a JSON array; the parsed objects
     * are thrown away.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // 如果不是有效的JSON对象，尝试将其作为数组
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                // 无法解析为JSON对象或JSON数组
                return false;
            }
        }
        // 解析成功
        return true;
    }

    @Override
    protected void onDestroy() {
        // closePlayer runs again here even after the dialog or an error path ran it, and
        // cloudGameView.onDestroy is called a second time after the call inside closePlayer.
        super.onDestroy();

        closePlayer();
        if (cloudGameView != null)
            cloudGameView.onDestroy();
    }

    void closePlayer(){

        // Order matters: pending main-thread posts are dropped first, so queued toasts or time
        // checks cannot run after teardown. The queue is then left if still queuing and the poll
        // scheduler is shut down so no new requests start. Finally the audio and the SDK game are
        // closed and RESULT_OK is set for the caller.
        handler.removeCallbacksAndMessages(null);
        if (cloudGameView != null)
            cloudGameView.onDestroy();

        if (isQueuing) {
            CloudGameManager.getInstance().exitQueue();
        }
        if (executor != null){
            executor.shutdown();

        }
        PlayAudio.stopAudio();
        CloudGameManager.getInstance().closeGame();
        setResult(Activity.RESULT_OK, new Intent());
    }
}
