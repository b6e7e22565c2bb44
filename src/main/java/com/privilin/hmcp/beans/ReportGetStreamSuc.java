/*
 * An immutable pair; streamType is stored as given, and the constructor does not check that it is
 * "webrtc" or "rtmp".
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report that the stream addresses arrived: a description of them and the stream type
 * ("webrtc" or "rtmp").
 */
public class ReportGetStreamSuc {
    public final String info;
    public final String streamType;

    public ReportGetStreamSuc(String info, String streamType) {
        this.info = info;
        this.streamType = streamType;
    }
}
