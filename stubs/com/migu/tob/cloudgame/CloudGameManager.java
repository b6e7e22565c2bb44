// Stand-in for the cloud-game client SDK's session manager. The SDK talks to a game's server and renders its
// video; this stand-in only keeps the session's state, so that PlayActivity runs and a test can read what it asked:
// startGame reports the first frame on the main thread, the other calls change the state below.
package com.migu.tob.cloudgame;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.migu.tob.cloudgame.bean.GameOption;
import com.migu.tob.cloudgame.listener.OnCloudGameListener;
import com.migu.tob.cloudgame.listener.OnVideoStreamListener;
import com.migu.tob.cloudgame.view.CloudGameView;

import io.xrouter.ContextUtils;

public class CloudGameManager {

    public enum State { IDLE, PLAYING, PAUSED, STOPPED, CLOSED }

    private static final CloudGameManager instance = new CloudGameManager();

    private volatile State state = State.IDLE;
    private GameOption gameOption;
    private OnCloudGameListener cloudGameListener;
    private OnVideoStreamListener videoStreamListener;
    private boolean pcKeyboardShown;
    private boolean pcGamePadVisible;
    private boolean queueExited;

    public static CloudGameManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        ContextUtils.initialize(application);
    }

    public void startGame(Activity activity, GameOption option, CloudGameView view, OnCloudGameListener listener) {
        gameOption = option;
        cloudGameListener = listener;
        videoStreamListener = null;
        pcKeyboardShown = false;
        pcGamePadVisible = false;
        queueExited = false;
        state = State.PLAYING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == State.PLAYING && cloudGameListener == listener) {
                listener.onFirstFrameArrived(SystemClock.uptimeMillis());
            }
        });
    }

    public void registerVideoDataListener(OnVideoStreamListener listener) {
        videoStreamListener = listener;
    }

    public void showPCKeyboard() {
        pcKeyboardShown = true;
    }

    public void setPcGamePadVisible(boolean visible) {
        pcGamePadVisible = visible;
    }

    public void pauseGame() {
        if (state == State.PLAYING) {
            state = State.PAUSED;
        }
    }

    public void resumeGame() {
        if (state == State.PAUSED || state == State.STOPPED) {
            state = State.PLAYING;
        }
    }

    public void stopGame() {
        if (state == State.PLAYING || state == State.PAUSED) {
            state = State.STOPPED;
        }
    }

    public void exitQueue() {
        queueExited = true;
    }

    public void closeGame() {
        state = State.CLOSED;
        cloudGameListener = null;
        videoStreamListener = null;
    }

    public State getState() {
        return state;
    }

    public GameOption getGameOption() {
        return gameOption;
    }

    public OnVideoStreamListener getVideoStreamListener() {
        return videoStreamListener;
    }

    public boolean isPcKeyboardShown() {
        return pcKeyboardShown;
    }

    public boolean isPcGamePadVisible() {
        return pcGamePadVisible;
    }

    public boolean isQueueExited() {
        return queueExited;
    }
}
