/*
 * Checks the Adjust integration through the messages logged under the Adjust tag. It covers the
 * start in production and the install referrer being passed on. The referrer's click label reaches
 * the game's delegate only after a sign-in. The first-launch event is sent once per install unless
 * the config enables resending. Helpers read that log, count the events sent with a given token,
 * and sign out and back in.
 */
package com.obterex.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;
import com.obterex.sdk.utils.LogUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MarketingJobsTest {

    /**
     * What the Adjust stand-in was asked to do.
     */
    private static List<String> adjust() {
        // Collects the message of every log entry under the Adjust tag.
        return ShadowLog.getLogsForTag("Adjust").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static long sent(String eventToken) {
        // The trailing space keeps one token from also counting a longer token that begins with
        // it.
        return adjust().stream().filter(msg -> msg.startsWith("sent event " + eventToken + " ")).count();
    }

    private static void signInAgain() throws Exception {
        // Logging out first makes loginToSdk run a full sign-in, and the test then waits for it to
        // complete.
        SdkDdMlController.logOutSdk();
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
    }

    @Test
    public void adjustFollowsTheInstallReferrerAndTheSignIns() throws Exception {
        AppActivity activity = Device.launchApp().get();
        LogUtil.setLOG(true);
        assertTrue(adjust().contains("started app q8w2e4r6t8y0 in production"));

        // The install referrer is handed on to Adjust; its click label waits for a signed-in user.
        ObterexSdk.onInstallReferrerReceiver(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "adjust_tracker=t1k2&adjust_label=spring_sale"));
        assertTrue(adjust().contains("install referrer adjust_tracker=t1k2&adjust_label=spring_sale"));
        // Before any sign-in the delegate has had no marketing message, so the label is being
        // held.
        assertTrue(Device.controllerLog().stream().noneMatch(msg -> msg.startsWith("onReceiveMarketingMessage")));

        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        assertTrue(Device.controllerLog().contains("onReceiveMarketingMessage channel = adjust label = spring_sale fpid = 100001"));
        // The sign-in also sends an event carrying the user's fpid, and sends the first-launch
        // event exactly once.
        assertTrue(adjust().contains("sent event nu02cd {fpid=100001}"));
        assertEquals(1, sent("fl01ab"));

        // The first-launch event goes once per install, unless the config asks to resend it.
        signInAgain();
        assertEquals(1, sent("fl01ab"));
        JSONObject config = PlatformServer.start().gameConfig("production").getJSONObject("marketing").getJSONObject("adjust");
        // Reinitializing with enable_resend_event set to true makes the next sign-in send the
        // first-launch event again, taking its count from 1 to 2.
        ObterexAdjustHelper.getInstance().initialize(config.put("enable_resend_event", true));
        signInAgain();
        assertEquals(2, sent("fl01ab"));
    }
}
