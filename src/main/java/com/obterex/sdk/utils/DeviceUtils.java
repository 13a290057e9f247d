package com.obterex.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that read device, app and OS facts and format them as strings. Most catch their
 * own exceptions and return null, "unknown" or a sentinel rather than throwing.
 */
public class DeviceUtils {
    private static final String LOG_TAG = "DeviceUtils";
    private static final String RESOLUTION_LOW = "low";
    private static final String RESOLUTION_MEDIUM = "medium";
    private static final String RESOLUTION_HIGH = "high";
    private static final String DEVICE_PHONE = "phone";
    private static final String DEVICE_TABLET = "tablet";
    private static final String UNKNOWN = "unknown";
    private static final String SCREEN_SMALL = "small";
    private static final String SCREEN_NORMAL = "normal";
    private static final String SCREEN_LARGE = "large";
    private static final String SCREEN_XLARGE = "xlarge";
    private static final String SCREEN_LONG = "long";
    private static final String OS_ANDROID = "android";

    /**
     * The literal 'Z' is followed by the Z pattern, so the output carries both a fixed "Z" and the
     * numeric offset, e.g. "2020-01-02T03:04:05Z+0800".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'Z";

    private static String googlePlayAdId;


    /**
     * Gets the package name of the current application.
     *
     * @return Name of the package, or null if the context is null
     */
    public static String getPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unable to get the package name of this application.");

