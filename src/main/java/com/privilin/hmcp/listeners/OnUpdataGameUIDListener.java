/*
 * Outcome of a game UID update: a flag on success, or a message.
 */
package com.privilin.hmcp.listeners;

public interface OnUpdataGameUIDListener {

    void success(boolean flag);

    void fail(String msg);
}
