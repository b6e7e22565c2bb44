/*
 * Captures microphone audio with one shared AudioRecord and a reader thread. start parses the
 * format, reuses or rebuilds the recorder, starts it and launches the thread. The thread copies
 * each read into a new array for the listener until mRecording is cleared. stop clears the flag,
 * waits briefly for the thread, stops the recorder and releases it if asked. start and stop are
 * synchronized on the single instance, so they never run at the same time.
 */
package com.privilin.hmcp.business;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.utils.LogUtils;

import java.util.Arrays;

/**
 * Records the microphone for the cloud instance: 16-bit PCM at the record command's parameters
 * ({"sampleRate": 16000, "channels": 1} by default), read on a thread and handed chunk by chunk
 * to the RecordDataListener.
 */
public class RecordHelper {
    private static final String TAG = "RecordHelper";
    private static final RecordHelper sInstance = new RecordHelper();

    public interface RecordDataListener {
        void onData(byte[] data);
    }

    private volatile RecordDataListener mListener;
    private AudioRecord mRecord;
    private Thread mThread;
    /**
     * Written under the lock by start and stop, and read without the lock by the reader thread.
     * volatile makes the false written by stop visible, so the loop ends.
     */
    private volatile boolean mRecording;

    public static RecordHelper getsInstance() {
        return sInstance;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        mListener = listener;
    }

    /** Starts recording with parm's format; does nothing while recording or without the microphone. */
    public synchronized void start(String parm) {
        if (mRecording) {
            return;
        }
        JSONObject format = new JSONObject();
        try {
            if (!TextUtils.isEmpty(parm)) {
                format = JSON.parseObject(parm);
            }
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "bad record parm " + parm);
        }
        // Missing keys fall back to defaults: no sampleRate gives 16000, and any channels value
        // other than 2, including none, gives mono. A parm that is not JSON keeps the empty
        // object, so both defaults apply.
        int sampleRate = format.containsKey("sampleRate") ? format.getIntValue("sampleRate") : 16000;
        int channels = format.getIntValue("channels") == 2 ? 2 : 1;
        // A kept recorder is reused only when its rate and channel count match the request.
        // Otherwise it is released here and rebuilt below.
        if (mRecord != null && (mRecord.getSampleRate() != sampleRate || mRecord.getChannelCount() != channels)) {
            mRecord.release();
            mRecord = null;
        }
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // The buffer holds at least 40 ms of audio. At 16000 Hz mono that is 16000 * 1 * 2 / 25 =
        // 1280 bytes, unless the platform minimum is larger.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
                sampleRate * channels * 2 / 25);
        try {
            if (mRecord == null) {
                mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            // A recorder that could not get the microphone comes back uninitialised instead of
            // throwing. This check turns that case into the failure path below.
            if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not initialised");
            }
            mRecord.startRecording();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "record start failed: " + e.getMessage());
            // On failure the recorder is released and mRecording stays false, so the next start
            // tries again from scratch.
            if (mRecord != null) {
                mRecord.release();
                mRecord = null;
            }
            return;
        }
        mRecording = true;
        // Captured in a local so that the thread keeps reading from this recorder even if the
        // field is later set to another one or to null.
        final AudioRecord record = mRecord;
        mThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (mRecording) {
                int read = record.read(buffer, 0, buffer.length);
                RecordDataListener listener = mListener;
                if (read > 0 && listener != null) {
                    // Each chunk is copied at its exact length, so the listener may keep it while
                    // the buffer is reused for the next read.
                    listener.onData(Arrays.copyOf(buffer, read));
                } else if (read < 0) {
                    LogUtils.e(TAG, "record read error " + read);
                    break;
                }
            }
        }, "HmcpRecord");
        mThread.start();
    }

    /** Stops recording, if it runs; release also frees the microphone, else the next start with the same format reuses it. */
    public synchronized void stop(boolean release) {
        mRecording = false;
        if (mThread != null) {
            try {
                // Waits at most one second for the reader to see the cleared flag and leave its
                // loop.
                mThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        if (mRecord != null) {
            // The recorder's stop() is called only while it is recording, so calling stop twice,
            // or after a failed start, skips it.
            if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mRecord.stop();
            }
            if (release) {
                mRecord.release();
                mRecord = null;
            }
        }
    }
}
