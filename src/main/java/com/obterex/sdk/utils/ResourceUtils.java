package com.obterex.sdk.utils;

import android.content.Context;

/**
 * Looks up resource ids by name in the app package; 0 when there is no such resource.
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Searches the app's own package by name at run time; a missing name gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
