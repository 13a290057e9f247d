/*
 * Checks and requests the app's runtime permissions. requestPermission builds a list of
 * READ_PHONE_STATE plus the caller's permissions, and asks findRequestPermission which of them are
 * declared in the manifest but not yet granted. It then requests those through reflection on
 * Activity.requestPermissions with REQUEST_CODE. requestCount is shared static state: each request
 * made lowers it, and at zero further calls return without asking. The grant results go to the
 * Activity's own permission callback, and nothing in this class reads them.
 */
package com.obterex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {

    /**
     * Public and not final, so other code can change the request code sent with the request.
     */
    public static int REQUEST_CODE = 1024;//默认的requestCode

    private static int REQUEST_PERMISSION_COUNT = 3;//默认同步申请的最多权限次数

    /**
     * Starts at REQUEST_PERMISSION_COUNT (3) and nothing here resets it, so at most three
     * permission requests are made per process.
     */
    private static int requestCount = REQUEST_PERMISSION_COUNT;
    private static String TAG = "PermissionUtil";

    /**
     * 权限检测
     *
     * @param permission 要检测的权限
     * @return 是否已授予该权限
     */
    public static boolean checkPermission(Activity context, String permission) {

        if (context == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "checkpermission error : activity is null");
            return false;
        }

        int myPid = Process.myPid();
        int myUid = Process.myUid();
        // Checks against this process's own pid and uid, so the result reflects the app's current
        // grant state.
        int result = context.checkPermission(permission, myPid, myUid);

        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 权限申请
     *
     * @param context          通常是Activity
     * @param permissionForSDK 申请的权限
     */
    public static void requestPermission(Context context, List<String> permissionForSDK) {
        if (context == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[requestPermission] context was null");
            return;
        } else if (!(context instanceof Activity)) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[requestPermission] context must instanceof Activity");
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[requestPermission]");
        //6.0以下不检测权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            try {

                List<String> permissions = new ArrayList<>();
                // READ_PHONE_STATE is always included, so it must be declared in the manifest. If
                // it is not, findRequestPermission throws, the catch below logs the error, and no
                // request is made.
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                if (permissionForSDK != null && permissionForSDK.size() > 0) {
                    // The caller's list is appended without removing duplicates, so a permission
                    // that appears twice is also requested twice.
                    permissions.addAll(permissionForSDK);
                }


                List<String> lackPermissions = findRequestPermission(context, permissions);
                //大于0，说明有权限未申请到
                if (null != lackPermissions && !lackPermissions.isEmpty()) {
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "lackPermissions:" + lackPermissions);
                    // The counter is checked only when something is missing, so calls where
                    // everything is already granted do not use up attempts.
                    if (requestCount <= 0) {
                        return;//超过申请次数
                    }
                    requestCount--;
                    // Any reflection or invocation failure lands in the catch and is logged at
                    // debug level, which prints only when LOG is on.
                    Method requestMethod = Class.forName("android.app.Activity").getDeclaredMethod("requestPermissions", new Class[]{String[].class, Integer.TYPE});
                    requestMethod.invoke(context, new Object[]{lackPermissions.toArray(new String[lackPermissions.size()]), REQUEST_CODE});
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "#unexcepted - requestPermission e:" + e.getMessage());
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
        }
    }


    /**
     * 如何找到未允许的权限?
     *
     * @param context     SDK接入的上下文
     * @param permissions 要添加的权限
     * @return 返回的权限都是尚未授予的
     */
    public static List<String> findRequestPermission(Context context, List<String> permissions) {
        //未申请的权限
        List<String> lackPermissions = new ArrayList<>();
        List<String> registPermissions = new ArrayList<>();

        PackageInfo packageInfo = null;
        // Finds the app's own PackageInfo by scanning every installed package for a matching name.
        // With no match, the empty list is returned and nothing is requested.
        List<PackageInfo> packageInfoList = context
                .getPackageManager().getInstalledPackages(
                        PackageManager.GET_PERMISSIONS);
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals(context.getApplicationInfo().packageName)) {
                packageInfo = info;
                break;
            }
        }
        if (packageInfo != null) {
            String[] registPermissionArr = packageInfo.requestedPermissions;
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, packageInfo.packageName);
            // If the app declares no permissions, the loop is skipped and the empty list is
            // returned, so nothing is reported as missing.
            if (registPermissionArr != null && registPermissionArr.length > 0) {
                Collections.addAll(registPermissions, registPermissionArr);
                for (String permission : permissions) {
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "permission:" + permission);
                    if (!registPermissions.contains(permission)) {
                        // One undeclared permission aborts the whole check. When called from
                        // requestPermission, the exception is caught there and none of the missing
                        // permissions are requested.
                        throw new RuntimeException(permission + " permission not register in AndroidManifest");
                    }

                    // This cast means context must be an Activity here. Any other Context throws
                    // ClassCastException.
                    if (!checkPermission((Activity) context, permission)) {
                        lackPermissions.add(permission);
                    }
                }
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "packageinfo ==null");

        }
        return lackPermissions;
    }


}
