/*
 * Robolectric tests of the UT events, all on page Page_UT, that push callbacks record. Each event
 * carries an event id, the push type as arg1, foreground, background or null as arg2, an arg3, and
 * the message fields in args. Each test starts from PushTestEnv.reset(), fires the callbacks, then
 * counts what tracked returns for the given fragments. A closing count of all Page_UT events shows
 * that the deletion callback adds none.
 */
package com.jalnelix.android.wdb.push;

import static com.fenvolin.lib.push.PushTestEnv.tracked;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.fenvolin.lib.push.KDPushManager;
import com.fenvolin.lib.push.PushConstants.PushType;
import com.fenvolin.lib.push.PushTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
    }

    @Test
    public void pushEventsAreTrackedOnPageUtWithTheMessageFields() {
        // The channel is opened before the manager's notify calls, and the four events asserted
        // below come from those calls.
        PushAdapter4Jalnelix.openPushChannel();
        KDPushManager manager = KDPushManager.getInstance(app);
        // The arrival event is expected to carry "spoor=s1," from the wt field, while description
        // and route_data reappear as content, url and route_data.
        String message = "{\"description\":\"d\",\"route_data\":\"r\",\"wt\":\"a@spoor=s1@spoor=s2\"}";

        // Arrival and ignore share event id 4001 and differ only in arg3: 0 for arrival, 1 for
        // ignore.
        manager.notifyOnPushMessageArrived(PushType.GETUI, message, false);
        manager.notifyOnPushMessageIgnored(app, PushType.GETUI, message);
        manager.notifyOnPushMessageShown(PushType.GETUI_PLUS, message);
        // This process is reported as cached to the shadow ActivityManager, so the click that
        // follows is recorded with arg2=background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        // A body that is not JSON is still tracked; the raw text appears under invalid as
        // pushData=not json.
        manager.notifyOnPushMessageClicked(PushType.HW, "not json");

        // The closing brace makes these the last entries of the args map.
        String fields = "content=d, url=r, route_data=r}";
        assertEquals(1, tracked("page=Page_UT eventId=4001 arg1=GETUI arg2=foreground arg3=0", "spoor=s1,", fields).size());
        assertEquals(1, tracked("page=Page_UT eventId=4001 arg1=GETUI arg2=foreground arg3=1", fields).size());
        assertEquals(1, tracked("page=Page_UT eventId=4003 arg1=GETUI_PLUS arg2=background arg3=null", fields).size());
        assertEquals(1, tracked("page=Page_UT eventId=4004 arg1=HW arg2=background arg3=null args={invalid=pushData=not json}").size());
        manager.notifyOnPushMessageDeleted(app, PushType.GETUI, message);
        // Deleting adds no Page_UT event, so the total stays at four.
        assertEquals(4, tracked("page=Page_UT").size());
    }

    @Test
    public void theOtherCallbacksReportArrivalIgnoreDisplayAndOpenAsUtEvents() {
        // Called directly, without the channel: every event below has arg2=null, and arrival uses
        // id 4002 instead of 4001.
        JalnelixPushLifecycleCallbacks callbacks = new JalnelixPushLifecycleCallbacks(app);
        // arg3 is still 0 for arrival even though the flag here is true, where the first test
        // passes false.
        callbacks.onPushMessageArrived(app, PushType.GETUI, "{\"k\":\"v\"}", true);
        callbacks.onPushMessageIgnored(app, PushType.GETUI, "{\"k\":\"v\"}");
        callbacks.onPushMessageShown(app, PushType.XIAOMI, "{\"k\":\"v\"}");
        // A null message gives args={invalid=}, with nothing after the equals sign.
        callbacks.onPushMessageClicked(app, PushType.MZ, null);
        callbacks.onPushMessageDeleted(app, PushType.MZ, "{}");

        assertEquals(1, tracked("page=Page_UT eventId=4002 arg1=GETUI arg2=null arg3=0 args={k=v}").size());
        assertEquals(1, tracked("page=Page_UT eventId=4002 arg1=GETUI arg2=null arg3=1 args={k=v}").size());
        assertEquals(1, tracked("page=Page_UT eventId=4003 arg1=XIAOMI arg2=null arg3=null args={k=v}").size());
        assertEquals(1, tracked("page=Page_UT eventId=4004 arg1=MZ arg2=null arg3=null args={invalid=}").size());
        assertEquals(4, tracked("page=Page_UT").size());
    }
}
