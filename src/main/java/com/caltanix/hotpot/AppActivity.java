/*
 * Sets up the game's entry activity on top of the Cocos2d-x activity. onCreate initialises the
 * startup values, permission handling and the APK update controller against this activity, then
 * registers the platform's SDK controllers and hands them onCreate. Each later lifecycle callback
 * first runs the superclass and then forwards to the same SDK manager, so the registered
 * controllers see the activity's state changes in order. Permission results go to the permission
 * manager instead of the SDK manager.
 */
package com.caltanix.hotpot;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.hotpot.config.StartupConfig;
import com.caltanix.hotpot.permission.PermissionManager;
import com.caltanix.hotpot.sdk.manager.SdkManager;
import com.caltanix.hotpot.update.ApkUpdateController;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: reads the build-time values, registers the enabled SDK controllers and
 * forwards every lifecycle call to them.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartupConfig.init(this);
        PermissionManager.init(this);
        ApkUpdateController.getInstance().init(this);
        // Registration comes before the onCreate below, since the manager can pass the call on
        // only to controllers it already holds.
        SdkManager.getInstance().registerSdkByPlatform();
        SdkManager.getInstance().onCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkManager.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SdkManager.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkManager.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkManager.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach only PermissionManager; SDK controllers do not get this
        // callback.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
