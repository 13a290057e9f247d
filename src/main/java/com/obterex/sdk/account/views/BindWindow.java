/*
 * Dialog for binding a login to the signed-in user. The email button binds with the entered email
 * and password once both fields are non-empty. Social buttons, each binding its own type, are
 * added when the account reports the types the game offers, and a failure to get those types is
 * shown in the message view.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;

import java.util.Set;

/**
 * Binds an email, or a social account, to the signed-in user.
 */
class BindWindow extends AccountWindow {

    BindWindow(Activity activity) {
        super(activity, "fp__account_bind");
        onClick("fp__account_bind_email", new Runnable() {
            @Override
            public void run() {
                if (filled("fp__account_email_address", "fp__account_email_password")) {
                    ObterexAccount.getInstance().bind(ObterexAccountType.Email, emailAndPassword());
                }
            }
        });
        // The types arrive through a listener, so the social buttons can appear after the window
        // is already on screen.
        ObterexAccount.getInstance().getAvailableAccountTypes(new ObterexAccount.OnGetAccountTypesListener() {
            @Override
            public void onSuccess(Set<ObterexAccountType> accountTypes) {
                addSocialButtons("fp__account_bind_social", accountTypes, true);
            }

            @Override
            public void onError(ObterexError error) {
                showError(error);
            }
        });
    }
}
