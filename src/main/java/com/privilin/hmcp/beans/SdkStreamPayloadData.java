/*
 * Carries one boxed flag, so a field missing from the JSON stays apart from an explicit false.
 */
package com.privilin.hmcp.beans;

/**
 * The SDK part of the stream data, parsed by fastjson. realTimeHighBitrateEnable is null unless
 * high bit rate is on.
 */
public class SdkStreamPayloadData {
    public Boolean realTimeHighBitrateEnable;
}
