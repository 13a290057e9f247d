/*
 * Tracks the network type as "wifi", "mobile" or "none" in one static field and reports changes.
 * initialize records the type and registers a single receiver for connectivity broadcasts on the
 * application context; each broadcast recomputes the type and, only when it differs from the
 * stored one, updates it and passes the old and new types to ObterexRum. getCurrentNetworkType
 * falls back to reading the current activity when initialize has not run yet.
 */
package com.obterex.sdk.rum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.SystemUtil;

/**
 * Follows the device's connectivity and reports each change of network type to ObterexRum.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static NetworkChangeReceiver receiver;
    private static String currentNetworkType;

    /**
     * Registers once; a later call only refreshes the current type.
     */
    public static synchronized void initialize(Activity activity) {
        currentNetworkType = networkType(activity);
        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
            activity.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getCurrentNetworkType() {
        if (currentNetworkType == null) {
            // Filled lazily when initialize has not run; a null activity yields "none", since
            // getNetworkState treats a null context as no network.
            currentNetworkType = networkType(ContextUtils.getCurrentActivity());
        }
        return currentNetworkType;
    }

    public static String getCarrierName(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    private static String networkType(Context context) {
        switch (SystemUtil.getNetworkState(context)) {
            case SystemUtil.NETWORK_WIFI:
                return "wifi";
            case SystemUtil.NETWORK_MOBILE:
                return "mobile";
            default:
                return "none";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sourceState = getCurrentNetworkType();
        String newState = networkType(context);
        // Broadcasts that leave the type unchanged are dropped, so ObterexRum hears only real type
        // changes, e.g. "wifi" to "none".
        if (!newState.equals(sourceState)) {
            currentNetworkType = newState;
            ObterexRum.getInstance().onNetworkChange(sourceState, newState);
        }
    }
}
