/*
 * Holds one SDK wrapper per concrete class and passes each activity lifecycle callback on to all
 * of them. registerSdkByPlatform must run before onCreate. It checks startup flags, loads each
 * enabled wrapper class by name, gets its instance through a static no-argument getInstance called
 * by reflection, and stores it keyed by its runtime class. Every forwarding method walks that same
 * map, so a wrapper registered after onCreate never receives that call.
 */
package com.caltanix.hotpot.sdk.manager;

import android.content.Intent;

import com.caltanix.hotpot.config.StartupConfig;
import com.caltanix.hotpot.sdk.base.SdkBase;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SdkManager
{
    private static SdkManager _instance = null;

    public static SdkManager getInstance()
    {
        if (_instance == null)
            _instance = new SdkManager();

        return _instance;
    }

    /**
     * Keyed by each wrapper's runtime class. HashMap has no fixed order, so the order in which
     * wrappers see a callback is not defined.
     */
    private HashMap<Class<? extends SdkBase>, SdkBase> m_sdkMap;

    private SdkManager()
    {
        m_sdkMap = new HashMap<Class<? extends SdkBase>, SdkBase>();
    }

    public void registerSdkByPlatform()
    {
        // One try covers all four blocks. If loading, lookup, invoke or the cast fails for one
        // wrapper, the stack trace is printed and the wrappers checked after it are not
        // registered, while those already registered stay.
        try
        {
            if (StartupConfig.isSdkDdCnEnabled())
            {
                String sdkName = "com.caltanix.hotpot.sdk.SdkDdCnController";
                Class<?> c = Class.forName(sdkName);
                Method method = c.getMethod("getInstance");
                // A null target is accepted only because getInstance is found as a static method;
                // an instance method here would make invoke throw.
                SdkBase sdkInstance = (SdkBase) method.invoke(null);
                registerSdk(sdkInstance);
            }

            if (StartupConfig.isSdkTtEnabled())
            {
                String sdkName = "com.caltanix.hotpot.sdk.SdkTtController";
                Class<?> c = Class.forName(sdkName);
                Method method = c.getMethod("getInstance");
                SdkBase sdkInstance = (SdkBase) method.invoke(null);
                registerSdk(sdkInstance);
            }

            if (StartupConfig.isSdkAppLogEnabled())
            {
                String sdkName = "com.caltanix.hotpot.sdk.SdkAppLog";
                Class<?> c = Class.forName(sdkName);
                Method method = c.getMethod("getInstance");
                SdkBase sdkInstance = (SdkBase) method.invoke(null);
                registerSdk(sdkInstance);
            }

            if (StartupConfig.isSdkDdMlEnabled()){
                String sdkName = "com.caltanix.hotpot.sdk.SdkDdMlController";
                Class<?> c = Class.forName(sdkName);
                Method method = c.getMethod("getInstance");
                SdkBase sdkInstance = (SdkBase) method.invoke(null);
                registerSdk(sdkInstance);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void registerSdk(SdkBase sdkBase)
    {
        Class c = sdkBase.getClass();
        // A second wrapper of the same class is ignored, so calling registerSdkByPlatform twice
        // keeps the first instances.
        if (!m_sdkMap.containsKey(c))
        {
            m_sdkMap.put(c, sdkBase);
        }
    }

    public void onCreate(Cocos2dxActivity activity)
    {
        // Each wrapper gets the same activity reference, and SdkBase's own onCreate keeps it in
        // m_Activity.
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onCreate(activity);
        }
    }

    public void onNewIntent(Intent intent)
    {
        for (Map.Entry<Class<? extends SdkBase>,SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onNewIntent(intent);
        }
    }

    public void onStart()
    {
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onStart();
        }
    }

    public void onStop()
    {
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onStop();
        }
    }

    public void onPause()
    {
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onPause();
        }
    }

    public void onResume()
    {
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onResume();
        }
    }

    public void onDestroy()
    {
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            entry.getValue().onDestroy();
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        for (Map.Entry<Class<? extends SdkBase>, SdkBase> entry : m_sdkMap.entrySet())
        {
            // Every wrapper sees every result, so each must filter by its own requestCode.
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

}
