/*
 * Loads the game's configuration set, keeps the latest copy in a static field, and caches it in
 * local storage with a meta id built from the game id, environment, config version and game
 * version. Both loadConfig variants first compute that meta id. When a backup endpoint exists,
 * they ping the primary endpoint's host and switch RuntimeConstantsUtils to the backup if the ping
 * fails. They then use the cached set when its meta id matches, and otherwise take the set from
 * another source. The first variant fetches through loadRemoteConfig, which posts a signed request
 * and saves the result for later launches, while the second decrypts a set supplied by the caller.
 * Results reach an OnLoadConfigListener, whose onSuccess can fire twice in one first-variant load:
 * once from the cache and again from the refresh.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {
    private static final String KEY_CONFIG_META_ID = "config_meta_id";
    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();
    private static final String KEY_CONFIG = "config_set";
    private static String configMetaID;
    private static JSONObject configSet;


    /**
     * The method is synchronized on ConfigUtils.class, and the ping wait below uses that same
     * monitor; wait() releases it so the ping callback can enter its own synchronized block.
     */
    public static synchronized void loadConfig(final OnLoadConfigListener listener) {
        try {
            final String configMetaIDCache = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            final String configSetCache = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            // Stored in the static field because the network response handler later saves this
            // value as the cache's meta id.
            configMetaID = ConfigUtils.getConfigMetaID(
                    ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            String backEndPoint = RuntimeConstantsUtils.getConfigEndpointBackup();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "configbackup:" + backEndPoint);
            // Without a backup endpoint no ping is made, and the endpoint choice in
            // loadRemoteConfig depends on whatever useBackup flag is already set.
            if (!TextUtils.isEmpty(backEndPoint)) {
                String url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] strArray = url.split("/");
                if (strArray.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean flag) {
                            if (!flag) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "connect:" + flag);
                                // A failed ping switches later loadRemoteConfig calls to the
                                // backup endpoint; nothing in this class sets the flag back.
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            // Wakes the thread parked in the wait below; taking the class monitor
                            // is required before notifyAll.
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    }, strArray[2]);
                    synchronized (ConfigUtils.class) {
                        try {
                            // The loading thread resumes after the callback's notifyAll or on
                            // interruption, which is only logged before loading continues.
                            ConfigUtils.class.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The cache is used only when the current meta id is non-null, both cached values
            // exist and the stored meta id equals the current one; a changed game version, for
            // example, changes the digest and forces a remote load.
            if (!(ConfigUtils.configMetaID != null && configMetaIDCache != null && configSetCache != null && ConfigUtils.configMetaID.equals(configMetaIDCache))) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loadRemoteConfig");
                loadRemoteConfig(listener);
            } else {
                configSet = new JSONObject(configSetCache);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                // The cached set is delivered at once, and the remote refresh that follows may
                // deliver a second, newer set to the same listener.
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config from cache success");
                // Refresh the cached config from the server
                loadRemoteConfig(listener);
            }
        } catch (JSONException e) {
            // A cached set that fails to parse is discarded in favour of a remote load.
            e.printStackTrace();
            loadRemoteConfig(listener);
        }
    }

    /**
     * Variant for a caller-supplied encrypted config set: the supplied set is used only when the
     * cache does not match, and this path never requests the config from the server or writes the
     * cache.
     */
    public static synchronized void loadConfig(final String configSetCipher, final OnLoadConfigListener listener) {

        try {
            final String configMetaIDCache = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            final String configSetCache = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            configMetaID = ConfigUtils.getConfigMetaID(
                    ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            String backEndPoint = RuntimeConstantsUtils.getConfigEndpointBackup();
            if (!TextUtils.isEmpty(backEndPoint)) {
                String url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] strArray = url.split("/");
                if (strArray.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean flag) {
                            if (!flag) {
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    }, strArray[2]);
                    synchronized (ConfigUtils.class) {
                        try {
                            ConfigUtils.class.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (!(ConfigUtils.configMetaID != null && configMetaIDCache != null && configSetCache != null && ConfigUtils.configMetaID.equals(configMetaIDCache))) {
                // The supplied cipher is decrypted by DeviceUtils.decryptAES with the game key set
                // in ContextUtils.
                String configSetDe = DeviceUtils.decryptAES(configSetCipher, ContextUtils.getGameKey());
                // The check is a plain substring test, so a production run rejects any decrypted
                // text containing "sandbox" anywhere, and the next check does the reverse.
                if (RuntimeConstantsUtils.getEnvironment().equals("production") && configSetDe.contains("sandbox")) {
                    listener.onError(ObterexError.ProConfigWrongEnviroment);
                    return;
                }
                if (RuntimeConstantsUtils.getEnvironment().equals("sandbox") && configSetDe.contains("production")) {
                    listener.onError(ObterexError.ProConfigWrongEnviroment);
                    return;
                }
                configSet = new JSONObject(configSetDe);
                // sdk_inited is false on this path and true on the cache path, letting the
                // listener tell which source the set came from.
                configSet.put("sdk_inited",false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load pro config from success");
            } else {
                configSet = new JSONObject(configSetCache);
                configSet.put("sdk_inited",true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config from cache success");

            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(ObterexError.ProConfigEmptyError);
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, ObterexError.ProConfigEmptyError.toJsonString());
        }

    }

    /**
     * The meta id is the DeviceUtils.md5 digest of the dash-joined values, e.g.
     * 42-sandbox-4.0-1.2.0.
     */
    private static String getConfigMetaID(String gameId, String env, String cfgVer, String gVer) {
        return DeviceUtils.md5(String.format("%s-%s-%s-%s", gameId, env, cfgVer, gVer));
    }

    /**
     * Posts the request parameters with an auth header built by makeSignature and handles the
     * reply asynchronously through NetworkUtils.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        Activity activity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("version", configVersion);
        parameters.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gver = DeviceUtils.getGameVersionName(activity);
        // An empty version name is sent as 0.0.1 so the server always receives a game version.
        parameters.put("game_version", TextUtils.isEmpty(gver) ? "0.0.1" : gver);
        parameters.put("android_id", DeviceUtils.getAndroidId(activity));
        parameters.put("device", RuntimeConstantsUtils.getPlatform());
        // This string is used only for the log line below; the request is built from the map
        // itself.
        String json = parameters.toString();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Request for game config, parameters: " + json);
        String configurationEndpoint = null;
        if (RuntimeConstantsUtils.isUseBackup()) {
            configurationEndpoint = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            configurationEndpoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Request for game config, url: " + configurationEndpoint);
        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, configurationEndpoint, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 1) {
                                // For config versions 4.0 and 3.0, config_set is an encrypted
                                // string accompanied by a server timestamp; for any other version
                                // it is a plain JSON object.
                                if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {
                                    String configSetCipher = response.getString("config_set");
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "cipher:" + configSetCipher);
                                    long timeStamp = response.getLong("ts");
                                    // The server ts becomes the saved open time when positive;
                                    // otherwise the local clock is used.
                                    SystemUtil.saveApkOpenTime(timeStamp > 0 ? timeStamp : System.currentTimeMillis());
                                    String configSetDe = DeviceUtils.decryptAES(configSetCipher, ContextUtils.getGameKey());
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "config response" + configSetDe);
                                    configSet = new JSONObject(configSetDe);
                                } else {
                                    configSet = response.getJSONObject(KEY_CONFIG);
                                }
                                // The cache and its meta id are written only after a status-1
                                // response has been parsed, so a failed fetch leaves the previous
                                // cache intact.
                                LocalStorageUtils.save(KEY_CONFIG, configSet.toString());
                                // This reads the static field when the response arrives, so it
                                // holds the meta id from the most recent loadConfig call.
                                LocalStorageUtils.save(KEY_CONFIG_META_ID, configMetaID);
                                listener.onSuccess(configSet);
                            } else {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Invalid configuration response: " + response);
                                listener.onError(ObterexError.InvalidConfigRequestData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ObterexError.FailedToParseConfig);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "load config error:" + error.getMessage());
                // On a network error, any cached set is delivered regardless of whether its meta
                // id matches the current game and environment.
                String configSetCached = LocalStorageUtils.retrieve(KEY_CONFIG, null);
                if (configSetCached != null) {
                    try {
                        configSet = new JSONObject(configSetCached);
                        listener.onSuccess(configSet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(ObterexError.FailedToConnectToConfigServer);
                    }
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Can neither load config from server nor load config from local cache");
                    listener.onError(ObterexError.FailedToConnectToConfigServer);
                }
            }
        });
        // The signature covers exactly the map being sent, so the parameters must not change after
        // this point.
        String auth = makeSignature(parameters);
        request.setAuth(auth);
        NetworkUtils.add(request);
    }


    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Parameter values are concatenated in key order, each followed by '#', then the game key is
     * appended and the whole string is hashed with DeviceUtils.md5; keys themselves are not
     * included. For {b:2, a:1} the hashed input is 1#2# plus the key, and the result is "FP
     * <gameId>:<digest>".
     */
    public static String makeSignature(Map<String, String> params) {
        String signature = "";
        TreeSet<String> treeSet = new TreeSet<String>(params.keySet());
        Iterator it = treeSet.iterator();
        while (it.hasNext()) {
            signature += params.get(it.next()) + "#";
        }
        signature += ContextUtils.getGameKey();
        String result = "FP " + ContextUtils.getGameId() + ":" + DeviceUtils.md5(signature);
        return result;
    }

    public interface OnLoadConfigListener {
        void onSuccess(JSONObject configSet);

        void onError(ObterexError error);
    }
}
