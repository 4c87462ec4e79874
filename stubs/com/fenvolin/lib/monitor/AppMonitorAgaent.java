/*
 * Stand-in for the maker's monitoring service (not rebuilt): each event is written to the log
 * under "AppMonitor".
 */
package com.fenvolin.lib.monitor;

import android.util.Log;

import java.util.Map;

public class AppMonitorAgaent {
    public static void trackEvent(String name, Map<String, ?> args) {
        Log.i("AppMonitor", name + " " + args);
    }
}
