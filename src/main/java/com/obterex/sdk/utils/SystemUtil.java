/*
 * Static device and app helpers: network checks through ConnectivityManager, a socket reachability
 * probe, package lookups, language codes, a server-aligned clock and a root check. Helpers that
 * take no context read ContextUtils.getCurrentActivity and answer null or false when it is null.
 * The clock pairs a server time saved by saveApkOpenTime with the device uptime at that moment, so
 * getAppLiveTime keeps advancing with elapsed time and is not moved by changes to the device
 * clock.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SystemUtil {
    /**
     * Connect timeout in milliseconds for ping; a host that does not accept within it counts as
     * not reached.
     */
    private static final int PING_TIMEOUT_MILLIS = 3000;
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    /**
     * Values returned by getNetworkState; NetworkChangeReceiver maps them to type names.
     */
    public static final int NETWORK_MOBILE = 5;

    /**
     * Last known network state; NetWorkCallBackImp and install keep it current.
     */
    public static boolean isNetWorkAvailable = true;

    /**
     * Server time saved at the last config load, and the uptime it was saved at.
     */
    private static long apkOpenTime;
    /**
     * elapsedRealtime counts uptime including deep sleep, so the difference from it is unaffected
     * by changes to the wall clock.
     */
    private static long apkOpenElapsed;

    public interface pingCallBack {
        void connect(boolean flag);
    }

    /**
     * Tries a TCP connection to host, which may carry ":port" (80 when it does not), on a worker
     * thread, and reports from that thread whether it was accepted.
     */
    public static void ping(final pingCallBack callBack, final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reached;
                // The last colon splits "host:8080" into name and port 8080; a non-numeric port
                // throws inside the try and is reported as not reached.
                int colon = host.lastIndexOf(':');
                try (Socket socket = new Socket()) {
                    String name = colon < 0 ? host : host.substring(0, colon);
                    int port = colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1));
                    socket.connect(new InetSocketAddress(name, port), PING_TIMEOUT_MILLIS);
                    reached = true;
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, "ping", host + " not reached: " + e);
                    reached = false;
                }
                callBack.connect(reached);
            }
        }).start();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo(ContextUtils.getCurrentActivity());
        return info != null && info.isConnected();
    }

    /**
     * 0 no network, 1 wifi, 5 mobile.
     */
    public static int getNetworkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any connected type other than wifi, ethernet included, counts as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Class name of the app's launcher activity, or null when it cannot be found.
     */
    public static String getLaunchActivityName() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return null;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    public static String getLanguageCode(ObterexSdk.ObterexLanguage language) {
        switch (language) {
            case Arabic: return "ar";
            case Dutch: return "nl";
            case English: return "en";
            case French: return "fr";
            case German: return "de";
            case Indonesian: return "id";
            case Italian: return "it";
            case Japanese: return "ja";
            case Korean: return "ko";
            case Norwegian: return "no";
            case Polish: return "pl";
            case Portuguese: return "pt";
            case Russian: return "ru";
            // The Chinese variants carry a region after an underscore, unlike the other plain
            // language codes.
            case SimplifiedChinese: return "zh_CN";
            case Spanish: return "es";
            case Swedish: return "sv";
            case Thai: return "th";
            case TraditionalChinese: return "zh_TW";
            case Turkish: return "tr";
            // Languages without a case here give null.
            default: return null;
        }
    }

    public static boolean isAppInstall(String packageName) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void saveApkOpenTime(long serverTime) {
        apkOpenTime = serverTime;
        // Uptime is recorded with the server time so getAppLiveTime can add only the time passed
        // since.
        apkOpenElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * The saved server time moved on by the uptime since; 0 before any was saved.
     */
    public static long getAppLiveTime() {
        if (apkOpenTime <= 0) {
            return 0;
        }
        // E.g. 1,000,000 saved at uptime 50,000; at uptime 80,000 this gives 1,030,000.
        return apkOpenTime + SystemClock.elapsedRealtime() - apkOpenElapsed;
    }

    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getTimeFromTs(long ts) {
        // Formats in the device's default time zone; Locale.US fixes only the digits and symbols.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(ts);
    }

    public static boolean isRoot() {
        // Checks only these fixed paths and returns true on the first that exists.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
