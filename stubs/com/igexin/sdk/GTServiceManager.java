/*
 * Stand-in for the Getui push SDK: an SDK activity's creation wakes the push service that
 * initialize started.
 */
package com.igexin.sdk;

import android.app.Activity;
import android.content.Intent;

public class GTServiceManager {
    private static final GTServiceManager instance = new GTServiceManager();

    public static GTServiceManager getInstance() {
        return instance;
    }

    public void onActivityCreate(Activity activity) {
        String service = PushManager.prefs(activity).getString(PushManager.KEY_SERVICE, null);
        if (service != null) {
            activity.startService(new Intent().setClassName(activity, service));
        }
    }
}
