/*
 * Connects the app to the push SDK and keeps the server informed of device tokens. openPushChannel
 * registers the two Getui channels with KDPushManager, along with lifecycle and token-report
 * delegates and a handler that routes each message through NotificationAgent. reportToken gathers
 * the token of each registered channel, adds notification, login and scene status, and uploads
 * them asynchronously. It skips the call when the same payload was successfully reported less than
 * a week ago, and the payload and time are stored in PushPreferences only after success.
 * tipEnableNotificationChannel prompts the user when notifications as a whole, or only the push
 * channel, are turned off.
 */
package com.jalnelix.android.wdb.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.lib.gtpush.GetuiPlusPushChannel;
import com.fenvolin.lib.gtpush.GetuiPushChannel;
import com.fenvolin.lib.push.IPushChannel;
import com.fenvolin.lib.push.IPushHandlerPlus;
import com.fenvolin.lib.push.IReportTokenCallback;
import com.fenvolin.lib.push.KDPushManager;
import com.fenvolin.lib.push.PushConfiguration;
import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.lib.push.PushPreferences;
import com.fenvolin.lib.push.WDReportTokenDelegate;
import com.fenvolin.qualator.buyer.login.AuthorityManager;
import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.wdb.business.common.util.BizNotificationUtil;
import com.jalnelix.android.wdb.business.common.util.Rom;
import com.jalnelix.android.wdb.business.tool.NotificationsUtils;
import com.jalnelix.android.wdb.push.thor.api.model.PushToken;
import com.jalnelix.android.wdb.push.thor.api.model.PushTokenResult;
import com.qualator.framework.Framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushAdapter4Jalnelix {
    private static final String KEY_LAST_TOKEN_TIME = "KEY_LAST_TOKEN_TIME";
    private static final String KEY_LAST_TOKEN_REPORT = "KEY_LAST_TOKEN_REPORT";
    /**
     * 604,800,000 ms; ONE_DAY is 86,400,000 ms, and the channel tip interval below is 15 of them,
     * 1,296,000,000 ms.
     */
    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000L;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Only static members; instances are not created.
     */
    private PushAdapter4Jalnelix() {

    }

    /**
     * 打开推送通道
     */
    public static void openPushChannel() {
        PushChannelManager.getInstance().createPushChannel();
        final KDPushManager kdPushManager = KDPushManager.getInstance(Framework.appContext());
        kdPushManager.setDebug(BPluginDebugUtil.isDebug());

        List<IPushChannel> pushChannelList = new ArrayList<>();
        // Both Getui channels are registered, and reportToken later asks each of them for a token.
        pushChannelList.add(new GetuiPushChannel());
        pushChannelList.add(new GetuiPlusPushChannel());
        PushConfiguration.Builder builder = new PushConfiguration.Builder();
        builder.registerPushLifecycleCallback(new PushCallbackReceiver(Framework.appContext()));
        builder.reportTokenDelegate(new TokenReportDelegate(Framework.appContext()));
        builder.pushHandler(new IPushHandlerPlus() {
            @Override
            public void onPushHandler(PushConstants.PushType pushType, String msg, boolean foreground) {
                try {
                    // processPushMessage already turns its own exceptions into false, so a bad
                    // payload normally yields neither a shown nor an error report; this catch only
                    // sees exceptions raised outside it, such as from notifyOnPushMessageShown.
                    boolean isProcess = NotificationAgent.processPushMessage(Framework.appContext(), pushType, msg, foreground);
                    if (isProcess) {
                        kdPushManager.notifyOnPushMessageShown(pushType, msg);
                    }
                } catch (Exception e) {
                    kdPushManager.notifyOnParsePushMessageError(Framework.appContext(), pushType, msg, e.getMessage());
                    LogUtil.getLogger().e("An exception occur when deal with push", e);
                }
            }

            @Override
            public void onReceivePushData(PushConstants.PushType pushType, String msg, boolean foreground) {

            }

            @Override
            public void onIgnorePushHandler(PushConstants.PushType pushType, String msg) {

            }
        });
        // Registration comes last, once every delegate and the handler are in the configuration.
        kdPushManager.registerPushChannel(pushChannelList, builder.build());

    }

    public static void reportToken(final Context context, final IReportTokenCallback tokenCallback,
                                   WDReportTokenDelegate.UserScene scene) {
        List<IPushChannel> pushChannelList =
            KDPushManager.getInstance(context).getRegisteredPushChannels();
        List<PushToken> tokenList = new ArrayList<>();
        if (pushChannelList != null) {
            for (IPushChannel channel : pushChannelList) {
                PushToken pushToken = new PushToken();
                // A null channel yields a null token and is skipped below.
                String token = channel == null ? null : KDPushManager.getInstance(context).getToken(channel.getPushType());
                // Null entries and channels that have no token yet are left out, so uploadTokens
                // can be an empty list and is still reported.
                if (TextUtils.isEmpty(token)) {
                    continue;
                }
                pushToken.token = token;
                // Each included token is reported with channelStatus 1.
                pushToken.channelStatus = 1;
                pushToken.tokenType =
                    KDPushManager.getInstance(context).getReportPushType(channel.getPushType());
                // Only the Normal scene reports refreshed 0; every other scene reports 1.
                pushToken.refreshed = scene == WDReportTokenDelegate.UserScene.Normal ? 0 : 1;
                tokenList.add(pushToken);
            }
        }

        Map<String, Object> params = new HashMap<>();
        // Status flags are sent as 1 or 0, and userType is always 0.
        params.put("notifyStatus", NotificationsUtils.isNotificationEnabled(context) ? 1 : 0);
        params.put("userAction", scene.getStatus());
        params.put("loginStatus", AuthorityManager.isLogin(context) ? 1 : 0);
        params.put("userType", 0);
        params.put("uploadTokens", tokenList);

        // The serialized params are both the deduplication key and the value cached after a
        // successful upload.
        final String paramStr = new JSONObject(params).toString();
        if (!needReport(context, paramStr)) {
            return;
        }

        // Callbacks run off the UI thread.
        final ThorBuilder builder = ThorBuilder.newThorBuilder().setScope("gmspush")
            .setName("push.uploadToken").setVersion("1.0").setCallbackOnUI(false)
            .setRequest(params);
        ThorCallback<PushTokenResult> callback = new ThorCallback<PushTokenResult>() {

            @Override
            public void onSuccess(ThorStatus status, PushTokenResult data) {
                handleResult(status, data);
            }

            @Override
            public void onFailure(ThorException error) {
                // A failure leaves the cache untouched, so the next call reports again.
                if (tokenCallback != null) {
                    tokenCallback.onReportTokenFail(error.toString());
                }
            }

            // Success is assumed from any onSuccess call; status and data are not inspected before
            // caching.
            public void handleResult(ThorStatus status, PushTokenResult data) {
                if (tokenCallback != null) {
                    tokenCallback.onReportTokenSuccess();
                }
                cacheReport(context, paramStr);
            }
        };
        ThorManager.getInstance().executeAPIAsync(builder, callback);
    }

    /**
     * 上报内容与上次相同且距上次上报不足一周时不再上报。
     */
    private static boolean needReport(Context context, String params) {
        if (TextUtils.isEmpty(params)) {
            return false;
        }

        // 数据发生变化，可以上报
        String last = PushPreferences.getString(context, KEY_LAST_TOKEN_REPORT);
        // An identical payload sent 3 days ago returns false, one sent 8 days ago returns true,
        // and any changed payload returns true immediately.
        if (params.equals(last)) {
            long lastTokenTime = PushPreferences.getLong(context, KEY_LAST_TOKEN_TIME);
            // 一周上报一次
            if (System.currentTimeMillis() - lastTokenTime < ONE_WEEK) {
                return false;
            }
        }
        return true;
    }

    /**
     * Payload and time are written together, so the next needReport compares against this upload.
     */
    private static void cacheReport(Context context, String params) {
        if (TextUtils.isEmpty(params)) {
            return;
        }
        PushPreferences.putString(context, KEY_LAST_TOKEN_REPORT, params);
        PushPreferences.putLong(context, KEY_LAST_TOKEN_TIME, System.currentTimeMillis());
    }

    public static void tipEnableNotificationChannel(Activity activity) {
        if (!NotificationsUtils.isNotificationEnabled(activity)) {
            // The system-wide tip appears only when NotificationsUtils.getLastTipTime returns 0;
            // the current time is saved under "notif_last_tip" before the dialog is shown.
            if (NotificationsUtils.getLastTipTime(activity) == 0) {
                FileUtil.saveLong(activity, "notif_last_tip", System.currentTimeMillis());
                BizNotificationUtil.showTipDialog(activity);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                    (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel =
                    manager.getNotificationChannel(NotificationAgent.getPushChannelId(activity));
                if (channel == null) {
                    return;
                }
                // Only a channel the user has blocked, with importance NONE, leads to the stored
                // last-tip time being loaded and checked.
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    // 15天提示一次
                    FileUtil.loadLong(activity, "notif_channel_tip",
                        new ChannelTipAction(channel, activity));
                }
            }
        }
    }

    /**
     * Receives the stored "notif_channel_tip" time and shows the channel tip when 15 days have
     * passed since it.
     */
    private static class ChannelTipAction implements FileUtil.Action<Long> {
        NotificationChannel channel;
        Context context;

        public ChannelTipAction(NotificationChannel channel, Context context) {
            this.channel = channel;
            this.context = context;
        }

        public void checkTipAndShow(Long last) {
            long now = System.currentTimeMillis();
            // A tip 10 days ago returns here; one 16 days ago, or a stored 0, goes on to show.
            if (now - last < 15 * ONE_DAY) {
                return;
            }
            if (channel == null || TextUtils.isEmpty(channel.getId())) {
                return;
            }
            // The time is saved before the dialog opens, so dismissing it still suppresses the tip
            // for 15 days.
            FileUtil.saveLong(context, "notif_channel_tip", now);
            String tip = "您已经关闭了" + channel.getName() + "通知提醒";
            // The cast requires an Activity, which tipEnableNotificationChannel always supplies.
            BizNotificationUtil.showTipDialog((Activity)context, tip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reached on O and later, so in practice the channel settings screen
                    // opens on every ROM except MIUI, where the click does nothing here.
                    if (!Rom.isMiui()
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Intent intent = new Intent(
                            Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, v.getContext().getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void call(Long last) {
            checkTipAndShow(last);
        }
    }

}
