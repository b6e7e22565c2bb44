/*
 * A mutable check result; requestAllow is false by default, so a check that was never set refuses
 * the request.
 */
package com.privilin.hmcp.beans;

/**
 * Whether a request may be sent now, and why not.
 */
public class RequestPreCheck {
    public boolean requestAllow;
    public String msg;

    @Override
    public String toString() {
        return "RequestPreCheck{requestAllow=" + requestAllow + ", msg=" + msg + "}";
    }
}
