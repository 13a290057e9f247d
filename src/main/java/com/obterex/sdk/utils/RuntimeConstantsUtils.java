/*
 * Static settings shared across the SDK: update copies environment, config version, endpoint and
 * platform from ObterexSettings, keeping the current defaults for any left null or empty. The
 * backup endpoint, the backup flag and the passport endpoint are not touched by update and change
 * only through their setters.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;

import com.obterex.sdk.ObterexSettings;

import java.util.Locale;

/**
 * Values fixed at install from ObterexSettings, plus the endpoints learnt at run time.
 */
public class RuntimeConstantsUtils {
    private static final String CONFIG_ENDPOINT_PRODUCTION = "https://fpcs.obterex.com/client_config/";
    private static final String CONFIG_ENDPOINT_SANDBOX = "https://fpcs-sandbox.obterex.com/client_config/";
    private static final String DEFAULT_CONFIG_VERSION = "4.0";

    private static String environment = "production";
    private static String configVersion = DEFAULT_CONFIG_VERSION;
    private static String configEndpoint;
    private static String configEndpointBackup;
    private static boolean useBackup = false;
    private static String platform = ObterexSettings.PlatformType.android.name();
    private static String passportClientEndpoint;

    public static void update(ObterexSettings settings) {
        if (settings.getEnviroment() != null) {
            // The enum name is lowercased, e.g. a constant named SANDBOX yields "sandbox", the
            // form getConfigEndpoint compares against.
            environment = settings.getEnviroment().name().toLowerCase();
        }
        if (!TextUtils.isEmpty(settings.getConfigVersion())) {
            configVersion = settings.getConfigVersion();
        }
        // Unlike the other fields this one is always overwritten, so settings without an endpoint
        // clear any earlier one and getConfigEndpoint falls back to the built-in addresses.
        configEndpoint = settings.getConfigEndpoint();
        if (settings.getPlatformType() != null) {
            platform = settings.getPlatformType().name();
        }
    }

    /**
     * "production" or "sandbox".
     */
    public static String getEnvironment() {
        return environment;
    }

    public static String getConfigVersion() {
        return configVersion;
    }

    /**
     * The endpoint set in ObterexSettings, else the config centre of the given environment.
     */
    public static String getConfigEndpoint(String env) {
        if (!TextUtils.isEmpty(configEndpoint)) {
            return configEndpoint;
        }
        // Any value other than "sandbox", including null, selects production.
        return "sandbox".equals(env) ? CONFIG_ENDPOINT_SANDBOX : CONFIG_ENDPOINT_PRODUCTION;
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    public static void setConfigEndpointBackup(String backup) {
        configEndpointBackup = backup;
    }

    public static boolean isUseBackup() {
        return useBackup;
    }

    public static void setUseBackup(boolean use) {
        useBackup = use;
    }

    public static String getPlatform() {
        return platform;
    }

    /**
     * The device language, e.g. "en".
     */
    public static String getLanguageCode() {
        // Reads the default locale on each call, so later changes to it are followed.
        return Locale.getDefault().getLanguage();
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static void setPassportClientEndpoint(String endpoint) {
        passportClientEndpoint = endpoint;
    }
}
