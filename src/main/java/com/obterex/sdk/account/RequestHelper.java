/*
 * Sends form POSTs to the passport client endpoint through the shared Volley queue and turns each
 * JSON answer into one call on the caller's listener. The caller's parameters are copied into a
 * sorted map with null values dropped. The game id is added, plus the guid for an express sign-in,
 * and then either the full V3 signature or the short device signature. A failed connection and an
 * answer that cannot be read both become fixed error values, so the listener never has to read raw
 * responses.
 */
package com.obterex.sdk.account;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the passport server. Every request is a form POST named by its "method" parameter;
 * the server answers {"status":1,"data":{...}} or {"status":0,"error_code":N,"error_msg":"..."}.
 */
public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(ObterexError error);
    }

    public static void request(Map<String, String> params, OnRequestListener listener) {
        // The short form signs every parameter.
        request(params, true, listener);
    }

    /**
     * Adds the game id, the device guid for an express sign-in, and the signature: with signAll
     * every parameter is signed with the game key (makeSignatureV3), else only the device, the
     * method and the fpid are (makeSignature).
     */
    public static void request(Map<String, String> params, boolean signAll, final OnRequestListener listener) {
        // The TreeMap keeps keys in sorted order. Null values are left out of both the signature
        // and the form.
        Map<String, String> form = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.put(entry.getKey(), entry.getValue());
            }
        }
        form.put("game_id", ContextUtils.getGameId());
        String androidId = DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity());
        // Only the express method carries the stored or newly created guid, which is derived from
        // the Android id.
        if (ObterexAccountType.Express.getApi().equals(form.get("method"))) {
            form.put("guid", LocalStorageUtils.retrieveOrCreateGuid(androidId));
        }
        // With signAll, the signature covers the whole form, including game_id and guid. Otherwise
        // the header reads "FP <game id>:<signature>" and is built only from the device id, the
        // method and the fpid.
        String auth = signAll ? ContextUtils.makeSignatureV3(form)
                : String.format("FP %s:%s", ContextUtils.getGameId(), ContextUtils.makeSignature(androidId, form.get("method"), form.get("fpid")));
        if (!signAll) {
            // The device id goes into the form as did only on the short path. It is added after
            // signing, so it is never part of the V3 signature.
            form.put("did", String.valueOf(androidId));
        }

        ObterexJsonRequest request = new ObterexJsonRequest(RuntimeConstantsUtils.getPassportClientEndpoint(), form,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Status 1 means success. Any other status goes through fromCode, and
                            // a missing error_code is read by optInt as 0.
                            if (response.getInt("status") == 1) {
                                listener.onSuccess(response.getJSONObject("data"));
                            } else {
                                ObterexError error = ObterexError.fromCode(response.optInt("error_code"));
                                // The server's message is kept as the error's extra, or null when
                                // the answer has none.
                                error.setExtra(response.optString("error_msg", null));
                                listener.onError(error);
                            }
                        } catch (JSONException e) {
                            // This path is taken when status is missing or when a success answer
                            // has no data object.
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Invalid passport response: " + response);
                            listener.onError(ObterexError.FailedToParseAccountResponse);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Passport request failed: " + error);
                // Every transport failure, whatever its cause, reaches the listener as the same
                // connection error.
                listener.onError(ObterexError.FailedToConnectToAccountServer);
            }
        });
        // The signature is attached through setAuth rather than as a form field.
        request.setAuth(auth);
        NetworkUtils.add(request);
    }
}
