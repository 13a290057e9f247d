/*
 * Dialog that passes the old and new password to the account once both fields are non-empty. The
 * outcome comes back through the WindowManager's change-password callbacks, which write into this
 * window.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.account.ObterexAccount;

/**
 * Changes the password of the signed-in email account.
 */
class ChangePasswordWindow extends AccountWindow {

    ChangePasswordWindow(Activity activity) {
        super(activity, "fp__account_change_password");
        onClick("fp__account_change_password_submit", new Runnable() {
            @Override
            public void run() {
                if (filled("fp__account_old_password", "fp__account_new_password")) {
                    ObterexAccount.getInstance().changePassword(text("fp__account_old_password"), text("fp__account_new_password"));
                }
            }
        });
    }
}
