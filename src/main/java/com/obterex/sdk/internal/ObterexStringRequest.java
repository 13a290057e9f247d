package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * POSTs a text body, one log line per event, and answers the response body as text.
 */
public class ObterexStringRequest extends StringRequest {
    private final String body;

    public ObterexStringRequest(String url, String body, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        // Always POST.
        super(Method.POST, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Encoded as UTF-8 to match the charset named in the content type.
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
