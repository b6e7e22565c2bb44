// Stand-in for the cloud-game client SDK's session listener.
package com.migu.tob.cloudgame.listener;

public interface OnCloudGameListener {

    void onFirstFrameArrived(long time);

    void onStatus(int code, String msg);

    void onError(int code, String msg);
}
