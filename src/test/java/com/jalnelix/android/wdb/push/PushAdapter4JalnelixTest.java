/*
 * Checks PushAdapter4Jalnelix start-up and token reporting against the fake PushTestEnv.Gateway,
 * which records each request and answers only the methods given a canned result. Each test gets a
 * fresh gateway, closed in tearDown, and a Results list that records each report outcome as
 * "success" or "fail". startWithToken() opens the channel, runs the started services so the GeTui
 * client id arrives, and waits for that token's own upload. After that, counting
 * "push.uploadToken" requests shows which later reports reached the network.
 */
package com.jalnelix.android.wdb.push;

import static com.fenvolin.lib.push.PushTestEnv.runStartedServices;
import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvolin.lib.gtpush.GTPushService;
import com.fenvolin.lib.gtpush.GeTuiIntentService;
import com.fenvolin.lib.push.DefaultPushLifecycleCallback;
import com.fenvolin.lib.push.KDPushManager;
import com.fenvolin.lib.push.PushConstants.PushType;
import com.fenvolin.lib.push.PushHelper;
import com.fenvolin.lib.push.PushPreferences;
import com.fenvolin.lib.push.PushTestEnv;
import com.fenvolin.lib.push.WDReportTokenDelegate.UserScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushAdapter4JalnelixTest {
    private Application app;
    private PushTestEnv.Gateway gateway;
    /**
     * The list is shared across every report call in a test, so its toString reads like "[fail,
     * success]".
     */
    private final PushTestEnv.Results results = new PushTestEnv.Results();

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
        gateway = new PushTestEnv.Gateway();
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    /** Starts push and lets the token's own (forced) report reach the gateway. */
    private String startWithToken() throws Exception {
        PushAdapter4Jalnelix.openPushChannel();
        runStartedServices(app);
        // The forced report that follows the new token is the first upload request, so requests
        // made by a test later start at index 1.
        waitFor(() -> gateway.requests("push.uploadToken").size() == 1);
        // settle() lets the rest of that report finish before the test makes its own calls.
        PushTestEnv.settle();
        return KDPushManager.getInstance(app).getToken(PushType.GETUI);
    }

    @Test
    public void openPushChannelRegistersBothGetuiChannelsAndStartsTheSdk() {
        // For the brand set here a dedicated notification channel is created, and the next test
        // shows that another brand gets none.
        ShadowBuild.setBrand("OPPO");
        PushAdapter4Jalnelix.openPushChannel();

        KDPushManager manager = KDPushManager.getInstance(app);
        assertTrue(manager.hasInit());
        // GETUI and GETUI_PLUS are registered in this order.
        assertEquals(Arrays.asList(PushType.GETUI, PushType.GETUI_PLUS), PushHelper.getRegisterChannels(app));
        assertTrue(manager.getReportTokenDelegate() instanceof TokenReportDelegate);
        // PushCallbackReceiver comes before DefaultPushLifecycleCallback in the callback list.
        assertTrue(manager.getPushConfiguration().getPushLiftcycleCallbacks().get(0) instanceof PushCallbackReceiver);
        assertTrue(manager.getPushConfiguration().getPushLiftcycleCallbacks().get(1) instanceof DefaultPushLifecycleCallback);
        // The two services start in order, GTPushService first and then GeTuiIntentService, which
        // carries the new client id as "clientid".
        assertEquals(GTPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent intentService = shadowOf(app).getNextStartedService();
        assertEquals(GeTuiIntentService.class.getName(), intentService.getComponent().getClassName());
        assertNotNull(intentService.getStringExtra("clientid"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("com_fenvolin_weishop_push_channel_dy"));
        // the first, unforced report finds no token yet
        assertTrue(ShadowLog.getLogsForTag("push").stream().anyMatch(item -> item.msg.contains("onReportNoTokenError")));
    }

    @Test
    public void openPushChannelCreatesNoChannelForOtherBrandsAndNothingOutsideTheMainProcess() {
        ShadowBuild.setBrand("google");
        // A process name ending in ":pushservice" is not the main process, so nothing initialises
        // and no service starts.
        ShadowApplication.setProcessName(app.getPackageName() + ":pushservice");
        PushAdapter4Jalnelix.openPushChannel();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(notifications.getNotificationChannel("com_fenvolin_weishop_push_channel_dy"));
        assertFalse(KDPushManager.getInstance(app).hasInit());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theClientIdBecomesTheGetuiTokenAndIsReportedFiveSecondsLater() throws Exception {
        PushAdapter4Jalnelix.openPushChannel();
        // Tags set before any token exists are stored under "tags" in the "getui_sdk" preferences
        // once the client id arrives.
        KDPushManager.getInstance(app).setTags(Arrays.asList("vip", "new"));
        // The push service is skipped so the next intent is the intent service.
        shadowOf(app).getNextStartedService(); // the push service
        Intent intentService = shadowOf(app).getNextStartedService();
        String clientId = intentService.getStringExtra("clientid");
        gateway.results.put("push.uploadToken", "{}");

        // Running the intent service with the client id turns that id into the GETUI token, which
        // getTokens() prints as "[GETUI-<id>]".
        Robolectric.buildService(GeTuiIntentService.class, intentService).create().startCommand(0, 1);

        assertEquals(clientId, KDPushManager.getInstance(app).getToken(PushType.GETUI));
        assertEquals("[GETUI-" + clientId + "]", KDPushManager.getInstance(app).getTokens().toString());
        assertTrue(PushHelper.isPushEnabled(app, PushType.GETUI));
        assertTrue(ShadowLog.getLogsForTag("push").stream().anyMatch(item -> item.msg.contains("isChanged:true")));
        assertEquals(new java.util.HashSet<>(Arrays.asList("vip", "new")),
                app.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE).getStringSet("tags", null));
        // There is no upload right after the token arrives; one appears only later, through
        // waitFor.
        assertTrue(gateway.requests("push.uploadToken").isEmpty());
        waitFor(() -> gateway.requests("push.uploadToken").size() == 1);
        assertTrue(gateway.requests("push.uploadToken").get(0).contains(clientId));
    }

    @Test
    public void reportTokenUploadsTheTokensThroughTheGateway() throws Exception {
        gateway.results.put("push.uploadToken", "{}");
        String token = startWithToken();
        // The user id is set before the report, whose parameters then show loginStatus 1.
        System.setProperty("buyer.uid", "u1");

        // A report with no scene sends the second upload request (index 1), carrying the single
        // GETUI token with tokenType 3001 and refreshed 0.
        KDPushManager.getInstance(app).reportToken(null, results);

        waitFor(() -> results.size() == 1);
        assertEquals("[success]", results.toString());
        com.alibaba.fastjson.JSONObject param = com.alibaba.fastjson.JSON.parseObject(gateway.requests("push.uploadToken").get(1)).getJSONObject("param");
        assertEquals(3, param.getIntValue("userAction"));
        assertEquals(1, param.getIntValue("loginStatus"));
        assertEquals(1, param.getIntValue("notifyStatus"));
        assertEquals(0, param.getIntValue("userType"));
        assertEquals(1, param.getJSONArray("uploadTokens").size());
        com.alibaba.fastjson.JSONObject upload = param.getJSONArray("uploadTokens").getJSONObject(0);
        assertEquals(token, upload.getString("token"));
        assertEquals(3001, upload.getIntValue("tokenType"));
        assertEquals(0, upload.getIntValue("refreshed"));
    }

    @Test
    public void aReportIsSentAgainOnlyWhenItChangesOrAWeekHasPassed() throws Exception {
        gateway.results.put("push.uploadToken", "{}");
        startWithToken();
        // Of these two calls only one yields a result and a request, and that request carries
        // refreshed 1.
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Normal);
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Login);
        waitFor(() -> results.size() == 1);
        assertEquals(2, gateway.requests("push.uploadToken").size());
        assertTrue(gateway.requests("push.uploadToken").get(1).contains("\"refreshed\":1"));

        // The same Login report with nothing changed sends nothing, and settle() lets pending work
        // finish so the count of 2 is final.
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Login);
        PushTestEnv.settle();
        assertEquals(2, gateway.requests("push.uploadToken").size());

        // Turning notifications off changes notifyStatus to 0, which counts as a change, so the
        // report is sent again.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Login);
        waitFor(() -> results.size() == 2);
        assertTrue(gateway.requests("push.uploadToken").get(2).contains("\"notifyStatus\":0"));

        // Backdating KEY_LAST_TOKEN_TIME by 8 days (691,200,000 ms) passes the one-week limit, so
        // an unchanged report goes out again.
        PushPreferences.putLong(app, "KEY_LAST_TOKEN_TIME", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Login);
        waitFor(() -> results.size() == 3);
    }

    @Test
    public void aFailedReportIsNotCached() throws Exception {
        // With no canned result the upload fails, and that failure is the first recorded outcome.
        startWithToken();
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Normal);
        waitFor(() -> results.size() == 1);
        assertEquals("[fail]", results.toString());

        // Once the gateway answers, the same report succeeds, which shows the failed attempt was
        // not remembered as sent.
        gateway.results.put("push.uploadToken", "{}");
        PushAdapter4Jalnelix.reportToken(app, results, UserScene.Normal);
        waitFor(() -> results.size() == 2);
        assertEquals("[fail, success]", results.toString());
    }
}
