package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue the SDK shares, made on first use from the current activity.
 */
public class NetworkUtils {
    private static RequestQueue requestQueue;

    public static synchronized <T> Request<T> add(Request<T> request) {
        if (requestQueue == null) {
            // Built once, on the application context; the first add needs a current activity.
            requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        return requestQueue.add(request);
    }
}
