/*
 * Records uncaught exceptions as JSON crash files before the process ends. uncaughtException
 * collects the stack traces of the throwable and its causes. getBaseInfo adds app, SDK, device,
 * memory and network fields through the context stored by init. saveCrashInfoTofile writes the
 * text into a crash folder under the current activity's files directory. getInstance creates and
 * registers the handler on first use, and init has to run before a crash for the context-based
 * fields to be filled. The crash is then passed to the previously installed handler and the
 * process is killed.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs itself as the process-wide default handler when the singleton is first loaded, keeping
 * the previous handler in originalHandler; it writes a JSON crash record, hands the crash on to
 * the previous handler and then kills the process.
 */
public class CrashCollectionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Prefix of each crash file's name, which continues with the save time in milliseconds and
     * ".log".
     */
    public static String CRASH_PREFIX = "crash_reoprt_";
    Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Held softly so the handler does not keep the context alive; once the reference is cleared,
     * get() returns null.
     */
    private SoftReference<Context> mSoftContext;
    private static String TAG = CrashCollectionHandler.class.getSimpleName();

    /**
     * The JVM initializes this holder only when getInstance first reads INSTANCE, so the
     * constructor and its handler swap run once.
     */
    static class SINGLETON {
        private static CrashCollectionHandler INSTANCE = new CrashCollectionHandler();
    }

    private CrashCollectionHandler() {
        // Captured before replacement so the prior handler is not lost; uncaughtException hands
        // the crash on to it.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashCollectionHandler getInstance() {
        return SINGLETON.INSTANCE;
    }

    public void init(Context context) {
        if (mSoftContext != null) {
            mSoftContext.clear();
            mSoftContext = null;
        }
        mSoftContext = new SoftReference<Context>(context);
        // Registers again so this instance is the default even if another handler was installed
        // after the singleton was created.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A null throwable is ignored: no record is written, and neither the previous handler nor
        // the kill is reached.
        if (e == null) {
            return;
        }
        long crashTime = System.currentTimeMillis();
        e.printStackTrace();
        JSONObject crashObj = new JSONObject();
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        e.printStackTrace(mPrintWriter);
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(mPrintWriter);
            cause = cause.getCause();
        }
        mPrintWriter.close();

        try {
            crashObj.put("stack_info", mStringWriter.toString());
            getBaseInfo(crashObj);
            crashObj.put("crash_ts", crashTime);
            // Reached only if every put succeeded; a JSONException skips the save but still runs
            // the finally block.
            saveCrashInfoTofile(crashObj.toString());
        } catch (JSONException e1) {

        } finally {
            e.printStackTrace();
            // The previous handler sees the crash before the kill; with none, the process is just
            // killed and exits with status 1.
            if (originalHandler != null) {
                originalHandler.uncaughtException(t, e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private void getBaseInfo(JSONObject json) {
        PackageInfo pi = null;
        if (json == null) {
            return;
        }
        Context context = mSoftContext.get();
        String version_name = ObterexSdk.getVersionInfo(mSoftContext.get());
        // An exception at any later step ends collection and is swallowed, so the record keeps
        // only the fields put before it.
        try {
            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (null != pi) {
                json.put("app_version_name", pi.versionName);
                json.put("app_version_code", pi.versionCode);
            }
            json.put("sdk_Info", version_name);
            json.put("android_id", DeviceUtils.getAndroidId(context));
            json.put("is_root", SystemUtil.isRoot());
            float cpu_rate = DeviceUtils.getProcessCpuRate();
            // A rate of exactly zero is left out of the record rather than stored as 0.
            if (cpu_rate != 0) {
                json.put("cpu_rate", cpu_rate);
            }
            String avai_memory = DeviceUtils.getSystemAvaialbeMemorySize();
            if (null != avai_memory) {
                json.put("available_memory", avai_memory);
            }
            String total_memory = DeviceUtils.getTotalMemory();
            json.put("total_memory", total_memory);
            json.put("app_run_status", ObterexSdk.isForeground());
            int net_state = SystemUtil.getNetworkState(mSoftContext.get());
            String net_type = "none";
            // Any state other than NETWORK_NONE and NETWORK_WIFI, including unknown values, is
            // reported as "mobile".
            switch (net_state) {
                case SystemUtil.NETWORK_NONE:
                    net_type = "none";
                    break;
                case SystemUtil.NETWORK_WIFI:
                    net_type = "wifi";
                    break;
                case SystemUtil.NETWORK_MOBILE:
                default:
                    net_type = "mobile";
                    break;
            }
            json.put("net_connect_type", net_type);
            String mac_address = DeviceUtils.getMacAddress(mSoftContext.get());
            if (null != mac_address) {
                json.put("mac_addr", mac_address);
            }

        } catch (Exception e) {

        }
    }

    private void saveCrashInfoTofile(String strInfo) {
        try {
            String crashName = CRASH_PREFIX + System.currentTimeMillis() + ".log";
            // When external storage is not mounted, no file is written.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String directoryName = ContextUtils.getCurrentActivity().getFilesDir().getPath() + "/crash/";
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "crash dircter:" + directoryName);
                File directoryFile = new File(directoryName);
                if (!directoryFile.exists()) {
                    directoryFile.mkdirs();
                }
                FileOutputStream outputStream = new FileOutputStream(directoryName + crashName);
                outputStream.write(strInfo.getBytes());
                outputStream.close();
            }
        } catch (Exception e) {
            // Write failures are only logged, so the crash path goes on to delegation and the
            // kill.
            Log.d(TAG, e.toString());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "crash info save success");
    }
}
