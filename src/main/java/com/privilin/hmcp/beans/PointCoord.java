/*
 * Holds one mapped key and gives a toString for logging.
 */
package com.privilin.hmcp.beans;

import java.util.List;

/**
 * A mapped key: the screen point it touches (x, y), its origin (oX, oY), the stick ranges (rx, ry)
 * and speed (sp), its key code, whether it is an Fn key, and the points of a multi-point gesture.
 */
public class PointCoord {
    public float x;
    public float y;
    public float oX;
    public float oY;
    public float rx;
    public float ry;
    public float sp;
    public int keyCode;
    public boolean isFn;
    public List<PointCoord2> pointList;

    @Override
    public String toString() {
        // pointList is printed with the list's own toString, which calls PointCoord2.toString for
        // each point, or as null when the list is null.
        return "PointCoord{x=" + x + ", y=" + y + ", oX=" + oX + ", oY=" + oY + ", rx=" + rx + ", ry=" + ry
                + ", sp=" + sp + ", keyCode=" + keyCode + ", isFn=" + isFn + ", pointList=" + pointList + "}";
    }
}
