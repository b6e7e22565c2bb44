/*
 * Reads the current music-stream volume from the audio service. turnOnSound in the video views
 * stores this value as the current sound level.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.media.AudioManager;

public class VolumeUtils {

    /** The media (music stream) volume, in the device's volume steps. */
    public static int getCurrentMediaVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
