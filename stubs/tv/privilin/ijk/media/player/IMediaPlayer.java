// Stand-in for the native media player's interface (tv.privilin.ijk.media.player): only its error listener.
package tv.privilin.ijk.media.player;

public interface IMediaPlayer {

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);

        boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg);
    }
}
