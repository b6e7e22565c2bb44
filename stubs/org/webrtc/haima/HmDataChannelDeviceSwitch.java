// Stand-in for the WebRTC adapter's (org.webrtc.haima) data-channel switch: data channels are on for a cloud id
// whose bucket (its hash mod 100) is below the enabled percentage; off until both are set.
package org.webrtc.haima;

public class HmDataChannelDeviceSwitch {
    private static final HmDataChannelDeviceSwitch instance = new HmDataChannelDeviceSwitch();

    private volatile String cloudId;
    private volatile int enablePercent;

    public static HmDataChannelDeviceSwitch getInstance() {
        return instance;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setEnablePara(String percent) {
        try {
            enablePercent = Integer.parseInt(percent.trim());
        } catch (RuntimeException e) {
            enablePercent = 0;
        }
    }

    public boolean isDataChannelEnable() {
        String id = cloudId;
        return id != null && Math.floorMod(id.hashCode(), 100) < enablePercent;
    }
}
