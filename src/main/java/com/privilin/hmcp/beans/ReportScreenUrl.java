/*
 * An immutable single address, stored as passed, so the caller encodes it.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report naming the (URL-encoded) ws-server link address.
 */
public class ReportScreenUrl {
    public final String screenUrl;

    public ReportScreenUrl(String screenUrl) {
        this.screenUrl = screenUrl;
    }
}
