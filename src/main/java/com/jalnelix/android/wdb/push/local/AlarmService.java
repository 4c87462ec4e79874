/*
 * Handles the alarm that LocalPushManager schedules. It reads the push payload from the "param"
 * extra and skips it if the "noBuyUserPush" plan already had a push shown today. Otherwise it
 * cancels the pending alarm and, if notifications are enabled, shows the push, records a click
 * event, marks the item shown and schedules the next push. Binding is not supported.
 */
package com.jalnelix.android.wdb.push.local;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.business.tool.NotificationsUtils;
import com.jalnelix.android.wdb.push.NotificationAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AlarmService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work below is done before this returns, so the service stops after this start.
        stopSelf(startId);
        // A null intent or an empty param stops here, and the pending alarm is left untouched.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String tag = "AlarmService";
        String param = intent.getStringExtra("param");
        if (TextUtils.isEmpty(param)) {
            return super.onStartCommand(intent, flags, startId);
        }

        boolean hasShow = false;
        try {
            // Only the "noBuyUserPush" plan is checked, whatever identifier the payload carries. A
            // JSONException leaves hasShow false, so the push still goes out.
            hasShow = LocalPushManager.hasTodayShow(getApplicationContext(), "noBuyUserPush");
            Log.e(tag, "hasPushed:" + hasShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(hasShow){
            return super.onStartCommand(intent, flags, startId);
        }

        final Context applicationContext = getApplicationContext();

        // The pending alarm is cancelled before anything else, so another alarm exists afterwards
        // only if calculateNextPush below creates one.
        LocalPushManager.cancelLocalPush(applicationContext, "noBuyUserPush");
        // With notifications disabled, nothing is shown, tracked or marked, and no next alarm is
        // set. Local pushes then stop until something else calls calculateNextPush.
        if (NotificationsUtils.isNotificationEnabled(this)) {
            NotificationAgent.notifyPushMessage(this, param);
            // The initial capacity of 1 is only a starting size; the map grows to hold both
            // entries.
            Map<String,String> args = new HashMap<>(1);
            args.put("type","AlarmService");
            args.put("timeStamp",String.valueOf(System.currentTimeMillis()));
            WDUT.trackClickEvent("localpush_show",args);
            try {
                // The fired item is marked shown before the next push is calculated, so
                // hasTodayShow counts it.
                LocalPushManager.removeTargetPushItem(param,this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalPushManager.calculateNextPush(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
