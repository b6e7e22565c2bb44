/*
 * Plays one of three bundled sound clips through a single static MediaPlayer, stopping and
 * releasing any clip still playing before a new one starts. PlayActivity uses it for the
 * first-frame tip and the time warnings, and calls stopAudio on teardown.
 */
package com.elvevia.cloud;

import android.media.MediaPlayer;

import io.xrouter.ContextUtils;

public class PlayAudio {

    /**
     * Shared across calls; null when no clip is loaded.
     */
    private static MediaPlayer mediaPlayer;


    // 播放音频流
    public static void playAudioStream(int stat) {
        stopAudio();
        // Any value other than 1, 3 or 4 just stops the current audio and leaves mediaPlayer null.
        switch (stat) {
            case 1:
                mediaPlayer = MediaPlayer.create(ContextUtils.getApplicationContext(), R.raw.m1);
                mediaPlayer.start();
                break;
            case 3:
                mediaPlayer = MediaPlayer.create(ContextUtils.getApplicationContext(), R.raw.m3);
                mediaPlayer.start();
                break;
            case 4:
                mediaPlayer = MediaPlayer.create(ContextUtils.getApplicationContext(), R.raw.tip);
                mediaPlayer.start();
                break;
            default:
                break;
        }
    }

    // 停止音频播放
    public static void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
