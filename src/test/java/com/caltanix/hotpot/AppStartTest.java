package com.caltanix.hotpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltanix.hotpot.config.StartupConfig;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRegistersTheEnabledControllerAndForwardsTheLifecycle() throws Exception {
        // Must run before the activity is built: the android id, the network and the servers have
        // to be in place when the SDK installs.
        Device.prepare();
        // Before the first resume the app does not count as in the foreground.
        assertFalse(ContextUtils.getIsAppInForeground());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals("hotpot", StartupConfig.getAppID());
        assertTrue(StartupConfig.isSdkDdMlEnabled());
        assertFalse(StartupConfig.isSdkDdCnEnabled());

        // Only the controller this project holds is registered, and it installs the SDK.
        assertTrue(Device.await(ObterexSdk::isSdkInstalled));

        // An activity result reaches the controller, which hands the activity back to the SDK.
        ContextUtils.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        // A plain Activity was made current just before, so only the controller handing this
        // activity back can make the next assertion hold.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertSame(activity, ContextUtils.getCurrentActivity());
    }
}
