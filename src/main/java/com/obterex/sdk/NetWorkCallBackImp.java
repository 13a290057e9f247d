/*
 * Receives connectivity broadcasts, checks the active network through ConnectivityManager, and
 * passes an available or lost state to ObterexSdk.netWorkChange, logging each change.
 */
package com.obterex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

public class NetWorkCallBackImp extends BroadcastReceiver {

    public static String NETWORKCALL_ACTION = "android.net.conn.CONNECTIVITY_CHANGE.dd";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network and one that exists but reports not available are both treated as
        // lost.
        if (netInfo != null && netInfo.isAvailable()) {
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onAvailed");

            ObterexSdk.netWorkChange(true);
        } else {
            // Only this branch writes SystemUtil.isNetWorkAvailable; the available branch leaves
            // the flag unchanged.
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(LogUtil.LogType.e, null, "network_change", "123onLost");
            ObterexSdk.netWorkChange(false);
        }
    }

}
