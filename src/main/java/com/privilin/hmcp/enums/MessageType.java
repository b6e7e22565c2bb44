/*
 * Two kinds, NORMAL or SYSTEM, chosen per message by the sender.
 */
package com.privilin.hmcp.enums;

/** The kind of a message sent to the game through the access socket. */
public enum MessageType {
    NORMAL,
    SYSTEM
}
