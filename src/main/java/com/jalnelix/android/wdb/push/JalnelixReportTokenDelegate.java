/*
 * Reports push tokens by delegating to PushAdapter4Jalnelix. The context stored at construction is
 * passed along with the caller's callback and the Normal user scene.
 */
package com.jalnelix.android.wdb.push;

import android.content.Context;

import com.fenvolin.lib.push.IReportTokenCallback;
import com.fenvolin.lib.push.IReportTokenDelegate;
import com.fenvolin.lib.push.TokenInfo;
import com.fenvolin.lib.push.WDReportTokenDelegate;

import java.util.List;
import java.util.Map;

public class JalnelixReportTokenDelegate implements IReportTokenDelegate {
    private Context mContext;

    public JalnelixReportTokenDelegate(Context context) {
        mContext = context;
    }

    /**
     * 交给PushAdapter4Jalnelix上报token
     *
     * @param callback      上报结果回调
     */
    @Override
    public void reportToken(List<TokenInfo> tokenInfoList, IReportTokenCallback callback, Map<String, String> params) {
        // The incoming tokenInfoList and params are not forwarded; only the stored context, the
        // callback and the Normal scene reach the adapter.
        PushAdapter4Jalnelix.reportToken(mContext, callback, WDReportTokenDelegate.UserScene.Normal);
    }
}
