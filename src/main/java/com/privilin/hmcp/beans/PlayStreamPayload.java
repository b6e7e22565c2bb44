/*
 * A wrapper whose data is null when the payload has no data object.
 */
package com.privilin.hmcp.beans;

/**
 * Payload of the stream operations (4, 5, 35, 36, 37, 40, 45, 52, 54, 55, 57, 62 and others), parsed by
 * fastjson: {"data": {...}}.
 */
public class PlayStreamPayload {
    public PlayStreamPayloadData data;
}
