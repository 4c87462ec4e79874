/*
 * Creates one high-importance notification channel inside its own channel group, but only on API
 * 26 and later and only on devices whose brand matches one of two names; elsewhere
 * createPushChannel returns at once. The singleton fetches the application context and
 * NotificationManager on the first qualifying call and keeps both for later calls. Each call
 * checks whether the channel already exists in the expected group. If it does not, the group is
 * created first and then the channel that names it.
 */
package com.jalnelix.android.wdb.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.qualator.framework.Framework;

import java.util.ArrayList;
import java.util.List;

public class PushChannelManager {

    /**
     * Built when the class loads; the two fields below start null and are filled on first use.
     */
    private static PushChannelManager sInstance = new PushChannelManager();
    private Context context;
    private NotificationManager notificationManager;

    private PushChannelManager() {
    }

    public static PushChannelManager getInstance() {
        return sInstance;
    }

    public void createPushChannel() {
        // Notification channels and groups exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The brand test is a substring match on the lowercased Build.BRAND, so any brand string
        // containing either name qualifies.
        String brand = Build.BRAND.toLowerCase();
        // 只为oppo、一加创建通道
        if (!brand.contains("oppo") && !brand.contains(
                "oneplus")) {
            return;
        }
        // Once set, this application context is reused by every later call.
        if (context == null) {
            context = Framework.appContext();
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
        }
        // Returns null when no channel with this id exists.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(
                "com_fenvolin_weishop_push_channel_dy");
        // Creation is skipped only when the channel exists inside the group (deleting a group
        // deletes its channels); otherwise the group and channel are both created again.
        if (notificationChannel != null &&
                "com_fenvolin_weishop_push_channel_group_dy".equals(notificationChannel.getGroup())) {//通道组id和通道id同时存在说明已创建
            Log.i("push-bundle",
                    "push channel com_fenvolin_weishop_push_channel_dy has created");
            return;
        }
        createChannelGroup(context, "com_fenvolin_weishop_push_channel_group_dy",
                "订阅");
        // If the channel already exists, the platform only updates its name and description. The
        // settings in createChannel therefore take effect only when the channel is first made.
        createChannel(context, "com_fenvolin_weishop_push_channel_group_dy",
                "com_fenvolin_weishop_push_channel_dy", "订阅与订单通知");
        Log.i("push-bundle",
                "create push channel com_fenvolin_weishop_push_channel_dy success");
    }

    /**
     * The list always holds exactly one group.
     */
    private void createChannelGroup(Context context, String groupId, String channelGroupName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> notificationChannelGroups = new ArrayList<>();
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup
                    (groupId, channelGroupName);
            notificationChannelGroups.add(notificationChannelGroup);
            // Looks up its own NotificationManager from the passed context instead of using the
            // field, and skips the call if that is null.
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroups(notificationChannelGroups);
            }
        }
    }


    private void createChannel(Context context, String groupId, String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets these notifications make sound and show as heads-up.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setGroup(groupId);
            notificationChannel.setDescription(channelName);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationChannel.enableVibration(true);
            // No delay before vibrating (0 ms), then vibrate for 200 ms.
            notificationChannel.setVibrationPattern(new long[]{0l, 200l});
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
