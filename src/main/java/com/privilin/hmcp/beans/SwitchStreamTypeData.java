/*
 * A plain carrier of public fields with no behaviour of its own. Every field keeps its Java
 * default until the view sets it, so type, playData, cloudPlayInfo and clientImeType may be null.
 */
package com.privilin.hmcp.beans;

/**
 * What a view hands over when the stream type changes: the cloud id, the new type ("RTMP" or
 * "WEBRTC"), the instance's pooling, the stream addresses, the play status so far, the high bit
 * rate setting and the client IME type.
 */
public class SwitchStreamTypeData {
    public String mCloudId;
    public String type;
    public int apkType;
    public PlayStreamPayloadData playData;
    public CloudPlayInfo cloudPlayInfo;
    public boolean enableHighBitrate;
    public ClientImeType clientImeType;
}
