/*
 * A plain holder of five public strings, all null until they are filled.
 */
package com.privilin.hmcp.beans;

/**
 * An IME list message from the cloud instance.
 */
public class IMEListMessage {
    public String type;
    public String event;
    public String payload;
    public String code;
    public String message;
}
