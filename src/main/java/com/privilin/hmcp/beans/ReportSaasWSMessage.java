/*
 * An immutable report of one access link message; all three values are strings stored as given, so
 * the caller does the Base64 encoding of payload.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of a message from the access link: its type, its operation ("" when it has
 * none) and its payload in Base64.
 */
public class ReportSaasWSMessage {
    public final String type;
    public final String operation;
    public final String payload;

    public ReportSaasWSMessage(String type, String operation, String payload) {
        this.type = type;
        this.operation = operation;
        this.payload = payload;
    }
}
