/*
 * fastjson fills the public fields by name; data is null when the payload has no data object, and
 * missing numbers stay 0.
 */
package com.privilin.hmcp.beans;

import java.util.List;

/**
 * Payload of the queue operations 1, 6 and 7, parsed by fastjson: {"data": {...}}.
 */
public class CommonPayload {
    public Data data;

    public static class Data {
        public int time;
        public int index;
        public int waitTotalNum;
        public String timeStr;
        public List<Object> queues;
    }
}
