/*
 * Checks that the RUM event queue persists across a pause. Queued events that are saved go to
 * local storage under the key Rum, one line per event. After restore they are sent, followed in
 * order by later events. A forced flush sends what is queued, so a save right after it stores
 * nothing.
 */
package com.obterex.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RumEventQueueTest {

    @Test
    public void queueSavedOnPauseIsSentAfterResume() throws Exception {
        PlatformServer server = Device.prepare();
        ContextUtils.initialize(Robolectric.buildActivity(Activity.class).create().get(), "2031", "key");
        JSONObject rum = server.gameConfig("production").getJSONObject("rum");
        // The queue is built from the rum section of the production config.
        RumEventQueue queue = new RumEventQueue(rum.getString("rum_app_id"), rum.getString("rum_app_tag"),
                rum.getString("rum_app_key"), "1.0", rum.getString("log_server_url"), 3);
        queue.add(new RumTraceNormalEvent("first"));
        queue.add(new RumTraceNormalEvent("second"));
        queue.save();
        // Two saved events give two newline-separated lines.
        assertEquals(2, LocalStorageUtils.retrieve("Rum", null).split("\n").length);

        // The restored events are sent first, and the event added afterwards keeps its place at
        // the end.
        queue.restore();
        queue.add(new RumTraceNormalEvent("third"));
        assertTrue(Device.await(() -> server.lines("rum").size() == 3));
        List<String> events = new ArrayList<>();
        for (String line : server.lines("rum")) {
            events.add(new JSONObject(line).getString("event"));
        }
        assertEquals(List.of("first", "second", "third"), events);

        // A forced flush sends what is queued and keeps none of it for the next pause.
        queue.add(new RumTraceNormalEvent("fourth"));
        queue.forceFlush();
        assertTrue(Device.await(() -> server.lines("rum").size() == 4));
        queue.save();
        // Nothing is left to store, so the Rum key reads back as null.
        assertNull(LocalStorageUtils.retrieve("Rum", null));
    }
}
