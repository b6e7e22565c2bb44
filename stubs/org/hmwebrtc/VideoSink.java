// Stand-in for the WebRTC library's video sink (org.hmwebrtc), what receives a stream's frames: the SDK's
// renderers are sinks, handed to the adapter (org.webrtc.haima.HmRtcAdapter). No frames flow in the stand-ins.
package org.hmwebrtc;

import android.graphics.Bitmap;

public interface VideoSink {

    void onFrame(Bitmap frame);
}
