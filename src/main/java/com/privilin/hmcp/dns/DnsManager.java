/*
 * Holds process-wide resolution flags: two static volatile flags shared by every caller, and one
 * instance flag reached through the single INSTANCE.
 */
package com.privilin.hmcp.dns;

/**
 * How the SDK's addresses resolve: whether the access link uses IPv6, whether the first
 * reconnect over IPv4 is still to come, and whether stream URLs resolve off the calling thread.
 */
public class DnsManager {
    /**
     * Created with the class, so getInstance never returns null.
     */
    private static final DnsManager INSTANCE = new DnsManager();
    /** The next reconnect is the first over IPv4 and runs at once. */
    public static volatile boolean mIsIpv4FirstUse = true;
    /** The access link is over IPv6. */
    public static volatile boolean mIsUsedIpv6;
    /** Stream URLs resolve asynchronously. */
    public volatile boolean mOpenAsyncParser;

    public static DnsManager getInstance() {
        return INSTANCE;
    }
}
