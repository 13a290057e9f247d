package com.caltanix.hotpot;

import static org.junit.Assert.assertTrue;

import com.obterex.sdk.ObterexSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startInstallsTheSdk() throws Exception {
        Device.prepare();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(Device.await(ObterexSdk::isSdkInstalled));
    }
}
