/*
 * Fields are filled by name; a missing ack stays 0, which reads as an ordinary message rather than
 * an ack.
 */
package com.privilin.hmcp.beans;

/**
 * A message on the access link, parsed by fastjson: {"type": 2, "payload": "...", "ack": 0}. Type 2
 * carries an operation in its JSON payload; a nonzero ack marks the server's ack of a message sent.
 */
public class Message {
    public int type;
    public String payload;
    public int ack;
}
