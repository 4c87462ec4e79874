/*
 * Asks a remote plan service when to remind a user who has not bought today, and stores the answer
 * as a one-item local push setting under the identifier "noBuyUserPush". A broadcast with a
 * boolean "life_status" drives it: true requests a plan, false cancels the pending push. Both
 * paths first ask LocalPushManager whether that identifier was already shown today, and they share
 * all push state only through LocalPushManager calls keyed by that identifier. A received plan is
 * turned into a trigger timestamp, health-checked, saved, fed to the next-push calculation and
 * then tracked.
 */
package com.jalnelix.android.wdb.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.lib.ut.WDUT;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本地推送plan获取
 */

public class LocalPushPlan {
    /**
     * A missing "life_status" extra reads as false, so it takes the cancel path.
     */
    public static class AppLifeStatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = intent.getBooleanExtra("life_status", false);
            handleLifeStatus(context, status);
        }
    }

    private static void handleLifeStatus(Context context, boolean status) {
        if (status) {
            requestUnbuyPlan(context);
        } else {
            cancelIfNotShownToday(context);
        }
    }

    /**
     * If the shown-today check throws, hasShown stays false and the pending push is still
     * cancelled.
     */
    private static void cancelIfNotShownToday(Context context) {
        boolean hasShown = false;
        try {
            hasShown = LocalPushManager.hasTodayShow(context, "noBuyUserPush");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!hasShown) {
            LocalPushManager.cancelLocalPush(context, "noBuyUserPush");
        }
    }

    /**
     * A failed shown-today check also counts as not shown, so the request still goes out.
     */
    private static void requestUnbuyPlan(Context context) {
        //先检查今日是否已推过
        boolean hasShown = false;
        try {
            hasShown = LocalPushManager.hasTodayShow(context, "noBuyUserPush");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (hasShown) {
            return;
        }
        Map<String, String> param = new HashMap<>(1);
        param.put("source", "app_today_unpurchased_push");
        // The callback runs later and keeps the captured context for saving and scheduling.
        ThorManager.getInstance().getService(LocalPushApi.class).requestPlan(param, new ThorCallback<JSONObject>() {
            @Override
            public void onSuccess(ThorStatus status, JSONObject plan) {
                onPlanReceived(status, plan);
            }

            @Override
            public void onFailure(ThorException e) {
                Log.e("localPushPlan", e.getDescription());
            }

            public void onPlanReceived(ThorStatus status, JSONObject plan) {
                if (plan == null) {
                    return;
                }
                // A missing or null "delayTime" reads as 0 here, and missing text fields become
                // empty strings.
                long delayTime = plan.getLongValue("delayTime");
                String title = plan.getString("title") != null ? plan.getString("title") : "";
                String content = plan.getString("content") != null ? plan.getString("content") : "";
                String link = plan.getString("link") != null ? plan.getString("link") : "";

                // Zero means no push is planned, so nothing is saved or tracked.
                if (delayTime == 0 ) {
                    return;
                }

                Log.e("localPushPlan", plan.toString());
                org.json.JSONObject savedSetting = new org.json.JSONObject();
                //发起请求的当前时间戳 + delayTime（秒），获得应该触发推送的时间戳
                String triggerTime = String.valueOf(System.currentTimeMillis() + delayTime * 1000);
                // The saved shape is
                // {"identifier":"noBuyUserPush","pushDOList":[{timeStamp,title,content,link}]};
                // the timestamp is kept as a string, for example delayTime 3600 gives now +
                // 3,600,000 ms.
                org.json.JSONObject pushItemJSON = new org.json.JSONObject();
                try {
                    pushItemJSON.put("timeStamp", triggerTime);
                    pushItemJSON.put("title", title);
                    pushItemJSON.put("content", content);
                    pushItemJSON.put("link", link);
                    JSONArray pushList = new JSONArray();
                    pushList.put(pushItemJSON);
                    savedSetting.put("identifier", "noBuyUserPush");
                    savedSetting.put("pushDOList", pushList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //健康度检测
                try {
                    // A failing health check is only logged and does not stop the save below.
                    LocalPushManager.checkAndHealthDetect(context, "noBuyUserPush");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saving comes before the next-push calculation and the tracking, in that order.
                LocalPushManager.savePushSetting("noBuyUserPush", savedSetting, context);
                LocalPushManager.calculateNextPush(context);
                trackPushSettings(savedSetting);
            }
        });
    }

    /**
     * Adds copies of each item's non-empty "content" as "description" and "link" as "route_data",
     * changing the passed setting in place, then sends the whole setting as the "localpush_set"
     * event.
     */
    private static void trackPushSettings(org.json.JSONObject pushSetting) {
        JSONArray pushArray = pushSetting.optJSONArray("pushDOList");
        // A missing or empty list sends no event at all.
        if (pushArray == null || pushArray.length() == 0) {
            return;
        }
        for (int index = 0;index < pushArray.length();index++) {
            try {
                org.json.JSONObject pushItem = pushArray.getJSONObject(index);
                String content = pushItem.optString("content");
                String link = pushItem.optString("link");
                if (!TextUtils.isEmpty(content)) {
                    pushItem.put("description", content);
                }
                if (!TextUtils.isEmpty(link)) {
                    pushItem.put("route_data", link);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        WDUT.trackClickEvent("localpush_set", pushSetting);
    }

    /**
     * Thor service interface obtained through ThorManager.getService; the annotation binds
     * requestPlan to API "localpush.plan" version 1.0.
     */
    public interface LocalPushApi {
        /**
         * 推送plan
         */
        @ThorApi(name = "localpush.plan", version = "1.0", scope = "medusa")
        void requestPlan(Map<String, String> param, ThorCallback<JSONObject> callback);
    }
}
