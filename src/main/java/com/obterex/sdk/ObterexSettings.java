/*
 * Holds the SDK settings: environment, config and passport versions, config endpoint and platform
 * type. The constructor is private and there are no setters, so every instance comes from
 * selfFactory. Callers reach selfFactory through productionFactory or sandboxFactory, which set
 * only the environment, or through Build, which can set any field. toJsonString writes only the
 * fields that are present, and it never writes the platform type.
 */
package com.obterex.sdk;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSettings implements Proguard{


    /**
     * 环境类型
     */
    public enum EnviromentType {
        Sandbox,
        Production,
    }

    public enum PlatformType {
        android,
        official,
    }


    /**
     * 生产环境
     *
     * @return
     */
    public static ObterexSettings productionFactory() {
        // All fields but the environment are null, so toJsonString on the result yields
        // {"enviroment":"production"}.
        return selfFactory(EnviromentType.Production, null, null, null, null);
    }

    /**
     * 沙盒测试环境
     *
     * @return
     */
    public static ObterexSettings sandboxFactory() {
        // All fields but the environment are null, so toJsonString on the result yields
        // {"enviroment":"sandbox"}.
        return selfFactory(EnviromentType.Sandbox, null, null, null, null);
    }

    /**
     * 默认的构造器
     *
     * @param enviromentType 环境
     * @param configVersion  config version in config centor
     * @param passportVersion passport版本
     * @param endpoint config endpoint
     * @param platformType 程序platform
     * @return ObterexSettings
     */
    private static ObterexSettings selfFactory(
            EnviromentType enviromentType,
            String configVersion,
            String passportVersion,
            String endpoint,
            PlatformType platformType
    ) {

        // Any argument may be null; fields are copied as given, with no defaults or validation.
        ObterexSettings settings = new ObterexSettings();

        settings.mEnviroment = enviromentType;
        settings.mConfigVersion = configVersion;
        settings.mPassprotVersion = passportVersion;
        settings.mConfigEndpoint = endpoint;
        settings.mPlatformType = platformType;
        return settings;
    }


    /**
     * Null when Build.setEnviroment was never called; getEnviroment then returns null and
     * toJsonString omits the key.
     */
    private EnviromentType mEnviroment;
    private String mConfigVersion;
    private String mPassprotVersion;
    private String mConfigEndpoint;
    /**
     * Read only through getPlatformType and not serialized by toJsonString.
     */
    private PlatformType mPlatformType;
    private ObterexSettings() {

    }

    /**
     * 环境
     * @return
     */
    public EnviromentType getEnviroment() {
        return mEnviroment;
    }

    /**
     * 当前platform类型
     * @return
     */
    public PlatformType getPlatformType() {
        return mPlatformType;
    }

    /**
     * config centor的版本号（非必填）
     * @return
     */
    public String getConfigVersion() {
        return mConfigVersion;
    }


    /**
     * passport的版本号（非必填）
     * @return
     */
    public String getPassprotVersion() {
        return mPassprotVersion;
    }

    /**
     * 获取configEndpoint
     * @return
     */
    public String getConfigEndpoint(){
        return mConfigEndpoint;
    }

    /**
     * 对象json序列化
     * @return
     */
    public String toJsonString() {

        JSONObject jsonObject = new JSONObject();
        try {
            if (mEnviroment != null){
                // The enum name is lowercased, so Sandbox becomes "sandbox" and Production becomes
                // "production".
                jsonObject.put("enviroment", mEnviroment.name().toLowerCase());
            }

            // TextUtils.isEmpty treats null and "" alike, so an empty version or endpoint is left
            // out rather than written as an empty string.
            if (!TextUtils.isEmpty(mConfigVersion)){
                jsonObject.put("config_version", mConfigVersion);
            }

            if (!TextUtils.isEmpty(mPassprotVersion)){
                jsonObject.put("passport_version", mPassprotVersion);
            }

            if (!TextUtils.isEmpty(mConfigEndpoint)){
                jsonObject.put("config_endpoint", mConfigEndpoint);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * SettingsBuild
     *
     * 参数都非必需
     */
    public static class Build {


        /**
         * Every field starts null; any setter left uncalled passes null through to selfFactory.
         */
        private EnviromentType mEnviroment = null;
        private String mConfigEndpoint = null;
        private String mPassprotVersion = null;
        private String mConfigVersion = null;
        private PlatformType mPlatformType= null;



        /**
         * 环境
         * @param enviromentType
         * @return
         */
        public Build setEnviroment(EnviromentType enviromentType) {
            this.mEnviroment = enviromentType;
            return this;
        }

        /**
         * config版本号设置
         * @param configVersion
         * @return
         */
        public Build setConfigVersion(String configVersion) {
            this.mConfigVersion = configVersion;
            return this;
        }

        /**
         * 设置ConfigEndpoint
         * @param endpoint
         * @return
         */
        public Build setConfigEndPoint(String endpoint) {
            this.mConfigEndpoint = endpoint;
            return this;
        }

        /**
         * passport version
         * @param passportVersion
         * @return
         */
        public Build setPassportVersion(String passportVersion) {
            this.mPassprotVersion = passportVersion;
            return this;
        }


        /**
         * 设置设备类型
         * @param type
         * @return
         */
        public Build setPlatformType(PlatformType type){
            this.mPlatformType = type;
            return this;
        }

        /**
         * 构建该对象
         * @return
         */
        public ObterexSettings builder() {
            // Each call builds a new instance from the current builder values, so setter calls
            // made afterwards do not change settings already built.
            ObterexSettings settings = ObterexSettings.selfFactory(
                    mEnviroment,
                    mConfigVersion,
                    mPassprotVersion,
                    mConfigEndpoint,
                    mPlatformType
            );
            return settings;
        }
    }
}
