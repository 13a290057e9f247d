/*
 * Checks the guest login that SdkDdMlController.loginToSdk starts after a launch. Before login,
 * the user is logged out and the fpid and session key are empty strings. With the servers stopped,
 * the script is called back with false and the user stays logged out. After a restart, the
 * callback is true and the fpid and session key are filled in.
 */
package com.caltanix.hotpot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.account.ObterexAccount;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScriptLoginTest {

    @Test
    public void loginSignsInAGuestAndCallsTheScriptBack() throws Exception {
        Device.launchApp();
        List<String> scripts = Device.scripts();
        // Before any login the getters answer with empty strings, not null.
        assertFalse(SdkDdMlController.isUserLoggedIn());
        assertEquals("", SdkDdMlController.getFpid());
        assertEquals("", SdkDdMlController.getSessionKey());

        // Without the passport the guest login fails, and the script hears so.
        PlatformServer.stop();
        // The servers were stopped just before, so the guest login fails and the script gets
        // loginCallbackFromJava(false).
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(() -> scripts.contains("SdkDdMlController.loginCallbackFromJava(false)")));
        assertFalse(SdkDdMlController.isUserLoggedIn());

        PlatformServer.start();
        // The same call after a restart succeeds, so the failure above left no state that blocks a
        // second attempt.
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(() -> scripts.contains("SdkDdMlController.loginCallbackFromJava(true)")));
        assertTrue(SdkDdMlController.isUserLoggedIn());
        assertEquals("100001", SdkDdMlController.getFpid());
        // The controller's session key is the one ObterexAccount holds; it is 32 characters long.
        assertEquals(ObterexAccount.getInstance().getSession().getSessionKey(), SdkDdMlController.getSessionKey());
        assertEquals(32, SdkDdMlController.getSessionKey().length());
    }
}
