/*
 * A plain holder of the older gamepad layout: each field is the screen point that one button or
 * stick maps to, and is null when the layout leaves it out.
 */
package com.privilin.hmcp.beans;

/**
 * The gamepad layout of the older mapping format: the screen point each button and stick maps to,
 * and the key code of the Fn button.
 */
public class ButtonMappings {
    public PointCoord trackBallL;
    public PointCoord trackBallR;
    public PointCoord buttonDirection;
    public PointCoord buttonA;
    public PointCoord buttonB;
    public PointCoord buttonX;
    public PointCoord buttonY;
    public PointCoord buttonL1;
    public PointCoord buttonR1;
    public PointCoord buttonL2;
    public PointCoord buttonR2;
    public PointCoord buttonUp;
    public PointCoord buttonDown;
    public PointCoord buttonLeft;
    public PointCoord buttonRight;
    /**
     * Holds a key code, not a point, and is 0 when unset, unlike the PointCoord fields above.
     */
    public int buttonFn;
}
