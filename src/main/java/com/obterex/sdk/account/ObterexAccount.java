/*
 * Runs the SDK's account module. `initialize` reads account options from config. The public
 * methods then drive login, registration, binding, unbinding, password changes and the user center
 * through the shared `ObterexSession` singleton and `WindowManager`. Social flows first call the
 * SDK's "Social.login" API to get a uid and access token, then build a request map for the
 * session's `authenticate` or `unbind`. Results return through the protected on* methods, which
 * route each outcome to an open `WindowManager` screen or to the static `Delegate`, so
 * `setDelegate` must come before `openSession`. Bind results raised while the user center is open
 * wait in a static job queue until `runJobsInQueue` drains it.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton reached through `getInstance()`. Configuration lives in instance fields set by
 * `initialize`, while the delegate, cached account types and job queue are static.
 */
public class ObterexAccount extends BaseModule {

    /**
     * Callback set supplied by the game through `setDelegate`. Most methods here call it without a
     * null check, so it must be set before any account flow starts.
     */
    public interface Delegate {
        void onBindSocialInfo(boolean isOk, List<String> socialList);
        void onOpenSession(boolean isOk);
        void onLoginSuccess(ObterexSession session);
        void onLoginError(ObterexError error);
        void onLogout();
        void onBindAccountSuccess(ObterexSession session);
        void onBindAccountError(ObterexError error);
        void onUnbindAccountSuccess(ObterexSession session);
        void onUnbindAccountError(ObterexError error);
        void onResetPasswordPending(String fpid);
        void onResetPasswordError(ObterexError error);
        void onCloseUserCenter();
    }

    /**
     * Receives the result of `getAvailableAccountTypes`. On a cache hit it is called
     * synchronously, otherwise from the request callback.
     */
    public interface OnGetAccountTypesListener {
        void onSuccess(Set<ObterexAccountType> accountTypes);
        void onError(ObterexError error);
    }

    /**
     * Static and public, so `initialize` (key "show_logo") and any outside code share one value
     * across the process.
     */
    public static boolean showLogo = true;
    private static final String LOG_TAG = ObterexAccount.class.getSimpleName();
    private static final String MODULE_TAG = "ACCOUNT";
    /**
     * Holds delegate callbacks deferred while the user center is on screen. It is cleared before
     * each add, so at most one bind result waits here at a time.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Created when the class loads, so `getInstance()` needs no locking and always returns this
     * object.
     */
    private static final ObterexAccount instance = new ObterexAccount();

    /**
     * Static, so a later `setDelegate` call replaces the callback for every flow, including
     * requests already in flight.
     */
    private static ObterexAccount.Delegate delegate;
    /**
     * Cache for `getAvailableAccountTypes`. Once the first successful response fills it, later
     * calls answer from memory without a request.
     */
    private static Set<ObterexAccountType> availableAccountTypes;

    /**
     * When true, `onLoginSuccess` schedules the welcome popup. Set from "enable_welcome_msg".
     */
    private boolean enableWelcomeMessage = true;

    //登录后强制绑定
    private boolean enableForceBinding = false;
    /**
     * Computed in int arithmetic before widening to long: 3*24*60*60*1000 = 259,200,000, which
     * fits within the int range.
     */
    private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000;//3天
    /**
     * Set by `onOpenSession` when it starts a forced bind. The next bind success or error outside
     * the user center clears it and reports `onLoginSuccess` instead of a bind callback.
     */
    private boolean forceBindingFlag;

    /**
     * The user center flags below default to true, except fanpage. Each is replaced only when its
     * key appears in the config passed to `initialize`.
     */
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableSwitchToBoundAccount = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private String fanpageUrl;
    private boolean enableCheckSession = true;
    //true显示邮箱登录
    public boolean showEmail = true;
    //true显示游客登录
    public boolean showGuest = true;

