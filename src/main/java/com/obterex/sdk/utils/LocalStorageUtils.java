/*
 * Stores SDK state as key/value pairs in a single private SharedPreferences file, so every method
 * here reads and writes the same store. Most methods get their Context from
 * ContextUtils.getCurrentActivity(), so that activity must be available before they are called.
 * Only the three-argument save takes an explicit Context. The typed retrieve methods fall back to
 * the caller's default when a key is missing or holds a different type. The helpers above them are
 * built only from save, retrieve and retrieveBoolean/retrieveLong: a GUID created once, a
 * first-launch flag with its timestamp, and serialized objects kept as Base64 strings.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Thin wrapper over the private SharedPreferences file "com.obterex.sdk". Writes use commit(),
 * which is synchronous.
 */
public class LocalStorageUtils {
    private static final String PREF_NAME = "com.obterex.sdk";

    /**
     * The private keys are used only by the helpers in this class. The two public keys can also be
     * used by other classes.
     */
    private static final String KEY_GUID = "guid";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";
    public static final String KEY_UID_CREATE_TS = "created_ts";
    public static final String KEY_PRE_CONFIG = "key_pre_config";

    public static void save(String key, Object value) {
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), key, value);
    }

    /**
     * Only String, Long, Integer, Boolean and Float are written. Any other type, including null,
     * matches no branch, so the commit changes nothing and an earlier value for the key stays. The
     * boxed type also decides which getter can read the value back: an Integer saved here must be
     * read with retrieveInt.
     */
    public static void save(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }

        editor.commit();
    }

    /**
     * Returns defaultValue when the key is absent, and also when the key holds a non-String value:
     * the ClassCastException is caught and value keeps its starting default.
     */
    public static String retrieve(String key, String defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = defaultValue;

        try {
            value = preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static int retrieveInt(String key, int defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int value = defaultValue;

        try {
            value = preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * A number saved as an Integer is stored as an int, so reading it here fails the cast and
     * returns defaultValue. The same type must be used on both sides.
     */
    public static long retrieveLong(String key, long defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long value = defaultValue;

        try {
            value = preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static float retrieveFloat(String key, float defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float value = defaultValue;

        try {
            value = preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static boolean retrieveBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value = defaultValue;

        try {
            value = preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static void wipe(String key) {
        SharedPreferences.Editor editor = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

        editor.remove(key);
        editor.commit();
    }

    /**
     * The GUID is derived only when no KEY_GUID is stored. After that, the stored value is
     * returned whatever openUdid is. With an openUdid, the GUID is its hex MD5, so the same input
     * gives the same GUID; without one, it is a random UUID. If md5 returns null, save stores
     * nothing and null is returned, so the next call derives it again.
     */
    public static String retrieveOrCreateGuid(String openUdid) {
        String guid = retrieve(KEY_GUID, null);
        if (guid == null) {
            if (openUdid != null) {
                guid = DeviceUtils.md5(openUdid);
            } else {
                guid = DeviceUtils.createUuid();
            }

            save(KEY_GUID, guid);
        }

        return guid;
    }

    /**
     * The timestamp is written before the flag turns false, and each save commits on its own. If
     * the process stops between the two writes, the next launch still counts as the first and
     * overwrites the timestamp.
     */
    public static void saveFirstLaunchIfNeed() {
        if (LocalStorageUtils.isFirstLaunch()) {
            LocalStorageUtils.save(KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            LocalStorageUtils.save(KEY_FIRST_LAUNCH, false);
        }
    }

    /**
     * Defaults to true, so a store with no flag counts as a first launch until
     * saveFirstLaunchIfNeed writes false.
     */
    public static boolean isFirstLaunch() {
        return retrieveBoolean(KEY_FIRST_LAUNCH, true);
    }

    /**
     * Returns 0 until saveFirstLaunchIfNeed has run; after that it returns the epoch milliseconds
     * recorded then.
     */
    public static long getFirstLaunchTs() {
        return retrieveLong(KEY_FIRST_LAUNCH_TS, 0L);
    }

    /**
     * The object must be Serializable. If it is not, writeObject throws, the catch prints the
     * error, and nothing is saved. Base64.DEFAULT may insert line breaks; readObject decodes with
     * the same flag.
     */
    public static void writeObject(String key, Object object) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            byte[] buffer = Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            save(key, new String(buffer));
            objectOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or when decoding or deserialization fails. The caller
     * must cast the result to the type that was written.
     */
    public static Object readObject(String key) {
        Object object = null;

        try {
            String result = retrieve(key, null);
            if (result != null) {
                byte[] buffer = Base64.decode(result.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                object = objectInputStream.readObject();
                objectInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Gives the same result as retrieve(key, null): null when the key is missing or holds a
     * non-String value.
     */
    public static String getSubscriptionLocalSave(String key) {
        SharedPreferences preferences = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String subscriptionString = null;
        try {
            subscriptionString = preferences.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return subscriptionString;
    }

    /**
     * Unlike save, this passes null straight to putString, which removes the key instead of
     * leaving it untouched.
     */
    public static void saveSubscriptionToLocal(String key, String value) {
        SharedPreferences.Editor editor = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(key, value);
        editor.commit();
    }
}
