/*
 * Filled by the app; the WebRTC fields and the RTMP fields are independent groups, and orientation
 * and the strings stay null until set.
 */
package com.privilin.hmcp.beans;

import com.privilin.hmcp.enums.ScreenOrientation;

/**
 * Stream addresses for playing without the cloud service: signal, coturn and room for WebRTC,
 * video and audio URLs for RTMP.
 */
public class PlayTestData {
    public String signal;
    public String coturn;
    public String roomId;
    public String videoUrl;
    public String audioUrl;
    public String inputUrl;
    public String screenUrl;
    public boolean dataChannelInput;
    public ScreenOrientation orientation;
}
