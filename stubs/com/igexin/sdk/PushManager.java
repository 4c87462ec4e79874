/*
 * Stand-in for the Getui push SDK (not rebuilt: no push server here). initialize starts the push
 * service; registerPushIntentService hands the install's client id (made once, kept in the SDK's
 * own preferences) to the intent service; setTag keeps the tag names; stopService stops the push
 * service.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    static final String PREFS = "getui_sdk";
    static final String KEY_SERVICE = "push_service";
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class<? extends PushService> service) {
        prefs(context).edit().putString(KEY_SERVICE, service.getName()).apply();
        context.startService(new Intent(context, service));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        String clientId = prefs(context).getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("client_id", clientId).apply();
        }
        context.startService(new Intent(context, service).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
    }

    public boolean setTag(Context context, Tag[] tags, String sn) {
        Set<String> names = new HashSet<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }
        prefs(context).edit().putStringSet("tags", names).apply();
        return true;
    }

    public void stopService(Context context) {
        String service = prefs(context).getString(KEY_SERVICE, null);
        if (service != null) {
            context.stopService(new Intent().setClassName(context, service));
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
