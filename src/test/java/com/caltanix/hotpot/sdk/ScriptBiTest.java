/*
 * Sends BI events through SdkDdMlController.sendAndroidBI after a full app launch and reads back
 * what the "bi" collector kept. Each line is parsed as JSON with an "event" name and a
 * "properties" object. It checks that malformed JSON is dropped, that user info and the game
 * language set earlier show up in later events, and that an unknown language name is refused.
 */
package com.caltanix.hotpot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScriptBiTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        Device.launchApp();
        server = PlatformServer.start();
        // Clearing after launch means lines sent during startup cannot match the events these
        // tests look for.
        server.clear();
    }

    /**
     * Waits up to 10 s for a line that contains the event name, then returns the properties of the
     * first parsed line whose "event" equals it exactly.
     */
    private JSONObject sent(String eventName) throws Exception {
        assertTrue(Device.await(() -> server.lines("bi").stream().anyMatch(line -> line.contains("\"event\":\"" + eventName + "\""))));
        for (String line : server.lines("bi")) {
            JSONObject event = new JSONObject(line);
            if (event.getString("event").equals(eventName)) {
                return event.getJSONObject("properties");
            }
        }
        // Reached only when the substring matched but no line parsed with exactly that event name.
        throw new AssertionError(eventName);
    }

    @Test
    public void eventReachesTheCollectorAndBadJsonIsDropped() throws Exception {
        SdkDdMlController.sendAndroidBI("broken", "{not json");
        SdkDdMlController.sendAndroidBI("level_up", "{\"level\":7}");

        // Seeing level_up proves the collector took events; the next line then checks that no
        // "broken" event is among what it kept.
        assertEquals(7, sent("level_up").getInt("level"));
        assertTrue(server.lines("bi").stream().noneMatch(line -> line.contains("\"event\":\"broken\"")));
    }

    @Test
    public void userInfoIsKeptForLaterEvents() throws Exception {
        // The first, fourth and fifth arguments come back on later events as gameserver_id, level
        // and vip_level, all as strings.
        SdkDdMlController.updateUserInfo("s1", "u77", "Ann", "12", "3", false);
        SdkDdMlController.sendAndroidBI("quest_done", "{}");

        JSONObject properties = sent("quest_done");
        assertEquals("12", properties.getString("level"));
        assertEquals("3", properties.getString("vip_level"));
        assertEquals("s1", properties.getString("gameserver_id"));
    }

    @Test
    public void gameLanguageMustBeAKnownNameAndIsSentWithEvents() throws Exception {
        // The display name "French" becomes the code "fr" in each event's "lang" property.
        SdkDdMlController.setGameLanguage("French");
        SdkDdMlController.sendAndroidBI("shop_open", "{}");
        assertEquals("fr", sent("shop_open").getString("lang"));

        try {
            SdkDdMlController.setGameLanguage("Klingon");
            // This AssertionError is not an IllegalArgumentException, so the catch below does not
            // swallow it when the unknown name is accepted.
            throw new AssertionError("an unknown language was taken");
        } catch (IllegalArgumentException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
