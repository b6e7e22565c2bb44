/*
 * A process-wide singleton that owns at most one scheduled thread. Once a context is set and start
 * is called, that thread pings the gateway of the active network's default route and logs the
 * round trip or the timeout. setContext must come before start, because start without a context
 * does nothing. stop shuts the thread down and clears the field, so a later start schedules the
 * pings afresh. All three public methods synchronize on the instance, so start and stop called
 * from different threads cannot race over the executor.
 */
package com.privilin.hmcp.utils.ping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.SystemClock;

import com.privilin.hmcp.utils.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * While a stream plays, pings the gateway of the active network every 5 s and logs the round
 * trip, which tells a slow local network (Wi-Fi) from a slow route to the instance.
 */
public class PingManager {
    private static final String TAG = "PingManager";
    private static final long PERIOD_MS = 5000;
    private static final int TIMEOUT_MS = 1000;
    private static final PingManager INSTANCE = new PingManager();
    private Context mContext;
    private ScheduledExecutorService mExecutor;

    public static PingManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    /** Starts the pings; a second start while they run changes nothing. */
    public synchronized void start() {
        // A running executor means the pings already run, so a second start cannot create a second
        // thread.
        if (mExecutor != null || mContext == null) {
            return;
        }
        // The context is copied into a local, so the scheduled task keeps using the context seen
        // at start even if setContext replaces the field later.
        final Context context = mContext;
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // This is a fixed delay, not a fixed rate. The next ping waits PERIOD_MS after the
        // previous one ends, so a ping that blocks for up to its 1 s timeout never overlaps
        // another. The initial delay of 0 runs the first ping at once.
        mExecutor.scheduleWithFixedDelay(() -> ping(context), 0, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (mExecutor != null) {
            // shutdownNow also interrupts a ping in progress. Clearing the field lets the next
            // start create a new executor.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    private static void ping(Context context) {
        InetAddress gateway = getGateway(context);
        if (gateway == null) {
            LogUtils.d(TAG, "no gateway to ping");
            return;
        }
        // elapsedRealtime is monotonic, so a wall-clock change during the ping cannot distort the
        // measured time.
        long start = SystemClock.elapsedRealtime();
        try {
            // isReachable blocks for up to TIMEOUT_MS. A false result is logged as "timeout", and
            // a true one with the elapsed milliseconds.
            boolean reachable = gateway.isReachable(TIMEOUT_MS);
            LogUtils.i(TAG, "ping " + gateway.getHostAddress() + ": "
                    + (reachable ? (SystemClock.elapsedRealtime() - start) + " ms" : "timeout"));
        } catch (IOException e) {
            LogUtils.e(TAG, "ping " + gateway.getHostAddress() + " failed: " + e.getMessage());
        }
    }

    private static InetAddress getGateway(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network leaves properties null, which ends
        // in "no gateway".
        LinkProperties properties = manager == null ? null : manager.getLinkProperties(manager.getActiveNetwork());
        if (properties != null) {
            // Only a default route that has a gateway counts, and the first one found is used. On
            // a link without one, ping only logs and returns.
            for (RouteInfo route : properties.getRoutes()) {
                if (route.isDefaultRoute() && route.hasGateway()) {
                    return route.getGateway();
                }
            }
        }
        return null;
    }
}
