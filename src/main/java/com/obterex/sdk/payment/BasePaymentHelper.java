/*
 * Base class for payment helpers, holding the initialized flag and config that a subclass fills in
 * its initialize. Every lifecycle and payment hook has an empty default, so a subclass overrides
 * only the events it needs.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;

import java.util.Map;

import org.json.JSONObject;

public abstract class BasePaymentHelper extends BaseModule {

    /**
     * Never set here; it stays false until a subclass sets it in initialize.
     */
    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public String getHelperName() {
        // Derives the name from the class name, for example ObterexGoogleHelper gives "google".
        return this.getClass().getSimpleName().replaceAll("Obterex|Helper", "").toLowerCase();
    }

    public JSONObject getHelperConfig() {
        return helperConfig;
    }

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public abstract boolean canMakePurchases();

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onUserInfoUpdate(Map<String, String> userInfo) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onPayment(Map<String, String> orders) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
