/*
 * An immutable report holder; both strings are kept exactly as given, null included.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of an error: its code and message.
 */
public class ReportBaseError {
    public final String errorCode;
    public final String errorMessage;

    public ReportBaseError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