    /**
     * Fetches the social platforms bound to the current user.
     * @param isCallback whether to report the result to the delegate.
     */
    public void bindSocialInfo(final boolean isCallback) {
        // Without a logged-in user there is no fpid to query, so the call silently does nothing
        // and the delegate is not notified.
        if (!getInstance().isUserLoggedIn()) {
            return;
        }
        HashMap<String, String> maps = new HashMap<>();
        maps.put("game_id",ContextUtils.getGameId());
        maps.put("fpid", ObterexAccount.getInstance().getSession().getFpid());
        maps.put("method", "get_account_info");

        // The second argument is passed as false here, unlike the two-argument `request` calls
        // elsewhere in this class.
        RequestHelper.request(maps, false, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject resp) {
                LogUtil.terminal(LogUtil.LogType.d, null, "get_account_info", "bindSocialInfo:" + resp.toString());
                List<String> sAccount = new ArrayList<String>();
                try {
                    // `getJSONArray` throws when "platform_ids" is missing or not an array, which
                    // lands in the catch below and reports failure.
                    JSONArray account_list = resp.getJSONArray("platform_ids");
                    for (int i = 0; i < account_list.length(); i++) {
                        String platform_id = account_list.optString(i);
                        if (!TextUtils.isEmpty(platform_id)) {
                            // Keeps only the platform prefix before the first colon, e.g.
                            // "abc:123" becomes "abc". Entries without a colon are kept whole.
                            sAccount.add(platform_id.split(":")[0]);
                        }
                    }
                    // Clears the shared list first and refills it only when something was found,
                    // so an empty response leaves it empty rather than stale.
                    ObterexSdk.getSocialBindList().clear();
                    if (sAccount.size() > 0) {
                        ObterexSdk.setSocialBindList(sAccount);
                    }
                    // `onLoginSuccess` calls this with false to refresh the bind list quietly.
                    // Callers that want a result pass true.
                    if (isCallback) {
                        delegate.onBindSocialInfo(true, sAccount);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (isCallback) {
                        delegate.onBindSocialInfo(false, null);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, "get_account_info", "bindSocialInfo onerror:" + error.toJsonString());
                if (isCallback) {
                    delegate.onBindSocialInfo(false, null);
                }
            }
        });
    }

    public static ObterexAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        String passport_client_api_endpoint = null;
        if (config.has("passport_client_api_endpoint"))
        {
            passport_client_api_endpoint = config.getString("passport_client_api_endpoint");
            if (!TextUtils.isEmpty(passport_client_api_endpoint))
            {
                // Only a non-empty endpoint overrides the runtime constant, so an empty string in
                // config leaves the existing endpoint in place.
                RuntimeConstantsUtils.setPassportClientEndpoint(passport_client_api_endpoint);
            }

        }

