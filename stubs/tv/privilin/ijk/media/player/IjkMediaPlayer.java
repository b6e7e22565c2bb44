// Stand-in for the native media player (tv.privilin.ijk.media.player), which plays an RTMP stream and counts its
// frame rate, bandwidth and decode time: here it only keeps the statistics periods it is given (0 = off).
package tv.privilin.ijk.media.player;

public class IjkMediaPlayer implements IMediaPlayer {
    static int fpsPeriod;
    static int bandWidthPeriod;
    static int bandWidthPeak;
    static int decodeTimePeriod;

    public static void native_startStastics(int fpsPeriod, int bandWidthPeriod, int bandWidthPeak, int decodeTimePeriod) {
        IjkMediaPlayer.fpsPeriod = fpsPeriod;
        IjkMediaPlayer.bandWidthPeriod = bandWidthPeriod;
        IjkMediaPlayer.bandWidthPeak = bandWidthPeak;
        IjkMediaPlayer.decodeTimePeriod = decodeTimePeriod;
    }
}
