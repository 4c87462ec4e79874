/*
 * Stand-in for the host app's router (not rebuilt): the push message page; the web view, which
 * is not here, by an ACTION_VIEW intent any app may answer; the app's launch activity for home.
 */
package com.jalnelix.android.wdb.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.wdb.push.PushMsgHandleActivity;

public class WDBRoute {
    public static void pushMsgHandler(Context context, int flags, Bundle extras) {
        context.startActivity(new Intent(context, PushMsgHandleActivity.class).addFlags(flags).putExtras(extras));
    }

    public static boolean webviewGet(Context context, String url, String title, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Nav.start(context, intent);
    }

    public static void home(Context context, String tab) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            Nav.start(context, intent.putExtra("tab", tab));
        }
    }
}
