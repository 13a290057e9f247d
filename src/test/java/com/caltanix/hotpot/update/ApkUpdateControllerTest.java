/*
 * Checks ApkUpdateController.openUpdateUrl on a device where only a browser handles the two https
 * links. The main link is opened when something can handle it; otherwise the backup is opened;
 * when neither can be opened, a toast is shown. Each call is checked through the next activity the
 * shadow recorded.
 */
package com.caltanix.hotpot.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateControllerTest {
    /**
     * No resolve info is registered for this store link, so it stands for an update link the
     * device cannot open.
     */
    private static final String STORE = "market://details?id=com.hotpot.jrtt";
    private static final String DOWNLOAD = "https://download.hotpot.example/jrtt.apk";
    private static final String MIRROR = "https://mirror.hotpot.example/jrtt.apk";

    @Test
    public void updateLinkOpensElseTheBackupElseAToast() throws Exception {
        Device.prepare();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // This device has a browser and no app store.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Both https links resolve to the same browser entry; the store link is left without a
        // handler.
        for (String url : new String[]{DOWNLOAD, MIRROR}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }

        ApkUpdateController.openUpdateUrl(DOWNLOAD, MIRROR);
        // The main link resolves, so it is opened and the backup is never tried.
        assertEquals(DOWNLOAD, shadowOf(activity).getNextStartedActivity().getDataString());

        ApkUpdateController.openUpdateUrl(STORE, MIRROR);
        assertEquals(MIRROR, shadowOf(activity).getNextStartedActivity().getDataString());
        // No toast yet, so the toast below can only come from the last call.
        assertNull(ShadowToast.getLatestToast());

        ApkUpdateController.openUpdateUrl(STORE, "");
        // Neither the store link nor an empty backup can be opened, so no activity starts and the
        // failure toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("sorry,update failed", ShadowToast.getTextOfLatestToast());
    }
}
