/*
 * Shared Robolectric fixtures for the push tests. reset() returns the code's static singletons and
 * system properties to a fresh state and must run first in each test; register() then wires fake
 * channels, a Recorder and an optional delegate into the KDPushManager singleton. waitFor() and
 * settle() advance the main looper and sleep in real time so delayed and background work gets
 * done. Gateway stands in for the HTTP server and publishes its loopback address in the
 * thor.gateway property.
 */
package com.fenvolin.lib.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.jalnelix.android.wdb.push.PushChannelManager;
import com.jalnelix.android.wdb.push.local.LocalPushManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared test setup: clears the code's static singletons (Robolectric keeps them between tests),
 * a loopback gateway, a recording listener, and waiting for background work.
 */
public class PushTestEnv {

    /**
     * Each name must match a private static field of its class; a renamed field makes
     * getDeclaredField throw NoSuchFieldException, which fails every test in its setup.
     */
    public static Application reset() throws Exception {
        setStatic(KDPushManager.class, "mInstance", null);
        setStatic(KDPushManager.class, "mRegisteredPushChannels", null);
        setStatic(KDPushManager.class, "mPushConfiguration", null);
        setStatic(PushMessageStore.class, "instance", null);
        setStatic(PushHelper.class, "mLastReportTokens", null);
        setStatic(PushHelper.class, "mLastReportStatus", false);
        setStatic(WDReportTokenDelegate.class, "mLocalTokens", new HashMap<String, String>());
        setStatic(LocalPushManager.class, "sEnable", null);
        // PushChannelManager keeps its instance; only that instance's cached context and
        // notification manager are cleared, through the object getInstance() returns.
        Field context = PushChannelManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(PushChannelManager.getInstance(), null);
        Field manager = PushChannelManager.class.getDeclaredField("notificationManager");
        manager.setAccessible(true);
        manager.set(PushChannelManager.getInstance(), null);
        // Undoes a Gateway address or buyer uid that an earlier test left set, since
        // Gateway.close() and the tests do not clear them.
        System.clearProperty("thor.gateway");
        System.clearProperty("buyer.uid");
        // the framework (DateUtils.isToday) reads Robolectric's clock, which starts in 1970; the code reads the real one
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A null receiver is what makes Field.set write a static field; setAccessible lets it reach
     * private ones.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (5 s of its time at a time) until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs nothing; the
        // 200 rounds give up to 1000 s of looper time, and the real sleep lets background threads
        // post their results.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(50);
        }
        // Checked once more after the loop so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Lets background work that should not happen have its chance, then runs the main looper. */
    public static void settle() throws InterruptedException {
        // 300 ms of real time lets background threads post; idling 6 s of looper time runs tasks
        // delayed up to that long; the second sleep and idle() run whatever those tasks posted,
        // without moving the clock.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Android: runs the services the code asked it to start. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Context context) throws Exception {
        Application app = (Application) context.getApplicationContext();
        // getNextStartedService removes each intent it returns and the loop runs until the queue
        // is empty, so services started by the services it runs are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only explicit intents work here: an intent without a component returns null from
            // getComponent() and throws.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** The WDUT events logged so far that contain every part. */
    public static List<String> tracked(String... parts) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WDUT")) {
            // Starts true, so with no parts every WDUT message is returned.
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** A gateway on loopback: answers each API name with its result, or with status code 1 when it has none. */
    public static class Gateway implements AutoCloseable {
        /**
         * Results are keyed by API name and inserted unquoted after "result":, so each must be
         * JSON text, such as the quoted string "\"done\"".
         */
        public final Map<String, String> results = new ConcurrentHashMap<>();
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Gateway() throws Exception {
            // Port 0 lets the system pick a free port; a backlog of 0 leaves the default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The API name is the second path segment: "/x/push.uploadToken" splits into "",
                // "x" and "push.uploadToken".
                String name = exchange.getRequestURI().getPath().split("/")[2];
                requests.add(name + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String result = results.get(name);
                // For the result "\"done\"" the answer is
                // {"status":{"code":0,"message":"OK"},"result":"done"}; failures show only in the
                // JSON status code, since the HTTP status is always 200.
                byte[] answer = (result == null ? "{\"status\":{\"code\":1,\"message\":\"refused\"}}"
                        : "{\"status\":{\"code\":0,\"message\":\"OK\"},\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            // The port is read after binding, since 0 only asked the system for one.
            System.setProperty("thor.gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        }

        public List<String> requests(String name) {
            List<String> bodies = new ArrayList<>();
            for (String request : requests) {
                // Matching on the name plus a space keeps "push.upload" from matching
                // "push.uploadToken" requests.
                if (request.startsWith(name + " ")) {
                    bodies.add(request.substring(name.length() + 1));
                }
            }
            return bodies;
        }

        @Override
        public void close() {
            // Stops at once without waiting for open exchanges; the thor.gateway property stays
            // set until the next reset().
            server.stop(0);
        }
    }

    /** Records every push event as "event type data". */
    public static class Recorder extends DefaultPushLifecycleCallback implements IPushHandlerPlus {
        /**
         * A copy-on-write list lets tests iterate over the events while callbacks may still add
         * more.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onReceivePushToken(Context context, PushConstants.PushType pushType, String token, boolean firstGet) {
            events.add("token " + pushType + " " + token + " " + firstGet);
        }

        @Override
        public void onReportPushTokenError(Context context, List<TokenInfo> tokens, String errorMsg) {
            events.add("reportError " + tokens);
        }

        @Override
        public void onReportNoTokenError(Context context) {
            events.add("noToken");
        }

        @Override
        public void onParsePushMessageError(Context context, PushConstants.PushType pushType, String msg, String errorMsg) {
            events.add("parseError " + pushType + " " + msg);
        }

        @Override
        public void onPushMessageIgnored(Context context, PushConstants.PushType pushType, String msg) {
            events.add("ignored " + pushType + " " + msg);
        }

        @Override
        public void onReceivePushData(PushConstants.PushType pushType, String msg, boolean pulled) {
            events.add("data " + pushType + " " + msg);
        }

        @Override
        public void onIgnorePushHandler(PushConstants.PushType pushType, String msg) {
            events.add("handlerIgnored " + pushType + " " + msg);
        }

        @Override
        public void onPushHandler(PushConstants.PushType pushType, String msg, boolean pulled) {
            // The pulled flag comes last, so handled events end in true or false and tests match
            // them by prefix.
            events.add("handled " + pushType + " " + msg + " " + pulled);
        }

        /**
         * Prefix match: has("handled") is true for any handled event.
         */
        public boolean has(String prefix) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Records each report's outcome, "success" or "fail". */
    public static class Results extends CopyOnWriteArrayList<String> implements IReportTokenCallback {
        @Override
        public void onReportTokenSuccess() {
            add("success");
        }

        @Override
        public void onReportTokenFail(String errorMsg) {
            add("fail");
        }
    }

    /** A channel that records what it is asked to do. */
    public static class FakeChannel implements IPushChannel {
        public final List<String> calls = new CopyOnWriteArrayList<>();
        private final PushConstants.PushType type;

        public FakeChannel(PushConstants.PushType type) {
            this.type = type;
        }

        @Override
        public void open(Context context) {
            calls.add("open");
        }

        @Override
        public void close(Context context) {
            calls.add("close");
        }

        @Override
        public void setTags(Context context, List<String> tags) {
            calls.add("set " + tags);
        }

        @Override
        public void deleteTags(Context context, List<String> tags) {
            calls.add("delete " + tags);
        }

        @Override
        public List<String> getRegisterTags(Context context) {
            // Always an empty list, so no fake channel reports tags of its own.
            return new ArrayList<>();
        }

        @Override
        public PushConstants.PushType getPushType() {
            return type;
        }

        @Override
        public NotifyType getNotifyType() {
            // The push type alone decides: a notification type such as XIAOMI yields
            // TYPE_NOTIFICATION, and others such as GETUI yield TYPE_PAYLOAD.
            return type.isNotifyChannel() ? NotifyType.TYPE_NOTIFICATION : NotifyType.TYPE_PAYLOAD;
        }
    }

    /** Registers the channels with the recorder as listener and handler, and a delegate when given. */
    public static KDPushManager register(Context context, Recorder recorder, IReportTokenDelegate delegate, IPushChannel... channels) {
        // Within a test this is the same manager each time, so a second register() without
        // unregisterPushChannel() does not open its channels again, as TagsAndStoresTest shows.
        KDPushManager manager = KDPushManager.getInstance(context);
        List<IPushChannel> list = new ArrayList<>();
        for (IPushChannel channel : channels) {
            list.add(channel);
        }
        // The recorder serves as both push handler and lifecycle callback; a null delegate is
        // passed on as is.
        manager.registerPushChannel(list, new PushConfiguration.Builder().pushHandler(recorder)
                .registerPushLifecycleCallback(recorder).reportTokenDelegate(delegate).build());
        return manager;
    }
}
