// Stand-in for the native media player (tv.privilin.ijk.media.player), which plays an RTMP stream and counts its
// frame rate, bandwidth and decode time. A native player is a renderer, so this one decodes nothing: prepareAsync
// connects to the data source's host and port (rtmp 1935, http 80, https 443 unless given) on a worker thread, and
// on the main thread it reports prepared, then rendering start after start() (video with a display, else audio),
// and an IO error when it can't connect or the peer closes while it is not stopped. It keeps its playing state and
// volume, and the statistics periods it is given (0 = off, else seconds). While a video player plays, it reports
// through CcallJava, as the native player does: each chunk it reads as a frame delay record timed by its
// connection's handshake, and, each bandwidth period, the bits it read in that period (type 0, frame size "").
// It reports no frame rate or decode time, since it decodes nothing.
package tv.privilin.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.utils.CcallJava;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    static int fpsPeriod;
    static int bandWidthPeriod;
    static int bandWidthPeak;
    static int decodeTimePeriod;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String path;
    private volatile Socket socket;
    private volatile boolean playing;
    private volatile boolean stopped;
    private boolean display;
    private float volume = 1f;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;

    public static void native_startStastics(int fpsPeriod, int bandWidthPeriod, int bandWidthPeak, int decodeTimePeriod) {
        IjkMediaPlayer.fpsPeriod = fpsPeriod;
        IjkMediaPlayer.bandWidthPeriod = bandWidthPeriod;
        IjkMediaPlayer.bandWidthPeak = bandWidthPeak;
        IjkMediaPlayer.decodeTimePeriod = decodeTimePeriod;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        Uri uri = Uri.parse(path);
        if (uri.getHost() == null) {
            throw new IOException("no host in " + path);
        }
        this.path = path;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder != null;
    }

    @Override
    public void setSurface(Surface surface) {
        display = surface != null;
    }

    @Override
    public void prepareAsync() {
        final Uri uri = Uri.parse(path);
        new Thread(() -> {
            try {
                Socket connection = new Socket();
                long sentAt = System.currentTimeMillis();
                connection.connect(new InetSocketAddress(uri.getHost(), port(uri)), CONNECT_TIMEOUT_MS);
                FrameDelayInfo delay = new FrameDelayInfo(sentAt, System.currentTimeMillis());
                socket = connection;
                post(() -> {
                    if (preparedListener != null) {
                        preparedListener.onPrepared(this);
                    }
                });
                try (InputStream in = connection.getInputStream()) {
                    read(in, delay);
                }
                ioError();
            } catch (IOException e) {
                ioError();
            }
        }, "IjkMediaPlayer").start();
    }

    /** Reads the stream to its end, reporting frame delays and bandwidth while this video player plays. */
    private void read(InputStream in, FrameDelayInfo delay) throws IOException {
        byte[] buffer = new byte[8192];
        long bits = 0;
        long periodStart = System.currentTimeMillis();
        int count;
        while ((count = in.read(buffer)) >= 0) {
            if (!playing || !display) {
                continue;
            }
            post(() -> CcallJava.onFrameDelayInfo(delay));
            long now = System.currentTimeMillis();
            bits += count * 8L;
            if (bandWidthPeriod <= 0) {
                bits = 0;
                periodStart = now;
            } else if (now - periodStart >= bandWidthPeriod * 1000L) {
                final long periodBits = bits;
                post(() -> CcallJava.onStasticInfo(0, periodBits, ""));
                bits = 0;
                periodStart = now;
            }
        }
    }

    @Override
    public void start() {
        playing = true;
        final int what = display ? MEDIA_INFO_VIDEO_RENDERING_START : MEDIA_INFO_AUDIO_RENDERING_START;
        post(() -> {
            if (playing && infoListener != null) {
                infoListener.onInfo(this, what, 0);
            }
        });
    }

    @Override
    public void stop() {
        playing = false;
        stopped = true;
        close();
    }

    @Override
    public void release() {
        stop();
        preparedListener = null;
        infoListener = null;
        errorListener = null;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setVolume(float left, float right) {
        // The stub keeps only the left volume and plays no sound, so this changes no output,
        // unlike the native player, which applies the left and right values to its two audio
        // channels.
        volume = left;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    private void ioError() {
        post(() -> {
            playing = false;
            if (errorListener != null) {
                errorListener.onError(this, MEDIA_ERROR_IO, 0);
            }
        });
    }

    /** Runs on the main thread unless the player was stopped or released. */
    private void post(Runnable event) {
        mainHandler.post(() -> {
            if (!stopped) {
                event.run();
            }
        });
    }

    private void close() {
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static int port(Uri uri) {
        if (uri.getPort() > 0) {
            return uri.getPort();
        }
        return "https".equals(uri.getScheme()) ? 443 : "http".equals(uri.getScheme()) ? 80 : 1935;
    }
}
