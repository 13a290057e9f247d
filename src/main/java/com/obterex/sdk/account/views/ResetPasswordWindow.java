/*
 * Dialog that passes the trimmed email to the account's password reset once the field is filled.
 * The WindowManager later writes either the sent message or the error into this window.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.account.ObterexAccount;

/**
 * Asks the passport to send a password reset to an email.
 */
class ResetPasswordWindow extends AccountWindow {

    ResetPasswordWindow(Activity activity) {
        super(activity, "fp__account_reset_password");
        onClick("fp__account_reset_password_send", new Runnable() {
            @Override
            public void run() {
                if (filled("fp__account_email_address")) {
                    ObterexAccount.getInstance().resetPassword(text("fp__account_email_address"));
                }
            }
        });
    }
}
