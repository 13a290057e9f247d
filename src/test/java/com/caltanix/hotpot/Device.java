package com.caltanix.hotpot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PlatformServer;

/**
 * What a real device and its surroundings give the app: a network, an android id, the servers,
 * and time for answers to arrive on the main looper.
 */
public final class Device {
    public static final String ANDROID_ID = "5a1b2c3d4e5f6071";

    private Device() {
    }

    /**
     * A connected wifi device with its android id, and the stand-in servers up.
     */
    public static PlatformServer prepare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        setNetwork(true);
        return PlatformServer.start();
    }

    public static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Runs the main looper until the condition holds; false when it did not within 10 s.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
