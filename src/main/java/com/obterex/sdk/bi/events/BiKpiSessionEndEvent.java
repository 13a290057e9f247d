package com.obterex.sdk.bi.events;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

/**
 * Throws UnRunSessionStartExcption, through the base constructor, when no session was started.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            // A JSON failure is only printed, and the event goes out without the length.
            properties.put("session_length", ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
