package com.caltanix.hotpot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.rum.ObterexRum;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PlatformServer;

/**
 * What a real device and its surroundings give the app: a network, an android id, the servers,
 * and time for answers to arrive on the main looper.
 */
public final class Device {
    /**
     * A fixed id, so every run and every test shows the same device.
     */
    public static final String ANDROID_ID = "5a1b2c3d4e5f6071";

    private Device() {
    }

    /**
     * A connected wifi device with its android id, and the stand-in servers up.
     */
    public static PlatformServer prepare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so whatever reads the android id at start sees
        // this value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        setNetwork(true);
        return PlatformServer.start();
    }

    /**
     * Starts the app as the launcher does and waits until the SDK is installed and its BI and RUM
     * modules are ready to send.
     */
    public static ActivityController<AppActivity> launchApp() throws Exception {
        prepare();
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        // Installed alone is not enough: BI and RUM may not be able to send yet, so all three are
        // awaited.
        if (!await(() -> ObterexSdk.isSdkInstalled() && ObterexBi.getInstance().isModuleInitialized()
                && ObterexRum.getInstance().isModuleInitialized())) {
            // Fails the test here, so a start that never finishes is not mistaken for a later
            // failed wait.
            throw new AssertionError("the SDK did not install");
        }
        return activity;
    }

    /**
     * The scripts handed to the engine's bridge from now on, which it prints.
     */
    public static List<String> scripts() {
        // System.out is wrapped only once, so every later call returns the same list. Scripts
        // printed before the first call are not caught.
        if (!(System.out instanceof ScriptOutput)) {
            System.setOut(new ScriptOutput(System.out));
        }
        // A CopyOnWriteArrayList, so a test can iterate the list while another thread prints.
        return ((ScriptOutput) System.out).scripts;
    }

    private static class ScriptOutput extends PrintStream {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        ScriptOutput(PrintStream out) {
            // Autoflush, so the lines passed through appear at once.
            super(out, true);
        }

        @Override
        public void println(String line) {
            // Only bridge lines are kept, without the prefix: "evalString: f(true)" is kept as
            // "f(true)". Every line is still printed in full.
            if (line != null && line.startsWith("evalString: ")) {
                scripts.add(line.substring("evalString: ".length()));
            }
            super.println(line);
        }
    }

    /**
     * What SdkDdMlController, the game's delegate for the SDK, has logged, in order; the SDK
     * logs only after LogUtil.setLOG(true).
     */
    public static List<String> controllerLog() {
        // Matches on the tag's suffix, so any prefix before "-SdkDdMlController" counts.
        return ShadowLog.getLogs().stream().filter(log -> log.tag.endsWith("-SdkDdMlController"))
                .map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * The "event" of each JSON line a collector kept.
     */
    public static List<String> eventNames(List<String> lines) {
        // Takes the first "event" value: {"event":"level_up","level":2} gives level_up. A line
        // with no "event" field comes back whole, because nothing is replaced.
        return lines.stream().map(line -> line.replaceAll(".*?\"event\":\"([^\"]*)\".*", "$1")).collect(Collectors.toList());
    }

    public static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A wifi network of subtype 0 whose availability follows connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Only the active network is swapped; nothing is broadcast, so callers that need listeners
        // told send CONNECTIVITY_ACTION themselves.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Runs the main looper until the condition holds; false when it did not within 10 s.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The 10 s are wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs what other threads have posted so far. The 10 ms sleep gives them time to post
            // more, and the main looper is idled once even when the condition already holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // Gives false instead of throwing; callers that ignore the result carry on.
        return false;
    }
}
