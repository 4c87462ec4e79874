/*
 * Robolectric tests of local push: per-identifier plans of timed items kept in the "local_push"
 * preferences, the "localPush" entry of config_center that turns the feature on and off, and the
 * pieces acting on a plan. A receiver of the app's life status fetches a plan through the gateway;
 * LocalPushManager sets an RTC_WAKEUP alarm and starts TimerTaskService; AlarmService and
 * TimerTaskService show a push and mark it shown. Most checks compare the stored plan, the next
 * alarm and the tracked events.
 */
package com.jalnelix.android.wdb.push.local;

import static com.fenvolin.lib.push.PushTestEnv.settle;
import static com.fenvolin.lib.push.PushTestEnv.tracked;
import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvolin.lib.push.PushTestEnv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    /**
     * Read once per test; every timestamp in a plan is an offset from it.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        now = System.currentTimeMillis();
    }

    /** A plan of items "timeStamp" or "timeStamp!" (shown). */
    private static String plan(Object... items) {
        StringBuilder list = new StringBuilder();
        for (Object item : items) {
            // The "!" only marks the item as shown, so the time is stripped of it. For example,
            // plan(5 + "!") gives
            // {"timeStamp":"5","title":"T5","content":"C","link":"L","hasShow":true} inside
            // pushDOList.
            String time = item.toString().replace("!", "");
            list.append(list.length() == 0 ? "" : ",").append("{\"timeStamp\":\"").append(time)
                    .append("\",\"title\":\"T").append(time).append("\",\"content\":\"C\",\"link\":\"L\",\"hasShow\":")
                    .append(item.toString().endsWith("!")).append("}");
        }
        // The stored setting is later compared with this exact text, so the manager must write a
        // plan back with the same key order and the same string timeStamp.
        return "{\"identifier\":\"noBuyUserPush\",\"pushDOList\":[" + list + "]}";
    }

    private void save(String plan) throws Exception {
        LocalPushManager.savePushSetting("noBuyUserPush", new JSONObject(plan), app);
    }

    private void config(String value) {
        // commit writes synchronously, so the value is already in place when the next call reads
        // it.
        app.getSharedPreferences("config_center", Context.MODE_PRIVATE).edit().putString("localPush", value).commit();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Gives null once every alarm has been cancelled.
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void theConfigTurnsLocalPushOnAndOffAndIsFollowed() throws Exception {
        save(plan(now + 60000));
        config("{\"maxDailySize\":3}");
        // With a plan already saved, registering both reads the config and schedules the next
        // item, starting TimerTaskService too.
        LocalPushManager.registerConfigCenter(app);
        assertEquals(now + 60000, alarm().triggerAtTime);
        assertTrue(LocalPushManager.isAlarmUp(app));
        assertEquals(TimerTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(3, LocalPushManager.getMaxSizeOnday(app));

        // Nothing is registered again here, yet the alarm is cancelled and the daily size drops to
        // 0, so the registration follows later changes of the entry.
        config("{\"enable\":false}");
        assertNull(alarm());
        assertFalse(LocalPushManager.enableLocalPush(app));
        assertEquals(0, LocalPushManager.getMaxSizeOnday(app));
    }

    @Test
    public void withoutAConfigLocalPushIsOnTwiceADayAndTheAnswerIsKept() {
        // With no config entry, the defaults are two pushes a day and local push on.
        assertEquals(2, LocalPushManager.getMaxSizeOnday(app));
        assertTrue(LocalPushManager.enableLocalPush(app));
        config("{\"enable\":false}");
        // Nothing is registered in this test, so the later write is not read and the first answer
        // stands.
        assertTrue(LocalPushManager.enableLocalPush(app));
    }

    @Test
    public void theAppComingUpFetchesAPlanAndSetsItsAlarm() throws Exception {
        try (PushTestEnv.Gateway gateway = new PushTestEnv.Gateway()) {
            gateway.results.put("localpush.plan", "{\"title\":\"t\",\"content\":\"c\",\"link\":\"l\",\"delayTime\":60}");
            // life_status true starts a fetch off the main thread, hence the wait for the alarm to
            // appear.
            new LocalPushPlan.AppLifeStatusChangedReceiver().onReceive(app, new Intent().putExtra("life_status", true));
            waitFor(() -> alarm() != null);

            assertTrue(gateway.requests("localpush.plan").get(0).contains("\"source\":\"app_today_unpurchased_push\""));
            JSONObject item = new JSONObject(LocalPushManager.getPushSetting("noBuyUserPush", app)).getJSONArray("pushDOList").getJSONObject(0);
            assertEquals("t c l", item.getString("title") + " " + item.getString("content") + " " + item.getString("link"));
            long when = item.getLong("timeStamp");
            // delayTime 60 is taken as seconds: the item falls 60,000 ms after the fetch, and the
            // 10 s window allows for the fetch time.
            assertTrue(when >= now + 60000 && when < now + 70000);
            assertEquals(when, alarm().triggerAtTime);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm().type);
            // The alarm's intent carries the item as JSON, with content renamed to description and
            // link to route_data.
            JSONObject param = new JSONObject(shadowOf(alarm().operation).getSavedIntent().getStringExtra("param"));
            assertEquals("noBuyUserPush t c l", param.getString("identifier") + " " + param.getString("title") + " "
                    + param.getString("description") + " " + param.getString("route_data"));
            assertEquals(when, shadowOf(app).getNextStartedService().getLongExtra("when", 0));
            assertEquals(1, tracked("click=localpush_set", "\"route_data\":\"l\"").size());

            // An explicit false cancels the alarm that the fetch set.
            new LocalPushPlan.AppLifeStatusChangedReceiver().onReceive(app, new Intent().putExtra("life_status", false));
            assertNull(alarm());
        }
    }

    @Test
    public void noPlanIsKeptWithoutADelayAndNoneIsFetchedOnceShownToday() throws Exception {
        try (PushTestEnv.Gateway gateway = new PushTestEnv.Gateway()) {
            // A zero delay yields no plan; settle lets the background work end before the empty
            // setting is checked.
            gateway.results.put("localpush.plan", "{\"title\":\"t\",\"delayTime\":0}");
            new LocalPushPlan.AppLifeStatusChangedReceiver().onReceive(app, new Intent().putExtra("life_status", true));
            waitFor(() -> gateway.requests.size() == 1);
            settle();
            assertEquals("", LocalPushManager.getPushSetting("noBuyUserPush", app));

            // An item shown today, with "now" marked "!", should stop any further fetch for today.
            save(plan(now + "!", now + 60000));
            LocalPushManager.calculateNextPush(app);
            new LocalPushPlan.AppLifeStatusChangedReceiver().onReceive(app, new Intent().putExtra("life_status", true));
            // An intent without life_status leaves the alarm in place, unlike the explicit false
            // of the previous test.
            new LocalPushPlan.AppLifeStatusChangedReceiver().onReceive(app, new Intent());
            settle();
            assertEquals(1, gateway.requests.size());
            assertNotNull(alarm());
        }
    }

    /**
     * Builds the intent that AlarmService gets when an alarm fires, with the item as its param
     * extra and "local" as the title.
     */
    private Intent fired(long timeStamp) {
        return new Intent(app, AlarmService.class).putExtra("param",
                "{\"identifier\":\"noBuyUserPush\",\"timeStamp\":" + timeStamp + ",\"title\":\"local\",\"description\":\"d\"}");
    }

    @Test
    public void theAlarmShowsThePushMarksItShownAndSchedulesTheNext() throws Exception {
        save(plan(now + 60000, now + 120000));
        Robolectric.buildService(AlarmService.class, fired(now + 60000)).create().startCommand(0, 1);

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("local", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, tracked("click=localpush_show", "type=AlarmService").size());
        // Only the fired item gains hasShow true; the rest of the plan text is unchanged.
        assertEquals(plan(now + 60000 + "!", now + 120000), LocalPushManager.getPushSetting("noBuyUserPush", app));
        assertEquals(now + 120000, alarm().triggerAtTime);

        // A missed item (the device was off) does not hold back the later ones.
        save(plan(now - 60000, now + 180000));
        LocalPushManager.calculateNextPush(app);
        // The past item is skipped and the alarm goes to the first future one.
        assertEquals(now + 180000, alarm().triggerAtTime);
    }

    @Test
    public void theAlarmShowsNothingWhenNotificationsAreOffOrOneWasShownToday() throws Exception {
        save(plan(now + 60000));
        LocalPushManager.calculateNextPush(app);
        shadowOf(notifications).setNotificationsEnabled(false);
        Robolectric.buildService(AlarmService.class, fired(now + 60000)).create().startCommand(0, 1);
        // With notifications off, the service shows nothing, does not mark the item, and leaves no
        // alarm behind.
        assertNull(alarm());
        assertEquals(plan(now + 60000), LocalPushManager.getPushSetting("noBuyUserPush", app));

        shadowOf(notifications).setNotificationsEnabled(true);
        save(plan(now + "!", now + 60000));
        LocalPushManager.calculateNextPush(app);
        Robolectric.buildService(AlarmService.class, fired(now + 60000)).create().startCommand(0, 1);
        // Because an item was already shown today, nothing is shown, but the alarm for the next
        // item stays.
        assertNotNull(alarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theTimerShowsTheMissedPushWhileTheAppIsInTheForeground() throws Exception {
        save(plan(now - 10000));
        Intent start = new Intent(app, TimerTaskService.class).putExtra("param",
                "{\"identifier\":\"noBuyUserPush\",\"timeStamp\":" + (now - 10000) + ",\"title\":\"timer\"}").putExtra("when", now - 10000);
        // when lies 10 s in the past, so the timer acts at once instead of waiting.
        TimerTaskService service = Robolectric.buildService(TimerTaskService.class, start).create().startCommand(0, 1).get();

        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, timerNotifications());
        // A foreground push by the timer also starts its InnerService.
        assertEquals(TimerTaskService.InnerService.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
        assertEquals(1, tracked("click=localpush_show", "type=TimerTaskService").size());
        assertEquals(plan(now - 10000 + "!"), LocalPushManager.getPushSetting("noBuyUserPush", app));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        save(plan(now - 10000));
        TimerTaskService hidden = Robolectric.buildService(TimerTaskService.class, start).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(hidden).isStoppedBySelf());
        // In the background the timer stops without showing, so the total of localpush_show events
        // stays at one.
        assertEquals(1, tracked("click=localpush_show").size());
    }

    /** The pushes shown, leaving out the timer's own foreground notification. */
    private long timerNotifications() {
        // Only notifications titled "timer" count, since the service also posts a notification of
        // its own.
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "timer".equals(n.extras.getString(Notification.EXTRA_TITLE))).count();
    }

    private long scheduledDelay(Intent start) throws Exception {
        TimerTaskService service = Robolectric.buildService(TimerTaskService.class, start).create().startCommand(0, 1).get();
        // Reads the service's private scheduler field by reflection; a change to that field's name
        // or type breaks this helper.
        Field scheduler = TimerTaskService.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) scheduler.get(service);
        // The delay of the first task in the queue is the wait the service chose; shutdownNow
        // keeps that task from ever running.
        long delay = ((ScheduledFuture<?>) executor.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
        executor.shutdownNow();
        return delay;
    }

    @Test
    public void theTimerWaitsUntilFiveSecondsAfterWhenOrAfterTheDelay() throws Exception {
        Intent start = new Intent().putExtra("param", "{}");
        // when 60,000 ms ahead gives 65,000: five seconds are added after when.
        assertEquals(65000, scheduledDelay(new Intent(start).putExtra("when", System.currentTimeMillis() + 60000)), 1000);
        assertEquals(35000, scheduledDelay(new Intent(start).putExtra("delayTime", 30000L)), 1000);
        // With both extras, when (10,000 + 5,000 = 15,000) wins over delayTime's 35,000. Each
        // check allows 1,000 ms of drift.
        assertEquals(15000, scheduledDelay(new Intent(start).putExtra("delayTime", 30000L).putExtra("when", System.currentTimeMillis() + 10000)), 1000);
        TimerTaskService idle = Robolectric.buildService(TimerTaskService.class, start).create().startCommand(0, 1).get();
        // With neither when nor delayTime there is nothing to wait for, and the service stops
        // itself at once.
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }

    @Test
    public void thePlanStoreAnswersFromItsItems() throws Exception {
        String plan = plan(now + 2 * DAY, now + DAY + "!", now + DAY, now - DAY, now);
        // The earliest future item that is not shown is chosen: now+DAY, skipping the past
        // now-DAY.
        assertEquals(now + DAY, LocalPushManager.getNextPush(plan(now + 2 * DAY, now + DAY, now - DAY)).getLong("timeStamp"));
        assertNull(LocalPushManager.getNextPush(plan(now + "!")));
        // The latest timestamp wins whatever its order or shown state; an empty plan gives 0.
        assertEquals(now + 2 * DAY, LocalPushManager.getlastTime(plan));
        assertEquals(0, LocalPushManager.getlastTime(plan()));
        // Only the item at "now" falls on today, so the count is 1.
        assertEquals(1, LocalPushManager.getTodayNum(plan));

        assertTrue(LocalPushManager.hasTodayShow(app, "noBuyUserPush") == false);
        save(plan(now - DAY + "!", now + "!", now + DAY));
        assertTrue(LocalPushManager.hasTodayShow(app, "noBuyUserPush"));
        save(plan(now + DAY, now + "!"));
        // The answer is false here although an item for today is marked shown, so the check does
        // not only look for any shown item dated today.
        assertFalse(LocalPushManager.hasTodayShow(app, "noBuyUserPush"));

        app.getSharedPreferences("local_push", Context.MODE_PRIVATE).edit().putString("other", plan(now, now)).commit();
        // Counted over every plan in "local_push": one item today in noBuyUserPush (now!) plus two
        // in "other" gives 3.
        assertEquals(3, LocalPushManager.getPushOnTodaySize(app));
        assertTrue(LocalPushManager.checkAndHealthDetect(app, "noBuyUserPush"));
        save(plan(now - DAY));
        // A plan whose only item lies in the past fails the check and is deleted.
        assertFalse(LocalPushManager.checkAndHealthDetect(app, "noBuyUserPush"));
        assertEquals("", LocalPushManager.getPushSetting("noBuyUserPush", app));

        LocalPushManager.removeTargetPushItem("{\"identifier\":\"other\",\"timeStamp\":" + now + "}", app);
        // Only the first item matching the timestamp is marked shown; the duplicate stays unshown
        // and nothing is removed.
        assertEquals(plan(now + "!", now), LocalPushManager.getPushSetting("other", app));
        LocalPushManager.deletePushSetting("other", app);
        assertEquals("", LocalPushManager.getPushSetting("other", app));
        // No alarm was set at any point in this test.
        assertFalse(LocalPushManager.isAlarmUp(app));
    }
}
