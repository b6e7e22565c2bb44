/*
 * Mirrors the nested JSON so fastjson fills data.stateChangeReason; a missing data object leaves
 * data null.
 */
package com.privilin.hmcp.beans;

/**
 * Payload of operation 58 (the instance state changed), parsed by fastjson:
 * {"data": {"stateChangeReason": ...}}.
 */
public class StateChangePayload {
    public Data data;

    public static class Data {
        public String stateChangeReason;
    }
}
