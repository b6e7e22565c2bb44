// Stand-in for the WebRTC adapter's (org.webrtc.haima) cloud switches: a switch answers the default it is given
// unless the cloud configuration, read through the EnvVariableReader of the adapter's last Configuration, holds
// "true"/"1" or "false"/"0" for its key.
package org.webrtc.haima;

public class HmRtcSdkCloudCfg {
    private final String key;
    private final boolean defaultValue;

    public HmRtcSdkCloudCfg(String key, boolean defaultValue, String cloudId) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean isEnable() {
        HmRtcAdapter.EnvVariableReader reader = HmRtcAdapter.envReader;
        String value = reader != null ? reader.getStringValue(key, null) : null;
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }
}
