package com.fenvolin.lib.push;

/**
 * 获取push的标签信息
 */
@Deprecated
public interface IObtainPushTagDelegate {
    /**
     * 获取tag信息
     *
     * @param callback 需要回调的信息
     */
    void obtainPushTag(IObtainPushTagCallback callback);
}
