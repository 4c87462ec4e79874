package com.jalnelix.android.wdb.push.thor.api.model;

import java.io.Serializable;

/**
 * Thor返回pushtoken model
 */

public class PushToken implements Serializable {
    //通道状态
    public int channelStatus;
    //token相比上次是否发生了变化
    public int refreshed;
    //pushtoken信息
    public String token;
    //pushtoken类型
    public int tokenType;
}
