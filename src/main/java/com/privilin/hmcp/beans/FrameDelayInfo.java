package com.privilin.hmcp.beans;

/**
 * A frame delay record of the native rtmp player, from CcallJava. The views only pass it on (to
 * RtmpVideoDelayInfo) and log it, so it declares no members of its own.
 */
public class FrameDelayInfo {
}
