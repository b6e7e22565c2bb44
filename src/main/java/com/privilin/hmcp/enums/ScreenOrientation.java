/*
 * The two screen orientations a session can take.
 */
package com.privilin.hmcp.enums;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
