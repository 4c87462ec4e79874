/*
 * Checks how PushMsgHandleActivity routes a tapped push and reports the click, and how the GeTui
 * activities OfflineActivity and WakkEachActivity behave. answer() registers fake activities with
 * the shadow package manager, so intent resolution decides the route. tap() launches the handler
 * with a jumpInfo extra. The routing tests cover, in turn, an app scheme, a web link that only
 * another app can open, and a fallback to the launcher with the follow tab.
 */
package com.jalnelix.android.wdb.push;

import static com.fenvolin.lib.push.PushTestEnv.settle;
import static com.fenvolin.lib.push.PushTestEnv.tracked;
import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.lib.gtpush.GTPushService;
import com.fenvolin.lib.gtpush.OfflineActivity;
import com.fenvolin.lib.gtpush.WakkEachActivity;
import com.fenvolin.lib.push.PushTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushActivitiesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
        PushAdapter4Jalnelix.openPushChannel();
        // Draining the started-service queue leaves only the services a test triggers itself,
        // which the WakkEachActivity check relies on.
        while (shadowOf(app).getNextStartedService() != null) {
            // the SDK's services are not needed here
        }
    }

    /** An activity (of this app, or of another when packageName is given) that views the scheme. */
    private void answer(String packageName, String scheme, String action, String category) {
        // The class name is built as "Handler" + scheme + category, so a null scheme gives a name
        // starting with "Handlernull".
        ComponentName component = new ComponentName(packageName == null ? app.getPackageName() : packageName, "Handler" + scheme + category);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // Without a data scheme the filter matches plain intents, such as the MAIN/LAUNCHER pair.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * setup() takes the activity through create, start and resume, which is where the routing
     * happens.
     */
    private ActivityController<PushMsgHandleActivity> tap(String jumpInfo) {
        return Robolectric.buildActivity(PushMsgHandleActivity.class,
                new Intent(app, PushMsgHandleActivity.class).putExtra("jumpInfo", jumpInfo)).setup();
    }

    @Test
    public void tappingANotificationRoutesItsLinkReportsTheClickAndFinishes() {
        // The app itself handles the "weidianbuyer" scheme, so the route stays inside the app.
        answer(null, "weidianbuyer", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        ActivityController<PushMsgHandleActivity> controller =
                tap("{\"route_data\":\"order/1\",\"wt\":\"w@spoor=s9\",\"pushType\":\"GETUI\",\"description\":\"d\"}");

        Intent route = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("weidianbuyer://order/1", route.getDataString());
        assertEquals(1, route.getIntExtra("pushWake", 0));
        assertEquals("w@spoor=s9", route.getStringExtra("wt_spoor"));
        assertEquals(1, tracked("eventId=4004", "arg1=GETUI ", "spoor=s9", "content=d", "url=order/1").size());

        // Once paused and stopped, and given a second of main-looper time, the activity finishes
        // itself.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aWebLinkNoPageOfTheAppOpensFallsBackToTheWebView() {
        // Only another package handles https, so the link opens as a plain view intent with no
        // package set, and the URL is passed on unchanged, space included. The unknown pushType
        // "NOPE" is recorded as GETUI_PLUS.
        answer("com.example.browser", "https", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        Intent route = shadowOf(tap("{\"route_data\":\"https://shop.example/a b\",\"pushType\":\"NOPE\"}").get()).getNextStartedActivity();
        assertEquals("https://shop.example/a b", route.getDataString());
        assertNull(route.getPackage());
        assertEquals(1, tracked("eventId=4004", "arg1=GETUI_PLUS ").size());
    }

    @Test
    public void whenNothingOpensTheLinkTheHomeFollowTabOpens() {
        // The only registered activity is a launcher entry, so "shop page" resolves to nothing and
        // the fallback opens the "follow" tab. A missing pushType is also recorded as GETUI_PLUS.
        answer(null, null, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Intent route = shadowOf(tap("{\"route_data\":\"shop page\"}").get()).getNextStartedActivity();
        assertEquals("follow", route.getStringExtra("tab"));
        assertEquals(1, tracked("eventId=4004", "arg1=GETUI_PLUS ", "url=shop page").size());
    }

    @Test
    public void aGetuiPlusOfflineMessageArrivesIsRoutedAndCountsAsClicked() throws Exception {
        final List<String> clicks = new CopyOnWriteArrayList<>();
        // A local receiver for the click broadcast records the channel and raw data of each click.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clicks.add(intent.getStringExtra("pushChannel") + " " + intent.getStringExtra("pushData"));
            }
        }, new IntentFilter("com.fenvolin.weishop.action.PUSH_NOTIFICATION_ONCLICK"));
        String payload = "{\"PushId\":\"o1\",\"route_data\":\"shop/1\"}";

        Activity offline = Robolectric.buildActivity(OfflineActivity.class,
                new Intent(app, OfflineActivity.class).putExtra("payload", payload)).setup().get();

        // OfflineActivity finishes straight after setup and tracks a 4001 arrival with arg2
        // "background" and arg3 0.
        assertTrue(offline.isFinishing());
        assertEquals(1, tracked("eventId=4001", "arg1=GETUI_PLUS ", "arg2=background", "arg3=0").size());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && clicks.size() == 1);
        Intent routed = shadowOf(app).getNextStartedActivity();
        assertEquals(PushMsgHandleActivity.class.getName(), routed.getComponent().getClassName());
        // The forwarded jumpInfo is serialised again, which escapes the slash as "shop\/1" and
        // appends pushType, while the broadcast carries the payload exactly as it arrived.
        assertEquals("{\"PushId\":\"o1\",\"route_data\":\"shop\\/1\",\"pushType\":\"GETUI_PLUS\"}", routed.getStringExtra("jumpInfo"));
        assertEquals("GETUI_PLUS " + payload, clicks.get(0));
    }

    @Test
    public void anOfflineMessageWithoutPayloadDoesNothing() throws Exception {
        Activity offline = Robolectric.buildActivity(OfflineActivity.class, new Intent(app, OfflineActivity.class)).setup().get();
        // settle() lets pending work run, so the checks that nothing happened are not made too
        // early.
        settle();
        assertTrue(offline.isFinishing());
        assertTrue(tracked("arg1=GETUI_PLUS").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wakkEachActivityWakesTheGetuiService() {
        Robolectric.buildActivity(WakkEachActivity.class).setup();
        // Starting WakkEachActivity starts GTPushService, and the drain in setUp makes it the
        // first service in the queue.
        assertEquals(GTPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
