/*
 * Holds a code, a uid and a description and serialises itself to JSON in toString, so an instance
 * can be placed straight into a message's payload.
 */
package com.privilin.hmcp.beans;

import com.alibaba.fastjson.JSON;

/**
 * The payload of a message that the SDK itself gives to the app, such as the exit message.
 */
public class MessagePayload {
    public int code;
    public String uid;
    public String description;

    /**
     * The JSON text, e.g. {"code":100,"description":"...","uid":"..."}, since it is used as
     * Message.payload. A null field is left out.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
