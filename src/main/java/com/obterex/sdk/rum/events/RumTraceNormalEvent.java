/*
 * A RUM event whose caller-supplied map entries are copied into the base properties after the base
 * constructor runs, so a key already set there is replaced.
 */
package com.obterex.sdk.rum.events;

import java.util.Map;

import org.json.JSONException;

/**
 * A RUM event with optional properties of its own beside the common ones.
 */
public class RumTraceNormalEvent extends RumBaseEvent {
    public RumTraceNormalEvent(String eventName) {
        super(eventName);
    }

    public RumTraceNormalEvent(String eventName, Map<String, Object> params) {
        super(eventName);
        if (params == null) {
            return;
        }
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Stops at the first entry that put rejects; entries copied before it stay.
                properties.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
