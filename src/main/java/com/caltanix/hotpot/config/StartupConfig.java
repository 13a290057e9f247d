/*
 * Loads app identifiers, a server host, a package version and four SDK on/off flags from Android
 * string and boolean resources into static fields. Other code can then read them through static
 * getters without holding a Context. init must run before any getter; until then the string
 * getters return null and the flags return false.
 */
package com.caltanix.hotpot.config;

import android.content.Context;
import android.content.res.Resources;

import com.hotpot.jrtt.R;

/**
 * Holds only static state, so every caller in the process sees the values from the most recent
 * init.
 */
public class StartupConfig {
    private static String appID;
    private static String codeID;
    private static String serverHost;
    private static String packageVer;
    private static boolean sdkDdCnEnabled;
    private static boolean sdkDdMlEnabled;
    private static boolean sdkTtEnabled;
    private static boolean sdkAppLogEnabled;

    /**
     * Every call re-reads all eight resources and overwrites every field, so the getters reflect
     * the resources of the Context passed last.
     */
    public static void init(Context context) {
        Resources resources = context.getResources();
        appID = resources.getString(R.string.AppID);
        codeID = resources.getString(R.string.CodeID);
        serverHost = resources.getString(R.string.ServerHost);
        packageVer = resources.getString(R.string.PackageVer);

        sdkDdCnEnabled = resources.getBoolean(R.bool.SdkDdCnEnabled);
        sdkDdMlEnabled = resources.getBoolean(R.bool.SdkDdMlEnabled);
        sdkTtEnabled = resources.getBoolean(R.bool.SdkTtEnabled);
        sdkAppLogEnabled = resources.getBoolean(R.bool.SdkAppLogEnabled);
    }

    public static String getAppID() {
        return appID;
    }

    public static String getCodeID() {
        return codeID;
    }

    public static String getServerHost() {
        return serverHost;
    }

    public static String getPackageVer() {
        return packageVer;
    }

    public static boolean isSdkDdCnEnabled() {
        return sdkDdCnEnabled;
    }

    public static boolean isSdkDdMlEnabled() {
        return sdkDdMlEnabled;
    }

    public static boolean isSdkTtEnabled() {
        return sdkTtEnabled;
    }

    public static boolean isSdkAppLogEnabled() {
        return sdkAppLogEnabled;
    }
}
