package com.privilin.hmcp.beans;

/**
 * Extra data that the app passes to the request manager. The views only store and forward it, so
 * it declares no members of its own.
 */
public class IntentExtraData {
}
