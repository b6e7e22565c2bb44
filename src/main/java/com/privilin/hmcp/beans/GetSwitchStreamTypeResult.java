/*
 * An answer holder filled by name; addressInfo uses the same data type as the stream operations,
 * so its fields read the same way.
 */
package com.privilin.hmcp.beans;

/**
 * The answer to a switch stream type request: the instance's pooling ("PooledWithRestart",
 * "PooledWithoutRestart" or "NotPooled") and the stream addresses to switch to.
 */
public class GetSwitchStreamTypeResult {
    public String apkType;
    public PlayStreamPayloadData addressInfo;
}
