/*
 * Stand-in for the host app's ROM check: a Xiaomi build.
 */
package com.jalnelix.android.wdb.business.common.util;

import android.os.Build;

public class Rom {
    public static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
