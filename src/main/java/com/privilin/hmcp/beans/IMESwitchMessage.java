/*
 * type is public, while event, code and message are private and have setters but no getters, so
 * code outside this class can write them but cannot read them.
 */
package com.privilin.hmcp.beans;

/**
 * An IME switch message from the cloud instance.
 */
public class IMESwitchMessage {
    public String type;
    private String event;
    private String code;
    private String message;

    public void setEvent(String event) {
        this.event = event;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
