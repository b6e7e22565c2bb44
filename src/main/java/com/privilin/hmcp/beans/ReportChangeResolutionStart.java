/*
 * An immutable report of the start of an automatic switch, carrying the same four source and
 * target values as ReportChangeResolutionInfo plus four auto-switch settings, all as strings.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of the start of an automatic resolution switch: from and to which
 * resolution, and the auto-switch settings in force.
 */
public class ReportChangeResolutionStart {
    public final String srcId;
    public final String srcBitRate;
    public final String desId;
    public final String desBitRate;
    public final String autoSwitchDuration;
    public final String autoSwitchFrozenTime;
    public final String autoSwitchDetectInterval;
    public final String delayThresholdPercent;

    /**
     * The parameters run source id, source bit rate, target id, target bit rate, then duration,
     * frozen time, detect interval and threshold percent; all are strings, so arguments passed in
     * the wrong order still compile.
     */
    public ReportChangeResolutionStart(String srcId, String srcBitRate, String desId, String desBitRate,
                                       String autoSwitchDuration, String autoSwitchFrozenTime,
                                       String autoSwitchDetectInterval, String delayThresholdPercent) {
        this.srcId = srcId;
        this.srcBitRate = srcBitRate;
        this.desId = desId;
        this.desBitRate = desBitRate;
        this.autoSwitchDuration = autoSwitchDuration;
        this.autoSwitchFrozenTime = autoSwitchFrozenTime;
        this.autoSwitchDetectInterval = autoSwitchDetectInterval;
        this.delayThresholdPercent = delayThresholdPercent;
    }
}
