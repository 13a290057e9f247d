/*
 * Dialog offering two ways out of an expired social session. Each button closes the dialog first,
 * then asks the account either to sign in socially again or to handle the player declining it.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.account.ObterexAccount;

/**
 * The saved session's social sign-in has expired: sign in with it again, or play as a guest.
 */
class SwitchToBoundAccountWindow extends AccountWindow {

    SwitchToBoundAccountWindow(Activity activity) {
        super(activity, "fp__account_switch_bound");
        onClick("fp__account_switch_bound_relogin", new Runnable() {
            @Override
            public void run() {
                WindowManager.getInstance().close(SwitchToBoundAccountWindow.this);
                ObterexAccount.getInstance().socialReLogin();
            }
        });
        onClick("fp__account_switch_bound_guest", new Runnable() {
            @Override
            public void run() {
                WindowManager.getInstance().close(SwitchToBoundAccountWindow.this);
                ObterexAccount.getInstance().onSwitchToSocialLoginCancel();
            }
        });
    }
}
