/*
 * Runs the RUM module as one shared instance: initialize reads app credentials, the log endpoint
 * and a cache threshold from a JSON config, sets up sampling and network-change tracking, and then
 * builds the RumEventQueue that holds outgoing events. Lifecycle callbacks save, restore and
 * force-flush that queue, and the trace helpers build RumTraceNormalEvent objects with fixed event
 * names and parameter maps. traceEvent gates entry to the queue: it does nothing until the queue
 * exists, and passes an event only when RumSampler allows it or it is a crash event. When the
 * backup-endpoint setting is present, the queue is created only after a ping of the endpoint host
 * answers.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ObterexRum extends BaseModule {

    /**
     * Event-name constants; traceEvent compares against CRASH_EVENT so that crashes bypass
     * sampling.
     */
    public class RumType {
        public static final String SERVER_MONITORING_EVENT = "service_monitorin";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String FOREGROUND_EVENT = "app_foreground";
        public static final String BACKGROUND_EVENT = "app_background";
        public static final String CRASH_EVENT = "app_crash_event";
    }

    private static final String LOG_TAG = "ObterexRum";
    private static final ObterexRum instance = new ObterexRum();
    /**
     * Stays null until initialize builds it, possibly later from the ping callback; the lifecycle
     * methods and traceEvent check it before use.
     */
    private RumEventQueue eventQueue;

    // for backup
    private String endpoint;
    /**
     * Set only when the config has log_server_url_backup; the ping callback swaps it into endpoint
     * when the host cannot be reached.
     */
    private String endPointBackUp = null;


    public static ObterexRum getInstance() {
        return instance;
    }


    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        try {
            // getString throws for any missing required key, which lands in the catch below, so no
            // queue is created.
            final String appId = config.getString("rum_app_id");
            final String appTag = config.getString("rum_app_tag");
            final String appKey = config.getString("rum_app_key");
            final String rumVersion = config.getString("rum_version");
            endpoint = config.getString("log_server_url");

            if (config.has("log_server_url_backup"))
            {
                endPointBackUp = config.getString("log_server_url_backup");
            }

            // The default threshold of 1 makes RumEventQueue send a request on every added event;
            // a configured cache_threshold batches that many events first.
            int temp = 1;
            if (config.has("cache_threshold"))
            {
                temp = config.getInt("cache_threshold");
            }
            final int threshold = temp;

            // optJSONObject yields null when sampling is absent; RumSampler then keeps its
            // defaults but still settles the user's sampling state.
            JSONObject samplingCfg = config.optJSONObject("sampling");
            RumSampler.getInstance().initialize(samplingCfg);

            NetworkChangeReceiver.initialize(ContextUtils.getCurrentActivity());

            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                String[] parts = endpoint.split("/");
                if (parts.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean success) {
                            // fall back to the backup endpoint when the host is unreachable
                            if (!success) {
                                endpoint = endPointBackUp;
                            }
                            // The queue exists only once the ping answers, so events given to
                            // traceEvent before then are dropped by its null check.
                            eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, threshold);
                            moduleInitialized = true;
                        }
                    }, parts[2]);
                }
            } else {
                eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, threshold);
                moduleInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM module initialize failed");
        }
    }


    @Override
    public void onPause() {
        if (eventQueue != null) {
            // trace the pause action, so that we can get the session duration.
            new RumTraceNormalEvent(RumType.BACKGROUND_EVENT).trace();
            // Persists the pending events and empties the in-memory queue; restore in onResume
            // reads them back.
            eventQueue.save();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Restored events are re-added before the foreground event, keeping them ahead in
            // queue order; re-adding can itself trigger a flush once the threshold is reached.
            eventQueue.restore();
            // trace the resume action, so that we can get the session duration.
            new RumTraceNormalEvent(RumType.FOREGROUND_EVENT).trace();
        }
    }

    @Override
    public void onStop() {
        if (eventQueue != null) {
            // On stop, pending events are sent rather than persisted.
            this.flush();
        }
    }

    public void flush() {
        eventQueue.forceFlush();
    }

    /**
     * Crash events pass even when RumSampler rejects them; any other event, including one with a
     * null or empty name, must pass the sampler.
     */
    public void traceEvent(RumBaseEvent event) {
        if (eventQueue != null
                && (RumSampler.getInstance().isEventShouldBeSent(event)
                || !TextUtils.isEmpty(event.eventName) && event.eventName.equals(RumType.CRASH_EVENT))) {
            eventQueue.add(event);
        }
    }

    /**
     * Builds the parameter map for a service-monitoring event, with current_state set to the
     * network type at trace time.
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("service_name", serviceName);
        params.put("http_url", httpUrl);
        params.put("http_status", httpStatus);
        params.put("http_latency", httpLatency);
        params.put("request_size", requestSize);
        params.put("response_size", responseSize);
        params.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        new RumTraceNormalEvent(RumType.SERVER_MONITORING_EVENT, params).trace();
    }

    /**
     * Same keys as the shorter overload, plus target user, request id, gameserver_id and the
     * request and received timestamps as given.
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize, String targetUserId, String reqId, String gs, long reqTimeStamp, long recTimeStamp) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("service_name", serviceName);
        params.put("http_url", httpUrl);
        params.put("http_status", httpStatus);
        params.put("http_latency", httpLatency);
        params.put("request_size", requestSize);
        params.put("response_size", responseSize);
        params.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        params.put("target_user_id", targetUserId);
        params.put("req_id", reqId);
        params.put("gameserver_id", gs);
        params.put("request_ts", reqTimeStamp);
        params.put("received_ts", recTimeStamp);
        new RumTraceNormalEvent(RumType.SERVER_MONITORING_EVENT, params).trace();
    }

    /**
     * Logs the transition and traces a network_switch event carrying the before and after states.
     */
    public void onNetworkChange(String sourceState, String currentState) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Network changed: " + sourceState + "-->" + currentState);
        HashMap<String, Object> params = new HashMap<>();
        params.put("source_state", sourceState);
        params.put("current_state", currentState);
        new RumTraceNormalEvent(RumType.NETWORK_EVENT, params).trace();
    }

    public void appForeGround() {
        new RumTraceNormalEvent(RumType.FOREGROUND_EVENT).trace();
    }

    public void appBackGround() {
        new RumTraceNormalEvent(RumType.BACKGROUND_EVENT).trace();
    }

    /**
     * params is passed through as given; the CRASH_EVENT name lets this event skip sampling in
     * traceEvent.
     */
    public void appCrashEvent(HashMap<String, Object> params) {
        new RumTraceNormalEvent(RumType.CRASH_EVENT, params).trace();
    }

}
