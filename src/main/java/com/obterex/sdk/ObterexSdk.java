/*
 * Installs the SDK from a bundled config asset, then builds its feature modules by reflection and
 * forwards game events and activity lifecycle calls to them. The public install decrypts game
 * credentials from the asset and picks one of two paths. The online path loads a remote config.
 * The offline path uses a preset config when there is no network. Either path ends in
 * modulesInitFormConfig, which fills enabledModules and sets sdkInstalled (full) or
 * sdkProInstalled (offline first activation). Lifecycle jobs that arrive before either flag is set
 * wait in jobQueue until installation drains it. onCreate must run before install, because install
 * reads the current activity that onCreate stores.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.internal.CrashCollectionHandler;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LibIOUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.PermissionUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SuperDialog;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields and methods are static, so this class holds process-wide SDK state, and every caller
 * shares the same module maps, flags and listeners.
 */
public class ObterexSdk implements Proguard {
	/**
	 * Passed to setGameLanguage, which turns each value into a language code through
	 * SystemUtil.getLanguageCode before applying it to the activity's resources.
	 */
	public enum ObterexLanguage {Arabic, Dutch, English, French, German, Indonesian, Italian, Japanese, Korean, Norwegian, Polish, Portuguese, Russian, SimplifiedChinese, Spanish, Swedish, Thai, TraditionalChinese, Turkish}
    /**
     * onSuccess fires after a config loads, and also right away when install is repeated after a
     * full install. onError receives ConfigFileNotExistError for any failure reading the asset,
     * ProConfigEmptyError, SdkNotInstall for a malformed config, or the config loader's own error.
     */
    public interface OnInstallSdkListener {
        void onSuccess();
        void onError(ObterexError error);
    }

    /**
     * Only one listener is kept, in the public field notificationListener. It is cleared when the
     * launch activity is destroyed.
     */
    public interface OnReceivePushNotificationListener {
        void onReceivePushNotification(String message, boolean inApp, String bulletin);


        void onPushNotificationClickBack(String message);
        void onPushRegisterReady(boolean clickBack, String response);
    }

