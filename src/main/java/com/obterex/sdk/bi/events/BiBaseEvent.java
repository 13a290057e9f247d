/*
 * Builds one BI analytics event as two JSON objects. The attributes object holds the envelope:
 * event name, app id, data version, timestamp, session id and user id. The properties object holds
 * device, game-user and install details, which the constructor gathers from the context, device
 * and local-storage helpers. Subclasses call this constructor first and then add their own keys to
 * properties. trace() then either stores the serialized event in the local database or hands the
 * event to the BI singleton, and toString() nests properties inside attributes to produce the
 * payload.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BiBaseEvent {

    private static final String LOG_TAG = "BiBaseEvent";

    protected String eventName;
    protected JSONObject properties;
    protected JSONObject attributes;
    /**
     * The tag's suffix labels the database row when trace() stores the event offline.
     */
    protected EventTag eventTag;
    /**
     * Holds the same value as the ts attribute, as a long, so trace() can save it on the database
     * row; it stays 0 if building stops before it is assigned.
     */
    private long mts = 0;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        // A session_end event is rejected with the no-arg exception, which also logs, unless the
        // BI session has been started; no other event name is checked here.
        if ("session_end".equals(eventName) && !ObterexBi.isIsSessionStarted()) {
            throw new UnRunSessionStartExcption();
        }
        // Stays 0 unless a stored creation record matches the current uid; the new_user trace at
        // the end reports it either way.
        long newUserTimeStamps = 0L;
        Activity currentActivity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        // Each user field is null when no user is signed in, and that null selects the stored
        // fallbacks below.
        String fpid = (null == userInfo ? null : userInfo.getUid());
        String gameServerId = (null == userInfo ? null : userInfo.getGameServerId());
        String level = (null == userInfo ? null : userInfo.getLevel());
        String vipLevel = (null == userInfo ? null : userInfo.getVipLevel());
        String gameUserId = (null == userInfo ? null : userInfo.getGameUserId());
        // Joins version name and code with a dot, e.g. name 1.2 and code 34 give 1.2.34.
        String appVersion = DeviceUtils.getGameVersionName(currentActivity) + "." + DeviceUtils.getGameVersionCode(currentActivity);
        attributes = new JSONObject();
        properties = new JSONObject();
        // Any JSONException, including one from a malformed stored created_ts record, ends this
        // block early and leaves the later properties unset, but the event is still built.
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());
            long appLiveTime = SystemUtil.getAppLiveTime();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "bi ts :" + appLiveTime);
            // A non-positive live time falls back to wall-clock milliseconds, e.g. 0 becomes
            // System.currentTimeMillis().
            if (appLiveTime <= 0) {
                appLiveTime = System.currentTimeMillis();
            }
            attributes.put("ts", String.valueOf(appLiveTime));
            // Copied here so the offline database row carries the same time as the ts attribute.
            mts = appLiveTime;
            attributes.put("session_id", ContextUtils.getSessionId());
            if (!TextUtils.isEmpty(fpid)) {
                attributes.put("user_id", fpid);
            }
            properties.put("android_id", DeviceUtils.getAndroidId(currentActivity));
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("sdk_version", ObterexSdk.getSdkVersion());
            properties.put("data_from", "android_phone");
            String gaid = ObterexBi.getInstance().getGooglePlayAdId();
            if (!TextUtils.isEmpty(gaid)) {
                properties.put("gaid", gaid);
            }
            // Server id, level and VIP level each prefer the live user value, then the most
            // recently stored value; if neither exists the key is omitted.
            if (null != gameServerId) {
                properties.put("gameserver_id", gameServerId);
            } else {
                String recentServerId = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (null != recentServerId) {
                    properties.put("gameserver_id", recentServerId);
                }
            }
            if (null != level) {
                properties.put("level", level);
            } else {
                String recentLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (null != recentLevel) {
                    properties.put("level", recentLevel);
                }
            }
            if (null != vipLevel) {
                properties.put("vip_level", vipLevel);
            } else {
                String recentVipLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (null != recentVipLevel) {
                    properties.put("vip_level", recentVipLevel);
                }
            }
            properties.put("app_version", appVersion);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            // A language code set by the game overrides the one detected at runtime.
            if (ObterexSdk.gameLanguageCode == null) {
                properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
            } else {
                properties.put("lang", ObterexSdk.gameLanguageCode);
            }
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            // org.json's put with a null value removes the key, so game_user_id is absent when no
            // user is signed in.
            properties.put("game_user_id", gameUserId);

            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());
            properties.put("app_install_ts", firstInstallTime);
            // The stored created_ts value is a JSON record with fpid and created_ts fields; when
            // it is empty, install_ts becomes the first-launch timestamp.
            String userIdCreateTs = LocalStorageUtils.retrieve("created_ts","");
            if(TextUtils.isEmpty(userIdCreateTs)){
                properties.put("install_ts", LocalStorageUtils.getFirstLaunchTs());
            }else{
                JSONObject createTsJson = new JSONObject(userIdCreateTs);
                // The record counts only when its fpid matches the current uid; e.g. stored fpid
                // 42 with signed-in uid 42 uses its created_ts, while any other uid falls back to
                // the app install time.
                if(fpid!=null && fpid.equals(createTsJson.getString("fpid"))){
                    newUserTimeStamps = Long.parseLong(createTsJson.getString("created_ts"));
                    LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"userIdCreateTs:"+newUserTimeStamps);

                    // For new_user in offline mode, the earlier of the creation time and the first
                    // launch wins.
                    if( ContextUtils.isOffLineMode() && eventName.equals("new_user")){//如果是离线模式。还是以第一次启动为准
                        newUserTimeStamps = Math.min(newUserTimeStamps,LocalStorageUtils.getFirstLaunchTs());
                    }
                    properties.put("install_ts",String.valueOf(newUserTimeStamps));
                }else{
                    // A non-positive install time falls back to the current time.
                    properties.put("install_ts", String.valueOf(firstInstallTime > 0 ? firstInstallTime : System.currentTimeMillis()));
                }
            }

            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (null != timeZone) {
                properties.put("time_zone", timeZone);
            }
            String adjustId = null;
            // The helper is looked up by reflection so events still build when its module is
            // absent; any failure is logged and adid is left out.
            try {
                Class<?> cls = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object object = cls.newInstance();
                Method method = cls.getMethod("getAdjustId");
                adjustId = (String) method.invoke(object);
            } catch (Exception e) {
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        LogUtil.NetLogType.rum,
                        LOG_TAG, String.format("ADJUST module not support(%s)", e.getLocalizedMessage()));
            }
            if (!TextUtils.isEmpty(adjustId)) {
                properties.put("adid", adjustId);
            }
            properties.put("os_sdk_number", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // new_user events also emit a separate RUM trace carrying the creation timestamp (0 if no
        // record matched) and the fpid.
        if(eventName.equals("new_user")){
            Map<String, Object> data = new HashMap<>();
            data.put("created_ts", newUserTimeStamps);
            data.put("fpid", fpid);
            new RumTraceNormalEvent(eventName, data).trace();
        }
    }

    /**
     * Offline with no network or no signed-in uid, the event is stored in the database; otherwise
     * it goes straight to ObterexBi.
     */
    public void trace(){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"BI Trace event: " + eventName + ", attributes = " + attributes + ", properties = " + properties);
        UserInfo userInfo = ContextUtils.getCurrentUser();
        // The database path is taken only in offline mode and only when there is no network or no
        // uid; offline mode with both a network and a uid still sends directly.
        if(ContextUtils.isOffLineMode() && (!SystemUtil.isNetWorkAvailable || null==userInfo || TextUtils.isEmpty(userInfo.getUid())) ){
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"DB Trace event: " + eventName + ", attributes = " + attributes + ", properties = " + properties);
            BiBean biBean = new BiBean();
            // toString() merges properties into attributes, so the stored JSON is the full
            // payload.
            biBean.setBiJson(toString());
            biBean.setTimeStamp(mts);
            biBean.setTag(getEventTag().getTagSuffix());
            // fpid is left unset only when there is no user; an empty uid is still copied.
            if(null!=userInfo){
                biBean.setFpid(userInfo.getUid());
            }
            ObterexDBInstance.getInstance().addBiBean(biBean);
        }else{
            // The event object itself is passed on, not its serialized JSON.
            ObterexBi.getInstance().traceEvent(this);
        }


    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        // Properties are put into attributes in place under the key properties, so repeated calls
        // overwrite the same key; a JSONException yields an empty string.
        try {
            attributes.put("properties", properties);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return attributes.toString();
    }
}
