/*
 * Launches the app before each test and exercises SDK calls that need a running activity:
 * detecting a lost network, dispatching callApi by module name, the app's hash key, and localized
 * error texts. The main looper is advanced by hand, so broadcasts and scheduled rechecks run only
 * when the test idles it.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // launchApp returns an activity controller; get gives the activity that the tests use for
        // broadcasts and for the package manager.
        activity = Device.launchApp().get();
    }

    @Test
    public void lostNetworkIsCheckedAgainAfterFiveMinutesAndItsReturnReachesTheModules() throws Exception {
        // Logging is switched on so that the network-change message can be read from ShadowLog
        // later.
        LogUtil.setLOG(true);
        Device.setNetwork(false);
        // Idling the main looper delivers the connectivity broadcast, so the flag is already
        // updated when it is checked.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SystemUtil.isNetWorkAvailable);

        // The device reconnects without a broadcast; the SDK finds out when it looks again.
        Device.setNetwork(true);
        // Four minutes after the loss, no recheck has run yet and the flag still reads offline;
        // the fifth minute brings the recheck.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(SystemUtil.isNetWorkAvailable);
        // Clearing the log here means only messages from the recheck are matched below.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(SystemUtil.isNetWorkAvailable);
        // A tag ending in "-network_change" with the message "onNetWorkConnect-:true" shows that
        // the reconnect was passed on to the listeners.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.endsWith("-network_change")
                && log.msg.equals("onNetWorkConnect-:true")));
    }

    @Test
    public void callApiReachesAnEnabledModuleByName() {
        // A bare module name and a module the game lacks both give null. "Account.isUserLoggedIn",
        // with a capitalised module name, reaches the account module and returns FALSE.
        assertNull(ObterexSdk.callApi("account", (Class[]) null));
        assertNull(ObterexSdk.callApi("social.isUserLoggedIn", (Class[]) null));
        assertEquals(Boolean.FALSE, ObterexSdk.callApi("Account.isUserLoggedIn", (Class[]) null));

        List<ObterexError> errors = new ArrayList<>();
        // onSuccess throws, so any call that succeeds fails the test; the errors are collected in
        // order.
        ObterexCallback callback = new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                throw new AssertionError(result);
            }

            @Override
            public void onError(ObterexError error) {
                errors.add(error);
            }
        };
        // A bare method name, a module the game lacks, and account.login with an empty Bundle each
        // report ReflectionError through the callback instead of throwing.
        ObterexSdk.callApi("login", new Bundle(), callback);
        ObterexSdk.callApi("Social.login", new Bundle(), callback);
        ObterexSdk.callApi("account.login", new Bundle(), callback);
        assertEquals(List.of(ObterexError.ReflectionError, ObterexError.ReflectionError, ObterexError.ReflectionError), errors);
    }

    @Test
    public void hashKeyAndLocalizedMessages() throws Exception {
        // A fixed signature is installed, which makes the hash key deterministic; getHashKey
        // returns Base64 text that ends in a newline.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.hotpot.jrtt").signatures =
                new Signature[]{new Signature("308201a2")};
        assertEquals("farDSgwrddoJrRJnub3yELvEwfk=\n", ObterexSdkUtils.getHashKey(activity));

        // A known key returns its text with the {} placeholder left unfilled; an unknown key comes
        // back as the key itself.
        assertEquals("Welcome, {}", ObterexSdkUtils.getLocalizedMessage("fp__account_login_welcome"));
        assertEquals("fp__no_such_text", ObterexSdkUtils.getLocalizedMessage("fp__no_such_text"));

        // The message is read through the string that the code names, so a missing string fails.
        assertEquals("Incorrect password", activity.getString(ResourceUtils.getStringId(activity, "fp__error_1105")));
        assertEquals("Incorrect password", ObterexError.WrongPassword.getLocalizedErrorMsg());
        // The JSON form carries errorCode 1107, the plain message, the localized message and the
        // extra set here.
        ObterexError.EmailExisted.setExtra("ann@example.com");
        JSONObject error = new JSONObject(ObterexError.EmailExisted.toJsonString());
        assertEquals(1107, error.getInt("errorCode"));
        assertEquals("Email has already been used", error.getString("errorMsg"));
        assertEquals("Email has already been used", error.getString("errorLocalizedMsg"));
        assertEquals("ann@example.com", error.getString("extra"));
    }
}
