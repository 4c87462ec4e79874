/*
 * Stand-in for the host app's notification tip: a dialog with the tip and one button. The short
 * form's button opens the app's notification settings; the long form hands the click on.
 */
package com.jalnelix.android.wdb.business.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public class BizNotificationUtil {
    public static void showTipDialog(final Activity activity) {
        showTipDialog(activity, "通知已关闭，开启后可及时收到消息提醒", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            }
        });
    }

    public static void showTipDialog(Activity activity, String tip, final View.OnClickListener listener) {
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(activity)
                .setMessage(tip)
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onClick(dialog[0].getButton(AlertDialog.BUTTON_POSITIVE));
                    }
                })
                .show();
    }
}
