/*
 * Main sign-in dialog. The guest and email buttons start hidden and appear once the account's
 * available types arrive, and only when both the account's show flag and the offered types allow
 * them; the social buttons are added at the same moment. Guest signs in at once with the Express
 * type, while email opens the email window on top.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;

import java.util.Set;

/**
 * The main login window: the sign-in methods the passport offers for the game.
 */
class LoginWindow extends AccountWindow {

    LoginWindow(Activity activity) {
        super(activity, "fp__account_login");
        final ObterexAccount account = ObterexAccount.getInstance();
        setVisible("fp__account_logo", ObterexAccount.showLogo);
        // Both stay hidden until the types are known, so the player cannot pick a method the game
        // does not offer.
        setVisible("fp__account_login_guest", false);
        setVisible("fp__account_login_email", false);
        onClick("fp__account_login_guest", new Runnable() {
            @Override
            public void run() {
                account.login(ObterexAccountType.Express);
            }
        });
        onClick("fp__account_login_email", new Runnable() {
            @Override
            public void run() {
                WindowManager.getInstance().showEmailAccount();
            }
        });
        account.getAvailableAccountTypes(new ObterexAccount.OnGetAccountTypesListener() {
            @Override
            public void onSuccess(Set<ObterexAccountType> accountTypes) {
                setVisible("fp__account_login_guest", account.showGuest && accountTypes.contains(ObterexAccountType.Express));
                setVisible("fp__account_login_email", account.showEmail && accountTypes.contains(ObterexAccountType.Email));
                addSocialButtons("fp__account_login_social", accountTypes, false);
            }

            @Override
            public void onError(ObterexError error) {
                showError(error);
            }
        });
    }

    @Override
    void onClosedByUser() {
        // When the player closes the main login, the account is told that the login UI was left.
        ObterexAccount.getInstance().backOnmainLoginUI();
    }
}
