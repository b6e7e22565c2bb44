package com.privilin.hmcp.beans;

/**
 * A message for the instance ws-server link. The views only obtain one and hand it to the
 * WsMessageManager, so it declares no members of its own.
 */
public class BaseWsMessage {
}
