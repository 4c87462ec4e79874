/*
 * Sends one analytics event for each push lifecycle step through WDUT's fast commit path. Each
 * track method picks an event id (4001 for arrival and ignore, 4003 for shown, 4004 for clicked)
 * and delegates to trackEvent. trackEvent records the push platform, whether the app is in the
 * foreground, the ignore flag for 4001, and the payload's JSON fields as event arguments.
 */
package com.jalnelix.android.wdb.push;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.fenvolin.lib.push.PushConstants;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.lib.ut.core.manager.AppStatusManager;
import com.jalnelix.android.wdb.business.tool.FastJsonUtil;

import java.util.HashMap;

/**
 * 推送app内报数相关处理
 *
 */
public class PushTracker {

    public static void trackEvent(int eventId, PushConstants.PushType pushType, boolean
            ignored, String pushData) {
        TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder();
        // 设置不同的推送平台
        traceBuilder.setArg1(String.valueOf(pushType));
        try {
            // 设置推送到达时的app状态：前后台
            final String arg2 = (pushType != PushConstants.PushType.GETUI_PLUS &&
                    AppStatusManager.getInstance().isApplicationForeground()) ?
                    "foreground" : "background";
            traceBuilder.setArg2(arg2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 设置是否被忽略
        if (eventId == 4001) {
            // Arrivals record "0" and ignored pushes record "1"; other event ids send no arg3.
            traceBuilder.setArg3(ignored ? "1" : "0");
        }

        HashMap<String, String> pushDataMap = new HashMap<>();
        // When the payload parses to a flat string map, its entries become the event args; a null
        // result takes the else branch.
        HashMap<String, String> temp = FastJsonUtil.fromJson(pushData,
                new TypeReference<HashMap<String, String>>() {
                });
        if (temp != null) {
            // 设置json内容
            pushDataMap.putAll(temp);

            // The aliases are added, not renamed, so description and route_data stay in the map
            // next to content and url.
            if (pushDataMap.containsKey("description")) {
                pushDataMap.put("content", pushDataMap.get("description"));
            }
            if (pushDataMap.containsKey("route_data")) {
                pushDataMap.put("url", pushDataMap.get("route_data"));
            }

            //添加链路追踪spoor标识
            if (pushDataMap.containsKey("wt")) {
                String wt = pushDataMap.get("wt");
                if (!TextUtils.isEmpty(wt)) {
                    // Example: wt "abc@spoor=xyz" splits into ["abc", "xyz"] and records spoor
                    // "xyz". Without the marker the array has one element and nothing is added.
                    String[] wtArray = wt.split("@spoor=");
                    if (wtArray.length >= 2) {
                        pushDataMap.put("spoor", wtArray[1]);
                    }
                }
            }

        } else {
            // A null payload records invalid as an empty string; any other unparsed payload is
            // kept with a "pushData=" prefix.
            pushDataMap.put("invalid", pushData == null ? "" : "pushData=" + pushData);
        }
        traceBuilder.setPage("Page_UT").setEventId(eventId).setArgs(pushDataMap);
        WDUT.fastCommitEvent(traceBuilder);
    }


    public static void trackArrived(PushConstants.PushType pushType, String pushData) {
        trackEvent(4001, pushType, false, pushData);
    }

    public static void trackIgnored(PushConstants.PushType pushType, String pushData) {
        trackEvent(4001, pushType, true, pushData);
    }

    public static void trackShown(PushConstants.PushType pushType, String pushData) {
        trackEvent(4003, pushType, false, pushData);
    }

    public static void trackClicked(PushConstants.PushType pushType, String pushData) {
        trackEvent(4004, pushType, false, pushData);
    }
}
