/*
 * Tracks which steps of starting a stream succeeded as boolean flags, encodes them as a string of
 * digits for reporting, and freezes that string once the start has succeeded. Only the three
 * protected hooks appendStatus, clearStatus and copyStatus touch the flags. toStatusCode, reset
 * and syncStatus work through them, so they stay correct when a subclass adds flags, provided the
 * subclass overrides all three hooks.
 */
package com.privilin.hmcp.beans;

import com.privilin.hmcp.business.WebSocketManager;

/**
 * The status of a session's start: one flag per step of setting up the stream that succeeded. The
 * views set the flags as the steps succeed. The status code has one digit per flag, '1' for set and
 * '0' for not, in a fixed order; for example "10" means the stream addresses arrived but are for
 * another stream type. RtcCloudPlayInfo adds the WebRTC steps after the ones here, through
 * appendStatus, clearStatus and copyStatus.
 *
 * reset() ends an attempt: it keeps the attempt's code in reportStatusCode, which the stop and
 * timeout reports send, and clears the flags. A reset that finds no flag set keeps the code kept
 * before, so the second of two resets in one teardown does not wipe it. disable() is called once
 * the first frame is shown: the start then succeeded, so the record keeps the code of that moment
 * and no longer changes it, whatever the views set afterwards.
 */
public class CloudPlayInfo {
    public boolean isGetStreamUrlSuccess;
    public boolean isMatchStreamType;
    /**
     * Starts empty, so a report sent before any reset has found a set flag, and before any
     * disable, carries an empty code.
     */
    public String reportStatusCode = "";
    protected boolean disabled;
    /**
     * Read only by isPingPongNormal; it may be set or replaced at any time.
     */
    protected WebSocketManager webSocketManager;

    public void setWebSocketManager(WebSocketManager webSocketManager) {
        this.webSocketManager = webSocketManager;
    }

    /**
     * Whether the access link answers its pings; false while no WebSocketManager is set.
     */
    public boolean isPingPongNormal() {
        return webSocketManager != null && webSocketManager.isPingPongNormal();
    }

    /**
     * The code of the flags now, or the code kept by disable() once the record is disabled.
     */
    public String toStatusCode() {
        if (disabled) {
            return reportStatusCode;
        }
        StringBuilder code = new StringBuilder();
        appendStatus(code);
        return code.toString();
    }

    public void reset() {
        // Once the record is disabled the frozen code stays as it is, and only the flags are
        // cleared.
        if (!disabled) {
            String code = toStatusCode();
            // Flags true and false give "10", which is kept; all false gives "00", which is
            // dropped, so the code kept earlier survives.
            if (code.indexOf('1') >= 0) {
                reportStatusCode = code;
            }
        }
        clearStatus();
    }

    public void disable() {
        // Repeated calls keep the code frozen by the first call.
        if (disabled) {
            return;
        }
        // This must come before disabled is set, because toStatusCode returns reportStatusCode
        // once disabled is true.
        reportStatusCode = toStatusCode();
        disabled = true;
    }

    /**
     * Takes over the flags and the kept code of other, e.g. the record handed over when the stream
     * type changes. Does nothing when other is null or this record is disabled.
     */
    public void syncStatus(CloudPlayInfo other) {
        // The check against this stops a record from copying onto itself.
        if (other == null || other == this || disabled) {
            return;
        }
        copyStatus(other);
        // The kept code is copied as well, so reports sent later carry the code of other's
        // attempt.
        reportStatusCode = other.reportStatusCode;
    }

    /**
     * Appends one digit per flag. Subclasses call super first, then append their own.
     */
    protected void appendStatus(StringBuilder code) {
        // The order of these appends fixes the position of each digit; moving one changes what
        // every reported code means.
        code.append(isGetStreamUrlSuccess ? '1' : '0');
        code.append(isMatchStreamType ? '1' : '0');
    }

    protected void clearStatus() {
        isGetStreamUrlSuccess = false;
        isMatchStreamType = false;
    }

    protected void copyStatus(CloudPlayInfo other) {
        isGetStreamUrlSuccess = other.isGetStreamUrlSuccess;
        isMatchStreamType = other.isMatchStreamType;
    }
}
