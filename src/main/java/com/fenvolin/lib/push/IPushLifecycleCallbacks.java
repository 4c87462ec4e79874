package com.fenvolin.lib.push;

import android.content.Context;

import java.util.List;

/**
 * Listeners for push events. KDPushManager calls every registered listener in list order, on the
 * calling thread, after PushUtils.waitForPushInit returns. An exception thrown by one listener
 * skips the listeners after it. Listeners added through the Builder come before the default
 * listener that registerPushChannel appends.
 */
public interface IPushLifecycleCallbacks {

    /**
     * 获取token事件
     *
     * @param context
     * @param pushType push通道
     * @param token    token信息
     * @param firstGet true表示第一次获取token
     */
    void onReceivePushToken(Context context, PushConstants.PushType pushType, String token, boolean firstGet);

    /**
     * 上报token失败事件
     *
     * @param context
     * @param failTokens 上报失败的token
     * @param errorMsg   失败原因
     */
    void onReportPushTokenError(Context context, List<TokenInfo> failTokens, String errorMsg);

    /**
     * push接收事件
     *
     * @param context
     * @param pushType        push通道
     * @param extraInfoValue  push消息数据
     * @param isInlineMessage push消息是否为通知栏消息
     */
    void onPushMessageArrived(Context context, PushConstants.PushType pushType, String extraInfoValue, boolean isInlineMessage);



    /**
     * 点击push通知时调用
     *
     * @param context
     * @param pushType        push通道
     * @param extraInfoValue  push消息数据
     */
    void onPushMessageClicked(Context context, PushConstants.PushType pushType, String extraInfoValue);

    /**
     * 通知栏push消息删除事件
     *
     * @param context
     * @param pushType        push通道
     * @param extraInfoValue  push消息数据
     */
    void onPushMessageDeleted(Context context, PushConstants.PushType pushType, String extraInfoValue);

    /**
     * push消息被忽略事件
     *
     * @param context
     * @param pushType        push通道
     * @param extraInfoValue  push消息数据
     */
    void onPushMessageIgnored(Context context, PushConstants.PushType pushType, String extraInfoValue);

    /**
     * 通知栏push消息展示事件
     *
     * @param context
     * @param pushType        push通道
     * @param extraInfoValue  push消息数据
     */
    void onPushMessageShown(Context context, PushConstants.PushType pushType, String extraInfoValue);

    /**
     * 上报token时没有可用token事件
     *
     * @param context
     */
    void onReportNoTokenError(Context context);

    /**
     * push消息解析失败事件
     *
     * @param context
     * @param msg 解析失败的消息
     * @param errorMsg 错误原因
     */
    void onParsePushMessageError(Context context, PushConstants.PushType pushType, String msg, String errorMsg);
}