            return null;
        }
    }

    /**
     * Gets the version name for the application. This is the user-facing
     * identifier.
     *
     * @return Version name of the application, or "unknown" if we are unable to
     * determine the version name
     */
    public static String getGameVersionName(Context context) {
        try {
            // A null context is caught by the broad catch below and yields "unknown" instead of
            // throwing.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return UNKNOWN;
    }

    /**
     * Gets the version code for the application. This is the internal code used
     * by Android.
     *
     * @return Version code of the application, or Integer.MIN_VALUE if we are
     * unable to determine the version code
     */
    public static int getGameVersionCode(Context context) {
        try {
            // Integer.MIN_VALUE is the failure sentinel, so callers can tell "unknown" apart from
            // any real version code.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Gets the device model name
     *
     * @return Device model name
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Gets the Android release version
     *
     * @return Android release version
     */
    public static String getOsVersion() {
        // Concatenating with "" turns a null RELEASE into the text "null" rather than a null
        // reference.
        return "" + Build.VERSION.RELEASE;
    }

    /**
     * Gets the language code of the given locale (ie. "en")
     *
     * @return The language code of the locale
     */
    public static String getLanguage(Locale locale) {
        String languageCode = locale.getLanguage();

        return languageCode;
    }

    /**
     * Gets the country code of the given locale (ie. "US")
     *
     * @return The country code of the locale
     */
    public static String getCountry(Locale locale) {
        String country = locale.getCountry();

        return country;
    }

    /**
     * Gets the screen resolution
     *
     * @return The screen resolution. Will return "low" if the density DPI is
     * less than 140. Will return "medium" if the density DPI is between 140
     * and 200. Will return "high" if the density DPI is greater than 200.
     * Will return "unknown" if the density DPI is 0.
     */
    public static String getScreenDensity(DisplayMetrics displayMetrics) {
        String resolution = UNKNOWN;
        // displayMetrics is not null-checked here, unlike the width and height getters, so a null
        // argument throws.
        int dpi = displayMetrics.densityDpi;

        // Bands: 0 is unknown, 1 to 139 is low, 140 to 200 inclusive is medium, and above 200 is
        // high. For example, 160 dpi gives "medium" and 240 gives "high".
        if (dpi == 0) {
            resolution = UNKNOWN;
        } else if (dpi < 140) {
            resolution = RESOLUTION_LOW;
        } else if (dpi > 200) {
            resolution = RESOLUTION_HIGH;
        } else {
            resolution = RESOLUTION_MEDIUM;
        }

        return resolution;
    }

    /**
     * Gets the screen width in pixels.
     *
     * @param displayMetrics The window's current DisplayMetrics
     * @return The screen width in pixels
     */
    public static String getDisplayWidth(DisplayMetrics displayMetrics) {
        if (displayMetrics == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unable to get the display width.");
            return null;
        }

        int displayWidth = displayMetrics.widthPixels;

        return "" + displayWidth;
    }

    /**
     * Gets the screen height in pixels.
     *
     * @param displayMetrics The window's current DisplayMetrics
     * @return The screen height in pixels
     */
    public static String getDisplayHeight(DisplayMetrics displayMetrics) {
        if (displayMetrics == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Unable to get the display height.");
            return null;
        }

        int displayHeight = displayMetrics.heightPixels;

        return "" + displayHeight;
    }

    /**
     * Reports whether the manifest declares the permission, not whether it has been granted. Any
     * failure returns false.
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    public static String dateFormat(long timestamp) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone and locale.
        SimpleDateFormat formatNowTime = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return formatNowTime.format(timestamp);
    }

    public static String getAndroidId(Context context) {
        String id = null;

        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Only a SecurityException is caught. A null WifiManager or WifiInfo throws a
     * NullPointerException out of this method.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            return info.getMacAddress();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String md5(String message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes the same
            // only where that charset matches.
            messageDigest.update(message.getBytes());

            return toHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encryptHmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256Hmac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        sha256Hmac.init(secretKey);

        // The result is Base64 of the lowercase hex text, not of the raw MAC bytes. A 32-byte MAC
        // becomes 64 hex characters, which become 88 Base64 characters.
        return Base64.encodeToString(toHex(sha256Hmac.doFinal(data.getBytes())).getBytes(), Base64.NO_WRAP);
    }

    /**
     * AES解密
     *
     * @param data 待解密内容
     * @param key  解密密钥
     * @return 解密后的内容
     */
    public static String decryptAES(String data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // 创建AESKey
        byte[] keyBytes = key.getBytes("UTF-8");
        // The key string is hashed with MD5 to get exactly 16 bytes, which selects AES-128
        // whatever the length of the key string.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        keyBytes = messageDigest.digest(keyBytes);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

        // "AES" with no mode or padding leaves both to the provider's default. The encrypting side
        // must use the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        // data must be hex text. The plaintext is decoded with the default charset.
        return new String(cipher.doFinal(toByte(data)));
    }

    private static String toHex(byte[] bytes) {
        // Signum 1 makes the bytes read as unsigned. The width bytes.length*2 keeps leading zeros,
        // e.g. {0x00,0x0f} gives "000f", not "f".
        BigInteger i = new BigInteger(1, bytes);

        return String.format("%0" + (bytes.length << 1) + "x", i);
    }

    private static byte[] toByte(String string) {
        // An odd-length input silently drops its last character. A non-hex pair throws a
        // NumberFormatException.
        int len = string.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; ++i) {
            result[i] = Integer.valueOf(string.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return result;
    }

    public static String getTotalMemory() {
        String str;
        try {
            RandomAccessFile memInfoFile = new RandomAccessFile("/proc/meminfo", "r");

            // Returns only the first line of /proc/meminfo, raw (normally the MemTotal line).
            str = memInfoFile.readLine();
            memInfoFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            str = null;
        }

        return str;
    }

    public static String getAvailableMemory(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            return Formatter.formatFileSize(context, memoryInfo.availMem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Samples total and process CPU jiffies 50 ms apart and returns the process share as a
     * percentage.
     */
    public static float getProcessCpuRate() {
        float totalCpuTimeBefore = getTotalCpuTime();
        float appCpuTimeBefore = getAppCpuTime();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            Thread.currentThread().interrupt();
        }

        float totalCpuTimeAfter = getTotalCpuTime();
        float appCpuTimeAfter = getAppCpuTime();

        // If the total did not change, or a read failed and returned 0, the divisor is 0 and the
        // result is NaN or Infinity.
        return 100.0F * (appCpuTimeAfter - appCpuTimeBefore) / (totalCpuTimeAfter - totalCpuTimeBefore);
    }

    public static long getTotalCpuTime() {
        String[] cpuInfos;
        long totalCpuTime = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")));
            String load = reader.readLine();
            reader.close();
            // The "cpu" line has two spaces after the label, so splitting on a single space leaves
            // an empty token at index 1. The counters therefore start at index 2.
            cpuInfos = load.split(" ");

            if (cpuInfos != null) {
                totalCpuTime = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
                        + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])
                        + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[7])
                        + Long.parseLong(cpuInfos[8]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalCpuTime;
    }

    public static long getAppCpuTime() {
        String[] cpuInfos;
        long appCpuTime = 0;
        try {
            int pid = android.os.Process.myPid();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/"
                    + pid + "/stat")));
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");

            if (cpuInfos != null) {
                // Indexes 13 to 16 are the utime, stime, cutime and cstime fields. They hold only
                // if the process name in field 2 contains no spaces.
                appCpuTime = Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
                        + Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appCpuTime;
    }

    public static String getSystemAvaialbeMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Depends on a current activity. A null activity throws a NullPointerException.
        ActivityManager am = (ActivityManager) ContextUtils.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);
        return formateFileSize(memoryInfo.availMem);
    }

    public static String formateFileSize(long size) {
        return Formatter.formatFileSize(ContextUtils.getCurrentActivity(), size);
    }

    public static String getCurrentTimeZone() {
        int rawOffset = TimeZone.getDefault().getRawOffset();

        return createGmtOffsetString(false, true, rawOffset);
    }

    private static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
        // Integer division truncates toward zero, so the sign is taken before splitting into hours
        // and minutes. For example, -19800000 ms gives -330 min, which prints as "-05:30".
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        // Left-pads to count digits. A value already that wide or wider gets no padding.
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * Gets the current device type
     * ie. "phone" or "tablet"
     *
     * @param layout screen layout of the device
     * @return {@link #UNKNOWN} if the layout cannot be recognized
     * {@link #DEVICE_PHONE} if the newfound layout matches
     * {@link #SCREEN_SMALL}, {@link #SCREEN_NORMAL}
     * {@link #DEVICE_TABLET} if the newfound layout matches
     * {@link #SCREEN_LARGE}, {@link #SCREEN_XLARGE}
     */
    public static String getDeviceType(int layout) {
        // Only the size bits count. Small and normal map to phone, large and xlarge map to tablet.
        switch (layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return DEVICE_PHONE;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return DEVICE_TABLET;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Gets the OS name
     * Ie. "android"
     *
     * @return "android"
     */
    public static String getOsName() {
        return OS_ANDROID;
    }

    /**
     * Gets the current screen orientation
     * ie "long" or "normal"
     *
     * @param layout screen layout of the device
     * @return {@link #UNKNOWN} if the layout cannot be recognized
     * {@link #SCREEN_LONG} if the newfound layout matches
     * {@link Configuration#SCREENLAYOUT_LONG_YES}
     * {@link #SCREEN_NORMAL} if the newfound layout matches
     * {@link Configuration#SCREENLAYOUT_LONG_NO}
     */
    public static String getScreenOrientation(int layout) {
        switch (layout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                return SCREEN_LONG;
            case Configuration.SCREENLAYOUT_LONG_NO:
                return SCREEN_NORMAL;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Gets the screen size
     * ie "small","normal","large", or "xlarge"
     *
     * @param orilayout screen layout of the device
     * @return {@link #UNKNOWN} if the layout cannot be recognized
     * {@link #SCREEN_SMALL} if the newfound layout matches
     * {@link Configuration#SCREENLAYOUT_SIZE_SMALL}
     * {@link #SCREEN_NORMAL} if the newfound layout matches
     * {@link Configuration#SCREENLAYOUT_SIZE_NORMAL}
     * {@link #SCREEN_LARGE} if the newfound layout matches
     * {@link Configuration#SCREENLAYOUT_SIZE_LARGE}
     * {@link #SCREEN_XLARGE} if the newfound layout matches
     * {@link Configuration#SCREENLAYOUT_SIZE_XLARGE}
     */
    public static String getScreenSize(int orilayout) {
        switch (orilayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SCREEN_SMALL;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return SCREEN_NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return SCREEN_LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return SCREEN_XLARGE;
            default:
                return UNKNOWN;
        }
    }
}
