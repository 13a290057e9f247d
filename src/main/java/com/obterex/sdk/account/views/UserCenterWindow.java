/*
 * Dialog showing the signed-in account's fpid and display name, with bind, switch,
 * change-password, logout and fanpage buttons. Each button is shown only when the account's config
 * enables it. The display name depends on the session type's group, and a successful bind redraws
 * it later through showAccount. A close by the player is reported to the account before queued
 * jobs run.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;

/**
 * The signed-in account, and what the game's config lets the player do with it.
 */
class UserCenterWindow extends AccountWindow {

    UserCenterWindow(Activity activity) {
        super(activity, "fp__account_user_center");
        final ObterexAccount account = ObterexAccount.getInstance();
        showAccount();
        setVisible("fp__account_user_center_bind", account.isEnableBindAccountInUserCenter());
        setVisible("fp__account_user_center_switch", account.isEnableSwitchAccountInUserCenter());
        // Change password also needs the session itself to be of the Email type.
        setVisible("fp__account_user_center_change_password", account.isEnableChangePassword()
                && account.getSession().getAccountType() == ObterexAccountType.Email);
        setVisible("fp__account_user_center_logout", account.isEnableLogoutInUserCenter());
        setVisible("fp__account_user_center_fanpage", account.isEnableFanpage());
        onClick("fp__account_user_center_bind", new Runnable() {
            @Override
            public void run() {
                account.bind();
            }
        });
        onClick("fp__account_user_center_switch", new Runnable() {
            @Override
            public void run() {
                // Switching is a logout followed by a fresh login, both handled by the account.
                account.logout();
                account.login();
            }
        });
        onClick("fp__account_user_center_change_password", new Runnable() {
            @Override
            public void run() {
                WindowManager.getInstance().showChangePassword();
            }
        });
        onClick("fp__account_user_center_logout", new Runnable() {
            @Override
            public void run() {
                account.logout();
            }
        });
        onClick("fp__account_user_center_fanpage", new Runnable() {
            @Override
            public void run() {
                // The account's fanpage URL opens in whatever app handles ACTION_VIEW for it.
                UserCenterWindow.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(account.getFanpageUrl())));
            }
        });
    }

    void showAccount() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        String name;
        // Email shows the address. Social shows the sns name and the type constant: a name
        // "player1" with type X becomes "player1 (X)". Every other group shows the guest string.
        switch (session.getAccountType().getGroup()) {
            case Email:
                name = session.getEmail();
                break;
            case Social:
                name = session.getSnsName() + " (" + session.getAccountType().name() + ")";
                break;
            default:
                name = string("fp__account_guest");
        }
        ((TextView) view("fp__account_user_center_account")).setText(
                String.format(string("fp__account_user_center_info"), session.getFpid(), name));
    }

    /**
     * The game hears of the closing, then of the results that waited for it.
     */
    @Override
    void onClosedByUser() {
        ObterexAccount.getInstance().onCloseUserCenter();
        ObterexAccount.getInstance().runJobsInQueue();
    }
}
