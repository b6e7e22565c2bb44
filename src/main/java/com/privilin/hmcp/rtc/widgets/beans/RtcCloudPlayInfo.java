/*
 * The ten WebRTC step flags extend the parent's status in three ways. appendStatus writes them as
 * digits after the parent's digits, clearStatus resets them after the parent's reset, and
 * copyStatus takes them from another instance. steps() fixes the digit order.
 */
package com.privilin.hmcp.rtc.widgets.beans;

import com.privilin.hmcp.beans.CloudPlayInfo;

/**
 * The start status of a WebRTC session: the steps of CloudPlayInfo, then the signalling and
 * connection steps, one digit each in the status code.
 */
public class RtcCloudPlayInfo extends CloudPlayInfo {
    public boolean isGetOperationFiveSuccess;
    public boolean isSignalConnectSuccess;
    public boolean isReceiveOffer;
    public boolean isSendAnswer;
    public boolean isSendCandidate;
    public boolean isReceiveCandidate;
    public boolean isWebrtcConnectSuccess;
    public boolean isWebrtcConnectFailed;
    public boolean isWebrtcConnectTimeout;
    public boolean isTurnOnVideoSuccess;

    @Override
    protected void appendStatus(StringBuilder code) {
        // Parent digits come first and these ten follow in steps() order; for example, signal
        // connected and offer received only gives 0110000000.
        super.appendStatus(code);
        for (boolean step : steps()) {
            code.append(step ? '1' : '0');
        }
    }

    @Override
    protected void clearStatus() {
        super.clearStatus();
        isGetOperationFiveSuccess = false;
        isSignalConnectSuccess = false;
        isReceiveOffer = false;
        isSendAnswer = false;
        isSendCandidate = false;
        isReceiveCandidate = false;
        isWebrtcConnectSuccess = false;
        isWebrtcConnectFailed = false;
        isWebrtcConnectTimeout = false;
        isTurnOnVideoSuccess = false;
    }

    @Override
    protected void copyStatus(CloudPlayInfo other) {
        super.copyStatus(other);
        // A plain CloudPlayInfo copies only the parent fields; the WebRTC flags keep their current
        // values.
        if (other instanceof RtcCloudPlayInfo) {
            RtcCloudPlayInfo rtc = (RtcCloudPlayInfo) other;
            isGetOperationFiveSuccess = rtc.isGetOperationFiveSuccess;
            isSignalConnectSuccess = rtc.isSignalConnectSuccess;
            isReceiveOffer = rtc.isReceiveOffer;
            isSendAnswer = rtc.isSendAnswer;
            isSendCandidate = rtc.isSendCandidate;
            isReceiveCandidate = rtc.isReceiveCandidate;
            isWebrtcConnectSuccess = rtc.isWebrtcConnectSuccess;
            isWebrtcConnectFailed = rtc.isWebrtcConnectFailed;
            isWebrtcConnectTimeout = rtc.isWebrtcConnectTimeout;
            isTurnOnVideoSuccess = rtc.isTurnOnVideoSuccess;
        }
    }

    /**
     * This order is the digit order of the status code. A new flag needs matching lines in
     * clearStatus and copyStatus as well.
     */
    private boolean[] steps() {
        return new boolean[] {isGetOperationFiveSuccess, isSignalConnectSuccess, isReceiveOffer, isSendAnswer,
                isSendCandidate, isReceiveCandidate, isWebrtcConnectSuccess, isWebrtcConnectFailed,
                isWebrtcConnectTimeout, isTurnOnVideoSuccess};
    }
}
