/*
 * A mutable holder of the colour mode, 0 by default; setMode accepts any value without a check.
 */
package com.privilin.hmcp.beans;

/**
 * The render colour mode: 0 is NORMAL and 1 is PANDA.
 */
public class ColorMode {
    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
