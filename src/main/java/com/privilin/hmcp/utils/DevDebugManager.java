/*
 * Loads the developer switches once, on the first getInstance, from a JSON file under the external
 * storage root. The parsed DevDebugConfig is then handed out for the rest of the process, so edits
 * to the file take effect only after a restart. Any read or parse failure, or a file that parses
 * to nothing, falls back to a default config with both switches off and a zero delay.
 */
package com.privilin.hmcp.utils;

import android.os.Environment;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Developer switches, read once from hmcp/dev_debug.json on the external storage, e.g.
 * {"notConnectWsService": false, "delayConnectWsService": true, "delayConnectWsServiceTime": 3000}.
 * Without the file every switch is off.
 */
public class DevDebugManager {
    private static final String TAG = "DevDebugManager";
    private static final String CONFIG_FILE = "hmcp/dev_debug.json";
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DevDebugManager sInstance;
    private final DevDebugConfig mDevDebugConfig;

    private DevDebugManager() {
        // The file is read in the constructor, so the first caller of getInstance does the file
        // access on its own thread.
        mDevDebugConfig = load(new File(Environment.getExternalStorageDirectory(), CONFIG_FILE));
    }

    public static DevDebugManager getInstance() {
        if (sInstance == null) {
            synchronized (DevDebugManager.class) {
                if (sInstance == null) {
                    sInstance = new DevDebugManager();
                }
            }
        }
        return sInstance;
    }

    public DevDebugConfig getDevDebugConfig() {
        return mDevDebugConfig;
    }

    private static DevDebugConfig load(File file) {
        // Only a regular file counts. A directory or a missing path goes straight to the defaults
        // without logging.
        if (file.isFile()) {
            try {
                // Reads the whole file as UTF-8, and fastjson fills the config's fields by name.
                DevDebugConfig config = JSON.parseObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8), DevDebugConfig.class);
                if (config != null) {
                    LogUtils.i(TAG, "dev debug config from " + file);
                    return config;
                }
            } catch (Exception e) {
                // Catches every exception, such as a missing storage permission or malformed JSON,
                // so a bad file never makes getInstance throw.
                LogUtils.e(TAG, "dev debug config unreadable: " + file, e);
            }
        }
        return new DevDebugConfig();
    }

    public static class DevDebugConfig {
        /** Never connect the instance's ws-server socket. */
        public boolean notConnectWsService;
        /** Connect it delayConnectWsServiceTime ms late. */
        public boolean delayConnectWsService;
        /**
         * 0 when the file leaves it out.
         */
        public long delayConnectWsServiceTime;

        public boolean isNotConnectWsService() {
            return notConnectWsService;
        }

        public boolean isDelayConnectWsService() {
            return delayConnectWsService;
        }

        public long getDelayConnectWsServiceTime() {
            return delayConnectWsServiceTime;
        }
    }
}
