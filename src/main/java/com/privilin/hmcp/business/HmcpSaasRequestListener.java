/*
 * Callbacks through which the request side passes its results to the video view: the status of the
 * access link, the cloud service reply, the meta infos with their tips, resolutions and intro
 * images, the stream URL, the raw access frames and retry prompts. A single implementer hears the
 * whole request flow, each kind of result through its own method.
 */
package com.privilin.hmcp.business;

import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What HmcpRequestManager tells the video view, always on the main thread. onResponse codes: 1 the
 * access link is open, 2 its heartbeat was answered, -1 it was lost (data: the reason), 4 the
 * stream type switch may go on, 201 a resolution switch failed.
 */
public interface HmcpSaasRequestListener {
    void onResponse(int code, String data);

    void onGetCloudServiceSuccess(String json, boolean isNeedShowToast, String resolutionID, int curApkType);

    void onReceiveMetaInfos(int metaStatus, HashMap<String, String> metaInfos, List<TipsInfo> tipinfos,
                            Map<String, List<ResolutionInfo>> rMap, List<IntroImageInfo> introImageMode);

    void waitStreamUrl(String url);

    /** One text frame of the access link, unchanged. */
    void handleMessage(String json);

    void showRetryPrompt(String gameStopReason, String errorCode, String errorMsg);
}
