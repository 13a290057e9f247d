/*
 * Volley request that sends params as form fields through getParams, adds any Authorization header
 * set before queuing, and turns the response body into a JSONObject on Volley's worker thread
 * before the listener is called on delivery. A body that is not valid JSON or names an unknown
 * charset becomes a ParseError, which Volley hands to the error listener instead.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends its parameters as a form and answers the response body as a JSONObject.
 */
public class ObterexJsonRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    /**
     * Starts empty, so getHeaders adds nothing until setAuth is called; set the header before the
     * request is queued.
     */
    private final Map<String, String> headers = new HashMap<>();

    public ObterexJsonRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * A POST request.
     */
    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    /**
     * Sent as the Authorization header.
     */
    public void setAuth(String auth) {
        headers.put("Authorization", auth);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers are kept so Volley's cache rules apply to the parsed result.
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
