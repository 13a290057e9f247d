/*
 * Mutable holder for the current user's profile: the SDK uid, game-side identifiers and progress,
 * a paid flag, and linked account details. Each update overload overwrites one group of fields,
 * and setUid sets the uid alone. Getters return the stored values with no defaults. toString turns
 * the state into a JSON string.
 */
package com.obterex.sdk.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private String level;
    private String vipLevel;
    private boolean isPaidUser;

    private String uid;
    private String uidCreateTs;

    private String accountType;
    private String socialId;
    private String email;

    public UserInfo() {}

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /**
     * Overwrites all six game fields, so passing null for one clears it rather than keeping the
     * old value.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName, String level, String vipLevel, boolean isPaidUser) {
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

    /**
     * Overwrites accountType, socialId and email but leaves uidCreateTs as it was.
     */
    public void update(String accountType, String socialId, String email) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    /**
     * Same as the three-argument form but also sets uidCreateTs, which only this overload writes.
     */
    public void update(String accountType, String socialId, String email, String uidCreateTs) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    /**
     * Clears every field except uidCreateTs, which survives a reset with whatever the
     * four-argument update last stored.
     */
    public void reset() {
        this.uid = null;
        this.gameServerId = null;
        this.gameUserId = null;
        this.gameUserName = null;
        this.level = null;
        this.vipLevel = null;
        this.isPaidUser = false;

        this.accountType = null;
        this.socialId = null;
        this.email = null;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public boolean isPaidUser() {
        return this.isPaidUser;
    }

    public String getLevel() {
        return level;
    }

    public String getUid() {
        return uid;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getEmail() {
        return email;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    @Override
    public String toString() {
        // Each string field is added only when non-null and non-empty, and uidCreateTs is never
        // added, while isPaidUser is always written. E.g. with uid "42" and nothing else set the
        // result holds just uid "42" and isPaidUser false.
        JSONObject message = new JSONObject();
        try {
            if (!TextUtils.isEmpty(uid)) {
                message.put("uid", uid);
            }
            if (!TextUtils.isEmpty(gameServerId)) {
                message.put("gameServerId", gameServerId);
            }
            if (!TextUtils.isEmpty(gameUserId)) {
                message.put("gameUserId", gameUserId);
            }
            if (!TextUtils.isEmpty(gameUserName)) {
                message.put("gameUserName", gameUserName);
            }
            if (!TextUtils.isEmpty(level)) {
                message.put("level", level);
            }
            if (!TextUtils.isEmpty(vipLevel)) {
                message.put("vipLevel", vipLevel);
            }
            message.put("isPaidUser", isPaidUser);
            if (!TextUtils.isEmpty(accountType)) {
                message.put("accountType", accountType);
            }
            if (!TextUtils.isEmpty(socialId)) {
                message.put("socialId", socialId);
            }
            if (!TextUtils.isEmpty(email)) {
                message.put("email", email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message.toString();
    }
}