    /**
     * Stored in marketingListener, replacing any earlier one. It is cleared along with the push
     * listener when the launch activity is destroyed.
     */
    public interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String type, String eventId, String payload);
    }

    private static final String SDK_NAME = "Obterex SDK for Android";
    private static final String SDK_VERSION = "3.3.0.0";
    /**
     * Holds lifecycle jobs submitted through runOrDelay while neither install flag is set.
     * runJobsInQueue empties it once modulesInitFormConfig sets a flag.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Keyed by the module name exactly as the config lists it. callApi lowercases the name before
     * looking it up, so callApi reaches a module only if its config name is already lower case.
     */
    private static final EnabledModules enabledModules = new EnabledModules();
    /**
     * Configs of modules that need a logged-in user, kept until logUserLogin or logNewUser builds
     * them. Entries are not removed afterwards, so each later login builds and initializes them
     * again and replaces the instances in enabledModules.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<>();
    /**
     * True after a config load that counts as a repeat activation. modulesInitFormConfig sets
     * exactly one of this flag and sdkProInstalled to true.
     */
    private static boolean sdkInstalled = false;
    /**
     * True after the preset offline config loaded on a first activation. netWorkChange then
     * reloads the remote config, which moves the SDK to sdkInstalled.
     */
    private static boolean sdkProInstalled = false;
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();
    /**
     * 5 * 60 * 1000 = 300000 ms. After a connection loss, this is how long checkHandler waits
     * before it broadcasts a network recheck.
     */
    private static final int RECYCLE_TIME = 5 * 60 * 1000;
    /**
     * Created and registered in onCreate, and unregistered when the launch activity is destroyed.
     * Each onCreate replaces the reference, so only the latest receiver gets unregistered.
     */
    private static NetWorkCallBackImp netWorkCallBack;
    private static IntentFilter intentFilter;
    /**
     * Set only by installOffLine. netWorkChange reuses it to report the result of the later online
     * reload.
     */
    private static OnInstallSdkListener mInstallListener;
    /**
     * The preset config text from the decrypted secret, used only when offline mode is on and the
     * network is down at install.
     */
    private static String preConfig;
    /**
     * Stays null when SystemUtil.getLanguageCode returns null. In that case setGameLanguage leaves
     * the locale unchanged.
     */
    public static String gameLanguageCode;
    public static OnReceivePushNotificationListener notificationListener;
    public static OnReceiveMarketingMessageListener marketingListener;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. Each
     * message broadcasts NETWORKCALL_ACTION, which the receiver registered in onCreate also
     * listens for, so the SDK triggers its own network recheck. A current activity must exist when
     * the message is delivered.
     */
    private static Handler checkHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.terminal(LogUtil.LogType.d,null,"suiyi","checkHandler in");
            Intent intent_network = new Intent(NetWorkCallBackImp.NETWORKCALL_ACTION);
            ContextUtils.getCurrentActivity().sendBroadcast(intent_network);
        }
    };
    /**
     * Set true when the launch activity starts and false when it stops. Other activities leave it
     * unchanged.
     */
    public static boolean isForeground;
    /**
     * Both social lists are stored and returned by reference, so changes made by a caller are seen
     * by every other reader.
     */
    private static List<String> SocialBindList = new ArrayList<>();
    private static List<String> SocialTypeList = new ArrayList<>();
    /**
     * Stored only when the device and the app's target SDK are both at API 23 or above.
     * Permissions are requested on every install call, before the repeat-install check.
     */
    private static ArrayList<String> extraPermission; // extra permissions requested during install

    /**
     * Called from onCreate on every launch. It re-initializes the crash collection singleton with
     * the given activity.
     */
    private static void crashHandler(Context context){
        CrashCollectionHandler crashHandler = CrashCollectionHandler.getInstance();
        crashHandler.init(context);
    }

    /**
     * Reads ddCommon.json as UTF-8 and decrypts its "secret" field into a JSON object holding
     * game_id, game_key and a preset config for each environment. It also registers an optional
     * backup config endpoint from platform.android.fpcs_url_backup. An empty preset for the chosen
     * environment selects the online install; a non-empty one selects the offline install. Any
     * exception, such as a missing asset or key or a failed decryption, ends in
     * ConfigFileNotExistError.
     */
    public static void install(ObterexSettings obterexSettings, OnInstallSdkListener listener) {
        // Sandbox turns on SDK logging before anything else runs, so the config parsing below is
        // logged too.
        if(obterexSettings.getEnviroment() == ObterexSettings.EnviromentType.Sandbox){
            LogUtil.setLOG(true);
        }
        // The activity stored by onCreate. If it is null, the asset read below throws and the
        // catch reports ConfigFileNotExistError.
        Activity context =  ContextUtils.getCurrentActivity();
        try{
            String config = LibIOUtils.toString(context.getAssets().open("ddCommon.json"), "UTF-8");
            String packageName = context.getPackageName();
            JSONObject jsonObject = new JSONObject(config);
            String secret = jsonObject.getString("secret");
            // The decryption key is the package name followed by two dots. For example, package
            // com.example.game gives the key "com.example.game..".
            String clearSecret = DeviceUtils.decryptAES(secret, String.format("%s%s", packageName, ".."));

            JSONObject secretJson = new JSONObject(clearSecret);
            String gameId =  secretJson.getString("game_id");
            String gameKey = secretJson.getString("game_key");

            JSONObject platformJson = jsonObject.getJSONObject("platform");
            JSONObject androidJson = platformJson.getJSONObject("android");
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,"androidJSON:"+androidJson.toString());
            // The backup block is optional, and so is each environment entry inside it. A missing
            // entry just leaves the backup endpoint unset.
            if(androidJson.has("fpcs_url_backup")){
                JSONObject configbackup = androidJson.getJSONObject("fpcs_url_backup");
                if(obterexSettings.getEnviroment() == ObterexSettings.EnviromentType.Sandbox){
                    if(configbackup.has("sandbox")){
                        String backUpFpcs = configbackup.getString("sandbox");
                        ObterexSdk.setConfigEndpointBackup(backUpFpcs);
                        LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"sandbox configbackup:"+configbackup);
                    }
                }else{
                    if(configbackup.has("production")){
                        String backUpFpcs = configbackup.getString("production");
                        ObterexSdk.setConfigEndpointBackup(backUpFpcs);
                        LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"production configbackup:"+configbackup);
                    }
                }
            }
            // getString throws if the key for the chosen environment is absent. The outer catch
            // turns that into ConfigFileNotExistError.
            String proConfig;
            if(obterexSettings.getEnviroment() == ObterexSettings.EnviromentType.Sandbox) {
                proConfig = secretJson.getString("proConfig_android_sandbox");
            }else{
                proConfig = secretJson.getString("proConfig_android_production");
            }
            if (TextUtils.isEmpty(proConfig)) {
                install(context, gameId, gameKey, obterexSettings, listener);
            } else {
                installOffLine(context,gameId,gameKey,obterexSettings,listener,proConfig);
            }
        }catch (Exception e){
            LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, e.getMessage());
            listener.onError(ObterexError.ConfigFileNotExistError);
        }

    }

    /**
     * Offline mode is switched on before the empty check, so it stays on even when this method
     * reports ProConfigEmptyError. The listener and preset config are kept for the later online
     * reload in netWorkChange.
     */
    private static void installOffLine(Activity context, String gameId, String gameKey, ObterexSettings obterexSettings, OnInstallSdkListener listener, String proConfig) {
        ContextUtils.setIsOffLineMode(true);
        if(TextUtils.isEmpty(proConfig)){
            listener.onError(ObterexError.ProConfigEmptyError);
            return;
        }
        mInstallListener = listener;
        preConfig = proConfig;
        install(context,gameId,gameKey,obterexSettings,listener);

    }

    /**
     * Runs both install paths. It initializes the shared context and runtime constants, then loads
     * a config and hands it to modulesInitFormConfig through the loader callback. A null listener
     * throws at once.
     */
    private static void install(Activity activity, final String gameId, final String gameKey, ObterexSettings obterexSettings, final OnInstallSdkListener listener) {
        if (listener == null) {
            throw new RuntimeException("exception:Funpluslistener is null");
        }

        // These values only feed the file log. A JSON error is printed and install continues.
        JSONObject logjson = new JSONObject();
        try{
            logjson.put("activity",activity.getLocalClassName());
            logjson.put("gameId",gameId);
            logjson.put("gameKey",gameKey);
            logjson.put("settings",obterexSettings.toJsonString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        if(extraPermission!=null&&extraPermission.size()>0){
            PermissionUtil.requestPermission(activity, extraPermission);
        }

        // Only the full flag blocks a repeat. While only sdkProInstalled is true, a second install
        // call goes through the whole sequence again.
        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            listener.onSuccess();
            return;
        }
        // ContextUtils must hold the activity and credentials before logging, the runtime
        // constants update and the config load, all of which run after it.
        ContextUtils.initialize(activity, gameId, gameKey);
        LogUtil.LogToFile(logjson.toString(),"install",LOG_TAG);
        RuntimeConstantsUtils.update(obterexSettings);
        LocalStorageUtils.saveFirstLaunchIfNeed();
        // The preset config is used only when offline mode is on and there is no network. With a
        // network, offline mode falls through to the remote load and is treated as a repeat
        // activation.
        if(ContextUtils.isOffLineMode()&&!SystemUtil.isNetworkConnected()){
            LogUtil.terminal(LogUtil.LogType.d,null,"network_change","!!!NetworkUtils.isNetWorkAvailable");
            SystemUtil.isNetWorkAvailable = false;
            ConfigUtils.loadConfig(preConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    boolean isFirstInstall=true;
                    // A missing sdk_inited key, or one that fails to parse, counts as a first
                    // activation. For example, {"sdk_inited": true} gives isFirstInstall false,
                    // and the full install path runs.
                    if(config.has("sdk_inited")){
                        try{
                            isFirstInstall = !config.getBoolean("sdk_inited");//sdk_inited == false means first activation
                        }catch (JSONException je){
                            je.printStackTrace();
                        }
                    }
                    modulesInitFormConfig(config,listener,isFirstInstall);
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                    listener.onError(error);
                }
            });


        }else {
            // The remote config always passes false, so a successful load here sets sdkInstalled.
            ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    modulesInitFormConfig(config,listener,false);
                }

                @Override
                public void onError(ObterexError error) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * First applies the optional log whitelist. Then it walks "modules" and builds each one by
     * reflection: modules that don't need a login are initialized and enabled, and the rest are
     * held in pendingModules. It reports a reopen from a push tap if one was saved, and finally
     * sets one install flag and drains queued jobs. Any exception outside the reflective lookup
     * ends in SdkNotInstall and leaves both flags unchanged.
     */
    private static void modulesInitFormConfig(JSONObject config, OnInstallSdkListener listener, boolean isFirstInstall) {
        try {
            if(config.has("config")){
                JSONObject configJson = config.getJSONObject("config");
                // The whitelist is first reset to false. It becomes true only when the device's
                // Android ID equals one of the entries, compared as strings. An empty ID never
                // matches.
                if(configJson!=null && configJson.has("log_white_list")){
                    JSONArray logWhiteList = configJson.getJSONArray("log_white_list");
                    String androidid = DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity());
                    // 是否在日志白名单中，使用androidid 标识
                    LogUtil.setInWhiteList(false);
                    if(!TextUtils.isEmpty(androidid)){
                        for(int i =0;i<logWhiteList.length();i++){
                            if(androidid.equals(logWhiteList.get(i).toString())){
                                LogUtil.setInWhiteList(true);
                                break;
                            }
                        }
                    }
                }
            }
            // "modules" is required. Each listed name must also exist as an object key in the
            // config. Otherwise getJSONObject throws, modules already handled stay enabled, and
            // the listener gets SdkNotInstall.
            JSONArray modules = config.getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                String module = modules.getString(i);
                JSONObject moduleConfig = config.getJSONObject(module);
                BaseModule moduleInstance = null;
                try {
                    // Only the four checked reflection exceptions are caught here. They skip that
                    // module and the loop continues. Other exceptions, such as a
                    // ClassCastException, reach the outer catch.
                    moduleInstance = getModuleByName(module);
                } catch (ClassNotFoundException e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, "DDOneSDK", module + " module init fail，check config again - ClassNotFoundException");
                } catch (NoSuchMethodException e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, "DDOneSDK", module + " module init fail，check config again - NoSuchMethodException");
                } catch (IllegalAccessException e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, "DDOneSDK", module + " module init fail，check config again - IllegalAccessException");
                } catch (InvocationTargetException e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, "DDOneSDK", module + " module init fail，check config again - InvocationTargetException");
                }
                if (moduleInstance != null) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, moduleInstance.getModuleName()+"not null");
                    // Modules that need a login are not initialized yet. onUserLogin or onNewUser
                    // initializes them from the stored config.
                    if (!moduleInstance.isUserLoginRequired()) {
                        moduleInstance.initialize(moduleConfig);
                        enabledModules.put(module, moduleInstance);
                    } else {
                        pendingModules.put(module, moduleConfig);
                    }
                }
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Obterex SDK version:%s\n Enabled modules: %s\n Pending modules: %s", SDK_VERSION, enabledModules.keySet(), pendingModules.keySet()));
            LogUtil.toServer(LogUtil.NetLogType.rum,String.format("Obterex SDK version:%s\n Enabled modules: %s\n Pending modules: %s", SDK_VERSION, enabledModules.keySet(), pendingModules.keySet()));
            // onCreate sets this flag when the app was opened from a push. It is reported once
            // through the messaging helper and then reset. If the reflective call throws, the
            // reset is skipped, so the report is tried again on the next config load.
            boolean pushOpen = LocalStorageUtils.retrieveBoolean("push_reback_open",false);
            if(pushOpen) {
                try {
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "pushOpen:" + pushOpen);
                    ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.caffeine.fcm.ObterexFcmHelper", "caffeinePushEventReport", new Class[]{String.class}, "open");
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "push back open");
                    LocalStorageUtils.wipe("push_reback_open");
                    LocalStorageUtils.save("push_reback_open", false);
                    pushOpen = LocalStorageUtils.retrieveBoolean("push_reback_open", false);
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "pushOpen:" + pushOpen);
                }catch (Exception eu){
                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("tag:%s\n,%s", LOG_TAG, eu.getMessage()));
                }
            }

            // On first activation the listener is told before the queued jobs run. On the full
            // path the queued jobs run first. Only the full path checks the game version.
            if(isFirstInstall){
                sdkProInstalled = true;
                sdkInstalled = false;
                listener.onSuccess();
                runJobsInQueue();
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            }else{
                // When sdkInstalled is already true, nothing here runs and the listener is not
                // called again. After an offline first activation sdkInstalled is false, so the
                // reload from netWorkChange still switches the SDK to full mode.
                if(!isSdkInstalled()){
                    sdkProInstalled = false;
                    sdkInstalled = true;
                    runJobsInQueue();
                    listener.onSuccess();
                    onNetWorkConnect(SystemUtil.isNetWorkAvailable);
                    checkGameVersion(config);
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "The configuration document is not in a well format.");
            e.printStackTrace();
            listener.onError(ObterexError.SdkNotInstall);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"The configuration error"+e.getMessage());
        }
    }

    /**
     * Runs only in the production environment. A missing or empty verified_version shows the
     * warning dialog. A one-entry list of "all" always passes. Otherwise the game's version name
     * must equal an entry exactly. For example, version "1.2.0" against ["1.1.0","1.2.0"] passes,
     * while "1.2" would not. Errors are only logged and never reach the install listener.
     */
    private static void checkGameVersion(JSONObject config) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK checkGameVersion。。。 ");
        String environment = RuntimeConstantsUtils.getEnvironment();
        try {
            if (environment.equals("production")) {
                JSONObject configJson = config.getJSONObject("config");
                if(!configJson.has("verified_version")){
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK not found verifiedVersion: " + configJson.toString());
                    showVersionAlter();
                }else{
                    JSONArray verifiedVersion = configJson.getJSONArray("verified_version");
                    String versionStr = DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity());
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK not found versionStr: " + versionStr);
                    if(verifiedVersion.length()==0){
                        showVersionAlter();
                    } else{
                        if(verifiedVersion.length()==1){
                            String each = verifiedVersion.getString(0);
                            // The "all" wildcard is honoured only as the single entry. In a longer
                            // list it is compared as a literal version name.
                            if(each.equals("all")){
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK verified_version: 验证通过, 白名单 ");
                            } else {
                                if(versionStr.equals(each)){
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK one verified_version: 验证通过 ");
                                } else {
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK one verified_version: 验证未通过！ ");
                                    showVersionAlter();
                                }
                            }
                        } else {
                            boolean isMatch = false;
                            // The loop keeps scanning after a match, which does not change the
                            // result.
                            for(int i=0;i < verifiedVersion.length(); ++i){
                                String each = verifiedVersion.getString(i);
                                if(versionStr.equals(each)){
                                    isMatch = true;
                                }
                            }
                            if(isMatch){
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK final verified_version: 验证通过 ");
                            }else{
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK final verified_version: 验证未通过！ ");
                                showVersionAlter();
                            }
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK verifiedVersion: " + verifiedVersion.toString());
                    }
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK checkGameVersion, environment = " + environment);
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "The configuration document is not in a well format.");
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"The configuration error"+e.getMessage());
        }
    }

    /**
     * The warning does not block anything: its button only logs, and the SDK stays installed and
     * usable.
     */
    private static void showVersionAlter() {
        SuperDialog.onDialogClickListener clickListener = new SuperDialog.onDialogClickListener(){
            @Override
            public void click(boolean OK, int id) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onDialogClickListener click cancel.");
            }
        };
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Obterex SDK showVersionAlter!!!! ");
        
        new SuperDialog(ContextUtils.getCurrentActivity())
                .setTitle("warning")
                .setContent("[obterex] the current version is under development. please contact the platform group to modify the status after the test is passed.")
                .setListener(clickListener)
                .show();
    }

    /**
     * The enum is mapped to a code and logged. The code is then applied as the locale of the
     * current activity's resources. zh_CN and zh_TW map to the Chinese locale constants that carry
     * a region. Any other code is used whole as the language of a new Locale.
     */
    public static void setGameLanguage(ObterexLanguage language) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setGameLanguage language code = " + language);
        gameLanguageCode = SystemUtil.getLanguageCode(language);
        JSONObject onjson = new JSONObject();
        try{
            onjson.put("language",gameLanguageCode);
            LogUtil.LogToFile(onjson.toString(),"setGameLanguage",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // A null code returns early, after the log entry is written but before any resources are
        // read.
        if (gameLanguageCode == null) {
            return;
        }

        Resources resources = ContextUtils.getCurrentActivity().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        if (gameLanguageCode.equals("zh_CN")) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (gameLanguageCode.equals("zh_TW")) {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            configuration.locale = new Locale(gameLanguageCode);
        }

        // updateConfiguration affects only the resources of the current activity. A current
        // activity is required, or the resources call above throws.
        resources.updateConfiguration(configuration, displayMetrics);

    }

    /**
     * Logs the URL and stores it in RuntimeConstantsUtils. install calls it while parsing the
     * asset, before any config is loaded.
     */
    public static void setConfigEndpointBackup(String backupurl) {
        JSONObject onjson = new JSONObject();
        try{
            onjson.put("endpointBackup",backupurl);
            LogUtil.LogToFile(onjson.toString(),"setConfigEndpointBackup",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        RuntimeConstantsUtils.setConfigEndpointBackup(backupurl);
    }


    /**
     * The listener replaces any previous one. It is cleared when the launch activity is destroyed,
     * so it has to be registered again after that activity is recreated.
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        notificationListener = listener;
    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        marketingListener = listener;
    }

    /**
     * Reports only the full flag. During an offline first activation it returns false, so
     * isModuleEnabled and callApi reject modules even though they are running.
     */
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }


    public static boolean isSdkProInstalled() {
        return sdkProInstalled;
    }

    /**
     * The first-launch record is written by LocalStorageUtils.saveFirstLaunchIfNeed during
     * install.
     */
    public static boolean isFirstLaunch() {
        return LocalStorageUtils.isFirstLaunch();
    }


// ***********************************************************************************************
//
// Module APIs
//
// ***********************************************************************************************

    private static BaseModule getModuleByName(String module)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        module = module.toLowerCase();
        // Example: "Bi" or "bi" becomes "com.obterex.sdk.bi.ObterexBi". The class must expose a
        // static getInstance() returning a BaseModule.
        String className = String.format("com.obterex.sdk.%s.Obterex%c%s", module, Character.toUpperCase(module.charAt(0)), module.substring(1));
        // getInstance is called with no arguments. A result that is not a BaseModule throws
        // ClassCastException, and an empty module name throws at charAt(0); neither is a declared
        // exception.
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Needs a full install as well as an exact, case-sensitive key match in enabledModules.
     */
    public static boolean isModuleEnabled(String module) {
        return isSdkInstalled() && enabledModules.containsKey(module);
    }

    /**
     * Also asks the enabled module itself whether the named helper is on. It is false whenever
     * isModuleEnabled would be false.
     */
    public static boolean isModuleHelperEnabled(String module, String helperName) {
        return isSdkInstalled() && enabledModules.containsKey(module) && enabledModules.get(module).isHelperEnabled(helperName);
    }


// ***********************************************************************************************
//
// Service APIs
//
// ***********************************************************************************************


    public static Object callApi(String apiName, Class paramTypes[], Object... params) {
        // apiName must be exactly "module.method". For example, "Bi.foo" resolves to module "bi"
        // and method "foo", while "a.b.c" or "foo" is rejected. The result is null for a bad name,
        // a disabled module or a reflection failure, which callers cannot tell apart from a method
        // that returns null.
        String[] tokens = apiName.split("\\.");
        if (tokens == null || tokens.length != 2) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), invalid api name: " + tokens);
            return null;
        }
        String moduleName = tokens[0].toLowerCase();
        String methodName = tokens[1];
        if (!ObterexSdk.isModuleEnabled(moduleName)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            return null;
        }
        Object result = null;
        try {
            result = ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, paramTypes, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * The target method must take (Bundle, ObterexCallback). Every failure reaches the callback as
     * ReflectionError, so callback must not be null.
     */
    public static void callApi(String apiName, Bundle params, ObterexCallback callback) {
        String[] tokens = apiName.split("\\.");
        if (tokens == null || tokens.length != 2) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), invalid api name: " + tokens);
            callback.onError(ObterexError.ReflectionError);
            return;
        }
        String moduleName = tokens[0].toLowerCase();
        String methodName = tokens[1];
        if (!ObterexSdk.isModuleEnabled(moduleName)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            callback.onError(ObterexError.ReflectionError);
            return;
        }
        try {
            // Looks up the method with the fixed parameter types (Bundle, ObterexCallback) on the
            // enabled module instance and passes params and the callback through.
            ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, new Class[]{Bundle.class, ObterexCallback.class}, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /**
     * Logs the uid and then runs onNewUser, which starts the session, builds the pending modules
     * and notifies every enabled module.
     */
    public static void logNewUser(String uid) {
        JSONObject onjson = new JSONObject();
        try{
            onjson.put("uid",uid);
            LogUtil.LogToFile(onjson.toString(),"logNewUser",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        onNewUser(uid);


    }

    /**
     * Logs the uid and then runs onUserLogin. Login-only modules become enabled from this call
     * onward.
     */
    public static void logUserLogin(String uid) {
        JSONObject onjson = new JSONObject();
        try{
            onjson.put("uid",uid);
            LogUtil.LogToFile(onjson.toString(),"logUserLogin",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        onUserLogin(uid);
    }

    /**
     * Modules hear about the logout before the session in ContextUtils ends, so they can still
     * read the session while handling it.
     */
    public static void logUserLogout() {
        LogUtil.LogToFile(null,"logUserLogout",LOG_TAG);
        onUserLogout();
    }

    /**
     * On loss, it marks the network unavailable and schedules a recheck broadcast after
     * RECYCLE_TIME; repeated losses schedule more messages. On reconnect during an offline first
     * activation, it reloads the remote config, which switches the SDK to full mode and calls the
     * stored install listener's onSuccess a second time. Either way the modules then get the new
     * connectivity state.
     */
    protected static void netWorkChange(boolean isConnect) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "netWorkChange");
        if(!isConnect) {
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "456onLost");
            checkHandler.sendEmptyMessageDelayed(0,RECYCLE_TIME);

        }else{
            SystemUtil.isNetWorkAvailable = true;
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onAvailable");
           if(isConnect&&ObterexSdk.isSdkProInstalled()){
               ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                   @Override
                   public void onSuccess(JSONObject config) {
                       modulesInitFormConfig(config,mInstallListener,false);
                   }

                   @Override
                   public void onError(ObterexError error) {
                       LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                      mInstallListener.onError(error);
                   }
               });
           }
        }
        onNetWorkConnect(isConnect);

    }

    /**
     * Returns early if the session has already started. Otherwise it creates a session ID when
     * none exists, and only if one now exists does it mark the session started and trace a session
     * start event, so a failed ID creation leaves it ready to retry.
     */
    public static void startGameServer() {
        Log.d(LOG_TAG, "startGameServer");
        LogUtil.LogToFile(null,"startGameServer",LOG_TAG);
        if (ObterexBi.isIsSessionStarted()){
            Log.d(LOG_TAG, "startGameServer return");
            return;
        }
        if (TextUtils.isEmpty(ContextUtils.getSessionId())) {
            ContextUtils.createSessionId();
        }
        if (!TextUtils.isEmpty(ContextUtils.getSessionId())){
            Log.d(LOG_TAG, "startGameServer sessionid!=null");
            ObterexBi.setIsSessionStarted(true);
            BiKpiSessionStartEvent session_start = new BiKpiSessionStartEvent();
            session_start.trace();
        }
    }

    /**
     * Only logs and changes no state.
     */
    public static void endGameServer() {
        Log.d(LOG_TAG, "endGameServer");
    }

    /**
     * The map is written into the log entry as a nested JSON string, then passed to ContextUtils
     * and every enabled module.
     */
    public static void logUserInfoUpdate(Map<String, String> userInfo) {
        JSONObject onjson = new JSONObject();
        try{
            onjson.put("userInfo",new JSONObject(userInfo).toString());
            LogUtil.LogToFile(onjson.toString(),"logUserInfoUpdate",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        onUserInfoUpdate(userInfo);
    }

    public static void logUserInfoUpdate(UserInfo userInfo) {
        JSONObject onjson = new JSONObject();
        try{
            onjson.put("userInfo",userInfo.toString());
            LogUtil.LogToFile(onjson.toString(),"logUserInfoUpdate",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        onUserInfoUpdate(userInfo);
    }

    /**
     * Forwarded right away, not through runOrDelay. Before install no modules are enabled, so
     * nothing receives the payment.
     */
    public static void logPayment(String orderId, String productId, String price, JSONObject customParams, JSONObject gameParams) {
        onPayment(orderId, productId, price, customParams, gameParams);
    }

    /**
     * The session starts first, then pending modules are built and enabled. If any module fails to
     * build, the loop stops and modules are not told about the new user.
     */
    private static void onNewUser(final String uid) {
        ContextUtils.startSession(uid);
        try {
            for (String module : pendingModules.keySet()) {
                BaseModule moduleInstance = getModuleByName(module);
                moduleInstance.initialize(pendingModules.get(module));
                enabledModules.put(module, moduleInstance);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            enabledModules.onNewUser(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike onNewUser, the finally block makes sure enabled modules get the login even if
     * building a pending module fails partway through.
     */
    private static void onUserLogin(String uid) {
        ContextUtils.startSession(uid);
        try {
            for (String module : pendingModules.keySet()) {
                BaseModule moduleInstance = getModuleByName(module);
                moduleInstance.initialize(pendingModules.get(module));
                enabledModules.put(module, moduleInstance);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            enabledModules.onUserLogin(uid);
        }

    }

    private static void onUserLogout() {
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    /**
     * Sent only to enabled modules. Pending modules miss connectivity changes until they are
     * built.
     */
    private static void onNetWorkConnect(boolean isConnect) {
        enabledModules.onNetWorkConnect(isConnect);
    }

    @Deprecated
    private static void onUserInfoUpdate(Map<String, String> userInfo) {
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    private static void onUserInfoUpdate(UserInfo userInfo) {
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    /**
     * Passes the payment straight to every enabled module; the SDK keeps no state for it.
     */
    private static void onPayment(final String orderId, final String productId, final String price,
                                  final JSONObject customParams, final JSONObject gameParams) {
        enabledModules.onPayment(orderId, productId, price, customParams, gameParams);
    }


// ***********************************************************************************************
//
// Lifecycle APIs
//
// ***********************************************************************************************

    static public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Must be called from the launch activity's onCreate, before install. It stores the
        // activity, starts crash collection and registers the network receiver and lifecycle
        // callbacks, which the destroy callback undoes. Each call registers a new receiver.
        ContextUtils.setCurrentActivity(activity);
        crashHandler(activity);
        // 注册 监听网络状态的广播
        intentFilter = new IntentFilter();
        // The filter also includes the SDK's own recheck action, which checkHandler broadcasts
        // after a connection loss.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(NetWorkCallBackImp.NETWORKCALL_ACTION);
        netWorkCallBack = new NetWorkCallBackImp();
        activity.registerReceiver(netWorkCallBack, intentFilter);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        Intent intent = activity.getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // A "google.sent_time" extra in the launch intent means the app was opened from a
                // push. The saved flag is reported later by modulesInitFormConfig.
                boolean fromPush = bundle.keySet().contains("google.sent_time");
                if(fromPush) {
                    LocalStorageUtils.save(activity,"push_reback_open", true);
                }else{
                    LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"not google push");
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"EXTAS IS NULL");
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"intent IS NULL");
        }
    }

    /**
     * Updates the current activity at once, but delivery to modules waits until install has set a
     * flag.
     */
    public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResult()");
        try {
            JSONObject onjson = new JSONObject();
            onjson.put("activity",activity.getLocalClassName());
            LogUtil.LogToFile(onjson.toString(),"onActivityResult",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        ContextUtils.setCurrentActivity(activity);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Delivery is held in jobQueue until an install flag is set, so early referrer broadcasts are
     * not lost.
     */
    static public void onInstallReferrerReceiver(final Context context, final Intent intent) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onInstallReferrerReceiver()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    /**
     * These five lifecycle methods do nothing. The same events come from lifecycleCallbacks, which
     * onCreate registers.
     */
    @Deprecated
    static public void onPause(Activity activity) {

    }

    @Deprecated
    static public void onResume(Activity activity) {

    }

    @Deprecated
    static public void onStop(Activity activity) {

    }

    @Deprecated
    static public void onStart(Activity activity) {

    }

    @Deprecated
    static public void onDestroy(Activity activity) {

    }



    /**
     * Each callback that acts first compares the activity's class name with
     * SystemUtil.getLaunchActivityName and ignores every other activity. An empty launch name
     * makes all of them return early.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityCreated()");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStarted()");
            String launchActivityName = SystemUtil.getLaunchActivityName();
            if(TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：return");

                return;
            }
            JSONObject onjson = new JSONObject();
            try{
                onjson.put("activity",activity.getLocalClassName());
                LogUtil.LogToFile(onjson.toString(),"onStart",LOG_TAG);
            }catch (JSONException e){
                e.printStackTrace();
            }
            // Each start of the launch activity sets the foreground flag and creates a new session
            // ID. Modules are told through runOrDelay.
            isForeground = true;
            ContextUtils.createSessionId();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexSdk onStart intent action =  "+activity.getIntent().getAction());
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onStart();
                }
            });
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()");
            String launchActivityName = SystemUtil.getLaunchActivityName();
            if(TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResumed()：return");
                return;
            }
            JSONObject onjson = new JSONObject();
            try{
                onjson.put("activity",activity.getLocalClassName());
                LogUtil.LogToFile(onjson.toString(),"onResume",LOG_TAG);
            }catch (JSONException e){
                e.printStackTrace();
            }
            // The foreground state in ContextUtils is updated at once, even while the module
            // notification is still queued.
            ContextUtils.setIsAppInForeground(true);
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onResume();
                }
            });
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityPaused()");
            String launchActivityName = SystemUtil.getLaunchActivityName();
            if(TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityPaused()：return");
                return;
            }
            JSONObject onjson = new JSONObject();
            try{
                onjson.put("activity",activity.getLocalClassName());
                LogUtil.LogToFile(onjson.toString(),"onPause",LOG_TAG);
            }catch (JSONException e){
                e.printStackTrace();
            }
            ContextUtils.setIsAppInForeground(false);
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onPause();
                }
            });
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStopped()：" + (activity!=null ? activity.getClass().getName() : "null"));
            String launchActivityName = SystemUtil.getLaunchActivityName();
            if(TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityStopped()：return");
                return;
            }
            JSONObject onjson = new JSONObject();
            try{
                onjson.put("activity",activity.getLocalClassName());
                LogUtil.LogToFile(onjson.toString(),"onStop",LOG_TAG);
            }catch (JSONException e){
                e.printStackTrace();
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onStop()");
            // The session ID is cleared inside the job. If the stop comes before install, the ID
            // stays until the queue drains.
            isForeground = false;
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onStop();
                    ContextUtils.clearSessionId();
                }
            });

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivitySaveInstanceState()");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying the launch activity dumps and clears the collected test log. It then
            // notifies modules and undoes everything onCreate registered. After this, onCreate
            // must run again before the SDK gets lifecycle or network events.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityDestroyed()：" + (activity!=null ? activity.getClass().getName() : "null"));
            String launchActivityName = SystemUtil.getLaunchActivityName();
            if(TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())){
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityDestroyed()：return");
                return;
            }
            JSONObject onjson = new JSONObject();
            try{
                onjson.put("activity",activity.getLocalClassName());
                LogUtil.LogToFile(onjson.toString(),"onDestroy",LOG_TAG);
                //test code for cp start通过广播发送日志
                JSONObject test = LogUtil.getLogMap();
                if(test!=null){
                    LogUtil.terminal(LogUtil.LogType.d,null,"apiTestPrint","mapcount123:"+test.length());
                    LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"send api process test broadcast");
                    // The test broadcast carries an empty JSON object as the file path, the game
                    // ID, type 1 and the app label. The label is left out if the package lookup
                    // fails.
                    Intent intent = new Intent("com.diandian.bitestswitch");
                    intent.addCategory("bitestswitch");
                    intent.putExtra("bi_test_file_path",new JSONObject().toString());
                    intent.putExtra("game_id",ContextUtils.getGameId());
                    try{
                        intent.putExtra("type",1);
                        intent.putExtra("game_name",activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(activity.getPackageName(),0)));
                    }catch (PackageManager.NameNotFoundException ne){
                        ne.printStackTrace();
                    }
                    activity.sendBroadcast(intent);
                    LogUtil.terminal(LogUtil.LogType.d,null,"apiTestPrint",test.toString());
                    LogUtil.clearLogSet();
                }
                //test code for cp end
            }catch (JSONException e){
                e.printStackTrace();
            }
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onDestroy();
                }
            });
            // Unregistering a receiver that is not registered throws, and that exception is
            // swallowed here so teardown continues.
            try{
                if(netWorkCallBack!=null) {
                    activity.unregisterReceiver(netWorkCallBack);
                }
            }catch (Exception e){

            }
            ContextUtils.setCurrentActivity(null);
            notificationListener = null;
            marketingListener = null;
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            // Removing pending rechecks matters because handleMessage uses the current activity,
            // which was just cleared.
            if(checkHandler!=null){
                if(checkHandler.hasMessages(0)) {
                    checkHandler.removeMessages(0);
                }
            }
        }
    };



    /**
     * A null job is ignored. Once either install flag is set, jobs run at once on the calling
     * thread. Before that, they wait in jobQueue until runJobsInQueue.
     */
    private static void runOrDelay(JobQueue.Job job) {
        if (job == null) {
            return;
        }
        if (isSdkInstalled() || isSdkProInstalled()) {
            job.run();
        } else {
            jobQueue.add(job);
        }

    }

    /**
     * Polls until the queue is empty, so jobs added while this runs are also run.
     */
    private static void runJobsInQueue() {
        JobQueue.Job job = null;
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    /**
     * Looks up the string resource "fp_versionInfo" in the app's package. A missing resource gives
     * ID 0, getString throws, and the method returns null.
     */
    public static String getVersionInfo(Context context) {
        String result = null;
        try {
            int id = context.getResources().getIdentifier("fp_versionInfo", "string", context.getPackageName());
            result = context.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isForeground() { return isForeground; }

    public static void setSocialBindList(List<String> list) {
        SocialBindList = list;
    }

    public static List<String> getSocialBindList() {
        return SocialBindList;
    }

    public static void setTypeList(List<String> list) {
        SocialTypeList = list;
    }

    public static List<String> getSocialTypeList() {
        return SocialTypeList;
    }

    /**
     * Must be called before install to take effect. On older devices or target SDKs the list is
     * ignored, and any earlier value is kept.
     */
    public static void setExtraPermission(Context context, ArrayList<String> permission){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                && context.getApplicationInfo().targetSdkVersion >=Build.VERSION_CODES.M ){

            extraPermission = permission;
        }else{
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"requestExtraPermission system version or targetsdkversion low 23");
        }

    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * The same constant appears in the enabled-module summary that modulesInitFormConfig logs.
     */
    public static String getSdkVersion(){
        return SDK_VERSION;
    }

}
