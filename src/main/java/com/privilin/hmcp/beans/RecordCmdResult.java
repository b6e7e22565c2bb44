/*
 * Holds one private parameter string that outside code can read but not set.
 */
package com.privilin.hmcp.beans;

/**
 * A record command from the cloud instance, with the parameters for the microphone recording.
 */
public class RecordCmdResult {
    private String parm;

    public String getParm() {
        return parm;
    }
}
