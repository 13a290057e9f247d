package com.cocos.analytics;

import com.caltanix.hotpot.Device;
import com.cocos.analytics.a.Event;
import com.cocos.analytics.b.EventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

/**
 * Starts the analytics agent against the stand-in collector, adds a few events, waits for the
 * EventManager's 30 s upload and prints what the collector kept.
 * Run with: mvn -B test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void example() throws Exception {
        PlatformServer server = Device.prepare();
        // The "analytics" path matches the lines read below.
        CAAgent.start(RuntimeEnvironment.getApplication(), "http://localhost:38080/analytics");
        EventManager manager = new EventManager();
        manager.startHeartbeat();
        manager.addEvent(new Event("game_open"));
        manager.addEvent(new Event("level_up").put("level", 3));
        manager.addEvent(new Event("shop_open").put("tab", "gems"));

        // 45 s covers the 30 s upload check with room to spare. The wait ends early once three
        // records, one per event, are kept.
        long deadline = System.currentTimeMillis() + 45000;
        while (server.lines("analytics").size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        System.out.println("collector kept " + server.lines("analytics").size() + " records:");
        for (String record : server.lines("analytics")) {
            System.out.println("  " + record);
        }
        // As EventManagerTest shows, destroy also saves the events still pending.
        manager.destroy();
    }
}
