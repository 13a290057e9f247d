/*
 * Singleton module that loads third-party marketing adapters by name from its config and forwards
 * lifecycle, user, referrer and network events to them. initialize reads the "adapters" array. For
 * each name it finds the adapter class by a naming pattern, fetches its instance through a static
 * getInstance call, initializes it with the config object stored under that name and registers it.
 * Events reach only registered adapters, in HashMap order.
 */
package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexMarketing extends BaseModule {
    private static final ObterexMarketing instance = new ObterexMarketing();
    private static final String LOG_TAG = ObterexMarketing.class.getSimpleName();
    /**
     * Keyed by lowercase adapter name and filled only by initialize, so before it runs every
     * forwarding method does nothing.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<String, BaseMarketingHelper>();

    private ObterexMarketing() {}

    public static ObterexMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            // A missing "adapters" array or a missing per-adapter config object throws here or
            // below; the catch ends the loop, so initialize never actually throws.
            JSONArray helpersArray = config.getJSONArray("adapters");
            for(int i = 0; i < helpersArray.length(); i++) {
                // Lowercased so the config key, class lookup and map key share one spelling, e.g.
                // "Adjust" reads the "adjust" config object.
                String helperName = helpersArray.getString(i).toLowerCase();
                JSONObject helperConfig = config.getJSONObject(helperName);

                BaseMarketingHelper marketingHelper = getHelper(helperName);
                marketingHelper.initialize(helperConfig);
                // Registered only after its initialize returns, so an adapter that throws is left
                // out while adapters earlier in the list stay registered.
                marketingHelpers.put(helperName, marketingHelper);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + marketingHelpers.keySet());
            // Reached only if every listed adapter loaded; any failure leaves moduleInitialized
            // unchanged even though earlier adapters are active.
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Marketing Module initialize failed");
        }
    }

    private BaseMarketingHelper getHelper(String helperName) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        // E.g. "adjust" resolves to com.obterex.sdk.marketing.adjust.ObterexAdjustHelper; an empty
        // name throws on charAt(0).
        String className = String.format("com.obterex.sdk.marketing.%s.Obterex%c%sHelper", helperName,
                Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));

        // A class whose getInstance returns something other than a BaseMarketingHelper fails here
        // with ClassCastException, which initialize catches.
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onStart();
        }
    }

    @Override
    public void onStop() {
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onStop();
        }
    }

    @Override
    public void onPause() {
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onPause();
        }
    }

    @Override
    public void onResume() {
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onUserLogin(uid);
        }
    }

    @Override
    public void onNewUser(String uid) {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onNewUser(uid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-market");
        for(String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).netWorkConnection(isConnected);
        }
    }
}
