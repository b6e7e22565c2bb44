// Stand-in for the WebRTC adapter's (org.webrtc.haima) camera, which the instance may open for a game: there is no
// camera here, only the permission checker it would ask.
package org.webrtc.haima;

import org.webrtc.haima.listeners.HmPermissionChecker;

public class HmCameraWrapper {
    private static final HmCameraWrapper instance = new HmCameraWrapper();

    private HmPermissionChecker permissionChecker;

    public static HmCameraWrapper getInstance() {
        return instance;
    }

    public void registerPermissionChecker(HmPermissionChecker checker) {
        permissionChecker = checker;
    }
}
