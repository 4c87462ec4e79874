/*
 * A fallback IPushLifecycleCallbacks that only logs each push lifecycle event and takes no other
 * action. Token receipt, message arrival, shown, ignored, clicked and deleted go to debug level,
 * and the token-report, no-token and parse failures go to error level.
 */
package com.fenvolin.lib.push;

import android.content.Context;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.List;

/**
 * 默认实现
 */
public class DefaultPushLifecycleCallback implements IPushLifecycleCallbacks {
    /**
     * Uses its own "push" logger tag, not PushConstants.TAG, which the other helpers use.
     */
    private static final Logger logger = LoggerFactory.getLogger("push");
    @Override
    public void onReceivePushToken(Context context, PushConstants.PushType pushType, String token, boolean changed) {
        // Calls pushType.getPushName(), so pushType must not be null here. The same holds in every
        // handler except onPushMessageArrived.
        logger.d("[onReceivePushToken]-pushType:"+pushType.getPushName()+",token:"+token+",isChanged:"+changed);
    }

    @Override
    public void onReportPushTokenError(Context context, List<TokenInfo> pushTokenList, String errorMsg) {
        // Logs only the message. The token list passed in is not written out.
        logger.e("[onReportPushTokenError]-"+errorMsg);
    }

    @Override
    public void onReportNoTokenError(Context context) {
        logger.e("[onReportNoTokenError]-There is no any token");
    }

    @Override
    public void onParsePushMessageError(Context context, PushConstants.PushType pushType, String messageJsonStr, String errorMsg) {
        logger.e("[onParsePushMessageError]-parse push message error, pushType:"+pushType.getPushName()+"pushData:"+messageJsonStr+",errorMsg:"+errorMsg);
    }

    @Override
    public void onPushMessageArrived(Context context, PushConstants.PushType pushType, String messageJsonStr , boolean isNotificationChannelOpen) {
        // Joins pushType through string concatenation instead of getPushName(), so a null type is
        // logged as "null" instead of throwing.
        logger.d("[onPushMessageArrived]-pushType:"+pushType+",pushData:"+messageJsonStr+",isNotified:"+ isNotificationChannelOpen);
    }

    @Override
    public void onPushMessageShown(Context context, PushConstants.PushType pushType, String messageJsonStr) {
        logger.d("[onPushMessageShown]-pushType:"+pushType.getPushName()+",pushData:"+messageJsonStr);
    }

    @Override
    public void onPushMessageIgnored(Context context, PushConstants.PushType pushType, String messageJsonStr) {
        logger.d("[onPushMessageIgnored]-pushType:"+pushType.getPushName()+",pushData:"+messageJsonStr);

    }

    @Override
    public void onPushMessageClicked(Context context, PushConstants.PushType pushType, String messageJsonStr) {
        logger.d("[onPushMessageClicked]-pushType:"+pushType.getPushName()+",pushData:"+messageJsonStr);

    }

    @Override
    public void onPushMessageDeleted(Context context, PushConstants.PushType pushType, String messageJsonStr) {
        logger.d("[onPushMessageDeleted]-pushType:"+pushType.getPushName()+",pushData:"+messageJsonStr);

    }
}
