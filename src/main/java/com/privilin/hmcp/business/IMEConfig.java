/*
 * Keeps track of which IME the cloud instance uses for text input, and tells the listener when
 * that choice changes. parseConfig stores the IME keys from the meta infos and setClientImeType
 * records the client's type. Neither of them sends anything; they only change what later switch
 * messages carry, because setCurrentIMEType is the one method that builds and sends a message.
 */
package com.privilin.hmcp.business;

import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * The IME that the instance's text input goes to: the client's type (-1 none), the IME keys of the
 * meta infos (those starting with "ime_") and the type in use. A change of the type in use goes to
 * the listener as the switch message {"type": "imeSwitch", "imeType": ..., "clientImeType": ...,
 * "config": {...}} for the instance.
 */
public class IMEConfig {
    public interface OnIMETypeChangeListener {
        void onIMETypeChange(int imeType, String switchMessage);
    }

    private final OnIMETypeChangeListener mListener;
    private final HashMap<String, String> mConfig = new HashMap<>();
    private int mClientImeType = -1;
    private int mCurrentIMEType = Constants.CONFIG_IME_TYPE;

    public IMEConfig(OnIMETypeChangeListener listener) {
        mListener = listener;
    }

    public void setClientImeType(int clientImeType) {
        mClientImeType = clientImeType;
    }

    public void parseConfig(HashMap<String, String> metaInfos) {
        // The map is cleared first, so keys from an earlier meta-info set never survive. A null
        // map leaves the config empty and the message then carries an empty config object.
        mConfig.clear();
        if (metaInfos != null) {
            for (Map.Entry<String, String> entry : metaInfos.entrySet()) {
                if (entry.getKey().startsWith("ime_")) {
                    mConfig.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public void setCurrentIMEType(int imeType) {
        // Asking for the type already in use sends nothing, so repeated calls with the same value
        // stay quiet. The starting value Constants.CONFIG_IME_TYPE counts as in use, so a first
        // call with it is also silent.
        if (imeType == mCurrentIMEType) {
            return;
        }
        mCurrentIMEType = imeType;
        JSONObject message = new JSONObject();
        message.put("type", "imeSwitch");
        message.put("imeType", imeType);
        message.put("clientImeType", mClientImeType);
        // The map is serialized by toJSONString just below, so the message carries whatever keys
        // the last parseConfig stored.
        message.put("config", mConfig);
        mListener.onIMETypeChange(imeType, message.toJSONString());
    }
}
