/*
 * Receives push lifecycle events from the push library's default callback. Each override lets the
 * superclass handle the event first. Arrival, display, ignore and click are then reported through
 * PushTracker. Token events, parse errors and deletions go only to the superclass and are not
 * reported.
 */
package com.jalnelix.android.wdb.push;

import android.content.Context;

import com.fenvolin.lib.push.DefaultPushLifecycleCallback;
import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.lib.push.TokenInfo;

import java.util.List;

/**
 * 推送回调处理类，包含：推送到达、展示、忽略、点击统计
 *
 */
public class PushCallbackReceiver extends DefaultPushLifecycleCallback {


    /**
     * The context argument is not kept; every callback receives its own context.
     */
    public PushCallbackReceiver(Context context) {
    }

    @Override
    public void onReceivePushToken(Context context, PushConstants.PushType pushType,
                                   String pushToken, boolean isFromService) {
        super.onReceivePushToken(context, pushType, pushToken, isFromService);
    }

    @Override
    public void onReportPushTokenError(Context context, List<TokenInfo> failTokens,
                                       String errorMsg) {
        super.onReportPushTokenError(context, failTokens, errorMsg);
    }

    @Override
    public void onReportNoTokenError(Context context) {
        super.onReportNoTokenError(context);
    }

    @Override
    public void onParsePushMessageError(Context context, PushConstants.PushType pushType, String
            pushData,
                                        String errorMsg) {
        super.onParsePushMessageError(context, pushType, pushData, errorMsg);
    }

    @Override
    public void onPushMessageArrived(Context context, PushConstants.PushType pushType, String
            pushData, boolean showEnabled) {
        super.onPushMessageArrived(context, pushType, pushData, showEnabled);
        // Tracking runs after the superclass has returned. Arrival and ignore both report event
        // 4001 and differ only in the ignored flag.
        PushTracker.trackArrived(pushType, pushData);
    }

    @Override
    public void onPushMessageShown(Context context, PushConstants.PushType pushType, String
            pushData) {
        super.onPushMessageShown(context, pushType, pushData);
        // Reported as event 4003.
        PushTracker.trackShown(pushType, pushData);
    }

    @Override
    public void onPushMessageIgnored(Context context, PushConstants.PushType pushType, String
            pushData) {
        super.onPushMessageIgnored(context, pushType, pushData);
        // Reported as event 4001 with the ignored flag set.
        PushTracker.trackIgnored(pushType, pushData);
    }

    @Override
    public void onPushMessageClicked(Context context, PushConstants.PushType pushType, String
            pushData) {
        super.onPushMessageClicked(context, pushType, pushData);
        // Reported as event 4004.
        PushTracker.trackClicked(pushType, pushData);
    }

    @Override
    public void onPushMessageDeleted(Context context, PushConstants.PushType pushType, String
            pushData) {
        super.onPushMessageDeleted(context, pushType, pushData);
    }

}
