/*
 * Stand-in for the Adjust attribution SDK (an ad attribution service, not rebuilt here). It sends
 * nothing: each event is logged under the tag "Adjust" as sent, or held while offline mode is on
 * and logged as sent when it is switched off. Attribution comes from the install referrer (see
 * AdjustReferrerReceiver) and reaches the config's listener.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static boolean offline;
    private static final List<AdjustEvent> held = new ArrayList<>();
    private static String adid;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started app " + adjustConfig.appToken + " in " + adjustConfig.environment);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (offline) {
            held.add(event);
            Log.i(TAG, "held " + event);
        } else {
            Log.i(TAG, "sent " + event);
        }
    }

    public static synchronized void setOfflineMode(boolean enabled) {
        offline = enabled;
        Log.i(TAG, "offline mode " + (enabled ? "on" : "off"));
        if (!enabled) {
            for (AdjustEvent event : held) {
                Log.i(TAG, "sent " + event);
            }
            held.clear();
        }
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "push token " + token);
    }

    public static String getAdid() {
        return adid;
    }

    public static void onPause() {
        Log.i(TAG, "paused");
    }

    public static void onResume() {
        Log.i(TAG, "resumed");
    }

    static void attribute(AdjustAttribution attribution) {
        adid = attribution.adid;
        if (config != null && config.attributionListener != null) {
            config.attributionListener.onAttributionChanged(attribution);
        }
    }
}
