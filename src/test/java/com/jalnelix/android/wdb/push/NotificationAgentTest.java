/*
 * Checks in Robolectric how push payloads become notifications, activity starts or channel
 * changes, reading the outcome from the shadow NotificationManager and from PushTestEnv's tracked
 * events. One test drives a pass-through message end to end through GeTuiIntentService after the
 * push channel is opened. The others call NotificationAgent directly: notifyPushMessage for
 * large-icon loading, processPushMessage for foreground delivery and malformed input, and the
 * channel helpers for creating and deleting the push channel and its group. Each test starts from
 * the application returned by PushTestEnv.reset().
 */
package com.jalnelix.android.wdb.push;

import static com.fenvolin.lib.push.PushTestEnv.runStartedServices;
import static com.fenvolin.lib.push.PushTestEnv.tracked;
import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvolin.lib.gtpush.GeTuiIntentService;
import com.fenvolin.lib.push.PushConstants.PushType;
import com.fenvolin.lib.push.PushTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotificationAgentTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Every service lookup and shadow in the tests goes through this application, so it has to
        // be the instance that reset() hands back.
        app = PushTestEnv.reset();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPassThroughMessageBecomesANotificationThatOpensThePushPage() throws Exception {
        // Opening the channel queues the SDK's services, and runStartedServices runs them so the
        // SDK is running before the message is delivered.
        PushAdapter4Jalnelix.openPushChannel();
        runStartedServices(app);
        String payload = "{\"PushId\":\"p1\",\"title\":\"t\",\"description\":\"d\",\"route_data\":\"home\"}";

        // The payload travels as the "payload" extra, the way the intent service receives it;
        // startCommand(0, 1) uses no flags and start id 1.
        Robolectric.buildService(GeTuiIntentService.class, new Intent().putExtra("payload", payload)).create().startCommand(0, 1);

        // Both conditions are awaited together, a posted notification and a tracked 4003 event, so
        // the assertions below never run before either one is present.
        waitFor(() -> shadowOf(notifications).size() == 1 && !tracked("eventId=4003").isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("t", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("d", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_push", notification.getChannelId());
        assertNotNull(notification.getLargeIcon());
        // The saved intent of the content PendingIntent is what a tap would fire: it opens
        // PushMsgHandleActivity with the payload in "jumpInfo", tagged with pushType GETUI.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushMsgHandleActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("jumpInfo").contains("\"pushType\":\"GETUI\""));
    }

    @Test
    public void theLargeIconIsFetchedFromTheRichDataAndFallsBackToTheLogo() throws Exception {
        // A file URI to the app logo in the source tree lets the icon fetch succeed without any
        // network.
        String icon = new File("src/main/res/drawable/wdb_push_app_logo.png").toURI().toString();
        NotificationAgent.notifyPushMessage(app, "{\"title\":\"a\",\"rich_notify_data\":{\"url\":\"" + icon + "\"}}");
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).getLargeIcon());
        // A fetch that succeeds leaves no 3999 failure event.
        assertTrue(tracked("eventId=3999").isEmpty());

        Thread.sleep(1000);
        // Nothing is expected to listen on port 1 of the loopback address, so the fetch fails, yet
        // a second notification is still posted and exactly one 3999 event records the failing
        // URL.
        NotificationAgent.notifyPushMessage(app, "{\"title\":\"b\",\"rich_notify_data\":{\"url\":\"http://127.0.0.1:1/x.png\"}}");
        waitFor(() -> shadowOf(notifications).size() == 2);
        assertEquals(1, tracked("arg1=push_icon_failed", "eventId=3999", "original_url=http://127.0.0.1:1/x.png").size());
    }

    @Test
    public void aForegroundMessageGoesToThePushPageAndABadOneIsNotProcessed() {
        // With the foreground flag true, the call returns true and opens the push page at once
        // instead of posting a notification. Only the "info" object is forwarded, with pushType
        // appended, so the top-level "x" key is dropped. FLAG_ACTIVITY_NEW_TASK is set because the
        // activity is started from the application context.
        assertTrue(NotificationAgent.processPushMessage(app, PushType.GETUI_PLUS, "{\"info\":{\"title\":\"in\"},\"x\":1}", true));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushMsgHandleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"title\":\"in\",\"pushType\":\"GETUI_PLUS\"}", started.getStringExtra("jumpInfo"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, shadowOf(notifications).size());

        // Unparseable JSON makes the call return false and post nothing.
        assertFalse(NotificationAgent.processPushMessage(app, PushType.GETUI, "{broken", false));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void thePushChannelAndItsGroupAreCreatedAndDeleted() {
        // Asking for the channel id creates the channel as a side effect, inside "group_push", at
        // high importance, and the group is the only one.
        assertEquals("channel_push", NotificationAgent.getPushChannelId(app));
        assertEquals("group_push", notifications.getNotificationChannel("channel_push").getGroup());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("channel_push").getImportance());
        assertEquals(1, notifications.getNotificationChannelGroups().size());

        // The channel is deleted before the group that holds it, and afterwards both lookups come
        // back empty.
        NotificationAgent.deleteNotificationChannel(app, "channel_push");
        NotificationAgent.deleteNotificationChannelGroup(app, "group_push");
        assertNull(notifications.getNotificationChannel("channel_push"));
        assertTrue(notifications.getNotificationChannelGroups().isEmpty());
    }
}
