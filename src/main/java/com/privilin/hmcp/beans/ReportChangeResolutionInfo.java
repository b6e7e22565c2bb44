/*
 * The immutable source and target of a resolution switch, held as strings: the same four values as
 * the start and end reports, without their extra fields.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of a resolution switch: from and to which resolution.
 */
public class ReportChangeResolutionInfo {
    public final String srcId;
    public final String srcBitRate;
    public final String desId;
    public final String desBitRate;

    public ReportChangeResolutionInfo(String srcId, String srcBitRate, String desId, String desBitRate) {
        this.srcId = srcId;
        this.srcBitRate = srcBitRate;
        this.desId = desId;
        this.desBitRate = desBitRate;
    }
}
