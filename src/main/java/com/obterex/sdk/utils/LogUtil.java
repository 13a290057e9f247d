/*
 * Prints SDK messages to Logcat and can forward them as RUM trace events. terminal is the entry
 * point: it prints when LOG or IN_WHITE_LIST is set, and always for errors, then passes the
 * message to toServer when a NetLogType is given. toServer acts only while IN_WHITE_LIST is true.
 * LogToFile records each distinct class/method pair once in a shared JSON object guarded by the
 * class lock, then logs through terminal. The flags start false and change only through setLOG and
 * setInWhiteList.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {
    public enum LogType {
        v,
        d,
        w,
        e

    }

    public enum NetLogType {
        bi,
        rum,
        bizlog
    }

    private static boolean LOG = false;
    private static boolean IN_WHITE_LIST = false;
    private static String LOG_TAG = "\uD83C\uDF7A[centuryGame]\uD83C\uDF7A";
    /**
     * logCount numbers LogToFile calls starting at 1, and STEP numbers forwarded RUM messages
     * starting at 0. Both are atomic, so concurrent callers get distinct values.
     */
    private static AtomicInteger logCount = new AtomicInteger(1);
    private static AtomicInteger STEP = new AtomicInteger(0);

    /**
     * 打印日志，并支持发送日志至服务器
     *
     * @param logType    用于决定本地的日志等级
     * @param netLogType 日志传输到后台的平台
     * @param netTag     根据不同的风格来做的tag
     * @param message    想要输出的内容
     */

    public static void terminal(LogType logType, NetLogType netLogType, String netTag, String message) {


        // Error level skips the flag check and always prints.
        if (LOG || IN_WHITE_LIST || logType == LogType.e) {
            switch (logType) {
                case v:
                    Log.v(getTag(netTag), message);
                    break;
                case d:
                    // Debug goes through d(), which checks LOG alone. A whitelisted session
                    // without LOG therefore prints v, w and e messages but not d.
                    d(netTag, message);
                    break;
                case w:
                    Log.w(getTag(netTag), message);
                    break;
                case e:
                    Log.e(getTag(netTag), message);
                    break;
                default:
                    break;
            }
        }

        // Printing and forwarding are independent: a null netLogType only skips forwarding,
        // whatever was printed.
        if (netLogType == null) {
            return;
        }
        toServer(netLogType, message);
    }

    private static String TOSERVER_NAME = "server_log";

    public static void toServer(NetLogType type, String message) {

        if (!IN_WHITE_LIST) {
            return;
        }
        switch (type) {
            case bi:

                break;
            // Only this case sends anything. It sends a trace event named by TOSERVER_NAME,
            // carrying the message under "log" and the next STEP value, which rises by one per
            // forwarded message.
            case rum:
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("log", message);
                hashMap.put("step", STEP.getAndIncrement());
                ObterexRum.getInstance().traceEvent(new RumTraceNormalEvent(TOSERVER_NAME, hashMap));
                break;
            case bizlog:
                break;
            default:
                break;
        }
    }

    private static void d(String netTag, String message) {
        if (LOG) {
            Log.d(getTag(netTag), message);

        }
    }


    private static String getTag(String netTag) {
        // The tag is LOG_TAG, a hyphen, then netTag. A null netTag is formatted as the text
        // "null".
        return String.format(LOG_TAG + "-%s", netTag);
    }

    public static void setInWhiteList(boolean inWhiteList) {
        IN_WHITE_LIST = inWhiteList;
    }

    public static void setLOG(boolean log) {
        // If that package is installed, LOG is forced on whatever the argument says. The check
        // runs only when this method is called.
        boolean isbitestInstall = SystemUtil.isAppInstall("com.diandian.bitestswitch");

        if (isbitestInstall) {
            LOG = true;
        } else {
            LOG = log;
        }
    }

    private static volatile JSONObject logJson;

    /**
     * 可以用作后台提供，知道方法被调用的位置
     *
     * @param param      方法参数
     * @param methodName 方法名
     * @param className  类名
     */
    public static void LogToFile(String param, String methodName, String className) {
        // The step number is taken and the message built before the install check, so calls that
        // return early still use up a step.
        int step = logCount.getAndIncrement();
        String message = String.format("step:%d" + "---类名：%s ---方法名：%s" + "---参数：%s", step, className, methodName, TextUtils.isEmpty(param) ? "" : param);


        if (!SystemUtil.isAppInstall("com.diandian.bitestswitch")) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("MethodName", methodName);
            json.put("class", className);
            if (!TextUtils.isEmpty(param)) {
                json.put("params", param);
            }
            // The key is "class-method". The first call for a pair stores its JSON and logs. Later
            // calls for the same pair return inside the lock without logging, even when param
            // differs.
            String mapKey = String.format("%s-%s", className, methodName);
            synchronized (LogUtil.class) {
                if (logJson == null) {
                    logJson = new JSONObject();
                }
                if (!logJson.has(mapKey)) {
                    logJson.put(mapKey, json);

                } else {
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logged at warning level and sent as RUM. It prints only with LOG or IN_WHITE_LIST set
        // and is forwarded only when whitelisted. A JSONException is printed, and execution still
        // reaches this call.
        terminal(LogUtil.LogType.w, NetLogType.rum, "apiTestPrint", message);
    }

    /**
     * Clearing the map lets every pair log again on its next call. This method locks on the class,
     * as the block in LogToFile does.
     */
    public static synchronized void clearLogSet() {
        if (logJson != null) {
            logJson = null;
        }
    }

    /**
     * Returns the shared object itself. It is null before the first recorded pair and after
     * clearLogSet.
     */
    public static JSONObject getLogMap() {
        return logJson;
    }


}
