// Stand-in for the WebRTC adapter's (org.webrtc.haima) error kinds; the stand-in adapter reports none.
package org.webrtc.haima.enums;

public enum RtcErrorType {
}
