/*
 * Turns an incoming push payload into either an in-app route or a system notification.
 * processPushMessage wraps dispatchPushMessage, which unwraps an "info" object, tags it with the
 * push type, and then either hands it to the router when the app is in the foreground or passes it
 * to notifyPushMessage. That path reads the sound and vibration switches from preferences and
 * builds a notification whose tap opens PushMsgHandleActivity with the payload as "jumpInfo". When
 * rich data carries an icon URL, the icon is fetched asynchronously first, and success, failure
 * and cancellation each still end in a posted notification. On Android O and later, each build
 * also creates the high-importance push channel and its group before using them.
 */
package com.jalnelix.android.wdb.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.lib.storage.StorageManager;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.wdb.route.WDBRoute;
import com.qualator.wdimage.imagelib.fetch.FetchImgForCallback;
import com.qualator.wdimage.imagelib.fetch.WdFetcherBuilder;
import com.qualator.wdimage.imagelib.request.callback.WdImageFetchListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAgent {

    private static final Logger logger = LogUtil.getLogger();

    /**
     * 处理推送消息
     *
     * @param context      上下文
     * @param pushType     消息类型
     * @param content      推送内容
     * @param isForeground 是否是前台消息
     * @return 是否处理成功
     */
    public static boolean processPushMessage(Context context, PushConstants.PushType pushType, String content, boolean isForeground) {
        try {
            // Any exception, including malformed JSON or a runtime error from routing, is logged
            // and reported as false, so callers only ever see a boolean.
            return dispatchPushMessage(context, pushType, content, isForeground);
        } catch (Exception e) {
            logger.e(e.getMessage(), e);
        }
        return false;
    }

    /**
     * 分发推送消息，生成通知栏
     *
     * @param context      上下文
     * @param pushType     消息类型
     * @param content      推送内容
     * @param isForeground 是否是前台消息
     * @throws JSONException 返回json数据结构异常时抛出该异常
     */
    public static boolean dispatchPushMessage(Context context, PushConstants.PushType pushType, String content, boolean isForeground) throws JSONException {
        logger.d("receive push message：" + content);
        // The content must be a JSON object; a malformed or non-object string throws JSONException
        // here, which processPushMessage turns into false.
        JSONObject jumpInfoObj = new JSONObject(content);
        if (jumpInfoObj.has("info")) {
            // When the fields are wrapped in "info", only the inner object is kept and outer
            // fields are dropped, e.g. {"info":{"title":"A"},"x":1} becomes {"title":"A"}.
            jumpInfoObj = jumpInfoObj.getJSONObject("info");
        }
        if (jumpInfoObj == null) {
            return false;
        }
        // The push type name travels inside the payload so PushMsgHandleActivity can read it back
        // on tap and report the click against the right channel.
        jumpInfoObj.put("pushType", pushType.name());

        if (isForeground) {
            Bundle extras = new Bundle();
            extras.putString("jumpInfo", jumpInfoObj.toString());
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            // In the foreground no notification is shown; the NEW_TASK flag lets an activity be
            // launched from the application context the push adapter passes in.
            WDBRoute.pushMsgHandler(context, flags, extras);
        } else {
            notifyPushMessage(context, jumpInfoObj.toString());
        }
        // True is returned in both branches, even though notifyPushMessage may later post nothing.
        return true;
    }

    /**
     * 系统通知
     */
    public static void notifyPushMessage(Context context, String content) {
        // ThorJsonParser returns null on any mapping failure, so an unmappable payload silently
        // posts nothing.
        PushData data = ThorJsonParser.parseObject(content, PushData.class);
        if (data == null) {
            return;
        }

        // Seconds since the epoch modulo 100,000 (about 28 hours) followed by four random digits,
        // e.g. second 1,700,012,345 gives 123,450,000 to 123,459,999, which fits in an int. It
        // serves as both the notification id and the PendingIntent request code, so pushes in
        // different seconds of the last 28 hours never share an id, and two in one second rarely.
        int requestCode = Math.abs((int) (System.currentTimeMillis() / 1000 % 100000 * 10000 + Math.random() * 10000));
        // Tapping the notification opens PushMsgHandleActivity with the full payload string,
        // including the added pushType.
        Intent intent = new Intent(context, PushMsgHandleActivity.class);
        intent.putExtra("jumpInfo", content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int defaults = 0;

        // 查询声音和震动开关是否开启
        SharedPreferences preferences = StorageManager.getInstance().getSharedPreferences(context, "Mercury", Context.MODE_PRIVATE, true);
        boolean enableSound = preferences.getBoolean("enable_sound", true);
        boolean enableVibrator = preferences.getBoolean("enable_vibrator", true);

        // defaults is a bitmask: both switches on gives DEFAULT_SOUND | DEFAULT_VIBRATE, both off
        // leaves 0 for a silent, still notification.
        if (enableSound) {
            defaults = defaults | Notification.DEFAULT_SOUND;
        }
        if (enableVibrator) {
            defaults = defaults | Notification.DEFAULT_VIBRATE;
        }

        // Only the rich-data block supplies an icon URL; without it the app logo is used.
        String iconUrl = data.mRichData != null ? data.mRichData.url : null;

        // The description serves as both ticker and body text.
        notifyPushMessage(context, requestCode, intent, data.description, data.title, data.description, defaults, iconUrl);
    }

    /**
     * 系统通知
     */
    public static void notifyPushMessage(final Context context, final int requestCode, Intent intent, String ticker, String title, String text, int defaults, String iconUrl) {
        // A negative id is rejected and nothing is posted.
        if (requestCode < 0) {
            return;
        }
        // The builder is shared by the fetch callbacks below; only the large icon is set after
        // this point.
        final NotificationCompat.Builder notificationBuilder = createNotification(context, requestCode, intent, ticker, title, text, defaults);
        if (TextUtils.isEmpty(iconUrl)) {
            showDefaultNotification(notificationBuilder, context, requestCode);
        } else {
            WdFetcherBuilder.newBuilderForH5Url(iconUrl).setCallBack(new WdImageFetchListener() {
                @Override
                public void onFetchSuccess(String url, Bitmap bitmap) {
                    // The fetched bitmap is copied as a mutable bitmap with the same config, and
                    // the soft reference is read back at once, so the builder receives the copy
                    // itself.
                    SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(bitmap.copy(bitmap.getConfig(), true));
                    notificationBuilder.setLargeIcon(bitmapSoftReference.get());
                    showNotification(notificationBuilder.build(), context, requestCode);
                }

                @Override
                public void onFetchFailed(String url) {
                    try {
                        // A failed icon load is recorded as event 3999 carrying the URL; tracking
                        // errors are only logged and the notification still goes out with the app
                        // logo.
                        TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder().setArg1("push_icon_failed").setEventId(3999);
                        Map<String, String> args = new HashMap<>();
                        args.put("original_url", url);
                        traceBuilder.setArgs(args);
                        WDUT.commitEvent(traceBuilder);
                    } catch (Exception e) {
                        logger.e(e.getMessage(), e);
                    }
                    showDefaultNotification(notificationBuilder, context, requestCode);
                }

                @Override
                public void onCanceled(String url) {
                    try {
                        // Cancellation is handled exactly like failure, under its own event name.
                        TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder().setArg1("push_icon_canceled").setEventId(3999);
                        Map<String, String> args = new HashMap<>();
                        args.put("original_url", url);
                        traceBuilder.setArgs(args);
                        WDUT.commitEvent(traceBuilder);
                    } catch (Exception e) {
                        logger.e(e.getMessage(), e);
                    }
                    showDefaultNotification(notificationBuilder, context, requestCode);
                }
            }).setFetchBehavior(new FetchImgForCallback()).build().performFetch();
        }
    }

    /**
     * The fallback large icon is the app logo, decoded from resources on each call.
     */
    private static void showDefaultNotification(NotificationCompat.Builder builder, Context context, int requestCode) {
        final Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wdb_push_app_logo);
        builder.setLargeIcon(logoBitmap);
        showNotification(builder.build(), context, requestCode);
    }

    private static void showNotification(Notification notification, Context context, int requestCode) {
        if (notification == null) {
            return;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancelling first means a notification with the same id is removed and posted again
        // instead of being updated in place.
        notificationManager.cancel(requestCode);
        notificationManager.notify(requestCode, notification);
    }

    public static NotificationCompat.Builder createNotification(Context context, int requestCode, Intent intent,
                                                                String ticker, String title, String text, int defaults) {

        // The request code equals the notification id, so distinct ids give distinct
        // PendingIntents, each with its own payload; with FLAG_UPDATE_CURRENT a repeated code
        // overwrites the extras of the earlier intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Below O this is null, which NotificationCompat.Builder ignores on versions without
        // channels.
        String channelId = getPushChannelId(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(com.fenvolin.qualator.buyer.R.drawable.wdb_bundle_push_icon)
                .setColor(Color.parseColor("#FE5A4C"))
                .setWhen(System.currentTimeMillis())
                .setDefaults(defaults) // 设置默认
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true); // 打开后通知消失
        return notificationBuilder;
    }


    /**
     * On O and later it ensures group "group_push" and channel "channel_push" exist and returns
     * "channel_push"; below O it returns null.
     */
    public static String getPushChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String pushGroup = NotificationAgent.createNotificationChannelGroup(context, "group_push", "推送");
            return NotificationAgent.createNotificationChannel(context, pushGroup, "channel_push", "推送消息");
        }
        return null;
    }

    /**
     * The group id is returned unchanged even below O or when the notification service is
     * unavailable, so callers can chain it.
     */
    public static String createNotificationChannelGroup(Context context, String groupId, String groupName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> groupList = new ArrayList<>();
            groupList.add(new NotificationChannelGroup(groupId, groupName));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroups(groupList);
            }
        }

        return groupId;
    }

    public static String createNotificationChannel(Context context, String groupId, String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These settings only take effect when the channel is first created; the platform
            // keeps the user's later changes, such as lowered importance, when the same id is
            // created again.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.parseColor("#FE5A4C"));
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setBypassDnd(true);
            mChannel.setGroup(groupId);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        return channelId;
    }

    /**
     * No-op below O or when the notification service is unavailable.
     */
    public static void deleteNotificationChannelGroup(Context context, String groupId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannelGroup(groupId);
            }
        }
    }

    /**
     * No-op below O or when the notification service is unavailable.
     */
    public static void deleteNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

}
