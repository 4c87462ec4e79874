/*
 * Robolectric tests for PushHelper's message and token paths. Each test resets static state
 * through PushTestEnv, registers fake channels with a Recorder as both handler and lifecycle
 * listener, feeds in messages or tokens, and checks the recorded events. Reports go to an in-test
 * IReportTokenDelegate that logs each token list and answers from a queue of outcomes, so a test
 * can count reports and make chosen ones fail.
 */
package com.fenvolin.lib.push;

import static com.fenvolin.lib.push.PushTestEnv.settle;
import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fenvolin.lib.push.PushConstants.PushType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {
    private Application app;
    private final PushTestEnv.Recorder recorder = new PushTestEnv.Recorder();
    /** Answers every report with the next outcome: "ok" or a failure message. */
    private final List<String> outcomes = new CopyOnWriteArrayList<>();
    /**
     * Each report's token list as text, in call order; its size tells whether a report was made.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final IReportTokenDelegate delegate = new IReportTokenDelegate() {
        @Override
        public void reportToken(List<TokenInfo> tokens, IReportTokenCallback callback, Map<String, String> params) {
            reports.add(tokens.toString());
            // An empty queue means success, so tests that queue nothing see every report succeed;
            // queuing "down" twice makes the first two reports fail with that message.
            String outcome = outcomes.isEmpty() ? "ok" : outcomes.remove(0);
            if ("ok".equals(outcome)) {
                callback.onReportTokenSuccess();
            } else {
                callback.onReportTokenFail(outcome);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
    }

    /**
     * Settles after each message so the background work one message starts gets its chance before
     * the next is delivered.
     */
    private void receive(PushType type, String text) throws InterruptedException {
        PushHelper.onReceivePushData(app, type, text, false);
        settle();
    }

    @Test
    public void aPayloadMessageIsHandledOnceByPushIdThenByPushIdLowerCaseThenByContent() throws Exception {
        PushTestEnv.register(app, recorder, delegate, new PushTestEnv.FakeChannel(PushType.GETUI));
        String[] messages = {"{\"PushId\":\"a\",\"title\":\"1\"}", "{\"PushId\":\"a\",\"title\":\"2\"}",
                "{\"pushId\":\"b\"}", "{\"pushId\":\"b\",\"x\":1}", "{\"title\":\"no id\"}", "{\"title\":\"no id\"}",
                "{\"title\":\"other\"}", "{\"info\":{\"PushId\":\"c\"}}", "{\"info\":{\"PushId\":\"c\"},\"t\":1}"};
        for (String message : messages) {
            receive(PushType.GETUI, message);
        }
        List<String> handled = new CopyOnWriteArrayList<>();
        for (String event : recorder.events) {
            if (event.startsWith("handled ")) {
                handled.add(event);
            }
        }
        // Handled are messages 1, 3, 5, 7 and 8; ignored are 2 (same PushId a), 4 (same pushId b),
        // 6 (same content, no id) and 9 (same info.PushId c), so index 3 is the "other" message.
        assertEquals(5, handled.size());
        assertTrue(handled.get(0).contains("\"title\":\"1\""));
        assertTrue(handled.get(3).contains("other"));
        assertEquals(4, recorder.events.stream().filter(e -> e.startsWith("ignored ")).count());
        // All nine messages, repeats included, still raise a data event.
        assertEquals(9, recorder.events.stream().filter(e -> e.startsWith("data ")).count());
    }

    @Test
    public void aNotificationChannelPassesRepeats() throws Exception {
        PushTestEnv.register(app, recorder, delegate, new PushTestEnv.FakeChannel(PushType.XIAOMI));
        receive(PushType.XIAOMI, "{\"PushId\":\"a\"}");
        receive(PushType.XIAOMI, "{\"PushId\":\"a\"}");
        assertEquals(2, recorder.events.stream().filter(e -> e.startsWith("handled ")).count());
    }

    @Test
    public void payloadMessagesAreIgnoredWhileANotificationChannelIsOpenUnlessTheyNameTheChannel() throws Exception {
        PushTestEnv.register(app, recorder, delegate, new PushTestEnv.FakeChannel(PushType.GETUI),
                new PushTestEnv.FakeChannel(PushType.XINGE), new PushTestEnv.FakeChannel(PushType.GETUI_PLUS));
        receive(PushType.GETUI, "{\"PushId\":\"before\"}");
        assertTrue(recorder.has("handled GETUI {\"PushId\":\"before\"}"));

        // A token arriving for GETUI_PLUS is what changes the outcome: the same kind of plain
        // GETUI message was handled before it and is handlerIgnored after it.
        PushHelper.onReceivePushToken(app, PushType.GETUI_PLUS, "plus-token");
        receive(PushType.GETUI, "{\"PushId\":\"plain\"}");
        // After that token, the test expects a message with "t":"8787", a "ch" of 3, or a nested
        // info.ch of 258 to be handled, while "ch":1 on XINGE and a message with neither field are
        // ignored by the handler.
        receive(PushType.GETUI, "{\"PushId\":\"kept\",\"t\":\"8787\"}");
        receive(PushType.GETUI, "{\"PushId\":\"mine\",\"ch\":3}");
        receive(PushType.XINGE, "{\"PushId\":\"other\",\"ch\":1}");
        receive(PushType.XINGE, "{\"info\":{\"PushId\":\"mine2\",\"ch\":258}}");

        assertTrue(recorder.has("handlerIgnored GETUI {\"PushId\":\"plain\"}"));
        assertTrue(recorder.has("handled GETUI {\"PushId\":\"kept\""));
        assertTrue(recorder.has("handled GETUI {\"PushId\":\"mine\""));
        assertTrue(recorder.has("handlerIgnored XINGE {\"PushId\":\"other\""));
        assertTrue(recorder.has("handled XINGE {\"info\":{\"PushId\":\"mine2\""));
        // A message the handler ignores was still passed on as a data event.
        assertTrue(recorder.has("data GETUI {\"PushId\":\"plain\"}"));
    }

    @Test
    public void aMessageThatIsNotJsonIsAParseError() throws Exception {
        PushTestEnv.register(app, recorder, delegate, new PushTestEnv.FakeChannel(PushType.GETUI));
        receive(PushType.GETUI, "not json");
        assertTrue(recorder.has("parseError GETUI not json"));
        // has("handled") is a prefix match, so this checks that no message at all was handled.
        assertFalse(recorder.has("handled"));
    }

    @Test
    public void aNewTokenIsStoredTaggedAndReportedButTheSameTokenIsNot() throws Exception {
        PushTestEnv.FakeChannel channel = new PushTestEnv.FakeChannel(PushType.GETUI);
        KDPushManager manager = PushTestEnv.register(app, recorder, delegate, channel);
        // Tags are set before any token exists; they reach the channel only when the token
        // arrives, and the stored fail tag "old" is deleted after them.
        manager.setTags(java.util.Arrays.asList("a", "b"));
        PushHelper.putFailTag(app, PushType.GETUI, "old");

        PushHelper.onReceivePushToken(app, PushType.GETUI, "t1");
        assertEquals("[open, set [a, b], delete [old]]", channel.calls.toString());
        // The trailing true is the firstGet flag, since t1 is new.
        assertTrue(recorder.has("token GETUI t1 true"));
        assertTrue(PushHelper.isPushEnabled(app, PushType.GETUI));
        waitFor(() -> reports.size() == 1);

        // The same token again gives firstGet false, no second report and no further channel
        // calls.
        PushHelper.onReceivePushToken(app, PushType.GETUI, "t1");
        settle();
        assertTrue(recorder.has("token GETUI t1 false"));
        assertEquals(1, reports.size());
        assertEquals(3, channel.calls.size());
    }

    @Test
    public void anUnforcedReportIsSkippedAfterASuccessWithTheSameTokensAndWithinFiveDays() throws Exception {
        // The token is stored before registration, so registering alone leads to the first report.
        TokenStore.saveToken(app, PushType.GETUI, "t1");
        PushTestEnv.register(app, recorder, delegate, new PushTestEnv.FakeChannel(PushType.GETUI));
        waitFor(() -> reports.size() == 1);

        PushHelper.reportToken(app, false);
        settle();
        assertEquals(1, reports.size());

        // A changed token alone still does not get an unforced report through.
        TokenStore.saveToken(app, PushType.GETUI, "t2");
        PushHelper.reportToken(app, false);
        settle();
        assertEquals(1, reports.size());

        // Moving the stored last-report time back six days (6 * 24 * 3600 * 1000 = 518,400,000
        // ms), together with a new token, lets the unforced report through.
        PushPreferences.putLong(app, "key_lost_report_token", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
        TokenStore.saveToken(app, PushType.GETUI, "t3");
        PushHelper.reportToken(app, false);
        waitFor(() -> reports.size() == 2);
    }

    @Test
    public void aFailedReportTellsTheListenersOnlyWhenOnline() throws Exception {
        TokenStore.saveToken(app, PushType.GETUI, "t1");
        // Both queued failures are used: the first by the report that registration starts, the
        // second by the manual report below.
        outcomes.add("down");
        outcomes.add("down");
        KDPushManager manager = PushTestEnv.register(app, recorder, delegate, new PushTestEnv.FakeChannel(PushType.GETUI));
        waitFor(() -> recorder.has("reportError [GETUI-t1]"));

        // A null active network makes the device look offline for the second report.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final List<String> results = new CopyOnWriteArrayList<>();
        manager.reportToken(null, new IReportTokenCallback() {
            @Override
            public void onReportTokenSuccess() {
                results.add("success");
            }

            @Override
            public void onReportTokenFail(String errorMsg) {
                results.add(errorMsg);
            }
        });
        waitFor(() -> results.size() == 1);
        assertEquals("[down]", results.toString());
        // The offline failure still reaches the caller's callback as "down" but adds no
        // reportError event, so there is still only one.
        assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("reportError")).count());
    }

    @Test
    public void withoutTokensOrWithoutADelegateNothingIsReported() throws Exception {
        // Registered with no delegate and no stored token, registration raises one noToken event.
        KDPushManager manager = PushTestEnv.register(app, recorder, null, new PushTestEnv.FakeChannel(PushType.GETUI));
        assertTrue(recorder.has("noToken"));

        TokenStore.saveToken(app, PushType.GETUI, "t1");
        manager.reportToken();
        settle();
        // With a token saved but still no delegate, the manual report raises no second noToken
        // event.
        assertEquals(1, recorder.events.stream().filter(e -> e.equals("noToken")).count());
        assertTrue(reports.isEmpty());
    }
}
