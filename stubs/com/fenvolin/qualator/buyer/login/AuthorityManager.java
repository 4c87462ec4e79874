/*
 * Stand-in for the host app's sign-in service (not rebuilt): signed in when the "buyer.uid"
 * system property names a user.
 */
package com.fenvolin.qualator.buyer.login;

import android.content.Context;
import android.text.TextUtils;

public class AuthorityManager {
    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(System.getProperty("buyer.uid"));
    }
}
