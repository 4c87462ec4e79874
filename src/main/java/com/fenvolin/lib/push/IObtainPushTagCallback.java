package com.fenvolin.lib.push;

import java.util.List;

/**
 * 获取push标签的回调
 */
@Deprecated
public interface IObtainPushTagCallback {
    /**
     * 获取标签成功
     *
     * @param tags 标签列表
     */
    void onObtainTagSuccess(List<String> tags);

    /**
     * 获取标签失败
     *
     * @param errorMsg 失败原因
     */
    void onObtainTagFail(String errorMsg);
}
