/*
 * Checks when PushAdapter4Jalnelix.tipEnableNotificationChannel shows its dialog and which
 * settings screen the positive button opens. The tip() helper returns null whenever the call shows
 * no dialog, and click() presses the button and returns the activity that was started. In each
 * test the second tip depends on what the first one stored, so the calls must stay in order.
 */
package com.jalnelix.android.wdb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.fenvolin.lib.push.PushTestEnv;
import com.fenvolin.qualator.buyer.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NotificationTipTest {
    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        PushTestEnv.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Resetting first means getLatestAlertDialog only returns a dialog shown by this call, and
     * returns null otherwise.
     */
    private AlertDialog tip() {
        ShadowAlertDialog.reset();
        PushAdapter4Jalnelix.tipEnableNotificationChannel(activity);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper runs the work the click posted, so the started activity is recorded
     * before it is read.
     */
    private Intent click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withNotificationsOffTheTipShowsOnce() {
        // With every notification of the app turned off, the tip points at the app's notification
        // settings for this package.
        shadowOf(notifications).setNotificationsEnabled(false);
        AlertDialog dialog = tip();
        assertTrue(dialog.isShowing());
        Intent settings = click(dialog);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The second call shows nothing: the tip for disabled notifications appears only once.
        assertNull(tip());
    }

    @Test
    public void aBlockedPushChannelIsTippedEveryFifteenDaysWithItsSettings() {
        // Creating the push channel first gives a channel at its normal importance, and that
        // raises no tip.
        NotificationAgent.getPushChannelId(activity);
        assertNull(tip());
        NotificationChannel channel = notifications.getNotificationChannel("channel_push");
        // Setting importance NONE and registering the channel again makes the manager report the
        // push channel as blocked.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notifications.createNotificationChannel(channel);

        AlertDialog dialog = tip();
        // The dialog for a blocked channel carries its own message, unlike the one for
        // notifications turned off.
        assertEquals("您已经关闭了推送消息通知提醒", shadowOf(dialog).getMessage().toString());
        Intent settings = click(dialog);
        // The action is given as a literal string and targets the settings page of this one
        // channel.
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("channel_push", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Right after the tip is shown it is suppressed.
        assertNull(tip());

        // Backdating "notif_channel_tip" by 16 days (16 × 24 × 3600 × 1000 = 1,382,400,000 ms)
        // passes the fifteen-day gap, so the tip shows again.
        FileUtil.saveLong(activity, "notif_channel_tip", System.currentTimeMillis() - 16 * 24 * 3600 * 1000L);
        ShadowBuild.setManufacturer("Xiaomi");
        // With the manufacturer changed, the dialog still appears, but pressing its button starts
        // no activity.
        assertNull(click(tip()));
    }
}
