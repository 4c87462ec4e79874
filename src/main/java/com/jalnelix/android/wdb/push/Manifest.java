/*
 * Holds permission name strings as constants in a nested permission class, so code can refer to
 * each permission by field instead of repeating the literal string.
 */
package com.jalnelix.android.wdb.push;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalnelix.android.wdb.push.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.jalnelix.android.wdb.push.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.jalnelix.android.wdb.push.permission.MIPUSH_RECEIVE";
        public static final String buyer = "getui.permission.GetuiService.com.fenvolin.qualator.buyer";
        public static final String push = "getui.permission.GetuiService.com.jalnelix.android.wdb.push";
    }
}
