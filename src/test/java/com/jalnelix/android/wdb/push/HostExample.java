/*
 * Walks a host app through the library end to end under Robolectric, printing what each stage
 * produced rather than asserting it. A loopback gateway answers token uploads and local-push
 * plans; push is opened and the services it asked for are run; Getui pass-through messages become
 * notifications; a tap is routed through PushMsgHandleActivity and an offline message through
 * OfflineActivity; a local-push plan schedules an alarm whose service posts a notification; and a
 * tip dialog appears once notifications are off. The stages share the application, its
 * notification manager and the gateway, so they must run in this order, and nothing is reset
 * first.
 */
package com.jalnelix.android.wdb.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.fenvolin.lib.gtpush.GeTuiIntentService;
import com.fenvolin.lib.gtpush.OfflineActivity;
import com.fenvolin.lib.push.KDPushManager;
import com.jalnelix.android.wdb.push.local.AlarmService;
import com.jalnelix.android.wdb.push.local.LocalPushManager;
import com.jalnelix.android.wdb.push.local.LocalPushPlan;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a user's app lives through it: run by the README's start command
 * (mvn -q test -Dtest=HostExample). Android's part is played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Written on the gateway's thread and read by waitFor on the test thread, hence volatile.
     */
    private volatile String uploadBody;

    @Test
    public void run() throws Exception {
        // 1. The gateway, on loopback
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every API gets status 0: uploads are captured, the local-push plan call gets a plan
            // with a delayTime of 60, and any other API gets an empty object.
            String result = "{}";
            if (path.contains("push.uploadToken")) {
                uploadBody = body;
            } else if (path.contains("localpush.plan")) {
                result = "{\"title\":\"还在犹豫吗\",\"content\":\"购物车里的宝贝在等你\",\"link\":\"weidianbuyer://cart\",\"delayTime\":60}";
            }
            byte[] answer = ("{\"status\":{\"code\":0,\"message\":\"OK\"},\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gateway.start();
        // Published in thor.gateway, the same property PushTestEnv.Gateway sets; nothing clears it
        // after the server stops.
        System.setProperty("thor.gateway", "http://127.0.0.1:" + gateway.getAddress().getPort());
        System.out.println("1. gateway on " + System.getProperty("thor.gateway"));

        // 2. Start push, run the services Android was asked to start
        PushAdapter4Jalnelix.openPushChannel();
        // Robolectric only queues the services the code starts, so they are run here by hand,
        // including any they start in turn.
        runStartedServices();
        System.out.println("2. tokens: " + KDPushManager.getInstance(app).getTokens());
        waitFor(() -> uploadBody != null);
        System.out.println("   upload the gateway received: " + uploadBody);

        // 3. Two pass-through messages, then the first again
        String first = "{\"PushId\":\"p1\",\"title\":\"订单已发货\",\"description\":\"您的包裹已发出\",\"route_data\":\"order/detail?id=1\",\"wt\":\"w@spoor=s1\"}";
        String second = "{\"PushId\":\"p2\",\"title\":\"限时优惠\",\"description\":\"今晚8点开抢\",\"route_data\":\"https://shop.example/sale\",\"wt\":\"w@spoor=s2\"}";
        deliver(first);
        // Each wait expects one more posted notification; deliver() spaces the messages a second
        // apart.
        waitFor(() -> shadowOf(notifications).size() == 1);
        deliver(second);
        waitFor(() -> shadowOf(notifications).size() == 2);
        deliver(first);
        // The repeat of p1 is awaited through a WDUT log containing arg3=1 instead of a third
        // notification, and the count is then printed, not asserted.
        waitFor(() -> tracked("arg3=1"));
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("3. notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("   repeat of p1 dropped: " + (shadowOf(notifications).size() == 2) + ", " + lastTracked("arg3=1"));

        // 4. Tap the first notification; the host's router answers weidianbuyer:// links
        ComponentName router = new ComponentName(app, "com.fenvolin.qualator.buyer.RouterActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(router);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("weidianbuyer");
        // The VIEW filter with the DEFAULT category and the weidianbuyer scheme makes the package
        // manager resolve such links to the router activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(router, filter);
        // Picked by title, so the order of the notification list is not relied on.
        Notification tapped = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "订单已发货".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        tapped.contentIntent.send();
        // Sending the content intent only queues the activity start, so PushMsgHandleActivity is
        // built from that intent here, and the activity it starts in turn shows the routed link.
        Intent opened = shadowOf(app).getNextStartedActivity();
        PushMsgHandleActivity handler = Robolectric.buildActivity(PushMsgHandleActivity.class, opened).setup().get();
        System.out.println("4. routed to: " + shadowOf(handler).getNextStartedActivity().getData());
        // Waits for a WDUT log containing eventId=4004 after the tap.
        waitFor(() -> tracked("eventId=4004"));
        System.out.println("   click tracked: " + lastTracked("eventId=4004"));

        // 5. Getui+ offline message, as the vendor notification opens it
        String offline = "{\"PushId\":\"p3\",\"title\":\"新消息\",\"description\":\"店铺上新了\",\"route_data\":\"shop/new\"}";
        // The payload goes in the "payload" extra; the wait is for the activity OfflineActivity
        // starts, whose jumpInfo extra is then printed.
        Robolectric.buildActivity(OfflineActivity.class, new Intent(app, OfflineActivity.class).putExtra("payload", offline)).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent routed = shadowOf(app).getNextStartedActivity();
        System.out.println("5. offline message routed to " + routed.getComponent().getShortClassName() + " with " + routed.getStringExtra("jumpInfo"));

        // 6. Local push: config, life status, plan, alarm, alarm fires
        app.getSharedPreferences("config_center", Context.MODE_PRIVATE).edit()
                .putString("localPush", "{\"enable\":true,\"maxDailySize\":2}").commit();
        LocalPushManager.registerConfigCenter(app);
        // Android hands the host's life-status broadcast to the receiver
        new LocalPushPlan.AppLifeStatusChangedReceiver().onReceive(app, new Intent().putExtra("life_status", true));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        System.out.println("6. saved plan: " + LocalPushManager.getPushSetting("noBuyUserPush", app));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("   alarm set for " + Duration.ofMillis(alarm.getTriggerAtMs() - System.currentTimeMillis()).toSeconds() + " s from now");
        // Robolectric does not fire alarms, so the alarm's saved intent is run through
        // AlarmService directly.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Snapshotting the notifications first lets the local one be found as the one that was not
        // there before.
        List<Notification> earlier = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
        Notification local = shadowOf(notifications).getAllNotifications().stream().filter(n -> !earlier.contains(n)).findFirst().get();
        System.out.println("   local notification: " + local.extras.getString(Notification.EXTRA_TITLE) + " / " + local.extras.getString(Notification.EXTRA_TEXT));

        // 7. Notifications switched off: the tip
        shadowOf(notifications).setNotificationsEnabled(false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With notifications switched off, the tip is requested on a live Activity and read back
        // as the latest AlertDialog.
        PushAdapter4Jalnelix.tipEnableNotificationChannel(host);
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("7. tip dialog: " + shadowOf(tip).getMessage());
        gateway.stop(0);
    }

    private void deliver(String payload) throws InterruptedException {
        Thread.sleep(1000); // a notification's id starts with the second it is posted in: messages a second apart never share one
        // Starts GeTuiIntentService with the payload in its "payload" extra.
        Robolectric.buildService(GeTuiIntentService.class, new Intent().putExtra("payload", payload)).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Same loop as PushTestEnv.runStartedServices: each started intent is taken off the queue
        // until none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    private static boolean tracked(String part) {
        return lastTracked(part) != null;
    }

    /**
     * Returns the latest matching WDUT message, or null when none matches.
     */
    private static String lastTracked(String part) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WDUT")) {
            if (item.msg.contains(part)) {
                found = item.msg;
            }
        }
        return found;
    }

    /** Runs the main looper (5 s at a time, for the delayed token report) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, about 5 s of real time and 500 s of looper time; unlike
        // PushTestEnv.waitFor, it returns silently when the limit is reached.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(50);
        }
    }
}
