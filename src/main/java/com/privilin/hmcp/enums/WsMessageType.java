/*
 * WsMessageManager sends BINARY as the UTF-8 bytes of the JSON, and any other value as text.
 */
package com.privilin.hmcp.enums;

/** The frame kind of a message sent to the instance's ws server. */
public enum WsMessageType {
    TEXT,
    BINARY
}
