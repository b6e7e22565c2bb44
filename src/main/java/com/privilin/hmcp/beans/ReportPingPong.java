/*
 * The delay is held as a string, so the caller formats the number.
 */
package com.privilin.hmcp.beans;

/**
 * An analytics report of one ping-pong round trip: its delay in ms.
 */
public class ReportPingPong {
    public final String delay;

    public ReportPingPong(String delay) {
        this.delay = delay;
    }
}
