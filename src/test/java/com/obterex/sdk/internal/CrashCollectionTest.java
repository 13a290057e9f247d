/*
 * Checks the SDK's default uncaught-exception handler. Launching the app installs it, replacing an
 * earlier handler but still passing each crash to that handler. On a crash it ends the process
 * with exit status 1, kills its pid, and leaves one JSON record in the app's crash folder. A
 * security manager turns the exit into an exception, so the test keeps running and can read the
 * record.
 */
package com.obterex.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Process;

import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectionTest {

    /**
     * Lets everything but the process ending, so the test JVM lives on.
     */
    private static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing here unwinds uncaughtException back to the test with the status in the
            // message, which is then compared with "exit 1".
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsWrittenAsAJsonRecordBeforeTheProcessEnds() throws Exception {
        // A crash reporter that was there before the SDK still hears of the crash.
        List<Throwable> heard = new ArrayList<>();
        // This handler is set before the app launches, so the SDK handler finds it and forwards
        // the crash to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> heard.add(crash));
        AppActivity activity = Device.launchApp().get();
        // External storage is reported mounted for the crash write, but the record is looked for
        // under the app's internal files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Launching the app must have made the SDK handler the default.
        assertSame(CrashCollectionHandler.getInstance(), handler);

        String ended = null;
        // The intercepting manager is installed only around this one call and is removed in
        // finally, whatever happens.
        System.setSecurityManager(new NoExit());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new ArithmeticException("/ by zero")));
        } catch (SecurityException exit) {
            ended = exit.getMessage();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("exit 1", ended);
        assertEquals("boom", heard.get(0).getMessage());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Exactly one record file is expected, and its name prefix is checked exactly as it is
        // spelled.
        File[] records = new File(activity.getFilesDir(), "crash").listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().startsWith("crash_reoprt_"));
        JSONObject record = new JSONObject(new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8));
        // The stack info holds the whole cause chain, with both the outer exception and its cause.
        assertTrue(record.getString("stack_info").contains("java.lang.IllegalStateException: boom"));
        assertTrue(record.getString("stack_info").contains("java.lang.ArithmeticException: / by zero"));
        // The expected values come from the launched app and the test device. crash_ts only has to
        // be positive because the clock is not fixed.
        assertEquals("1.0.0", record.getString("app_version_name"));
        assertEquals("3.3.0.0", record.getString("sdk_Info"));
        assertEquals(Device.ANDROID_ID, record.getString("android_id"));
        assertEquals("wifi", record.getString("net_connect_type"));
        assertTrue(record.getLong("crash_ts") > 0);
    }
}
