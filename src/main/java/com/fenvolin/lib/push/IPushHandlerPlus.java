package com.fenvolin.lib.push;

/**
 * push消息的处理
 */
public interface IPushHandlerPlus extends IPushHandler {
    /**
     * push消息处理
     *
     * @param pushType        push通道的类型
     * @param msg             push的消息
     * @param isInlineMessage true为通知栏消息，false为非通知栏消息
     */
    void onReceivePushData(PushConstants.PushType pushType, String msg, boolean isInlineMessage);
}
