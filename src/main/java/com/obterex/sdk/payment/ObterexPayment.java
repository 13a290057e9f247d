/*
 * Singleton payment module that builds its helpers from config. initialize walks the "adapters"
 * array, finds each name's config block, loads the helper by reflection, initializes it and
 * registers it. Lifecycle and login events are then passed to each registered helper in turn. The
 * Delegate interface declares the callbacks a caller can register and read back through
 * setDelegate and getDelegate.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.obterex.sdk.utils.LogUtil.LogType.d;

public class ObterexPayment extends BaseModule {
    private static final String LOG_TAG = ObterexPayment.class.getSimpleName();
    private final static ObterexPayment instance = new ObterexPayment();
    /**
     * Keyed by lowercased adapter name. A repeated name in "adapters" initializes the same
     * singleton again and replaces its entry. HashMap order is not defined, so the order of the
     * fan-out is not fixed either.
     */
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();
    private Delegate delegate;

    public static ObterexPayment getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Private so that getInstance is the only way to get the module.
     */
    private ObterexPayment() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            // A missing "adapters" array throws to the outer catch, so moduleInitialized stays
            // false and no helper is registered.
            JSONArray helpers = config.getJSONArray("adapters");
            for (int i = 0; i < helpers.length(); i++) {
                String helperName = helpers.getString(i).toLowerCase();
                // The config key must be the lowercased name; for example, an adapter "Google"
                // needs a "google" block. A missing block is only logged.
                if (!config.has(helperName)) {
                    LogUtil.terminal(d, null, LOG_TAG, "Payment adapter config error, please check !!!");
                } else {
                    try {
                        JSONObject helperConfig = config.getJSONObject(helperName);
                        BasePaymentHelper helper = getHelper(helperName);
                        helper.initialize(helperConfig);
                        // A helper is registered only after its initialize returns without
                        // throwing; one that fails is skipped and the next is tried.
                        paymentHelpers.put(helperName, helper);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtil.terminal(d, null, LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
            // Set once the array has been read, even if every helper failed and the map is empty.
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the class name by reflection, for example "google" gives
     * com.obterex.sdk.payment.google.ObterexGoogleHelper, then calls its static getInstance.
     */
    private BasePaymentHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        String PACKAGE_NAME = "com.obterex.sdk.payment";
        String FORMAT = "Obterex%c%sHelper";
        // An empty adapter name makes charAt(0) throw; initialize's per-helper catch handles it
        // and skips that entry.
        char initial = Character.toUpperCase(helperName.charAt(0));
        String rest = helperName.substring(1);
        final String className = String.format(PACKAGE_NAME + ".%s." + FORMAT, helperName, initial, rest);
        // Reflection failures such as a missing class or method propagate to initialize, which
        // logs them and skips that helper.
        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onDestroy() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String fpid) {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onUserLogin(fpid);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onPause();
        }
    }

    @Override
    public void onStop() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onStop();
        }
    }

    @Override
    public void onResume() {
        for (String key : paymentHelpers.keySet()) {
            paymentHelpers.get(key).onResume();
        }
    }

    /**
     * Only calls the base class and logs; this event is not passed to the payment helpers.
     */
    @Override
    public void netWorkConnection(boolean mNetWorkState){
        super.netWorkConnection(mNetWorkState);
        LogUtil.terminal(d, null, "network_change", "onNetWorkConnect-market:"+mNetWorkState);
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    public interface Delegate {
        void onInitializeSuccess(JSONArray successHelpers);

        void onInitializeError(ObterexError error);

        void onPurchaseSuccess(String productID, String receipt);

        void onPurchaseError(ObterexError error);
    }
}
