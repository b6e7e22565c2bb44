/*
 * Robolectric shadow of Display whose getRectSize shrinks the reported frame by keyboardHeight.
 * The field is static, so one value applies to every shadowed Display.
 */
package com.privilin.hmcp.utils;

import android.graphics.Rect;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * A soft keyboard of keyboardHeight px covering the bottom of the visible display frame, which
 * Robolectric's views take from the display's rect size.
 */
@Implements(Display.class)
public class ShadowKeyboardDisplay extends ShadowDisplay {
    /**
     * Tests in this package set this field directly. At 0 the frame is the full display.
     */
    static int keyboardHeight;

    @RealObject
    private Display display;

    @Implementation
    protected void getRectSize(Rect outRect) {
        // For example, a 1080x1920 display with keyboardHeight 800 gives a 1080x1120 rect. The
        // width and the top-left corner are unchanged.
        outRect.set(0, 0, display.getWidth(), display.getHeight() - keyboardHeight);
    }
}
