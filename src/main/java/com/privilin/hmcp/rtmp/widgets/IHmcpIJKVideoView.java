/*
 * Contract for a player view: play a URL with a stream type, stop, report whether it is playing,
 * take a listener and release.
 */
package com.privilin.hmcp.rtmp.widgets;

public interface IHmcpIJKVideoView {
    /**
     * 播放url
     */
    void startPlay(String url,String streamType);

    /**
     * 停止播放
     */
    void stopPlay();

    /**
     * 设置监听器
     */
    void setHmcpIJKVideoViewListener(HmcpIJKVideoViewListener listener);

    /**
     * 释放
     */
    void release();

    /**
     * 是否在播放
     */
    boolean isPlaying();

}
