/*
 * Robolectric tests of tag sync, registration and unregistration, per-channel flags, report type
 * codes, and the token and fail-tag stores. Each test starts from PushTestEnv.reset() and reads
 * back fake channels' call logs or the stored values.
 */
package com.fenvolin.lib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvolin.lib.push.PushConstants.PushType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TagsAndStoresTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = PushTestEnv.reset();
    }

    @Test
    public void setTagsGoesToChannelsWithATokenDeletesStaleTagsAndSavesTheLastTags() {
        PushTestEnv.FakeChannel withToken = new PushTestEnv.FakeChannel(PushType.GETUI);
        PushTestEnv.FakeChannel withoutToken = new PushTestEnv.FakeChannel(PushType.XIAOMI);
        KDPushManager manager = KDPushManager.getInstance(app);
        manager.setTags(Arrays.asList("x"));
        // Tags set before any channel is registered are not kept.
        assertTrue(manager.getTags(app).isEmpty());

        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, withToken, withoutToken);
        TokenStore.saveToken(app, PushType.GETUI, "t1");
        manager.setTags(Arrays.asList("a", "b"));
        manager.setTags(Arrays.asList("b", "c"));

        // Only the channel with a token gets tag calls: the first set deletes nothing, and the
        // second deletes "a", the one tag dropped between [a, b] and [b, c]; the tokenless XIAOMI
        // channel was only opened.
        assertEquals("[open, set [a, b], delete [], set [b, c], delete [a]]", withToken.calls.toString());
        assertEquals("[open]", withoutToken.calls.toString());
        assertEquals(Arrays.asList("b", "c"), manager.getTags(app));
        manager.setTags(Collections.<String>emptyList());
        // An empty list leaves the saved tags unchanged.
        assertEquals(Arrays.asList("b", "c"), manager.getTags(app));
    }

    @Test
    public void unregisterClosesTheChannelsAndAllowsRegisteringAgain() {
        PushTestEnv.FakeChannel channel = new PushTestEnv.FakeChannel(PushType.GETUI);
        // Registration skips a null entry, and so do the later calls on the list.
        KDPushManager manager = PushTestEnv.register(app, new PushTestEnv.Recorder(), null, null, channel);
        // A second register() while registered is ignored, so the channel is not opened again.
        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, channel);
        assertEquals("[open]", channel.calls.toString());

        manager.unregisterPushChannel();
        assertFalse(manager.hasInit());
        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, channel);
        // unregisterPushChannel() closes the channel and lets the next register() open it anew.
        assertEquals("[open, close, open]", channel.calls.toString());
        assertTrue(manager.hasInit());
    }

    @Test
    public void channelFlagsCountOnlyForRegisteredChannels() {
        PushHelper.setPushEnable(app, PushType.XIAOMI, true);
        // The XIAOMI flag is stored before registration but reads false until XIAOMI is
        // registered; GETUI, registered but never enabled, reads false.
        assertFalse(PushHelper.isPushEnabled(app, PushType.XIAOMI));
        PushTestEnv.register(app, new PushTestEnv.Recorder(), null, new PushTestEnv.FakeChannel(PushType.GETUI),
                new PushTestEnv.FakeChannel(PushType.XIAOMI));
        // The registered channels come back in the order they were registered here.
        assertEquals(Arrays.asList(PushType.GETUI, PushType.XIAOMI), PushHelper.getRegisterChannels(app));
        assertTrue(PushHelper.isPushEnabled(app, PushType.XIAOMI));
        assertFalse(PushHelper.isPushEnabled(app, PushType.GETUI));

        assertFalse(PushHelper.isPushChannelSupport(app, PushType.HW));
        PushHelper.setPushChannelSupport(app, PushType.HW, true);
        // Channel support is a separate per-type flag, false by default and settable without any
        // registration.
        assertTrue(PushHelper.isPushChannelSupport(app, PushType.HW));

        KDPushManager manager = KDPushManager.getInstance(app);
        assertEquals(3001, manager.getReportPushType(PushType.GETUI));
        assertEquals(2001, manager.getReportPushType(PushType.XIAOMI));
        assertEquals(3002, manager.getReportPushType(PushType.XINGE));
        assertEquals(2002, manager.getReportPushType(PushType.HW));
        assertEquals(2003, manager.getReportPushType(PushType.MZ));
        // GETUI_PLUS reports under the same code as GETUI, 3001.
        assertEquals(3001, manager.getReportPushType(PushType.GETUI_PLUS));
    }

    @Test
    public void tokenStoreKeepsOneTokenPerChannelAndIgnoresEmptyOnes() {
        TokenStore.saveToken(app, PushType.GETUI, "t1");
        TokenStore.saveToken(app, PushType.GETUI, "t2");
        TokenStore.saveToken(app, PushType.XIAOMI, "x1");
        // An empty token is ignored, so XIAOMI keeps x1.
        TokenStore.saveToken(app, PushType.XIAOMI, "");
        assertEquals("t2", TokenStore.getToken(app, PushType.GETUI));
        // A channel with no token reads as an empty string.
        assertEquals("", TokenStore.getToken(app, PushType.HW));
        assertEquals(2, TokenStore.getAllTokens(app).size());
        assertTrue(TokenStore.getAllTokens(app).contains(new TokenInfo(PushType.XIAOMI, "x1")));

        // Tokens are stored as one JSON object mapping push-type names to tokens; an entry whose
        // name, like NOPE, is no push type is skipped, and the rest print as type-token.
        PushPreferences.putString(app, "key_token", "{\"GETUI\":\"t\",\"NOPE\":\"n\"}");
        assertEquals("[GETUI-t]", TokenStore.getAllTokens(app).toString());
    }

    @Test
    public void failTagsAreKeptOncePerChannelAndRemovedEverywhere() {
        PushHelper.putFailTag(app, PushType.GETUI, "a");
        PushHelper.putFailTag(app, PushType.GETUI, "a");
        PushHelper.putFailTag(app, PushType.GETUI, "b");
        PushHelper.putFailTag(app, PushType.GETUI, "");
        PushHelper.putFailTag(app, PushType.HW, "a");
        // Repeats and empty tags are not added, and each push type keeps its own list.
        assertEquals(Arrays.asList("a", "b"), FailTagStore.getFailTags(app, PushType.GETUI));

        // A stored list with "a" twice shows that removing a tag removes every copy, leaving only
        // "b", while HW's list keeps its "a".
        PushPreferences.putString(app, "key_fail_tag_GETUI", "[\"a\",\"b\",\"a\"]");
        PushHelper.removeFailTag(app, PushType.GETUI, "a");
        assertEquals(Arrays.asList("b"), FailTagStore.getFailTags(app, PushType.GETUI));
        assertEquals(Arrays.asList("a"), FailTagStore.getFailTags(app, PushType.HW));

        PushPreferences.putString(app, "key_fail_tag_HW", "not json");
        // A stored value that is not JSON reads as an empty list.
        assertTrue(FailTagStore.getFailTags(app, PushType.HW).isEmpty());
    }
}
