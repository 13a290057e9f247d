/*
 * Checks how PermissionManager.checkPermissionOnGameStart turns the activity's permission results
 * into a single boolean per request. It also checks that a permission granted in advance is
 * answered at once, without asking. Each answer goes into a shared list, so the assertions check
 * both the values and their order.
 */
package com.caltanix.hotpot.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private AppActivity activity;
    /**
     * Gets one entry per callback, in the order the answers arrive, so an extra or a missing
     * answer shows up as a list mismatch.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        // The activity must be set up before asking, because the request is read back from this
        // activity's shadow.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Starts the game-start check and asserts READ_PHONE_STATE is the first permission asked for;
     * it returns the request code that results must carry back.
     */
    private int askOnGameStart() {
        PermissionManager.checkPermissionOnGameStart(answers::add);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        return request.requestCode;
    }

    @Test
    public void activityResultGivesOneCombinedAnswer() {
        String[] two = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
        int code = askOnGameStart();
        // All permissions granted gives true; one denied among two gives false; an empty grant
        // array also gives false.
        activity.onRequestPermissionsResult(code, two, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(code, two, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(code, two, new int[0]);
        // A result carrying a different request code adds nothing, which is why the list holds
        // three answers for four calls.
        activity.onRequestPermissionsResult(code + 1, two, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true, false, false), answers);
    }

    @Test
    public void grantedPermissionIsAnsweredWithoutAsking() {
        // With the permission already granted, no request reaches the activity and the callback
        // gets true at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionManager.checkPermissionOnGameStart(answers::add);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(true), answers);
    }
}
