/*
 * Holds process-wide SDK state in static fields: the current activity and user, the game id and
 * key, foreground and offline flags, and the current session id with its start and end times.
 * initialize must run before startSession or onUserInfoUpdate unless setCurrentUser has supplied a
 * user, because those methods call into currentUser without a null check. createSessionId builds
 * an id once per session, and it stays until endSession or clearSessionId clears it. Recent login
 * details are mirrored to local storage under the KEY_RECENTLY_ keys, and the class also builds
 * request signatures that depend on the game key.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.internal.UserInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ContextUtils {

    private static final String LOG_TAG = ContextUtils.class.getSimpleName();

    private static Activity currentActivity;
    private static UserInfo currentUser;
    public static String gameId;
    private static String gameKey;
    /**
     * Kept as a boxed Boolean, so it is null until first set; the getter treats null as not in
     * foreground.
     */
    private static Boolean isAppInForeground;
    private static boolean isOffLineMode;
    private static String externalIp;
    private static String sessionId;
    private static long sessionStartTs;
    private static long sessionEndTs;
    private static String phantomFpid;

    /**
     * The key of the game id recently logged in in the local storage.
     */
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    /**
     * The key of the user id recently logged in in the local storage.
     */
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    /**
     * The key of the server id recently logged in in the local storage.
     */
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    /**
     * The key of the user level recently logged in in the local storage.
     */
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    /**
     * The key of the VIP level recently logged in in the local storage.
     */
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";

    /**
     * Replaces any existing user with a fresh UserInfo, so user details set before this call are
     * discarded.
     */
    public static void initialize(Activity currentActivity, String gameId, String gameKey) {
        ContextUtils.currentActivity = currentActivity;
        ContextUtils.currentUser = new UserInfo();
        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;
        LocalStorageUtils.save(KEY_RECENTLY_GAMEID, gameId);
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        return Boolean.TRUE.equals(isAppInForeground);
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextUtils.isAppInForeground = isAppInForeground;
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextUtils.isOffLineMode = isOffLineMode;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        ContextUtils.currentActivity = currentActivity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextUtils.currentUser = currentUser;
    }

    @Deprecated
    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextUtils.externalIp = externalIp;
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static void setPhantomFpid(String phantomFpid) {
        ContextUtils.phantomFpid = phantomFpid;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * Reading the length also moves sessionEndTs to now; for example, a start of 1000 and a
     * current time of 61000 give 60000 ms.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * Sets the uid before creating the id, because the online branch of createSessionId returns
     * without an id when the uid is null.
     */
    public static void startSession(String uid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session started");
        currentUser.setUid(uid);

        createSessionId();
    }

    public static void createSessionId() {
        // An existing id is kept, so a new id needs clearSessionId or endSession first.
        if (!TextUtils.isEmpty(sessionId)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:has exist");
            return;
        }
        // In offline mode without a user id, the Android device id takes the place of the uid in
        // the session id.
        if (isOffLineMode && (currentUser == null || TextUtils.isEmpty(currentUser.getUid()))) {
            // "%6s" left-pads with spaces, which are then turned into '0', so game id 42 becomes
            // 000042; values longer than six characters are kept whole.
            String formattedGameId = String.format("%6s", gameId).replace(' ', '0');
            String formattedAndroidId = String.format("%12s", DeviceUtils.getAndroidId(currentActivity)).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();

            // The id is "a" followed by the padded game id, the padded 12-character device or user
            // id, and the start time in millis.
            sessionId = String.format("a%s%s%d", formattedGameId, formattedAndroidId, sessionStartTs);
        } else {
            if (currentUser == null || currentUser.getUid() == null) {
                // Without a uid, no id is created and sessionStartTs keeps its previous value.
                return;
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session id created");

            String formattedGameId = String.format("%6s", gameId).replace(' ', '0');
            String formattedUserId = String.format("%12s", currentUser.getUid()).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();

            sessionId = String.format("a%s%s%d", formattedGameId, formattedUserId, sessionStartTs);
        }

    }

    @Deprecated
    public static void onUserInfoUpdate(Map<String, String> params) {
        String gameServerId = params.get("serverId");
        String gameUserId = params.get("gameUserId");
        String gameUserName = params.get("userName");
        String level = params.get("userLevel");
        String vipLevel = params.get("userVipLevel");
        // Only the exact string "true" marks a paid user; any other value or a missing key gives
        // false.
        boolean isPaidUser = params.containsKey("isPaidUser") && "true".equals(params.get("isPaidUser"));

        /*
         * Saves the most recent server, level and VIP level to local storage.
         */
        if (gameServerId != null) {
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, gameServerId);
        }
        if (level != null) {
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, level);
        }
        if (vipLevel != null) {
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, vipLevel);
        }

        currentUser.update(gameServerId, gameUserId, gameUserName, level, vipLevel, isPaidUser);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User information updated");
    }

    public static void onUserInfoUpdate(UserInfo userInfo) {
        if (userInfo != null) {
            // The saved values are read back from currentUser after update, so storage reflects
            // what update kept rather than the raw input.
            currentUser.update(userInfo.getGameServerId(), userInfo.getGameUserId(), userInfo.getGameUserName(), userInfo.getLevel(), userInfo.getVipLevel(), userInfo.isPaidUser());
            /*
             * Saves the most recent server, level and VIP level to local storage.
             */
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, currentUser.getGameServerId());
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, currentUser.getLevel());
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, currentUser.getVipLevel());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "User information updated");
    }

    public static void clearSessionId() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session ID cleared");
        sessionId = null;
    }

    public static void endSession() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Session ended");
        // Ending a session also forgets the external IP, so events built afterwards carry no ip
        // until it is set again.
        externalIp = null;
        clearSessionId();
    }

    public static String makeSignature(String did, String loginSource, String sdkUid) {
        // Hashes did, loginSource and sdkUid joined by colons with DeviceUtils.md5.
        return DeviceUtils.md5(String.format("%s:%s:%s", did, loginSource, sdkUid));
    }
    /**
     * Joins the entries as key=value pairs separated by '&' in the map's own iteration order,
     * passes the result and the game key to DeviceUtils.encryptHmacSha256, and prefixes "FP
     * <gameId>:". The caller's map type therefore decides the order of the signed string.
     */
    public static String makeSignatureV3(Map<String,String> map){
        StringBuilder query = new StringBuilder();

        for (Map.Entry<String, String> pair : map.entrySet()) {
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(pair.getKey());
            query.append("=");
            query.append(pair.getValue());
        }

        // Stays null when either exception is thrown, so callers receive null instead of an auth
        // string.
        String auth = null;
        try {
            auth = DeviceUtils.encryptHmacSha256(query.toString(), ContextUtils.getGameKey());
            auth = String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), auth);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return auth;

    }

}
