package com.fenvolin.lib.push;

import android.content.Context;

import java.util.List;

/**
 * A push channel. KDPushManager opens every registered channel in list order. getPushType is also
 * used to find a channel by type, and only the first channel of a given type is ever returned.
 */
public interface IPushChannel {
    /**
     * 打开通道
     *
     * @param context
     */
    void open(Context context);

    /**
     * 关闭通道
     *
     * @param context
     */
    void close(Context context);

    /**
     * 设置标签信息
     *
     * @param context
     * @param tags    需要设置的标签
     */
    void setTags(Context context, List<String> tags);


    /**
     * 删除标签信息
     *
     * @param context
     * @param tags    需要删除的标签
     */
    void deleteTags(Context context, List<String> tags);


    /**
     * 获取已注册的tag信息
     *
     * @param context
     * @return
     */
    List<String> getRegisterTags(Context context);

    /**
     * 获取推送通道的类型
     * @return
     */
    PushConstants.PushType getPushType();

    /**
     * 获取通知类型: 通知栏或透传
     * @return
     */
    NotifyType getNotifyType();

    /**
     * 通知类型
     */
    enum NotifyType {
        /**
         * 通知栏
         */
        TYPE_NOTIFICATION,
        /**
         * 透传
         */
        TYPE_PAYLOAD
    }
}
