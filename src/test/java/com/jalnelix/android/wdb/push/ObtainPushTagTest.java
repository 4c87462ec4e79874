/*
 * Checks that JalnelixObtainPushTagDelegate asks the gateway method "push.gettag" for the push
 * tags and reports the answer through IObtainPushTagCallback. Each callback is written into
 * answers as a string, and the test polls that list.
 */
package com.jalnelix.android.wdb.push;

import static com.fenvolin.lib.push.PushTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvolin.lib.push.IObtainPushTagCallback;
import com.fenvolin.lib.push.PushTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ObtainPushTagTest {
    /**
     * A copy-on-write list lets callbacks append from whichever thread delivers them while the
     * test thread polls size().
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final IObtainPushTagCallback callback = new IObtainPushTagCallback() {
        @Override
        public void onObtainTagSuccess(List<String> tags) {
            answers.add("tags " + tags);
        }

        @Override
        public void onObtainTagFail(String errorMsg) {
            answers.add("fail " + errorMsg);
        }
    };

    @Test
    public void theTagsComeFromTheGatewayOrTheFailureDoes() throws Exception {
        Application app = PushTestEnv.reset();
        // try-with-resources closes the gateway even if an assertion fails.
        try (PushTestEnv.Gateway gateway = new PushTestEnv.Gateway()) {
            // The "pushTag" array of the canned reply reaches onObtainTagSuccess as a list that
            // prints as "[vip, new]".
            gateway.results.put("push.gettag", "{\"pushTag\":[\"vip\",\"new\"]}");
            new JalnelixObtainPushTagDelegate(app).obtainPushTag(callback);
            waitFor(() -> answers.size() == 1);
            assertEquals("tags [vip, new]", answers.get(0));
            // Each recorded request starts with the gateway method name followed by a space.
            assertTrue(gateway.requests.get(0).startsWith("push.gettag "));

            // With no canned reply left, the second request ends in onObtainTagFail.
            gateway.results.clear();
            new JalnelixObtainPushTagDelegate(app).obtainPushTag(callback);
            waitFor(() -> answers.size() == 2);
            assertTrue(answers.get(1).startsWith("fail "));
        }
    }
}
