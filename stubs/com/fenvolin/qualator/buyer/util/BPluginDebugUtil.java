/*
 * Stand-in for the host app's debug switch: the running app's debuggable flag.
 */
package com.fenvolin.qualator.buyer.util;

import android.content.pm.ApplicationInfo;

import com.qualator.framework.Framework;

public class BPluginDebugUtil {
    public static boolean isDebug() {
        return (Framework.appContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
