/*
 * One shared holder for the data of many operations, so for any one message most fields keep their
 * defaults: null for strings, false for booleans and 0 for ints.
 */
package com.privilin.hmcp.beans;

/**
 * The "data" object of the stream operations, parsed by fastjson: the stream type and addresses,
 * and what the other operations carry (countdowns, tips, control, network checks).
 */
public class PlayStreamPayloadData {
    public String streamType;
    public String inputUrl;
    public String screenUrl;
    public String videoUrl;
    public String audioUrl;
    public String signalV2Url;
    public String encryption;
    public String kqiInfoList;
    public String tip;
    public String masterId;
    public String pin;
    public String idcId;
    public String idcName;
    public String sdkDisplayInfo;
    public String host;
    public boolean reconnectStream;
    public boolean finishByServer;
    public boolean restore;
    public int supportLiving;
    public int traceTimes;
    public int pingTimes;
    public int pingSize;
    public int ahead;
    public int countDown;
    public String formatter;
    public int playingTime;
    public String finishTip;
    /**
     * These nested objects stay null unless the payload carries them, so check them for null
     * before use.
     */
    public SdkStreamPayloadData sdkStreamPayloadData;
    public ResolutionInfo resolutionInfo;
    public WebRtcInfo webRtcInfo;

    /**
     * The signal URL, coturn URL and room id of a WebRTC stream, the counterpart of signal, coturn
     * and roomId in PlayTestData.
     */
    public static class WebRtcInfo {
        public String signalUrl;
        public String coTurnUrl;
        public String roomId;
    }
}
