/*
 * Turns push lifecycle events into tracking events committed through WDUT. Each on* method calls
 * reportPushEvent with an event id and an ignore flag. reportPushEvent fills a TraceInfo builder
 * with the push type as arg1, the flag as arg3 for arrival events only, and the payload parsed as
 * a string map as args. It uses the fixed page name and commits at once.
 */
package com.jalnelix.android.wdb.push;

import com.alibaba.fastjson.TypeReference;
import com.fenvolin.lib.push.PushConstants;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.wdb.business.tool.FastJsonUtil;

import java.util.HashMap;
import java.util.Map;

public class PushUTHelper {
    /**
     * Shared by onPushArrive and onPushIgnore, which are told apart only by arg3.
     */
    public static final int EVENT_NETWORK_PUSH_ARRIVE = 4002;
    public static final int EVENT_NETWORK_PUSH_DISPLAY = 4003;
    public static final int EVENT_NETWORK_PUSH_OPEN = 4004;
    public static final String DEFAULT_PAGE = "Page_UT";

    public static void reportPushEvent(int eventId, PushConstants.PushType pushType, boolean ignored, String pushData) {
        TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder();
        // String.valueOf writes "null" for a null push type instead of throwing.
        traceBuilder.setArg1(String.valueOf(pushType));
        if (eventId == EVENT_NETWORK_PUSH_ARRIVE) {
            // The ignore flag is only written for arrival: onPushIgnore gives "1" and onPushArrive
            // gives "0". Display and open leave arg3 unset.
            traceBuilder.setArg3(ignored ? "1" : "0");
        }
        Map<String, String> params = new HashMap<>();
        // The payload is read as a flat JSON object whose values become strings in the args map.
        Map<String, String> pushParams = FastJsonUtil.fromJson(pushData, new TypeReference<HashMap<String, String>>() {
        });
        if (pushParams != null) {
            params.putAll(pushParams);
        } else {
            // When parsing yields null, a single "invalid" entry keeps the raw payload, prefixed
            // with "pushData=". It is an empty string when pushData is null.
            params.put("invalid", pushData == null ? "" : "pushData=" + pushData);
        }
        traceBuilder.setPage(DEFAULT_PAGE).setEventId(eventId).setArgs(params);
        WDUT.fastCommitEvent(traceBuilder);
    }

    public static void onPushArrive(PushConstants.PushType pushType, String pushData) {
        PushUTHelper.reportPushEvent(EVENT_NETWORK_PUSH_ARRIVE, pushType, false, pushData);
    }

    public static void onPushIgnore(PushConstants.PushType pushType, String pushData) {
        PushUTHelper.reportPushEvent(EVENT_NETWORK_PUSH_ARRIVE, pushType, true, pushData);
    }

    public static void onPushDisplay(PushConstants.PushType pushType, String pushData) {
        PushUTHelper.reportPushEvent(EVENT_NETWORK_PUSH_DISPLAY, pushType, false, pushData);
    }

    public static void onPushOpen(PushConstants.PushType pushType, String pushData) {
        PushUTHelper.reportPushEvent(EVENT_NETWORK_PUSH_OPEN, pushType, false, pushData);
    }
}
