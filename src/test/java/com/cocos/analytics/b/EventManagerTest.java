/*
 * Runs the analytics EventManager's scheduled tasks by hand so that uploads and heartbeats happen
 * at once. UploadCheckTask starts an upload that the tests wait for through manager.uploadTask.
 * Events go into EventDatabase and are removed once the collector accepts them. CAAgent.start is
 * called again to point uploads at a refusing path and then back at the collector. The collector's
 * records are read back as event names, in the order they arrived.
 */
package com.cocos.analytics.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;
import com.cocos.analytics.CAAgent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

/**
 * The scheduler's tasks are run here as it runs them (the upload check every 30 s, the heartbeat every 60 s), without the wait.
 */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private static final String COLLECTOR = "http://localhost:38080/analytics";
    private PlatformServer server;
    private EventManager manager;

    /**
     * A started agent with nothing stored or collected yet.
     */
    @Before
    public void setUp() throws Exception {
        server = Device.prepare();
        manager = new EventManager();
        // The agent is started after the manager is built; each test then begins with an empty
        // database and an empty collector.
        CAAgent.start(RuntimeEnvironment.getApplication(), COLLECTOR);
        // One round here uploads whatever the start left pending, so it cannot show up among a
        // test's own records.
        uploadRound();
        server.clear();
    }

    /**
     * One run of the 30 s task, waiting for the upload it starts.
     */
    private void uploadRound() throws Exception {
        new UploadCheckTask(manager).run();
        // The task may start no upload, leaving uploadTask null; otherwise the wait lasts until
        // that upload is done, for up to 10 s.
        assertTrue(Device.await(() -> manager.uploadTask == null || manager.uploadTask.isDone()));
    }

    private static com.cocos.analytics.a.Event event(String name) {
        return new com.cocos.analytics.a.Event(name);
    }

    private List<String> collected() {
        // Reduces each collected JSON record to its "event" value and keeps the collector's order.
        return Device.eventNames(server.lines("analytics"));
    }

    @Test
    public void eventsReachTheCollectorAndLeaveTheDatabase() throws Exception {
        manager.addEvent(event("game_open"));
        manager.addEvent(event("level_up").put("level", 2));
        uploadRound();
        // Both events go up in a single round, in the order they were added, and the second keeps
        // its "level" of 2.
        assertEquals(List.of("game_open", "level_up"), collected());
        assertEquals(2, new JSONObject(server.lines("analytics").get(1)).getInt("level"));
        assertEquals(0, EventDatabase.count());
    }

    @Test
    public void refusedUploadKeepsTheRecords() throws Exception {
        // Starting the agent again with the "/closed" path sends uploads to a URL that refuses
        // them.
        CAAgent.start(RuntimeEnvironment.getApplication(), COLLECTOR + "/closed");
        manager.addEvent(event("shop_open"));
        manager.addEvent(event("shop_close"));
        uploadRound();
        // A refused upload leaves both records stored, so nothing is lost before the retry below.
        assertEquals(2, EventDatabase.count());

        CAAgent.start(RuntimeEnvironment.getApplication(), COLLECTOR);
        uploadRound();
        // After the agent is pointed back at the collector, the stored records are uploaded in
        // their original order and the database is emptied.
        assertEquals(List.of("shop_open", "shop_close"), collected());
        assertEquals(0, EventDatabase.count());
    }

    @Test
    public void heartbeatIsSentOnlyWhileStarted() throws Exception {
        // The first and last heartbeats run while the heartbeat is not started, so each adds
        // nothing; only the middle one is collected.
        new HeartbeatTask(manager).run();
        manager.startHeartbeat();
        new HeartbeatTask(manager).run();
        manager.stopHeartbeat();
        new HeartbeatTask(manager).run();
        uploadRound();
        assertEquals(List.of("heartbeat"), collected());
        // The heartbeat record carries the app's package name.
        assertEquals("com.hotpot.jrtt", new JSONObject(server.lines("analytics").get(0)).getString("package"));
    }

    @Test
    public void destroySavesThePendingEvents() throws Exception {
        manager.addEvent(event("game_close"));
        manager.destroy();
        // destroy() saves the pending event on its own schedule, so the count is awaited, not read
        // right away.
        assertTrue(Device.await(() -> EventDatabase.count() == 1));
    }
}
