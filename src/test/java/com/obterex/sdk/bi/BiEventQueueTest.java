/*
 * Tests the BI event queue against the platform server on a minimal set-up: a plain activity, an
 * initialized context and cleared server records. Events are added under a threshold that triggers
 * sending, and the results are read from the lines and batch sizes that the server records. Lines
 * the server refuses are saved to local storage under the tag's name.
 */
package com.obterex.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BiEventQueueTest {
    private PlatformServer server;
    private JSONObject bi;

    @Before
    public void setUp() throws Exception {
        // prepare returns the server, whose records are cleared so that lines from earlier tests
        // don't count; the bi settings come from the production game config.
        server = Device.prepare();
        server.clear();
        bi = server.gameConfig("production").getJSONObject("bi");
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The context is initialized before any queue is built.
        ContextUtils.initialize(activity, "2031", "key");
    }

    /**
     * Every queue uses the config's app tag and log server URL; only the key and the sending
     * threshold vary between tests.
     */
    private BiEventQueue queue(String key, int threshold) throws Exception {
        return new BiEventQueue(bi.getString("bi_app_tag"), key, "1.0", bi.getString("log_server_url"), threshold);
    }

    private static List<String> events(int count) {
        List<String> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each event is a one-line JSON object with its own name (e0, e1, …), so the order in
            // which they arrive can be compared.
            events.add("{\"event\":\"e" + i + "\"}");
        }
        return events;
    }

    @Test
    public void queueIsSentWhenItReachesTheThreshold() throws Exception {
        BiEventQueue queue = queue(bi.getString("bi_app_key"), 3);
        List<String> events = events(3);
        queue.add(EventTag.Custom, events.get(0), 1);
        queue.add(EventTag.Custom, events.get(1), 1);
        // Two events are below the threshold of three, so nothing has been sent yet.
        assertTrue(server.lines("bi").isEmpty());

        queue.add(EventTag.Custom, events.get(2), 1);
        assertTrue(Device.await(() -> server.lines("bi").size() == 3));
        assertEquals(events, server.lines("bi"));
        // The third add sends all three, in order, in a single batch.
        assertEquals(Collections.singletonList(3), server.batches("bi"));
    }

    @Test
    public void largeQueueIsSentInBatchesOf99Lines() throws Exception {
        BiEventQueue queue = queue(bi.getString("bi_app_key"), 250);
        for (String event : events(250)) {
            queue.add(EventTag.Core, event, 1);
        }
        assertTrue(Device.await(() -> server.lines("bi").size() == 250));
        List<Integer> batches = new ArrayList<>(server.batches("bi"));
        Collections.sort(batches);
        // 250 lines are split into batches of at most 99, giving 99 + 99 + 52; the sizes are
        // sorted because batches may arrive in any order.
        assertEquals(Arrays.asList(52, 99, 99), batches);
    }

    @Test
    public void refusedLinesArePutBackUpToTheQueueLimit() throws Exception {
        // The wrong key makes the server refuse, and a single add carries 600 newline-joined
        // lines.
        BiEventQueue queue = queue("wrong-key", 1);
        queue.add(EventTag.Core, TextUtils.join("\n", events(600)), 1);

        assertTrue(Device.await(() -> {
            // saveAll writes whatever is queued and is called on each poll, until the refused
            // lines appear under Core.
            queue.saveAll();
            return LocalStorageUtils.retrieve("Core", null) != null;
        }));
        // Of the 600 refused lines only 512 are kept, the queue's limit.
        assertEquals(512, LocalStorageUtils.retrieve("Core", null).split("\n").length);
        assertTrue(server.lines("bi").isEmpty());
    }

    @Test
    public void eventSavedOnPauseComesBackUnchangedOnResume() throws Exception {
        BiEventQueue queue = queue(bi.getString("bi_app_key"), 2);
        List<String> events = events(2);
        queue.add(EventTag.Custom, events.get(0), 1);
        // Saving and restoring here stands in for a pause and a resume; the restored event counts
        // toward the threshold of two, so the second add sends both events in order.
        queue.saveAll();
        queue.restoreAll();
        queue.add(EventTag.Custom, events.get(1), 1);

        assertTrue(Device.await(() -> server.lines("bi").size() == 2));
        assertEquals(events, server.lines("bi"));
    }

    @Test
    public void forcedFlushLeavesNothingQueued() throws Exception {
        BiEventQueue queue = queue(bi.getString("bi_app_key"), 3);
        queue.add(EventTag.Custom, events(1).get(0), 1);
        // forceFlush sends even below the threshold, so the later saveAll stores nothing for
        // Custom.
        queue.forceFlush();
        assertTrue(Device.await(() -> server.lines("bi").size() == 1));
        queue.saveAll();
        assertNull(LocalStorageUtils.retrieve("Custom", null));
    }
}
