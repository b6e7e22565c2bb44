// Stand-in for the WebRTC adapter's (org.webrtc.haima) camera/microphone permission check, asked before opening one.
package org.webrtc.haima.listeners;

public interface HmPermissionChecker {
    boolean checkPermissionResult(String permission);
}
