/*
 * Gives the app a version name that the install is expected not to accept, then checks that the
 * install raises a showing alert whose message contains "under development".
 */
package com.obterex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallVersionAlertTest {

    @Test
    public void unlistedGameVersionShowsTheAlert() throws Exception {
        Device.prepare();
        // The version name is set before the activity is built, because the install reads it when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.hotpot.jrtt").versionName = "0.9.0";
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(Device.await(ObterexSdk::isSdkInstalled));

        // getLatestAlertDialog returns null when no alert was shown, so a missing alert fails the
        // next line rather than an assertion.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains("under development"));
    }
}
