/*
 * Checks which BI events the SDK sends during play, and to which stream each one goes, by reading
 * event names from the lines that the platform server records for the core and custom tags. The
 * app is launched and the server cleared before each test, so the counts start from zero.
 */
package com.obterex.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.ObterexSdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BiJobsTest {
    /**
     * The tags under which the server records the two streams.
     */
    private static final String CORE = "hotpot.global.prod.core";
    private static final String CUSTOM = "hotpot.global.prod.custom";
    private ActivityController<AppActivity> app;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        app = Device.launchApp();
        server = PlatformServer.start();
        server.clear();
    }

    private List<String> events(String tag) {
        return Device.eventNames(server.lines(tag));
    }

    @Test
    public void kpiEventsFollowTheSignInAndTheSession() throws Exception {
        SdkDdMlController.loginToSdk("");
        // A first sign-in sends new_user and then session_start on core.
        assertTrue(Device.await(() -> events(CORE).size() == 2));
        assertEquals(List.of("new_user", "session_start"), events(CORE));

        // Pausing and stopping the activity ends the session; the third core event is session_end,
        // and it carries session_length.
        app.pause().stop();
        assertTrue(Device.await(() -> events(CORE).size() == 3));
        assertEquals("session_end", events(CORE).get(2));
        assertTrue(new JSONObject(server.lines(CORE).get(2)).getJSONObject("properties").has("session_length"));
    }

    @Test
    public void eventsGoToTheCoreOrTheCustomStream() throws Exception {
        // A traced event named payment goes to core, while other names such as tutorial_done go to
        // custom.
        ObterexBi.getInstance().traceEvent("payment", new JSONObject().put("amount", "0.99"));
        ObterexBi.getInstance().traceEvent("tutorial_done", new JSONObject());
        JSONObject paid = new JSONObject().put("real_amount", "4.99").put("real_currency", "USD")
                .put("virtual_currency", "500").put("payment_type", "googleiap").put("type", "com.hotpot.jrtt.gems500");
        // A successful logPayment sends a core payment with real_amount as amount and the first
        // argument as iap_product_id; a call with an error object goes to custom as payment_fail.
        ObterexSdk.logPayment("GPA.7", "gems500", "cargo", paid, null);
        ObterexSdk.logPayment("", "", "", null, new JSONObject().put("type", "googleiap").put("error_original", "google"));

        assertTrue(Device.await(() -> events(CORE).size() == 2 && events(CUSTOM).size() == 2));
        assertEquals(List.of("payment", "payment"), events(CORE));
        assertEquals(List.of("tutorial_done", "payment_fail"), events(CUSTOM));
        // The second core line is the logged payment, because the traced payment was sent first.
        JSONObject logged = new JSONObject(server.lines(CORE).get(1)).getJSONObject("properties");
        assertEquals("4.99", logged.getString("amount"));
        assertEquals("GPA.7", logged.getString("iap_product_id"));
    }
}
