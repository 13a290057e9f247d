package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

/**
 * Base for a single third-party marketing adapter loaded by ObterexMarketing.
 */
public abstract class BaseMarketingHelper extends BaseModule {
    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    public BaseMarketingHelper() {}

    /**
     * E.g. ObterexAdjustHelper becomes "adjust", matching the lowercase name used in the adapters
     * config list.
     */
    public String getHelperName() {
        return this.getClass().getSimpleName().replaceAll("Obterex|Helper", "").toLowerCase();
    }

    public JSONObject getHelperConfig() {
        return this.helperConfig;
    }

    public boolean isHelperInitialized() {
        return this.helperInitialized;
    }

    @Override
    public abstract void initialize(JSONObject config) throws Exception;

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }
}
