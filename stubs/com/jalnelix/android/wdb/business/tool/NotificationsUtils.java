/*
 * Stand-in for the host app's notification helper: whether the app's notifications are on, and
 * when the "notif_last_tip" tip was last shown (0 when never).
 */
package com.jalnelix.android.wdb.business.tool;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.fenvolin.qualator.buyer.util.FileUtil;

public class NotificationsUtils {
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static long getLastTipTime(Context context) {
        final long[] last = new long[1];
        FileUtil.loadLong(context, "notif_last_tip", new FileUtil.Action<Long>() {
            @Override
            public void call(Long value) {
                last[0] = value;
            }
        });
        return last[0];
    }
}
