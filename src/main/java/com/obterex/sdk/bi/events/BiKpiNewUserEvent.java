/*
 * A core-tagged "new_user" event carrying only what the base constructor sets.
 */
package com.obterex.sdk.bi.events;

public class BiKpiNewUserEvent extends BiBaseEvent {
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
