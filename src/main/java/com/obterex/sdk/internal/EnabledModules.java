/*
 * A concurrent map from name to module that fans each lifecycle, user, payment, referrer and
 * network event out to every registered module. Each method walks the entry set and calls the
 * matching BaseModule method with the same arguments. Delivery order follows the map's iteration
 * order, which is not defined. Nothing is caught, so an exception from one module stops delivery
 * to the modules not yet reached. Because the map is a ConcurrentHashMap, modules can be added or
 * removed during a pass without a ConcurrentModificationException, though that pass may or may not
 * see the change.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EnabledModules extends ConcurrentHashMap<String, BaseModule> {
    public void onNewUser(String uid) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onNewUser(uid);
        }
    }

    public void onUserLogin(String uid) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserLogin(uid);
        }
    }

    public void onUserLogout() {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserLogout();
        }
    }

    @Deprecated
    public void onUserInfoUpdate(Map<String, String> userInfoMap) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserInfoUpdate(userInfoMap);
        }
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onUserInfoUpdate(userInfo);
        }
    }

    /**
     * Every module receives the same receipt and userInfo objects, so a module that mutates one
     * changes what later modules see.
     */
    public void onPayment(String orderId, String amount, String code, JSONObject receipt, JSONObject userInfo) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onPayment(orderId, amount, code, receipt, userInfo);
        }
    }

    public void onStart() {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onStart();
        }
    }

    public void onResume() {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onResume();
        }
    }

    public void onPause() {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onPause();
        }
    }

    public void onStop() {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onStop();
        }
    }

    public void onDestroy() {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent data) {
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            entry.getValue().onInstallReferrerReceiver(context, data);
        }
    }

    /**
     * Logs once per call and once more for each module, then passes isConnect to that module's
     * netWorkConnection, the only method here whose target name differs from its own.
     */
    public void onNetWorkConnect(boolean isConnect) {
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-123:" + isConnect);
        for (Entry<String, BaseModule> entry : this.entrySet()) {
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-:" + isConnect);
            entry.getValue().netWorkConnection(isConnect);
        }
    }
}
