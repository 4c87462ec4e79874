package com.fenvolin.lib.push;

import java.util.List;
import java.util.Map;

/**
 * 上报token到服务的接口
 */
public interface IReportTokenDelegate {
    /**
     * 上报token
     *
     * @param tokens         需要上报的token列表
     * @param callback       回调方法
     * @param customParamMap 应用需要上送的参数信息
     */
    void reportToken(List<TokenInfo> tokens, IReportTokenCallback callback, Map<String, String> customParamMap);
}
