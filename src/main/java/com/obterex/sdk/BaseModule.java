package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.internal.UserInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * FunPlus模块基类
 * 每个模块都必须继承此类, 并重写部分函数
 */
public abstract class BaseModule {

    protected boolean moduleInitialized;
    protected JSONObject moduleConfig;

    public BaseModule(){
    }

    /**
     * 获取当前模块名称
     * @return 模块名称
     */
    public String getModuleName(){
        // Every "Obterex" anywhere in the simple class name is removed, then the result is
        // lowercased. For example, "ObterexPayment" becomes "payment".
        return this.getClass().getSimpleName().replaceAll("Obterex", "").toLowerCase();
    }

    /**
     * 判断指定模块是否已经初始化完成
     * @return 如果模块已初始化则返回true, 反之返回false.
     */
    public boolean isModuleInitialized(){
        return moduleInitialized;
    }

    /**
     * 模块初始化
     * @param config Json数据, 模块配置信息
     * @throws Exception 当模块配置有错误时, 会以异常的形式抛出
     */
    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * 指定的网络助手(Helper)是否启用，如需要启用指定网络助手，请子类重写此函数
     * @param helper - 网络助手名称
     */
    public boolean isHelperEnabled(String helper){
        return false;
    }

    /**
     * 当前模块是否需要用户登陆
     * @return 如当前模块需要用户登陆则为true.
     */
    public boolean isUserLoginRequired(){
        return false;
    }

    /**
     * 用户登陆后发分发本事件
     * @param uid - 用户ID
     */
    public void onUserLogin(String uid){}

    /**
     * 有新用户时发分发本事件
     * @param uid - 用户ID
     */
    public void onNewUser(String uid){}

    /**
     * 用户登出时发分发本事件
     */
    public void onUserLogout(){}

    /**
     * 收到安装来源(Install Referrer)时发分发本事件
     * @param context - 应用程序上下文环境
     * @param intent - 应用程序Intent
     */
    public void onInstallReferrerReceiver(Context context, Intent intent){}

    /**
     * 返回Activity或Fragment时发分发本事件
     * @param requestCode - action指定代号
     * @param resultCode - 执行结果(成功或错误)
     * @param data - 相应的数据信息
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){}

    /**
     * 切换前台时发分发本事件
     */
    public void onStart(){}

    /**
     * 进入后台时发分发本事件
     */
    public void onStop(){}

    /**
     * 恢复运行时发分发本事件
     */
    public void onResume(){}

    /**
     * 暂停运行时发分发本事件
     */
    public void onPause(){}

    /**
     * 释放运行资源时发分发本事件
     */
    public void onDestroy(){}


    /**
     * 当用户信息发生改变时会分发本事件
     * @param userInfo - 用户信息对象(Map对象)
     */
    @Deprecated
    public void onUserInfoUpdate(Map<String, String> userInfo){}

    /**
     * 当用户信息发生改变时会分发本事件
     * @param userInfo - UserInfo 对象
     */
    public void onUserInfoUpdate(UserInfo userInfo){}

    /**
     * 当用户支付时会分发本事件
     */
    public void onPayment(String eventName, String productId, String currency, JSONObject amount, JSONObject options){}

    /**
     * 当网络连接状态发生变化时发分发本事件
     * @param status - true(可用)/false(不可用)
     */
    public void netWorkConnection(boolean status){}
}
