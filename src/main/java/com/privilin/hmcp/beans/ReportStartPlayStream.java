/*
 * An immutable report of a stream's start; its values are strings, like the matching fields of
 * ResolutionInfo.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report that a stream starts: its resolution id, bit rate and frame rate.
 */
public class ReportStartPlayStream {
    public final String resolutionId;
    public final String bitRate;
    public final String frameRate;

    public ReportStartPlayStream(String resolutionId, String bitRate, String frameRate) {
        this.resolutionId = resolutionId;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }
}
