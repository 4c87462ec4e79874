/*
 * Forwards Getui SDK events to PushHelper under the GETUI push type: a new client id goes to token
 * handling, and a pass-through payload goes to message handling.
 */
package com.fenvolin.lib.gtpush;

import android.content.Context;

import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.lib.push.PushHelper;
import com.igexin.sdk.GTIntentService;

/**
 * 接收个推SDK的事件：clientId交给push的token处理，透传消息交给push的消息处理
 */
public class GeTuiIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        PushHelper.onReceivePushToken(context, PushConstants.PushType.GETUI, clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, String payload) {
        PushHelper.onReceivePushData(context, PushConstants.PushType.GETUI, payload, false);
    }
}
