/*
 * Checks that an EventManager used before CAAgent.start stores nothing and uploads nothing. Adding
 * an event and calling checkAndUploadLog leaves the database closed, starts no upload task and
 * sends nothing to the collector.
 */
package com.cocos.analytics.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;
import com.cocos.analytics.CAAgent;
import com.cocos.analytics.a.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class EventManagerUnstartedTest {

    @Test
    public void nothingIsStoredOrUploadedBeforeTheAgentIsStarted() throws Exception {
        PlatformServer server = Device.prepare();
        EventManager manager = new EventManager();
        manager.addEvent(new Event("game_open"));
        // Calls the upload check directly and not through UploadCheckTask, on a manager whose
        // agent was never started.
        EventManager.checkAndUploadLog(manager);

        assertFalse(CAAgent.isInited());
        assertFalse(EventDatabase.isOpen());
        // A null uploadTask shows that the check started no upload at all.
        assertNull(manager.uploadTask);
        assertTrue(server.lines("analytics").isEmpty());
    }
}
