/*
 * Routes events from push channels to KDPushManager and its handler, and keeps per-channel flags,
 * the registered-channel list and token state in PushPreferences and TokenStore. Incoming data
 * goes from onReceivePushData through shouldIgnore to doReceivePushData, which deduplicates
 * payload messages on a background task and hands them to the handler on the main thread. A new
 * token goes from onReceivePushToken to checkOrReportPushToken, which stores it, re-applies tags
 * and schedules a forced report five seconds later. reportToken then filters repeats using the
 * static mLastReportTokens and mLastReportStatus and the stored last-success time, and only then
 * calls the manager's report delegate.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    
    /**
     * Prefix keys; the channel's numeric getPushType() is appended, so each channel keeps its own
     * enable flag and its own support flag.
     */
    private static final String KEY_PUSH_ENABLE = "key_push_enable_";
    private static final String KEY_PUSH_SUPPORT = "key_push_support_";
    private static final String KEY_LAST_GET_TAG_TIME = "key_lost_get_tag";
    private static final String KEY_LAST_REPORT_TOKEN_TIME = "key_lost_report_token";
    /**
     * 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, which fits in int before widening to long;
     * unforced reports within this window of the last success are skipped.
     */
    private static final long MIN_INTERVAL = 5 * 24 * 60 * 60 * 1000;//五天
    /**
     * Holds the comma-joined names written by putRegisterChannels and read back by
     * getRegisterChannels.
     */
    private static final String KEY_REGISTER_CHANNEL = "key_register_channel";

    private static final Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
    /**
     * Shared across calls: the token list of the latest report attempt and whether the last
     * delegate report succeeded; together they let an unforced report with an unchanged list be
     * skipped.
     */
    private static List<TokenInfo> mLastReportTokens;
    private static boolean mLastReportStatus = false;

    public static void onPushMessageArrived(final Context context, final PushConstants.PushType pushType, final String text, boolean isPull) {
        logger.d("push-onPushMessageArrived:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        final KDPushManager pushManager = KDPushManager.getInstance(context);
        pushManager.notifyOnPushMessageArrived(pushType, text, isPull);
    }

    public static void onPushMessageShown(Context context, PushConstants.PushType pushType, String text) {
        logger.d("push-onPushMessageShown:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        final KDPushManager pushManager = KDPushManager.getInstance(context);
        pushManager.notifyOnPushMessageShown(pushType, text);
    }
    
    public static void onPushMessageIgnored(final Context context, PushConstants.PushType pushType, String text) {
        logger.d("push-onPushMessageIgnored:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        final KDPushManager pushManager = KDPushManager.getInstance(context);
        pushManager.notifyOnPushMessageIgnored(context, pushType, text);
    }

    public static void onPushMessageClicked(final Context context, final PushConstants.PushType pushType, final String text) {
        // Only notification-type channels broadcast clicks; a click on any other channel type is
        // logged and goes no further.
        logger.d("push-onPushMessageClicked:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        //通知栏点击行为通知出去
        if (pushType.isNotifyChannel()) {
            sendPushMessageClickedBroadcast(context, pushType, text);
        }
    }
    
    private static void sendPushMessageClickedBroadcast(Context context, final PushConstants.PushType pushType, String text) {
        Intent intent = new Intent(PushConstants.ACTION_PUSH_CLICK);
        intent.putExtra(PushConstants.KEY_EXTRA_PUSH_DATA, text);
        intent.putExtra(PushConstants.KEY_EXTRA_PUSH_CHANEL, pushType.getPushName());
        // The broadcast stays inside the app through LocalBroadcastManager, so only receivers
        // registered with that manager for ACTION_PUSH_CLICK get the payload and the channel name.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        logger.d("send-sendPushMessageClickedBroadcast");
    }

    public static void onPushMessageDeleted(final Context context, PushConstants.PushType pushType, String text) {
        logger.d("push-onPushMessageDeleted:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        final KDPushManager pushManager = KDPushManager.getInstance(context);
        pushManager.notifyOnPushMessageDeleted(context, pushType, text);
    }
    
    public static void onReceivePushToken(final Context context, final PushConstants.PushType pushType, final String token) {
        // Null or empty tokens end here, so no notification, report or enable flag follows.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        logger.d("push-onReceivePushToken:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        final KDPushManager pushManager = KDPushManager.getInstance(context);
        // isTokenChange is read here, before checkOrReportPushToken saves the new token, so
        // listeners learn whether it differs from the previously stored one; read after the save
        // it would always be false.
        pushManager.notifyOnReceivePushToken(pushType, token,  isTokenChange(context, pushType, token));
        reportPushToken(context, pushType, token);
        // Receiving a token marks the channel enabled; isPushEnabled still also requires the
        // channel to be in the registered list.
        setPushEnable(context, pushType, true);
    }

    private static void reportPushToken(Context context, final PushConstants.PushType pushType, final String token) {
        checkOrReportPushToken(context, pushType, token);

    }
    
    public static void onReceivePushData(final Context context, final PushConstants.PushType pushType, final String text, final boolean isPull) {
        logger.d("push-onReceivePushData:" + pushType.getPushName() + ", thread:" + Thread.currentThread().getName());
        PushUtils.waitForPushInit(context);

        final KDPushManager pushManager = KDPushManager.getInstance(context);
        final IPushHandler pushHandler = pushManager.getPushHandler();
        // An IPushHandlerPlus sees every payload, including ones that shouldIgnore drops below,
        // because this call comes before the check.
        if (pushHandler != null && pushHandler instanceof IPushHandlerPlus) {
            ((IPushHandlerPlus) pushHandler).onReceivePushData(pushType, text, isPull);
        }
        if (shouldIgnore(context, pushType, text)) {
            if (pushHandler != null) {
                // Handler callbacks are posted to the main thread, whatever thread delivered the
                // data.
                PushUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        pushHandler.onIgnorePushHandler(pushType, text);
                    }
                });
            }
            logger.e("Receive push messages, but notification channel is turned on, dropped[" + pushType.getPushName() + "]");
            return;
        }

        // Passing the check hands off to a background task, so the log line below may run before
        // that task does.
        doReceivePushData(context,pushType,text,isPull);
        logger.d("receive push data：[" + text + "]-[" + pushType.getPushName() + "]-[" + isPull + "]");
    }

    // Payload通道的消息在通知通道已开启时被忽略，除非消息中指定了当前通道；"t"为"8787"的消息从不忽略
    private static boolean shouldIgnore(Context context, PushConstants.PushType pushType, String text) {
        IPushChannel pushChannel = KDPushManager.getPushChannel(pushType);
        boolean shouldIgnore = false;
        // A parse failure is reported but does not decide the result; the channel checks below
        // still run, and shouldIgnoreByChannel then fails to parse as well and returns true, so
        // bad JSON on a payload channel is dropped while a notification channel is enabled.
        try{
            final JSONObject json = new JSONObject(text);
            final String keyStr = json.optString("t");
            if("8787".equals(keyStr)){
                return false;
            }
        } catch (JSONException e) {
            KDPushManager.getInstance(context).notifyOnParsePushMessageError(context, pushType, text,  e.getMessage());
            logger.e("parse push message error", e);
        }
        if (pushChannel != null
                && pushChannel.getNotifyType() == IPushChannel.NotifyType.TYPE_PAYLOAD) {
            if (isNotificationChannelOpened(context)) {
                shouldIgnore = shouldIgnoreByChannel(context, text, pushType);//根据消息中的通道配置判断当前通道是否应该响应此消息
            }
        }
        return shouldIgnore;
    }
    
    private static boolean isNotificationChannelOpened(Context context) {
        final KDPushManager pushManager = KDPushManager.getInstance(context);
        List<IPushChannel> channels = pushManager.getRegisteredPushChannels();
        // Returns true on the first registered notification-type channel whose enable flag is on;
        // null entries and payload channels are skipped.
        if (channels != null && channels.size() != 0) {
            for (IPushChannel channel : channels) {
                if (channel != null && channel.getNotifyType() == IPushChannel.NotifyType.TYPE_NOTIFICATION) {
                    if (isPushEnabled(context, channel.getPushType())) {
                        logger.d("The notification channel is opened["+channel.getPushType().getPushName()+"]");
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public static void putFailTag(Context context, PushConstants.PushType pushType, String failTag) {
        FailTagStore.addFailTag(context, pushType, failTag);
    }

    /**
     * Names are stored comma-joined, e.g. "A,B"; null entries are skipped. A null or empty list
     * leaves the stored value unchanged.
     */
    public static void putRegisterChannels(Context context, List<IPushChannel> channels){
        if (channels == null || channels.size() == 0) {
            return;
        }
        String tmpStr = "";
        // Example: [A, null, B] builds "A,B," and stores "A,B"; a list holding only nulls stores
        // "", which getRegisterChannels reads as no channels.
        for (int i=0;i<channels.size(); i++){
            if (channels.get(i) != null) {
                tmpStr += channels.get(i).getPushType().getPushName() + ",";
            }
        }
        PushPreferences.putString(context, KEY_REGISTER_CHANNEL, tmpStr.isEmpty() ? tmpStr : tmpStr.substring(0, tmpStr.length() - 1));//移除最后一个","号
    }

    public static List<PushConstants.PushType> getRegisterChannels(Context context){
        List<PushConstants.PushType> pushTypeList = new ArrayList<PushConstants.PushType>();
        String tmpStr = PushPreferences.getString(context, KEY_REGISTER_CHANNEL);
        if (!TextUtils.isEmpty(tmpStr)) {
            String[] tmpList = tmpStr.split(",");
            for (int i=0;i<tmpList.length; i++){
                // valueOf looks up the enum constant by its declared name and throws
                // IllegalArgumentException for a name that matches none, so the stored names have
                // to match constant names.
                pushTypeList.add(PushConstants.PushType.valueOf(tmpList[i]));
            }
        }
        return pushTypeList;
    }
    
    public static void removeFailTag(Context context, PushConstants.PushType pushType, String failTag) {
        FailTagStore.removeFailTag(context, pushType, failTag);
    }

    public static boolean isPushEnabled(Context context, PushConstants.PushType pushType) {
        List<PushConstants.PushType> registerChannels = PushHelper.getRegisterChannels(context);
        boolean ret = false;
        // Both conditions are needed: the channel must be in the saved registered list and its
        // enable flag must be set; a channel absent from the list reads false even when its flag
        // is true.
        if (registerChannels != null && registerChannels.contains(pushType)) {
            ret = PushPreferences.getBoolean(context, KEY_PUSH_ENABLE + pushType.getPushType(), false);
        }
        return ret;
    }
    
     static void setPushEnable(Context context, PushConstants.PushType pushType, boolean enable) {
        PushPreferences.putBoolean(context, KEY_PUSH_ENABLE + pushType.getPushType(), enable);
    }

    public static void setPushChannelSupport(Context context, PushConstants.PushType pushType, boolean enable) {
        PushPreferences.putBoolean(context, KEY_PUSH_SUPPORT + pushType.getPushType(), enable);
    }

    public static boolean isPushChannelSupport(Context context, PushConstants.PushType pushType) {
        return PushPreferences.getBoolean(context, KEY_PUSH_SUPPORT + pushType.getPushType());
    }

    // 执行接收PUSH数据操作
    private static void doReceivePushData(final Context context, final PushConstants.PushType pushType, final String text, final boolean isPull) {
        // All of the handling runs on TaskExecutor, off the thread that delivered the data.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonInfo = null;
                try {
                    // Pulled messages skip the arrived notification; pushed ones get it even if
                    // they are later dropped as repeats.
                    if (!isPull) {
                        onPushMessageArrived(context, pushType, text, isPull);
                    }
                    PushMessageStore pushStore = PushMessageStore.getInstance(context);
                    JSONObject jsonPush = new JSONObject(text);
                    jsonInfo = jsonPush;
                    // A message wrapped in an "info" object is deduplicated and stored by that
                    // inner object; otherwise the whole message is used.
                    if (jsonPush.has("info")) {
                        jsonInfo = jsonPush.optJSONObject("info");
                    }
                    final IPushHandler pushHandler = KDPushManager.getInstance(context).getPushHandler();
                    IPushChannel pushChannel = KDPushManager.getPushChannel(pushType);
                    // Only payload channels are deduplicated; a repeat triggers the handler's
                    // ignore callback and the ignored notification, and is not saved again.
                    if (pushChannel != null
                            && pushChannel.getNotifyType() == IPushChannel.NotifyType.TYPE_PAYLOAD
                            && pushStore.hasReceived(context, jsonInfo)) {
                        if (pushHandler != null) {
                            PushUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    pushHandler.onIgnorePushHandler(pushType, text);
                                }
                            });
                        }
                        onPushMessageIgnored(context, pushType, text);
                        logger.e("receive repeat message");
                        return;
                    }
                    // Saved before the handler is posted, so a second copy that arrives while the
                    // handler is still queued already counts as received.
                    pushStore.saveMessage(context, jsonInfo);
                    if (pushHandler != null) {
                        PushUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                pushHandler.onPushHandler(pushType, text, isPull);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Only JSON parse failures reach the manager's parse-error listener; other
                    // exceptions are just logged.
                    KDPushManager.getInstance(context).notifyOnParsePushMessageError(context, pushType, text,  e.getMessage());
                    logger.e("parser push message error", e);
                } catch (Exception e) {
                    logger.e("receive push error", e);
                }
            }
        });
    }
    private static boolean shouldIgnoreByChannel(Context context, String text, PushConstants.PushType pushType) {
        // Defaults to ignoring, so a parse error, or an "info" value that is not an object
        // (optJSONObject gives null and the caught NullPointerException follows), drops the
        // message.
        boolean shouldIgnoreByChannel = true;
        try {
            JSONObject jsonPush = new JSONObject(text);
            JSONObject jsonInfo = jsonPush;
            if (jsonPush.has("info")) {
                jsonInfo = jsonPush.optJSONObject("info");
            }
            int configChannels = jsonInfo.optInt("ch");
            byte byteCurrChannel = (byte) pushType.getPushType();
            byte byteConfig = (byte) configChannels;
            // Tests the channel's bit in "ch": with getPushType() 4 and "ch" 6, 6 & 4 = 4, so the
            // message is kept; with "ch" 3, 3 & 4 = 0 and it is ignored. A missing "ch" reads as
            // 0, and both values are cut to their low 8 bits first.
            int intRet = byteConfig & byteCurrChannel;
            if (intRet == pushType.getPushType()) {// 表示当前通道配置在了payload中
                return false;
            }
        } catch (Exception e) {
        }
        return shouldIgnoreByChannel;
    }

    private static void checkOrReportPushToken(Context context, PushConstants.PushType pushType, String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // An unchanged token stops here, so tags are not re-applied and no report is scheduled.
        if (!isTokenChange(context, pushType, token)) {// token没有变化；不进行上报
            logger.d("ignore report token cause token not change["+pushType.getPushName()+"]");
            return;
        }
        // 保存到本地
        if (!TextUtils.isEmpty(token)) {
            // Once saved, later isTokenChange calls for this token return false, and
            // TokenStore.getAllTokens includes it in the next report.
            TokenStore.saveToken(context, pushType, token);
        }
        KDPushManager pushManager = KDPushManager.getInstance(context);
        IPushChannel pushChannel = pushManager.getPushChannel(pushType);
        if (pushChannel != null) {
            // Tags from FailTagStore.getLastTags are set again on the channel, and then the
            // failed-tag records of this channel are deleted through it.
            List<String> tags = FailTagStore.getLastTags(context);
            if (tags != null && tags.size() > 0) {
                logger.d("tag list:" + tags.toString());
                pushChannel.setTags(context, tags);
            }
            // 删除打标失败的标签记录
            pushChannel.deleteTags(context, FailTagStore.getFailTags(context, pushChannel.getPushType()));
        }
        // 上报push token
        PushUtils.runOnMainThreadDelayed(new Runnable() {

            @Override
            public void run() {
                // Forced, so reportToken skips both the repeat check and the five-day check; the
                // call runs on the main thread after 5000 ms.
                PushHelper.reportToken(context, true);
            }
        }, 1000 * 5);// 延迟5秒
    }
    
    static void reportToken(Context context, boolean forceToReport) {
        // Overload with no extra info and no callback.
        reportToken(context, null, null, forceToReport);
    }

    static void reportToken(final Context context, final Map<String, String> extInfo, final IReportTokenCallback callback, final boolean forceToReport) {
        final List<TokenInfo> tokens = TokenStore.getAllTokens(context);
        // With no stored token the no-token error is always raised; only a forced call goes on to
        // the background task, where the private overload returns early on an empty list.
        if (tokens == null || tokens.size() == 0) {
            KDPushManager.getInstance(context).notifyOnReportNoTokenError(context);
            logger.d("has no push channel Or did not succeed in obtaining Token");
            if (!forceToReport) {
                return;
            }
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                logger.d("start to report token " + tokens.toString());

                // An unforced report is skipped only when the previous delegate report succeeded
                // and the token list equals the last one, element by element through
                // TokenInfo.equals.
                if (mLastReportStatus && (mLastReportTokens != null && mLastReportTokens.equals(tokens)) && forceToReport == false) {
                    //两次数据一致；且上次上报成功。忽略本次上报
                    logger.d("Two reported data consistent, ignored");
                    return;
                }
                // Recorded before the interval check, so a list skipped as too recent still counts
                // as the last one for the next comparison.
                mLastReportTokens = tokens;
                long lastReportTime = PushPreferences.getLong(context, KEY_LAST_REPORT_TOKEN_TIME);
                // Math.abs also treats a clock moved backwards as recent. Example: a last success
                // 2 days ago is under 432,000,000 ms and is skipped; one 6 days ago goes ahead.
                if (!forceToReport && Math.abs(System.currentTimeMillis() - lastReportTime) < MIN_INTERVAL) {
                    return;
                }
                reportToken(context, extInfo, callback, tokens);
            }
        });
    }

    private static void reportToken(final Context context, final Map<String, String> extInfo, final IReportTokenCallback callback, final List<TokenInfo> tokens) {
        try {
            if (tokens == null || tokens.size() == 0) {
                return;
            }
            KDPushManager pushManager = KDPushManager.getInstance(context);
            IReportTokenDelegate reportTokenDelegate = pushManager.getReportTokenDelegate();
            if (reportTokenDelegate == null) {
                // This exception is caught below, and only the caller's callback hears of it.
                throw new RuntimeException("You must support reportTokenDelegate through " +
                        "KDPushManager.setReportTokenDelegate()");
            }
            // The delegate receives pushManager.getTokens(), not the tokens list; that list is
            // used only for the empty check and the error notification.
            reportTokenDelegate.reportToken(pushManager.getTokens(), new IReportTokenCallback() {

                @Override
                public void onReportTokenSuccess() {
                    mLastReportStatus = true;
                    // The five-day window on the unforced path is measured against this timestamp.
                    PushPreferences.putLong(context, KEY_LAST_REPORT_TOKEN_TIME, System.currentTimeMillis());
                    if (callback != null) {
                        callback.onReportTokenSuccess();
                    }
                    logger.d("report token success");
                }

                @Override
                public void onReportTokenFail(String errMsg) {
                    mLastReportStatus = false;
                    // The manager hears of report failures only while the network is available,
                    // whereas the caller's callback hears of every failure.
                    if (PushUtils.isNetworkAvailable(context)) {
                        KDPushManager.getInstance(context).notifyOnReportPushTokenError(tokens, errMsg);
                        logger.e("report token error:["+errMsg+"]");
                    }
                    if (callback != null) {
                        callback.onReportTokenFail(errMsg);
                    }
                }
            }, extInfo);
        } catch (Exception e) {
            if (callback != null) {
                callback.onReportTokenFail(e.getMessage());
            }
            return;
        }
    }

    private static boolean isTokenChange(Context context, PushConstants.PushType pushType, String curToken) {
        String oldToken = TokenStore.getToken(context, pushType);
        // True when nothing is stored for the channel or the stored token differs; for example,
        // stored "a" and current "b" give true.
        return TextUtils.isEmpty(oldToken) || !oldToken.equals(curToken);
    }
    
    @Deprecated
    static void obtainPushTag(final Context context) {

    }

}
