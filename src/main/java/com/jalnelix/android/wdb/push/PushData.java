/*
 * Payload model filled by NotificationAgent through ThorJsonParser and by PushMsgHandleActivity
 * through FastJsonUtil: title and description feed the notification, route_data the tap target, wt
 * a navigation extra, and rich_notify_data the icon URL.
 */
package com.jalnelix.android.wdb.push;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class PushData implements Serializable {

    private static final long serialVersionUID = 1210770727042457637L;

    /**
     * 跳转数据
     */
    public String route_data;

    /**
     * 标题
     */
    public String title;

    /**
     * 内容
     */
    public String description;

    public String wt;

    /**
     * 推送id
     */
    public String pushId;

    /**
     * rich data
     */
    @JSONField(name = "rich_notify_data")
    public RichData mRichData;

}
