/*
 * Checks that a device named in the config's log white list sends SDK log steps to RUM. With this
 * ANDROID_ID set before the app starts, a login produces a rum line containing the login success
 * log. Every server_log event must carry a step property.
 */
package com.obterex.sdk.utils;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.rum.ObterexRum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LogWhiteListTest {

    @Test
    public void whiteListedDeviceSendsItsLogToRum() throws Exception {
        PlatformServer server = Device.prepare();
        // The config's log_white_list names this device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9f0e8d7c6b5a4321");
        // The ANDROID_ID is set before the activity is set up, so the SDK sees it from the start.
        Robolectric.buildActivity(AppActivity.class).setup();
        // The test waits for both the SDK install and the RUM module before logging in, so the
        // login's log can be sent.
        assertTrue(Device.await(() -> ObterexSdk.isSdkInstalled() && ObterexRum.getInstance().isModuleInitialized()));

        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(() -> server.lines("rum").stream().anyMatch(line -> line.contains("login success fpid:"))));
        for (String line : server.lines("rum")) {
            JSONObject event = new JSONObject(line);
            if (event.getString("event").equals("server_log")) {
                assertTrue(event.getJSONObject("properties").has("step"));
            }
        }
    }
}
