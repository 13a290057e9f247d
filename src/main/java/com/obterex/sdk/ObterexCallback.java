package com.obterex.sdk;

import org.json.JSONObject;

/**
 * Result of an API reached through ObterexSdk.callApi(String, Bundle, ObterexCallback).
 */
public interface ObterexCallback {
    void onSuccess(JSONObject result);

    /**
     * Called instead of onSuccess when the API fails.
     */
    void onError(ObterexError error);
}
