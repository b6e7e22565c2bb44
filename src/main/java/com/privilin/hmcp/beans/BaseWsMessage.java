/*
 * A plain carrier of one message for the ws-server link; all four public fields start null.
 */
package com.privilin.hmcp.beans;

/**
 * A message for the instance ws-server link: the app's text, its type (TEXT or BINARY) and the cloud
 * id and access key of the play it belongs to.
 */
public class BaseWsMessage {
    public String type;
    public String cloudId;
    public String accessKeyId;
    public String message;
}
