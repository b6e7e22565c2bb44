// Stand-in for the WebRTC adapter's (org.webrtc.haima) answer to a permission request.
package org.webrtc.haima.listeners;

public interface HmPermissionCallback {
    void handlePermissionResult(boolean isGranted);
}
