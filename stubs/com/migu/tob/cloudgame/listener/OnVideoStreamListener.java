// Stand-in for the cloud-game client SDK's video stream listener.
package com.migu.tob.cloudgame.listener;

import com.migu.tob.cloudgame.bean.VideoData;

public interface OnVideoStreamListener {

    void onVideoData(VideoData videoData);
}
