/*
 * Drives the user centre and the related account windows: binding an email, logging out, changing
 * and resetting a password, and the account mismatch window. Windows are reached through the
 * Windows helpers on the top dialog. What the game hears is read from the controller log, and the
 * order of that log shows when each callback arrived.
 */
package com.obterex.sdk.account.views;

import static com.obterex.sdk.account.views.Windows.message;
import static com.obterex.sdk.account.views.Windows.press;
import static com.obterex.sdk.account.views.Windows.text;
import static com.obterex.sdk.account.views.Windows.top;
import static com.obterex.sdk.account.views.Windows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.hotpot.jrtt.R;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.LogUtil;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCenterWindowTest {
    /**
     * A shared singleton; its session is the one that the windows change.
     */
    private final ObterexAccount account = ObterexAccount.getInstance();

    @Before
    public void setUp() throws Exception {
        Device.launchApp();
        LogUtil.setLOG(true);
        Windows.signedOut();
    }

    /**
     * Signing in with an empty string gives a guest session, and the helper waits until the
     * controller reports it.
     */
    private void signInAsGuest() throws Exception {
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
    }

    @Test
    public void bindEmailFromTheUserCentreTellsTheGameAfterClosing() throws Exception {
        signInAsGuest();
        account.showUserCenter();
        Dialog userCenter = top();
        // The account label reads Guest before binding and shows the bound address afterwards.
        assertTrue(text(R.id.fp__account_user_center_account).endsWith("Account: Guest"));
        press(R.id.fp__account_user_center_bind);
        type(R.id.fp__account_email_address, "bob@example.com");
        type(R.id.fp__account_email_password, "secret2");
        press(R.id.fp__account_bind_email);

        // After the bind, the user centre is the top dialog again and shows the address, yet the
        // game has not been told.
        assertTrue(Device.await(() -> top() == userCenter && text(R.id.fp__account_user_center_account).endsWith("bob@example.com")));
        assertTrue(Device.controllerLog().stream().noneMatch(msg -> msg.startsWith("onBindAccountSuccess")));

        // Closing the window delivers the bind result, so the last onBindAccountSuccess must come
        // after the close message.
        press(R.id.fp__account_close);
        List<String> heard = Device.controllerLog();
        int closed = heard.indexOf(">>>>>>onCloseUserCenter");
        int bound = heard.size() - 1;
        // Searches backwards for the last bind message; if there is none, bound ends at -1 and the
        // check fails.
        while (bound >= 0 && !heard.get(bound).startsWith("onBindAccountSuccess")) {
            bound--;
        }
        assertTrue(closed >= 0 && bound > closed);
        assertEquals("bob@example.com", account.getSession().getEmail());
    }

    @Test
    public void logoutFromTheUserCentreClosesIt() throws Exception {
        signInAsGuest();
        account.showUserCenter();
        Dialog userCenter = top();
        // The checks follow without waiting, so the logout, the closing of the window and onLogout
        // all happen during the press.
        press(R.id.fp__account_user_center_logout);

        assertFalse(SdkDdMlController.isUserLoggedIn());
        assertFalse(userCenter.isShowing());
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertTrue(Device.controllerLog().contains("onLogout"));
    }

    @Test
    public void passwordIsChangedInTheUserCentreAndResetFromTheEmailWindow() throws Exception {
        // Registering gives an email account with the known password "secret3", which the change
        // below relies on.
        account.register("cara@example.com", "secret3");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        account.showUserCenter();
        press(R.id.fp__account_user_center_change_password);
        type(R.id.fp__account_old_password, "not-my-password");
        type(R.id.fp__account_new_password, "secret4");
        press(R.id.fp__account_change_password_submit);
        // A wrong old password is refused with "Incorrect password", and the form is filled again
        // in the same window.
        assertEquals("Incorrect password", message());
        type(R.id.fp__account_old_password, "secret3");
        press(R.id.fp__account_change_password_submit);
        assertTrue(Device.await(() -> text(R.id.fp__account_message).equals("Your password has been changed.")));
        // The first close shuts the change-password window; the second shuts the user centre
        // beneath it.
        press(R.id.fp__account_close);
        press(R.id.fp__account_close);

        SdkDdMlController.logOutSdk();
        // Once logged out, the email login window opens directly by type; a reset for an unknown
        // address gives "Unable to find email".
        account.login(com.obterex.sdk.account.ObterexAccountType.Email);
        press(R.id.fp__account_email_reset);
        type(R.id.fp__account_email_address, "nobody@example.com");
        press(R.id.fp__account_reset_password_send);
        assertEquals("Unable to find email", message());
        type(R.id.fp__account_email_address, "cara@example.com");
        press(R.id.fp__account_reset_password_send);
        assertTrue(Device.await(() -> text(R.id.fp__account_message).equals("A password reset email has been sent.")));
    }

    @Test
    public void mismatchWindowContinuesWithTheSessionOrTriesAgain() throws Exception {
        signInAsGuest();
        // The key is kept so that a different key later proves the account signed in again.
        String sessionKey = account.getSession().getSessionKey();
        WindowManager.getInstance().showAccountMismatch();
        Dialog mismatch = top();
        // Continue closes the mismatch window at once, before the new sign-in arrives.
        press(R.id.fp__account_mismatch_continue);
        assertFalse(mismatch.isShowing());
        // Continuing signs the session's account in again.
        assertTrue(Device.await(() -> !sessionKey.equals(account.getSession().getSessionKey())));

        WindowManager.getInstance().showAccountMismatch();
        mismatch = top();
        // Cancel closes the window and leaves the window stack empty.
        press(R.id.fp__account_mismatch_cancel);
        assertFalse(mismatch.isShowing());
        assertEquals(0, WindowManager.getInstance().getStackSize());
        // Trying again needs the social module, which this game does not have: the open is
        // reported as not signed in.
        assertTrue(Device.await(() -> Device.controllerLog().contains("onOpenSession, isLoggedIn: false")));
    }
}
