// Stand-in for the WebRTC adapter's (org.webrtc.haima) registry of data-channel devices: HmRtcAdapter adds the
// input device ("PrivilinInput") while its connection is up and data channels are enabled.
package org.webrtc.haima;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HmDataChannelManager {
    static final String INPUT_DEVICE = "PrivilinInput";

    private static final HmDataChannelManager instance = new HmDataChannelManager();

    final Map<String, Object> devices = new ConcurrentHashMap<>();

    public static HmDataChannelManager getInstance() {
        return instance;
    }

    public Object getHmDCDeviceByName(String name) {
        return devices.get(name);
    }
}
