/*
 * Stand-in for the maker's analytics service (not rebuilt): each event is written to the log
 * under "WDUT" with its page, id, arg1-3 and args, so a run can read what was tracked.
 */
package com.jalnelix.android.lib.ut;

import android.util.Log;

import com.jalnelix.android.lib.ut.bean.TraceInfo;

import org.json.JSONObject;

import java.util.Map;

public class WDUT {
    public static void fastCommitEvent(TraceInfo.TraceBuilder builder) {
        Log.i("WDUT", builder.toString());
    }

    public static void commitEvent(TraceInfo.TraceBuilder builder) {
        Log.i("WDUT", builder.toString());
    }

    public static void trackClickEvent(String name, Map<String, String> args) {
        Log.i("WDUT", "click=" + name + " args=" + args);
    }

    public static void trackClickEvent(String name, JSONObject args) {
        Log.i("WDUT", "click=" + name + " args=" + args);
    }
}
