/*
 * Checks which RUM events the SDK sends for app lifecycle, connectivity changes and payment
 * requests, and how sampling filters them. It does this by reading the rum lines the server
 * recorded. setUp clears those lines after launch, so each test sees only its own events. The
 * sampling test swaps in its own sampler config and restores the production sampling section in
 * finally, because the sampler is a shared instance.
 */
package com.obterex.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RumJobsTest {
    private ActivityController<AppActivity> app;
    private PlatformServer server;
    private JSONObject rum;

    @Before
    public void setUp() throws Exception {
        app = Device.launchApp();
        server = PlatformServer.start();
        server.clear();
        // The rum section is kept so the sampling test can put its sampling subsection back.
        rum = server.gameConfig("production").getJSONObject("rum");
    }

    private List<String> events() {
        return Device.eventNames(server.lines("rum"));
    }

    /**
     * Returns the properties of the first recorded event with this name, and fails the test if
     * none was sent.
     */
    private JSONObject properties(String eventName) throws Exception {
        for (String line : server.lines("rum")) {
            JSONObject event = new JSONObject(line);
            if (event.getString("event").equals(eventName)) {
                return event.getJSONObject("properties");
            }
        }
        throw new AssertionError(eventName + " was not sent");
    }

    @Test
    public void backgroundAndForegroundAreSentOnPauseAndResume() throws Exception {
        app.pause();
        assertTrue(Device.await(() -> events().contains("app_background")));
        app.resume();
        assertTrue(Device.await(() -> events().contains("app_foreground")));
        // The list must match exactly, so pause and resume send nothing but these two events, in
        // this order.
        assertEquals(List.of("app_background", "app_foreground"), events());
    }

    @Test
    public void networkChangeIsSent() throws Exception {
        // Turning the network off and broadcasting the change makes the SDK report a switch from
        // its last state, wifi, to none.
        Device.setNetwork(false);
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Device.await(() -> events().contains("network_switch")));
        JSONObject change = properties("network_switch");
        assertEquals("wifi", change.getString("source_state"));
        assertEquals("none", change.getString("current_state"));
    }

    @Test
    public void paymentRequestIsMonitored() throws Exception {
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        ObterexGoogleiabHelper.getInstance().paymentServerApi(1, "{\"productId\":\"com.hotpot.jrtt.gems100\","
                + "\"orderId\":\"GPA.9\",\"purchaseToken\":\"tok-9\",\"signature\":\"sig\"}");
        // The request sent to the payment server is reported under the event name
        // service_monitorin, exactly as spelled.
        assertTrue(Device.await(() -> events().contains("service_monitorin")));
        JSONObject monitored = properties("service_monitorin");
        assertEquals("google-iab-request", monitored.getString("service_name"));
        assertEquals("success", monitored.getString("http_status"));
    }

    @Test
    public void samplingDecidesWhatIsSentButCrashesAlwaysGo() throws Exception {
        // A sample rate of 0 samples the user out. Only the white-listed network_switch event and
        // the crash event get through, and the foreground event is dropped.
        RumSampler.getInstance().initialize(new JSONObject("{\"sample_rate\":0,\"event_white_list\":[\"network_switch\"]}"));
        try {
            ObterexRum.getInstance().appForeGround();
            ObterexRum.getInstance().onNetworkChange("wifi", "mobile");
            HashMap<String, Object> crash = new HashMap<>();
            crash.put("reason", "NullPointerException");
            ObterexRum.getInstance().appCrashEvent(crash);

            assertTrue(Device.await(() -> events().size() == 2));
            // The foreground event is absent, and the crash is sent even though it is not on the
            // white list.
            assertEquals(List.of("network_switch", "app_crash_event"), events());
        } finally {
            RumSampler.getInstance().initialize(rum.getJSONObject("sampling"));
        }
    }
}
