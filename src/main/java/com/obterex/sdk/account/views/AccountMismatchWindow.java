/*
 * Shows the dialog for a device social account that differs from the saved session's. Each of its
 * two buttons closes the dialog and then reports the player's choice to the account object.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.account.ObterexAccount;

/**
 * The social account signed in on the device is not the one bound to the saved session.
 */
class AccountMismatchWindow extends AccountWindow {

    AccountMismatchWindow(Activity activity) {
        super(activity, "fp__account_mismatch");
        onClick("fp__account_mismatch_continue", new Runnable() {
            @Override
            public void run() {
                // Closing first takes this window off the manager's stack, so anything the account
                // opens next lands on a stack without it.
                WindowManager.getInstance().close(AccountMismatchWindow.this);
                ObterexAccount.getInstance().onAccountMismatchContinue();
            }
        });
        onClick("fp__account_mismatch_cancel", new Runnable() {
            @Override
            public void run() {
                WindowManager.getInstance().close(AccountMismatchWindow.this);
                ObterexAccount.getInstance().onAccountMismatchCancel();
            }
        });
    }
}
