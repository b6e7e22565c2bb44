/*
 * flag stays false when the answer lacks it.
 */
package com.privilin.hmcp.beans;

/**
 * The "data" object of the keep-alive answers (operations 41 and 43), parsed by fastjson:
 * {"flag": true}.
 */
public class KeepAlivePayload {
    public boolean flag;
}
