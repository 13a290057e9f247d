/*
 * Connects a third-party account, payment, push and analytics SDK to a Cocos2d-x game. onCreate
 * hands the activity to the SDK, registers listeners and this object as account delegate, and then
 * installs the SDK with production settings unless it is already installed. Static methods called
 * from script start login, purchases, analytics events and session lookups. Their outcomes come
 * back through delegate callbacks, but only login and purchase outcomes are forwarded to script;
 * every other callback just logs.
 */
package com.caltanix.hotpot.sdk;

import android.content.Intent;

import com.caltanix.hotpot.sdk.base.SdkBase;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the Obterex SDK to the Cocos2d-x JavaScript layer. It acts as the account delegate and,
 * once initGooglePay runs, the payment delegate, and it passes results to the script through
 * evalString.
 */
public class SdkDdMlController extends SdkBase implements
        ObterexAccount.Delegate, ObterexPayment.Delegate {
    private static final String LOG_TAG = "SdkDdMlController";
    /**
     * Only the exact value "sandbox" selects the sandbox environment in init; any other value
     * means production.
     */
    private static final String ENVIRONMENT = "prod";
    private boolean mIsOpenSession = false;

    /**
     * Looks up the instance through SdkBase's getInstance, keyed by this class.
     */
    public static SdkDdMlController getInstance() {
        return getInstance(SdkDdMlController.class);
    }

    @Override
    public void onCreate(Cocos2dxActivity activity) {
        super.onCreate(activity);

        // The SDK receives the activity before listeners are registered and before install starts.
        ObterexSdk.onCreate(activity, null);
        addRegister();
        init();
    }

    private void addRegister() {
        //推送
        ObterexSdk.registerPushNotificationListener(new ObterexSdk.OnReceivePushNotificationListener() {
            @Override
            public void onReceivePushNotification(String message, boolean inApp, String bulletin) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onReceivePushNotification channel = " + message + " message = " + bulletin);
            }

            @Override
            public void onPushRegisterReady(boolean isAvailable, String message) {
                // The push-ready JSON is built only for logging; nothing is sent to script.
                JSONObject jsonPushReady = new JSONObject();
                try {
                    jsonPushReady.put("isRegister", isAvailable);
                    jsonPushReady.put("pushToken", message);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onPushRegisterReady:" + jsonPushReady.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPushNotificationClickBack(String message) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onPushNotificationClickBack = " + message);
            }
        });
        //营销
        ObterexSdk.registerMarketingListener(new ObterexSdk.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String type, String eventId, String payload) {

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onReceiveMarketingMessage channel = " + type + " label = " + eventId + " fpid = " + payload);
            }
        });
        // The account delegate is registered before init installs the SDK, so session and login
        // callbacks reach this object from the start.
        ObterexAccount.getInstance().setDelegate(this);
    }

    private void init() {
        // Skips install when the SDK already reports itself installed, so a repeated onCreate does
        // not reinstall.
        if (ObterexSdk.isSdkInstalled()) return;

        ObterexSettings settings;
        if (ENVIRONMENT.equals("sandbox")) {
            settings = new ObterexSettings.Build()
                    .setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                    .setPlatformType(ObterexSettings.PlatformType.android)
                    .builder();
        } else {
            settings = new ObterexSettings.Build()
                    .setEnviroment(ObterexSettings.EnviromentType.Production)
                    .setPlatformType(ObterexSettings.PlatformType.android)
                    .builder();
        }

        ObterexSdk.install(settings, new ObterexSdk.OnInstallSdkListener() {
            public void onSuccess() {
                // The install outcome is only logged. Script is never told, and a success where
                // neither check holds logs nothing.
                if (ObterexSdk.isSdkInstalled()) {////install from Network
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "network install success");
                } else if (ObterexSdk.isSdkProInstalled()) {////install from proConfig
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "proConfig install success");
                }
            }

            public void onError(ObterexError error) {
                //Install error, network unavailable, and proConfig install error,
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "install error:" + error.toJsonString());
            }
        });
    }

    public static void initGooglePay(String productsString) {
        // Product ids are separated by semicolons: "gem_10;gem_50" gives [gem_10, gem_50], while
        // an empty string gives one empty id.
        List<String> productIds = Arrays.asList(productsString.split(";"));
        // Registers the payment delegate and starts the billing helper only while the helper
        // cannot make purchases yet, so repeated calls after setup do nothing.
        if (!ObterexGoogleiabHelper.getInstance().canMakePurchases()) {
            ObterexPayment.getInstance().setDelegate(getInstance());
            ObterexGoogleiabHelper.getInstance().startHelper(productIds);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the SDK without filtering by request code.
        ObterexSdk.onActivityResult(m_Activity, requestCode, resultCode, data);
    }

    @Override
    public void onOpenSession(boolean isOpen) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onOpenSession, isLoggedIn: " + isOpen);
        // Any session-open result sets the flag. If no user is signed in yet, an Express login
        // starts and its outcome arrives in onLoginSuccess or onLoginError. If a session is
        // already open, loginCallback is not called from this path.
        mIsOpenSession = true;
        if (!isOpen) {
            ObterexAccount.getInstance().login(ObterexAccountType.Express);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "open session complete,begin login");
        }
    }

    @Override
    public void onLoginSuccess(ObterexSession session) {
        // Starts the game-server link, then requests social binding info, which is answered in
        // onBindSocialInfo, and only then reports success to script.
        ObterexSdk.startGameServer();//gameServer interface
        ObterexAccount.getInstance().bindSocialInfo(true);
        getInstance().loginCallback(true);
    }

    @Override
    public void onLoginError(ObterexError error) {
        // Script hears false before the error is logged.
        getInstance().loginCallback(false);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onLoginError, error: " + error.getErrorMsg()+"code："+error.getIntValue());
    }

    @Override
    public void onBindAccountSuccess(ObterexSession session) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onBindAccountSuccess, session: " + session);
    }

    @Override
    public void onBindAccountError(ObterexError error) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onBindAccountError, error: " + error.getErrorMsg());
    }

    @Override
    public void onUnbindAccountSuccess(ObterexSession session) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onUnbindAccountSuccess, session: " + session);
    }

    @Override
    public void onUnbindAccountError(ObterexError error) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onUnbindAccountError, error: " + error.getErrorMsg());
    }

    @Override
    public void onResetPasswordError(ObterexError error) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onResetPasswordError");
    }

    @Override
    public void onResetPasswordPending(String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onResetPasswordPending");
    }

    @Override
    public void onLogout() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onLogout");
        // Logout only ends the game-server link; script is not notified.
        ObterexSdk.endGameServer();
    }

    @Override
    public void onCloseUserCenter() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, ">>>>>>onCloseUserCenter");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, ObterexAccount.getInstance().getSession().toJsonString());
    }

    @Override
    public void onBindSocialInfo(boolean isOk, List<String> socialList) {
        // Gathers the fpid and the bound platform ids into JSON purely for logging.
        JSONArray platformIds = new JSONArray(socialList);
        JSONObject bindinfo = new JSONObject();
        try {
            bindinfo.put("fpid", ObterexAccount.getInstance().getSession().getFpid());
            bindinfo.put("platform_ids", platformIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onBindSocialInfo : " + bindinfo.toString());
    }


    @Override
    public void onInitializeSuccess(JSONArray productDetails) {
        if (productDetails != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Initialize success: " + productDetails.toString());
        }
    }

    @Override
    public void onInitializeError(ObterexError error) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Initialize failed: " + error.getErrorMsg());
    }

    @Override
    public void onPurchaseSuccess(String productId, String cargoParam) {
        //success
        buyProductCallback(true);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Buy success: " + productId + " (through cargo: " + cargoParam + ")");
    }

    @Override
    public void onPurchaseError(ObterexError error) {
        buyProductCallback(false);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Buy error : " + error.toJsonString());
    }

    public static void startGameServer() {
        ObterexSdk.startGameServer();
    }

    public static void setGameLanguage(String localizedCode) {
        // The code must match a ObterexLanguage constant name exactly; otherwise valueOf throws
        // IllegalArgumentException.
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.valueOf(localizedCode));
    }

    public static void updateUserInfo(String openId, String nickname, String profileUrl, String level, String vipRank, boolean unionAlliance) {
        UserInfo userInfo = new UserInfo();
        // All six values are passed through as given; level and vipRank stay strings.
        userInfo.update(openId, nickname, profileUrl, level, vipRank, unionAlliance);
        ObterexSdk.logUserInfoUpdate(userInfo);
    }

    public static void loginToSdk(String params) {
        // params is ignored. The login flow continues in onOpenSession once the SDK reports
        // whether a session is open.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loginToSdk");
        ObterexAccount.getInstance().openSession();
    }

    public static void logOutSdk() {
        ObterexAccount.getInstance().logout();
    }

    public static boolean isUserLoggedIn() {
        return ObterexAccount.getInstance().isUserLoggedIn();
    }

    /**
     * These session getters return "" when no user is signed in, so callers never get null from a
     * missing session.
     */
    public static String getSnsId() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        String snsId = session == null || !session.isActive() ? "" : session.getSnsId();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "snsid:" + snsId);
        return snsId;
    }

    public static String getSnsToken() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        String snsToken = session == null || !session.isActive() ? "" : session.getSnsAccessToken();
        // Unlike snsId and fpid, the token itself is not written to the log.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "snsToken requested");
        return snsToken;
    }

    public static String getSessionKey() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        String sessionKey = session == null || !session.isActive() ? "" : session.getSessionKey();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "SessionKey requested");
        return sessionKey;
    }

    public static String getFpid() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        String fpid = session == null || !session.isActive() ? "" : session.getFpid();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Fpid:" + fpid);
        return fpid;
    }

    public static void sendAndroidBI(String eventName, String extensionData) {
        try {
            // extensionData must be a JSON object string, such as {"level":5}. Invalid JSON is
            // printed and the event is dropped.
            JSONObject data = new JSONObject(extensionData);
            ObterexBi.getInstance().traceEvent(eventName, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSdkInstalled() {
        return ObterexSdk.isSdkInstalled();
    }


    public static void buyProduct(String skuId, String priceCurrencyCode, String cargoParams) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "prod:" + skuId);
        // The result arrives in onPurchaseSuccess or onPurchaseError, but only after initGooglePay
        // has made this class the payment delegate.
        ObterexGoogleiabHelper.getInstance().buy(skuId, priceCurrencyCode, cargoParams);
    }

    private void loginCallback(final boolean success) {
        // evalString runs on the Cocos2d-x GL thread via runOnGLThread, not on the thread that
        // delivered the callback.
        m_Activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // The flag is written as a literal. For example, success false evaluates
                // SdkDdMlController.loginCallbackFromJava(false), which the script must define.
                String callbackCmd = "SdkDdMlController.loginCallbackFromJava(" + (success ? "true" : "false") + ")";
                Cocos2dxJavascriptJavaBridge.evalString(callbackCmd);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "callbackcmd:" + callbackCmd);
            }
        });
    }

    private void buyProductCallback(final boolean success) {
        m_Activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Script must define SdkDdMlController.buyProductCallback taking one boolean.
                String callbackCmd = "SdkDdMlController.buyProductCallback(" + (success ? "true" : "false") + ")";
                Cocos2dxJavascriptJavaBridge.evalString(callbackCmd);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "buyProductCallbackCmd:" + callbackCmd);
            }
        });
    }
}
