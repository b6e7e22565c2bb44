/*
 * Singleton entry point that initialises the SDK and runs network diagnostics. init sends the
 * package name, SDK version and ANDROID_ID to "sdk/config" through HmcpRequestManager.post, and
 * the answer fills the view type, the surface type list and the configuration and sets
 * INIT_SUCCESS, so those getters return defaults until it succeeds. The session queries pass
 * mContext to HmcpRequest.getInstance, and mContext is null until init has run. Ping and trace
 * route start the system ping command on their own threads through run, which keeps the live
 * Process so the stop methods can destroy it; both end in report, which logs the result, records
 * it and calls the listener.
 */
package com.privilin.hmcp;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's entry: init fetches the SDK's configuration from the SaaS server (Constants.SAAS_URL),
 * the current session is the request manager's, and the network diagnostics that the server asks
 * for run here.
 */
public class HmcpManager {
    private static final String TAG = "HmcpManager";
    /**
     * Upper bound on the TTL in each round: a round that never gets an echo reply stops after 30
     * probes.
     */
    private static final int MAX_HOPS = 30;
    private static final Pattern HOP = Pattern.compile("(?:[Ff]rom|bytes from) ([0-9a-fA-F.:]+)");
    private static final HmcpManager INSTANCE = new HmcpManager();

    /**
     * Set to true only by a successful init and never set back to false here; volatile so that
     * other threads see the change.
     */
    public static volatile boolean INIT_SUCCESS;

    /** Device models that must close the stream when the view goes away. */
    public List<String> surfaceTypeList = new ArrayList<>();

    /** The result of a diagnostic, on its worker thread. */
    public interface OnDiagnosisListener {
        void onResult(String result);
    }

    /**
     * One tester for the whole process, shared by the static isSpeedTesting and by
     * stopSpeedTesting.
     */
    private final FileDownloadUtil mSpeedTest = new FileDownloadUtil();
    private Context mContext;
    /**
     * Written from init's answer only when it is 1 or 2, so any other value the server sends
     * leaves 1 in place.
     */
    private volatile int mVideoViewType = 1;
    /**
     * Replaced as a whole by the server's answer, so a reader gets either the empty object or the
     * complete answer.
     */
    private volatile JSONObject mConfig = new JSONObject();
    /**
     * The ping process now running for each diagnostic, kept so that stopNetPing and
     * stopTraceRoute can destroy it from another thread; run overwrites these fields with each new
     * process and never clears them.
     */
    private volatile Process mNetPing;
    private volatile Process mTraceRoute;
    /**
     * Checked before each round and before each hop, so a stop ends the trace between probes even
     * when no process is live at that moment.
     */
    private volatile boolean mTraceRouteStopped;

    public static HmcpManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSpeedTesting() {
        return INSTANCE.mSpeedTest.isSpeedTesting();
    }

    public void stopSpeedTesting() {
        mSpeedTest.stopSpeedTest();
    }

    /**
     * Fetches the configuration; then INIT_SUCCESS is set and listener.success() runs, or
     * listener.fail(reason) when the server can't be reached or refuses. Both on the main thread.
     */
    public void init(Context context, final OnInitCallBackListener listener) {
        // The application context is kept instead of the caller's, so the singleton holds no
        // activity.
        mContext = context.getApplicationContext();
        ResourceManager.getInstance().init(mContext, null);
        // ANDROID_ID becomes the analytics device id and is also sent as deviceId in the body
        // below.
        CountlyUtil.mDeviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("packageName", mContext.getPackageName());
            body.put("sdkVersion", Constants.SDK_VERSION);
            body.put("deviceId", CountlyUtil.mDeviceID);
        } catch (org.json.JSONException e) {
            LogUtils.e(TAG, "init body", e);
        }
        HmcpRequestManager.post("sdk/config", body, new HmcpRequestManager.SaasAnswer() {
            @Override
            public void ok(JSONObject data) {
                int type = data.getIntValue("videoViewType");
                // getIntValue gives 0 for a missing key, and 0 fails this check, so the current
                // type is kept.
                if (type == 1 || type == 2) {
                    mVideoViewType = type;
                }
                // A missing list becomes an empty list rather than null, so callers can iterate it
                // without a null check.
                surfaceTypeList = data.getJSONArray("surfaceTypeList") != null
                        ? data.getJSONArray("surfaceTypeList").toJavaList(String.class) : new ArrayList<String>();
                mConfig = data;
                // Set after the fields above, so a thread that reads the volatile flag as true
                // also sees the new configuration.
                INIT_SUCCESS = true;
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void fail(String code, String msg) {
                LogUtils.e(TAG, "init failed " + code + ":" + msg);
                if (listener != null) {
                    // The app gets the reason as code-msg, e.g. "500-busy"; INIT_SUCCESS is left
                    // unchanged on failure.
                    listener.fail(code + "-" + msg);
                }
            }
        });
    }

    /** The configuration init fetched; empty before. */
    public JSONObject getConfig() {
        return mConfig;
    }

    /** 1 surface view, 2 texture view: the configuration's, or 1 before init. */
    public int getVideoViewType() {
        return mVideoViewType;
    }

