/*
 * Implements the push library's token-report hook by passing the stored context and the callback
 * to PushAdapter4Jalnelix.reportToken. The user scene is always Normal, and extrasInfo is not
 * passed on either.
 */
package com.jalnelix.android.wdb.push;

import android.content.Context;

import com.fenvolin.lib.push.IReportTokenCallback;
import com.fenvolin.lib.push.IReportTokenDelegate;
import com.fenvolin.lib.push.TokenInfo;
import com.fenvolin.lib.push.WDReportTokenDelegate;

import java.util.List;
import java.util.Map;

/**
 * Reports tokens through PushAdapter4Jalnelix instead of using the list it is given.
 */
public class TokenReportDelegate implements IReportTokenDelegate {

    /**
     * Set at construction and passed on every report.
     */
    private Context context;

    public TokenReportDelegate(Context context) {
        this.context = context;
    }

    @Override
    public void reportToken(List<TokenInfo> tokenInfos, IReportTokenCallback callback, Map<String,
            String> extrasInfo) {
        PushAdapter4Jalnelix.reportToken(context, callback, WDReportTokenDelegate.UserScene.Normal);
    }
}
