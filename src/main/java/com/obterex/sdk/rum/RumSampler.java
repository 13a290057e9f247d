/*
 * Decides whether RUM events are sent by combining a per-user random sampling decision with
 * configured allow and deny lists. initialize loads the rate and lists, then computes
 * isSampledOut, drawing a new random result only when the configured rate differs from the one
 * saved in local storage, so a user's decision holds across launches until the rate changes.
 * isEventShouldBeSent checks the lists against each event's attributes and properties and falls
 * back to that stored decision.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RumSampler {

    private static final String LOG_TAG = "RumSampler";
    private static final RumSampler instance = new RumSampler();

    private static final String KEY_RUM_SAMPLE_RATE = "rum_sample_rate";
    private static final String KEY_RUM_IS_SAMPLED_OUT = "rum_is_sampled_out";


    private double sampleRate = 1;
    /**
     * A null list means not configured and is skipped; an empty list matches nothing.
     */
    private ArrayList<String> eventWhiteList = null, serviceNameWhiteList = null, userWhiteList = null, userBlackList = null;
    private boolean isSampledOut = false;

    public static RumSampler getInstance() {
        return instance;
    }

    /**
     * Null input returns null rather than an empty list, keeping an absent key distinct from an
     * empty array.
     */
    private ArrayList<String> convertJSONArrayToArrayList(JSONArray jsonArray)
    {
        if (jsonArray != null)
        {
            ArrayList<String> arrayList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String str = jsonArray.optString(i);
                if (str != null)
                    arrayList.add(str);
            }

            return arrayList;
        }
        return null;
    }

    public void initialize(JSONObject config) throws Exception {
        if (config != null) {
            if (config.has("sample_rate")) {
                // A non-numeric sample_rate falls back to 1.
                sampleRate = config.optDouble("sample_rate", 1);
            }

            eventWhiteList = convertJSONArrayToArrayList(config.optJSONArray("event_white_list"));
            serviceNameWhiteList = convertJSONArrayToArrayList(config.optJSONArray("service_name_white_list"));
            userWhiteList = convertJSONArrayToArrayList(config.optJSONArray("user_white_list"));
            userBlackList = convertJSONArrayToArrayList(config.optJSONArray("user_black_list"));
        }
        // Runs even with a null config, using the rate and lists already set.
        isSampledOut = isUserSampledOut();

    }

    private boolean isUserSampledOut() {
        boolean sampledOut = LocalStorageUtils.retrieveBoolean(KEY_RUM_IS_SAMPLED_OUT, false);
        double sampleRateSaved = LocalStorageUtils.retrieveFloat(KEY_RUM_SAMPLE_RATE, 1);

        // Example: rate 0.25 gives x = 2 and r in 1..100, and r above 25 samples the user out, so
        // about a quarter stay in. With rate 1 and nothing saved, both sides are 1, no draw
        // happens, and sampledOut keeps its stored default of false.
        if (sampleRateSaved != (float)sampleRate) {
            // x digits following decimal point
            int x = calculateDigitsAfterFloatingPoint(sampleRate);

            // random in [1, 10^x]
            int r = (new Random()).nextInt((int)Math.pow(10, x)) + 1;
            if (r > sampleRate * ((int)Math.pow(10, x))) {
                sampledOut = true;
            } else {
                sampledOut = false;
            }
            LocalStorageUtils.save(KEY_RUM_IS_SAMPLED_OUT, sampledOut);
            LocalStorageUtils.save(KEY_RUM_SAMPLE_RATE, (float)sampleRate);
        }

        return sampledOut;
    }

    /**
     * Counts the characters after the dot in Double.toString, so 0.25 gives 2 and 1.0 gives 1.
     */
    private int calculateDigitsAfterFloatingPoint(double d) {
        String s = Double.toString(d);
        int index = s.indexOf('.');
        if (index < 0) {
            return 0;
        } else {
            return s.length() - index - 1;
        }
    }

    // return true: send certain event
    // return false: sampled out -> not send requests
    public boolean isEventShouldBeSent(RumBaseEvent event) {
        // Events missing attributes or properties skip every list and use only the per-user
        // decision.
        if (event.getAttributes() == null || event.getProperties() == null) {
            return !isSampledOut;
        }

        // optString gives an empty string for a missing key, which the isEmpty checks below treat
        // as no match.
        String userId = event.getAttributes().optString("user_id");
        // if the user is in black list, then not send.
        if (userBlackList != null) {
            if (!userId.isEmpty() && userBlackList.contains(userId)) {
                return false;
            }
        }

        String eventStr = event.getAttributes().optString("event");
        if (eventWhiteList != null) {
            if (!eventStr.isEmpty() && eventWhiteList.contains(eventStr)) {
                return true;
            }
        }

        String serviceName = event.getProperties().optString("service_name");
        if (serviceNameWhiteList != null) {
            if (!serviceName.isEmpty() && serviceNameWhiteList.contains(serviceName)) {
                return true;
            }
        }
        if (userWhiteList != null) {
            if (!userId.isEmpty() && userWhiteList.contains(userId)) {
                return true;
            }
        }

        return !isSampledOut;
    }
}
