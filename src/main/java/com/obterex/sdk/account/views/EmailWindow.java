/*
 * Dialog with one email and password pair used three ways. Sign in passes both to login as a map,
 * register passes them as two strings, and both first require the two fields to be non-empty.
 * Reset opens the reset-password window on top of this one without closing it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;

/**
 * Sign in or register with an email and a password.
 */
class EmailWindow extends AccountWindow {

    EmailWindow(Activity activity) {
        super(activity, "fp__account_email");
        onClick("fp__account_email_signin", new Runnable() {
            @Override
            public void run() {
                if (filled("fp__account_email_address", "fp__account_email_password")) {
                    ObterexAccount.getInstance().login(ObterexAccountType.Email, emailAndPassword());
                }
            }
        });
        onClick("fp__account_email_register", new Runnable() {
            @Override
            public void run() {
                if (filled("fp__account_email_address", "fp__account_email_password")) {
                    ObterexAccount.getInstance().register(text("fp__account_email_address"), text("fp__account_email_password"));
                }
            }
        });
        onClick("fp__account_email_reset", new Runnable() {
            @Override
            public void run() {
                // Reset needs no filled fields; the reset window has its own email field.
                WindowManager.getInstance().showResetPassword();
            }
        });
    }
}
