/*
 * An immutable report of a failed start; all of its values are fixed at construction.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of a failed start: the error code and message, how often it was retried, a
 * detail text, and whether the app stopped it (1) or not (0).
 */
public class ReportBaseFailed {
    public final String errorCode;
    public final String errorMessage;
    public final int retryCount;
    public final String detail;
    /**
     * An int rather than a boolean, so the report carries 1 or 0; the constructor does not check
     * the value.
     */
    public final int stopByApp;

    public ReportBaseFailed(String errorCode, String errorMessage, int retryCount, String detail, int stopByApp) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.retryCount = retryCount;
        this.detail = detail;
        this.stopByApp = stopByApp;
    }
}
