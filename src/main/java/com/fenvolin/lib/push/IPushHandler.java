package com.fenvolin.lib.push;

/**
 * push消息的处理
 */
public interface IPushHandler {
    /**
     * 忽略push消息的处理
     *
     * @param pushType
     * @param msg
     */
    void onIgnorePushHandler(PushConstants.PushType pushType, String msg);

    /**
     * push消息的处理
     *
     * @param pushType        push通道的类型
     * @param msg             push的消息
     * @param isInlineMessage true为通知栏消息，false为非通知栏消息
     */
    void onPushHandler(PushConstants.PushType pushType, String msg, boolean isInlineMessage);
}
