/*
 * Installs ObterexSdk with the sandbox settings while the device is offline, then brings the
 * network back with a connectivity broadcast. Offline, the listener's onSuccess runs while
 * isSdkInstalled is still false, and the pro flag is set. Once connected, onSuccess runs again
 * with isSdkInstalled true and the pro flag cleared. The last "offline mode" message under the
 * Adjust log tag follows each change.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallOfflineTest {

    @Test
    public void embeddedConfigInstallsOfflineAndIsPromotedWhenTheNetworkReturns() throws Exception {
        Device.prepare();
        // prepare() turns the network on, so it is turned off here before the activity and the
        // install.
        Device.setNetwork(false);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        List<Object> results = new ArrayList<>();
        ObterexSdk.onCreate(activity, null);
        ObterexSdk.install(ObterexSettings.sandboxFactory(), new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                // The label records whether the SDK counted as installed when onSuccess ran, which
                // tells the offline callback apart from the later one.
                results.add(ObterexSdk.isSdkInstalled() ? "installed" : "first activation");
            }

            @Override
            public void onError(ObterexError error) {
                results.add(error);
            }
        });
        // Offline, install calls onSuccess once before returning, with isSdkInstalled still false.
        assertEquals(List.of("first activation"), results);
        assertTrue(ObterexSdk.isSdkProInstalled());
        assertFalse(SystemUtil.isNetWorkAvailable);
        // Marketing follows the network in an offline build.
        List<String> offlineMode = adjustOfflineMode();
        assertEquals("offline mode on", offlineMode.get(offlineMode.size() - 1));

        Device.setNetwork(true);
        // The broadcast tells the SDK the connectivity changed; setting the network alone sends
        // none.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Device.await(ObterexSdk::isSdkInstalled));
        // The second onSuccess comes on the same listener, so the list holds both callbacks in
        // order.
        assertEquals(List.of("first activation", "installed"), results);
        assertFalse(ObterexSdk.isSdkProInstalled());
        assertTrue(SystemUtil.isNetWorkAvailable);
        offlineMode = adjustOfflineMode();
        assertEquals("offline mode off", offlineMode.get(offlineMode.size() - 1));
    }

    /**
     * Keeps only the "offline mode" messages under the Adjust tag, in the order they were logged;
     * the tests read the last one.
     */
    private static List<String> adjustOfflineMode() {
        return ShadowLog.getLogsForTag("Adjust").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("offline mode")).collect(Collectors.toList());
    }
}
