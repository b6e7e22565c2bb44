/*
 * A plain holder of device details; screenInfo is a separate object and stays null unless it is
 * set.
 */
package com.privilin.hmcp.beans;

/**
 * The phone's OS version, brand, model and screen.
 */
public class DeviceInfo {
    public String osVersion;
    public String brand;
    public String model;
    public ScreenInfo screenInfo;

    public static class ScreenInfo {
        public String resolution;
    }
}
