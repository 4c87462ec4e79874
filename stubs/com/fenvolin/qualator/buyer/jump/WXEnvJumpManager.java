/*
 * Stand-in for the host app's clipboard helper: plain, the bundle needs nothing of it.
 */
package com.fenvolin.qualator.buyer.jump;

import android.app.Activity;

public class WXEnvJumpManager {
    public static void clearClipIfNeed(Activity activity) {
    }
}
