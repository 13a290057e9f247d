/*
 * Launches the app through Device.launchApp, then calls the SdkDdMlController, PermissionManager
 * and ApkUpdateController entry points in the order a game session uses them. It prints each
 * result instead of asserting it, so a call that fails or times out still lets the run continue.
 * Scripts sent back to the engine are collected from System.out, and BI events are read from the
 * collector that PlatformServer keeps. The login has to come before the calls that need a session.
 */
package com.caltanix.hotpot;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.caltanix.hotpot.permission.PermissionManager;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.caltanix.hotpot.update.ApkUpdateController;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/**
 * The start: launches AppActivity with the stand-in servers up, then does the engine's part, calling
 * the bridge as the game script would. Each script the bridge is handed is printed as
 * "evalString: ...", each call's result as "=> ...". Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Prints "call => result", which lets the output be read next to the "evalString: ..." lines
     * that Device.scripts() captures on the same stream.
     */
    private static void print(String call, Object result) {
        System.out.println(call + " => " + result);
    }

    @Test
    public void start() throws Exception {
        AppActivity activity = Device.launchApp().get();
        // Device.scripts() swaps System.out for a capturing stream, so only scripts printed after
        // this call are recorded; it must run before loginToSdk, or the login callback could be
        // missed.
        List<String> scripts = Device.scripts();
        print("isSdkInstalled()", SdkDdMlController.isSdkInstalled());

        SdkDdMlController.loginToSdk("");
        // The boolean from await is ignored; if no successful callback arrives within 10 s, the
        // getters below print whatever state the failed login left.
        Device.await(() -> scripts.contains("SdkDdMlController.loginCallbackFromJava(true)"));
        print("isUserLoggedIn()", SdkDdMlController.isUserLoggedIn());
        print("getFpid()", SdkDdMlController.getFpid());
        print("getSessionKey()", SdkDdMlController.getSessionKey());
        print("getSnsId()", SdkDdMlController.getSnsId());
        print("getSnsToken()", SdkDdMlController.getSnsToken());

        SdkDdMlController.startGameServer();
        // ScriptBiTest shows the first, fourth and fifth arguments coming back as gameserver_id
        // "s1", level "12" and vip_level "3" on later events.
        SdkDdMlController.updateUserInfo("s1", "u77", "Ann", "12", "3", false);
        SdkDdMlController.setGameLanguage("English");
        SdkDdMlController.sendAndroidBI("level_up", "{\"level\":12}");
        // Malformed JSON is dropped before it reaches the collector (ScriptBiTest checks this), so
        // only level_up is expected among the lines printed below.
        SdkDdMlController.sendAndroidBI("broken", "{not json");
        // launchApp discards the server that prepare() returned, so start() is called here to get
        // a handle whose "bi" lines can be read.
        PlatformServer server = PlatformServer.start();
        Device.await(() -> server.lines("bi").stream().anyMatch(line -> line.contains("level_up")));
        print("BI collector kept", server.lines("bi").size() + " lines: " + server.lines("bi"));

        // Product ids are passed as one string separated by semicolons; buyProduct must wait until
        // the helper reports it can make purchases.
        SdkDdMlController.initGooglePay("com.hotpot.jrtt.gems100;com.hotpot.jrtt.gems500");
        Device.await(() -> ObterexGoogleiabHelper.getInstance().canMakePurchases());
        SdkDdMlController.buyProduct("com.hotpot.jrtt.gems100", "USD", "chest-1");
        // Waits on any buyProductCallback, true or false, because no paid purchase is queued here
        // and ScriptBuyTest shows that case answering false.
        Device.await(() -> scripts.stream().anyMatch(script -> script.startsWith("SdkDdMlController.buyProductCallback")));

        // The device asks the player, who allows it.
        PermissionManager.checkPermissionOnGameStart(granted -> print("checkPermissionOnGameStart", granted));
        // The request code the manager chose is read from the shadow and handed back unchanged;
        // PermissionManagerTest shows that a different code gets no answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The store link has no registered handler and the backup is empty;
        // ApkUpdateControllerTest shows that case ends in a toast and not a started activity.
        ApkUpdateController.openUpdateUrl("market://details?id=com.hotpot.jrtt", "");
        print("openUpdateUrl toast", ShadowToast.getTextOfLatestToast());

        SdkDdMlController.logOutSdk();
        print("isUserLoggedIn() after logOutSdk()", SdkDdMlController.isUserLoggedIn());
        print("getFpid() after logOutSdk()", SdkDdMlController.getFpid());
    }
}
