// Stand-in for the WebRTC adapter's (org.webrtc.haima) camera configuration: whether the permission is checked
// each time the camera opens.
package org.webrtc.haima;

public class HmCameraConfig {
    public boolean permissionCheckEachTimeLocal;
}
