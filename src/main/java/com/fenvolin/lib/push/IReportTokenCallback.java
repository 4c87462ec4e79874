package com.fenvolin.lib.push;

/**
 * token的回调
 */
public interface IReportTokenCallback {
    /**
     * 上报token成功
     */
    void onReportTokenSuccess();

    /**
     * 上报token失败
     *
     * @param errorMsg
     */
    void onReportTokenFail(String errorMsg);
}
