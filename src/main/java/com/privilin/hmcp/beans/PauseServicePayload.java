/*
 * Filled by name; data, or timeStr within it, stays null when the payload lacks it.
 */
package com.privilin.hmcp.beans;

/**
 * Payload of operation 14 (the service will pause), parsed by fastjson: {"data": {"timeStr": ...}}.
 */
public class PauseServicePayload {
    public Data data;

    public static class Data {
        public String timeStr;
    }
}
