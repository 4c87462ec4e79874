package com.fenvolin.lib.gtpush;

import com.igexin.sdk.PushService;

/**
 * 个推推送服务，由个推SDK启动，没有自己的逻辑
 */
public class GTPushService extends PushService {
}