    public String getSDKVersion() {
        return Constants.SDK_VERSION;
    }

    public boolean isRtcStream() {
        // An exact match against "WEBRTC", so a null or differently cased stream type counts as
        // not RTC.
        return "WEBRTC".equals(HmcpRequest.getInstance(mContext).getStreamType());
    }

    public String getCloudId() {
        return HmcpRequest.getInstance(mContext).getCloudId();
    }

    public List<ResolutionInfo> getResolutionDatas() {
        return HmcpRequest.getInstance(mContext).getResolutionDatas();
    }

    /** Cancels the advert downloads (requests tagged "advert") of the SDK's HTTP client. */
    public void stopAdvertDownload() {
        HmcpRequestManager.cancelTagged("advert");
    }

    /** Pings host count times with packets of size bytes on a worker thread; the result is recorded. */
    public void doNetPing(final String host, final int count, final int size, final OnDiagnosisListener listener) {
        // Every call starts its own thread; a second ping that starts while one runs replaces
        // mNetPing, so stopNetPing then stops only the newer process.
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add("ping");
            command.add("-c");
            // A count below 1 becomes 1, so a count of 0 runs ping -c 1.
            command.add(String.valueOf(Math.max(count, 1)));
            // With no positive size, -s is left out and ping uses its own default packet size.
            if (size > 0) {
                command.add("-s");
                command.add(String.valueOf(size));
            }
            command.add(host);
            // The listener and analytics get the whole output, or the IOException text if ping
            // could not start.
            report("netPing", run(command, true), listener);
        }, "HmcpNetPing").start();
    }

    public void stopNetPing() {
        // Read once into a local, because run may replace the field on the worker thread between
        // the check and the destroy.
        Process process = mNetPing;
        if (process != null) {
            // Destroying the process closes its output, so run's read loop ends and the thread
            // reports what it has read.
            process.destroy();
        }
    }

    /** Traces the route to url's host times times, one ping per hop with a growing TTL; the result is recorded. */
    public void doTraceRoute(Context context, final String url, final int times, final OnDiagnosisListener listener) {
        // Only the URL's host is probed; when there is none, the report goes out at once on the
        // caller's thread and no thread starts.
        final String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            report("traceRoute", "no host in " + url, listener);
            return;
        }
        // Cleared before the thread starts, so a stop left from an earlier trace does not end this
        // one.
        mTraceRouteStopped = false;
        new Thread(() -> {
            StringBuilder result = new StringBuilder(host);
            // A times value below 1 gives one round; every round appends its hops to the same text
            // after the host, so times 2 lists ttl 1, 2, ... twice.
            for (int round = 0; round < Math.max(times, 1) && !mTraceRouteStopped; round++) {
                // -c 1 sends one probe, -W 1 waits one second for an answer and -t sets the TTL,
                // so the router that many hops away answers with a time-exceeded line.
                for (int ttl = 1; ttl <= MAX_HOPS && !mTraceRouteStopped; ttl++) {
                    List<String> command = new ArrayList<>();
                    command.add("ping");
                    command.add("-c");
                    command.add("1");
                    command.add("-W");
                    command.add("1");
                    command.add("-t");
                    command.add(String.valueOf(ttl));
                    command.add(host);
                    String out = run(command, false);
                    Matcher hop = HOP.matcher(out);
                    result.append('\n').append(ttl).append(' ').append(hop.find() ? hop.group(1) : "*");
                    // An echo reply means the target itself answered, so this round ends here;
                    // otherwise the loop runs up to MAX_HOPS.
                    if (out.contains("bytes from")) {
                        break;
                    }
                }
            }
            // Reports once, after all rounds, and also after a stop, with the hops found so far.
            report("traceRoute", result.toString(), listener);
        }, "HmcpTraceRoute").start();
    }

    public void stopTraceRoute() {
        mTraceRouteStopped = true;
        Process process = mTraceRoute;
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Runs one command to its end and returns its stdout and stderr together; netPing chooses the
     * field that holds the process so the matching stop method can reach it.
     */
    private String run(List<String> command, boolean netPing) {
        StringBuilder out = new StringBuilder();
        try {
            // redirectErrorStream merges stderr into the one stream read below, so error text such
            // as an unknown host also ends up in the result.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (netPing) {
                mNetPing = process;
            } else {
                mTraceRoute = process;
            }
            // The output is read to its end before waitFor, so the child never blocks on a full
            // pipe.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    out.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (IOException e) {
            // A process that fails to start, e.g. because there is no ping binary, becomes text in
            // the result instead of an exception.
            out.append("ping failed: ").append(e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever was read so far.
            Thread.currentThread().interrupt();
        }
        return out.toString();
    }

    /**
     * Logs the result, records an analytics event named kind and then calls the listener on the
     * current thread, which is the worker thread except in the no-host case.
     */
    private static void report(String kind, String result, OnDiagnosisListener listener) {
        LogUtils.i(TAG, kind + ": " + result);
        CountlyUtil.recordEvent(kind, result);
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
