/*
 * Checks runtime permissions against one stored Activity and, when needed, asks the system for
 * them, reporting one combined yes/no to a PermissionDelegate. init must store the Activity first;
 * without it every check counts as denied. checkPermissionAndRequest saves the delegate in shared
 * static state and either answers at once or starts a system request. The answer to that request
 * arrives later through onRequestPermissionsResult, which the host Activity has to forward here.
 * Only one delegate is kept, so a second request made before the first is answered replaces the
 * earlier delegate.
 */
package com.caltanix.hotpot.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

public class PermissionManager {
    private static final String TAG = "PermissionManager";
    /**
     * Tags this class's system requests; onRequestPermissionsResult ignores answers carrying any
     * other code.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    private static final String[] GamePermissions = {
        Manifest.permission.READ_PHONE_STATE
    };

    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    public static final String PERMISSION_CALL_PHONE = Manifest.permission.CALL_PHONE;
    public static final String PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    private static Activity m_activity;
    private static PermissionDelegate m_delegate;

    public static void init(Activity activity) {
        m_activity = activity;
    }

    public static void checkPermissionOnGameStart(PermissionDelegate delegate) {
        checkPermissionAndRequest(GamePermissions, delegate);
    }

    public static void checkPermissionAndRequest(String[] permissions, PermissionDelegate delegate) {
        m_delegate = delegate;
        boolean result = true;
        // check whether all permissions are granted
        for (int i = 0; i < permissions.length; i++) {
            // The loop stops at the first permission not granted. An empty array leaves result
            // true, so granted is reported without asking.
            result = result && isPermissionGranted(permissions[i]);
            if (!result) {
                break;
            }
        }

        // request permission after sdk >= 6.0
        if (result) {
            onPermissionResult(true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23, isPermissionGranted fails only when no Activity is set, and no runtime
            // request exists there, so denial is reported straight away.
            onPermissionResult(false);
        } else {
            // Shows the system dialog. The outcome is delivered asynchronously to
            // onRequestPermissionsResult with this request code, and the stored delegate then
            // receives it.
            ActivityCompat.requestPermissions(m_activity, permissions, MY_PERMISSION_REQUEST_CODE);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != MY_PERMISSION_REQUEST_CODE) {
            return;
        }

        boolean result = true;
        // An empty result array counts as denied. Otherwise every entry must be granted; for
        // example {GRANTED, DENIED} yields false at the second entry.
        if (grantResults.length <= 0) {
            result = false;
        } else {
            for (int i = 0; i < grantResults.length; i++) {
                result = result && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (!result) {
                    break;
                }
            }
        }
        onPermissionResult(result);
    }

    private static void onPermissionResult(boolean result) {
        // With no delegate set, the result is dropped silently.
        if (m_delegate != null) {
            m_delegate.onPermissionResult(result);
        }
    }

    private static boolean isPermissionGranted(String permission) {
        if (m_activity == null) {
            return false;
        }

        boolean granted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            granted = true;
        } else {
            // Apps targeting API 23 or higher use the plain runtime check. Apps with an older
            // target use PermissionChecker, which also takes app-op state into account.
            if (m_activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                granted = ContextCompat.checkSelfPermission(
                    m_activity, permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                granted = PermissionChecker.checkSelfPermission(
                    m_activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return granted;
    }
}
