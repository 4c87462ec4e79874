/*
 * Stand-in for the Getui push SDK: its push service. The real one keeps the connection to the
 * push server; here it only runs, as initialize asks.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
