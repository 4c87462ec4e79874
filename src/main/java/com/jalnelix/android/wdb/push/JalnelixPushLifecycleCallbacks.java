/*
 * Push lifecycle hooks that first run the DefaultPushLifecycleCallback behaviour for every event.
 * The arrival, display, ignore and click hooks then also report a tracking event through
 * PushUTHelper. The token, token-error, parse-error and deletion hooks add nothing beyond the
 * superclass call. The constructor keeps nothing from its context.
 */
package com.jalnelix.android.wdb.push;

import android.content.Context;

import com.fenvolin.lib.push.DefaultPushLifecycleCallback;
import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.lib.push.TokenInfo;

import java.util.List;

public class JalnelixPushLifecycleCallbacks extends DefaultPushLifecycleCallback {

    public JalnelixPushLifecycleCallbacks(Context context) {
    }

    /**
     * 收到push token的逻辑由开发者实现
     */
    @Override
    public void onReceivePushToken(Context context, PushConstants.PushType pushType, String token, boolean isChanged) {
        // Token handling is left entirely to the default implementation; put any app-specific work
        // after this call so the default still runs first.
        super.onReceivePushToken(context, pushType, token, isChanged);

    }

    /**
     * 上报token失败的逻辑由开发者实现
     */
    @Override
    public void onReportPushTokenError(Context context, List<TokenInfo> tokenInfoList, String errorMsg) {
        super.onReportPushTokenError(context, tokenInfoList, errorMsg);

    }

    /**
     * ReportPushTokenDelegate中上报token时未获取到token的逻辑由开发者实现
     */
    @Override
    public void onReportNoTokenError(Context context) {
        super.onReportNoTokenError(context);

    }

    /**
     * 解析push message失败的逻辑由开发者实现
     */
    @Override
    public void onParsePushMessageError(Context context, PushConstants.PushType pushType, String pushData, String errMsg) {
        super.onParsePushMessageError(context, pushType, pushData, errMsg);

    }

    /**
     * push message到达逻辑由开发者实现
     */
    @Override
    public void onPushMessageArrived(Context context, PushConstants.PushType pushType, String pushData, boolean notified) {
        super.onPushMessageArrived(context, pushType, pushData, notified);
        // 上报push消息到达UT表
        PushUTHelper.onPushArrive(pushType, pushData);
    }

    /**
     * push message展示逻辑由开发者实现
     */
    @Override
    public void onPushMessageShown(Context context, PushConstants.PushType pushType, String pushData) {
        super.onPushMessageShown(context, pushType, pushData);
        // 上报push消息展示到UT表
        PushUTHelper.onPushDisplay(pushType, pushData);
    }

    /**
     * push message被忽略的逻辑由开发者实现
     */
    @Override
    public void onPushMessageIgnored(Context context, PushConstants.PushType pushType, String pushData) {
        super.onPushMessageIgnored(context, pushType, pushData);
        // 上报push消息被忽略到UT表
        PushUTHelper.onPushIgnore(pushType, pushData);
    }

    /**
     * push message被点击的逻辑由开发者实现
     */
    @Override
    public void onPushMessageClicked(Context context, PushConstants.PushType pushType, String pushData) {
        super.onPushMessageClicked(context, pushType, pushData);
        // 上报push消息被打开到UT表
        PushUTHelper.onPushOpen(pushType, pushData);
    }

    /**
     * push message 删除后的后续逻辑由开发者实现
     */
    @Override
    public void onPushMessageDeleted(Context context, PushConstants.PushType pushType, String pushData) {
        super.onPushMessageDeleted(context, pushType, pushData);

    }

}
