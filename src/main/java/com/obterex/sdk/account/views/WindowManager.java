/*
 * Each show method builds a window for the current activity and pushes it onto a stack before
 * showing it, and close removes a window from wherever it sits and dismisses it. Account results
 * are routed here: login success and logout close every window, login and bind errors go to the
 * top window, and change-password and reset-password results go to the newest window of that
 * class. Pause and resume hide or reshow only the top window. The stack is a plain unsynchronised
 * list shared by all these calls.
 */
package com.obterex.sdk.account.views;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Keeps the stack of open account windows, the newest on top, and hands each account result to
 * the window it is for.
 */
public class WindowManager {
    private static final WindowManager instance = new WindowManager();
    private final LinkedList<AccountWindow> stack = new LinkedList<>();

    public static WindowManager getInstance() {
        return instance;
    }

    public void showLogin() {
        open(new LoginWindow(ContextUtils.getCurrentActivity()));
    }

    public void showEmailAccount() {
        open(new EmailWindow(ContextUtils.getCurrentActivity()));
    }

    void showResetPassword() {
        open(new ResetPasswordWindow(ContextUtils.getCurrentActivity()));
    }

    void showChangePassword() {
        open(new ChangePasswordWindow(ContextUtils.getCurrentActivity()));
    }

    public void showBind() {
        open(new BindWindow(ContextUtils.getCurrentActivity()));
    }

    public void showUserCenter() {
        open(new UserCenterWindow(ContextUtils.getCurrentActivity()));
    }

    public void showAccountMismatch() {
        open(new AccountMismatchWindow(ContextUtils.getCurrentActivity()));
    }

    public void showSwitchToBoundAccount() {
        open(new SwitchToBoundAccountWindow(ContextUtils.getCurrentActivity()));
    }

    private void open(AccountWindow window) {
        // The window is pushed before it is shown, so it is the top window for error routing as
        // soon as it appears.
        stack.addLast(window);
        window.show();
    }

    void close(AccountWindow window) {
        // The window is removed by equality from anywhere in the stack, not only from the top, and
        // it is dismissed even if it was not in the stack.
        stack.remove(window);
        window.dismiss();
    }

    private void closeAll() {
        // This walks a copy, because close changes the stack; walking the live list would throw
        // ConcurrentModificationException.
        for (AccountWindow window : new ArrayList<>(stack)) {
            close(window);
        }
    }

    private <T extends AccountWindow> T find(Class<T> type) {
        // The search runs from the top down, so with two windows of a class the newer one is
        // found; it returns null when there is none.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i))) {
                return type.cast(stack.get(i));
            }
        }
        return null;
    }

    public int getStackSize() {
        return stack.size();
    }

    public boolean isMainLoginInStack() {
        return find(LoginWindow.class) != null;
    }

    public boolean isUserCenterInStack() {
        return find(UserCenterWindow.class) != null;
    }

    public boolean isChangePasswordInStack() {
        return find(ChangePasswordWindow.class) != null;
    }

    public boolean isResetPasswordInStack() {
        return find(ResetPasswordWindow.class) != null;
    }

    public void onLoginSuccess() {
        closeAll();
    }

    public void onLoginError(ObterexError error) {
        if (!stack.isEmpty()) {
            // The error goes to whichever window is on top, whatever its kind; with an empty stack
            // it is dropped.
            stack.getLast().showError(error);
        }
    }

    /**
     * The bind windows close and the user centre shows the account as it is now.
     */
    public void onBindAccountSuccess() {
        BindWindow bind;
        // Each pass searches again from the top, so every stacked bind window is closed, not just
        // the first one found.
        while ((bind = find(BindWindow.class)) != null) {
            close(bind);
        }
        UserCenterWindow userCenter = find(UserCenterWindow.class);
        if (userCenter != null) {
            // This redraws the user centre's account line so the new binding shows.
            userCenter.showAccount();
        }
    }

    public void onBindAccountError(ObterexError error) {
        if (!stack.isEmpty()) {
            stack.getLast().showError(error);
        }
    }

    public void onChangePasswordPending(String fpid) {
        ChangePasswordWindow window = find(ChangePasswordWindow.class);
        // The changed message goes to the newest change-password window.
        window.showMessage(window.string("fp__account_password_changed"));
    }

    public void onChangePasswordError(ObterexError error) {
        find(ChangePasswordWindow.class).showError(error);
    }

    public void onResetPasswordPending(String fpid) {
        ResetPasswordWindow window = find(ResetPasswordWindow.class);
        // The sent message goes to the newest reset-password window.
        window.showMessage(window.string("fp__account_reset_password_sent"));
    }

    public void onResetPasswordError(ObterexError error) {
        find(ResetPasswordWindow.class).showError(error);
    }

    public void onLogout() {
        closeAll();
    }

    public void onPause() {
        if (!stack.isEmpty()) {
            // Only the top window is hidden; windows under it stay as they are.
            stack.getLast().hide();
        }
    }

    public void onResume() {
        if (!stack.isEmpty()) {
            // Reshows the top window that onPause hid.
            stack.getLast().show();
        }
    }
}
