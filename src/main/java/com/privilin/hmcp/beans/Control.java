/*
 * A plain request holder for taking control of a running game; the booleans are false and the
 * strings null until the app sets them.
 */
package com.privilin.hmcp.beans;

/**
 * What the app gives to take control of a running cloud game: the cloud id, pin code and access
 * key, and the client's network location.
 */
public class Control {
    public String clientISP;
    public String clientProvince;
    public String clientCity;
    public boolean isIPV6;
    public boolean cameraOpenPermissionCheck;
    public String cid;
    public String pinCode;
    public String accessKeyID;
    public boolean enableHighBitRate;
}
