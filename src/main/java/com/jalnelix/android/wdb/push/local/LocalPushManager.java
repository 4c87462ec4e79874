/*
 * Schedules local notifications from per-user push plans kept in the private "local_push"
 * SharedPreferences file. Each key is an identifier and each value is a JSON plan whose pushDOList
 * items carry timeStamp, title, content, link and a hasShow flag. calculateNextPush takes the
 * earliest unshown future item across all plans and turns it into a payload. It sets one
 * AlarmManager alarm for AlarmService through a single fixed PendingIntent request code and also
 * starts TimerTaskService. The "localPush" config-center JSON turns the feature on or off and sets
 * the daily limit, and sEnable caches the on/off flag.
 */
package com.jalnelix.android.wdb.push.local;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.qualator.configcenter.ConfigCenter;
import com.qualator.configcenter.OnValueLoadedListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushManager {
    /**
     * Every entry in this file is read back as a plan, because getPushOnTodaySize and pullNext
     * iterate getAll().
     */
    private static final String SP = "local_push";
    /**
     * Null until a config value has been handled or enableLocalPush has read it. It is volatile so
     * that a value written by a config callback is seen on other threads.
     */
    private static volatile Boolean sEnable;

    @SuppressWarnings("unchecked")
    public static void registerConfigCenter(final Application application) {
        // The one-time fetch and the change listener both go through onGetValue, so both give the
        // same enable and cancel-or-schedule behaviour.
        OnValueLoadedListener<String> configListener = new OnValueLoadedListener<String>() {
            @Override
            public void onValueLoaded(String param) {
                onGetValue(application, param);
            }
        };
        //先手动获取一次配置
        ConfigCenter.getInstance().getConfig(application, "localPush", String.class, configListener);
        //监听配置修改
        ConfigCenter.getInstance().addConfigChangedListener(application, "localPush", new ConfigCenter.OnConfigChangedListener() {
            @Override
            public void configChanged(String configKey, Object configValue) {
                onGetValue(application, configValue);
            }
        });
    }

    private static void onGetValue(Context application, Object configValue) {
        try {
            // A null or non-JSON value throws here; the catch then leaves sEnable and any alarm
            // unchanged.
            JSONObject jsonObject = new JSONObject(configValue.toString());
            // A missing "enable" means on. Example: {"maxDailySize":3} schedules the next push.
            boolean enable = jsonObject.optBoolean("enable", true);
            if (!enable) {
                cancelAllLocalPush(application);
            } else {
                calculateNextPush(application);
            }
            sEnable = enable;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //拿到当天最多本地推送次数
    public static int getMaxSizeOnday(Context context) {
        String value = (String) ConfigCenter.getInstance().getConfigSync(context, "localPush", String.class);
        try {
            JSONObject jsonObject = new JSONObject(value);
            // A parsed config without maxDailySize returns 0; the fallback of 2 applies only when
            // the value cannot be parsed.
            return jsonObject.optInt("maxDailySize");
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }

    }

    //取消所有的本地推送闹钟
    private static void cancelAllLocalPush(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        // This uses the same request code as createNotification. PendingIntent matching ignores
        // extras, so this intent without "param" still finds the scheduled one.
        PendingIntent pi = PendingIntent.getService(context, -235736076, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // Cancelled too, so that isAlarmUp no longer finds it.
        pi.cancel();
    }

    //取消单个本地推送闹钟，目前直接取消所有闹钟
    public static void cancelLocalPush(Context context, String userId) {
        // userId is ignored, and the single shared alarm is cancelled.
        cancelAllLocalPush(context);
    }

    //创建本地通知推送闹钟
    public static void createNotification(Context context, JSONObject jsonObject, long timeStamp) {
        if (jsonObject == null) {
            return;
        }
        // One fixed request code means at most one local alarm at a time. FLAG_UPDATE_CURRENT
        // swaps in the new payload, and setting the alarm again replaces the earlier trigger time.
        int id = -235736076;
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("param", jsonObject.toString());
        PendingIntent pi = PendingIntent.getService(context, id, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the alarm can fire in idle mode. API 21–22 uses an alarm clock, API 19–20
        // uses setExact, and older versions use set, which is already exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeStamp, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(timeStamp, pi), pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeStamp, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeStamp, pi);
        }
        //启动定时器
        context.startService(new Intent(context, TimerTaskService.class)
                .putExtra("param", jsonObject.toString()).putExtra("when", timeStamp));
    }

    //闹钟是否等待被触发
    public static boolean isAlarmUp(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        PendingIntent pi = PendingIntent.getService(context, -235736076, intent,
                PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    //线程安全地将已触发的推送标记为已展示
    public synchronized static void removeTargetPushItem(String pushData, Context context) throws JSONException {
        // Null or empty input is ignored without error.
        if (TextUtils.isEmpty(pushData) || context == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject(pushData);
        String identifier = jsonObject.optString("identifier");
        // A missing timeStamp reads as 0 and then matches only items whose timeStamp is also 0 or
        // missing.
        long timeStamp = jsonObject.optLong("timeStamp");
        if (TextUtils.isEmpty(identifier)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context
                .MODE_PRIVATE);
        String val = sharedPreferences.getString(identifier, null);
        if (!TextUtils.isEmpty(val)) {
            JSONObject plan = new JSONObject(val);
            JSONArray jsonArray = plan.optJSONArray("pushDOList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // Only the first item with a matching timeStamp is marked. apply() writes to disk
                // asynchronously, but the in-memory value is updated at once.
                if (item.optLong("timeStamp") == timeStamp) {
                    item.put("hasShow", true);
                    sharedPreferences.edit().putString(identifier, plan.toString()).apply();
                    return;
                }
            }
        }
    }

    //判断用户id是否有push->移除过期的push
    public static boolean checkAndHealthDetect(Context context, String userId) throws JSONException {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context
                .MODE_PRIVATE);
        String val = sharedPreferences.getString(userId, null);
        if (TextUtils.isEmpty(val)) {
            return false;
        }
        else {
            final long lastTime = getlastTime(val);
            // A last item exactly at the current millisecond still counts as future. Example: if
            // the last item was an hour ago, the key is removed and false is returned.
            boolean hasFuturePush = lastTime >= System.currentTimeMillis();
            //删除过期固定推送闹钟
            if(!hasFuturePush){
                sharedPreferences.edit().remove(userId).apply();
            }
            return hasFuturePush;
        }
    }

    //获取当前用户今天的push数量
    public static long getTodayNum(String val) throws JSONException {
        // Counts items whose timeStamp falls on today in the device's time zone, whether or not
        // they were shown.
        long count = 0;
        JSONObject jsonObject = new JSONObject(val);
        JSONArray jsonArray = jsonObject.optJSONArray("pushDOList");
        if (jsonArray == null || jsonArray.length() < 1) {
            return count;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            if (DateUtils.isToday(item.optLong("timeStamp"))) {
                count++;
            }
        }

        return count;
    }

    //找到未展示的推送中时间戳最小的
    public static JSONObject getNextPush(String val) throws JSONException {
        // Returns null when the list is empty or every item is shown or past; a past item was
        // missed (say the device was off) and must not hold back later ones. Ties keep the earlier
        // item in list order.
        JSONObject jsonObject = new JSONObject(val);
        JSONArray jsonArray = jsonObject.optJSONArray("pushDOList");
        JSONObject result = null;
        if (jsonArray == null || jsonArray.length() < 1) {
            return null;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            if (item.optBoolean("hasShow") || item.optLong("timeStamp") < System.currentTimeMillis()) {
                continue;
            }
            if (result == null) {
                result = item;
            } else if (item.optLong("timeStamp") < result.optLong("timeStamp")) {
                result = item;
            }
        }
        return result;
    }

    //找到最大的时间戳
    public static long getlastTime(String val) throws JSONException {
        JSONObject jsonObject = new JSONObject(val);
        JSONArray jsonArray = jsonObject.optJSONArray("pushDOList");
        // Starting from 0 means a plan with no positive timeStamp reports 0, which
        // checkAndHealthDetect treats as expired.
        long lastTime = 0;
        if (jsonArray == null || jsonArray.length() < 1) {
            return 0;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            if (item.optLong("timeStamp") > lastTime) {
                lastTime = item.optLong("timeStamp");
            }
        }
        return lastTime;
    }

    //保存推送闹钟设置
    public static void savePushSetting(String userId, JSONObject jsonObject, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // Replaces the user's whole plan, including any hasShow marks.
        sharedPreferences.edit().putString(userId, jsonObject.toString()).apply();
    }

    //删除user的闹钟设置
    public static void deletePushSetting(String userId, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(userId).apply();
    }

    //获取指定用户的设置
    public static String getPushSetting(String userId, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when the user has no plan.
        return sharedPreferences.getString(userId, "");
    }

    public static int getPushOnTodaySize(Context context) throws JSONException {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // Sums today's items across all plans; any stored value that is not plan JSON makes
        // getTodayNum throw out of here.
        Map<String, ?> all = sharedPreferences.getAll();
        int sum = 0;
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            sum += getTodayNum(String.valueOf(entry.getValue()));
        }
        return sum;
    }

    //找到所有用户中最小的未被提醒时间->userId、timestamp
    private static Pair<String, JSONObject> pullNext(Context context) throws JSONException {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        String userId = null;
        JSONObject nextJsonObject = null;
        Map<String, ?> all = sharedPreferences.getAll();
        // Example: if plan A's next item is at 10:00 and plan B's is at 09:30, B is chosen. On
        // equal times, the entry the map yields first is kept.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            JSONObject nextPush = getNextPush(String.valueOf(entry.getValue()));
            if (nextPush == null) {
                continue;
            }
            if (nextJsonObject == null) {
                nextJsonObject = nextPush;
                userId = entry.getKey();
            } else {
                if (nextPush.optLong("timeStamp") < nextJsonObject.optLong("timeStamp")) {
                    nextJsonObject = nextPush;
                    userId = entry.getKey();
                }
            }
        }

        if (nextJsonObject == null) {
            return null;
        }

        //加辅助过期的兜底
        long now = System.currentTimeMillis();
        // getNextPush skips past items; one that has passed since is not scheduled.
        if (nextJsonObject.optLong("timeStamp") < now) {
            return null;
        }

        return new Pair<>(userId, nextJsonObject);
    }

    //对比本地的push设置，核对规则，保证下一次Push的正确性
    public static void calculateNextPush(Context context) {
        try {
            Pair<String, JSONObject> next = pullNext(context);
            if (next == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route_data", next.second.optString("link"));
            jsonObject.put("title", next.second.optString("title"));
            jsonObject.put("description", next.second.optString("content"));
            // The plan key and item timeStamp go into the payload so that removeTargetPushItem can
            // later find and mark this exact item.
            jsonObject.put("identifier", next.first);
            long timeStamp = next.second.optLong("timeStamp");
            jsonObject.put("timeStamp", timeStamp);
            jsonObject.put("pushType", "local_push");
            jsonObject.put("pushStatus",2);
            createNotification(context, jsonObject, timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取是否启用本地推送
    public static boolean enableLocalPush(Context context) {
        // After the first resolution the cached flag is returned, and config changes reach it only
        // through onGetValue.
        if (sEnable != null) {
            return sEnable;
        }
        String value = (String) ConfigCenter.getInstance().getConfigSync(context, "localPush", String.class);
        try {
            JSONObject jsonObject = new JSONObject(value);
            // The assignment both caches and returns the parsed flag; a missing key gives true.
            return sEnable = jsonObject.optBoolean("enable", true);
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable config turns local push on.
            sEnable = true;
        }
        return sEnable;
    }

    /**
     * Walks the plan in list order and returns false at the first unshown item. It returns true
     * only when it reaches a shown item dated today with every earlier item also shown. Example:
     * [shown yesterday, shown today] gives true, while [unshown today, …] gives false.
     */
    public static boolean hasTodayShow(Context context, String userId) throws JSONException {
        boolean hasTodayShow = false;
        String value = context.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(userId, null);
        if(!TextUtils.isEmpty(value)){
            JSONObject jsonObject = new JSONObject(value);
            JSONArray jsonArray = jsonObject.optJSONArray("pushDOList");
            if (jsonArray == null || jsonArray.length() < 1) {
                return hasTodayShow;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                if(!item.optBoolean("hasShow")){
                    return false;
                }
                if (DateUtils.isToday(item.optLong("timeStamp"))) {
                    hasTodayShow = true;
                    break;
                }
            }

        }
        return hasTodayShow;
    }
}
