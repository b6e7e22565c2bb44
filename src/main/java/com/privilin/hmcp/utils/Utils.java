/*
 * Reads the default display's current rotation through the window service.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.view.WindowManager;

public class Utils {

    /** The rotation of the default display: one of Surface.ROTATION_0, _90, _180, _270. */
    public static int getSysOrientationRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }
}
