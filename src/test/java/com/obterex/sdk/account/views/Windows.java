package com.obterex.sdk.account.views;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.account.ObterexAccount;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a player does in the account windows: type, press, read.
 */
final class Windows {

    private Windows() {
    }

    /**
     * Signed out, with the session open, as after a logout.
     */
    static void signedOut() throws Exception {
        // A session that was never opened is opened by signing in first. Logging out alone would
        // leave it closed.
        if (!ObterexAccount.getInstance().getSession().isOpened()) {
            SdkDdMlController.loginToSdk("");
            assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        }
        if (SdkDdMlController.isUserLoggedIn()) {
            SdkDdMlController.logOutSdk();
        }
    }

    /**
     * The newest window still showing.
     */
    static Dialog top() {
        // Dismissed dialogs stay in the shown list, so the list is walked from its newest end to
        // find one that is still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        // When null is returned, type, press and text fail with a NullPointerException.
        return null;
    }

    static void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    static void press(int id) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(top().findViewById(id).performClick());
    }

    static String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * Waits until the top window shows a message, and returns it.
     */
    static String message() throws Exception {
        Dialog window = top();
        // The result of the wait is not checked. After a timeout, the current text is returned,
        // and it may be empty.
        Device.await(() -> window.isShowing() && !text(com.hotpot.jrtt.R.id.fp__account_message).isEmpty());
        return text(com.hotpot.jrtt.R.id.fp__account_message);
    }
}
