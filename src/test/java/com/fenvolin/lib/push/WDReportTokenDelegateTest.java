/*
 * Runs a WDReportTokenDelegate subclass against the loopback Gateway and checks both the "param"
 * object of each push.uploadToken request and the outcomes in Results. AppDelegate fixes
 * getAuth(), getNotifyStatus() and getUserType(), so the tests can tell these fixed values apart
 * from defaults and from extInfo overrides.
 */
package com.fenvolin.lib.push;

import static com.fenvolin.lib.push.PushTestEnv.settle;
import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.lib.push.PushConstants.PushType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WDReportTokenDelegateTest {
    private Application app;
    private PushTestEnv.Gateway gateway;
    private final PushTestEnv.Results results = new PushTestEnv.Results();

    /** A library caller's delegate. */
    static class AppDelegate extends WDReportTokenDelegate {
        AppDelegate(Context context) {
            super(context);
        }

        @Override
        protected boolean getAuth() {
            return true;
        }

        @Override
        protected int getNotifyStatus() {
            return 1;
        }

        @Override
        protected String getUserType() {
            return "2";
        }
    }

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
        gateway = new PushTestEnv.Gateway();
        // A JSON string, so the answer carries status code 0 and the result "done".
        gateway.results.put("push.uploadToken", "\"done\"");
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    /**
     * Counting the earlier uploads first makes index before point at this call's request; the wait
     * is on the callback, so the report has answered before its body is read.
     */
    private JSONObject report(Map<String, String> extInfo) throws Exception {
        int before = gateway.requests("push.uploadToken").size();
        new AppDelegate(app).reportToken(null, results, extInfo);
        waitFor(() -> results.size() == before + 1);
        return JSON.parseObject(gateway.requests("push.uploadToken").get(before)).getJSONObject("param");
    }

    @Test
    public void theUploadListsEachChannelButGetuiPlusWithItsStatus() throws Exception {
        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, new PushTestEnv.FakeChannel(PushType.GETUI),
                new PushTestEnv.FakeChannel(PushType.XIAOMI), new PushTestEnv.FakeChannel(PushType.GETUI_PLUS));
        TokenStore.saveToken(app, PushType.GETUI, "g1");
        TokenStore.saveToken(app, PushType.GETUI_PLUS, "p1");

        JSONObject param = report(null);
        assertEquals("[success]", results.toString());
        assertEquals("1", param.getString("notifyStatus"));
        assertEquals("2", param.getString("userType"));
        assertEquals("3", param.getString("userAction"));
        assertEquals("0", param.getString("loginStatus"));
        JSONArray tokens = param.getJSONArray("uploadTokens");
        // Three channels are registered, but GETUI_PLUS is left out of the upload even though it
        // has a token.
        assertEquals(2, tokens.size());
        // The TreeMap sorts the keys so the string comparison does not depend on JSON field order;
        // XIAOMI has no token, so it is sent as "" with channelStatus 0.
        assertEquals("{\"channelStatus\":\"1\",\"refreshed\":\"1\",\"token\":\"g1\",\"tokenType\":3001}",
                JSON.toJSONString(new java.util.TreeMap<>(tokens.getJSONObject(0))));
        assertEquals("{\"channelStatus\":\"0\",\"refreshed\":\"1\",\"token\":\"\",\"tokenType\":2001}",
                JSON.toJSONString(new java.util.TreeMap<>(tokens.getJSONObject(1))));

        // Marking XIAOMI as supported swaps the statuses: XIAOMI goes to 1 and GETUI to 0.
        PushHelper.setPushChannelSupport(app, PushType.XIAOMI, true);
        tokens = report(null).getJSONArray("uploadTokens");
        assertEquals("0", tokens.getJSONObject(0).getString("channelStatus"));
        assertEquals("1", tokens.getJSONObject(1).getString("channelStatus"));
    }

    @Test
    public void extInfoOverridesAndTheLoginStatusFollowsTheUidAndTheScene() throws Exception {
        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, new PushTestEnv.FakeChannel(PushType.GETUI));
        Map<String, String> extInfo = new HashMap<>();
        extInfo.put("notifyStatus", "0");
        // An empty value does not override, so userType stays "2" from AppDelegate, while "0" does
        // override notifyStatus and an extra key such as source is passed through.
        extInfo.put("userType", "");
        extInfo.put("source", "app");
        JSONObject param = report(extInfo);
        assertEquals("0", param.getString("notifyStatus"));
        assertEquals("2", param.getString("userType"));
        assertEquals("app", param.getString("source"));

        // With a buyer uid set, loginStatus becomes "1", but a userScene of "4" in extInfo brings
        // it back to "0".
        System.setProperty("buyer.uid", "u1");
        assertEquals("1", report(null).getString("loginStatus"));
        extInfo.put("userScene", "4");
        assertEquals("0", report(extInfo).getString("loginStatus"));
    }

    @Test
    public void aFailureReachesTheCallbackAndNoChannelsSendsNothing() throws Exception {
        // No channel is registered, so nothing is sent and the callback still gets a failure.
        new AppDelegate(app).reportToken(null, results, null);
        settle();
        assertTrue(gateway.requests.isEmpty());
        assertEquals("[fail]", results.toString());

        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, new PushTestEnv.FakeChannel(PushType.GETUI));
        // With no results the Gateway answers status code 1, which the delegate reports as a
        // failure.
        gateway.results.clear();
        new AppDelegate(app).reportToken(null, results, null);
        waitFor(() -> results.size() == 2);
        assertEquals("[fail, fail]", results.toString());
    }
}
