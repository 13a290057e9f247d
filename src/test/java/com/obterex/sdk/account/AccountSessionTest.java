/*
 * Checks how the account session behaves across a simulated restart. Private fields of the session
 * singleton are written by reflection so that it looks freshly read from storage, and then the
 * controller's login opens it. The tests share that singleton, so each one sets the fields it
 * depends on before it acts.
 */
package com.obterex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    /**
     * This is the same singleton the SDK uses, so writing its fields here changes what the
     * controller sees.
     */
    private final ObterexSession session = ObterexSession.getInstance();

    @Before
    public void setUp() throws Exception {
        Device.launchApp();
        LogUtil.setLOG(true);
    }

    /**
     * Writes a private field by name; a renamed field throws NoSuchFieldException and fails the
     * test.
     */
    private void set(String name, Object value) throws Exception {
        Field field = ObterexSession.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(session, value);
    }

    /**
     * Opens the session as the next start of the game does: read back from storage, not yet checked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openAfterRestart() throws Exception {
        set("state", Enum.valueOf((Class) ObterexSession.class.getDeclaredField("state").getType(), "Closed"));
        set("isFromCache", true);
        // Old log lines are dropped so that the checks after this open see only its own messages.
        ShadowLog.clear();
        SdkDdMlController.loginToSdk("");
    }

    @Test
    public void cachedSessionIsCheckedWithThePassportWhenItOpens() throws Exception {
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));

        // The expiry that the passport gives back is kept for the next start.
        long soon = System.currentTimeMillis() / 1000L + 60;
        set("expireOn", soon);
        // soon is the current time in Unix seconds plus 60; saving it lets the later read show
        // whether the stored expire_on moved past it.
        session.save();
        openAfterRestart();
        assertTrue(Device.await(() -> Device.controllerLog().contains("onOpenSession, isLoggedIn: true")));
        // The session is read back from local storage under the key "session", so the check covers
        // what was written and not the copy in memory.
        JSONObject stored = new JSONObject(((ObterexSession) LocalStorageUtils.readObject("session")).toJsonString());
        assertTrue(stored.getLong("expire_on") > soon);

        // A session that the passport gives to another player is dropped, and the guest signs in.
        set("fpid", "999999");
        // With fpid changed to 999999, the passport's answer names a different player, so the open
        // reports false; the controller then ends up signed in with fpid 100001.
        openAfterRestart();
        assertTrue(Device.await(() -> Device.controllerLog().contains("onOpenSession, isLoggedIn: false")
                && SdkDdMlController.isUserLoggedIn()));
        assertEquals("100001", SdkDdMlController.getFpid());
    }

    @Test
    public void emailIsUnboundByItsAccountType() throws Exception {
        // A guest sign-in opens the session first; logging out and then registering gives an email
        // account.
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        SdkDdMlController.logOutSdk();
        ObterexAccount.getInstance().register("dan@example.com", "secret5");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));

        // Unbinding by the Email type clears the session's email and leaves the session as an
        // Express account.
        ObterexAccount.getInstance().unbind(ObterexAccountType.Email);
        assertTrue(Device.await(() -> Device.controllerLog().stream().anyMatch(msg -> msg.startsWith("onUnbindAccountSuccess"))));
        assertNull(session.getEmail());
        assertEquals(ObterexAccountType.Express, session.getAccountType());
    }
}
