/*
 * Base for SDK wrappers that receive the host activity's lifecycle callbacks, plus a per-class
 * instance cache. onCreate stores the activity; the other hooks do nothing unless overridden, and
 * getInstance builds at most one instance per class.
 */
package com.caltanix.hotpot.sdk.base;

import android.content.Intent;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SdkBase
{
    /**
     * Null until onCreate runs, so subclasses cannot use it earlier.
     */
    protected Cocos2dxActivity m_Activity = null;
    private static HashMap<Class<? extends SdkBase>, SdkBase> INSTANCES_MAP
            = new HashMap<Class<? extends SdkBase>, SdkBase>();

    public void onCreate(Cocos2dxActivity activity)
    {
        m_Activity = activity;
    }

    public void onNewIntent(Intent intent)
    {

    }

    public void onStart()
    {

    }

    public void onStop()
    {

    }

    public void onResume()
    {

    }

    public void onPause()
    {

    }

    public void onDestroy()
    {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    public static <T extends SdkBase> T getInstance(Class<T> c)
    {
        if (INSTANCES_MAP.containsKey(c))
        {
            return c.cast(INSTANCES_MAP.get(c));
        }
        else
        {
            try
            {
                // This needs an accessible no-argument constructor. If construction throws, null
                // is returned and nothing is cached, so the next call tries again.
                T instance = c.newInstance();
                INSTANCES_MAP.put(c, instance);
                return instance;
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }
}
