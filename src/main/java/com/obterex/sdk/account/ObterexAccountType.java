/*
 * Lists the login account types, each tied to a Group that supplies the sign-in API name, plus a
 * short platform code. Express, Email and Mobile use the platform "fp"; the social types carry
 * their own code. fromString maps strings and aliases to constants without regard to case, and
 * fromObterexType maps some constants back to strings.
 */
package com.obterex.sdk.account;

import java.util.Locale;

public enum ObterexAccountType {

    /**
     * Express who want login
     */
    Express(Group.Express),

    /**
     * Email who want login
     */
    Email(Group.Email),

    /**
     * Mobile who want login
     */
    Mobile(Group.Mobile),

    /**
     * Facebook who want login
     */
    Facebook(Group.Social, "fb"),

    /**
     * Naver who want login
     */
    Naver(Group.Social, "naver"),

    /**
     * VK who want login
     */
    VK(Group.Social, "vk"),

    /**
     * WeChat who want login
     */
    WeChat(Group.Social, "wx"),

    /**
     * Google who want login
     */
    Google(Group.Social, "google"),
    /**
     * Adding a social type needs matching cases in fromString and fromObterexType, or lookups for
     * it return null.
     */
    ;

    public enum Group {

        /**
         * Express group
         */
        Express("express_signin"),

        /**
         * Email group
         */
        Email("signin"),

        /**
         * Mobile group
         */
        Mobile("todo"),

        /**
         * Social group
         */
        Social("login_with_sns"),
        ;

        /**
         * Shared by every constant in the group, so getApi returns "login_with_sns" for all five
         * social types.
         */
        private final String api;

        Group(String api) {
            this.api = api;
        }
    }

    /**
     * Used by Express, Email and Mobile, which therefore report "fp" from getSocialPlatform.
     */
    ObterexAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    ObterexAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return group;
    }

    public String getApi() {
        return group.api;
    }

    public String getSocialType() {
        // Returns the enum name as declared, for example "WeChat", not its platform code "wx";
        // non-social types get null.
        if (group.equals(Group.Social)) {
            return name();
        }
        return null;
    }

    public String getSocialPlatform() {
        return platform;
    }

    public static ObterexAccountType fromString(String type) {
        if (type == null) {
            return null;
        }
        // Locale.ROOT makes lowercasing independent of the device locale, so "FB" becomes "fb" and
        // maps to Facebook. Both "facebook" and "fb" give Facebook, both "wechat" and "wx" give
        // WeChat, and unknown strings give null.
        switch (type.toLowerCase(Locale.ROOT)) {
            case "facebook":
            case "fb":
                return Facebook;
            case "naver":
                return Naver;
            case "google":
                return Google;
            case "email":
                return Email;
            case "mobile":
                return Mobile;
            case "wechat":
            case "wx":
                return WeChat;
            case "vk":
                return VK;
            case "express":
                return Express;
            default:
                return null;
        }
    }

    public static String fromObterexType(ObterexAccountType type) {
        if (type == null) {
            return null;
        }
        // Mobile, VK and WeChat reach the default branch and return null; Naver gives "naver", and
        // fromString("naver") returns Naver.
        switch (type) {
            case Facebook:
                return "fb";
            case Naver:
                return "naver";
            case Google:
                return "google";
            case Email:
                return "email";
            case Express:
                return "express";
            default:
                return null;
        }
    }

    private final Group group;

    private final String platform;
}
