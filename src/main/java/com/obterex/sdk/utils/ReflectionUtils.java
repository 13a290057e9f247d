package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls public methods by name, so optional modules need not be on the class path. A null
 * types array means a method without parameters.
 */
public class ReflectionUtils {

    public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        // getMethod finds public methods only, inherited ones included; the null receiver makes
        // this a static call.
        return clazz.getMethod(methodName, types == null ? new Class[0] : types).invoke(null, args);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class[] types, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looked up on the runtime class of target, not a declared type.
        return target.getClass().getMethod(methodName, types == null ? new Class[0] : types).invoke(target, args);
    }
}
