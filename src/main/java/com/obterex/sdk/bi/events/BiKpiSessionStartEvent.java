/*
 * A core-tagged "session_start" event carrying only what the base constructor sets.
 */
package com.obterex.sdk.bi.events;

public class BiKpiSessionStartEvent extends BiBaseEvent {
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
