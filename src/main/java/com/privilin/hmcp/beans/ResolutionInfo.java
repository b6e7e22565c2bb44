/*
 * All fields are strings, numbers included, so callers must parse bitRate or frameRate before
 * using them as numbers.
 */
package com.privilin.hmcp.beans;

/**
 * One resolution the game offers: its id, bit rates, frame rate and size ("1920x1080"), and
 * whether it is the default ("1").
 */
public class ResolutionInfo {
    public String id;
    public String bitRate;
    public String peakBitRate;
    public String defaultChoice;
    public String frameRate;
    public String resolution;
}
