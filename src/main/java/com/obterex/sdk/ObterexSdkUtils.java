/*
 * Static helpers that read the app's signing-key hash and look up localized strings by resource
 * name.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 存放Funplus Sdk常用工具函数
 *
 */
public class ObterexSdkUtils {

    /**
     * 获取 Hash Key
     * @param context
     * @return
     */
    public static String getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    DeviceUtils.getPackageName(context), PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                // Only the first signature is hashed. "SHA" names SHA-1, whose 20-byte digest
                // Base64-encodes to 28 characters, and the DEFAULT flag adds a trailing newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Reached when there is no signature or either lookup fails.
        return null;
    }

    /**
     * 获取本地化字符串(string.xml)
     * @param name name属性值
     * @return 本地化字符串
     */
    public static String getLocalizedMessage(String name){
        Activity currentActivity = ContextUtils.getCurrentActivity();
        // getIdentifier returns 0 for an unknown name, getString(0) then throws, and the catch
        // returns the name itself. A null current activity throws here, outside the try.
        int msgId = currentActivity.getResources().getIdentifier(name, "string", currentActivity.getPackageName());
        try{
            return currentActivity.getString(msgId);
        }catch(Exception e){
            e.printStackTrace();
            return name;
        }
    }


}
