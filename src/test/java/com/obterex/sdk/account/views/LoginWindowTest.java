/*
 * Drives the login window as a player would, using the Windows helpers to press buttons and type
 * into the top dialog. Each test starts from a launched app with the session open and nobody
 * signed in. It then checks the sign-in result, that the window stack is empty, and the welcome
 * popup.
 */
package com.obterex.sdk.account.views;

import static com.obterex.sdk.account.views.Windows.message;
import static com.obterex.sdk.account.views.Windows.press;
import static com.obterex.sdk.account.views.Windows.top;
import static com.obterex.sdk.account.views.Windows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.hotpot.jrtt.R;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LoginWindowTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // signedOut runs after launch, so each test begins with an open session and no player
        // signed in.
        activity = Device.launchApp().get();
        Windows.signedOut();
    }

    /**
     * Opens the main login window once the passport has said how players may sign in.
     */
    private Dialog openLogin() throws Exception {
        ObterexAccount.getInstance().login();
        Dialog login = top();
        // The guest button shows only after the passport answers, so it is awaited; by then the
        // email button can be checked directly.
        assertTrue(Device.await(() -> login.findViewById(R.id.fp__account_login_guest).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, login.findViewById(R.id.fp__account_login_email).getVisibility());
        return login;
    }

    /**
     * The welcome popup shown two seconds after a sign-in.
     */
    private String welcome() {
        // Idling two seconds lets the delayed popup appear. It is looked for among all
        // window-manager views rather than dialogs, and the last view with the message wins; null
        // means none was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String text = null;
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            TextView message = view.findViewById(R.id.fp__account_login_welcome_msg);
            if (message != null) {
                text = message.getText().toString();
            }
        }
        return text;
    }

    @Test
    public void guestSignsInFromTheLoginWindow() throws Exception {
        // The list is taken before the sign-in and checked after it, so it also holds the scripts
        // sent later.
        List<String> scripts = Device.scripts();
        Dialog login = openLogin();
        press(R.id.fp__account_login_guest);

        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        assertFalse(login.isShowing());
        // A stack size of zero shows that the SDK's window manager closed every account window,
        // not just this dialog.
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertTrue(scripts.contains("SdkDdMlController.loginCallbackFromJava(true)"));
        // For a guest, the welcome text puts the fpid in place of the {} placeholder.
        assertEquals("Welcome, " + SdkDdMlController.getFpid(), welcome());
    }

    @Test
    public void emailPlayerRegistersThenSignsIn() throws Exception {
        openLogin();
        press(R.id.fp__account_login_email);
        // Pressing register with empty fields is stopped with a message; message() waits for that
        // message to appear.
        press(R.id.fp__account_email_register);
        assertEquals("Please fill in every field.", message());

        // For an email sign-in the welcome text shows the address, and the "$" in it must come
        // through unchanged.
        type(R.id.fp__account_email_address, "ann$lee@example.com");
        type(R.id.fp__account_email_password, "secret1");
        press(R.id.fp__account_email_register);
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        assertEquals(ObterexAccountType.Email, ObterexAccount.getInstance().getSession().getAccountType());
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertEquals("Welcome, ann$lee@example.com", welcome());

        // After logout the same address signs in: a wrong password shows "Incorrect password" and
        // leaves nobody signed in, and then the right one succeeds.
        SdkDdMlController.logOutSdk();
        openLogin();
        press(R.id.fp__account_login_email);
        type(R.id.fp__account_email_address, "ann$lee@example.com");
        type(R.id.fp__account_email_password, "wrong-password");
        press(R.id.fp__account_email_signin);
        assertEquals("Incorrect password", message());
        assertFalse(SdkDdMlController.isUserLoggedIn());

        // The window stays open after the failed try, so the password is typed over in the same
        // field.
        type(R.id.fp__account_email_password, "secret1");
        press(R.id.fp__account_email_signin);
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        assertEquals("ann$lee@example.com", ObterexAccount.getInstance().getSession().getEmail());
    }
}