        if (config.has("enable_welcome_msg")) {
            enableWelcomeMessage = config.getBoolean("enable_welcome_msg");
            LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "enable_welcome_msg:" + enableWelcomeMessage);
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "enable_welcome_msg not in ");
        }
        if (config.has("show_logo")) {
            showLogo = config.getBoolean("show_logo");
        }

        if (config.has("enable_force_binding_window")) {
            enableForceBinding = config.getBoolean("enable_force_binding_window");
            // The delay is read only when "enable_force_binding_window" is also present. Example:
            // 86400 seconds gives 86,400,000 ms.
            if (config.has("force_binding_after_seconds")) {
                long after_seconds =  config.getLong("force_binding_after_seconds");
                forceBindingAfterMillis = after_seconds * 1000;
            }
        }
        if (config.has("enable_bind_account")) {
            enableBindAccountInUserCenter = config.getBoolean("enable_bind_account");
        }
        if (config.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = config.getBoolean("enable_switch_account");
        }
        if (config.has("enable_change_password")) {
            enableChangePassword = config.getBoolean("enable_change_password");
        }
        if (config.has("enable_logout")) {
            enableLogoutInUserCenter = config.getBoolean("enable_logout");
        }
        if (config.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = config.getBoolean("enable_switch_to_bound_account");
        }
        // Both keys must be present together, otherwise neither the flag nor the URL changes.
        if (config.has("enable_fanpage") && config.has("fanpage_url")) {
            enableFanpage = config.getBoolean("enable_fanpage");
            fanpageUrl = config.getString("fanpage_url");
        }
        if (config.has("enable_check_session")) {
            enableCheckSession = config.getBoolean("enable_check_session");
        }
        if(config.has("show_email")){
            showEmail = config.getBoolean("show_email");
        }

        if (config.has("show_guest")) {
            showGuest = config.getBoolean("show_guest");
        }
        // Marks the module ready only after every key above parsed. An exception thrown earlier
        // leaves it unset.
        moduleInitialized = true;
    }

    /**
     * This function should be called before all other calls to ObterexAccount.
     * @param delegate Callback instance.
     */
    public void setDelegate(ObterexAccount.Delegate delegate) {
        // Reads the delegate's class name before storing it, so passing null throws here and the
        // stored delegate stays unchanged.
        String delegateClassName = delegate.getClass().getSimpleName();
        LogUtil.LogToFile(delegateClassName, "setDelegate", MODULE_TAG);
        ObterexAccount.delegate = delegate;
    }

    /**
     * Opens the user session.
     */
    public void openSession() {
        // Guards the session open because the session's result reaches the delegate through
        // `onOpenSession`, which calls it unchecked.
        if (delegate == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Delegate not set, please call setDelegate() first.");
            return;
        }
        LogUtil.LogToFile(null, "openSession", MODULE_TAG);
        ObterexSession.getInstance().open();
    }

    /**
     * Start the login process by showing the login screen.
     */
    public void login() {
        LogUtil.LogToFile(null, "login", MODULE_TAG);
        // Null type and null args make the general overload show the main login window.
        login(null, null);
    }

    public void loginEmail() {
        // Shows the email account window directly, without the logged-in and session-open checks
        // that `login(type, args)` applies.
        WindowManager.getInstance().showEmailAccount();
    }

    /**
     * Manually login from UI.
     * @param accountType Login account type to use.
     */
    public void login(ObterexAccountType accountType) {
        // `accountType` must be non-null here, since it is dereferenced for logging before
        // delegating.
        LogUtil.LogToFile(accountType.getSocialType(), "login", MODULE_TAG);
        login(accountType, null);
    }

    /**
     * Manually login from code.
     * @param accountType Login account type to use.
     * @param args extra arguments for login, if any.
     */
    public void login(final ObterexAccountType accountType, Map<String, String> args) {
        if (isUserLoggedIn()) {
            return;
        }

        if (!getSession().isOpened()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session not open, please call openSession() first().");
            return;
        }

        if (accountType == ObterexAccountType.Email && args == null) {
            WindowManager.getInstance().showEmailAccount();
        } else {
            if (accountType == null) {
                WindowManager.getInstance().showLogin();
            } else {

                if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("social_type", accountType.getSocialType());
                    // `Social.login` returns the platform user. Its uid becomes platform_id as
                    // "platform:uid", and together with the access token it is passed to
                    // `authenticate` as `accountType.getApi()`.
                    ObterexSdk.callApi("Social.login", bundle, new ObterexCallback() {
                        @Override
                        public void onSuccess(JSONObject user) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Social Login Success uid = " + user.optString("uid"));
                            try {
                                Map<String, String> args = new HashMap<>();
                                args.put("method", accountType.getApi());
                                args.put("social_type", accountType.getSocialPlatform());
                                args.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid")));
                                args.put("access_token", user.getString("access_token"));
                                if (user.has("email")) {
                                    args.put("platform_email", user.getString("email"));
                                }
                                //添加os参数
                                args.put("os","android");
                                if (user.has("name")) {
                                    args.put("platform_name", user.getString("name"));
                                }
                                args.put("require_bound_info", "true");
                                getSession().authenticate(accountType, args);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response missing "uid" or "access_token" is reported as an
                                // unspecific login error rather than thrown.
                                onLoginError(ObterexError.ErrorUnspecific);
                            }
                        }

                        @Override
                        public void onError(ObterexError error) {
                            onLoginError(error);
                        }
                    });
                } else {
                    // A caller-supplied map is modified in place: "method" and
                    // "require_bound_info" overwrite any existing entries.
                    if (args == null) {
                        args = new HashMap<>();
                    }
                    args.put("method", accountType.getApi());
                    args.put("require_bound_info", "true");
                    getSession().authenticate(accountType, args);
                }
            }
        }
    }

    /**
     * Manually register with email and password.
     * @param email    Email address.
     * @param password Password.
     */
    public void register(String email, String password) {
        if (isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User has already logged in, try to logout first.");
            return;
        }
        if (!getSession().isOpened()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session not open, please call openSession() first.");
            return;
        }

        // Registration is an Email authentication with method "signup", sent through the same
        // session path as login.
        Map<String, String> args = new HashMap<String, String>();
        args.put("method", "signup");
        args.put("email", email);
        args.put("password", password);

        getSession().authenticate(ObterexAccountType.Email, args);
    }

    /**
     * 创建新游客:
     * a. 生成新的guid
     * b. 直接进行登录操作
     */
    public void createNewExpressAccount() {
        // The new guest id is an MD5 of the Android id plus the current time in milliseconds, so
        // each call produces a different guid even on the same device.
        String guid = DeviceUtils.md5(DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity()) + System.currentTimeMillis());
        // The guid is stored before `login(Express)` is called. It is saved even when `login`
        // returns early because a user is still logged in.
        LocalStorageUtils.save("guid", guid);

        login(ObterexAccountType.Express);
    }

    public void logout() {
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }
        LogUtil.LogToFile(null, "logout", MODULE_TAG);

        ObterexSession session = getSession();
        ObterexAccountType type = session.getAccountType();
        // Social accounts also sign out of the social SDK before the session itself logs out.
        if (type.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", type.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }
        session.logout();
    }

    /**
     * Starting binding from user center account management.
     */
    public void bind() {
        LogUtil.LogToFile(null, "bind", MODULE_TAG);
        // Null type makes the general `bind` open the bind window, which is also the path the
        // forced bind takes from `onOpenSession`.
        bind(null, null);
    }

    /**
     * Starting binding from user center account management.
     */
    public void bind(ObterexAccountType accountType) {
        bind(accountType, null);
    }

    /**
     * Requires a logged-in user. Binding reuses `authenticate` with the current fpid attached so
     * the server links the new credential to the existing account. Express cannot be a bind target
     * and is reported as an unspecific bind error immediately.
     */
    public void bind(final ObterexAccountType accountType, Map<String, String> args) {

        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
            return;
        }

        if(accountType == null){
            WindowManager.getInstance().showBind();
        } else {
            LogUtil.LogToFile(accountType.getSocialType(), "bind", MODULE_TAG);
            if(accountType.equals(ObterexAccountType.Express)) {
                onBindAccountError(ObterexError.ErrorUnspecific);
            }else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {

                Bundle bundle = new Bundle();
                bundle.putString("social_type", accountType.getSocialType());
                ObterexSdk.callApi("Social.login", bundle, new ObterexCallback() {
                    @Override
                    public void onSuccess(JSONObject user) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Social Login Success uid = " + user.optString("uid"));
                        try {
                            // Same fields as social login, but it carries fpid and omits
                            // social_type, so the request binds to the current account instead of
                            // signing in.
                            Map<String, String> args = new HashMap<>();
                            args.put("method", accountType.getApi());
                            args.put("fpid", getSession().getFpid());
                            args.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid")));
                            args.put("access_token", user.getString("access_token"));
                            if (user.has("email")) {
                                args.put("platform_email", user.getString("email"));
                            }
                            //添加os参数
                            args.put("os","android");
                            if (user.has("name")) {
                                args.put("platform_name", user.getString("name"));
                            }
                            args.put("require_bound_info", "true");
                            getSession().authenticate(accountType, args);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onBindAccountError(ObterexError.FailedToBindWithSocialID);
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        // Every social SDK failure is reported as `FailedToBindWithSocialID`,
                        // discarding the specific error it received.
                        onBindAccountError(ObterexError.FailedToBindWithSocialID);
                    }
                });
            } else {
                if (args == null) {
                    args = new HashMap<>();
                }
                // Non-social bind targets are bound by a signup request carrying the current fpid.
                // Any caller-supplied map is modified in place.
                args.put("method", "signup");
                args.put("fpid", getSession().getFpid());
                getSession().authenticate(accountType, args);
            }

        }


    }

    /**
     * Resolves the identifier to unbind and then calls the two-argument overload. Email uses the
     * session's email, and Social re-logs into the platform to learn its uid. Other groups are
     * rejected with `UnknownAccountType`.
     */
    public void unbind(final ObterexAccountType accountType) {
        LogUtil.LogToFile(accountType.getSocialType(), "unbind", MODULE_TAG);
        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            if (ObterexSession.getInstance().getEmail() == null) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unbind with email called when email in session is null");
                delegate.onUnbindAccountError(ObterexError.EmailNotFound);
                return;
            }
            // Stores into the field and passes the value on explicitly. In the overload the
            // parameter shadows this field.
            platformIdOrEmail = ObterexSession.getInstance().getEmail();
            unbind(accountType, platformIdOrEmail);
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.login", bundle, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Social Login Success uid = " + user.optString("uid"));
                    String pID = null;
                    try {
                        pID = user.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onUnbindAccountError(ObterexError.FailedToUnBindWithSocialID);
                        return;
                    }
                    // Builds the "platform:uid" form, e.g. uid 123 becomes "<platform>:123",
                    // matching the platform_id sent at login and bind.
                    platformIdOrEmail = String.format("%s:%s", accountType.getSocialPlatform(), pID);
                    unbind(accountType, platformIdOrEmail);
                }

                @Override
                public void onError(ObterexError error) {
                    onUnbindAccountError(ObterexError.FailedToUnBindWithSocialID);
                }
            });
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }

    }

    /**
     * Holds the last identifier resolved by the one-argument `unbind`. The two-argument overload
     * reads its parameter, not this field.
     */
    private String platformIdOrEmail = null;

    /**
     * Builds the unbind request for Social or Email accounts and passes it to the session. For
     * Email the session's email is sent, whatever string is passed in.
     */
    public void unbind(ObterexAccountType accountType, String platformIdOrEmail) {

        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in when trying to unbind");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }

        Map<String, String> args = new HashMap<>();
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {

            // `split` drops trailing empty strings, so "ab:" yields one element and "ab:12" yields
            // two.
            String[] in = platformIdOrEmail.split(":");

            // Prefix a bare id with the social platform.
            if (platformIdOrEmail.indexOf(":") != "xx:".indexOf(":") && in.length == 1) {
                args.put("platform_id",
                        accountType.getSocialPlatform() + ":" + platformIdOrEmail);
            } else {
                args.put("platform_id", platformIdOrEmail);
            }
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            args.put("email", ObterexSession.getInstance().getEmail());
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }
        args.put("method", "unbind");
        args.put("session_key", ObterexSession.getInstance().getSessionKey());
        // Logs a copy with the account type added and the session key removed, so the key never
        // reaches the log while the real request still carries it.
        HashMap<String, String> map = new HashMap<>(args);
        map.put("accountType", accountType.getSocialType());
        map.remove("session_key");
        LogUtil.LogToFile(new JSONObject(map).toString(), "unbind", MODULE_TAG);
        ObterexSession.getInstance().unbind(accountType, args);

    }

    public void changePassword(String oldPassword, String newPassword) {
        JSONObject obj = new JSONObject();
        try {
            // Only masked placeholders are logged. The real passwords go only into the request map
            // below.
            obj.put("oldPassword","***");
            obj.put("newPassword","***");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.LogToFile(obj.toString(), "changePassword", MODULE_TAG);
        Map<String, String> maps = new HashMap<>();
        maps.put("game_id", ContextUtils.getGameId());
        maps.put("game_key", ContextUtils.getGameKey());
        maps.put("method", "change_password");
        maps.put("fpid", ObterexSession.getInstance().getFpid());
        maps.put("old_password", oldPassword);
        maps.put("new_password", newPassword);

        RequestHelper.request(maps, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject resp) {

                try {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "changePassword success = " + resp.toString());
                    // A success response without "fpid" is treated as a failed password change.
                    onChangePasswordPending(resp.getString("fpid"));

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    onChangePasswordError(ObterexError.FailedChangePassword);
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "changePassword error = " + error.toString());
                onChangePasswordError(error);
            }
        });
    }

    /**
     * Sends a reset request for the email. The fpid in the response means the reset is pending,
     * and both outcomes are routed by `onResetPasswordPending`/`onResetPasswordError`.
     */
    public void resetPassword(String emailObterexUser) {
        JSONObject obj = new JSONObject();
        try {
            // The email is the only value logged for this call.
            obj.put("email",emailObterexUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.LogToFile(obj.toString(), "resetPassword", MODULE_TAG);
        Map<String, String> maps = new HashMap<>();
        maps.put("method", "reset_password");
        maps.put("email", emailObterexUser);

        RequestHelper.request(maps, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject resp) {
                try {
                    String fpid = resp.getString("fpid");
                    onResetPasswordPending(fpid);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    onResetPasswordError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onResetPasswordError(error);
            }
        });
    }

    /**
     * Show user center window.
     */
    public void showUserCenter() {
        // The user center is shown only for a logged-in user. Otherwise it just logs and returns.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User is not logged in.");
            return;
        }
        LogUtil.LogToFile(null, "showUserCenter", MODULE_TAG);
        WindowManager.getInstance().showUserCenter();
    }

    /**
     * Fetches the sign-in methods enabled for the game once, then serves later calls from the
     * static cache. Unrecognized names are skipped with a warning, and social types are kept only
     * if their social module helper is enabled.
     */
    public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
        if (availableAccountTypes != null) {
            listener.onSuccess(availableAccountTypes);
        } else {
            Map<String, String> args = new HashMap<>();
            args.put("method", "retrieve_signin_methods");
            args.put("game_id", ContextUtils.getGameId());
            RequestHelper.request(args, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject resp) {
                    try {
                        JSONArray types = resp.getJSONArray("signin_methods");
                        if (types == null) {
                            listener.onError(ObterexError.FailedToParseAccountResponse);
                            return;
                        }
                        // The cache is assigned before the loop fills it, so the set handed to the
                        // listener is the same instance later calls return.
                        availableAccountTypes = new HashSet<>();
                        for (int i = 0; i < types.length(); i++) {
                            // Names are lower-cased before lookup, so "ABC" and "abc" map to the
                            // same type.
                            String typeString = types.getString(i).toLowerCase();
                            ObterexAccountType type = ObterexAccountType.fromString(typeString);
                            if (type == null) {
                                Log.w(LOG_TAG, "Unrecognized account type: " + typeString);
                            } else if (type.getGroup().equals(ObterexAccountType.Group.Social)) {
                                if (ObterexSdk.isModuleHelperEnabled("social", type.name().toLowerCase())) {
                                    availableAccountTypes.add(type);
                                } else {
                                    Log.w(LOG_TAG, String.format("Social module %s not enabled.", type.name()));
                                }
                            } else {
                                availableAccountTypes.add(type);
                            }
                        }
                        listener.onSuccess(availableAccountTypes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(ObterexError.FailedToParseAccountResponse);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * Returns boolean indicating whether or not user has logged in.
     * @return boolean indicating whether or not user has logged in.
     */
    public boolean isUserLoggedIn() {
        // Logged-in state is delegated to the session singleton, which every flow in this class
        // shares.
        return getSession().isActive();
    }

    /**
     * Return the current user session.
     * @return the current session.
     */
    public ObterexSession getSession() {
        return ObterexSession.getInstance();
    }

    public void needSocialReLogin() {
        // Opens the window offering to switch to the bound account.
        WindowManager.getInstance().showSwitchToBoundAccount();
    }


    /**
     * Runs the current account type's social login again and compares the returned "platform:uid"
     * with the session's stored sns id. A match re-authenticates silently. A different user stores
     * the new sns data on the session and shows the mismatch window, whose buttons call back into
     * `onAccountMismatchCancel`/`onAccountMismatchContinue`.
     */
    public void socialReLogin() {
        final ObterexAccountType accountType = getSession().getAccountType();
        Bundle bundle = new Bundle();
        bundle.putString("social_type", accountType.getSocialType());
        ObterexSdk.callApi("Social.login", bundle, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                try {
                    ObterexSession session = getSession();
                    String snsID = String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
                    String snsAccessToken = user.getString("access_token");
                    String snsEmail = user.has("email") ? user.getString("email") : null;
                    String snsName = user.has("name") ? user.getString("name") : null;
                    if (snsID.equals(getSession().getSnsId())) {
                        // Auto re-login with same sns user id.
                        Map<String, String> args = new HashMap<>();
                        args.put("method", accountType.getApi());
                        args.put("platform_id", snsID);
                        args.put("access_token", snsAccessToken);
                        args.put("os","android");
                        if (snsEmail != null) {
                            args.put("platform_email", snsEmail);
                        }
                        if (snsName != null) {
                            args.put("platform_name", snsName);
                        }
                        args.put("require_bound_info", "true");
                        session.authenticate(accountType, args);
                    } else {
                        // The logged-in sns user id changed, show account mismatch page.
                        session.setSnsId(snsID);
                        session.setSnsAccessToken(snsAccessToken);
                        session.setSnsName(snsName);
                        WindowManager.getInstance().showAccountMismatch();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure or social SDK error is reported as a failed session open,
                    // because this runs during session restore.
                    onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onOpenSession(false);
            }
        });
    }

    /**
     * Declining the social login keeps the user signed in as a guest: the type becomes Express and
     * is saved, then the session-open and login successes are reported.
     */
    public void onSwitchToSocialLoginCancel() {
        ObterexSession session = getSession();
        session.setAccountType(ObterexAccountType.Express);
        session.save();
        delegate.onOpenSession(true);
        onLoginSuccess(session);
    }

    public void onAccountMismatchCancel() {
        // Cancelling the mismatch retries the social login, looping until the same user is picked
        // or the user continues.
        socialReLogin();
    }

    public void onAccountMismatchContinue() {
        // Authenticates with the sns data saved by `socialReLogin`, so it must follow a mismatch
        // there.
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();
        Map<String, String> args = new HashMap<>();
        args.put("method", accountType.getApi());
        args.put("platform_id", session.getSnsId());
        args.put("access_token", session.getSnsAccessToken());
        if (session.getSnsName() != null) {
            args.put("platform_name", session.getSnsName());
        }
        args.put("require_bound_info", "true");
        session.authenticate(accountType, args);
    }

    /**
     * Reports the open result first. On success it forces a bind when enabled and the first login
     * is older than the threshold, e.g. first login 4 days ago is 345,600,000 ms > 259,200,000 ms.
     * Otherwise it finishes as a normal login.
     */
    protected void onOpenSession(boolean isOk) {
        delegate.onOpenSession(isOk);
        if (isOk) {
            long delta = System.currentTimeMillis() - getSession().getFirstLoginMillis();
            if (enableForceBinding && delta > forceBindingAfterMillis) {
                forceBindingFlag = true;
                // `onLoginSuccess` is deferred here. The bind callbacks see `forceBindingFlag` and
                // report login success once the bind finishes or fails.
                bind();
            } else {
                onLoginSuccess(getSession());
            }
        }
    }

    protected void onLoginSuccess(ObterexSession session) {
        // Remembers the fpid of the most recent login in local storage before anyone is notified.
        LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());
        // Only notifies the window manager when windows are stacked, e.g. after a login from the
        // login UI.
        if (WindowManager.getInstance().getStackSize() != 0) {
            WindowManager.getInstance().onLoginSuccess();
        }
        ObterexSdk.logUserLogin(session.getFpid());
        delegate.onLoginSuccess(session);

        // Refreshes the social bind list without a delegate callback.
        bindSocialInfo(false);

        if(enableWelcomeMessage) {
            // Posted to the main looper so the popup is built on the UI thread 2000 ms after
            // login, whichever thread reported success.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginWelcome();
                }
            }, 2000);
        }
    }

    protected void onLoginError(ObterexError error) {
        // While the main login window is open the error is shown there and the delegate is not
        // told.
        if (WindowManager.getInstance().isMainLoginInStack()) {
            WindowManager.getInstance().onLoginError(error);
        } else {
            delegate.onLoginError(error);
        }
    }

    protected void onBindAccountSuccess(final ObterexSession session) {
        // Inside the user center the delegate callback is queued and the window handles the
        // success. The queued job runs only when `runJobsInQueue` is called.
        if (WindowManager.getInstance().isUserCenterInStack()) {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountSuccess(session);
                }
            });
            WindowManager.getInstance().onBindAccountSuccess();
        } else {
            // A forced bind started by `onOpenSession` ends as a login success, completing the
            // login it deferred.
            if (forceBindingFlag) {
                forceBindingFlag = false;
                delegate.onLoginSuccess(session);
            } else {
                delegate.onBindAccountSuccess(session);
            }
        }
    }

    protected void onBindAccountError(final ObterexError error) {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountError(error);
                }
            });
            WindowManager.getInstance().onBindAccountError(error);
        } else {
            // A failed forced bind still completes the login, so the user is never left without a
            // login callback.
            if (forceBindingFlag) {
                forceBindingFlag = false;
                delegate.onLoginSuccess(getSession());
            } else {
                delegate.onBindAccountError(error);
            }
        }
    }

    protected void onUnbindAccountSuccess(ObterexSession session) {
        delegate.onUnbindAccountSuccess(session);
    }

    protected void onUnbindAccountError(ObterexError error) {
        delegate.onUnbindAccountError(error);
    }

    /**
     * No delegate method exists for password changes, so results reach the user only if the
     * change-password window is in the stack.
     */
    protected void onChangePasswordPending(String fpid) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(ObterexError error) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordError(error);
        }
    }

    /**
     * Reset results go to the reset window when it is open, otherwise to the delegate.
     */
    protected void onResetPasswordPending(String fpid) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordPending(fpid);
        } else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(ObterexError error) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordError(error);
        } else {
            delegate.onResetPasswordError(error);
        }
    }

    protected void onLogout() {
        // The user center is told first, then the logout is logged and the delegate notified.
        if (WindowManager.getInstance().isUserCenterInStack()) {
            WindowManager.getInstance().onLogout();
        }
        ObterexSdk.logUserLogout();
        delegate.onLogout();
    }

    public void onCloseUserCenter() {
        delegate.onCloseUserCenter();
    }

    public void backOnmainLoginUI()
    {
        // Going back from the main login UI is reported as a login error with `LoginCannel`. This
        // is skipped when no delegate is set.
        if (delegate != null)
            delegate.onLoginError(ObterexError.LoginCannel);
    }

    /**
     * 显示欢迎信息.
     */
    private void showLoginWelcome() {
        // Builds a top popup greeting the user by fpid, email or sns name, depending on the
        // account group, and dismisses it after 3 seconds.
        Activity activity = ContextUtils.getCurrentActivity();
        Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View welcome = layoutInflater.inflate(ResourceUtils.getLayoutId(activity,"fp__account_login_welcome"), null);
        // The message template contains "{}", which is filled in below with the user's identifier.
        String message = activity.getResources().getString(ResourceUtils.getStringId(activity,"fp__account_login_welcome"));
        ObterexSession session= getSession();
        if(session.isOpened() && session.getAccountType() != null) {

            switch (session.getAccountType().getGroup()) {
                case Express:
                    // `replaceAll` takes a regex, hence the escaped braces. `replace` below
                    // matches literally. Both substitute every "{}" occurrence.
                    message = message.replaceAll("\\{\\}",session.getFpid());
                    break;
                case Email:
                    message = message.replace("{}",session.getEmail());
                    break;
                case Social:
                    if (session.getSnsName() == null) {
                        message = message.replaceAll("\\{\\}",session.getFpid());
                    } else {
                        // Social users with a known name read as "name (TYPE)", using the enum
                        // constant name of the account type.
                        message = message.replace("{}",session.getSnsName() + " (" + session.getAccountType().name() + ")");
                    }
                    break;
                default:
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in showLoginWelcome(): Unknown login type.");
                    break;
            }

            long delayTimeMillis = 3000L;
            TextView messageView = welcome.findViewById(ResourceUtils.getId(activity,"fp__account_login_welcome_msg"));
            if (message != null) {
                messageView.setText(message);

                final PopupWindow popupWindow = new PopupWindow(welcome);

                if (popupWindow != null) {
                    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    // Height is a fixed 200 pixels, while the width fills the parent.
                    popupWindow.setHeight(200);
                    popupWindow.setAnimationStyle(ResourceUtils.getStyleId(activity,"fp__account_login_welcome_popup_slide"));

                    // A handler created without a looper uses this thread's looper, which is the
                    // main looper when called from `onLoginSuccess`. It dismisses the popup after
                    // 3000 ms if it is still showing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                        }
                    }, delayTimeMillis);

                    Rect rect = new Rect();
                    // `rect.top` is the top of the visible frame, so the popup is placed just
                    // below the status bar area.
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    // Showing a popup on a finishing activity is skipped and only logged.
                    if (activity.isFinishing()) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "show welcome error\uff0cactivity is finishing.");
                    } else {
                        popupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rect.top);
                    }

                }
            }
        }
    }

    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    @Override
    public void onPause() {
        // Lifecycle events are forwarded to the window manager so open account windows can react.
        WindowManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        WindowManager.getInstance().onResume();
    }

    /**
     * Runs every deferred delegate callback queued by the bind handlers, stopping when `poll`
     * returns null. Jobs run on the calling thread.
     */
    public void runJobsInQueue() {
        while (true) {
            JobQueue.Job job = jobQueue.poll();
            if (job == null) {
                break;
            }
            job.run();
        }
    }
}
