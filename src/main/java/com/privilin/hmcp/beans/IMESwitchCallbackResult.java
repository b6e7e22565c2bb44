/*
 * A plain result holder; result is 0 by default, which reads as a failure until it is set.
 */
package com.privilin.hmcp.beans;

/**
 * The result of an IME switch, given to the switch callback: result 1 for success and 0 for
 * failure, with a code and messages.
 */
public class IMESwitchCallbackResult {
    public int result;
    public String code;
    public String message;
    public String reportMessage;
}
