/*
 * Checks ObterexSdk.setExtraPermission, called before install. The extra permissions are asked for
 * in the same request as READ_PHONE_STATE, with request code 1024. Install still completes. A
 * second install with a permission the manifest does not declare makes no new request and reports
 * no error through the listener.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.caltanix.hotpot.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExtraPermissionTest {

    @Test
    public void extraPermissionsSetBeforeInstallAreRequestedIfDeclared() throws Exception {
        Device.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The SDK gets the activity through onCreate before install, so the permission request is
        // made on this activity's shadow.
        ObterexSdk.onCreate(activity, null);
        List<ObterexError> errors = new ArrayList<>();
        ObterexSdk.OnInstallSdkListener listener = new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ObterexError error) {
                // Errors are only collected, so the final check can show that neither install
                // reported one.
                errors.add(error);
            }
        };

        ObterexSdk.setExtraPermission(activity, new ArrayList<>(List.of(Manifest.permission.ACCESS_WIFI_STATE)));
        ObterexSdk.install(ObterexSettings.productionFactory(), listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        // READ_PHONE_STATE is asked for first and the extras follow, all in one request.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE},
                request.requestedPermissions);

        assertTrue(Device.await(ObterexSdk::isSdkInstalled));

        // A permission the manifest does not declare stops the request.
        ObterexSdk.setExtraPermission(activity, new ArrayList<>(List.of(Manifest.permission.CAMERA)));
        ObterexSdk.install(ObterexSettings.productionFactory(), listener);
        // The same request object is still the last one, so the CAMERA install asked for nothing
        // new.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(), errors);
    }
}
