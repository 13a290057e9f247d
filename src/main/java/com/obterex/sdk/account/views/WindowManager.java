package com.obterex.sdk.account.views;

public class WindowManager {
    private static final WindowManager instance = new WindowManager();
    public static WindowManager getInstance() { return instance; }
    public void showLogin() {}
    public void showEmailAccount() {}
    public void showBind() {}
    public void showUserCenter() {}
    public void showAccountMismatch() {}
    public void showSwitchToBoundAccount() {}
    public int getStackSize() { return 0; }
    public boolean isMainLoginInStack() { return false; }
    public boolean isUserCenterInStack() { return false; }
    public boolean isChangePasswordInStack() { return false; }
    public boolean isResetPasswordInStack() { return false; }
    public void onLoginSuccess() {}
    public void onLoginError(com.obterex.sdk.ObterexError e) {}
    public void onBindAccountSuccess() {}
    public void onBindAccountError(com.obterex.sdk.ObterexError e) {}
    public void onChangePasswordPending(String s) {}
    public void onChangePasswordError(com.obterex.sdk.ObterexError e) {}
    public void onResetPasswordPending(String s) {}
    public void onResetPasswordError(com.obterex.sdk.ObterexError e) {}
    public void onLogout() {}
    public void onPause() {}
    public void onResume() {}
}
