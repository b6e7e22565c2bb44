/*
 * A report of a finished resolution switch; the ids and bit rates are final, and only interval is
 * not.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of the end of a resolution switch: from and to which resolution, and how
 * long it took in ms ("-1" when it failed).
 */
public class ReportChangeResolutionEnd {
    public final String srcId;
    public final String srcBitRate;
    public final String desId;
    public final String desBitRate;
    /**
     * Not final, so it can be changed after construction, e.g. set to "-1".
     */
    public String interval;

    public ReportChangeResolutionEnd(String srcId, String srcBitRate, String desId, String desBitRate, String interval) {
        this.srcId = srcId;
        this.srcBitRate = srcBitRate;
        this.desId = desId;
        this.desBitRate = desBitRate;
        this.interval = interval;
    }
}
