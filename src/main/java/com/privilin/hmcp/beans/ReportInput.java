/*
 * An immutable single-value report; the address is stored exactly as passed, so the caller does
 * the encoding.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report naming the (URL-encoded) input link address.
 */
public class ReportInput {
    public final String inputUrl;

    public ReportInput(String inputUrl) {
        this.inputUrl = inputUrl;
    }
}
