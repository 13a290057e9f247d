/*
 * Checks the order of RumSampler's rules. The user black list drops an event first. Then the user,
 * event and service-name white lists let it through, and otherwise the sample decision applies.
 * The second test shows the decision is kept in local storage and drawn again only when the rate
 * changes.
 */
package com.obterex.sdk.rum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RumSamplerTest {
    private final RumSampler sampler = RumSampler.getInstance();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ContextUtils.initialize(activity, "2031", "key");
    }

    private RumTraceNormalEvent event(String name, String userId, String serviceName) {
        // The sampler judges each event for the current user's uid, so the uid is set before the
        // event is built.
        ContextUtils.getCurrentUser().setUid(userId);
        return new RumTraceNormalEvent(name, Collections.<String, Object>singletonMap("service_name", serviceName));
    }

    @Test
    public void blackListedUserIsDroppedBeforeAnyWhiteList() throws Exception {
        sampler.initialize(new JSONObject("{\"sample_rate\":0,\"user_black_list\":[\"100001\"],"
                + "\"user_white_list\":[\"100001\",\"100002\"],\"event_white_list\":[\"network_switch\"],"
                + "\"service_name_white_list\":[\"google-iab-request\"]}"));

        // User 100001 is on every white list, yet the black list still drops the event.
        assertFalse(sampler.isEventShouldBeSent(event("network_switch", "100001", "google-iab-request")));
        // User 100003 is on no user list, so the event white list lets network_switch through.
        assertTrue(sampler.isEventShouldBeSent(event("network_switch", "100003", "")));
        // This event passes by its service name alone.
        assertTrue(sampler.isEventShouldBeSent(event("service_monitorin", "100003", "google-iab-request")));
        // This event passes by the user white list.
        assertTrue(sampler.isEventShouldBeSent(event("app_foreground", "100002", "")));
        // No list matches, and sample_rate 0 drops the event.
        assertFalse(sampler.isEventShouldBeSent(event("app_foreground", "100003", "")));
    }

    @Test
    public void sampleDecisionIsKeptUntilTheRateChanges() throws Exception {
        JSONObject noneSampled = new JSONObject("{\"sample_rate\":0}");
        sampler.initialize(noneSampled);
        assertFalse(sampler.isEventShouldBeSent(event("app_foreground", "100003", "")));

        // A decision stored by an earlier launch at the same rate is used as it is.
        LocalStorageUtils.save("rum_is_sampled_out", false);
        sampler.initialize(noneSampled);
        assertTrue(sampler.isEventShouldBeSent(event("app_foreground", "100003", "")));

        // A new rate draws again: at 0 every user is sampled out.
        sampler.initialize(new JSONObject("{\"sample_rate\":1}"));
        sampler.initialize(noneSampled);
        assertFalse(sampler.isEventShouldBeSent(event("app_foreground", "100003", "")));
    }
}
