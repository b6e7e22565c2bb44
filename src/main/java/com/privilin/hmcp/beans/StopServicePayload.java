/*
 * Mirrors the nested JSON so fastjson fills data.endTimeText; a missing data object leaves data
 * null.
 */
package com.privilin.hmcp.beans;

/**
 * Payload of operation 16 (the service stopped for maintenance), parsed by fastjson:
 * {"data": {"endTimeText": ...}}.
 */
public class StopServicePayload {
    public Data data;

    public static class Data {
        public String endTimeText;
    }
}
