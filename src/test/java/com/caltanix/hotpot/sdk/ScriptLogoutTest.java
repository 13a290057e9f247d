/*
 * Logs a guest in after a launch, then checks that SdkDdMlController.logOutSdk ends the login and
 * the BI session together. It also checks that a session_end event reaches the "bi" collector.
 */
package com.caltanix.hotpot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.bi.ObterexBi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScriptLogoutTest {

    @Test
    public void logoutEndsTheSessionAndItsBiSession() throws Exception {
        Device.launchApp();
        PlatformServer server = PlatformServer.start();
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        // Logging in also starts a BI session, which the logout below is expected to end.
        assertTrue(ObterexBi.isIsSessionStarted());

        SdkDdMlController.logOutSdk();
        // These three checks come right after logOutSdk, with no wait, so the state changes before
        // the call returns.
        assertFalse(SdkDdMlController.isUserLoggedIn());
        assertEquals("", SdkDdMlController.getFpid());
        assertFalse(ObterexBi.isIsSessionStarted());
        // Unlike the state above, the session_end event is delivered later, so this check waits up
        // to 10 s.
        assertTrue(Device.await(() -> server.lines("bi").stream()
                .anyMatch(line -> line.contains("\"event\":\"session_end\""))));
    }
}
