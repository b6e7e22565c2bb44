// Stand-in for the WebRTC adapter's (org.webrtc.haima) permission requester, which the SDK's view registers with
// HmRtcAdapter.registerPermissionHandler; it answers each request through its callback.
package org.webrtc.haima.listeners;

public interface HmPermissionHandler {
    void requestPermission(String permission, HmPermissionCallback callback);
}
