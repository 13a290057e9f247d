/*
 * Builds a real-user-monitoring event as two JSON objects, both filled once in the constructor.
 * Attributes carry identity and timing fields: app id, data version, event name, device id,
 * timestamp, session id and user id. Properties carry app, SDK, device, OS, IP and carrier
 * details. Every value is read from static state in ContextUtils, RumEventQueue and the device
 * helpers at construction time, so the event reflects whichever activity, user and session are
 * current then. trace() logs both objects and passes the event to the ObterexRum singleton, and
 * toString() nests properties inside attributes to form one JSON payload.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RumBaseEvent {
    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();
    protected JSONObject attributes;
    protected JSONObject properties;
    public String eventName;

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        String userId = userInfo == null ? null : userInfo.getUid();
        // The version name and code are joined with a dot, so name 1.2.0 and code 45 give
        // 1.2.0.45.
        String appVersion = (DeviceUtils.getGameVersionName(activity) + "."
                + DeviceUtils.getGameVersionCode(activity));
        attributes = new JSONObject();
        properties = new JSONObject();
        try {
            attributes.put("app_id", RumEventQueue.getAppId());
            attributes.put("data_version", RumEventQueue.getRumVersion());
            attributes.put("event", eventName);
            attributes.put("rum_id", DeviceUtils.getAndroidId(activity));
            // Prefer the app live time; fall back to the current time as a string
            long liveTimeTs = SystemUtil.getAppLiveTime();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum ts :" + liveTimeTs);
            // A positive live time is stored as a number, but the fallback is the current epoch
            // millis as a string, so readers of ts can meet either JSON type.
            attributes.put("ts", liveTimeTs > 0 ? liveTimeTs : "" + System.currentTimeMillis());
            attributes.put("session_id", ContextUtils.getSessionId());
            // With org.json, putting a null value removes the key, so user_id is simply absent
            // when no user or uid is known.
            attributes.put("user_id", userId);
            properties.put("app_version", appVersion);
            properties.put("sdk_version", ObterexSdk.getSdkVersion());
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("android_id", DeviceUtils.getAndroidId(activity));
            properties.put("ip", ContextUtils.getExternalIp());
            String carrierName = NetworkChangeReceiver.getCarrierName(activity);
            // The carrier is recorded only when the network state is mobile and the name is
            // non-empty; otherwise the key is left out.
            if (SystemUtil.getNetworkState(activity) == SystemUtil.NETWORK_MOBILE && !TextUtils.isEmpty(carrierName)) {
                properties.put("carrier", carrierName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trace() {
        LogUtil.terminal(LogUtil.LogType.d, null, RumBaseEvent.LOG_TAG, "RUM Trace event: " + eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString());

        ObterexRum.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        try {
            // This writes properties into the attributes object itself, so after the first call
            // getAttributes() also returns a nested properties key.
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
