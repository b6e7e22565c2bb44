/*
 * Two constants, ENTER_FRONT and QUEUE_COMPLETE, naming the kinds of this cancel.
 */
package com.privilin.hmcp.enums;

public enum ExitQueueInBGCancelType {
    ENTER_FRONT,
    QUEUE_COMPLETE
}
