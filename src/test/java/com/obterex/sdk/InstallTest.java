/*
 * Boots the app activity on a prepared device and waits for the online install to finish. It then
 * checks that the configured modules are on, that payment is still off, that a resume logged
 * before the install was passed on, and that no version alert was raised.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void onlineInstallEnablesTheConfiguredModules() throws Exception {
        // Prepared before the activity is built, so the install that the activity starts runs
        // against that device state.
        Device.prepare();
        Robolectric.buildActivity(AppActivity.class).setup();
        // The install finishes asynchronously, so await polls isSdkInstalled and its result is
        // asserted; a false result means the install never finished.
        assertTrue(Device.await(ObterexSdk::isSdkInstalled));

        assertFalse(ObterexSdk.isSdkProInstalled());
        // Each module name is also the assertion message, so a failure names the module that is
        // off.
        for (String module : new String[]{"account", "bi", "rum", "marketing"}) {
            assertTrue(module, ObterexSdk.isModuleEnabled(module));
        }
        // Payment waits for a signed-in user.
        assertFalse(ObterexSdk.isModuleEnabled("payment"));
        // The resume that came before the install reached the modules once it was done.
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.equals("resumed")));
        // The app's version is listed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
